/*
 * Draws text from a glyph atlas, measures it and rewraps it. A constructor reads the character map
 * and per-glyph rectangles. It takes lineHeight as the lowest glyph bottom and spaceWidth as half
 * the widest glyph, then builds the atlas from the remaining bytes. drawString looks glyphs up
 * with glyphIndex, anchors with measureHeight and measureFrom, and clips each glyph out of the
 * atlas; lines split at '|' and advance lineHeight + 1. wrapText rewrites spaces as '|', so its
 * output follows the same break rule as drawing and measuring.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font loaded from the resource "/<fontId>.bin". The file holds a UTF character map, an ascent
 * byte, five unsigned bytes per glyph, and then the atlas image bytes up to the end of the stream.
 * In text, '|' marks a line break.
 */
final class BitmapFont {

    // 图片
    private Image atlas;
    // 空格宽度
    private int spaceWidth;
    // 最大宽度
    int maxCharWidth;
    // 字符高度
    int lineHeight;
    // 字符宽度
    private int[] charWidths;
    // 图像偏移
    private int[] charOffsetX;
    // 图像偏移
    private int[] charOffsetY;
    // 图像高度
    private int[] charHeights;
    // 字符纵向偏移
    private int[] charYOffsets;
    // 字符集
    private String charMap;
    // 字符间距
    private int charSpacing;
    // 上升
    private int ascent;

    /**
     * Unlike the rgb constructor, this one keeps the widest glyph only in a local, so maxCharWidth
     * stays 0 and only spaceWidth reflects it.
     */
    BitmapFont(int fontId, int num) {
        // 打开字体文件
        InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(fontId).append(".bin").toString());
        DataInputStream dis = new DataInputStream(is);
        try {
            // 读取字符集
            charMap = dis.readUTF();
            // 上升
            ascent = dis.readUnsignedByte();
            // 字符元数据
            int charNum = charMap.length();
            charOffsetX = new int[charNum];
            charOffsetY = new int[charNum];
            charWidths = new int[charNum];
            charHeights = new int[charNum];
            charYOffsets = new int[charNum];

            int widest = 0;
            // 读取
            for (int i = 0; i < charNum; i++) {
                charOffsetX[i] = dis.readUnsignedByte();
                charOffsetY[i] = dis.readUnsignedByte();
                charWidths[i] = dis.readUnsignedByte();
                charHeights[i] = dis.readUnsignedByte();
                charYOffsets[i] = dis.readUnsignedByte();
                // lineHeight ends as the lowest bottom edge of any glyph: a glyph with yOffset 3
                // and height 9 needs 12.
                if (charYOffsets[i] + charHeights[i] > lineHeight) {
                    lineHeight = charYOffsets[i] + charHeights[i];
                }
                if (charWidths[i] > widest) {
                    widest = charWidths[i];
                }
            }
            // 字体图片的字节
            byte[] buf = new byte[1024];
            int len = 0;
            int read;
            // The stream length is not known beforehand, so bytes are read one at a time into a
            // buffer that doubles when full: 1024, then 2048, then 4096 and so on.
            while ((read = dis.read()) != -1) {// -1:EOF
                if (len == buf.length) {
                    byte[] temp = new byte[buf.length << 1];// *= (1 << 1)
                    System.arraycopy(buf, 0, temp, 0, buf.length);// from buf to temp
                    buf = temp;
                }
                buf[len++] = (byte) read;
            }
            dis.close();// 关闭文件
            // 图片内容
            byte[] imageBytes = new byte[len];
            // Trims the buffer to the bytes actually read, so image decoding gets only the atlas
            // data.
            System.arraycopy(buf, 0, imageBytes, 0, len);
            atlas = Image.createImage(imageBytes, 0, imageBytes.length);
            // Half the widest glyph, rounded down: a widest glyph of 9 gives a space of 4.
            spaceWidth = widest >> 1;
        } catch (Exception e) {
            // On any read or decode failure the error is printed, and the font keeps whatever
            // fields were already set, possibly with no atlas.
            System.out.println(new StringBuffer().append("GraphicFont error :").append(e).toString());
        }
        // With spacing 0, every charSpacing term in drawing, measuring and wrapping adds nothing.
        charSpacing = 0;
    }

    /**
     * Reads the same layout as the other constructor, but records the widest glyph in
     * maxCharWidth. It passes the atlas bytes and the whole rgb array, from offset 0, to
     * GameScreen2.recolorPng.
     */
    BitmapFont(int fontId, int num, int[] rgb) {
        // 打开字体文件
        InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(fontId).append(".bin").toString());
        DataInputStream dis = new DataInputStream(is);
        try {
            // 读取字符集
            charMap = dis.readUTF();
            // 上升
            ascent = dis.readUnsignedByte();
            // 字符元数据
            int charNum = charMap.length();
            charOffsetX = new int[charNum];
            charOffsetY = new int[charNum];
            charWidths = new int[charNum];
            charHeights = new int[charNum];
            charYOffsets = new int[charNum];
            // 字符最大宽度
            maxCharWidth = 0;
            // 读取
            for (int i = 0; i < charNum; i++) {
                charOffsetX[i] = dis.readUnsignedByte();
                charOffsetY[i] = dis.readUnsignedByte();
                charWidths[i] = dis.readUnsignedByte();
                charHeights[i] = dis.readUnsignedByte();
                charYOffsets[i] = dis.readUnsignedByte();
                if (charYOffsets[i] + charHeights[i] > lineHeight) {// 字符高度
                    lineHeight = charYOffsets[i] + charHeights[i];
                }
                if (charWidths[i] > maxCharWidth) {// 最大字符宽
                    maxCharWidth = charWidths[i];
                }
            }

            // 字体图片的字节
            byte[] buf = new byte[1024];
            int len = 0;
            int read;
            while ((read = dis.read()) != -1) {// -1: EOF
                if (len == buf.length) {
                    byte[] temp = new byte[buf.length << 1];// *= (1 << 1)
                    System.arraycopy(buf, 0, temp, 0, buf.length);// from buf to temp
                    buf = temp;
                }
                buf[len++] = (byte) read;
            }
            dis.close();// 关闭文件
            // 图片内容
            byte[] imageBytes = new byte[len];
            System.arraycopy(buf, 0, imageBytes, 0, len);
            atlas = GameScreen2.recolorPng(imageBytes, rgb, 0, rgb.length);// 重绘颜色
            spaceWidth = maxCharWidth >> 1;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("GraphicFont error :").append(e).toString());
        }
        charSpacing = 0;
    }

    /*====================================================
    |   绘制文本
    |   g 画布 - s 字符串 - x,y 坐标 - anchor 锚点
    ====================================================*/
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        int sLen = s.length();
        int dx = x;
        int dy = y;
        int lw = 0;// 字符宽度
        int clx = g.getClipX();
        int cly = g.getClipY();
        int clw = g.getClipWidth();
        int clh = g.getClipHeight();
        // Right and bottom edges of the caller's clip, used to stop drawing past the visible area.
        int crx = clx + clw;
        int cry = cly + clh;
        char[] cArr = s.toCharArray();
        // Vertical anchors use the height of all lines. Three lines of lineHeight 10 measure 32,
        // so VCENTER moves up 16, BOTTOM moves up 32 and BASELINE moves up 32 minus (10 - ascent).
        if ((anchor & Graphics.VCENTER) != 0) {
            dy -= measureHeight(cArr) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            dy -= measureHeight(cArr);
        } else if ((anchor & Graphics.BASELINE) != 0) {
            dy = dy - measureHeight(cArr) + (lineHeight - ascent);
        }
        int index = 0;
        // 跳过裁剪区域上方的行
        while (dy + lineHeight < cly) {
            // Skips lines whose bottom lies above the clip. Each pass walks index to the next '|',
            // steps past it and adds lineHeight + 1, and takes a directly following '|' as another
            // empty line.
            while (true) {
                if (++index < sLen && cArr[index] != '|') {
                    continue;
                }
                index++;
                dy += lineHeight + 1;//换行
                if (index < sLen && cArr[index] == '|') {
                    index++;
                    dy += lineHeight + 1;
                }
                if (index >= sLen || cArr[index] != '|') {
                    break;
                }
            }
        }
        // Horizontal anchors measure only the line drawing starts on, from index to the next '|';
        // each later line is re-anchored at its break.
        if ((anchor & Graphics.HCENTER) != 0) {
            dx -= measureFrom(cArr, index) >> 1;// 居中
        } else if ((anchor & Graphics.RIGHT) != 0) {
            dx -= measureFrom(cArr, index);
        }
        for (int i = index; i < sLen; i++) {
            char nextChar;
            if ((nextChar = cArr[i]) != '|') {
                if (nextChar != ' ') {
                    // Once dx reaches the clip's right edge, i jumps to just before the next '|',
                    // so the loop's increment lands on the break.
                    if (dx < crx) {
                        int glyphIndex;
                        if ((glyphIndex = glyphIndex(nextChar)) >= 0) {
                            lw = charWidths[glyphIndex];
                            // Glyphs are drawn only if they overlap the clip horizontally;
                            // characters with no glyph draw nothing.
                            if (dx > -lw && dx + lw > clx) {
                                int yOffset = charYOffsets[glyphIndex];
                                // Resets the saved clip before each glyph, because the previous
                                // glyph's clipRect narrowed it.
                                g.setClip(clx, cly, clw, clh);
                                g.clipRect(dx, dy + yOffset, lw, charHeights[glyphIndex]);
                                // Shifts the atlas so the glyph's source corner (charOffsetX,
                                // charOffsetY) lands at (dx, dy + yOffset).
                                g.drawImage(atlas, dx - charOffsetX[glyphIndex], dy + yOffset - charOffsetY[glyphIndex], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        // 超出右边界，跳到本行末尾
                        while (i + 1 < sLen && cArr[i + 1] != '|') {
                            i++;
                        }
                    }
                } else {
                    // Spaces draw nothing and advance spaceWidth.
                    lw = spaceWidth;
                }
                dx += lw + charSpacing;
            } else {
                dx = x;//换行
                // Breaks advance lineHeight + 1, matching measureHeight, and drawing stops once
                // the new line's top passes the clip bottom.
                if ((dy += lineHeight + 1) > cry) {
                    break;
                }
                if ((anchor & Graphics.HCENTER) != 0) {
                    dx -= measureFrom(cArr, i + 1) >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    dx -= measureFrom(cArr, i + 1);
                }
            }
        }
        // Restores the caller's clip, which per-glyph clipping changed.
        g.setClip(clx, cly, clw, clh);
    }

    /**
     * Works on the new array from toCharArray, so s is unchanged. Some spaces in the returned
     * array become '|', so lines break only at spaces once they would exceed width.
     */
    public final char[] wrapText(String s, int width) {
        int sLen = s.length();
        int total = 0;
        int lineWidth = 0;

        char[] chars = s.toCharArray();
        int i = 0;
        while (true) {
            if (i < sLen) {
                if (chars[i] == ' ') {
                    int next = i + 1;
                    int wordWidth = 0;
                    if (next < sLen) {
                        do {
                            // Word measuring stops at the next space or '|', or as soon as the
                            // line plus the word already exceeds width, since that alone decides
                            // the break.
                            if (chars[next] == ' ' || chars[next] == '|' || lineWidth + wordWidth > width) {
                                break;
                            }
                            int glyphIndex;
                            wordWidth += charWidths[(glyphIndex = glyphIndex(chars[next])) < 0 ? 0 : glyphIndex] + charSpacing;
                        } while (++next < sLen);
                    }
                    // For example, width 50, lineWidth 40, spaceWidth 4 and a 10-wide word give
                    // 54, so the space becomes '|' and the check below resets lineWidth to 0; a
                    // kept space adds its own width instead.
                    if (lineWidth + wordWidth + spaceWidth + charSpacing > width) {
                        chars[i] = '|';
                    } else {
                        lineWidth += spaceWidth + charSpacing;
                    }
                }
                if (chars[i] == '|' || chars[i] == ' ') {
                    if (chars[i] == '|') {
                        lineWidth = 0;
                    }
                } else {
                    int glyphIndex;
                    // Characters missing from the map are measured with glyph 0's width, as in
                    // measureFrom.
                    lineWidth += charWidths[(glyphIndex = glyphIndex(chars[i])) < 0 ? 0 : glyphIndex] + charSpacing;
                }
                i++;
                continue;
            }
            return chars;
        }
    }

    /*====================================================
    |  measure 测量
    ====================================================*/

    private int measureFrom(char[] text, int index) {
        // Sums widths from index up to the next '|' or the end: for "AB|C" from 0 it returns the
        // widths of A and B plus two charSpacing.
        int width = 0;
        while (index < text.length) {
            char c = text[index++];
            if (c == ' ') {
                width += spaceWidth + charSpacing;
                continue;
            } else if (c == '|') {
                return width;
            }
            int i = glyphIndex(c);
            // 获取字符 宽度
            width += charWidths[i < 0 ? 0/* 默认 第一个 */ : i] + charSpacing;
        }
        return width;
    }

    /* 长度 */
    public final int measureWidth(String s) {
        // Measures only up to the first '|', so a multi-line string gives its first line's width.
        return measureFrom(s.toCharArray(), 0);// 逐个测量
    }

    /* 高度 */
    public final int measureHeight(char[] text) {
        // n lines measure n * lineHeight + (n - 1), with one pixel between lines; for example, 3
        // lines of 10 give 32.
        int height = lineHeight;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == '|') {
                height += 1 + lineHeight;
            }
        }
        return height;
    }

    /**
     * Tries an exact match, then the other case of a letter, and returns -1 when neither is in the
     * map.
     */
    private int glyphIndex(char n) {
        int index;
        // 索引
        if ((index = charMap.indexOf(n)) >= 0) {
            return index;
        }
        if (Character.isLowerCase(n)) {// 将小写字母的大小写
            return charMap.indexOf(Character.toUpperCase(n));// 返回大写字母的索引
        }
        if (Character.isUpperCase(n)) {// 将大写字母的大小写
            return charMap.indexOf(Character.toLowerCase(n));
        }
        return index;
    }
}
