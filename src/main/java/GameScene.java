/*
 * Runs one scene whose layout is picked by mode. initLevel builds mover, enemy, decor and target
 * tables from LevelTables, then update and paint branch on the state field. In state 2 the player
 * keeps a slider on a bar with left and right keys read from keyQueue; paint turns the slider's
 * distance from the bar centre into swingPower, and update launches the ball with it once the
 * timer runs out. In state 1 the ball hops randomly near the current target and is hit-tested
 * against it. State 4 advances pieceIndex on a hit and finally starts a timed win in state 5.
 * Result screens, HUD, fonts, sound and timer come from the shared GameScreen2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene implements Constants {

    /**
     * Owner screen that supplies sprites, fonts, strings, random numbers, sound, the timer and the
     * result and HUD drawing used throughout.
     */
    GameScreen2 game;

    /**
     * Layout selector set by initLevel; only 2 and 3 are set up there, while update and paint also
     * keep branches for 4.
     */
    int mode;

    /**
     * Scene phase read by update and paint: 0 and 6 show the result screen, 1 is ball flight, 2 is
     * the slider phase, 4 confirms a hit and 5 waits out the win delay.
     */
    int state;

    /**
     * Cleared by initLevel and not otherwise read here.
     */
    private boolean ready;

    /**
     * Zeroed by initLevel on every level start.
     */
    private int[] counters = new int[3];

    /**
     * Wrapped hint text scrolled upward inside the box drawn in state 2.
     */
    private String hintText;

    /**
     * Ball images indexed by imageIndex: slot 0 is drawn normally and slot 2 while the ball is
     * inside the hit range. The array is allocated once in the constructor, and releaseResources
     * only clears its slots.
     */
    Image[] ballImages;

    private Image overlayImage;

    private Image barImage;

    private Image frontImage;

    private Image backgroundImage;

    /**
     * Animations shown in place of hidden movers in mode 2, indexed by column 2 of moverData.
     */
    private Animation[] enemies;

    /**
     * Per enemy, the x and y it is drawn at.
     */
    private int[][] enemyPositions;

    private Image[] decorImages;

    /**
     * Per decoration, x, y and an index into decorImages; null in mode 3, so paint skips decor
     * there.
     */
    private int[][] decorPositions;

    /**
     * One animation per moving piece, parallel to moverData.
     */
    private Animation[] movers;

    /**
     * Per mover: x, y, enemy index (-1 for none), a visibility flag (1 shown, 0 hidden), and a
     * copy of the table's column 1.
     */
    private int[][] moverData;

    /**
     * Per target piece: x and y offsets plus the index of the mover they are relative to. A
     * target's screen point is that mover's x and y plus the offsets.
     */
    private int[][] pathPoints;

    private Animation ballSprite;

    private Animation powerSprite;

    private Animation effectSprite;

    private Animation livesSprite;

    /**
     * While true, update advances movers from pieceIndex onward; a hit clears it, which freezes
     * them.
     */
    private boolean sequenceActive;
    private boolean timerVisible;
    /**
     * Base point of the ball in 8.8 fixed point, placed on the first target by initLevel.
     */
    Motion ballPosition;
    /**
     * Centre of the bar; slider distance from this x gives swingPower and failure bounds.
     */
    private Motion barCenter;
    /**
     * Slider position drawn in state 2; its x is interpolated toward barX over each 500 ms window.
     */
    private Motion sliderPosition;
    /**
     * Random drift added to ballPosition, also in 8.8 fixed point. The ball is drawn and
     * hit-tested at the sum of the two.
     */
    Motion ballOffset;
    /**
     * End of the current 500 ms key window in state 2.
     */
    long nextDeadline;
    /**
     * Next 250 ms point at which the slider drifts on its own.
     */
    private long nextTick;
    /**
     * Time at which state 5 turns into the final result.
     */
    long stateDeadline;
    /**
     * The direction effect sprite is drawn until this time.
     */
    private long effectUntil;
    /**
     * Index into pathPoints of the target to hit next; wraps modulo pieceCount.
     */
    private int pieceIndex;
    private int textIndex;
    private int textWidth;
    private int pieceCount;
    /**
     * Number of hits so far this level; compared against pieceCount.
     */
    private int completedCount;
    /**
     * Which ballImages slot is drawn; set from the hit test.
     */
    private int imageIndex;
    int targetX;
    int targetY;
    int stepY;
    /**
     * Drawn as stacked layers of livesSprite; a value of 0 or less ends the level in state 1.
     */
    int lives;
    /**
     * Slider x that the current 500 ms window is heading toward.
     */
    private int barX;
    /**
     * How far barX moved at the start of the window; 0 means no key moved it, which lets the
     * automatic drift act.
     */
    private int barOffset;
    /**
     * Written by paint in state 2 as barCenter.x minus slider x, so it is positive when the slider
     * sits left of centre. When the ball launches it becomes 300 plus five times its size, which
     * then paces the ball's random hops.
     */
    private int swingPower;
    /**
     * 1 after a left key, 0 after a right key; picks both the effect sprite's frame row and its
     * side of the ball.
     */
    private int facing;
    private int offsetX;
    int screenWidth;
    private int offsetY;
    int screenHeight;
    int stepX;
    /**
     * Integer key codes; update reads and empties it once every 500 ms in state 2.
     */
    Vector keyQueue;

    GameScene(GameScreen2 screen) {
        ballImages = new Image[3];
        game = screen;
    }

    /**
     * Rebuilds all per-level state for the given mode. Each call first drops the previous level's
     * images, so it can be repeated. The switch fills pathPoints and moverData only for modes 2
     * and 3, and the ball start position further down reads both.
     */
    final void initLevel(int levelMode) {
        releaseResources();
        System.gc();
        mode = levelMode;
        // Colour values passed with the first ball image load; only ballImages[0] gets them.
        int[] palette = { 8421376, 16776960,
                16711935, 12632064, 16777024 };
        ballImages[0] = GameScreen2.loadSprite(1, 23, palette);
        ballImages[1] = GameScreen2.loadSprite(1, 23);
        ballImages[2] = GameScreen2.loadSprite(1, 23);
        barImage = GameScreen2.loadSprite(5, 24);
        ballSprite = new Animation(7, 9, 22);
        ballSprite.interval = 250;
        livesSprite = new Animation(8, 12, 22);
        livesSprite.interval = 300;
        // Lives animation stays at frame 0; paint picks layers by lives count rather than by
        // frame.
        livesSprite.endFrame = 0;
        livesSprite.mode = 0;
        ready = false;
        GameScreen2.loadSprite(6, 23);
        effectSprite = new Animation(15, 14, 22);
        effectSprite.interval = 100;
        powerSprite = new Animation(16, 13, 22);
        powerSprite.interval = 200;
        completedCount = 0;
        pieceIndex = 0;
        // Timer and both text updates run before the mode switch so that each level starts from
        // zero counters.
        game.timer.reset();
        counters[2] = 0;
        counters[1] = 0;
        counters[0] = 0;
        game.updateTextScroll();
        switch (mode) {
            case 2: {
                sequenceActive = true;
                lives = 6;
                state = 0;
                overlayImage = null;
                backgroundImage = GameScreen2.loadSprite(1, 24);
                frontImage = GameScreen2.loadSprite(5, 23);
                timerVisible = true;
                decorImages = new Image[1];
                decorImages[0] = GameScreen2.loadSprite(2, 24);
                // Decor entries are copied field by field into fresh arrays, so level edits never
                // touch the LevelTables rows.
                decorPositions = new int[LevelTables.startRecord.length][];
                for (int i = 0; i < LevelTables.startRecord.length; i++) {
                    decorPositions[i] = new int[3];
                    decorPositions[i][0] = LevelTables.startRecord[i][0];
                    decorPositions[i][1] = LevelTables.startRecord[i][1];
                    decorPositions[i][2] = LevelTables.startRecord[i][2];
                }

                pathPoints = new int[LevelTables.triggerTable.length][];
                for (int i = 0; i < LevelTables.triggerTable.length; i++) {
                    pathPoints[i] = new int[3];
                    pathPoints[i][0] = LevelTables.triggerTable[i][0];
                    pathPoints[i][1] = LevelTables.triggerTable[i][1];
                    pathPoints[i][2] = LevelTables.triggerTable[i][2];
                }

                // One target per trigger row; reaching this many hits ends the sequence.
                pieceCount = LevelTables.triggerTable.length;
                moverData = new int[LevelTables.recordTable.length][];
                movers = new Animation[LevelTables.recordTable.length];
                for (int i = 0; i < LevelTables.recordTable.length; i++) {
                    moverData[i] = new int[6];
                    moverData[i][0] = LevelTables.recordTable[i][3];
                    moverData[i][1] = LevelTables.recordTable[i][4];
                    moverData[i][2] = LevelTables.recordTable[i][5];
                    // Every mover starts visible; a hit sets this flag to 0 to swap it for its
                    // enemy animation.
                    moverData[i][3] = 1;
                    moverData[i][4] = LevelTables.recordTable[i][1];
                    movers[i] = new Animation(LevelTables.recordTable[i][0],
                            LevelTables.recordTable[i][1], 22);
                    // Column 2 is a frame count, so the last usable frame index is one less.
                    movers[i].lastFrame = LevelTables.recordTable[i][2] - 1;
                    // nextInt() may be negative, so the remainder ranges from -499 to 499, which
                    // gives each mover an interval between 501 and 1499 ms and keeps them out of
                    // step.
                    movers[i].interval = 1000 + (game.random.nextInt() %
                            500);
                }

                enemies = new Animation[LevelTables.pairTable.length];
                enemyPositions = new int[LevelTables.pairTable.length][];
                for (int i = 0; i < LevelTables.pairTable.length; i++) {
                    enemyPositions[i] = new int[2];
                    enemies[i] = new Animation(LevelTables.pairTable[i][0],
                            LevelTables.pairTable[i][1], 22);
                    enemies[i].interval = 500;
                    enemyPositions[i][0] = LevelTables.pairTable[i][2];
                    enemyPositions[i][1] = LevelTables.pairTable[i][3];
                }

                textIndex = 273;
                // Wraps the hint to 84 pixels wide, the width of the text box drawn in state 2.
                char[] wrapped = game.fonts[0].wrapText(game.strings[textIndex], 62 + 22);
                // Stores the wrapped text's measured height plus 102, the total distance the hint
                // scrolls through the box.
                textWidth = game.fonts[0].measureHeight(wrapped) + 102;
                hintText = new String(wrapped);
                break;
            }
            case 3: {
                sequenceActive = true;
                lives = 6;
                state = 0;
                overlayImage = null;
                // Mode 3 has no decor and no enemies; hidden movers then play their own animation
                // in paint.
                frontImage = GameScreen2.loadSprite(5, 23);
                backgroundImage = GameScreen2.loadSprite(6, 24);
                timerVisible = true;
                decorImages = null;
                decorPositions = null;
                pathPoints = new int[LevelTables.scoreTable.length][];
                for (int i = 0; i < LevelTables.scoreTable.length; i++) {
                    pathPoints[i] = new int[3];
                    pathPoints[i][0] = LevelTables.scoreTable[i][0];
                    pathPoints[i][1] = LevelTables.scoreTable[i][1];
                    pathPoints[i][2] = LevelTables.scoreTable[i][2];
                }

                pieceCount = LevelTables.scoreTable.length;
                moverData = new int[LevelTables.singleTable.length][];
                movers = new Animation[LevelTables.singleTable.length];
                for (int i = 0; i < LevelTables.singleTable.length; i++) {
                    moverData[i] = new int[6];
                    moverData[i][0] = LevelTables.singleTable[i][3];
                    moverData[i][1] = LevelTables.singleTable[i][4];
                    moverData[i][2] = LevelTables.singleTable[i][5];
                    moverData[i][3] = 1;
                    moverData[i][4] = LevelTables.singleTable[i][1];
                    movers[i] = new Animation(LevelTables.singleTable[i][0],
                            LevelTables.singleTable[i][1], 22);
                    // Mode 3 movers all switch every 500 ms rather than at randomised intervals.
                    movers[i].mode = 3;
                    movers[i].interval = 500;
                    movers[i].lastFrame = LevelTables.singleTable[i][2] - 1;
                }

                textIndex = 274;
                char[] wrapped = game.fonts[0].wrapText(game.strings[textIndex], 62 + 22);
                textWidth = game.fonts[0].measureHeight(wrapped) + 102;
                hintText = new String(wrapped);
                break;
            }
        }
        game.updateTextScroll();
        keyQueue = new Vector();

        // The bar is centred at x 64 on the 128-pixel-wide field; its y is 144 plus half the bar
        // image height.
        barCenter = new Motion(64, 80 + (barImage.getHeight() / 2 +
                64));
        // The slider starts at the bar centre, so swingPower begins at 0 until the player or the
        // drift moves it.
        sliderPosition = new Motion(64, 80 + (ballSprite.frameHeight / 4 +
                64));
        ballOffset = new Motion(0, 0);
        // barX equal to the slider x means the first window makes no move.
        barX = sliderPosition.x;
        swingPower = 15;
        offsetX = 0;
        offsetX = 0;
        screenWidth = game.screenWidth;
        offsetY = 0;
        screenHeight = game.screenHeight;
        // Positions are kept in 8.8 fixed point
        ballPosition = new Motion((moverData[pathPoints[pieceIndex][2]][0] + pathPoints[pieceIndex][0]) << 8,
                (moverData[pathPoints[pieceIndex][2]][1] + pathPoints[pieceIndex][1]) << 8);
        // The ball starts with the normal image until a hit test says otherwise.
        imageIndex = 0;
        switch (mode) {
            case 2:
                game.messageKey = 272;
                break;
            case 3:
                game.messageKey = 275;
                break;
        }
        // Prepares the start message chosen above for the state 0 result screen.
        game.prepareResultText(false);
        game.timer.stopped = false;
        // Gives the first timed phase 30 seconds.
        game.timer.elapsedMillis = 30000L;
    }

    /**
     * Advances the scene by one step using now as the clock in milliseconds. Each state branch
     * writes the next state itself; state 4 returns to 1 after handling a hit, and any branch may
     * jump to 6 to end the level.
     */
    public final void update(long now) {
        // State 5 only waits; nothing else runs until the deadline passes.
        if (state == 5) {
            if (now > stateDeadline) {
                switch (mode) {
                    case 2:
                        game.messageKey = 285;
                        game.gameOver = true;
                        // Leaving state 5 right away makes the 5 bonus points below be added
                        // exactly once.
                        state = 6;
                        break;
                    case 3:
                        game.messageKey = 284;
                        game.gameOver = true;
                        state = 6;
                        break;
                }
                game.prepareResultText(false);
                game.scoreScreen.pendingPoints += 5;
            }

            return;
        }
        if (mode == 2 || mode == 3) {
            // Only pieces from pieceIndex onward keep animating, and only until a hit clears
            // sequenceActive.
            for (int i = 0; i < moverData.length; i++) {
                if (i >= pieceIndex && sequenceActive) {
                    movers[i].update(now);
                }
            }

        }
        switch (state) {
            case 1:
                // Both loss checks run without returning, so the rest of this step still moves the
                // ball even after state becomes 6.
                if (lives <= 0) {
                    state = 6;
                    game.sound.stop();
                    game.messageKey = 271;
                    game.gameOver = false;
                    game.prepareResultText(false);
                }
                // Integer division means anything under a full second left counts as zero; for
                // example, 999 ms gives 999 / 1000 = 0.
                if (game.timer.elapsedMillis / 1000L <= 0L) {
                    state = 6;
                    game.sound.stop();
                    game.messageKey = 270;
                    game.gameOver = false;
                    game.prepareResultText(false);
                }
                int randomY;
                // A zero swingPower leaves the random drift frozen.
                if (swingPower != 0) {
                    ballOffset.step();
                    // 32768 is 128 in 8.8 fixed point. Setting the offset this way puts the ball's
                    // sum exactly at the right edge of the 128-pixel field; 40960 below does the
                    // same at 160 for the bottom.
                    if ((ballPosition.x >> 8) + (ballOffset.x >> 8) >= 128) {
                        ballOffset.x = 32768 -
                                ballPosition.x;
                    }
                    if ((ballPosition.y >> 8) + (ballOffset.y >> 8) >= 160) {
                        ballOffset.y = 40960 -
                                ballPosition.y;
                    }
                    if (!ballOffset.moving) {
                        // Once the last hop has finished, a new one is picked: each axis moves 0
                        // to 49 pixels, since abs() folds the signed remainder, and an axis is
                        // zeroed if the ball image would cross a screen edge. For example, a ball
                        // 100 pixels across a 128-pixel screen with an image 20 wide and randomX
                        // 30 gives 100 + 30 + 10 = 140, so x stays put.
                        randomY = game.random.nextInt() % 50;
                        int randomX = game.random.nextInt() % 50;
                        randomX = Math.abs(randomX);
                        randomY = Math.abs(randomY);
                        int halfWidth = ballImages[0].getWidth() / 2;
                        int halfHeight = ballImages[0].getHeight() / 2;
                        if ((ballPosition.x >> 8) + (ballOffset.x >> 8) + randomX - halfWidth < 0 || (ballPosition.x >> 8) + (ballOffset.x >> 8) + randomX + halfWidth >= game.screenWidth) {
                            randomX = 0;
                        }
                        if ((ballPosition.y >> 8) + (ballOffset.y >> 8) + randomY - halfHeight <= 0 || (ballPosition.y >> 8) + (ballOffset.y >> 8) + randomY + halfHeight >= game.screenHeight) {
                            randomY = 0;
                        }
                        // moveTo is given whole-pixel targets, with swingPower as its third
                        // argument, so a stronger launch sets the hop's timing.
                        ballOffset.moveTo((ballOffset.x >> 8) + randomX,
                                (ballOffset.y >> 8) + randomY, swingPower);
                    }
                }
                {
                    int target = pieceIndex;
                    GameScene scene = this;

                    // In mode 3 the target is picked by the current animation frame of the active
                    // piece, so which target counts depends on when the shot lands.
                    if (scene.mode == 3) {
                        target = scene.movers[scene.pieceIndex].frame;
                    }

                    // Hit test of the ball against the current target piece
                    int hitState = 0;
                    int rangeX;
                    int rangeY;
                    // Hit range is 5/16 of the ball image size in each direction from the target
                    // point, except for the first piece in mode 4, which uses an eighth of the
                    // mover's frame size. For example, a 32-pixel-wide ball gives a range of 10
                    // pixels on either side.
                    if (scene.mode == 4 && scene.pieceIndex == 0) {
                        rangeX = scene.movers[target].frameWidth / 8;
                        rangeY = scene.movers[target].frameHeight / 8;
                    } else {
                        rangeX = 5 * scene.ballImages[scene.imageIndex].getWidth() / 16;
                        rangeY = 5 * scene.ballImages[scene.imageIndex].getHeight() / 16;
                    }
                    if ((scene.ballPosition.x >> 8) +
                            (scene.ballOffset.x >> 8) >= scene.moverData[scene.pathPoints[target][2]][0]
                            + scene.pathPoints[target][0] - rangeX
                            && (scene.ballPosition.x >> 8) +
                            (scene.ballOffset.x >> 8) <= scene.moverData[scene.pathPoints[target][2]][0]
                            + scene.pathPoints[target][0] + rangeX
                            && (scene.ballPosition.y >> 8) +
                            (scene.ballOffset.y >> 8) >= scene.moverData[scene.pathPoints[target][2]][1]
                            + scene.pathPoints[target][1] - rangeY
                            && (scene.ballPosition.y >> 8) +
                            (scene.ballOffset.y >> 8) <= scene.moverData[scene.pathPoints[target][2]][1]
                            + scene.pathPoints[target][1] + rangeY) {
                        // Value 2 selects ballImages[2] and is the value state 4 requires to count
                        // a hit.
                        hitState = 2;
                    } else if ((scene.ballPosition.x >> 8) + (scene.ballOffset.x >> 8) >= scene.moverData[scene.pathPoints[target][2]][0] + scene.pathPoints[target][0] - (scene.ballImages[scene.imageIndex].getWidth() / 2) && (scene.ballPosition.x >> 8) + (scene.ballOffset.x >> 8) <= scene.moverData[scene.pathPoints[target][2]][0] + scene.pathPoints[target][0] + (scene.ballImages[scene.imageIndex].getWidth() / 2) && (scene.ballPosition.y >> 8) + (scene.ballOffset.y >> 8) >= scene.moverData[scene.pathPoints[target][2]][1] + scene.pathPoints[target][1] - (scene.ballImages[scene.imageIndex].getHeight() / 2) && (scene.ballPosition.y >> 8) + (scene.ballOffset.y >> 8) <= scene.moverData[scene.pathPoints[target][2]][1] + scene.pathPoints[target][1] + (scene.ballImages[scene.imageIndex].getHeight() / 2)) {
                    }

                    imageIndex = hitState;
                    // A hidden current piece can't be hit, so the ball falls back to the normal
                    // image.
                    if (moverData[pathPoints[pieceIndex][2]][3] != 1) {
                        imageIndex = 0;
                    }
                }
                // The base position moves after the hit test, so the test used this step's
                // starting position.
                ballPosition.step();
                return;
            case 2:
                // State 2 is the timed slider phase; it ends in a launch when the timer runs out,
                // or in failure if the slider leaves the bar.
                ballSprite.update(now);
                if (game.timer.elapsedMillis <= 0L) {
                    // Launch strength grows with the final slider distance; for example, a
                    // swingPower of -10 becomes 300 + 50 = 350.
                    swingPower = 300 + (Math.abs(swingPower) *
                            5);
                    state = 1;
                    game.sound.stop();
                    if (mode == 4) {
                        game.timer.elapsedMillis = 15000L;
                    } else {
                        game.timer.elapsedMillis = 30000L;
                    }
                    // Restarting the timer from now keeps the time spent in state 2 from being
                    // charged to the flight.
                    game.timer.running = true;
                    game.timer.lastTickMillis = now;
                }
                powerSprite.update(now);
                // The interval drops from 350 ms at the centre to 50 ms at the bar's edge. For
                // example, a bar half width of 40 and swing 20 give (20<<16)/(40<<8) = 128 and
                // 128*300>>8 = 150, so the interval is 200 ms.
                powerSprite.interval = 350 - (((Math.abs(swingPower) << 8 << 8) /
                        (barImage.getWidth() / 2 << 8) * 300) >> 8);
                if (now > nextTick) {
                    nextTick = now + 250L;
                    // Drift applies only in windows where no key moved the target. It pushes the
                    // slider farther from the centre by a third of its distance, limited to 2..5
                    // pixels (3..6 in mode 3). For example, 10 pixels right of centre gives 10/3 =
                    // 3, so barX gains 3.
                    if (barOffset == 0) {
                        int minStep = 2;
                        int maxStep = 5;
                        switch (mode) {
                            case 3:
                                maxStep = 6;
                                minStep = 3;
                                break;
                        }
                        int step = Math.min(Math.max(Math.abs((sliderPosition.x - barCenter.x) / 3), minStep), maxStep);
                        if (sliderPosition.x >= barCenter.x) {
                            barX += step;
                        } else {
                            barX -= step;
                        }
                        // Reaching either end of the bar fails the level with a mode-specific
                        // message.
                        if (barX >= barCenter.x + (barImage.getWidth() / 2) || barX <= barCenter.x -
                                (barImage.getWidth() / 2)) {
                            state = 6;
                            switch (mode) {
                                case 2:
                                    game.messageKey = 269;
                                    game.prepareResultText(false);
                                    break;
                                case 3:
                                    game.messageKey = 276;
                                    game.prepareResultText(false);
                                    break;
                            }

                            // Pins barX to the end on the side the slider fell toward: positive
                            // swingPower means left of centre.
                            barX = swingPower > 0 ? barCenter.x - (barImage.getWidth() / 2) : barCenter.x + (barImage.getWidth() / 2);
                        }
                    }
                }
                effectSprite.update(now);
                if (now > nextDeadline) {
                    // Each window starts from where the slider actually is, and every queued left
                    // or right press moves the target 3 pixels. Several presses in one window add
                    // up.
                    barX = sliderPosition.x;
                    for (int i = 0; i < keyQueue.size(); i++) {
                        switch ((Integer) keyQueue.elementAt(i)) {
                            case Canvas.LEFT:
                            case Canvas.KEY_NUM4:
                                effectUntil = now + 500L;
                                facing = 1;
                                effectSprite.frame = 0;
                                barX -= 3;
                                break;
                            case Canvas.RIGHT:
                            case Canvas.KEY_NUM6:
                                facing = 0;
                                effectUntil = now + 500L;
                                effectSprite.frame = 0;
                                barX += 3;
                                break;
                        }
                    }

                    // Keys are consumed once per window; presses arriving later wait for the next
                    // one.
                    keyQueue.removeAllElements();
                    // Recording the move lets the interpolation below spread it over the window,
                    // and a nonzero value blocks the drift for this window.
                    barOffset = barX - sliderPosition.x;
                    if (barX >= barCenter.x + (barImage.getWidth() / 2) || barX <= barCenter.x -
                            (barImage.getWidth() / 2)) {
                        state = 6;
                        barX = swingPower > 0 ? barCenter.x - (barImage.getWidth() / 2) : barCenter.x + (barImage.getWidth() / 2);
                        // Clearing the offset stops the interpolation from easing back past the
                        // pinned end.
                        barOffset = 0;
                        switch (mode) {
                            case 2:
                                game.messageKey = 269;
                                game.prepareResultText(false);
                                break;
                            case 3:
                                game.messageKey = 276;
                                game.prepareResultText(false);
                                break;
                        }

                    }
                    nextDeadline = now + 500L;
                    return;
                }
                // Linear ease from the window's start x to barX over 500 ms, where 128000 is 500
                // in 8.8 form. For example, barOffset 6 with 250 ms gone gives (250<<16)/128000 =
                // 128 and 128*(6<<8)>>16 = 3, so the slider is at barX - 3, halfway.
                sliderPosition.x = (int)
                        (barX - barOffset + ((((500L -
                                (nextDeadline - now)) << 8 << 8) / 128000L * (barOffset << 8)) >> 8 >> 8));
                // The shift binds after the subtraction, so this is (128 - width)/2, the left end
                // of the bar centred on the 128-pixel field; the next check uses that plus the
                // width as the right end.
                if (sliderPosition.x < 128 - barImage.getWidth() >> 1) {
                    sliderPosition.x = 128 - barImage.getWidth() >> 1;
                    return;
                }
                if (sliderPosition.x > (128 - barImage.getWidth() >> 1) +
                        barImage.getWidth()) {
                    sliderPosition.x = (128 - barImage.getWidth() >> 1) +
                            barImage.getWidth();
                    return;
                }
                break;
            case 4:
                // State 4 counts only if the last hit test gave 2; otherwise flight simply
                // resumes.
                if (imageIndex != 2) {
                    state = 1;
                    return;
                }
                if (swingPower != 0) {
                    ballOffset.step();
                    if (!ballOffset.moving) {
                        // Unlike state 1, these offsets are not made positive, so the hop may go
                        // up to 49 pixels either way. An axis is zeroed only when the ball's
                        // centre is already off screen.
                        randomY = game.random.nextInt() % 50;
                        int randomX = game.random.nextInt() % 50;
                        if ((ballPosition.x >> 8) + (ballOffset.x >> 8) > game.screenWidth || (ballPosition.x >> 8) + (ballOffset.x >> 8) < 0) {
                            randomX = 0;
                        }
                        if ((ballPosition.y >> 8) + (ballOffset.y >> 8) > game.screenHeight || (ballPosition.y >> 8) + (ballOffset.y >> 8) < 0) {
                            randomY = 0;
                        }
                        ballOffset.moveTo((ballOffset.x >> 8) + randomX,
                                (ballOffset.y >> 8) + randomY, swingPower);
                    }
                }
                state = 1;
                imageIndex = 0;
                if (mode == 4) {
                    return;
                }
                // A confirmed hit advances to the next target and stops the remaining pieces
                // animating.
                completedCount++;
                pieceIndex++;
                sequenceActive = false;
                if (completedCount != pieceCount) {
                    offsetX = 0;
                    screenWidth = game.screenWidth;
                    offsetY = 0;
                    screenHeight = game.screenHeight;
                }
                switch (mode) {
                    case 2:
                        // In mode 2 the hits unfold in order: the first hides movers 0 and 1,
                        // restarts the matching enemy's timing and nudges the ball 25 pixels left;
                        // the second sets the next mover's frame; the third hides movers 2 and 3
                        // and starts the 2-second win delay.
                        if (pieceIndex == 1) {
                            moverData[0][3] = 0;
                            moverData[1][3] = 0;
                            movers[pathPoints[pieceIndex][2]].frame = 0;
                            // Setting lastTick to now lets the enemy's animation start counting
                            // from this hit.
                            enemies[moverData[pathPoints[pieceIndex - 1][2]][2]].lastTick = now;
                            ballOffset.moveTo((ballOffset.x >> 8) - 25,
                                    ballOffset.y >> 8, 1000);
                        } else if (pieceIndex == 2) {
                            movers[pathPoints[pieceIndex][2]].frame = 2;
                        } else if (pieceIndex == 3) {
                            moverData[2][3] = 0;
                            moverData[3][3] = 0;
                            enemies[moverData[pathPoints[pieceIndex - 1][2]][2]].lastTick = now;
                            stateDeadline = now + 2000L;
                            state = 5;
                            // Halting the timer keeps the win delay from running the clock out
                            // into a timeout loss.
                            game.timer.running = false;
                        }
                        break;
                    case 3:
                        if (pieceIndex == 1) {
                            // After the first mode 3 hit, the next piece is limited to frames 3
                            // and 4 and its current frame is moved into that range. The hit piece
                            // is hidden and restarted at frame 3, so paint plays it out to its
                            // last frame.
                            movers[pathPoints[pieceIndex][2]].startFrame = 3;
                            movers[pathPoints[pieceIndex][2]].lastFrame = 4;
                            if (movers[pathPoints[pieceIndex][2]].frame < 3) {
                                movers[pathPoints[pieceIndex][2]].frame = 3;
                            } else if (movers[pathPoints[pieceIndex][2]].frame >
                                    4) {
                                movers[pathPoints[pieceIndex][2]].frame = 4;
                            }

                            movers[pathPoints[pieceIndex][2]].mode = 1;
                            movers[pathPoints[pieceIndex - 1][2]].frame = 3;
                            movers[pathPoints[pieceIndex - 1][2]].lastTick = now;
                            moverData[pathPoints[pieceIndex - 1][2]][3] = 0;
                            stateDeadline = now + 2000L;
                            state = 5;
                            game.timer.running = false;
                        }
                        break;
                }

                // Wraps the index so it stays a valid pathPoints row even after the last piece;
                // for example, pieceIndex 3 with 3 pieces becomes 0.
                pieceIndex %= pieceCount;
                return;
        }
    }

    /**
     * Draws the frame for the current state onto the 128x160 field, ending with the HUD and timer
     * for all in-play states.
     */
    public final void paint(Graphics g) {
        // Start and end states only show the result text with their HUD variant.
        if (state == 0 || state == 6) {
            game.drawResultScreen(g);
            if (state == 0) {
                game.drawHudPair(g, 3, 1);
            } else {
                game.drawHud(g, 1, true);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        // Anchor 36 is bottom-left, so the background sits on the field's bottom edge.
        g.drawImage(backgroundImage, 0, 160, 36);
        if (mode != 4) {
            if (state == 2 && timerVisible) {
                // Box tall enough for three text lines plus padding; the clip keeps the scrolling
                // hint inside it.
                int boxHeight = game.fonts[0].lineHeight * 3 + 6 + 3;
                g.setColor(0);
                g.fillRect(0, game.timer.timerIcon.getHeight() +
                        3, 84 + 9, boxHeight);
                g.setColor(16777215);
                g.drawRect(0, game.timer.timerIcon.getHeight() +
                        3, 84 + 9, boxHeight);
                g.setClip(0, game.timer.timerIcon.getHeight() +
                        3 + 3, 84 +
                        6, game.fonts[0].lineHeight * 3 + 4);
                // The timer counts down, so this grows as time passes. The hint starts at the box
                // bottom and moves up by scroll, reaching the full scroll range of textWidth minus
                // the box height at 50 seconds in mode 2.
                int elapsed = (int) (50000L -
                        game.timer.elapsedMillis);
                int scroll = 0;
                if (mode == 2) {
                    scroll = elapsed * (textWidth - boxHeight) / 50000;
                }

                // Mode 3 scrolls at half the rate over a 30-second scale and starts 10 pixels
                // higher.
                if (mode == 3) {
                    scroll = elapsed * (textWidth - boxHeight) / 30000 /
                            2
                            + 10;
                }

                game.fonts[0].drawString(g, hintText, 5,
                        game.timer.timerIcon.getHeight() + 3 + 3 + boxHeight -
                                scroll, 20);
                // Restores the full clip so later drawing isn't cut to the text box.
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                System.out.println("time_elapsed = " + elapsed);
            }
            for (int i = 0; i < moverData.length; i++) {
                boolean visible = true;
                if (moverData[i][3] == 0) {
                    visible = false;
                }
                if (visible) {
                    movers[i].paintFrame(g, moverData[i][0],
                            moverData[i][1], movers[i].frame, 0, 3);
                } else if (enemies != null && moverData[i][2] != -1) {
                    enemies[moverData[i][2]].paintFrame(g,
                            enemyPositions[moverData[i][2]][0],
                            enemyPositions[moverData[i][2]][1],
                            enemies[moverData[i][2]].frame, 0, 3);
                    if (enemies[moverData[i][2]].frame != enemies[moverData[i][2]].lastFrame) {
                        enemies[moverData[i][2]].update(System.currentTimeMillis());
                    }
                } else if (enemies == null) {
                    movers[i].paintFrame(g, moverData[i][0],
                            moverData[i][1], movers[i].frame, 0, 3);
                    if (movers[i].frame != movers[i].lastFrame) {
                        movers[i].update(System.currentTimeMillis());
                    }
                }
            }

            if (decorPositions != null) {
                for (int i = 0; i < decorPositions.length;
                     i++) {
                    g.drawImage(decorImages[decorPositions[i][2]],
                            decorPositions[i][0],
                            decorPositions[i][1], 20);
                }
            }
        } else {
            if (state == 2 && timerVisible) {
                int boxHeight = game.fonts[0].lineHeight * 3 + 6 + 3;
                g.setColor(0);
                g.fillRect(32,
                        game.timer.timerIcon.getHeight() +
                                3, 84 + 9, boxHeight);
                g.setColor(16777215);
                g.drawRect(32,
                        game.timer.timerIcon.getHeight() +
                                3, 84 + 9, boxHeight);
                g.setClip(32,
                        game.timer.timerIcon.getHeight() +
                                3 + 3, 84 +
                                6, game.fonts[0].lineHeight * 3 + 4);
                int elapsed = (int) (50000L -
                        game.timer.elapsedMillis);
                int scroll = elapsed * (textWidth - boxHeight) / 50000;
                System.out.println("time_elapsed = " + elapsed);
                game.fonts[0].drawString(g, hintText, 35, game.timer.timerIcon.getHeight() + 3 + 3 + boxHeight -
                        scroll, 20);
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
            }
            // In mode 4 only mover 1 is drawn.
            movers[1].paintFrame(g, moverData[1][0], moverData[1][1],
                    movers[1].frame, 0, 20);
        }
        switch (state) {
            case 1:
            case 4:
                // Anchor 3 centres the ball image on its combined base and drift position.
                g.drawImage(ballImages[imageIndex], (ballPosition.x >> 8) + (ballOffset.x >> 8), (ballPosition.y >> 8) + (ballOffset.y >> 8), 3);
                g.drawImage(frontImage, 5, game.screenHeight - 1, 36);
                if (lives > 0) {
                    livesSprite.paintFrame(g, game.screenWidth >> 1, game.screenHeight - 2, livesSprite.frame, 0, 40);
                    // Draws base frame 0 and then 1 to 6 extra layers, (lives-1)%6+1 of them; for
                    // example, 6 lives draw layers 1 through 6.
                    for (int i = 0; i < (lives - 1) % 6 + 1; i++) {
                        livesSprite.paintFrame(g, game.screenWidth >> 1, game.screenHeight - 2, livesSprite.frame, 1 + i, 40);
                    }
                }
                break;
            case 2:
                // swingPower is derived here from the drawn slider position and then read by
                // update for the sprite speed and the launch, so it tracks the last painted frame.
                swingPower = barCenter.x - sliderPosition.x;
                // The ball sinks into the bar by up to 3/8 of the bar height as the slider moves
                // toward an end. For example, a bar 16 high with half width 40 and swing 20 gives
                // (6<<8)*128>>16 = 3 pixels.
                int depth = (3 * barImage.getHeight() / 8 << 8) *
                        ((Math.abs(swingPower) << 8 << 8) / (barImage.getWidth() /
                                2 << 8)) >> 8 >> 8;
                powerSprite.paintFrame(g, game.screenWidth >> 1,
                        80 + 80, powerSprite.frame, 0, 33);
                g.drawImage(barImage, 64, 80 + 80, 33);
                ballSprite.paintFrame(g, sliderPosition.x, sliderPosition.y +
                        depth, ballSprite.frame, 0, 3);
                // The effect shows for 500 ms after a key, beside the slider on the side it was
                // pushed toward. The break skips the right-side draw once the left one is done.
                if (effectUntil > System.currentTimeMillis()) {
                    if (facing == 1) {
                        effectSprite.paintFrame(g, sliderPosition.x -
                                (ballSprite.frameWidth >> 1), sliderPosition.y +
                                depth, effectSprite.frame, facing, 10);
                        break;
                    }
                    effectSprite.paintFrame(g, sliderPosition.x + (ballSprite.frameWidth >> 1), sliderPosition.y + depth, effectSprite.frame, facing, 6);
                }

                break;
        }

        game.drawHud(g, 1, true);
        game.timer.paint(g);
    }

    /**
     * Drops references to this level's images and sprites, and to the screen's shared overlay,
     * menu and timer images. initLevel calls it first so that the old level's graphics can be
     * freed before new ones load.
     */
    public final void releaseResources() {
        backgroundImage = null;
        game.overlayImage = null;
        game.timer.releaseImage();
        game.menuImage = null;
        if (ballImages != null) {
            ballImages[0] = null;
            ballImages[1] = null;
            ballImages[2] = null;
        }
        frontImage = null;
        barImage = null;
        powerSprite = null;
        overlayImage = null;
        if (decorImages != null) {
            for (int i = 0; i < decorImages.length; i++) {
                decorImages[i] = null;
            }

            decorImages = null;
        }
        if (movers != null) {
            for (int i = 0; i < movers.length; i++) {
                movers[i] = null;
            }

            movers = null;
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = null;
            }

            enemies = null;
        }
    }
}
