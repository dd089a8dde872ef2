/*
 * Runs a timed target-shooting stage: three slots show targets from ten generated rows, and the
 * player moves a cursor between slots, switches among three ammo lanes, reloads and fires. start
 * loads the layout and resets state, keyPressed starts the stage and resolves shots, and update
 * raises, retracts and clears targets, advances rounds and charges misses. paint draws everything,
 * credits landed score popups to points and sets the exit after the fifth charged miss, so update
 * relies on paint running between its calls. targets, pendingTargets and slotKinds must stay in
 * step for the current roundIndex. Once points reach targetHits, update hands control back to the
 * host with an award that depends on the mode, and mode 2 rolls straight into mode 3.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SlotGameScreen implements Constants {
  /**
   * Stage variant: mode 0 gets no bonus slot and charges no misses, modes 4 and up use the second
   * layout, and modes 2 to 6 set goals or awards.
   */
  int   mode;
  /**
   * 0 waits for the start key and paints the result screen, 1 is a running round with targets
   * rising, and 2 is a round ending while hit or missed targets finish animating.
   */
  private int   phase;
  /**
   * Set by a lane 2 shot; update then steps flashSprite to its last frame while paint draws it,
   * and clears the flag at the end.
   */
  private boolean animatingBonus;
  private int   slotTop;

  /**
   * Row of targets and pendingTargets in play, 0 to 9; passing row 9 regenerates every row.
   */
  private int roundIndex;
  private int selectedSlot;
  /**
   * 0 hits the selected slot, 1 also hits one neighbour, 2 hits all three; it indexes ammo,
   * reloading, reloadDeadline and Constants.rewardPoints.
   */
  private int selectedLane;
  private int laneCount;
  /**
   * Counted when a shot lands; once it reaches targetHits no new round starts.
   */
  private int hitCount;
  private int targetHits;
  /**
   * Credited only when a popup finishes its glide in paint, so it trails hitCount; reaching
   * targetHits ends the stage in update.
   */
  private int points;
  /**
   * Mirrors whether the selected lane is empty; update keeps it in step and paint blinks the empty
   * message unless that lane is reloading.
   */
  private boolean outOfAmmo;
  private boolean fireQueued;

  /**
   * Rounds left per lane, refilled from Constants.laneAmmo at start and when a reload finishes.
   */
  private int[] ammo = new int[3];
  /**
   * Host timer time after which the lane may fire; 0 means ready, and a reload sets it to now plus
   * Constants.rewardPoints for the lane.
   */
  private long[] reloadDeadline = new long[3];
  private boolean[] reloading = new boolean[3];
  /**
   * Timer time of each slot's last sprite frame step; every step waits more than 150 ms after
   * this.
   */
  private long[] slotCooldown = new long[3];
  /**
   * Phase 1 ends when the host timer passes this; each round sets it to now plus roundLength.
   */
  private long roundDeadline;
  private int roundLength;

  /**
   * [row][slot] is true while a target stands; a shot clears it at once.
   */
  private boolean[][] targets;
  /**
   * [row][slot] is true while the slot is still drawn; it clears only after a hit or retract
   * animation ends, and a round ends when all three are false.
   */
  private boolean[][] pendingTargets;
  private int[][] slotRows;

  // --- bonus highlights
  private int bonusRoundStart;
  /**
   * bonusRoundStart and bonusRoundEnd are the row indexes whose round gets a bonus slot.
   */
  private int bonusRoundEnd;
  /**
   * In phase 2 the check at the end of update sets this, and only then does the slot loop start
   * retracting standing targets.
   */
  private boolean allCleared;

  private boolean blinkOn; // toggles every 500ms
  private long blinkDeadline; // next toggle time
  /**
   * Misses and bonus hits charged against five lives; paint sets exiting once this reaches 5.
   */
  private int missCount;
  /**
   * Set when a miss is charged and cleared by the next paint, so the red overlay lasts one frame
   * and only the first charge before that paint vibrates and counts.
   */
  private boolean flashing;
  /**
   * Set by paint after the fifth charged miss; the next update consumes it and leaves the screen.
   */
  private boolean exiting;

  // --- visuals
  private Image bonusImage;
  private Image baseImage;
  private Image extraImage;
  private Image ammoIcon;
  private Image rapidIcon;
  private Image repeatIcon;
  private Image shotIcon;
  private Image scoreIcon;
  private Image backgroundImage;
  private Image[] arrowImages = new Image[2];
  private Motion statusPos;
  private Motion basePos;
  private Motion extraPos;
  private Motion[] slotPos = new Motion[3];
  /**
   * Centre of each slot's frame, computed in start; the cursor arrow and reload arc are drawn
   * there.
   */
  private Motion[] slotCenters = new Motion[3];
  private BitmapFont scoreBox;
  private Animation clock;
  /**
   * Timer time at which the last popup was credited; -1 before any.
   */
  private long lastScoreTime = -1;
  /**
   * Hit counts as Integer objects, parallel to popups by index; both are always added and removed
   * together.
   */
  private Vector popupValues;
  private Vector popups;
  private Animation flashSprite;
  private Animation counterSprite;
  private Animation popupSprite;
  /**
   * Indexes 0 to 2 are separate animations over one image for ordinary slots, and 3 is the bonus
   * sprite; slotKinds picks which one each slot uses.
   */
  private Animation[] slotSprites = new Animation[4];

  // misc
  private GameScreen2 host;
  private Random random;
  /**
   * Sprite index per slot, normally 0, 1, 2; 3 marks the bonus slot, which makes shots on it a
   * charged miss.
   */
  private int[] slotKinds = new int[3];

  SlotGameScreen(GameScreen2 host) {
    this.host = host;
  }

  /**
   * Target rows stay null until keyPressed calls prepareRound; paint and update return early in
   * phase 0, before they touch them.
   */
  public final void start(int mode) {
    this.mode = mode;
    this.exiting = false;
    this.laneCount = 3;
    this.hitCount = 0;
    this.points = 0;

    this.popupValues = new Vector();
    this.popups = new Vector();

    // Modes 0, 1 and 6 leave targetHits and messageKey as they were.
    switch (mode) {
      case 0:
        break;
      case 1:
        break;
      case 2:
        this.targetHits = 25;
        this.host.messageKey = 267;
        break;
      case 3:
        this.targetHits = 35;
        this.host.messageKey = 265;
        break;
      case 4:
        this.targetHits = 30;
        this.host.messageKey = 268;
        break;
      case 5:
        this.targetHits = 35;
        this.host.messageKey = 277;
        break;
      case 6:
        break;
    }

    this.host.updateTextScroll();

    if (mode >= 0) {
      // Modes 4 and above use a second layout with bonusImage and extraImage; modes 0 to 3 use the
      // first.
      if (mode >= 4) {
        this.backgroundImage = GameScreen2.loadSprite(0, 24);
        this.bonusImage = GameScreen2.loadSprite(9, 23);
        this.host.updateTextScroll();
        this.baseImage = GameScreen2.loadSprite(3, 24);
        this.extraImage = GameScreen2.loadSprite(4, 24);

        // Top-left screen positions; basePos and the slot positions are drawn with the top-left
        // anchor in paint.
        this.statusPos = new Motion(28, 74);
        this.basePos = new Motion(29, 95);
        this.extraPos = new Motion(63, 69);
        this.slotPos[2] = new Motion(69, 43);
        this.slotPos[1] = new Motion(38, 57);
        this.slotPos[0] = new Motion(23, 46);

        this.host.updateTextScroll();
        Image slotImage = GameScreen2.loadSprite(2, 22);
        this.slotSprites[0] = new Animation(slotImage, 0);
        this.host.updateTextScroll();
        this.slotSprites[1] = new Animation(slotImage, 0);
        this.host.updateTextScroll();
        this.slotSprites[2] = new Animation(slotImage, 0);

        // Frame 0 is the lowered pose; update raises standing targets to frame 1 once the round
        // runs.
        this.slotSprites[0].frame = 0;
        this.slotSprites[1].frame = 0;
        this.slotSprites[2].frame = 0;
      }
      else {
        // modes 0 to 3
        this.backgroundImage = GameScreen2.loadSprite(2, 23);
        this.host.updateTextScroll();
        this.baseImage = GameScreen2.loadSprite(0, 23);
        this.basePos = new Motion(0, 90);
        this.statusPos = new Motion(45, 75);
        this.host.updateTextScroll();

        this.slotPos[2] = new Motion(92, 67);
        this.slotPos[1] = new Motion(63, 65);
        this.slotPos[0] = new Motion(6, 58);
        Image slotImage = GameScreen2.loadSprite(2, 22);
        this.slotSprites[0] = new Animation(slotImage, 0);
        this.host.updateTextScroll();
        this.slotSprites[1] = new Animation(slotImage, 0);
        this.host.updateTextScroll();
        this.slotSprites[2] = new Animation(slotImage, 0);

        this.slotSprites[0].frame = 0;
        this.slotSprites[1].frame = 0;
        this.slotSprites[2].frame = 0;
      }
    }

    this.host.updateTextScroll();

    // Bonus-slot sprite, built the same way for both layouts.
    this.slotSprites[3] = new Animation(1, 8, 22);
    this.arrowImages[0] = GameScreen2.loadSprite(1, 23);
    int[] palette = new int[]{0x808000, 0xffff00, 0xff00ff, 0xc0c000, 0xffff40};
    // Same arrow sprite with a replaced palette; paint shows it instead of the first while the
    // selected lane reloads.
    this.arrowImages[1] = GameScreen2.loadSprite(1, 23, palette);

    GameScreen2.loadSprite(6, 23);
    this.ammoIcon = GameScreen2.loadSprite(5, 23);

    this.clock = new Animation(8, 12, 22);
    this.clock.interval = 300;
    this.clock.endFrame = 0;
    this.clock.mode = 0;

    this.fireQueued = false;
    this.counterSprite = new Animation(7, 9, 22);
    this.counterSprite.interval = 250;

    this.popupSprite = new Animation(6, 11, 22);

    this.scoreBox = new BitmapFont(10, 0);
    this.scoreIcon = GameScreen2.loadSprite(4, 23);

    // Centre is position plus half the frame size, e.g. slot 0 at (6,58) with a 20 by 30 frame
    // gives (16,73).
    for (int slot = 0; slot < 3; slot++) {
      this.slotCenters[slot] = new Motion(
        this.slotPos[slot].x + (this.slotSprites[slot].frameWidth >> 1),
        this.slotPos[slot].y + (this.slotSprites[slot].frameHeight >> 1)
      );
    }

    if (mode >= 0) {
      this.shotIcon = GameScreen2.loadSprite(3, 23);
      this.rapidIcon = GameScreen2.loadSprite(7, 23);
      this.repeatIcon = GameScreen2.loadSprite(8, 23);
      this.flashSprite = new Animation(3, 5, 22);
      this.flashSprite.interval = 200;
    }

    this.host.updateTextScroll();
    this.slotTop = this.slotSprites[2].frameHeight;
    this.missCount = 0;
    this.host.updateTextScroll();
    this.phase = 0;

    this.selectedSlot = 0;
    this.selectedLane = 0;

    // Each lane starts full and ready to fire, since a deadline of 0 is always passed.
    for (int lane = 0; lane < this.ammo.length; lane++) {
      this.ammo[lane] = Constants.laneAmmo[lane];
      this.reloadDeadline[lane] = 0;
      this.reloading[lane] = false;
    }

    this.fireQueued = false;

    // Ten rows, one per round; prepareRound fills them when the stage starts.
    this.targets = new boolean[10][];
    this.slotRows = new int[10][];
    this.pendingTargets = new boolean[10][];
    this.random = new Random();

    // Timer restarts at 0 counting up but stays stopped until the start key sets it running.
    this.roundLength = 5000;
    this.host.timer.reset();
    this.host.timer.elapsedMillis = 0;
    this.host.timer.countingUp = true;
    this.host.timer.lastTickMillis = -1;

    this.allCleared = false;
    this.animatingBonus = false;
    this.blinkDeadline = -1L;

    this.host.prepareResultText(true);
  }

  /**
   * Regenerates all ten rows from Constants.stageSteps, restarts at row 0 and picks the two bonus
   * rows and the first round deadline.
   */
  private void prepareRound() {
    this.roundIndex = 0;

    for (int row = 0; row < this.targets.length; row++) {
      this.targets[row] = new boolean[3];
      this.slotRows[row] = new int[3];
      this.slotRows[row][2] = this.slotRows[row][1] = this.slotRows[row][0] = this.slotTop;

      // A step value of n gives n standing targets: 1 is one random slot, 2 is the middle plus one
      // end, 3 is all three; any other value leaves the row empty.
      switch (Constants.stageSteps[row]) {
        case 1: {
          this.targets[row][0] = false;
          this.targets[row][1] = false;
          this.targets[row][2] = false;
          int pick = Math.abs(this.random.nextInt()) % 3;
          this.targets[row][pick] = true;
          break;
        }
        case 2: {
          this.targets[row][0] = true;
          this.targets[row][1] = true;
          this.targets[row][2] = true;
          int pick;
          // Drops slot 0 or slot 2, so slot 1 stands in every two-target row.
          if ((pick = Math.abs(this.random.nextInt()) % 2) == 0) {
            this.targets[row][0] = false;
          } else {
            this.targets[row][2] = false;
          }
          break;
        }
        case 3: {
          this.targets[row][0] = true;
          this.targets[row][1] = true;
          this.targets[row][2] = true;
          break;
        }
      }
    }

    // pendingTargets starts as a copy so every standing target is drawn; the two diverge as shots
    // clear targets.
    for (int row = 0; row < this.targets.length; row++) {
      this.pendingTargets[row] = new boolean[3];
      System.arraycopy(this.targets[row], 0, this.pendingTargets[row], 0, 3);
    }

    // Java's % keeps the sign, so this lies in -4 to 4; a negative value equals no row index and
    // gives that stage cycle only one bonus round.
    this.bonusRoundStart = this.host.random.nextInt() % 5;
    // Always 5 to 9, so it can never coincide with bonusRoundStart.
    this.bonusRoundEnd = 5 + Math.abs(this.host.random.nextInt() % 5);
    this.roundDeadline = this.host.timer.elapsedMillis + this.roundLength;
  }

  /**
   * Times come from the host timer, not the system clock; in phase 0 only the start keys act, and
   * afterwards keys move the cursor, change lane, reload or fire.
   */
  public final void keyPressed(int keyCode) {
    long now = this.host.timer.elapsedMillis;

    // -6, 8 and 53 start the stage here; once running, -6 changes lane and 8 and 53 fire.
    if (this.phase == 0) {
      switch (keyCode) {
        case -6:
        case 8:
        case 53:
          this.phase = 1;
          this.host.timer.lastTickMillis = System.currentTimeMillis();
          this.host.timer.running = true;
          this.prepareRound();
          this.slotKinds[0] = 0;
          this.slotKinds[1] = 1;
          this.slotKinds[2] = 2;

          // Picks the (pick+1)-th standing slot, or the last one if the row has fewer: with
          // targets {true,false,true} and pick 2, slot 0 and then slot 2 are taken, so slot 2
          // becomes the bonus.
          if (this.mode != 0 && (this.bonusRoundStart == this.roundIndex || this.bonusRoundEnd == this.roundIndex)) {
            int pick = Math.abs(this.host.random.nextInt() % 3);
            int seen = 0;
            int chosen = -1;

            for (int slot = 0; slot < 3; slot++) {
              if (this.targets[this.roundIndex][slot] && seen <= pick) {
                chosen = slot;
                seen++;
              }
            }

            this.slotKinds[chosen] = 3;
          }

          this.host.resultPending = false;
          return;
      }
    }
    else {
      switch (keyCode) {
        case -6:
        case 1:
        case 50:
          // Cycles 0, 1, 2 and back to 0 with laneCount 3; changing lane drops the empty flag, and
          // update recomputes it.
          this.selectedLane++;
          this.selectedLane %= this.laneCount;
          this.fireQueued = false;
          this.outOfAmmo = false;
          return;

        case 2:
        case 52:
          this.selectedSlot--;

          // Moving left from slot 0 wraps to slot 2.
          if (this.selectedSlot < 0) {
            this.selectedSlot = 2;
          }
          return;

        case 5:
        case 54:
          this.selectedSlot++;
          this.selectedSlot %= 3;
          return;

        case 6:
        case 56:
          // No rounds are added here; update refills the lane once the deadline passes, and firing
          // on this lane waits for the same deadline.
          this.reloading[this.selectedLane] = true;
          this.reloadDeadline[this.selectedLane] = this.host.timer.elapsedMillis +
            Constants.rewardPoints[this.selectedLane];
          this.outOfAmmo = false;
          this.outOfAmmo = false;
          return;

        case 8:
        case 53:
          // Fires only after the lane's deadline and with a round left; otherwise the key does
          // nothing.
          if (now > this.reloadDeadline[this.selectedLane] && this.ammo[this.selectedLane] > 0) {
            this.ammo[this.selectedLane]--;
            boolean hitBonus = false;
            // Aiming at the bonus slot charges a miss even when nothing stands there.
            if (this.slotKinds[this.selectedSlot] == 3) {
              hitBonus = true;
            }

            int hits = 0;

            switch (this.selectedLane) {
              case 0: {
                // A single shot: an ordinary target shows frame 2 and scores, while the bonus
                // target shows frame 1 and scores nothing.
                if (this.targets[this.roundIndex][this.selectedSlot]) {
                  if (this.slotKinds[this.selectedSlot] != 3) {
                    this.hitCount++;
                    hits++;
                    this.slotSprites[this.slotKinds[this.selectedSlot]].frame = 2;
                  }
                  else {
                    this.slotSprites[this.slotKinds[this.selectedSlot]].frame = 1;
                  }
                }
                this.targets[this.roundIndex][this.selectedSlot] = false;
                break;
              }
              case 1: {
                // Acts only if the aimed slot stands, then also takes one neighbour: slot 1 from
                // either end, or from the middle slot 0 first and slot 2 only if slot 0 is down.
                if (this.targets[this.roundIndex][this.selectedSlot]) {
                  this.targets[this.roundIndex][this.selectedSlot] = false;

                  if (this.slotKinds[this.selectedSlot] != 3) {
                    this.hitCount++;
                    hits++;
                    this.slotSprites[this.slotKinds[this.selectedSlot]].frame = 2;
                  }
                  else {
                    this.slotSprites[this.slotKinds[this.selectedSlot]].frame = 1;
                    hitBonus = true;
                  }

                  switch (this.selectedSlot) {
                    case 0:
                    case 2:
                      if (this.targets[this.roundIndex][1]) {
                        this.targets[this.roundIndex][1] = false;

                        if (this.slotKinds[1] == 3) {
                          hitBonus = true;
                          this.slotSprites[this.slotKinds[1]].frame = 1;
                        }
                        else {
                          this.slotSprites[this.slotKinds[1]].frame = 2;
                          this.hitCount++;
                          hits++;
                        }
                      }
                      break;
                    case 1:
                      if (this.targets[this.roundIndex][0]) {
                        this.targets[this.roundIndex][0] = false;

                        if (this.slotKinds[0] == 3) {
                          hitBonus = true;
                          this.slotSprites[this.slotKinds[0]].frame = 1;
                        }
                        else {
                          this.slotSprites[this.slotKinds[0]].frame = 2;
                          this.hitCount++;
                          hits++;
                        }
                      }
                      else if (this.targets[this.roundIndex][2]) {
                        this.targets[this.roundIndex][2] = false;

                        if (this.slotKinds[2] == 3) {
                          hitBonus = true;
                          this.slotSprites[this.slotKinds[2]].frame = 1;
                        }
                        else {
                          this.slotSprites[this.slotKinds[2]].frame = 2;
                          this.hitCount++;
                          hits++;
                        }
                      }
                      break;
                  }
                }
                break;
              }
              case 2: {
                // Sweeps all three slots, so one shot scores up to three and starts the flash
                // animation.
                for (int slot = 0; slot < 3; slot++) {
                  if (this.targets[this.roundIndex][slot]) {
                    if (this.slotKinds[slot] != 3) {
                      this.hitCount++;
                      hits++;
                      this.slotSprites[this.slotKinds[slot]].frame = 2;
                    }
                    else {
                      hitBonus = true;
                      this.slotSprites[this.slotKinds[slot]].frame = 1;
                    }
                  }
                  this.targets[this.roundIndex][slot] = false;
                }

                this.animatingBonus = true;
                this.flashSprite.frame = 0;
                this.flashSprite.lastTick = now;
                break;
              }
            }

            // Position is 8.8 fixed point: 41984 is 164 << 8, and since shift binds looser than
            // minus, y is (32 - frameHeight) << 8; paint reads it back with >> 8 and credits the
            // hits once y reaches targetY.
            if (hits > 0) {
              Motion popup;
              (popup = new Motion(41984, 32 - this.popupSprite.frameHeight << 8)).glideTo(popup.x >> 8, 14, 1000);
              this.popups.addElement(popup);
              Integer value = new Integer(hits);
              this.popupValues.addElement(value);
            }

            // A bonus hit ends the round at once (phase 2) and, outside mode 0, costs a life.
            if (hitBonus) {
              this.phase = 2;

              if (this.mode > 0) {
                // Only the first charge before the next paint vibrates and counts, because paint
                // clears flashing.
                if (!this.flashing) {
                  GameScreen3.vibrate(500);
                  this.missCount++;
                }

                this.flashing = true;
                this.counterSprite.update(now);
              }
            }
          }
          return;
      }
    }
  }

  /**
   * Driven by the host timer; the time argument is not read. Order: leave if exiting, run the
   * blink and reload timers, then either play the round or, once points reach targetHits, finish
   * the stage.
   */
  public final void update(long time) {
    // exiting was set by paint after the fifth miss; control passes to the score screen as state
    // 15.
    if (this.exiting) {
      this.exiting = false;
      this.host.screenState = 15;
      this.host.scoreScreen.needsUpdate = true;
      this.host.gameOver = false;
      this.host.scoreScreen.update(-1L);
      return;
    }

    long now;
    if ((now = this.host.timer.elapsedMillis) > this.blinkDeadline) {
      this.blinkOn = !this.blinkOn;
      this.blinkDeadline = now + 500L;
    }

    for (int lane = 0; lane < 3; lane++) {
      if (this.reloading[lane] && now > this.reloadDeadline[lane]) {
        this.reloading[lane] = false;
        this.ammo[lane] = Constants.laneAmmo[lane];
        // Forces a blink toggle on the next update.
        this.blinkDeadline = -1L;
      }
    }

    // The stage ends only on an update whose timer time is later than the moment the last popup
    // landed, and only after points reach targetHits.
    if (this.points < this.targetHits || now <= this.lastScoreTime) {
      if (this.ammo[this.selectedLane] == 0 && !this.outOfAmmo) {
        this.outOfAmmo = true;
      }
      else if (this.ammo[this.selectedLane] > 0 && this.outOfAmmo) {
        this.outOfAmmo = false;
      }

      // Before the start key there is nothing to animate; only the empty flag is kept current.
      if (this.phase == 0) {
        return;
      }

      if (this.animatingBonus) {
        if (this.flashSprite.frame < this.flashSprite.lastFrame) {
          this.flashSprite.update(now);
        }
        else {
          this.flashSprite.frame = 0;
          this.animatingBonus = false;
        }
      }

      boolean roundDone = false;

      // For each slot, every sprite frame step waits more than 150 ms after that slot's previous
      // step.
      for (int slot = 0; slot < this.targets[this.roundIndex].length; slot++) {
        // Phase 2: standing targets step down to frame 0 and then stop being drawn, but only once
        // allCleared is set by the check below on the first phase 2 update.
        if (this.phase == 2) {
          if (this.allCleared && this.targets[this.roundIndex][slot]) {
            if (this.slotSprites[this.slotKinds[slot]].frame > 0 && now - this.slotCooldown[slot] > 150L) {
              this.slotSprites[this.slotKinds[slot]].frame--;
              this.slotCooldown[slot] = this.host.timer.elapsedMillis;
            }
            else if (this.slotSprites[this.slotKinds[slot]].frame == 0 && now - this.slotCooldown[slot] > 150L) {
              this.pendingTargets[this.roundIndex][slot] = false;
            }
          }
        }
        else {
          // Phase 1: standing targets rise from frame 0 to frame 1; ordinary and bonus slots use
          // the same test.
          if (this.targets[this.roundIndex][slot]) {
            if ((this.slotKinds[slot] != 3 && this.slotSprites[this.slotKinds[slot]].frame < 1 && now - this.slotCooldown[slot] > 150L) ||
              (this.slotKinds[slot] == 3 && this.slotSprites[this.slotKinds[slot]].frame < 1 && now - this.slotCooldown[slot] > 150L)) {
              this.slotSprites[this.slotKinds[slot]].frame++;
              this.slotCooldown[slot] = this.host.timer.elapsedMillis;
            }
          }
        }

        // A target cleared by a shot but still drawn plays its sprite through to the last frame,
        // then stops being drawn.
        if (!this.targets[this.roundIndex][slot]) {
          if (this.pendingTargets[this.roundIndex][slot]) {
            if (this.slotSprites[this.slotKinds[slot]].frame < this.slotSprites[this.slotKinds[slot]].frameCount - 1 &&
              now - this.slotCooldown[slot] > 150L) {
              this.slotSprites[this.slotKinds[slot]].frame++;
              this.slotCooldown[slot] = this.host.timer.elapsedMillis;
            }
            else if (this.slotSprites[this.slotKinds[slot]].frame == this.slotSprites[this.slotKinds[slot]].frameCount - 1 &&
              now - this.slotCooldown[slot] > 150L) {
              this.pendingTargets[this.roundIndex][slot] = false;
            }
          }
        }
      }

      // All three slots are gone; once hitCount reaches targetHits no new round is started, and
      // the board stays empty while the last popups land.
      if (!this.pendingTargets[this.roundIndex][0] && !this.pendingTargets[this.roundIndex][1] && !this.pendingTargets[this.roundIndex][2] && this.hitCount < this.targetHits) {
        roundDone = true;
      }

      if (roundDone) {
        this.slotKinds[0] = 0;
        this.slotKinds[1] = 1;
        this.slotKinds[2] = 2;

        this.roundIndex++;

        // Passing row 9 regenerates every row, which also resets roundIndex to 0 and picks new
        // bonus rows.
        if (this.roundIndex >= 10) {
          prepareRound();
        }

        // Same bonus pick as at stage start, applied to the new row.
        if (this.mode != 0 && (this.bonusRoundStart == this.roundIndex || this.bonusRoundEnd == this.roundIndex)) {
          int pick = Math.abs(this.host.random.nextInt() % 3);
          int seen = 0;
          int chosen = -1;

          for (int slot = 0; slot < 3; slot++) {
            if (this.targets[this.roundIndex][slot] && seen <= pick) {
              chosen = slot;
              seen++;
            }
          }

          this.slotKinds[chosen] = 3;
        }
        // Resets the sprites the slots now use, including slotSprites[3] if a bonus was chosen.
        this.slotSprites[this.slotKinds[0]].frame = 0;
        this.slotSprites[this.slotKinds[1]].frame = 0;
        this.slotSprites[this.slotKinds[2]].frame = 0;

        this.phase = 1;
        this.roundDeadline = now + this.roundLength;
        this.allCleared = false;
      }

      // Both branches set allCleared, so it is always true after the first phase 2 update; the
      // local missCount only counts cleared slots and shadows the field.
      if (this.phase == 2 && !this.allCleared) {
        int missCount = 0;

        for (int slot = 0; slot < 3; slot++) {
          if (this.targets[this.roundIndex][slot]) {
            this.allCleared = true;
          }
          else {
            missCount++;
          }
        }

        if (missCount == 3) {
          this.allCleared = true;
        }
      }

      // In mode 0 no target counts, so timeouts never cost lives; otherwise each standing ordinary
      // target shows frame 2 and counts, e.g. two left standing add 2 to missCount when no flash
      // is pending.
      if (this.phase == 1 && now > this.roundDeadline) {
        int missed = 0;

        for (int slot = 0; slot < 3; slot++) {
          if (this.targets[this.roundIndex][slot] && this.mode != 0 && this.slotKinds[slot] != 3) {
            this.slotSprites[this.slotKinds[slot]].frame = 2;
            missed++;
          }
        }

        if (missed > 0) {
          this.phase = 2;

          if (this.mode > 0) {
            if (!this.flashing) {
              GameScreen3.vibrate(200);
              this.missCount += missed;
            }

            this.flashing = true;
            this.counterSprite.update(now);
          }
        }
        else {
          this.phase = 2;
        }
      }

      // Once the counter animation has left frame 0, it keeps stepping every update.
      if (this.counterSprite.frame > 0) {
        this.counterSprite.update(now);
      }
    }
    else {
      // Stage goal reached; each mode adds its award to the score screen.
      this.host.resumeTime = System.currentTimeMillis();
      switch (this.mode) {
        // Repeats the reset part of start for mode 3 on the images already loaded and generates
        // rows now; phase 0 then waits for the start key, which generates them again.
        case 2: {
          this.host.stopTextScroll();
          this.host.scoreScreen.addPoints(30, this.host.timer.elapsedMillis);

          // continue directly with mode 3 on the already loaded board
          this.mode = 3;
          this.laneCount = 3;
          this.hitCount = 0;
          this.points = 0;
          this.popupValues = new Vector();
          this.popups = new Vector();
          this.targetHits = 35;
          this.host.messageKey = 265;
          this.host.prepareResultText(true);

          for (int slot = 0; slot < 3; slot++) {
            this.slotCooldown[slot] = 0L;
            // Only the three ordinary sprites are reset; slotSprites[3] keeps its frame until a
            // bonus round resets it.
            this.slotSprites[slot].frame = 0;
          }

          this.slotTop = this.slotSprites[2].frameHeight;
          this.missCount = 0;
          this.phase = 0;
          this.selectedSlot = 0;
          this.selectedLane = 0;

          for (int lane = 0; lane < this.ammo.length; lane++) {
            this.ammo[lane] = Constants.laneAmmo[lane];
            this.reloadDeadline[lane] = 0L;
            this.reloading[lane] = false;
          }

          this.fireQueued = false;
          this.host.updateTextScroll();
          this.targets = new boolean[10][];
          this.slotRows = new int[10][];
          this.pendingTargets = new boolean[10][];
          this.random = new Random();
          this.roundLength = 5000;
          this.host.timer.reset();
          this.host.timer.elapsedMillis = 0L;
          this.host.timer.countingUp = true;
          this.host.timer.lastTickMillis = -1L;
          this.allCleared = false;
          this.animatingBonus = false;
          this.prepareRound();
          this.blinkDeadline = -1L;
          this.host.startTextScroll();
          return;
        }
        // Mode 3 is the final stage of the chain and ends the game on screen state 14.
        case 3:
          this.host.scoreScreen.addPoints(35, this.host.timer.elapsedMillis);
          this.host.gameOver = true;
          this.host.screenState = 14;
          break;
        // Modes 4 to 6 award 50, 65 or 70 and let the host move on; modes 0 and 1 have no case and
        // do nothing here.
        case 4:
          this.host.stopTextScroll();
          this.host.updateTextScroll();
          this.host.scoreScreen.addPoints(50, this.host.timer.elapsedMillis);
          this.host.transitionPending = true;
          break;
        case 5:
          this.host.stopTextScroll();
          this.host.updateTextScroll();
          this.host.scoreScreen.addPoints(65, this.host.timer.elapsedMillis);
          this.host.transitionPending = true;
          break;
        case 6:
          this.host.stopTextScroll();
          this.host.updateTextScroll();
          this.host.scoreScreen.addPoints(70, this.host.timer.elapsedMillis);
          this.host.transitionPending = true;
          return;
      }
    }
  }

  /**
   * Besides drawing, this credits landed popups to points, clears flashing and sets exiting after
   * the fifth charged miss.
   */
  public final void paint(Graphics g) {
    if (this.phase == 0) {
      this.host.drawResultScreen(g);
      this.host.drawHudPair(g, 3, 1);
      return;
    }

    g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
    g.setColor(2106411);
    g.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
    g.drawImage(this.backgroundImage, 0, 0, 20);

    // Red full-screen overlay while a miss is being charged; it lasts one frame.
    if (this.flashing) {
      g.setColor(16711680);
      g.fillRect(0, 0, this.host.screenWidth, this.host.screenHeight);
    }

    // The clip ends halfway down baseImage, hiding slots below that line; e.g. basePos.y 90 with a
    // 40-pixel image clips at y 110.
    g.setClip(0, 0, this.host.screenWidth, this.basePos.y + (this.baseImage.getHeight() >> 1));
    paintSlot(g, 0);

    // Mode 0 clips all three slots, modes 1 to 3 clip slots 0 and 1, and modes 4 and up clip only
    // slot 0 and draw slot 1 after bonusImage so it sits in front.
    if (this.mode < 4) {
      paintSlot(g, 1);
    }

    if (this.mode >= 1) {
      g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);

      if (this.mode >= 4) {
        g.drawImage(this.bonusImage, this.statusPos.x, this.statusPos.y, 20);
      }
    }

    if (this.mode >= 4) {
      paintSlot(g, 1);
    }

    paintSlot(g, 2);

    g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);

    if (this.animatingBonus) {
      this.flashSprite.paintFrame(g, this.host.screenWidth >> 1, 112, this.flashSprite.frame, 0, 33);
    }

    g.drawImage(this.baseImage, this.basePos.x, this.basePos.y, 20);

    // extraImage is loaded only by the layout for modes 4 and up.
    if (this.extraImage != null && this.mode != 1) {
      g.drawImage(this.extraImage, this.extraPos.x, this.extraPos.y, 20);
    }

    if (this.reloading[this.selectedLane]) {
      // remaining reload time as an arc, computed in 16.16 fixed point
      long fraction;
      // fraction is remaining over duration in 8.8 fixed point, and shifting fraction*360 up 8
      // then down 16 leaves degrees: 500 ms left of 1000 gives fraction 128 and sweep 180, half a
      // ring starting at the top.
      int sweep = (int) (
        (fraction = ((this.reloadDeadline[this.selectedLane] - this.host.timer.elapsedMillis << 8 << 8) /
          (Constants.rewardPoints[this.selectedLane] << 8))
          * 360 << 8
        ) >> 8 >> 8
      );

      g.setColor(0xFF0000);
      g.drawArc(
        this.slotCenters[this.selectedSlot].x - (this.arrowImages[1].getWidth() >> 1),
        this.slotCenters[this.selectedSlot].y - (this.arrowImages[1].getHeight() >> 1),
        this.arrowImages[1].getWidth(),
        this.arrowImages[1].getHeight(),
        90,
        sweep
      );

      // A second arc one pixel larger on each side thickens the ring.
      g.drawArc(
        this.slotCenters[this.selectedSlot].x - 1 - (this.arrowImages[1].getWidth() >> 1),
        this.slotCenters[this.selectedSlot].y - 1 - (this.arrowImages[1].getHeight() >> 1),
        this.arrowImages[1].getWidth() + 2,
        this.arrowImages[1].getHeight() + 2,
        90,
        sweep
      );

      // Anchor 3 (HCENTER|VCENTER) centres the arrow on the selected slot.
      g.drawImage(this.arrowImages[1], this.slotCenters[this.selectedSlot].x, this.slotCenters[this.selectedSlot].y, 3);
    }
    else {
      g.drawImage(this.arrowImages[0], this.slotCenters[this.selectedSlot].x, this.slotCenters[this.selectedSlot].y, 3);
    }

    String prefix = new String("x ");
    int count = this.ammo[this.selectedLane];
    switch (this.selectedLane) {
      // Each lane has its own bottom-left icon and its own way of showing rounds left at the
      // bottom right.
      case 0: {
        g.drawImage(this.ammoIcon, 5, this.host.screenHeight - 4, 36);

        this.clock.paintFrame(g, 126 - this.host.spriteSheet.frameWidth, 156, this.clock.frame, 0, 40);

        // One extra clock frame call per round left in the lane.
        for (int i = 0; i < count; i++) {
          this.clock.paintFrame(g, 126 - this.host.spriteSheet.frameWidth, 156, this.clock.frame, 1 + i, 40);
        }
        break;
      }
      case 1: {
        g.drawImage(this.rapidIcon, 5, this.host.screenHeight - 4, 36);
        int width = this.repeatIcon.getWidth();

        int x = this.host.screenWidth - width - 5 - 2;

        // One repeatIcon per round left, stepping left by the icon width from the right edge.
        for (int i = 0; i < count; i++) {
          g.drawImage(
            this.repeatIcon,
            x - (this.repeatIcon.getWidth() + 1),
            this.host.screenHeight - 4,
            40
          );
          x -= width;
        }
        break;
      }
      case 2: {
        g.drawImage(
          this.shotIcon,
          5,
          this.host.screenHeight - 4,
          36
        );

        // Lane 2 shows its count as text, e.g. "x 3".
        this.host.fonts[0].drawString(
          g,
          prefix + Integer.toString(count),
          126 - this.host.spriteSheet.frameWidth,
          this.host.screenHeight - 4,
          40
        );
        break;
      }
    }

    this.host.timer.paint(g);

    g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
    int textId;
    // Outside mode 0 the hint alternates every 10 s: 25000 ms gives period 2 and string 230, while
    // 35000 ms gives 231.
    if (this.mode <= 0) {
      textId = 231;
    }
    else {
      long period = this.host.timer.elapsedMillis / 10000L;
      textId = (int)(230 + period % 2L);
    }

    // An empty, non-reloading lane replaces the hint with the blinking out-of-ammo string.
    if (this.outOfAmmo && !this.reloading[this.selectedLane]) {
      if (this.blinkOn) {
        this.host.fonts[0].drawString(
          g,
          this.host.strings[315],
          this.host.screenWidth >> 1,
          this.host.screenHeight - 2 - this.clock.frameHeight,
          33
        );
      }
    }
    else {
      int textHeight = this.host.fonts[0].measureHeight(this.host.strings[textId].toCharArray());

      this.host.fonts[0].drawString(
        g,
        this.host.strings[textId],
        this.host.screenWidth >> 1,
        this.host.screenHeight - 4 - textHeight,
        17
      );
    }

    if (this.flashing) {
      this.flashing = !this.flashing;

      // Five charged misses end the stage; update acts on exiting at its next call.
      if (this.missCount >= 5) {
        this.host.pressedKey = 0;
        this.host.resumeTime = System.currentTimeMillis();
        this.exiting = true;
      }
    }

    // Both vectors are removed at the same index, and index-- keeps the next popup from being
    // skipped.
    for (int index = 0; index < this.popups.size(); index++) {
      Motion popup = (Motion)this.popups.elementAt(index);
      int value;
      value = (Integer)this.popupValues.elementAt(index);

      // A popup whose y is 0 is neither advanced nor credited.
      if (popup.y != 0) {
        popup.advance(System.currentTimeMillis());
        if (popup.y == popup.targetY) {
          this.points += value;
          this.popupValues.removeElementAt(index);
          this.popups.removeElementAt(index);
          index--;
          this.lastScoreTime = this.host.timer.elapsedMillis;
        }
        else {
          // Frame value-1 shows the hit count; one shot hits at most three slots, so frames 0 to
          // 2.
          this.popupSprite.paintFrame(g, 122, popup.y >> 8, value - 1, 0, 24);
        }
      }
    }

    g.drawImage(this.scoreIcon, 113 - this.scoreBox.maxCharWidth, 3, 24);
    this.counterSprite.paintFrame(
      g,
      104 - this.scoreBox.maxCharWidth - this.scoreIcon.getWidth(),
      6,
      this.counterSprite.frame,
      0,
      24
    );

    int livesLeft;
    // A timeout can charge several targets at once and push missCount past 5, so the display
    // clamps at 0.
    if ((livesLeft = 5 - this.missCount) < 0) {
      livesLeft = 0;
    }

    this.scoreBox.drawString(
      g,
      Integer.toString(livesLeft),
      104 - this.scoreBox.maxCharWidth - this.scoreIcon.getWidth() - (this.counterSprite.frameWidth >> 1) + 1,
      6 + (this.counterSprite.frameWidth >> 1) + 1,
      3
    );

    this.host.fonts[0].drawString(
      g,
      Integer.toString(this.points),
      122,
      3 + (this.scoreIcon.getHeight() >> 1),
      3
    );

    this.host.drawHud(g, 1, true);
  }

  /**
   * Draws the slot only while pendingTargets is set, using the sprite chosen by slotKinds and that
   * sprite's current frame.
   */
  private void paintSlot(Graphics g, int slot) {
    if (this.pendingTargets[this.roundIndex][slot]) {
      this.slotSprites[this.slotKinds[slot]].paintFrame(
        g,
        this.slotPos[slot].x,
        this.slotPos[slot].y,
        this.slotSprites[this.slotKinds[slot]].frame,
        0,
        20
      );
    }
  }

  /**
   * Drops the loaded images and animations along with the host's overlay and menu images; start
   * must run again before update or paint use them.
   */
  public final void release() {
    this.bonusImage = null;
    this.baseImage = null;
    this.extraImage = null;
    this.ammoIcon = null;
    this.rapidIcon = null;
    this.repeatIcon = null;

    this.shotIcon = null;
    this.scoreIcon = null;

    this.backgroundImage = null;

    this.slotPos = null;
    this.slotCenters = null;
    this.clock = null;
    this.flashSprite = null;
    this.counterSprite = null;
    this.popupSprite = null;
    this.slotSprites = null;

    this.host.overlayImage = null;
    this.host.menuImage = null;
    this.host.timer.releaseImage();
  }
}
