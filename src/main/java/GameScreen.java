/*
 * Runs a MIDP game as one canvas whose paint method is the main loop. Each paint does one step of
 * a small state machine, then queues run through display.callSerially, and run asks for the next
 * repaint. The states go splash (0), loading of texts and the sine table (2), a wait that ends
 * three seconds after the splash was drawn (1), scene frames (3) and exit (4). Key callbacks fold
 * key codes into a bit set, which each frame turns into newly pressed bits and forwards to
 * whichever of a GameScene or MenuScreen is active. Static helpers load jar resources, sounds and
 * single-record stores, and do 14-bit fixed-point math against the shared sine table.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 *  The game's main canvas.
 */
public class GameScreen extends Canvas implements Runnable
{
    /**
     * When true, prints diagnostics, draws an FPS counter in the top left corner and lets the
     * pound key exit the game.
     */
    public static boolean debugMode = false;

    public static int currentEvent;
    public static boolean cheatEnabled;
    public static boolean musicOn;
    private final Display display;
    public static int gameMode = 0;
    
    /**
     *  A flag to indicate that the application is not visible.
     */
    public static boolean hidden = false;
    
    public static int screenWidth;
    public static int screenHeight;
    
    /**
     * elapsed is the last frame's length in milliseconds; frames counts paints for the debug FPS
     * readout.
     */
    private int elapsed, frames;
    public static int [] highScoreTimes;
    public static int [] bonusItems;
    public static int [] bonusCollected;
    public static int [] raceTimes;
    /**
     * Step of the paint state machine: 0 splash, 2 load, 1 wait, 3 scene frames, 4 exit, taken in
     * that order.
     */
    private int screenState = 0;
    /**
     * startTime first marks when the splash was drawn, then is reset as the base for frame times;
     * lastFrameTime is the end of the last frame in milliseconds since startTime.
     */
    public static long startTime , lastFrameTime;

    /**
     *   For keys
     */
    public static int prevKeys , pressedKeys;
    /**
     * Bits of keys held now, as built by mapKey: set in keyPressed, cleared in keyReleased and
     * sampled once per scene frame, with prevKeys keeping its value from the frame before.
     */
    public int keyState;
    
    public static Random random = new Random();
    /**
     * Counts scene frames that finished without an exception.
     */
    public static int frameCounter;
    
    private int fps;
    /**
     * Start of the current four-second FPS window; it is zero at first, so the first window closes
     * on the first debug paint.
     */
    private long fpsTimer;
    
    public static String platform = System.getProperty("microedition.platform");
    
    /**
     * While scenes run, frames go to one of these two, chosen by useGameScene.
     */
    public MenuScreen activeMenu;
    public GameScene activeGameScene;
    /**
     * Last value returned by the active scene's renderFrame: 0 keeps the scene, -1 exits, and any
     * other value swaps between game scene and menu at the start of the next frame.
     */
    private int pendingState;

    public boolean useGameScene;

    public final int fullCircle = 1 << 7;
    public final int halfCircle = fullCircle >> 1;
    public final int sineScale =  9949;
    
    public static byte volume;
    
    public static String  playerName;
    
    public static String [] texts;

    public static String [] highScoreNames;

    /**
     *  Sine look-up table.
     */
    public static short sineTable [] = new short [ 320 ];
    
    /**
     * Full screen mode is set before the first paint, which is where the canvas size is read.
     */
    public GameScreen(Display display)
    {
        if(debugMode)
        {
            System.out.println("Device platform: " + platform);

            System.gc();

            System.out.println("Initial available memory: " + Runtime.getRuntime().freeMemory());
        }
        
        this.display = display;
        
        setFullScreenMode(true);
    }

    /**
     * Maps a key code to bits: digits 0-9 to bits 11-20, pound 10, star 9, FIRE 0, LEFT 3, RIGHT
     * 4, UP 5, DOWN 6. Codes -7 and -6 return bits 8 and 7 at once. Digits, star and pound go on
     * to getGameAction, so a digit the device also maps to a game action sets both bits; KEY_NUM2
     * mapped to UP gives (1 << 13) | (1 << 5). Other keys give 0.
     */
    private int mapKey(int keyCode)
    {
        int flags = 0;

        switch(keyCode)
        {
            case KEY_NUM0: flags |= 1 << 11; break;
            case KEY_NUM1: flags |= 1 << 12; break;
            case KEY_NUM2: flags |= 1 << 13; break;
            case KEY_NUM3: flags |= 1 << 14; break;
            case KEY_NUM4: flags |= 1 << 15; break;
            case KEY_NUM5: flags |= 1 << 16; break;
            case KEY_NUM6: flags |= 1 << 17; break;
            case KEY_NUM7: flags |= 1 << 18; break;
            case KEY_NUM8: flags |= 1 << 19; break;
            case KEY_NUM9: flags |= 1 << 20; break;                
            case KEY_POUND: flags |= 1 << 10; break;
            case KEY_STAR: flags |= 1 << 9; break;
            case -7: return flags | 1 << 8;
            case -6: return flags | 1 << 7;
        }
        
        int gameAction = getGameAction(keyCode);
        
        switch(gameAction)
        {
            case Canvas.UP: flags |= 1 << 5; break;
            case Canvas.LEFT:  flags |= 1 << 3; break;
            case Canvas.RIGHT: flags |= 1 << 4; break;
            case Canvas.DOWN: flags |= 1 << 6; break;
            case Canvas.FIRE: flags |= 1 << 0; break;
        }
        
        return flags;
    }

    /**
     * Returns the milliseconds since the previous call and records now as the new reference point.
     * For example, with startTime 1000, lastFrameTime 500 and the clock at 1600, it returns 100 and
     * sets lastFrameTime to 600. It shares lastFrameTime with the frame timing in paint.
     */
    public static final long getFrameDelta()
    {
        long dt = (System.currentTimeMillis() - startTime) - lastFrameTime;
        
        lastFrameTime = System.currentTimeMillis() - startTime;
        
        return dt;
    }
    
    public final void hideNotify()
    {
        hidden = true;
    }

    /**
     * keyDown gets only this key's bits, while keyState keeps every held key for the per-frame
     * pressedKeys step.
     */
    protected final void keyPressed(int keyCode)
    {
        int flags = mapKey(keyCode);
        
        keyState |= flags;

        if(this.activeGameScene != null)
        {
            this.activeGameScene.keyDown(flags);
        }

        if(this.activeMenu != null)
        {
            this.activeMenu.keyDown(flags);
        }

        if(debugMode)
        {
            if(keyCode == Canvas.KEY_POUND)
            {
                System.out.println("Exit");

                GameMIDlet.instance.exitGame();
            }
        }
    }

    protected final void keyReleased(int keyCode)
    {
        int flags = mapKey(keyCode);

        keyState &= ~flags;

        if(this.activeGameScene != null)
        {
            this.activeGameScene.keyUp(flags);
        }

        if(this.activeMenu != null)
        {
            this.activeMenu.keyUp(flags);
        }        
    }
    
    /**
     * Reads one byte at a time until the stream ends or limit bytes have been taken, so a limit of
     * 3 on a 10-byte stream returns 3 bytes. A limit of 0 or below never counts down to zero, so
     * the whole stream is read. Any exception, a null stream included, makes it return null and
     * drops the bytes read so far.
     */
    public static final byte [] readStream(InputStream is , int limit)
    {
        byte buff [] = null;
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b = is.read();
            
            while(b >= 0)
            {
                baos.write(b);
                
                if(--limit == 0) break;

                b = is.read();
            }
            
            buff = baos.toByteArray();
            
            baos.close();
        }
        catch(Exception e)
        {
        }
                
        return buff;
    }

    public static final byte [] readAll(InputStream is)
    {
        return readStream(is , Integer.MAX_VALUE);
    }
    
    /**
     * The name is resolved through String's class, so a name without a leading slash is looked up
     * relative to the java.lang package rather than the jar root. A missing file gives a null
     * stream, which readStream turns into null and close into a caught exception, so the result is
     * null.
     */
    public static final byte [] loadResource(String fileName)
    {
        try
        {
            InputStream is = fileName.getClass().getResourceAsStream(fileName);

            if(debugMode)
            {
                if(is == null) System.out.println("File not found in jar! (" + fileName + ")");
            }

            byte [] buff = readAll(is);
            
            is.close();
            
            return buff;
        }
        catch(Exception e)
        {
        }
        
        return null;
    }
    
    /**
     * The player last started by playSound, held as Object; stopSound stops it and clears this.
     */
    public static Object /* Player */ currentSound;
    /**
     * When false, playSound only stops the current sound.
     */
    public static boolean sfxEnabled = false;
    public static boolean soundActive = false;

    /**
     * Looks for fileName plus .mid, then .amr, then .wav, reusing path as the matching content
     * type for Manager.createPlayer. If none of them exists, the null stream makes player creation
     * fail and null is returned. Otherwise the player comes back realized and prefetched where
     * those steps succeed.
     */
    public static final Object /* Player */ loadSound(String fileName)
    {
        try
        {
            String path = "audio/midi" , src = fileName + ".mid";
            
            InputStream is = path.getClass().getResourceAsStream(src);
            
            if(is == null)
            {
                is = path.getClass().getResourceAsStream(fileName + ".amr");   
                
                path = "audio/amr";               
            }
            
            if(is == null)
            {
                is = path.getClass().getResourceAsStream(fileName + ".wav");  
                
                path = "audio/x-wav";                 
            }

            Player player = Manager.createPlayer(is , path);
            
            try
            {
                // Failures in realize, the volume setting or prefetch are ignored, so a player can
                // still be returned. The level (0..100 scale) follows volume 0..3: 25, 50, 75, 100.
                player.realize();
                
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(25 + 25 * volume);
            }
            catch(Exception e)
            {        
            }
            
            try
            {
                player.prefetch();
            }
            catch(Exception e)
            {               
            }
            
            return player;
        }
        catch(Exception e)
        {
        }
        
        return null;
    }
    
    /**
     * currentSound is cleared even when stop throws, while soundActive is left as it was.
     */
    public static final void stopSound()
    {
        try
        {
            if(currentSound != null)
            {
                try
                {
                    ((Player)currentSound).stop();
                }
                catch(Exception e)
                {
                }               
            }           
        }
        catch(Exception e)
        {
        }
        
        currentSound = null;
    }  

    /**
     * Any current sound is stopped first, so only one plays at a time. numTimes goes to
     * setLoopCount, with 0 turned into -1, which MIDP players treat as looping until stopped; 1
     * plays once. Rewinding with setMediaTime(0) lets a player that has already played start again
     * from the beginning.
     */
    public static final void playSound(Object /* Player */ sound , int numTimes , int startTime)
    {
        stopSound();

        try
        {
            if(sound != null && sfxEnabled)
            {
                if(numTimes == 0)
                {
                    numTimes = -1;
                }

                ((Player)sound).setLoopCount(numTimes);
                
                try
                {
                    ((Player)sound).prefetch();
                }
                catch(Exception e)
                {                     
                }
        
                try
                {
                    ((Player)sound).setMediaTime(0);
                }
                catch(Exception e)
                {                    
                }

                ((Player)sound).start();

                currentSound = sound;

                soundActive = true;
            }
        }
        catch(Exception e)
        {
            if(debugMode)
            {
                System.out.println("Error playing sound: " + e.getMessage());
            }
                    
            // A failed start leaves no current sound, so a later stopSound does not call into this
            // player.
            currentSound = null;
            
            soundActive = false;
        }    
    }
    
    /**
     * Each call runs one state step and, unless it is exiting, ends with callSerially so that run
     * follows once this paint is done.
     */
    public final void paint(Graphics gfx)
    {      
        switch(screenState)
        {
            // Draw the splash screen
            case 0:
            {
                // The size is read on the first paint, when the canvas is on screen in full screen
                // mode.
                screenWidth = getWidth();
                screenHeight = getHeight();
                // -1 is 0xFFFFFFFF, and setColor keeps the low 24 bits, so the background is
                // white.
                gfx.setColor(-1);
                gfx.fillRect(0 , 0 , screenWidth , screenHeight);

                SpriteSheet splashScreen = new SpriteSheet("/splash.bin" , 4 , null , null);
                
                if(splashScreen != null)
                {
                    // Centres the splash; subtraction binds before the shift, so a 240-wide screen
                    // and a 200-wide image put it at x 20.
                    splashScreen.drawFrame(gfx , 0 , screenWidth - splashScreen.width >> 1 , screenHeight - splashScreen.height >> 1);
                    
                    // The three-second wait in state 1 counts from here, so the loading time of
                    // state 2 is part of it.
                    startTime = System.currentTimeMillis();
                    screenState = 2;
                }
                else
                {
                    if(debugMode)
                    {
                        System.out.println("Unable to draw splash screen!");
                    }
                }
                
                break;
            }

            // Wait 3 seconds
            case 1 :
            {
                // Once three seconds have passed, the clock restarts at zero, so the first scene
                // frame measures only from the end of the wait.
                if(System.currentTimeMillis() - startTime >= 3000)
                {
                    startTime = System.currentTimeMillis();
                    lastFrameTime = 0;
                    elapsed = 0;
                    screenState = 3;
                }

                break;
            }

            // Load stuff
            case 2:
            {
                // Load the strings
                try
                {
                    InputStream is = getClass().getResourceAsStream("/text.bin");
                    // The string count is two bytes, low byte first: 0x03 0x00 gives 3. Each
                    // string then follows in DataInputStream's readUTF form, behind a two-byte
                    // big-endian length. If reading fails part way, the later entries stay null.
                    int n = (is.read() & 0xff) | ((is.read() & 0xff) << 8);

                    texts = new String[ n ];

                    DataInputStream dis = new DataInputStream(is);

                    for(int i = 0 ; i < n ; i++)
                    {
                        texts[ i ] = dis.readUTF();
                    }

                    dis.close();
                }
                catch (Exception e)
                {
                    if(debugMode)
                    {
                        System.out.println("Error while loading the game text! " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                
                // Generate the look-up table for sin/cos

                final int agl [] = { 0x80000 , 0x4b901 , 0x27ece, 0x14444, 0x0a2c3, 0x05175, 0x028bd, 0x0145f,
                                     0x00a2f, 0x00517, 0x0028b };                
                
                // First value is zero
                
                sineTable [ 0 ] = 0;

                // Build first of quarter
                
                for(int i = 1 ; i < ((1 << 6) + 1) ; i++)
                {
                    // Each entry comes from rotating the vector (wcos, wsin), which starts at (1,
                    // 0) in 14-bit fixed point, through 11 steps. beta tracks the angle reached so
                    // far, each step turns toward alpha by the next agl angle, and w halves each
                    // time, so fixedMul(x, w) divides x by 2 to the power of the step number.
                    // Entry i uses alpha i << 14, so index 64 gives 0x100000 and ends the rising
                    // quarter.
                    int    w      = 1 << 14;                    // 1 in fixed point
                    int    wsin   = 0;                          // 0 in fixed point
                    int    wcos   = w;                          // 1 in fixed point
                    int    temp = 0 , alpha = 0 , beta = 0;
                    
                    alpha = i << 14;
                    beta = 0;
                    
                    if((alpha) > 0x100000)
                    {
                       wsin = w;
                       wcos = 0;                        
                       beta = 0x40;
                    }
                    else
                    {
                        if(alpha < 0xFFF00000)
                        {
                            wsin = -w;
                            wcos = 0;
                            beta = 0xFFF00000;                        
                        }
                    }
                    
                    for(int j = 0 ; j <= 10 ; j++)
                    {
                        int a = agl [ j ];
                                                
                        temp = wcos;
                        
                        // The turn direction follows the sign of alpha - beta, so beta zig-zags
                        // toward alpha; temp keeps the old wcos because both updates need the
                        // values from before the step.
                        if((alpha - beta) < 0)
                        {
                            wcos = wcos + fixedMul(wsin , w);
                            wsin = wsin - fixedMul(temp , w);
                            beta = beta - a;
                        }
                        else
                        {
                            wcos = wcos - fixedMul(wsin , w);
                            wsin = wsin + fixedMul(temp , w);
                            beta = beta + a;
                        }
                        
                        w >>= 1;
                    }
                    
                    // fixedMul by sineScale multiplies by 9949/16384, about 0.607, which offsets
                    // the length growth that the rotation steps add, so the entry at index 64
                    // lands near 16384, which is 1.0 in fixedMul's format.
                    sineTable [ i ] = (short)fixedMul(wsin , sineScale);                    
                }
                
                // Build next quarters - patch whole table
                
                for(int i = 0 ; i < 1 << 6 ; i++)
                {
                    // Mirrors the rising quarter around index 64: index 65 takes index 63, and
                    // index 128 takes index 0, which is zero.
                    sineTable [ i + (1 << 6) + 1 ] = sineTable [ ((1 << 6) - 1) -  i ];
                }
                
                for(int i = 0 ; i < 1 << 7 ; i++)
                {
                    // The second half of the 256-step cycle negates the first, so index 128 stays
                    // zero and index 192 is minus the peak. The copy that follows fills 256..319
                    // with 0..63, so an index up to 319 reads the same as that index minus 256;
                    // 300 reads as 44.
                    sineTable [ i + (1 << 7) ] = (short)-sineTable [ i ];
                }
                
                // Repeat first bit to avoid cutting
                
                System.arraycopy(sineTable , 0 , sineTable , 1 << 8 , (1 << 6));                                                    
                                
                // The first scene is created here, during loading, and gets frames only once the
                // wait ends.
                if(useGameScene)
                {
                    this.activeGameScene = new GameScene(0);
                }
                else
                {
                    this.activeMenu = new MenuScreen(0);
                }

                screenState = 1;

                break;
            }

            // Scenes
            case 3:
            {
                try
                {
                    // The swap happens at the start of the frame after the request. Both
                    // references are dropped before System.gc so the old scene can be collected
                    // before the new one is allocated, and each switch flips between GameScene and
                    // MenuScreen.
                    if(pendingState != 0)
                    {
                        this.activeMenu = null;
                        this.activeGameScene = null;

                        // Notify GC

                        System.gc();

                        useGameScene = !useGameScene;

                        if(useGameScene)
                        {
                            this.activeGameScene = new GameScene(0);
                        }
                        else
                        {
                            this.activeMenu = new MenuScreen(0);
                        }

                        pendingState = 0;
                    }
    
                    // Keeps the bits held now but not on the last frame: a previous 1000b and a
                    // current 1001b XOR to 0001b, and AND with the current leaves 0001b, so a held
                    // key counts as pressed on one frame only.
                    pressedKeys = keyState & (keyState ^ prevKeys);
    
                    prevKeys = keyState;

                    // elapsed is the time since the end of the previous frame, because
                    // lastFrameTime holds that end point relative to startTime. Adding elapsed
                    // moves the end point forward, so the next frame measures from here.
                    elapsed = (int)(System.currentTimeMillis() - startTime - lastFrameTime);

                    lastFrameTime += elapsed;
    
                    // Frame time is passed as 14-bit fixed-point seconds
    
                    if(useGameScene)
                    {
                        // Milliseconds become 14-bit fixed-point seconds: 50 ms gives 50 * 16384 /
                        // 1000 = 819. The shift stays in int range for gaps under 131072 ms.
                        this.pendingState = this.activeGameScene.renderFrame(gfx , (elapsed << 14) / 1000);
                    }
                    else
                    {
                        this.pendingState = this.activeMenu.renderFrame(gfx , (elapsed << 14) / 1000);
                    }
                    
                    // -1 ends the loop through state 4 on the next paint; any other non-zero value
                    // is handled by the swap above.
                    if(this.pendingState == -1)
                    {
                        screenState = 4;
                    }

                    // frameCounter is skipped when a frame throws; the exception is dropped and
                    // the loop goes on with the next paint.
                    frameCounter++;
                }
                catch(Exception e)
                {
                    if(debugMode)
                    {                           
                        e.printStackTrace();
                    }
                }

                break;
            }    

            // Exit the game
            case 4:
            {
                // The return below skips callSerially, so no further frames are scheduled.
                stopSound();

                GameMIDlet.instance.exitGame();                 

                return;
            }
        }
        
        if(debugMode)
        {
            frames++;
            
            // Paints are counted over four-second windows and shifted right by 2 for a per-second
            // rate, so 100 paints give 25.
            if(System.currentTimeMillis() - fpsTimer >= 4000)
            {
                fps = frames >> 2;
                frames = 0;
                fpsTimer = System.currentTimeMillis();
            }
            
            gfx.setFont(Font.getDefaultFont());
            gfx.setColor(0);
            gfx.fillRect(0 , 0 , 20 , 15);
            gfx.setColor(-1);
            gfx.drawString("" + fps , 0 , 0 , Graphics.TOP | Graphics.LEFT);
        }
                
        // Queues run to follow this paint; its repaint keeps the loop going without a thread of
        // its own.
        display.callSerially(this);
                
        Thread.yield();
    }
    
    /**
     * Opens only a store that already exists, so a name never saved returns null, as does an empty
     * store or any RMS error. Otherwise it returns the first record the enumeration yields, which
     * under saveRecord's one-record layout is the saved data.
     */
    public static final byte [] loadRecord(String filename)
    {
        byte [] buff = null;
        
        try
        {
            RecordStore rs = RecordStore.openRecordStore(filename, false);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            if(re.hasNextElement())
            {
                int id = re.nextRecordId();

                buff = rs.getRecord(id);
            }

            rs.closeRecordStore();
        }
        catch(Exception rse)
        {
        }
        
        return buff;
    }
    
    /**
     * Creates the store on first use. A null buff throws inside the try, so nothing is written.
     */
    public static final void saveRecord(String filename, byte buff [])
    {
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore(filename, true);

            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            // The store holds exactly one record, written over in place, so a write that fails,
            // such as on full storage, leaves the previous record as it was.
            if(re.hasNextElement())
            {
                rs.setRecord(re.nextRecordId(), buff, 0, buff.length);
            }
            else
            {
                rs.addRecord(buff, 0, buff.length);
            }
        }
        catch(Exception rse)
        {
        }

        // Closed on the error path too; a store that failed to open has none.
        try
        {
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Called serially on the event thread after each paint; its repaint schedules the next paint
     * and so the next frame.
     */
    public final void run()
    {
        try
        {
            this.wait();
        }
        catch(Exception e)
        {
        }
        
        repaint();
    }

    /**
     * Multiplies two 14-bit fixed-point numbers through a long so that the product cannot overflow
     * before the shift: 0x4000 (1.0) times 0x2000 (0.5) gives 0x2000.
     */
    public static final int fixedMul(int a, int b)
    {
        return (int)(((long)a * b) >> 14);
    }

    /**
     * time is the vibration length in milliseconds, passed to Display.vibrate for the MIDlet's
     * display.
     */
    public static final void vibrate(int up , int time)
    {
        Display.getDisplay(GameMIDlet.instance).vibrate(time);
    }

    /**
     * The mask wraps any angle, negatives included, onto the 256-step cycle: 64 gives the peak,
     * 320 reads the same as 64, and -1 reads index 255.
     */
    public static final int sine(int angle)
    {
        return sineTable[ angle & 0xff ];
    }    
}
