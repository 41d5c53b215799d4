/*
 * Draws text from bitmap font images, each holding the glyphs of a fixed 56-character set in an
 * 8-column grid of equal cells. registerFont stores an image in one of 16 slots, derives the cell
 * size and each glyph's top-left offset, and returns the slot number that every other method takes
 * as its font handle. To draw a glyph, the code shifts the whole font image so that glyph lands on
 * the target cell, then clips to that cell. Every char of a font has the same width, the cell
 * width plus horizontal spacing, and wrapText uses that width to return line start indexes. Only
 * registration and release take the lock.
 */
package app.render;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Maps a char code below 256 to its glyph index in the character set, or to -1 when no glyph
     * exists for it.
     */
    static final byte[] charIndex;
    private static Image[] loadedFontImages;
    /**
     * Two bytes per slot: cell width at slot*2, cell height at slot*2+1, kept as signed bytes.
     */
    private static byte[] fontCellDimensions;
    /**
     * Same layout as fontCellDimensions, holding the horizontal and vertical gap added after each
     * cell.
     */
    private static byte[] fontCellSpacing;
    /**
     * Per slot, the x and y pixel offsets of each glyph in the font image, at glyph*2 and
     * glyph*2+1; cleared together with the image on release.
     */
    private static short[][] fontGlyphOffsets;
    private static final Object lock;


    static {
        //map char-Index array
        charIndex = new byte[256];
        // Every code starts unmapped so that drawing can tell an absent glyph from glyph 0.
        for (int i = 0; i < BitmapFont.charIndex.length; ++i) {
            BitmapFont.charIndex[i] = -1;
        }
        for (int i = 0; i < "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".length(); ++i) {
            final char c = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".charAt(i);
            BitmapFont.charIndex[c] = (byte) i;
            if (c >= 'A' && c <= 'Z') {
                // Adding 32 turns an uppercase letter into its lowercase form, so lowercase text
                // shares the uppercase glyphs.
                BitmapFont.charIndex[(char) (c + ' ')] = (byte) i;
            }
        }
        BitmapFont.loadedFontImages = new Image[16];
        BitmapFont.fontCellDimensions = new byte[32];
        BitmapFont.fontCellSpacing = new byte[32];
        BitmapFont.fontGlyphOffsets = new short[16][];
        lock = new Object();
    }

    private BitmapFont() {
    }

    /**
     * Callers get -1 instead of an exception when no slot is free or the image cannot be measured.
     */
    public static final int loadFont(final Image image) {
        try {
            return registerFont(image);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Takes the first free slot and derives the glyph grid from the image size. Failures are
     * rethrown as they are, an IOException when all 16 slots are taken.
     */
    public static final int registerFont(final Image image) throws IOException {
        try {
            synchronized (lock) {
                // A slot is free when its image is null, which releaseFont restores.
                int slot = -1;
                for (int i = 0; i < loadedFontImages.length; ++i) {
                    if (loadedFontImages[i] == null) {
                        slot = i;
                        break;
                    }
                }
                if (slot == -1) {
                    throw new IOException();
                }
                loadedFontImages[slot] = image;
                final int imageWidth = image.getWidth(), imageHeight = image.getHeight();
                // The width is split into 8 columns; a 64x56 image gives cellWidth 8, columns 8,
                // rowCount (56 + 7) / 8 = 7 and cellHeight 56 / 7 = 8. An image narrower than 8
                // pixels makes cellWidth 0, and the next division throws.
                final int cellWidth = imageWidth / 8;
                final int columns = imageWidth / cellWidth;
                // Ceiling division, so a partly filled last row still counts.
                final int rowCount = ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".length() + (columns - 1)) / columns;
                final int cellHeight = imageHeight / rowCount;
                BitmapFont.fontCellDimensions[slot * 2] = (byte) cellWidth;
                BitmapFont.fontCellDimensions[slot * 2 + 1] = (byte) cellHeight;
                // A new registration always starts with zero spacing, overwriting any spacing a
                // released font in this slot had set.
                BitmapFont.fontCellSpacing[slot * 2] = 0;
                BitmapFont.fontCellSpacing[slot * 2 + 1] = 0;
                BitmapFont.fontGlyphOffsets[slot] = new short["0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".length() * 2];

                for (int i = 0; i < "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_".length(); ++i) {
                    // Glyph i sits in column i % columns and row i / columns; with 8x8 cells glyph
                    // 37 ('!') is at column 5, row 4, offset (40, 32).
                    BitmapFont.fontGlyphOffsets[slot][i * 2] = (short) (i % (imageWidth / cellWidth) * cellWidth);
                    BitmapFont.fontGlyphOffsets[slot][i * 2 + 1] = (short) (i / (imageWidth / cellWidth) * cellHeight);
                }

                return slot;
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only satisfies the compiler and lets the
            // IOException or any other failure leave unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Applies to all later width, height and drawing calls for that font; values are not checked
     * and are stored as signed bytes.
     */
    public static final void setCellSpacing(final int font, final int horizontal, final int vertical) {
        BitmapFont.fontCellSpacing[font * 2] = (byte) horizontal;
        BitmapFont.fontCellSpacing[font * 2 + 1] = (byte) vertical;
    }

    /**
     * After this the next registerFont can take the slot, and the cell sizes stay until then.
     * Drawing reads the nulled offsets, so a released font must not be drawn.
     */
    public static final void releaseFont(final int font) {
        synchronized (lock) {
            BitmapFont.loadedFontImages[font] = null;
            BitmapFont.fontGlyphOffsets[font] = null;
        }
    }

    public static final int getStringWidth(final int font, final String s) {
        return getStringWidth(font, s, 0, s.length());
    }

    public static final int getStringWidth(final int font, final String s, final int offset, final int length) {
        // All glyphs share one width, so s and offset are not read: n cells plus n - 1 gaps, e.g.
        // 5 chars with cell 8 and spacing 1 give 40 + 4 = 44. No gap follows the last char.
        return length * BitmapFont.fontCellDimensions[font << 1] + (length - 1) * BitmapFont.fontCellSpacing[font << 1];
    }

    /**
     * The char is ignored; the result is the fixed advance of cell width plus horizontal spacing.
     */
    public static final int getCharWidth(final int font, final char c) {
        return BitmapFont.fontCellDimensions[font * 2] + BitmapFont.fontCellSpacing[font * 2];
    }

    public static final int getCharsWidth(final int font, final char[] chars, final int offset, final int length) {
        // Counts a gap after every char, so 5 chars with cell 8 and spacing 1 give 45, one more
        // than getStringWidth.
        return (BitmapFont.fontCellDimensions[font * 2] + BitmapFont.fontCellSpacing[font * 2]) * length;
    }

    public static final int getFontHeight(final int font) {
        return BitmapFont.fontCellDimensions[font * 2 + 1] + BitmapFont.fontCellSpacing[font * 2 + 1];
    }

    public static final void drawString(final Graphics graphics, final int font, final String s, int x, int y, final int anchor) {
        drawStringClipped(graphics, font, s, 0, s.length(), x, y, anchor);
    }

    public static final void drawChars(final Graphics graphics, final int font, final char[] chars, final int offset, final int length, int x, int y, final int anchor) {
        final Image image = BitmapFont.loadedFontImages[font];
        final short[] glyphOffsets = BitmapFont.fontGlyphOffsets[font];
        final int advanceX = BitmapFont.fontCellDimensions[font * 2] + BitmapFont.fontCellSpacing[font * 2];
        final int lineHeight = BitmapFont.fontCellDimensions[font * 2 + 1] + BitmapFont.fontCellSpacing[font * 2 + 1];
        // Anchors are tested as bit flags; TOP, LEFT and BASELINE cause no shift, so those cases
        // are placed as top-left.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            // RIGHT and HCENTER both measure with getCharsWidth, which includes the trailing gap.
            x -= getCharsWidth(font, chars, offset, length);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getCharsWidth(font, chars, offset, length) >> 1;
        }
        // Saved once so each glyph's clip can be undone before the next glyph narrows it again.
        final int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        final byte cellWidth = BitmapFont.fontCellDimensions[font * 2];
        final byte cellHeight = BitmapFont.fontCellDimensions[font * 2 + 1];
        for (int i = 0; i < length; ++i) {
            char c = chars[offset + i];
            // Codes outside the table fall back to '*', which is not in the character set, so they
            // draw nothing but still take a cell.
            if (c >= BitmapFont.charIndex.length) {
                c = '*';
            }
            // An index beyond the glyph table also falls back to '*'; an unmapped -1 doubles to -2
            // and passes this check.
            if (BitmapFont.charIndex[c] << 1 >= glyphOffsets.length) {
                c = '*';
            }
            if (BitmapFont.charIndex[c] != -1) {
                // clipRect intersects with the caller's clip, so a glyph never draws outside it;
                // the image is then offset so the glyph's cell lands at (x, y).
                graphics.clipRect(x, y, cellWidth, cellHeight);
                graphics.drawImage(image, x - glyphOffsets[BitmapFont.charIndex[c] << 1], y - glyphOffsets[(BitmapFont.charIndex[c] << 1) + 1], Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // Advances even for undrawn chars, keeping the width used for anchoring.
            x += advanceX;
        }
    }

    public static final void drawChar(final Graphics graphics, final int font, final char c, int x, int y, final int anchor) {
        final Image image = BitmapFont.loadedFontImages[font];
        final short[] glyphOffsets = BitmapFont.fontGlyphOffsets[font];
        final byte cellWidth = BitmapFont.fontCellDimensions[font * 2];
        final byte cellHeight = BitmapFont.fontCellDimensions[font * 2 + 1];
        // Unlike drawChars, anchoring here uses the bare cell size without spacing.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= cellWidth;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= cellWidth >> 1;
        }
        final int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        // The cell clip is set before the lookup and restored at the end, whether or not a glyph
        // is drawn.
        graphics.clipRect(x, y, cellWidth, cellHeight);
        char c2 = c;
        if (c2 >= BitmapFont.charIndex.length) {
            c2 = '*';
        }
        if (BitmapFont.charIndex[c2] << 1 >= glyphOffsets.length) {
            c2 = '*';
        }
        if (BitmapFont.charIndex[c2] != -1) {
            graphics.drawImage(image, x - glyphOffsets[BitmapFont.charIndex[c2] << 1], y - glyphOffsets[(BitmapFont.charIndex[c2] << 1) + 1], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawStringClipped(final Graphics graphics, final int font, final String s, final int offset, final int length, int x, int y, final int anchor) {
        final Image image = BitmapFont.loadedFontImages[font];
        final short[] glyphOffsets = BitmapFont.fontGlyphOffsets[font];

        final int advanceX = BitmapFont.fontCellDimensions[font * 2] + BitmapFont.fontCellSpacing[font * 2];
        final int lineHeight = BitmapFont.fontCellDimensions[font * 2 + 1] + BitmapFont.fontCellSpacing[font * 2 + 1];
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            // RIGHT and HCENTER here measure with getStringWidth, which leaves out the trailing
            // gap that drawChars counts.
            x -= getStringWidth(font, s, offset, length);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getStringWidth(font, s, offset, length) >> 1;
        }
        final int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        final byte cellWidth = BitmapFont.fontCellDimensions[font * 2];
        final byte cellHeight = BitmapFont.fontCellDimensions[font * 2 + 1];
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(offset + i);
            if (c >= BitmapFont.charIndex.length) {
                c = '*';
            }
            if (BitmapFont.charIndex[c] << 1 >= glyphOffsets.length) {
                c = '*';
            }
            if (BitmapFont.charIndex[c] != -1) {
                graphics.clipRect(x, y, cellWidth, cellHeight);
                graphics.drawImage(image, x - glyphOffsets[BitmapFont.charIndex[c] << 1], y - glyphOffsets[(BitmapFont.charIndex[c] << 1) + 1], Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            x += advanceX;
        }
    }

    public static final int[] wrapText(final String s, final int font, final int maxWidth, final boolean keepWords) {
        // toCharArray gives wrapLines a copy, so the '*' substitution there does not change s.
        // Returns the index where each line starts; the first is always 0.
        return wrapLines(s.toCharArray(), null, font, maxWidth, keepWords);
    }

    /**
     * Measures with font when it is given, otherwise with fontId. Each line runs to the next start
     * index or to the end of text.
     */
    private static final int[] wrapLines(final char[] text, final Font font, final int fontId, final int maxWidth, final boolean keepWords) {
        final int length = text.length;
        int[] lineStarts = new int[10];
        int lineCount = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        int needBreak = 0;
        // Zero marks an unmeasured char, so a char whose real width is 0 is measured again every
        // time.
        final byte[] widthCache = new byte[256];
        lineStarts[lineCount++] = 0;
        for (int i = 0; i < length; ++i) {
            char c = text[i];
            if (c >= widthCache.length) {
                // Chars with code 256 and up are overwritten in text with '*' so that the cache
                // index stays in range.
                c = (text[i] = '*');
            }
            if (widthCache[c] == 0) {
                widthCache[c] = (byte) ((font != null) ? font.charWidth(c) : getCharWidth(fontId, c));
            }
            lineWidth += widthCache[c];
            // Every code up to 32, control chars included, counts as a break point and never
            // triggers a width break itself, so trailing spaces may run past maxWidth.
            if (c <= 32) {
                lastSpace = i;
                // A newline forces a break right after it, except as the last char, where a break
                // would leave an empty final line.
                if (c == 10 && i + 1 < length) {
                    needBreak = 1;
                }
            } else if (lineWidth > maxWidth) {
                needBreak = 1;
            }
            if (needBreak != 0) {
                boolean broke = false;
                // Grows by 10 before lineStarts[lineCount] is written.
                if (lineCount >= lineStarts.length) {
                    final int[] grown = new int[lineStarts.length + 10];
                    System.arraycopy(lineStarts, 0, grown, 0, lineStarts.length);
                    lineStarts = grown;
                }
                // Breaks after the last space on the current line. With no such space, the break
                // falls before the current char unless keepWords is set, in which case the line
                // runs on until a space; a line always keeps its first char.
                if (lastSpace >= lineStarts[lineCount - 1]) {
                    lineStarts[lineCount] = lastSpace + 1;
                    broke = true;
                } else if (!keepWords && i > lineStarts[lineCount - 1]) {
                    lineStarts[lineCount] = i;
                    broke = true;
                }
                // If neither case applies, needBreak stays set and every later char tries again,
                // so with keepWords the line ends at the next space.
                if (broke) {
                    // Scanning resumes at the new line start and remeasures the chars already
                    // passed; with maxWidth 20, advance 9 and "AB CD", C brings the width to 36,
                    // the break goes after the space at 2, and the result is {0, 3}.
                    i = lineStarts[lineCount] - 1;
                    ++lineCount;
                    lineWidth = 0;
                    needBreak = 0;
                }
            }
        }
        // Trims to the lines found; empty text gives {0}.
        final int[] result = new int[lineCount];
        System.arraycopy(lineStarts, 0, result, 0, lineCount);
        return result;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
