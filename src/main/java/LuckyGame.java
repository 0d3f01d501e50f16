/*
 * Drives a screen-based aim-and-shoot game as one static state machine. update applies a pending
 * nextState by calling the matching enter method, and otherwise advances the current state. render
 * paints the current state and, when a switch is pending, runs that state's leave method, so
 * resources are released before the next enter. In play, a 22-pixel cursor moves over a scrolling
 * tile world and shoots at one enemy at a time, taken from the level's enemy list, while a nested
 * gameState handles wipes, briefings, pauses and the level-end countdown. Most per-level data sits
 * at fixed offsets in the shared objects array, and every text screen goes through one layout
 * interpreter that walks int opcode pairs. Settings, high scores and progress are kept in one
 * versioned, checksummed record that is rewritten after each change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LuckyGame
extends GameMidlet {
    /**
     * Difficulty index: 0, 1 or 2. startNewGame sets it, and resumeSavedGame restores it. It picks
     * lives, ammo and scope time in resetPlayer, scales enemy points and fire delay in setupEnemy,
     * scales bonus amounts in collectBonus, and scales the item and level bonuses in
     * enterLevelResults.
     */
    public static int difficulty = 1;
    /**
     * Set by onResize: the layout rectangle is the screen capped at 176 by 208 pixels and centred,
     * so a larger screen gets an equal black margin on each side.
     */
    public static int screenLeft;
    public static int screenTop;
    public static int layoutWidth;
    public static int layoutHeight;
    /**
     * The inner rectangle is the layout rectangle inset by 2 pixels on every side. clearScreen
     * leaves the viewport here, so most paint methods draw in inner coordinates.
     */
    public static int innerLeft;
    public static int innerTop;
    public static int innerWidth;
    public static int innerHeight;
    public static int halfInnerWidth;
    /**
     * Equal to the centred layout offset. drawWorld uses it as the origin of the world view.
     * showHintBox adds it to turn world-view hint coordinates into the screen coordinates that
     * setScrollText passes to setViewport.
     */
    public static int marginX;
    public static int marginY;
    /**
     * Size of the world view in pixels, which is also the camera rectangle size. It equals the
     * layout size, so the playfield has no 2-pixel border.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int halfCellWidth;
    private static SpriteSheet softKeySheet;
    /**
     * nextState is -1 when no switch is pending. Any update or enter method may set it. The next
     * update copies state into previousState and enters the new state.
     */
    public static int previousState;
    public static int state;
    public static int nextState;
    /**
     * These three counters are zeroed on every state entry. stateTime sums the dt argument,
     * stateRealTime sums the elapsed argument, and stateFrames counts update calls. The last one
     * drives every blink and bob effect.
     */
    public static int stateTime;
    public static int stateRealTime;
    public static int stateFrames;
    // Shared storage: tile animation states, level rectangles, bullet holes, enemies,
    // menu entries, items, high scores and the name being entered.
    public static int[] objects = new int[556];
    /**
     * Inclusive world rectangle of the 22 by 22 aiming box. setCursor keeps it inside the world
     * and also derives cursorX and cursorY, the centre, which is the point every shot tests.
     */
    public static int cursorLeft;
    public static int cursorTop;
    public static int cursorRight;
    public static int cursorBottom;
    private static int cursorX;
    private static int cursorY;
    /**
     * Random kick of -5 to 5 pixels set by shoot. updatePlayer adds it to the cursor once per
     * frame and shrinks it to 7/16 each time.
     */
    private static int recoilX;
    private static int recoilY;
    /**
     * Cursor speed in pixels per frame, capped at plus or minus 6. It builds by 2 each frame while
     * a direction is held.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Direction step of the previous frame (-2, 0 or 2). A change resets velocity, so reversing
     * starts slowly instead of carrying momentum.
     */
    private static int moveX;
    private static int moveY;
    /**
     * Bullets in total. They are shown as full clips of 6 plus the bullets of the current clip,
     * and collectBonus caps them at 60.
     */
    public static int ammo;
    /**
     * Scope time left in milliseconds. It drains only while the player is in state 4, and
     * collectBonus caps it at 18000.
     */
    public static int scopeTime;
    /**
     * Scope time when the current scope use began. It lets updatePlayer give the low-scope hint
     * only when this use crossed below 2000.
     */
    private static int scopeTimeAtStart;
    /**
     * Spare lives. Zero still allows play on a last life, and a negative value sends the player to
     * the continue prompt after the death sequence.
     */
    public static int lives;
    public static int score;
    /**
     * 0 is free aiming. 1 is the hit shake, 2 is the camera pan back to the enemy, 3 is the wait
     * before respawn, and 4 is the scope view.
     */
    public static int playerState;
    private static int playerStateTime;
    /**
     * Milliseconds since the last shot or last refill. Below 6 bullets, one bullet is added each
     * time it reaches 2000.
     */
    private static int ammoRegenTime;
    /**
     * Milliseconds since the last shot. A new shot needs at least 400, which limits fire rate.
     */
    private static int shotCooldown;
    private static Animation shotAnim;
    private static int shotX;
    private static int shotY;
    /**
     * The animation state ints here and below follow one test used throughout: non-zero low two
     * bits mean the animation is running, and zero means it has finished or is idle.
     */
    private static int shotAnimState;
    private static Image scopeImage;
    /**
     * Enemy hits taken since the last resetPlayer. The first one on level 1 gives hint 9.
     */
    private static int hitCount;
    public static SpriteSheet gameSheet;
    public static boolean hintsOn = true;
    public static boolean hintVisible;
    /**
     * A persistent hint ignores the 4500 ms timeout in updateHint and stays until hideHint is
     * called, as the briefing pages need.
     */
    private static boolean hintPersistent;
    private static int hintTime;
    private static int hintIcon;
    public static int hintX;
    public static int hintY;
    public static int hintWidth;
    public static int hintHeight;
    /**
     * Type 0 to 14 of the enemy now active. Types 11 to 14 are counted as bosses by the loader and
     * by nextEnemy.
     */
    public static int enemyType;
    private static int enemyHitPoints;
    /**
     * Milliseconds from activation until the enemy fires. setupEnemy derives it per type and
     * difficulty.
     */
    private static int enemyFireDelay;
    private static int enemyStateTime;
    private static int enemyScore;
    private static int enemyBonus;
    /**
     * World anchor point of the active enemy, taken from the level marker table. Bounds, muzzle
     * and hostage box are offsets from it.
     */
    private static int enemyX;
    private static int enemyY;
    private static int muzzleX;
    private static int muzzleY;
    /**
     * Inclusive world box of the hostage. setEnemyBounds fills it only for type 7, and hitEnemy
     * reads it only for that type.
     */
    private static int hostageLeft;
    private static int hostageRight;
    private static int hostageTop;
    private static int hostageBottom;
    private static Animation enemyAnim;
    private static int enemyAnimState;
    private static Animation muzzleAnim;
    private static int muzzleAnimState;
    /**
     * Inclusive world bounds of the enemy, used for hit tests, camera culling and the off-screen
     * arrows.
     */
    public static int enemyLeft;
    public static int enemyRight;
    public static int enemyTop;
    public static int enemyBottom;
    /**
     * Centre of the enemy bounds. The camera pans to it after the player is hit, and the cursor
     * respawns on it.
     */
    public static int enemyCenterX;
    public static int enemyCenterY;
    /**
     * 0 is active and counting down to fire. 1 is hit but alive, 2 is killed, 3 means the hostage
     * was shot, 4 is waiting before becoming active, and 5 is leaving. setEnemyState records the
     * event as the new state.
     */
    public static int enemyState;
    /**
     * Counts down from enemyFireDelay while the enemy is active or hit. It goes negative after
     * firing, and drawWorld shows it only while it is non-negative.
     */
    public static int enemyFireTimer;
    private static boolean enemyFired;
    public static boolean enemyKilled;
    public static boolean enemyDone;
    private static boolean playerWasHit;
    /**
     * Three animations per enemy type at index type*3: +0 while active, +1 when hit, +2 when
     * killed. Index 45 is type 7's hostage animation, and 46 to 48 are the muzzle flashes
     * setupEnemy chooses from.
     */
    private static Animation[] enemyAnims = new Animation[49];
    public static Animation[] bonusAnims = new Animation[6];
    /**
     * -1 means no bonus is on screen. 0 gives a life, 1 scope time, 2 ammo, and 3 to 5 give 50,
     * 100 or 250 points in collectBonus. The same number indexes bonusAnims.
     */
    public static int bonusType;
    /**
     * Set to 500 when a bonus is shot. updatePlaying counts it down and plays the bonus sound when
     * it runs out.
     */
    public static int bonusTimer;
    /**
     * True only at the start of a new game. The first bonus spawned then forces hint 12, and
     * resumed games clear it.
     */
    public static boolean firstBonus;
    public static int bonusAnimState;
    public static int bonusX;
    public static int bonusY;
    /**
     * Inclusive hit box of the bonus: 14 pixels to each side and 12 above and below its centre.
     */
    public static int bonusLeft;
    public static int bonusTop;
    public static int bonusRight;
    public static int bonusBottom;
    /**
     * Inclusive world rectangle shown in the view, cellWidth by cellHeight, kept inside the world
     * by setCamera.
     */
    public static int cameraLeft;
    public static int cameraTop;
    public static int cameraRight;
    public static int cameraBottom;
    public static int cameraCenterX;
    public static int cameraCenterY;
    /**
     * Per-frame camera step. followCursor keeps it as a decaying velocity, playerState 2 ends when
     * both components reach 0, and setCamera zeroes a component at a world edge.
     */
    public static int cameraDx;
    public static int cameraDy;
    /**
     * Vertical shake amplitude. Entering playerState 1 sets it to 8, and shakeCamera flips and
     * shrinks it each frame.
     */
    public static int shakeOffset;
    /**
     * Two animations per item animation index at index*2: +0 idle and +1 the reaction to being
     * shot. With 14 slots, indexes 0 to 6 fit.
     */
    private static Animation[] itemAnims = new Animation[14];
    public static int itemCount;
    /**
     * Picks the text sequence for the story state: 0 to 4 run between levels, 5 runs after the
     * last level, and 6 is the final summary.
     */
    public static int storyIndex;
    private static int storyTextX;
    private static int storyTextY;
    private static int storyTextWidth;
    private static int storyTextHeight;
    private static int storyPicX;
    private static int storyPicY;
    private static int storyPicWidth;
    private static int storyPicHeight;
    private static int storyPage;
    /**
     * Pairs of (offset, length) in ints into storyLayout, one pair per page. storyPageHeights has
     * one entry per page.
     */
    private static int[] storyPageRanges;
    private static int[] storyPageHeights;
    private static SpriteSheet storySheet;
    private static String[][] storyTexts;
    private static int[] storyLayout;
    private static String[] scrollTitleLines;
    private static int scrollTitleX;
    private static int scrollTitleY;
    private static int scrollTitleWidth;
    private static int scrollTitleHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollWidth;
    private static int scrollHeight;
    /**
     * Public because paintHighScores rewrites one colour entry in place to make a row blink.
     */
    public static int[] scrollLayout;
    private static int scrollContentHeight;
    /**
     * Vertical offset of the content inside the scroll viewport. It is 0 or negative while
     * scrolling long content, and positive while centring short content or entering from below.
     */
    private static int scrollOffset;
    private static int scrollLayoutOffset;
    private static int scrollLayoutLength;
    private static String[][] scrollTexts;
    private static SpriteSheet scrollSheet;
    private static Image[] scrollImages;
    private static int scrollMode;
    /**
     * Current scroll step in pixels per frame. 0 means paused, and scrollNextSpeed holds the
     * direction used when the pause ends.
     */
    private static int scrollSpeed;
    private static int scrollNextSpeed;
    private static int scrollPauseTime;
    private static int scrollPauseDelay;
    private static Image[] splashImages;
    /**
     * Number of numbered logo images that enterSplash loaded before the first missing file.
     */
    private static int splashLogoCount;
    private static int splashCount;
    private static int splashIndex;
    private static int splashTime;
    public static SpriteSheet titleSheet;
    /**
     * Handle from loadMusic, with -1 meaning none. This convention holds for every music and sound
     * handle below.
     */
    public static int titleMusic = -1;
    private static String[][] helpTexts;
    private static int[] helpLayout;
    private static SpriteSheet helpSheet;
    private static int[] helpPages;
    private static int helpPage;
    private static String[] helpTitles;
    /**
     * Three characters per rank, ranks 0 to 4. It runs parallel to the scores at
     * objects[548..552].
     */
    public static char[] highScoreNames = new char[15];
    private static int newHighScoreRank;
    /**
     * Slot 0 to 2 of the name being entered. The character codes are at objects[553..555].
     */
    private static int nameCursor;
    private static boolean menuWraps;
    /**
     * Number of menu entries stored as action codes from objects[432]. menuIndex selects one, and
     * menuWraps decides whether moving past an end wraps around.
     */
    private static int menuCount;
    private static int menuIndex;
    /**
     * Set once at start-up. They decide whether the main and pause menus include the sound and
     * vibration toggles.
     */
    public static boolean soundSupported;
    public static boolean vibrationSupported;
    private static Image endingImage;
    private static int endingTime;
    private static int endingMusic = -1;
    private static Animation continueAnim;
    private static Animation continuedAnim;
    private static int continueAnimState;
    /**
     * Whole seconds left on the continue prompt, 10 down to 0. previousCountdown lets
     * paintContinue flash the frame a second ends.
     */
    private static int countdown;
    private static int previousCountdown;
    private static int continueMusic = -1;
    /**
     * Copies of the live settings and progress. writeSaveData writes them and readSaveData fills
     * them.
     */
    public static boolean savedSound;
    public static boolean savedVibration;
    public static boolean savedHints;
    /**
     * Set by finishing the game on difficulty 1. Starting difficulty 2 requires it.
     */
    public static boolean hardUnlocked;
    public static boolean gameCompleted;
    /**
     * Whether the main menu offers to resume from the saved level. It is cleared on new game, game
     * over and after the final level.
     */
    public static boolean canContinue;
    /**
     * Snapshot taken by levelCompleted at each level end. resumeSavedGame restores it, and
     * continueGame restores part of it.
     */
    public static int savedLevel;
    public static int savedDifficulty;
    public static int savedScore;
    public static int savedLives;
    public static int savedAmmo;
    public static int savedScopeTime;
    public static int savedShots;
    public static int savedHits;
    /**
     * Name key of the chosen language data. enterLanguage compares it with the loaded names to
     * preselect an entry.
     */
    public static String language;
    /**
     * Sub-state while state is 1: 0 playing, 1 paused, 2 pause menu, 3 briefing, 4 entry wipe, 5
     * exit wipe, 6 play continuing after the last enemy.
     */
    public static int gameState;
    public static int previousGameState;
    /**
     * -1 skips briefings. 0 to 3 is the briefing page on screen, and reaching 4 starts play.
     */
    public static int briefingIndex;
    private static int transitionTime;
    private static int levelEndTime;
    /**
     * Map size in tiles from the level file. worldWidth and worldHeight are the same in pixels.
     */
    private static int mapWidth;
    private static int mapHeight;
    public static int worldWidth;
    public static int worldHeight;
    /**
     * One byte per map cell. 0 means a missed shot leaves no hole, 2 selects hole frame 36, and
     * any other value selects frame 37.
     */
    private static byte[] holeMap;
    /**
     * Next slot of the six-entry bullet hole ring at objects[254].
     */
    private static int holeIndex;
    /**
     * Number of filled rectangles at objects[4], five ints each, drawn under the tile map.
     */
    private static int rectCount;
    private static int enemyCount;
    /**
     * Number of list entries with types 11 to 14. nextEnemy holds them back until only that many
     * enemies remain.
     */
    private static int bossCount;
    public static int enemiesLeft;
    private static boolean bossHintShown;
    /**
     * Slot number of the active enemy in the table at objects[272]. updatePlaying uses it to mark
     * that slot defeated.
     */
    private static int currentEnemy;
    private static Animation hitAnim;
    public static int hitX;
    public static int hitY;
    public static int hitAnimState;
    public static int musicLevelEnd = -1;
    public static int soundEnemyShot = -1;
    public static int soundShot = -1;
    public static int soundBonus = -1;
    public static int soundEmpty = -1;
    /**
     * Requests one full-screen clear before the world is next painted, covering the margins
     * outside the view.
     */
    public static boolean fullRedraw;
    /**
     * Set by onPause while in game. updateGame turns it into the paused sub-state, then clears it
     * every frame.
     */
    public static boolean pauseRequested;
    /**
     * Step 0 to 13 of loadLevelStep. paintLevelIntro also draws the progress bar from it out of
     * 14.
     */
    private static int loadStep;
    public static int level;
    /**
     * Random 1 to 3, chosen each time a level starts. It selects which enemy list file
     * loadLevelStep reads.
     */
    public static int levelVariant;
    private static DataInputStream levelStream;
    private static SpriteSheet levelIntroSheet;
    /**
     * Shots and hits over the whole game, updated from the per-level counts at each level end. The
     * per-level counts are reset when a level starts loading.
     */
    public static int totalShots;
    public static int totalHits;
    public static int levelShots;
    public static int levelHits;
    /**
     * Items placed in the level and items shot at least once. Both feed the item bonus in
     * enterLevelResults.
     */
    public static int itemTotal;
    public static int itemsFound;
    /**
     * Parallel arrays for the language picker, filled by enterLanguage and released by
     * leaveLanguage.
     */
    private static Image[] languageImages;
    private static String[] languageNames;
    private static int languageIndex;
    private static byte[][] languageData;
    private static String[] languageDataNames;
    private static Image languageCursor;
    /**
     * Metrics of the current font, refreshed by every setFont call. fontCharWidth is the width of
     * 'X', used for fixed-width drawing.
     */
    public static Font fontCurrent;
    public static int fontStyle;
    public static int fontHeight;
    public static int fontBaseline;
    public static int fontCharWidth;
    /**
     * Tile map set by loadTileMap. tileIds holds two bytes per tile id: either a sheet index and
     * frame, or -1 and an animation index.
     */
    private static SpriteSheet[] tileSheets;
    private static Animation[] tileAnims;
    private static byte[] tileIds;
    private static byte[] tileMap;
    public static int tileMapWidth;
    public static int tileWidth;
    public static int tileHeight;
    public static Random random = new Random();

    /**
     * Blacks out the whole screen, fills the centred layout area with the background, resets the
     * font, and leaves the viewport on the inner rectangle, so callers then draw in inner
     * coordinates.
     */
    private static void clearScreen(int background) {
        Graphics g = MainCanvas.graphics;
        MainCanvas.setViewport(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(-16777216);
        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        MainCanvas.setViewport(screenLeft, screenTop, layoutWidth, layoutHeight);
        g.setColor(background);
        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        setFont(0);
        MainCanvas.setViewport(innerLeft, innerTop, innerWidth, innerHeight);
    }

    private static void drawSoftKeys() {
        MainCanvas.setViewport(screenLeft, screenTop, layoutWidth, layoutHeight);
        // Toggles between 0 and 2 every two frames, which makes the soft-key sprites bob.
        int t2 = (stateFrames >> 1 & 1) << 1;
        // The soft-key value is drawn as the sprite frame. Frame 0 bobs upward from the
        // bottom-left corner and frame 1 nudges right.
        if (MainCanvas.softKeyLeftMask != 0) {
            int x = 2;
            int y = MainCanvas.viewHeight - 2;
            int frame;
            switch (frame = MainCanvas.softKeyLeftValue) {
                case 0:
                    y -= t2;
                    break;
                case 1:
                    x = 2 + t2;
                    break;
                default:
                    break;
            }
            // Anchor 36 is BOTTOM|LEFT in the Graphics anchor bits, which drawSprite applies by
            // hand.
            drawSprite(softKeySheet, frame, x, y, 36);
        }
        if (MainCanvas.softKeyRightMask != 0) {
            int x = MainCanvas.viewWidth - 2;
            int y = MainCanvas.viewHeight - 2;
            int frame;
            // On the right side, frame 1 nudges left instead of right, so both keys bob toward the
            // middle.
            switch (frame = MainCanvas.softKeyRightValue) {
                case 0:
                    y -= t2;
                    break;
                case 1:
                    x -= t2;
                    break;
                default:
                    break;
            }
            // Anchor 40 is BOTTOM|RIGHT, placing the sprite in the bottom-right corner.
            drawSprite(softKeySheet, frame, x, y, 40);
        }
    }

    /**
     * Runs once, on the first update after a switch, in place of that frame's updateState. An
     * enter method may set nextState itself, as enterInit does, and the chained state is then
     * entered on the following frame.
     */
    private static void enterState() throws IOException {
        switch (state) {
            case 0:
                enterInit();
                return;
            case 1:
                enterGame();
                return;
            case 2:
                enterLevelIntro();
                return;
            case 3:
                enterContinue();
                return;
            case 4:
                enterContinued();
                return;
            case 5:
                enterGameOver();
                return;
            case 6:
                enterMainMenu();
                return;
            case 7:
                enterDifficultyMenu();
                return;
            case 8:
                enterHighScores();
                return;
            case 9:
                enterHelp();
                return;
            case 10:
            // States 10 and 11 share one entry method, which branches on state to run either the
            // credits or the ending.
            case 11:
                enterAbout();
                return;
            case 12:
                enterSplash();
                return;
            case 13:
                enterTitle();
                return;
            case 14:
                enterNameEntry();
                return;
            case 15:
                enterLevelResults();
                return;
            case 17:
                enterStory();
                return;
            case 18:
                enterLanguage();
                break;
            default:
                break;
        }
    }

    /**
     * Called from render while state still holds the old value. It frees what that state's enter
     * method loaded before the next update enters the new state.
     */
    private static void leaveState() throws IOException {
        switch (state) {
            case 1:
                leaveGame();
                break;
            case 2:
                leaveLevelIntro();
                break;
            case 3:
                leaveContinue();
                break;
            case 4:
            // Both the continue animation and game over leave through freeContinueAnims. Leaving
            // state 3 keeps those animations because state 4 draws continuedAnim.
            case 5:
                freeContinueAnims();
                break;
            case 6:
                leaveMainMenu();
                break;
            case 8:
                leaveHighScores();
                break;
            case 9:
                leaveHelp();
                break;
            case 10:
            case 11:
                leaveAbout();
                break;
            case 12:
                leaveSplash();
                break;
            case 15:
                leaveLevelResults();
                break;
            case 17:
                leaveStory();
                break;
            case 18:
                leaveLanguage();
                break;
            default:
                break;
        }
        // Runs on every switch, whether or not the state has its own leave step.
        MainCanvas.latchKeys();
        GameMidlet.collectGarbage();
    }

    /**
     * Runs on every frame except a switch frame. The loading state advances exactly one load step
     * per frame, and the main and difficulty menus share one input handler.
     */
    private static void updateState(int dt) throws IOException {
        switch (state) {
            case 1:
                updateGame(dt);
                return;
            case 2:
                loadLevelStep();
                return;
            case 3:
                updateContinue();
                return;
            case 4:
                updateContinued();
                return;
            case 5:
                updateGameOver();
                return;
            case 6:
            case 7:
                updateMenu();
                return;
            case 8:
                updateHighScores(dt);
                return;
            case 9:
                updateHelp(dt);
                return;
            case 10:
                updateAbout(dt);
                return;
            case 11:
                updateEnding(dt);
                return;
            case 12:
                updateSplash(dt);
                return;
            case 13:
                updateTitle();
                return;
            case 14:
                updateNameEntry();
                return;
            case 15:
                updateLevelResults(dt);
                return;
            case 17:
                updateStory(dt);
                return;
            case 18:
                updateLanguage();
                break;
            default:
                break;
        }
    }

    /**
     * Paints whichever state is current, even on the frame a switch is pending, and then overlays
     * the soft keys.
     */
    private static void paintState() {
        switch (state) {
            case 0:
                clearScreen(-16777216);
                break;
            case 1:
                paintGame();
                break;
            case 2:
                paintLevelIntro();
                break;
            case 3:
                paintContinue();
                break;
            case 4:
                paintContinued();
                break;
            case 5:
                paintGameOver();
                break;
            case 6:
                paintMainMenu();
                break;
            case 7:
                paintDifficultyMenu();
                break;
            case 8:
                paintHighScores();
                break;
            case 9:
                paintHelp();
                break;
            case 10:
                paintAbout();
                break;
            case 11:
                paintEnding();
                break;
            case 12:
                paintSplash();
                break;
            case 13:
                drawTitle(true);
                break;
            case 14:
                paintNameEntry();
                break;
            case 15:
                paintLevelResults();
                break;
            case 17:
                paintStory();
                break;
            case 18:
                paintLanguage();
                break;
            default:
                break;
        }
        drawSoftKeys();
    }

    /**
     * Resets everything for a fresh game at the chosen difficulty and routes through the opening
     * story before level 1 loads.
     */
    private static void startNewGame(int newDifficulty) {
        level = 1;
        // The level variant is rolled again at every level start, so the enemy list can differ
        // each play.
        levelVariant = randomInt(1, 3);
        difficulty = newDifficulty;
        // Briefing index 0 makes enterGame show the four briefing pages on the first level only.
        // Later levels set -1.
        briefingIndex = 0;
        // Reason 0 falls through every case, resetting score, lives, ammo and scope time.
        resetPlayer(0);
        firstBonus = true;
        // Clearing canContinue and saving right away stops the menu from offering an older saved
        // game once a new one has begun.
        canContinue = false;
        savedScore = 0;
        savedDifficulty = difficulty;
        savedShots = 0;
        savedHits = 0;
        totalShots = 0;
        totalHits = 0;
        storyIndex = 0;
        nextState = 17;
        saveSettings();
    }

    /**
     * Called from the exit wipe once transitionTime runs out. Setting nextState there means the
     * state changes on the next frame, so this runs once per level.
     */
    private static void levelCompleted() {
        // The level is incremented before the snapshot, so savedLevel is the next level to play.
        // Finishing level 5 gives 6, which marks the game as won.
        level++;
        totalShots += levelShots;
        totalHits += levelHits;
        savedLevel = level;
        savedScore = score;
        savedLives = lives;
        savedAmmo = ammo;
        savedScopeTime = scopeTime;
        savedShots = totalShots;
        savedHits = totalHits;
        if (level > 5) {
            canContinue = false;
            // Finishing on difficulty 1 unlocks difficulty 2. An easy finish changes neither flag,
            // and a hard finish sets only gameCompleted.
            if (difficulty == 1) {
                hardUnlocked = true;
                gameCompleted = true;
            }
            if (difficulty == 2) {
                gameCompleted = true;
            }
        } else {
            levelVariant = randomInt(1, 3);
            // Briefings are not repeated on later levels.
            briefingIndex = -1;
            // Reason 2 refills ammo and scope time for the difficulty but keeps lives and score.
            resetPlayer(2);
            canContinue = true;
        }
        saveSettings();
        nextState = 15;
    }

    /**
     * Restarts the same level after the player accepts the continue prompt. Reason 1 refills
     * lives, ammo and scope time, while score and shot counts roll back to the snapshot from the
     * last level end, so points earned in the failed attempt are lost.
     */
    private static void continueGame() {
        levelVariant = randomInt(1, 3);
        briefingIndex = -1;
        resetPlayer(1);
        score = savedScore;
        totalShots = savedShots;
        totalHits = savedHits;
        nextState = 2;
    }

    /**
     * Starts play from the snapshot that the last level end saved, for the menu entry shown while
     * canContinue is set.
     */
    private static void resumeSavedGame() {
        level = savedLevel;
        difficulty = savedDifficulty;
        levelVariant = randomInt(1, 3);
        briefingIndex = -1;
        // Reason 3 matches no case, so only shot, motion and shake fields are cleared. Every
        // gameplay value is then restored from the saved fields below.
        resetPlayer(3);
        score = savedScore;
        lives = savedLives;
        ammo = savedAmmo;
        scopeTime = savedScopeTime;
        totalShots = savedShots;
        totalHits = savedHits;
        // The first-bonus hint belongs to new games only.
        firstBonus = false;
        nextState = 2;
    }

    /**
     * objects[552] holds the fifth and lowest high score, so a score that ties it also goes to
     * name entry. Otherwise the game returns to the title.
     */
    private static void gameOver() {
        if (score >= objects[552]) {
            nextState = 14;
            return;
        }
        nextState = 13;
    }

    /**
     * Reads the save record, or defaults when it is missing or invalid, and applies the stored
     * sound, vibration and hint settings.
     */
    private static void loadSettings() {
        loadSaveData();
        MainCanvas.setSoundEnabled(savedSound);
        MainCanvas.setVibrationEnabled(savedVibration);
        hintsOn = savedHints;
    }

    /**
     * Copies the live settings into the saved fields, then rewrites the whole record, including
     * high scores and level progress. Every settings change and progress point calls this.
     */
    private static void saveSettings() {
        savedSound = MainCanvas.isSoundEnabled();
        savedVibration = MainCanvas.isVibrationEnabled();
        savedHints = hintsOn;
        writeSave();
    }

    /**
     * Example: a 240 by 320 screen gives a 176 by 208 layout at (32, 56), an inner rectangle of
     * 172 by 204 at (34, 58), and a world view of 176 by 208.
     */
    public final void onResize(int screenW, int screenH) {
        int mw = screenW;
        if (screenW >= 176) {
            mw = 176;
        }
        int mh = screenH;
        if (screenH >= 208) {
            mh = 208;
        }
        screenLeft = screenW - mw >>> 1;
        screenTop = screenH - mh >>> 1;
        layoutWidth = mw;
        layoutHeight = mh;
        innerLeft = screenLeft + 2;
        innerTop = screenTop + 2;
        innerWidth = layoutWidth - 2 - 2;
        innerHeight = layoutHeight - 2 - 2;
        halfInnerWidth = innerWidth >>> 1;
        marginX = (screenW - mw) / 2;
        marginY = (screenH - mh) / 2;
        cellWidth = mw;
        cellHeight = mh;
        halfCellWidth = mw / 2;
    }

    private static void enterInit() throws IOException {
        MainCanvas.clearSoftKeyMasks();
        // The 0 and 1 calls to manageResourceArchive bracket resource loads here and in the other
        // enter methods.
        MainCanvas.manageResourceArchive(0);
        softKeySheet = loadSheet("bar.tar.ts", null, null, false, false);
        MainCanvas.manageResourceArchive(1);
        // Capabilities are checked once, before the saved settings are applied.
        soundSupported = MainCanvas.isMidiSupported();
        vibrationSupported = MainCanvas.isVibrationSupported();
        loadSettings();
        // Language selection is the first screen after start-up.
        nextState = 18;
    }

    public final void destroyApp(boolean isUrgent) {
    }

    /**
     * Pause is only requested during gameplay. Other states simply stop and resume.
     */
    public final void onPause() {
        if (state == 1) {
            pauseRequested = true;
        }
    }

    /**
     * The next paintGame clears the whole screen, including the margins around the world view.
     */
    public final void onResume() {
        fullRedraw = true;
    }

    /**
     * On a frame with a pending switch, the timers are zeroed and the new state is entered without
     * an update. Otherwise the timers advance and the current state is updated. An IOException
     * from any enter or update sets quitRequested.
     */
    public final void update(int dt, int elapsed) {
        MainCanvas.latchKeys();
        try {
            if (nextState >= 0) {
                previousState = state;
                state = nextState;
                nextState = -1;
                stateTime = 0;
                stateRealTime = 0;
                stateFrames = 0;
                enterState();
            } else {
                stateTime += dt;
                stateRealTime += elapsed;
                stateFrames++;
                updateState(dt);
            }
        }
        catch (IOException e) {
            quitRequested = true;
        }
    }

    public final void render() {
        try {
            paintState();
            // Leaving after painting lets the final frame of the old state still draw with its
            // resources. They are freed before the next update enters the new state.
            if (nextState >= 0) {
                leaveState();
            }
        }
        catch (IOException e) {
            quitRequested = true;
        }
    }

    /**
     * Loads the shot animation on the game sheet, so it has to run after load step 6 has set
     * gameSheet.
     */
    private static void loadShotResources() throws IOException {
        shotAnim = Animation.load("ashhe", gameSheet, 0);
        scopeImage = MainCanvas.loadImage("ll.png");
    }

    private static void freeShotResources() {
        shotAnim = null;
        scopeImage = null;
    }

    /**
     * The switch falls through from a lower reason to the higher ones: 0 also resets score, 0 and
     * 1 also reset lives, and 0 to 2 reset ammo and scope time. Other reasons clear only the
     * per-shot and motion fields above.
     */
    private static void resetPlayer(int reason) {
        hitCount = 0;
        shotAnimState = 0;
        ammoRegenTime = 0;
        shotCooldown = 0;
        recoilX = 0;
        recoilY = 0;
        velocityX = 0;
        velocityY = 0;
        moveX = 0;
        moveY = 0;
        shakeOffset = 0;
        switch (reason) {
            case 0:
                score = 0;
            case 1:
                // Starting lives are 8, 5 or 3 for difficulty 0, 1 or 2.
                switch (difficulty) {
                    case 0:
                        lives = 8;
                        break;
                    case 1:
                        lives = 5;
                        break;
                    case 2:
                        lives = 3;
                        break;
                    default:
                        break;
                }
            case 2:
                // Starting ammo and scope time: 36 and 18000, 30 and 12000, or 24 and 8000. An
                // early return and a break end the switch the same way.
                switch (difficulty) {
                    case 0:
                        ammo = 36;
                        scopeTime = 18000;
                        return;
                    case 1:
                        ammo = 30;
                        scopeTime = 12000;
                        return;
                    case 2:
                        ammo = 24;
                        scopeTime = 8000;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the one-time setup of the new player state, then records it and zeroes its timer.
     */
    private static void setPlayerState(int newState) {
        switch (newState) {
            // State 1 stops every cursor and camera motion and starts the shake at 8 pixels.
            // Clearing cameraDx keeps the shake vertical.
            case 1:
                recoilX = 0;
                recoilY = 0;
                velocityX = 0;
                velocityY = 0;
                moveX = 0;
                moveY = 0;
                cameraDx = 0;
                shakeOffset = 8;
                break;
            case 2:
                shakeOffset = 0;
                break;
            case 4:
                // Records the scope time at the start of this scope use, for the low-scope hint
                // check.
                scopeTimeAtStart = scopeTime;
                break;
            default:
                break;
        }
        playerState = newState;
        playerStateTime = 0;
    }

    /**
     * Runs once per playing frame. It advances timers, the shot animation and ammo refill, then
     * the player state, and switches state at the end so the new state's setup runs after this
     * frame's logic.
     */
    private static void updatePlayer(int dt) {
        shotCooldown += dt;
        playerStateTime += dt;
        int newState = -1;
        int pressed;
        // Presses are edge-triggered and drive shooting and entering the scope. Movement and scope
        // holding use presses or held keys.
        int buttons = (pressed = MainCanvas.frameKeysPressed) | MainCanvas.frameKeysHeld;
        if ((shotAnimState & 3) != 0) {
            shotAnimState = shotAnim.update(shotAnimState, 100);
        }
        ammoRegenTime += dt;
        // Refill works only below 6 bullets: one bullet per 2000 ms since the last shot or refill.
        if (ammo < 6 && ammoRegenTime >= 2000) {
            ammo++;
            ammoRegenTime = 0;
        }
        switch (playerState) {
            case 0: {
                // The scope keys only open the scope while scope time is left. Pressing them also
                // skips shooting for that frame.
                if ((pressed & 0x1800) != 0 && scopeTime > 0) {
                    newState = 4;
                    break;
                }
                // With no ammo, the empty sound plays. With ammo, a shot fires only once 400 ms
                // have passed since the last one.
                if ((pressed & 0x20040) != 0) {
                    if (ammo > 0) {
                        if (shotCooldown >= 400) {
                            shoot();
                        }
                    } else {
                        MainCanvas.playMusic(soundEmpty, 1);
                    }
                }
                int dx = 0;
                int dy = 0;
                // Up is tested before down and left before right, so opposite keys held together
                // resolve to up or left.
                if ((buttons & 0x1e7bc) != 0) {
                    if ((buttons & 0x801c) != 0) {
                        dy = -2;
                    } else if ((buttons & 0x10700) != 0) {
                        dy = 2;
                    }
                    if ((buttons & 0x2124) != 0) {
                        dx = -2;
                    } else if ((buttons & 0x4490) != 0) {
                        dx = 2;
                    }
                }
                // A change of direction restarts velocity. Holding one direction gives speeds of
                // 2, 4, 6 and then 6 on the following frames.
                if (moveX != dx) {
                    velocityX = 0;
                }
                if (moveY != dy) {
                    velocityY = 0;
                }
                moveX = dx;
                moveY = dy;
                velocityX += moveX;
                velocityY += moveY;
                if (velocityX > 6) {
                    velocityX = 6;
                } else if (velocityX < -6) {
                    velocityX = -6;
                }
                if (velocityY > 6) {
                    velocityY = 6;
                } else if (velocityY < -6) {
                    velocityY = -6;
                }
                // The cursor moves by velocity plus the pending recoil. setCursor clamps the box
                // inside the world.
                setCursor(cursorLeft + velocityX + recoilX, cursorTop + velocityY + recoilY, 0);
                // Recoil decays to 7/16 each frame with integer division, for example 5 then 2
                // then 0, so it lasts about two frames.
                recoilX *= 7;
                recoilX /= 16;
                recoilY *= 7;
                recoilY /= 16;
                // The camera follows the cursor box after the box has moved.
                followCursor(cursorLeft, cursorTop, cursorRight, cursorBottom);
                break;
            }
            case 1:
                // Shakes for 1500 ms after a hit, then starts the camera pan.
                shakeCamera();
                if (playerStateTime >= 1500) {
                    newState = 2;
                }
                break;
            case 2:
                // Pans toward the enemy centre. It ends when both steps are 0, meaning the camera
                // reached the target or was stopped at a world edge.
                centerCamera(enemyCenterX, enemyCenterY);
                if (cameraDx == 0 && cameraDy == 0) {
                    newState = 3;
                }
                break;
            case 3:
                // After 3 seconds, the cursor is centred on the enemy (anchor 3) if lives are not
                // negative. Otherwise the continue prompt opens.
                if (playerStateTime >= 3000) {
                    if (lives >= 0) {
                        setCursor(enemyCenterX, enemyCenterY, 3);
                        newState = 0;
                        break;
                    }
                    nextState = 3;
                }
                break;
            case 4:
                // Scope time drains by real frame time. Running out ends the scope use without the
                // hint check.
                scopeTime -= dt;
                if (scopeTime < 0) {
                    scopeTime = 0;
                    newState = 0;
                    break;
                }
                if ((buttons & 0x1800) == 0) {
                    newState = 0;
                    // Releasing the scope keys returns to aiming. The low-scope hint appears only
                    // if this use started at 2000 or more and ended below it.
                    if (scopeTimeAtStart >= 2000 && scopeTime < 2000) {
                        showHint(1, false);
                    }
                }
                break;
            default:
                break;
        }
        if (newState >= 0) {
            setPlayerState(newState);
        }
    }

    /**
     * Spends one bullet and starts the shot animation, sound and recoil at the aim point. The shot
     * then goes to the first target that takes it: the enemy, the bonus, an item, or else the wall
     * as a hole.
     */
    private static void shoot() {
        ammo--;
        levelShots++;
        shotCooldown = 0;
        MainCanvas.playMusic(soundShot, 1);
        // The low-ammo hint appears exactly when a shot leaves 6 bullets.
        if (ammo == 6) {
            showHint(0, false);
        }
        // Shooting restarts the refill wait, so bullets only come back after 2 seconds without
        // firing.
        ammoRegenTime = 0;
        shotAnimState = 1;
        shotX = cursorX;
        shotY = cursorY;
        recoilX = randomInt(-5, 5);
        recoilY = randomInt(-5, 5);
        if (hitEnemy(cursorX, cursorY)) {
            // Hitting the hostage counts as no hit and costs the player a life. hitPlayer(false)
            // does not add to hitCount.
            if (enemyState == 3) {
                hitPlayer(false);
                return;
            }
            levelHits++;
            // State 2 means this shot killed the enemy, which may give a kill hint.
            if (enemyState == 2) {
                showHint(4, false);
            }
            return;
        }
        int bonus;
        // The bonus type is read before hitBonus clears it, so collectBonus gets the type that was
        // shot.
        if ((bonus = bonusType) >= 0 && hitBonus(cursorX, cursorY)) {
            levelHits++;
            collectBonus(bonus);
            return;
        }
        if (itemCount > 0 && hitItem(cursorX, cursorY)) {
            levelHits++;
            return;
        }
        addHole(cursorX, cursorY);
    }

    /**
     * Score is capped at 99999 because the HUD shows exactly five digits.
     */
    private static void addScore(int points) {
        score += points;
        if (score > 99999) {
            score = 99999;
        }
    }

    /**
     * The first need found wins: scope time below 4000, then ammo below 12, then a last life. -1
     * means nothing is short, and spawnBonus then uses the type it was given.
     */
    private static int neededBonus() {
        int bonus = -1;
        if (scopeTime < 4000) {
            bonus = 1;
        } else if (ammo < 12) {
            bonus = 2;
        } else if (lives == 1) {
            bonus = 0;
        }
        return bonus;
    }

    /**
     * Applies a shot bonus. Lives go up by one to at most 9, scope time rises by 4-difficulty
     * units of 2000 ms up to 18000, ammo rises by 3-difficulty clips of 6 up to 60, and points are
     * scaled by difficulty.
     */
    private static void collectBonus(int itemIndex) {
        int points = 0;
        int clips = 0;
        int time = 0;
        int diff = difficulty;
        boolean consume = false;
        switch (itemIndex) {
            case 0:
                if (lives < 9) {
                    lives++;
                }
                consume = true;
                break;
            case 1:
                // Example: easy adds 4 units, 8000 ms; normal adds 6000; hard adds 4000.
                time = 4 - diff;
                consume = true;
                break;
            case 2:
                // Example: easy adds 3 clips, 18 bullets; hard adds a single clip of 6.
                clips = 3 - diff;
                consume = true;
                break;
            case 3:
                points = 50;
                break;
            case 4:
                points = 100;
                break;
            case 5:
                points = 250;
                break;
            default:
                break;
        }
        if (points > 0) {
            showHint(3, false);
            if (diff == 0) {
                // Easy halves points, rounding up: 50 gives 25 and 250 gives 125. Hard doubles
                // them.
                points = points + 1 >> 1;
            } else if (diff == 2) {
                points <<= 1;
            }
            addScore(points);
        } else if (clips > 0) {
            ammo += clips * 6;
            if (ammo > 60) {
                ammo = 60;
            }
        } else if (time > 0) {
            scopeTime += time * 2000;
            if (scopeTime > 18000) {
                scopeTime = 18000;
            }
        }
        // Life, scope and ammo bonuses may show the bonus hint.
        if (consume) {
            showHint(5, false);
        }
    }

    /**
     * Takes a life only while the player is freely aiming. During the scope, the shake, the pan or
     * the respawn wait the hit is ignored, and the false return tells the enemy it missed.
     */
    private static boolean hitPlayer(boolean byEnemy) {
        if (playerState == 0) {
            lives--;
            // Reaching 0 spare lives is the last life, and play still goes on.
            if (lives == 0) {
                showHint(2, false);
            }
            if (byEnemy) {
                if (hitCount == 0 && level == 1) {
                    showHint(9, false);
                }
                hitCount++;
            }
            MainCanvas.vibrateFor(400);
            setPlayerState(1);
            return true;
        }
        return false;
    }

    /**
     * Draws in world-view coordinates by subtracting the camera corner. The shot animation is
     * drawn in every player state, over the cursor or overlay for that state.
     */
    private static void drawPlayer() {
        if ((shotAnimState & 3) != 0) {
            shotAnim.draw(shotAnimState, shotX - cameraLeft, shotY - cameraTop, 0);
        }
        switch (playerState) {
            case 0:
                gameSheet.draw(0, cursorLeft - cameraLeft, cursorTop - cameraTop);
                // Direction arrows to the enemy appear only during normal play, while the enemy is
                // active or waiting and enemies remain.
                if (gameState == 0 && (enemyState == 0 || enemyState == 4) && enemiesLeft > 0) {
                    drawEnemyArrows(cursorX, cursorY, enemyLeft, enemyTop, enemyRight, enemyBottom);
                    return;
                }
                break;
            case 1:
                gameSheet.draw(1, cursorLeft - cameraLeft, cursorTop - cameraTop);
                return;
            case 3:
                // During the respawn wait the HUD appears, unless the player is out of lives and
                // heading to the continue prompt.
                if (lives >= 0) {
                    drawHud(lives, scopeTime, score);
                    return;
                }
                break;
            case 4:
                // The scope overlay is centred in the world view with anchor 3 (HCENTER|VCENTER),
                // and the HUD is drawn over it.
                MainCanvas.graphics.drawImage(scopeImage, cellWidth >> 1, cellHeight >> 1, 3);
                drawHud(lives, scopeTime, score);
                break;
            default:
                break;
        }
    }

    /**
     * Places the 22 by 22 cursor box. The anchor bits follow the Graphics convention: 1 centres
     * and 8 right-aligns horizontally, while 2 centres and 0x20 bottom-aligns vertically. Example:
     * (100, 50) with anchor 3 gives left 89, top 39 and centre (100, 50). Near an edge the box is
     * clamped inside the world, so the centre may differ from the point asked for.
     */
    private static void setCursor(int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= 11;
        } else if ((anchor & 8) != 0) {
            x -= 22;
        }
        if ((anchor & 2) != 0) {
            y -= 11;
        } else if ((anchor & 0x20) != 0) {
            y -= 22;
        }
        if (x < 0) {
            x = 0;
        } else if (x + 22 > worldWidth) {
            x = worldWidth - 22;
        }
        if (y < 0) {
            y = 0;
        } else if (y + 22 > worldHeight) {
            y = worldHeight - 22;
        }
        cursorLeft = x;
        cursorTop = y;
        cursorRight = x + 22 - 1;
        cursorBottom = y + 22 - 1;
        cursorX = x + 11;
        cursorY = y + 11;
    }

    /**
     * Counts the full clips held in reserve beyond the clip in use. Examples: 14 bullets give 2,
     * 12 give 1, 6 give 0, and 0 give 0.
     */
    private static int clipCount() {
        int clips = 0;
        if (ammo > 0) {
            clips = ammo / 6;
            if (ammo % 6 == 0) {
                clips--;
            }
        }
        return clips;
    }

    /**
     * Counts the empty slots in the clip in use. Examples: 14 bullets leave 2 in the clip, so 4
     * are missing; 12 give a full clip, so 0 are missing; 0 bullets give 6 missing.
     */
    private static int missingBullets() {
        int bullets = 0;
        if (ammo > 0 && (bullets = ammo % 6) == 0) {
            bullets = 6;
        }
        return 6 - bullets;
    }

    /**
     * Draws the lives digit top-left, the scope digit near the centre, the reserve clip digit and
     * the bullet pips top-right, and the five-digit score at the bottom. Digit frames are 12 plus
     * the digit, so every value must stay 0 to 9.
     */
    private static void drawHud(int lifeCount, int time, int points) {
        if (hintTime >= 0) {
            hideHint();
        }
        gameSheet.draw(3, 2, 2);
        gameSheet.draw(11, 24, 8);
        gameSheet.draw(12 + lifeCount, 32, 6);
        int sec;
        if (time < 0) {
            sec = 0;
        } else {
            // Shows scope time in started 2000 ms units minus one. 18000 shows 8, 2001 shows 1,
            // and 2000 shows 0.
            sec = (time - 1) / 2000;
        }
        int x = halfCellWidth;
        x -= 15;
        gameSheet.draw(4, x, 3);
        x += 16;
        gameSheet.draw(11, x, 8);
        x += 8;
        gameSheet.draw(12 + sec, x, 6);
        int clips = clipCount();
        int ammoX;
        // Example: a 176-pixel-wide view puts the ammo icon at x 141.
        int clipX = ammoX = cellWidth - 1 - 2 - 6 - 1 - 7 - 1 - 17;
        gameSheet.draw(5, ammoX, 3);
        ammoX += 18;
        gameSheet.draw(11, ammoX, 8);
        ammoX += 8;
        gameSheet.draw(12 + clips, ammoX, 6);
        // Each case also draws the bullets of the cases below it.
        switch (missingBullets()) {
            // The cases fall through, so 0 missing draws all six pips and 5 missing draws one. 6
            // missing, an empty clip, matches no case and draws none.
            case 0:
                gameSheet.draw(8, clipX + 11, 8);
            case 1:
                gameSheet.draw(8, clipX + 11, 13);
            case 2:
                gameSheet.draw(8, clipX + 7, 15);
            case 3:
                gameSheet.draw(8, clipX + 3, 13);
            case 4:
                gameSheet.draw(8, clipX + 3, 8);
            case 5:
                gameSheet.draw(8, clipX + 7, 6);
                break;
            default:
                break;
        }
        int scoreX = halfCellWidth;
        scoreX -= 31;
        int bottom = cellHeight - 1 - 1;
        gameSheet.draw(6, scoreX, bottom - 19 + 1);
        int digitBottom = cellHeight - 4 - 1;
        scoreX += 19;
        gameSheet.draw(11, scoreX, digitBottom - 9 + 1);
        scoreX += 43;
        int y = digitBottom - 11 + 1;
        // Digits are drawn right to left, 7 pixels apart, starting at x 119 on a 176-pixel view.
        // Leading zeros are always shown, e.g. 625 appears as 00625.
        for (int digits = 5; digits > 0; digits--) {
            int digit = points % 10;
            scoreX -= 7;
            gameSheet.draw(12 + digit, scoreX, y);
            points /= 10;
        }
    }

    /**
     * Shows the enemy's fire countdown as started seconds minus one above the bottom-right corner.
     * Example: 5000 ms shows 4 and 1 ms shows 0.
     */
    private static void drawEnemyTimer(int time) {
        int x = cellWidth - 2 - 21;
        int bottom;
        int y = (bottom = cellHeight - 20 - 1) - 26 + 1;
        gameSheet.draw(7, x, y);
        int y2 = bottom - 5 - 11 + 1;
        x += 10;
        int digit;
        if (time <= 0) {
            digit = 0;
        } else {
            digit = (time - 1) / 1000;
        }
        drawSprite(gameSheet, 12 + digit, x, y2, 17);
    }

    /**
     * Each distance is measured from a band one quarter of the view wide and high around the aim
     * point. A positive value means the enemy lies beyond that band on that side. Example: on a
     * 176-wide view, an enemy whose left edge is 200 pixels right of the aim point gives 200 - 44
     * = 156, so interval 5.
     */
    private static void drawEnemyArrows(int px, int py, int left, int top, int right, int bottom) {
        int qw = cellWidth >> 2;
        int qh = cellHeight >> 2;
        drawArrows(px, py, blinkInterval(left - (px + qw)), blinkInterval(px - qw - right), blinkInterval(py - qh - bottom), blinkInterval(top - (py + qh)));
    }

    /**
     * Draws each arrow only on frames divisible by its interval. The arrows sit outside the cursor
     * box, centred on the aim point: frame 2 on the right, 39 on the left, 38 above and 40 below.
     */
    private static void drawArrows(int px, int py, int rightBlink, int leftBlink, int topBlink, int bottomBlink) {
        int f = stateFrames;
        int x = px - cameraLeft;
        int y = py - cameraTop;
        int left = cursorLeft - cameraLeft;
        int right = cursorRight - cameraLeft;
        int top = cursorTop - cameraTop;
        int bottom = cursorBottom - cameraTop;
        if (rightBlink > 0 && f % rightBlink == 0) {
            drawSprite(gameSheet, 2, right + 2, y, 6);
        }
        if (leftBlink > 0 && f % leftBlink == 0) {
            drawSprite(gameSheet, 39, left - 1, y, 10);
        }
        if (topBlink > 0 && f % topBlink == 0) {
            drawSprite(gameSheet, 38, x, top - 1, 33);
        }
        if (bottomBlink > 0 && f % bottomBlink == 0) {
            drawSprite(gameSheet, 40, x, bottom + 2, 17);
        }
    }

    /**
     * A farther enemy gives a longer interval, so its arrow is drawn on fewer frames. A negative
     * distance, meaning the enemy is not beyond the band on that side, gives 0 and no arrow.
     */
    private static int blinkInterval(int distance) {
        if (distance >= 144) {
            return 5;
        }
        if (distance >= 96) {
            return 4;
        }
        if (distance >= 32) {
            return 3;
        }
        if (distance >= 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Sets up the hint box and feeds its wrapped text through the shared scroll-text state in mode
     * 1 with 2000 ms pauses. While a hint is up, that state belongs to the hint.
     */
    private static void showHintBox(String text, int icon, boolean persistent, int x, int y, int width, int height) {
        hintTime = 0;
        hintVisible = true;
        hintPersistent = persistent;
        if (icon < 0) {
            // A negative icon picks icon frame 9 or 10 at random.
            hintIcon = randomInt(9, 10);
        } else {
            hintIcon = icon;
        }
        hintX = x;
        hintY = y;
        hintWidth = width;
        hintHeight = height;
        // The text sits right of a 31-pixel icon column with 2 pixels of padding. marginX and
        // marginY are added because the scroll viewport uses screen coordinates, while the box is
        // drawn in world-view coordinates.
        int textLeft = marginX + x + 31;
        int textRight = marginX + width - 2;
        int textTop = marginY + y + 2;
        int textBottom = marginY + height - 2;
        int boxWidth = textRight - textLeft + 1;
        int boxHeight = textBottom - textTop + 1;
        setFont(0);
        String[][] texts = new String[1][];
        texts[0] = wrapText(text, boxWidth);
        // A two-pair layout: set the colour, then draw text block 0.
        setScrollText(null, new int[]{1, -16777216, 0, 0}, 0, 4, texts, null, null, textLeft, textTop, boxWidth, boxHeight, 1, 2000);
    }

    private static void showHint(int text, boolean force) {
        // When hints are switched off, only forced hints appear: the briefings, the first bonus
        // and the boss warning.
        if (!hintsOn && !force) {
            return;
        }
        // While the active enemy is type 9, unforced hints other than 11 are suppressed.
        if (!force && enemyType == 9 && text != 11) {
            return;
        }
        // Two rolls gate the optional messages: the score hint shows 25% of the time, the kill
        // hint 15% and the bonus hint 50%, with the second roll picking between two texts.
        int r1 = randomInt(0, 99);
        int r2 = randomInt(0, 99);
        String message = null;
        int icon = -1;
        boolean persistent = false;
        switch (text) {
            case 0:
                message = Texts.hintAmmoLow;
                break;
            case 1:
                message = Texts.hintScopeLow;
                break;
            case 2:
                message = Texts.hintLastLife;
                break;
            case 3:
                if (r1 < 25) {
                    if (r2 < 50) {
                        message = Texts.hintScore1;
                        break;
                    }
                    message = Texts.hintScore2;
                }
                break;
            case 4:
                if (r1 < 15) {
                    if (r2 < 50) {
                        message = Texts.hintKill1;
                        break;
                    }
                    message = Texts.hintKill2;
                }
                break;
            case 5:
                if (r1 < 50) {
                    message = Texts.hintBonus;
                }
                break;
            case 6:
                message = Texts.briefing1;
                icon = 10;
                persistent = true;
                break;
            case 7:
                // Briefing texts carry placeholder characters that are replaced with the key
                // labels to show.
                message = Texts.briefing2.replace('%', '5');
                icon = 9;
                persistent = true;
                break;
            case 8:
                // Case 8 falls through to share case 9's text. As a briefing it is persistent with
                // icon 10, while hint 9 after the first enemy hit times out with a random icon.
                icon = 10;
                persistent = true;
            case 9:
                message = Texts.briefing3.replace('%', '*').replace('@', '#');
                break;
            case 10:
                message = Texts.briefing4.replace('%', '0');
                icon = 9;
                persistent = true;
                break;
            case 11:
                message = Texts.hintBoss;
                break;
            case 12:
                message = Texts.hintFirstBonus;
                break;
            default:
                break;
        }
        int height;
        // The box is 20% of the view height, at least 38 pixels. Example: 208 gives 41.
        if ((height = 20 * cellHeight / 100) < 38) {
            height = 38;
        }
        if (message != null) {
            showHintBox(message, icon, persistent, 0, 0, cellWidth, height);
        }
    }

    /**
     * Draws the hint inside the world view: a filled rounded box, the icon at the bottom-left, and
     * the scrolled text in the viewport set by showHintBox.
     */
    private static void drawHint() {
        Graphics g = MainCanvas.graphics;
        g.setColor(-1);
        g.fillRoundRect(hintX, hintY, hintWidth - 1, hintHeight - 1, 10, 10);
        g.setColor(-16777216);
        g.drawRoundRect(hintX, hintY, hintWidth - 1, hintHeight - 1, 10, 10);
        int textH = gameSheet.getHeight(hintIcon);
        gameSheet.draw(hintIcon, hintX + 4, hintY + hintHeight - 1 - textH);
        drawScrollText(0, 0);
    }

    /**
     * A non-persistent hint closes once 4500 ms have built up. Until then its text keeps
     * scrolling.
     */
    private static void updateHint(int dt) {
        if (!hintPersistent && hintTime >= 4500) {
            hideHint();
            return;
        }
        hintTime += dt;
        updateScrollText(dt);
    }

    private static void hideHint() {
        clearScrollText();
        hintVisible = false;
    }

    /**
     * Loads animations for every enemy type whose bit is set in typeMask, plus the three muzzle
     * flashes on the game sheet. Types that share a sheet index load that sheet once, through the
     * local cache, and each type gets three animations at index type*3.
     */
    private static void loadEnemyAnims(int typeMask) throws IOException {
        enemyAnims[46] = Animation.load("ashenfg", gameSheet, 0);
        enemyAnims[47] = Animation.load("ashenmg", gameSheet, 0);
        enemyAnims[48] = Animation.load("ashenbg", gameSheet, 0);
        SpriteSheet[] sheets = new SpriteSheet[15];
        // Both tables are indexed by type. Types 0 and 2, 5 and 6, and 11 to 14 share sheets,
        // while the animation sets stay distinct per type.
        int[] sheetIndexes = {0, 9, 0, 13, 14, 2, 2, 12, 10, 8, 11, 4, 4, 4, 4};
        int[] animSets = {0, 9, 1, 13, 14, 2, 3, 12, 10, 8, 11, 4, 5, 6, 7};
        int typeBit = 15;
        while (--typeBit >= 0) {
            if ((typeMask & 1 << typeBit) != 0) {
                int sheetIndex = sheetIndexes[typeBit];
                SpriteSheet sheet;
                if ((sheet = sheets[sheetIndex]) == null) {
                    sheet = sheets[sheetIndex] = loadSheet(new StringBuffer().append("ben").append(sheetIndex).append(".ten").append(sheetIndex).append(".ts")
                            .toString(), null, null, false, false);
                }
                String prefix = new StringBuffer().append("aen").append(animSets[typeBit]).toString();
                int animIndex = typeBit * 3;
                enemyAnims[animIndex] = Animation.load(new StringBuffer().append(prefix).append("sd").toString(), sheet, 0);
                enemyAnims[animIndex + 1] = Animation.load(new StringBuffer().append(prefix).append("ht").toString(), sheet, 0);
                enemyAnims[animIndex + 2] = Animation.load(new StringBuffer().append(prefix).append("dh").toString(), sheet, 0);
                // Only type 7 also loads the hostage animation at index 45, which setEnemyState
                // uses for event 3.
                if (typeBit == 7) {
                    enemyAnims[45] = Animation.load(new StringBuffer().append(prefix).append("ot").toString(), sheet, 0);
                }
            }
        }
    }

    /**
     * Clears all 49 slots and the current references, so the next level's loadEnemyAnims starts
     * from an empty table.
     */
    private static void freeEnemyAnims() {
        int i = 49;
        while (--i >= 0) {
            enemyAnims[i] = null;
        }
        enemyAnim = null;
        muzzleAnim = null;
    }

    /**
     * Resets per-enemy flags and animations and takes hit points, score, fire delay, muzzle flash
     * and bonus type from the table for this type, then scales score and delay by difficulty. It
     * does not set bounds or state; nextEnemy calls setEnemyBounds and setEnemyState next.
     */
    private static void setupEnemy(int type, int x, int y) {
        enemyType = type;
        enemyX = x;
        enemyY = y;
        enemyKilled = false;
        enemyDone = false;
        playerWasHit = false;
        enemyAnimState = 0;
        muzzleAnimState = 0;
        int hitPoints = 0;
        int points = 0;
        int delay = 0;
        int muzzleAnimIndex = 0;
        int bonus = 0;
        switch (type) {
            case 0:
                hitPoints = 2;
                points = 5;
                delay = 5000;
                muzzleAnimIndex = 47;
                bonus = 3;
                break;
            case 1:
                hitPoints = 2;
                points = 5;
                delay = 5000;
                muzzleAnimIndex = 47;
                bonus = 3;
                break;
            case 2:
                hitPoints = 2;
                points = 5;
                delay = 5000;
                muzzleAnimIndex = 47;
                bonus = 3;
                break;
            case 3:
                hitPoints = 2;
                points = 20;
                delay = 4000;
                muzzleAnimIndex = 47;
                bonus = 4;
                break;
            case 4:
                hitPoints = 2;
                points = 20;
                delay = 4000;
                muzzleAnimIndex = 47;
                bonus = 4;
                break;
            case 5:
                hitPoints = 1;
                points = 15;
                delay = 6000;
                muzzleAnimIndex = 47;
                bonus = 3;
                break;
            case 6:
                hitPoints = 1;
                points = 15;
                delay = 6000;
                muzzleAnimIndex = 47;
                bonus = 3;
                break;
            case 7:
                hitPoints = 1;
                points = 100;
                delay = 5000;
                muzzleAnimIndex = 46;
                bonus = 4;
                break;
            case 8:
                hitPoints = 2;
                points = 10;
                delay = 5000;
                muzzleAnimIndex = 47;
                bonus = 3;
                break;
            case 9:
                hitPoints = 1;
                points = 30;
                delay = 6000;
                muzzleAnimIndex = 48;
                bonus = 5;
                break;
            case 10:
                hitPoints = 1;
                points = 50;
                delay = 3000;
                muzzleAnimIndex = 46;
                bonus = 5;
                break;
            case 11:
                hitPoints = 4;
                points = 500;
                delay = 6000;
                muzzleAnimIndex = 46;
                bonus = 5;
                break;
            case 12:
                hitPoints = 3;
                points = 500;
                delay = 5000;
                muzzleAnimIndex = 46;
                bonus = 5;
                break;
            case 13:
                hitPoints = 2;
                points = 500;
                delay = 4000;
                muzzleAnimIndex = 46;
                bonus = 5;
                break;
            case 14:
                hitPoints = 1;
                points = 500;
                delay = 3000;
                muzzleAnimIndex = 46;
                bonus = 5;
                break;
            default:
                break;
        }
        int diff;
        if ((diff = difficulty) == 0) {
            // Easy halves points, rounding up, and adds a second to the delay. Example: type 0
            // gives 3 points and fires after 6000 ms.
            points = (points + 1) / 2;
            delay += 1000;
        } else if (diff == 2) {
            // Hard doubles points and shortens the delay by 2000 ms, to no less than 2000.
            // Example: type 0 gives 10 points at 3000 ms; type 10 gives 100 points at the 2000 ms
            // floor.
            points <<= 1;
            delay -= 2000;
            if (delay < 2000) {
                delay = 2000;
            }
        }
        enemyHitPoints = hitPoints;
        enemyScore = points;
        enemyFireDelay = delay;
        enemyBonus = bonus;
        muzzleAnim = enemyAnims[muzzleAnimIndex];
    }

    /**
     * Turns per-type offsets around the anchor into world bounds, muzzle point and centre.
     * Example: type 0 at (100, 200) gives left 90, right 115, top 155, bottom 200, muzzle (94,
     * 173) and centre (103, 178).
     */
    private static void setEnemyBounds(int type, int tx, int ty) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        int muzzleDx = 0;
        int muzzleDy = 0;
        switch (type) {
            case 0:
                left = -10;
                right = 15;
                top = -45;
                bottom = 0;
                muzzleDx = -6;
                muzzleDy = -27;
                break;
            case 1:
                left = -12;
                right = 15;
                top = -48;
                bottom = 0;
                muzzleDx = -4;
                muzzleDy = -26;
                break;
            case 2:
                left = -11;
                right = 11;
                top = -23;
                bottom = 0;
                muzzleDx = -6;
                muzzleDy = -4;
                break;
            case 3:
                left = -17;
                right = 13;
                top = -46;
                bottom = 0;
                muzzleDx = 10;
                muzzleDy = -29;
                break;
            case 4:
                left = -27;
                right = 18;
                top = -65;
                bottom = 0;
                muzzleDx = 14;
                muzzleDy = -41;
                break;
            case 5:
                left = -12;
                right = 9;
                top = -22;
                bottom = 0;
                muzzleDx = 5;
                muzzleDy = -13;
                break;
            case 6:
                left = -6;
                right = 5;
                top = -9;
                bottom = 1;
                muzzleDx = 2;
                muzzleDy = -4;
                break;
            case 7:
                left = -27;
                right = 1;
                top = -67;
                bottom = 0;
                muzzleDx = -19;
                muzzleDy = -50;
                // Only type 7 has a hostage box, which hitEnemy tests before the enemy's own box.
                hostageLeft = -6 + tx;
                hostageRight = 21 + tx;
                hostageTop = -61 + ty;
                hostageBottom = 0 + ty;
                break;
            case 8:
                left = -16;
                right = 17;
                top = -65;
                bottom = 0;
                muzzleDx = -7;
                muzzleDy = -36;
                break;
            case 9:
                left = -5;
                right = 6;
                top = -20;
                bottom = 0;
                muzzleDx = -2;
                muzzleDy = -12;
                break;
            case 10:
                left = -17;
                right = 17;
                top = -71;
                bottom = 1;
                muzzleDx = -10;
                muzzleDy = -40;
                break;
            case 11:
                left = -14;
                right = 1;
                top = -28;
                bottom = -12;
                muzzleDx = -7;
                muzzleDy = -20;
                break;
            case 12:
                left = -14;
                right = 1;
                top = -40;
                bottom = -24;
                muzzleDx = -9;
                muzzleDy = -32;
                break;
            case 13:
                left = -14;
                right = 1;
                top = -45;
                bottom = -29;
                muzzleDx = -9;
                muzzleDy = -35;
                break;
            case 14:
                left = -14;
                right = 1;
                top = -55;
                bottom = -39;
                muzzleDx = -8;
                muzzleDy = -44;
                break;
            default:
                break;
        }
        enemyLeft = left + tx;
        enemyRight = right + tx;
        enemyTop = top + ty;
        enemyBottom = bottom + ty;
        muzzleX = muzzleDx + tx;
        muzzleY = muzzleDy + ty;
        // Width and height count both inclusive edges, so the centre falls on the middle pixel,
        // rounded toward the bottom-right.
        int w = enemyRight - enemyLeft + 1;
        int h = enemyBottom - enemyTop + 1;
        enemyCenterX = enemyLeft + w / 2;
        enemyCenterY = enemyTop + h / 2;
    }

    /**
     * Switches the enemy to the given event, starting its animation if the event has one. Event 2
     * also adds the score and tries to drop a bonus. Events 4 and 5 have no animation, so the
     * enemy is not drawn while waiting or leaving.
     */
    private static void setEnemyState(int event) {
        int animIndex = -1;
        switch (event) {
            case 0:
                animIndex = enemyType * 3;
                break;
            case 1:
                animIndex = enemyType * 3 + 1;
                break;
            case 2:
                animIndex = enemyType * 3 + 2;
                enemyKilled = true;
                addScore(enemyScore);
                // The bonus appears at the anchor x, one third of the height up from the bottom.
                // Example: bounds 155 to 200 put it at y 185.
                spawnBonus(enemyX, enemyBottom - (enemyBottom - enemyTop) / 3, enemyBonus, false);
                break;
            case 3:
                animIndex = 45;
                break;
            case 4:
                // Waiting re-arms the fire countdown, so each time an enemy comes back it starts a
                // full delay.
                enemyFireTimer = enemyFireDelay;
                enemyFired = false;
                break;
            default:
                break;
        }
        if (animIndex >= 0) {
            enemyAnim = enemyAnims[animIndex];
            enemyAnimState = 1;
        } else {
            enemyAnim = null;
        }
        enemyState = event;
        enemyStateTime = 0;
    }

    /**
     * Advances the enemy and muzzle animations, then runs the enemy state machine. A resulting
     * event is applied at the end through setEnemyState.
     */
    private static void updateEnemy(int dt) {
        // Read before this frame's update, so a hit enemy returns to active one frame after its
        // hit animation finishes.
        int animAction = enemyAnimState & 3;
        if (enemyAnim != null) {
            enemyAnimState = enemyAnim.update(enemyAnimState, 100);
        }
        if ((muzzleAnimState & 3) != 0) {
            muzzleAnimState = muzzleAnim.update(muzzleAnimState, 100);
        }
        int event = -1;
        enemyStateTime += dt;
        switch (enemyState) {
            case 0:
                enemyFireTimer -= dt;
                // Fires once per countdown. The shot plays the muzzle flash and sound whether or
                // not hitPlayer reports a hit.
                if (!enemyFired && enemyFireTimer < 0) {
                    enemyFired = true;
                    muzzleAnimState = 1;
                    playerWasHit = hitPlayer(true);
                    MainCanvas.playMusic(soundEnemyShot, 1);
                }
                // After the enemy lands a hit, it waits for the player to return to aiming, then
                // leaves without being killed. Its slot stays undefeated, so it comes back later.
                if (playerWasHit) {
                    if (playerState == 0) {
                        event = 5;
                    }
                    break;
                }
                // After a miss, the enemy fires again 2000 ms later from a freshly re-armed
                // countdown.
                if (enemyFireTimer <= -2000) {
                    enemyFireTimer = enemyFireDelay;
                    enemyFired = false;
                }
                break;
            case 1:
                // The countdown keeps running while the hit animation plays. Returning to state 0
                // can then fire at once if it has expired.
                enemyFireTimer -= dt;
                if (animAction == 0) {
                    event = 0;
                }
                break;
            case 2:
                // A killed enemy and a hostage-shot enemy both end in the leaving state: after one
                // second, or once the player is aiming again.
                if (enemyStateTime >= 1000) {
                    event = 5;
                }
                break;
            case 3:
                if (playerState == 0) {
                    event = 5;
                }
                break;
            case 4:
                // A waiting enemy becomes active after 2000 ms.
                if (enemyStateTime >= 2000) {
                    event = 0;
                }
                break;
            case 5:
                // enemyDone tells updatePlaying to mark the slot if it was killed and to move to
                // the next enemy.
                if (enemyStateTime >= 1000) {
                    enemyDone = true;
                }
                break;
            default:
                break;
        }
        if (event >= 0) {
            setEnemyState(event);
        }
    }

    /**
     * Only an active or hit enemy takes shots; in the other states the shot passes to the bonus,
     * items or wall. The inequalities are strict, so the edge pixels of the box miss. Each body
     * hit costs one hit point, and reaching 0 kills.
     */
    private static boolean hitEnemy(int tx, int ty) {
        int event = -1;
        if (enemyState == 0 || enemyState == 1) {
            if (enemyType == 7 && tx > hostageLeft && tx < hostageRight && ty > hostageTop && ty < hostageBottom) {
                event = 3;
            }
            if (event < 0 && tx > enemyLeft && tx < enemyRight && ty > enemyTop && ty < enemyBottom) {
                enemyHitPoints--;
                if (enemyHitPoints == 0) {
                    event = 2;
                } else {
                    event = 1;
                }
            }
        }
        if (event >= 0) {
            // The hit animation plays at the impact point for both enemy and hostage hits.
            hitAnimState = 1;
            hitX = tx;
            hitY = ty;
            setEnemyState(event);
            return true;
        }
        return false;
    }

    private static void drawEnemy() {
        if (enemyAnim != null) {
            enemyAnim.draw(enemyAnimState, enemyX - cameraLeft, enemyY - cameraTop, 0);
        }
        if ((muzzleAnimState & 3) != 0) {
            muzzleAnim.draw(muzzleAnimState, muzzleX - cameraLeft, muzzleY - cameraTop, 0);
        }
    }

    /**
     * The bonus box is inclusive. A hit removes the bonus at once and starts the 500 ms wait
     * before the pickup sound.
     */
    private static boolean hitBonus(int tx, int ty) {
        if (tx >= bonusLeft && tx <= bonusRight && ty >= bonusTop && ty <= bonusBottom) {
            hitAnimState = 1;
            hitX = tx;
            hitY = ty;
            bonusType = -1;
            bonusTimer = 500;
            return true;
        }
        return false;
    }

    /**
     * Drops a bonus at (x, y). A needed bonus from neededBonus always appears and replaces the
     * given type. Otherwise the given type appears when forced, or with a 70% chance.
     */
    private static void spawnBonus(int x, int y, int type, boolean force) {
        int bonus;
        if ((bonus = neededBonus()) < 0) {
            if (force) {
                bonus = type;
            } else if (randomInt(0, 99) < 70) {
                bonus = type;
            }
        }
        if (bonus >= 0) {
            bonusAnimState = 1;
            bonusX = x;
            bonusY = y;
            bonusLeft = x - 14;
            bonusRight = x + 14;
            bonusTop = y - 12;
            bonusBottom = y + 12;
            bonusTimer = 0;
            // The first-bonus hint is forced, so it appears even with hints switched off.
            if (firstBonus) {
                showHint(12, true);
                firstBonus = false;
            }
        }
        // A failed roll stores -1, which also removes any bonus that was still on screen.
        bonusType = bonus;
    }

    /**
     * Scrolls the camera when the cursor box comes within 32 pixels of a view edge. When it does
     * not, cameraDx and cameraDy keep their last value and shrink to 4/5 each frame, so the camera
     * eases to a stop: 10, 8, 6, 4, 3, 2, 1, 0.
     */
    private static void followCursor(int left, int top, int right, int bottom) {
        int lm = cameraLeft + 32;
        int tm = cameraTop + 32;
        int rm = cameraRight - 32;
        int bm = cameraBottom - 32;
        int d1;
        if ((d1 = left - lm) < 0) {
            cameraDx = d1;
        } else if ((d1 = right - rm) > 0) {
            cameraDx = d1;
        }
        if ((d1 = top - tm) < 0) {
            cameraDy = d1;
        } else if ((d1 = bottom - bm) > 0) {
            cameraDy = d1;
        }
        // setCamera zeroes a step that hits the world edge, so the easing stops there instead of
        // pushing against the edge.
        setCamera(cameraLeft + cameraDx, cameraTop + cameraDy, 0);
        cameraDx <<= 2;
        cameraDx /= 5;
        cameraDy <<= 2;
        cameraDy /= 5;
    }

    /**
     * Moves the camera centre one eighth of the way to the target per frame, because a left shift
     * by 1 and an arithmetic right shift by 4 divide by 8 rounding down. Example: 80 pixels away
     * steps 10. A positive gap under 8 steps 0, while a negative gap always steps at least -1.
     */
    private static void centerCamera(int tx, int ty) {
        cameraDx = tx - cameraCenterX << 1 >> 4;
        cameraDy = ty - cameraCenterY << 1 >> 4;
        setCamera(cameraLeft + cameraDx, cameraTop + cameraDy, 0);
    }

    /**
     * The offset flips sign and shrinks to 7/8 each frame: 8, -7, 6, -5, 4, -3, 2, -1, 0. Each
     * offset is added to the camera position, so the view jitters and settles.
     */
    private static void shakeCamera() {
        cameraDy = shakeOffset;
        // Anchor 20 has none of the centring or right/bottom bits, so the target is used as the
        // top-left corner.
        setCamera(cameraLeft + cameraDx, cameraTop + cameraDy, 20);
        shakeOffset *= -7;
        shakeOffset /= 8;
    }

    /**
     * Sets the camera rectangle from a target point and anchor bits, using the same convention as
     * setCursor, clamped to the world. Clamping also zeroes that axis's step, so easing and
     * panning stop at the edge.
     */
    private static void setCamera(int tx, int ty, int anchor) {
        int m = cellWidth;
        int n = cellHeight;
        int w2 = m >>> 1;
        int h2 = n >>> 1;
        if ((anchor & 1) != 0) {
            tx -= w2;
        } else if ((anchor & 8) != 0) {
            tx -= m;
        }
        if ((anchor & 2) != 0) {
            ty -= h2;
        } else if ((anchor & 0x20) != 0) {
            ty -= n;
        }
        if (tx < 0) {
            tx = 0;
            cameraDx = 0;
        } else if (tx + m > worldWidth) {
            tx = worldWidth - m;
            cameraDx = 0;
        }
        if (ty < 0) {
            ty = 0;
            cameraDy = 0;
        } else if (ty + n > worldHeight) {
            ty = worldHeight - n;
            cameraDy = 0;
        }
        cameraLeft = tx;
        cameraTop = ty;
        cameraRight = tx + m - 1;
        cameraBottom = ty + n - 1;
        cameraCenterX = cameraLeft + w2;
        cameraCenterY = cameraTop + h2;
    }

    /**
     * Only the count and animations are reset; stale item slots stay in objects and are
     * overwritten by addItem.
     */
    private static void clearItems() {
        itemCount = 0;
        for (int i = 13; i >= 0; i--) {
            itemAnims[i] = null;
        }
    }

    // Items take ten ints each from index 448: type, animation, hits, x, y,
    // animation state and the bounds left, top, right, bottom.
    private static void addItem(int animIndex, int x, int y) {
        // Ten item slots span objects[448..547], just below the high scores at 548. The hit box
        // runs 8 pixels either side of x, 16 pixels above y and 15 below.
        int off = itemCount * 10;
        off += 448;
        objects[off++] = animIndex;
        objects[off++] = 0;
        objects[off++] = 0;
        objects[off++] = x;
        objects[off++] = y;
        objects[off++] = 1;
        objects[off++] = -8 + x;
        objects[off++] = -16 + y;
        objects[off++] = 8 + x;
        objects[off] = 15 + y;
        itemCount++;
    }

    /**
     * Loads the idle and hit-reaction animation pair once for each distinct animation index among
     * the placed items.
     */
    private static void loadItemAnims() throws IOException {
        SpriteSheet itemSheet = loadSheet("bmi.tmi.ts", null, null, false, false);
        int off = 448;
        int n = itemCount;
        while (n > 0) {
            int animIndex;
            int arrayIndex = (animIndex = objects[off]) << 1;
            if (itemAnims[arrayIndex] == null) {
                itemAnims[arrayIndex] = Animation.load(new StringBuffer().append("ami").append(animIndex).append(0).toString(), itemSheet, 1);
                arrayIndex++;
                itemAnims[arrayIndex] = Animation.load(new StringBuffer().append("ami").append(animIndex).append(1).toString(), itemSheet, 0);
            }
            n--;
            off += 10;
        }
    }

    /**
     * A hit item plays its reaction animation once. When that finishes, the slot returns to the
     * idle animation, restarted at state 1, and can be shot again.
     */
    private static void updateItems() {
        int off = 448;
        int n = itemCount;
        while (n > 0) {
            int animIndex = objects[off];
            int anim = objects[off + 1];
            int animState = objects[off + 5];
            animState = itemAnims[(animIndex << 1) + anim].update(animState, 100);
            if (anim == 1 && (animState & 3) == 0) {
                anim = 0;
                animState = 1;
            }
            objects[off + 1] = anim;
            objects[off + 5] = animState;
            n--;
            off += 10;
        }
    }

    /**
     * Draws only items whose box overlaps the camera rectangle.
     */
    private static void drawItems() {
        int off = 448;
        int n = itemCount;
        while (n > 0) {
            if (objects[off + 6] <= cameraRight && objects[off + 8] >= cameraLeft && objects[off + 7] <= cameraBottom && objects[off + 9] >= cameraTop) {
                int animIndex = objects[off];
                int anim = objects[off + 1];
                itemAnims[(animIndex << 1) + anim].draw(objects[off + 5], objects[off + 3] - cameraLeft, objects[off + 4] - cameraTop, 0);
            }
            n--;
            off += 10;
        }
    }

    /**
     * Only an item showing its idle animation can be hit. The first hit on an item counts it as
     * found and spawns a 50-point bonus at the item; later hits only replay the reaction. The hit
     * counter in the third slot separates first hits from later ones.
     */
    private static boolean hitItem(int tx, int ty) {
        int off = 448;
        int n = itemCount;
        while (n > 0) {
            if (objects[off + 1] == 0 && tx >= objects[off + 6] && tx <= objects[off + 8] && ty >= objects[off + 7]
                    && ty <= objects[off + 9]) {
                if (objects[off + 2] == 0) {
                    itemsFound++;
                    // Forced spawning means this bonus ignores the 70% roll, though a needed bonus
                    // can still replace it.
                    spawnBonus(objects[off + 3], objects[off + 4], 3, true);
                }
                objects[off + 1] = 1;
                objects[off + 5] = 1;
                objects[off + 2]++;
                return true;
            }
            n--;
            off += 10;
        }
        return false;
    }

    /**
     * Builds one story sequence: it loads the picture sheet, lays out a picture band and a text
     * area scaled from a 176 by 208 design, wraps the texts, and shows page 0. Stories 0 and 5
     * share picture sheet 1.
     */
    private static void enterStory() throws IOException {
        int type;
        switch (storyIndex) {
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;
                break;
            case 2:
                type = 3;
                break;
            case 3:
                type = 4;
                break;
            case 4:
                type = 5;
                break;
            case 5:
                type = 1;
                break;
            case 6:
                type = 6;
                break;
            default:
                type = 0;
                break;
        }
        MainCanvas.manageResourceArchive(0);
        storySheet = loadSheet(new StringBuffer().append("bc").append(type).append(".tc").append(type).append(".ts").toString(), null,
                null, false, false);
        MainCanvas.manageResourceArchive(1);
        // Margins scale from the 208-pixel design height: 24 above, 16 below and 16 between
        // picture and text at full size.
        int topMargin = layoutHeight * 24 / 208;
        int bottomMargin = layoutHeight * 16 / 208;
        int gap = layoutHeight * 16 / 208;
        int leftMargin = layoutWidth * 6 / 176;
        int rightMargin = layoutWidth * 6 / 176;
        int picHeight = storySheet.getHeight(0);
        storyTextX = screenLeft + leftMargin;
        storyTextY = screenTop + topMargin + picHeight + gap;
        storyTextWidth = layoutWidth - leftMargin - rightMargin;
        storyTextHeight = layoutHeight - bottomMargin - gap - picHeight - topMargin;
        storyPicX = screenLeft;
        storyPicY = screenTop + topMargin;
        storyPicWidth = layoutWidth;
        storyPicHeight = picHeight;
        setFont(0);
        switch (storyIndex) {
            case 0:
                storyTexts = new String[][]{wrapText(Texts.story1Text1, storyTextWidth), wrapText(Texts.story1Text2, storyTextWidth), wrapText(Texts.story1Text3, storyTextWidth), wrapText(Texts.story1Text4, storyTextWidth), wrapText(Texts.story1Text5, storyTextWidth), wrapText(Texts.story1Text6, storyTextWidth),
                        wrapText(Texts.story1Text7, storyTextWidth), wrapText(Texts.story1Text8, storyTextWidth), wrapText(Texts.story1Text9, storyTextWidth), wrapText(Texts.story1Text10, storyTextWidth), wrapText(Texts.story1Text11, storyTextWidth), wrapText(Texts.story1Text12, storyTextWidth), wrapText(Texts.story1Text13, storyTextWidth)};
                // Layout pairs: 1 with a colour sets the text colour, 3 with 0 switches to font 0,
                // and 0 with an index draws that text block.
                storyLayout = new int[]{1, -256, 0, 0, 1, -1, 0, 1, 1, -1, 0, 2, 1, -1, 0, 3, 1, -1, 0, 3, 1, -65536, 3, 0, 0,
                        4, 1, -16742145, 0, 5, 1, -1, 0, 6, 1, -256, 0, 7, 1, -5575100, 0, 8, 1, -1, 0, 9, 1, -256, 0,
                        10, 1, -1, 0, 11, 0, 12};
                // One (offset, length) pair per page, counted in layout ints. Example: the first
                // page uses ints 0 to 3, a colour pair and text 0.
                storyPageRanges = new int[]{0, 4, 4, 4, 8, 4, 12, 4, 16, 10, 26, 8, 34, 4, 38, 8, 46, 10};
                break;
            case 1:
                storyTexts = new String[][]{wrapText(Texts.story2Text1, storyTextWidth), wrapText(Texts.story2Text2, storyTextWidth), wrapText(Texts.story2Text3, storyTextWidth), wrapText(Texts.story2Text4, storyTextWidth), wrapText(Texts.story2Text5, storyTextWidth)};
                storyLayout = new int[]{1, -256, 0, 0, 1, -1, 0, 1, 1, -16742145, 0, 2, 1, -1, 0, 3, 1, -256, 0, 4};
                storyPageRanges = new int[]{0, 8, 8, 8, 16, 4};
                break;
            case 2:
                storyTexts = new String[][]{wrapText(Texts.story3Text1, storyTextWidth), wrapText(Texts.story3Text2, storyTextWidth), wrapText(Texts.story3Text3, storyTextWidth), wrapText(Texts.story3Text4, storyTextWidth)};
                storyLayout = new int[]{1, -256, 0, 0, 1, -1, 0, 1, 1, -4802890, 0, 2, 1, -1, 0, 3};
                storyPageRanges = new int[]{0, 8, 8, 8};
                break;
            case 3:
                storyTexts = new String[][]{wrapText(Texts.story4Text1, storyTextWidth), wrapText(Texts.story4Text2, storyTextWidth), wrapText(Texts.story4Text3, storyTextWidth), wrapText(Texts.story4Text4, storyTextWidth), wrapText(Texts.story4Text5, storyTextWidth)};
                storyLayout = new int[]{1, -16742213, 0, 0, 1, -1, 0, 1, 1, -256, 0, 2, 1, -1, 0, 3, 1, -256, 0, 4};
                storyPageRanges = new int[]{0, 8, 8, 8, 16, 4};
                break;
            case 4:
                storyTexts = new String[][]{wrapText(Texts.story5Text1, storyTextWidth), wrapText(Texts.story5Text2, storyTextWidth), wrapText(Texts.story5Text3, storyTextWidth), wrapText(Texts.story5Text4, storyTextWidth), wrapText(Texts.story5Text5, storyTextWidth), wrapText(Texts.story5Text6, storyTextWidth),
                        wrapText(Texts.story5Text7, storyTextWidth), wrapText(Texts.story5Text8, storyTextWidth), wrapText(Texts.story5Text9, storyTextWidth), wrapText(Texts.story5Text10, storyTextWidth), wrapText(Texts.story5Text11, storyTextWidth)};
                storyLayout = new int[]{1, -65536, 0, 0, 1, -1, 0, 1, 0, 2, 1, -65536, 0, 0, 1, -1, 0, 3, 1, -256, 0, 4, 1, -1,
                        0, 5, 1, -256, 0, 6, 1, -1, 0, 7, 1, -5627358, 0, 8, 1, -1, 0, 9, 1, -256, 0, 10};
                storyPageRanges = new int[]{0, 10, 10, 8, 18, 8, 26, 8, 34, 8, 42, 4};
                break;
            case 5:
                storyTexts = new String[][]{wrapText(Texts.endingText1, storyTextWidth), wrapText(Texts.endingText2, storyTextWidth), wrapText(Texts.story1Text2, storyTextWidth), wrapText(Texts.story1Text3, storyTextWidth), wrapText(Texts.story1Text4, storyTextWidth), wrapText(Texts.endingText3, storyTextWidth),
                        wrapText(Texts.endingText4, storyTextWidth), wrapText(Texts.endingText5, storyTextWidth), wrapText(Texts.endingText6, storyTextWidth)};
                storyLayout = new int[]{1, -256, 0, 0, 1, -256, 0, 1, 1, -1, 0, 2, 1, -1, 0, 3, 1, -1, 0, 4, 1, -16742281, 0, 5,
                        1, -1, 0, 6, 1, -16742281, 0, 7, 1, -1, 0, 8};
                storyPageRanges = new int[]{0, 4, 4, 4, 8, 4, 12, 4, 16, 4, 20, 8, 28, 8};
                break;
            case 6: {
                storyTexts = new String[6][];
                storyTexts[0] = wrapText(Texts.summaryTitle, storyTextWidth);
                storyTexts[1] = wrapText(Texts.finalScoreLabel, storyTextWidth);
                // Numbers are shown as single lines without wrapping.
                storyTexts[2] = new String[]{new StringBuffer().append("").append(score).toString()};
                storyTexts[3] = wrapText(new StringBuffer().append("\n").append(Texts.totalAccuracyLabel).toString(), storyTextWidth);
                storyTexts[4] = new String[]{totalAccuracy()};
                String rank = null;
                switch (difficulty) {
                    case 0:
                        rank = Texts.rankEasy;
                        break;
                    case 1:
                        rank = Texts.rankNormal;
                        break;
                    case 2:
                        rank = Texts.rankHard;
                        break;
                    default:
                        break;
                }
                storyTexts[5] = wrapText(rank, storyTextWidth);
                storyLayout = new int[]{1, -256, 0, 0, 1, -256, 0, 1, 1, -1, 0, 2, 1, -256, 0, 3, 1, -1, 0, 4, 1, -1, 0, 5};
                storyPageRanges = new int[]{0, 4, 4, 16, 20, 4};
                break;
            }
            default:
                break;
        }
        int pageCount;
        // There are half as many pages as range ints.
        storyPageHeights = new int[pageCount = storyPageRanges.length >>> 1];
        setFont(0);
        int i = pageCount;
        while (--i >= 0) {
            // Page heights are measured with the font changes inside each page's layout. Only the
            // array length is used later, as the page count.
            storyPageHeights[i] = measureLayout(storyLayout, storyPageRanges[i << 1], storyPageRanges[(i << 1) + 1], storyTexts, null, null);
        }
        storyPage = 0;
        int mode = 0;
        // The summary page centres its text in mode 1; the other stories use mode 0, left-aligned.
        if (storyIndex == 6) {
            mode = 1;
        }
        setScrollText(null, storyLayout, storyPageRanges[0], storyPageRanges[1], storyTexts, null, null, storyTextX, storyTextY, storyTextWidth, storyTextHeight, mode, 3000);
        MainCanvas.setSoftKey(4194304, Texts.softNext, 1);
    }

    /**
     * Releases the story data and the shared scroll-text references.
     */
    private static void leaveStory() {
        storyPageRanges = null;
        storyPageHeights = null;
        storySheet = null;
        storyTexts = null;
        storyLayout = null;
        clearScrollText();
    }

    /**
     * Scrolls the current page. A confirm key shows the next page. On the last page it continues
     * to the summary after story 5, to the ending after the summary, and otherwise to level
     * loading.
     */
    private static void updateStory(int dt) {
        updateScrollText(dt);
        if ((MainCanvas.frameKeysPressed & 0x420040) != 0) {
            int length = storyPageHeights.length;
            if (storyPage == length - 1) {
                if (storyIndex == 5) {
                    storyIndex = 6;
                    nextState = 17;
                    return;
                }
                if (storyIndex == 6) {
                    nextState = 11;
                    return;
                }
                nextState = 2;
                return;
            }
            storyPage++;
            int mode = 0;
            if (storyIndex == 6) {
                mode = 1;
            }
            setScrollText(null, storyLayout, storyPageRanges[storyPage << 1], storyPageRanges[(storyPage << 1) + 1], storyTexts, null, null, storyTextX, storyTextY, storyTextWidth, storyTextHeight, mode, 3000);
        }
    }

    /**
     * Draws the picture for the current story and page inside the picture band, then the page
     * text. Pages without a case leave the band black.
     */
    private static void paintStory() {
        clearScreen(-16777216);
        Graphics g = MainCanvas.graphics;
        MainCanvas.setViewport(storyPicX, storyPicY, storyPicWidth, storyPicHeight);
        switch (storyIndex) {
            case 0:
                switch (storyPage) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        drawSprite(storySheet, 0, MainCanvas.halfViewWidth, 0, 17);
                        break;
                    case 6:
                        g.setColor(-16777216);
                        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
                        break;
                    case 7:
                        g.setColor(-5575100);
                        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
                        // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, pinning the two sprites to
                        // opposite corners of the band.
                        drawSprite(storySheet, 1, 0, 0, 20);
                        drawSprite(storySheet, 2, MainCanvas.viewWidth, 0, 24);
                        break;
                    case 8:
                        g.setColor(-5575100);
                        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
                        drawSprite(storySheet, 1, 0, 0, 20);
                        drawSprite(storySheet, 3, MainCanvas.viewWidth, 0, 24);
                        break;
                    default:
                        break;
                }
                break;
            case 1: {
                int x = (MainCanvas.viewWidth - storySheet.getWidth(0)) / 2;
                switch (storyPage) {
                    case 0:
                        drawSprite(storySheet, 0, x, 0, 20);
                        break;
                    case 1:
                        drawSprite(storySheet, 0, x, 0, 20);
                        drawSprite(storySheet, 1, x + 52, 0, 20);
                        break;
                    case 2:
                        drawSprite(storySheet, 2, MainCanvas.halfViewWidth, 0, 17);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
                drawSprite(storySheet, 0, MainCanvas.halfViewWidth, 0, 17);
                break;
            case 3:
                switch (storyPage) {
                    case 0:
                    case 1:
                        drawSprite(storySheet, 0, MainCanvas.halfViewWidth, 0, 17);
                        break;
                    case 2:
                        drawSprite(storySheet, 1, MainCanvas.halfViewWidth, 0, 17);
                        break;
                    default:
                        break;
                }
                break;
            case 4: {
                int x = (MainCanvas.viewWidth - storySheet.getWidth(0)) / 2;
                int yRoad = storySheet.getHeight(0);
                int x2 = (MainCanvas.viewWidth - storySheet.getWidth(2)) / 2;
                int yHead = MainCanvas.viewHeight;
                switch (storyPage) {
                    case 0:
                        drawSprite(storySheet, 0, x, 0, 20);
                        break;
                    case 1:
                    case 2:
                        drawSprite(storySheet, 0, x, 0, 20);
                        drawSprite(storySheet, 1, x + 69, yRoad + 0, 36);
                        break;
                    case 3:
                        g.setColor(-26368);
                        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
                        drawSprite(storySheet, 2, x2, yHead, 36);
                        drawSprite(storySheet, 3, x2, yHead, 36);
                        break;
                    case 4:
                        g.setColor(-26368);
                        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
                        drawSprite(storySheet, 2, x2, yHead, 36);
                        break;
                    case 5:
                        drawSprite(storySheet, 4, MainCanvas.halfViewWidth, 0, 17);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 5:
                switch (storyPage) {
                    case 0:
                        g.setColor(-16777216);
                        g.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
                        g.setColor(-256);
                        setFont(2);
                        // Story 5's first page shows a large-font title, drawn baseline-centred
                        // (anchor 65) in the middle of the band.
                        g.drawString(Texts.endingTitle, MainCanvas.halfViewWidth, MainCanvas.halfViewHeight, 65);
                        break;
                    default:
                        drawSprite(storySheet, 0, MainCanvas.halfViewWidth, 0, 17);
                        break;
                }
                break;
            case 6:
                drawSprite(storySheet, 0, MainCanvas.halfViewWidth, 0, 17);
                break;
            default:
                break;
        }
        drawScrollText(0, 0);
    }

    /**
     * Fills the single shared scroll-text state that updateScrollText and drawScrollText use. An
     * optional wrapped title takes lines*fontHeight+3 pixels at the top, and the rest of the
     * rectangle is the scroll viewport. Mode 0 scrolls left-aligned text, mode 1 does the same
     * centred and centres short content, and mode 2 is a one-pass roll from below.
     */
    private static void setScrollText(String title, int[] layout, int layoutOffset, int layoutLength, String[][] texts, SpriteSheet sheet, Image[] images,
            int x, int y, int width, int height, int mode, int pauseDelay) {
        scrollTexts = texts;
        scrollSheet = sheet;
        scrollImages = images;
        scrollTitleLines = null;
        int titleHeight = 0;
        setFont(0);
        if (title != null) {
            scrollTitleLines = wrapText(title, width);
            titleHeight = scrollTitleLines.length * fontHeight + 3;
        }
        scrollTitleX = x;
        scrollTitleY = y;
        scrollTitleWidth = width;
        scrollTitleHeight = titleHeight;
        scrollX = x;
        scrollY = y + scrollTitleHeight;
        scrollWidth = width;
        scrollHeight = height - scrollTitleHeight;
        scrollLayout = layout;
        // Measuring may change the current font through font opcodes in the layout.
        scrollContentHeight = measureLayout(layout, layoutOffset, layoutLength, texts, sheet, images);
        scrollLayoutOffset = layoutOffset;
        scrollLayoutLength = layoutLength;
        scrollOffset = 0;
        switch (mode) {
            case 1:
                // Example: content 100 high in a 160-pixel view starts 30 pixels down.
                if (scrollContentHeight < scrollHeight) {
                    scrollOffset = scrollHeight - scrollContentHeight;
                    scrollOffset >>= 1;
                }
                break;
            case 2:
                // Mode 2 starts the content just below the viewport.
                scrollOffset = scrollHeight;
                break;
            default:
                break;
        }
        scrollMode = mode;
        // Speed 1 with next speed -1 makes the first update clamp at the top and start the pause
        // there. After the pause the content scrolls upward.
        scrollSpeed = 1;
        scrollNextSpeed = -1;
        scrollPauseTime = 0;
        scrollPauseDelay = pauseDelay;
    }

    private static void clearScrollText() {
        scrollTitleLines = null;
        scrollLayout = null;
        scrollTexts = null;
        scrollSheet = null;
        scrollImages = null;
    }

    // Modes 0 and 1 bounce long content up and down with a pause at each end;
    // mode 2 scrolls it up once and reports when it has left the view.
    private static boolean updateScrollText(int dt) {
        // Long content is paused while the speed is 0. After scrollPauseDelay, it moves in the
        // stored direction and stores the opposite one for the next turn, so it bounces.
        switch (scrollMode) {
            case 0:
            case 1:
                if (scrollContentHeight > scrollHeight) {
                    int moveV = scrollSpeed;
                    int moveTV = scrollNextSpeed;
                    int timer = scrollPauseTime;
                    if (moveV == 0 && (timer += dt) >= scrollPauseDelay) {
                        moveV = moveTV;
                        timer = 0;
                        moveTV = -moveV;
                    }
                    if (moveV != 0) {
                        int y = scrollOffset + moveV;
                        // Scrolling up stops when the bottom of the content reaches the viewport
                        // bottom, one pixel past flush. Example: 300 pixels of content in a
                        // 200-pixel view stops at offset -99.
                        if (moveV < 0 && y + scrollContentHeight <= scrollHeight) {
                            moveV = 0;
                            y = scrollHeight - scrollContentHeight + 1;
                        } else if (moveV > 0 && y >= 0) {
                            moveV = 0;
                            y = 0;
                        }
                        scrollOffset = y;
                    }
                    scrollSpeed = moveV;
                    scrollNextSpeed = moveTV;
                    scrollPauseTime = timer;
                }
                break;
            case 2:
                // Mode 2 moves 1 pixel per frame whatever the frame time. It returns true once the
                // last line has scrolled out of the top.
                scrollOffset--;
                if (scrollOffset + scrollContentHeight <= 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the title and the scrolled layout in their own viewports, then restores the caller's
     * viewport, so it can be called from inside the world view, as drawHint does.
     */
    private static void drawScrollText(int shadowMode, int backColor) {
        int vx = MainCanvas.viewX;
        int vy = MainCanvas.viewY;
        int vw = MainCanvas.viewWidth;
        int vh = MainCanvas.viewHeight;
        if (scrollTitleLines != null) {
            MainCanvas.setViewport(scrollTitleX, scrollTitleY, scrollTitleWidth, scrollTitleHeight);
            setFont(0);
            MainCanvas.graphics.setColor(-256);
            drawLines(scrollTitleLines, 0, 0, MainCanvas.halfViewWidth, 0, 17);
        }
        MainCanvas.setViewport(scrollX, scrollY, scrollWidth, scrollHeight);
        setFont(0);
        int x = 0;
        int anchor = 0;
        switch (scrollMode) {
            case 1:
            case 2:
                // Modes 1 and 2 centre each line horizontally (anchor 1); mode 0 draws from the
                // left edge.
                x = MainCanvas.halfViewWidth;
                anchor = 1;
                break;
            default:
                break;
        }
        drawLayout(scrollLayout, scrollLayoutOffset, scrollLayoutLength, -1, shadowMode, backColor, scrollTexts, scrollSheet, scrollImages, scrollContentHeight, scrollOffset, x, anchor);
        MainCanvas.setViewport(vx, vy, vw, vh);
    }

    /**
     * Loads numbered logo images until the first one fails to load, then two fixed images. A
     * failure there just leaves them out.
     */
    private static void enterSplash() {
        splashImages = new Image[5];
        int n = 0;
        boolean error = false;
        while (!error) {
            try {
                String file = new StringBuffer().append('l').append(n).append(".png").toString();
                splashImages[n] = MainCanvas.loadImage(file);
                n++;
            }
            catch (IOException e) {
                error = true;
            }
        }
        splashLogoCount = n;
        try {
            splashImages[n++] = MainCanvas.loadImage("lc.png");
            splashImages[n++] = MainCanvas.loadImage("tmt.png");
        }
        catch (IOException e) {
        }
        // One extra screen for the credits text. Example: two logos plus both images give n = 4
        // and five screens: logo, logo, first image, credits, second image.
        splashCount = n + 1;
    }

    private static void leaveSplash() {
        splashImages = null;
    }

    /**
     * The six seconds are split evenly across the screens. After the last screen the title
     * follows.
     */
    private static void updateSplash(int dt) {
        splashTime += dt;
        if (splashTime > 6000 / splashCount) {
            if (splashIndex == splashCount - 1) {
                nextState = 13;
                return;
            }
            splashIndex++;
            splashTime = 0;
            GameMidlet.collectGarbage();
        }
    }

    /**
     * The credits text is drawn from a small layout centred vertically. The index after it shows
     * the second extra image.
     */
    private static void paintSplash() {
        int bg = 0;
        if (splashIndex >= splashLogoCount) {
            bg = -16777216;
        }
        clearScreen(bg);
        Graphics g = MainCanvas.graphics;
        if (splashIndex <= splashLogoCount) {
            g.drawImage(splashImages[splashIndex], MainCanvas.halfViewWidth, MainCanvas.halfViewHeight, 3);
            return;
        }
        if (splashIndex == splashLogoCount + 1) {
            setFont(0);
            String[][] texts = {wrapText(Texts.creditHeading1, MainCanvas.viewWidth), wrapText(new StringBuffer().append(Texts.creditLine1).append("\n").append(Texts.creditLine2).toString(), MainCanvas.viewWidth)};
            int[] layout = {1, -256, 0, 0, 1, -1, 0, 1};
            int height = measureLayout(layout, 0, layout.length, texts, null, null);
            int y = MainCanvas.viewHeight - height >> 1;
            drawLayout(layout, 0, layout.length, -1, 0, 0, texts, null, null, height, y, MainCanvas.halfViewWidth, 1);
            return;
        }
        if (splashIndex == splashLogoCount + 2) {
            g.drawImage(splashImages[splashLogoCount + 1], MainCanvas.halfViewWidth, MainCanvas.halfViewHeight, 3);
        }
    }

    /**
     * Frames 6 and 7 reuse modules 4 and 5 with transform 4. paintMainMenu draws frames 4 and 6 as
     * the arrows on either side of the selected entry.
     */
    private static void enterTitle() throws IOException {
        byte[] moduleIndexes = {0, 1, 2, 3, 4, 5, 4, 5};
        byte[] transforms = {0, 0, 0, 0, 0, 0, 4, 4};
        MainCanvas.manageResourceArchive(0);
        titleSheet = loadSheet("bss.tss.ts", moduleIndexes, transforms, false, false);
        titleMusic = MainCanvas.loadMusic("mi");
        MainCanvas.manageResourceArchive(1);
        MainCanvas.playMusic(titleMusic, -1);
    }

    /**
     * Any key leaves the title for the main menu. The title sheet and music stay loaded because
     * the title has no leave step.
     */
    private static void updateTitle() {
        if (MainCanvas.anyKeyPressed) {
            nextState = 6;
        }
    }

    /**
     * Positions are fractions of a 208-pixel-high design. When blink is set, the prompt is drawn
     * four frames on and four frames off.
     */
    private static void drawTitle(boolean blink) {
        MainCanvas.setViewport(screenLeft, screenTop, layoutWidth, layoutHeight);
        int y1 = 85 * MainCanvas.viewHeight / 208;
        int y2 = 135 * MainCanvas.viewHeight / 208;
        int y3 = 202 * MainCanvas.viewHeight / 208;
        int y4 = 178 * MainCanvas.viewHeight / 208;
        int x = (MainCanvas.viewWidth - titleSheet.getWidth(1)) / 2;
        Graphics g = MainCanvas.graphics;
        g.setColor(-30720);
        g.fillRect(0, 0, MainCanvas.viewWidth, y2);
        g.setColor(-16777216);
        g.fillRect(0, y2, MainCanvas.viewWidth, MainCanvas.viewHeight - y2);
        drawSprite(titleSheet, 5, MainCanvas.halfViewWidth, y2, 40);
        drawSprite(titleSheet, 7, MainCanvas.halfViewWidth, y2, 36);
        drawSprite(titleSheet, 3, MainCanvas.halfViewWidth, y3, 33);
        drawSprite(titleSheet, 0, x + 26, y1 - 32, 36);
        drawSprite(titleSheet, 2, x + 100, y1 - 30, 36);
        drawSprite(titleSheet, 1, x, y1, 36);
        if (blink && (stateFrames >> 2 & 1) == 0) {
            g.setColor(-1);
            setFont(0);
            String[] lines = wrapText(Texts.pressAnyKey, MainCanvas.viewWidth);
            drawLines(lines, 0, 0, MainCanvas.halfViewWidth, y4, 65);
        }
    }

    /**
     * Builds the help pages from key descriptions, with each key's label substituted into its
     * text, and general help texts. Each page has its own title.
     */
    private static void enterHelp() throws IOException {
        MainCanvas.manageResourceArchive(0);
        helpSheet = loadSheet("bbs.tbs.ts", null, null, false, false);
        MainCanvas.manageResourceArchive(1);
        setFont(0);
        int width = innerWidth;
        helpTexts = new String[][]{wrapText(Texts.helpKey2.replace('%', '2'), width), wrapText(Texts.helpKey8.replace('%', '8'), width), wrapText(Texts.helpKey4.replace('%', '4'), width),
                wrapText(Texts.helpKey6.replace('%', '6'), width), wrapText(Texts.helpKey1.replace('%', '1'), width), wrapText(Texts.helpKey3.replace('%', '3'), width),
                wrapText(Texts.helpKey7.replace('%', '7'), width), wrapText(Texts.helpKey9.replace('%', '9'), width), wrapText(Texts.helpKey5.replace('%', '5'), width),
                wrapText(Texts.helpKeyStarHash.replace('%', '*').replace('@', '#'), width), wrapText(Texts.helpKey0.replace('%', '0'), width), wrapText(Texts.helpText1, width), wrapText(Texts.helpText2, width),
                wrapText(Texts.helpText3, width), wrapText(Texts.helpText4, width), wrapText(Texts.helpText5, width), wrapText(Texts.helpText6, width), wrapText(Texts.helpText7, width), wrapText(Texts.helpText8, width), wrapText(Texts.helpText9, width), wrapText(Texts.helpText10, width)};
        // Eleven key lines as text pairs, then pairs that draw a sprite from the help sheet
        // followed by its text, then plain texts.
        helpLayout = new int[]{0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 2, 0, 0, 11, 2, 2, 0, 12, 2,
                1, 0, 13, 2, 3, 0, 14, 2, 4, 0, 15, 2, 5, 0, 16, 0, 17, 0, 18, 0, 19, 0, 20};
        // Nine (offset, length) pages, one per entry in helpTitles.
        helpPages = new int[]{0, 8, 8, 8, 16, 6, 22, 12, 34, 12, 46, 2, 48, 2, 50, 2, 52, 2};
        helpTitles = new String[]{Texts.helpTitle1, Texts.helpTitle1, Texts.helpTitle1, Texts.helpTitle2, Texts.helpTitle2, Texts.helpTitle3, Texts.helpTitle3, Texts.helpTitle3, Texts.helpTitle3};
        helpPage = 0;
        setScrollText(Texts.helpTitle1, helpLayout, helpPages[0], helpPages[1], helpTexts, helpSheet, null, innerLeft, innerTop, innerWidth, innerHeight, 1, 1500);
        MainCanvas.setSoftKey(4194304, Texts.softNext, 1);
        MainCanvas.setSoftKey(8388608, Texts.softBack, 2);
    }

    private static void leaveHelp() {
        helpTexts = null;
        helpLayout = null;
        helpSheet = null;
        helpPages = null;
        helpTitles = null;
        clearScrollText();
    }

    /**
     * A confirm key moves to the next page, and after the last page returns to the menu. The back
     * key returns at once.
     */
    private static void updateHelp(int dt) {
        updateScrollText(dt);
        if ((MainCanvas.frameKeysPressed & 0x420040) != 0) {
            if (helpPage + 1 == helpTitles.length) {
                nextState = 6;
                return;
            }
            helpPage++;
            setScrollText(helpTitles[helpPage], helpLayout, helpPages[helpPage << 1], helpPages[(helpPage << 1) + 1], helpTexts, helpSheet, null, innerLeft, innerTop, innerWidth, innerHeight, 1, 1500);
            return;
        }
        if ((MainCanvas.frameKeysPressed & 0x800000) != 0) {
            nextState = 6;
        }
    }

    private static void paintHelp() {
        clearScreen(-16777216);
        drawScrollText(0, 0);
    }

    /**
     * Builds a five-row table in the fixed-width font. Each row is a three-character name, a
     * separator and a zero-padded score. The back soft key is offered only when the table was
     * opened from the menu.
     */
    private static void enterHighScores() {
        if (previousState != 14) {
            MainCanvas.setSoftKey(8388608, Texts.softBack, 2);
        }
        int[] layout = new int[22];
        layout[0] = 3;
        layout[1] = 128;
        String[][] data = new String[5][];
        // The fixed-width bit is set before wrapping, so widths match the font that the layout's
        // first pair selects when drawing.
        setFont(128);
        int i = 5;
        while (--i >= 0) {
            StringBuffer strBuffer = new StringBuffer();
            int i1 = i * 3;
            strBuffer.append(highScoreNames[i1++]);
            strBuffer.append(highScoreNames[i1++]);
            strBuffer.append(highScoreNames[i1]);
            strBuffer.append(" $");
            int scoreStart = strBuffer.length();
            strBuffer.append(Integer.toString(objects[548 + i]));
            // Example: 625 has three digits, so two zeros are inserted, giving 00625.
            int padding = 5 - (strBuffer.length() - scoreStart);
            while (--padding >= 0) {
                strBuffer.insert(scoreStart, '0');
            }
            data[i] = wrapText(strBuffer.toString(), innerWidth);
            // Row i occupies ints (i<<2)+2 to +5: colour pair, then text pair.
            int index = (i << 2) + 2;
            layout[index++] = 1;
            layout[index++] = -1;
            layout[index++] = 0;
            layout[index] = i;
        }
        setScrollText(Texts.highScoresTitle, layout, 0, layout.length, data, null, null, innerLeft, innerTop, innerWidth, innerHeight, 1, 3000);
    }

    private static void leaveHighScores() {
        clearScrollText();
    }

    /**
     * From the menu, the table closes after 5 seconds or on back. After name entry, it goes to the
     * title after 5 seconds.
     */
    private static void updateHighScores(int dt) {
        updateScrollText(dt);
        if (previousState == 6) {
            if (stateRealTime > 5000 || (MainCanvas.frameKeysPressed & 0x800000) != 0) {
                nextState = 6;
                return;
            }
        } else if (previousState == 14 && stateRealTime > 5000) {
            nextState = 13;
        }
    }

    private static void paintHighScores() {
        clearScreen(-16777216);
        if (previousState == 14) {
            int color = -1;
            // Colour 0 has a zero top byte, which drawLayout treats as hidden, so the row
            // disappears on alternate four-frame phases.
            if ((stateFrames >> 2 & 1) == 0) {
                color = 0;
            }
            // Blinks the color entry of the newly entered score's row.
            int index = (newHighScoreRank << 2) + 1 + 2;
            scrollLayout[index] = color;
        }
        drawScrollText(0, 0);
    }

    /**
     * Finds the first rank whose score the new score meets or beats, shifts the lower rows down
     * one, dropping the fifth, and writes the new row. Example: scores 20000, 5000, 2500, 1250,
     * 625 with 3000 give rank 2 and become 20000, 5000, 3000, 2500, 1250. It returns -1 if every
     * score is higher.
     */
    private static int insertHighScore(int newScore, String name) {
        int rank = -1;
        for (int i = 0; i < 5; i++) {
            if (newScore >= objects[548 + i]) {
                rank = i;
                break;
            }
        }
        if (rank < 0) {
            return -1;
        }
        int i = 4;
        // Walks from the bottom up, so each row is copied down before it is overwritten.
        while (--i >= rank) {
            objects[549 + i] = objects[548 + i];
            int from;
            int to = (from = i * 3) + 3;
            highScoreNames[to++] = highScoreNames[from++];
            highScoreNames[to++] = highScoreNames[from++];
            highScoreNames[to] = highScoreNames[from];
        }
        objects[548 + rank] = newScore;
        int i1 = rank * 3;
        highScoreNames[i1++] = name.charAt(0);
        highScoreNames[i1++] = name.charAt(1);
        highScoreNames[i1] = name.charAt(2);
        return rank;
    }

    /**
     * The first slot starts on character 0 and the other two are blank.
     */
    private static void enterNameEntry() {
        nameCursor = 0;
        objects[553] = 0;
        objects[554] = -1;
        objects[555] = -1;
        MainCanvas.setSoftKey(4194304, Texts.softNext, 1);
    }

    /**
     * Up and down keys cycle the character in the current slot. Confirm moves to the next slot, or
     * back one slot when the delete character is selected. Confirming the third slot stores the
     * name, saves and shows the table.
     */
    private static void updateNameEntry() {
        int keysPressed = MainCanvas.frameKeysPressed;
        int character = objects[553 + nameCursor];
        if ((keysPressed & 0x420040) != 0) {
            if (character != 36) {
                nameCursor++;
                if (nameCursor == 3) {
                    // gameOver sent the player here only with a score at least equal to the lowest
                    // entry, so the insert finds a rank.
                    newHighScoreRank = insertHighScore(score, enteredName());
                    saveSettings();
                    nextState = 8;
                    return;
                }
                objects[553 + nameCursor] = 0;
                return;
            }
            if (nameCursor > 0) {
                // Deleting blanks the current slot and steps back; the earlier character is kept.
                objects[553 + nameCursor] = -1;
                nameCursor--;
                return;
            }
        } else {
            if ((keysPressed & 0x14280) != 0) {
                character++;
                // There are 37 codes, so moving past the delete code wraps to the first letter.
                objects[553 + nameCursor] = character % 37;
                return;
            }
            if ((keysPressed & 0xa028) != 0) {
                if (--character < 0) {
                    character = 36;
                }
                objects[553 + nameCursor] = character;
            }
        }
    }

    /**
     * Centres the prompt, a blank line and the name vertically. The name is drawn one character at
     * a time in the fixed-width font, with the current slot highlighted.
     */
    private static void paintNameEntry() {
        Graphics g = MainCanvas.graphics;
        clearScreen(-16777216);
        String[] prompt = wrapText(Texts.enterNamePrompt, MainCanvas.viewWidth);
        String name = enteredName();
        // The block height is the prompt lines plus two lines, the blank one and the name.
        int height = (prompt.length + 2) * fontHeight;
        int y = MainCanvas.viewHeight - height >> 1;
        g.setColor(-256);
        drawLines(prompt, 0, 0, MainCanvas.halfViewWidth, y, 17);
        int nameY = y + prompt.length * fontHeight + fontHeight;
        // Fixed-width mode makes textWidth equal to characters times fontCharWidth, matching the
        // per-character advance below.
        setFont(128);
        int x = MainCanvas.viewWidth - textWidth(name) >> 1;
        int i = 0;
        while (i < 3) {
            if (i == nameCursor) {
                g.setColor(-30720);
            } else {
                g.setColor(-1);
            }
            g.drawChar(name.charAt(i), x, nameY, 20);
            i++;
            x += fontCharWidth;
        }
    }

    // Name characters: -1 blank, 0-25 letters, 26-35 digits, 36 delete.
    private static String enteredName() {
        // Blank slots show as underscores and the delete code as '<'.
        StringBuffer strBuf = new StringBuffer();
        int off = 553;
        int n = 3;
        while (--n >= 0) {
            int character;
            if ((character = objects[off++]) < 0) {
                strBuf.append('_');
                continue;
            }
            if (character >= 0 && character <= 25) {
                strBuf.append((char) (65 + character));
                continue;
            }
            if (character >= 26 && character <= 35) {
                // Offsetting by 22 maps code 26 to character 48, '0', through code 35 to '9'.
                strBuf.append((char) (22 + character));
                continue;
            }
            if (character == 36) {
                strBuf.append('<');
            }
        }
        return strBuf.toString();
    }

    /**
     * Fills the menu with the three difficulty actions. It starts on the middle one, and movement
     * stops at either end.
     */
    private static void enterDifficultyMenu() {
        objects[432] = 11;
        objects[433] = 12;
        objects[434] = 13;
        menuWraps = false;
        menuIndex = 1;
        menuCount = 3;
        MainCanvas.setSoftKey(4194304, Texts.softOk, 0);
        MainCanvas.setSoftKey(8388608, Texts.softBack, 2);
    }

    /**
     * Builds the in-game menu: resume, the available toggles, hints and quit to the main menu.
     */
    private static void openPauseMenu() {
        int off = 432;
        objects[off++] = 8;
        if (soundSupported) {
            objects[off++] = 4;
        }
        if (vibrationSupported) {
            objects[off++] = 5;
        }
        objects[off++] = 10;
        objects[off++] = 9;
        menuWraps = false;
        menuIndex = 0;
        // The count follows from how many entries were written, since the toggles are optional.
        menuCount = off - 432;
        MainCanvas.setSoftKey(4194304, Texts.softOk, 0);
    }

    /**
     * Reloads the title art and music when arriving from a state whose leave step freed them.
     * Coming from the title they are still loaded.
     */
    private static void enterMainMenu() throws IOException {
        if (titleSheet == null) {
            enterTitle();
        }
        int off = 432;
        // The resume entry leads the list only when there is saved progress.
        if (canContinue) {
            objects[off++] = 1;
        }
        objects[off++] = 0;
        objects[off++] = 2;
        objects[off++] = 3;
        if (soundSupported) {
            objects[off++] = 4;
        }
        if (vibrationSupported) {
            objects[off++] = 5;
        }
        objects[off++] = 10;
        objects[off++] = 6;
        objects[off++] = 7;
        menuWraps = true;
        menuIndex = 0;
        menuCount = off - 432;
        MainCanvas.setSoftKey(4194304, Texts.softOk, 0);
    }

    private static void leaveMainMenu() {
        titleSheet = null;
        MainCanvas.stopMusicIfPlaying(titleMusic);
        titleMusic = -1;
    }

    /**
     * Handles the shared menu: next and previous keys move the selection, with or without wrap,
     * and a confirm key runs the selected entry's action code. The main, difficulty and in-game
     * menus all use it.
     */
    private static void updateMenu() {
        int keys;
        if (((keys = MainCanvas.frameKeysPressed) & 0x14280) != 0) {
            if (menuWraps) {
                menuIndex++;
                menuIndex %= menuCount;
                return;
            }
            if (menuIndex < menuCount - 1) {
                menuIndex++;
                return;
            }
        } else if ((keys & 0xa028) != 0) {
            if (menuWraps) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                    return;
                }
            } else if (menuIndex > 0) {
                menuIndex--;
                return;
            }
        } else {
            if ((keys & 0x420040) != 0) {
                switch (objects[432 + menuIndex]) {
                    case 0:
                        nextState = 7;
                        break;
                    case 1:
                        resumeSavedGame();
                        break;
                    case 2:
                        nextState = 8;
                        break;
                    case 3:
                        nextState = 9;
                        break;
                    case 4: {
                        boolean soundWasOn;
                        // Toggling sound back on in the main menu restarts the title music. In
                        // game it stays silent.
                        MainCanvas.setSoundEnabled(!(soundWasOn = MainCanvas.isSoundEnabled()));
                        saveSettings();
                        if (!soundWasOn && state == 6) {
                            MainCanvas.playMusic(titleMusic, -1);
                        }
                        break;
                    }
                    case 5:
                        MainCanvas.setVibrationEnabled(!MainCanvas.isVibrationEnabled());
                        saveSettings();
                        break;
                    case 6:
                        nextState = 10;
                        break;
                    case 7:
                        saveSettings();
                        quitRequested = true;
                        break;
                    case 8:
                        // Resume restores the sub-state recorded when the menu opened.
                        setGameState(previousGameState);
                        break;
                    case 9:
                        nextState = 6;
                        break;
                    case 10:
                        hintsOn = !hintsOn;
                        if (!hintsOn) {
                            hideHint();
                        }
                        saveSettings();
                        break;
                    case 11:
                        startNewGame(0);
                        break;
                    case 12:
                        startNewGame(1);
                        break;
                    case 13:
                        // A locked hard difficulty only gives a short vibration.
                        if (hardUnlocked) {
                            startNewGame(2);
                            break;
                        }
                        MainCanvas.vibrateFor(200);
                        break;
                    default:
                        break;
                }
                return;
            }
            // The back key only applies on the difficulty screen. The main menu ignores it.
            if ((keys & 0x800000) != 0 && state == 7) {
                nextState = 6;
            }
        }
    }

    /**
     * Draws the title, then the three difficulty labels centred in the space below it. The
     * selected label is highlighted, and a locked hard label is greyed with its own selected and
     * unselected shades.
     */
    private static void paintDifficultyMenu() {
        Graphics g = MainCanvas.graphics;
        clearScreen(-16777216);
        setFont(0);
        String[] title;
        int titleHeight = (title = wrapText(Texts.difficultyTitle, MainCanvas.viewWidth)).length * fontHeight + 3;
        g.setColor(-256);
        drawLines(title, 0, 0, MainCanvas.halfViewWidth, 0, 1);
        // Centres three lines in the height left after the title, then shifts them below it.
        int y = (MainCanvas.viewHeight - 3 * fontHeight - titleHeight >> 1) + titleHeight;
        int n = 0;
        while (n < 3) {
            int color = -1;
            if (n == menuIndex) {
                color = -256;
            }
            if (!hardUnlocked && n == 2) {
                if (n == menuIndex) {
                    color = -5263441;
                } else {
                    color = -9474193;
                }
            }
            g.setColor(color);
            g.drawString(menuLabel(objects[432 + n]), MainCanvas.halfViewWidth, y, 17);
            n++;
            y += fontHeight;
        }
    }

    /**
     * Draws the title art and the selected entry's label where the title prompt usually is, with
     * an arrow on each side bobbing 2 pixels toward the label.
     */
    private static void paintMainMenu() {
        drawTitle(false);
        String label = menuLabel(objects[432 + menuIndex]);
        setFont(0);
        int labelY = 178 * MainCanvas.viewHeight / 208;
        int labelWidth = textWidth(label);
        int labelX = (MainCanvas.viewWidth - labelWidth) / 2;
        // The label is drawn on its baseline, so the arrows are raised half the baseline to centre
        // them on the text.
        int arrowY = -(fontBaseline / 2) + labelY;
        int arrowOffset = (stateFrames >> 1 & 1) << 1;
        int arrowWidth = titleSheet.getWidth(4);
        int x;
        // Each arrow is clamped inside the view when the label is too wide for 4-pixel gaps.
        if ((x = labelX - 4 - arrowWidth) < 0) {
            x = 0;
        }
        drawSprite(titleSheet, 4, x + arrowOffset, arrowY, 6);
        int x2;
        if ((x2 = labelX + labelWidth + arrowWidth + 3) >= MainCanvas.viewWidth) {
            x2 = MainCanvas.viewWidth;
        }
        drawSprite(titleSheet, 6, x2 - arrowOffset, arrowY, 10);
        MainCanvas.graphics.setColor(-256);
        drawText(label, MainCanvas.halfViewWidth, labelY, 65);
    }

    /**
     * Draws the in-game menu as a black band centred vertically, tall enough for all entries plus
     * 4 pixels.
     */
    private static void paintPauseMenu() {
        setFont(0);
        int menuHeight = 4 + menuCount * fontHeight;
        int y = MainCanvas.viewHeight - menuHeight >> 1;
        Graphics g = MainCanvas.graphics;
        g.setColor(-16777216);
        g.fillRect(0, y, MainCanvas.viewWidth, menuHeight);
        y += 3;
        for (int i = 0; i < menuCount; i++) {
            int color = -1;
            if (i == menuIndex) {
                color = -256;
            }
            g.setColor(color);
            g.drawString(menuLabel(objects[432 + i]), MainCanvas.halfViewWidth, y, 17);
            y += fontHeight;
        }
    }

    /**
     * Turns an action code into its label. Toggles show their current setting, and codes 8 and 9
     * reuse the soft-key texts.
     */
    private static String menuLabel(int menuAction) {
        switch (menuAction) {
            case 0:
                return Texts.newGameLabel;
            case 1:
                return Texts.continueLabel;
            case 2:
                return Texts.highScoresLabel;
            case 3:
                return Texts.helpLabel;
            case 4:
                if (MainCanvas.isSoundEnabled()) {
                    return Texts.soundOnLabel;
                }
                return Texts.soundOffLabel;
            case 5:
                if (MainCanvas.isVibrationEnabled()) {
                    return Texts.vibrationOnLabel;
                }
                return Texts.vibrationOffLabel;
            case 6:
                return Texts.aboutLabel;
            case 7:
                return Texts.exitLabel;
            case 8:
                return Texts.softBack;
            case 9:
                return Texts.softMenu;
            case 10:
                if (hintsOn) {
                    return Texts.hintsOnLabel;
                }
                return Texts.hintsOffLabel;
            case 11:
                return Texts.easyLabel;
            case 12:
                return Texts.normalLabel;
            case 13:
                return Texts.hardLabel;
            default:
                return null;
        }
    }

    /**
     * Builds the credits and ending text. In state 11 the full layout rolls once over the ending
     * picture with music; in state 10 it rolls without the final message and can be left with
     * back.
     */
    private static void enterAbout() {
        setFont(0);
        int width = innerWidth;
        // Strings ending in a newline wrap to a trailing empty line, which adds a blank line after
        // that entry.
        String[][] data = {wrapText(Texts.aboutTitle, width), wrapText(Texts.aboutGameName, width),
                wrapText(new StringBuffer().append(Texts.versionLabel).append(" ").append("1.0.1").append("\n").toString(), width), wrapText(Texts.creditHeading1, width),
                wrapText(new StringBuffer().append(Texts.creditLine1).append("\n").append(Texts.creditLine2).append("\n").toString(), width),
                wrapText(new StringBuffer().append(Texts.creditLine3).append("\n").toString(), width),
                wrapText(new StringBuffer().append(Texts.creditLine4).append("\n").toString(), width),
                wrapText(new StringBuffer().append(Texts.creditHeading2).append("\n").toString(), width), wrapText(Texts.creditHeading3, width),
                wrapText(new StringBuffer().append(Texts.creditLine5).append("\n").toString(), width), wrapText(Texts.creditHeading4, width),
                wrapText(new StringBuffer().append(Texts.creditLine6).append("\n").toString(), width), wrapText(Texts.creditHeading5, width),
                wrapText(new StringBuffer().append(Texts.creditLine7).append("\n").toString(), width), wrapText(Texts.creditHeading6, width),
                wrapText(new StringBuffer().append(Texts.creditLine8).append("\n").append(Texts.creditLine9).append("\n").toString(), width), wrapText(Texts.creditHeading7, width),
                wrapText(new StringBuffer().append(Texts.creditLine10).append("\n").append(Texts.creditLine11).append("\n").toString(), width), wrapText(Texts.creditHeading8, width),
                wrapText(new StringBuffer().append(Texts.creditLine12).append("\n").append(Texts.creditLine13).append("\n").append(Texts.creditLine14).append("\n")
                .toString(), width), wrapText(Texts.creditHeading9, width), wrapText(new StringBuffer().append(Texts.creditLine15).append("\n").toString(), width), wrapText(Texts.creditHeading10, width),
                wrapText(new StringBuffer().append(Texts.creditLine16).append("\n").toString(), width), wrapText(Texts.creditHeading11, width),
                wrapText(new StringBuffer().append(Texts.creditLine17).append("\n").append(Texts.creditLine18).append("\n").append(Texts.creditLine19).append("\n")
                .append(Texts.creditLine20).append("\n").append(Texts.creditLine21).append("\n").append(Texts.creditLine22).append("\n").append(Texts.creditLine23).append("\n")
                .append(Texts.creditLine24).append("\n").toString(), width), wrapText(Texts.creditHeading12, width),
                wrapText(new StringBuffer().append(Texts.creditLine25).append("\n").append(Texts.creditLine26).append("\n").append(Texts.creditLine27).append("\n")
                .append(Texts.creditLine28).toString(), width), wrapText(new StringBuffer().append("\n\n").append(Texts.endingMessage).toString(), width),
                wrapText(Texts.contactHeading, width), wrapText(new StringBuffer().append(Texts.contactLine).append("\n").toString(), width)};
        // Pairs: 3 with 0 selects font 0, 1 sets a colour, 0 draws a text block. Texts 29 and 30
        // are placed right after the game name and version.
        int[] layout = {3, 0, 1, -256, 0, 0, 3, 0, 1, -65536, 0, 1, 3, 0, 1, -1, 0, 2, 1, -256, 0, 29, 1, -1, 0, 30, 1,
                -256, 0, 3, 1, -1, 0, 4, 0, 5, 0, 6, 1, -65536, 0, 7, 1, -256, 0, 8, 1, -1, 0, 9, 1, -256, 0, 10, 1, -1,
                0, 11, 1, -256, 0, 12, 1, -1, 0, 13, 1, -256, 0, 14, 1, -1, 0, 15, 1, -256, 0, 16, 1, -1, 0, 17, 1,
                -256, 0, 18, 1, -1, 0, 19, 1, -256, 0, 20, 1, -1, 0, 21, 1, -256, 0, 22, 1, -1, 0, 23, 1, -256, 0, 24,
                1, -1, 0, 25, 1, -256, 0, 26, 1, -1, 0, 27, 1, -256, 0, 28};
        // The credits roll in the middle four sixths of the inner height.
        int y = innerHeight / 6 + innerTop;
        int height = innerHeight * 4 / 6;
        if (state == 11) {
            setScrollText(null, layout, 0, layout.length, data, null, null, innerLeft, y, innerWidth, height, 2, 0);
            // A missing picture or music is ignored, and the ending goes on without it.
            try {
                endingImage = MainCanvas.loadImage("nd.png");
            }
            catch (IOException e) {
            }
            endingTime = -1;
            try {
                MainCanvas.manageResourceArchive(0);
                endingMusic = MainCanvas.loadMusic("me");
                MainCanvas.manageResourceArchive(1);
            }
            catch (Exception e) {
            }
            MainCanvas.playMusic(endingMusic, -1);
            return;
        }
        // The last entry (the ending message) is only shown after the game is completed.
        setScrollText(null, layout, 0, layout.length - 4, data, null, null, innerLeft, y, innerWidth, height, 2, 0);
        // Only the credits screen offers the back key.
        MainCanvas.setSoftKey(8388608, Texts.softBack, 2);
    }

    /**
     * Stops the ending music and releases the picture if they were loaded.
     */
    private static void leaveAbout() {
        clearScrollText();
        endingImage = null;
        MainCanvas.stopMusicIfPlaying(endingMusic);
        endingMusic = -1;
    }

    /**
     * Returns to the menu when the roll has scrolled out or back is pressed.
     */
    private static void updateAbout(int dt) {
        if (updateScrollText(dt) || (MainCanvas.frameKeysPressed & 0x800000) != 0) {
            nextState = 6;
        }
    }

    /**
     * While the credits roll, endingTime stays -1. Once the roll ends, a 5-second timer starts,
     * and the ending then finishes like a game over.
     */
    private static void updateEnding(int dt) {
        if (endingTime >= 0) {
            endingTime += dt;
            if (endingTime >= 5000) {
                gameOver();
                return;
            }
        } else if (updateScrollText(dt)) {
            endingTime = 0;
        }
    }

    private static void paintAbout() {
        clearScreen(-16777216);
        drawScrollText(0, 0);
    }

    /**
     * Draws the ending picture centred. While the roll runs, the text goes over it with a
     * one-pixel black shadow; afterwards a prompt appears below the picture.
     */
    private static void paintEnding() {
        clearScreen(-16777216);
        Graphics g = MainCanvas.graphics;
        g.drawImage(endingImage, MainCanvas.halfViewWidth, MainCanvas.halfViewHeight, 3);
        if (endingTime < 0) {
            drawScrollText(1, -16777216);
            return;
        }
        g.setColor(-256);
        setFont(0);
        int y;
        // The prompt baseline sits one line below the picture, clamped to the view bottom.
        if ((y = MainCanvas.halfViewHeight + (endingImage.getHeight() >>> 1) + fontHeight) > MainCanvas.viewHeight) {
            y = MainCanvas.viewHeight;
        }
        drawShadowText(Texts.endingPrompt, 1, -16777216, MainCanvas.halfViewWidth, y, 65);
    }

    /**
     * Loads the continue music and two animations from one sheet and starts a 10-second countdown.
     */
    private static void enterContinue() throws IOException {
        MainCanvas.manageResourceArchive(0);
        continueMusic = MainCanvas.loadMusic("ml");
        SpriteSheet sheet = loadSheet("bgo.tgo.ts", null, null, false, false);
        continueAnim = Animation.load("ago", sheet, 1);
        continuedAnim = Animation.load("ago1", sheet, 0);
        continueAnimState = 1;
        MainCanvas.manageResourceArchive(1);
        MainCanvas.playMusic(continueMusic, 1);
        countdown = 10;
        previousCountdown = 10;
        MainCanvas.setSoftKey(4194304, Texts.softOk, 0);
    }

    private static void leaveContinue() {
        MainCanvas.stopMusicIfPlaying(continueMusic);
        continueMusic = -1;
    }

    /**
     * The countdown is derived from stateTime, so it runs at game time. At 0 the game-over screen
     * follows; a confirm key before then accepts the continue.
     */
    private static void updateContinue() {
        continueAnimState = continueAnim.update(continueAnimState, 100);
        previousCountdown = countdown;
        countdown = 10 - stateTime / 1000;
        if (countdown <= 0) {
            countdown = 0;
            nextState = 5;
            return;
        }
        if ((MainCanvas.frameKeysPressed & 0x420040) != 0) {
            nextState = 4;
        }
    }

    /**
     * Pulses the background every two frames, and flashes it on the frame each of the last three
     * seconds begins.
     */
    private static void paintContinue() {
        int backColor = -65536;
        if (countdown <= 3 && countdown >= 1 && countdown < previousCountdown) {
            backColor = -256;
        } else if ((stateFrames >> 1 & 1) != 0) {
            backColor = -13434727;
        }
        clearScreen(backColor);
        // Centres two text lines plus a 95-pixel animation block vertically, starting no higher
        // than 0.
        int y1 = MainCanvas.viewHeight - (fontHeight << 1);
        y1 -= 95;
        int y;
        if ((y = y1 >> 1) < 0) {
            y = 0;
        }
        int x = MainCanvas.viewWidth >> 1;
        MainCanvas.graphics.setColor(-256);
        MainCanvas.graphics.drawString(Texts.continuePrompt, x, y, 17);
        int y2 = y + fontHeight;
        int shown;
        // The number shown is one less than the countdown, so the prompt counts 9 down to 0.
        if ((shown = countdown - 1) < 0) {
            shown = 0;
        }
        MainCanvas.graphics.drawString(new StringBuffer().append("").append(shown).toString(), x, y2, 17);
        int y3 = y2 + fontHeight;
        y3 += 95;
        if (y3 > MainCanvas.viewHeight) {
            y3 = MainCanvas.viewHeight;
        }
        continueAnim.draw(continueAnimState, x, y3, 0);
    }

    /**
     * Restarts the animation state for the second animation, which shares the state field.
     */
    private static void enterContinued() {
        continueAnimState = 1;
    }

    /**
     * When the animation finishes, the same level restarts.
     */
    private static void updateContinued() {
        continueAnimState = continuedAnim.update(continueAnimState, 100);
        if ((continueAnimState & 3) == 0) {
            continueGame();
        }
    }

    /**
     * Flashes only on the first frame of this state.
     */
    private static void paintContinued() {
        int backColor = -13434727;
        if (stateFrames == 0) {
            backColor = -256;
        }
        clearScreen(backColor);
        int y1 = MainCanvas.viewHeight - (fontHeight << 1);
        y1 -= 95;
        int y;
        if ((y = y1 >> 1) < 0) {
            y = 0;
        }
        int x = MainCanvas.viewWidth >> 1;
        MainCanvas.graphics.setColor(-256);
        MainCanvas.graphics.drawString(Texts.continueText, x, y, 17);
        int y2 = y + (fontHeight << 1);
        y2 += 95;
        if (y2 > MainCanvas.viewHeight) {
            y2 = MainCanvas.viewHeight;
        }
        continuedAnim.draw(continueAnimState, x, y2, 0);
    }

    /**
     * Releases the animations kept across the continue and continued states.
     */
    private static void freeContinueAnims() {
        continueAnim = null;
        continuedAnim = null;
    }

    /**
     * Only the in-memory flag is cleared. It reaches the saved record on the next saveSettings.
     */
    private static void enterGameOver() {
        canContinue = false;
    }

    /**
     * The game-over screen lasts 3 seconds, then routes to name entry or the title.
     */
    private static void updateGameOver() {
        if (stateTime > 3000) {
            gameOver();
        }
    }

    /**
     * Flashes on frames 1 and 3 only.
     */
    private static void paintGameOver() {
        int backColor = -65536;
        if (stateFrames < 4 && (stateFrames & 1) != 0) {
            backColor = -256;
        }
        clearScreen(backColor);
        MainCanvas.graphics.setColor(-256);
        MainCanvas.graphics.drawString(Texts.gameOverText, MainCanvas.viewWidth >> 1, MainCanvas.viewHeight >> 1, 65);
    }

    /**
     * Expects an int payload size, an int marker, an unsigned-short version, the payload and an
     * int checksum. Versions below 4 first take the defaults and then read the fields they
     * contain. A newer version, a wrong marker, a bad checksum or any read error all fall back to
     * the defaults.
     */
    private static void loadSaveData() {
        try {
            byte[] data;
            if ((data = MainCanvas.loadData()) == null) {
                throw new IOException();
            }
            DataInputStream is;
            int dataSize = (is = new DataInputStream(new ByteArrayInputStream(data))).readInt();
            if (is.readInt() != 1280069452) {
                throw new IOException();
            }
            int version;
            if ((version = is.readUnsignedShort()) < 4) {
                resetSaveData();
            } else if (version > 4) {
                throw new IOException();
            }
            // The checksum covers 4 + 2 + payload bytes from offset 4: the marker, the version and
            // the payload.
            int dataCRC = checksum(data, 4, dataSize + 4 + 2);
            is.skipBytes(dataSize);
            if (dataCRC != is.readInt()) {
                throw new IOException();
            }
            // The payload starts after the 4-byte size, 4-byte marker and 2-byte version.
            readSaveData(new DataInputStream(new ByteArrayInputStream(data, 10, dataSize)), version);
        }
        catch (IOException e) {
            resetSaveData();
        }
    }

    /**
     * Default table: scores halving from 20000 to 625 with placeholder names. Flags return to
     * their first-run values; the saved level fields are left unchanged.
     */
    private static void resetSaveData() {
        objects[548] = 20000;
        objects[549] = 5000;
        objects[550] = 2500;
        objects[551] = 1250;
        objects[552] = 625;
        highScoreNames = new char[]{'A', 'A', 'A', 'B', 'B', 'B', 'C', 'C', 'C', 'D', 'D', 'D', 'E', 'E', 'E'};
        savedSound = true;
        savedVibration = true;
        savedHints = true;
        hardUnlocked = false;
        gameCompleted = false;
        canContinue = false;
        language = "";
    }

    /**
     * Reads fields in the order writeSaveData writes them. Each version adds fields after the
     * previous ones.
     */
    private static void readSaveData(DataInputStream is, int version) throws IOException {
        if (version >= 1) {
            for (int i = 0; i < 5; i++) {
                objects[548 + i] = is.readInt();
            }
            for (int i = 0; i < 15; i++) {
                highScoreNames[i] = is.readChar();
            }
        }
        if (version >= 2) {
            savedSound = is.readBoolean();
            savedVibration = is.readBoolean();
            savedHints = is.readBoolean();
            hardUnlocked = is.readBoolean();
            gameCompleted = is.readBoolean();
            canContinue = is.readBoolean();
            savedLevel = is.readInt();
            savedDifficulty = is.readInt();
            savedScore = is.readInt();
            savedLives = is.readInt();
            savedAmmo = is.readInt();
            savedScopeTime = is.readInt();
        }
        if (version >= 3) {
            savedShots = is.readInt();
            savedHits = is.readInt();
        }
        if (version >= 4) {
            language = is.readUTF();
        }
    }

    /**
     * Writes the payload first to learn its size, then reuses the same stream to write the size,
     * marker, version, payload and checksum. A failure saves a null record.
     */
    private static void writeSave() {
        try {
            ByteArrayOutputStream baOutput = new ByteArrayOutputStream(300);
            DataOutputStream os = new DataOutputStream(baOutput);
            writeSaveData(os);
            int dataSize = baOutput.size();
            byte[] data = baOutput.toByteArray();
            // Resetting the buffer keeps the stream, so the header goes to the start of the same
            // buffer.
            baOutput.reset();
            os.writeInt(dataSize);
            os.writeInt(1280069452);
            os.writeShort(4);
            os.write(data);
            // The buffer here holds size, marker, version and payload, so the checksum starts
            // after the size int, matching loadSaveData.
            os.writeInt(checksum(baOutput.toByteArray(), 4, dataSize + 4 + 2));
            MainCanvas.saveData(baOutput.toByteArray());
        }
        catch (Exception e) {
            MainCanvas.saveData(null);
        }
    }

    /**
     * The order and types must match readSaveData for the current version.
     */
    private static void writeSaveData(DataOutputStream os) throws IOException {
        for (int i = 0; i < 5; i++) {
            os.writeInt(objects[548 + i]);
        }
        for (int i = 0; i < 15; i++) {
            os.writeChar(highScoreNames[i]);
        }
        os.writeBoolean(savedSound);
        os.writeBoolean(savedVibration);
        os.writeBoolean(savedHints);
        os.writeBoolean(hardUnlocked);
        os.writeBoolean(gameCompleted);
        os.writeBoolean(canContinue);
        os.writeInt(savedLevel);
        os.writeInt(savedDifficulty);
        os.writeInt(savedScore);
        os.writeInt(savedLives);
        os.writeInt(savedAmmo);
        os.writeInt(savedScopeTime);
        os.writeInt(savedShots);
        os.writeInt(savedHits);
        os.writeUTF(language);
    }

    /**
     * Releases everything level loading created and stops any of the level's sounds still playing.
     */
    private static void leaveGame() {
        gameSheet = null;
        hideHint();
        freeTileMap();
        holeMap = null;
        freeShotResources();
        freeEnemyAnims();
        int i = 6;
        while (--i >= 0) {
            bonusAnims[i] = null;
        }
        hitAnim = null;
        clearItems();
        MainCanvas.stopMusicIfPlaying(musicLevelEnd);
        musicLevelEnd = -1;
        MainCanvas.stopMusicIfPlaying(soundEnemyShot);
        soundEnemyShot = -1;
        MainCanvas.stopMusicIfPlaying(soundShot);
        soundShot = -1;
        MainCanvas.stopMusicIfPlaying(soundBonus);
        soundBonus = -1;
        MainCanvas.stopMusicIfPlaying(soundEmpty);
        soundEmpty = -1;
    }

    /**
     * Starts a loaded level: the camera is centred on the world, the cursor on the camera, holes
     * are cleared, the tile animations are started, the first enemy is chosen and the entry wipe
     * begins.
     */
    private static void enterGame() {
        setCamera(worldWidth >>> 1, worldHeight >>> 1, 3);
        setCursor(cameraCenterX, cameraCenterY, 3);
        setPlayerState(0);
        holeIndex = 0;
        int i = 6;
        while (--i >= 0) {
            // Only each hole's frame is zeroed; drawWorld stops at the first zero frame.
            objects[254 + i * 3] = 0;
        }
        // Tile animation states occupy objects[0] up to the number of tile animations, and each is
        // started at state 1.
        for (i = tileAnims.length; --i >= 0; ) {
            objects[i] = 1;
        }
        enemiesLeft = enemyCount;
        bossHintShown = false;
        // The search starts at slot 0, and bosses are held back while other enemies remain.
        nextEnemy(0);
        setGameState(4);
        fullRedraw = true;
    }

    /**
     * Runs the setup for the new game sub-state and records the old one, which the pause and menu
     * use to return. Soft keys change with the sub-state.
     */
    private static void setGameState(int newState) {
        MainCanvas.latchKeys();
        switch (newState) {
            case 0:
                // Clearing the key state when play resumes stops keys from a briefing or menu from
                // acting in play.
                MainCanvas.clearKeyState();
                MainCanvas.setSoftKey(16777216, Texts.softMenu, 0);
                break;
            case 1:
                MainCanvas.setSoftKey(4194304, Texts.softOk, 0);
                break;
            case 2:
                openPauseMenu();
                break;
            case 3:
                MainCanvas.setSoftKey(4194304, Texts.softNext, 1);
                showBriefing();
                break;
            case 4:
                transitionTime = 1000;
                break;
            case 5:
                transitionTime = 1000;
                break;
            case 6:
                // Returning to state 6 from the pause screen or pause menu keeps the running timer
                // and does not replay the music.
                if (gameState != 1 && gameState != 2) {
                    levelEndTime = 4500;
                    MainCanvas.playMusic(musicLevelEnd, 1);
                }
                break;
            default:
                break;
        }
        previousGameState = gameState;
        gameState = newState;
    }

    /**
     * Maps briefing pages 0 to 3 to forced persistent hints 6, 7, 8 and 10.
     */
    private static void showBriefing() {
        int hint = -1;
        switch (briefingIndex) {
            case 0:
                hint = 6;
                break;
            case 1:
                hint = 7;
                break;
            case 2:
                hint = 8;
                break;
            case 3:
                hint = 10;
                break;
            default:
                break;
        }
        if (hint >= 0) {
            showHint(hint, true);
        }
    }

    // Enemies take four ints each from index 272: type, x, y, defeated flag.
    private static void nextEnemy(int start) {
        // Bosses are skipped while more enemies remain than there are bosses, so they come up only
        // when the rest are defeated.
        boolean skipBosses = enemiesLeft > bossCount;
        int foundId = -1;
        int foundBase = -1;
        for (int i = 0; i < enemyCount; i++) {
            // The search is circular from the given slot. Enemies that left without being killed
            // are found again on a later pass.
            int id = (start + i) % enemyCount;
            int base = 272 + id * 4;
            int type;
            if ((type = objects[base + 0]) >= 11 && type <= 14) {
                if (skipBosses) {
                    continue;
                }
                // The boss warning is forced, once per level, when the search first reaches a boss
                // while bosses are allowed.
                if (!bossHintShown) {
                    bossHintShown = true;
                    showHint(11, true);
                }
            }
            if (objects[base + 3] == 0) {
                foundId = id;
                foundBase = base;
                break;
            }
        }
        // The caller runs this only while enemies remain, so the search is expected to find a
        // slot.
        currentEnemy = foundId;
        int type = objects[foundBase + 0];
        int x = objects[foundBase + 1];
        int y = objects[foundBase + 2];
        setupEnemy(type, x, y);
        setEnemyBounds(type, x, y);
        setEnemyState(4);
    }

    /**
     * Runs the current game sub-state once per frame and applies any new sub-state through
     * setGameState at the end.
     */
    private static void updateGame(int dt) {
        int newState = -1;
        // Key bit 2 pauses during play and resumes from the paused screen.
        boolean pausePressed = (MainCanvas.frameKeysPressed & 2) != 0;
        switch (gameState) {
            case 0:
                if (!pausePressed && !pauseRequested) {
                    newState = updatePlaying(dt);
                    break;
                }
                newState = 1;
                break;
            case 1:
                // The paused screen resumes with the pause key or the key bit the OK soft key
                // uses, returning to the state before the pause.
                if (!pausePressed && (MainCanvas.frameKeysPressed & 0x400000) == 0) {
                    break;
                }
                newState = previousGameState;
                break;
            case 2:
                updateMenu();
                break;
            case 3:
                updateHint(dt);
                // A confirm key closes the current briefing and opens the next. After the fourth,
                // play starts.
                if ((MainCanvas.frameKeysPressed & 0x420040) != 0) {
                    hideHint();
                    briefingIndex++;
                    if (briefingIndex == 4) {
                        newState = 0;
                        break;
                    }
                    showBriefing();
                }
                break;
            case 4:
                transitionTime -= dt;
                if (transitionTime <= 0) {
                    // After the entry wipe, briefings follow only on a new game's first level.
                    if (briefingIndex >= 0) {
                        newState = 3;
                        break;
                    }
                    newState = 0;
                }
                break;
            case 5:
                transitionTime -= dt;
                if (transitionTime <= 0) {
                    // levelCompleted sets nextState, so the game leaves state 1 on the next
                    // update.
                    levelCompleted();
                }
                break;
            case 6:
                if (!pausePressed && !pauseRequested) {
                    newState = updatePlaying(dt);
                    // After the last enemy, play goes on for 4500 ms before the exit wipe.
                    levelEndTime -= dt;
                    if (levelEndTime <= 0) {
                        newState = 5;
                    }
                    break;
                }
                newState = 1;
                break;
            default:
                break;
        }
        // A pause request is dropped if the current sub-state did not use it.
        pauseRequested = false;
        if (newState >= 0) {
            setGameState(newState);
        }
    }

    /**
     * Advances one playing frame and returns the next sub-state, or -1 to stay. It returns 2 for
     * the in-game menu and 6 once the last enemy is done.
     */
    private static int updatePlaying(int dt) {
        // This is the key bit given to the menu soft key in setGameState(0).
        if ((MainCanvas.frameKeysPressed & 0x1000000) != 0) {
            return 2;
        }
        if (bonusType >= 0) {
            bonusAnimState = bonusAnims[bonusType].update(bonusAnimState, 100);
            // A bonus that is not shot vanishes when its animation ends.
            if ((bonusAnimState & 3) == 0) {
                bonusType = -1;
            }
        } else if (bonusTimer > 0) {
            bonusTimer -= dt;
            if (bonusTimer <= 0) {
                MainCanvas.playMusic(soundBonus, 1);
                bonusTimer = 0;
            }
        }
        if (itemCount > 0) {
            updateItems();
        }
        for (int i = tileAnims.length; --i >= 0; ) {
            objects[i] = tileAnims[i].update(objects[i], 100);
        }
        if ((hitAnimState & 3) != 0) {
            hitAnimState = hitAnim.update(hitAnimState, 100);
        }
        updatePlayer(dt);
        updateEnemy(dt);
        if (hintVisible) {
            updateHint(dt);
        }
        // Only normal play moves to the next enemy, so nothing new appears during the post-level
        // countdown.
        if (gameState == 0 && enemyDone) {
            if (enemyKilled) {
                // Marks the slot's defeated flag, the fourth int of the entry.
                objects[currentEnemy * 4 + 272 + 3] = 1;
                enemiesLeft--;
            }
            if (enemiesLeft <= 0) {
                return 6;
            }
            nextEnemy(currentEnemy + 1);
        }
        return -1;
    }

    /**
     * Draws the world and then the overlay for the sub-state. Briefings draw no overlay because
     * the hint box is part of drawWorld.
     */
    private static void paintGame() {
        if (fullRedraw) {
            fullRedraw = false;
            MainCanvas.setViewport(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MainCanvas.graphics.setColor(-16777216);
            MainCanvas.graphics.fillRect(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        }
        drawWorld();
        switch (gameState) {
            case 0:
                return;
            case 1:
                drawHud(lives, scopeTime, score);
                setFont(0);
                MainCanvas.graphics.setColor(-256);
                drawShadowText(Texts.pausedText, 1, -16777216, MainCanvas.halfViewWidth, MainCanvas.halfViewHeight, 3);
                return;
            case 2:
                paintPauseMenu();
                return;
            case 3:
                return;
            case 4: {
                int height;
                // The entry wipe covers the top of the view with a band that shrinks as
                // transitionTime runs from 1000 to 0. Example: 500 ms left on a 208-pixel view
                // covers 104 pixels.
                if ((height = MainCanvas.viewHeight * transitionTime / 1000) < 0) {
                    return;
                }
                MainCanvas.graphics.setColor(-16777216);
                MainCanvas.graphics.fillRect(0, 0, MainCanvas.viewWidth, height);
                return;
            }
            case 5: {
                // The exit wipe covers from the left with a band that widens from nothing to the
                // full width as transitionTime runs out.
                int width = MainCanvas.viewWidth * transitionTime / 1000;
                int x;
                if ((x = MainCanvas.viewWidth - width) < 0) {
                    x = 0;
                } else if (x > MainCanvas.viewWidth) {
                    x = MainCanvas.viewWidth;
                }
                MainCanvas.graphics.setColor(-16777216);
                MainCanvas.graphics.fillRect(0, 0, x, MainCanvas.viewHeight);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the world view back to front: filled rectangles, tiles, holes, items, enemy, bonus,
     * hint, hit effect, enemy timer and player. The viewport is the world view, so all positions
     * are world coordinates minus the camera corner.
     */
    private static void drawWorld() {
        MainCanvas.setViewport(marginX, marginY, cellWidth, cellHeight);
        int maxX = cellWidth - 1;
        int maxY = cellHeight - 1;
        // Rectangles are five ints each from objects[4]: x, y, width, height and colour. Each one
        // is clipped to the view by hand.
        int off = 4;
        int i = rectCount;
        while (--i >= 0) {
            int left = objects[off + 0] - cameraLeft;
            int top = objects[off + 1] - cameraTop;
            int width = objects[off + 2];
            int height = objects[off + 3];
            int right = left + width - 1;
            int bottom = top + height - 1;
            if (left <= maxX && right >= 0 && top <= maxY && bottom >= 0) {
                int rx = left > 0 ? left : 0;
                int rx2 = right < maxX ? right : maxX;
                int ry = top > 0 ? top : 0;
                int ry2 = bottom < maxY ? bottom : maxY;
                int rw = rx2 - rx + 1;
                int rh = ry2 - ry + 1;
                MainCanvas.graphics.setColor(objects[off + 4]);
                MainCanvas.graphics.fillRect(rx, ry, rw, rh);
            }
            off += 5;
        }
        drawTileMap(objects, 0, cameraLeft, cameraTop, cellWidth, cellHeight);
        int holes = 6;
        int frame;
        // Holes fill from slot 0 and are only cleared all together, so the first zero frame means
        // no more holes.
        for (int hole = 254; --holes >= 0 && (frame = objects[hole + 0]) != 0; hole += 3) {
            int x = objects[hole + 1] - cameraLeft;
            int y = objects[hole + 2] - cameraTop;
            if (x <= MainCanvas.viewWidth && x >= 0 && y <= MainCanvas.viewHeight && y >= 0) {
                gameSheet.draw(frame, x, y);
            }
        }
        if (itemCount > 0) {
            drawItems();
        }
        // The enemy is drawn only when its bounds overlap the camera rectangle.
        if (enemyLeft <= cameraRight && enemyRight >= cameraLeft && enemyTop <= cameraBottom && enemyBottom >= cameraTop) {
            drawEnemy();
        }
        if (bonusType >= 0) {
            bonusAnims[bonusType].draw(bonusAnimState, bonusX - cameraLeft, bonusY - cameraTop, 0);
        }
        if (hintVisible) {
            drawHint();
        }
        if ((hitAnimState & 3) != 0) {
            hitAnim.draw(hitAnimState, hitX - cameraLeft, hitY - cameraTop, 0);
        }
        // The timer shows while the enemy can still fire this countdown.
        if ((enemyState == 0 || enemyState == 1) && enemyFireTimer >= 0) {
            drawEnemyTimer(enemyFireTimer);
        }
        drawPlayer();
    }

    // Bullet holes take three ints each from index 254: frame, x, y.
    private static void addHole(int x, int y) {
        // Looks up the 16-pixel cell under the shot in the hole map. When the cell allows holes,
        // the hole is stored in the next of six slots, overwriting the oldest once all are used.
        int column = x / 16;
        int row = y / 16;
        int surface;
        if ((surface = holeMap[row * mapWidth + column] & 0xff) != 0) {
            int index = holeIndex;
            int off = 254 + index * 3;
            objects[off + 0] = surface == 2 ? 36 : 37;
            objects[off + 1] = x;
            objects[off + 2] = y;
            if (++index >= 6) {
                index = 0;
            }
            holeIndex = index;
        }
    }

    /**
     * Builds the level card: the level's picture, the title in the medium font, and the subtitle.
     * It resets the per-level shot counts. The archive opened here is closed only in
     * leaveLevelIntro, so every load step between runs inside that bracket.
     */
    private static void enterLevelIntro() throws IOException {
        MainCanvas.manageResourceArchive(0);
        levelIntroSheet = loadSheet("bth.tth.ts", null, null, false, false);
        String title;
        String subTitle;
        switch (level) {
            case 1:
                title = Texts.level1Title;
                subTitle = Texts.level1Subtitle;
                break;
            case 2:
                title = Texts.level2Title;
                subTitle = Texts.level2Subtitle;
                break;
            case 3:
                title = Texts.level3Title;
                subTitle = Texts.level3Subtitle;
                break;
            case 4:
                title = Texts.level4Title;
                subTitle = Texts.level4Subtitle;
                break;
            default:
                title = Texts.level5Title;
                subTitle = Texts.level5Subtitle;
                break;
        }
        // A leading newline puts a blank line between the picture and the title.
        String text = new StringBuffer().append("\n").append(title).toString();
        String[][] texts = new String[2][0];
        setFont(1);
        texts[0] = wrapText(text, innerWidth);
        setFont(0);
        texts[1] = wrapText(subTitle, innerWidth);
        // Leaves room at the bottom for the loading text and the progress bar.
        int height = innerHeight - 6 - fontBaseline;
        int[] layout = {2, level - 1, 3, 1, 1, -256, 0, 0, 3, 0, 1, -1, 0, 1};
        setScrollText("", layout, 0, layout.length, texts, levelIntroSheet, null, innerLeft, innerTop, innerWidth, height, 1, 0);
        loadStep = 0;
        levelShots = 0;
        levelHits = 0;
    }

    private static void leaveLevelIntro() throws IOException {
        MainCanvas.manageResourceArchive(1);
        levelIntroSheet = null;
        clearScrollText();
    }

    // Loads the level one step per frame so the progress bar can be drawn.
    private static void loadLevelStep() throws IOException {
        // Runs one step per call; loadStep advances after every step. Steps 1 to 5 read the level
        // file in order, so they must not be reordered.
        switch (loadStep) {
            case 0:
                levelStream = MainCanvas.openResourceStream(new StringBuffer(16).append("glv").append(level).append(".area").toString());
                break;
            case 1:
                // The level's size and two bytes come first. loadTileMap then reads its own header
                // and data from the same stream.
                mapWidth = levelStream.readUnsignedShort();
                mapHeight = levelStream.readUnsignedShort();
                levelStream.readUnsignedByte();
                levelStream.readUnsignedByte();
                loadTileMap(levelStream);
                worldWidth = mapWidth * tileWidth;
                worldHeight = mapHeight * tileHeight;
                break;
            case 2:
                holeMap = new byte[mapWidth * mapHeight];
                MainCanvas.readFully(levelStream, holeMap);
                break;
            case 3: {
                // Rectangles fill from objects[4]. The hole area at 254 leaves room for 50.
                rectCount = levelStream.readUnsignedByte();
                int off = 4;
                int n = rectCount;
                while (--n >= 0) {
                    objects[off++] = levelStream.readShort();
                    objects[off++] = levelStream.readShort();
                    objects[off++] = levelStream.readShort();
                    objects[off++] = levelStream.readShort();
                    objects[off++] = levelStream.readInt();
                }
                break;
            }
            case 4: {
                // Markers with id below 128 record a position under that id, for enemies to
                // reference. Ids of 128 and above place an item with animation index id-128.
                int count = levelStream.readUnsignedByte();
                int[] tiles = new int[256];
                int n = count;
                while (--n >= 0) {
                    short tx = levelStream.readShort();
                    short ty = levelStream.readShort();
                    int id;
                    if ((id = levelStream.readUnsignedByte()) < 128) {
                        int index = id << 1;
                        tiles[index++] = tx;
                        tiles[index] = ty;
                        continue;
                    }
                    addItem(id - 128, tx, ty);
                }
                String fileName;
                DataInputStream dis = MainCanvas.openResourceStream(fileName = new StringBuffer().append("es").append(level).append(levelVariant).toString());
                // Each enemy entry is two bytes, a marker id and a type, so the count is half the
                // file size. The table from 272 fits 40 entries before the menu area at 432.
                enemyCount = MainCanvas.getResourceSize(fileName) >>> 1;
                bossCount = 0;
                int off = 272;
                int enemies = enemyCount;
                while (--enemies >= 0) {
                    int tile = dis.readUnsignedByte() << 1;
                    objects[off + 1] = tiles[tile++];
                    objects[off + 2] = tiles[tile];
                    int type;
                    if ((type = dis.readUnsignedByte()) >= 11 && type <= 14) {
                        bossCount++;
                    }
                    objects[off + 0] = type;
                    objects[off + 3] = 0;
                    off += 4;
                }
                dis.close();
                break;
            }
            case 5:
                levelStream.close();
                levelStream = null;
                break;
            case 6: {
                // Frames 0 to 37 map to their own modules. Frames 38 to 40 reuse module 2 with
                // three transforms, and drawArrows uses frame 2 and these three as the four
                // arrows.
                byte[] moduleIndexes = new byte[41];
                byte[] transforms = new byte[41];
                int n = 38;
                while (--n >= 0) {
                    moduleIndexes[n] = (byte) n;
                    transforms[n] = 0;
                }
                moduleIndexes[38] = 2;
                transforms[38] = 1;
                moduleIndexes[39] = 2;
                transforms[39] = 4;
                moduleIndexes[40] = 2;
                transforms[40] = 3;
                gameSheet = loadSheet("bin.tin.ts", moduleIndexes, transforms, false, false);
                break;
            }
            case 7:
                loadShotResources();
                break;
            case 8: {
                // Builds a bit mask of the enemy types present, so only those animations load.
                int mask = 0;
                int end = 272 + enemyCount * 4;
                for (int off = 272; off < end; off += 4) {
                    mask |= 1 << objects[off];
                }
                loadEnemyAnims(mask);
                break;
            }
            case 9: {
                SpriteSheet sheet = loadSheet("bbs.tbs.ts", null, null, false, false);
                for (int i = 5; i >= 0; i--) {
                    bonusAnims[i] = Animation.load(new StringBuffer().append("abs").append(i + 1).toString(), sheet, 0);
                }
                bonusType = -1;
                bonusTimer = 0;
                break;
            }
            case 10:
                // Items were placed in step 4, so their count is final here.
                itemTotal = itemCount;
                itemsFound = 0;
                if (itemCount > 0) {
                    loadItemAnims();
                }
                break;
            case 11:
                hitAnim = Animation.load("ahten", gameSheet, 0);
                hitAnimState = 0;
                break;
            case 12:
                musicLevelEnd = MainCanvas.loadMusic("mc");
                soundEnemyShot = MainCanvas.loadMusic("se");
                soundShot = MainCanvas.loadMusic("sl");
                soundBonus = MainCanvas.loadMusic("sb");
                soundEmpty = MainCanvas.loadMusic("sy");
                break;
            case 13:
                // The last step requests the game state. The whole load spans 14 frames.
                nextState = 1;
                break;
            default:
                break;
        }
        loadStep++;
    }

    /**
     * Draws the level card with a progress bar of loadStep/14 of the width. Example: a 172-pixel
     * inner view at step 7 gives (172-4)*7/14 = 84 pixels.
     */
    private static void paintLevelIntro() {
        clearScreen(-16777216);
        drawScrollText(0, 0);
        int barWidth = (MainCanvas.viewWidth - 4) * loadStep / 14;
        int yBar = MainCanvas.viewHeight - 2;
        Graphics g = MainCanvas.graphics;
        g.setColor(-65536);
        g.fillRect(2, yBar, barWidth, 2);
        yBar -= 4;
        g.setColor(-16754819);
        g.drawString(Texts.loading, MainCanvas.halfViewWidth, yBar, 65);
    }

    /**
     * Accuracy is in tenths of a percent. Example: 7 hits from 9 shots give 7000/9 = 777, shown as
     * 77.7%. No shots give 0.0%.
     */
    private static String totalAccuracy() {
        int percentage = 0;
        if (totalShots > 0) {
            percentage = totalHits * 1000 / totalShots;
        }
        return formatPercent(percentage);
    }

    private static String levelAccuracy() {
        int percentage = 0;
        if (levelShots > 0) {
            percentage = levelHits * 1000 / levelShots;
        }
        return formatPercent(percentage);
    }

    // Formats a value in tenths of a percent.
    private static String formatPercent(int percentage) {
        // Example: 1000 gives 100.0% and 5 gives 0.5%.
        int decimals = percentage % 10;
        int integers = percentage / 10;
        return new StringBuffer().append(integers).append('.').append(decimals).append('%').toString();
    }

    /**
     * Adds the item bonus and level bonus to the score and builds the results table. Each item
     * found gives 50, doubled when all were found, and the level bonus rises with the level just
     * finished. Both bonuses are halved on easy and doubled on hard. Example: normal with 3 of 4
     * items gives 150, and all 4 give 400.
     */
    private static void enterLevelResults() {
        int itemScore = itemsFound * 50;
        boolean allFound;
        // A level with no items also counts as all found, with a bonus of 0.
        if (allFound = itemsFound == itemTotal) {
            itemScore *= 2;
        }
        int levelBonus = 0;
        // level was already incremented, so finishing level 1 gives 200 and finishing level 5
        // gives 1000.
        switch (level - 2) {
            case 0:
                levelBonus = 200;
                break;
            case 1:
                levelBonus = 300;
                break;
            case 2:
                levelBonus = 400;
                break;
            case 3:
                levelBonus = 500;
                break;
            case 4:
                levelBonus = 1000;
                break;
            default:
                break;
        }
        if (difficulty == 0) {
            itemScore >>= 1;
            levelBonus >>= 1;
        } else if (difficulty == 2) {
            itemScore <<= 1;
            levelBonus <<= 1;
        }
        score += itemScore;
        score += levelBonus;
        savedScore = score;
        String[][] scoreAll = new String[11][];
        setFont(0);
        // Labels are wrapped six character widths narrower than the view to leave room for the
        // value on the same row.
        int length = innerWidth - fontCharWidth * 6;
        scoreAll[0] = wrapText(Texts.levelAccuracyLabel, length);
        scoreAll[1] = new String[]{levelAccuracy()};
        scoreAll[2] = wrapText(Texts.itemsLabel, length);
        scoreAll[3] = new String[]{new StringBuffer().append(itemsFound).append('/').append(itemTotal).toString()};
        scoreAll[4] = wrapText(Texts.bonusHeading, length);
        scoreAll[5] = wrapText(Texts.itemBonusLabel, length);
        scoreAll[6] = new String[]{new StringBuffer().append("$").append(itemScore).toString()};
        scoreAll[7] = wrapText(Texts.levelBonusLabel, length);
        scoreAll[8] = new String[]{new StringBuffer().append("$").append(levelBonus).toString()};
        scoreAll[9] = wrapText(Texts.totalLabel, length);
        scoreAll[10] = new String[]{new StringBuffer().append("$").append(score).toString()};
        // Each row marks y, draws the value right-aligned at innerWidth, returns to the mark, and
        // draws the label left-aligned at x 0, so both share a line.
        int[] layout = {6, 0, 8, innerWidth, 9, 8, 0, 1, 7, 0, 8, 0, 9, 4, 0, 0, 6, 0, 8, innerWidth, 9, 8, 0, 3, 7, 0, 8, 0, 9, 4, 0, 2, 1,
                -256, 8, halfInnerWidth, 9, 1, 11, 4, 8, 0, 9, 4, 1, -1, 6, 0, 8, innerWidth, 9, 8, 0, 6, 7, 0, 8, 0, 9, 4, 0, 5, 6, 0, 8, innerWidth,
                9, 8, 0, 8, 7, 0, 8, 0, 9, 4, 0, 7, 6, 0, 8, innerWidth, 9, 8, 0, 10, 7, 0, 8, 0, 9, 4, 0, 9};
        if (allFound) {
            // Index 38 holds opcode 11, which both layout passes skip. Setting it to 0 turns that
            // pair into text block 4, the bonus heading, drawn centred in yellow only when every
            // item was found.
            layout[38] = 0;
        }
        setScrollText(null, layout, 0, layout.length, scoreAll, null, null, innerLeft, innerTop, innerWidth, innerHeight, 1, 3000);
        MainCanvas.setSoftKey(4194304, Texts.softOk, 0);
        // Saves right away so the saved score includes these bonuses.
        saveSettings();
    }

    private static void leaveLevelResults() {
        clearScrollText();
    }

    /**
     * A confirm key moves on to the story for the next level. Example: after level 1, level is 2
     * and story 1 plays. After the final level the ending story plays.
     */
    private static void updateLevelResults(int dt) {
        updateScrollText(dt);
        if ((MainCanvas.frameKeysPressed & 0x420040) != 0) {
            if (level > 5) {
                storyIndex = 5;
                nextState = 17;
                return;
            }
            storyIndex = level - 1;
            nextState = 17;
        }
    }

    private static void paintLevelResults() {
        clearScreen(-16777216);
        drawScrollText(0, 0);
    }

    /**
     * Reads a resource archive of named entries: a cursor image, plus an image and a data block
     * for each language. Images and names are sorted by name, and the saved language is
     * preselected.
     */
    private static void enterLanguage() throws IOException {
        DataInputStream is = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/L.mbf"));
        is.readInt();
        int len;
        String[] names = new String[len = is.readInt()];
        int[] offsets = new int[len << 1];
        for (int i = 0; i < len; i++) {
            names[i] = is.readUTF();
            // Each entry gives its name, then its size, then its offset. The size goes in the odd
            // slot and the offset in the even one.
            offsets[(i << 1) + 1] = is.readInt();
            offsets[i << 1] = is.readInt();
        }
        // The rest of the archive is read into one array of the stored length minus 8.
        byte[] data = new byte[is.readInt() - 8];
        MainCanvas.readFully(is, data);
        is.close();
        int count;
        // One cursor image plus two entries per language. Example: 7 entries give 3 languages.
        languageImages = new Image[count = (len - 1) / 2];
        languageNames = new String[count];
        languageData = new byte[count][];
        languageDataNames = new String[count];
        int n = 0;
        int dataCount = 0;
        int len2 = names.length;
        while (--len2 >= 0) {
            String name = names[len2];
            // Dropping the last three characters gives the same key for a language's image entry
            // and data entry.
            String shortName = name.substring(0, name.length() - 3);
            // Stored offsets are reduced by 4 to index into the data array.
            int offset = offsets[len2 << 1] - 4;
            int size = offsets[(len2 << 1) + 1];
            if (name.equals("s.png")) {
                languageCursor = Image.createImage(data, offset, size);
                continue;
            }
            if (name.endsWith(".png")) {
                languageImages[n] = Image.createImage(data, offset, size);
                languageNames[n] = shortName;
                n++;
                continue;
            }
            if (name.endsWith(".loc")) {
                languageData[dataCount] = new byte[size];
                System.arraycopy(data, offset, languageData[dataCount], 0, size);
                languageDataNames[dataCount] = shortName;
                dataCount++;
            }
        }
        // Bubble sort by name, moving images with their names. The data arrays stay unsorted and
        // are later matched by name.
        boolean changed = true;
        while (changed) {
            changed = false;
            len2 = languageNames.length;
            while (--len2 > 0) {
                if (languageNames[len2].compareTo(languageNames[len2 - 1]) < 0) {
                    String tmpS = languageNames[len2];
                    languageNames[len2] = languageNames[len2 - 1];
                    languageNames[len2 - 1] = tmpS;
                    Image tmpI = languageImages[len2];
                    languageImages[len2] = languageImages[len2 - 1];
                    languageImages[len2 - 1] = tmpI;
                    changed = true;
                }
            }
        }
        languageIndex = 0;
        len2 = languageNames.length;
        while (--len2 >= 0) {
            if (languageNames[len2].equals(language)) {
                languageIndex = len2;
                break;
            }
        }
        // The prompt is a literal because language texts are not loaded until a language is
        // chosen.
        MainCanvas.setSoftKey(4194304, "Ok", 0);
    }

    private static void leaveLanguage() {
        int len = languageImages.length;
        while (--len >= 0) {
            languageImages[len] = null;
            languageNames[len] = null;
            languageData[len] = null;
            languageDataNames[len] = null;
        }
        languageImages = null;
        languageNames = null;
        languageData = null;
        languageDataNames = null;
        languageCursor = null;
    }

    /**
     * Up and down move the selection and stop at the ends. Confirm loads the selected language.
     */
    private static void updateLanguage() throws IOException {
        int len = languageImages.length;
        int keys;
        if (((keys = MainCanvas.frameKeysPressed) & 0xa028) != 0) {
            if (languageIndex > 0) {
                languageIndex--;
                return;
            }
        } else if ((keys & 0x14280) != 0) {
            if (languageIndex < len - 1) {
                languageIndex++;
                return;
            }
        } else if ((keys & 0x420040) != 0) {
            selectLanguage();
        }
    }

    /**
     * Finds the data block with the selected name, loads the texts from it, saves the choice and
     * moves to the splash screens. Without a matching block nothing changes.
     */
    private static void selectLanguage() throws IOException {
        String name = languageNames[languageIndex];
        int i = languageDataNames.length;
        while (--i >= 0) {
            if (!languageDataNames[i].equals(name)) {
                continue;
            }
            language = name;
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(languageData[i]));
            Texts.load(is);
            is.close();
            nextState = 12;
            saveSettings();
            break;
        }
    }

    /**
     * Stacks the language images centred vertically with 2-pixel gaps, outlines the selected one
     * and draws the cursor image to its left. Every image is placed using the first image's size.
     */
    private static void paintLanguage() {
        clearScreen(-16742145);
        int imagesHeight = 0;
        int i = languageImages.length;
        while (--i >= 0) {
            imagesHeight += languageImages[i].getHeight();
        }
        int totalHeight = imagesHeight + (languageImages.length - 1) * 2;
        Graphics g = MainCanvas.graphics;
        int y = (MainCanvas.viewHeight - totalHeight) / 2;
        int iw = languageImages[0].getWidth();
        int ih = languageImages[0].getHeight();
        int sw = languageCursor.getWidth();
        int sh = languageCursor.getHeight();
        // The cursor, a 6-pixel gap and the image are centred as one group across the view.
        int space = MainCanvas.viewWidth - iw - sw;
        space -= 6;
        int sx = space / 2;
        int x = sx + sw;
        x += 6;
        for (int i2 = 0; i2 < languageImages.length; i2++) {
            g.drawImage(languageImages[i2], x, y, 20);
            if (i2 == languageIndex) {
                g.setColor(-256);
                g.drawRect(x - 1, y - 1, iw, ih);
                int iy = (ih - sh) / 2 + y;
                g.drawImage(languageCursor, sx, iy, 20);
            }
            y += 2;
            y += ih;
        }
    }

    // The low four bits pick the font size; bit 0x80 selects fixed-width drawing.
    private static void setFont(int style) {
        // Metrics are refreshed even when no Graphics exists yet, so layout code can measure text
        // before painting starts.
        switch (style & 0xf) {
            case 0:
                fontCurrent = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                break;
            case 1:
                fontCurrent = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                break;
            default:
                fontCurrent = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                break;
        }
        fontStyle = style;
        fontHeight = fontCurrent.getHeight();
        fontBaseline = fontCurrent.getBaselinePosition();
        fontCharWidth = fontCurrent.charWidth('X');
        if (MainCanvas.graphics != null) {
            MainCanvas.graphics.setFont(fontCurrent);
        }
    }

    /**
     * Fixed-width mode counts characters times the width of 'X', matching drawText's per-character
     * advance.
     */
    private static int textWidth(String text) {
        int width;
        if ((fontStyle & 0x80) == 0) {
            width = fontCurrent.stringWidth(text);
        } else {
            width = text.length() * fontCharWidth;
        }
        return width;
    }

    /**
     * Adds up the vertical space of a layout slice: text blocks, sprites and images add height,
     * and font pairs switch the real font so text heights use it. A mark pair saves the height and
     * a return pair restores it, so items drawn side by side count once. The last font chosen
     * stays set afterwards.
     */
    private static int measureLayout(int[] layout, int off, int len, String[][] texts, SpriteSheet sheet, Image[] images) {
        int height = 0;
        int end = off + len;
        int markHeight = 0;
        while (off < end) {
            int type = layout[off++];
            int arg = layout[off++];
            switch (type) {
                case 0:
                    height += texts[arg].length * fontHeight;
                    continue;
                case 2:
                    height += sheet.getHeight(arg);
                    continue;
                case 3:
                    setFont(arg);
                    continue;
                case 6:
                    markHeight = height;
                    continue;
                case 7:
                    height = markHeight;
                    continue;
                case 10:
                    height += images[arg].getHeight();
                    continue;
                default:
                    continue;
            }
        }
        return height;
    }

    // Layout pairs: 0 text block, 1 color, 2 sprite, 3 font, 4 shadow mode, 5 shadow color,
    // 6 mark y, 7 return to mark, 8 x, 9 anchor, 10 image.
    private static void drawLayout(int[] layout, int off, int len, int color, int shadowMode, int shadowColor, String[][] texts, SpriteSheet sheet,
            Image[] images, int height, int y, int x, int anchor) {
        // Draws a layout slice from y, the content top, advancing y like measureLayout. Nothing is
        // drawn unless the block overlaps the viewport vertically.
        int vh = MainCanvas.viewHeight;
        if (y <= vh && y + height >= 0) {
            Graphics g = MainCanvas.graphics;
            int markY = y;
            int end = off + len;
            while (off < end) {
                int type = layout[off++];
                int arg = layout[off++];
                int top = y;
                switch (type) {
                    case 0: {
                        String[] lines = texts[arg];
                        // Text is drawn only if the block reaches the viewport and the colour's
                        // top byte is non-zero. A colour of 0 hides the block while still taking
                        // up its space.
                        if ((y += lines.length * fontHeight) >= 0 && top <= vh && (color & ~0xffffff) != 0) {
                            g.setColor(color);
                            // Lines are drawn only while they overlap the viewport.
                            for (int i = 0; i < lines.length && top <= MainCanvas.viewHeight; i++, top += fontHeight) {
                                if (top + fontHeight > 0) {
                                    drawShadowText(lines[i], shadowMode, shadowColor, x, top, anchor);
                                }
                            }
                        }
                        continue;
                    }
                    case 1:
                        color = arg;
                        continue;
                    case 2:
                        if ((y += sheet.getHeight(arg)) >= 0 && top <= vh) {
                            drawSprite(sheet, arg, x, top, anchor);
                        }
                        continue;
                    case 3:
                        setFont(arg);
                        continue;
                    case 4:
                        shadowMode = arg;
                        continue;
                    case 5:
                        shadowColor = arg;
                        continue;
                    case 6:
                        markY = y;
                        continue;
                    case 7:
                        y = markY;
                        continue;
                    case 8:
                        x = arg;
                        continue;
                    case 9:
                        anchor = arg;
                        continue;
                    case 10:
                        if ((y += images[arg].getHeight()) >= 0 && top <= vh) {
                            // Images are anchored at their top, with the current horizontal anchor
                            // added.
                            g.drawImage(images[arg], x, top, 0x10 | anchor);
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Applies the vertical anchor once to the whole block, using the baseline height per line,
     * then draws each line one font height apart with only the horizontal anchor bits.
     */
    private static void drawLines(String[] text, int shadowMode, int shadowColor, int x, int y, int anchor) {
        if ((anchor & 0x42) != 0) {
            int height = text.length * fontBaseline;
            if ((anchor & 0x40) != 0) {
                y -= height;
            } else {
                y -= height >> 1;
            }
        }
        int horizontal = anchor & 9;
        int i = 0;
        while (i < text.length) {
            drawShadowText(text[i], shadowMode, shadowColor, x, y, horizontal);
            i++;
            y += fontHeight;
        }
    }

    // Mode 1 draws a one-pixel shadow in the given color before the text; mode 0 draws plain text.
    private static void drawShadowText(String text, int shadowMode, int shadowColor, int x, int y, int anchor) {
        // The current colour is read first, so after the shadow the text goes back to the caller's
        // colour.
        Graphics g = MainCanvas.graphics;
        int color = g.getColor();
        switch (shadowMode) {
            case 1:
                g.setColor(shadowColor);
                drawText(text, x + 1, y + 1, anchor);
            case 0:
                g.setColor(color);
                drawText(text, x, y, anchor);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the anchor by hand, then draws from the top-left. HCENTER moves left by half the
     * width rounded up (7 pixels move 4), VCENTER moves up half the font height, and BASELINE
     * moves up by the baseline.
     */
    private static void drawText(String text, int x, int y, int anchor) {
        if ((anchor & 9) != 0) {
            int width = textWidth(text);
            if ((anchor & 8) != 0) {
                x -= width;
            } else {
                x -= width + 1 >> 1;
            }
        }
        if ((anchor & 0x42) != 0) {
            if ((anchor & 2) != 0) {
                y -= fontHeight >> 1;
            } else {
                y -= fontBaseline;
            }
        }
        Graphics g = MainCanvas.graphics;
        if ((fontStyle & 0x80) == 0) {
            g.drawString(text, x, y, 0);
            return;
        }
        int cIndex = 0;
        char[] chars = text.toCharArray();
        int i = chars.length;
        while (--i >= 0) {
            g.drawChar(chars[cIndex++], x, y, 0);
            x += fontCharWidth;
        }
    }

    /**
     * Breaks text into lines no wider than width in the current font. A newline always ends a
     * line, and any character at or below space counts as a break point. The first word on each
     * line never breaks, so a word wider than width stays on one line.
     */
    private static String[] wrapText(String text, int width) {
        int i = 0;
        int lastSpace = 0;
        boolean lastIsSpace = false;
        StringBuffer buf = new StringBuffer(text.length());
        Vector vBuf = new Vector();
        char[] chars = text.toCharArray();
        while (i < chars.length) {
            char c;
            if ((c = chars[i]) <= ' ') {
                lastSpace = i;
                lastIsSpace = true;
                if (c == '\n') {
                    vBuf.addElement(buf.toString());
                    buf.setLength(0);
                    lastIsSpace = false;
                    i++;
                    continue;
                }
            }
            buf.append(c);
            // Example: if "AB CD E" is too wide, the last space is at 5 and i is 6. The buffer
            // length 7 becomes 7-6+5-1 = 5, giving "AB CD", and reading resumes at 'E'.
            if (textWidth(buf.toString()) > width && lastIsSpace) {
                // Cut the line back to the last space and continue after it.
                buf.setLength(buf.length() - i + lastSpace - 1);
                vBuf.addElement(buf.toString());
                buf.setLength(0);
                i = lastSpace;
                lastIsSpace = false;
            }
            i++;
        }
        // The last line is always added, so text ending in a newline gives a trailing empty line.
        vBuf.addElement(buf.toString());
        String[] lines = new String[vBuf.size()];
        vBuf.copyInto(lines);
        return lines;
    }

    /**
     * Stores the tile map that drawTileMap and the level loader read. Tile width and height set
     * the world size in pixels.
     */
    private static void setTileMap(SpriteSheet[] sheets, Animation[] anims, byte[] ids, byte[] map, int columns, int rows, int tileW, int tileH) {
        tileSheets = sheets;
        tileAnims = anims;
        tileIds = ids;
        tileMap = map;
        tileMapWidth = columns;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    private static void freeTileMap() {
        tileSheets = null;
        tileAnims = null;
        tileIds = null;
        tileMap = null;
    }

    /**
     * Draws the tiles covering a width by height window whose top-left is (left, top) in world
     * pixels. Animated tiles take their state from animStates at animOffset plus the animation
     * index. Example: left 37 with 16-pixel tiles starts at column 2, drawn at x -5.
     */
    private static void drawTileMap(int[] animStates, int animOffset, int left, int top, int width, int height) {
        int y = -top % tileHeight;
        int rowOffset = top / tileHeight * tileMapWidth;
        int startX = -left % tileWidth;
        int column = left / tileWidth;
        while (y < height) {
            int off = rowOffset + column;
            for (int x = startX; x < width; x += tileWidth) {
                int id;
                // Map value 255 marks an empty tile.
                if ((id = (tileMap[off++] & 0xff) << 1) != 510) {
                    // A non-negative first byte selects a sheet and frame. -1 selects a tile
                    // animation.
                    byte sheetIndex;
                    if ((sheetIndex = tileIds[id++]) >= 0) {
                        tileSheets[sheetIndex].draw(tileIds[id], x, y);
                    } else {
                        byte anim = tileIds[id];
                        tileAnims[anim].draw(animStates[animOffset + anim], x, y, 0);
                    }
                }
            }
            y += tileHeight;
            rowOffset += tileMapWidth;
        }
    }

    /**
     * Reads the map size, tile size, counts and, for each sheet, its module list and frame
     * animations. Tile ids are given out in order: each sheet's modules, then its animations. Any
     * read or load error drops the rest without calling setTileMap.
     */
    private static void loadTileMap(DataInputStream dis) {
        try {
            int mw = dis.readUnsignedShort();
            int mh = dis.readUnsignedShort();
            int tw = dis.readUnsignedByte();
            int th = dis.readUnsignedByte();
            int tileCount = dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int animCount = dis.readUnsignedByte();
            int sheetCount;
            SpriteSheet[] sheets = new SpriteSheet[sheetCount = dis.readUnsignedByte()];
            Animation[] anims = new Animation[animCount];
            int animIndex = 0;
            byte[] ids = new byte[2 * tileCount];
            int tileIndex = 0;
            for (int sheetIndex = 0; sheetIndex < sheetCount; sheetIndex++) {
                String sheetName = dis.readUTF();
                int count;
                byte[] moduleIndexes = new byte[count = dis.readUnsignedByte()];
                byte[] transforms = new byte[count];
                for (int i = 0; i < count; i++) {
                    moduleIndexes[i] = dis.readByte();
                    transforms[i] = dis.readByte();
                    // Each module of the sheet becomes the next tile id, as a pair of sheet index
                    // and frame.
                    ids[tileIndex * 2] = (byte) sheetIndex;
                    ids[tileIndex * 2 + 1] = (byte) i;
                    tileIndex++;
                }
                sheets[sheetIndex] = loadSheet(new StringBuffer().append(sheetName).append(".ts").toString(), moduleIndexes, transforms, true, false);
                int sheetAnimCount = dis.readUnsignedByte();
                for (int a = 0; a < sheetAnimCount; a++) {
                    int frameCount = dis.readUnsignedByte();
                    Animation animation = new Animation(sheets[sheetIndex], frameCount, frameCount, 1);
                    for (int frame = 0; frame < frameCount; frame++) {
                        animation.setKeyFrame(frame, frame, dis.readByte(), dis.readUnsignedShort(), 0, 0);
                    }
                    // Each animation also takes the next tile id, marked with -1.
                    ids[tileIndex * 2] = -1;
                    ids[tileIndex * 2 + 1] = (byte) animIndex;
                    tileIndex++;
                    anims[animIndex] = animation;
                    animIndex++;
                }
                GameMidlet.collectGarbage();
            }
            // One byte per cell; 255 marks an empty cell for drawTileMap.
            byte[] map = new byte[mh * mw];
            for (int i = 0; i < map.length; i++) {
                map[i] = (byte) dis.readUnsignedByte();
            }
            GameMidlet.collectGarbage();
            setTileMap(sheets, anims, ids, map, mw, mh, tw, th);
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Returns a value from min to max, both included. Example: (1, 3) takes the remainder modulo
     * 3, whose absolute value is 0 to 2, and adds 1.
     */
    private static int randomInt(int min, int max) {
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    /**
     * Reads a sheet description, made of an image base name and a list of module ints, and loads
     * the sheet. Missing index and transform lists default to one frame per module, untransformed.
     * With addTransformed, a second copy of every frame is appended with its transform shifted by
     * 4 modulo 8.
     */
    private static SpriteSheet loadSheet(String file, byte[] moduleIndexes, byte[] transforms, boolean forTileMap, boolean addTransformed) throws IOException {
        DataInputStream is = MainCanvas.openResourceStream(file);
        String tsPath = new StringBuffer().append(is.readUTF()).append(".png").toString();
        int count;
        int[] modules = new int[count = is.readUnsignedByte()];
        for (int i = 0; i < count; i++) {
            modules[i] = is.readInt();
        }
        is.close();
        if (moduleIndexes == null) {
            moduleIndexes = new byte[count];
            for (int i = count - 1; i >= 0; i--) {
                moduleIndexes[i] = (byte) i;
            }
        }
        if (transforms == null) {
            transforms = new byte[count];
        }
        if (addTransformed) {
            int n = moduleIndexes.length;
            byte[] doubledIndexes = new byte[n << 1];
            byte[] doubledTransforms = new byte[n << 1];
            for (int i = n - 1; i >= 0; i--) {
                doubledIndexes[i] = moduleIndexes[i];
                doubledIndexes[i + n] = moduleIndexes[i];
                doubledTransforms[i] = transforms[i];
                doubledTransforms[i + n] = (byte) ((transforms[i] + 4) % 8);
            }
            moduleIndexes = doubledIndexes;
            transforms = doubledTransforms;
        }
        return SpriteSheet.load(tsPath, modules, moduleIndexes, transforms);
    }

    /**
     * Applies Graphics-style anchor bits by hand from the sprite's size. 1 centres and 8
     * right-aligns horizontally; 2 centres and 0x20 bottom-aligns vertically. With no bits set,
     * the sprite is drawn from its top-left.
     */
    private static void drawSprite(SpriteSheet ss, int id, int x, int y, int anchor) {
        if ((anchor & 9) != 0) {
            int size_x = ss.getWidth(id);
            if ((anchor & 8) != 0) {
                x -= size_x;
            } else {
                x -= size_x >>> 1;
            }
        }
        if ((anchor & 0x22) != 0) {
            int size_y = ss.getHeight(id);
            if ((anchor & 0x20) != 0) {
                y -= size_y;
            } else {
                y -= size_y >>> 1;
            }
        }
        ss.draw(id, x, y);
    }

    // Adler-32 over the given range.
    private static int checksum(byte[] data, int off, int len) {
        // Both running sums start as in Adler-32, so an empty range returns 1. The result packs
        // sum1 into the high 16 bits.
        int sum2 = 1;
        int sum1 = 0;
        int end = off + len;
        while (off < end) {
            sum2 = (sum2 + (data[off++] & 0xff)) % 65521;
            sum1 = (sum1 + sum2) % 65521;
        }
        return (sum1 << 16) + sum2;
    }
}
