/*
 * Runs one fight stage in which waves of notes scroll right along a track under the opponent's
 * health bar, and how each wave ends decides whether opponentHealth or playerHealth drops. init
 * loads the art and resets state, and nextRound builds a wave from the row that roundCount
 * selects. update moves the notes, steps both sprite sheets on a 200 ms wall-clock tick and
 * resolves each wave; paint draws the result. Damage is first staged in opponentHealthPrev or
 * playerHealthPrev, and it is applied only when the matching reaction pose reaches its last frame.
 * paint sets canEnd when it draws an empty player bar, and update waits for that flag before it
 * ends a lost fight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen implements Constants {

    Image leftSheetImage;
    Image rightSheetImage;
    Image backgroundImage;
    Image healthBarImage;
    Animation barSprite;
    Animation hitEffect;
    SpriteSheet leftSprites;
    SpriteSheet rightSprites;
    Animation noteSprite;
    Animation noteHitSprite;
    Animation noteFlashSprite;
    /**
     * Indexes into the first dimension of SpriteSheet.frames; left pose 7 and right poses 9 or 10
     * are the looping idle poses that the code returns to.
     */
    int leftAnim;
    int rightAnim;
    int leftFrame;
    int rightFrame;
    /**
     * A copy of LevelTables.rowIndexes; the entry at roundCount becomes attackType for the next
     * wave.
     */
    int[] roundOrder;
    int centerX;
    int barWidth;
    int noteY;
    /**
     * Health runs from 0 to 100 and paint scales it to barWidth pixels.
     */
    int playerHealth;
    int opponentHealth;
    int round;
    int roundCount;
    int playerBarX;
    int playerBarY;
    int opponentBarY;
    int opponentBarX;
    /**
     * 0 before any wave (paint then shows only the result screen), 1 while a wave scrolls, 2 while
     * an exchange animates; it goes back to 1 once both sheets are idle.
     */
    int phase;
    private int hitTick;
    /**
     * Index of the wave's trailing note, the one that decides when a wave resolves.
     */
    int lastNoteIndex;
    /**
     * Staged health values, applied by update when the reaction animation ends.
     */
    int playerHealthPrev;
    int opponentHealthPrev;
    /**
     * Horizontal edges of the health-bar track. Notes start flashing past the left edge and set
     * hitEdge past the right edge.
     */
    int leftLimit;
    int rightLimit;
    /**
     * Counts of 200 ms ticks before the other sheet switches to its staged pose.
     */
    int leftHoldTicks;
    int rightHoldTicks;
    int noteDelay;
    private int flip;
    long nextTickTime;
    private long nextFlipTime;
    /**
     * Set once any note crosses rightLimit; it turns the wave into a hit on playerHealth.
     */
    boolean hitEdge;
    /**
     * Sets the draw order of the two sheets; attackType 4 draws the right sheet first.
     */
    private boolean leftFirst;
    boolean roundOver;
    private boolean waiting;
    private boolean hitLast;
    boolean canEnd;
    /**
     * True while the hit effect plays over the notes after an edge hit; hitEffect.frame advances
     * on each tick.
     */
    private boolean finishing;
    boolean inHitZone;
    private int attackType;
    /**
     * Staged poses. nextLeftAnim is applied to the right sheet and nextRightAnim to the left
     * sheet.
     */
    private int nextLeftAnim;
    private int nextRightAnim;
    Vector notes;
    GameScreen2 canvas;

    GameScreen(GameScreen2 g) {
        notes = new Vector();
        canvas = g;
    }

    public final void init() {
        leftSheetImage = GameScreen2.loadPng(2);
        rightSheetImage = GameScreen2.loadPng(1);
        canvas.updateTextScroll();
        leftSprites = new SpriteSheet(leftSheetImage, 28);
        // The SpriteSheet keeps its own reference to the image, so clearing the field before
        // System.gc leaves the sheet as the only holder.
        leftSheetImage = null;
        System.gc();
        canvas.updateTextScroll();
        rightSprites = new SpriteSheet(rightSheetImage, 27);
        rightSheetImage = null;
        System.gc();
        canvas.updateTextScroll();
        backgroundImage = GameScreen2.loadSprite(0, 26);
        noteSprite = new Animation(0, 1, 22);
        // Both note variants load the same sprite with palettes 0 and 1. paint uses the first for
        // frame-1 notes and the second for flashing frame-3 notes.
        Image img0 = GameScreen2.loadSprite(0, 22, GameScreen2.readPalette(0));
        noteHitSprite = new Animation(img0, 1);
        System.gc();
        img0 = GameScreen2.loadSprite(0, 22, GameScreen2.readPalette(1));
        noteFlashSprite = new Animation(img0, 1);
        System.gc();
        healthBarImage = GameScreen2.loadSprite(4, 26);
        barWidth = 42;
        hitEffect = new Animation(4, 4, 22);
        barSprite = new Animation(18, 29, 22);
        canvas.updateTextScroll();
        centerX = canvas.screenWidth >> 1;
        // Centres the track image in a fixed width of 128, the same width that paint uses for its
        // fills.
        leftLimit = (128 - healthBarImage.getWidth()) >> 1;
        rightLimit = leftLimit + healthBarImage.getWidth();
        leftAnim = 7;
        rightAnim = 9;
        leftFrame = 0;
        rightFrame = 0;
        hitEdge = false;
        playerHealth = 100;
        opponentHealth = 100;
        playerHealthPrev = playerHealth;
        opponentHealthPrev = opponentHealth;
        nextTickTime = System.currentTimeMillis() + 200L;
        canvas.messageKey = 194;
        roundOrder = new int[LevelTables.rowIndexes.length];
        for (int i = 0; i < LevelTables.rowIndexes.length; i++) {
            roundOrder[i] = LevelTables.rowIndexes[i];
        }
        phase = 0;
        canvas.timer.reset();
        canvas.timer.elapsedMillis = 0L;
        canvas.timer.stopped = true;
        leftHoldTicks = 0;
        rightHoldTicks = 0;
        roundCount = 0;
        // round is not reset here, so the note travel time depends on earlier knockouts: 230 when
        // round is 1, otherwise 350.
        if (round == 1) {
            noteDelay = 230;
        } else {
            noteDelay = 350;
        }
        canvas.updateTextScroll();
        System.gc();
        canvas.prepareResultText(true);
        roundOver = false;
        playerBarX = 4;
        playerBarY = 150;
        opponentBarX = (124 - barWidth) - 1;
        opponentBarY = canvas.fonts[0].lineHeight + 4 + 2;
        // Centres the notes vertically inside the track image, which paint draws at opponentBarY +
        // 9.
        noteY = opponentBarY + 5 + 4 + ((healthBarImage.getHeight() - noteHitSprite.frameHeight) >> 1);
        canEnd = false;
    }

    /**
     * Starts a wave: takes attackType from roundOrder, sets the idle poses and draw order, and
     * appends one note for each stage entry in the row's range.
     */
    final void nextRound() {
        attackType = roundOrder[roundCount];
        if (attackType == 4) {
            leftFirst = false;
        } else {
            leftFirst = true;
        }
        if (attackType == 4) {
            rightAnim = 10;
        } else {
            rightAnim = 9;
        }
        leftAnim = 7;
        leftFrame = 0;
        rightFrame = 0;
        hitEdge = false;
        phase = 1;
        finishing = false;
        hitEffect.frame = 0;
        // Notes start off-screen to the left, each one further left than the last. Every stage
        // entry pushes the offset back by its percentage of a note width; with width 16 and
        // percentages 100 and 50, the notes get x = -32 and then -40.
        int offset = 0 - noteSprite.frameWidth;
        for (int i = Constants.rangeTable[LevelTables.rowIndexes[roundCount]][0]; i <= Constants.rangeTable[LevelTables.rowIndexes[roundCount]][1]; i++) {
            offset -= (Constants.stageTable[i][1] * noteSprite.frameWidth) / 100;
            SpriteState note = new SpriteState(offset, 0, Constants.stageTable[i][0], 0L);
            note.motion.moveTo(canvas.screenWidth, 0, noteDelay);
            notes.addElement(note);
        }
        // The last note appended is the leftmost one, so this index names the trailing note.
        lastNoteIndex = notes.size() - 1;
    }

    public final void update(long deltaTime) {
        // Damage lands only when the reaction plays out. When a left pose from 1 to 5 is on its
        // final frame, opponentHealth drops to the staged value, and reaching zero stops the
        // timer. Right poses 6 to 8 do the same for playerHealth.
        if (leftAnim >= 1 && leftAnim <= 5) {
            if (leftFrame == leftSprites.frames[leftAnim].length - 1 && opponentHealthPrev < opponentHealth) {
                opponentHealth = opponentHealthPrev;
                if (opponentHealth <= 0) {
                    canvas.timer.running = false;
                }
            }
        } else if (rightAnim >= 6 && rightAnim <= 8 && rightFrame == rightSprites.frames[rightAnim].length - 1 && playerHealthPrev < playerHealth) {
            playerHealth = playerHealthPrev;
        }
        if (System.currentTimeMillis() > nextTickTime) {
            rightFrame++;
            leftFrame++;
            // When leftHoldTicks runs out, the right sheet switches to nextLeftAnim from frame 0.
            // When rightHoldTicks runs out, the left sheet switches to nextRightAnim.
            if (leftHoldTicks > 0) {
                leftHoldTicks--;
                if (leftHoldTicks == 0) {
                    rightAnim = nextLeftAnim;
                    rightFrame = 0;
                }
            }
            if (rightHoldTicks > 0) {
                rightHoldTicks--;
                if (rightHoldTicks == 0) {
                    leftAnim = nextRightAnim;
                    leftFrame = 0;
                }
            }
            nextTickTime = System.currentTimeMillis() + 200L;
            if (finishing) {
                hitEffect.frame++;
            }
        }
        // Left pose 7 simply loops; every other left pose goes through the knockout and chaining
        // checks below.
        if (leftAnim == 7) {
            if (leftFrame >= leftSprites.frames[leftAnim].length) {
                leftFrame = 0;
            }
        } else {
            if (opponentHealth <= 0 && rightAnim == 7) {
                // Opponent knocked out: restart the fight for the next round or end the match
                if (round++ < 2) {
                    // From round 0, the first knockout leaves round at 1 and restarts with
                    // noteDelay 230, and the second leaves it at 2 with noteDelay 350. The reset
                    // mirrors init without reloading art, and phase 0 puts paint back on the
                    // result screen.
                    canvas.scoreScreen.addPoints(55, canvas.timer.elapsedMillis);
                    notes.removeAllElements();
                    barWidth = 42;
                    centerX = canvas.screenWidth >> 1;
                    leftAnim = 7;
                    rightAnim = 9;
                    leftFrame = 0;
                    rightFrame = 0;
                    hitEdge = false;
                    playerHealth = 100;
                    opponentHealth = 100;
                    nextTickTime = System.currentTimeMillis() + 200L;
                    canvas.messageKey = 194;
                    roundOrder = new int[LevelTables.rowIndexes.length];
                    for (int i = 0; i < LevelTables.rowIndexes.length; i++) {
                        roundOrder[i] = LevelTables.rowIndexes[i];
                    }
                    phase = 0;
                    canvas.timer.reset();
                    canvas.timer.elapsedMillis = 0L;
                    canvas.timer.stopped = true;
                    leftHoldTicks = 0;
                    rightHoldTicks = 0;
                    roundCount = 0;
                    if (round == 1) {
                        noteDelay = 230;
                    } else {
                        noteDelay = 350;
                    }
                    System.gc();
                    canvas.prepareResultText(true);
                    roundOver = false;
                } else {
                    // The third knockout fails round++ < 2 and ends the match as a win with
                    // screenState 14.
                    canvas.screenState = 14;
                    canvas.scoreScreen.needsUpdate = true;
                    canvas.gameOver = true;
                    canvas.scoreScreen.addPoints(60, canvas.timer.elapsedMillis);
                }
            }
            // While the right sheet plays pose 7 against a zero-health opponent, the left pose
            // restarts whenever the right frame is 3 or 12.
            if (opponentHealth == 0 && rightAnim == 7 && (rightFrame == 3 || rightFrame == 12)) {
                leftFrame = 0;
            }
            // When a left pose runs out, pose 4 chains into 5 while the opponent lives. At zero
            // health, the right sheet switches to pose 7 once and the left pose freezes on its
            // last frame. Because leftAnim then stays off 7, the knockout check above keeps
            // running on later updates.
            if (leftFrame >= leftSprites.frames[leftAnim].length) {
                if (leftAnim == 4) {
                    if (opponentHealth > 0) {
                        leftFrame = 0;
                        leftAnim = 5;
                    } else {
                        if (rightAnim != 7) {
                            rightAnim = 7;
                            rightFrame = 0;
                        }
                        leftFrame = leftSprites.frames[leftAnim].length - 1;
                    }
                } else {
                    leftFrame = 0;
                    leftAnim = 7;
                }
            }
        }
        if (rightAnim == 9 || rightAnim == 10) {
            if (rightFrame >= rightSprites.frames[rightAnim].length) {
                rightFrame = 0;
            }
        } else {
            // waiting marks that a right pose other than 4, started by a cleared wave, has reached
            // hitTick; it is cleared when that pose ends.
            if (!hitLast && rightFrame == hitTick && rightAnim != 4 && !waiting) {
                waiting = true;
            }
            // A lost fight ends only after paint has set canEnd and the current right pose is on
            // its last frame. It scores 55 in round 1 and 60 otherwise, then refreshes the score
            // panel at once with gameOver false.
            if (playerHealth <= 0 && (rightAnim != 9 || rightAnim != 10)
                    && rightFrame >= rightSprites.frames[rightAnim].length - 1 && canEnd) {
                canvas.screenState = 15;
                if (round == 1) {
                    canvas.scoreScreen.addPoints(55, canvas.timer.elapsedMillis);
                } else {
                    canvas.scoreScreen.addPoints(60, canvas.timer.elapsedMillis);
                }
                canvas.scoreScreen.needsUpdate = true;
                canvas.gameOver = false;
                canvas.scoreScreen.update(-1L);
            }
            if (rightFrame >= rightSprites.frames[rightAnim].length) {
                rightFrame = 0;
                waiting = false;
                if (attackType == 4) {
                    rightAnim = 10;
                } else {
                    rightAnim = 9;
                }
            }
        }
        inHitZone = false;
        // Note positions are fixed point with 8 fractional bits, hence >> 8. Stepping i back after
        // a removal keeps the shifted next note from being skipped, and lowering lastNoteIndex
        // keeps it pointing at the last element.
        for (int i = 0; i < notes.size(); i++) {
            SpriteState note = (SpriteState) notes.elementAt(i);
            note.motion.step();
            if ((note.motion.x >> 8) > canvas.screenWidth) {
                notes.removeElementAt(i--);
                lastNoteIndex--;
                continue;
            }
            // A fresh note whose centre passes leftLimit starts flashing (frame 3) unless the edge
            // has already been hit. A flashing note past rightLimit becomes frame 2 and sets
            // hitEdge.
            if (note.frame == 0 && (note.motion.x >> 8) + (noteSprite.frameWidth >> 1) > leftLimit && !hitEdge) {
                note.frame = 3;
            }
            if (!roundOver && note.frame == 3) {
                inHitZone = true;
                // flip alternates between 0 and 1 every 200 ms while any note flashes; paint
                // passes it to noteFlashSprite.
                if (System.currentTimeMillis() > nextFlipTime) {
                    flip++;
                    flip %= 2;
                    nextFlipTime = System.currentTimeMillis() + 200L;
                }
                if ((note.motion.x >> 8) + (noteSprite.frameWidth >> 1) > rightLimit) {
                    note.frame = 2;
                    hitEdge = true;
                }
            }
        }
        if (notes.size() > 0) {
            SpriteState lastNote = (SpriteState) notes.elementAt(lastNoteIndex);
            if (!roundOver && phase == 1) {
                // A wave in phase 1 resolves when the trailing note's x, less a quarter of a note
                // width, passes centerX, or as soon as hitEdge is set.
                if ((lastNote.motion.x >> 8) - (noteSprite.frameWidth >> 2) > centerX || hitEdge) {
                    // Edge hit: the left sheet plays pose 0. After 4 ticks the right sheet plays
                    // pose 6, or 7 if the idle was 10, or 8 when the 20 damage empties
                    // playerHealth; at 20 health the staged value is 0 and pose 8 is chosen.
                    if (hitEdge) {
                        leftFrame = 0;
                        finishing = true;
                        phase = 2;
                        if (rightAnim == 10) {
                            nextLeftAnim = 7;
                        } else {
                            nextLeftAnim = 6;
                        }
                        playerHealthPrev = playerHealth - 20;
                        hitLast = true;
                        leftAnim = 0;
                        leftHoldTicks = 4;
                        hitTick = 4;
                        playerHealthPrev = Math.max(playerHealthPrev, 0);
                        if (playerHealthPrev == 0) {
                            nextLeftAnim = 8;
                        }
                    } else {
                        hitLast = false;
                        phase = 2;
                        rightFrame = 0;
                        // Cleared wave: attackType picks the right pose, the damage and the delay
                        // before the left sheet reacts. Damage grows by 8 per type, so type 2
                        // against 100 health stages 76.
                        switch (attackType) {
                            case 0:
                                opponentHealthPrev = opponentHealth - 8;
                                rightAnim = 0;
                                nextRightAnim = 1;
                                rightHoldTicks = 3;
                                hitTick = 3;
                                break;
                            case 1:
                                opponentHealthPrev = opponentHealth - 16;
                                rightAnim = 1;
                                nextRightAnim = 1;
                                rightHoldTicks = 4;
                                hitTick = 4;
                                break;
                            case 2:
                                opponentHealthPrev = opponentHealth - 24;
                                rightAnim = 2;
                                nextRightAnim = 2;
                                rightHoldTicks = 1;
                                hitTick = 3;
                                break;
                            case 3:
                                opponentHealthPrev = opponentHealth - 32;
                                rightAnim = 3;
                                nextRightAnim = 3;
                                rightHoldTicks = 1;
                                hitTick = 3;
                                break;
                            case 4:
                                opponentHealthPrev = opponentHealth - 40;
                                rightAnim = 4;
                                nextRightAnim = 4;
                                rightHoldTicks = 5;
                                hitTick = 5;
                                break;
                        }
                        opponentHealthPrev = Math.max(opponentHealthPrev, 0);
                    }
                }
            }
            if (phase == 2) {
                if ((rightAnim == 9 || rightAnim == 10) && leftAnim == 7) {
                    phase = 1;
                }
            }
            // The wave ends when the hit effect has played past its last frame, or in phase 1 once
            // the trailing note is past centre. The first pass only sets roundOver and returns.
            // roundCount advances only if the wave was not lost to the edge, so a lost wave
            // repeats its row. Later passes start the next wave once both sheets are idle.
            if (finishing && hitEffect.frame >= hitEffect.lastFrame + 1
                    || phase == 1 && (lastNote.motion.x >> 8) - (noteSprite.frameWidth >> 2) > centerX) {
                if (!roundOver) {
                    if (!finishing) {
                        roundCount++;
                    }
                    if (hitEdge) {
                        notes.removeAllElements();
                    }
                    roundOver = true;
                    return;
                }
                if ((rightAnim == 9 || rightAnim == 10) && leftAnim == 7) {
                    nextRound();
                    roundOver = false;
                }
            }
        } else if (!roundOver) {
            if (!finishing) {
                roundCount++;
            }
            if (hitEdge) {
                notes.removeAllElements();
            }
            roundOver = true;
        } else if ((rightAnim == 9 || rightAnim == 10) && leftAnim == 7 && phase != 0) {
            nextRound();
            roundOver = false;
        }
    }

    public final void paint(Graphics g) {
        // Phase 0 shows only the result screen and the HUD pair.
        if (phase == 0) {
            canvas.drawResultScreen(g);
            canvas.drawHudPair(g, 3, 1);
            return;
        }
        g.setColor(8022626);
        g.fillRect(0, backgroundImage.getHeight(), 128, 160 - backgroundImage.getHeight());
        g.drawImage(backgroundImage, 0, 0, 20);
        canvas.timer.paint(g);
        for (int ni = 0; ni < notes.size(); ni++) {
            SpriteState note = (SpriteState) notes.elementAt(ni);
            // While finishing, each note is drawn as the current hit-effect frame. Otherwise
            // frame-2 notes match no case and are not drawn.
            if (!finishing) {
                switch (note.frame) {
                    case 0:
                        noteSprite.paintFrame(g, note.motion.x >> 8, noteY, note.level, 0, 20);
                        break;
                    case 1:
                        noteHitSprite.paintFrame(g, note.motion.x >> 8, noteY, note.level, 0, 20);
                        break;
                    case 3:
                        noteFlashSprite.paintFrame(g, note.motion.x >> 8, noteY, note.level, flip, 20);
                        break;
                }
            } else {
                hitEffect.paintFrame(g, note.motion.x >> 8, noteY, hitEffect.frame, 0, 20);
            }
        }
        // Whichever sheet is drawn second covers the other. Both sheets are placed at the bottom
        // centre of the screen.
        if (leftFirst) {
            leftSprites.draw(g, canvas.screenWidth >> 1, canvas.screenHeight, leftFrame, leftAnim, 33);
            rightSprites.draw(g, canvas.screenWidth >> 1, canvas.screenHeight, rightFrame, rightAnim, 33);
        } else {
            rightSprites.draw(g, canvas.screenWidth >> 1, canvas.screenHeight, rightFrame, rightAnim, 33);
            leftSprites.draw(g, canvas.screenWidth >> 1, canvas.screenHeight, leftFrame, leftAnim, 33);
        }
        g.setColor(16777215);
        // Frames the track; the image is centred on x 64 because anchor 17 is TOP|HCENTER.
        g.drawRect(-1, opponentBarY + 5 + 4 + 1, 130, healthBarImage.getHeight() - 3);
        g.drawImage(healthBarImage, 64, opponentBarY + 5 + 4, 17);
        barSprite.paintFrame(g, playerBarX, playerBarY - 2 - barSprite.frameHeight, 1, 0, 20);
        g.setColor(0);
        g.fillRect(playerBarX, playerBarY, barWidth, 5);
        g.setColor(16777215);
        g.drawRect(playerBarX - 1, playerBarY - 1, barWidth + 1, 6);
        // Each bar is an outline and a black fill, then a fill of barWidth * health / 100 pixels
        // under a clip of the same width; for example, 42 * 76 / 100 = 31. The clip is then reset
        // to the full screen so that later drawing is not cut off.
        g.setClip(playerBarX, playerBarY, (barWidth * playerHealth) / 100, 5);
        g.setColor(14424340);
        g.fillRect(playerBarX, playerBarY, (barWidth * playerHealth) / 100, 5);
        // Setting canEnd here makes the loss check in update wait until the empty bar has been
        // painted at least once.
        if (playerHealth <= 0) {
            canEnd = true;
        }
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        barSprite.paintFrame(g, opponentBarX + barWidth + 2, opponentBarY - 2 - barSprite.frameHeight, 0, 0, 24);
        g.setColor(0);
        g.fillRect(opponentBarX, opponentBarY, barWidth, 5);
        g.setColor(16777215);
        g.drawRect(opponentBarX - 1, opponentBarY - 1, barWidth + 1, 6);
        g.setClip(opponentBarX, opponentBarY, (barWidth * opponentHealth) / 100, 5);
        g.setColor(14424340);
        g.fillRect(opponentBarX, opponentBarY, (barWidth * opponentHealth) / 100, 5);
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        canvas.drawHud(g, 1, true);
    }
}
