/*
 * A splash canvas that reveals a logo image in 8x8 tiles, in random order, over a background
 * framed from 32x32 pieces. loadIntro loads both images and returns null if either load fails.
 * prepareBuffer must then paint the background into an image before the first paint, which copies
 * that buffer and draws the revealed tiles on top. run drives frames about every 50 ms on its own
 * thread, reveals more tiles each frame, starts an IntroCloser once all tiles are flagged, and
 * loops until stop clears running.
 */
package app.render;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.screen.FullScreenCanvas;

public class IntroAnimation extends FullScreenCanvas implements Runnable {
    /**
     * Volatile, so a stop call from another thread ends the run loop.
     */
    private volatile boolean running;
    /**
     * A shuffled permutation of tile ids, numbered row by row over the logo with tileCols tiles
     * per row.
     */
    private byte[] tileOrder;
    private boolean[] tileRevealed;
    private int tileRows;
    private int tileCols;
    private int revealedCount;
    private Image bgImage;
    private Image logoImage;
    private int offsetX;
    private int offsetY;
    private int imageWidth;
    private int imageHeight;
    private Image buffer;
    private final Object lock;
    private int screenWidth;
    private int screenHeight;
    public static final IntroAnimation loadIntro() {
        Image bg = null;
        Image logo = null;
        try {
            bg = Image.createImage("/lib-intro_bg.png");
            logo = Image.createImage("/lib-intro_ralvidor_logo.png");
        } catch (Exception ex) {
            return null;
        }
        return new IntroAnimation(bg, logo);
    }


    private IntroAnimation() {
        this.running = true;
        this.offsetX = 8;
        this.offsetY = 8;
        this.buffer = null;
        this.lock = new Object();
    }

    /**
     * The null check comes after the fields are set; a null logo fails at getWidth instead.
     */
    private IntroAnimation(Image bgImageLoaded, Image logoImageLoaded) {
        this();
        this.bgImage = bgImageLoaded;
        this.logoImage = logoImageLoaded;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        if (bgImageLoaded == null) {
            throw new NullPointerException();
        }

        this.imageWidth = this.logoImage.getWidth();
        this.imageHeight = this.logoImage.getHeight();
        // Partial tiles at the right and bottom edges are left out.
        this.tileRows = this.imageHeight / 8;
        this.tileCols = this.imageWidth / 8;
        this.tileOrder = new byte[this.tileRows * this.tileCols];
        int i;


        for (i = 0; i < this.tileOrder.length; ++i) {
            this.tileOrder[i] = (byte) i;
        }

        this.tileRevealed = new boolean[this.tileRows * this.tileCols];

        for (i = 0; i < this.tileRevealed.length; ++i) {
            this.tileRevealed[i] = false;
        }

        final Random random = new Random();

        // Shuffle the reveal order of the logo tiles twice.
        for (int pass = 0; pass < 2; ++pass) {
            for (i = 0; i < this.tileOrder.length; ++i) {
                // Picks a random index in [i, length) and swaps, as in a Fisher–Yates pass; the
                // mask clears the sign bit so % never yields a negative index.
                final int nextInt = i+ (random.nextInt() & Integer.MAX_VALUE) % (this.tileOrder.length - i);
                final byte tile = this.tileOrder[nextInt];
                this.tileOrder[nextInt] = this.tileOrder[i];
                this.tileOrder[i] = tile;
            }
        }
        // Centres the 32-pixel background grid: a 240-wide screen gives 224, so offsetX = 8.
        final int alignedWidth = this.screenWidth / 32 * 32;
        final int alignedHeight = this.screenHeight / 32 * 32;
        this.offsetX = (this.screenWidth - alignedWidth) / 2;
        this.offsetY = (this.screenHeight - alignedHeight) / 2;
    }

    public final void run() {
        long currentTimeMillis = 0L;
        int revealCount = 1;
        Thread thread = null;

        while (running) {
            try {
                currentTimeMillis = System.currentTimeMillis();

                // Frame n flags up to n + 1 tiles because of the <=, so the reveal speeds up (2,
                // 3, 4 ...) until every tile is flagged.
                for (int i = 0; i <= revealCount && this.revealedCount < this.tileOrder.length; ++i) {
                    this.tileRevealed[this.tileOrder[this.revealedCount++]] = true;
                }
                revealCount++;
                // thread is null only before the first start, so the closer is started once.
                if (this.revealedCount >= this.tileOrder.length && thread == null) {
                    thread = new Thread(new IntroCloser(this));
                    thread.start();
                }
                this.refresh();
                // Sleeps for what is left of a 50 ms frame; when a frame takes longer, the value
                // is negative, Thread.sleep throws IllegalArgumentException, and the outer catch
                // skips the sleep.
                currentTimeMillis = 50L - (System.currentTimeMillis() - currentTimeMillis);

                try {
                    Thread.sleep(currentTimeMillis);
                } catch (InterruptedException e) {
                }
            } catch (Exception e) {
            }
        }
    }

    public final void refresh() {
        repaint();
        // serviceRepaints blocks until paint has run, so frames do not pile up.
        this.serviceRepaints();
    }

    public final void paint(final Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // For each flagged index i, this draws tile tileOrder[i], turning the tile id into a pixel
        // position by column and row.
        for (int i = 0; i < this.tileRevealed.length; ++i) {
            if (this.tileRevealed[i]) {
                final byte tile = this.tileOrder[i];
                final int tileX = tile % this.tileCols * 8;
                final int tileY = tile / this.tileCols * 8;

                // The logo is centred: screen width 240 and logo width 128 give (240 - 128) >> 1 =
                // 56, since subtraction binds before the shift.
                drawTile(graphics, this.logoImage, (this.screenWidth - this.imageWidth >> 1) + tileX, (this.screenHeight - this.imageHeight >> 1) + tileY, 8, 8, tileX, tileY);
            }
        }
    }

    /**
     * Treats bgImage as a 3x3 sheet of 32x32 pieces, with corners at source 0 and 64 and edges and
     * centre at 32, and lays them out as a frame of columns x rows cells. Screens under 64 pixels
     * give negative inner counts, and the inner loops are skipped.
     */
    private void drawBackground(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        final int columns = this.screenWidth / 32;
        final int rows = this.screenHeight / 32;

        drawTile(graphics, this.bgImage, this.offsetX, this.offsetY, 32, 32, 0, 0);
        int x = 32 + this.offsetX;
        final int topY = this.offsetY;
        final int innerColumns = columns - 2;
        final int innerRows = rows - 2;

        for (int i = 0; i < innerColumns; ++i) {
            drawTile(graphics, this.bgImage, x, topY, 32, 32, 32, 0);
            x += 32;
        }
        drawTile(graphics, this.bgImage, this.screenWidth - this.offsetX - 32, this.offsetY, 32, 32, 64, 0);
        int rowY = 32 + this.offsetY;

        for (int j = 0; j < innerRows; ++j) {
            drawTile(graphics, this.bgImage, this.offsetX, rowY, 32, 32, 0, 32);
            drawTile(graphics, this.bgImage, this.screenWidth - this.offsetX - 32, rowY, 32, 32, 64, 32);
            int innerX = 32 + this.offsetX;

            for (int k = 0; k < innerColumns; ++k) {
                drawTile(graphics, this.bgImage, innerX, rowY, 32, 32, 32, 32);
                innerX += 32;
            }
            rowY += 32;
        }
        drawTile(graphics, this.bgImage, this.offsetX, this.screenHeight - 32 - this.offsetY, 32, 32, 0, 64);
        drawTile(graphics, this.bgImage, this.screenWidth - this.offsetX - 32, this.screenHeight - 32 - this.offsetY, 32, 32, 64, 64);
        int bottomX = 32 + this.offsetX;
        final int bottomY = this.screenHeight - 32 - this.offsetY;

        for (int l = 0; l < innerColumns; ++l) {
            drawTile(graphics, this.bgImage, bottomX, bottomY, 32, 32, 32, 64);
            bottomX += 32;
        }
    }

    public final void prepareBuffer(final Image buffer) {
        this.buffer = buffer;
        final Graphics graphics = buffer.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        this.drawBackground(graphics);
    }

    /**
     * Replaces the clip rather than intersecting it, then restores the saved clip; the image is
     * shifted so source (srcX, srcY) lands at (x, y).
     */
    private void drawTile(Graphics g, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY) {
        final int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void stop() {
        this.running = false;
    }
}
