/*
 * Keeps the per-stage best scores, the overall progress and the rank shown after a fight. The
 * fight feeds it with addPoints and sets needsUpdate. update then folds the pending points into
 * GameScreen2.saveData, recomputes progress and rank, picks the messages and saves, once for each
 * time needsUpdate is set. paint draws a progress meter, the scores and the message lines from
 * that state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScorePanel implements Constants {

    int level;
    int messageIndex;
    /**
     * Sum of addPoints awards since the last update, which clears it.
     */
    int pendingPoints;
    boolean newRecord;
    boolean needsUpdate;
    Image barImage;
    private boolean newBest;
    private String message;
    GameScreen2 canvas;

    ScorePanel(GameScreen2 g) {
        canvas = g;
        needsUpdate = true;
        // Rank is the last threshold index that progress reaches. The loop stops at the first
        // larger threshold, so it expects ascending thresholds; progress below the first threshold
        // leaves -1.
        level = -1;
        for (int i = 0; i < LevelTables.rankThresholds.length; i++) {
            if (GameScreen2.saveData.progress < LevelTables.rankThresholds[i]) {
                break;
            }
            level = i;
        }
        newBest = false;
        messageIndex = -1;
    }

    public final void update(long deltaTime) {
        if (!needsUpdate) {
            return;
        }
        if (canvas.gameOver) {
            if (!GameScreen2.saveData.starred[canvas.lastKey]) {
                // A stage's best is capped at 10 and never lowered: with 13 pending and 7 stored
                // it becomes 10. The first win on a stage always counts as a new best.
                GameScreen2.saveData.times[canvas.lastKey] = Math.max(Math.min(pendingPoints, 10), GameScreen2.saveData.times[canvas.lastKey]);
                GameScreen2.saveData.starred[canvas.lastKey] = true;
                newBest = true;
            } else {
                int cap = Math.max(Math.min(pendingPoints, 10), GameScreen2.saveData.times[canvas.lastKey]);
                if (cap > GameScreen2.saveData.times[canvas.lastKey]) {
                    GameScreen2.saveData.times[canvas.lastKey] = Math.max(Math.min(pendingPoints, 10), GameScreen2.saveData.times[canvas.lastKey]);
                    GameScreen2.saveData.starred[canvas.lastKey] = true;
                    newBest = true;
                } else {
                    newBest = false;
                }
            }
        } else {
            newBest = false;
        }
        pendingPoints = 0;
        // Progress is recomputed as the sum of the five stage bests, then the rank is recomputed
        // from it.
        GameScreen2.saveData.progress = 0;
        for (int i = 0; i < 5; i++) {
            GameScreen2.saveData.progress += GameScreen2.saveData.times[i];
        }
        int prevLevel = level;
        message = "";
        for (int i = 0; i < LevelTables.rankThresholds.length; i++) {
            if (GameScreen2.saveData.progress < LevelTables.rankThresholds[i]) {
                break;
            }
            level = i;
        }
        // A message is shown only when the rank has risen during this update.
        if (level > prevLevel) {
            message = canvas.strings[209];
        }
        if (canvas.gameOver) {
            // On a win, stages 0 to 4 are marked cleared. messageIndex 196 is shown once per stage
            // while newRecord is set; otherwise it is 199, and after a loss it is 197 or 198
            // depending on hintUsed.
            if (canvas.lastKey < 5) {
                GameScreen2.saveData.cleared[canvas.lastKey] = true;
            }
            if (newRecord && !GameScreen2.saveData.hintUsed[canvas.lastKey]) {
                messageIndex = 196;
                GameScreen2.saveData.hintUsed[canvas.lastKey] = true;
                newRecord = false;
            } else {
                messageIndex = 199;
            }
            needsUpdate = false;
        } else {
            if (!GameScreen2.saveData.hintUsed[canvas.lastKey]) {
                messageIndex = 197;
            } else {
                messageIndex = 198;
            }
            needsUpdate = false;
        }
        GameScreen2.saveData.save();
    }

    public final void paint(Graphics g) {
        if (canvas.screenState == 2) {
            return;
        }
        // Both images are loaded lazily on the first paint and then kept.
        if (canvas.overlayImage == null) {
            canvas.overlayImage = GameScreen2.loadSprite(8, 25);
        }
        if (barImage == null) {
            barImage = GameScreen2.loadSprite(3, 25);
        }
        g.setColor(0);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.drawImage(canvas.overlayImage, canvas.screenWidth, canvas.screenHeight, 40);
        int progressCount = 0;
        for (int i = 0; i < 5; i++) {
            if (GameScreen2.saveData.cleared[i]) {
                progressCount++;
            }
        }
        // Draws one rectangle per palette entry, each inset one more pixel on every side.
        for (int ci = 0; ci < palette.length; ci++) {
            g.setColor(palette[ci]);
            g.fillRect(ci, ci, barImage.getWidth() - (ci << 1), barImage.getHeight() - (ci << 1));
        }
        // Despite the name this value is a height: the bar image is revealed from the bottom, one
        // fifth per cleared stage. With 3 stages cleared and a 100 px image, the bottom 60 px
        // show.
        int clearedWidth = progressCount * barImage.getHeight() / 5;
        g.setClip(0, barImage.getHeight() - clearedWidth, barImage.getWidth(), clearedWidth);
        g.drawImage(barImage, 0, 0, 20);
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (newBest) {
            canvas.fonts[0].drawString(g, canvas.strings[195], barImage.getWidth() + 12, 5, 20);
            canvas.fonts[0].drawString(g, Integer.toString(GameScreen2.saveData.times[canvas.lastKey]), barImage.getWidth() + 12, 20, 20);
            canvas.fonts[0].drawString(g, canvas.strings[200], barImage.getWidth() + 12, 35, 20);
            canvas.fonts[0].drawString(g, Integer.toString(GameScreen2.saveData.progress), barImage.getWidth() + 12, 50, 20);
        } else {
            canvas.fonts[0].drawString(g, canvas.strings[200], barImage.getWidth() + 12, 5, 20);
            canvas.fonts[0].drawString(g, Integer.toString(GameScreen2.saveData.progress), barImage.getWidth() + 12, 20, 20);
        }
        if (messageIndex != -1) {
            canvas.fonts[0].drawString(g, new StringBuffer().append(canvas.strings[messageIndex]).append(canvas.strings[201]).toString(), 10, barImage.getHeight() + 1, 0);
        }
        // The rank label is strings[205 + level], so a level of -1 reads strings[204].
        canvas.fonts[0].drawString(g, new StringBuffer().append(message).append("|").append(canvas.strings[205 + level]).toString(), 10, canvas.screenHeight - 1, 36);
    }

    /**
     * timingTable[y] is the full award and the entries after it are time limits; each limit that
     * timeLeft exceeds costs one point, down to a minimum of 1. With an award of 5 and limits
     * 10000, 20000 and 30000, a time of 25000 passes two limits and earns 3.
     */
    final void addPoints(int y, long timeLeft) {
        int pts = LevelTables.timingTable[y];
        int idx = 1;
        while (timeLeft > LevelTables.timingTable[y + idx]) {
            if (pts <= 1) {
                break;
            }
            pts--;
            idx++;
        }
        pendingPoints += pts;
    }
}
