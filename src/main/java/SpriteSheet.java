/*
 * Draws multi-piece sprites cut from one sheet image, with the piece layout read from a binary
 * resource named after the bank number. The constructor keeps the image and parses "/<bank>.bin"
 * into frames[anim][frame][piece]. Each piece holds a destination offset, a source position and a
 * size. draw copies each piece by clipping to its destination and drawing the whole sheet shifted
 * so that only that region shows.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    int[][][][] frames;
    private Image image;
    private int anchorX;
    private int anchorY;
    private int frameCount;

    SpriteSheet(Image img, int bankIndex) {
        image = img;
        loadFrames(bankIndex);
    }

    private void loadFrames(int bank) {
        InputStream in = GameScreen2.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(bank).append(".bin").toString());
        DataInputStream dis = new DataInputStream(in);
        try {
            // The stream layout is one skipped byte, then anchor x and y as shorts and an
            // animation count. Each animation gives a frame count, each frame a piece count, and
            // each piece four shorts (dx, dy, source x, source y) plus two unsigned bytes for
            // width and height.
            dis.readUnsignedByte();
            anchorX = dis.readShort();
            anchorY = dis.readShort();
            frameCount = dis.readUnsignedByte();
            frames = new int[frameCount][][][];
            for (int anim = 0; anim < frameCount; anim++) {
                int len = dis.readUnsignedByte();
                frames[anim] = new int[len][][];
                for (int f = 0; f < len; f++) {
                    int rects = dis.readUnsignedByte();
                    frames[anim][f] = new int[rects][];
                    for (int r = 0; r < rects; r++) {
                        frames[anim][f][r] = new int[6];
                        frames[anim][f][r][0] = dis.readShort();
                        frames[anim][f][r][1] = dis.readShort();
                        frames[anim][f][r][2] = dis.readShort();
                        frames[anim][f][r][3] = dis.readShort();
                        frames[anim][f][r][4] = dis.readUnsignedByte();
                        frames[anim][f][r][5] = dis.readUnsignedByte();
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    final void draw(Graphics g, int x, int y, int frame, int anim, int anchor) {
        // A negative frame or animation index draws nothing.
        if (frame < 0 || anim < 0) {
            return;
        }
        // The clip is saved because clipRect can only narrow it, and each piece needs the original
        // clip back.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int r = 0; r < frames[anim][frame].length; r++) {
            int w = frames[anim][frame][r][4];
            int h = frames[anim][frame][r][5];
            int dx = x + frames[anim][frame][r][0];
            int dy = y + frames[anim][frame][r][1];
            // Pieces sit half of anchorX to the left and anchorY - 1 above the given point. With
            // anchorX 40 and anchorY 60, a piece with offset (5, -10) drawn at (64, 160) lands at
            // (49, 91).
            int ox = dx - (anchorX >> 1);
            int oy = dy - (anchorY - 1);
            int su = frames[anim][frame][r][2];
            int sv = frames[anim][frame][r][3];
            g.clipRect(ox, oy, w, h);
            // Shifting the sheet by the source position puts that region exactly under the clip
            // window.
            g.drawImage(image, ox - su, oy - sv, 20);
            g.setClip(cx, cy, cw, ch);
        }
    }
}
