/*
 * Draws text onto an Image from a bitmap font sheet whose glyph rectangles come from the game's
 * font loader. Both drawing methods run the same greedy word wrap. Characters become glyph indices
 * and gather into a pending word in wordBuffer. The word moves into lineBuffer when it fits the
 * width limit. Each finished line is then aligned and drawn glyph by glyph through a one-glyph
 * clip. Results of the latest call are left in the static fields for callers to read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.zennovia.r.GameMidlet;

public final class BitmapTextPainter {

    // glyph image drawn to the graphics
    private Image fontImage;

    // buffer with characteristics of all glyphs
    private static int[][] glyphMetrics;

    /**
     * These statics are written by the draw methods and shared by all instances, so they hold only
     * the values of the latest call that set them; lineCount counts every line laid out, skipped
     * ones included.
     */
    public static byte lineCount = 0;
    public static byte progressPercent = 0;

    public static int lastLineWidth = 0;

    /**
     * Set only by drawBytesScrolled: totalChars is the byte length of the text, visibleStart the
     * index where the first unskipped line begins, and remainingChars the count from there to
     * where layout stopped.
     */
    public static int remainingChars;
    public static int totalChars;
    public static int visibleStart;

    /**
     * GameMidlet.instance and its fontLoader must be ready before construction, since loadFont
     * reads them at once; glyphMetrics is static, so each new instance replaces the table for all
     * instances.
     */
    public BitmapTextPainter() {
        loadFont();
    }

    // Copies font parameters from the font loader
    private void loadFont() {
        fontImage = GameMidlet.instance.fontLoader.glyphImage;
        glyphMetrics = GameMidlet.instance.fontLoader.glyphTable;
    }

    /**
     * Draws with no skipped lines, no x offset and the full target width, and ignores whether text
     * was left over.
     */
    public final void drawText(String text, Image target, int align, int startY) {
        drawTextWrapped(text, target, align, startY, (byte)0, 0, 0);
    }

    /**
     * Lays out and draws text, returning true when the height ran out before all characters were
     * placed; maxWidth of zero or less means the target's width, and skipLines shifts every line
     * up by that many line heights.
     */
    public final boolean drawTextWrapped(String text, Image target, int align, int startY, byte skipLines, int offsetX, int maxWidth) {
        // Each buffer holds at most 50 glyph indices, so a single line or word must stay within
        // that count.
        short[] lineBuffer = new short[50];
        short[] wordBuffer = new short[50];

        Graphics gfx = target.getGraphics();
        int textLength = text.length();
        int textX = 0;
        int glyphAdvance = 0;
        int lineWidth = 0;
        boolean lineBreak;
        int charHeight = GameMidlet.instance.fontLoader.lineHeight;
        // Width available for a line, e.g. a 128-pixel target with offsetX 8 gives 120.
        int clipLimit = (maxWidth > 0 ? maxWidth : target.getWidth()) - offsetX;
        int targetHeight = target.getHeight();
        int glyphWidth = 0;
        int lineBufferLen = 0;
        int currentLine = 0;
        int wordWidth = 0;
        int codePoint;
        int charCursor;
        int wordLength;

        lineBreak = false;
        charCursor = 0;
        wordWidth = 0;
        lineWidth = wordWidth;
        wordLength = 0;

        // A line is laid out only if its bottom stays above the target's bottom: with startY 10,
        // charHeight 12 and height 50, lines end at 22, 34 and 46, and a fourth line ending at 58
        // stops the loop.
        while (charCursor + wordLength < textLength && startY + (currentLine + 1 - skipLines) * charHeight < targetHeight) {
            // charCursor marks the start of the pending word and wordLength is its length, so
            // charCursor + wordLength is the next character to read.
            while (charCursor + wordLength < textLength && !lineBreak) {
                char curChar = text.charAt(charCursor + wordLength);
                // On '\r' the pending word joins the line and the '\r' is consumed only if the
                // word fits; otherwise the line breaks and the word, with the '\r', is handled
                // again on the next line.
                if (curChar == '\r') {
                    if (lineWidth + wordWidth <= clipLimit) {
                        for (int i = 0; i < wordLength; i++) {
                            lineBuffer[lineBufferLen + i] = wordBuffer[i];
                        }
                        lineBufferLen += wordLength;
                        charCursor += wordLength;
                        wordLength = 0;
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        charCursor++;
                    }
                    lineBreak = true;
                    continue;
                }

                // Printable ASCII maps to indices 0 to 93 and characters from U+0410 continue at
                // 94 (1040 - 946); anything else, space included, becomes -1, which is drawn as a
                // 4-pixel gap.
                if (curChar >= '!' && curChar <= '~')
                    codePoint = curChar - 33;
                else if (curChar >= '\u0410')
                    codePoint = curChar - 946;
                else
                    codePoint = -1;

                glyphAdvance = codePoint == -1 ? 4 : glyphMetrics[codePoint][1];
                // Indices above zero extend the pending word; -1 and index 0 end it the way a
                // space does.
                if (codePoint > 0) {
                    // On overflow, a line that is still empty takes the word as it stands,
                    // splitting it mid-word; otherwise the line breaks and wordBuffer, wordLength
                    // and wordWidth carry the word to the next line. Either way the current
                    // character is not consumed.
                    if (lineWidth + glyphAdvance + wordWidth > clipLimit) {
                        if (lineWidth == 0) {
                            lineBufferLen = wordLength;
                            charCursor += wordLength;
                            lineWidth = wordWidth;
                            for (int i = 0; i < wordLength; i++) {
                                lineBuffer[i] = wordBuffer[i];
                            }
                            wordWidth = 0;
                            wordLength = 0;
                        }
                        lineBreak = true;
                        continue;
                    }

                    wordBuffer[wordLength] = (short)codePoint;
                    wordWidth += glyphAdvance;
                    wordLength++;
                } else {
                    // A separator first commits the pending word if it fits, then adds itself only
                    // if room remains; a separator that does not fit is consumed and dropped at
                    // the line's end.
                    if (lineWidth + wordWidth <= clipLimit) {
                        for (int i = 0; i < wordLength; i++) {
                            lineBuffer[lineBufferLen + i] = wordBuffer[i];
                        }
                        lineBufferLen += wordLength;
                        charCursor += wordLength;
                        wordLength = 0;
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        if (lineWidth + glyphAdvance <= clipLimit) {
                            lineBuffer[lineBufferLen] = (short)codePoint;
                            lineWidth += glyphAdvance;
                            lineBufferLen++;
                            charCursor++;
                        } else {
                            charCursor++;
                            lineBreak = true;
                        }
                        continue;
                    }
                    lineBreak = true;
                }
            }

            // At the end of the text the last word is added as it is: every glyph of it was
            // checked to fit.
            if (!lineBreak) {
                for (int i = 0; i < wordLength; i++) {
                    lineBuffer[lineBufferLen + i] = wordBuffer[i];
                }
                lineBufferLen += wordLength;
                lineWidth += wordWidth;
            }

            // 0 aligns left at offsetX, 1 centres within the limit (clipLimit 120 and a 40-pixel
            // line give offsetX + 40), and 2 puts the right edge at clipLimit; any other value
            // keeps the previous textX.
            switch (align) {
                case 0:
                    textX = offsetX;
                    break;
                case 1:
                    textX = offsetX + ((clipLimit - lineWidth) >> 1);
                    break;
                case 2:
                    textX = clipLimit - lineWidth;
                    break;
            }

            lastLineWidth = lineWidth;

            for (int i = 0; i < lineBufferLen; i++) {
                codePoint = lineBuffer[i];
                glyphWidth = codePoint == -1 ? 4 : glyphMetrics[codePoint][1];
                // Clipping to one glyph cell and shifting the whole sheet by the glyph's sheet
                // position shows only that glyph.
                gfx.setClip(textX, startY + (currentLine - skipLines) * charHeight, glyphWidth, GameMidlet.instance.fontLoader.lineHeight);
                // Index -1 draws nothing but still advances textX by 4.
                if (codePoint >= 0) {
                    gfx.drawImage(fontImage, textX - glyphMetrics[codePoint][0], startY - glyphMetrics[codePoint][2] + (currentLine - skipLines) * charHeight, Graphics.TOP | Graphics.LEFT);
                }
                // The full clip is restored after each glyph so later drawing on this Graphics is
                // not cut off.
                gfx.setClip(0, 0, target.getWidth(), target.getHeight());
                textX += glyphWidth;
            }

            lineBreak = false;
            currentLine++;
            lineWidth = 0;
            lineBufferLen = 0;
        }

        lineCount = (byte) currentLine;

        if (charCursor + wordLength < textLength) {
            return true;
        }

        return false;
    }

    public final boolean drawBytes(byte[] text, Image target, int align, int startY, byte skipLines, int offsetX) {
        return drawBytesScrolled(text, target, align, startY, skipLines, offsetX, 0, 0);
    }

    /**
     * Works like drawTextWrapped but reads one byte per glyph index, where 210 forces a line break
     * and 200 is a blank; maxHeight, when nonzero, replaces the target height as the bottom limit.
     */
    public final boolean drawBytesScrolled(byte[] text, Image target, int align, int startY, byte skipLines, int offsetX, int maxWidth, int maxHeight) {
        short[] lineBuffer = new short[50];
        short[] wordBuffer = new short[50];

        progressPercent = 0;

        Graphics gfx = target.getGraphics();
        int textLength = text.length;
        int textX = 0;
        int charHeight = GameMidlet.instance.fontLoader.lineHeight;
        int lineWidth = 0;
        int clipLimit = (maxWidth == 0 ? target.getWidth() : maxWidth) - offsetX;
        int targetHeight = maxHeight == 0 ? target.getHeight() : maxHeight;
        int glyphWidth = 0;
        int glyphAdvance = 0;
        int lineBufferLen = 0;
        int currentLine = 0;
        int wordWidth = 0;
        int codePoint;
        int charCursor;
        int wordLength;
        boolean lineBreak;
        int stopIndex;

        // visibleStart must start at 0 because it is only updated for skipped lines and is read
        // after the loop.
        visibleStart = 0;
        lineBreak = false;
        charCursor = 0;
        wordWidth = 0;
        lineWidth = wordWidth;
        wordLength = 0;

        while (charCursor + wordLength < textLength && startY + (currentLine + 1 - skipLines) * charHeight < targetHeight) {
            while (charCursor + wordLength < textLength && !lineBreak) {
                codePoint = toGlyphIndex(text[charCursor + wordLength]);
                if (codePoint == 210) {
                    if (lineWidth + wordWidth <= clipLimit) {
                        for (int i = 0; i < wordLength; i++) {
                            lineBuffer[lineBufferLen + i] = wordBuffer[i];
                        }
                        lineBufferLen += wordLength;
                        charCursor += wordLength;
                        wordLength = 0;
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        charCursor++;
                    }
                    lineBreak = true;
                    continue;
                }

                // Byte 200 becomes the blank glyph: nothing is drawn, and the advance is 4 pixels.
                if (codePoint == 200)
                    codePoint = -1;

                glyphAdvance = codePoint == -1 ? 4 : glyphMetrics[codePoint][1];
                if (codePoint > 0) {
                    if (lineWidth + glyphAdvance + wordWidth > clipLimit) {
                        if (lineWidth == 0) {
                            lineBufferLen = wordLength;
                            charCursor += wordLength;
                            lineWidth = wordWidth;
                            for (int i = 0; i < wordLength; i++) {
                                lineBuffer[i] = wordBuffer[i];
                            }
                            wordWidth = 0;
                            wordLength = 0;
                        }
                        lineBreak = true;
                        continue;
                    }

                    wordBuffer[wordLength] = (short)codePoint;
                    wordWidth += glyphAdvance;
                    wordLength++;
                } else {
                    if (lineWidth + wordWidth <= clipLimit) {
                        for (int i = 0; i < wordLength; i++) {
                            lineBuffer[lineBufferLen + i] = wordBuffer[i];
                        }
                        lineBufferLen += wordLength;
                        charCursor += wordLength;
                        wordLength = 0;
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        if (lineWidth + glyphAdvance <= clipLimit) {
                            lineBuffer[lineBufferLen] = (short)codePoint;
                            lineWidth += glyphAdvance;
                            lineBufferLen++;
                            charCursor++;
                        } else {
                            charCursor++;
                            lineBreak = true;
                        }
                        continue;
                    }
                    lineBreak = true;
                }
            }

            // At the end of the bytes the pending word is committed when its width plus the last
            // advance fits clipLimit; an oversize word is written alone only onto an empty line.
            if (!lineBreak && wordLength > 0) {
                if (glyphAdvance + wordWidth > clipLimit) {
                    if (lineWidth == 0) {
                        lineBufferLen = wordLength;
                        charCursor += wordLength;
                        lineWidth = wordWidth;
                        for (int i = 0; i < wordLength; i++) {
                            lineBuffer[i] = wordBuffer[i];
                        }
                        wordWidth = 0;
                        wordLength = 0;
                    }
                } else {
                    for (int i = 0; i < wordLength; i++) {
                        lineBuffer[lineBufferLen + i] = wordBuffer[i];
                    }
                    lineBufferLen += wordLength;
                    charCursor += wordLength;
                    wordLength = 0;
                    lineWidth += wordWidth;
                }
            }

            // Case 1 centres within clipLimit without adding offsetX, and case 3 centres the line
            // on offsetX: offsetX 64 and a width of 40 give textX 44.
            switch (align) {
                case 0:
                    textX = offsetX;
                    break;
                case 1:
                    textX = (clipLimit - lineWidth) / 2;
                    break;
                case 2:
                    textX = clipLimit - lineWidth;
                    break;
                case 3:
                    textX = offsetX - (lineWidth >> 1);
                    break;
            }

            for (int i = 0; i < lineBufferLen; i++) {
                codePoint = lineBuffer[i];
                glyphWidth = codePoint == -1 ? 4 : glyphMetrics[codePoint][1];
                // lines scrolled above the top are measured but not drawn
                if ((currentLine - skipLines) * charHeight >= 0) {
                    gfx.setClip(textX, startY + (currentLine - skipLines) * charHeight, glyphWidth, charHeight);
                    if (codePoint >= 0) {
                        gfx.drawImage(fontImage, textX - glyphMetrics[codePoint][0], startY - glyphMetrics[codePoint][2] + (currentLine - skipLines) * charHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                gfx.setClip(0, 0, target.getWidth(), target.getHeight());
                textX += glyphWidth;
            }

            lineBreak = false;
            // After each skipped line visibleStart moves to the next unread character, so it ends
            // as the start of the first drawn line.
            if (currentLine < skipLines)
                visibleStart = charCursor + wordLength;
            currentLine++;
            lineWidth = 0;
            lineBufferLen = 0;
        }

        stopIndex = charCursor + wordLength;
        // Share of the undisplayed text that lies above the view, zero when nothing is skipped:
        // length 1000, visibleStart 200 and stopIndex 500 give 20000 / 700 = 28.
        progressPercent = (byte)(skipLines == 0 ? 0 : visibleStart * 100 / (textLength - stopIndex + visibleStart));
        remainingChars = stopIndex - visibleStart;
        totalChars = textLength;
        lineCount = (byte) currentLine;

        if (charCursor + wordLength < textLength)
            return true;

        return false;
    }

    /**
     * Reads the byte as unsigned, so (byte)-46 becomes glyph index 210.
     */
    private static int toGlyphIndex(byte ch) {
        return ch & 0xFF;
    }
}
