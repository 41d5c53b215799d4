/*
 * Manages pooled enemy sprites that move in polar coordinates (distance and angle). A sprite is
 * taken from a fixed pool of 128 by obtain and set up for a type by init. It then drifts outward
 * (type 10), follows a waypoint pattern, or holds a cell in a shared 4 by 10 formation grid. Each
 * frame, update moves one sprite, while the static tickWave shifts the whole grid's scroll offsets
 * and sometimes sends one grid member diving. Images are reference-counted through ImageCache:
 * init acquires all three sheet sizes, and dispose releases them, frees the grid cell and returns
 * the sprite to the pool.
 */
package com.ralvidor.proteus;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on PolarSprite's distance, angle, quadrant, cartPos and inUse fields. The constructor is
 * private, so instances come only from obtain.
 */
public class EnemySprite extends PolarSprite {

    /**
     * Index into imagePaths (times 3) and frameSizes (times 6). It is set near the end of init.
     */
    int type;
    int speed;
    /**
     * Frames left in the 32-frame glide from the current spot into the grid cell. update counts it
     * down.
     */
    private int slideFrames;
    /**
     * Flat waypoint list of (distance, angle) pairs, chosen by setPattern.
     */
    private int[] activePattern;
    /**
     * Position along activePattern in 1/256 waypoint steps: pathPos >> 8 is the waypoint index and
     * the low 8 bits are the blend toward the next waypoint.
     */
    private int pathPos;
    private int pathStep = 768;
    /**
     * Set by setPattern. While the sprite has no grid cell, update then calls advancePath.
     */
    private boolean onPath;
    /**
     * In advancePath, 0 loops the pattern and 1 stops at the last waypoint and claims a grid cell.
     * In update, 1 and 2 hold formation and 3 dives outward.
     */
    private int mode;
    /**
     * -1 means the sprite holds no grid cell. Otherwise it is the row index into grid, with
     * gridCol as the column.
     */
    private int gridRow = -1;
    private int gridCol;
    /**
     * Frames until the next shot. It is reset to fireInterval after each shot.
     */
    private int fireTimer;
    private int fireInterval;
    private boolean active;
    /**
     * Hazard kind passed to GameScreen.spawnHazard when firing and, for type 3, on dispose.
     */
    private int weapon;
    private int largeFrameWidth;
    private int largeFrameHeight;
    private int mediumFrameWidth;
    private int mediumFrameHeight;
    private int smallFrameWidth;
    private int smallFrameHeight;
    /**
     * Added to every angle read from the pattern, so one pattern can be rotated. Type 5 raises it
     * by 4 each path frame.
     */
    private int angleOffset;
    /**
     * Rotation counter for type 10 in 1/256 frame units, kept in 0..2047, so spin >> 8 picks
     * frames 0..7.
     */
    private int spin;
    /**
     * Outward step added to distance each frame for type 10, in the range 341..1023.
     */
    private int driftSpeed;
    private Image largeSheet;
    private Image mediumSheet;
    private Image smallSheet;
    /**
     * Position before the last setPosition. render compares it with the current position to pick a
     * facing.
     */
    private int prevDistance;
    private int prevAngle;
    private static Random random = new Random();
    /** Image resource paths for each enemy type (3 images per type: small, medium, large). */
    private static final String[] imagePaths = new String[]{
            "/e_0_s.png", "/e_0_m.png", "/e_0_l.png",
            "/e_1_s.png", "/e_1_m.png", "/e_1_l.png",
            "/e_2_s.png", "/e_2_m.png", "/e_2_l.png",
            "/e_3_s.png", "/e_3_m.png", "/e_3_l.png",
            "/e_4_s.png", "/e_4_m.png", "/e_4_m.png",
            "/e_5_s.png", "/e_5_m.png", "/e_5_l.png",
            "/e_6_s.png", "/e_6_m.png", "/e_6_l.png",
            "/e_7_s.png", "/e_7_m.png", "/e_7_l.png",
            "/e_8_s.png", "/e_8_m.png", "/e_8_l.png",
            "/e_9_s.png", "/e_9_m.png", "/e_9_l.png",
            "/asteroid_s.png", "/asteroid_m.png", "/asteroid_l.png",
            "/e_10_s.png", "/e_10_m.png", "/e_10_l.png",
            "/e_11_s.png", "/e_11_m.png", "/e_11_l.png"
    };
    /** Frame sizes: [width_s, height_s, width_m, height_m, width_l, height_l] per type. */
    private static final int[] frameSizes = new int[]{
            12, 12, 20, 20, 27, 27,
            12, 12, 20, 20, 27, 27,
            12, 12, 20, 20, 27, 27,
            12, 12, 20, 20, 27, 27,
            10, 10, 20, 20, 20, 20,
            15, 15, 25, 25, 37, 37,
            15, 15, 30, 30, 60, 60,
            12, 12, 20, 20, 27, 27,
            12, 12, 20, 20, 27, 27,
            12, 12, 20, 20, 27, 27,
            20, 20, 30, 30, 40, 40,
            12, 12, 20, 20, 27, 27,
            15, 15, 27, 27, 40, 40,
    };
    /** Tracks which enemy types are currently loaded. */
    private static int[] loadedTypes;
    /**
     * Stack of free sprites: entries 0..poolTop are free.
     */
    private static EnemySprite[] pool;
    private static int poolTop;
    private static final int gridSpacing = FixedMath.toFixed(10);
    /**
     * Formation cells indexed [row][col] and shared by all sprites. null marks a free cell.
     */
    private static EnemySprite[][] grid = new EnemySprite[4][10];
    /**
     * Frames until tickWave sends another grid sprite diving.
     */
    private static int diveTimer;
    /**
     * Only waveMode 0 sways the formation in tickWave.
     */
    private static int waveMode;
    private static int waveCounter;
    /**
     * Angle offset in degrees added to every grid cell's angle. scrollX is the matching distance
     * offset.
     */
    private static int scrollY;
    /**
     * Per-tick change of scrollY. scrollStepX does the same for scrollX. tickWave flips the signs
     * of both.
     */
    private static int scrollStepY = 16;
    private static int scrollX = FixedMath.toFixed(6);
    private static int scrollStepX = 256;
    /**
     * Waypoint table for setPattern(6), stored as flat (distance, angle) pairs: advancePath reads
     * pair i at indices 2i and 2i+1. All 25 pairs keep distance 60 while the angle sweeps from 90
     * down to -30 and back to 90.
     */
    private static final int[] pattern6 = new int[]{
            60, 90, 60, 80, 60, 70, 60, 60, 60, 50, 60, 40, 60, 30, 60, 20, 60, 10, 60, 0, 60, -10, 60, -20, 60, -30,
            60, -20, 60, -10, 60, 0, 60, 10, 60, 20, 60, 30, 60, 40, 60, 50, 60, 60, 60, 70, 60, 80, 60, 90
    };
    private static final int[] pattern5 = new int[]{
            0, 90, 10, 90, 20, 90, 30, 90, 40, 90, 50, 90, 55, 95, 50, 105, 50, 115, 50,
            125, 50, 135, 50, 145, 50, 155, 50, 165, 50, 175, 50, 185, 50, 195, 50, 205, 50,
            215, 50, 225, 50, 235, 50, 245, 50, 255, 50, 265, 60, 255, 60, 245, 60, 235,
            60, 225, 60, 215, 60, 205, 60, 195, 60, 185, 60, 175, 60, 165, 60, 155,
            60, 145, 60, 135, 60, 125, 60, 115, 60, 105, 60, 95, 60, 90, 70, 95,
            70, 105, 70, 115, 70, 125, 70, 135, 70, 145, 70, 155, 70, 165, 70, 175, 70,
            185, 70, 190, 80, 185, 80, 175, 80, 165, 80, 155, 80, 145, 80, 135, 80,
            125, 80, 115, 80, 105, 80, 95, 80, 85, 90, 95, 90, 105, 100, 110
    };
    public static final int[] pattern4 = new int[]{
            120, 90, 110, 90, 100, 90, 90, 90, 80, 90, 70, 90, 70, 95, 70, 100, 70, 105, 70, 110, 70, 115, 70, 120, 70,
            125, 70, 130, 70, 135, 70, 140, 70, 145, 70, 150, 70, 160, 70, 170, 70, 180, 70, 190, 70, 200, 70, 210, 70,
            220, 70, 230, 70, 240, 70, 250, 70, 260, 70, 270, 70, 280, 70, 290, 70, 300, 70, 310, 70, 320, 70, 330, 70,
            340, 70, 350, 70, 360, 70, 370, 70, 380, 70, 390, 70, 400, 70, 410, 70, 420, 70, 430, 70, 440, 70, 450, 60,
            450, 50, 450, 40, 450, 30, 450, 20, 450, 10, 450, 0, 450
    };
    public static final int[] pattern0 = new int[]{
            0, 270, 6, 275, 12, 280, 18, 285, 24, 290, 30, 300, 30, 310, 30, 320, 30, 330, 30, 340, 30, 350, 30, 360, 30,
            370, 30, 380, 30, 390, 30, 400, 30, 410, 30, 420, 30, 430, 30, 440, 30, 450, 36, 460, 42, 450, 48, 450, 48,
            450, 54, 450, 60, 450, 66, 450, 72, 450, 76, 440, 72, 430, 72, 420, 72, 410, 72, 400, 72, 390, 72, 380, 72,
            370, 72, 360, 72, 350, 72, 340, 72, 330, 72, 320, 68, 310, 62, 300, 56, 290, 50, 280, 40, 270, 30, 265, 20,
            270, 10, 270, 0, 270
    };
    public static final int[] pattern1 = new int[]{
            0, 270, 6, 265, 12, 260, 18, 255, 24, 250, 30, 240, 30, 230, 30, 220, 30, 210, 30, 200, 30, 190, 30, 180, 30,
            170, 30, 160, 30, 150, 30, 140, 30, 130, 30, 120, 30, 110, 30, 100, 30, 90, 36, 80, 42, 90, 48, 90, 48, 90,
            54, 90, 60, 90, 66, 90, 72, 80, 76, 90, 72, 100, 72, 110, 72, 120, 72, 130, 72, 140, 72, 150, 72, 160, 72,
            170, 72, 180, 72, 190, 72, 200, 72, 210, 68, 220, 62, 230, 56, 240, 50, 250, 40, 260, 30, 265, 20, 270, 10,
            270, 0, 270
    };
    public static final int[] pattern2 = new int[]{
            120, 0, 110, 10, 100, 20, 90, 30, 80, 40, 80, 45, 75, 50, 75, 50, 75, 50, 70, 40, 70, 30, 70, 20, 70, 10, 60, 0, 50,
            -10, 40, -20, 40, -30, 40, -40, 40, -50, 40, -60, 40, -70, 40, -80, 40, -90, 40, -100, 40, -110, 40, -120, 40, -130,
            40, -140, 30, -150, 20, -150, 10, -150, 0, -150
    };
    public static final int[] pattern3 = new int[]{
            120, 180, 110, 170, 100, 160, 90, 150, 80, 140, 80, 135, 75, 140, 75, 140, 75, 140, 70, 160, 70, 170, 70, 180, 70,
            190, 60, 200, 50, 210, 40, 220, 40, 230, 40, 240, 40, 250, 40, 260, 40, 270, 40, 280, 40, 290, 40, 300, 40, 310,
            40, 320, 40, 330, 40, 340, 40, 350, 40, 350, 30, 350, 20, 350, 10, 350, 0, 350
    };
    public static final int[] pattern7 = new int[]{
            0, 270, 6, 273, 12, 275, 18, 277, 24, 280, 30, 285, 42, 287, 48, 290, 54, 293, 60, 297, 66, 301, 72, 304, 78,
            307, 84, 310, 78, 313, 72, 315, 66, 317, 60, 320, 54, 325, 48, 330, 42, 335, 36, 340, 30, 345, 24, 350, 18, 353,
            12, 355, 6, 359, 0, 180, 6, 178, 12, 175, 18, 172, 24, 170, 30, 167, 36, 165, 42, 163, 48, 160, 54, 157, 60, 155,
            66, 153, 72, 150, 78, 148, 84, 145, 78, 143, 72, 140, 66, 137, 60, 135, 54, 133, 48, 130, 42, 127, 36, 125, 30,
            123, 24, 120, 18, 117, 12, 115, 6, 110, 0, 110
    };

    /** Loads the small and medium images for the given enemy types. */
    public static final void loadImages(int[] types) {
        // Releasing the previous set first keeps each type's reference counts balanced when this
        // is called again.
        if (loadedTypes != null) {
            unloadImages();
        }
        // The array is kept as given, so unloadImages releases exactly the types passed in. Large
        // sheets (index type*3+2) are not preloaded here; init acquires them.
        loadedTypes = types;
        for (int i = 0; i < types.length; ++i) {
            // type*3 is the small sheet and type*3+1 the medium one. For type 4 this gives indices
            // 12 and 13.
            ImageCache.acquire(imagePaths[loadedTypes[i] * 3]);
            ImageCache.acquire(imagePaths[loadedTypes[i] * 3 + 1]);
        }
    }

    /** Releases all loaded enemy images. */
    public static final void unloadImages() {
        if (loadedTypes != null) {
            for (int i = 0; i < loadedTypes.length; ++i) {
                ImageCache.release(imagePaths[loadedTypes[i] * 3]);
                ImageCache.release(imagePaths[loadedTypes[i] * 3 + 1]);
            }
            loadedTypes = null;
        }
    }

    private EnemySprite() {
    }

    public final void setAngleOffset(int a) {
        angleOffset = a;
    }

    /**
     * Starts firing. The first shot comes after delay - type frames and then every delay - type
     * frames, each clamped to at least 1; delay 30 for type 4 gives 26. Types 5 and 12 replace the
     * given weapon with 4 and 5.
     */
    public final void activate(int weapon, int delay) {
        fireTimer = delay - type;
        if (fireTimer <= 0) {
            fireTimer = 1;
        }
        this.weapon = weapon;
        active = true;
        fireInterval = delay - type;
        if (fireInterval <= 0) {
            fireInterval = 1;
        }

        if (type == 5) {
            this.weapon = 4;
        } else if (type == 12) {
            this.weapon = 5;
        }

    }

    public final boolean isActive() {
        return active;
    }


    /**
     * Resets a pooled sprite for a new life. It must run before setPattern, assignSlot or render,
     * because it loads the frame sizes and the three sheets.
     */
    public final void init(int type) {
        weapon = 2;
        active = false;
        fireTimer = 0;
        speed = 128;
        inUse = 1;
        pathStep = 0;
        gridRow = -1;
        angleOffset = 0;
        gridCol = 0;
        slideFrames = 0;
        onPath = false;
        // This runs before this.type is assigned below, so setPosition reads frameSizes with the
        // previous type (0 for a sprite never used before).
        setPosition(0, 0);

        // Only the default branch exists, so every type takes it.
        switch (type) {
            default:
                // Quadrant 0 draws the large frames and quadrant 2 the small ones, the order
                // used by setPosition and render.
                int base = type * 6;
                largeFrameWidth = frameSizes[base + 4];
                largeFrameHeight = frameSizes[base + 5];
                mediumFrameWidth = frameSizes[base + 2];
                mediumFrameHeight = frameSizes[base + 3];
                smallFrameWidth = frameSizes[base];
                smallFrameHeight = frameSizes[base + 1];
                // Each acquire here is matched by a release in dispose.
                smallSheet = ImageCache.acquire(imagePaths[type * 3]);
                mediumSheet = ImageCache.acquire(imagePaths[type * 3 + 1]);
                largeSheet = ImageCache.acquire(imagePaths[type * 3 + 2]);
                if (type == 5) {
                    speed = 2;
                    weapon = 4;
                }

                if (type == 10) {
                    speed = 10;
                    // Masking to 16 bits makes the random value non-negative before the modulo,
                    // giving a start angle of 0..359.
                    angle = (random.nextInt() & 65535) % 360;
                    distance = 1536;
                    // Drift is random in 0..1023, raised to at least 341.
                    driftSpeed = (random.nextInt() & 65535) % 1024;
                    if (driftSpeed < 341) {
                        driftSpeed = 341;
                    }
                }

                this.type = type;
        }
    }

    public final int getPoints() {
        return 5;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final boolean isAssigned() {
        return gridRow != -1;
    }

    /**
     * Selects one of patterns 0..6 and restarts at its first waypoint. Any other number throws a
     * RuntimeException.
     */
    public final void setPattern(int pattern) {
        int[] pat;
        switch (pattern) {
            case 0:
                pat = pattern0;
                break;
            case 1:
                pat = pattern1;
                break;
            case 2:
                pat = pattern2;
                break;
            case 3:
                pat = pattern3;
                break;
            case 4:
                pat = pattern4;
                break;
            case 5:
                pat = pattern5;
                break;
            case 6:
                pat = pattern6;
                break;
            default:
                throw new RuntimeException("Unknown pattern");
        }

        pathPos = 0;
        activePattern = pat;
        pathStep = 768;
        onPath = true;
    }

    // distance is a fixed-point radius and angle is in degrees; the drawn position is centred on the current frame
    public final void setPosition(int distance, int angle) {
        // Saves the old position before moving, so render can tell which way the sprite went.
        prevAngle = this.angle;
        prevDistance = this.distance;
        super.setPosition(distance, angle);
        int width = 0;
        // Width comes from frameSizes by quadrant: 0 large, 1 medium, 2 small. Quadrant 3 or any
        // other value leaves the width at 0, so no centring.
        switch (quadrant) {
            case 0:
                width = frameSizes[type * 6 + 4];
                break;
            case 1:
                width = frameSizes[type * 6 + 2];
                break;
            case 2:
                width = frameSizes[type * 6];
            case 3:
            default:
                break;
        }

        // Both coordinates shift by half the width because every frame in frameSizes is square. A
        // 27-pixel large frame moves up and left by 13.
        this.cartPos[0] -= width / 2;
        this.cartPos[1] -= width / 2;
    }

    /**
     * Ends the sprite's life. It frees the grid cell, drops the three sheet references taken in
     * init and pushes the sprite back on the pool.
     */
    public final void dispose() {
        if (gridRow != -1) {
            grid[gridRow][gridCol] = null;
        }

        gridRow = -1;
        ImageCache.release(imagePaths[type * 3]);
        ImageCache.release(imagePaths[type * 3 + 1]);
        ImageCache.release(imagePaths[type * 3 + 2]);
        this.inUse = 0;
        // A type 3 sprite leaves a hazard of its weapon kind where it was removed.
        if (type == 3) {
            GameScreen.getInstance().spawnHazard(weapon, this.distance, this.angle);
        }

        // Kept as the last step: once the sprite is back in the pool, obtain can hand this object
        // out again.
        recycle(this);
    }

    /**
     * Claims the first free grid cell and starts a 32-frame glide toward it. Returns false when
     * all 40 cells are taken.
     */
    public final boolean assignSlot() {
        int pos = registerInGrid(this);
        if (pos != -1) {
            // Unpacks registerInGrid's row << 16 | col; 0x20005 gives row 2, column 5.
            gridRow = pos >>> 16;
            gridCol = pos & 0xffff;
            slideFrames = 32;
            return true;
        } else {
            return false;
        }
    }

    public final void render(Graphics graphics, int offsetX, int offsetY) {
        int frame;
        if (this.type != 10) {
            // Splits the circle into 16 facing frames: angle 90 gives (101 * 16) / 360 = 4. Moving
            // forward in angle adds 8; moving only in radius adds 4 outward or subtracts 4 inward.
            frame = (this.angle + 11) * 16 / 360;
            if (this.angle - this.prevAngle > 0) {
                frame += 8;
            } else if (this.angle - this.prevAngle >= 0) {
                if (this.angle - this.prevAngle == 0) {
                    if (this.distance - this.prevDistance >= 0) {
                        frame += 4;
                    } else {
                        frame -= 4;
                    }
                }
            }

            // Wraps the frame into 0..15, so frame -3 becomes 13.
            if (frame >= 16) {
                frame %= 16;
            } else if (frame < 0) {
                frame %= 16;
                frame += 16;
            }
        } else {
            // Type 10 uses its spin counter instead, cycling through frames 0..7.
            frame = this.spin >> 8;
        }

        // Frames sit side by side in one row, so frame n starts at x = n * frame width.
        switch (this.quadrant) {
            case 0:
                graphics.drawRegion(this.largeSheet, frame * this.largeFrameWidth, 0, this.largeFrameWidth, this.largeFrameHeight, 0, this.cartPos[0] + offsetX,
                        this.cartPos[1] + offsetY, 0);
                return;
            case 1:
                graphics.drawRegion(this.mediumSheet, frame * this.mediumFrameWidth, 0, this.mediumFrameWidth, this.mediumFrameHeight, 0, this.cartPos[0] + offsetX,
                        this.cartPos[1] + offsetY, 0);
                return;
            case 2:
                graphics.drawRegion(this.smallSheet, frame * this.smallFrameWidth, 0, this.smallFrameWidth, this.smallFrameHeight, 0, this.cartPos[0] + offsetX,
                        this.cartPos[1] + offsetY, 0);
            // Quadrant 3 draws nothing.
            case 3:
        }
    }

    /**
     * Moves 192/256 of a waypoint per frame. The position comes from interpolating between the
     * current and next waypoints.
     */
    private void advancePath() {
        pathPos += 192;
        // The end is the pair count times 256; pattern6 has 25 pairs, giving 6400.
        if (pathPos >= activePattern.length / 2 << 8) {
            switch (mode) {
                case 0:
                    // Mode 0 wraps back to the start and keeps the overshoot.
                    pathPos -= activePattern.length / 2 << 8;
                    break;
                case 1:
                    // Mode 1 parks on the last pair and asks for a grid cell. If the grid is full,
                    // pathPos passes the end again two frames later and the request repeats.
                    pathPos = (activePattern.length - 2) / 2 << 8;
                    assignSlot();
                    break;
                case 2:
                case 3:
                default:
                    break;
            }
        }
        int i1 = pathPos >> 8;
        // The last pair interpolates with itself, so the index never runs past the table.
        int i2 = i1 + 1 < activePattern.length / 2 ? i1 + 1 : i1;
        // Distance is shifted left by 8 and interpolated by the 0..255 remainder of pathPos. The
        // angle is interpolated the same way, converted back with roundToInt, then shifted by
        // angleOffset.
        this.setPosition(FixedMath.lerp(activePattern[i1 << 1] << 8, activePattern[i2 << 1] << 8, pathPos - (i1 << 8)), FixedMath.roundToInt(FixedMath.lerp(activePattern[(i1 << 1) + 1] << 8, activePattern[(i2 << 1) + 1] << 8, pathPos - (i1 << 8))) + angleOffset);
    }

    /**
     * Fires when active, then moves by one rule in priority order: type 10 drift, grid behaviour
     * while a cell is held, or the path.
     */
    public final void update() {
        if (active) {
            --fireTimer;
            if (fireTimer <= 0) {
                GameScreen.getInstance().spawnHazard(weapon, distance, angle);
                fireTimer = fireInterval;
            }
        }

        // Type 10 ignores paths and the grid. It spins and drifts outward by driftSpeed every frame.
        if (type == 10) {
            spin += 64;
            if (spin >= 2048) {
                spin = 0;
            }

            setPosition(distance + driftSpeed, angle);
            return;
        }

        // Grid members ignore the path even while onPath is still set.
        if (gridRow != -1) {
            int newDistance = distance;
            int newAngle = angle;
            int s;
            switch (mode) {
                case 3:
                    // A diving sprite gains 219 distance and 8 degrees each frame until its
                    // distance reaches 30720. It then restarts at distance 0 and glides back to
                    // its cell as mode 1.
                    newDistance += 219;
                    newAngle += 8;
                    if (distance >= 30720) {
                        newDistance = 0;
                        newAngle = 0;
                        slideFrames = 32;
                        mode = 1;
                    }
                    break;
                case 1:
                case 2:
                    // Rows are gridSpacing apart outward from scrollX and columns 35 degrees apart
                    // from scrollY. Row 1, column 2 targets scrollX + 2 * gridSpacing at angle
                    // scrollY + 70.
                    newDistance = scrollX + (gridRow + 1) * gridSpacing;
                    newAngle = scrollY + gridCol * 35;
                    if (slideFrames > 0) {
                        --slideFrames;
                        // The blend factor grows by 8 per frame. With slideFrames at 31 after the
                        // decrement, s = 256 - 248 = 8; at 0 it reaches 256, the cell itself.
                        s = 256 - (slideFrames << 8) / 32;
                        newDistance = FixedMath.lerp(distance, newDistance, s);
                        // Angles are scaled by 256 for the blend and scaled back afterwards, so
                        // the blend works on a finer scale than whole degrees.
                        newAngle = FixedMath.lerp(angle << 8, newAngle << 8, s) >> 8;
                        if (slideFrames <= 0) {
                            // Mode 2 marks arrival. The sprite still follows its cell as the grid
                            // scrolls.
                            mode = 2;
                        }
                    }
            }
            setPosition(newDistance, newAngle);
            return;
        }

        if (onPath) {
            advancePath();
            // Type 5 rotates its pattern 4 degrees further each frame, so its path keeps turning.
            switch (type) {
                case 5:
                    angleOffset += 4;
                default:
            }
        }

    }

    /**
     * Pops a free sprite, creating all 128 on first use. Returns null when every sprite is out.
     */
    public static final EnemySprite obtain() {
        if (pool == null) {
            pool = new EnemySprite[128];

            for (int i = 0; i < 128; ++i) {
                pool[i] = new EnemySprite();
            }

            poolTop = 127;
        }

        return poolTop >= 0 ? pool[poolTop--] : null;
    }

    public static final int getActiveCount() {
        // A full pool has poolTop 127, which gives 0 handed out.
        return pool == null ? 0 : 127 - poolTop;
    }

    /**
     * Pushes a sprite back onto the free stack. The stack holds 128 entries, so each sprite must
     * come back once per obtain.
     */
    public static final void recycle(EnemySprite sprite) {
        pool[++poolTop] = sprite;
    }

    /**
     * Advances the shared formation state. It sways the grid offsets, and every 128 ticks it sends
     * the first non-diving grid sprite into a dive.
     */
    public static final void tickWave() {
        switch (waveMode) {
            case 0:
                // In waveMode 0, scrollY moves 16 per tick and both steps reverse every 24 ticks.
                // waveCounter starts at 0, so the first tick flips them at once.
                scrollY += scrollStepY;
                scrollX += scrollStepX;
                --waveCounter;
                if (waveCounter <= 0) {
                    scrollStepY = -scrollStepY;
                    scrollStepX = -scrollStepX;
                    waveCounter = 24;
                }
            case 1:
            case 2:
        }

        --diveTimer;
        if (diveTimer <= 0) {
            // The row-major scan means row 0 sprites dive before later rows.
            EnemySprite target = findTarget();
            if (target != null) {
                target.setMode(3);
            }

            // Reset even when no target is found, so an empty grid is checked again only after 128
            // more ticks.
            diveTimer = 128;
        }

        // scrollX advances again here, so in waveMode 0 it moves two steps per tick.
        scrollX += scrollStepX;
    }

    // Returns the free slot as (row << 16 | col), or -1 when the grid is full
    private static int registerInGrid(EnemySprite sprite) {
        // Scans row-major, so row 0 fills first, left to right.
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (grid[row][col] == null) {
                    grid[row][col] = sprite;
                    return row << 16 | col;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the first grid sprite in row-major order that is not already diving, or null if
     * none.
     */
    private static EnemySprite findTarget() {
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 10; ++col) {
                if (grid[row][col] != null && grid[row][col].mode != 3) {
                    return grid[row][col];
                }
            }
        }

        return null;
    }


}
