/*
 * Runs a device's intro and main-menu screen: a logo, a sound prompt, two image-reveal animations,
 * paged story text, an animated build-up of a menu box, then the menu itself. The constructor
 * loads text and table resources into static fields of GameScreen and Enemy, prepares a looping
 * MIDI player, splits a fixed text into screen-width lines, seeds 40 moving stars and loads
 * images. It then starts a thread that ticks about every 60 ms. Each tick applies any pending key
 * through onAction, advances the current state and repaints, while keyPressed only records the
 * mapped key. When running turns false the thread stops the music and, depending on the final
 * state, quits or asks the midlet to show another screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas2 extends Canvas {

    /**
     * Stores and returns the shared static flag. State -2 sets it on every tick, so any canvas
     * built later in the same process starts directly in the menu and skips loading the intro
     * images.
     */
    static boolean setResumed(boolean value) {
        return GameCanvas2.resumed = value;
    }

    // maps a key to a keypad-style code: directions as 2/4/6/8, fire as 5, '*' as 10, '#' as 11
    private static int mapKey(int vKey, Canvas c) {
    int gameCode;
    try {
        // getGameAction throws for a key code the device does not recognise; the sentinel -99999
        // tells keyPressed to ignore the press.
        gameCode = c.getGameAction(vKey);
    } catch(Exception ex) {
        return -99999;
    }
        switch(gameCode) {
            case Canvas.UP:    gameCode = 2; break;
            case Canvas.LEFT:  gameCode = 4; break;
            case Canvas.RIGHT: gameCode = 6; break;
            case Canvas.DOWN:  gameCode = 8; break;
            case Canvas.FIRE:  gameCode = 5; break;

            // With no matching game action, a digit, '*' or '#' is mapped by its character; any
            // other key keeps the raw game action value (0 when the key has none).
            default:
                switch(vKey) {
                    case '#': gameCode = 11; break;
                    case '*': gameCode = 10; break;
                    case '1': gameCode = 1; break;
                    case '2': gameCode = 2; break;
                    case '3': gameCode = 3; break;
                    case '4': gameCode = 4; break;
                    case '5': gameCode = 5; break;
                    case '6': gameCode = 6; break;
                    case '7': gameCode = 7; break;
                    case '8': gameCode = 8; break;
                    case '9': gameCode = 9; break;
                    default : break;
                }
            break;  
        }
        return gameCode;
    }

    /**
     * Reads a row count, then a column count (Java evaluates array dimensions left to right), then
     * rows*cols bytes in row-major order; a 2x3 header is followed by 6 bytes.
     */
    private static byte[][] readByteMatrix(DataInputStream dis) throws Exception {
        byte[][] data = new byte[dis.readInt()][dis.readInt()];
        for(int i = 0; i < data.length; i++) {
            for(int j = 0; j < data[0].length; j++) {
                data[i][j] = dis.readByte();
            }
        }
        return data;
    }

    /**
     * Same layout as readByteMatrix, but each cell is a signed 16-bit short widened to int, so
     * values lie in -32768..32767 and a 2x3 matrix takes 12 bytes after the header.
     */
    private static int[][] readIntMatrix(DataInputStream dis) throws Exception {
        int[][] data = new int[dis.readInt()][dis.readInt()];
        for(int i = 0; i < data.length; i++) {
            for(int j = 0; j < data[0].length; j++) {
                data[i][j] = dis.readShort();
            }
        }
        return data;
    }   
 
    /**
     * txt.bin holds a string count followed by that many modified-UTF strings; local.bin holds
     * nine matrices with no markers between them, so the read order here must match the file order
     * exactly. Exceptions propagate to the constructor, which ignores them.
     */
    private void loadData() throws Exception {
        DataInputStream dis = null;
        InputStream is = null;

        //files loading
        is= getClass().getResourceAsStream("/txt.bin");
        dis = new DataInputStream(is);
        GameScreen.strings = new String[dis.readInt()];
        for(int i = 0; i < GameScreen.strings.length; i++) {
            GameScreen.strings[i] = dis.readUTF();
        }
        dis.close();
        is= getClass().getResourceAsStream("/local.bin");
        dis = new DataInputStream(is);
        // Each field is cleared before its read, so a failing read leaves that field null while
        // fields after it keep whatever they held before.
        GameScreen.spriteTable = null;                  
        GameScreen.spriteTable = readIntMatrix(dis);
        GameScreen.spriteFrames = null;                 
        GameScreen.spriteFrames = readIntMatrix(dis);
        GameScreen.tileMasks = null;             
        GameScreen.tileMasks = readIntMatrix(dis);
        GameScreen.itemSprites = null;
        GameScreen.itemSprites = readIntMatrix(dis);
        Enemy.layout = null;     
        Enemy.layout = readIntMatrix(dis);
        Enemy.stats = null;
        Enemy.stats = readByteMatrix(dis);
        Enemy.frames = null;          
        Enemy.frames = readByteMatrix(dis);
        GameScreen.projectileSprites = null;     
        GameScreen.projectileSprites = readIntMatrix(dis);
        GameScreen.projectileTypes = null;           
        GameScreen.projectileTypes = readIntMatrix(dis);  
        dis.close();   
    }

    /**
     * Works on the shared static player; any failure, including a null player after a failed
     * initMusic or stopMusic, is swallowed, so callers need no checks.
     */
    private static void startMusic() {
        try {
            GameCanvas2.player.start();
        } catch(Exception ex) {

        }
    }

    /**
     * Set true only by menu option 6 and reset to false in each constructor; other classes can
     * read it after this screen ends.
     */
    public static boolean quitRequested = false;
    /**
     * Survives across canvas instances because it is static; see setResumed.
     */
    private static boolean resumed = false;
    /**
     * state codes: -4 logo, -3 sound prompt, -2 arc reveal, -1 bar reveal, 0 story text, 1 box
     * build-up, 2 menu, and 3, 4, 9 as exit codes read after the loop. timer is a per-state
     * countdown; arcAngle is arc degrees in state -2 and bar width in state -1.
     */
    int screenWidth, screenHeight,  state, pageIndex, lineCount, linesPerPage, arcAngle, optionIndex, timer,  cursorX, cursorY, starX[], 
    starTops[], starSizes[], starHeights[], starColors[], menuX, menuY, menuWidth, menuHeight, fadeLevel, lastKey, optionCount, vibrationOption, soundOption,
    bounceCoords[], lineSpeeds[], starSpeeds[];
    /**
     * running ends the animation loop; keyDown is raised by keyPressed and cleared at the end of
     * onAction, so each press is handled once.
     */
    boolean running = true, boxVisible, keyDown = false;
    String words[], pages[];
    /**
     * 1 highlights the "Tak" row of the sound prompt and 0 the "Nie" row; being static it persists
     * between canvases.
     */
    private static int menuIndex = 1;
    Random random;
    Image splashImage, educatorImage, logoImage, geckoImage, menuImage;  
    public midlet midlet;
    public static Player player;
    public static Font font;
    /**
     * One row per menu option 0..6, as x, y, width, height of that option's label inside menu.png;
     * paint clips to width by height and shifts the image by x, y to show only that label.
     */
    int  optionSizes[][] = { {0,  0, 54, 11},
        {0, 11, 56, 11},
        {0, 22, 43, 11},
            {0, 85, 54, 11},
            {0, 34, 62, 11},
            {0, 44, 43, 11},
            {0, 65, 66, 11}
    };
    /**
     * Label regions in menu.png for the on/off indicators, indexed by soundOption or
     * vibrationOption.
     */
    int optionRects[][] = {{17, 56, 14, 9},
        {0, 56, 14, 9},
        {35, 56, 14, 9}
    };
    /**
     * Seven rows of 15 px give 105 px, which together with the +3/+5 offsets fits inside the 110
     * px menu box.
     */
    int rowHeight = 15;

    public GameCanvas2(midlet midlet) {
        linesPerPage = 3;
        lineCount = 1;
        menuX = 2;
        menuY = 108;
        menuWidth = 90;
        menuHeight = 110;
        boxVisible = false;
        optionCount = 7;
        timer = 100;
        cursorX = 0;
        cursorY = 0;
        fadeLevel = 0;
        pageIndex = 0;
        arcAngle = 360;
        lastKey = 0;
        // Pixels moved per tick by each of the two sweeping lines.
        lineSpeeds = new int[2];
        // The first half holds line positions and the second half each line's flag: an odd flag
        // makes line i vertical (position is x), an even flag makes it horizontal (position is y),
        // and the sign gives the direction. Negating a flag keeps its parity, so a line never
        // changes axis. The start value -1 places both lines just off-screen.
        bounceCoords = new int[] {-1, -1, 1, 2};
        random = new Random(System.currentTimeMillis());
        state = -4;
        starSpeeds = new int[40];
        starX = new int [40];
        starSizes = new int[40];
        starTops = new int[40];
        starHeights = new int[40];
        starColors = new int[40];

        //inits
        this.midlet = midlet;
        // Full-screen mode is set before getWidth and getHeight so the stored size covers the
        // whole display.
        setFullScreenMode(true);

        // Settings must be loaded before the resumed branch reads midlet.soundMode and midlet.vibration.
        midlet.loadSettings();
        quitRequested = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        lineSpeeds[0] = 2;
        lineSpeeds[1] = 2;

        //file loads
        try {
            loadData();
        } catch (Exception e) { }

        //sound load
        initMusic();
        // font is static, so this assignment is shared by all instances.
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        //scheduled text
        {
            // Splitting on single spaces yields one word per gap plus one, so the trailing space
            // leaves an empty last word.
            words = splitText("Jest rok 2017. Właśnie dobiegła końca ceremonia otwarcia pierwszego stadionu na Euro 2012, najwię"
                + "kszym polskim miastem jest Londyn, a krajem rządzi dożywotnio Wielka Rada Dwóch - IV RP stała się faktem. "
                + "Tylko grupa młodych ludzi - zaciętych opozycjonistów - którzy przypadkiem chodzili do tej samej szkoły może "
                + "zakłócić panujący ład i porządek. Rada postanawia wysłać w przeszłość tajną broń o kryptonimie R.O.M.A.N. "
                + "(Robot Ofensywny Ministerstwa Anihilacji Neoliberałów) RG-2 by poddał szkołę bolesnej, aczkolwiek niezbędnej "
                + "reeduakcji... ", ' ');

            // Counts display lines by appending words until the text, trailing space included, is
            // wider than the screen; the line count then grows, the buffer is reset and i--
            // retries the same word on the new line. lineCount starts at 1 to count the final,
            // partly filled line.
            String temp = "";
            for(int i =0 ; i < words.length; i++) {
                 temp += words[i] + " ";
                 if(font.stringWidth(temp) > screenWidth) {
                     lineCount++;
                     temp ="";
                     i--;
                 }
            }
        }
        //menu pos
        menuY = screenHeight - menuHeight -4;

        // A resumed canvas skips the intro: the box is shown fully drawn at the menu's fade level,
        // both lines sit on its far corner, and music restarts only when the stored sound mode is
        // above 0.
        if(resumed) {
                state = 2;
                fadeLevel = 54;
                cursorX = bounceCoords[0] = menuX+menuWidth;
                cursorY = bounceCoords[1] = menuY+menuHeight;
                boxVisible = true;
                if(midlet.soundMode > 0) {
                    startMusic();
                    soundOption = midlet.soundMode;
                }
                vibrationOption = midlet.vibration;

            }
        // One entry per counted line; each starts empty so the fill loop below can append to it.
        pages = new String[lineCount];
        for(int i = 0; i < pages.length; i++) {
            pages[i] = "";
        }

          {
             // Fills lines greedily with the same width test as the counting loop: for each line,
             // words from index onward are added while the growing text still fits, and index
             // advances past every word taken. Because temp only grows, once a word fails no later
             // word is taken for that line.
             int index = 0;
             for(int i = 0; i < pages.length; i++) {
                 String temp = "";
                 for(int j = index; j < words.length; j++) {
                     temp += words[j] + " ";
                     if(font.stringWidth(temp) <= screenWidth) {
                         pages[i] += words[j] + " ";
                         index++;
                     }
                 }
             }
          }

           // stars
           {
               for(int i = 0; i < starX.length; i++) {
                   // Taking the remainder before Math.abs keeps the result in 0..n-1. Math.abs of
                   // Integer.MIN_VALUE alone would stay negative. Speeds are therefore 1..7, sizes
                   // 1..120, start x -19..0, heights 1..20 and red shades 0..254.
                   starSpeeds[i] = 1+Math.abs(random.nextInt()%7);
                   starSizes[i] = 1+Math.abs(random.nextInt()%120);
                   starX[i] = -1 * Math.abs(random.nextInt()%20);
                   starTops[i] = Math.abs(random.nextInt()%screenHeight);
                   starHeights[i] = 1+Math.abs(random.nextInt()%20);
                   starColors[i] = Math.abs(random.nextInt()%255);
               }
           }
         // Image loading
           try {
               // The logo and the two reveal images are used only by intro states, so a resumed
               // canvas skips them. An exception leaves the failing image null and skips every
               // load after it.
               if(!resumed) {
                   logoImage = Image.createImage("/tylko.png");
                   geckoImage = Image.createImage("/gecko.png");
                   educatorImage = Image.createImage("/edukator.png");
               }
                 menuImage = Image.createImage("/menu.png");
                 splashImage = Image.createImage("/splash.png");
           } catch(Exception ex) {

           }

         // Animation loop; all state changes, including those from key presses, happen on this
         // thread.
         new Thread() {
                public final void run() {
                    long currentTime = System.currentTimeMillis();

                    while(running) {
                        try {
                            // Sleeps for what remains of a 60 ms frame, measured from the end of
                            // the previous sleep, and clamps to 0..60; if the last tick's work
                            // took 15 ms, it sleeps 45 ms.
                            Thread.sleep(Math.max(0, Math.min(60, 60-System.currentTimeMillis()+currentTime)));
                        } catch(Exception ex) {
                            
                        }
                        currentTime = System.currentTimeMillis();
                        // The pending key is applied before the state update, so a change it makes
                        // takes effect in the same tick.
                        if(keyDown) {
                            onAction();
                        }
                        switch(state) {
                            // Logo hold: timer falls from 100 by 2 per tick and reaches -2 after
                            // 51 ticks, so the prompt appears on tick 52, about 3.1 s, unless a
                            // key skips it.
                            case -4: {
                                if(timer < 0) {
                                    state = -3;
                                    timer = 100;
                                } else {
                                    timer -= 2;
                                }

                                break;
                            }
                            // The sound prompt only waits; onAction moves on when fire is pressed.
                            case -3:  {
                            
                                break;
                            }
                            // arcAngle shrinks by 10 per tick from 360 to 0 (36 ticks), then timer
                            // falls by 10 from 100 until it goes negative (11 ticks), then the arc
                            // grows by 10 per tick until it exceeds 360. That leads to state -1
                            // with timer 60 and bars 20 px wide.
                            case -2:  {
                                 if(timer > 0 && arcAngle > 0) {
                                     arcAngle -= 10;
                                 }

                                 if(arcAngle < 0) {
                                     arcAngle = 0;
                                 }

                                 if(arcAngle == 0) {
                                     timer -= 10;
                                 }
                                 if(timer < 0) {
                                     arcAngle += 10;
                                     if(arcAngle > 360) {
                                         timer = 60;
                                         arcAngle = 20;
                                         state = -1;
                                     }
                                 }

                                 setResumed(true);
                                break;
                            }
                            // Same shape as state -2 with a step of 1: bars shrink from 20 to 0
                            // over 20 ticks, timer falls by 2 from 60 until negative (31 ticks),
                            // and the bars grow back until they exceed 20. State 0 then starts at
                            // full brightness with the vertical line at x = 57.
                            case -1: {
                                 if(timer > 0 && arcAngle > 0) {
                                     arcAngle--;
                                 }

                                 if(arcAngle < 0) {
                                     arcAngle = 0;
                                 }

                                 if(arcAngle == 0) {
                                     timer -= 2;
                                 }
                                 if(timer < 0) {
                                     arcAngle++;
                                     if(arcAngle > 20) {
                                         timer = 60;
                                         arcAngle = 20;
                                         state = 0;
                                         fadeLevel = 255;
                                         bounceCoords[0] = 57;

                                     }
                                 }
                                break;
                            }
                            // Moves each line by its speed in the direction of its flag's sign and
                            // reverses the flag when the line reaches 0 or the screen edge along
                            // its axis.
                            case 0: {
                                for(int i = 0 ; i < lineSpeeds.length; i++) {
                                    if(bounceCoords[i+bounceCoords.length/2] > 0) {
                                        bounceCoords[i] += lineSpeeds[i];
                                    } else {
                                        bounceCoords[i] -= lineSpeeds[i];
                                    }

                                    if(bounceCoords[i+bounceCoords.length/2]%2 != 0 && (bounceCoords[i] >= screenWidth
                                            || bounceCoords[i] <= 0)) {
                                        bounceCoords[i+bounceCoords.length/2] *= -1;
                                    }

                                    if(bounceCoords[i+bounceCoords.length/2]%2 == 0 && ( bounceCoords[i] >= screenHeight
                                            || bounceCoords[i] <= 0)) {
                                        bounceCoords[i+bounceCoords.length/2] *= -1;
                                    }
                                }
                                // Once pageIndex passes the last line, the text is done and the
                                // box build-up starts.
                                if(pageIndex >= pages.length) {
                                    state = 1;
                                    fadeLevel = 255;
                                }
                                // Page cycle: brightness rises by 10 per tick up to 255, holds
                                // while timer counts down from 100, then falls by 10 per tick. At
                                // 0, timer resets and the next three lines are shown. From 0,
                                // fade-in takes 26 ticks (260 is clamped to 255).
                                if(fadeLevel < 255 && timer > 0) {
                                    fadeLevel += 10;
                                }
                                if(fadeLevel >= 255) {
                                    fadeLevel = 255;
                                    timer--;
                                }
                                if(timer <= 0) {
                                    fadeLevel -= 10;
                                }
                                if(fadeLevel <= 0) {
                                    fadeLevel = 0;
                                    timer = 100;
                                    pageIndex += linesPerPage;
                                }
                                break;
                            }
                                // Until boxVisible is set, each line moves toward the box's
                                // top-left corner (menuX for the vertical line, menuY for the
                                // horizontal one) from either side, clamped so it lands exactly
                                // there. When both cursors match that corner, the lines advance
                                // toward the bottom-right corner, again clamped, dragging the box
                                // edges with them. Reaching that corner opens the menu at full
                                // brightness.
                                case 1:  {
                                 for(int i = 0 ; i < lineSpeeds.length; i++) {
                                     if(cursorX == menuX && cursorY == menuY) {
                                         boxVisible = true;
                                     }
                                     if(boxVisible) {
                                         if(bounceCoords[i+bounceCoords.length/2]%2 != 0) {
                                             bounceCoords[i] += lineSpeeds[i];
                                             if(bounceCoords[i] > menuX+menuWidth) {
                                                 bounceCoords[i] = menuX+menuWidth;
                                             }
                                             cursorX = bounceCoords[i];
                                         } else if(bounceCoords[i+bounceCoords.length/2]%2 == 0) {
                                            bounceCoords[i] += lineSpeeds[i];
                                            if(bounceCoords[i] > menuY+menuHeight) {
                                                 bounceCoords[i] = menuY+menuHeight;
                                             }
                                            cursorY = bounceCoords[i];
                                         }
                                         
                                         if(cursorX ==  menuX+menuWidth && cursorY == menuY+menuHeight) {
                                             state = 2;
                                             fadeLevel = 255;
                                         }
                                     } else {
                                         if(bounceCoords[i+bounceCoords.length/2]%2 != 0 && bounceCoords[i] > menuX) {
                                            bounceCoords[i] -= lineSpeeds[i];
                                             if(bounceCoords[i] < menuX) {
                                                 bounceCoords[i] = menuX;
                                             }
                                             cursorX = bounceCoords[i];
                                         } else if(bounceCoords[i+bounceCoords.length/2]%2 != 0 && bounceCoords[i] <= menuX) {
                                             bounceCoords[i] += lineSpeeds[i];
                                             if(bounceCoords[i] > menuX) {
                                                 bounceCoords[i] = menuX;
                                             }
                                             cursorX = bounceCoords[i];
                                         } else if(bounceCoords[i+bounceCoords.length/2]%2 == 0 && bounceCoords[i] > menuY) {
                                             bounceCoords[i] -= lineSpeeds[i];
                                             if(bounceCoords[i] < menuY) {
                                                 bounceCoords[i] = menuY;
                                             }
                                             cursorY = bounceCoords[i];
                                         } else if(bounceCoords[i+bounceCoords.length/2]%2 == 0 && bounceCoords[i] <= menuY) {
                                             bounceCoords[i] += lineSpeeds[i];
                                             if(bounceCoords[i] > menuY) {
                                                 bounceCoords[i] = menuY;
                                             }
                                             cursorY = bounceCoords[i];
                                         }
                                     }

                                 }

                                 //star logic
                                 for(int i = 0; i < 40; i++) {
                                     if(starX[i] - starSizes[i] > screenWidth) {
                                          starSpeeds[i] =1+Math.abs(random.nextInt()%7);
                                          starSizes[i] = 1+Math.abs(random.nextInt()%120);
                                          starX[i] = -1 * Math.abs(random.nextInt()%20);
                                          starTops[i] = Math.abs(random.nextInt()%screenHeight);
                                          starHeights[i] = 1+Math.abs(random.nextInt()%20);
                                          starColors[i] = Math.abs(random.nextInt()%255);
                                     } else {
                                         starX[i] += starSpeeds[i];
                                     }
                                 }
                     
                                
                                break;
                            }
                        case 2 : {
                             // Dims the box fill by 10 per tick while above 64: from 255 it passes
                             // 65 and stops at 55 after 20 ticks, next to the value 54 used when
                             // skipping straight to the menu.
                             if(fadeLevel > 64) {
                                   fadeLevel -= 10;
                            }
                             //star logic
                                 for(int i = 0; i < 40; i++) {
                                     if(starX[i] - starSizes[i] > screenWidth) {
                                          starSpeeds[i] =1+Math.abs(random.nextInt()%7);
                                          starSizes[i] = 1+Math.abs(random.nextInt()%120);
                                          starX[i] = -1 * Math.abs(random.nextInt()%20);
                                          starTops[i] = Math.abs(random.nextInt()%screenHeight);
                                          starHeights[i] = 1+Math.abs(random.nextInt()%20);
                                          starColors[i] = Math.abs(random.nextInt()%255);
                                     } else {
                                         starX[i] += starSpeeds[i];
                                     }
                                 }
                            break;
                        }
                     }
                          // serviceRepaints blocks until paint has run, so drawing time counts
                          // toward the 60 ms frame.
                          repaint();
                          serviceRepaints();

                    }
                    // After the loop, state 3 quits the midlet, state 4 shows screen 0 and state 9
                    // shows screen 4; menu options 4 and 6 both end in 9 and differ only in
                    // quitRequested.
                    stopMusic();
                    if(state == 3)
                        try {
                            GameCanvas2.this.midlet.quit();
                        } catch(Exception ex) {

                        }
                    else if(state == 4) {
                        GameCanvas2.this.midlet.showScreen(0);
                    } else if(state == 9) {
                        GameCanvas2.this.midlet.showScreen(4);
                    }
                }
         }.start();

    }

    /**
     * Runs on the event thread and only records the key; an unrecognised key clears keyDown, which
     * drops a press not yet handled by the loop.
     */
    public final void keyPressed(int keyCode) {
                 int vKey = mapKey(keyCode, this);
                 if(vKey != -99999) {
                     keyDown = true;
                     lastKey = vKey;
                 } else {
                     keyDown = false;
                 }
    }

    /**
     * Applies lastKey to the current state, then clears keyDown at the end so the loop calls this
     * at most once per press.
     */
    private void onAction() {
            switch(state) {
                // Any key cuts the logo short.
                case -4: {
                    state = -3;
                    timer = 100;
                    break;
                }
                case -3: {
                    // Every direction toggles the row: 1 becomes 0, and 0 becomes -1, which wraps
                    // back to 1.
                    switch(lastKey) {
                        case -8: case -6: case -4: case -2:
                        case 2: case 4: case 6: case 8:
                            menuIndex--;
                            if(menuIndex < 0) {
                                menuIndex = 1;
                            }
                            break;
                        case -5: case 5: {
                            // Choosing the first row keeps a stored value of 2, otherwise it
                            // becomes 1. The second row gives 0. The result is saved as
                            // midlet.soundMode before music may start.
                            if(menuIndex == 1 && this.midlet.soundMode < 2) {
                                this.soundOption = 1;
                            } else if(menuIndex == 1 && this.midlet.soundMode == 2){
                                     this.soundOption = 2;
                                } else {
                                this.soundOption = 0;
                            }
                            this.midlet.soundMode = (byte)soundOption;
                            vibrationOption = this.midlet.vibration;
                            this.midlet.saveSettings();
                            if(this.soundOption > 0) {
                                startMusic();
                            }
                            // After the answer is saved, the arc reveal animation starts.
                            state = -2;

                        }
                    }
                    break;
                }
                // During the reveals, the text and the box build-up, fire skips to the menu with
                // the same setup as the resumed path in the constructor; other keys are ignored.
                case -2:case -1: case 0: case 1: {
                    if(this.lastKey == 5 || this.lastKey == -5) {
                        state = 2;
                        fadeLevel = 54;
                        cursorX = bounceCoords[0] = menuX+menuWidth;
                        cursorY = bounceCoords[1] = menuY+menuHeight;
	                    boxVisible = true;
	                }
                    break;
                }
                case 2: {
                    switch(lastKey) {
                        // Down moves to the next option, wrapping from the last (6) to 0.
                        case -8: case 8: {
                            if(optionIndex < optionCount-1) {
                                optionIndex++;
                            } else {
                                optionIndex = 0;
                            }
                            break;
                        }
                        case -5: case 5: {
                            switch(optionIndex) {
                                // Ends this screen and shows screen 0.
                                case 0: {
									running = false;
									state = 4;
                                    break;
                                }
                                // Resets midlet.level to 0 and saves it before showing screen 0
                                // like option 0.
                                case 1: {
                                    this.midlet.level =0;
                                    this.midlet.saveSettings();
                                    running = false;
                                    state = 4;
                                    break;
                                }
                                // Cycles sound 0, 1, 2, 0 and saves it: 0 pauses the player, 1
                                // starts it, and 2 leaves it as it was.
                                case 2: {
                                    soundOption++;
                                    if(soundOption > 2) {
                                        soundOption = 0;
                                    }
                                    this.midlet.soundMode = (byte)soundOption;
                                    if(soundOption ==0) {
                                        pauseMusic();
                                    }
                                    if(soundOption ==1) {
                                        startMusic();
                                    }
                                    this.midlet.saveSettings();
                                    break;
                                }
                                // Toggles vibration between 0 and 1 and saves it.
                                case 3: {
                                    vibrationOption++;
                                    if(vibrationOption >1) {
                                        vibrationOption = 0;
                                    }
                                    this.midlet.vibration = (byte)vibrationOption;
                                    this.midlet.saveSettings();
                                    break;
                                }
                                // Ends the loop with exit code 9, so screen 4 is shown.
                                case 4: {
                                    running = false;
                                    state = 9;
                                    break;
                                }
                                // Ends the loop with exit code 3, so the midlet quits.
                                case 5: {
                                    running = false;
                                    state = 3;
                                    break;
                                }
                                // Like option 4, but also sets quitRequested.
                                case 6: {
                                    quitRequested = true;
                                    state = 9;
                                    running = false;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Up moves to the previous option, wrapping from 0 to the last.
                        case -2: case 2: {
                            if(optionIndex > 0) {
                                optionIndex--;
                            } else {
                                optionIndex = optionCount-1;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            keyDown = false;
    }

    /**
     * Clears to black, draws the scene for the current state, then draws the two lines, the box
     * and, in state 2, the menu rows on top; each row's setClip replaces the previous clip.
     */
    protected final void paint(Graphics g) {
            
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setFont(font);
            switch(state) {
                case -4: {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The logo is centred on a white background.
                    g.drawImage(logoImage, screenWidth/2, screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);
                    break;
                }
                case -3: {
                    g.setColor(64, 0 ,0);
                    // Panel starts 20 px above the centre and is three font lines plus 40 px tall;
                    // the title sits at the centre, "Tak" one line below and "Nie" two lines
                    // below, and the filled bar follows menuIndex.
                    g.fillRect(20, screenHeight/2-20, screenWidth-40, font.getHeight()*3+40);
                    g.setColor(128, 0, 0);
                    g.drawRect(20, screenHeight/2-20, screenWidth-40, font.getHeight()*3+40);
                    g.drawString("Włączyć dźwięk?", screenWidth/2, screenHeight/2, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(128, 0, 0);
                    if(menuIndex == 1) {
                        g.fillRect(20, screenHeight/2+font.getHeight(), screenWidth-40, font.getHeight());
                    } else {
                        g.fillRect(20, screenHeight/2+2*font.getHeight(), screenWidth-40, font.getHeight());
                    }
                    g.setColor(255, 0, 0);
                    g.drawString("<<< Tak >>>", screenWidth/2, screenHeight/2+font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    g.drawString("<<< Nie >>>", screenWidth/2, screenHeight/2+2*font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case -2:  {
                    g.drawImage(geckoImage, (screenWidth-geckoImage.getWidth())/2, (screenHeight-geckoImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    // A black arc of arcAngle degrees covers a fixed 178x178 area starting 2 px
                    // above and left of the image: 360 hides it fully and smaller angles uncover
                    // it.
                    g.fillArc((screenWidth-geckoImage.getWidth())/2-2, (screenHeight-geckoImage.getHeight())/2-2, 178, 178, 0, arcAngle);
                    break;
                }
                case -1: {
                    g.drawImage(educatorImage, (screenWidth-educatorImage.getWidth())/2, (screenHeight-educatorImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0);
                    // A black bar arcAngle px wide is drawn every 20 px across the image band, so
                    // width 20 covers it completely and 0 shows it whole.
                    for(int i = 0; i*20 < screenWidth; i++) {
                        g.fillRect(i*20, (screenHeight-educatorImage.getHeight())/2, arcAngle, educatorImage.getHeight());
                    }
                    break;
                }
                case 0:  {
                    g.setColor(fadeLevel, 0 , 0);
                    // Shows three lines starting at pageIndex, centred as a block and drawn in red
                    // at fadeLevel brightness; with a 12 px font on a 320 px screen the first
                    // line's top is (320 - 36) / 2 = 142.
                    for(int i = pageIndex; i < pageIndex+linesPerPage; i++) {
                       if(i < pages.length) {
                            g.drawString(pages[i], screenWidth/2, (screenHeight-(font.getHeight()*linesPerPage))/2+(i-pageIndex)*font.getHeight(), Graphics.TOP|Graphics.HCENTER);
                       }
                    }
                    break;
                }
                case 1: 
                case 2: {
                     // Stars are drawn in their red shade and splash.png is drawn over them.
                     for(int i = 0; i < 40; i++) {
                         g.setColor(starColors[i], 0, 0);
                         g.fillRect(starX[i]-starSizes[i], starTops[i], starSizes[i], starHeights[i]);
                     }
                     g.drawImage(splashImage, 0,0,Graphics.TOP | Graphics.LEFT);
                    break;
                }
           }
             // The lines are drawn in every state; until state 0 moves them they sit at -1,
             // off-screen.
             g.setColor(128,0,0);
             for(int i = 0; i < lineSpeeds.length; i++) {
                 if(bounceCoords[i+bounceCoords.length/2]%2 != 0) {
                     g.drawLine(bounceCoords[i], 0, bounceCoords[i], screenHeight);
                 } else {
                     g.drawLine(0, bounceCoords[i], screenWidth, bounceCoords[i]);
                 }
             }
             // The box spans from its top-left corner to the cursor; its fill brightness follows
             // fadeLevel.
             if(boxVisible) {
                 g.setColor(fadeLevel, 0, 0);
                 g.fillRect(menuX, menuY, cursorX-menuX, cursorY-menuY);
                 g.setColor(128, 0 , 0);
                 g.drawRect(menuX, menuY, cursorX-menuX, cursorY-menuY);
             }
             if(state ==2) {
                 // For each row, the selected one gets a highlight bar. The whole menu.png is then
                 // drawn shifted so that only the row's label region shows through the clip; for
                 // row 2, optionSizes {0, 22, 43, 11} puts the image at menuY + 5 + 30 - 22 and
                 // shows a 43x11 area.
                 for(int i = 0; i < optionCount; i++) {
                     if(i == optionIndex) {
                         g.setColor(128, 0, 0);
                         g.setClip(menuX+5, menuY+3+rowHeight*i, menuWidth-10, rowHeight);
                         g.fillRect(menuX+5, menuY+3+rowHeight*i, menuWidth-10, rowHeight);
                     }
                     g.setClip(menuX+10, menuY+5+rowHeight*i, optionSizes[i][2], optionSizes[i][3]);
                     g.drawImage(menuImage, menuX+10-optionSizes[i][0], menuY+5+rowHeight*i-optionSizes[i][1], Graphics.TOP | Graphics.LEFT);
                     //verif SoundoN/OFF
                     if(i == 2) {
                         // optionRects has three entries, indexed by soundOption (0..2) and
                         // vibrationOption (0..1). Both values must stay in that range.
                         g.setClip(menuX+10+optionSizes[i][2]+5, menuY+5+rowHeight*i, optionRects[soundOption][2], optionRects[soundOption][3]);
                         g.drawImage(menuImage, menuX+10+optionSizes[i][2]+5-optionRects[soundOption][0],
                                 menuY+5+rowHeight*i-optionRects[soundOption][1], Graphics.TOP | Graphics.LEFT);
                     }
                     if(i == 3) {
                         // The indicator sits 5 px right of the row's label; with label width 54
                         // its x is menuX + 69.
                         g.setClip(menuX+10+optionSizes[i][2]+5, menuY+5+rowHeight*i, optionRects[vibrationOption][2], optionRects[vibrationOption][3]);
                         g.drawImage(menuImage, menuX+10+optionSizes[i][2]+5-optionRects[vibrationOption][0],
                                 menuY+5+rowHeight*i-optionRects[vibrationOption][1], Graphics.TOP | Graphics.LEFT);
                     }
                 }
             }                 
    } 

    /**
     * Only the size and the menu's vertical anchor are updated; lines already split and star
     * positions keep their old values.
     */
    protected final void sizeChanged(int width, int height) {
       screenWidth =width;
       screenHeight = height;
       menuY = screenHeight - menuHeight -4;
    }

    /**
     * Makes two passes: the first counts separators to size the array, and the second appends
     * characters to the current entry and moves to the next at each separator. Consecutive
     * separators give empty entries, so "a  b" yields "a", "", "b".
     */
    private static String [] splitText(String text, char ch) {
            StringBuffer strBuffer = new StringBuffer(text);
            int separatorCt = 1;
                for(int i = 0; i < strBuffer.length(); i++) {
                    if(strBuffer.charAt(i) == ch) {
                        separatorCt++;
                    }
                }

            String strings[] = new String[separatorCt];
                for(int i = 0; i < strings.length; i++) {
                    strings[i]="";
                }

                int cursor=0;
                for(int i=0;i<strBuffer.length();i++){
                    if(strBuffer.charAt(i)!=ch){
                        strings[cursor] += strBuffer.charAt(i); 
                    } else {
                        cursor++;
                    }
                }
                return strings;
        }

        /**
         * Stops and releases the shared player, then clears the reference, so later start or pause
         * calls find null and do nothing.
         */
        private static void stopMusic(){
                if (GameCanvas2.player != null){
                    try {
                        GameCanvas2.player.stop();
                        GameCanvas2.player.close();
                        GameCanvas2.player = null;
                    } catch(Exception ee) {

                    }
                }
        }

        /**
         * Builds a looping MIDI player from term.mid; realize and prefetch acquire its resources
         * up front so start begins with less delay, and a loop count of -1 repeats forever. A
         * failure midway can leave the player created but not fully prepared.
         */
        private void initMusic() {
                try {
                        GameCanvas2.player = Manager.createPlayer(this.getClass().getResourceAsStream("/term.mid"), "audio/midi");
                        GameCanvas2.player.realize();
                        GameCanvas2.player.prefetch();
                        GameCanvas2.player.setLoopCount(-1);
                    } catch (Exception ee) {

                    }

                // A separate try lets setup of the player keep its result even when the volume
                // control is missing or fails.
                try {
                        // If the player could not be created, this throws and is ignored. The
                        // volume comes from midlet.volumeLevels[0].
                        final VolumeControl control = (VolumeControl)GameCanvas2.player.getControl("VolumeControl");
                        if (control != null)
                        {
                            control.setLevel(midlet.volumeLevels[0]);
                        }
                    }catch(Exception e) {

                    }
            }

            /**
             * Unlike stopMusic, this keeps the player, so a later startMusic resumes playback
             * instead of finding null.
             */
            private static void pauseMusic(){
                if (GameCanvas2.player != null){
                    try {
                            GameCanvas2.player.stop();
                    } catch(Exception ee) {

                    }
                }
            }

	
}
