/*
 * Runs the game's menu screens: a numbered state decides which labels, fonts and images are
 * prepared, and a layout number decides how paint draws them. changeState builds each screen from
 * the shared game.strings table and pushes the previous state onto game.history so popState can go
 * back; setupText does the same for paged text screens. handleKey maps keypad and game-action
 * codes to cursor moves, page turns and state switches, and it also restores or hands over
 * game-level state for pause, restart and stage start. update and paint both gate on
 * game.returnState and game.musicState, so a screen switch blanks the menu briefly and drops keys.
 * release drops the images, labels and motion this screen holds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen implements Constants
{
	/**
	 * cursor is the selected row or chapter, state is the screen id used by changeState, handleKey
	 * and paint, and layout selects the drawing branch in paint.
	 */
	int            cursor,
	               state,
	               layout;
	
	/**
	 * Set to true whenever setupText or a page turn changes the paged text view.
	 */
	boolean        dirty;
	
	/**
	 * Story text wrapped to the screen width minus 2, which paint draws in layout 2.
	 */
	private char[] wrappedText;
	/**
	 * Holds a single Motion whose x and y are fixed point with 8 fractional bits, so paint shifts
	 * them right by 8 to get pixels.
	 */
	private Motion[] scrollers;
	/**
	 * scrolling means the story text is waiting to start or restart a glide; consumed makes the
	 * next paint skip one frame after a key switches screens.
	 */
	private boolean        scrolling,
                       consumed;
	/**
	 * Compared with currentTimeMillis before a new glide starts; 0 and -1 both let it start on the
	 * next frame.
	 */
	private long scrollDeadline;
	
	/**
	 * pageLabel is the page indicator, for example "{ " plus string 314 plus "1/3" on the first of
	 * three pages.
	 */
	private String    title,
	                  pageLabel;
	private String[] labels;
	
	/**
	 * toggleIndex is 0 or 1 and selects one of the two action rows in the challenge view.
	 * savedCursor carries the challenge cursor through states 14, 15 and 16. lineHeight is the
	 * height of one whole page, not of one line.
	 */
	private int            itemCount,
	               		   toggleIndex,
	               		   savedCursor,
	               		   textTop,
						   textY,
	   					   textLength,
	   					   pageIndex,
	   					   pageCount,
	               		   lineHeight;
	/**
	 * Two string ids for layout 1: index 0 is drawn as the upper-case header and index 1 as the
	 * wrapped body.
	 */
	private int[] optionIds;
	
	/**
	 * panelImage is drawn beside a locked stage; selectorImage is drawn on both sides of the
	 * highlighted row.
	 */
	private Image             panelImage,
	                          selectorImage;
	private BitmapFont                   font;
	
	private GameScreen2        game;
	
	/**
	 * Starts in state 0. The state field is already 0, so this first changeState pushes nothing
	 * onto history. returnState 2 makes the first update set musicState to 2, which lets paint
	 * draw.
	 */
	MenuScreen( GameScreen2 _game )
	{
		game = _game;
		changeState( 0, false );
		game.returnState = 2;
		
		savedCursor = 0;
	}
	
	/**
	 * Leaves the splash for the main list. returnState 1 makes the next update set musicState 1;
	 * that update then sets returnState 2, and the update after it sets musicState 2. For those
	 * updates paint draws nothing and handleKey drops keys.
	 */
	public final void enter()
	{
		GameScreen2.loadMoreGames();
		GameScreen2.isSubscriptionEnabled();
		selectorImage = GameScreen2.loadSprite( 6, 23 );
		
		changeState( 1, false );
		
		cursor = 0;
		
		game.returnState = 1;
		
	}
	
	/**
	 * Switches to a paged text state, 7, 9 or 19. It pushes the old state unless the target is 1,
	 * and it keeps cursor as it was, unlike changeState. It then wraps the title and content,
	 * measures them, and splits the content into pages of nine lines.
	 */
	private void setupText( int _state, boolean persistHistory, int titleId, int contentId ) {
		
		if ( state != _state ) {
			if ( _state != 1 ) {
				game.history.push( new Integer( state ) );
			}
			state = _state;
		}
		
		font = game.fonts[0];

		labels = new String[2];
		// Title id 220 is swapped for string 301. The title is upper-cased and wrapped at 116 px
		// with font 2.
		labels[0] = new String( game.fonts[2].wrapText( game.strings[ titleId == 220 ? 301 : titleId ].toUpperCase(), 116 ) );
		
		// The wrapped content is written back into the shared string table, so every later reader
		// of this id gets the wrapped form, and a repeat call wraps it again.
		game.strings[ contentId ] = new String( game.fonts[2].wrapText( game.strings[ contentId ], 116 ) );
		labels[1] = game.strings[ contentId ];
		textLength = game.fonts[2].measureHeight( labels[1].toCharArray() );
		
		// Text window top: a 6 px margin, two title lines, then 2 px more.
		textTop = 6 + ( game.fonts[2].lineHeight << 1 ) + 2;
		// Page height is nine lines of (font line height + 1); for a 10 px font that is 99 px.
		lineHeight = ( ( game.fonts[2].lineHeight + 1 ) * 9 );
		layout = 3;

		textY = textTop;
		pageIndex = 1;
		// Ceiling division: for 250 px of text and a 99 px page, 250 / 99 = 2 with remainder 52,
		// so pageCount becomes 3.
		pageCount = textLength / lineHeight;
		if( textLength % lineHeight != 0 ) pageCount++;
		// The prefix depends on the page: "{ " on the first page, "} " on the last and "{ } " in
		// between, which follows the checks in the page-turn keys.
		pageLabel = ( "{ " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );

		dirty = true;
	
	}
	
	/**
	 * Builds the data for _state. When the state really changes, it pushes the old state unless
	 * the target is 1 or persistHistory is true, and it resets cursor to 0. With an unchanged
	 * state it only rebuilds the data, and ids with no case here, such as 7, 9 and 19, keep
	 * whatever setupText prepared.
	 */
	final void changeState( int _state, boolean persistHistory )
	{
		// The banner is loaded lazily and kept on game, because handleKey and most layouts read
		// its height.
		if( game.bannerImage == null )
		{
			game.bannerImage = GameScreen2.loadSprite( 4, 25 );
		}


		if ( state != _state ) {
			
			// A switch to main state 1 never pushes, and popState passes true, so going back does
			// not push the state being left.
			if( _state != 1 && ! persistHistory ) {
				
				game.history.push( new Integer( state ) );
				
			}

			state = _state;
			
			cursor = 0;
			
		}
		

		int i;
		
		switch ( state ) {
		
		case 0:	// Splash
			
			font = game.fonts[0];
			
			optionIds = new int[ 2 ];
			optionIds[0] = 282;
			optionIds[1] = 283;
			
			layout = 1;

			return;
		
		case 1:	// Main
			
			title = game.strings[ 278 ];
			
			font = game.fonts[0];
			

			// A sixth row appears only when there are more games; row labels come from consecutive
			// strings starting at 210, wrapped at 104 px.
			itemCount = ( GameScreen2.moreGamesCount > 0 ? 6 : 5 );
			layout = 0;
			
			labels = new String[ itemCount ];
			
			for ( i = 0; i < itemCount; i++ ) {
			
				labels[i] = new String( game.fonts[0].wrapText( game.strings[ 210 + i ], 104 ) );
			
			}
			
			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}
			
			
			return;
		
		case 2:	// Stages
			
			title = game.strings[ 279 ];

			font = game.fonts[0];
			
			itemCount = 5;
			layout = 0;

			labels = new String[ 5 ];
			
			for ( i = 0; i < 5; i++ ) {
			
				labels[i] = new String( game.fonts[0].wrapText( game.strings[ 219 + i ], 104 ) );
			
			}

			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}
			
			// panelImage is loaded again on every entry to this state, whether or not it is
			// already set.
			panelImage = GameScreen2.loadSprite(7, 25 );

			cursor = 0;

			return;
		
		case 3:	// Story

			font = game.fonts[0];
			
			// scrolling true with deadline 0 makes paint start a glide on the first frame where
			// the chapter is cleared.
			scrolling = true;
			scrollDeadline = 0;
			
			layout = 2;
			// Five chapters; the left and right keys cycle cursor through them, and the chapter
			// text is string 238 + cursor.
			itemCount = 5;

		if( game.bannerImage == null )
		{
			game.bannerImage = GameScreen2.loadSprite( 4, 25 );
		}

			wrappedText = font.wrapText( game.strings[ 238 + cursor ], game.screenWidth - 2 );

			int h = game.bannerImage.getHeight();

			// h is how far the wrapped text overflows the area above the banner. With a 160 px
			// screen, a 20 px banner and 200 px of text, h = 200 - 140 = 60.
			h = font.measureHeight( wrappedText ) - ( game.screenHeight - h );
			
			System.out.println( "h: " + h );
			scrollers = new Motion[ 1 ];

			if ( h > 0 )
			{
				System.out.println( "hd: " + h );
				// If the text overflows, it starts just below the text area, at screenHeight -
				// bannerHeight + 2 in fixed point. glideTo with the same point and duration 0 only
				// sets the target.
				scrollers[0] = new Motion( ( game.screenWidth >> 1 ) << 8, ( game.screenHeight - game.bannerImage.getHeight() + 2 ) << 8 );
				scrollers[0].glideTo( ( game.screenWidth >> 1 ), game.screenHeight - game.bannerImage.getHeight() + 2, 0 );
			}
			else
			{
				System.out.println( "hs: " + h );
				// 512 is 2 << 8, so text that fits starts 2 px from the top.
				scrollers[0] = new Motion( ( game.screenWidth >> 1 ) << 8, 512 );
			}

			return;

		case 4:	// Options
			
			title = game.strings[ 280 ];

			font = game.fonts[0];
			
			itemCount = 3;
			
			labels = new String[itemCount];
			
			for ( i = 0; i < itemCount; i++ ) {
			
				labels[i] = new String( game.fonts[0].wrapText( game.strings[ 225 + i ], 104 ) );
			
			}
			layout = 0;
			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}

			return;
	
		case 5:	// Settings - Erase Progress?

			font = game.fonts[0];
			
			optionIds = new int[ 2 ];
			optionIds[0] = 227;
			optionIds[1] = 229;
			
			layout = 1;

			return;
		
		case 6:	// How to

			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}

			font = game.fonts[0];
			
			// In layout 4, labels[0] is the title and the rows are labels[1 + j].
			labels = new String[ 1 + 3 ];
			
			labels[0] = game.strings[ 214 ].toUpperCase();
			
			for ( i = 0; i < 3; i++ ) {
			
				labels[ 1 + i ] = new String( font.wrapText( game.strings[ 216 + i ], 116 ) );
			
			}
			
			layout = 4;
			itemCount = 3;
			return;
			
		case 8:	// Power Ups
			
			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}

			font = game.fonts[0];
			
			labels = new String[1+5];

			labels[0] = game.strings[217].toUpperCase();
			
			for ( i = 0; i < 5; i++ ) {
			
				labels[ 1 + i ] = new String( font.wrapText( game.strings[ 219 + i ], 116 ) );
			
			}

			layout = 4;
			itemCount = 5;
			return;

		case 10:// Pause
			
			font = game.fonts[0];
			
			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}
			
			// Six labels but itemCount 5, because labels[0] is the title.
			labels = new String[6];
			
			labels[0] = game.strings[ 4 ];	// Title
			labels[1] = game.strings[ 296 ]; // Resume
			labels[2] = game.strings[ 318 ];	// Restart
			labels[3] = game.strings[ 212 ]; // Options
			labels[4] = game.strings[ 214 ];// How to
			labels[5] = game.strings[ 297 ];// Main menu
			
			layout = 4;
			itemCount = 5;
			cursor = 0;
			return;
		
		case 11:// Pause - Options
			
			font = game.fonts[0];
			
			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}
			
			labels = new String[3];// title + options
			
			labels[0] = game.strings[212]; // Options
			
			for ( i = 0; i < 2; i++ ) {
			
				labels[ 1 + i ] = new String( font.wrapText( game.strings[ 225 + i ], 116 ) );
			
			}
			
			layout = 4;
			itemCount = 2;

			return;
	
		case 12:// Pause - Restart Game ?
			
			font = game.fonts[0];
			
			optionIds = new int[ 2 ];
			optionIds[0] = 297;
			optionIds[1] = 298;
			layout = 1;
			
			return;

		case 13:// Challenge Mode

			font = game.fonts[0];

			// With no more games, the state switches to 14 with persistHistory true: 13 is not
			// pushed, and backing out of 14 returns to the state before 13.
			if ( GameScreen2.moreGamesCount <= 0 ) {
				changeState( 14, true );
				return;
			} else {
				// Four labels per available game, stored compactly: entries with type -1 are
				// skipped, so label block k belongs to the k-th available type. Type t uses
				// strings 303 + 3t, 304 + 3t and 305 + 3t, plus the shared string 302.
				labels = new String[4 * GameScreen2.moreGamesCount];
				int gamesCount = 0;

				for ( i = 0; i < GameScreen2.moreGamesTypes.length; i++ ) {
					if ( GameScreen2.moreGamesTypes[i] != -1  ) {
						labels[ 4 * gamesCount ] = new String( font.wrapText( game.strings[ 303 + 3 * GameScreen2.moreGamesTypes[i] ], game.screenWidth / 3 ) );
						labels[ 1 + 4 * gamesCount ] = new String( font.wrapText( game.strings[ 304 + 3 * GameScreen2.moreGamesTypes[i] ], game.screenWidth - 10 ) );
						labels[ 2 + 4 * gamesCount ] = new String( font.wrapText( game.strings[ 302 ], game.screenWidth - 10 ) );
						labels[ 3 + 4 * gamesCount ] = new String( font.wrapText( game.strings[ 305 + 3 * GameScreen2.moreGamesTypes[i] ], game.screenWidth - 10 ) );
						gamesCount++;
					}
				}

				toggleIndex = 0;

				// This brings back the challenge selection saved before the switch to 14, 15 or
				// 16, then clears it so a fresh entry starts at 0.
				if(savedCursor != 0){
					cursor = savedCursor;
				}

				savedCursor = 0;

				layout = 5;

				return;
			}
		
		case 14:// Information
			
			font = game.fonts[0];
			
			optionIds = new int[ 2 ];
			optionIds[0] = 215;
			optionIds[1] = 312;
			
			layout = 1;
			
			return;
			
		case 15:// Reward
		case 16:// Reward
			
			font = game.fonts[0];
			
			optionIds = new int[ 2 ];
			optionIds[0] = 215;
			
			optionIds[1] = 313;
			
			layout = 1;
			
			return;
		case 17:// Restart?
			
			font = game.fonts[0];
			
			optionIds = new int[ 2 ];
			optionIds[0] = 318;
			optionIds[1] = 319;
			
			layout = 1;
			
			return;
		case 18:// About
			
			if( selectorImage == null )
			{
				selectorImage = GameScreen2.loadSprite(6, 23);
			}

			font = game.fonts[0];
			
			labels = new String[ 6 ];
			
			labels[0] = game.strings[ 218 ].toUpperCase();
			
			for ( i = 0; i < 5; i++ ) 
			{
				labels[ 1 + i ] = new String( font.wrapText( game.strings[ 320 + i ], 116 ) );
			}
			layout = 4;
			itemCount = 5;
			return;
		}
	
	}
	
	/**
	 * The popped state is applied with persistHistory true, so the state being left is not pushed
	 * back.
	 */
	final void popState()
	{
		changeState( ( ( Integer ) game.history.pop() ).intValue(), true );
	}
	
	/**
	 * The key codes are the MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8, the keypad
	 * digits '2', '4', '5', '6' and '8' (50 to 56), and -6, which is handled together with FIRE.
	 */
	public final void handleKey( int _key )
	{
		
		int i;
		System.out.println( "from menu pressed" + _key );
		// && binds tighter than ||. A key is dropped when it is non-negative and arrives before
		// resumeTime, or whenever musicState is 1. Negative key codes bypass the time gate.
		if ( _key >= 0 && System.currentTimeMillis() < game.resumeTime || game.musicState == 1 )
		{
			// A dropped key also clears game.pressedKey, so nothing else acts on it.
			game.pressedKey = 0;
			consumed = false;
			return;
		}
		
		// -1 turns the time gate off while the key runs; it is set again at the end for keys that
		// do not return early.
		game.resumeTime = -1;
		
		int tempHeight = game.bannerImage.getHeight();
		
		// cursor can be negative after state 17 copies game.lastKey, which the return-to-main
		// confirm sets to -1.
		if ( cursor < 0 )
		{
			cursor = 0;
		}
		switch ( _key )
		{
		case -6:
		case 8: case 53:
			
			switch ( state ) {
			
			case 0:// Intro | Menu
				

				// Confirming the splash sets flags[0] to true, starts sound 3 looping, saves, then
				// goes to main through enter.
				GameScreen2.saveData.flags[0] = true;
				game.sound.enqueue( 3, true );
				GameScreen2.saveData.save();
				enter();
				consumed = true;
			
				return;
		
			case 1:// Main

				// These are separate ifs, so each relies on the earlier branches leaving cursor at
				// a value no later check matches. changeState resets it to 0 (or to savedCursor
				// for 13), and setupText leaves it at 3, after which only the check for 5 remains.
				if ( cursor == 0 ) {				
					changeState( 2, false );
					consumed = true;
				}
				if( cursor == 1 )
				{
					
					changeState( 3, false );
					consumed = true;
				}

				if ( cursor == 2 ) {
				
					changeState( 4, false );
					consumed = true;
				
				}

				if( cursor == 4 )
				{
					changeState( 6, false );
					consumed = true;
				}

				if( cursor == 3 )
				{
					setupText( 7, false, 213, 294 );
					consumed = true;
				}

				if( cursor == 5 )
				{
					changeState( 13, false);
					consumed = true;
				}
				
				break;
			
			case 2:// Stages
				
				// Stage 0 is always playable. Stage n needs cleared[n - 1]. The chosen index is
				// handed over through lastKey.
				if( cursor == 0 || GameScreen2.saveData.cleared[cursor - 1] == true )
				{
					game.sound.stop();
					// Setting screenState to 1 leaves the menu; the music stops first, and the
					// chosen stage index goes out through lastKey.
					game.screenState = 1;
					game.lastKey = cursor;
				}
				break;
			
			case 4:// Options
				
				switch ( cursor )
				{
				
				case 0:// Music

					// The music flag is toggled between stopping the sound and enqueuing sound 3
					// again, then the flag is saved.
					game.sound.stop();
					GameScreen2.saveData.flags[0] = !GameScreen2.saveData.flags[0];
					game.sound.enqueue( 3, true );
					GameScreen2.saveData.save();
					break;

				case 1:// Vibration

					GameScreen2.saveData.flags[1] = !GameScreen2.saveData.flags[1];
					// After the vibration flag flips, GameScreen3.vibrate(200) runs and the flag
					// is saved.
					GameScreen3.vibrate( 200 );
					GameScreen2.saveData.save();
					break;

				case 2:// Erase progress
					changeState( 5, false );
					consumed = true;
					return;
				}
				break;

			case 5:// Settings

				// Confirming erase resets and saves the save data, clears the level and pending
				// points, and starts or stops the music according to flags[0] after the reset. It
				// then pops back to the options screen.
				game.scoreScreen.level = -1;
				GameScreen2.saveData.reset();

				GameScreen2.saveData.save();

				game.scoreScreen.pendingPoints = 0;
				
				if( GameScreen2.saveData.flags[0] )
				{
					game.sound.enqueue( 3, true );
				}
				else
				{
					game.sound.stop();
				}
				popState();
				consumed = true;
				return;
		
			case 6:// How to
				
				// How-to rows: 0 opens paged text 9, 1 opens the power-ups list, and any other row
				// opens state 18.
				if ( cursor == 0 ) {				
					setupText( 9, false, 216, 286 );
				}
				else if( cursor == 1 )
				{
					changeState( 8, false );
				} else {
					changeState( 18, false );
				}
				break;
		
			case 8:// Power Ups
				
				// Power-up row n shows title 219 + n and text 287 + n.
				setupText( 9, false, 219 + cursor, 287 + cursor );
				
				break;
		
			case 10:// pause

				switch ( cursor )
				{
				
				case 0:// Resume
					
					// Resuming restores the screen and music states saved at pause time and
					// restarts the timer clock, so paused time is not counted.
					game.timer.lastTickMillis = System.currentTimeMillis();	// Counter starts when game resumes
					game.altText = false;
					GameScreen2.paused = false;
					
					game.screenState = game.savedState;
					
					game.musicState = game.savedMusicState;
					
					// The timer runs only when no item screen is pending or ready and no result is
					// pending.
					boolean running = ( ( game.itemScreen == null || game.itemScreen.lastState == 2 ) && !game.resultPending && ( game.itemScreen == null || !game.itemScreen.ready ) );
					
					if ( running ) 
					{
						game.timer.running = true;
					}
					
					cursor = 0;
					
					if( game.screenState == 15 )
					{
						game.overlayImage = null;
						
						System.gc();
					}
					
					if( game.screenState == 9 && game.stageScene != null && game.stageScene.mode == 2 )
					{
						game.sound.enqueue( 3, true );
					}
					
					consumed = false;
					
					// The menu's resources are freed, and consumed stays false, so the restored
					// game screen draws on the next frame.
					release();

					System.gc();
					
					return;
				
				case 1:// Restart
						
					changeState( 17, false );
					consumed = false;
					return;
				
				case 2:// Options
					changeState( 11, false );
					break;
				
				case 3:
					changeState( 6, false );
					break;

				case 4:	// Back to Main menu?

					// The text-scroll start, update and stop calls wrap the switch to the confirm
					// state 12.
					game.startTextScroll();
					game.updateTextScroll();
					changeState( 12, false );
					game.stopTextScroll();

					break;
				}
				break;
		
			case 11:// Pause - Options

				switch ( cursor )
				{
				
				case 0:// Music
					game.sound.stop();
					GameScreen2.saveData.flags[0] = !GameScreen2.saveData.flags[0];
					if( game.savedState < 4 )
					{
						game.sound.enqueue( 3, true );
					}
					else
					{
						game.sound.enqueue( 14, false );
					}
					GameScreen2.saveData.save();
					break;

				case 1:// Vibration

					GameScreen2.saveData.flags[1] = !GameScreen2.saveData.flags[1];
					GameScreen3.vibrate( 200 );
					GameScreen2.saveData.save();

					break;
				}
				break;
		
			case 12:// Restart game ?
				
				// Returning to main: any game screen numbered 3 to 14 is released first, using the
				// saved state as previousState, and then screenState and previousState are both
				// set to 2.
				game.scoreScreen.pendingPoints = 0;
				game.startTextScroll();
				game.frameDelay = 100;
				
				if( game.screenState >= 3 && game.screenState <= 14 )
				{
					game.previousState = game.savedState;
					game.releaseScreen();
				}
				game.screenState = 2;
				game.previousState = game.screenState;

				GameScreen2.paused = false;
				game.updateTextScroll();
			
				// Setting state to 1 before changeState makes the states equal, so no history push
				// and no cursor reset happen inside; cursor is reset a few lines later.
				state = 1;
				
				changeState( state, false );
				
				game.pressedKey = 0;
				
				game.sound.enqueue( 3, true );
				
				cursor = 0;
				// -1 marks that no stage is chosen; state 17 later copies it into cursor, and the
				// clamp at the top of this method handles it.
				game.lastKey = -1;
				
				game.updateTextScroll();
				
				if( game.resultPending )
				{
					game.resultPending = false;
				}
				
				consumed = true;

				return;
			case 13:// Challenge Modes

				// The selection is saved so that states 15 and 16 can index moreGamesUrls, and
				// state 13 can restore it on return.
				savedCursor= cursor;

				// When buying is enabled and row 0 is toggled, this goes to 15. Otherwise
				// checkLocked may switch to 16 or 14. Every branch returns before resumeTime is
				// updated.
				if ( GameScreen2.buyEnabled[cursor] ) {
					if ( toggleIndex == 0 ) {
						changeState( 15, false );
						return;
					} else {
						if(checkLocked())
						{
							return;
						} else {
							return;						
						}
					}
				} else {
					if(checkLocked())
					{
						return;
					} else {
						return;
					}
				}
			case 15:
				game.sound.openUrl( GameScreen2.moreGamesUrls[savedCursor][0] );
				break;
			case 16:
				game.sound.openUrl( GameScreen2.moreGamesUrls[savedCursor][1] );
				break;
			case 17:// Restart?
				// Restart: the paused game state is restored and recorded as previousState, then
				// screenState 1 is set. cursor takes lastKey, which the stage confirm set to the
				// chosen stage.
				game.scoreScreen.pendingPoints = 0;
				game.timer.lastTickMillis = System.currentTimeMillis();	// Counter starts when game resumes
				game.altText = false;
				GameScreen2.paused = false;
				game.screenState = game.savedState;
				game.musicState = game.savedMusicState;
				game.previousState = game.screenState;
				
				game.screenState = 1;
				cursor = game.lastKey;
				consumed = true;
				return;
			case 18:
				
				// About row n opens title 320 + n and text 325 + n.
				setupText( 19 , false, 320 + cursor, 325 + cursor);
				break;
			}
			
			break;
		case 1:
		case 50:
		
			// 7, 9 and 19 are the paged states that setupText enters. Paging back adds one page
			// height to textY; with textTop 30 and a 99 px page, page 2 has textY -69, and going
			// back restores 30.
			if ( state == 7 || state == 9 || state == 19 ) {
					
				dirty = true;

				if( pageIndex > 1 ) {
					
					textY += lineHeight;
					pageIndex--;

					if( pageIndex == 1 ) {
						pageLabel = ( "{ " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );
					} else if( pageIndex == pageCount ) { 
						pageLabel = ( "} " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );
					} else {
						pageLabel = ( "{ } " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );
					}


				}
					
			} 
				else if( state == 13 )
					{	
						// The toggle flips between 0 and 1 only when both action rows exist;
						// otherwise the key does nothing.
						if( GameScreen2.catEnabled[cursor][0] ==  true && GameScreen2.buyEnabled[cursor] ) {
								++toggleIndex;
								toggleIndex %= 2;
						} else {
							break;
						}
						break;
					}
					else if ( state != 3 )
					{
						// Outside the story state, up moves the cursor up and wraps from 0 to
						// itemCount - 1.
						--cursor;
						
						if ( cursor < 0 ) cursor = itemCount - 1;
					}
			break;
		
		case 2 : case 52:
			
			if( state == 3 )
			{
				// Previous chapter, wrapping from 0 to 4. The new text is wrapped again, and the
				// scroller is reset as in changeState: to the bottom of the text area when the
				// text overflows, otherwise to y = 2 px.
				cursor--;
				if ( cursor < 0 ) cursor = itemCount - 1;

				wrappedText = font.wrapText( game.strings[ 238 + cursor ], game.screenWidth - 2 );

				if ( ( i = font.measureHeight( wrappedText ) - ( game.screenHeight - tempHeight ) ) > 0 )
				{

					scrollers[0].y = ( ( game.screenHeight - tempHeight + 2 ) << 8 );
					scrollers[0].glideTo( ( game.screenWidth >> 1 ), game.screenHeight - tempHeight + 2, 0 );
				} else {
					scrollers[0].y = 512;
					scrollers[0].glideTo( ( game.screenWidth >> 1 ), 2, 0 );
				}
			}

			if( state == 13 )
			{
				// In the challenge view, left picks the previous game, wraps to the last one and
				// resets the toggle to row 0.
				toggleIndex = 0;

				cursor--;
				if ( cursor < 0 ) cursor = GameScreen2.moreGamesCount - 1;
			}

			break;
	
		case 6: case 56:

			if ( state == 7 || state == 9 || state == 19 ) {

				dirty = true;
				
				// Paging forward moves the text up by one page until the last page is reached.
				if( pageIndex < pageCount ) {
										
					textY -= lineHeight;
					pageIndex++;
					if( pageIndex == 1 ) {
						pageLabel = ( "{ " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );
					} else if( pageIndex == pageCount ) { 
						pageLabel = ( "} " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );
					} else {
						pageLabel = ( "{ } " + game.strings[ 314 ] + Integer.toString( pageIndex ) + "/" + Integer.toString( pageCount ) );
					}

				}
			}
			else if( state == 13 )
			{
				if( GameScreen2.catEnabled[cursor][0] ==  true && GameScreen2.buyEnabled[cursor] ) {
						++toggleIndex;
						toggleIndex %= 2;
				} else {
					break;
				}
			} else if( state != 3 ) {
				// Down moves the cursor down and wraps from itemCount - 1 back to 0.
				++cursor;
				if ( cursor >= itemCount ) cursor = 0;	
			}
			
			break;
		case 5:
		case 54: 

			if( state == 3 )
			{
				// Next chapter, wrapping from 4 to 0, and the scroller is reset the same way as
				// for the left key.
				cursor++;
				if ( cursor >= itemCount ) cursor = 0;
				wrappedText = font.wrapText( game.strings[ 238 + cursor ], game.screenWidth - 2 );
				
				if ( ( i = font.measureHeight( wrappedText ) - ( game.screenHeight - tempHeight ) ) > 0 )
				{
					scrollers[0].y = ( ( game.screenHeight - tempHeight + 2 ) << 8 );
					scrollers[0].glideTo( ( game.screenWidth >> 1 ), game.screenHeight - tempHeight + 2, 0 );
				} else {
					scrollers[0].y = 512;
					scrollers[0].glideTo( ( game.screenWidth >> 1 ), 2, 0 );
				}

			}

			if( state == 13 )
			{
				toggleIndex = 0;

				cursor++;
				if ( cursor > GameScreen2.moreGamesCount - 1 ) cursor = 0;
			}

			break;
		
		}
		
		// Only positive keys that reach this point set resumeTime just before now, so the gate at
		// the top lets the next key through at once; other keys leave it at -1.
		if ( _key > 0 )	game.resumeTime = System.currentTimeMillis() - 1;
		
		// consumed is cleared here; only the early returns that set it to true make the next paint
		// skip a frame.
		consumed = false;
	
	}
	
	/**
	 * returnState acts as a one-shot request: it is copied into musicState and cleared. musicState
	 * 1 then requests 2, so a switch through enter goes 1, then 2 over two updates.
	 */
	public final void update( long _frameTime )
	{
		
		if ( game.returnState != 0 )
		{
			game.musicState = game.returnState;
			
			game.returnState = 0;
		}
	
		switch( game.musicState )
		{
			case 1:

				game.returnState = 2;
				return;
		
		}
	
	}
	
	public final void paint( Graphics _g )
	{
		// A frame is skipped while a state change is pending or right after a consumed key, and
		// clearing consumed limits that to one frame.
		if ( game.returnState != 0 || consumed )
		{
			consumed = false;
			return;
		}
		
		int i;
		
		switch ( game.musicState )
		{

		case 1:

			return;
		
		case 2:
			
			_g.setColor( 0 );
			
			_g.fillRect( 0, 0, game.screenWidth, game.screenHeight );			
			
			switch ( layout )
			{
			
			case 0:// Small fonts

				_g.drawImage( game.bannerImage, ( game.screenWidth >> 1 ), game.screenHeight, ( Graphics.HCENTER | Graphics.BOTTOM ) );

				this.font.drawString( _g, title, ( game.screenWidth >> 1 ), 6, ( Graphics.HCENTER | Graphics.TOP ) );
				
				// The first row's y centres the rows in the space above the sprite strip. With a
				// 16 px frame, 5 items and a 10 px line: (142 >> 1) - 25 = 46.
				i = ( ( 160 - game.spriteSheet.frameHeight - 2 ) >> 1 ) - ( ( itemCount * this.font.lineHeight ) >> 1 );// Start draw coord
				
				for ( int j = 0; j < itemCount; j++ )
				{
					int menu_item_spacing = 2;
					// localMeasure, half the width of string 227, shifts text left and the check
					// boxes right so the option rows line up.
					int localMeasure = ( this.font.measureWidth( game.strings[ 227 ] ) >> 1 );
					
					if ( j == cursor )
					{
						if ( state == 2 )
						{
							// A locked stage (not stage 0, and the previous stage not cleared) is
							// drawn in font 0 with panelImage on both sides; an open stage gets
							// font 1 and the selectors.
							if ( cursor != 0 && GameScreen2.saveData.cleared[ cursor - 1 ] == false )
							{
								game.fonts[0].drawString( _g, labels[ j ], ( game.screenWidth >> 1 ), i, ( Graphics.HCENTER | Graphics.TOP ) );
								
								menu_item_spacing = ( ( ( 128 - game.fonts[1].measureWidth( labels[ j ] ) ) >> 1 ) - 6 );
								
								_g.drawImage( panelImage, menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
								_g.drawImage( panelImage, 128 - menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.HCENTER | Graphics.VCENTER );

							}
							else
							{
								game.fonts[1].drawString( _g, labels[j], ( game.screenWidth >> 1 ), i, ( Graphics.HCENTER | Graphics.TOP ) );
								
								// The selector sits half the free width in from the edge, minus 3
								// px and its own width. With a 60 px label and an 8 px selector,
								// (68 >> 1) - 3 - 8 = 23, so it is drawn at 23 and 105; a result
								// of 8 or less falls back to 3.
								menu_item_spacing = ( ( ( 128 - game.fonts[1].measureWidth( labels[ j ] ) ) >> 1 ) - 3 - selectorImage.getWidth() );
								if( menu_item_spacing <= selectorImage.getWidth() )
								{
									menu_item_spacing = 3;
								}
								
								_g.drawImage( selectorImage, menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.LEFT | Graphics.VCENTER );
								_g.drawImage( selectorImage, 128 - menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.RIGHT | Graphics.VCENTER );
							}
						}
						else
						if ( state == 4 )
						{
							game.fonts[1].drawString( _g, labels[ j ], ( game.screenWidth >> 1 ) - localMeasure, i, Graphics.LEFT | Graphics.TOP );
							// Only the first two rows have check boxes: a yellow outline for the
							// selected row, filled when its flag is set.
							if( cursor < 2 )
							{
								_g.setColor( 0xffff00 );
								_g.drawRect( ( game.screenWidth >> 1 ) + localMeasure - this.font.lineHeight, i, this.font.lineHeight - menu_item_spacing, this.font.lineHeight - menu_item_spacing );
								if ( GameScreen2.saveData.flags[cursor] ) 
								{
									_g.fillRect( ( game.screenWidth >> 1 ) + localMeasure + menu_item_spacing - this.font.lineHeight, i + menu_item_spacing, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1 );
								}
							}
						}
						else
						{
							game.fonts[1].drawString( _g, labels[j], ( game.screenWidth >> 1 ), i, ( Graphics.HCENTER | Graphics.TOP ) );
							
							menu_item_spacing = ( ( ( 128 - game.fonts[1].measureWidth( labels[ j ] ) ) >> 1 ) - 3 - selectorImage.getWidth() );
							if( menu_item_spacing <= selectorImage.getWidth() )
							{
								menu_item_spacing = 3;
							}
							_g.drawImage( selectorImage, menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.LEFT | Graphics.VCENTER );
							_g.drawImage( selectorImage, 128 - menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.RIGHT | Graphics.VCENTER );
						}
					}
					else
					{
						if( state == 4 )
						{
							this.font.drawString( _g, labels[ j ], ( game.screenWidth >> 1 ) - localMeasure, i, Graphics.LEFT | Graphics.TOP );

							// For unselected option rows, the boxes are placed from the list top.
							// The Music box is drawn unless row 0 is selected, and the Vibration
							// box one label height lower unless row 1 is selected, both in white.
							int checkY = ( ( 160 - game.spriteSheet.frameHeight - 2 ) >> 1 ) - ( ( itemCount * this.font.lineHeight ) >> 1 );
							// Music
							if ( cursor != 0 ) 
							{
								_g.setColor( 0xFFFFFF );
								_g.drawRect( ( game.screenWidth >> 1 ) + localMeasure - this.font.lineHeight, checkY, this.font.lineHeight - menu_item_spacing, this.font.lineHeight - menu_item_spacing );								
								if ( GameScreen2.saveData.flags[0] ) 
								{
									_g.fillRect( ( game.screenWidth >> 1 ) + localMeasure + menu_item_spacing - this.font.lineHeight, checkY + menu_item_spacing, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1 );
								}
							}
							
							checkY += ( this.game.fonts[0].measureHeight( labels[ j ].toCharArray() ) + 1 ) ;
							// Vibration
							if ( cursor !=  1 ) 
							{
								_g.setColor( 0xFFFFFF );
								_g.drawRect( ( game.screenWidth >> 1 ) + localMeasure - this.font.lineHeight, checkY, this.font.lineHeight - menu_item_spacing, this.font.lineHeight - menu_item_spacing );
								if ( GameScreen2.saveData.flags[1] ) 
								{
									_g.fillRect( ( game.screenWidth >> 1 ) + localMeasure + menu_item_spacing - this.font.lineHeight, checkY + menu_item_spacing, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1 );
								}
							}
							
						}
						else
						{
							this.font.drawString( _g, labels[ j ], ( game.screenWidth >> 1 ), i, ( Graphics.HCENTER | Graphics.TOP ) );
						}
						
					}
					
					// Rows advance by the height of their wrapped label plus 1 px, so multi-line
					// labels push later rows down.
					i += ( game.fonts[0].measureHeight( labels[ j ].toCharArray() ) + 1 );
				}
				
				break;
			
			case 1:// Medium
				
				_g.drawImage( game.bannerImage, 64, 160, Graphics.HCENTER | Graphics.BOTTOM );

				game.fonts[0].drawString( _g, game.strings[ optionIds[0] ].toUpperCase(), ( game.screenWidth >> 1 ), 6, Graphics.HCENTER );
				// The body is wrapped again on every frame, to the screen width minus 19, and
				// centred vertically.
				game.fonts[0].drawString( _g, new String( game.fonts[0].wrapText( game.strings[ optionIds[1] ], ( game.screenWidth - 19 ) ) ), ( game.screenWidth >> 1 ), ( game.screenHeight >> 1 ), ( Graphics.HCENTER | Graphics.VCENTER ) );
				
				break;

			case 2:// Large text
				
				_g.drawImage( game.bannerImage, ( game.screenWidth >> 1 ), game.screenHeight, ( Graphics.HCENTER | Graphics.BOTTOM ) );
				
				int tempHeight = game.bannerImage.getHeight();

				String temp;

				// For an uncleared chapter, the heading shows string 317 and the chapter number
				// cursor + 1, the text becomes string 266, and the scroller is pinned to the
				// centre of the area above the banner.
				if( !GameScreen2.saveData.cleared[cursor] )
				{
					temp = game.strings[317] + Integer.toString( cursor + 1 );
					this.font.drawString( _g, temp , 64, 2, Graphics.HCENTER | Graphics.TOP );

					wrappedText = font.wrapText( game.strings[ 266 ], game.screenWidth - 2 );

					scrollers[0].x = ( game.screenWidth >> 1 ) << 8;
					scrollers[0].y = ( ( game.screenHeight - tempHeight ) >> 1 ) << 8;
				}

				temp = new String( wrappedText );

				if ( GameScreen2.saveData.cleared[cursor] )
				{
		
					if ( !scrolling )
					{
						// The motion advances only while a glide is running, that is while
						// scrolling is false.
						scrollers[0].advance( System.currentTimeMillis() );
					}
					
					i = this.font.measureHeight( wrappedText ) - ( game.screenHeight - tempHeight );
					
					// When the glide reaches its target, scrolling is set and the deadline is set
					// to -1, so the next frame may act at once.
					if ( scrollers[0].y == scrollers[0].targetY && !scrolling ) 
					{
						scrolling = true;
						scrollDeadline = -1;
					}
					
					if ( scrolling && System.currentTimeMillis() > scrollDeadline )
					{
						// The story loops: after the text has glided fully off the top, it jumps
						// back below the text area, and on the next frame a new glide toward minus
						// the text height starts.
						if ( scrollers[0].y == scrollers[0].targetY && scrollers[0].y < 0 && i > 0 )
						{
							scrollers[0].y = ( ( 160 - tempHeight + 2 ) ) << 8;
							scrollDeadline = -1;
						}
						else if ( i > 0 )
						{
							scrollers[0].glideTo( ( game.screenWidth >> 1 ), ( -this.font.measureHeight( wrappedText ) ), 18000 );
							scrolling = false;
						}
					}
				}

				// Clipping to the area above the banner keeps scrolling text from overdrawing it;
				// the full clip is restored afterwards.
				_g.setClip( 0, 0, game.screenWidth, game.screenHeight - tempHeight + 2 );
					this.font.drawString( _g, temp, ( scrollers[0].x >> 8 ), ( scrollers[0].y >> 8 ), ( Graphics.HCENTER | Graphics.TOP ) );
				_g.setClip( 0, 0, game.screenWidth, game.screenHeight );
				
				// Strings 299 and 300 are drawn left and right on the banner, 2 px below its top
				// edge.
				game.fonts[1].drawString( _g, game.strings[ 299 ], 2, 160 - tempHeight + 2, Graphics.LEFT | Graphics.TOP );
				game.fonts[1].drawString( _g, game.strings[ 300 ], 126, 160 - tempHeight + 2, Graphics.RIGHT | Graphics.TOP );

				break;
			
			case 3:

				_g.drawImage( game.bannerImage, ( game.screenWidth >> 1 ), game.screenHeight, ( Graphics.HCENTER | Graphics.BOTTOM ) );

				this.font.drawString( _g, labels[0], ( game.screenWidth >> 1 ), 6, Graphics.HCENTER );

				// The clip window is one page tall, so only the page that textY has moved into
				// view is visible.
				_g.setClip( 6, textTop , 116, lineHeight );

				this.font.drawString( _g, this.labels[1], 6, textY, Graphics.LEFT | Graphics.TOP );
				
				_g.setClip( 0, 0, 128, 160 );

				// The page indicator appears only when the text takes more than one page; it is
				// right-aligned just above the sprite strip.
				if( pageCount > 1 ) {
					this.font.drawString( _g, pageLabel, 126, ( 160 - game.spriteSheet.frameHeight - 2 ), Graphics.RIGHT | Graphics.BOTTOM );
				}
				break;

			case 4://Medium menu
           					
					_g.drawImage( game.bannerImage, ( game.screenWidth >> 1 ), game.screenHeight, ( Graphics.HCENTER | Graphics.BOTTOM ) );

					this.font.drawString( _g, labels[0], ( game.screenWidth >> 1 ), 6, Graphics.HCENTER );
					// Same row centring as layout 0, but the rows read labels[1 + j] because
					// labels[0] is the title.
					i = ( ( 160 - game.spriteSheet.frameHeight - 2 ) >> 1 ) - ( ( itemCount * this.font.lineHeight ) >> 1 );// Start draw coord

					int localMeasure = ( this.font.measureWidth( game.strings[ 227 ] ) >> 1 );
                              
					for ( int j = 0; j < itemCount; j++ )
					{
						int menu_item_spacing = 2;
						
						if ( j == cursor )
						{
							// State 11 draws its two rows with check boxes, like options state 4.
							if ( state == 11 )
							{
								game.fonts[1].drawString( _g, labels[ 1 + j ], ( game.screenWidth >> 1 ) - localMeasure, i, Graphics.LEFT | Graphics.TOP );

								if( cursor < 2 )
								{
									_g.setColor( 0xffff00 );
									_g.drawRect( ( game.screenWidth >> 1 ) + localMeasure - this.font.lineHeight, i, this.font.lineHeight - menu_item_spacing, this.font.lineHeight - menu_item_spacing );
									if ( GameScreen2.saveData.flags[cursor] ) 
									{
										_g.fillRect( ( game.screenWidth >> 1 ) + localMeasure + menu_item_spacing - this.font.lineHeight, i + menu_item_spacing, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1 );
									}
								}
							}
							else
							{
								game.fonts[1].drawString( _g, labels[ 1 + j ], ( game.screenWidth >> 1 ), i, ( Graphics.HCENTER | Graphics.TOP ) );
								
								menu_item_spacing = ( ( ( 128 - game.fonts[1].measureWidth( labels[ j + 1 ] ) ) >> 1 ) - 3 - selectorImage.getWidth() );
								if( menu_item_spacing <= selectorImage.getWidth() )
								{
									menu_item_spacing = 3;
								}
								_g.drawImage( selectorImage, menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.LEFT | Graphics.VCENTER );
								_g.drawImage( selectorImage, 128 - menu_item_spacing, i + ( game.fonts[1].lineHeight >> 1 ), Graphics.RIGHT | Graphics.VCENTER );
							}
						}
						else
						{
							if( state == 11 )
							{
								this.font.drawString( _g, labels[ 1 + j ], ( game.screenWidth >> 1 ) - localMeasure, i, Graphics.LEFT | Graphics.TOP );

								int checkY = ( ( 160 - game.spriteSheet.frameHeight - 2 ) >> 1 ) - ( ( itemCount * this.font.lineHeight ) >> 1 );
								// Music
								if ( cursor != 0 ) 
								{
									_g.setColor( 0xFFFFFF );
									_g.drawRect( ( game.screenWidth >> 1 ) + localMeasure - this.font.lineHeight, checkY, this.font.lineHeight - menu_item_spacing, this.font.lineHeight - menu_item_spacing );								
									if ( GameScreen2.saveData.flags[0] ) 
									{
										_g.fillRect( ( game.screenWidth >> 1 ) + localMeasure + menu_item_spacing - this.font.lineHeight, checkY + menu_item_spacing, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1 );
									}
								}
								
								checkY += ( this.game.fonts[0].measureHeight( labels[ j ].toCharArray() ) + 1 );

								// Vibration
								if ( cursor !=  1 ) 
								{
									_g.setColor( 0xFFFFFF );
									_g.drawRect( ( game.screenWidth >> 1 ) + localMeasure - this.font.lineHeight, checkY, this.font.lineHeight - menu_item_spacing, this.font.lineHeight - menu_item_spacing );
									if ( GameScreen2.saveData.flags[1] ) 
									{
										_g.fillRect( ( game.screenWidth >> 1 ) + localMeasure + menu_item_spacing - this.font.lineHeight, checkY + menu_item_spacing, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1, this.font.lineHeight - ( menu_item_spacing << 1 ) - 1 );
									}
								}
							} 
							else 
							{
								this.font.drawString( _g, labels[ 1 + j ], ( game.screenWidth >> 1 ), i, ( Graphics.HCENTER | Graphics.TOP ) );
							}
						}
						
						i += ( game.fonts[0].measureHeight( labels[ 1 + j ].toCharArray() ) ) + 1;
					}
				break;

			case 5://  Challenge Mode

				int offsetX, offsetY;

				offsetX = ( game.screenWidth >> 1 );
				// offsetY steps in sixths of the screen: with a height of 160, 160 / 6 = 26. The
				// game name sits at 52; after halving and tripling, the description starts at 78.
				offsetY = ( game.screenHeight / 6 ) ;
				
				_g.drawImage( game.bannerImage, ( game.screenWidth >> 1 ), game.screenHeight, ( Graphics.HCENTER | Graphics.BOTTOM ) );

			    this.font.drawString( _g, game.strings[215].toUpperCase(), offsetX, 4, ( Graphics.HCENTER | Graphics.TOP ) );
			    offsetY*=2;
			    
				this.font.drawString( _g, labels[ 4 * cursor ], offsetX, offsetY, ( Graphics.HCENTER | Graphics.VCENTER ) );

				// The arrows appear only when there is another game to cycle to.
				if( GameScreen2.moreGamesCount > 1 )
				{
					// Both arrows are pushed outward by frameCounter % 5, which is 0 to 4 px.
					game.spriteSheet.paintFrame( _g, offsetX + (game.screenWidth / 6) + 2 + ( game.frameCounter % 5 ) , offsetY, 5, 0, Graphics.VCENTER | Graphics.LEFT );
			    	game.spriteSheet.paintFrame( _g, offsetX - (game.screenWidth / 6) - 2 - ( game.frameCounter % 5 ), offsetY, 4, 0, Graphics.VCENTER | Graphics.RIGHT );
				}

				offsetY/=2;
			   	offsetY*=3;

			   	this.font.drawString( _g, labels[ 4 * cursor + 1 ], offsetX, offsetY, Graphics.HCENTER | Graphics.TOP );
			    offsetY += ( this.font.measureHeight( labels[ 4 * cursor + 1 ].toCharArray() ) + 2 );
				
				for( i = 0; i < 2; i++ ) {
					
					// Row 0 is shown when buying is enabled and row 1 when catEnabled[cursor][0]
					// is set. A row is highlighted in font 1 when toggled or when it is the only
					// row, and the saved font is put back after each row.
					if ( i==0 && GameScreen2.buyEnabled[cursor] ||
						 i == 1 && GameScreen2.catEnabled[cursor][0] ) 
					{
						BitmapFont tf = this.font;
						if( toggleIndex == i || i == 1 && !GameScreen2.buyEnabled[cursor] || i == 0 && !GameScreen2.catEnabled[cursor][0]) 
						{
							this.font = game.fonts[1];
						}
						this.font.drawString( _g, labels[ 4 * cursor + 2 + i ], offsetX, offsetY, Graphics.HCENTER | Graphics.TOP );
		    			offsetY += ( this.font.measureHeight( labels[ 4 * cursor + 2 + i ].toCharArray() ) + 2 );
		    			this.font = tf;
					}
				}

				break;

			}

			// The HUD call depends on the state. For the two toggle rows in states 4 and 11, the
			// first drawHudPair argument is 2 when the selected flag is set and 3 otherwise.
			switch( state ) {

				case 0: case 5: case 12: case 15: case 16 : case 17:
					game.drawHudPair( _g, 3, 2 );
					break;

				case 1:
					game.drawHudPair( _g, 3, 0 );
					break;

				case 2: 
				case 4:
					if( state == 4 && cursor < 2 && GameScreen2.saveData.flags[cursor] ) {
						game.drawHudPair( _g, 2, 4 );
					} else {
						game.drawHudPair( _g, 3, 4 );
					}
					break;

				case 3:
				case 9:
				case 14:
				case 19:
					
					game.drawHud( _g, 4, true );
					break;

				case 6: case 8: case 18: case 10:
					game.drawHudPair( _g, 3, 4 );
					break;

				case 7:
					game.drawHud( _g, 4, true );
					break;

				case 11:
					if( GameScreen2.saveData.flags[cursor] ) {
						game.drawHudPair( _g, 2, 4 );
					} else {
						game.drawHudPair( _g, 3, 4 );
					}
					break;

				case 13:

					// The challenge view uses the pair form when it has an action row to offer,
					// and drawHud otherwise.
					if( GameScreen2.catEnabled[cursor][0] ==  true || GameScreen2.buyEnabled[cursor] ) {
						game.drawHudPair( _g, 3, 4 );
					} else {
						game.drawHud( _g, 4, true );
					}
					break;

			}

		}
		
		return;
	
	}

	/**
	 * If catEnabled[cursor][0] is set, switches to state 16, or to 14 when the second flag is
	 * unset or staticMode is on, and returns false. Otherwise it returns true and leaves the state
	 * unchanged.
	 */
	private boolean checkLocked() {
		if ( GameScreen2.catEnabled[cursor][0] ) {
			if(GameScreen2.catEnabled[cursor][1] && !GameScreen2.staticMode)
			{
				changeState( 16, false );
				return false;
			} else {
				
				changeState( 14, false );
				return false;
			}
		}
		return true;
	}

	/**
	 * Called when resuming from pause. It clears game images and this screen's references; paint
	 * reads font and labels, which each changeState case sets again.
	 */
	public final void release()
	{
		game.overlayImage = null;
		game.menuImage = null;
		optionIds = null;
		font = null;
		
		scrollers = null;
		optionIds = null;
		labels = null;
		
		
		
		selectorImage = null;
		title = null;
		panelImage = null;
		
		System.gc();
	}
	
}
