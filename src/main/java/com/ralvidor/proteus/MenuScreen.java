/*
 * Runs the game's front-end screens as a state machine keyed by a mode number. setMode releases
 * the images and fonts the outgoing mode held and acquires the incoming mode's. After that, update
 * advances that mode's animation counters each frame, handleKey turns game actions into selection
 * moves, initial edits or a chosen menu label, and render draws the mode. Several modes share the
 * gameFont and bigFont handles, which are loaded lazily and set back to -1 when freed.
 * beginNameEntry has to run after setMode(6), because that call reloads the table and resets
 * selectedIndex.
 */
package com.ralvidor.proteus;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.render.BitmapFont;

/** The splash, main menu, high score, credits and instructions screens. */
public class MenuScreen {
    /**
     * Sixteen rank titles. drawHighScores passes 16 minus the selected row to drawRank, so row 0
     * gives 16, which is the default case, and row 9 gives 7.
     */
    public static final String[] rankNames =
                    new String[]
                    {"Scout", "Private", "Corporal", "Master Corporal", "Sergeant",
                    "Master Sergeant", "Ensign", "Lieutenant", "Commander", "Captain",
                    "Major", "Lt. Colonel", "Colonel", "Rear Admiral", "Battalion Admiral",
                    "Fleet Admiral"
                    };
    
    /** Splash image or title logo of the current mode. */
    private Image backgroundImage;
    /** Menu item background, with one frame per flip step. */
    private Image menuImage;
    /** Animated piece drawn left of the menu item. */
    private Image menuLeftImage;
    /** Animated piece drawn right of the menu item. */
    private Image menuRightImage;
    /**
     * Up and down arrows drawn above and below the menu item when more items lie that way,
     * blinking with pulsePhase.
     */
    private Image arrowUpImage;
    private Image arrowDownImage;
    /** Animation time of the side pieces beside the menu item. */
    private int arrowPhase;
    /** Whether the menu page flips backwards. */
    private boolean flipReverse;
    /** Animation time of the flipping menu page. */
    private int flipPhase;
    /** Number in the BitmapFont of the game font. */
    private int gameFont = -1;
    /** Number in the BitmapFont of the big font. */
    private int bigFont = -1;
    /** Current mode: 0 splash, 1 menu, 6 high scores, 7 credits, 8 instructions. */
    private int mode;
    /** Blink time of the up and down arrows. */
    private int pulsePhase;
    /** The height of one frame of the menu image. */
    private int itemHeight;
    /** The width of one frame of the side pieces. */
    private int itemWidth;
    /** The selected menu item index. */
    private int selectedIndex;
    /** The total number of menu items. */
    private int itemCount;
    /** If above 0, then the menu is animating. */
    private int slideTimer;
    /**
     * Rank insignia parts are acquired once in the constructor, and setMode does not release them,
     * so drawRank can use them in any mode.
     */
    private Image goldBar;
    private Image silverBar;
    private Image goldChevron;
    private Image silverChevron;
    private Image goldStar;
    private Image silverStar;
    /** Menu items' text. */
    private String[] menuItems = new String[8];
    
    /** Number of rows that can be displayed on the screen at once. */
    private int visibleRows;
    
    /** The index of the row displayed in the first place. */
    private int firstRow;
    
    /** High scores. */
    private int[] scores = new int[10];
    
    /** High scores as text. */
    private String[] scoreTexts = new String[10];
    
    /** Names of on-screen high-scores. */
    private String[] scoreNames = new String[10];
    
    /** True while the player enters the initials for a new high score. */
    private boolean enteringName;
    
    /**
     * Letters being edited; handleKey wraps each one within 'A' to 'Z'.
     */
    private char[] initials = new char[3];
    /**
     * Index of the initial that handleKey edits; FIRE moving it past 2 ends the entry.
     */
    private int initialIndex;
    
    /**
     * Row of the new score, or -1 when findInsertIndex found no place; drawHighScores compares it
     * with each row only while enteringName is set.
     */
    private int enteringRank;
    
    /** Blink time of the initial being edited. */
    private int blinkTimer;
    
    /** Credits' y position. */
    private int creditsY;
    
    /** Frames left before the credits give way to a closing line. */
    private int creditsDelay;
    
    /** Start offsets of the wrapped instruction lines. */
    private int[] lineOffsets;
    
    /** Index of the line displayed first. */
    private int firstLine;
    
    /** Number of lines that can be displayed on the screen at once. */
    private int linesPerPage;
    
    /**
     * Lines scrolled by the credits mode, one per row; each "\n" entry still takes a row, which
     * leaves a gap between groups. The array length also decides when update wraps creditsY.
     */
    private static final String[] creditLines =
        new String[]
        { "Design & Coding", "Sam Carter", "\n",
        "Graphics", "Lee Morgan", "\n",
        "Production", "Pat Jordan", "\n",
        "Special Thanks", "The Example Team", "\n",
        "Example Games", "(c) 2005"
        };
    
    /**
     * setMode(8) wraps this text to the screen width minus 10, and render draws each line as the
     * slice between two consecutive offsets.
     */
    private static final String instructionsText =
                    "Board your mech and save Earth from wave upon wave "
                    + "of enemies.\n\n"
                    + "Use the wheel to move and Enter/Space/Click to fire.\n\n"

                    + "Destroy wave after wave to earn power ups, but keep your"
                    + " streak going or you'll have to start over.\n\n"

                    + "Every time you clear a wave of enemies before it settles"
                    + " in the center of the screen, you'll see a quadrant of the"
                    + " bottom right indicator fill up. Every 2 quadrants you get"
                    + " a bonus, starting from a shield, to an extra life.\n\n"
                    
                    + "Whenever you fail to clear a wave before it sets in the"
                    + " center of the screen, the indicator will turn red."
                    + " Killing all the enemy of that wave now will clear the"
                    + " quadrants, erasing your streak. If you destroy another"
                    + " wave, the indicator becomes green again: everything on"
                    + " the screen is fair game.\n\n"
                    
                    + "So to keep your streak alive, either destroy all the"
                    + " enemies before they settle in the center or, if you miss"
                    + " some, destroy another wave before killing them."
                    + "\n\n"
                    
                    + "Destroy all the enemies to go to the next level.";
    
    /**
     * Loads the insignia here rather than per mode, so drawRank works from construction on.
     */
    public MenuScreen() {
        goldBar = ImageCache.acquire("/rank_bar_gold.png");
        silverBar = ImageCache.acquire("/rank_bar_silver.png");
        goldChevron = ImageCache.acquire("/rank_chevron_gold.png");
        silverChevron = ImageCache.acquire("/rank_chevron_silver.png");
        goldStar = ImageCache.acquire("/rank_star_gold.png");
        silverStar = ImageCache.acquire("/rank_star_silver.png");
    }
    
    /**
     * Works in two phases: first it releases what the current mode acquired, then it loads what
     * the new mode needs. this.mode is stored only at the end, so the release switch always sees
     * the outgoing mode. If an IOException is thrown, it is printed and this.mode stays unchanged.
     * Calling with the current mode releases its resources and then acquires them again.
     */
    public final void setMode(int mode) {
        try {
            // Free what the previous mode used.
            switch (this.mode) {
                case 0:
                    ImageCache.release("/splash");
                    break;
                case 1:
                    ImageCache.release("/proteus.png");
                    ImageCache.release("/menu.png");
                    ImageCache.release("/menu_left.png");
                    ImageCache.release("/arrow_up.png");
                    ImageCache.release("/menu_right.png");
                    ImageCache.release("/arrow_down.png");
                    backgroundImage = null;
                    // -1 means no font is held; resetting it makes the next mode's lazy load run
                    // again.
                    if (gameFont != -1) {
                        BitmapFont.releaseFont(gameFont);
                        gameFont = -1;
                        ImageCache.release("/gamefont.png");
                    }
                    break;
                // Leaving the high scores frees only the big font; the game font stays held. The
                // gameFont check avoids freeing a handle both fields share.
                case 6:
                    if (bigFont != -1 && bigFont != gameFont) {
                        BitmapFont.releaseFont(bigFont);
                        ImageCache.release("/font_big.png");
                        bigFont = -1;
                    }
                    break;
            }
            
            switch (mode) {
            case 0:
                backgroundImage = ImageCache.acquire("/splash");
                break;
            // The item list is rebuilt on every entry, and the selection starts at the top.
            case 1: {
                selectedIndex = 0;
                backgroundImage = ImageCache.acquire("/proteus.png");
                flipPhase = 0;
                arrowPhase = 0;
                
                menuImage = ImageCache.acquire("/menu.png");
                menuLeftImage = ImageCache.acquire("/menu_left.png");
                arrowUpImage = ImageCache.acquire("/arrow_up.png");
                menuRightImage = ImageCache.acquire("/menu_right.png");
                arrowDownImage = ImageCache.acquire("/arrow_down.png");
                
                // menu.png stacks 4 flip frames vertically, and menu_right.png lays out 5 frames
                // side by side. The side-piece width comes from the right image and is used for
                // both pieces.
                itemHeight = menuImage.getHeight() / 4;
                itemWidth = menuRightImage.getWidth() / 5;
                int i = 0;
                // When game.isReady() is false and game.isPaused() is true, only the last three
                // items are listed and itemCount is 3; otherwise it is 4 or 5.
                if(GameScreen.getInstance().game.isReady() || !GameScreen.getInstance().game.isPaused()) {
                    // Add "New Game", and "Resume" when a game can be resumed.
                    menuItems[i++] = "New Game";
                    if(GameScreen.getInstance().isPaused()) {
                        // Starting on "Resume" makes FIRE return that label from handleKey at
                        // once.
                        selectedIndex = i;
                        menuItems[i++] = "Resume";
                    }
                }
                menuItems[i++] = "High Scores";
                menuItems[i++] = "Instructions";
                menuItems[i++] = "Credits";
                itemCount = i;
                
                // Loads only when no other mode left the font held.
                if (gameFont == -1) {
                    Image img = ImageCache.acquire("/gamefont.png");
                    gameFont = BitmapFont.loadFont(img);
                }
            }
            break;
            
            case 6:
                selectedIndex = 0;
                
                // If loading fails, the defaults fall by 30000 from 300000: row 0 gets 300000, row
                // 1 gets 270000, and row 9 gets 30000.
                if(!GameScreen.getInstance().loadHighScores(scores, scoreNames)) {
                    // Fill in some defaults.
                    for(int i = 300000, j = 0; j < scores.length; j++) {
                        scores[j] = i;
                        // Fill in some initials.
                        scoreNames[j] = "ACE";
                        i -= 30000;
                    }
                }
                
                // The texts are converted once here, so drawing needs no number formatting each
                // frame.
                for(int i = 0; i < scores.length; i++)
                    scoreTexts[i] = Integer.toString(scores[i]);

                if(gameFont == -1) {
                    Image img = ImageCache.acquire("/gamefont.png");
                    gameFont = BitmapFont.loadFont(img);
                }
                if(bigFont == -1) {
                    bigFont = BitmapFont.registerFont(ImageCache.acquire("/font_big.png"));
                    BitmapFont.setCellSpacing(bigFont, -5, 0);
                }
                
                // This counts the rows that fit below the title and above the rank line. For
                // example, with a height of 128, a big font of 20 and a game font of 10: (128 - 20
                // - 10) / 12 = 8 rows. A height of 208 gives 14, which is clamped to 10.
                visibleRows = (GameScreen.screenHeight - BitmapFont.getFontHeight(bigFont)
                    - BitmapFont.getFontHeight(gameFont))
                    / (BitmapFont.getFontHeight(gameFont) + 2);
                
                if(visibleRows > scores.length)
                    visibleRows = scores.length;
                
                // Scrolling restarts at the top; drawHighScores moves it to follow selectedIndex.
                firstRow = 0;
            break;
            case 7:
            	if(gameFont == -1) {
                    Image img = ImageCache.acquire("/gamefont.png");
                    gameFont = BitmapFont.loadFont(img);
                }
                if(bigFont == -1) {
                    bigFont = BitmapFont.registerFont(ImageCache.acquire("/font_big.png"));
                    BitmapFont.setCellSpacing(bigFont, -5, 0);
                }
                // Starting at the screen height makes the lines scroll up from below the bottom
                // edge. update counts the 512 frames of delay down before the closing line takes
                // over.
                creditsY = GameScreen.screenHeight;
                creditsDelay = 512;
            break;
            case 8:
                if(gameFont == -1) {
                    Image img = ImageCache.acquire("/gamefont.png");
                    gameFont = BitmapFont.loadFont(img);
                    // This vertical spacing of 2 is applied only when this case loads the font. A
                    // font kept from the high-score or credits mode keeps the spacing it already
                    // had.
                    BitmapFont.setCellSpacing(gameFont, 0, 2);
                }
                
                // The width leaves the 5-pixel margin that render uses on each side; the result
                // holds the start offset of each wrapped line.
                lineOffsets = BitmapFont.wrapText(instructionsText,
                    gameFont, GameScreen.screenWidth - 10, true);
                    
                // For example, with a height of 208 and a font height of 12: 198 / 12 = 16 lines.
                // firstLine is not reset here, so the scroll position carries over between visits.
                linesPerPage = (GameScreen.screenHeight - 10)
                                / BitmapFont.getFontHeight(gameFont);
            break;
            }
            
            // Stored last so that, on the next call, the release switch sees this mode.
            this.mode = mode;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the current score into the table at its rank and starts name entry there; the lower
     * scores move down one row, and the last one drops off the table.
     */
    public final void beginNameEntry() {
        // Find the save position and save it.
        enteringRank = findInsertIndex();
        
        // A score with no rank leaves the table and enteringName unchanged.
        if(enteringRank != -1) {
            enteringName = true;
            selectedIndex = enteringRank;
            // Each array shifts its rows down one place from the rank. For rank 7, 10 - 7 - 1 = 2
            // rows (7 and 8) move to 8 and 9, and row 9 is overwritten. The old name stays at the
            // rank until handleKey stores the initials.
            System.arraycopy(scores, enteringRank, scores, enteringRank + 1, scores.length - enteringRank - 1);
            System.arraycopy(scoreTexts, enteringRank, scoreTexts, enteringRank + 1, scores.length - enteringRank - 1);
            System.arraycopy(scoreNames, enteringRank, scoreNames, enteringRank + 1, scores.length - enteringRank - 1);
            scores[enteringRank] = GameScreen.getInstance().getScore();
            scoreTexts[enteringRank] = Integer.toString(scores[enteringRank]);
            // Entry always starts as "AAA" on the first letter.
            initials[0] = initials[1] = initials[2] = 'A';
            initialIndex = 0;
        }
    }
    
    /**
     * Rows are kept in descending order, so the first strictly lower score is the new rank. A tie
     * lands below the equal score: with 300000 and 270000 at the top, a score of 270000 returns 2.
     */
    private int findInsertIndex() {
        int score = GameScreen.getInstance().getScore();
        
        for(int i = 0; i < scores.length; i++) 
            // The first entry with a lower score than the player's is taken.
            if(scores[i] < score)
                return i;
        
        // Not a high score.
        return -1;
    }
    
    /**
     * The counters are fixed-point: shifting right by 8 gives the frame index that render draws.
     */
    public final void update() {
        switch (mode) {
            case 1:
                // Runs 0 to 1152 in steps of 128, so arrowPhase >> 8 goes 0 to 4, each frame
                // lasting two updates over a ten-update cycle.
                arrowPhase += 128;
                if (arrowPhase >= 1280) arrowPhase = 0;
                
                // A forward flip steps 256, 512, 768, then hits 1024, which wraps to 0 and leaves
                // slideTimer at -1. A reverse flip from 1024 steps 768, 512, 256, 0, and stops
                // when slideTimer reaches 0. Both end on frame 0 after four updates.
                if (slideTimer > 0) {
                    if (flipReverse) {
                        flipPhase -= 256;
                        if (flipPhase < 0) {
                            flipPhase = 1024;
                            slideTimer = 0;
                        }
                    } else {
                        flipPhase += 256;
                        if (flipPhase >= 1024) {
                            flipPhase = 0;
                            slideTimer = 0;
                        }
                    }
                    
                    slideTimer--;
                }
                
                // Takes values 0 to 512 in steps of 32, 17 in all. render shows the arrows only
                // above 256, which is 8 updates of every 17.
                pulsePhase += 32;
                if (pulsePhase > 512) pulsePhase = 0;
            break;
            
            case 6:
            	// Cycles 0, 64, 128, 192, 256; drawHighScores shows all three initials only at 192
            	// and 256.
            	blinkTimer += 64;
                if(blinkTimer > 256)
                    blinkTimer = 0;
            break;
            
            case 7:
                // Moves 2 px per update. The block height used here is one font height per line,
                // without render's 2 px gaps. With 14 lines and a font height of 10, creditsY
                // wraps back once it is below -140.
                creditsY -= 2;
                if(creditsY + BitmapFont.getFontHeight(gameFont)
                                * creditLines.length < 0)
                    creditsY = GameScreen.screenHeight;
                
                // Stops at 0, after which render draws only the closing line.
                if(creditsDelay > 0)
                    creditsDelay--;
            break;
        }
    }
    
    /**
     * Only gameAction is consulted. It returns the selected item's label when FIRE is pressed in
     * mode 1, and null in every other case.
     */
    public final String handleKey(int keyCode, int gameAction) {
        switch (mode) {
        case 6:
            if(enteringName)
                // Up/down change the letter, left/right move between letters.
                switch(gameAction) {
                    case Canvas.DOWN:
                        // Char arithmetic; the check wraps 'Z' back to 'A', and UP wraps 'A' to
                        // 'Z'.
                        initials[initialIndex]++;
                        if(initials[initialIndex] > 'Z')
                            initials[initialIndex] = 'A';
                    break;
                    
                    case Canvas.UP:
                        initials[initialIndex]--;
                        if(initials[initialIndex] < 'A')
                            initials[initialIndex] = 'Z';
                    break;
                    
                    case Canvas.FIRE:
                        // Each FIRE moves on one letter. After the third, the initials become the
                        // row's name and the whole table is saved, which ends entry.
                        if(++initialIndex >= initials.length) {
                            enteringName = false;
                            scoreNames[enteringRank] =
                                new String(initials, 0, 3);
                            GameScreen.getInstance().saveHighScores(
                                    scores, scoreNames);
                        }
                    break;
                    
                    case Canvas.LEFT:
                        if(initialIndex > 0)
                            initialIndex--;
                    break;
                    
                    case Canvas.RIGHT:
                        if(initialIndex < initials.length - 1)
                            initialIndex++;
                    break;
                }
            else
                if (gameAction == Canvas.UP
                                && selectedIndex > 0)
                    selectedIndex--;
                else if (gameAction == Canvas.DOWN
                                && selectedIndex < scores.length - 1)
                    selectedIndex++;
        break;
            
        case 1:
            // Moves are ignored while slideTimer is above 0, so one flip completes before the next
            // starts. UP plays the flip backwards from 1024 and DOWN plays it forwards from 0.
            // FIRE is not blocked during a flip.
            if (gameAction == Canvas.UP && selectedIndex > 0
                            && slideTimer <= 0) {
                slideTimer = 4;
                flipPhase = 1024;
                flipReverse = true;
                selectedIndex--;
            } else if (gameAction == Canvas.DOWN
                            && selectedIndex < itemCount - 1
                            && slideTimer <= 0) {
                slideTimer = 4;
                flipReverse = false;
                flipPhase = 0;
                selectedIndex++;
            } else if (gameAction == Canvas.FIRE) {
                return menuItems[selectedIndex];
            }
        break;
	
        case 8:
            // The DOWN bound keeps firstLine + linesPerPage at most lineOffsets.length, so
            // scrolling stops once the last line is shown.
            if(gameAction == Canvas.UP
                            && firstLine > 0)
                firstLine--;
            else if(gameAction == Canvas.DOWN
                            && firstLine + linesPerPage < lineOffsets.length)
                firstLine++;
        break;
        }
        return null;
    }
    
    /**
     * False only from a beginNameEntry that found a rank until the third FIRE.
     */
    public final boolean isNotEntering() {
        return enteringName == false;
    }
    
    /**
     * Ranks in pairs, silver for even and gold for odd: 0-1 one chevron, 2-3 two, 4-5 three, 6-7
     * three with a star, 8-9 one bar, 10-11 two bars, 12-13 three bars, 14-15 one star. Any other
     * value draws two gold stars. Chevrons stack upward by half their height, and bars by their
     * full height.
     */
    public final void drawRank(Graphics g, int x, int y, int rank) {
        // Offsets that line the bottom of a chevron or star up with the bottom of a bar drawn at
        // y. For example, with a 12 px bar and an 8 px chevron, the chevron top sits at y + 4.
        int yAdd = silverBar.getHeight() - silverChevron.getHeight();
        int starYAdd = silverBar.getHeight() - silverStar.getHeight();
            
        switch(rank) {
            case 0:
                g.drawImage(silverChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
            break;

            case 1:
                g.drawImage(goldChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
            break;
        
            case 2:
                g.drawImage(silverChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverChevron, x, y + yAdd - (silverChevron.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
            break;

            case 3:
                g.drawImage(goldChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldChevron, x, y + yAdd - (goldChevron.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
            break;

            case 4:
                g.drawImage(silverChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverChevron, x, y + yAdd - (silverChevron.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverChevron, x, y + yAdd - (silverChevron.getHeight() >> 1) * 2, Graphics.LEFT | Graphics.TOP);
            break;

            case 5:
                g.drawImage(goldChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldChevron, x, y + yAdd - (goldChevron.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldChevron, x, y + yAdd - (goldChevron.getHeight() >> 1) * 2, Graphics.LEFT | Graphics.TOP);
            break;

            case 6:
                g.drawImage(silverChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverChevron, x, y + yAdd - (silverChevron.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverChevron, x, y + yAdd - (silverChevron.getHeight() >> 1) * 2, Graphics.LEFT | Graphics.TOP);
                // The star is centred over the chevron column and sits one chevron height above
                // the top chevron.
                g.drawImage(silverStar, x + ((silverChevron.getWidth() - silverStar.getWidth()) / 2), y + yAdd - (silverChevron.getHeight() >> 1) * 2 - silverChevron.getHeight(), Graphics.LEFT | Graphics.TOP);
            break;

            case 7:
                g.drawImage(goldChevron, x, y + yAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldChevron, x, y + yAdd - (goldChevron.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldChevron, x, y + yAdd - (goldChevron.getHeight() >> 1) * 2, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldStar, x + ((silverChevron.getWidth() - silverStar.getWidth()) / 2), y + yAdd - (goldChevron.getHeight() >> 1) * 2 - silverChevron.getHeight(), Graphics.LEFT | Graphics.TOP);
            break;

            case 8:
                g.drawImage(silverBar, x, y, Graphics.LEFT | Graphics.TOP);
            break;

            case 9:
                g.drawImage(goldBar, x, y, Graphics.LEFT | Graphics.TOP);
            break;

            case 10:
                g.drawImage(silverBar, x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverBar, x, y - (silverBar.getHeight()), Graphics.LEFT | Graphics.TOP);
            break;

            case 11:
                g.drawImage(goldBar, x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldBar, x, y - (goldBar.getHeight()), Graphics.LEFT | Graphics.TOP);
            break;

            case 12:
                g.drawImage(silverBar, x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverBar, x, y - (silverBar.getHeight()), Graphics.LEFT | Graphics.TOP);
                g.drawImage(silverBar, x, y - (silverBar.getHeight()) * 2, Graphics.LEFT | Graphics.TOP);
            break;

            case 13:
                g.drawImage(goldBar, x, y, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldBar, x, y - (silverBar.getHeight()), Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldBar, x, y - (silverBar.getHeight()) * 2, Graphics.LEFT | Graphics.TOP);
            break;

            case 14:
                g.drawImage(silverStar, x, y + starYAdd, Graphics.LEFT | Graphics.TOP);
            break;

            case 15:
                g.drawImage(goldStar, x, y + starYAdd, Graphics.LEFT | Graphics.TOP);
            break;

            default: // Highest rank.
                g.drawImage(goldStar, x, y + starYAdd, Graphics.LEFT | Graphics.TOP);
                g.drawImage(goldStar, x + (goldStar.getWidth()), y + starYAdd, Graphics.LEFT | Graphics.TOP);
            break;
        }
    }
    
    /**
     * For example, with a height of 208, a title row of 22 and rows of 12, the table starts at
     * (208 - 22 - 120) / 2 = 33. A smaller screen would give a negative start, which the clamp
     * raises to 22.
     */
    private void drawHighScores(Graphics g, int gameWidth, int gameHeight) {
        int y = BitmapFont.getFontHeight(bigFont) + 2;
        if (visibleRows == 10) {
            // Center the full table vertically.
            y = (GameScreen.screenHeight - y - visibleRows * (BitmapFont.getFontHeight(gameFont) + 2)) / 2;
        }
        if (y < BitmapFont.getFontHeight(bigFont) + 2) {
            y = BitmapFont.getFontHeight(bigFont) + 2;
        }
        BitmapFont.drawString(g, bigFont, "High Scores", gameWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // The rows scroll to keep the selected row, which is also the row being entered, in view.
        if (selectedIndex < firstRow) {
            firstRow = selectedIndex;
        } else if (selectedIndex >= firstRow + visibleRows) {
            // For example, with 8 visible rows and row 9 selected from firstRow 0, firstRow
            // becomes 2, so rows 2 to 9 are shown.
            firstRow = selectedIndex - visibleRows + 1;
        }
        int lastRow = (10 < visibleRows ? 10 : visibleRows) + firstRow;
        for (int i = firstRow; i < lastRow; i++) {
            if (selectedIndex == i) {
                // A grey band one font height tall marks the selected row.
                g.setColor(0x7f7f7f);
                g.fillRect(0, y, GameScreen.screenWidth, BitmapFont.getFontHeight(gameFont));
            }
            // The row being entered shows only the initials, with no score text.
            if (enteringRank == i && enteringName) {
                if (blinkTimer > 128) {
                    BitmapFont.drawChars(g, gameFont, initials, 0, 3, 2, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Leave out the initial being edited so that it blinks.
                    int x = 2;
                    for (int j = 0; j < initials.length; j++) {
                        if (j != initialIndex) {
                            BitmapFont.drawChar(g, gameFont, initials[j], x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        // Advancing by the width of '0' keeps each letter in place while the
                        // edited one is hidden.
                        x += BitmapFont.getCharWidth(gameFont, '0');
                    }
                }
            } else {
                BitmapFont.drawString(g, gameFont, scoreNames[i], 2, y, Graphics.TOP | Graphics.LEFT);
                BitmapFont.drawString(g, gameFont, scoreTexts[i], GameScreen.screenWidth - 1, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += BitmapFont.getFontHeight(gameFont) + 2;
        }
        BitmapFont.drawString(g, gameFont, "Rank:", 1, GameScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        // The rank is 16 minus the selected row, drawn from mid-screen one bar height above the
        // bottom.
        drawRank(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - silverBar.getHeight() - 1, rankNames.length - selectedIndex);
    }
    
    public final void render(Graphics g) {
        int gameWidth = GameScreen.getInstance().getScreenWidth();
        int gameHeight = GameScreen.getInstance().getScreenHeight();
        switch (mode) {
            case 0:
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            break;
            
            case 1: {
                // The logo is centred 7 px from the top. The item sits two thirds of the way down
                // the free space: with a height of 208, a logo of 60 and items of 30, y = 60 + 118
                // * 2 / 3 = 138.
                g.drawImage(backgroundImage, (gameWidth - backgroundImage.getWidth()) / 2, 7, Graphics.TOP | Graphics.LEFT);
                int x = (gameWidth - menuImage.getWidth()) / 2;
                int y = backgroundImage.getHeight() + (gameHeight - backgroundImage.getHeight() - itemHeight) * 2 / 3;
                // Selects the flip frame row by flipPhase >> 8.
                g.drawRegion(menuImage, 0, itemHeight * (flipPhase >> 8), menuImage.getWidth(), itemHeight, 0, x, y, 0);
                // The label is hidden while the page flips.
                if (slideTimer <= 0) {
                    BitmapFont.drawString(g, gameFont, menuItems[selectedIndex], x + menuImage.getWidth() / 2,
                            y + (itemHeight - BitmapFont.getFontHeight(gameFont)) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                // Each arrow appears only when more items lie in its direction, and only during
                // the visible half of the pulse.
                if (selectedIndex > 0 && pulsePhase > 256) {
                    g.drawImage(arrowUpImage,
                            x + (menuImage.getWidth() - arrowUpImage.getWidth()) / 2,
                            y - arrowUpImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                if (selectedIndex < itemCount - 1 && pulsePhase > 256) {
                    g.drawImage(arrowDownImage, x + (menuImage.getWidth() - arrowDownImage.getWidth()) / 2,
                            y + itemHeight, Graphics.TOP | Graphics.LEFT);
                }
                // The side pieces sit 6 px above the item. The left piece's frames count up 0 to 4
                // while the right's count down 4 to 0, so the two animate as mirror images.
                y -= 6;
                // Animated pieces on both sides of the menu item.
                g.drawRegion(menuLeftImage, itemWidth * (arrowPhase >> 8), 0, itemWidth, menuLeftImage.getHeight(), 0,
                        x - itemWidth, y, 0);
                g.drawRegion(menuRightImage, itemWidth * (4 - (arrowPhase >> 8)), 0, itemWidth, menuRightImage.getHeight(), 0,
                        x + menuImage.getWidth(), y, 0);
            }
            break;
            
            case 6:
                drawHighScores(g, gameWidth, gameHeight);
            break;
            
            case 7: {
                BitmapFont.drawString(g, bigFont, "Credits", GameScreen.screenWidth / 2, 1, Graphics.TOP | Graphics.HCENTER);
                int y = creditsY;
                // The clip is saved so it can be restored after narrowing. clipRect intersects
                // with the current clip, so the scrolling lines cannot cover the title.
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // Keep the scrolling lines below the title.
                g.clipRect(clipX, BitmapFont.getFontHeight(bigFont) + 1, GameScreen.screenWidth, GameScreen.screenHeight);
                // After the delay, the closing line is drawn alone at the same scrolling y.
                if (creditsDelay <= 0) {
                    BitmapFont.drawString(g, gameFont, "Thanks to the great pumpkin!", GameScreen.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    for (int i = 0; i < creditLines.length; i++) {
                        BitmapFont.drawString(g, gameFont, creditLines[i], GameScreen.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += BitmapFont.getFontHeight(gameFont) + 2;
                    }
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            break;
            
            case 8: {
                // Draw the visible instruction lines.
                int y = 5;
                // Because of the bound in handleKey, lastLine never passes lineOffsets.length.
                int lastLine = (linesPerPage < lineOffsets.length ? linesPerPage : lineOffsets.length) + firstLine;
                for (int i = firstLine; i < lastLine; i++) {
                    // The last line has no following offset, so its slice runs to the end of the
                    // text.
                    if (i + 1 == lineOffsets.length) {
                        BitmapFont.drawStringClipped(g, gameFont, instructionsText, lineOffsets[i],
                                instructionsText.length() - lineOffsets[i], 5, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        BitmapFont.drawStringClipped(g, gameFont, instructionsText, lineOffsets[i],
                                lineOffsets[i + 1] - lineOffsets[i], 5, y, Graphics.TOP | Graphics.LEFT);
                    }
                    y += BitmapFont.getFontHeight(gameFont);
                }
            }
            break;
        }
    }
}
