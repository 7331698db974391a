import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race of event GameScreen.currentEvent: the runner runs along three lanes while FIRE is held,
 * moves a lane with UP and DOWN and collects the bonus items it passes in their lane. At the
 * finish it leaves the time, the items and those collected for the result screens.
 */
public class GameScene {
    private final int COLOR_DARK = 0x323232;
    private final int COLOR_LIGHT = 0xC0A85A;
    private final int COLOR_PALE = 0xEBEBEB;

    private final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Speeds in pixels per second and accelerations in pixels per second squared, all 14-bit
     * fixed point; a course of 1200 px takes 10 s at top speed.
     */
    private final int TOP_SPEED = 120 << 14;
    private final int ACCELERATION = 240 << 14;
    private final int BRAKING = 240 << 14;

    private final int LANE_HEIGHT = 40;
    private final int RUNNER_X = 24;

    private Font fontHud = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );

    private int event;
    private int courseLength;
    private int[] itemPlace;
    private int[] itemLane;
    private int nextItem;
    private int collected;

    private int position;
    private int speed;
    private int topSpeed;
    private int lane;
    private boolean running;
    private int clock;
    private int laneTop;

    public GameScene( int screen ) {
        event = GameScreen.currentEvent;
        // Each event is longer than the one before and has three more items, each at a set place
        // and lane, so a layout is the same every time it is run.
        courseLength = 1200 + 500 * event << 14;
        int count = 6 + 3 * event;
        itemPlace = new int[ count ];
        itemLane = new int[ count ];
        for ( int i=0; i<count; i++ ){
            itemPlace[i] = courseLength / ( count + 1 ) * ( i + 1 );
            itemLane[i] = ( i * 2 + event ) % 3;
        }
        lane = 1;
        // The name 1CHEAT1 sets cheatEnabled, which doubles the top speed.
        topSpeed = GameScreen.cheatEnabled ? TOP_SPEED * 2 : TOP_SPEED;
        laneTop = GameScreen.screenHeight - 3 * LANE_HEIGHT >> 1;
        if ( GameScreen.musicOn ){
            GameScreen.playSound( GameScreen.loadSound( "/AdidasThemeSP" ), 0, 1 );
        } else {
            GameScreen.stopSound();
        }
    }

    public final void keyDown( int keyCode ) {
        if ( ( keyCode & 1 ) != 0 ){
            running = true;
        }
        if ( ( keyCode & 0x20 ) != 0 && lane > 0 ){
            lane--;
        }
        if ( ( keyCode & 0x40 ) != 0 && lane < 2 ){
            lane++;
        }
    }

    public final void keyUp( int keyCode ) {
        if ( ( keyCode & 1 ) != 0 ){
            running = false;
        }
    }

    /**
     * deltaMs is the frame time in 14-bit fixed-point seconds. Returns 1 once the runner crosses
     * the finish line, otherwise 0.
     */
    public final int renderFrame( Graphics graphics, int deltaMs ) {
        // The same cap as the menu's, so a pause does not count as race time.
        if ( deltaMs > 1638 ){
            deltaMs = 1638;
        }
        clock += deltaMs;
        if ( running ){
            speed += GameScreen.fixedMul( ACCELERATION, deltaMs );
            if ( speed > topSpeed ){
                speed = topSpeed;
            }
        } else {
            speed -= GameScreen.fixedMul( BRAKING, deltaMs );
            if ( speed < 0 ){
                speed = 0;
            }
        }
        position += GameScreen.fixedMul( speed, deltaMs );
        // Every item whose place has been reached is passed; it counts if the runner is in its
        // lane.
        while ( nextItem < itemPlace.length && itemPlace[ nextItem ] <= position ){
            if ( itemLane[ nextItem ] == lane ){
                collected++;
            }
            nextItem++;
        }
        if ( position >= courseLength ){
            // The clock is kept in frame time units and turned into hundredths only here.
            GameScreen.raceTimes[ event ] = GameScreen.fixedMul( clock, 100 );
            GameScreen.bonusItems[ event ] = itemPlace.length;
            GameScreen.bonusCollected[ event ] = collected;
            GameScreen.stopSound();
            return 1;
        }

        graphics.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        graphics.setColor( COLOR_PALE );
        graphics.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        graphics.setColor( COLOR_LIGHT );
        for ( int i=0; i<=3; i++ ){
            graphics.drawLine( 0, laneTop + i * LANE_HEIGHT, GameScreen.screenWidth, laneTop + i * LANE_HEIGHT );
        }
        // Marks every 40 px of track move past to show the speed.
        for ( int x = -( ( position >> 14 ) % 40 ); x < GameScreen.screenWidth; x += 40 ){
            graphics.drawLine( x, laneTop + 3 * LANE_HEIGHT + 2, x + 8, laneTop + 3 * LANE_HEIGHT + 2 );
        }
        for ( int i=nextItem; i<itemPlace.length; i++ ){
            int itemX = RUNNER_X + ( itemPlace[i] - position >> 14 );
            if ( itemX >= GameScreen.screenWidth ){
                break;
            }
            graphics.fillRect( itemX - 4, laneTop + itemLane[i] * LANE_HEIGHT + ( LANE_HEIGHT >> 1 ) - 4, 8, 8 );
        }
        graphics.setColor( COLOR_DARK );
        int finishX = RUNNER_X + ( courseLength - position >> 14 );
        if ( finishX < GameScreen.screenWidth ){
            graphics.fillRect( finishX, laneTop, 3, 3 * LANE_HEIGHT );
        }
        graphics.fillRect( RUNNER_X - 5, laneTop + lane * LANE_HEIGHT + 10, 10, LANE_HEIGHT - 20 );
        int hundredths = GameScreen.fixedMul( clock, 100 );
        graphics.setFont( fontHud );
        graphics.drawString( GameScreen.texts[47] + " " + hundredths / 100 + "." + hundredths % 100 / 10 + hundredths % 10, 4, 4, ANCHOR_TOP_LEFT );
        graphics.drawString( GameScreen.texts[48] + " " + collected + "/" + itemPlace.length, 4, 6 + fontHud.getHeight(), ANCHOR_TOP_LEFT );
        return 0;
    }
}
