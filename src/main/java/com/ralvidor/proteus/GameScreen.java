/*
 * Runs a shooter game's screens as a state machine keyed by an integer screen id, covering a
 * startup screen, a title menu with a stage demo behind it, stage intro, play, stage clear, game
 * over, high scores, credits and instructions. update and paint each switch on that id, while key
 * handlers and enemy callbacks queue the next screen in pendingScreen, which update applies at the
 * start of the following frame. Shots, hazards, explosions, power-ups and enemy spawners live in
 * fixed pools reused through their inUse flags. A script player is fed one of the stage layout
 * arrays and ticked during play and the demo. High scores and a saved stage go to RecordStores
 * whose records start with a "1.0" header.
 */
package com.ralvidor.proteus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import app.render.BitmapFont;

/**
 * Keeps one live instance: the constructor stores itself in instance and writes the static screen
 * size and unit fields, so a second construction replaces both for every reader of getInstance and
 * FixedMath.scale.
 */
public final class GameScreen implements Audio.GameListener {
    /**
     * screenUnit in 8-bit fixed point. On a 240 by 320 canvas screenUnit is 240 - 42 = 198, so
     * fixedUnit is 198 << 8 = 50688; checkSpawnerCollisions places explosions 512 either side of
     * this radius.
     */
    public static int fixedUnit;
    private static GameScreen instance;

    /**
     * Script arrays for the boss stages; loadStage hands them to the script player for stage
     * indices 5 and 10 and for any index above 14.
     */
    private static final short[] boss1Layout = {0, 6, 1, 1, 4 };
    private static final short[] boss2Layout = {0, 6, 2, 1, 4 };
    private static final short[] finalBossLayout = {0, 6, 3, 1, 4 };

    /**
     * Backdrop effect updated and rendered on nearly every screen; the stage intro changes its
     * mode through introPhase.
     */
    private ParticleField particles;
    private MechPlayer player;
    /**
     * Pools of 16 reused through their inUse flag: a slot is free at 0, and each spawn routine
     * takes the first free slot and drops the request when none is left.
     */
    private ProjectileSprite[] playerShots;
    /**
     * Shots the player must avoid; checkHazardHits costs a life on contact, and a real death
     * clears them all.
     */
    private ProjectileSprite[] hazards;
    /**
     * Explosion effects share the shot sprite class and get type 1 or 6 from spawnExplosion and
     * spawnSmallExplosion.
     */
    private ProjectileSprite[] explosions;
    /**
     * Four power-up slots, filled by onEnemyKilled on combo steps and emptied in
     * checkPowerUpPickups.
     */
    private PowerUp[] powerUps;

    /**
     * A single boss object whose inUse flag gates every update, paint and collision call on it.
     */
    private BossEnemy boss = new BossEnemy();
    /**
     * Enemy groups started by spawnEnemy; a stage cannot end while any slot is in use.
     */
    private SpriteSpawner[] spawners;

    /**
     * firePlayerShots acts only on modes 0 and 3. Nothing in this class assigns it, so play always
     * takes the mode 3 branch with pod side shots.
     */
    private int shotMode = 3;
    private int deaths;
    /**
     * Which screen update, paint and keyPressed serve: 0 startup screen of two seconds, 1 title
     * menu with a demo behind it, 2 stage intro, 3 play, 4 stage clear, 5 game over, 6 high
     * scores, 7 credits, 8 instructions. Only changeScreen writes it.
     */
    private int screenId = 0;
    /**
     * Screen change queued by requestScreen and applied at the start of the next update; -1 means
     * none, and a later request in the same frame overwrites an earlier one.
     */
    private int pendingScreen = -1;
    /**
     * Wall-clock time of the last screen change; screen 0 leaves for the menu once more than 2000
     * ms have passed since it.
     */
    private long screenStartTime;
    /**
     * Stage backdrop chosen by loadStage; backgroundX and backgroundY offset it from the view
     * centre passed to drawBackground.
     */
    private Image backgroundImage;
    private int backgroundX;
    private int backgroundY;
    private MenuScreen menu = new MenuScreen();
    /**
     * Intro flash sequence: introPhase steps 0, 1, 2 every 15 frames, each step setting the
     * particle mode, and one frame into phase 2 an 18-frame flash starts.
     */
    private int introTimer;
    private int introPhase;
    private int stageBannerTimer;
    private int musicTimer;
    /**
     * Counts down from 18 after the intro flash; paint turns it into the background grey level.
     */
    private int flashTimer;
    /**
     * Shared countdown for the stage intro steps (24 frames each), the pre-play countdown (32) and
     * the stage clear steps (24). While it is positive, isFirePressed and handleInput ignore fire.
     */
    private int transitionTimer;
    /**
     * Intro text position in 8-bit fixed point; drawIntro feeds the previous value back into each
     * lerp, so the text eases toward its target.
     */
    private int introY;
    private int introX;
    private int introStep;
    /**
     * Stage clear text positions in 8-bit fixed point, eased by drawStageClear the same way as the
     * intro text.
     */
    private int congratsX;
    private int congratsY;
    private int statusX;
    private int statusY;
    /**
     * Stage clear step: 0 while both lines move to the middle, 1 while they leave and the wave
     * chain rank shows; the end of step 1 loads the next stage.
     */
    private int clearPhase;
    /**
     * Frames before game over accepts a key; paint also derives the text's slide progress from it.
     */
    private int gameOverTimer;
    private int gameOverY;
    /**
     * Frames the world keeps running after a real death before the countdown restarts or, with no
     * lives left, game over begins.
     */
    private int respawnTimer;
    /**
     * Kept non-negative by the mask in addScore.
     */
    private int score;
    private int lives;
    /**
     * Reused for HUD and countdown text so those draws build no new String each frame; drawHud
     * clips the score to 63 characters.
     */
    private char[] textBuffer = new char[64];
    private StringBuffer textBuilder = new StringBuffer();

    /**
     * Static so other code can read them; both come from the Proteus canvas size at construction.
     */
    static int screenWidth;
    static int screenHeight;
    Proteus game;
    /**
     * Frames left for the current demo stage on the menu. It starts at 0, so the first menu update
     * already advances stageIndex to 1 and loads that stage for 384 frames.
     */
    private int spawnTimer;
    /**
     * Demo stage index, cycling 1, 2, ... 9, 0 because it wraps to 0 at 10.
     */
    private int stageIndex;

    /**
     * Popup slots: six timers, texts and x,y pairs, where slot i uses coordinates 2i and 2i+1. A
     * timer of 0 or less marks the slot free.
     */
    private int[] popupCoords = new int[12];
    private int[] popupTimers = new int[6];
    private String[] popupTexts = new String[6];

    /**
     * Shots still to fire in the current burst. handleInput sets it to 2 when fire is held, each
     * firePlayerShots call that places a main shot takes one off, and a fire key press adds one up
     * to 2.
     */
    private int queuedShots;
    /**
     * Frames before a held fire key can start a new burst; set to 5 per burst.
     */
    private int fireCooldown;
    private boolean showFps;
    private int fpsTimer;
    private String fpsText;
    /**
     * BitmapFont handles, -1 until the constructor registers the font; both end up naming the same
     * registered font.
     */
    private int font = -1;
    private int smallFont = -1;
    private int pendingBonus;
    private Image shipIcon;
    /**
     * Holds the current stage script and its read position; built with this screen and ticked in
     * play and in the menu demo.
     */
    private ScriptPlayer scriptPlayer = new ScriptPlayer(this); 
    /**
     * Single-step play: while paused, a play update only runs once a fire press has set
     * resumeRequested, and that update clears it again.
     */
    private boolean paused;
    private boolean resumeRequested;
    /**
     * True from a stage intro until game over, marking a game in progress: isPaused then reports
     * true, the demo stops and the menu shows Paused.
     */
    private boolean frozen;
    /**
     * Kill chain from 0 to 9; addScore multiplies points by combo + 1 and onEnemyKilled drops
     * power-ups at set steps.
     */
    private int combo;
    private Image bonusImage;
    /**
     * Shorter canvas side less 42 pixels; paint compares twice this with the canvas size to decide
     * whether the view follows the player.
     */
    public static int screenUnit;
    /**
     * Hit marker slots: 4 timers, spin angles and x,y pairs, started by addHitMarker on each
     * credited kill.
     */
    private int[] hitCoords = new int[8];
    private int[] hitTimers = new int[4];
    private int[] hitAngles = new int[4];
    private static final int[] gridOffsets;
    static  {
        gridOffsets = new int[] { 9, 27, 9, 8, 28, 8, 28, 27, 9, 27, 9, 8, 28, 8, 28, 27 };
    }
    /**
     * Credited kills in the current stage; drawStageClear shows it and picks the rank name from
     * it.
     */
    private int waveChains;
    private int enemiesSpawned;
    /**
     * Frames of slow motion left; power-up type 3 sets 384.
     */
    private int slowMotionTimer;
    /**
     * Set when the menu resumes an in-memory game without a save; during that countdown
     * handleInput is skipped so a held key does not fire.
     */
    private boolean continuing;
    private boolean comboReset;
    /**
     * True when loadGame found a saved stage; isPaused then reports true and Resume goes through
     * the intro. Cleared when an intro starts.
     */
    private boolean hasSave;
    /**
     * Score at the start of the current stage intro. saveGame writes this rather than the live
     * score, so a loaded game restarts the stage with the score it had when the stage began.
     */
    private int stageStartScore;

    /**
     * Audio handles, -1 while nothing is loaded; changeScreen loads the effects at each stage
     * intro and unloads them when stage clear is left.
     */
    private int musicId = -1;
    private int failSoundId = -1;
    private int successSoundId = -1; 

    private int laserShortId = -1;
    private int laserSingleId = -1;
    private int blipSoundId = -1;
    private int badSoundId = -1;
    private int dingSoundId = -1;
    private int dieSoundId = -1;
    private Audio.AudioManager audio = Audio.AudioManager.getInstance();
    /**
     * Scratch pair that FixedMath.rotate fills in paint.
     */
    private int[] offset = new int[2];
    private final static byte[] commandLengths;
    /**
     * Script arrays given to the script player by loadStage. There are none for stages 6 and 11,
     * whose indices take the boss layouts.
     */
    private static final short[] stage1Layout;
    private static final short[] stage2Layout;
    private static final short[] stage3Layout;
    private static final short[] stage4Layout;
    private static final short[] stage5Layout;
    private static final short[] stage7Layout;
    private static final short[] stage8Layout;
    private static final short[] stage9Layout;
    private static final short[] stage10Layout;
    private static final short[] stage12Layout;
    private static final short[] stage13Layout;
    private static final short[] stage14Layout;
    private static final short[] stage15Layout;

    /**
     * Sizes everything from the canvas, builds the fixed pools, loads shared images and any saved
     * game, then registers for audio events.
     */
    public GameScreen(final Proteus aGame) {
        game = aGame;
        screenWidth = game.getCanvasWidth();
        screenHeight = game.getCanvasHeight();
        if(screenWidth < screenHeight) {
            screenUnit = screenWidth;
        } else {
            screenUnit  = screenHeight;
        }
        // 42 pixels are held back from the shorter side.
        screenUnit -= 42;
        fixedUnit = screenUnit << 8;
        // 30720 is 120 << 8, the same fixed form as fixedUnit; the quotient becomes the shared
        // FixedMath scale.
        FixedMath.scale = FixedMath.divide(fixedUnit, 30720);
        particles = new ParticleField(getScreenWidth(), getScreenHeight());
        instance = this;
        backgroundX = 10;
        backgroundY = 10;
        playerShots = new ProjectileSprite[16];
        for(int i = 0; i < playerShots.length; ++i) {
            playerShots[i] = new ProjectileSprite();
        }
        explosions = new ProjectileSprite[16];
        for(int i = 0; i < 16; ++i) {
            explosions[i] = new ProjectileSprite();
        }
        hazards = new ProjectileSprite[16];
        for(int i = 0; i < 16; ++i) {
            hazards[i] = new ProjectileSprite();
        }
        // Runs before the player, spawner and power-up pools exist; this works because neither
        // switch in changeScreen has a case for screen 0, so it only records the id, tells the
        // menu and stamps the time.
        changeScreen(0);
        ProjectileSprite.preloadAssets();
        PowerUp.preload();
        spawners = new SpriteSpawner[16];
        for(int i = 0; i < 16; ++i) {
            spawners[i] = new SpriteSpawner();
        }
        powerUps = new PowerUp[4];
        for(int i = 0; i < 4; ++i) {
            powerUps[i] = new PowerUp();
        }
        player = new MechPlayer();
        shipIcon = ImageCache.acquire("/ship_icon.png");
        // loadGame may call loadStage and overwrite score and lives, so it needs scriptPlayer,
        // which the field initialiser has already built.
        hasSave = loadGame();
        bonusImage = ImageCache.acquire("/bonus.png");

        // A font that fails to load is only printed; font and smallFont then stay -1.
        try {
            font = BitmapFont.registerFont(ImageCache.acquire("/gamefont.png"));
            smallFont = font;
        } catch(Throwable e) {
            e.printStackTrace();
        }

        audio.setListener(this);
    }

    public final int getScore() {
        return score;
    }

    public final boolean isFirePressed() {
        // Fire is ignored while a transition countdown is still running.
        return transitionTimer <= 0 && (game.getKeyBits() & GameCanvas.FIRE_PRESSED) != 0;
    }

    public final MechPlayer getPlayer() {
        return player;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Queues rather than switching, so the running update or key handler finishes with the old
     * screen's state.
     */
    private void requestScreen(int aScreen) {
        pendingScreen = aScreen;
    }

    /**
     * True while a game is in progress or a loaded save waits to be resumed. The menu demo only
     * runs when this is false.
     */
    public final boolean isPaused() {
        return frozen || hasSave;
    }

    public final void upgradePod() {
        player.increasePodLevel();
    }

    /**
     * Tears down what the outgoing screen loaded, sets up the incoming one, then records the id,
     * tells the menu and restarts the screen clock; the first switch must run before screenId
     * changes because it reads the old value.
     */
    private void changeScreen(int aScreen) {
        switch(screenId) {
        case 1:
            // Same as !frozen || hasSave: enemy images stay loaded only when a game is in progress
            // with no save waiting, because Resume then goes straight to play without the intro
            // that reloads them.
            if((!isPaused()) || hasSave) {
                if(boss.inUse == 1) {
                    boss.releaseImages();
                }
                EnemySprite.unloadImages();
            }
            if(musicId != -1) {
                audio.unload(musicId);
                musicId = -1;
            }
            break;
        // In this class stage clear only moves on to the next intro, which loads every effect
        // again, so all eight are unloaded here.
        case 4:
            if(failSoundId != -1) {
                audio.unload(failSoundId);
                failSoundId = -1;
            }
            if(successSoundId != -1) {
                audio.unload(successSoundId);
                successSoundId = -1;
            }
            if(blipSoundId != -1) {
                audio.unload(blipSoundId);
                blipSoundId = -1;
            }
            if(badSoundId != -1) {
                audio.unload(badSoundId);
                badSoundId = -1;
            }
            if(dingSoundId != -1) {
                audio.unload(dingSoundId);
                dingSoundId = -1;
            }
            if(dieSoundId != -1) {
                audio.unload(dieSoundId);
                dieSoundId = -1;
            }
            if(laserSingleId != -1) {
                audio.unload(laserSingleId);
                laserSingleId = -1;
            }
            if(laserShortId != -1) {
                audio.unload(laserShortId);
                laserShortId = -1;
            }
        }
        switch(aScreen) {

        // Title menu: loads the theme only when none is loaded and starts it with a count of -1,
        // where one-shot effects elsewhere pass 1.
        case 1:
            musicTimer = 0;
            stageBannerTimer = 18;
            if(musicId == -1) {
                try {
                    musicId = audio.load("/theme.mid");
                    audio.play(musicId, -1);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        // Stage intro: resets the per-stage counters, clears every pool and loads images for the
        // enemies the current script uses. loadStage must have set the script before this runs, as
        // New Game, a loaded save and stage clear all do.
        case 2:
            stageStartScore = score;
            hasSave = false;
            waveChains = 0;
            enemiesSpawned = 0;
            slowMotionTimer = 0;
            combo = 0;
            frozen = true;
            // Two frames until the first flash phase step.
            introTimer = 2;
            introPhase = 0;
            comboReset = true;
            introY = 0;
            introStep = 0;
            // Starts centred; drawIntro slides it down, then out to the left.
            introX = (screenWidth / 2) << 8;
            transitionTimer = 24;
            particles.setMode(0);
            player.resetState();
            if(boss.inUse == 1) {
                boss.releaseImages();
            }
            int i;
            for(i = 0; i < 16; ++i) {
                if(explosions[i].inUse == 1) {
                    explosions[i].release();
                }
            }
            for(i = 0; i < 16; ++i) {
                if(hazards[i].inUse == 1) {
                    hazards[i].release();
                }
            }
            for(i = 0; i < 16; ++i) {
                if(playerShots[i].inUse == 1) {
                    playerShots[i].release();
                }
            }
            for(i = 0; i < 4; ++i) {
                if(powerUps[i].inUse != 0) {
                    powerUps[i].dispose();
                }
            }
            for(i = 0; i < 16; ++i) {
                if(spawners[i].inUse != 0) {
                    spawners[i].dispose();
                }
            }
            // -1 frees every popup slot, since addPopup takes any slot at 0 or less.
            for(i = 0; i < 6; ++i) {
                popupTimers[i] = -1;
            }
            for(i = 0; i < 4; ++i) {
                hitTimers[i] = -1;
            }
            EnemySprite.loadImages(scriptPlayer.usedIndices());
            // A sound that fails to load keeps -1, and the next intro tries again.
            if(dieSoundId == -1) {
                try {
                    dieSoundId = audio.load("/die.wav");
                } catch(IOException e) {
                }
            }
            if(blipSoundId == -1) {
                try {
                    blipSoundId = audio.load("/blip.wav");
                } catch(IOException e) {
                }
            }
            if(musicId != -1) {
                audio.stop(musicId);
                audio.unload(musicId);
            }
            if(failSoundId == -1) {
                try {
                    failSoundId = audio.load("/fail.wav");
                } catch(IOException e) {
                }
            }
            if(successSoundId == -1) {
                try {
                    successSoundId = audio.load("/succ.wav");
                } catch(IOException e) {
                }
            }
            if(badSoundId == -1) {
                try {
                    badSoundId = audio.load("/bad.wav");
                } catch(IOException e) {
                }
            }
            if(dingSoundId == -1) {
                try {
                    dingSoundId = audio.load("/ding.wav");
                } catch(IOException e) {
                }
            }
            if(laserSingleId == -1) {
                try {
                    laserSingleId = audio.load("/laser_single.wav");
                } catch(IOException e) {
                }
            }
            if(laserShortId == -1) {
                try {
                    laserShortId = audio.load("/laser_short.wav");
                } catch(IOException e) {
                }
            }
            break;
        case 3:
            // Pre-play countdown. The update that applies this change also runs play logic, which
            // takes it to 31 before the first paint.
            transitionTimer = 32;
            break;
        // Stage clear: enemy images go, both text lines start off screen at top and bottom, and
        // the success sound plays if it loaded.
        case 4:
            EnemySprite.unloadImages();
            clearPhase = 0;
            congratsX = (screenWidth / 2) << 8;
            congratsY = 0;
            statusX = (screenWidth / 2) << 8;
            statusY = screenHeight << 8;
            transitionTimer = 24;
            if(successSoundId != -1) {
                audio.play(successSoundId, 1);
            }
            break;
        // Game over: the game is no longer in progress, so the menu stops showing Paused.
        case 5:
            frozen = false;
            gameOverTimer = 32;
            gameOverY = 0;
            if(failSoundId != -1) {
                audio.play(failSoundId, 1);
            }
        }
        screenId = aScreen;
        menu.setMode(screenId);
        screenStartTime = System.currentTimeMillis();
    }

    /**
     * New game state: three lives, score 0, no pods, no shield, no slow motion and empty shot,
     * hazard, explosion and spawner pools.
     */
    private void resetGame() {
        queuedShots = 0;
        score = 0;
        lives = 3;
        player.resetState();
        continuing = false;
        player.setPodLevel(0);
        slowMotionTimer = 0;
        if(player.isShielded()) {
            player.toggleShield();
        }
        int temp;
        for(temp = 0; temp < playerShots.length; ++temp) {
            if(playerShots[temp].inUse == 1) {
                playerShots[temp].release();
            }
        }
        for(temp = 0; temp < hazards.length; ++temp) {
            if(hazards[temp].inUse == 1) {
                hazards[temp].release();
            }
        }
        for(temp = 0; temp < explosions.length; ++temp) {
            if(explosions[temp].inUse == 1) {
                explosions[temp].release();
            }
        }
        for(temp = 0; temp < spawners.length; ++temp) {
            if(spawners[temp].inUse == 1) {
                spawners[temp].dispose();
            }
        }
        for(temp = 0; temp < 6; ++temp) {
            popupTimers[temp] = 0;
        }
        queuedShots = 0;
        pendingBonus = 0;
    }

    /**
     * Disposes everything and returns every audio handle to -1, so any later changeScreen loads
     * its sounds afresh.
     */
    public final void releaseResources() {
        particles.dispose();
        player.dispose();
        int temp;
        for(temp = 0; temp < playerShots.length; ++temp) {
            if(playerShots[temp].inUse == 1) {
                playerShots[temp].release();
            }
        }
        for(temp = 0; temp < hazards.length; ++temp) {
            if(hazards[temp].inUse == 1) {
                hazards[temp].release();
            }
        }
        for(temp = 0; temp < explosions.length; ++temp) {
            if(explosions[temp].inUse == 1) {
                explosions[temp].release();
            }
        }
        boss.releaseImages();
        for(temp = 0; temp < spawners.length; ++temp) {
            spawners[temp].dispose();
        }
        ImageCache.clear();
        audio.releaseAll();
        musicId = -1;
        failSoundId = -1;
        successSoundId = -1;
        laserSingleId = -1;
        laserShortId = -1;
        dingSoundId = -1;
        blipSoundId = -1;
        badSoundId = -1;
        dieSoundId = -1;
    }

    /**
     * Routes a key action by screen. Screen changes are queued with requestScreen, except Register
     * and Instructions, which change at once inside the key handler.
     */
    public final void keyPressed(int keyCode, int aAction) {
        // Action 30 is handled exactly as 29, which most screens here use to return to the menu.
        if (aAction == 30)
        {
            aAction = 29;
        }
        switch (screenId)
        {
        case 1:
            {
                // On the menu, 29 first saves a game in progress with its stage, start score and
                // lives, then posts 7 to Proteus; the key still reaches the menu below.
                if (aAction == 29)
                {
                    if (frozen)
                    {
                        saveGame(true);
                    }
                    game.post(7, 0, 0, null);
                }
                String selected = menu.handleKey(keyCode, aAction);
                // Selections are compared by reference, so they match only when handleKey returns
                // these same literals.
                if (selected == "New Game")
                {
                    resetGame();
                    loadStage(0);
                    requestScreen(2);
                } else if (selected == "Credits")
                {
                    requestScreen(7);
                } else if (selected == "Resume")
                {
                    // With no save, the in-memory game continues straight into the play countdown;
                    // with a save, loadGame has already loaded its stage, score and lives, so the
                    // intro runs first.
                    if (!hasSave)
                    {
                        continuing = true;
                        requestScreen(3);
                    } else
                    {
                        requestScreen(2);
                    }
                } else if (selected == "High Scores")
                {
                    requestScreen(6);
                } else if (selected == "Register")
                {
                    game.onStart();
                    if (game.isReady())
                    {
                        changeScreen(1);
                    }
                } else if (selected == "Instructions")
                {
                    changeScreen(8);
                }
                break;
            }
        case 3:
            {
                // Fire during play plays the laser sound and adds one burst shot, up to 2. In
                // single-step mode it also allows one frame to run.
                if (aAction == Canvas.FIRE)
                {
                    audio.play(laserShortId, 1);
                    if (queuedShots < 2)
                    {
                        queuedShots++;
                    }
                    if (paused)
                    {
                        resumeRequested = true;
                    }
                }
                if (aAction == 29)
                {
                    // Leaving play keeps frozen true, so the menu shows Paused and Resume returns
                    // to this game.
                    changeScreen(1);
                }
                break;
            }
        case 5:
            {
                // Every key on game over writes a save marked false, so loadGame later reports no
                // save.
                saveGame(false);
                // Keys only leave once the 32-frame timer has run out; then 29 or fire opens the
                // high scores with name entry.
                if (gameOverTimer <= 0)
                {
                    if ((aAction == 29) || (aAction == Canvas.FIRE))
                    {
                        changeScreen(6);
                        menu.beginNameEntry();
                    }
                }
                break;
            }
        case 6:
            {
                // 29 always returns to the menu; fire does only when no name is being entered, and
                // otherwise goes to the menu's key handling like other keys.
                if (aAction == 29)
                {
                    requestScreen(1);
                } else if (((aAction == Canvas.FIRE) && menu.isNotEntering()))
                {
                    requestScreen(1);
                } else
                {
                    menu.handleKey(keyCode, aAction);
                }
                break;
            }
        case 7:
            {
                if (aAction == 29)
                {
                    requestScreen(1);
                }
                break;
            }
        case 8:
            if (aAction == 29)
            {
                requestScreen(1);
            } else
            {
                menu.handleKey(keyCode, aAction);
            }
        }
    }

    public final void keyReleased(int keyCode, int aAction) {
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    /**
     * Maps a stage index to script, name and backdrop: 0 to 4 are stages 1 to 5, 5 is Boss Stage
     * 1, 6 to 9 are stages 7 to 10, 10 is Boss Stage 2, 11 to 14 are stages 12 to 15, and any
     * other index is the final boss.
     */
    private void loadStage(int aLevel) {
        // Rewinds the script. The stage number is read by stage advance and saveGame.
        scriptPlayer.scriptPos = 0;
        scriptPlayer.scriptTime = 0;
        scriptPlayer.stage = aLevel;
        scriptPlayer.finished = false;
        switch (aLevel)
        {
        case 0:
            // Indices 0 to 3 use the first planet at (30, 30), 4 to 8 the second at (-30, -30),
            // and 9 upward the nebula at (30, -30).
            backgroundImage = ImageCache.acquire("/planet_01.png");
            backgroundX = 30;
            backgroundY = 30;
            scriptPlayer.script = stage1Layout;
            scriptPlayer.stageName = "Stage 1";
            break;

        case 1:
            backgroundImage = ImageCache.acquire("/planet_01.png");
            backgroundX = 30;
            backgroundY = 30;
            scriptPlayer.script = stage2Layout;
            scriptPlayer.stageName = "Stage 2";
            break;

        case 2:
            backgroundImage = ImageCache.acquire("/planet_01.png");
            backgroundX = 30;
            backgroundY = 30;
            scriptPlayer.script = stage3Layout;
            scriptPlayer.stageName = "Stage 3";
            break;

        case 3:
            backgroundImage = ImageCache.acquire("/planet_01.png");
            backgroundX = 30;
            backgroundY = 30;
            scriptPlayer.script = stage4Layout;
            scriptPlayer.stageName = "Stage 4";
            break;

        case 4:
            backgroundImage = ImageCache.acquire("/planet_02.png");
            backgroundX = -30;
            backgroundY = -30;
            scriptPlayer.script = stage5Layout;
            scriptPlayer.stageName = "Stage 5";
            break;

        case 5:
            backgroundImage = ImageCache.acquire("/planet_02.png");
            backgroundX = -30;
            backgroundY = -30;
            scriptPlayer.script = boss1Layout;
            scriptPlayer.stageName = "Boss Stage 1";
            break;

        case 6:
            backgroundImage = ImageCache.acquire("/planet_02.png");
            backgroundX = -30;
            backgroundY = -30;
            scriptPlayer.script = stage7Layout;
            scriptPlayer.stageName = "Stage 7";
            break;

        case 7:
            backgroundImage = ImageCache.acquire("/planet_02.png");
            backgroundX = -30;
            backgroundY = -30;
            scriptPlayer.script = stage8Layout;
            scriptPlayer.stageName = "Stage 8";
            break;

        case 8:
            backgroundImage = ImageCache.acquire("/planet_02.png");
            backgroundX = -30;
            backgroundY = -30;
            scriptPlayer.script = stage9Layout;
            scriptPlayer.stageName = "Stage 9";
            break;

        case 9:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = stage10Layout;
            scriptPlayer.stageName = "Stage 10";
            break;

        case 10:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = boss2Layout;
            scriptPlayer.stageName = "Boss Stage 2";
            break;

        case 11:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = stage12Layout;
            scriptPlayer.stageName = "Stage 12";
            break;

        case 12:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = stage13Layout;
            scriptPlayer.stageName = "Stage 13";
            break;

        case 13:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = stage14Layout;
            scriptPlayer.stageName = "Stage 14";
            break;

        case 14:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = stage15Layout;
            scriptPlayer.stageName = "Stage 15";
            break;

        // Reached by stage clear after index 14, and again after each final boss clear, since
        // stage + 1 stays above 14.
        default:
            backgroundImage = ImageCache.acquire("/nebula.png");
            backgroundX = 30;
            backgroundY = -30;
            scriptPlayer.script = finalBossLayout;
            scriptPlayer.stageName = "Final Boss";
        }
    }

    /**
     * One frame: applies any queued screen first, so a change requested last frame takes effect
     * before this frame's logic, then runs the timers and the current screen's step.
     */
    public final void update() {
        if(pendingScreen != -1) {
            changeScreen(pendingScreen);
            pendingScreen = -1;
        }
        if(flashTimer > 0) {
            --flashTimer;
        }

        if(stageBannerTimer > 0) {
            --stageBannerTimer;
        }

        switch(screenId) {
        // The startup screen is timed by wall-clock milliseconds, not by frames.
        case 0:
            particles.update();
            if(System.currentTimeMillis() - screenStartTime > 2000L) {
                requestScreen(1);
            }
            break;
        case 1:
            particles.update();
            menu.update();

            // Demo: while no game is in progress, the menu background plays stage scripts with
            // enemies, hazards and boss but no player. When a stage's 384 frames run out,
            // everything is cleared and the next demo stage loads.
            if(!isPaused()) {
                if(spawnTimer > 0) {
                    --spawnTimer;
                    scriptPlayer.tick();
                    EnemySprite.tickWave();
                    updateSpawners();
                    if(boss.inUse == 1) {
                        boss.update();
                    }

                    for(int i = 0; i < 16; ++i) {
                        if(hazards[i].inUse == 1) {
                            hazards[i].update();
                        }
                    }
                }

                if(spawnTimer <= 0) {
                    EnemySprite.unloadImages();
                    if(boss.inUse == 1) {
                        boss.releaseImages();
                    }

                    int i;
                    for(i = 0; i < 16; ++i) {
                        spawners[i].dispose();
                    }

                    for(i = 0; i < 16; ++i) {
                        if(hazards[i].inUse == 1) {
                            hazards[i].release();
                        }
                    }

                    // The demo only cycles indices 0 to 9, so stages from index 10 on never show
                    // behind the menu.
                    ++stageIndex;
                    if(stageIndex >= 10) {
                        stageIndex = 0;
                    }

                    spawnTimer = 384;
                    loadStage(stageIndex);
                }
            }
            break;
        // Intro: the flash phase timer and the text countdown run side by side. Text step 0 lasts
        // 24 frames, step 1 another 24, then play begins.
        case 2:
            particles.update();
            if(introTimer > 0) {
                --introTimer;
                if(introPhase == 2 && introTimer == 14) {
                    flashTimer = 18;
                }

                if(introTimer <= 0) {
                    introTimer = 15;
                    ++introPhase;
                    if(introPhase > 2) {
                        introTimer = 0;
                        introPhase = 0;
                        particles.setMode(0);
                    } else {
                        particles.setMode(introPhase);
                    }
                }
            }

            if(transitionTimer > 0) {
                --transitionTimer;
                if(transitionTimer <= 0) {
                    switch(introStep) {
                    case 0:
                        transitionTimer = 24;
                        introStep = 1;
                        break;
                    case 1:
                        requestScreen(3);
                    }
                }
            }
            break;
        // Play: the stage end check reads the state left by the last frame, timers tick, and then
        // one of three branches runs: countdown, respawn or full play.
        case 3:
            // single-step mode: only advance when a step was requested
            if(paused) {
                if(!resumeRequested) {
                    break;
                }

                resumeRequested = false;
            }

            // The stage is over when the script has finished, no boss is active and every spawner
            // slot is free.
            if(scriptPlayer.finished) {
                if(boss.inUse == 0) {
                    boolean cleared = true;

                    for(int i = 0; i < 16; ++i) {
                        if(spawners[i].inUse == 1) {
                            cleared = false;
                            break;
                        }
                    }

                    if(cleared) {
                        requestScreen(4);
                    }
                }
            }

            if(fireCooldown > 0) {
                --fireCooldown;
            }

            int i;
            // Countdown branch: only the player moves; enemies, shots and hazards stand still.
            // continuing skips input so a resumed game does not fire from a held key.
            if(transitionTimer > 0) {
                --transitionTimer;
                if(!continuing) {
                    handleInput();
                }

                player.update();
                if(transitionTimer <= 0) {
                    continuing = false;
                }

            } else {
                // Respawn branch: shots, hazards, explosions and popups move on, but the script,
                // spawners and boss wait.
                if(respawnTimer > 0) {
                    --respawnTimer;
                    particles.update();
                    updateExplosions();
                    tickPopups();
                    player.update();

                    for(i = 0; i < playerShots.length; ++i) {
                        if(playerShots[i].inUse == 1) {
                            playerShots[i].update();
                        }
                    }

                    for(i = 0; i < 16; ++i) {
                        if(hazards[i].inUse == 1) {
                            hazards[i].update();
                        }
                    }

                    if(respawnTimer <= 0) {
                        // With no lives left game over is queued and the rest of this update is
                        // skipped.
                        if(lives <= 0) {
                            requestScreen(5);
                            break;
                        }

                        // After a respawn a new countdown starts, as at stage start, where the
                        // update that sets 32 also takes the first frame off.
                        transitionTimer = 31;
                    }
                } else {
                    // Full play: the script advances every frame even during slow motion, so its
                    // timing does not stretch while the world moves at half speed.
                    scriptPlayer.tick();

                    for(i = 0; i < 4; ++i) {
                        if(hitTimers[i] > 0) {
                            // 128 per frame wraps at 2048, so a marker turns once in exactly its
                            // 16 frames.
                            hitAngles[i] += 128;
                            --hitTimers[i];
                            if(hitAngles[i] >= 2048) {
                                hitAngles[i] = 0;
                            }
                        }
                    }

                    // slowMotionTimer is started by power-up type 3.
                    if(slowMotionTimer <= 0) {
                        particles.update();

                        for(i = 0; i < 4; ++i) {
                            if(powerUps[i].inUse == 1) {
                                powerUps[i].update();
                            }
                        }

                        for(i = 0; i < 16; ++i) {
                            if(hazards[i].inUse == 1) {
                                hazards[i].update();
                            }
                        }

                        EnemySprite.tickWave();
                        updateSpawners();
                        if(boss.inUse == 1) {
                            boss.update();
                        }
                    } else {
                        // slow motion: the world only moves on every other frame
                        --slowMotionTimer;
                        if(slowMotionTimer == 0) {
                            player.setActive(false);
                        }

                        if((slowMotionTimer & 1) != 0) {
                            for(i = 0; i < 4; ++i) {
                                if(powerUps[i].inUse == 1) {
                                    powerUps[i].update();
                                }
                            }

                            particles.update();

                            for(i = 0; i < 16; ++i) {
                                if(hazards[i].inUse == 1) {
                                    hazards[i].update();
                                }
                            }

                            EnemySprite.tickWave();
                            updateSpawners();
                            if(boss.inUse == 1) {
                                boss.update();
                            }
                        }
                    }

                    // Input, player and shots run at full speed whether or not slow motion is on.
                    handleInput();
                    player.update();

                    for(i = 0; i < playerShots.length; ++i) {
                        if(playerShots[i].inUse == 1) {
                            playerShots[i].update();
                        }
                    }

                    updateExplosions();
                    tickPopups();
                    // Collision order: shots against spawners, pickups, hazards, spawners ramming
                    // the player, then the boss. A real death in any of them frees all hazards
                    // before the later checks run.
                    checkSpawnerHits();
                    checkPowerUpPickups();
                    checkHazardHits();
                    checkSpawnerCollisions();
                    checkBossHits();
                }
            }
            break;
        // Stage clear: two 24-frame text phases, then the next stage index loads and its intro
        // starts. Stage 14 leads to index 15, the final boss.
        case 4:
            particles.update();
            if(transitionTimer > 0) {
                --transitionTimer;
                if(transitionTimer <= 0) {
                    switch(clearPhase) {
                    case 0:
                        transitionTimer = 24;
                        clearPhase = 1;
                        break;
                    case 1:
                        // The stage is loaded before the intro is queued, so changeScreen(2) loads
                        // the images the new script needs.
                        loadStage(scriptPlayer.stage + 1);
                        requestScreen(2);
                    }
                }
            }
            break;
        case 5:
            particles.update();
            if(gameOverTimer > 0) {
                --gameOverTimer;
            }
            break;
        case 6:
            particles.update();
            menu.update();
            break;
        case 7:
            particles.update();
            menu.update();
            break;
        case 8:
            particles.update();
        }

    }

    public final void onRepeat(int aKey) {
        switch(screenId) {
        case 1:
            // On the menus, a repeat with a negative value acts as UP and any other value as DOWN.
            keyPressed(0, aKey < 0?Canvas.UP:Canvas.DOWN);
            break;
        case 3:
            pendingBonus += aKey;
            break;
        case 6:
            keyPressed(0, aKey < 0?Canvas.UP:Canvas.DOWN);
            break;
        case 8:
            keyPressed(0, aKey < 0?Canvas.UP:Canvas.DOWN);
        }

    }

    /**
     * Points are multiplied by combo + 1: 50 points at combo 3 add 200. The mask clears the sign
     * bit, so a sum that overflows past Integer.MAX_VALUE stays non-negative.
     */
    public final void addScore(int aScore) {
        score += aScore * (combo + 1);
        score &= Integer.MAX_VALUE;
    }

    /**
     * Player contact with the boss costs a life and skips the shot check for that frame; otherwise
     * each shot touching the boss is removed.
     */
    private void checkBossHits() {
        if(boss.inUse == 1) {
            if(boss.collidesWith(player)) {
                spawnExplosion(player.getDistance(), player.getAngle());
                loseLife();
            } else {
                for(int i = 0; i < 16; ++i) {
                    if(playerShots[i].inUse == 1 && boss.collidesWith(playerShots[i])) {
                        playerShots[i].release();
                    }
                }
            }

        }
    }

    /**
     * Each shot is removed at the first spawner it touches and checks no further spawners.
     */
    private void checkSpawnerHits() {
        for(int i = 0; i < playerShots.length; ++i) {
            if(playerShots[i].inUse == 1) {
                for(int j = 0; j < 16; ++j) {
                    if(spawners[j].inUse == 1 && spawners[j].collidesWith(playerShots[i])) {
                        playerShots[i].release();
                        break;
                    }
                }
            }
        }

    }

    /**
     * A hazard touching the player explodes, is removed and costs a life. When that is a real
     * death, loseLife frees every hazard, so the rest of this loop finds none in use.
     */
    private void checkHazardHits() {
        for(int i = 0; i < 16; ++i) {
            if(hazards[i].inUse == 1 && player.collidesWith(hazards[i])) {
                spawnExplosion(hazards[i].getDistance(), hazards[i].getAngle());
                hazards[i].release();
                loseLife();
            }
        }

    }

    /**
     * Type 0 gives a shield unless one is up, 1 a pod level, 2 a life, and 3 slow motion for 384
     * frames. Each pickup plays the ding if it loaded and frees the slot.
     */
    private void checkPowerUpPickups() {
        for(int i = 0; i < 4; ++i) {
            if(powerUps[i].inUse == 1 && player.collidesWith(powerUps[i])) {
                if(dingSoundId != -1) {
                    audio.play(dingSoundId, 1);
                }
                switch(powerUps[i].powerType) {
                case 0:
                    if(!player.isShielded()) {
                        player.toggleShield();
                    }
                    break;
                case 1:
                    upgradePod();
                    break;
                case 2:
                    ++lives;
                    break;
                case 3:
                    slowMotionTimer = 384;
                    player.setActive(true);
                }

                powerUps[i].dispose();
            }
        }

    }

    /**
     * A ram gives one explosion at the spawner and three on the ring, at fixedUnit minus and plus
     * 512 and at angles shifted by 3. The loop stops at the first ram, so spawners cost at most
     * one hit per frame.
     */
    private void checkSpawnerCollisions() {
        for(int i = 0; i < 16; ++i) {
            if(spawners[i].inUse == 1 && spawners[i].collidesWith(player)) {
                spawnExplosion(spawners[i].getDistance(), spawners[i].getAngle());
                spawnExplosion(fixedUnit - 512, spawners[i].getAngle());
                spawnExplosion(fixedUnit + 512, spawners[i].getAngle() + 3);
                spawnExplosion(fixedUnit - 512, spawners[i].getAngle() - 3);
                loseLife();
                break;
            }
        }

    }

    /**
     * A hit is absorbed first by pod levels, then by the shield. With pod level 2 and a shield the
     * player survives three hits and the fourth costs a life.
     */
    private void loseLife() {
        if(player.getPodLevel() > 0) {
            if(badSoundId != -1) {
                audio.play(badSoundId, 1);
            }

            player.setPodLevel(player.getPodLevel() - 1);
        } else if(player.isShielded()) {
            if(badSoundId != -1) {
                audio.play(badSoundId, 1);
            }

            player.toggleShield();
        } else {
            if(dieSoundId != -1) {
                audio.play(dieSoundId, 1);
            }
            deaths = 0;
            --lives;
            combo = 0;
            // A real death: combo resets, a 24-frame respawn starts with a boost of the same
            // length, and all hazards are cleared.
            respawnTimer = 24;
            player.startBoost(24);

            for(int i = 0; i < 16; ++i) {
                if(hazards[i].inUse == 1) {
                    hazards[i].release();
                }
            }
        }

    }

    /**
     * Holding fire starts a two-shot burst at most every 5 frames. Each frame with shots queued
     * and no respawn fires once, so a burst leaves over two frames; when no shot slot is free
     * nothing is taken off and the shot tries again next frame.
     */
    private void handleInput() {
        if(transitionTimer <= 0) {
            if(fireCooldown <= 0 && (game.getKeyBits() & GameCanvas.FIRE_PRESSED) != 0) {
                queuedShots = 2;
                fireCooldown = 5;
            }

            if(queuedShots > 0 && respawnTimer <= 0) {
                audio.play(laserShortId, 1);
                firePlayerShots();
            }
        }

        // Turn acceleration is always 8.
        int turnDir = 0;
        int accel = 8;
        // Up and left turn one way, and right and down the other. When no turn key is held, the
        // method returns without calling turn.
        if((game.getKeyBits() & (GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED)) != 0) {
            turnDir = 1;
        } else if((game.getKeyBits() & (GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED)) != 0) {
            turnDir = 2;
        } else {
            return;
        }

        player.turn(turnDir, accel);
    }

    /**
     * First free hazard slot; the hazard is dropped when all 16 are busy.
     */
    public final void spawnHazard(int aType, int aDistance, int aAngle) {
        for(int temp = 0; temp < 16; ++temp) {
            if(hazards[temp].inUse == 0) {
                hazards[temp].setType(aType);
                hazards[temp].setPosition(aDistance, aAngle);
                break;
            }
        }

    }

    private void updateSpawners() {
        for(int i = 0; i < 16; ++i) {
            if(spawners[i].inUse == 1) {
                spawners[i].update();
            }
        }

    }

    private void updateExplosions() {
        for(int i = 0; i < 16; ++i) {
            if(explosions[i].inUse == 1) {
                explosions[i].update();
            }
        }

    }

    private void drawSpawners(Graphics aGraphics, int aSize, int aComplexity) {
        for(int i = 0; i < 16; ++i) {
            if(spawners[i].inUse == 1) {
                spawners[i].draw(aGraphics, aSize, aComplexity);
            }
        }

    }

    private void tickPopups() {
        // Popup timers stop at 0, which frees the slot for addPopup.
        for(int temp = 0; temp < 6; ++temp) {
            if(popupTimers[temp] > 0) {
                --popupTimers[temp];
            }
        }

    }

    /**
     * aFrames is the popup's lifetime. When all six slots are busy, the popup is dropped.
     */
    public final void addPopup(String aTitle, int aX, int aY, int aFrames) {
        for(int i = 0; i < 6; ++i) {
            if(popupTimers[i] <= 0) {
                popupTimers[i] = aFrames;
                popupCoords[i * 2] = aX;
                popupCoords[i * 2 + 1] = aY;
                popupTexts[i] = aTitle;
                break;
            }
        }

    }

    /**
     * hitCoords stores x and y in pairs: slot i uses entries 2i and 2i+1.
     */
    private void addHitMarker(int aX, int aY) {
        // Each marker lives 16 frames and starts at angle 0; when all four are busy the marker is
        // dropped.
        for(int i = 0; i < 4; ++i) {
            if(hitTimers[i] <= 0) {
                hitTimers[i] = 16;
                hitCoords[i * 2] = aX;
                hitCoords[i * 2 + 1] = aY;
                hitAngles[i] = 0;
                break;
            }
        }

    }

    /**
     * Uses the first free power-up slot. When all 4 are busy, the request is dropped.
     */
    public final void spawnPowerUp(int aType, int aDistance, int aAngle) {
        for(int i = 0; i < 4; ++i) {
            if(powerUps[i].inUse == 0) {
                powerUps[i].activate(aType);
                powerUps[i].setPosition(aDistance, aAngle);
                break;
            }
        }

    }

    /**
     * Mode 3 fires a main shot and, with pods, side shots at angle +10 and then -10 from the
     * heading. The main shot starts 2048 plus 1024 per queued shot below the player's distance:
     * with 2 queued it is 4096 below, and the next frame's shot 3072.
     */
    public final void firePlayerShots() {
        ProjectileSprite shot = null;
        if(shotMode == 0) {
            for(int t1 = 0; t1 < playerShots.length; ++t1) {
                if(playerShots[t1].inUse == 0) {
                    shot = playerShots[t1];
                    break;
                }
            }

            if(shot != null) {
                shot.setType(shotMode);
                shot.setPosition(player.getDistance() - queuedShots * 1024 - 2048, player.getAngle() + player.getHeadingFrame());
                // Only a placed shot takes one off queuedShots; with no free slot the count stays.
                --queuedShots;
                return;
            }
        } else if(shotMode == 3) {
            int t2 = 0;

            int t3;
            for(t3 = 0; t3 < playerShots.length; ++t3) {
                if(playerShots[t3].inUse == 0) {
                    playerShots[t3].setType(3);
                    playerShots[t3].setPosition(player.getDistance() - queuedShots * 1024 - 2048, player.getAngle() + player.getHeadingFrame());
                    --queuedShots;
                    break;
                }
            }

            // Side shots do not touch queuedShots, so each burst step adds them again; pod level 1
            // adds the +10 shot and level 2 or more also the -10 shot.
            if(player.getPodLevel() > 0) {
                for(t2 = 0; t2 < playerShots.length; ++t2) {
                    if(playerShots[t2].inUse == 0) {
                        playerShots[t2].setType(3);
                        playerShots[t2].setPosition(player.getDistance(), player.getAngle() + player.getHeadingFrame() + 10);
                        break;
                    }
                }

                if(player.getPodLevel() > 1) {
                    for(t3 = 0; t3 < playerShots.length; ++t3) {
                        if(playerShots[t3].inUse == 0) {
                            playerShots[t3].setType(3);
                            playerShots[t3].setPosition(player.getDistance(), player.getAngle() + player.getHeadingFrame() - 10);
                            return;
                        }
                    }
                }
            }
        }

    }

    public final void onEnemyExit(SpriteSpawner enemy) {
        comboReset = false;
    }

    /**
     * A defeated boss frees its images and goes straight to stage clear without waiting for the
     * script end check.
     */
    public final void onBossDefeated(BossEnemy enemy) {
        enemy.releaseImages();
        requestScreen(4);
    }

    /**
     * A done flag of 0 is a credited kill: other groups with done flag 1 stop notifying, the
     * points show as a popup and a hit marker, and the chain grows. A flagged enemy that still
     * notifies breaks the combo instead. Either way the enemy is disposed.
     */
    public final void onEnemyKilled(SpriteSpawner enemy) {
        int[] coords;
        if(enemy.getDoneFlag() == 0) {
            comboReset = true;

            for(int i = 0; i < spawners.length; ++i) {
                if(spawners[i] != enemy && spawners[i].inUse == 1 && spawners[i].getDoneFlag() == 1) {
                    spawners[i].setNotify(false);
                }
            }

            coords = enemy.cartPos;
            addPopup(enemy.getPointsLabel(), coords[0], coords[1], 16);
            // Scored before combo grows, so the multiplier is the chain before this kill: the
            // first kill of a chain counts once.
            addScore(enemy.getPoints());
            addHitMarker(coords[0], coords[1]);
            if(blipSoundId != -1) {
                audio.play(blipSoundId, 1);
            }

            ++waveChains;
            // Combo stops at 9. Reaching 2 drops power-up type 0, 4 and 6 type 1, 8 type 3 and 9
            // type 2, each at the killed enemy's position.
            if(combo < 9) {
                ++combo;

                switch(combo) {
                case 2:
                    spawnPowerUp(0, enemy.getDistance(), enemy.getAngle());
                    break;
                case 4:
                    spawnPowerUp(1, enemy.getDistance(), enemy.getAngle());
                    break;
                case 6:
                    spawnPowerUp(1, enemy.getDistance(), enemy.getAngle());
                    break;
                case 8:
                    spawnPowerUp(3, enemy.getDistance(), enemy.getAngle());
                    break;
                case 9:
                    spawnPowerUp(2, enemy.getDistance(), enemy.getAngle());
                }
            }
        } else if(enemy.isNotify()) {
            combo = 0;
            if(badSoundId != -1) {
                audio.play(badSoundId, 1);
            }
        }

        enemy.dispose();
    }

    /**
     * Type 1 explosion in the first free slot; dropped when all 16 are busy.
     */
    public final void spawnExplosion(int aDistance, int aAngle) {
        for(int i = 0; i < explosions.length; ++i) {
            if(explosions[i].inUse == 0) {
                explosions[i].setType(1);
                explosions[i].setPosition(aDistance, aAngle);
                break;
            }
        }

    }

    /**
     * Same as spawnExplosion but with type 6.
     */
    public final void spawnSmallExplosion(int aDistance, int aAngle) {
        for(int i = 0; i < explosions.length; ++i) {
            if(explosions[i].inUse == 0) {
                explosions[i].setType(6);
                explosions[i].setPosition(aDistance, aAngle);
                break;
            }
        }

    }

    /**
     * Popups move from their spawn point, offset by the view centre, toward x at half the screen
     * width and y at one font height. progress rises from 0 to 256 as the 16-frame timer runs out:
     * a timer of 12 gives 64.
     */
    private void drawPopups(Graphics aGraphics, int aX, int aY) {
        for(int i = 0; i < 6; ++i) {
            if(popupTimers[i] > 0) {
                int progress = 256 - popupTimers[i] * 256 / 16;
                int x = FixedMath.lerp(popupCoords[i * 2] + aX, getScreenWidth() / 2, progress);
                int y = FixedMath.lerp(popupCoords[i * 2 + 1] + aY, BitmapFont.getFontHeight(font), progress);
                BitmapFont.drawString(aGraphics, font, popupTexts[i], x, y, (Graphics.HCENTER | Graphics.TOP));
            }
        }

    }

    /**
     * Score top centre, ship icon and lives bottom left, stage name top right one font height
     * down.
     */
    private void drawHud(Graphics aGraphics) {
        textBuilder.setLength(0);
        textBuilder.append(score);
        int length = textBuilder.length();
        if(length >= textBuffer.length) {
            length = textBuffer.length - 1;
        }
        textBuilder.getChars(0, length, textBuffer, 0);
        BitmapFont.drawChars(aGraphics, font, textBuffer, 0, length, getScreenWidth() / 2, 2, (Graphics.HCENTER | Graphics.TOP));
        aGraphics.drawImage(shipIcon, 1, getScreenHeight() - shipIcon.getHeight(), (Graphics.TOP | Graphics.LEFT));
        textBuffer[0] = 'x';
        // Lives always show as two digits: 3 draws x03.
        textBuffer[1] = (char) ('0' + lives / 10);
        textBuffer[2] = (char) ('0' + lives % 10);
        BitmapFont.drawChars(aGraphics, font, textBuffer, 0, 3, 1 + shipIcon.getWidth() + 1, getScreenHeight() - 2, (Graphics.BOTTOM | Graphics.LEFT));
        BitmapFont.drawString(aGraphics, font, scriptPlayer.stageName, screenWidth, 1 + BitmapFont.getFontHeight(font), (Graphics.TOP | Graphics.RIGHT));
    }

    /**
     * progress climbs from 0 to 256 as the 24-frame transitionTimer runs down; 12 frames left
     * gives 128. Step 0 drops the name toward mid-screen, step 1 slides it left past the edge by
     * its own width.
     */
    private void drawIntro(Graphics aGraphics) {
        int progress = 256 - transitionTimer * 256 / 24;
        switch(introStep) {
        case 0:
            introY = FixedMath.lerp(introY, (getScreenHeight() / 2) << 8, progress);
            BitmapFont.drawString(aGraphics, smallFont, scriptPlayer.stageName, getScreenWidth() / 2, introY >> 8, (Graphics.HCENTER | Graphics.TOP));
            break;
        case 1:
            introX = FixedMath.lerp(introX, -(BitmapFont.getStringWidth(smallFont, scriptPlayer.stageName) << 8), progress);
            BitmapFont.drawString(aGraphics, smallFont, scriptPlayer.stageName, introX >> 8, introY >> 8, (Graphics.HCENTER | Graphics.TOP));
            break;
        }
    }

    /**
     * Phase 0 brings the two lines together at mid-screen from top and bottom; phase 1 sends them
     * out left and right past the edges and shows the wave chain count and its rank.
     */
    private void drawStageClear(Graphics aGraphics) {
        int progress = 256 - transitionTimer * 256 / 24;
        switch(clearPhase) {
        case 0:
            congratsY = FixedMath.lerp(congratsY, (getScreenHeight() / 2) << 8, progress);
            statusY = FixedMath.lerp(statusY, (getScreenHeight() / 2) << 8, progress);
            BitmapFont.drawString(aGraphics, smallFont, "Congratulations!", getScreenWidth() / 2, congratsY >> 8, (Graphics.HCENTER | Graphics.BOTTOM));
            BitmapFont.drawString(aGraphics, smallFont, "Stage Complete", getScreenWidth() / 2, statusY >> 8, (Graphics.HCENTER | Graphics.TOP));
            break;
        case 1:
            {
                congratsX = FixedMath.lerp(congratsX, -(BitmapFont.getStringWidth(smallFont, "Congratulations!") << 8), progress);
                statusX = FixedMath.lerp(statusX, (getScreenWidth() + BitmapFont.getStringWidth(smallFont, "Stage Complete")) << 8, progress);
                BitmapFont.drawString(aGraphics, smallFont, "Congratulations!", congratsX >> 8, congratsY >> 8, (Graphics.HCENTER | Graphics.BOTTOM));
                BitmapFont.drawString(aGraphics, smallFont, "Stage Complete", statusX >> 8, statusY >> 8, (Graphics.HCENTER | Graphics.TOP));
                BitmapFont.drawString(aGraphics, font, new StringBuffer().append("Wave Chains: ").append(waveChains).toString(), getScreenWidth() / 2,
                        (statusY >> 8) + BitmapFont.getFontHeight(smallFont), (Graphics.HCENTER | Graphics.TOP));
                menu.drawRank(aGraphics, getScreenWidth() / 2 - 15, (statusY >> 8) + BitmapFont.getFontHeight(smallFont) * 4 + 10, waveChains);
                // Wave chain counts beyond the last rank name use that last name.
                int rank = waveChains;
                if(rank >= MenuScreen.rankNames.length) {
                    rank = MenuScreen.rankNames.length - 1;
                }
                BitmapFont.drawString(aGraphics, font, MenuScreen.rankNames[rank], getScreenWidth() / 2,
                        (statusY >> 8) + BitmapFont.getFontHeight(smallFont) * 4 + 20, (Graphics.HCENTER | Graphics.TOP));
                break;
            }
        }
    }

    private void drawBackground(Graphics aGraphics, int aX, int aY) {
        aGraphics.drawImage(backgroundImage, backgroundX + aX, backgroundY + aY, (Graphics.TOP | Graphics.LEFT));
    }

    private void drawOverlay(Graphics aGraphics, int aX, int aY) {
    }

    /**
     * Clears to the flash grey, then draws the current screen back to front, and the FPS text
     * last.
     */
    public final void paint(Graphics aGraphics) {
        int centerX = getScreenWidth() / 2;
        int centerY = screenHeight / 2;
        // During play, when twice screenUnit exceeds either canvas side, the view centre shifts by
        // the vector FixedMath.rotate gives for half the player's distance at the player's angle
        // plus 180. Since screenUnit is the shorter side less 42, this holds for any shorter side
        // above 84; 240 by 320 gives 396 > 240.
        if(this.screenId == 3 && (screenUnit * 2 > getScreenWidth() || screenUnit * 2 > getScreenHeight())) {
            int dist = player.getDistance();
            int angle = player.getAngle();
            FixedMath.rotate(dist / 2, angle + 180, offset);
            centerX += offset[0];
            centerY += offset[1];
        }
        int shade;

        // Background brightness falls from 255 to 0 as the 18-frame flash runs out.
        shade = (flashTimer * 255) / 18;
        // Grey with equal red, green and blue bytes.
        aGraphics.setColor((shade << 16) | (shade << 8) | shade);
        aGraphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());

        int temp1;
        switch(screenId) {
        case 0:
            menu.render(aGraphics);
            break;
        // Menu: the demo stage is drawn behind the menu, and a game in progress adds the Paused
        // text.
        case 1:
            particles.render(aGraphics, centerX, centerY);
            drawSpawners(aGraphics, centerX, centerY);

            for(temp1 = 0; temp1 < 16; ++temp1) {
                if(hazards[temp1].inUse == 1) {
                    hazards[temp1].draw(aGraphics, centerX, centerY);
                }
            }

            if(boss.inUse == 1) {
                boss.paint(aGraphics, centerX, centerY);
            }

            menu.render(aGraphics);
            if(isPaused()){
                BitmapFont.drawString(aGraphics, font, "Paused!", getScreenWidth()/2, getScreenHeight()/2, (Graphics.HCENTER | Graphics.TOP));
                BitmapFont.drawString(aGraphics, font, "Resume to continue", getScreenWidth()/2, getScreenHeight()/2 + BitmapFont.getFontHeight(font) + 1, (Graphics.HCENTER | Graphics.TOP));
            }

            break;
        case 2:
            particles.render(aGraphics, centerX, centerY);
            if(transitionTimer > 0) {
                drawIntro(aGraphics);
            }
            break;
        case 3:
            {
                // Draw order puts shots under the player, hazards, boss and explosions over it,
                // and popups and HUD on top.
                particles.render(aGraphics, centerX, centerY);
                drawBackground(aGraphics, centerX, centerY);
                drawSpawners(aGraphics, centerX, centerY);

                for(int i = 0; i < playerShots.length; ++i) {
                    if(playerShots[i].inUse == 1) {
                        playerShots[i].draw(aGraphics, centerX, centerY);
                    }
                }
                player.paint(aGraphics, centerX, centerY);

                for(int i = 0; i < 16; ++i) {
                    if(hazards[i].inUse == 1) {
                        hazards[i].draw(aGraphics, centerX, centerY);
                    }
                }

                if(boss.inUse == 1) {
                    boss.paint(aGraphics, centerX, centerY);
                }

                for(int i = 0; i < 16; ++i) {
                    if(explosions[i].inUse == 1) {
                        explosions[i].draw(aGraphics, centerX, centerY);
                    }
                }

                for(int i = 0; i < 4; ++i) {
                    if(powerUps[i].inUse == 1) {
                        powerUps[i].render(aGraphics, centerX, centerY);
                    }
                }

                drawPopups(aGraphics, centerX, centerY);
                drawHud(aGraphics);

                if(transitionTimer > 0) {
                    // Shows 3, 2, 1: values 22 to 31 give 3, 11 to 21 give 2, and 1 to 10 give 1.
                    int count = (transitionTimer * 3) / 32 + 1;

                    textBuilder.setLength(0);
                    textBuilder.append(count).append("...");
                    textBuilder.getChars(0, textBuilder.length(), textBuffer, 0);
                    BitmapFont.drawChars(aGraphics, font, textBuffer, 0, textBuilder.length(), getScreenWidth()/2, getScreenHeight()/2, (Graphics.HCENTER | Graphics.TOP));
                }

                drawOverlay(aGraphics, centerX, centerY);
                break;
            }
        case 4:
            particles.render(aGraphics, centerX, centerY);
            drawBackground(aGraphics, centerX, centerY);
            drawStageClear(aGraphics);
            break;
        case 5:
            {
                particles.render(aGraphics, centerX, centerY);
                drawBackground(aGraphics, centerX, centerY);
                // progress reaches 256 only when gameOverTimer is 0, which is also when keys start
                // to work, so the score text appears then.
                int progress = 256 - (gameOverTimer * 256) / 32;
                gameOverY = FixedMath.lerp(gameOverY, (getScreenHeight()/2) << 8, progress);
                BitmapFont.drawString(aGraphics, smallFont, "Game Over", getScreenWidth()/2, gameOverY >> 8, (Graphics.HCENTER | Graphics.TOP));
                if(progress == 256)
                {
                    BitmapFont.drawString(aGraphics, font, "Your score: ", getScreenWidth()/2, (gameOverY >> 8) + BitmapFont.getFontHeight(smallFont) + 1, (Graphics.HCENTER | Graphics.TOP));
                    BitmapFont.drawString(aGraphics, font, Integer.toString(score), getScreenWidth()/2, (gameOverY >> 8) + BitmapFont.getFontHeight(smallFont) + 1 + BitmapFont.getFontHeight(font) + 1, (Graphics.HCENTER | Graphics.TOP));
                }
                break;
            }
        case 6:
            particles.render(aGraphics, centerX, centerY);
            drawBackground(aGraphics, centerX, centerY);
            menu.render(aGraphics);
            break;
        case 7:
            particles.render(aGraphics, centerX, centerY);
            menu.render(aGraphics);
            break;
        case 8:
            particles.render(aGraphics, centerX, centerY);
            menu.render(aGraphics);
        }

        if(showFps) {
            // The FPS text is rebuilt every eighth paint rather than each frame.
            if(fpsTimer <= 0) {
                fpsText = new StringBuffer().append(game.getFps()).append("FPS").toString();
                fpsTimer = 8;
            }

            BitmapFont.drawString(aGraphics, font, fpsText, getScreenWidth(), getScreenHeight(), (Graphics.BOTTOM | Graphics.RIGHT));
            --fpsTimer;
        }
    }

    /**
     * First free spawner slot; when all 16 are busy the group is dropped and enemiesSpawned does
     * not count it.
     */
    public final void spawnEnemy(int aType, int aPattern, int aCount, int aMode, int aDelay, int aShooters, int aAngle) {
        for(int temp = 0; temp < 16; ++temp) {
            if(spawners[temp].inUse == 0) {
                spawners[temp].start(aType, aPattern, aCount, aMode, aDelay);
                spawners[temp].armRandom(aShooters);
                spawners[temp].setAngleOffset(aAngle);
                ++enemiesSpawned;
                break;
            }
        }

    }

    /**
     * Reads the newest record: a UTF header, then ten score and name pairs, so both arrays need at
     * least ten entries. Returns false when the store is missing, empty or unreadable.
     */
    public final boolean loadHighScores(int[] aHighScore, String[] aSlot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("hs", false);
            if(store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            }
            // getNextRecordID - 1 is the id of the last record added, which saveHighScores keeps
            // overwriting, so the store holds one table.
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            if(stream.readUTF().equals("1.0")) {
                for(int i = 0; i < 10; ++i) {
                    aHighScore[i] = stream.readInt();
                    aSlot[i] = stream.readUTF();
                }
            }

            stream.close();
            store.closeRecordStore();
            return true;
        } catch(Exception e) {
            try {
                store.closeRecordStore();
            } catch(Exception e1) {
            }
            return false;
        }
    }

    /**
     * Builds the whole record in memory before opening the store, so a failure while writing the
     * stream leaves the store untouched.
     */
    public final void saveHighScores(int[] aHighScore, String[] aSlot) {
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);

        try {
            stream.writeUTF("1.0");
            for(int i = 0; i < 10; ++i) {
                stream.writeInt(aHighScore[i]);
                stream.writeUTF(aSlot[i]);
            }

            stream.flush();
            stream.close();
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("hs", true);
            if(store.getNumRecords() > 0) {
                // Overwrites the last record when one exists, else adds the first.
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch(Exception e) {
            // On any failure after opening, the store is closed and deleted so that a half-written
            // table is never read back.
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch(Exception e1) {
                }
                try {
                    RecordStore.deleteRecordStore("hs");
                } catch(Exception e1) {
                }
            }
        }

    }

    /**
     * With aResult true, writes the header, true, stage index, stageStartScore and lives; with
     * false only the header and false, which loadGame reads as no save. keyPressed writes true
     * when leaving a live game from the menu and false on game over.
     */
    public final void saveGame(boolean aResult) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("save", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeUTF("1.0");
            stream.writeBoolean(aResult);
            if(aResult) {
                stream.writeInt(scriptPlayer.stage);
                stream.writeInt(stageStartScore);
                stream.writeInt(lives);
            }

            stream.flush();
            byte[] data = bytes.toByteArray();
            if(store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch(Exception e) {
            // Any failure closes and deletes the save store. loadGame then finds no store and
            // reports no save.
            try {
                store.closeRecordStore();
            } catch(Exception e1) {
            }
            try {
                RecordStore.deleteRecordStore("save");
            } catch(Exception e1) {
            }
        }

    }

    /**
     * Expects exactly the layout saveGame writes. On success score and lives are replaced and the
     * stage is loaded, ready for Resume to run its intro; the constructor stores the result in
     * hasSave.
     */
    public final boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("save", false);
            if(store.getNumRecords() > 0) {
                byte[] record = store.getRecord(store.getNextRecordID() - 1);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                if(stream.readUTF().equals("1.0")) {
                    boolean saved = stream.readBoolean();
                    if(saved) {
                        // Reads stage, score and lives before the stage is restored. A stream that
                        // ends early throws and is reported as no save.
                        int stage = stream.readInt();
                        score = stream.readInt();
                        lives = stream.readInt();
                        loadStage(stage);
                        stream.close();
                        store.closeRecordStore();
                        return true;
                    } else {
                        store.closeRecordStore();
                        return false;
                    }
                } else {
                    store.closeRecordStore();
                    return false;
                }
            } else {
                store.closeRecordStore();
                return false;
            }
        } catch(Exception e) {
            try {
                store.closeRecordStore();
            } catch(Exception e1) {
            }
            return false;
        }
    }

	/**
	 * Returns the stage 1 script array itself, not a copy.
	 */
	static final short[] getIntroLayout() {
		return stage1Layout;
	}
	static final byte[] getCommandLengths() {
		return commandLengths;
	}
	/**
	 * Static access to a screen's private boss.
	 */
	static final BossEnemy getBoss(GameScreen s) {
		return s.boss;
	}
	static {
		// Read only through getCommandLengths.
		commandLengths = new byte[] { 8, 1, 1, 2, 1, 3, 2 };
		// Layout arrays are passed whole to the script player by loadStage and are not parsed in
		// this class.
		stage1Layout = new short[] { 0, 0, 0, 1, 8, 1, 4, 0, 0, 0, 0, 0, 0, 8, 1, 3, 0, 0, 16, 0, 1, 1, 8, 1, 4, 0,
            45, 16, 0, 1, 0, 8, 1, 3, 0, 45, 32, 0, 0, 1, 8, 1, 4, 0, 225, 32, 0, 1, 0, 8, 1, 3, 0, 225, 38, 0, 3, 6, 3,
            0, 4, 3, 0, 48, 0, 1, 1, 8, 1, 4, 0, 90, 48, 0, 0, 0, 8, 1, 3, 0, 90, 64, 0, 0, 1, 8, 1, 4, 0, 270, 64, 0,
            1, 0, 8, 1, 3, 0, 270, 80, 0, 1, 1, 8, 1, 4, 4, 180, 80, 0, 0, 0, 8, 1, 3, 4, 180, 81, 4 };
		stage2Layout = new short[] { 0, 0, 0, 1, 8, 1, 3, 4, 0, 0, 0, 0, 0, 8, 1, 4, 4, 0, 10, 0, 3, 6, 3, 0, 4, 3, 0,
            16, 0, 1, 1, 8, 1, 4, 4, 180, 16, 0, 1, 0, 8, 1, 3, 4, 180, 32, 0, 2, 1, 8, 1, 3, 4, 270, 32, 0, 2, 0, 8, 1,
            4, 4, 270, 38, 0, 3, 6, 3, 0, 4, 3, 270, 48, 0, 1, 1, 8, 1, 4, 4, 90, 48, 0, 2, 0, 8, 1, 3, 4, 90, 64, 0, 0,
            1, 8, 1, 3, 8, 45, 64, 0, 2, 0, 8, 1, 4, 4, 45, 80, 0, 1, 1, 8, 1, 4, 8, 225, 80, 0, 0, 0, 8, 1, 3, 4, 225,
            81, 4 };
		stage3Layout = new short[] { 0, 0, 0, 2, 8, 1, 4, 4, 0, 0, 0, 0, 3, 8, 0, 4, 4, 0, 16, 0, 1, 2, 8, 0, 4, 4,
            90, 16, 0, 1, 3, 8, 1, 4, 4, 90, 18, 0, 10, 0, 16, 0, 32, 0, 0, 32, 0, 2, 2, 8, 1, 4, 4, 180, 32, 0, 2, 3,
            8, 0, 4, 4, 270, 38, 0, 3, 6, 3, 0, 4, 3, 0, 48, 0, 1, 2, 8, 1, 4, 4, 180, 48, 0, 2, 3, 8, 1, 4, 4, 180, 64,
            0, 0, 2, 8, 0, 4, 4, 45, 64, 0, 2, 3, 8, 0, 4, 4, 45, 80, 0, 3, 6, 3, 0, 4, 3, 0, 81, 4 };
		stage4Layout = new short[] { 0, 0, 0, 4, 8, 1, 4, 4, 0, 0, 0, 1, 5, 8, 0, 4, 4, 45, 4, 0, 10, 0, 16, 0, 32, 0,
            0, 16, 0, 1, 5, 8, 1, 4, 4, 45, 16, 0, 0, 4, 8, 0, 4, 4, 0, 32, 0, 2, 0, 8, 1, 3, 4, 180, 32, 0, 2, 1, 8, 1,
            4, 4, 180, 38, 0, 3, 6, 3, 0, 4, 3, 0, 39, 0, 10, 0, 16, 0, 32, 0, 0, 48, 0, 1, 4, 8, 1, 4, 4, 90, 48, 0, 2,
            2, 8, 0, 4, 4, 90, 64, 0, 0, 4, 8, 0, 4, 4, 45, 64, 0, 2, 3, 8, 1, 3, 4, 45, 80, 0, 3, 6, 3, 0, 4, 3, 180,
            86, 0, 0, 0, 8, 1, 4, 4, 0, 86, 0, 1, 1, 8, 1, 3, 4, 0, 87, 4 };
		stage5Layout = new short[] { 0, 0, 0, 4, 10, 1, 8, 8, 0, 0, 0, 0, 5, 10, 1, 8, 8, 0, 16, 0, 1, 5, 10, 1, 8, 8,
            45, 16, 0, 1, 5, 10, 1, 8, 8, 315, 17, 0, 10, 0, 16, 0, 32, 0, 0, 32, 0, 2, 2, 10, 0, 8, 0, 270, 32, 0, 2,
            3, 10, 0, 8, 0, 90, 38, 0, 3, 6, 6, 0, 4, 3, 0, 38, 0, 3, 6, 6, 0, 4, 3, 180, 48, 0, 1, 4, 10, 1, 8, 8, 90,
            48, 0, 2, 2, 10, 1, 8, 8, 90, 50, 0, 10, 0, 16, 0, 32, 0, 0, 64, 0, 7, 0, 8, 1, 4, 4, 0, 64, 0, 7, 1, 8, 1,
            3, 4, 0, 80, 0, 0, 4, 10, 1, 8, 8, 45, 80, 0, 2, 3, 10, 0, 8, 0, 45, 81, 4 };
		stage7Layout = new short[] { 0, 0, 7, 2, 12, 1, 1, 6, 0, 0, 0, 7, 3, 12, 1, 1, 6, 0, 4, 0, 10, 0, 16, 0, 16,
            0, 0, 16, 0, 5, 2, 12, 1, 1, 12, 45, 16, 0, 5, 3, 12, 1, 2, 12, 45, 32, 0, 2, 2, 9, 1, 12, 6, 270, 32, 0, 2,
            3, 9, 1, 12, 6, 270, 33, 0, 10, 0, 16, 0, 16, 0, 0, 38, 0, 3, 6, 6, 0, 4, 3, 0, 38, 0, 3, 6, 6, 0, 4, 3,
            180, 48, 0, 7, 4, 9, 1, 4, 4, 90, 48, 0, 8, 2, 9, 1, 4, 4, 90, 49, 0, 10, 0, 16, 0, 16, 0, 0, 64, 0, 7, 0,
            8, 1, 4, 4, 0, 64, 0, 7, 1, 8, 1, 3, 4, 0, 80, 0, 5, 4, 8, 1, 4, 4, 45, 80, 0, 5, 3, 8, 1, 4, 4, 45, 81, 4 };
		stage8Layout = new short[] { 0, 0, 9, 4, 14, 1, 8, 8, 90, 0, 0, 9, 5, 14, 1, 8, 8, 270, 10, 0, 10, 0, 16, 0,
            12, 0, 0, 16, 0, 1, 5, 12, 1, 8, 8, 45, 16, 0, 1, 5, 12, 1, 8, 8, 315, 32, 0, 2, 2, 8, 1, 8, 8, 270, 32, 0,
            2, 3, 8, 1, 8, 8, 270, 38, 0, 3, 6, 6, 0, 4, 6, 0, 38, 0, 3, 6, 6, 0, 4, 6, 180, 47, 0, 10, 0, 16, 0, 12, 0,
            0, 48, 0, 9, 0, 10, 1, 4, 8, 90, 48, 0, 9, 1, 10, 1, 5, 8, 90, 64, 0, 7, 4, 8, 1, 8, 8, 45, 64, 0, 7, 3, 8,
            1, 8, 8, 45, 65, 0, 10, 0, 16, 0, 12, 0, 0, 79, 0, 5, 3, 4, 0, 4, 3, 0, 80, 0, 9, 2, 14, 1, 8, 8, 180, 80,
            0, 9, 3, 14, 1, 8, 8, 180, 81, 4 };
		stage9Layout = new short[] { 0, 0, 11, 0, 14, 1, 8, 8, 0, 0, 0, 11, 1, 14, 1, 7, 8, 0, 49, 0, 10, 0, 16, 0,
            12, 0, 0, 16, 0, 5, 5, 2, 1, 16, 2, 45, 16, 0, 5, 5, 2, 1, 16, 2, 225, 32, 0, 11, 2, 10, 1, 8, 7, 270, 32,
            0, 11, 3, 10, 1, 8, 7, 270, 38, 0, 3, 6, 6, 0, 4, 6, 270, 38, 0, 3, 6, 6, 0, 4, 6, 90, 48, 0, 5, 0, 5, 1, 4,
            5, 90, 48, 0, 5, 1, 5, 1, 5, 5, 90, 49, 0, 10, 0, 16, 0, 12, 0, 0, 64, 0, 8, 4, 10, 1, 8, 8, 315, 64, 0, 8,
            2, 10, 1, 8, 8, 315, 80, 0, 7, 4, 12, 1, 8, 8, 45, 80, 0, 7, 3, 12, 1, 8, 8, 45, 65, 0, 10, 0, 16, 0, 12, 0,
            0, 94, 0, 5, 3, 4, 0, 4, 3, 0, 95, 0, 5, 2, 4, 0, 4, 2, 180, 96, 4 };
		stage10Layout = new short[] { 0, 0, 12, 4, 14, 1, 8, 8, 45, 0, 0, 12, 5, 14, 1, 8, 8, 315, 49, 0, 10, 0, 16, 0,
            12, 0, 0, 16, 0, 2, 5, 14, 1, 8, 8, 90, 16, 0, 3, 5, 14, 1, 8, 8, 270, 32, 0, 7, 1, 14, 1, 8, 8, 180, 32, 0,
            7, 0, 14, 1, 7, 8, 180, 38, 0, 5, 6, 6, 0, 4, 6, 0, 38, 0, 5, 6, 6, 0, 4, 6, 180, 48, 0, 5, 4, 14, 1, 8, 8,
            90, 48, 0, 5, 2, 14, 1, 8, 8, 90, 64, 0, 11, 4, 14, 1, 8, 8, 45, 64, 0, 11, 3, 14, 1, 8, 8, 45, 79, 0, 5, 3,
            4, 0, 4, 4, 0, 80, 0, 4, 1, 14, 1, 8, 6, 0, 80, 0, 4, 0, 14, 1, 7, 6, 0, 95, 0, 9, 2, 14, 1, 8, 8, 180, 95,
            0, 9, 3, 14, 1, 8, 8, 180, 96, 4 };
		stage12Layout = new short[] { 0, 0, 9, 1, 14, 1, 8, 8, 0, 0, 0, 9, 0, 14, 1, 7, 8, 0, 0, 0, 2, 1, 14, 0, 8, 8,
            180, 0, 0, 2, 0, 14, 0, 7, 8, 180, 10, 0, 10, 0, 16, 0, 12, 0, 0, 16, 0, 4, 1, 14, 1, 4, 8, 270, 16, 0, 4,
            0, 14, 1, 5, 8, 270, 16, 0, 1, 1, 14, 0, 4, 8, 90, 16, 0, 1, 0, 14, 0, 5, 8, 90, 32, 0, 7, 1, 14, 1, 1, 8,
            315, 32, 0, 7, 0, 14, 1, 2, 8, 315, 32, 0, 1, 1, 14, 0, 1, 8, 90, 32, 0, 1, 0, 14, 0, 2, 8, 90, 38, 0, 3, 6,
            6, 0, 4, 6, 0, 38, 0, 3, 6, 6, 0, 4, 6, 180, 47, 0, 10, 0, 16, 0, 12, 0, 0, 48, 0, 12, 4, 6, 0, 8, 6, 0, 48,
            0, 12, 4, 6, 0, 8, 6, 180, 64, 0, 8, 4, 14, 1, 8, 8, 90, 64, 0, 8, 3, 14, 1, 8, 8, 90, 65, 0, 10, 0, 16, 0,
            12, 0, 0, 79, 0, 5, 3, 4, 0, 4, 3, 0, 79, 0, 5, 3, 4, 0, 4, 3, 180, 80, 0, 9, 2, 14, 1, 8, 8, 270, 80, 0, 9,
            3, 14, 1, 8, 8, 270, 81, 4 };
		stage13Layout = new short[] { 0, 0, 11, 5, 10, 1, 8, 5, 0, 0, 0, 11, 5, 10, 1, 8, 5, 180, 0, 0, 11, 5, 10, 1,
            8, 5, 90, 0, 0, 11, 5, 10, 1, 8, 5, 270, 16, 0, 5, 4, 6, 1, 8, 6, 45, 16, 0, 5, 4, 6, 1, 8, 6, 45, 32, 0, 2,
            2, 14, 1, 8, 8, 270, 32, 0, 2, 3, 14, 1, 8, 8, 270, 38, 0, 3, 6, 6, 0, 4, 6, 0, 38, 0, 3, 6, 6, 0, 4, 6,
            180, 48, 0, 4, 1, 14, 1, 1, 8, 90, 48, 0, 4, 0, 14, 1, 2, 8, 90, 48, 0, 1, 1, 14, 1, 8, 8, 270, 48, 0, 1, 0,
            14, 1, 7, 8, 270, 64, 0, 7, 4, 14, 1, 8, 8, 45, 64, 0, 7, 3, 14, 1, 8, 8, 45, 79, 0, 12, 6, 4, 0, 4, 4, 0,
            79, 0, 12, 6, 4, 0, 4, 4, 90, 79, 0, 12, 6, 4, 0, 4, 4, 180, 79, 0, 12, 6, 4, 0, 4, 4, 270, 80, 0, 9, 1, 14,
            1, 8, 6, 135, 80, 0, 9, 0, 14, 1, 7, 6, 135, 80, 0, 0, 1, 14, 1, 1, 6, 315, 80, 0, 0, 0, 14, 1, 2, 6, 315,
            96, 0, 8, 1, 14, 1, 8, 6, 45, 96, 0, 8, 0, 14, 1, 7, 6, 45, 96, 0, 8, 1, 14, 1, 1, 6, 225, 96, 0, 8, 0, 14,
            1, 2, 6, 225, 97, 4 };
		stage14Layout = new short[] { 0, 0, 1, 1, 10, 1, 4, 5, 0, 2, 0, 2, 1, 10, 1, 4, 5, 45, 4, 0, 0, 1, 10, 1, 4, 5,
            90, 6, 0, 11, 1, 10, 1, 4, 5, 135, 8, 0, 1, 1, 10, 1, 4, 5, 180, 10, 0, 2, 1, 10, 1, 4, 5, 225, 12, 0, 0, 1,
            10, 1, 4, 5, 270, 14, 0, 11, 1, 10, 1, 4, 5, 315, 16, 0, 10, 0, 16, 0, 12, 0, 0, 32, 0, 5, 4, 6, 1, 8, 6,
            45, 32, 0, 5, 4, 6, 1, 8, 6, 45, 48, 0, 1, 0, 10, 1, 4, 8, 0, 50, 0, 2, 0, 10, 1, 4, 8, 315, 52, 0, 0, 0,
            10, 1, 4, 8, 270, 54, 0, 11, 0, 10, 1, 4, 8, 225, 56, 0, 1, 0, 10, 1, 4, 8, 180, 58, 0, 2, 0, 10, 1, 4, 8,
            135, 60, 0, 0, 0, 10, 1, 4, 8, 90, 62, 0, 11, 0, 10, 1, 4, 8, 45, 75, 0, 10, 0, 16, 0, 12, 0, 0, 80, 0, 12,
            6, 4, 0, 4, 4, 90, 80, 0, 12, 6, 4, 0, 4, 4, 270, 96, 0, 4, 5, 14, 1, 1, 8, 90, 98, 0, 8, 5, 14, 1, 2, 8,
            180, 100, 0, 9, 5, 14, 1, 1, 8, 270, 102, 0, 5, 5, 8, 1, 2, 8, 0, 103, 4 };
		stage15Layout = new short[] { 0, 0, 12, 6, 8, 0, 8, 8, 0, 0, 0, 12, 6, 8, 0, 8, 8, 180, 0, 0, 12, 6, 8, 0, 8,
            8, 90, 0, 0, 12, 6, 8, 0, 8, 8, 270, 6, 0, 3, 6, 8, 0, 8, 8, 45, 6, 0, 3, 6, 8, 0, 8, 8, 135, 6, 0, 3, 6, 8,
            0, 8, 8, 225, 6, 0, 3, 6, 8, 0, 8, 8, 315, 16, 0, 5, 4, 6, 1, 8, 6, 0, 16, 0, 5, 4, 6, 1, 8, 6, 180, 32, 0,
            2, 2, 14, 1, 8, 8, 270, 32, 0, 2, 3, 14, 1, 8, 8, 270, 38, 0, 3, 6, 6, 0, 4, 6, 0, 38, 0, 3, 6, 6, 0, 4, 6,
            180, 49, 0, 10, 0, 16, 0, 12, 0, 0, 48, 0, 4, 5, 14, 1, 1, 8, 90, 48, 0, 4, 5, 14, 1, 2, 8, 90, 48, 0, 1, 4,
            14, 1, 8, 8, 270, 48, 0, 1, 4, 14, 1, 7, 8, 270, 64, 0, 7, 4, 14, 1, 8, 8, 45, 64, 0, 7, 3, 14, 1, 8, 8, 45,
            80, 0, 12, 6, 8, 0, 8, 8, 0, 80, 0, 12, 6, 8, 0, 8, 8, 180, 80, 0, 12, 6, 8, 0, 8, 8, 90, 80, 0, 12, 6, 8,
            0, 8, 8, 270, 86, 0, 3, 6, 8, 0, 8, 8, 45, 86, 0, 3, 6, 8, 0, 8, 8, 135, 86, 0, 3, 6, 8, 0, 8, 8, 225, 86,
            0, 3, 6, 8, 0, 8, 8, 315, 90, 0, 9, 1, 14, 1, 8, 6, 135, 90, 0, 9, 0, 14, 1, 7, 6, 135, 90, 0, 0, 1, 14, 1,
            1, 6, 315, 90, 0, 0, 0, 14, 1, 2, 6, 315, 106, 0, 8, 1, 14, 1, 8, 6, 45, 106, 0, 8, 0, 14, 1, 7, 6, 45, 106,
            0, 4, 1, 14, 1, 1, 6, 225, 106, 0, 4, 0, 14, 1, 2, 6, 225, 107, 4 };
	}

}
