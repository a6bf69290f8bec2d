/*
 * Draws one full-screen canvas for several modes: a payouts image, a text form, a message box, a
 * wait image and a splash screen with an optional four-item menu. The show methods only set flags
 * and store texts. paint draws every raised mode in a fixed order, so a later mode covers an
 * earlier one. keyPressed and pointerPressed read the same flags to decide whether to close the
 * message, pan the payouts image, track the splash key steps, or hand control back through
 * midlet.closeCanvas. paint also stores the bounds of the splash prompt and menu, which
 * pointerPressed reuses for hit tests.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {
	private Midlet midlet;
	private boolean payoutsVisible = false;
	private boolean formVisible = false;
	private boolean messageVisible = false;
	/**
	 * When false, key and pointer presses only report user input and are otherwise ignored.
	 */
	private boolean actionEnabled = true;
	private boolean waitVisible = false;
	private String title = null;
	private String text = null;
	private boolean showPayLogo = false;
	// 1 = top, 2 = bottom
	private int verticalAlign = 2;
	// 1 = left, 2 = right
	private int horizontalAlign = 1;
	boolean splashVisible = false;
	Image splashImage;
	boolean splashReady;
	/**
	 * These persist across presses, so a splash key step can finish on a later press.
	 */
	boolean keyStep1Done = false;
	boolean keyStep2Done = false;
	boolean menuVisible = false;
	/**
	 * Bounds of the splash prompt, written by paint and hit-tested by pointerPressed; they stay
	 * zero until the prompt has been drawn once.
	 */
	int textX = 0;
	int textY = 0;
	int textWidth = 0;
	int textHeight = 0;
	/**
	 * Menu geometry from the last paint; pointerPressed derives all four item rectangles from it.
	 */
	int menuX = 0;
	int menuY = 0;
	int menuWidth = 0;
	int menuItemHeight = 0;
	// key combinations on the splash screen: first then second, third then fourth
	static int keysFirst[] = new int[] { KEY_NUM4, 'i', 'u', KEY_NUM3, KEY_NUM4, 'I', 'U' };
	static int keysSecond[] = new int[] { KEY_NUM7, 'p', 'o', KEY_NUM4, 'P', 'O' };
	static int keysThird[] = new int[] { KEY_NUM7, 's', 'a', KEY_NUM4, 'S', 'A' };
	static int keysFourth[] = new int[] { KEY_NUM8, 't', KEY_NUM2, KEY_NUM4, 'T', 'Z' };
	/**
	 * Recomputed from the key tables on every splash key press.
	 */
	boolean pressedFirst = false;
	boolean pressedSecond = false;
	boolean pressedThird = false;
	boolean pressedFourth = false;

	/**
	 * Full-screen mode is set here, and each close path turns it off before handing back to the
	 * midlet.
	 */
	public MainCanvas( Midlet midlet ) {
		setFullScreenMode( true );
		this.midlet = midlet;
	}

	/**
	 * None of the show methods repaints, so the new state appears on the next paint.
	 */
	public final void showPayouts() {
		payoutsVisible = true;
	}

	public final void showForm( String title, String text, boolean showPayLogo ) {
		formVisible = true;
		this.title = title;
		this.text = text;
		this.showPayLogo = showPayLogo;
	}

	/**
	 * Turns off actionEnabled, so keys and taps stop closing the form.
	 */
	public final void showFormWithoutAction( String title, String text, boolean showPayLogo ) {
		formVisible = true;
		this.title = title;
		this.text = text;
		this.showPayLogo = showPayLogo;
		this.actionEnabled = false;
	}

	public final void showMessage( String title, String text ) {
		messageVisible = true;
		this.title = title;
		this.text = text;
	}

	public final void showWait() {
		waitVisible = true;
		actionEnabled = false;
	}

	public final boolean isMessageShown() {
		return messageVisible;
	}

	/**
	 * If the image fails to load, splashVisible is already set and splashImage keeps its previous
	 * value.
	 */
	public final void showSplash() {
		splashVisible = true;
		splashReady = false;

		try {
			splashImage = Image.createImage( "/img/splash.png" );
		}
		catch( Exception e ) {
			return;
		}

	}

	public final void markSplashReady() {
		splashReady = true;
	}

	public final void paint( Graphics g ) {
		// Centres the layout on a larger screen; on a shorter one y goes negative, so the layout's
		// bottom edge meets the screen's. Example: a screen 40 pixels shorter than the layout
		// gives y = -40.
		int x = (getWidth() - Midlet.LAYOUT_WIDTH < 0) ? 0 : (getWidth() - Midlet.LAYOUT_WIDTH) / 2;
		int y = (getHeight() - Midlet.LAYOUT_HEIGHT < 0) ? getHeight() - Midlet.LAYOUT_HEIGHT : (getHeight() - Midlet.LAYOUT_HEIGHT) / 2;

		if( payoutsVisible && horizontalAlign == 1 )
			x = (getWidth() - Midlet.LAYOUT_WIDTH < 0) ? 0 : (getWidth() - Midlet.LAYOUT_WIDTH) / 2;

		// Right alignment on a narrow screen uses a negative x, so the right edge of the image
		// shows; arrow keys in keyPressed switch between these cases.
		if( payoutsVisible && horizontalAlign == 2 )
			x = (getWidth() - Midlet.LAYOUT_WIDTH < 0) ? getWidth() - Midlet.LAYOUT_WIDTH : (getWidth() - Midlet.LAYOUT_WIDTH) / 2;

		if( payoutsVisible && verticalAlign == 1 )
			y = (getHeight() - Midlet.LAYOUT_HEIGHT < 0) ? 0 : (getHeight() - Midlet.LAYOUT_HEIGHT) / 2;
		if( payoutsVisible && verticalAlign == 2 )
			y = (getHeight() - Midlet.LAYOUT_HEIGHT < 0) ? getHeight() - Midlet.LAYOUT_HEIGHT : (getHeight() - Midlet.LAYOUT_HEIGHT) / 2;

		int screenW = getWidth();
		int screenH = getHeight();
		int payLogoH = 0;
		int formLogoH = 0;
		int i;

		if( payoutsVisible ) {
			Image img;
			g.setColor( Midlet.BACKGROUND_COLOR );
			g.fillRect( 0, 0, screenW, screenH );

			img = null;
			try {
				img = Image.createImage( "/img/payouts.png" );
				g.drawImage( img, x + (Midlet.LAYOUT_WIDTH - img.getWidth()) / 2, y + (Midlet.LAYOUT_HEIGHT - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT );
			}
			catch( Exception e ) {
				;
			}

		}

		if( formVisible ) {
			Image img;
			// Form and message are drawn from the screen origin, ignoring the layout offsets
			// above.
			x = y = 0;
			g.setColor( 0x00ffffff );
			g.fillRect( 0, 0, screenW, screenH );

			g.setColor( Midlet.BACKGROUND_COLOR );
			// Integer division comes first, so 240 gives a margin of 10, 176 gives 5, and widths
			// under 100 give 0.
			int d = screenW / 100 * 5;
			g.fillRoundRect( x + d, y + d, screenW - 2 * d, screenH - 2 * d, 2 * d, 2 * d );

			// i sums the logo heights here, so the text area shrinks by whatever logos were drawn.
			i = 0;
			img = null;
			try {
				img = Image.createImage( "/img/form_logo.png" );
				g.drawImage( img, x + (screenW - img.getWidth()) / 2, y + 3 * d, Graphics.TOP | Graphics.LEFT );
				i = img.getHeight();
			}
			catch( Exception e ) {
				;
			}

			if( showPayLogo ) {
				Image img2 = null;
				try {
					img2 = Image.createImage( "/img/pay_logo.png" );
					g.drawImage( img2, x + (screenW - img2.getWidth()) / 2, y + screenH - 3 * d - img2.getHeight(), Graphics.TOP | Graphics.LEFT );
					i += img2.getHeight();
				}
				catch( Exception e ) {
					;
				}
			}

			String lines[] = new String[20];

			// fitText fills lines up to the first null and returns the font that was chosen.
			Font r = midlet.fitText( text, Midlet.getText( "s1" ), screenW - 4 * d, screenH - i - 4 * d, lines );

			int h = 0;
			for( i = 0; lines[i] != null; i++ ) {
				h++;
			}
			g.setFont( r );
			g.setColor( 255, 255, 255 );

			// Keeps room for the action prompt at the bottom when it will be shown.
			if( actionEnabled ) {
				i = screenH - r.getHeight();
			}
			else {
				i = screenH;
			}
			// Centres the text block. Example: height 320, font 16, five lines gives (304 - 85) /
			// 2 = 109.
			i = (i - (h * (r.getHeight() + 1))) / 2;

			// Floor of ten percent of the height, e.g. 30 for height 320.
			if( i < 2 * screenH / 100 * 5 ) {
				i = 2 * screenH / 100 * 5;
			}

			int top = i;
			for( i = 0; lines[i] != null; i++ ) {
				int s = (screenW - r.stringWidth( lines[i] )) / 2;
				g.drawString( lines[i], x + s, y + top, Graphics.TOP | Graphics.LEFT );
				top += r.getHeight() + 1;

				// Stops before the row the action prompt uses.
				if( top >= screenH - r.getHeight() - 1 ) {
					break;
				}
			}
			if( actionEnabled ) {
				g.setColor( 255, 255, 0 );
				String s = Midlet.getText( "s1" );
				int sW = (screenW - r.stringWidth( s )) / 2;
				if( sW < 0 ) {
					sW = 0;
				}
				g.drawString( s, x + sW, y + (screenH - r.getHeight() - r.getHeight() / 2 - screenW / 100 * 5), Graphics.TOP | Graphics.LEFT );
			}
		}

		if( messageVisible ) {
			x = y = 0;
			g.setColor( 0x00ffffff );
			g.fillRect( 0, 0, screenW, screenH );

			g.setColor( Midlet.BACKGROUND_COLOR );
			int d = screenW / 100 * 5;
			g.fillRoundRect( x + d, y + d, screenW - 2 * d, screenH - 2 * d, 2 * d, 2 * d );

			String lines[] = new String[20];

			Font r = (actionEnabled) ? midlet.fitText( text, Midlet.getText( "s1" ), screenW - 4 * d, screenH - 4 * d - 20, lines ) : midlet.fitText( text, Midlet.getText( "s1" ), screenW - 4 * d, screenH - 4 * d - 10, lines );

			// Starts at 1 to count the title line with the body lines.
			int h = 1;
			for( i = 0; lines[i] != null; i++ ) {
				h++;
			}
			g.setFont( r );
			g.setColor( 255, 255, 255 );
			// Centres title plus body, lifted by 20 pixels with a prompt or 10 without, to match
			// the room given to fitText.
			i = (actionEnabled) ? (screenH - h * (r.getHeight() + 1) - (r.getHeight() + 1) / 2) / 2 - 20 : (screenH - h * (r.getHeight() + 1) - (r.getHeight() + 1) / 2) / 2 - 10;
			if( i < 2 * screenW / 100 * 5 )
				i = 2 * screenW / 100 * 5;

			int s = (screenW - r.stringWidth( title )) / 2;
			g.drawString( title, x + s, y + i, Graphics.TOP | Graphics.LEFT );
			i += (r.getHeight() + 1);
			int top = i;
			// Half a row of space between title and body.
			top += (r.getHeight() + 1) / 2;
			for( i = 0; lines[i] != null; i++ ) {
				s = (screenW - r.stringWidth( lines[i] )) / 2;
				g.drawString( lines[i], x + s, y + top, Graphics.TOP | Graphics.LEFT );
				top += r.getHeight() + 1;

				if( top >= screenH - r.getHeight() - 1 ) {
					break;
				}
			}
			if( actionEnabled ) {
				g.setColor( 255, 255, 0 );
				String s1 = Midlet.getText( "s1" );
				int sW = (screenW - r.stringWidth( s1 )) / 2;
				if( sW < 0 ) {
					sW = 0;
				}
				g.drawString( s1, x + sW, y + (screenH - r.getHeight() - r.getHeight() / 2 - screenW / 100 * 5), Graphics.TOP | Graphics.LEFT );
			}
		}

		// No key or tap handling exists for this mode; showWait also turns off actionEnabled.
		if( waitVisible ) {
			g.setColor( 0x00ffffff );
			g.fillRect( 0, 0, screenW, screenH );

			Image img = null;
			try {
				img = Image.createImage( "/img/wait.png" );
				g.drawImage( img, (screenW - img.getWidth()) / 2, (screenH - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT );
			}

			catch( Exception e ) {
				;
			}

		}

		if( splashVisible ) {
			g.setColor( Midlet.BACKGROUND_COLOR );
			g.fillRect( 0, 0, getWidth(), getHeight() );

			// Uses the layout offsets, so the splash is centred like the payouts image.
			g.drawImage( splashImage, x + (Midlet.LAYOUT_WIDTH - splashImage.getWidth()) / 2, y + (Midlet.LAYOUT_HEIGHT - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT );

			if( splashReady ) {
				Font r = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
				g.setFont( r );
				g.setColor( 255, 255, 255 );
				String s = Midlet.getText( "s1" );

				i = (Midlet.LAYOUT_WIDTH - r.stringWidth( s )) / 2;
				if( i < 0 ) {
					i = 0;
				}
				int top = Midlet.LAYOUT_HEIGHT - r.getHeight() - r.getHeight() / 2;

				g.drawString( s, x + i, y + top, Graphics.TOP | Graphics.LEFT );
				// Stored so a tap on the prompt can open the menu.
				textX = x + i;
				textY = y + top;
				textWidth = r.stringWidth( s );
				textHeight = r.getHeight();
			}

			// Four stacked boxes of height h + 3, each as wide as the widest label plus 4 pixels.
			if( menuVisible ) {
				Font f = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

				int h = f.getHeight();
				int maxLength = 0;

				int firstW = f.stringWidth( Midlet.getText( "s70" ) );
				if( firstW > maxLength )
					maxLength = firstW;
				int secondW = f.stringWidth( Midlet.getText( "s71" ) );
				if( secondW > maxLength )
					maxLength = secondW;
				// the selected one of the last two items is marked with "*"
				String gp = Midlet.getText( "s72" ) + "*";
				String inapp = Midlet.getText( "s73" );
				if( Midlet.lastOptionSelected ) {
					gp = Midlet.getText( "s72" );
					inapp = Midlet.getText( "s73" ) + "*";
				}
				int gpW = f.stringWidth( gp );
				if( gpW > maxLength ) {
					maxLength = gpW;
				}
				int inappW = f.stringWidth( inapp );
				if( inappW > maxLength ) {
					maxLength = inappW;
				}

				// Clamped at 0 so a label wider than the screen starts at the left edge.
				menuX = (getWidth() - maxLength - 4) / 2;

				if( menuX < 0 ) {
					menuX = 0;
				}

				menuY = (getHeight() - 4 * h - 13) / 2;

				if( menuY < 0 ) {
					menuY = 0;
				}

				// Each item's hit box is about the width and height of its label with its border.
				menuWidth = maxLength + 2;
				menuItemHeight = h + 2;

				g.setColor( Midlet.BACKGROUND_COLOR );
				g.fillRect( menuX, menuY, maxLength + 4 - 1, 4 * h + 13 - 1 );

				g.setColor( 255, 255, 255 );
				g.drawRect( menuX, menuY, maxLength + 4 - 1, h + 4 - 1 );
				g.drawString( Midlet.getText( "s70" ), menuX + 1 + (maxLength - firstW) / 2, menuY + 1, Graphics.TOP | Graphics.LEFT );

				g.drawRect( menuX, menuY + h + 3, maxLength + 4 - 1, h + 4 - 1 );
				g.drawString( Midlet.getText( "s71" ), menuX + 1 + (maxLength - secondW) / 2, menuY + h + 3 + 1, Graphics.TOP | Graphics.LEFT );

				g.drawRect( menuX, menuY + 2 * (h + 3), maxLength + 4 - 1, h + 4 - 1 );
				g.drawString( gp, menuX + 1 + (maxLength - gpW) / 2, menuY + 2 * (h + 3) + 1, Graphics.TOP | Graphics.LEFT );

				g.drawRect( menuX, menuY + 3 * (h + 3), maxLength + 4 - 1, h + 4 - 1 );
				g.drawString( inapp, menuX + 1 + (maxLength - inappW) / 2, menuY + 3 * (h + 3) + 1, Graphics.TOP | Graphics.LEFT );
			}

		}
	}

	/**
	 * User input is reported before any check, so disabled states still count as activity.
	 */
	public final void keyPressed( int key ) {
		Midlet.onUserInput();

		if( !actionEnabled ) {
			return;
		}

		// Any key closes a message.
		if( messageVisible ) {
			setFullScreenMode( false );
			midlet.closeMessage();
			return;
		}
		if( splashVisible ) {
			if( splashReady ) {
				pressedFirst = false;
				pressedSecond = false;
				pressedThird = false;
				pressedFourth = false;

				// One key can match several tables; KEY_NUM4 is in all four, so a single press can
				// mark more than one flag.
				for( int i = 0; i < keysFirst.length; i++ ) {
					if( key == keysFirst[i] ) {
						pressedFirst = true;
					}
				}
				for( int i = 0; i < keysSecond.length; i++ ) {
					if( key == keysSecond[i] ) {
						pressedSecond = true;
					}
				}
				for( int i = 0; i < keysThird.length; i++ ) {
					if( key == keysThird[i] ) {
						pressedThird = true;
					}
				}
				for( int i = 0; i < keysFourth.length; i++ ) {
					if( key == keysFourth[i] ) {
						pressedFourth = true;
					}
				}

				// A press that starts either step is consumed and leaves the splash open. Example:
				// KEY_NUM4 marks both steps done and returns.
				if( !keyStep1Done && pressedFirst || !keyStep2Done && pressedThird ) {
					if( !keyStep1Done && pressedFirst ) {
						keyStep1Done = true;
					}
					if( !keyStep2Done && pressedThird ) {
						keyStep2Done = true;
					}
					return;
				}

				// After that, 'p' matches only the second table, enabling the second option before
				// the splash closes.
				if( keyStep1Done && pressedSecond ) {
					Midlet.secondOptionEnabled = true;
				}
				if( keyStep2Done && pressedFourth ) {
					Midlet.firstOptionEnabled = true;
				}

				// Any press not starting a step closes the splash, whether or not it finished a
				// combination.
				splashReady = false;
				Midlet.onUserInput();
				setFullScreenMode( false );
				midlet.closeCanvas();
			}
			return;
		}

		// Panning is offered only when the layout does not fit the screen; any key other than the
		// four arrows closes the canvas.
		if( payoutsVisible && (getWidth() < Midlet.LAYOUT_WIDTH || getHeight() < Midlet.LAYOUT_HEIGHT) ) {
			int action = toGameAction( key );

			if( action == Canvas.UP ) {
				verticalAlign = 1;
				repaint();
				return;
			}
			if( action == Canvas.DOWN ) {
				verticalAlign = 2;
				repaint();
				return;
			}
			if( action == Canvas.LEFT ) {
				horizontalAlign = 1;
				repaint();
				return;
			}
			if( action == Canvas.RIGHT ) {
				horizontalAlign = 2;
				repaint();
				return;
			}
		}
		setFullScreenMode( false );
		midlet.closeCanvas();
	}

	public final void pointerPressed( int x, int y ) {
		Midlet.onUserInput();
		if( !actionEnabled ) {
			return;
		}

		if( messageVisible ) {
			setFullScreenMode( false );
			midlet.closeMessage();
			return;
		}
		if( splashVisible ) {
			if( splashReady ) {
				// Item rectangles start at menuY + k * (menuItemHeight + 1). Example: h = 12 gives
				// menuItemHeight 14 and a second item from menuY + 16 to menuY + 29.
				if( menuVisible ) {
					if( x >= menuX + 1 && x <= menuX + menuWidth && y >= menuY + 1 && y <= menuY + menuItemHeight )
						Midlet.firstOptionEnabled = true;
					if( x >= menuX + 1 && x <= menuX + menuWidth && y >= menuY + menuItemHeight + 1 + 1 && y <= menuY + 2 * menuItemHeight + 1 )
						Midlet.secondOptionEnabled = true;
					if( x >= menuX + 1 && x <= menuX + menuWidth && y >= menuY + 2 * (menuItemHeight + 1) + 1 && y <= menuY + 3 * menuItemHeight + 1 ) {
						Midlet.lastOptionSelected = false;
						midlet.onOptionSelected();
					}
					if( x >= menuX + 1 && x <= menuX + menuWidth && y >= menuY + 3 * (menuItemHeight + 1) + 1 && y <= menuY + 4 * menuItemHeight + 1 ) {
						Midlet.lastOptionSelected = true;
						midlet.onOptionSelected();
					}
				}
				
				// With the menu already shown, a tap reaches the close path below even after it
				// has picked an item.
				if( !menuVisible && x >= textX && x <= textX + textWidth && y >= textY && y <= textY + textHeight ) {
					menuVisible = true;
					repaint();
					// Forces the menu to draw before the handler returns.
					serviceRepaints();
					return;
				}
				
				splashReady = false;
				Midlet.onUserInput();
				setFullScreenMode( false );
				midlet.closeCanvas();
			}

			return;
		}

		setFullScreenMode( false );
		midlet.closeCanvas();
	}

	/**
	 * getGameAction can throw for key codes that are not valid; those map to 0, which matches none
	 * of the arrow actions tested in keyPressed.
	 */
	private int toGameAction(int key) {
		int gameKeyCode = 0;
		try {
			gameKeyCode = getGameAction(key);
		}
		catch (Exception e) {
			// keys without a game action count as none
		}
		return gameKeyCode;
	}
}
