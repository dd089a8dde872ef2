/**
 * Extending LevelTables gives implementers both sets of tables.
 */
interface Constants extends LevelTables {

    /**
     * String-table ids of the regular quiz questions in category 0.
     */
    static final int[] category0Questions = { 14, 19, 24, 29, 34, 39, 44, 49, 54, 59, 64, 69, 74, 79 };

    /**
     * Slot (0 to 3) of the right answer to each of the 14 category0Questions. Each question id is
     * followed by its four answer strings (14, then 15 to 18), so the ids step by 5.
     */
    static final int[] category0Answers = { 2, 2, 2, 0, 2, 1, 2, 1, 2, 1, 0, 2, 0, 3 };

    /**
     * String-table ids of the regular quiz questions in category 1.
     */
    static final int[] category1Questions = { 94, 99, 109, 114, 119, 124, 129 };

    /**
     * Slot of the right answer to each of the 7 category1Questions.
     */
    static final int[] category1Answers = { 2, 1, 2, 3, 2, 1, 2 };

    /**
     * String-table ids of the regular quiz questions in category 2.
     */
    static final int[] category2Questions = { 134, 139, 149, 154, 159, 164, 169, 174, 179, 184, 189 };

    /**
     * Slot of the right answer to each of the 11 category2Questions.
     */
    static final int[] category2Answers = { 0, 1, 1, 2, 1, 3, 2, 3, 2, 3, 1 };

    /**
     * Cues used when a quiz question is answered wrong or time runs out,
     * per category.
     */
    static final int[][] missCues = {
        { 6, 7, 6, 8 },
        { 9, 6, 7, 8 },
        { 6, 7, 9, 8 }};

    /**
     * Cues used when the last round of a regular quiz is answered correctly,
     * per category.
     */
    static final int[] finalCues = { 11, 12, 13 };

    /**
     * Ranges of {first, last} index.
     */
    static final int[][] rangeTable = {
        { 0, 2 },
        { 3, 6 },
        { 7, 11 },
        { 12, 17 },
        { 18, 24 } };

    /**
     * 25 rows, indices 0 to 24, matching the span rangeTable covers with its contiguous ranges.
     */
    static final int[][] stageTable = {
        { 0, 0},
        { 1, 200 },
        { 2, 200 },
        { 3, 0},
        { 2, 200 },
        { 1, 200 },
        { 2, 150 },
        { 1, 0},
        { 0, 150 },
        { 2, 200 },
        { 2, 150 },
        { 3, 150 },
        { 0, 0},
        { 2, 150 },
        { 3, 200 },
        { 4, 150 },
        { 0, 150 },
        { 1, 150 },
        { 3, 0},
        { 0, 125 },
        { 1, 150 },
        { 2, 125 },
        { 0, 150 },
        { 4, 125 },
        { 2, 100 } };

    static final int[] stageSteps = { 1, 1, 1, 2, 3, 1, 1, 1, 2, 2 };

    /**
     * Starting ammo of each of the three lanes.
     */
    static final int[] laneAmmo = { 6, 3, 1 };

    static final int[] rewardPoints = { 1000, 2000, 3000 };

    /**
     * RGB colours without alpha.
     */
    static final int [] palette = {
        0x32220A,
        0x4B3419,
        0x3F290F,
        0x32220A,
        0x1E1406,
        0x3F290F,
        0x050505 };

}
