import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * This class manages the quiz screen: a series of timed multiple-choice
 * questions, either regular or hard.
 */
final class QuizScreen implements Constants {
    GameScreen2 mainGame;
    /** for choosing which order to present the choices */
    private Random rng;

    /** array for holding images for this state */
    Image[] images = new Image[3];

    /** shuffled question indices for this quiz */
    int[] order;

    /** order in which the four answer choices are shown */
    int[] choices;

    /**
     * current question number.
     */
    int questionIndex;

    /**
     * number of questions asked so far in this quiz, also the position in
     * the shuffled order
     */
    int round;

    /**
     * selects the end cue from missCues in a regular quiz
     */
    int slot;

    /**
     * how many questions the player has answered correctly in this quiz
     */
    int correctCount;

    /**
     * question category
     */
    int category;

    /** cue chosen by the last state change */
    int soundCue;

    /** this array holds the text for the answers the player can select */
    String[] choiceTexts;

    /** wrapped text of the current question */
    String questionText;

    /**
     * number of questions available in the current category
     */
    int choiceCount;

    /** number of rounds after which a correct answer ends the quiz */
    int maxRound;

    int cursor;

    /** last state the quiz was in */
    int lastState;

    /** next state the quiz will be in, 0 for none */
    int pendingState;

    /** question animation state */
    int animState;

    /**
     * marks the choice slots already taken by pickChoices()
     */
    boolean[] usedChoices;

    boolean ready;

    /** flag that indicates whether a hard quiz should be played */
    boolean hard;

    /**
     * Constructor, associate with the main game instance.
     */
    QuizScreen(GameScreen2 mainGame) {
        this.mainGame = mainGame;
        this.ready = false;
        this.rng = new Random();
    }

    /**
     * Shuffle the question order by swapping random pairs. The last element
     * is never moved.
     */
    final void shuffleOrder() {
        for (int i = 0; i < order.length; i++) {
            /* switch a random index with some other index */
            int random = Math.abs(rng.nextInt());
            // Taking the result modulo length-1 keeps the last index out of every swap. For
            // example, with length 15 the positions fall in 0 to 13. A length of 1 would divide by
            // zero.
            int position1 = (random & 255) % (order.length - 1);
            int position2 = ((random >> 8) & 255) % (order.length - 1);
            /* trade the first and second element in the array */
            int temp = order[position1];
            order[position1] = order[position2];
            order[position2] = temp;
        }
    }

    /**
     * Start the quiz by loading its images, shuffling the questions and
     * resetting the timer and choice arrays.
     */
    public final void start(boolean isHard) {
        this.hard = isHard;
        
        this.mainGame.menuImage = GameScreen2.loadSprite(4, 25);
        
        images[0] = GameScreen2.loadSprite(1, 26);
        this.category = 0;
        if (isHard) {
            // A hard quiz uses 3 questions, the width of a hardQuestions row; a regular quiz
            // uses 14, the length of category0Questions.
            this.choiceCount = hardQuestions[0].length;
            this.category = this.mainGame.subState;
            this.maxRound = 3;
        } else {
            this.choiceCount = Constants.category0Questions.length;
            this.maxRound = 6;
        }
        
        int qCount;
        if (isHard) {
            qCount = 3;
        } else {
            qCount = 15;
        }
        // Questions are later picked as order[round % choiceCount], so only the first choiceCount
        // entries are reachable.
        order = new int[qCount];

        /* seed with all the question ids */
        for (int i = 0; i < qCount; i++) {
            order[i] = i;
        }

        /* shuffle the order to produce a random set of questions. */
        shuffleOrder();
        round = 0;
        // Case 2 of update() increments round before reading order, so this index is replaced on
        // the first next-question change.
        questionIndex = order[round];
        mainGame.timer.reset();
        choiceTexts = new String[4];
        usedChoices = new boolean[4];
        for (int i = 0; i < 4; i++) {
            usedChoices[i] = false;
        }
        choices = new int[4];
        // Any value other than 5 lets the timeout check in update() fire.
        lastState = 1;
        mainGame.messageKey = 5;
        mainGame.prepareResultText(true);
    }

    /**
     * Pick a random order for the four answer choices.
     */
    final void pickChoices() {
        int slot = 0;
        int i;
        for (int j = 0; j < 4; j++) {
            // This retries until a free slot is found, so at least one usedChoices entry must be
            // false. Calling it again without clearing them loops forever. The result is a
            // permutation of 0 to 3.
            do {
                i = Math.abs(rng.nextInt()) % 4;
            } while (usedChoices[i]);
            usedChoices[i] = true;
            choices[j] = i;
        }
    }

    /**
     * Apply a pending state change.
     */
    public final void update(long timerTicks) {
        // The check against 5 ends the quiz only once per timeout. Clearing usedChoices lets the
        // next pickChoices() run.
        if (this.mainGame.timer.finished && lastState != 5) {
            /* out of time: end the quiz */
            pendingState = 5;
            for (int i = 0; i < 4; i++) {
                usedChoices[i] = false;
            }
        }
        if (pendingState != 0) {
            int id = 0;
            switch (pendingState) {
                case 2: /* next question */
                    round++;
                    questionIndex = order[round % choiceCount];
                    mainGame.timer.reset();
                    // After reset(), setting 15000 with stopped false makes a 15-second countdown
                    // that shows "00:15".
                    mainGame.timer.elapsedMillis = 15000;
                    mainGame.timer.stopped = false;
                    mainGame.timer.running = true;
                    if (hard) {
                        id = hardQuestions[category][questionIndex];
                    } else {
                        /* string-table id of the question in this category */
                        switch (category) {
                            case 0:
                                id = Constants.category0Questions[questionIndex];
                                break;
                            case 1:
                                id = Constants.category1Questions[questionIndex];
                                break;
                            case 2:
                                id = category2Questions[questionIndex];
                                break;
                            default:
                                break;
                        }
                    }

                    /* questionText string has changed, set the new questionText */
                    questionText = new String(mainGame.fonts[0].wrapText(
                            mainGame.strings[id], 104));

                    // The four answers are the strings that follow the question id, at id+1 to
                    // id+4, in the shuffled order and labelled "1)" to "4)".
                    for (int i = 0; i < 4; i++) {
                        char[] paragraph = mainGame.fonts[0]
                                .wrapText(Integer.toString(i + 1)
                                        + ") "
                                        + mainGame.strings[id + 1
                                                + choices[i]], mainGame.screenWidth - 24);
                        choiceTexts[i] = new String(paragraph);
                    }
                    break;
                case 3: /* correct answer */
                    mainGame.timer.running = false;
                    animState = 2;
                    correctCount++;
                    // A correct answer once round reaches maxRound gets the final cue (the
                    // category's finalCues entry, or 13 when hard). Earlier correct answers get
                    // cue 10.
                    if (round >= maxRound) {
                        if (!hard) {
                            soundCue = finalCues[category];
                        } else {
                            soundCue = 13;
                        }
                    } else {
                        soundCue = 10;
                    }
                    break;
                case 4: /* wrong answer */
                case 5: /* quiz over */
                    mainGame.timer.running = false;
                    if (pendingState == 4) {
                        animState = 1;
                    } else {
                        animState = 0;
                    }
                    if (!hard) {
                        // category must be 0 to 2 for missCues; a regular quiz always starts
                        // with category 0.
                        soundCue = missCues[category][slot % 4];
                    } else {
                        soundCue = missCues[0][round == 3 ? 3 : 0];
                    }
                    break;
                case 6:
                    mainGame.gameOver = true;
                    break;
                case 7:
                    mainGame.gameOver = false;
                    break;
                default:
                    break;
            } /* end switch */
            // Clearing pendingState means each requested change is applied exactly once.
            lastState = pendingState;
            pendingState = 0;
        } /* end if state change pending */
    } /* end method update */

    /**
     * Release images and arrays to free memory.
     */
    public final void release() {
        mainGame.timer.releaseImage();
        mainGame.overlayImage = null;
        order = null;
        mainGame.menuImage = null;
        for (int i = 0; i < 3; i++) {
            images[i] = null;
        }
        // images becomes null, so start() on this instance throws when it fills images[0].
        images = null;
    }
}
