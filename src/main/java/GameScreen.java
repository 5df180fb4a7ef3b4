/*
 * Runs one level of a side-scrolling platform game on a MIDP GameCanvas. A background thread loads
 * the level file, images and MIDI players. It then loops about every 60 ms: key state becomes
 * player physics, projectiles and level objects are updated, touches and pickups are resolved, the
 * camera moves and the frame is drawn. Key callbacks only record flags and queued actions, and the
 * loop consumes them, so game state changes on the loop thread. Level geometry lives in static
 * tables of 24-pixel cells with 8×8 collision masks, alongside per-kind tables read from Enemy.
 * Drawing goes through a back buffer that wraps in both axes, so each frame repaints only the
 * strips scrolled into view.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Game canvas: holds the level model, physics, rendering and the main game loop.
// Positions of the player and projectiles are kept in fixed point (85 units per pixel).
public final class GameScreen extends GameCanvas {
    // objects that get updated every frame
    public static byte[] updatableIndices;
    /**
     * Each count gives the number of leading entries in use in its index array. initObjectLists
     * sizes all three arrays to the object count and fills them.
     */
    public static int updatableCount;
    // objects the player can touch
    public static byte[] interactiveIndices;
    public static int interactiveCount;
    // objects that projectiles can hit
    public static byte[] shootableIndices;
    public static int shootableCount;
    int screenHeight;
    int screenWidth;
    public static int[][] spriteFrames = null;
    /**
     * HUD pieces, each {image index, source x, source y, width, height}. render draws 0 beside the
     * coin count, 1 beside the lives, 2 under and 3 over as the health bar, and 6 in the
     * bottom-right corner.
     */
    int[][] hudRects = {{17, 0, 80, 13, 22}, {22, 4, 0, 16, 17}, {23, 51, 1, 48, 40}, {23, 1, 1, 48, 40},
            {23, 67, 0, 19, 19}, {23, 42, 15, 5, 5}, {23, 99, 26, 24, 12}};
    /**
     * Fill colours chosen by spriteTable column 0. During loading, entry 0 is replaced with the
     * level palette's third colour. That entry also fills panels when useBackgroundImage is off.
     */
    public static int[] palette = {-5643786, -5588224, -65366, -5635892};
    /**
     * Size of one digit cell in the digits image. Both values are overwritten at load from the
     * image, which holds ten equal cells side by side.
     */
    private static int cellHeight = 14;
    private static int cellWidth = 16;
    // points of the player's outline checked for collisions
    public static final int[][] outlinePoints = {{0, 0}, {12, 0}, {6, 0}, {0, 8}, {12, 8}, {0, 48}, {12, 48},
            {0, 36}, {12, 36}, {0, 32}, {12, 32}, {0, 24}, {12, 24}, {0, 16}, {12, 16}};
    /**
     * strings index for each pause-menu row. drawMenu adds 1 - sfxOn to the index of row 1, the
     * sound row, so that row shows the following string when sfxOn is 0.
     */
    public int[] menuOrder = {0, 3, 1, 2};
    public static int[][] itemSprites = null;
    /**
     * One byte per world screen, read from the level file. A positive value gives that screen its
     * own cell data in tileTypes and tileSpriteIds.
     */
    public byte[] screenFlags;
    /**
     * Cells per screen across and down, read from the level header. Every cell lookup divides by
     * these two values.
     */
    public static int mapBlockCols = 0;
    public static int mapBlockRows = 0;
    public int spriteOffsetX = -1;
    public int spriteOffsetY = -1;
    /**
     * For each cell of a flagged screen, the spriteTable row that drawPanel draws last and that
     * the collision tests read. A negative value means no tile.
     */
    public static byte[] tileTypes;
    /**
     * Collision masks. Entries 0-7 are the rows of an 8×8 bit grid. Entry 8 is the kind: 1
     * climbable, 2 deadly, 3 the kind the platform-top rules test. Entry 9 is the heading in which
     * the tile can be passed.
     */
    public static int[][] tileMasks = null;
    /**
     * Start index of each screen's cells, indexed [screenX][screenY]. Values of 10000 and up point
     * into blockData, and lower ones into tileTypes, tileSpriteIds and tileObjectMap.
     */
    public static int[][] tileOffsets;
    // projectile pool: {x, y, velocityX, velocityY, type, lifetime}
    public static int[][] projectiles = new int[25][6];
    /**
     * Rows {image, source x, source y, width, height, anchor x, anchor y}. render shifts each
     * projectile by anchor minus size before drawing it.
     */
    public static int[][] projectileSprites = null;
    /**
     * Per type: {velocity x, velocity y, lift subtracted from gravity, lifetime, 0 for the
     * player's own shots, projectileSprites row, age up to which walls are passed, offset added to
     * the type each frame}.
     */
    public static int[][] projectileTypes = null;
    int worldScreensX = 0;
    public static int maxPixelX = -1;
    int blockCols = 0;
    int worldScreensY = 0;
    public static int maxPixelY = -1;
    int blockRows = 0;
    /**
     * Per tile sprite: {palette index, tileMasks row, image, source x, source y, dest x, dest y,
     * width, height}. drawTileCell and all collision tests read it.
     */
    public static int[][] spriteTable = null;
    /**
     * Sprite drawn first in each cell of a flagged screen. drawPanel adds 85 to this value to get
     * its spriteTable row.
     */
    public byte[] tileSpriteIds;
    /**
     * Cells shared by every screen whose flag is not positive. The array holds one screen width of
     * columns for each cell row of the world, and is addressed by the tileOffsets value minus
     * 10000.
     */
    public byte[] blockData;
    /**
     * For each cell of a flagged screen, the index of the item in that cell minus 125, or -126
     * when there is none. Adding 125 gives the index, or -1 for no item. A cell keeps only the
     * last item placed in it.
     */
    public static byte[] tileObjectMap;
    int worldWidth = 0;
    /**
     * Where the player's box sits on screen, in pixels. updateViewport changes it by movement
     * direction, and updateCamera derives the camera position from it.
     */
    int panX = 128;
    int panY = 100;
    int worldHeight = 0;
    /**
     * Level objects in file order. The index lists, door links and doorIndex/ridingIndex all refer
     * to positions in this array.
     */
    static Enemy[] objects;
    /**
     * Per palette: gradient top colour, gradient bottom colour, and the fill colour copied into
     * palette[0].
     */
    public static int[][] colorPalettes = {{-65536, -19409, -19409}, {-65536, -19409, -19409}};
    public static final int[] levelPalettes = {0, 0, 0, 1};
    /**
     * Result of isClimbable at the start of the last updatePlayer. While it is true, gravity is
     * off, horizontal speed is capped lower, climb frames are shown and shooting is refused.
     */
    public boolean climbing = false;
    // bit N set means sound soundIds-entry N should be played
    static int eventFlags = 0;
    boolean jumping = false;
    public Image backBuffer;
    Graphics backGraphics = null;
    /**
     * Consecutive star presses. Any other mapped key resets the count to 0.
     */
    int starPresses = 0;
    /**
     * Action queued by keyPressed for processInput on the loop thread: 1 pause menu, 2 sound
     * toggle, 3 star action (read a message, page, or use a door). -1 means none.
     */
    int pendingAction = -1;
    /**
     * Game frames run, not counting frames spent in the menu or the message screen. It drives
     * every-fourth-frame work and the invulnerability flicker.
     */
    public static int frameCounter = 0;
    /**
     * Frames left during which loseLife does nothing. Both a hit and a respawn set it to 100.
     */
    public static int invulnerableTimer = 0;
    /**
     * True selects the gradient background image over a flat palette fill in drawPanel and
     * drawTileCell.
     */
    public boolean useBackgroundImage = true;
    Display display;
    Font font = Font.getDefaultFont();
    int fontHeight = font.getHeight();
    int animationFrame = 0;
    Graphics screenGraphics = null;
    boolean soundBusy = false;
    Image backgroundTile = null;
    int canvasHeight;
    boolean facingLeft = true;
    /**
     * Horizontal speed in fixed-point units per frame. It stays within ±768, or ±256 while
     * climbing.
     */
    int velocityX = 0;
    /**
     * Vertical speed in fixed-point units per frame, positive downwards. Gravity adds 90 each
     * frame, and falls are capped at 1280.
     */
    int velocityY = 1;
    public static int playerPixelX = 30;
    /**
     * Fixed-point top-left corner of the 12×48 player box; playerX and playerY hold the position
     * between frames.
     */
    int playerX = 2550;
    /**
     * Respawn point in pixels, taken from the level's type 0 item.
     */
    int startPixelX = 30;
    public static int playerPixelY = 30;
    int playerY = 2550;
    int startPixelY = 30;
    /**
     * Last key as translated by translateKey. handleAction applies it on every frame while keyHeld
     * is set.
     */
    int lastKey = 0;
    boolean shooting = false;
    boolean moveDown = false;
    boolean moveLeft = false;
    boolean keyWasPressed = false;
    boolean moveRight = false;
    boolean moveUp = false;
    boolean keyHeld = false;
    /**
     * Effect ids in priority order. Each id is also its slot in players and the number in its file
     * name, and bit id of eventFlags requests it. Id 3 appears twice, but loadSounds loads it only
     * once because the slot is already filled.
     */
    public static final int[] soundIds = {14, 4, 12, 5, 1, 2, 3, 6, 7, 8, 9, 3, 11, 13};
    /**
     * The door object (kind 11 or 12) touched this frame, or -1. While it is set, the star key
     * teleports the player.
     */
    int doorIndex = -1;
    /**
     * messageIds slot being shown or paged to, or -1 when the message screen shows a text that is
     * not stored there.
     */
    int messageSlot = -1;
    /**
     * strings index of a text readable this frame. processInput also uses it briefly to hold a
     * messageIds slot. -1 means nothing to read.
     */
    int textIndex = -1;
    boolean bounceRequested = false;
    /**
     * Moving platform carrying the player this frame, or -1. While set, pressing up starts a jump.
     */
    public int ridingIndex = -1;
    String[] messageLines = null;
    /**
     * Index of the first message line shown on screen. render clamps it.
     */
    int messageScroll = 0;
    int[] lineKinds = null;
    private static Random random = new Random();
    /**
     * Hits left before a life is lost. It is 3 after a respawn or a type 4 item, and dropping
     * below 0 starts the death countdown.
     */
    public static int health = 0;
    /**
     * While this is 0, shooting is refused and collectItem will not end the level. Level 1 starts
     * at 0 until the type 2 item is touched.
     */
    public int weapon = 1;
    public static int lives = 0;
    private Image digitsImage = null;
    public int menuCursor = 0;
    /**
     * One row per level item, whose first three entries are type, x and y in pixels. Type -1 marks
     * an item that was collected or was the start point.
     */
    public static int[][] levelItems;
    Image[] spriteImages;
    /**
     * Buffer column and row that hold the view's top-left pixel. The back buffer wraps at
     * screenWidth and screenHeight.
     */
    int scrollOffsetX = 0;
    int scrollOffsetY = 0;
    /**
     * One slot per message object in the level. Slots fill in pickup order with the message's
     * strings index and stay -1 while empty.
     */
    int[] messageIds = null;
    midlet app;
    boolean inMenu = false;
    public Player[] players = null;
    /**
     * World pixel at the screen's top-left. prevCameraX and prevCameraY are the position the back
     * buffer currently shows.
     */
    int cameraX = 0;
    int prevCameraX = 0;
    int cameraY = 0;
    int prevCameraY = 0;
    public boolean inOneWayTile = false;
    /**
     * Images loaded so far. loadingMax is the count that fills the loading bar.
     */
    int loadingProgress = 0;
    int loadingMax = 23;
    /**
     * Coins needed to finish the level: the number of type 1 and type 3 items, reduced on level 1.
     */
    int totalCoins = 0;
    /**
     * Rising number popups, each {x, y, value, frames left}. A slot is free when its frames-left
     * entry is 0 or less.
     */
    public int[][] puffs = new int[8][4];
    int collectedCoins = 0;
    /**
     * Makes drawBackground repaint the whole buffer once. Until it is cleared, updateCamera does
     * not limit camera speed.
     */
    boolean needFullRedraw = true;
    /**
     * When false, the next full redraw restores the camera to prevCameraX and prevCameraY instead
     * of saving the current camera there.
     */
    boolean hasSavedPos = true;
    /**
     * True while the death countdown runs. It starts true with respawnTimer at 0, so the first
     * game frame calls onDeath, which places the player at the start item and takes lives from 3
     * to 2.
     */
    boolean dying = true;
    /**
     * Death countdown that starts at 32. onDeath runs when it reaches 0, after which it rests at
     * -1. Any value of 0 or more freezes updatePlayer and the movement keys in handleAction.
     */
    int respawnTimer = 0;
    /**
     * Set when soundMode is 0. It hides the sound menu row and makes the sound toggle do nothing.
     */
    boolean soundDisabled = false;
    /**
     * Screen state: -1 blank, 0 loading bar, 1 playing, 2 level ended (won or lost), 100 message
     * screen. The loop steps the world in states 1 and 2 unless the menu is open.
     */
    int state = -1;
    /**
     * Heading held while the player crosses one-way tiles: 1 up, 2 right, 3 down, 4 left, 0 none.
     */
    int oneWayHeading = 0;
    /**
     * Text table. Menu rows, the end-screen texts, signs and message objects all refer to it by
     * index.
     */
    public static String[] strings;
    Thread gameThread;
    boolean vibrate = false;
    boolean running = true;
    int canvasWidth;
    /**
     * Set by showNotify and at start. The loop then restarts music once, and only if sfxOn is 0.
     */
    boolean restartMusicPending = true;
    /**
     * Set when the level is won. After the loop ends, it advances midlet.level.
     */
    boolean levelCompleted = false;

    /**
     * Applies the sound mode: mode 2 turns effects on, other modes play music instead, and mode 0
     * also disables the sound toggle. All loading and play happen on gameThread, so the
     * constructor returns at once.
     */
    public GameScreen(final midlet app) {
        // GameCanvas(false) keeps keyPressed and keyReleased being called for game keys, which the
        // input handling here relies on.
        super(false);
        frameCounter = 0;
        eventFlags = 0;
        if (midlet.soundMode == 2) {
            midlet.sfxOn = 1;
        } else {
            midlet.sfxOn = 0;
        }
        if (midlet.soundMode == 0) {
            soundDisabled = true;
        }
        // Level 1 starts unarmed, so both shooting and winning by coins wait for the type 2 item.
        if (midlet.level == 1) {
            weapon = 0;
        }
        this.app = app;
        setFullScreenMode(true);
        // Game thread: loads everything, then runs the main loop
        gameThread = new Thread() {
            public final void run() {
                try {
                    Thread.sleep(1000L);
                } catch (Exception exception) {
                }
                display = Display.getDisplay(app);
                // levelPalettes is indexed by midlet.level, so it needs one entry per level. Its length
                // also decides when play wraps back to the first level.
                midlet.paletteIndex = (byte) levelPalettes[midlet.level];
                canvasWidth = getWidth();
                canvasHeight = getHeight();
                screenWidth = canvasWidth;
                screenHeight = canvasHeight;
                screenGraphics = getGraphics();
                try {
                    digitsImage = Image.createImage("/liczby.png");
                } catch (Exception exception) {
                }
                // The digits image holds ten cells side by side. drawNumber slides the image under
                // a clip that is one cell wide.
                cellWidth = digitsImage.getWidth() / 10;
                cellHeight = digitsImage.getHeight();

                // Margins that let drawItem show items lying partly left of or above the view.
                spriteOffsetX = 24;
                spriteOffsetY = 24;

                try {
                    loadLevel();
                } catch (Exception exception) {
                    // A level that cannot be read returns to the main menu.
                    app.showScreen(3);
                    return;
                }

                // This height lasts only until the first game frame, where onDeath moves the
                // player to the start item.
                clearProjectiles();
                playerY = (maxPixelY - 96) * 85;
                // State 0 makes each flushFrame during image loading draw the loading bar.
                state = 0;

                if (midlet.soundMode > 0) {
                    loadSounds();
                }

                // Loads 24 images named by their index. A missing image leaves its entry null, and
                // only image 21, the portrait, is null-checked where it is drawn.
                spriteImages = new Image[24];
                for (int imgIdx = 0; imgIdx < spriteImages.length; imgIdx++) {
                    try {
                        spriteImages[imgIdx] = Image.createImage("/" + Integer.toString(imgIdx) + ".png");
                    } catch (Exception exception) {
                    }
                    // Runs on every pass, but it only depends on the level's palette index.
                    palette[0] = colorPalettes[midlet.paletteIndex][2];
                    loadingProgress = imgIdx + 1;
                    // Each loaded image advances the bar. With 24 images the progress passes
                    // loadingMax 23, and render clamps it.
                    flushFrame();
                    try {
                        Thread.sleep(40L);
                    } catch (Exception exception) {
                    }
                }

                // One more than maxPixelX and maxPixelY. updateCamera keeps the view inside these
                // sizes.
                worldWidth = worldScreensX * mapBlockCols * 24;
                worldHeight = worldScreensY * mapBlockRows * 24;

                long lastTime = System.currentTimeMillis();

                if (useBackgroundImage) {
                    // A 24-pixel-wide vertical gradient as tall as the world. drawPanel repeats it
                    // across and shifts it by the world y, so it stays fixed to the world rather
                    // than the screen.
                    backgroundTile = createGradient(24, maxPixelY, colorPalettes[midlet.paletteIndex][0],
                            colorPalettes[midlet.paletteIndex][1], 1);
                }

                // backBuffer is created only after state becomes 1. render returns early while the
                // buffer is still null.
                state = 1;
                backBuffer = null;
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
                // Three lives. The first frame's onDeath uses one of them to place the player.
                resetLives();
                inMenu = false;

                // Each pass paces the frame, plays sounds flagged last frame, applies the held key
                // and any queued action, steps the world unless paused or reading, then draws.
                while (running) {
                    if (restartMusicPending) {
                        if (midlet.soundMode > 0 && midlet.sfxOn == 0) {
                            restartMusic();
                        }
                        restartMusicPending = false;
                    }

                    try {
                        // Sleeps for what remains of a 60 ms frame, measured since the previous
                        // pass began. A pass whose work took 20 ms sleeps 40 ms, and one over 60
                        // ms does not sleep.
                        Thread.sleep(Math.max(0L, Math.min(60L, 60L - System.currentTimeMillis() + lastTime)));
                    } catch (Exception exception) {
                    }
                    lastTime = System.currentTimeMillis();
                    // Sounds flagged during the previous frame play here, before this frame raises
                    // new flags.
                    playEffects();

                    if (keyHeld) {
                        handleAction();
                    }

                    if (pendingAction >= 0) {
                        processInput();
                    }

                    // The pause menu or the message screen freezes the world, but frames are still
                    // drawn.
                    if (!inMenu && state != 100) {
                        if (dying) {
                            if (respawnTimer == 0) {
                                onDeath();
                            }
                            respawnTimer--;
                        }
                        updatePlayer();
                        updateSprites();
                        // Item animation advances only on every fourth frame.
                        if (frameCounter % 4 == 0) {
                            animateObjects();
                        }
                        checkInteractions();
                        // Pickups are scanned on every fourth frame, and on every frame while
                        // falling faster than 12 pixels per frame (|velocityY| of 1105 or more).
                        // Each collectNearby call takes one item, so the empty loop repeats until
                        // nothing in reach is left.
                        if (frameCounter % 4 == 0 || Math.abs(velocityY) / 85 > 12) {
                            while (collectNearby() >= 0) {
                            }
                        }
                        updateCamera();
                        drawBackground();

                        if (invulnerableTimer > 0) {
                            invulnerableTimer--;
                        }

                        frameCounter++;
                    }

                    flushFrame();
                }

                // midlet.level selects both the level file and the levelPalettes entry. Completing a
                // level moves to the next one; after the last, play wraps to 0 and levelAdvanced
                // is cleared. It is set only when this level was completed.
                midlet.levelAdvanced = 0;
                if (levelCompleted) {
                    // Winning the last level shows one black frame, then restores state 2 so the
                    // exit path below still treats the level as ended.
                    if (midlet.level >= levelPalettes.length - 1 && state == 2) {
                        state = -1;
                        flushFrame();
                        state = 2;
                    }
                    midlet.levelAdvanced = 1;
                    midlet.level++;
                    if (midlet.level >= levelPalettes.length) {
                        midlet.level = 0;
                        midlet.levelAdvanced = 0;
                    }
                }

                // An ended level leaves through the menuCursor -2 branch below.
                if (state == 2) {
                    menuCursor = -2;
                }

                state = -1;
                flushFrame();
                stopAllSounds();
                closePlayers();
                app.saveSettings();

                // Cursor 2 frees resources and goes to screen 3. Cursor -2 goes to screen 0 after
                // an advance, or to screen 3 otherwise, without freeing resources. Any other
                // cursor frees resources and quits.
                if (menuCursor == 2) {
                    releaseResources();
                    app.showScreen(3);
                    return;
                }

                if (menuCursor == -2) {
                    if (midlet.levelAdvanced != 0) {
                        app.showScreen(0);
                        return;
                    }
                    app.showScreen(3);
                    return;
                }

                releaseResources();
                app.quit();
            }
        };
        gameThread.start();
    }

    // Maps a key code to a keypad-style action (2/4/6/8 directions, 5 fire, 10 star, 11 pound).
    // Returns -99999 when the key has no action on this device.
    private static int translateKey(int keyCode, Canvas canvas) {
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception exception) {
            return -99999;
        }
        // Game actions take precedence. The number-key cases are reached only when getGameAction
        // gives none of the five, and any other key returns getGameAction's raw result.
        switch (action) {
            case Canvas.UP:
                action = 2;
                break;
            case Canvas.LEFT:
                action = 4;
                break;
            case Canvas.RIGHT:
                action = 6;
                break;
            case Canvas.DOWN:
                action = 8;
                break;
            case Canvas.FIRE:
                action = 5;
                break;
            default:
                switch (keyCode) {
                    case Canvas.KEY_POUND:
                        action = 11;
                        break;
                    case Canvas.KEY_STAR:
                        action = 10;
                        break;
                    case Canvas.KEY_NUM1:
                        action = 1;
                        break;
                    case Canvas.KEY_NUM2:
                        action = 2;
                        break;
                    case Canvas.KEY_NUM3:
                        action = 3;
                        break;
                    case Canvas.KEY_NUM4:
                        action = 4;
                        break;
                    case Canvas.KEY_NUM5:
                        action = 5;
                        break;
                    case Canvas.KEY_NUM6:
                        action = 6;
                        break;
                    case Canvas.KEY_NUM7:
                        action = 7;
                        break;
                    case Canvas.KEY_NUM8:
                        action = 8;
                        break;
                    case Canvas.KEY_NUM9:
                        action = 9;
                        break;
                    default:
                        break;
                }
                break;
        }
        return action;
    }

    // Cycles the animation state of level items
    public static void animateObjects() {
        int index = levelItems.length;
        while (--index >= 0) {
            // Item types 5, 7 and 8 form a cycle that waits on type 5 for a 1-in-10 draw. Types 6,
            // 9, 10 and 11 advance one step per call. Other types, including collected items at
            // -1, are left alone.
            switch (levelItems[index][0]) {
                case 5:
                    if (randomInt(10) == 0) {
                        levelItems[index][0] = 7;
                    }
                    break;
                case 6:
                    levelItems[index][0] = 9;
                    break;
                case 7:
                    levelItems[index][0] = 8;
                    break;
                case 8:
                    levelItems[index][0] = 5;
                    break;
                case 9:
                    levelItems[index][0] = 10;
                    break;
                case 10:
                    levelItems[index][0] = 11;
                    break;
                case 11:
                    levelItems[index][0] = 6;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Steps puffs, then projectiles, then lets each object in the updatable list run its own
     * update, in that order.
     */
    public final void updateSprites() {
        // A puff's counter drops every frame, even past zero. Only counters that were positive
        // move the puff up 6 pixels, and render draws only positive ones.
        int puffIndex = puffs.length;
        while (--puffIndex >= 0) {
            if (puffs[puffIndex][3]-- > 0) {
                puffs[puffIndex][1] -= 6;
            }
        }
        updateProjectiles();
        int count = updatableCount;
        while (--count >= 0) {
            byte objectIndex = updatableIndices[count];
            objects[objectIndex].update();
        }
    }

    /**
     * Moves each live projectile (type 0 or more) by its velocity, adds gravity 90 less the type's
     * lift, and ages it. The shot ends when it leaves the world, runs out of life, meets a wall
     * after its grace age, hits a shootable object (player shots), or overlaps the player (other
     * shots).
     */
    private void updateProjectiles() {
        for (int index = projectiles.length - 1; index >= 0; index--) {
            if (projectiles[index][4] >= 0) {
                projectiles[index][0] += projectiles[index][2];
                projectiles[index][1] += projectiles[index][3];
                projectiles[index][3] += 90 - projectileTypes[projectiles[index][4]][2];
                projectiles[index][5]--;
                // Fixed point to pixels, as for the player.
                int pixelX = projectiles[index][0] / 85;
                int pixelY = projectiles[index][1] / 85;
                if (pixelX >= 0 && pixelY >= 0 && pixelX < maxPixelX - 1 && pixelY < maxPixelY - 1
                        && projectiles[index][5] > 0) {
                    if (isSolidAt(pixelX, pixelY)) {
                        // Age is the type's lifetime minus what remains. With lifetime 30 and
                        // grace 5, a shot meeting a wall at age 7 ends there, while at age 4 it
                        // passes on.
                        if (projectileTypes[projectiles[index][4]][3] - projectiles[index][5]
                                > projectileTypes[projectiles[index][4]][6]) {
                            projectiles[index][4] = -1;
                            continue;
                        }
                    } else if (projectileTypes[projectiles[index][4]][4] == 0) {
                        // the player's projectile: test against shootable objects
                        int count = shootableCount;
                        while (--count >= 0) {
                            byte objectIndex = shootableIndices[count];
                            int kind;
                            // Kinds 0, 5 and 6 are never hit. The object's box is its stats width
                            // centred on posX and its stats height ending at posY, exclusive on
                            // every side. A hit ends the shot whatever onHit returns.
                            if ((kind = objects[objectIndex].kind) != 6 && kind != 0 && kind != 5
                                    && pixelX > objects[objectIndex].posX - Enemy.stats[kind][0] / 2
                                    && pixelX < objects[objectIndex].posX + Enemy.stats[kind][0] / 2
                                    && pixelY > objects[objectIndex].posY - Enemy.stats[kind][1]
                                    && pixelY < objects[objectIndex].posY) {
                                projectiles[index][4] = -1;
                                if (objects[objectIndex].onHit()) {
                                    // When onHit returns true, sound id 9 is raised.
                                    eventFlags |= 0x200;
                                }
                            }
                        }
                    } else if (pixelX > playerPixelX && pixelX < playerPixelX + 12 && pixelY > playerPixelY
                            && pixelY < playerPixelY + 48) {
                        // Other projectiles hurt the player inside the 12 × 48 pixel box at
                        // playerPixelX, playerPixelY, with exclusive bounds.
                        projectiles[index][4] = -1;
                        loseLife();
                        continue;
                    }
                    // A nonzero column 7 moves a live shot to another type row on every frame.
                    if (projectiles[index][4] >= 0) {
                        projectiles[index][4] += projectileTypes[projectiles[index][4]][7];
                    }
                } else {
                    projectiles[index][4] = -1;
                }
            }
        }
    }

    /**
     * Applies gravity or climbing to velocityY and moves vertically in sub-steps with collision.
     * It then applies input and friction to velocityX, moves horizontally with small step-ups, and
     * publishes pixel coordinates. The heading passed to checkCollision is 1 up, 3 down, 2 right
     * or 4 left, unless oneWayHeading holds one.
     */
    public final void updatePlayer() {
        // The player is frozen while the death countdown runs.
        if (respawnTimer >= 0) {
            return;
        }
        int heading = 0;
        // While oneWayHeading is set, the player keeps the direction stored in it.
        if (this.oneWayHeading > 0) {
            heading = this.oneWayHeading;
        }
        int prevX = this.playerX;
        int prevY = this.playerY;
        int jumpImpulse = 0;
        // isClimbable reports overlap with tiles of mask kind 1 (or kind 3 at the top edge). While
        // it does, gravity is off and up/down move by 256 units (3 pixels) per frame.
        climbing = isClimbable(this.playerX, this.playerY, false);
        if (!climbing) {
            int onFloor = 0;
            // Resting exactly on the world's bottom edge counts as ground.
            if (this.playerY == (maxPixelY - 48) * 85) {
                jumping = false;
                velocityY = 0;
                if (moveUp) {
                    onFloor = 1;
                }
            }
            // A jump starts in any of these cases: on the bottom edge with up held; standing still
            // with up held and something solid or climbable one pixel (85 units) below; a bounce
            // pad has requested it; or riding a platform with up held.
            if (onFloor != 0
                    || velocityY == 0 && moveUp && (checkCollision(this.playerX, this.playerY + 85, heading, true)
                            || isClimbable(this.playerX, this.playerY + 85, false))
                    || bounceRequested || ridingIndex >= 0 && velocityY == 0 && moveUp) {
                // Jumping makes velocityY 0 + 90 - 1280 = -1190 units, 14 pixels up on the first
                // frame. A bounce gives -1574, about 18 pixels, and raises sound id 6.
                jumpImpulse = 1280;
                if (bounceRequested) {
                    jumpImpulse = 1664;
                    velocityY = 0;
                    eventFlags |= 0x40;
                }
                jumping = true;
                animationFrame = 0;
                bounceRequested = false;
            }
            velocityY = velocityY + 90 - jumpImpulse;
            // Falls cap at 1280 units, 15 pixels per frame. Upward speed has no cap here.
            if (velocityY > 0 && velocityY > 1280) {
                velocityY = 1280;
            }
        } else {
            velocityY = 0;
            if (moveUp) {
                velocityY = -256;
            }
            if (moveDown) {
                velocityY = 256;
            }
        }
        // Sub-steps keep fast falls from passing through thin walls
        int steps = Math.abs(velocityY / 85) + 1;
        // For example, -1190 gives 15 steps of -79 units each. The truncated 5 units are dropped
        // for that frame.
        for (int step = 0; step < steps; step++) {
            // A heading of 0 here means no one-way heading is held, so the heading follows the
            // vertical direction.
            if (heading == 0) {
                if (velocityY < 0) {
                    heading = 1;
                }
                if (velocityY > 0) {
                    heading = 3;
                }
            }
            this.playerY += velocityY / steps;
            // The box is kept between the world's top and bottom edges, and reaching either stops
            // vertical speed.
            if (this.playerY < 0) {
                this.playerY = 0;
                velocityY = 0;
            }
            if (this.playerY / 85 + 48 > maxPixelY) {
                this.playerY = (maxPixelY - 48) * 85;
                velocityY = 0;
            }
            // If the box is blocked, or falls into a climbable tile while not climbing and not
            // holding down, it returns to the last free sub-step and stops. A landing from a jump
            // starts the 3-draw landing pose.
            if (checkCollision(this.playerX, this.playerY, heading, false)
                    || !moveDown && !climbing && isClimbable(this.playerX, this.playerY, true) && velocityY > 0) {
                this.playerY = prevY;
                velocityY = 0;
                if (jumping) {
                    jumping = false;
                    animationFrame = -3;
                }
            }
            if (this.oneWayHeading > 0 && !inOneWayTile) {
                this.oneWayHeading = 0;
                heading = 0;
            } else if (this.oneWayHeading == 0 && inOneWayTile) {
                this.oneWayHeading = heading;
            }
            // Each sub-step reverts only to the previous sub-step, so a falling player stops just
            // above the surface.
            prevY = this.playerY;
        }

        // Input adds ±264 per frame. Friction from getSpeedStep is based on the speed before this
        // frame's input.
        int horizontalImpulse = 0;
        if (moveRight) {
            horizontalImpulse = 264;
        }
        if (moveLeft) {
            horizontalImpulse = -264;
        }
        velocityX += horizontalImpulse - getSpeedStep();
        // The cap is 256 while isClimbable holds and 768 otherwise. With a key held, friction
        // settles the speed below 768.
        if (climbing) {
            if (velocityX > 256) {
                velocityX = 256;
            }
            if (velocityX < -256) {
                velocityX = -256;
            }
        } else {
            if (velocityX > 768) {
                velocityX = 768;
            }
            if (velocityX < -768) {
                velocityX = -768;
            }
        }
        // The box is kept within the world's left and right edges, with its 12-pixel width
        // accounted for.
        this.playerX += velocityX;
        if (this.playerX < 0) {
            this.playerX = 0;
        }
        if (this.playerX / 85 + 12 > maxPixelX) {
            this.playerX = (maxPixelX - 12) * 85;
        }

        int baseY = this.playerY;
        int freeOffset = -100;
        // Without a one-way or vertical heading, the heading follows horizontal movement.
        if (heading == 0) {
            if (velocityX < 0) {
                heading = 4;
            }
            if (velocityX > 0) {
                heading = 2;
            }
        }
        // With no vertical speed and outside isClimbable, the player may step up or down by up to
        // about 6 pixels.
        if (velocityY == 0 && !climbing) {
            // Walking: try to step up or down small slopes
            int tryOffset = -6;
            // Tries offsets from -6 up to 5 pixels and stops at the first blocked one, taking the
            // free offset just before it. Reaching a ledge 3 pixels higher blocks offsets -2 and
            // above, which lifts the player 3 pixels. On flat ground offset +1 blocks and the
            // height stays. If even -6 is blocked, the horizontal move is undone. If nothing
            // blocks through 5, the height is kept.
            while (tryOffset < 6) {
                if (!checkCollision(this.playerX, baseY + tryOffset * 85, heading, false)) {
                    freeOffset = tryOffset;
                    tryOffset++;
                    continue;
                }
                if (freeOffset == -100) {
                    this.playerX = prevX;
                    velocityX = 0;
                } else if (freeOffset == tryOffset - 1) {
                    this.playerY = baseY + (tryOffset - 1) * 85;
                } else {
                    this.playerX = prevX;
                    velocityX = 0;
                }
                break;
            }
            if (!inOneWayTile) {
                this.oneWayHeading = 0;
            } else if (this.oneWayHeading == 0 && inOneWayTile) {
                this.oneWayHeading = heading;
            }
        } else {
            // In the air a blocked horizontal move is undone. A oneWayHeading of 1 or 3 survives
            // leaving the tiles that set inOneWayTile.
            int oldHeading = this.oneWayHeading;
            if (checkCollision(this.playerX, this.playerY, heading, false)) {
                this.playerX = prevX;
                velocityX = 0;
            }
            if (!inOneWayTile) {
                if (oldHeading != 1 && oldHeading != 3) {
                    this.oneWayHeading = 0;
                }
            } else if (this.oneWayHeading == 0 && inOneWayTile) {
                this.oneWayHeading = heading;
            }
        }
        // The fixed-point position divided by 85. Cells, items and objects all use these pixels.
        playerPixelX = this.playerX / 85;
        playerPixelY = this.playerY / 85;
    }

    /**
     * Does nothing while invulnerable. Each hit costs one health and vibrates. Going below 0
     * starts the death countdown with sound id 12 if lives remain or 14 on the last life;
     * otherwise sound id 5 plays. Every counted hit grants 100 frames of invulnerability.
     */
    private void loseLife() {
        if (invulnerableTimer == 0) {
            vibrate = true;
            if (--health < 0) {
                dying = true;
                respawnTimer = 32;
                if (lives > 0) {
                    eventFlags |= 0x1000;
                } else {
                    eventFlags |= 0x4000;
                }
            } else {
                eventFlags |= 0x20;
            }
            invulnerableTimer = 100;
        }
    }

    /**
     * Drops the static level tables, including those held in Enemy. Static fields would otherwise
     * keep them reachable after this canvas is gone.
     */
    public final void releaseResources() {
        strings = null;
        spriteTable = null;
        backgroundTile = null;
        tileMasks = null;
        spriteImages = null;
        levelItems = null;
        objects = null;
        tileSpriteIds = null;
        spriteFrames = null;
        tileOffsets = null;
        blockData = null;
        tileTypes = null;
        tileObjectMap = null;
        screenFlags = null;
        Enemy.layout = null;
        Enemy.stats = null;
        Enemy.frames = null;
        System.gc();
    }

    /**
     * Stops and closes all 15 players, waiting 200 ms after stopping any that was running. A
     * failure on one player does not stop the others, and players is nulled even with sound off.
     */
    public final void closePlayers() {
        if (midlet.soundMode > 0) {
            int index = 15;
            while (--index >= 0) {
                try {
                    if (players[index] != null) {
                        if (players[index].getState() == Player.STARTED) {
                            players[index].stop();
                            try {
                                Thread.sleep(200L);
                            } catch (Exception exception) {
                            }
                        }
                        if (players[index].getState() == Player.PREFETCHED) {
                            players[index].deallocate();
                        }
                        players[index].close();
                        players[index] = null;
                    }
                } catch (Exception exception) {
                }
            }
        }
        players = null;
    }

    /**
     * Runs the action a key callback queued. Action 3 uses a door, closes the message screen or
     * opens a message. In state 2 any other action ends the loop. While playing, 2 toggles between
     * effects and music, and 1 opens or closes the pause menu.
     */
    public final void processInput() {
        if (!running) {
            return;
        }
        if (pendingAction == 3) {
            // The touched door's maxX is matched against the minX of kind 12 objects, and the
            // player moves to the first match found from the end of the array.
            if (doorIndex >= 0 && !inMenu && state == 1) {
                // teleport to the exit linked to the touched entrance
                int link = objects[doorIndex].maxX;
                int index = objects.length;
                while (--index >= 0) {
                    if (objects[index] == null || objects[index].kind != 12 || objects[index].minX != link) {
                        continue;
                    }
                    playerPixelX = objects[index].posX;
                    // The box is 48 pixels tall, so this puts the player's feet on the exit's
                    // posY.
                    playerPixelY = objects[index].posY - 48;
                    playerX = playerPixelX * 85;
                    playerY = playerPixelY * 85;
                    break;
                }
                pendingAction = -1;
                return;
            }
            if (state == 100) {
                state = 1;
                messageSlot = -1;
            } else if (!inMenu && state == 1) {
                // With no sign or message object touched, star reopens the message in the highest
                // filled slot.
                if (textIndex < 0) {
                    int index = messageIds.length;
                    while (--index >= 0) {
                        if (messageIds[index] >= 0) {
                            messageSlot = index;
                            textIndex = index;
                            break;
                        }
                    }
                }
                if (textIndex >= 0) {
                    state = 100;
                    messageLines = null;
                    messageScroll = 0;
                    if (messageSlot >= 0) {
                        // textIndex becomes the strings index of the chosen message.
                        textIndex = messageIds[messageSlot];
                    }
                    // Leaves a 5-pixel margin on each side of the canvas.
                    wrapText(strings[textIndex], canvasWidth - 10);
                }
            }
            pendingAction = -1;
            return;
        }
        // On the end screen, any queued action other than 3 finishes the loop.
        if (state == 2) {
            running = false;
            return;
        }
        if (state != 1) {
            pendingAction = -1;
            return;
        }
        if (pendingAction == 2) {
            // With sound disabled the toggle does nothing.
            if (soundDisabled) {
                return;
            }
            // playEffects clears flags only while effects are on. Clearing here drops flags
            // gathered while effects were off, so switching does not play a sound for an old
            // event.
            eventFlags = 0;
            if (midlet.sfxOn == 0) {
                midlet.sfxOn = 1;
            } else {
                midlet.sfxOn = 0;
            }
            stopAllSounds();
            if (midlet.sfxOn == 0) {
                restartMusic();
            }
            pendingAction = -1;
            return;
        }
        if (!inMenu) {
            pauseGame();
        } else {
            menuCursor = 0;
            selectMenuItem();
        }
        pendingAction = -1;
    }

    /**
     * Reads "/lev<level>.bin": four header bytes, shared cell data, one flag byte per screen,
     * cell sprite ids and types for flagged screens, then objects and items. Enemy.stats must be
     * filled before this runs. File coordinates are scaled by 24/32, so 64 becomes 48.
     */
    public final void loadLevel() throws Exception {
        InputStream inputstream = getClass()
                .getResourceAsStream("/lev" + Integer.toString(midlet.level) + ".bin");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        // Header values are signed bytes, so each must stay below 128.
        worldScreensX = datainputstream.readByte();
        worldScreensY = datainputstream.readByte();
        mapBlockCols = datainputstream.readByte();
        mapBlockRows = datainputstream.readByte();
        // The last pixel column and row of the world: a world 480 pixels wide gives 479.
        maxPixelX = worldScreensX * mapBlockCols * 24 - 1;
        maxPixelY = worldScreensY * mapBlockRows * 24 - 1;
        blockCols = worldScreensX * mapBlockCols;
        blockRows = worldScreensY * mapBlockRows;
        // Reads the shared cells used by screens that have no data of their own.
        blockData = new byte[mapBlockCols * worldScreensY * mapBlockRows];
        for (int i = 0; i < mapBlockCols * worldScreensY * mapBlockRows; i++) {
            blockData[i] = datainputstream.readByte();
        }

        int usedBlocks = 0;
        int nextOffset = 0;
        screenFlags = new byte[worldScreensY * worldScreensX];
        tileOffsets = new int[worldScreensX][worldScreensY];
        for (int row = 0; row < worldScreensY; row++) {
            for (int col = 0; col < worldScreensX; col++) {
                // Each positive flag claims one screen's worth of offsets. Screens without data
                // share the row of blockData for their screen row.
                byte t = datainputstream.readByte();
                screenFlags[col + row * worldScreensX] = t;
                // tileCount below is sized from the sum of flag values, so it matches the offsets
                // handed out only when every positive flag is 1.
                usedBlocks += t;
                if (t > 0) {
                    tileOffsets[col][row] = nextOffset;
                    nextOffset += mapBlockCols * mapBlockRows;
                } else {
                    // empty screens point into the shared block data
                    tileOffsets[col][row] = 10000 + mapBlockCols * mapBlockRows * row;
                }
            }
        }

        int tileCount = usedBlocks * mapBlockCols * mapBlockRows;
        tileSpriteIds = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileSpriteIds[i] = datainputstream.readByte();
        }

        tileTypes = new byte[tileCount];
        tileObjectMap = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            // -126 marks a cell with no item.
            tileObjectMap[i] = -126;
            tileTypes[i] = datainputstream.readByte();
        }

        int objectCount;
        objects = new Enemy[objectCount = datainputstream.readInt()];
        int messageCount = 0;
        for (int i = 0; i < objectCount; i++) {
            byte kind = datainputstream.readByte();
            // File x is scaled from 32-pixel to 24-pixel units, then moved to the object's centre
            // by half its stats width. For example, file x 64 with width 20 gives 48 + 10 = 58.
            int posX = datainputstream.readInt() * 24 / 32 + Enemy.stats[kind][0] / 2;
            int posY = datainputstream.readInt() * 24 / 32;
            byte first = 0;
            byte second = 0;
            // Only these kinds carry two extra bytes in the file, and those bytes are passed to
            // settle.
            if (kind == 9 || kind == 10 || kind == 12 || kind == 13 || kind == 15) {
                first = datainputstream.readByte();
                second = datainputstream.readByte();
            }

            objects[i] = new Enemy(posX, posY, kind);
            try {
                objects[i].settle(first, second);
            } catch (Exception exception) {
            }
            if (kind == 15) {
                messageCount++;
            }
        }

        messageIds = new int[messageCount];
        for (int i = 0; i < messageIds.length; i++) {
            messageIds[i] = -1;
        }

        int itemCount;
        levelItems = new int[itemCount = datainputstream.readInt()][4];
        for (int i = 0; i < itemCount; i++) {
            byte t;
            // Types 1 and 3 are the coins counted toward totalCoins.
            switch (t = datainputstream.readByte()) {
                case 1:
                    totalCoins++;
                    break;
                case 3:
                    totalCoins++;
                    break;
                default:
                    break;
            }
            levelItems[i][0] = t;
            levelItems[i][1] = datainputstream.readInt() * 24 / 32;
            levelItems[i][2] = datainputstream.readInt() * 24 / 32;
            int cell;
            // Items in screens without their own data get no tileObjectMap entry, so neither
            // pickup scanning nor item drawing finds them.
            if ((cell = pixelToCell(levelItems[i][1], levelItems[i][2])) < 10000) {
                tileObjectMap[cell] = (byte) (i - 125);
            }
            if (t == 0) {
                // type 0 marks the start position
                levelItems[i][0] = -1;
                if (cell < 10000) {
                    tileObjectMap[cell] = -126;
                }
                startPixelX = levelItems[i][1];
                startPixelY = levelItems[i][2];
            }
        }

        // Level 1 needs only 80% of the coins, truncated: 25 become 20 and 24 become 19.
        if (midlet.level == 1) {
            totalCoins *= 80;
            totalCoins /= 100;
        }
        datainputstream.close();
        // The lists are built from the kinds as read. The level-1 kind changes below come after
        // this, so the lists use the original kinds' flags.
        initObjectLists();
        // Marks every puff slot free.
        int puffIndex = puffs.length;
        while (--puffIndex >= 0) {
            puffs[puffIndex][3] = -1;
        }

        if (midlet.level == 1) {
            // On level 1, kinds 3, 2 and 4 become 16, 17 and 18 and move 12 pixels up and 8 left.
            // checkInteractions only calls activate for these new kinds, so touching them costs no
            // health.
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].kind == 3) {
                    objects[i].kind = 16;
                    objects[i].posY -= 12;
                    objects[i].posX -= 8;
                }
                if (objects[i].kind == 2) {
                    objects[i].kind = 17;
                    objects[i].posY -= 12;
                    objects[i].posX -= 8;
                }
                if (objects[i].kind == 4) {
                    objects[i].kind = 18;
                    objects[i].posY -= 12;
                    objects[i].posX -= 8;
                }
            }
        }
    }

    // Draws the level area (x, y, width, height) into the given destination rectangle
    private void drawPanel(Graphics graphics, int x, int y, int ax, int ay, int width, int height) {
        // The cell range covers the world rectangle. For example, x 230 with width 20 spans cells
        // 9 (230/24) to 10 (249/24).
        if (width != 0 && height != 0) {
            int cellStartX = x / 24;
            int cellStartY = y / 24;
            int cellEndX = (x + width - 1) / 24;
            int cellEndY = (y + height - 1) / 24;
            graphics.setClip(ax, ay, width, height);
            // Each gradient column is drawn at ay - y, so gradient row 0 lines up with world y 0.
            if (useBackgroundImage) {
                for (int col = ax; col < width + ax; col += 24) {
                    graphics.drawImage(backgroundTile, col, -y + ay, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setColor(palette[0]);
                graphics.fillRect(ax, ay, width, height);
            }
            for (int col = cellStartX; col <= cellEndX; col++) {
                for (int row = cellStartY; row <= cellEndY; row++) {
                    int cellIdx = cellIndex(col, row);
                    int overlaySprite = -1;
                    int baseSprite;
                    // A shared cell draws its blockData value plus 85. A flagged cell draws
                    // tileSpriteIds plus 85 first and the tileTypes sprite over it. Negative
                    // results are skipped.
                    if (cellIdx >= 10000) {
                        baseSprite = blockData[cellIdx - 10000] + 85;
                    } else {
                        baseSprite = tileTypes[cellIdx];
                        overlaySprite = tileSpriteIds[cellIdx] + 85;
                    }
                    int drawX = ax + col * 24 - x;
                    int drawY = ay + row * 24 - y;
                    if (overlaySprite >= 0) {
                        drawTileCell(drawX, drawY, ax, ay, width, height, overlaySprite, graphics, false, 0);
                    }
                    if (baseSprite >= 0) {
                        drawTileCell(drawX, drawY, ax, ay, width, height, baseSprite, graphics, false, 0);
                    }
                }
            }
        }
    }

    /**
     * Frames: 0-3 run right, 4 stand right, 5-8 run left, 9 stand left, 10-11 jump, 12 land, 16-19
     * while isClimbable holds, 20-22 shoot. Left-facing jump, land and shoot frames add 3.
     * animationFrame advances here, so this must be called once per drawn frame.
     */
    private int getPlayerFrame() {
        if (shooting) {
            animationFrame++;
            if (animationFrame > 11) {
                animationFrame = 11;
            }
            int playerFrame = 20;
            // While shooting, animationFrame 0-2 and 7-11 show frame 20, 3-4 show 21, and 5-6 show
            // 22. The count stops at 11, so frame 20 holds until shooting is cleared by the next
            // handled key.
            switch (animationFrame) {
                case 3:
                case 4:
                    playerFrame++;
                    break;
                case 5:
                case 6:
                    playerFrame += 2;
                    break;
                default:
                    break;
            }
            if (facingLeft) {
                playerFrame += 3;
            }
            return playerFrame;
        }
        if (climbing) {
            if (velocityY != 0 || Math.abs(velocityX) > 10) {
                animationFrame++;
                if (animationFrame > 11) {
                    animationFrame = 0;
                }
            }
            // Climb frames alternate every 3 draws, and only while moving: 18/19 for sideways
            // movement or no movement, 16/17 for vertical movement.
            int playerFrame = 18 + animationFrame / 3 % 2;
            if (velocityY != 0) {
                playerFrame -= 2;
            }
            return playerFrame;
        }
        // The landing pose runs while animationFrame counts up from -3 to 0.
        if (animationFrame < 0) {
            animationFrame++;
            int playerFrame = 12;
            if (facingLeft) {
                playerFrame += 3;
            }
            return playerFrame;
        }
        if (jumping) {
            int playerFrame;
            // Jump frame 10 shows for the first 3 draws, then 11 holds.
            if (animationFrame < 3) {
                playerFrame = 10;
            } else {
                playerFrame = 11;
            }
            animationFrame++;
            if (animationFrame > 3) {
                animationFrame = 3;
            }
            if (facingLeft) {
                playerFrame += 3;
            }
            return playerFrame;
        }
        animationFrame++;
        if (animationFrame >= 12) {
            animationFrame = 0;
        }
        // k runs 0-3 and changes every 3 draws, giving a run cycle of 12 draws. Standing faces the
        // last direction.
        int k = animationFrame / 3;
        if (moveRight) {
            return 0 + k % 4;
        }
        if (moveLeft) {
            return 5 + k % 4;
        }
        if (facingLeft) {
            return 9;
        }
        return 4;
    }

    /**
     * Takes cell coordinates and returns the cell's table index through its screen's offset, the
     * same result pixelToCell gives after dividing pixels by 24. A result of 10000 or more
     * addresses blockData.
     */
    private static int cellIndex(int i, int j) {
        int blockX = i / mapBlockCols;
        int blockY = j / mapBlockRows;
        return tileOffsets[blockX][blockY] + j % mapBlockRows * mapBlockCols + i % mapBlockCols;
    }

    // Converts pixel coordinates to a tile index: block offset + local index
    public static int pixelToCell(int x, int y) {
        int tileX = x / 24;
        int tileY = y / 24;
        int blockX = tileX / mapBlockCols;
        int blockY = tileY / mapBlockRows;
        // With 10×10 cells per screen, pixel (250, 30) is cell (10, 1) in screen (1, 0), so the
        // result is tileOffsets[1][0] + 1*10 + 0.
        return tileOffsets[blockX][blockY] + tileY % mapBlockRows * mapBlockCols + tileX % mapBlockCols;
    }

    /**
     * Same mapping as cellIndex. Item drawing and pickup scanning use this one.
     */
    private static int blockIndex(int x, int y) {
        int blockX = x / mapBlockCols;
        int blockY = y / mapBlockRows;
        return tileOffsets[blockX][blockY] + y % mapBlockRows * mapBlockCols + x % mapBlockCols;
    }

    /**
     * Starts the effect on a low-priority thread so the game loop never waits on a player. A
     * request made while soundBusy is set is dropped.
     */
    private void playSound(final int soundId) {
        if (soundBusy) {
            return;
        }
        Thread soundThread = new Thread() {
            public final void run() {
                soundBusy = true;
                try {
                    controlPlayer(soundId);
                } catch (Exception exception) {
                }
                soundBusy = false;
            }
        };
        soundThread.setPriority(Thread.MIN_PRIORITY);
        soundThread.start();
    }

    /**
     * Starts the looping music in slot 0, which also stops any effect. Failures are swallowed.
     */
    public final void restartMusic() {
        try {
            controlPlayer(0);
        } catch (Exception exception) {
        }
    }

    // Stops the other players and starts the given one (player 0 is the looping music)
    public final void controlPlayer(int playerId) {
        // Only slots 14 down to 1 are stopped here, so music in slot 0 keeps playing when an
        // effect starts. If the requested slot is already playing, the method returns without
        // restarting it.
        int i = 15;
        while (--i >= 1) {
            if (players[i] == null) {
                continue;
            }
            if (players[i].getState() == Player.STARTED) {
                if (i == playerId) {
                    return;
                }
                try {
                    players[i].stop();
                } catch (Exception exception) {
                }
            }
            // Every other prefetched player is deallocated, while the requested one keeps its
            // resources.
            if (playerId == i || players[i].getState() != Player.PREFETCHED) {
                continue;
            }
            try {
                players[i].deallocate();
            } catch (Exception exception) {
            }
        }
        if (playerId >= 0) {
            // A realized player must be prefetched before it can start. Loop count -1 repeats the
            // music without end.
            if (players[playerId].getState() == Player.REALIZED) {
                try {
                    players[playerId].prefetch();
                } catch (Exception exception) {
                }
            }
            if (players[playerId].getState() == Player.PREFETCHED) {
                if (playerId == 0) {
                    try {
                        players[0].setLoopCount(-1);
                    } catch (Exception exception) {
                    }
                }
                try {
                    players[playerId].start();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Hiding the canvas opens the pause menu and stops running players. showNotify later asks the
     * loop to restart the music.
     */
    public final void hideNotify() {
        pauseGame();
        pauseSounds();
    }

    /**
     * Type -1 marks a free slot, so every projectile disappears.
     */
    public static void clearProjectiles() {
        for (int i = projectiles.length - 1; i >= 0; i--) {
            projectiles[i][4] = -1;
        }
    }

    /**
     * Only records the key for the loop thread. Key 1, star and -7 queue one-shot actions. Other
     * mapped keys set keyHeld, so handleAction repeats them every frame until release.
     */
    public final void keyPressed(int keyCode) {
        // Key code -7 queues the pause menu. KEY_NUM1 toggles sound even if the device maps it to
        // a game action.
        if (keyCode != -7) {
            if (keyCode == Canvas.KEY_NUM1) {
                pendingAction = 2;
                return;
            }
            int action;
            if ((action = translateKey(keyCode, this)) == -99999) {
                keyHeld = false;
                return;
            }
            // Ten star presses in a row, with no other mapped key between them, mark the level won
            // and end it. Each press also queues the star action.
            if (action == 10) {
                if (++starPresses >= 10) {
                    levelCompleted = true;
                    state = 2;
                }
            } else {
                starPresses = 0;
            }
            if (action == 10) {
                pendingAction = 3;
                return;
            }
            keyHeld = true;
            keyWasPressed = false;
            lastKey = action;
            return;
        }
        pendingAction = 1;
    }

    /**
     * Any release stops all four directions, whichever key was let go. getGameAction never returns
     * -99999, so that value means the call threw.
     */
    public final void keyReleased(int keyCode) {
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
        int action = -99999;
        try {
            action = getGameAction(keyCode);
        } catch (Exception exception) {
        }
        if (action == -99999) {
            keyHeld = false;
            keyWasPressed = false;
            return;
        }
        keyHeld = false;
        keyWasPressed = true;
    }

    /**
     * Applies lastKey once per frame while keyHeld is set. Movement keys leave keyHeld set and act
     * every frame. Menu, message-screen and fire actions clear it, so they act once per press.
     */
    public final void handleAction() {
        if (state == 2) {
            if (lastKey == 5) {
                running = false;
            }
            return;
        }
        if (inMenu) {
            switch (lastKey) {
                case 2:
                    // The cursor runs 0-3 and steps over row 1, the sound row, when sound is
                    // disabled.
                    menuCursor = Math.max(0, --menuCursor);
                    if (menuCursor == 1 && soundDisabled) {
                        menuCursor = 0;
                    }
                    break;
                case 5:
                    selectMenuItem();
                    break;
                case 8:
                    menuCursor = Math.min(menuOrder.length - 1, ++menuCursor);
                    if (menuCursor == 1 && soundDisabled) {
                        menuCursor = 2;
                    }
                    break;
                default:
                    break;
            }
            keyHeld = false;
            return;
        }
        // Movement and shooting are ignored during the death countdown, though menu and end-screen
        // keys still work.
        if (respawnTimer >= 0) {
            return;
        }
        shooting = false;
        switch (lastKey) {
            case 2:
                if (state == 100) {
                    messageScroll = Math.max(0, --messageScroll);
                    keyHeld = false;
                    return;
                }
                moveUp = true;
                moveDown = false;
                return;
            case 4:
                // Left on the message screen pages to the previous slot. Queuing action 3 in state
                // 1 makes processInput reopen the message at that slot.
                if (state == 100 && messageSlot > 0) {
                    messageSlot--;
                    keyHeld = false;
                    state = 1;
                    pendingAction = 3;
                    return;
                }
                moveLeft = true;
                moveRight = false;
                facingLeft = true;
                return;
            case 5:
                if (state == 100) {
                    state = 1;
                    messageSlot = -1;
                    keyHeld = false;
                    return;
                }
                // Shots need a weapon, no vertical speed and no isClimbable overlap. They start 26
                // pixels below the top of the outline, type 1 to the left and type 0 to the right.
                if (velocityY == 0 && weapon > 0 && !climbing) {
                    if (facingLeft) {
                        spawnProjectile(playerPixelX, playerPixelY + 26, 1, true);
                    } else {
                        spawnProjectile(playerPixelX, playerPixelY + 26, 0, true);
                    }
                    animationFrame = 0;
                    keyHeld = false;
                    shooting = true;
                    moveLeft = false;
                    moveRight = false;
                    moveUp = false;
                    moveDown = false;
                }
                break;
            case 6:
                // Right pages to the next slot, but only if that slot already holds a message.
                if (state == 100 && messageSlot >= 0 && messageSlot < messageIds.length - 1
                        && messageIds[messageSlot + 1] >= 0) {
                    messageSlot++;
                    keyHeld = false;
                    state = 1;
                    pendingAction = 3;
                    return;
                }
                moveRight = true;
                moveLeft = false;
                facingLeft = false;
                return;
            case 8:
                if (state == 100) {
                    messageScroll++;
                    keyHeld = false;
                    return;
                }
                moveDown = true;
                moveUp = false;
                return;
            default:
                break;
        }
    }

    /**
     * Tests the 12×48 player box against the 24×24 item square, inclusive on every edge. On
     * contact the item takes effect, becomes type -1 and true is returned. Items of any other type
     * are also consumed.
     */
    private boolean touchItem(int itemIndex) {
        int type;
        if ((type = levelItems[itemIndex][0]) < 0) {
            return false;
        }
        int x = levelItems[itemIndex][1];
        if (playerPixelX + 12 >= x && playerPixelX <= x + 24) {
            int y = levelItems[itemIndex][2];
            if (playerPixelY + 48 >= y && playerPixelY <= y + 24) {
                switch (levelItems[itemIndex][0]) {
                    case 1:
                    case 3:
                        collectItem(levelItems[itemIndex][0], x, y);
                        break;
                    // The type 2 item arms the player and raises sound id 13.
                    case 2:
                        weapon = 1;
                        eventFlags |= 0x2000;
                        // Winning needs both the weapon and all required coins, so whichever of
                        // this item or the last coin comes second ends the level with sound id 4.
                        if (collectedCoins >= totalCoins) {
                            levelCompleted = true;
                            state = 2;
                            eventFlags |= 0x10;
                            pauseGame();
                            keyHeld = false;
                        }
                        break;
                    // Restores health to 3 and raises sound id 11.
                    case 4:
                        health = 3;
                        eventFlags |= 0x800;
                        break;
                    default:
                        break;
                }
                levelItems[itemIndex][0] = -1;
                return true;
            }
        }
        return false;
    }

    // Draws a number right-aligned in the given digit count; leading zeros are blank
    private void drawNumber(int x, int y, int value, int digits, Graphics graphics) {
        int blankOffset = 0;
        int position = digits;
        while (--position >= 0) {
            // Each digit gets a clip one cell wide, with a 1-pixel gap between digits, and the
            // image slides left by value%10 cells. Once the value runs out, a 10-cell shift moves
            // the image out of the clip. So 7 in two digits shows a blank then 7, 0 still shows
            // one 0, and 123 shows 23.
            graphics.setClip(x + position * (1 + cellWidth), y, cellWidth, cellHeight);
            graphics.drawImage(digitsImage, x + position * (1 + cellWidth) - cellWidth * (value % 10 + blankOffset), y,
                    Graphics.TOP | Graphics.LEFT);
            if ((value /= 10) == 0) {
                blankOffset = 10;
            }
        }
    }

    public final void loadSounds() {
        // Slot 0 holds "/m.mid" and each effect "/f<id>.mid" sits at its own id, so ids must stay
        // below 15. Volume uses volumeLevels[soundMode - 1], so this needs soundMode of at least
        // 1.
        if (players == null) {
            players = new Player[15];
        }
        if (players[0] == null) {
            loadPlayer("/m", 0);
        }
        // Each id fills its own slot. An id already loaded, like the repeated 3, is skipped.
        for (int i = 0; i < soundIds.length; i++) {
            int soundId = soundIds[i];
            if (players[soundId] == null) {
                loadPlayer("/f" + Integer.toString(soundId), soundId);
            }
        }
        for (int i = 0; i < 15; i++) {
            if (players != null && players[i] != null) {
                try {
                    VolumeControl control;
                    if ((control = (VolumeControl) players[i].getControl("VolumeControl")) != null) {
                        control.setLevel(midlet.volumeLevels[midlet.soundMode - 1]);
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Draws the current state into the canvas graphics and pushes it to the screen. The loading
     * phase and every loop pass both call it.
     */
    public final void flushFrame() {
        render(screenGraphics);
        flushGraphics();
    }

    // Friction applied to the horizontal velocity
    private int getSpeedStep() {
        // Friction is 40% of the speed plus 1, but never more than the speed, so it cannot reverse
        // the direction. Holding a direction from rest gives 264, 422, 517 and settles near 657.
        // Released at 517, the speed falls to 310, then 185, and on down to 0.
        int step = Math.min(4 * Math.abs(velocityX) / 10 + 1, Math.abs(velocityX));
        if (velocityX < 0) {
            return -step;
        }
        if (velocityX == 0) {
            return 0;
        }
        return step;
    }

    public final void paint(Graphics graphics) {
        // The game draws through getGraphics and flushGraphics. A host whose flushGraphics
        // repaints (MicroEmulator does) calls this for every frame, so it shows the off-screen
        // buffer over a black background.
        int width = getWidth();
        int height = getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
        super.paint(graphics);
    }

    /**
     * Draws the pause-menu box and its rows starting 90 pixels down. With sound disabled, item 1
     * is left out and later rows shift up, while each row keeps its item number for the cursor
     * match.
     */
    private void drawMenu(Graphics graphics, int[] items, int selected) {
        int skipped = 0;
        if (soundDisabled) {
            skipped = 1;
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0, 0, 0);
        drawBox(graphics, 2, 90 - font.getHeight() / 2, canvasWidth - 4, (items.length - skipped + 1) * font.getHeight());
        for (int row = 0; row < items.length - skipped; row++) {
            graphics.setColor(0, 127, 0);
            int item = row;
            if (row > 0) {
                item += skipped;
            }
            if (item == selected) {
                graphics.setColor(0, 150, 0);
                drawText("*", 20, 90 + row * font.getHeight(), graphics);
            }
            int stringIndex = items[item];
            if (item == 1) {
                stringIndex += 1 - midlet.sfxOn;
            }
            drawText(strings[stringIndex], 40, 90 + row * font.getHeight(), graphics);
        }
    }

    /**
     * Draws one frame for the current state. In play and end states the order is back buffer,
     * puffs, items, objects, projectiles, player, menu, HUD and end box, so later parts cover
     * earlier ones.
     */
    private void render(Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        switch (state) {
            case 0: {
                // loading bar
                graphics.setClip(0, 0, canvasWidth, canvasHeight + 1);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight + 1);
                graphics.setColor(128, 0, 0);
                // Segments are 12 pixels apart and centred. A 240-wide canvas gets 19 segments
                // starting at x 6, and 12 images loaded fill 12*19/23 = 9 of them.
                int segments = canvasWidth / 12 - 1;
                int left = (canvasWidth - segments * 12) / 2;
                int filled = Math.min(loadingProgress, loadingMax) * segments / loadingMax;
                for (int i = 0; i < segments; i++) {
                    if (i >= filled) {
                        graphics.setColor(80, 80, 80);
                    }
                    graphics.fillRect(left + i * 12, canvasHeight / 2 - 3, 11, 6);
                }
                break;
            }
            case 1:
            case 2: {
                if (backBuffer == null) {
                    return;
                }
                // the back buffer scrolls cyclically, so it is drawn in four parts
                if (screenHeight - scrollOffsetY > 0) {
                    // The buffer holds the view's top-left at the scroll offsets, so its four
                    // quadrants are drawn swapped. The part from the offset to the buffer's end
                    // goes to the screen's top-left, and the buffer's start fills the right and
                    // bottom.
                    graphics.setClip(0, 0, screenWidth - scrollOffsetX, screenHeight - scrollOffsetY);
                    graphics.drawImage(backBuffer, 0 - scrollOffsetX, 0 - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(screenWidth - scrollOffsetX, 0, scrollOffsetX, screenHeight - scrollOffsetY);
                    graphics.drawImage(backBuffer, screenWidth - scrollOffsetX, 0 - scrollOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (scrollOffsetY > 0) {
                    graphics.setClip(0, screenHeight - scrollOffsetY, screenWidth - scrollOffsetX, scrollOffsetY);
                    graphics.drawImage(backBuffer, 0 - scrollOffsetX, screenHeight - scrollOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(screenWidth - scrollOffsetX, screenHeight - scrollOffsetY, scrollOffsetX,
                            scrollOffsetY);
                    graphics.drawImage(backBuffer, screenWidth - scrollOffsetX, screenHeight - scrollOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
                int puffIndex = puffs.length;
                while (--puffIndex >= 0) {
                    if (puffs[puffIndex][3] > 0) {
                        drawNumber(puffs[puffIndex][0] - cameraX, puffs[puffIndex][1] - cameraY, puffs[puffIndex][2], 2,
                                graphics);
                    }
                }
                // Items are found through tileObjectMap over the visible cells plus one cell of
                // margin on each side, clamped to the world.
                int startX = cameraX / 24 - 1;
                int startY = cameraY / 24 - 1;
                int cols = screenWidth / 24 + 3;
                int rows = screenHeight / 24 + 3;
                if (startX < 0) {
                    startX = 0;
                }
                if (startY < 0) {
                    startY = 0;
                }
                if (startX + cols >= blockCols) {
                    cols = blockCols - startX;
                }
                if (startY + rows >= blockRows) {
                    rows = blockRows - startY;
                }
                int row = rows;
                while (--row >= 0) {
                    int col = cols;
                    while (--col >= 0) {
                        int cell;
                        int itemIndex;
                        if ((cell = blockIndex(startX + col, startY + row)) < 10000
                                && (itemIndex = tileObjectMap[cell] + 125) >= 0) {
                            drawItem(itemIndex, graphics);
                        }
                    }
                }
                for (int index = objects.length - 1; index >= 0; index--) {
                    int objX;
                    int objY;
                    // Only objects within 48 pixels horizontally and 72 vertically of the view are
                    // drawn.
                    if ((objX = objects[index].posX) + 48 >= cameraX && objX - 48 <= cameraX + screenWidth
                            && (objY = objects[index].posY) + 72 >= cameraY && objY - 72 <= cameraY + screenHeight) {
                        int objectFrame = objects[index].getFrame();
                        // layout rows are {image, source x, source y, width, height, anchor x,
                        // column 6, next part}. The first part's anchor x sits on posX, and its
                        // top lies column 6 minus 1 pixels above posY.
                        int drawX = objX - cameraX - Enemy.layout[objectFrame][5];
                        int drawY = objects[index].posY - cameraY - Enemy.layout[objectFrame][4] + 1
                                - (Enemy.layout[objectFrame][6] - Enemy.layout[objectFrame][4]);
                        // frames are chained; each part is stacked on the previous one
                        while (objectFrame >= 0) {
                            graphics.setClip(drawX, drawY, Enemy.layout[objectFrame][3], Enemy.layout[objectFrame][4]);
                            graphics.drawImage(spriteImages[Enemy.layout[objectFrame][0]],
                                    drawX - Enemy.layout[objectFrame][1], drawY - Enemy.layout[objectFrame][2],
                                    Graphics.TOP | Graphics.LEFT);
                            int previous = objectFrame;
                            if ((objectFrame = Enemy.layout[objectFrame][7]) >= 0) {
                                // Each following part stacks on top of the previous one, its
                                // anchor lined up with the previous part's anchor.
                                drawX += Enemy.layout[previous][5] - Enemy.layout[objectFrame][5];
                                drawY -= Enemy.layout[objectFrame][4];
                            }
                        }
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 0, 0);
                int projectileIndex = projectiles.length;
                while (--projectileIndex >= 0) {
                    if (projectiles[projectileIndex][4] >= 0) {
                        int px = projectiles[projectileIndex][0] / 85 - cameraX;
                        int py = projectiles[projectileIndex][1] / 85 - cameraY;
                        int sprite = projectileTypes[projectiles[projectileIndex][4]][5];
                        int drawX = px + (projectileSprites[sprite][5] - projectileSprites[sprite][3]);
                        int drawY = py + (projectileSprites[sprite][6] - projectileSprites[sprite][4]);
                        graphics.setClip(drawX, drawY, projectileSprites[sprite][3], projectileSprites[sprite][4]);
                        graphics.drawImage(spriteImages[projectileSprites[sprite][0]],
                                drawX - projectileSprites[sprite][1], drawY - projectileSprites[sprite][2],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (state != 2) {
                    int playerFrame = getPlayerFrame();
                    // The frame's anchor x sits on the box centre, 6 pixels in, and its bottom
                    // sits on the feet, 48 pixels down.
                    int drawX = playerPixelX - cameraX + 6 - spriteFrames[playerFrame][5];
                    int drawY = playerPixelY - cameraY - spriteFrames[playerFrame][4] + 48 + 1;
                    // The death arc by respawnTimer: at 31 the sprite is 12 pixels up, at 27 it is
                    // 60 up, and it then drops 12 pixels per frame to 264 down at 0, where it is
                    // no longer drawn.
                    if (respawnTimer >= 0) {
                        // dying: jump up, then fall off the screen
                        if (respawnTimer > 26) {
                            drawY -= (32 - respawnTimer) * 24 / 2;
                        } else {
                            drawY += (27 - respawnTimer) * 24 / 2 - 60;
                        }
                    }
                    if (respawnTimer != 0) {
                        graphics.setClip(drawX, drawY, spriteFrames[playerFrame][3], spriteFrames[playerFrame][4]);
                        graphics.drawImage(spriteImages[spriteFrames[playerFrame][0]],
                                drawX - spriteFrames[playerFrame][1], drawY - spriteFrames[playerFrame][2],
                                Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (invulnerableTimer > 0) {
                        // A ring around the sprite flickers between two blues every 4 frames while
                        // the player is invulnerable.
                        if (frameCounter % 8 < 4) {
                            graphics.setColor(100, 100, 200);
                        } else {
                            graphics.setColor(130, 130, 230);
                        }
                        graphics.drawArc(drawX - 1 - (spriteFrames[playerFrame][4] - spriteFrames[playerFrame][3]) / 2,
                                drawY - 1, spriteFrames[playerFrame][4] + 2, spriteFrames[playerFrame][4] + 2, 0, 360);
                    }
                }
                if (inMenu && state == 1) {
                    drawMenu(graphics, menuOrder, menuCursor);
                }
                drawHudElement(127, 1, 2, graphics, true);
                int healthHeight;
                // The full bar is drawn only inside a clip that grows from the bottom. A 40-pixel
                // bar with health 2 shows its lower 26 pixels.
                if ((healthHeight = health * hudRects[3][4] / 3) > 0) {
                    graphics.clipRect(127, 1 + hudRects[3][4] - healthHeight, hudRects[3][3], healthHeight);
                    drawHudElement(127, 1, 3, graphics, false);
                }
                drawHudElement(3, 1, 0, graphics, true);
                // Shows the coins still needed, never below 0, in two digits.
                drawNumber(25, 4, Math.max(totalCoins - collectedCoins, 0), 2, graphics);
                drawHudElement(75, 3, 1, graphics, true);
                drawNumber(95, 4, lives, 1, graphics);
                if (state == 2) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The end box shows strings[11] after a win and strings[5] after a loss.
                    drawBox(graphics, 14, screenHeight / 2 - font.getHeight(), screenWidth - 28, 2 * font.getHeight());
                    if (levelCompleted) {
                        int stringWidth = font.stringWidth(strings[11]);
                        drawText(strings[11], (screenWidth - stringWidth) / 2, screenHeight / 2 - font.getHeight() / 2,
                                graphics);
                    } else {
                        int stringWidth = font.stringWidth(strings[5]);
                        drawText(strings[5], (screenWidth - stringWidth) / 2, screenHeight / 2 - font.getHeight() / 2,
                                graphics);
                    }
                }
                drawHudElement(screenWidth - hudRects[6][3], screenHeight - hudRects[6][4], 6, graphics, true);
                break;
            }
            case 100: {
                // message screen
                graphics.setColor(0, 64, 0);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight + 1);
                graphics.setFont(font);
                // 13 pixels are kept for the slot row at the top and 16 at the bottom. A 320-high
                // canvas with a 16-pixel font shows (320 - 29) / 16 = 18 lines.
                int visibleLines = (canvasHeight - 13 - 16) / fontHeight;
                int top = 13;
                if (messageSlot >= 0) {
                    graphics.setColor(0, 128, 0);
                    // One 12-pixel square per filled slot, 12 pixels apart. The current slot's
                    // square is filled.
                    for (int i = 0; i < messageIds.length; i++) {
                        if (messageIds[i] >= 0) {
                            if (i != messageSlot) {
                                graphics.drawRect(i * 24 / 2, 0, 12, 12);
                            } else {
                                graphics.fillRect(i * 24 / 2, 0, 12, 12);
                            }
                        }
                    }
                }
                // A short message is centred vertically. For a long one messageScroll is clamped so
                // the last page is full.
                if (visibleLines >= messageLines.length) {
                    messageScroll = 0;
                    top = 13 + (visibleLines - messageLines.length) * fontHeight / 2;
                } else if (messageScroll + visibleLines >= messageLines.length) {
                    messageScroll = messageLines.length - visibleLines;
                }
                if (messageScroll > 0) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(64, 64, 64);
                }
                // The top-right arrows are bright when more text lies above or below, and grey
                // otherwise.
                graphics.drawLine(canvasWidth - 5 - 1, 0, canvasWidth - 1, 5);
                graphics.drawLine(canvasWidth - 5 - 1, 0, canvasWidth - 10 - 1, 5);
                graphics.drawLine(canvasWidth - 10 - 1, 5, canvasWidth - 1, 5);
                if (messageScroll + visibleLines < messageLines.length) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(64, 64, 64);
                }
                graphics.drawLine(canvasWidth - 5 - 1, 11, canvasWidth - 1, 6);
                graphics.drawLine(canvasWidth - 10 - 1, 6, canvasWidth - 5 - 1, 11);
                graphics.drawLine(canvasWidth - 10 - 1, 6, canvasWidth - 1, 6);
                for (int line = 0; line < visibleLines; line++) {
                    int labelIndex;
                    if ((labelIndex = messageScroll + line) < messageLines.length) {
                        // lineKinds: -1 plain line, 0 or 1 speaker line, 2 blank line kept for
                        // the portrait. Only plain lines get their text drawn.
                        if (lineKinds[labelIndex] >= 0) {
                            graphics.setColor(0, 128, 0);
                            graphics.fillRect(0, top + line * fontHeight, canvasWidth, fontHeight);
                            if (lineKinds[labelIndex] < 2 && spriteImages[21] != null) {
                                // speaker portrait
                                graphics.setClip(1, 13, spriteImages[21].getWidth() / 2, canvasHeight - 13 - 16);
                                // Image 21 holds two portraits side by side: state 0 shows the
                                // left half and 1 the right. The portrait ends at the bottom of
                                // the speaker line.
                                graphics.drawImage(spriteImages[21],
                                        1 - spriteImages[21].getWidth() / 2 * lineKinds[labelIndex],
                                        top + line * fontHeight + fontHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                            }
                        }
                        graphics.setColor(255, 255, 255);
                        if (lineKinds[labelIndex] < 0) {
                            graphics.drawString(messageLines[labelIndex], canvasWidth / 2, top + line * fontHeight,
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                break;
            }
            default:
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, getWidth(), getHeight() + 1);
                graphics.fillRect(0, 0, getWidth(), getHeight() + 1);
                break;
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(0, 0, 0);
    }

    // Places the player in the view depending on the movement direction
    private void updateViewport() {
        // On a 240-wide screen the margin is 53, so moving right puts the player 53 pixels from
        // the left and moving left puts it at 175. On a 320-high screen the quarter is 68: holding
        // up puts the player at 204, holding down at 68.
        int margin = (screenWidth - 12) * 30 / 128;
        if (velocityX > 0) {
            panX = margin;
        }
        if (velocityX < 0) {
            panX = screenWidth - margin - 12;
        }
        int quarter = (screenHeight - 48) / 4;
        if (moveUp) {
            panY = 3 * quarter;
            return;
        }
        if (moveDown) {
            panY = 1 * quarter;
        }
    }

    /**
     * Returns 0 to i-1. The remainder takes nextInt's sign, and abs folds negative values over.
     */
    static int randomInt(int i) {
        return Math.abs(random.nextInt() % i);
    }

    /**
     * Runs when the death countdown reaches 0. With no lives left the level ends as lost.
     * Otherwise health, 100 invulnerable frames and the start position are restored, with both
     * speeds cleared.
     */
    public final void onDeath() {
        lives--;
        dying = false;
        if (lives < 0) {
            levelCompleted = false;
            state = 2;
            return;
        }
        health = 3;
        invulnerableTimer = 100;
        playerPixelX = startPixelX;
        playerPixelY = startPixelY;
        velocityX = 0;
        velocityY = 0;
        playerX = playerPixelX * 85;
        playerY = playerPixelY * 85;
    }

    /**
     * Gives three lives. The first frame's onDeath takes one of them.
     */
    public static void resetLives() {
        lives = 3;
    }

    // Splits a message into lines; "|" forces a break, speaker lines get room for a portrait
    private void wrapText(String text, int maxWidth) {
        int portraitLines = 1;
        // Lines a portrait needs: 1 plus its height plus 2, divided by the font height. A 40-pixel
        // portrait with a 16-pixel font needs 3, so 2 blank lines go before each speaker line.
        if (spriteImages[21] != null && (portraitLines = 1 + (spriteImages[21].getHeight() + 2) / fontHeight) < 1) {
            portraitLines = 1;
        }
        messageLines = null;
        lineKinds = null;
        // The trailing space gives the last word a delimiter to end on.
        String source = text + " ";
        StringBuffer buffer = new StringBuffer("");
        int lineCount = 0;
        // Pass 0 only counts lines so that pass 1 can size messageLines and lineKinds exactly.
        // Both passes run the same breaking steps.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                messageLines = new String[lineCount];
                lineKinds = new int[lineCount];
            }
            buffer.setLength(0);
            int position = 0;
            int lineWidth = 0;
            int line = 0;
            while (true) {
                int next = source.indexOf(" ", position + 1);
                int breakIndex = source.indexOf("|", position + 1);
                int forcedBreak = 0;
                if (breakIndex >= 0 && breakIndex < next) {
                    next = breakIndex;
                    forcedBreak = 1;
                }
                if (next < 0) {
                    break;
                }
                // Each word is measured with the font from the current position to the next
                // delimiter. A word that does not fit, or a forced break, ends the current line.
                int wordWidth = font.substringWidth(source, position, next - position);
                if (lineWidth + wordWidth <= maxWidth && forcedBreak == 0) {
                    buffer.append(source.substring(position, next));
                    lineWidth += wordWidth;
                    position = next;
                    continue;
                }
                int firstSpeaker = 0;
                int secondSpeaker = 0;
                // A finished line holding either speaker tag becomes a speaker line of kind 1 for
                // the first tag or 0 for the second. When both appear, the first tag wins.
                if (buffer.toString().indexOf("Roman:") >= 0) {
                    firstSpeaker = 1;
                }
                if (buffer.toString().indexOf("Orzech:") >= 0) {
                    secondSpeaker = 1;
                }
                if (pass == 1) {
                    lineKinds[line] = -1;
                }
                // Reserves blank lines ahead of the speaker line so the portrait drawn at its
                // bottom has room.
                if (firstSpeaker != 0 || secondSpeaker != 0) {
                    for (int i = 0; i < portraitLines - 1; i++) {
                        line++;
                    }
                }
                if (pass == 1) {
                    if ((firstSpeaker != 0 || secondSpeaker != 0) && portraitLines - 1 > 0) {
                        for (int i = 0; i < portraitLines - 1; i++) {
                            lineKinds[line - portraitLines + 1 + i] = 2;
                            messageLines[line - portraitLines + 1 + i] = "";
                        }
                    }
                    if (secondSpeaker != 0) {
                        lineKinds[line] = 0;
                    }
                    if (firstSpeaker != 0) {
                        lineKinds[line] = 1;
                    }
                    messageLines[line] = buffer.toString();
                }
                line++;
                buffer.setLength(0);
                buffer.append(source.substring(position + 1, next));
                lineWidth = font.stringWidth(buffer.toString());
                position = next;
                if (forcedBreak != 0) {
                    position++;
                }
            }
            // What is left in the buffer becomes the final plain line.
            if (pass == 1) {
                messageLines[line] = buffer.toString();
                lineKinds[line] = -1;
            }
            line++;
            lineCount = line;
        }
    }

    // direction 0 = horizontal gradient, 1 = vertical gradient
    public static Image createGradient(int width, int height, int startColor, int endColor, int direction) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(startColor);
        int startRed = graphics.getRedComponent();
        int startGreen = graphics.getGreenComponent();
        int startBlue = graphics.getBlueComponent();
        graphics.setColor(endColor);
        int endRed = graphics.getRedComponent();
        int endGreen = graphics.getGreenComponent();
        int endBlue = graphics.getBlueComponent();
        switch (direction) {
            case 0: {
                int stepRed = (endRed - startRed) * 100 / width;
                int stepGreen = (endGreen - startGreen) * 100 / width;
                int stepBlue = (endBlue - startBlue) * 100 / width;
                for (int i = 0; i < width; i++) {
                    graphics.setColor(startRed + stepRed * i / 100, startGreen + stepGreen * i / 100,
                            startBlue + stepBlue * i / 100);
                    graphics.drawLine(i, 0, i, height);
                }
                break;
            }
            case 1: {
                int stepRed = (endRed - startRed) * 100 / height;
                int stepGreen = (endGreen - startGreen) * 100 / height;
                int stepBlue = (endBlue - startBlue) * 100 / height;
                for (int i = 0; i < height; i++) {
                    graphics.setColor(startRed + stepRed * i / 100, startGreen + stepGreen * i / 100,
                            startBlue + stepBlue * i / 100);
                    graphics.drawLine(0, i, width, i);
                }
                break;
            }
            default:
                break;
        }
        return image;
    }

    /**
     * Cuts the hudRects[element] piece out of its sprite sheet and draws it at (x, y). With
     * setClip false the caller's clip stays, which the health bar uses to show only its lower
     * part.
     */
    private void drawHudElement(int x, int y, int element, Graphics graphics, boolean setClip) {
        if (setClip) {
            graphics.setClip(x, y, hudRects[element][3], hudRects[element][4]);
        }
        graphics.drawImage(spriteImages[hudRects[element][0]], x - hudRects[element][1], y - hudRects[element][2],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws red text with its top-left at (x, y) after resetting the clip to the whole canvas.
     */
    private void drawText(String text, int x, int y, Graphics graphics) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Skips collected items and items outside the view, allowing spriteOffsetX and spriteOffsetY
     * of margin to the left and above. itemSprites rows are {image, source x, source y, width,
     * height, x shift}.
     */
    private void drawItem(int itemIndex, Graphics graphics) {
        if (levelItems[itemIndex][0] < 0) {
            return;
        }
        int x;
        if ((x = levelItems[itemIndex][1] - cameraX) + spriteOffsetX >= 0 && x <= screenWidth) {
            int y;
            if ((y = levelItems[itemIndex][2] - cameraY) + spriteOffsetY >= 0 && y <= screenHeight) {
                int type = levelItems[itemIndex][0];
                graphics.setClip(x + itemSprites[type][5], y, itemSprites[type][3], itemSprites[type][4]);
                graphics.drawImage(spriteImages[itemSprites[type][0]], x + itemSprites[type][5] - itemSprites[type][1],
                        y - itemSprites[type][2], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Dark red panel with a lighter border inset 3 pixels. The clip stays set to the box
     * afterwards.
     */
    private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(64, 0, 0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(128, 0, 0);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Clips to the 24-pixel cell inside the panel, fills it, then draws the sprite part through a
     * second clip. A palette index of 0 fills only when withBackground is set; then the background
     * image or palette colour is used.
     */
    private void drawTileCell(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int sprite,
            Graphics graphics, boolean withBackground, int backgroundOffset) {
        graphics.setClip(x, y, 24, 24);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        if (spriteTable[sprite][0] >= 0 && (withBackground || spriteTable[sprite][0] > 0)) {
            if (withBackground && useBackgroundImage) {
                graphics.drawImage(backgroundTile, x, y - backgroundOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(palette[spriteTable[sprite][0]]);
                graphics.fillRect(x, y, 24, 24);
            }
        }
        if (spriteTable[sprite][2] >= 0) {
            graphics.clipRect(x + spriteTable[sprite][5], y + spriteTable[sprite][6], spriteTable[sprite][7],
                    spriteTable[sprite][8]);
            graphics.drawImage(spriteImages[spriteTable[sprite][2]], x - spriteTable[sprite][3] + spriteTable[sprite][5],
                    y - spriteTable[sprite][4] + spriteTable[sprite][6], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Vibrates and plays the first sound whose flag was raised this frame
    private void playEffects() {
        if (midlet.vibration != 0 && vibrate) {
            try {
                display.vibrate(500);
            } catch (Exception exception) {
            }
            vibrate = false;
        }
        // Flags stay set while effects are off. The sound toggle clears them.
        if (midlet.soundMode == 0) {
            return;
        }
        if (midlet.sfxOn != 1) {
            return;
        }
        int index = 0;
        while (index < soundIds.length) {
            // Bit N of eventFlags requests sound id N, so 0x200 requests id 9.
            if ((eventFlags & 1 << soundIds[index]) == 0) {
                index++;
                continue;
            }
            try {
                playSound(soundIds[index]);
            } catch (Exception exception) {
            }
            break;
        }
        eventFlags = 0;
    }

    public final void showNotify() {
        restartMusicPending = true;
    }

    // Tests whether the player's outline touches a climbable tile
    private static boolean isClimbable(int x, int y, boolean skipPlatformTops) {
        // Mask kind 1 counts anywhere in the outline, whatever its bits. Kind 3 counts only at the
        // three top-edge points, only on a set bit and only when skipPlatformTops is false. Cells in
        // empty screens never count.
        for (int index = 0; index < outlinePoints.length; index++) {
            int pointX = x / 85 + outlinePoints[index][0];
            int pointY = y / 85 + outlinePoints[index][1];
            int cell;
            byte tile;
            if ((cell = pixelToCell(pointX, pointY)) < 10000 && (tile = tileTypes[cell]) >= 0) {
                int mask = spriteTable[tile][1];
                if (tileMasks[mask][8] == 3 && !skipPlatformTops && index < 3) {
                    // Each mask bit covers 3×3 pixels of the cell. For example, x 70 gives 70 % 24
                    // = 22, and 22 * 8 / 24 = 7, the rightmost bit.
                    int bitX = pointX % 24 * 8 / 24;
                    int bitY = pointY % 24 * 8 / 24;
                    if ((tileMasks[mask][bitY] & 1 << 7 - bitX) != 0) {
                        return true;
                    }
                }
                if (tileMasks[mask][8] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    // Tests a single pixel against the 8x8 collision mask of its tile
    public static boolean isSolidAt(int x, int y) {
        int cell;
        byte tile;
        if ((cell = pixelToCell(x, y)) < 10000 && (tile = tileTypes[cell]) >= 0) {
            int mask = spriteTable[tile][1];
            // Pixels in screens without their own data, or on negative tiles, are never solid.
            int bitX = x % 24 * 8 / 24;
            int bitY = y % 24 * 8 / 24;
            if ((tileMasks[mask][bitY] & 1 << 7 - bitX) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every outline point of the box at fixed-point (x, y) for heading direction. Masks of
     * kind 3 count only when includePlatformTops is set. A deadly hit starts the death and returns
     * false at once, so the dying player is not blocked.
     */
    private boolean checkCollision(int x, int y, int direction, boolean includePlatformTops) {
        // inOneWayTile is reset here and set when the outline crosses a passable directional tile,
        // so it reflects only the latest call.
        inOneWayTile = false;
        for (int index = 0; index < outlinePoints.length; index++) {
            int pointX = x / 85 + outlinePoints[index][0];
            int pointY;
            int cell;
            byte tile;
            // Points below maxPixelY count as free.
            if ((pointY = y / 85 + outlinePoints[index][1]) <= maxPixelY && (cell = pixelToCell(pointX, pointY)) < 10000
                    && (tile = tileTypes[cell]) >= 0) {
                int mask = spriteTable[tile][1];
                int bitX = pointX % 24 * 8 / 24;
                int bitY = pointY % 24 * 8 / 24;
                if ((tileMasks[mask][bitY] & 1 << 7 - bitX) != 0 && (includePlatformTops || tileMasks[mask][8] != 3)) {
                    // Deadly only in the upper half of the cell. Tile 47 counts only for bitX 4
                    // and above, and tile 49 only for bitX 4 and below.
                    if (tileMasks[mask][8] == 2 && bitY < 4 && (tile != 47 || bitX >= 4) && (tile != 49 || bitX <= 4)) {
                        // deadly tile
                        if (!dying) {
                            if (lives > 0) {
                                eventFlags |= 0x1000;
                            } else {
                                eventFlags |= 0x4000;
                            }
                            vibrate = true;
                            dying = true;
                            respawnTimer = 32;
                        }
                        return false;
                    }
                    // A set bit blocks unless column 9 equals the heading. While moving
                    // horizontally with vertical speed, tiles with a positive column 9 also let
                    // the player through. A passable hit sets inOneWayTile, and the scan goes on.
                    if (direction <= 0 || tileMasks[mask][9] != direction
                            && (direction != 2 && direction != 4 || tileMasks[mask][9] <= 0 || velocityY == 0)) {
                        return true;
                    }
                    inOneWayTile = true;
                }
            }
        }
        return false;
    }

    // Handles the first interactive object that overlaps the player
    public final int checkInteractions() {
        // textIndex, doorIndex and ridingIndex hold only this frame's contact.
        textIndex = -1;
        doorIndex = -1;
        ridingIndex = -1;
        int count = interactiveCount;
        byte objectIndex;
        int objX;
        int dy;
        // Scans the interactive list from its end and stops at the first overlap. Centres must be
        // closer than half the summed widths, and the object's bottom must lie below the player's
        // top by at most 48 plus the object's height. A 24-wide object overlaps while the centres
        // are under 18 pixels apart.
        do {
            if (--count < 0) {
                return -1;
            }
            objectIndex = interactiveIndices[count];
            objX = objects[objectIndex].posX;
        } while (Math.abs(playerPixelX + 6 - objX) >= (12 + Enemy.stats[objects[objectIndex].kind][0]) >> 1
                || (dy = objects[objectIndex].posY - playerPixelY) <= 0
                || dy > 48 + Enemy.stats[objects[objectIndex].kind][1]);
        switch (objects[objectIndex].kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
                // These kinds cost health unless dead. Kind 8 also gets aggro set and its delay
                // set to -100.
                if (!objects[objectIndex].dead) {
                    loseLife();
                    if (objects[objectIndex].kind == 8) {
                        objects[objectIndex].aggro = true;
                        objects[objectIndex].delay = -100;
                    }
                }
                break;
            // Kind 7 hurts only while its delay is 0 or less.
            case 7:
                if (objects[objectIndex].delay <= 0 && !objects[objectIndex].dead) {
                    loseLife();
                }
                break;
            case 9:
            case 10:
                // moving platforms carry the player
                if (velocityY >= 0 && playerPixelY + 48 < objects[objectIndex].posY - 6) {
                    ridingIndex = objectIndex;
                    playerPixelY = objects[objectIndex].posY - 48 - 24 + 12;
                    playerY = playerPixelY * 85;
                    playerX += 85 * (objects[objectIndex].posX - objects[objectIndex].prevX);
                    playerPixelX = playerX / 85;
                    velocityY = 0;
                    jumping = false;
                }
                break;
            // Doors are activated, and doorIndex lets the star key teleport.
            case 11:
            case 12:
                objects[objectIndex].activate();
                doorIndex = objectIndex;
                break;
            // A sign offers strings index minX + 23 while touched. Star opens it.
            case 13:
                textIndex = objects[objectIndex].minX + 23;
                break;
            case 14:
                // Landing faster than 512 units (about 6 pixels per frame) requests a bounce for
                // the next updatePlayer and raises sound id 6.
                if (velocityY > 512) {
                    bounceRequested = true;
                    objects[objectIndex].activate();
                    eventFlags |= 0x40;
                }
                break;
            // A message object opens itself on the next frame through action 3. It is stored in
            // the first slot already holding it or the first empty slot, and marked dead so it
            // triggers only once.
            case 15:
                if (!objects[objectIndex].dead) {
                    textIndex = objects[objectIndex].minX + 12;
                    pendingAction = 3;
                    for (int i = 0; i < messageIds.length; i++) {
                        if (messageIds[i] == objects[objectIndex].minX + 12) {
                            messageSlot = i;
                            break;
                        }
                        if (messageIds[i] == -1) {
                            messageSlot = i;
                            messageIds[i] = objects[objectIndex].minX + 12;
                            break;
                        }
                    }
                    objects[objectIndex].dead = true;
                }
                break;
            case 16:
            case 17:
            case 18:
                objects[objectIndex].activate();
                break;
            default:
                break;
        }
        return objectIndex;
    }

    // Collects one level item near the player; returns its cell or -1
    public final int collectNearby() {
        // Three columns by four rows of cells, starting one cell left of and above the player's
        // cell, cover every item square that can touch the 12×48 box.
        int startX = playerPixelX / 24 - 1;
        int startY = playerPixelY / 24 - 1;
        int cols = 3;
        int rows = 4;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (startX + 3 >= blockCols) {
            cols = blockCols - startX;
        }
        if (startY + 4 >= blockRows) {
            rows = blockRows - startY;
        }
        int col = cols;
        while (--col >= 0) {
            int row = rows;
            while (--row >= 0) {
                int cell;
                int itemIndex;
                if ((cell = blockIndex(startX + col, startY + row)) < 10000
                        && (itemIndex = tileObjectMap[cell] + 125) >= 0 && touchItem(itemIndex)) {
                    // Clearing the cell keeps the next call from finding the same item.
                    tileObjectMap[cell] = -126;
                    return cell;
                }
            }
        }
        return -1;
    }

    /**
     * Stops and deallocates every player, including the music. controlPlayer can prefetch them
     * again.
     */
    public final void stopAllSounds() {
        if (players == null) {
            return;
        }
        if (midlet.soundMode == 0) {
            return;
        }
        int i = 15;
        while (--i >= 0) {
            if (players[i] == null) {
                continue;
            }
            if (players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (Exception exception) {
                }
            }
            if (players[i].getState() == Player.PREFETCHED) {
                try {
                    players[i].deallocate();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Only stops running players, leaving them prefetched for a later start.
     */
    private void pauseSounds() {
        if (players == null) {
            return;
        }
        if (midlet.soundMode == 0) {
            return;
        }
        int i = 15;
        while (--i >= 0) {
            if (players[i] == null || players[i].getState() != Player.STARTED) {
                continue;
            }
            try {
                players[i].stop();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Takes the highest free slot, and with all 25 in use the shot is dropped. Pixels become fixed
     * point, and withSound raises sound id 2.
     */
    public static void spawnProjectile(int x, int y, int type, boolean withSound) {
        for (int i = projectiles.length - 1; i >= 0; i--) {
            if (projectiles[i][4] < 0) {
                if (withSound) {
                    eventFlags |= 4;
                }
                projectiles[i][0] = x * 85;
                projectiles[i][1] = y * 85;
                projectiles[i][2] = projectileTypes[type][0];
                projectiles[i][3] = projectileTypes[type][1];
                projectiles[i][4] = type;
                projectiles[i][5] = projectileTypes[type][3];
                return;
            }
        }
    }

    // Sorts the objects into lists by the flags of their kind
    private static void initObjectLists() {
        int length = objects.length;
        shootableIndices = null;
        updatableIndices = null;
        interactiveIndices = null;
        shootableCount = 0;
        updatableCount = 0;
        interactiveCount = 0;
        shootableIndices = new byte[length];
        updatableIndices = new byte[length];
        interactiveIndices = new byte[length];
        for (int i = 0; i < length; i++) {
            int kind = objects[i].kind;
            // stats column 4 is a bit set: 1 shootable, 2 updatable, 4 interactive. An object can
            // be in several lists at once.
            if ((Enemy.stats[kind][4] & 1) != 0) {
                shootableIndices[shootableCount++] = (byte) i;
            }
            if ((Enemy.stats[kind][4] & 2) != 0) {
                updatableIndices[updatableCount++] = (byte) i;
            }
            if ((Enemy.stats[kind][4] & 4) != 0) {
                interactiveIndices[interactiveCount++] = (byte) i;
            }
        }
    }

    /**
     * Creates a MIDI player from name + ".mid" and realizes it. On failure the slot keeps whatever
     * it held, which is null for a fresh slot.
     */
    private void loadPlayer(String name, int index) {
        try {
            players[index] = Manager.createPlayer(getClass().getResourceAsStream(name + ".mid"), "audio/midi");
            players[index].realize();
        } catch (Exception exception) {
        }
    }

    /**
     * Opens the pause menu. Clearing keyHeld stops a held move from repeating as a menu action.
     */
    private void pauseGame() {
        keyHeld = false;
        inMenu = true;
    }

    /**
     * Cursor 1 queues the sound toggle and closes the menu. Cursors 2-4 end the loop with the
     * cursor kept for the exit path. Anything else resumes play.
     */
    private void selectMenuItem() {
        switch (menuCursor) {
            case 1:
                pendingAction = 2;
                break;
            case 2:
            case 3:
            case 4:
                running = false;
                return;
            default:
                break;
        }
        inMenu = false;
    }

    /**
     * Coins (types 1 and 3) count toward the total, raise sound id 3 and start a popup of 1 in the
     * first free puff slot. Reaching totalCoins with a weapon wins the level with sound id 4.
     */
    private void collectItem(int type, int x, int y) {
        int collected = 0;
        switch (type) {
            case 1:
                collected = 1;
                eventFlags |= 8;
                break;
            case 3:
                collected = 1;
                eventFlags |= 8;
                break;
            default:
                break;
        }
        if (collected > 0) {
            collectedCoins++;
            int puffIndex = puffs.length;
            while (--puffIndex >= 0) {
                if (puffs[puffIndex][3] > 0) {
                    continue;
                }
                puffs[puffIndex][0] = x;
                puffs[puffIndex][1] = y;
                puffs[puffIndex][2] = 1;
                puffs[puffIndex][3] = 9;
                break;
            }
            if (collectedCoins >= totalCoins && weapon > 0) {
                levelCompleted = true;
                state = 2;
                eventFlags |= 0x10;
                pauseGame();
                keyHeld = false;
            }
        }
    }

    // Scrolls the cyclic back buffer, redrawing only the strips that came into view
    public final void drawBackground() {
        if (!needFullRedraw) {
            // Horizontal scrolling is applied first. The vertical pass then works with the updated
            // prevCameraX.
            int dx = cameraX - prevCameraX;
            boolean wrapping = true;
            int remainder = 0;
            if (dx != 0) {
                do {
                    if (!wrapping) {
                        break;
                    }
                    if (dx > 0) {
                        // A move that crosses the buffer's right edge is split. With screenWidth
                        // 240, offset 230 and dx 24, 10 columns go to buffer x 230-239, the offset
                        // wraps to 0, and the remaining 14 columns go to 0-13.
                        if (scrollOffsetX + dx > screenWidth) {
                            remainder = dx - (screenWidth - scrollOffsetX);
                            dx = screenWidth - scrollOffsetX;
                        } else {
                            wrapping = false;
                        }
                        // Each strip needs two panels because the vertical wrap splits the buffer
                        // column at scrollOffsetY. World rows below the wrap point fill buffer
                        // rows 0 to the offset, and the view's upper rows fill the rest.
                        drawPanel(backGraphics, prevCameraX + screenWidth, prevCameraY + screenHeight - scrollOffsetY,
                                scrollOffsetX, 0, dx, scrollOffsetY);
                        drawPanel(backGraphics, prevCameraX + screenWidth, prevCameraY, scrollOffsetX, scrollOffsetY, dx,
                                screenHeight - scrollOffsetY);
                        scrollOffsetX += dx;
                        if (scrollOffsetX == screenWidth) {
                            scrollOffsetX = 0;
                        }
                    } else {
                        // Moving left, the offset is stepped back first and the strip drawn at it.
                        // From offset 10 with dx -24, 10 columns fill 0-9, the offset wraps to
                        // 240, and the remaining 14 columns fill 226-239.
                        if (scrollOffsetX + dx < 0) {
                            remainder = dx + scrollOffsetX;
                            if ((dx = -scrollOffsetX) == 0) {
                                scrollOffsetX += screenWidth;
                                dx = remainder;
                                wrapping = false;
                            }
                        } else {
                            wrapping = false;
                        }
                        scrollOffsetX += dx;
                        if (dx < 0) {
                            drawPanel(backGraphics, prevCameraX + dx, prevCameraY + screenHeight - scrollOffsetY,
                                    scrollOffsetX, 0, -dx, scrollOffsetY);
                            drawPanel(backGraphics, prevCameraX + dx, prevCameraY, scrollOffsetX, scrollOffsetY, -dx,
                                    screenHeight - scrollOffsetY);
                        }
                    }
                    // prevCameraX always matches what the buffer shows after each piece is drawn.
                    prevCameraX += dx;
                    if (wrapping) {
                        dx = remainder;
                    }
                } while (dx != 0);
            }
            int dy;
            // Vertical scrolling uses the same splitting, drawing rows across the buffer's
            // horizontal wrap as two panels.
            if ((dy = cameraY - prevCameraY) != 0) {
                boolean wrappingY = true;
                do {
                    if (!wrappingY) {
                        return;
                    }
                    if (dy > 0) {
                        if (scrollOffsetY + dy > screenHeight) {
                            remainder = dy - (screenHeight - scrollOffsetY);
                            dy = screenHeight - scrollOffsetY;
                        } else {
                            wrappingY = false;
                        }
                        drawPanel(backGraphics, prevCameraX + screenWidth - scrollOffsetX, prevCameraY + screenHeight, 0,
                                scrollOffsetY, scrollOffsetX, dy);
                        drawPanel(backGraphics, prevCameraX, prevCameraY + screenHeight, scrollOffsetX, scrollOffsetY,
                                screenWidth - scrollOffsetX, dy);
                        scrollOffsetY += dy;
                        if (scrollOffsetY == screenHeight) {
                            scrollOffsetY = 0;
                        }
                    } else {
                        if (scrollOffsetY + dy < 0) {
                            remainder = dy + scrollOffsetY;
                            if ((dy = -scrollOffsetY) == 0) {
                                scrollOffsetY += screenHeight;
                                dy = remainder;
                                wrappingY = false;
                            }
                        } else {
                            wrappingY = false;
                        }
                        scrollOffsetY += dy;
                        if (dy < 0) {
                            drawPanel(backGraphics, prevCameraX + screenWidth - scrollOffsetX, prevCameraY + dy, 0,
                                    scrollOffsetY, scrollOffsetX, -dy);
                            drawPanel(backGraphics, prevCameraX, prevCameraY + dy, scrollOffsetX, scrollOffsetY,
                                    screenWidth - scrollOffsetX, -dy);
                        }
                    }
                    prevCameraY += dy;
                    if (wrappingY) {
                        dy = remainder;
                    }
                } while (dy != 0);
                return;
            }
        } else {
            // A full redraw paints the whole view at buffer offset 0 and resets both scroll
            // offsets.
            if (hasSavedPos) {
                prevCameraX = cameraX;
                prevCameraY = cameraY;
            } else {
                cameraX = prevCameraX;
                cameraY = prevCameraY;
            }
            hasSavedPos = true;
            drawPanel(backGraphics, prevCameraX, prevCameraY, 0, 0, screenWidth, screenHeight);
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            needFullRedraw = false;
        }
    }

    /**
     * Aims the camera so the player sits at panX, panY on screen. After the first full redraw the
     * camera moves at most 24 pixels per axis per frame, so a respawn 200 pixels away is reached
     * in 9 frames. Finally the view is kept inside the world.
     */
    final void updateCamera() {
        updateViewport();
        cameraX = playerPixelX - panX;
        cameraY = playerPixelY - panY;
        if (!needFullRedraw) {
            // move at most one tile per frame
            if (cameraY > prevCameraY) {
                cameraY = prevCameraY + Math.min(24, cameraY - prevCameraY);
            }
            if (cameraY < prevCameraY) {
                cameraY = prevCameraY + Math.max(-24, cameraY - prevCameraY);
            }
            if (cameraX > prevCameraX) {
                cameraX = prevCameraX + Math.min(24, cameraX - prevCameraX);
            }
            if (cameraX < prevCameraX) {
                cameraX = prevCameraX + Math.max(-24, cameraX - prevCameraX);
            }
        }
        cameraX = Math.max(0, cameraX);
        cameraY = Math.max(0, cameraY);
        cameraX = Math.min(cameraX, worldWidth - screenWidth);
        cameraY = Math.min(cameraY, worldHeight - screenHeight);
    }
}
