/*
 * Checks BitmapFont through its static API against a blank 64x70 image registered once for the
 * class. It covers character and line metrics with and without cell spacing, the line-start
 * offsets that wrapText returns, and the fixed number of font slots. All tests share the one
 * registered font id, so a test that changes its spacing must put it back.
 */
package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralvidor.proteus.Emulator;

/** The bitmap font's metrics, its word wrapping and its slots. */
public class BitmapFontTest {
    static int font;

    @BeforeClass
    public static void loadFont() throws Exception {
        // Images need MicroEmulator's device: start the game, which also holds fonts of its own.
        Emulator.boot();
        font = BitmapFont.registerFont(Image.createImage(64, 70));
    }

    @Test
    public void cellsComeFromTheImageAndSpacingCountsBetweenCharacters() {
        assertEquals(8, BitmapFont.getCharWidth(font, 'A'));
        assertEquals(10, BitmapFont.getFontHeight(font));
        BitmapFont.setCellSpacing(font, 1, 2);
        // With 1 between characters and 2 added to each line, "HELLO" is 5 × 8 + 4 × 1 = 44 pixels
        // and a line is 10 + 2 = 12.
        assertEquals(44, BitmapFont.getStringWidth(font, "HELLO"));
        assertEquals(12, BitmapFont.getFontHeight(font));
        // The font id is shared with the wrap test, whose expected offsets assume bare 8-pixel
        // cells.
        BitmapFont.setCellSpacing(font, 0, 0);
    }

    /**
     * The timeout makes a wrap that never moves forward, as a zero width could cause, fail instead
     * of hanging the run.
     */
    @Test(timeout = 10000)
    public void wrapBreaksAfterSpacesAndAtNewlines() {
        // 8-pixel cells: three characters fit in 24 pixels.
        assertArrayEquals(new int[] {0, 3, 6}, BitmapFont.wrapText("AB CD EF", font, 24, true));
        // The newline at index 2 ends the first line, and the next line starts just after it, at
        // 3.
        assertArrayEquals(new int[] {0, 3}, BitmapFont.wrapText("AB\nCD", font, 80, true));
        // Without keeping words, the text is cut every three characters wherever that falls.
        assertArrayEquals(new int[] {0, 3, 6}, BitmapFont.wrapText("ABCDEFG", font, 24, false));
        // "ABCDEFG" is wider than 24 pixels but has no space, so the first break comes after the
        // space at index 7.
        assertArrayEquals("kept words run on to the next space", new int[] {0, 8}, BitmapFont.wrapText("ABCDEFG HI", font, 24, true));
        // Empty text still yields one line, starting at 0.
        assertArrayEquals(new int[] {0}, BitmapFont.wrapText("", font, 24, true));
        assertArrayEquals("a line narrower than a char still holds one", new int[] {0, 1, 2}, BitmapFont.wrapText("ABC", font, 0, false));
    }

    /**
     * registerFont reports a full table by throwing IOException, while loadFont returns -1. A
     * released id is handed out again.
     */
    @Test
    public void allSlotsTakenFailsAndAReleasedSlotIsFreeAgain() throws Exception {
        int taken = 0;
        // Sixteen entries are enough, because the class's own font and the game's fonts already
        // hold some slots.
        int[] slots = new int[16];
        Image image = Image.createImage(64, 70);
        try {
            while (true) {
                slots[taken] = BitmapFont.registerFont(image);
                taken++;
            }
        } catch (IOException e) {
            // all 16 slots are in use
        }
        assertEquals(-1, BitmapFont.loadFont(image));
        // Only slot 0 is freed, so loadFont has exactly one place to go.
        BitmapFont.releaseFont(slots[0]);
        assertEquals(slots[0], BitmapFont.loadFont(image));
        // Frees only the slots taken here, so the class's shared font stays registered.
        for (int i = 0; i < taken; i++) {
            BitmapFont.releaseFont(slots[i]);
        }
    }
}
