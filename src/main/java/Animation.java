/*
 * Holds frame rectangles for a sprite sheet, draws one chosen frame through a clip, and steps a
 * frame counter over time. A constructor first sets the sheet, then loadSequence reads the tables
 * and resets the range to cover every frame, looping forward. update(now) moves frame by step
 * within startFrame..lastFrame and applies the mode when it leaves that range. paintFrame takes
 * frame and sequence as arguments rather than reading the frame field. interval and lastTick
 * throttle update, and a positive loopsLeft stops playback at endFrame.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite-sheet animation whose per-sequence frame tables are read from "/<sequenceId>.bin".
 */
final class Animation {

    // 图片
    private Image sheet;
    // 当前 帧
    int frame;
    // 结束 帧
    int endFrame;
    // 开始 帧
    int startFrame;
    // 最后 帧
    int lastFrame;
    // 帧宽
    int frameWidth;
    // 帧高
    int frameHeight;
    // 帧数
    int frameCount;
    // 序列数
    private int sequenceCount;
    // 剩余循环数
    private int loopsLeft;
    // 步长
    private int step;
    // 模式
    int mode;
    /**
     * When 0 or less, update advances on every call; otherwise a step needs more than interval
     * elapsed since lastTick, in whatever units the caller's now uses.
     */
    int interval;// Time to switch frames
    // 更新时间
    long lastTick;
    // 源图X坐标
    private int[][] srcX;
    // 源图Y坐标
    private int[][] srcY;
    // 单元宽度
    private int[][] cellWidth;
    // 单元高度
    private int[][] cellHeight;
    // 绘画X
    private int[][] drawOffsetX;
    // 绘画Y
    private int[][] drawOffsetY;

    Animation() {
    }

    /**
     * Animation
     *
     * @param imageId    图片名字
     * @param sequenceId 序列名字
     */
    Animation(int imageId, int sequenceId, int num) {
        // The sheet is assigned before the tables load; sequenceId names only the table resource,
        // not the image.
        sheet = GameScreen2.loadSprite(imageId, 22);
        loadSequence(sequenceId);
    }

    /**
     * Animation
     *
     * @param img        图片
     * @param sequenceId 序列名字
     */
    Animation(Image img, int sequenceId) {
        sheet = img;
        loadSequence(sequenceId);
    }

    /**
     * 加载信息
     *
     * @param sequenceId
     */
    private void loadSequence(int sequenceId) {
        // A missing or short resource throws inside this block; the exception is caught and the
        // fields keep whatever was assigned before the failure.
        try {
            // 加载文件包含每张图片的 X_SRC Y_SRC Width Height
            InputStream is = GameScreen2.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(sequenceId).append(".bin").toString());
            DataInputStream dis = new DataInputStream(is);

            // 帧宽
            frameWidth = dis.readUnsignedByte();
            // 帧高
            frameHeight = dis.readUnsignedByte();
            // 帧数
            frameCount = dis.readUnsignedByte();
            // 序列数
            sequenceCount = dis.readUnsignedByte();
            // *n   声明2维数组
            srcX = new int[sequenceCount][];
            srcY = new int[sequenceCount][];
            cellWidth = new int[sequenceCount][];
            cellHeight = new int[sequenceCount][];
            drawOffsetX = new int[sequenceCount][];
            drawOffsetY = new int[sequenceCount][];

            // Each frame record is 8 bytes: two unsigned shorts for the sheet position, then
            // width, height and two draw offsets as bytes. All frames of one sequence come before
            // the next, so 2 sequences of 3 frames need 4 + 48 bytes.
            for (int n = 0; n < sequenceCount; n++) {
                // 为每个二维数组开辟第二维
                srcX[n] = new int[frameCount];
                srcY[n] = new int[frameCount];
                cellWidth[n] = new int[frameCount];
                cellHeight[n] = new int[frameCount];
                drawOffsetX[n] = new int[frameCount];
                drawOffsetY[n] = new int[frameCount];

                for (int i = 0; i < frameCount; i++) {
                    // 图片序列
                    srcX[n][i] = dis.readUnsignedShort();
                    srcY[n][i] = dis.readUnsignedShort();
                    cellWidth[n][i] = dis.readUnsignedByte();
                    cellHeight[n][i] = dis.readUnsignedByte();
                    drawOffsetX[n][i] = dis.readUnsignedByte();
                    drawOffsetY[n][i] = dis.readUnsignedByte();
                }
            }
            dis.close();
            /* 帧范围 */
            startFrame = 0;
            // With frameCount 6 this gives startFrame 0 and lastFrame and endFrame 5; a frameCount
            // of 0 gives -1.
            lastFrame = frameCount - 1;
            endFrame = lastFrame;
            /* 循环播放 */
            mode = 2;
            step = 1;
        } catch (Exception e) {
            // 加载失败时忽略
        }
    }

    /**
     * 绘画
     */
    final void paintFrame(Graphics g, int x, int y, int frame, int sequence, int position) {
        // 贴图的区域 画布显示矩形剪切
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        //开始 开始是精灵的基点
        int drawX = x;
        int drawY = y;
        // 帧
        int width = cellWidth[sequence][frame];
        // The cell can be smaller than the frame box; the draw offsets place it inside that box
        // relative to (x, y).
        int height = cellHeight[sequence][frame];
        drawX += drawOffsetX[sequence][frame];
        drawY += drawOffsetY[sequence][frame];
        // Anchoring uses the whole frame box, not the cell: with frameWidth 32, HCENTER shifts
        // left 16 and RIGHT shifts left 31.
        if ((position & Graphics.HCENTER) != 0)// 针对精灵自身的中心，和上面的 精灵的基点无关
        {
            drawX -= frameWidth >> 1;
        } else if ((position & Graphics.RIGHT) != 0)
        {
            drawX -= frameWidth - 1;
        }
        if ((position & Graphics.VCENTER) != 0)
        {
            drawY -= frameHeight >> 1;
        } else if ((position & Graphics.BOTTOM) != 0)
        {
            drawY -= frameHeight - 1;
        }
        int nX = srcX[sequence][frame];
        int nY = srcY[sequence][frame];
        // clipRect intersects the caller's clip with the cell, so only the cell shows. The sheet
        // is shifted so source point (nX, nY) lands on (drawX, drawY); for example, nX 64 and
        // drawX 10 place the sheet at -54.
        g.clipRect(drawX, drawY, width, height);
        g.drawImage(sheet, drawX - nX, drawY - nY, Graphics.LEFT | Graphics.TOP);
        // Restores the clip saved on entry so later drawing is not confined to this cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * 帧加载
     *
     * @param now
     */
    final void update(long now) {
        // If an interval between frames is set, check that it has elapsed.
        if (interval > 0) {
            // With interval 100 and lastTick 1000, now 1100 still returns and now 1101 advances;
            // lastTick moves only when a step is taken.
            if (now - lastTick <= interval) {
                return;
            }
            lastTick = now;
        }
        // Mode 0 freezes the counter; the range check below still runs, but its default case
        // changes nothing.
        if (mode != 0) {
            frame += step;
        }
        // Out of range, mode 1 holds at endFrame, mode 2 wraps to startFrame and mode 3 reverses.
        // For example, with range 0..3, frame 3 and step 1, frame becomes 4, then step becomes -1
        // and frame 4 - 2 = 2.
        if (frame < startFrame || frame > lastFrame) {
            switch (mode) {
                case 1:
                    frame = endFrame;
                    break;
                case 2:
                    frame = startFrame;
                    break;
                case 3:
                    step = -step;
                    frame += step << 1;
                    break;
                default:
                    break;
            }
            // Each range exit counts one loop; when a positive loopsLeft reaches 0, playback stops
            // at endFrame, while 0 means no limit.
            if (loopsLeft > 0 && --loopsLeft <= 0) {
                mode = 0;
                frame = endFrame;
            }
        }
    }
}
