/**
 * Static data tables.
 */
interface LevelTables {
    /**
     * Progress each rank title needs; the thresholds step by 12.
     */
    int[] rankThresholds = { 12, 24, 36, 48 };
    int[] rowIndexes = {  0, 1, 2, 3, 4 };

    static final int[][] startRecord = {
        { 6, 106, 0 } };

    /**
     * Rows of six values; pairTable rows have four and triggerTable rows have three.
     */
    static final int[][] recordTable = {
        {  9, 15, 1, 83, 92, 0 },
        { 10, 19, 2, 83, 92, -1 },
        { 12, 18, 1, 29, 100, -1 },
        { 13, 16, 2, 29, 100, 1 } };

    static final int[][] pairTable = {
        { 11, 20, 82, 84 },
        { 14, 17, 29, 100 } };

    static final int[][] triggerTable = {
        { -4, -13, 0 },
        { -1, -13, 3 },
        { 2,  -27, 3 } };

    static final int[][] singleTable = {
        { 17, 21, 3, 88, 90, -1 } };

    static final int[][] scoreTable = {
        {  4,  4, 0 },
        {  5, -2, 0 },
        { 10,  7, 0 } };
    /**
     * String-table ids of the hard quiz questions, one row per category.
     */
    static final int[][] hardQuestions = {
        {  0,   0,   0 },
        {  0,   0,   0 },
        {  0,   0,   0 },
        { 79, 245, 250 },
        {  0,   0,   0 },
        { 84, 255, 260 },
        { 89, 104, 144 },
        {  0,   0,   0 },
        {  0,   0,   0 },
        {  0,   0,   0 } };

    /**
     * Same 10-by-3 shape as hardQuestions, with the same rows (3, 5 and 6) non-zero, so both
     * are indexed by category and question.
     */
    static final int[][] hardAnswers = {
        { 0, 0, 0 },
        { 0, 0, 0 },
        { 0, 0, 0 },
        { 3, 2, 3 },
        { 0, 0, 0 },
        { 0, 2, 1 },
        { 2, 0, 1 },
        { 0, 0, 0 },
        { 0, 0, 0 },
        { 0, 0, 0 } };

    /**
     * Five rows of four, with every entry in the range -1 to 1.
     */
    static final int[][] hardPoints = {
        {  0,  0,  1,  1 },
        { -1,  0,  0,  1 },
        { -1, -1,  0,  1 },
        {  0,  0,  0,  0 },
        {  0,  0,  0,  0 } };
    /**
     * Timing blocks: a count followed by that many millisecond values.
     */
    static final int[] timingTable = {
         5, 30000, 45000, 60000, 80000,
         5, 45000, 60000, 80000, 100000,
         5, 120000, 180000, 240000, 300000,
         5, 90000, 150000, 240000, 300000,
         2, 30000, 2, 30000,
         3, 20000, 35000,
         3, 20000, 35000,
         5, 75000, 120000, 150000, 195000,
         5, 120000, 165000, 195000, 225000,
         5, 60000, 90000, 120000, 180000,
         5, 60000, 80000, 110000, 160000,
         5, 90000, 135000, 165000, 210000,
         5, 120000, 140000, 165000, 210000,
         5, 90000, 110000, 135000, 180000,
         5, 120000, 165000, 195000, 240000,
         5, 75000, 120000, 155000, 195000 };
}
