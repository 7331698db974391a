/*
 * Runs the game's menu screens as a state machine. showScreen prepares the screen numbered in
 * screenId, and renderFrame draws one frame per call: background, logo, a sliding header banner, a
 * bottom strip with two soft-key texts, and then the sliding item column (drawItems), a text or
 * score list (drawList) or the name-entry row (updateEntry). renderFrame returns 0 to stay in the
 * menu, 1 once the fade before a race ends, or -1 once the exit fade ends. Animated positions,
 * offsets and progress values are kept in 14-bit fixed point, value << 14. Settings, the player
 * name and an eight-row time table live in GameScreen statics and are stored together in one
 * record by loadSettings and saveSettings. keyDown only feeds multi-tap name entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
    /**
     * Number of the current screen, set by showScreen and switched on in renderFrame. Besides the
     * named constants, 5 is settings, 6 name entry, 7 the play menu, 8, 9 and 12 full-screen
     * fades, 10 the event choice, 11, 13 and 18 text pages, 14 the time table and 15 to 17 result
     * lists.
     */
    private int screenId;

    /**
     * Background, accent and text colours as 0xRRGGBB; the two images of each item use the pale
     * and light colours in swapped roles.
     */
    private final int COLOR_DARK = 0x323232;
    private final int COLOR_LIGHT = 0xC0A85A;
    private final int COLOR_PALE = 0xEBEBEB;

    /**
     * drawItems moves listOffset by at most SCROLL_SPEED * deltaMs, in 14-bit units, per frame
     * while it recentres the selected item.
     */
    private final int SCROLL_SPEED = 100;

    /**
     * States of the header banner in updateBanner. bannerState starts at 0, which no case handles,
     * so the banner is only drawn at its start position until setHeader sets STATE_CHANGE.
     */
    private final int STATE_ENTER = 1;
    private final int STATE_IDLE = 2;
    private final int STATE_CHANGE = 3;

    /**
     * Index of the two images kept per menu item, and of the left and right texts of the bottom
     * strip.
     */
    private final int ITEM_FIRST  = 0;
	private final int ITEM_SECOND = 1;

    private final int FLAG_NONE   = 0;
	private final int FLAG_SELECT = 1;
	private final int FLAG_CANCEL = 2;

    /**
     * Length of the name buffer, and also the number of table rows the insert on screen 17 walks;
     * both match the eight rows loadSettings allocates.
     */
    private final int ENTRY_MAX = 8;
    private final int SLOT_WIDTH = 7;

    /**
     * Left inset in pixels of the text painted into the banner image.
     */
    private final int HEADER_PADDING = 5;
    private final int ANCHOR_TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private final int CURSOR_STEP = 5;

    /**
     * Screen numbers that have names; the other screens use bare numbers in showScreen and
     * renderFrame.
     */
    private final int MENU_MAIN = 0;
    private final int MENU_INFO = 1;
    private final int INFO_PAGE_1 = 2;
    private final int INFO_PAGE_2 = 3;
    private final int INFO_PAGE_3 = 4;

    private final int ACTION_ENTER = 0;
    private final int ACTION_EXIT = 1;
    private final int ACTION_BACK = 2;

    private final int LIST_PADDING = 8;

    // Header banner.
    private SpriteSheet logoSprite;
    private SpriteSheet arrowUpSprite;
    private SpriteSheet arrowDownSprite;
    private Image bannerImage;
    private Graphics bannerGraphics;
    private int bannerWidth;
    private int bannerHeight;
    private int bannerX;
    private int bannerY;
    private int bannerState;
    private int bannerTargetX;
    private String bannerText;

	private final int OP_READ_UTF = 0;
	private final int OP_DRAW_IMAGE = 1;
	private final int OP_DRAW_LINE = 2;
	private final int OP_DRAW_STRING = 3;
	private final int OP_FILL_RECT = 4;
	private final int OP_SET_COLOR = 5;
	private final int OP_READ_BOOLEAN = 6;
	private final int OP_GET_WIDTH = 7;
	private final int OP_SET_CLIP = 8;
	private final int OP_LENGTH = 9;
	private final int OP_STRING_WIDTH = 10;
	private final int OP_EXTRA = 11;
	private final int OP_SET_FONT = 12;
	private final int OP_GET_FONT = 13;
	private final int OP_READ_BYTE = 14;
	private final int OP_READ_INT = 15;
	private final int OP_GET_GRAPHICS = 16;
	private final int OP_GET_HEIGHT = 17;
	private final int OP_NEXT_INT = 18;

    /**
     * The five main-menu entries; renderFrame maps their indexes 0 to 4 to screens 1, 7, 5, 13 and
     * 18. setItems can hold at most five entries because the item arrays have five slots.
     */
    private final String[] ITEMS_MAIN = { GameScreen.texts[0], GameScreen.texts[1], GameScreen.texts[2], GameScreen.texts[3], GameScreen.texts[4] };
    private final String[] ITEMS_INFO = { GameScreen.texts[5], GameScreen.texts[6], GameScreen.texts[7] };

    // Settings menu labels.
    private final String[] settingLabels = {
        GameScreen.texts[11],
        GameScreen.texts[12],
        GameScreen.texts[13],
        GameScreen.texts[14]
    };
    /**
     * Entries of screen 7: index 0 starts a run through all three events, 1 opens the event
     * choice, 2 a text page and 3 the time table.
     */
    private final String[] ITEMS_PLAY = { GameScreen.texts[27], GameScreen.texts[28], GameScreen.texts[29], GameScreen.texts[30] };
    /**
     * Names of the three events; the chosen index becomes GameScreen.currentEvent, and the same
     * texts title the rows of screen 16.
     */
    private final String[] ITEMS_EVENTS = { GameScreen.texts[31], GameScreen.texts[32], GameScreen.texts[33] };

    /**
     * Two images per item, painted once by setItems: ITEM_FIRST has a pale background with
     * right-aligned text, ITEM_SECOND a light background with left-aligned text. drawItems reveals
     * ITEM_SECOND from the right as an item's slide grows.
     */
    private Graphics[][] itemGraphics;
    private Image[][] itemImages;
    /**
     * Each item image holds the code caption in the small font above the label in the medium font,
     * hence two line heights plus two pixels.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Left edge of the item column in 14-bit fixed point, at 18 percent of the screen width.
     */
    private int itemColumnX;

    // Item scroller.
    private int[] itemScrollX;
    /**
     * Top of each item in plain pixels, not fixed point; listOffset is added when drawing.
     */
    private int[] itemScrollY;
    /**
     * Fixed-point x each item eases toward: the column while shown, the screen width once leaving.
     */
    private int[] itemTargetX;
    /**
     * Vertical scroll of the item column in 14-bit fixed point; drawItems keeps it zero or
     * negative.
     */
    private int listOffset;
    private int itemCount;
    private int selectedItem;
    /**
     * Set once a selection is confirmed; drawItems and drawList then stop reading keys and play
     * their exit animation.
     */
    private boolean leaving;
    /**
     * Time each item still waits before moving, reduced by deltaMs each frame; setItems staggers
     * it by 1638 per index.
     */
    private int[] itemTargetDelay;
    /**
     * Width of the shown ITEM_SECOND part in 14-bit fixed point; it grows to the full item width
     * for the selected item and shrinks to zero for the others.
     */
    private int[] itemSlide;

    /**
     * listTop, listBottom and listHeight bound the area between banner and strip in pixels, with
     * listHeight = listBottom - listTop.
     */
    private int listBottom;
    /**
     * sparkY and sparkTargetY hold the current and target y of the seven side-bar sparks in 14-bit
     * fixed point.
     */
    private int[] sparkY;
    private int listHeight;
    private int[] sparkTargetY;
    private int listTop;
    /**
     * Pause of each spark before drawSideBar picks a new target, reduced by deltaMs.
     */
    private int[] itemWaitTimer;
    /**
     * x of the side-bar line, three pixels left of the item column.
     */
    private int scrollBarX;

    /**
     * Forces full repaints. Screen setup sets it, and renderFrame clears it only at the end of a
     * frame that did not switch screen, so a new screen's first frame still sees it set.
     */
    private boolean needRedraw;

    /**
     * x of the names in the time table, one digit step plus six pixels right of labelX.
     */
    private int valueX;
    /**
     * Adjusted time per event, filled in the constructor and drawn on screens 15 to 17.
     */
    private int[] digitRowValues;

    /**
     * Frames 0 to 9 are drawn for the digits, as value % 10; frames 10, 11 and 12 are drawn as
     * separators by drawValue and drawTwoValues.
     */
    private SpriteSheet digitSprites;
    /**
     * Horizontal step per digit: frame 0's width plus one pixel.
     */
    private int digitWidth;
    private int labelX;
    private int rightX;
    /**
     * Sums over the three events, computed when screen 17 opens and drawn by its list.
     */
    private int totalTime;
    private int totalFinalTime;
    private int totalBonusItems;
    private int totalBonusCollected;

    /**
     * Screen shown when name entry (6) or the fade-in (8) finishes.
     */
    private int returnScreen;
    /**
     * Table row highlighted on screen 14, or -1 for none; screen 17 sets it to the row just
     * inserted.
     */
    private int selectedRow;
    /**
     * Rows drawn by drawList; what they hold depends on listKind.
     */
    private String[] itemLabels;
    /**
     * Offset at which the list was last drawn; drawList returns early while scrollOffset still
     * equals it. setListItems stores -1 so the first frame draws.
     */
    private int lastScrollOffset;
    /**
     * Vertical scroll of the list in 14-bit fixed point, zero or negative.
     */
    private int scrollOffset;
    private String captionText;
    /**
     * When set together with needRedraw, renderFrame draws the logo; the fade screens clear it.
     */
    private boolean listDirty;
    private boolean captionDrawn;
    /**
     * Layout used by setListItems and drawList: 0 wrapped text, 1 time table, 2 one race result, 3
     * adjusted time per event, 4 totals. renderFrame sets it back to 0 when it leaves screens 14
     * to 17.
     */
    private int listKind;
    /**
     * Text lines that began with "|", drawn with a small square in front.
     */
    private boolean[] itemMarked;

    // Name entry.
    private int entryState;
    /**
     * Left edge of the entry row in 14-bit fixed point.
     */
    private int entryScrollX;
    private int entryRowHeight; // entry cell height
    /**
     * Top of the entry row, at 40 percent of the screen height.
     */
    private int entryY;
    /**
     * When set, updateEntry rebuilds GameScreen.playerName from entryChars.
     */
    private boolean entryDirty;

    /**
     * Each channel of the fade has a start value 0 to 255, a step per unit of fadeProgress in
     * 14-bit fixed point, and the value renderFrame computes each frame; green and red below work
     * the same way.
     */
    private int colorBlueStart;
    private int colorBlueStep;
    private int colorBlue;

    private int colorGreenStart;
    private int colorGreenStep;
    private int colorGreen;

    private int colorRedStart;
    private int colorRedStep;
    private int colorRed;
    private int fadeProgress; // fade position
    /**
     * Length of the current fade; a fade is finished when fadeProgress equals it, which several
     * screens test.
     */
    private int fadeSteps;

    // Bottom strip.
    private int stripHeight;
    private Graphics stripGraphics;
    private Image stripImage;
    /**
     * Per strip side, the text waiting to be shown and the text shown now.
     */
    private String[] pendingHeader;
    private String[] currentHeader;
    /**
     * Per side: 1 covers the old text, 0 uncovers the new one, 2 is at rest.
     */
    private int[] slideState;
    /**
     * Width of each side's covering bar in 14-bit fixed point.
     */
    private int[] slideProgress;

    /**
     * fontHeader is used for captions, banner and strip, fontCurrent for labels and lists, and the
     * monospaced fontEntry for the name row.
     */
    private Font fontHeader = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font fontCurrent = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font fontEntry = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM); // entry font
    /**
     * Line heights used throughout the layout, one pixel less than each font's height.
     */
    private int headerLine = fontHeader.getHeight() - 1;
    private int fontCurrentLine = fontCurrent.getHeight() - 1;
    private int entryFontLine = fontEntry.getHeight() - 1;
    private int spaceWidth; // entry gap width
    /**
     * The eight name cells while name entry runs, and null otherwise, which keyDown tests.
     */
    private char entryChars[];
	/**
	 * Index of the cell being edited, 0 to ENTRY_MAX - 1.
	 */
	private int entryLength; // entry length
	private char keyChars[][];
	private int lastKeyGroup; // last key group index
	private int cursorIndex; // cursor index in group
	/**
	 * Time left before the cursor moves to the next cell; 0 when no key is pending.
	 */
	private int multiTapTimer;
	/**
	 * Banner text waiting for updateBanner to paint it.
	 */
	private String headerText;
	/**
	 * Whether at least three cells hold a non-space, which confirming the name requires.
	 */
	private boolean hasText;

    /**
     * Loads settings, builds every off-screen image and the layout, then opens the main menu or,
     * when gameMode is nonzero, the fade leading to the race results.
     */
    public MenuScreen( int screen ) {
        // Runs first because on its first run it allocates raceTimes and bonusCollected, which are
        // read further down.
        loadSettings();
        GameScreen.playSound( GameScreen.loadSound( "/AdidasThemeSP" ), 0, 1 );
        logoSprite       = new SpriteSheet( "/menulogo.bin", 4, null, null );
        arrowUpSprite   = new SpriteSheet( "/arrow.bin", 2, null, null );
        arrowDownSprite    = new SpriteSheet( "/arrow.bin", 0, null, null );
        // The banner starts fully off the right edge, in 14-bit fixed point.
        bannerX       = GameScreen.screenWidth << 14;
        // The banner fills the width right of the logo, minus margins of 10 and 5 pixels.
        bannerWidth = GameScreen.screenWidth - ( 10 + logoSprite.width + 5 );
        bannerHeight        = headerLine + 2;
        // Puts the banner's bottom edge one pixel above the bottom of the logo, which is drawn at
        // y 3.
        bannerY        = 3 + logoSprite.height - bannerHeight - 1;
        bannerImage  = Image.createImage( bannerWidth, bannerHeight );
        bannerGraphics = bannerImage.getGraphics();
        itemImages   = new Image[5][2];
        itemGraphics = new Graphics[5][2];
        itemScrollX    = new int[5];
        itemTargetX   = new int[5];
        itemScrollY    = new int[5];
        itemTargetDelay  = new int[5];
        itemSlide   = new int[5];
        // * and / bind tighter than <<, so a 176-pixel screen gives 176 * 18 / 100 = 31, stored as
        // 31 << 14.
        itemColumnX = GameScreen.screenWidth * 18 / 100 << 14;
        itemHeight = headerLine + fontCurrentLine + 2;
        // With that 176-pixel screen, items are 176 - 31 = 145 pixels wide and reach the right
        // edge.
        itemWidth = GameScreen.screenWidth - ( itemColumnX >> 14 );
        for ( int i=4; i>=0; i-- ){
            itemImages[i][ITEM_FIRST] = Image.createImage( itemWidth, itemHeight );
            itemGraphics[i][ITEM_FIRST] = itemImages[i][ITEM_FIRST].getGraphics();
            itemImages[i][ITEM_SECOND] = Image.createImage( itemWidth, itemHeight );
            itemGraphics[i][ITEM_SECOND] = itemImages[i][ITEM_SECOND].getGraphics();
        }
        stripHeight        = headerLine + 2;
        stripImage  = Image.createImage( GameScreen.screenWidth, stripHeight );
        stripGraphics = stripImage.getGraphics();
        currentHeader       = new String[2];
        pendingHeader       = new String[2];
        slideState       = new int[2];
        slideProgress     = new int[2];
        setSlideText( ITEM_FIRST, null );
        setSlideText( ITEM_SECOND, null );
        // listTop works out to the logo height + 6, so item 0 in setItems, placed at the logo
        // height + 7, starts one pixel below it.
        listTop        = bannerY + bannerHeight + 4;
        listBottom = GameScreen.screenHeight - stripHeight - 4;
        listHeight      = listBottom - listTop;
        sparkY     = new int[7];
        sparkTargetY = new int[7];
        itemWaitTimer   = new int[7];
        scrollBarX       = ( itemColumnX >> 14 ) - 3;
        // Each spark starts at listTop with its target equal to its position, so drawSideBar gives
        // it a random target on its first frame.
        for ( int i=0; i<7; i++ ){
            sparkY[i]     = listTop << 14;
            sparkTargetY[i] = sparkY[i];
        }
        byte digitPalette[] = { 0, 0, 0, 50, 50, 50, -38, -38, -38 };
        digitSprites = new SpriteSheet( "/numbers.bin", 0, digitPalette, null );
        digitWidth = digitSprites.frames[ 0 ].getWidth() + 1;
        // On a 176-pixel screen labelX is 10 and rightX is 165; rank digits and labels start at
        // labelX and numbers end at rightX.
        labelX = GameScreen.screenWidth * 6 / 100;
        valueX = labelX + digitWidth + 6;
        rightX = GameScreen.screenWidth * 94 / 100;
        entryY = GameScreen.screenHeight * 40 / 100;
        entryRowHeight = entryFontLine + 2;
        // entry gap width
        spaceWidth = fontEntry.stringWidth( "A" );
        // letters
        keyChars = new char[10][];
        for ( int i=0; i<10; i++ ){
            // One group of characters per numeric key; keyDown cycles through texts[51 + group].
            keyChars[i] = GameScreen.texts[51+i].toCharArray();
        }
        // raceTimes minus bonusCollected * 100, clamped at zero
        digitRowValues = new int[3];
        if ( GameScreen.raceTimes != null ){
            for ( int i=0; i<3; i++ ){
                // Example: raceTimes 5000 and bonusCollected 2 give 4800; 150 and 2 give -50,
                // clamped to 0. Without raceTimes the values stay 0.
                digitRowValues[i] = GameScreen.raceTimes[i] - ( GameScreen.bonusCollected[i] * 100 );
                if ( digitRowValues[i] < 0 ){
                    digitRowValues[i] = 0;
                }
            }
        }
        // A nonzero gameMode is set before a race starts. In that case the menu opens with a fade
        // and then shows screen 15.
        switch ( GameScreen.gameMode ){
            case 0:
                showScreen( MENU_MAIN );
                break;
            default:
                showScreen( 8 );
                returnScreen = 15;
                break;
        }
        // The returned delta is dropped, as at the end of showScreen and after a hidden screen in
        // renderFrame.
        GameScreen.getFrameDelta();
    }

    /**
     * Edits the cell at entryLength. A key in the same group as the last one cycles that cell's
     * character, a different key first moves to the next cell, and in both cases the chosen
     * character is written at once; updateEntry moves on by itself when multiTapTimer runs out.
     */
    public final void keyDown( int keyCode ) {
        // Multi-tap name entry: each numeric key cycles through its group of characters
        if ( entryChars != null ) {
            // Ignores keys below the first numeric key bit
            if ( keyCode < 2048 ){
                return;
            }
            // Ignores keys above the last numeric key bit
            if ( keyCode > 1048576 ){
                return;
            }
            // Example: keyCode 8192 is 2048 << 2, so the loop stops at p 2 with keyGroup 2;
            // 1048576 is 2048 << 9, group 9.
            int keyGroup = 0;
            // Gets the key group from the lowest set key bit
            for ( int p=0; p<10 && ( keyCode & ( 2048 << p ) ) == 0; p++ ) {
                keyGroup++;
            }
            if ( lastKeyGroup == -1 ) {
                // No pending key: start a new group
                cursorIndex = 0;
                lastKeyGroup = keyGroup;
            } else if ( keyGroup == lastKeyGroup ){
                // Same key: cycle to the next character of the group
                cursorIndex++;
                // Cycling wraps from the last character of the group back to its first.
                if ( cursorIndex >= keyChars[ lastKeyGroup ].length ){
                    cursorIndex = 0;
                }
            } else {
                // Another key: move to the next position
                // unless already at the last one
                if ( entryLength < ENTRY_MAX - 1 ){
                    entryLength++;
                }
                cursorIndex = 0;
                lastKeyGroup = keyGroup;
                entryDirty = true;
            }
            // The candidate is written even while cycling, so the row always shows the current
            // choice.
            entryChars[ entryLength ] = keyChars[ lastKeyGroup ][ cursorIndex ];
            // Restarts the timer that moves on to the next position
            multiTapTimer = 13107;
        }
    }

    public final void keyUp( int keyCode ) {
    }

    /**
     * Splits text into lines narrower than width in the given font. It scans word by word,
     * breaking on space, '@', '.' or newline; while the line so far fits it remembers the last
     * space (break before it) and the last '@' or '.' (break after it). Once the line no longer
     * fits it cuts at the last space, else after the last '@' or '.', else at the current break
     * character. Example, where only "one two" fits: "one two three" yields "one two" and "three".
     */
    public final String[] wrapText(Font font, String text, int width) {
		// Array capacity grows 10, 30, 70, 110 and then by 40 each time, because growStep doubles
		// only while capacity is below 40.
		int growStep = 10;
		int growLimit = 40;
		int capacity = 10;
		int lineCount = 0;
		String[] lines = new String[capacity];
		char[] chars = text.toCharArray();
		int lineStart = 0;
		int spaceBreak = 0;
		int wordBreak = 0;
		int pos = 0;
		while (true) {
			// Skips ahead to the next break character or the end of the text.
			if (pos < chars.length && (chars[pos] != ' ' && chars[pos] != '@' && chars[pos] != '.' && chars[pos] != '\n')) {
				++pos;
				continue;
			}
			// Only a line narrower than width is kept whole and extended.
			if (font.stringWidth(text.substring(lineStart, pos)) < width) {
				if (pos < chars.length) {
					if (chars[pos] == ' ') {
						spaceBreak = pos;
					}
					if (chars[pos] == '@' || chars[pos] == '.') {
						wordBreak = pos + 1;
					}
					if (chars[pos] != '\n') {
						++pos;
						continue;
					}
				}
				// A newline or the end of the text ends the line here, overriding earlier break
				// points.
				spaceBreak = pos;
			}
			int cut = pos;
			// A space break wins over an '@' or '.' break; with neither, the line ends at pos.
			if (wordBreak != lineStart) {
				cut = wordBreak;
			}
			if (spaceBreak != lineStart) {
				cut = spaceBreak;
			}
			lines[lineCount] = text.substring(lineStart, cut);
			// Stops once the cut reaches the last character or the end.
			if (cut >= chars.length - 1) break;
			// A space or newline at the cut is dropped so the next line does not start with it.
			if (chars[cut] == ' ' || (chars[cut] == '\n')) {
				++cut;
			}
			lineStart = cut;
			wordBreak = cut;
			spaceBreak = cut;
			pos = cut;
			if (++lineCount >= capacity) {
				String[] grown;
				if (capacity < growLimit) {
					growStep <<= 1;
				}
				capacity += growStep;
				grown = new String[capacity];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
				grown = null;
			}
		}
		// Drops trailing null or empty slots so the result holds just the lines found.
		int last = lines.length - 1;
		while (last >= 0) {
			if (lines[last] == null || lines[last].compareTo("") == 0) {
				--last;
				continue;
			}
			String[] trimmed = new String[last + 1];
			System.arraycopy(lines, 0, trimmed, 0, last + 1);
			lines = trimmed;
			trimmed = null;
			break;
		}
		return lines;
	}

    /**
     * Draws right-aligned, moving left from posX: the digits of value1 (at least one), frame 10,
     * the digits of value2, then frame 12. Read left to right it shows frame 12, value2, frame 10,
     * value1; for example value1 4 and value2 3 with digitWidth 8 and posX 165 put 4 at 157, frame
     * 10 at 149 and 3 at 141.
     */
    private void drawTwoValues(Graphics graphics, int posX, int posY, int value1, int value2 ){
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value1%10, posX, posY );
        value1 /= 10;
        while ( value1>0 ){
            posX -= digitWidth;
            digitSprites.drawFrame( graphics, value1%10, posX, posY );
            value1 /= 10;
        }
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, 10, posX, posY );
        posX -= digitWidth;

        digitSprites.drawFrame( graphics, value2%10, posX, posY );
        value2 /= 10;
        while ( value2>0 ){
            posX -= digitWidth;
            digitSprites.drawFrame( graphics, value2%10, posX, posY );
            value2 /= 10;
        }
        // Frame 12 is placed by its own width and x offset plus two pixels, not by digitWidth.
        posX -= ( digitSprites.frames[12].getWidth() + digitSprites.offsetX[12] + 2 );
        digitSprites.drawFrame( graphics, 12, posX, posY );
    }

    /**
     * Draws six digits right-aligned at posX in three pairs with frame 11 between the pairs. The
     * third digit from the right is taken mod 6, so the middle pair runs 00 to 59 and the left
     * pair holds the rest mod 100. Example: 12345 gives 5 and 4, then 3 and 12 % 6 = 0, then 2 and
     * 0, shown as 02, 03, 45.
     */
    private void drawValue(Graphics graphics, int posX, int posY, int value) {
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value % 10, posX, posY );
        value /= 10;
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value % 10, posX, posY );
        value /= 10;
        // Separators sit 3 pixels from the neighbouring digit instead of a full digit step.
        posX -= 3;
        digitSprites.drawFrame( graphics, 11, posX, posY );
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value % 10, posX, posY );
        value /= 10;
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value % 6, posX, posY );
        value /= 6;
        posX -= 3;
        digitSprites.drawFrame( graphics, 11, posX, posY );
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value % 10, posX, posY );
        value /= 10;
        posX -= digitWidth;
        digitSprites.drawFrame( graphics, value % 10, posX, posY );
    }

    /**
     * The array is copied first so the appended on/off and volume words go into the copy and
     * repeated calls do not pile up on settingLabels. volume stays within 0 to 3, picking texts 19
     * to 22.
     */
    private String[] buildLabels() {
        String[] labels = new String[ settingLabels.length ];
        System.arraycopy( settingLabels, 0, labels, 0, settingLabels.length );
        labels[ 0 ] += ( " " + ( GameScreen.sfxEnabled ? GameScreen.texts[15] : GameScreen.texts[16] ) );
        labels[ 1 ] += ( " " + ( GameScreen.musicOn ? GameScreen.texts[17] : GameScreen.texts[18] ) );
        labels[2] += ( " " + GameScreen.texts[19 + GameScreen.volume] );
        return labels;
    }

    /**
     * Sets up a fade that renderFrame advances: each channel becomes start + (step * fadeProgress
     * >> 14), with step = ((to - from) << 14) / durationMs, so at fadeProgress == durationMs it
     * reaches the target up to rounding. Example: 235 to 0 over 16384 gives step -235, and
     * halfway, at 8192, the channel is 117. fromColor -1 starts from the colour currently shown.
     */
    private void startColorFade(int fromColor, int toColor, int durationMs ){
        int fromR;
        if ( fromColor == -1 ){
            fromR = colorRed;
        } else {
            fromR = ( fromColor >> 16 ) & 0xFF;
        }
        int toR = ( toColor >> 16 ) & 0xFF;
        colorRed = fromR;
        colorRedStart = fromR;
        colorRedStep = ( ( toR - fromR ) << 14 ) / durationMs;
        int fromG;
        if ( fromColor == -1 ){
            fromG = colorGreen;
        } else {
            fromG = ( fromColor >> 8 ) & 0xFF;
        }
        int toG = ( toColor >> 8 ) & 0xFF;
        colorGreen = fromG;
        colorGreenStart = fromG;
        colorGreenStep = ( ( toG - fromG ) << 14 ) / durationMs;
        int fromB;
        if ( fromColor == -1 ){
            fromB = colorBlue;
        } else {
            fromB = ( fromColor >> 0 ) & 0xFF;
        }
        int toB = ( toColor >> 0 ) & 0xFF;
        colorBlue = fromB;
        colorBlueStart = fromB;
        colorBlueStep = ( ( toB - fromB ) << 14 ) / durationMs;
        // -1 makes the next renderFrame set progress to 0 without advancing, so the first frame of
        // the fade shows the start colour.
        fadeProgress = -1;
        fadeSteps = durationMs;
    }

    /**
     * Paints both images of each item and resets the column so the items slide in from the right.
     * code is the caption prefix, and items may have at most five entries.
     */
    private void setItems(String[] items, String code ) {
        itemCount = items.length;
        for ( int i=0; i<itemCount; i++ ){
            for ( int s=0; s<2; s++ ){
                Graphics graphics = itemGraphics[i][s];
                graphics.setColor( s == ITEM_FIRST ? COLOR_PALE : COLOR_LIGHT );
                graphics.fillRect( 0, 0, itemWidth, itemHeight );
                graphics.setColor( s == ITEM_FIRST ? COLOR_LIGHT : COLOR_DARK );
                graphics.setFont( fontHeader );
                // The caption is the code, a dash and the 1-based row, e.g. "001/03-2".
                String caption = code + "-" + ( i+1 );
                graphics.drawString( caption, s != ITEM_FIRST ? 2 : ( itemWidth - 2 - fontHeader.stringWidth( caption ) ), 1, ANCHOR_TOP_LEFT );
                graphics.setColor( s == ITEM_FIRST ? COLOR_DARK : COLOR_PALE );
                graphics.setFont( fontCurrent );
                graphics.drawString( items[i], s != ITEM_FIRST ? 2 : ( itemWidth - 2 - fontCurrent.stringWidth( items[i] ) ), 1 + headerLine, ANCHOR_TOP_LEFT );
            }
            // Each item starts off the right edge.
            itemScrollX[i] = GameScreen.screenWidth << 14;
            itemTargetX[i] = itemColumnX;
            // Items are stacked one pixel apart in plain pixels, below the logo.
            itemScrollY[i] = 4 + logoSprite.height + 3 + i * ( itemHeight + 1 );
            itemSlide[i] = 0;
            // Item i waits 1638 * i before sliding in; item 2, for example, starts after 3276.
            itemTargetDelay[i] = 1638 * i;
        }
        listOffset = 0;
        selectedItem = 0;
        leaving = false;
        needRedraw = true;
        listDirty = true;
    }

    /**
     * Prepares a screen and sets screenId; drawing happens in the following renderFrame calls. It
     * does not reset listKind, so cases that call setListItems for wrapped text rely on
     * renderFrame having set listKind back to 0.
     */
    private void showScreen( int targetScreen ) {
        switch ( targetScreen ){
            case 6:
                setHeader( GameScreen.texts[41] );
                // The entry row starts off the right edge and slides in while entryState is 0.
                entryScrollX = GameScreen.screenWidth << 14;
                entryState = 0;
                entryDirty = true;
                multiTapTimer = 0;
                // -1 means no key is pending, so the first key press starts on the cursor cell.
                lastKeyGroup = -1;
                cursorIndex = 0;
                // The cursor starts after the existing name and at most on the last cell. The
                // name must not be longer than ENTRY_MAX, since the copy below indexes entryChars
                // by its length.
                entryLength = GameScreen.playerName.length();
                if ( entryLength >= ENTRY_MAX ){
                    entryLength = ENTRY_MAX-1;
                }
                entryChars = new char[ ENTRY_MAX ];
                int length;
                for ( length = 0; length < GameScreen.playerName.length(); length++ ){
                    entryChars[ length ] = GameScreen.playerName.charAt( length );
                }
                // Pads with spaces; updateEntry counts non-space cells and the slide-out trims
                // trailing spaces.
                for ( ; length < ENTRY_MAX; length++ ){
                    entryChars[ length ] = ' ';
                }
                needRedraw = true;
                break;
            case INFO_PAGE_3:
                setListItems( GameScreen.texts[10], GameScreen.texts[7] );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case 9:
            case 12:
                setHeader( null );
                // Screens 9 and 12 fade from the menu background to black over 16384, and
                // renderFrame acts once fadeProgress reaches it. setHeader(null) slides the banner
                // away, and listDirty false keeps the logo from being redrawn.
                startColorFade( COLOR_PALE, 0x000000, 16384 );
                listDirty = false;
                break;
            case 13:
                setHeader( GameScreen.texts[37] );
                setListItems( GameScreen.texts[35], GameScreen.texts[3] );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case 14:
                setHeader( GameScreen.texts[39] );
                // Kind 1 lists the time table; the left strip text depends on whether this follows
                // a full run, gameMode 2.
                listKind = 1;
                setListItems( null, GameScreen.texts[38] );
                if ( GameScreen.gameMode == 2 ){
                    setSlideText( ITEM_FIRST, GameScreen.texts[26] );
                } else {
                    setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                }
                setSlideText( ITEM_SECOND, null );
                break;
            case 8:
                setHeader( null );
                // Screen 8 fades from black to the background over 13107 and then shows
                // returnScreen.
                startColorFade( 0x000000, COLOR_PALE, 13107 );
                listDirty = false;
                break;
            case 15:
                setHeader( GameScreen.texts[39] );
                listKind = 2;
                setListItems(null, GameScreen.texts[44] );
                setSlideText( ITEM_FIRST, null );
                setSlideText( ITEM_SECOND, GameScreen.texts[24] );
                break;
            case 16:
                setHeader( GameScreen.texts[39] );
                listKind = 3;
                setListItems(null, GameScreen.texts[45] );
                setSlideText( ITEM_FIRST, null );
                setSlideText( ITEM_SECOND, GameScreen.texts[24] );
                break;
            case 17:
                // Totals are summed before setListItems so the first drawn frame of screen 17
                // already has them.
                totalBonusItems = GameScreen.bonusItems[0] + GameScreen.bonusItems[1] + GameScreen.bonusItems[2];
                totalBonusCollected = GameScreen.bonusCollected[0] + GameScreen.bonusCollected[1] + GameScreen.bonusCollected[2];
                totalTime = GameScreen.raceTimes[0] + GameScreen.raceTimes[1] + GameScreen.raceTimes[2];
                totalFinalTime = digitRowValues[0] + digitRowValues[1] + digitRowValues[2];
                setHeader( GameScreen.texts[39] );
                listKind = 4;
                setListItems(null, GameScreen.texts[46] );
                setSlideText( ITEM_FIRST, null );
                setSlideText( ITEM_SECOND, GameScreen.texts[24] );
                break;
            case 18:
                setHeader( GameScreen.texts[4] );
                setListItems(GameScreen.texts[36], GameScreen.texts[37] );
                setSlideText( ITEM_FIRST, GameScreen.texts[24] );
                setSlideText( ITEM_SECOND, null );
                break;
            case MENU_MAIN:
                setHeader( GameScreen.texts[37] );
                setSlideText( ITEM_FIRST, null );
                setSlideText( ITEM_SECOND, null );
                setItems( ITEMS_MAIN, "001" );
                break;
            case 5:
                setHeader( GameScreen.texts[43] );
                setItems( buildLabels(), "001/03" );
                setSlideText( ITEM_FIRST, null );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case MENU_INFO:
                setHeader( GameScreen.texts[40] );
                setItems( ITEMS_INFO, "001/01" );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case 7:
                setHeader( GameScreen.texts[39] );
                setItems( ITEMS_PLAY, "001/02" );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case INFO_PAGE_1:
                setListItems( GameScreen.texts[8], GameScreen.texts[5] );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case INFO_PAGE_2:
                setListItems( GameScreen.texts[9], GameScreen.texts[6] );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case 10:
                setHeader( GameScreen.texts[42] );
                setItems( ITEMS_EVENTS, "001/02/2" );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
            case 11:
                setHeader( GameScreen.texts[39] );
                setListItems(GameScreen.texts[34], GameScreen.texts[29] );
                setSlideText( ITEM_FIRST, GameScreen.texts[25] );
                setSlideText( ITEM_SECOND, null );
                break;
        }
        screenId = targetScreen;
        GameScreen.getFrameDelta();
    }

    /**
     * Compares references, so calling it every frame with the same text, as updateEntry does, does
     * not restart the animation; a different text sets state 1, which drawStrip plays out before
     * showing pendingHeader.
     */
    private void setSlideText(int index, String text ) {
        if ( text != currentHeader[ index ] ) {
            pendingHeader[index] = text;
            slideState[index] = 1;
        }
    }

    /**
     * Compares with bannerText, the text currently painted, not the pending one. A change starts
     * STATE_CHANGE, which slides the banner out and back in with the new text.
     */
    private void setHeader( String text ) {
        // Compares references like setSlideText, so repeating the same text entry leaves the
        // banner alone.
        if ( text != bannerText ) {
            headerText = text;
            bannerState = STATE_CHANGE;
        }
    }

    /**
     * Fills itemLabels for the current listKind and resets scrolling, caption and exit state. Kind
     * 0 wraps body at 80 percent of the screen width; the other kinds ignore body and take fixed
     * labels.
     */
    private void setListItems(String body, String caption ) {
        switch ( listKind ){
            default:
                itemLabels = wrapText( fontCurrent, body, GameScreen.screenWidth * 80 / 100 );
                itemMarked = new boolean[ itemLabels.length ];
                for ( int i=0; i<itemLabels.length; i++ ) {
                    // A leading "|" marks a line; it is removed and drawList draws a square before
                    // the line.
                    if ( itemLabels[i].startsWith("|") ) {
                        itemLabels[i] = itemLabels[i].substring(1);
                        itemMarked[i] = true;
                    } else {
                        itemMarked[i] = false;
                    }
                }
                break;
            case 2:
            case 4:
                itemLabels = new String[3];
                itemLabels[0] = GameScreen.texts[47];
                itemLabels[1] = GameScreen.texts[48];
                itemLabels[2] = GameScreen.texts[49];
                break;
            case 3:
                itemLabels = new String[3];
                itemLabels[0] = GameScreen.texts[31];
                itemLabels[1] = GameScreen.texts[32];
                itemLabels[2] = GameScreen.texts[33];
                break;
            case 1:
                // Shares the array itself, so changes to GameScreen.highScoreNames show in this
                // list.
                itemLabels = GameScreen.highScoreNames;
                break;
        }
        // -1 differs from scrollOffset 0, so drawList draws on the first frame.
        lastScrollOffset = -1;
        scrollOffset = 0;
        captionText = caption;
        captionDrawn = false;
        leaving = false;
        needRedraw = true;
        listDirty = true;
    }

    /**
     * Runs once per process: it returns as soon as highScoreNames exists. The field order must
     * match saveSettings: two booleans, the volume byte, the player name, then eight pairs of name
     * and time.
     */
    private void loadSettings() {
        if ( GameScreen.highScoreNames != null ){
            return;
        }
        GameScreen.highScoreNames = new String[8];
        GameScreen.highScoreTimes = new int[8];
        GameScreen.raceTimes = new int[3];
        GameScreen.bonusItems = new int[3];
        GameScreen.bonusCollected = new int[3];
        try {
            // Any failure, such as a missing record or too few bytes, goes to the catch block.
            DataInputStream input = new DataInputStream( new ByteArrayInputStream( GameScreen.loadRecord( "SETTINGS" ) ) );
            GameScreen.sfxEnabled = input.readBoolean();
            GameScreen.musicOn = input.readBoolean();
            GameScreen.volume = input.readByte();
            GameScreen.playerName = input.readUTF();
            for ( int i=0; i<8; i++ ){
                GameScreen.highScoreNames[i] = input.readUTF();
                GameScreen.highScoreTimes[i] = input.readInt();
            }
            input.close();
        }
        catch ( Exception ex ){
            // The defaults replace music, volume, name and the whole table; sfxEnabled keeps
            // whatever was read or held before. Default times rise from 30000 by 2000 per row to
            // 44000, so the table stays ordered best first; drawValue shows 30000 as 05, 00, 00.
            GameScreen.musicOn = false;
            GameScreen.volume = 1;
            GameScreen.playerName = "";
            for ( int i=0; i<8; i++ ){
                GameScreen.highScoreNames[i] = GameScreen.texts[50];
                GameScreen.highScoreTimes[i] = (300 + i*20) * 100;
            }
        }
    }

    /**
     * Writes the fields in the order loadSettings reads them. Any exception is ignored, and the
     * stored record then stays as it was.
     */
    private void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream( bytes );
            output.writeBoolean( GameScreen.sfxEnabled );
            output.writeBoolean( GameScreen.musicOn );
            output.writeByte( GameScreen.volume );
            output.writeUTF( GameScreen.playerName );
            for ( int i=0; i<8; i++ ){
                output.writeUTF(GameScreen.highScoreNames[i] );
                output.writeInt(GameScreen.highScoreTimes[i] );
            }
            // DataOutputStream writes straight into the byte array, so its bytes are complete
            // before close.
            GameScreen.saveRecord( "SETTINGS", bytes.toByteArray() );
            output.close();
        }
        catch ( Exception ex ){
        }
    }

    /**
     * Per frame: clamp the step, paint background, logo, banner and strip, advance the fade, then
     * run the current screen's logic, which draws its content and may call showScreen and return
     * early.
     */
    public final int renderFrame( Graphics graphics, int deltaMs ) {
        // The clamp keeps deltaMs * 10 below 16384, so the eased moves that step by pixel distance
        // * deltaMs * 10 in 14-bit units never pass their target in one frame.
        if ( deltaMs > 1638 ){
            deltaMs = 1638;
        }
        // Forces a full redraw after the screen was hidden.
        if ( GameScreen.hidden ) {
            needRedraw = true;
            GameScreen.hidden = false;
            GameScreen.getFrameDelta();
        }

        // Fade screens repaint the whole screen in the fade colour every frame; other screens only
        // on a full redraw.
        if ( needRedraw || screenId == 9 || screenId == 12 || screenId == 8 ){
            if ( screenId == 9 || screenId == 12 || screenId == 8 ){
                graphics.setColor( colorRed, colorGreen, colorBlue );
            } else {
                graphics.setColor( COLOR_PALE );
            }
            graphics.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        }
        if ( needRedraw && listDirty ){
            logoSprite.drawFrame(graphics, 0, GameScreen.screenWidth >> 4, 3 );
        }
        updateBanner( graphics, deltaMs );
        drawStrip(graphics, deltaMs );

        // Progress is capped at fadeSteps so screens can test equality to see that the fade is
        // complete.
        if ( fadeProgress < 0 ){
            fadeProgress = 0;
        } else {
            fadeProgress += deltaMs;
            if ( fadeProgress > fadeSteps ) {
                fadeProgress = fadeSteps;
            }
            colorRed = colorRedStart + ( ( colorRedStep * fadeProgress ) >> 14 );
            colorGreen = colorGreenStart + ( ( colorGreenStep * fadeProgress ) >> 14 );
            colorBlue = colorBlueStart + ( ( colorBlueStep * fadeProgress ) >> 14 );
        }

        switch ( screenId ){
        /////////////////////////////////////////////////////
        // Main menu
        /////////////////////////////////////////////////////
        case MENU_MAIN:
            // drawItems returns false once the exit animation finishes; selectedItem then picks
            // the next screen.
            if ( !drawItems( graphics, deltaMs ) ){
                switch ( selectedItem ){
                    case 0:
                        showScreen( MENU_INFO );
                        return 0;
                    case 1:
                        showScreen( 7 );
                        return 0;
                    case 2:
                        showScreen( 5 );
                        return 0;
                    case 3:
                        showScreen( 13 );
                        return 0;
                    case 4:
                        showScreen( 18 );
                        return 0;
                }
            }
            break;
        /////////////////////////////////////////////////////
        // First main menu entry
        /////////////////////////////////////////////////////
        case MENU_INFO:
            // Bit 0x80 of pressedKeys backs out of menus and pages; bit 1 confirms inside
            // drawItems and drawList.
            if ( ( GameScreen.pressedKeys & 0x80 ) != 0 ) {
                showScreen( MENU_MAIN );
                return 0;
            }
            if ( drawItems( graphics, deltaMs ) ) {
                break;
            }
            switch ( selectedItem ) {
            case 0:
                showScreen( INFO_PAGE_1 );
                return 0;
            case 1:
                showScreen( INFO_PAGE_2 );
                return 0;
            case 2:
                showScreen( INFO_PAGE_3 );
                return 0;
            }
            break;
        /////////////////////////////////////////////////////
        // Text pages
        /////////////////////////////////////////////////////
        case INFO_PAGE_1:
		case INFO_PAGE_2:
		case INFO_PAGE_3:
            // Leaves for MENU_INFO once drawList's exit ends or 0x80 is pressed.
            if ( drawList( graphics, deltaMs ) ){
                if ( ( GameScreen.pressedKeys & 0x80 ) == 0 ) {
                    break;
                }
            }
            showScreen( MENU_INFO );
            return 0;
        /////////////////////////////////////////////////////
        // Settings
        /////////////////////////////////////////////////////
        case 5: {
                if ( ( GameScreen.pressedKeys & 0x80 ) != 0 ) {
                    showScreen( MENU_MAIN );
                    return 0;
                }
                if ( drawItems( graphics, deltaMs ) ) {
                    break;
                }
                // setItems below rebuilds the labels, which restarts the slide-in and resets
                // selectedItem, so the old selection is put back afterwards.
                int previousSelected = selectedItem;
                switch ( selectedItem ){
                case 0:
                    // Turning sound on restarts the menu music; turning it off stops it.
                    GameScreen.sfxEnabled = !GameScreen.sfxEnabled;
                    if ( GameScreen.sfxEnabled ) {
                        GameScreen.playSound( GameScreen.loadSound( "/AdidasThemeSP" ), 0, 1 );
                    } else {
                        GameScreen.stopSound();
                    }
                    saveSettings();
                    break;
                case 1:
                    GameScreen.musicOn = !GameScreen.musicOn;
                    saveSettings();
                    break;
                case 2:
                    // Volume cycles 0, 1, 2, 3, 0.
                    GameScreen.volume++;
                    GameScreen.volume %= 4;
                    SpriteSheet.clearCache();
                    saveSettings();
                    break;
                case 3:
                    // After name entry the settings screen opens again.
                    showScreen( 6 );
                    returnScreen = 5;
                    break;
                }
                setItems( buildLabels(), "001/03" );
                selectedItem = previousSelected;
                return 0;
            }
        /////////////////////////////////////////////////////
        // Name entry
        /////////////////////////////////////////////////////
        case 6:
            // updateEntry returns false after the row has slid out; the name is then saved.
            if ( updateEntry( graphics, deltaMs ) ){
                break;
            }
            saveSettings();
            showScreen( returnScreen );
            return 0;
        /////////////////////////////////////////////////////
        // Second main menu entry
        /////////////////////////////////////////////////////
        case 7:
            if ( ( GameScreen.pressedKeys & 0x80 ) != 0 ) {
                showScreen( MENU_MAIN );
                return 0;
            }
            if ( drawItems( graphics, deltaMs ) ) {
                break;
            }
            switch ( selectedItem ) {
            case 0:
                GameScreen.currentEvent = 0;
                GameScreen.gameMode = 2;
                // A race needs a non-empty name; without one, name entry runs first and then
                // starts the race through screen 9.
                if ( GameScreen.playerName != null && GameScreen.playerName.length() != 0 ){
                    showScreen( 9 );
                } else {
                    showScreen( 6 );
                    returnScreen = 9;
                }
                return 0;
            case 1:
                showScreen( 10 );
                return 0;
            case 2:
                showScreen( 11 );
                return 0;
            case 3:
                selectedRow = -1;
                showScreen( 14 );
                return 0;
            }
            break;
        /////////////////////////////////////////////////////
        // Start game
        /////////////////////////////////////////////////////
        case 9:
            // Once the fade to black completes, cheatEnabled is set when the name equals one fixed
            // string, and 1 is returned to start the race.
            if ( fadeProgress == fadeSteps ){
                GameScreen.cheatEnabled = GameScreen.playerName.compareTo( "1CHEAT1" ) == 0;
                return 1;
            }
            break;
        case 10:
            if ( ( GameScreen.pressedKeys & 0x80 ) != 0 ) {
                showScreen( 7 );
                return 0;
            }
            if ( drawItems( graphics, deltaMs ) ) {
                break;
            }
            // Item index 0..2 becomes currentEvent, which indexes raceTimes, bonusItems and
            // bonusCollected on the results screens.
            GameScreen.currentEvent = selectedItem;
            GameScreen.gameMode = 1;
            showScreen( 9 );
            return 0;
        case 11:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x80 ) == 0 ) {
                break;
            }
            showScreen( 7 );
            return 0;
        case 12:
            if ( fadeProgress == fadeSteps ){
                // Returns -1 once the exit fade completes.
                return -1;
            }
            break;
        case 8:
            if ( fadeProgress == fadeSteps ){
                showScreen( returnScreen );
                return 0;
            }
            break;
        /////////////////////////////////////////////////////
        // Text page
        /////////////////////////////////////////////////////
        case 13:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x80 ) == 0 ) {
                break;
            }
            showScreen( MENU_MAIN );
            return 0;
        /////////////////////////////////////////////////////
        // High score table
        /////////////////////////////////////////////////////
        case 14:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x80 ) == 0 ) {
                break;
            }
            // Back to wrapped text for the next list.
            listKind = 0;
            // Mode 2 comes from the start on screen 7; it is reset to 0 when returning to the
            // main menu.
            if ( GameScreen.gameMode == 2 ){
                showScreen( MENU_MAIN );
                GameScreen.gameMode = 0;
            } else {
                showScreen( 7 );
            }
            return 0;
        /////////////////////////////////////////////////////
        // Race results
        /////////////////////////////////////////////////////
        case 15:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x100 ) == 0 ) {
                break;
            }
            listKind = 0;
            // With gameMode 1 one race is shown and it returns to the main menu. Otherwise races
            // run for currentEvent 0, 1 and 2 before screens 16 and 17.
            if ( GameScreen.gameMode == 1 ){
                showScreen( MENU_MAIN );
            } else if ( GameScreen.currentEvent >= 2 ){
                showScreen( 16 );
            } else {
                GameScreen.currentEvent++;
                showScreen( 9 );
            }
            return 0;
        case 16:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x100 ) == 0 ) {
                break;
            }
            listKind = 0;
            showScreen( 17 );
            return 0;
        /////////////////////////////////////////////////////
        // Session totals
        /////////////////////////////////////////////////////
        case 17:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x100 ) == 0 ) {
                break;
            }
            listKind = 0;
            // Inserts a new local
            // highscore if relevant
            selectedRow = -1;
            // Walks the rows best first and inserts at the first row with a larger time; an equal
            // time goes below it. Example: with the default table a total of 31000 lands at row 1,
            // rows 1 to 6 move down one and the old row 7 is dropped. Without a better time
            // selectedRow stays -1.
            for ( int i=0; i<ENTRY_MAX; i++ ){
                if ( totalFinalTime >= GameScreen.highScoreTimes[i] ){
                    continue;
                }
                for ( int j=ENTRY_MAX-1; j>=i+1; j-- ){
                    GameScreen.highScoreNames[j] = GameScreen.highScoreNames[j-1];
                    GameScreen.highScoreTimes[j] = GameScreen.highScoreTimes[j-1];
                }
                GameScreen.highScoreNames[i] = GameScreen.playerName;
                GameScreen.highScoreTimes[i] = totalFinalTime;
				// The new table is saved at once.
				saveSettings();
                selectedRow = i;
                break;
            }
            showScreen( 14 );
            return 0;
        /////////////////////////////////////////////////////
        // Last main menu entry, leads to exit
        /////////////////////////////////////////////////////
        case 18:
            if ( drawList( graphics, deltaMs ) && ( GameScreen.pressedKeys & 0x80 ) == 0 ) {
                break;
            }
            showScreen( 12 );
            return 0;
        }
        // Reached only when no screen change returned early.
        needRedraw = false;
        return 0;
    }

    /**
     * Draws the side bar and the item column, recentres the list when it is taller than the area,
     * animates each item and reads selection keys. Returns false only while leaving, in a frame
     * where no item needed drawing, that is every item has reached its target and slide.
     */
    private boolean drawItems( Graphics graphics, int deltaMs ) {
        drawSideBar( graphics, deltaMs );
        boolean settled = true;
        // Scrolling runs only when the items are taller than the list area and the exit has not
        // begun.
        if ( ( itemScrollY[itemCount-1] + itemHeight - listTop ) <= listHeight || leaving ){
            // nothing
        } else {
            // Moves listOffset toward putting the selected item's centre on the area's centre, by
            // at most SCROLL_SPEED * deltaMs. Example: centre 100, item centre 120, deltaMs 50:
            // step 5000 against a gap of 20 << 14 = 327680, so listOffset falls by 5000.
            int centerY = listTop + ( listHeight >> 1 );
            int selectedY = itemScrollY[selectedItem] + ( itemHeight >> 1 ) + ( listOffset >> 14 );
            if ( selectedY > centerY ){
                int stepUp = SCROLL_SPEED * deltaMs;
                if ( stepUp > ( ( selectedY - centerY ) << 14 ) ) {
                    stepUp = ( selectedY - centerY ) << 14;
                }
                listOffset -= stepUp;
            } else if ( selectedY < centerY ){
                int stepDown = SCROLL_SPEED * deltaMs;
                if ( stepDown > ( ( centerY - selectedY ) << 14 ) ) {
                    stepDown = ( centerY - selectedY ) << 14;
                }
                listOffset += stepDown;
            }
            // The offset is kept between 0 and minus the overflow height.
            if ( listOffset > 0 ){
                listOffset = 0;
            }
            int totalHeight = itemScrollY[itemCount-1] + itemHeight - listTop;
            if ( listOffset < -( ( totalHeight - listHeight ) << 14 ) ) {
                listOffset = -( ( totalHeight - listHeight ) << 14 );
            }
            // Clears the column and sets needRedraw so every item is drawn again at the new
            // offset.
            graphics.setColor( COLOR_PALE );
            graphics.fillRect( scrollBarX + 1, listTop, GameScreen.screenWidth, listHeight );
            needRedraw = true;
        }
        for ( int i=itemCount-1; i>=0; i-- ){
            int targetSlide;
            if ( i == selectedItem ) {
                targetSlide = itemWidth << 14;
            } else {
                targetSlide = 0;
            }
            // Items already at rest are skipped unless a full redraw is due.
            if ( itemSlide[i] != targetSlide || itemScrollX[i] != itemTargetX[i] || needRedraw ){
                settled = false;
                graphics.setClip( 0, listTop, GameScreen.screenWidth, listHeight );
                int distance = itemScrollX[i] - itemTargetX[i];
                if ( distance == 0 ){
                    // nothing
                } else if ( itemTargetDelay[i] > 0 ){
                    itemTargetDelay[i] -= deltaMs;
                } else if ( distance > 0 ){
                    if ( distance < 16384 ){
                        itemScrollX[i] = itemTargetX[i];
                    } else {
                        itemScrollX[i] -= ( distance >> 14 ) * deltaMs * 10;
                    }
                } else {
                    graphics.setColor( COLOR_PALE );
                    graphics.fillRect( itemColumnX >> 14, itemScrollY[i] + ( listOffset >> 14 ), itemWidth, itemHeight + 1 );
                    itemScrollX[i] += 240 * deltaMs;
                    if ( itemScrollX[i] > itemTargetX[i] ) {
                        itemScrollX[i] = itemTargetX[i];
                    }
                }
                // The slide eases by slideStep >> 12 per deltaMs unit and snaps once within two
                // pixels (32768).
                int slideStep = targetSlide - itemSlide[i];
                itemSlide[i] += ( slideStep >> 12 ) * deltaMs;
                int slideD2 = targetSlide - itemSlide[i];
                if ( slideD2 < 0 ) {
                    slideD2 = -slideD2;
                }
                if ( slideD2 < 32768 ) {
                    itemSlide[i] = targetSlide;
                } else {
                    // nothing
                }
                int drawX = itemScrollX[i] >> 14;
                int drawY = itemScrollY[i] + ( listOffset >> 14 );
                // ITEM_FIRST is clipped to itemWidth minus 1.25 times the slide; a 40-pixel slide
                // leaves 145 - 50 = 95 pixels of a 145-pixel item. It is skipped once the slide
                // covers the whole item, unless redrawing.
                if ( ( itemSlide[i] >> 14 ) != itemWidth || needRedraw ) {
                    graphics.setClip( drawX, listTop, itemWidth - ( ( itemSlide[i] + ( itemSlide[i] >> 2 ) ) >> 14 ), listHeight );
                    graphics.drawImage( itemImages[i][ITEM_FIRST], drawX, drawY, ANCHOR_TOP_LEFT );
                } else {
                    // nothing
                }
                // ITEM_SECOND shows only its rightmost itemSlide pixels, so it grows in from the
                // right edge.
                graphics.setClip( drawX + itemWidth - ( itemSlide[i] >> 14 ), listTop, 1000, listHeight );
                graphics.drawImage( itemImages[i][ITEM_SECOND], drawX, drawY, ANCHOR_TOP_LEFT );
            } else {
                // nothing
            }
        }
        if ( leaving ){
            if ( settled ){
                return false;
            }
        } else {
            // Bit 1 confirms: every item heads off to the right, and the selected one waits 4915
            // before it moves.
            if ( ( GameScreen.pressedKeys & 1 ) != 0 ) {
                for ( int i=itemCount-1; i>=0; i-- ){
                    itemTargetX[i] = GameScreen.screenWidth << 14;
                }
                itemTargetDelay[selectedItem] = 4915;
                for ( int i=0; i<7; i++ ){
                    // Sparks stop where they are; drawSideBar then sends them to listTop while
                    // leaving.
                    sparkTargetY[i] = sparkY[i];
                }
                leaving = true;
            } else {
                // nothing
            }
            // Bit 0x20 selects the previous item and 0x40 the next, both wrapping around.
            if ( ( GameScreen.pressedKeys & 0x20 ) != 0 ){
                selectedItem--;
                if ( selectedItem < 0 ) {
                    selectedItem = itemCount - 1;
                }
            } else if ( ( GameScreen.pressedKeys & 0x40 )  == 0 ){
                // nothing
            }
            else{
                selectedItem++;
                if ( selectedItem >= itemCount ) {
                    selectedItem = 0;
                }
            }
        }
        return true;
    }

    /**
     * Returns false once the entry row has slid out. By then the name has lost its trailing
     * spaces and entryChars is null, which also makes keyDown ignore keys.
     */
    private boolean updateEntry(Graphics graphics, int deltaMs) {
		// entryState: 0 sliding in, 1 sliding out, 2 editing
		switch (entryState) {
		case 0: {
			// Eases in like the items and switches to editing once at the column.
			int distance = entryScrollX - itemColumnX;
			entryScrollX -= (distance >> 14) * deltaMs * 10;
			if (entryScrollX <= itemColumnX) {
				entryScrollX = itemColumnX;
				entryState = 2;
			}
			break;
		}
		// Slides out twice as fast, painting the background over the strip the row has just left.
		case 1: {
			int oldX = entryScrollX;
			int distance = entryScrollX - (GameScreen.screenWidth << 14);
			entryScrollX -= (distance >> 14) * deltaMs * 20;
			graphics.setColor(COLOR_PALE);
			graphics.fillRect(oldX >> 14, entryY, ((entryScrollX - oldX) >> 14) + 1, entryRowHeight);
			if (entryScrollX >= GameScreen.screenWidth << 14) {
				// The name holds the eight buffer characters and confirming needs three non-space
				// ones, so this loop always stops on a non-space.
				while (GameScreen.playerName.charAt(GameScreen.playerName.length() - 1) == ' ') {
					GameScreen.playerName = GameScreen.playerName.substring(0, GameScreen.playerName.length() - 1);
				}
				entryChars = null;
				return false;
			}
		}
		}
		// When the timer runs out the cursor moves one cell right and the key group resets; on the
		// last cell it stays, so the same key keeps cycling that cell.
		if (multiTapTimer > 0) {
			multiTapTimer -= deltaMs;
			if (multiTapTimer <= 0 && entryLength < ENTRY_MAX - 1) {
				entryLength++;
				lastKeyGroup = -1;
				cursorIndex = 0;
				entryDirty = true;
			}
		}
		// Counts non-space cells; three are needed to confirm.
		int filled = 0;
		int pos = 0;
		while (pos < ENTRY_MAX) {
			if (entryChars[pos] != ' ') {
				++filled;
			}
			++pos;
		}
		hasText = filled >= 3;
		// The left strip shows the confirm text once enough cells are filled, the right strip the
		// delete text once the cursor is past the first cell.
		if (hasText) {
			setSlideText(ITEM_FIRST, GameScreen.texts[24]);
		} else {
			setSlideText(ITEM_FIRST, null);
		}
		if (entryLength > 0) {
			setSlideText(ITEM_SECOND, GameScreen.texts[23]);
		} else {
			setSlideText(ITEM_SECOND, null);
		}
		// Bit 0x100 deletes: the cursor steps back unless it sits on a filled last cell, then
		// every cell from the cursor on is cleared. Example: "ABC" with the cursor on cell 3
		// becomes "AB" with the cursor on cell 2.
		if ((GameScreen.pressedKeys & 0x100) != 0 && entryLength > 0) {
			if (entryLength != ENTRY_MAX - 1 || entryChars[ENTRY_MAX - 1] == ' ') {
				--entryLength;
			}
			for (int clear = entryLength; clear < ENTRY_MAX; ++clear) {
				entryChars[clear] = ' ';
			}
			lastKeyGroup = -1;
			multiTapTimer = 0;
			entryDirty = true;
		}
		// Bit 0x80 with three filled cells starts the slide-out.
		if (((GameScreen.pressedKeys & 0x80)) != 0 && hasText) {
			entryState = 1;
		}
		// The row is repainted every frame from its current x to the right edge.
		graphics.setColor(COLOR_LIGHT);
		graphics.fillRect(entryScrollX >> 14, entryY, GameScreen.screenWidth, entryRowHeight);
		graphics.setColor(COLOR_DARK);
		graphics.setFont(fontEntry);
		if (entryDirty) {
			// playerName holds all eight cells, trailing spaces included, until the slide-out
			// trims them.
			GameScreen.playerName = new String(entryChars);
		}
		graphics.drawString(GameScreen.playerName, (entryScrollX >> 14) + 2, entryY + 1, ANCHOR_TOP_LEFT);
		// The cursor underline blinks with bit 0x80 of lastFrameTime and sits under cell
		// entryLength. It is one character wide because the font is monospaced.
		if ((GameScreen.lastFrameTime & 0x80L) != 0L) {
			graphics.setColor(COLOR_PALE);
			graphics.fillRect((entryScrollX >> 14) + 2 + fontEntry.stringWidth(GameScreen.playerName.substring(0, entryLength)), entryY + entryRowHeight - 4, spaceWidth, 3);
		}
		return true;
	}

    /**
     * Draws the bar left of the item column and seven sparks moving along it. sparkY holds a
     * vertical position in 14-bit fixed point.
     */
    private void drawSideBar(Graphics graphics, int deltaMs ) {
        graphics.setColor( COLOR_PALE );
        graphics.fillRect( scrollBarX - 5, listTop, 5, listHeight );
        graphics.setColor( COLOR_DARK );
        graphics.drawLine( scrollBarX, listTop, scrollBarX, listBottom );
        graphics.setColor( 200, 200, 200 );
        for ( int i=6; i>=0; i-- ){
            // A spark first waits out its timer, then moves toward its target by distance *
            // deltaMs >> 13. The long product keeps a distance of hundreds of pixels in 14-bit
            // units, times deltaMs up to 1638, from overflowing int.
            if ( itemWaitTimer[i] > 0 ) {
                itemWaitTimer[i] -= deltaMs;
            } else if ( sparkY[i] != sparkTargetY[i] ) {
                int distance = sparkTargetY[i] - sparkY[i];
                sparkY[i] += (int) ( ( (long) distance * deltaMs ) >> 13 );
                // Clamps any overshoot, and below snaps once within two pixels (32768).
                if (distance>0 && sparkTargetY[i] < sparkY[i] ) {
                    sparkY[i] = sparkTargetY[i];
                }
                if ( distance < 0 && sparkTargetY[i] > sparkY[i] ) {
                    sparkY[i] = sparkTargetY[i];
                }
                int dist2 = sparkTargetY[i] - sparkY[i];
                if ( dist2 < 0 ){
                    dist2 = -dist2;
                }
                if ( dist2 < 32768 ){
                    sparkY[i] = sparkTargetY[i];
                }
            } else if ( leaving ){
                sparkTargetY[i] = listTop << 14;
            } else {
                // & 0xFFFFF makes the random value non-negative before %, so targets fall from
                // listTop to listTop + listHeight - 6, and waits run from 100 to 1123.
                sparkTargetY[i] = ( ( ( GameScreen.random.nextInt() ) & 0xFFFFF ) % ( listHeight - 5 ) + listTop ) << 14;
                itemWaitTimer[i] = 100 + ( ( GameScreen.random.nextInt() ) & 0x3FF );
            }
            int sparkTop = sparkY[i] >> 14;
            // Sparks outside the bar's range are not drawn.
            if ( sparkTop < listTop || sparkTop > listBottom - 5 ) {
                // nothing
            } else {
                graphics.fillRect( scrollBarX - 5, sparkY[i] >> 14, 5, 5 );
            }
        }
    }

    /**
     * Repaints the strip image only while a side is animating or on a full redraw, and never on
     * the fade screens. Each side covers its old text with a bar growing 60 per deltaMs unit until
     * wider than the text, swaps in pendingHeader, then uncovers it at 30 per unit.
     */
    private void drawStrip(Graphics graphics, int deltaMs ) {
        if ( slideState[ITEM_FIRST] != 2 || slideState[ITEM_SECOND] != 2 || needRedraw ){
            if ( screenId != 9 && screenId != 12 && screenId != 8 ){
                Graphics stripGraphics = this.stripGraphics;
                stripGraphics.setColor( COLOR_LIGHT );
                stripGraphics.fillRect(0, 0, GameScreen.screenWidth, stripHeight );
                stripGraphics.setFont( fontHeader );
                for ( int i=ITEM_FIRST; i<2; i++ ){
                    switch ( slideState[i] ){
                    case 0:
                        slideProgress[i] -= 30 * deltaMs;
                        if ( slideProgress[i] <= 0 ){
                            slideProgress[i] = 0;
                            slideState[i] = 2;
                        }
                        break;
                    case 1:
                        slideProgress[i] += 60 * deltaMs;
                        // With no current text the swap happens at once.
                        if ( currentHeader[i] == null || slideProgress[i] > ( fontHeader.stringWidth( currentHeader[i] ) << 14 ) ){
                            currentHeader[i] = pendingHeader[i];
                            // A null pending text leaves the side in state 1 with nothing drawn.
                            if ( currentHeader[i] != null ){
                                slideProgress[i] = fontHeader.stringWidth( currentHeader[i] ) << 14;
                                slideState[i] = 0;
                            }
                        } else {
                            // nothing
                        }
                        break;
                    }
                    if ( currentHeader[i] == null ){
                        // nothing
                    } else {
                        stripGraphics.setColor( COLOR_PALE );
                        // The left text starts at x 2; the right text ends two pixels from the
                        // right edge.
                        stripGraphics.drawString( currentHeader[i], i == ITEM_FIRST ? 2 : GameScreen.screenWidth - 2 - fontHeader.stringWidth( currentHeader[ITEM_SECOND] ), 1, ANCHOR_TOP_LEFT );
                        stripGraphics.setColor( COLOR_LIGHT );
                        stripGraphics.setFont( fontHeader );
                        if ( i == ITEM_FIRST ){
                            // The left bar grows from the left text's start, the right bar from
                            // the right edge inward.
                            stripGraphics.fillRect( 2, 0, slideProgress[ITEM_FIRST] >> 14, stripHeight );
                        } else {
                            stripGraphics.fillRect( GameScreen.screenWidth - 2 - ( slideProgress[ITEM_SECOND] >> 14 ), 0, slideProgress[ITEM_SECOND] >> 14, stripHeight );
                        }
                    }
                    graphics.drawImage( stripImage, 0, GameScreen.screenHeight - stripHeight, ANCHOR_TOP_LEFT );
                }
            }
        }
    }

    /**
     * Draws the caption, scroll arrows and the rows of itemLabels in the layout of listKind, and
     * handles keys. Returns false when leaving and the fade has finished; kind 0 starts a fade to
     * the background when leaving, other kinds leave as soon as the current fade is done.
     */
    private boolean drawList( Graphics graphics, int deltaMs ){
        Font font = fontCurrent;
        int fontLine = fontCurrentLine;
        // Row heights per kind: text lines fontLine + 1, number rows digit height + 2, and kind 3
        // adds a title bar of fontLine + 3 above its number row.
        int rowHeight = fontLine + 2;
        int entryHeight = fontLine + 1;
        if ( listKind != 0 ){
            entryHeight = digitSprites.height + 2;
        }
        if ( listKind == 3 ){
            entryHeight = digitSprites.height + 2 + fontLine + 3;
        }
        boolean scrollable = false;
        // Rows go below the caption line; when they do not fit, room for the two arrows is taken
        // from the area and the list scrolls.
        int topLimit = listTop + rowHeight + 4;
        int bottomLimit = listBottom - 4;
        if ( entryHeight * itemLabels.length > ( bottomLimit - topLimit ) ){
            scrollable = true;
            topLimit += arrowUpSprite.height;
            bottomLimit -= arrowDownSprite.height;
        }
        int viewHeight = bottomLimit - topLimit;
        int textX = GameScreen.screenWidth * 10 / 100;
        if ( !leaving ){
            if ( ( GameScreen.pressedKeys & 1 ) != 0 ){
                if ( listKind == 0 ){
                    startColorFade(-1, COLOR_PALE, 6553 );
                }
                leaving = true;
            }
            // prevKeys bit 0x40 scrolls toward later rows and 0x20 back, at 100 per deltaMs unit.
            if ( ( GameScreen.prevKeys & 0x40 ) != 0 ){
                scrollOffset -= deltaMs * 100;
            }
            if ( ( GameScreen.prevKeys & 0x20 ) != 0 ){
                scrollOffset += deltaMs * 100;
            }
        }
        if ( leaving && fadeSteps == fadeProgress ){
            return false;
        }
        // The caption is drawn on the first frame or a full redraw, and each time restarts the row
        // text fade from background to dark, so the rows fade in.
        if ( !needRedraw && captionDrawn ){
            // nothing
        } else {
            graphics.setColor( COLOR_LIGHT );
            graphics.setFont( fontHeader );
            graphics.drawString( captionText, ( GameScreen.screenWidth >> 4 ) + 1, listTop, ANCHOR_TOP_LEFT );
            startColorFade( COLOR_PALE, COLOR_DARK, 16384 );
            captionDrawn = true;
        }
        boolean showDown = false;
        // Nothing changed and no fade is running, so nothing is redrawn.
        if ( scrollOffset == lastScrollOffset && !needRedraw && fadeSteps == fadeProgress ){
            return true;
        }
        // The lowest offset is minus the overflow; for a list shorter than the view this branch
        // sets a positive offset, which the up-arrow check below resets to 0.
        if ( scrollOffset <= -( ( itemLabels.length * entryHeight - viewHeight ) << 14 ) ){
            scrollOffset = -( ( itemLabels.length * entryHeight - viewHeight ) << 14 );
            showDown = false;
        } else if ( itemLabels.length * entryHeight <= viewHeight || !scrollable ){
            showDown = false;
        } else {
            showDown = true;
        }
        // - binds tighter than >>, so the arrow's x is (screenWidth - width) / 2; a hidden arrow
        // is painted over with the background.
        if ( !showDown || leaving ){
            graphics.setColor( COLOR_PALE );
            graphics.fillRect( GameScreen.screenWidth - arrowDownSprite.width >> 1, listBottom - arrowDownSprite.height, arrowDownSprite.width, arrowDownSprite.height );
        } else {
            arrowDownSprite.drawFrame( graphics, 0, GameScreen.screenWidth - arrowDownSprite.width >> 1, listBottom - arrowDownSprite.height );
        }
        boolean showUp = true;
        if ( scrollOffset < 0 && scrollable ){
            showUp = true;
        } else {
            scrollOffset = 0;
            showUp = false;
        }
        if ( !showUp || leaving ){
            graphics.setColor( COLOR_PALE );
            graphics.fillRect( GameScreen.screenWidth - arrowUpSprite.width >> 1, listTop + rowHeight, arrowUpSprite.width, arrowUpSprite.height );
        } else {
            arrowUpSprite.drawFrame( graphics, 0, GameScreen.screenWidth - arrowUpSprite.width >> 1, listTop + rowHeight );
        }
        lastScrollOffset = scrollOffset;
        // Draw visible entries
        graphics.setClip(0, topLimit, GameScreen.screenWidth, viewHeight );
        graphics.setColor( COLOR_PALE );
        graphics.fillRect(0, topLimit, GameScreen.screenWidth, viewHeight );
        graphics.setColor( colorRed, colorGreen, colorBlue );
        graphics.setFont( font );
        int rowY;
        // Unscrollable lists are centred vertically: a 100-pixel view with three rows of 20 starts
        // at topLimit + 50 - 30 = topLimit + 20.
        if ( scrollable ){
            rowY = topLimit + ( scrollOffset >> 14 );
        } else {
            rowY = topLimit + ( ( bottomLimit - topLimit ) >> 1 ) - ( ( entryHeight * itemLabels.length ) >> 1 );
        }
        for ( int i=0; i<itemLabels.length; i++ ){
            // textY centres the digit sprites in the row and labelY the text.
            int textY = rowY + ( entryHeight - digitSprites.height >> 1 );
            int labelY = rowY + ( entryHeight - fontLine >> 1 );
            // Rows above the view are skipped; the first row below it ends the drawing.
            if ( rowY <= ( topLimit - entryHeight ) ){
                // nothing
            } else if ( rowY > ( topLimit + viewHeight ) ){
                return true;
            } else if ( listKind == 1 ){
                if ( i != selectedRow || leaving ){
                    // nothing
                } else {
                    // The highlight covers the taller of text and digits plus one pixel above and
                    // below.
                    graphics.setColor( COLOR_LIGHT );
                    graphics.fillRect( labelX - 2, textY < labelY ? textY - 1 : labelY - 1, rightX - labelX + 4, ( fontLine > digitSprites.height ? fontLine : digitSprites.height ) + 2 );
                    graphics.setColor( colorRed, colorGreen, colorBlue );
                }
                // Each row shows rank digit i + 1, the name and the time.
                digitSprites.drawFrame( graphics, i+1, labelX, textY );
                graphics.drawString( itemLabels[i], valueX, labelY, ANCHOR_TOP_LEFT );
                drawValue(graphics, rightX, textY, GameScreen.highScoreTimes[i] );
            } else if ( listKind != 2 ){
                if ( listKind == 3 ){
                    graphics.setColor( colorRed, colorGreen, colorBlue );
                    // Kind 3: a bar filled in the fade colour carries the event name right-aligned
                    // in pale; the label and time are centred in the space below it.
                    int offset = ( fontLine + 2 ) + 1;
                    int totalHeight = offset + ( fontLine > digitSprites.height ? fontLine : digitSprites.height );
                    int labelOffset = offset + ( totalHeight - offset >> 1 );
                    graphics.drawString( GameScreen.texts[49], labelX, rowY + labelOffset - ( fontLine >> 1 ), ANCHOR_TOP_LEFT );
                    drawValue(graphics, rightX, rowY + labelOffset - ( digitSprites.height >> 1 ), digitRowValues[i] );
                    graphics.fillRect( itemColumnX >> 14, rowY, GameScreen.screenWidth, fontLine + 2 );
                    graphics.setColor( COLOR_PALE );
                    graphics.drawString( itemLabels[i], rightX - fontCurrent.stringWidth( itemLabels[i] ), rowY + 1, ANCHOR_TOP_LEFT );
                } else if ( listKind == 4 ){
                    // Kind 4 rows: total time, the bonus pair and the total adjusted time.
                    graphics.drawString( itemLabels[i], labelX, labelY, ANCHOR_TOP_LEFT );
                    if ( i == 0 ){
                        drawValue(graphics, rightX, textY, totalTime );
                    } else if ( i == 1 ){
                        drawTwoValues(graphics, rightX, textY, totalBonusItems, totalBonusCollected );
                    }
                    if ( i != 2 ){
                        // nothing
                    } else {
                        drawValue(graphics, rightX, textY, totalFinalTime );
                    }
                } else {
                    // Kind 0: wrapped text at 10 percent of the width; marked lines get a 6-pixel
                    // square 10 pixels to the left, centred on the line.
                    graphics.drawString( itemLabels[i], textX, rowY, ANCHOR_TOP_LEFT );
                    if ( !itemMarked[i] ){
                        // nothing
                    } else {
                        graphics.fillRect( textX - 10, rowY + ( fontLine >> 1 ) - 3, 6, 6 );
                    }
                }
            } else {
                graphics.drawString( itemLabels[i], labelX, labelY, ANCHOR_TOP_LEFT );
                if ( i == 0 ){
                    // Kind 2 shows the values of the current race, indexed by currentEvent.
                    drawValue(graphics, rightX, textY, GameScreen.raceTimes[ GameScreen.currentEvent ] );
                } else if ( i == 1 ){
                    drawTwoValues(graphics, rightX, textY, GameScreen.bonusItems[ GameScreen.currentEvent ], GameScreen.bonusCollected[ GameScreen.currentEvent ] );
                }
                if ( i != 2 ){
                    // nothing
                } else {
                    drawValue(graphics, rightX, textY, digitRowValues[ GameScreen.currentEvent ] );
                }
            }
            rowY += entryHeight;
        }
        return true;
    }

    /**
     * STATE_CHANGE slides the banner out and, once it is off-screen, paints headerText and switches
     * to STATE_ENTER. STATE_ENTER slides it in to bannerTargetX. STATE_IDLE waits and
     * repaints only on a full redraw. With headerText null the banner stays off-screen.
     */
    private void updateBanner( Graphics bannerCanvasGraphics, int deltaMs ) {
        switch ( bannerState ){
            case STATE_ENTER:
                // Eases left toward bannerTargetX by a share of the remaining distance.
                int diff = bannerX - bannerTargetX;
                bannerX -= ( diff >> 14 ) * deltaMs * 10;
                if ( bannerX <= bannerTargetX ){
                    bannerX = bannerTargetX;
                    bannerState = STATE_IDLE;
                }
                break;
            case STATE_IDLE:
                if ( !needRedraw ){
                    return;
                }
                break;
            case STATE_CHANGE:
                // exitDiff is negative while the banner is on screen, so bannerX grows toward the
                // right edge at twice the entry factor; the old banner area is painted with the
                // current background.
                int exitDiff = bannerX - ( GameScreen.screenWidth << 14 );
                bannerX -= ( exitDiff >> 14 ) * deltaMs * 20;
                if ( screenId == 9 || screenId == 12 || screenId == 8 ){
                    bannerCanvasGraphics.setColor( colorRed, colorGreen, colorBlue );
                } else {
                    bannerCanvasGraphics.setColor( COLOR_PALE );
                }
                bannerCanvasGraphics.fillRect( GameScreen.screenWidth - bannerWidth, bannerY, bannerWidth, bannerHeight );
                if ( bannerX >= ( GameScreen.screenWidth << 14 ) ){
                    if ( headerText == null ){
                        bannerState = STATE_IDLE;
                    } else {
                        // The new text is painted into the off-screen image once, while the banner
                        // is out of view.
                        Graphics graphics = bannerGraphics;
                        graphics.setColor( COLOR_DARK );
                        graphics.fillRect( 0, 0, bannerWidth, bannerHeight );
                        graphics.setColor( COLOR_PALE );
                        graphics.setFont( fontHeader );
                        String text = headerText;
                        graphics.drawString( text, HEADER_PADDING, 1, ANCHOR_TOP_LEFT );
                        bannerX = GameScreen.screenWidth << 14;
                        // The target shows all bannerWidth pixels, flush with the right edge.
                        bannerTargetX = bannerX - ( bannerWidth << 14 );
                        bannerText = text;
                        bannerState = STATE_ENTER;
                    }
                } else {
                    // nothing
                }
                break;
        }
        // An idle banner without a redraw returned above, so this draw runs only while moving or
        // after a redraw; at bannerX equal to the screen width it lands off-screen.
        bannerCanvasGraphics.drawImage( bannerImage, bannerX >> 14, bannerY, ANCHOR_TOP_LEFT );
    }
}
