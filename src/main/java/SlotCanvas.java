/*
 * Runs a three-reel, three-row slot machine on a full-screen MIDP canvas, keeping its game state
 * in public static fields shared with the Midlet and the network code. Key and pointer events only
 * record a request in pendingKey and set actionPending. processPendingKey turns that request into
 * bet, hold, menu, collect or spin changes, and tick steps phase and frame whenever the current
 * phase's frame time has passed. A spin goes from the lever (phase 3) to waiting (phase 4), where
 * processResult fills reelSymbols from a local GridGenerator or a server reply and parses the
 * '#'-separated state. Phases 5 and 6 then roll the reels left to right before computeWins pays
 * five lines and phase 7, 1 or 2 follows. refreshScreen loads images when screenState is 1 and
 * otherwise repaints, and paint places the 176 by 208 board before drawBoard draws it for
 * paintState.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotCanvas extends Canvas {

	/**
	 * Design height of the board in pixels; paint centres the board vertically when the screen is
	 * taller and, when it is shorter, offsets it by 0 or by the negative difference depending on
	 * verticalAlign.
	 */
	private static int boardHeight = 208;

    private static Midlet midlet;
	private static Image backgroundImage;
	/**
	 * Cleared by stop after release.
	 */
	public static boolean active = true;

	private static Image point;
	private static Image sfx;
	private static Image bonus;
	private static Image holdOn;
	private static Image holdLock;
	private static Image paylWin;
	private static Image paylines[];
	private static Image digits[];
	private static Image symbols[];
     private static Image lever[], motion[], starOn, jackpot;
    private static Image payoutsImg;
 	private static int boardWidth = 176;

	/**
	 * Canvas instance the static methods use to repaint and to become the current displayable; set
	 * by the constructor and again from Midlet.slotCanvas in resetGame.
	 */
	private static SlotCanvas activeCanvas;

	/**
	 * False from resetGame until release sets it back to true.
	 */
	public static boolean ready = true;
	/**
	 * Requested screen: 1 makes refreshScreen load images, 2 and 4 repaint the board, 3 repaints
	 * with the payout table, 5 repaints and makes this canvas current, and 0 is the released
	 * state. refreshScreen copies it into paintState.
	 */
	public static int screenState = 0;

	/**
	 * Value handed to drawBoard; apart from resetGame only refreshScreen updates it from
	 * screenState, so a new screenState shows on the next refreshScreen.
	 */
	public static int paintState = 0;
	/**
	 * Set by keyPressed once a key is accepted, so later keys are dropped until some path clears
	 * it; pointer taps also set it for their default and alignment requests.
	 */
	public static boolean inputLocked;
	/**
	 * Signals that pendingKey holds a request for processPendingKey; release clears it.
	 */
	public static boolean actionPending;
	public static boolean started;
	/**
	 * Key code for processPendingKey; 0 asks only for a redraw, with screenState 3 while the menu
	 * is open and 2 otherwise.
	 */
	public static int pendingKey;
	public static boolean needsSwitch;
	public static boolean menuOpen;
	/**
	 * Player balance in hundredths: formatCredit and the low-credit alert split it by 100, and the
	 * credit meter prints a point when it is not a whole multiple of 100.
	 */
	public static int credit;
	/**
	 * Balance field of the state string: processResult parses and clamps it, restoreState copies
	 * it into credit, and saveState writes it back as the first field.
	 */
	public static int lastWin;
	/**
	 * Counter shown on the top meter unless gameType is 3; a spin is refused when it is 0 outside
	 * a restored round for gameType 1 or 2, and each gameType 1 spin takes one from it.
	 */
	public static int gambleLeft;
	/**
	 * Second state-string field; restoreState copies it into gambleLeft.
	 */
	public static int savedGambleCount;
	/**
	 * Previous gambleLeft, saved before a gameType 1 spin decrements it and by restoreState for
	 * other game types; keyPressed shows an alert when gambleLeft has reached 0 while this is
	 * still positive.
	 */
	public static int savedGambleLeft;
	/**
	 * Star progress from 0 to 3 parsed from the state; on gameType 1 a result with more than two
	 * 7s anywhere in the grid adds one, and a stage of 3 wraps to 0 before that check.
	 */
	public static int stage;
	/**
	 * Copy of resumed taken by restoreState. While true, bet keys are ignored, hold keys 7 to 9
	 * work, hold lamps are drawn, spins need no gamble count and the result is not paid out in a
	 * popup.
	 */
	public static boolean restored;
	/**
	 * Sixth state-string field, where "1" sets it; for gameType 1 it comes from board.bonus after
	 * a spin unless restored is set. When true, restoreState leaves the star tiers and multiplier
	 * as they are.
	 */
	public static boolean resumed;
	/**
	 * Star lamps set by restoreState from stage: tier 1 at stage 1, tiers 1 and 2 at stage 2, all
	 * three at stage 3; with tiers 1 and 2 lit but not tier 3 the top star blinks.
	 */
	public static boolean hasTier1;
	public static boolean hasTier2;
	public static boolean tier3;
	/**
	 * Draws the centred bonus image outside phase 2; set at stage 3 and cleared by the next
	 * accepted key or tap.
	 */
	public static boolean showBonus;
	/**
	 * 10 at stage 3 and 1 otherwise; restoreState copies the old value into lastMultiplier before
	 * recomputing it, so the factor won at stage 3 pays on the following spin's result.
	 */
	public static int multiplier = 1;
	public static int lastMultiplier = 1;
	/**
	 * Shown on the top meter for gameType 3 and paid by lineWin for three 8s on a 200 stake in
	 * that game type; restoreState loads it from pendingJackpot.
	 */
	public static int jackpotValue;
	/**
	 * Last field of a server reply, scaled by 100 to the hundredths used by credit.
	 */
	public static int pendingJackpot;
	/**
	 * Set by lineWin when the jackpot pays; while set, drawBoard shows the jackpot box and input
	 * in phase 2 must wait hintTimeoutMs before dismissing it.
	 */
	public static boolean bonusPending;
	/**
	 * Symbol of each cell, index = row * 3 + reel; values select symbols[0..8] and are scored by
	 * lineWin.
	 */
	public static int[] reelSymbols = new int[9];
	/**
	 * Filler symbols 1 to 8 drawn while a reel rolls in phase 6, refilled at frame 0.
	 */
	public static int[] reelSpin = new int[9];
	/**
	 * Stake per line in hundredths, cycled through 0, 50, 100 and 200 by keys 1 to 5; computeWins
	 * maps the five entries to the middle, top and bottom rows and the two diagonals.
	 */
	public static int[] bets = new int[5];
	/**
	 * Per-reel holds toggled by keys 7 to 9; held reels keep their symbols and are skipped by the
	 * roll animation. restoreState clears all three.
	 */
	public static boolean[] hold = new boolean[3];
	/**
	 * Stakes for the next round: parsed from the state, trimmed by distributeBets and copied into
	 * bets by restoreState and resetBets; bet keys write the proposed stake here first.
	 */
	public static int[] savedBets = new int[5];
	public static int winAmount;
	/**
	 * Stake of each line that paid in the last result, 0 otherwise; drives the flashing win
	 * markers.
	 */
	public static int[] lineWins = new int[5];
	/**
	 * Text of the popup shown in phases 7 and 9 and under the jackpot image.
	 */
	public static String message;
	/**
	 * Local result generator used only when gameType is 1; rebuilt from the saved reels and stage
	 * on the first result of a session.
	 */
	public static GridGenerator board;
	/**
	 * 1 or 2: when the board is taller than the screen, 1 pins its top edge and 2 its bottom edge;
	 * horizontalAlign works the same way for width but only while the menu is open.
	 */
	public static int verticalAlign = 2;
	public static int horizontalAlign = 1;
	/**
	 * Cleared when a spin is refused at random so the next attempt goes through; set again by each
	 * spin that starts.
	 */
	public static boolean canGamble;
	/**
	 * True when the board is taller than the screen; the meters then become tap targets that flip
	 * verticalAlign and are outlined in the phase 8 overlay.
	 */
	public static boolean overflow = false;
	/**
	 * Time the current frame began; 0 makes the next tick restart timing at frame 0.
	 */
	public static long stateStartTime = 0L;
	/**
	 * Game phase: 0 before the first result, 1 idle, 2 reached after idleTimeoutMs without input,
	 * 3 lever, 4 waiting for a result, 5 and 6 reel animation, 7 popup, 8 key-label overlay, 9
	 * popup that tick ends after four frames.
	 */
	public static int phase = 0;
	// one frame's length in ms for each phase 0 to 9
	public static long phaseDurations[] = {100L, 500L, 400L, 100L, 100L, 100L, 100L, 300L, 1000L, 500L};
    /**
     * Period of the top-star blink while tiers 1 and 2 are lit without tier 3.
     */
    public static long blinkIntervalMs = 500L;
    public static long blinkLastTime = 0L;
    public static boolean blinkOn;
	/**
	 * Animation frame within the current phase, advanced by tick; phase 6 uses 0 to 6, 7 to 13 and
	 * 14 to 20 for reels 0, 1 and 2.
	 */
	public static int frame = 0;
    public static Random random;
    public static long actionDelayMs = 100L;
	/**
	 * Start of the current idle wait in phases 1 and 2; 0 makes tick stamp it with the current
	 * time, and 1 makes phase 1 time out on the next tick.
	 */
	public static long phaseStartTime;
	/**
	 * Inactivity in phase 1 after which tick plays sound 3 and switches to phase 2.
	 */
	public static long idleTimeoutMs = 60000L;
	/**
	 * In phase 2, tick replays sound 3 each time this much time has passed.
	 */
	public static long promptTimeoutMs = 30000L;
	/**
	 * Minimum time in phase 2 with a jackpot pending before a key or tap may dismiss it.
	 */
	public static long hintTimeoutMs = 8000L;
    /**
     * Raised by showMessage together with pendingResponse, and by refreshScreen for gameType 1
     * once images are loaded.
     */
    public static boolean messagePending;
    public static String pendingResponse;

    /**
     * Board origin from the last paint; pointerPressed needs it to map taps back to board
     * coordinates.
     */
    private static int originX;
    private static int originY;
    /**
     * Row spacing used by the roll animation, which shifts symbols up by half of it on odd steps;
     * it also sizes the jackpot font.
     */
    private static int rowOffset = 29;
	// the nine cells, index = row * 3 + reel, each reel centred over its hold button
	private static int[] reelX = {24, 69, 114, 24, 69, 114, 24, 69, 114};
	/**
	 * Row tops; reelY[3] - reelY[0] is one row's pitch, used to draw the filler symbol entering
	 * below row 3.
	 */
	private static int[] reelY = {66, 66, 66, 95, 95, 95, 124, 124, 124};
     private static int digitWidth = 11;
	private static int highlightHeight = 16;
     private static int buttonWidth = 18;
	private static int buttonHeight = 20;
	private static int meterX = 47;
	private static int meterY = 39;
	private static int winMeterX = 51;
      private static int winMeterY = 184;
	private static int meterSpacing = 4;
	private static int winMeterSpacing = 2;
      private static int pointX = 114;
    private static int pointY = 198;
	private static int gambleX = 136, gambleY = 193, gambleWidth = 39, gambleHeight = 15;
	private static int collectX = 0;
 private static int collectY = 193, collectWidth = 42, collectHeight = 15;
	private static int[] buttonX = {2, 2, 2, 2, 2};
	// top to bottom: bets 3, 1, 0, 2, 4
	private static int[] buttonY = {100, 76, 124, 52, 148};

 /**
  * Rectangle over the reel area; a tap inside it acts as the star key.
  */
 private static int starButtonLeft = 27, starButtonTop = 66, starButtonRight = 148, starButtonBottom = 152;

 private static int leverX = 159, leverY = 113, leverWidth = 14;
	private static int leverHeight = 75;
	private static int holdButtonWidth = 43;
	private static int holdButtonHeight = 17;
	private static int[] holdButtonX = {22, 67, 112};
    private static int[] holdButtonY = {160, 160, 160};
    /**
     * Star lamp positions, index 0 lowest; tier 1 lights index 0, tier 2 index 1 and tier 3 index
     * 2.
     */
    private static int[] starX = {157, 157, 157};
	private static int[] starY = {90, 69, 48};


/**
 * Switches to full-screen mode and publishes this canvas and the midlet through static fields, so
 * the static methods can repaint and call back.
 */
public SlotCanvas(Midlet midlet) {
         super();
         setFullScreenMode(true);
         SlotCanvas.midlet = midlet;
          activeCanvas = this;
      }



	/**
	 * Prepares a new session: clears stakes and win markers, creates a new Random, locks input and
	 * sets paintState and screenState to 1 so the next refreshScreen loads the images. Leaving
	 * phase at 0 makes the first processResult restore the state and show the phase 8 overlay.
	 */
	public static void resetGame() {

         activeCanvas = Midlet.slotCanvas;

		SlotCanvas.verticalAlign = 2;
		SlotCanvas.overflow = false;
		SlotCanvas.horizontalAlign = 1;
       // A serial of 0 makes processResult decode the next reply's serial and state with the key
       // made from keyPrefix alone.
       Midlet.serial = 0;

		for(int b = 0; b < 5; b++) {
         bets[b] = 0;
         lineWins[b] = 0;
      }

        SlotCanvas.phase = 0;
	    // drawBoard draws filler symbols from it and processPendingKey uses it for random
	    // refusals; release sets it to null again.
	    SlotCanvas.random = new Random();

        SlotCanvas.needsSwitch = true;

        SlotCanvas.inputLocked = true;
        SlotCanvas.actionPending = false;
		SlotCanvas.started = true;
       SlotCanvas.menuOpen = false;
		SlotCanvas.gambleLeft = 0;
        SlotCanvas.savedGambleLeft = 0;
        SlotCanvas.winAmount = 0;

        paintState = 1;
        SlotCanvas.screenState = 1;

        SlotCanvas.ready = false;

        SlotCanvas.canGamble = true;

      }

     /**
      * Acts on screenState: state 1 loads every image and then starts the result flow, states 2 to
      * 5 repaint synchronously through serviceRepaints, and state 5 also puts this canvas on
      * screen once per needsSwitch.
      */
     public static void refreshScreen() {
        System.gc();

		paintState = screenState;

		// Arrays sized for symbols 0 to 8, digits 0 to 9, three stake markers and two frames each
		// for lever and motion.
		if(screenState == 1) {
			 SlotCanvas.paylines = new Image[3];
			 SlotCanvas.digits = new Image[10];
			 SlotCanvas.symbols = new Image[9];
			 SlotCanvas.lever = new Image[2];

			 SlotCanvas.motion = new Image[2];

             System.gc();
             try {
                for(int i = 0; i < 10; ++i) {

					 SlotCanvas.digits[i] = Image.createImage((new StringBuffer()).append("/img/a").append(i).append(".png").toString());
               }

				for(int i = 0; i < 9; ++i) {

					 SlotCanvas.symbols[i] = Image.createImage((new StringBuffer()).append( "/img/symbol_").append(i).append(".png").toString());
               }

				for(int i = 0; i < 3; ++i) {

					SlotCanvas.paylines[i] = Image.createImage((new StringBuffer()).append("/img/payl_").append(i).append(".png").toString());
                }

				 SlotCanvas.backgroundImage = Image.createImage("/img/bck.png");
				 SlotCanvas.bonus = Image.createImage("/img/bonus.png");


				SlotCanvas.holdOn = Image.createImage("/img/hold_on.png");

					SlotCanvas.holdLock = Image.createImage("/img/hold_lock.png");



				SlotCanvas.jackpot = Image.createImage("/img/jackpot.png");
				for(int i = 0; i < 2; ++i) {

					 SlotCanvas.lever[i] = Image.createImage((new StringBuffer()).append("/img/lever_").append(i).append(".png").toString());
                 }

				for(int i = 0; i < 2; ++i) {

					 SlotCanvas.motion[i] = Image.createImage((new StringBuffer()).append("/img/motion_").append(i).append(".png").toString());
                 }

				SlotCanvas.paylWin = Image.createImage("/img/payl_win.png");


                    SlotCanvas.sfx = Image.createImage("/img/sfx.png");


					SlotCanvas.starOn = Image.createImage("/img/star_on.png");


                SlotCanvas.point = Image.createImage("/img/point.png");


				payoutsImg = Image.createImage("/img/payouts.png");
				System.gc();
               } catch(Exception e) {

            	   	// release drops the partly loaded images and resets the session flags before
            	   	// the alert shows the exception text.
            	   	release();

            	   	midlet.showAlert(0, Midlet.localize(""), (new StringBuffer()).append("doAction 1 ").append(e.toString()).toString());
                  return;
               }

            	System.gc();
                // gameType 1 computes results locally, so it only raises messagePending; the other
                // game types ask the server first through sendSync.
                if(Midlet.gameType == 1) {

                messagePending = true;
                } else {
                sendSync();
                }
                } else {
                 if(screenState == 2 || screenState == 3) {
					activeCanvas.repaint();
                    activeCanvas.serviceRepaints();
                     return;
                    }

                    if(screenState == 4) {
						activeCanvas.repaint();
                        activeCanvas.serviceRepaints();
                          return;
                     }

                    if(screenState == 5) {
						activeCanvas.repaint();
                         activeCanvas.serviceRepaints();


							// needsSwitch is set by resetGame and cleared here, so the display
							// switch happens once per session.
							if(needsSwitch) {

								Midlet.display.setCurrent(activeCanvas);
									needsSwitch = false;
                             }

                              return;
                             }
                        }
                    }



	public final void paint(Graphics graphics) {

            // originX centres the board or pins it to 0 on a narrow screen; originY centres it or,
            // on a short screen, shifts it up by the difference. Example: a 240 by 160 screen
            // gives originX 32 and originY -48.
            originX = getWidth() - boardWidth < 0 ? 0 : (getWidth() - boardWidth) / 2;
			originY = getHeight() - boardHeight < 0 ? getHeight() - boardHeight :(getHeight() - boardHeight) / 2;
			overflow = boardHeight > getHeight();

			// Horizontal alignment is honoured only while the menu is open; with horizontalAlign 2
			// a narrow screen shows the board's right edge.
			if(menuOpen) {
				if(horizontalAlign == 1) {
					originX = getWidth() - boardWidth < 0 ? 0 : (getWidth() - boardWidth) / 2;
				}

				if(horizontalAlign == 2) {
					originX = getWidth() - boardWidth < 0 ? getWidth() - boardWidth :(getWidth() - boardWidth) / 2;
				}
			}

			// verticalAlign 1 pins the top edge of a board taller than the screen and 2 its bottom
			// edge; both centre a board that fits.
			if(verticalAlign == 1) {
				originY = getHeight() - boardHeight < 0 ? 0 :(getHeight() - boardHeight) / 2;
			}

			if(verticalAlign == 2) {
				originY = getHeight() - boardHeight < 0 ? getHeight() - boardHeight :(getHeight() - boardHeight) / 2;
			}
			// The whole screen is cleared to the background colour first, so areas outside the
			// board stay blank.
			graphics.setColor(Midlet.BACKGROUND_COLOR);

			graphics.fillRect(0, 0, getWidth(), getHeight());
			drawBoard(graphics, originX, originY, paintState);


		}

	/**
	 * Draws one frame: paint states 2, 4 and 5 draw the board itself, the phase-driven overlays
	 * after that block are drawn for any paint state, and state 3 adds the centred payout image at
	 * the end. Any exception is caught and ends the frame early.
	 */
	private static void drawBoard(Graphics graphics, int offsetX, int offsetY, int state) {


		try {
        // Layers in order: rolling reels for phase 6, background frame, star and hold lamps, top
        // and credit meters, stake markers, then fixed or moving symbols by phase.
        if(state == 2 || state == 4 || state == 5) {
			graphics.setColor( Midlet.BACKGROUND_COLOR);
			graphics.fillRect( offsetX + 0,  offsetY + 0, boardWidth, boardHeight);

		 // Phase 6 rolls the reels one after another; tick skips a held reel by jumping frame into
		 // the next reel's range.
		 if(phase == 6) {

				if(frame == 0) {
					for(int k = 0; k < 9; ++k) {
						// nextInt() % 8 lies in -7..7; taking the absolute value and adding 1
						// gives a filler symbol from 1 to 8.
						int value = random.nextInt() % 8;
						value = value < 0 ? -1 * value : value;
						 reelSpin[k] = value + 1;
					}
				}

				// first reel rolls in, the other reels show motion unless held
				if(frame <= 6) {
				for(int k = 0; k < 9; ++k) {
						if(k % 3 == 1) {
							if(hold[1]) {
								graphics.drawImage( symbols[reelSymbols[k]],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage
								(motion[frame % 2],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
							}
						}

						if(k % 3 == 2) {
							if(hold[2]) {
								graphics.drawImage( symbols[reelSymbols[k]],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage
								(motion[frame % 2],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
							}
						}
									}
									// spinStep 0 shows only filler; steps 1 to 6 slide the final
									// column down in half-row moves. base = 9 - (spinStep + 1) / 2
									// * 3 picks the final symbol reaching each row: at step 3 base
									// is 3, so row 1 shows reelSymbols[3] and row 2
									// reelSymbols[6], both half a row up, while row 3 still shows
									// filler reelSpin[0] with reelSpin[3] entering below it. At
									// step 6 base is 0 and all three final symbols sit in place.
									int spinStep = frame % 7;
									int row = 1;

									for(int cell = 0; cell < 9; ++cell) {
										if(cell % 3 == 0) {
											if(spinStep == 0) {
												graphics.drawImage( symbols
												[reelSpin[cell]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
											} else {
												// For some rows targetIndex exceeds 8 or spinIndex
												// is negative; the row tests below never select
												// those values.
												int targetIndex = (9 - (spinStep + 1) / 2 * 3) + (row - 1) * 3;
												int spinIndex = (9 - (spinStep + 1) / 2 * 3) + (row - 1) * 3 - 9;

												// Odd steps draw the column half a row up and even
												// steps on the row lines; a row shows its final
												// symbol once (row - 1) * 2 reaches the step.
												if(spinStep % 2 == 1) {
													if((row - 1) * 2 <= spinStep) {
														graphics.drawImage
														(symbols[reelSymbols[targetIndex]],  offsetX + reelX[cell],  offsetY +
															 reelY[cell] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													 } else {

														graphics.drawImage
														(symbols
														[reelSpin[spinIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													 }

													// On odd steps the bottom row also draws a filler
													// symbol one row lower, filling the gap left by the
													// half-row shift.
													if(row == 3) {
														graphics.drawImage
														(symbols
														[reelSpin[spinIndex + 3]],  offsetX + reelX[cell],  offsetY + reelY[cell] + reelY[3] - reelY[0] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													}
												} else {
													if((row - 1) * 2 < spinStep) {
														graphics.drawImage
														( symbols
														[reelSymbols[targetIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
													 } else {
														graphics.drawImage
														( symbols
														[reelSpin[spinIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
													 }
												}

												++row;
											}
										}
									}
								}

			 // Frames 7 to 13 roll reel 1 with the same index scheme shifted by one column; reel 0
			 // is already final and reel 2 still moves unless held.
			 if(!hold[1] && frame >= 7 && frame <= 13) {

				for(int k = 0; k < 9; ++k) {
						if(k % 3 == 0) {
								graphics.drawImage
								(symbols[reelSymbols[k]],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
						}

						if(k % 3 == 2) {
							if(hold[2]) {
								graphics.drawImage
								( symbols[reelSymbols[k]],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage
								(motion[frame % 2],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
							}
						}
									}

									int spinStep = frame % 7;
									int row = 1;

									for(int cell = 0; cell < 9; ++cell) {
										if(cell % 3 == 1) {
											if(spinStep == 0) {
												graphics.drawImage( symbols
												[reelSpin[cell]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
											} else {
												int targetIndex = (9 - (spinStep + 1) / 2 * 3) + (row - 1) * 3 + 1;
												int spinIndex = (9 - (spinStep + 1) / 2 * 3) + (row - 1) * 3 - 9 + 1;

												if(spinStep % 2 == 1) {
													if((row - 1) * 2 <= spinStep) {
														graphics.drawImage
														(symbols[reelSymbols[targetIndex]],  offsetX + reelX[cell],  offsetY +
															 reelY[cell] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													 } else {

														graphics.drawImage
														(symbols
														[reelSpin[spinIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													 }

													if(row == 3) {
														graphics.drawImage
														(symbols
														[reelSpin[spinIndex + 3]],  offsetX + reelX[cell],  offsetY + reelY[cell] + reelY[3] - reelY[0] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													}
												} else {
													if((row - 1) * 2 < spinStep) {
														graphics.drawImage
														(symbols[reelSymbols[targetIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
													 } else {
														graphics.drawImage
														(symbols
														[reelSpin[spinIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
													 }
												}

												++row;
											}
										}
									}
								}

			 // Frames 14 to 20 roll reel 2 while reels 0 and 1 show their final symbols.
			 if(frame >= 14 && frame <= 20) {


				for(int k = 0; k < 9; ++k) {
						if(k % 3 == 0 || k % 3 == 1) {
								graphics.drawImage
								(symbols[reelSymbols[k]],  offsetX + reelX[k],  offsetY + reelY[k], Graphics.TOP | Graphics.LEFT);
						}
					}

									int spinStep = frame % 7;
									int row = 1;

									for(int cell = 0; cell < 9; ++cell) {
										if(cell % 3 == 2) {
											if(spinStep == 0) {
												graphics.drawImage( symbols
												[reelSpin[cell]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
											} else {
												int targetIndex = (9 - (spinStep + 1) / 2 * 3) + (row - 1) * 3 + 2;
												int spinIndex = (9 - (spinStep + 1) / 2 * 3) + (row - 1) * 3 - 9 + 2;

												if(spinStep % 2 == 1) {
													if((row - 1) * 2 <= spinStep) {
														graphics.drawImage
														(symbols[reelSymbols[targetIndex]],  offsetX + reelX[cell],  offsetY +
															 reelY[cell] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													 } else {

														graphics.drawImage
														(symbols
														[reelSpin[spinIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													 }

													if(row == 3) {
														graphics.drawImage
														(symbols
														[reelSpin[spinIndex + 3]],  offsetX + reelX[cell],  offsetY + reelY[cell] + reelY[3] - reelY[0] - rowOffset / 2, Graphics.TOP | Graphics.LEFT);
													}
												} else {
													if((row - 1) * 2 < spinStep) {
														graphics.drawImage
														(symbols[reelSymbols[targetIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
													 } else {
														graphics.drawImage
														(symbols
														[reelSpin[spinIndex]],  offsetX + reelX[cell],  offsetY + reelY[cell], Graphics.TOP | Graphics.LEFT);
													 }
												}

												++row;
											}
										}
									}
								}
								}
          // Everything from here on is painted over the background, while the phase-6 reels above
          // lie beneath it.
          graphics.drawImage( backgroundImage,  offsetX + 0,  offsetY + 0, Graphics.TOP | Graphics.LEFT);


			// Lamps are hidden during phase 2 unless a jackpot is showing, since phase 2 animates
			// them itself further down.
			if(phase != 2 || bonusPending) {
				if(!tier3 && hasTier1 && hasTier2) {
					if(blinkOn) {
						graphics.drawImage( starOn,  offsetX + starX[2],  offsetY + starY[2], Graphics.TOP | Graphics.LEFT);
					}
				}
				if(tier3) {

					graphics.drawImage( starOn,  offsetX + starX[2],  offsetY + starY[2], Graphics.TOP | Graphics.LEFT);
				}

				if(hasTier2) {

					graphics.drawImage( starOn,  offsetX + starX[1],  offsetY + starY[1], Graphics.TOP | Graphics.LEFT);
				}

						if(hasTier1) {

							graphics.drawImage( starOn,  offsetX + starX[0],  offsetY + starY[0], Graphics.TOP | Graphics.LEFT);
						 }

				// Hold lamps appear only while restored: a held reel shows the lock image, an
				// unheld one blinks on even frames in phases 1 and 8.
				if(restored) {
					for(int reel = 0; reel < 3; ++reel) {
						if(hold[reel]) {
							graphics.drawImage
							( holdLock,  offsetX + holdButtonX[reel],  offsetY + holdButtonY[reel], Graphics.TOP | Graphics.LEFT);
						} else {
							if((phase == 1 || phase == 8) && frame % 2 == 0) {
								graphics.drawImage
								( holdOn,  offsetX + holdButtonX[reel],  offsetY + holdButtonY[reel], Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}

			// gameType 3 shows the jackpot with divisors from 10,000,000 down to 100, dropping the
			// hundredths: 12345600 shows 123456. Other game types show the last six digits of
			// gambleLeft.
			if(Midlet.gameType == 3) {

				int k = 0;

				for(int j = 10000000; k < 6; ++k) {

					graphics.drawImage
					(digits[jackpotValue / j % 10],  offsetX + meterX + k * digitWidth + k * meterSpacing, offsetY + meterY, Graphics.TOP | Graphics.LEFT);
					j /= 10;
				}
				} else {

					int k = 0;

					for(int l = 100000; k < 6; ++k) {

						graphics.drawImage
						(digits[gambleLeft / l % 10],  offsetX + meterX + k * digitWidth + k * meterSpacing,  offsetY + meterY, Graphics.TOP | Graphics.LEFT);
						l /= 10;
					}
			   }

        // A balance with hundredths and below 10,000,000 uses divisors 1,000,000 to 10, giving
        // five whole digits, one tenths digit and the point image; otherwise divisors 10,000,000
        // to 100 give six whole digits. Example: 12350 draws 0, 0, 1, 2, 3, 5 with the point
        // before the last digit, and 12300 draws 0, 0, 0, 1, 2, 3.
        if(credit < 10000000 && credit/100*100 != credit) {
					for(int k = 0, l = 1000000; k < 6; ++k) {
						// In phase 2 without a jackpot every digit place shows the sfx image
						// instead of a digit.
						if(phase == 2 && !bonusPending) {
							graphics.drawImage
							( sfx,  offsetX + winMeterX + k * digitWidth + k * winMeterSpacing, offsetY + winMeterY, Graphics.TOP | Graphics.LEFT);
                        } else {
							graphics.drawImage
							( digits[credit / l % 10],  offsetX + winMeterX + k * digitWidth + k * winMeterSpacing,  offsetY + winMeterY, Graphics.TOP | Graphics.LEFT);
                        }

						l /= 10;

					}

					if(phase != 2 || bonusPending) {
						graphics.drawImage
						( point,  offsetX + pointX,  offsetY + pointY, Graphics.TOP | Graphics.LEFT);
                    }
                  } else {
                     for(int j = 0, k = 10000000; j < 6; ++j) {
                     if(phase == 2 && !bonusPending) {
						graphics.drawImage
						( sfx,  offsetX + winMeterX + j * digitWidth + j * winMeterSpacing,  offsetY + winMeterY, Graphics.TOP | Graphics.LEFT);
                    } else {
						graphics.drawImage
						( digits[credit / k % 10],  offsetX + winMeterX + j * digitWidth + j * winMeterSpacing,  offsetY + winMeterY, Graphics.TOP | Graphics.LEFT);
                    }

					k /= 10;
                 }

             }

			 // Each staked line draws a marker chosen by stake: 50, 100 and 200 select paylines 0,
			 // 1 and 2, and any other positive stake falls back to 0.
			 if(phase != 2 || bonusPending) {
				for(int j = 0; j < 5; ++j) {

					if(bets[j] > 0) {
						int paylineIndex = 0;

						if(bets[j] == 50) {
							paylineIndex = 0;
						}

								if(bets[j] == 100) {
									paylineIndex = 1;
								}

								if(bets[j] == 200) {
									paylineIndex = 2;
								}

                        graphics.drawImage
						(paylines[paylineIndex],  offsetX + buttonX[j],  offsetY + buttonY[j], Graphics.TOP | Graphics.LEFT);
                 }
              }
           }

           // Phases that are not rolling show the final symbols.
           if(phase == 1 || phase == 2 || phase == 3 || phase == 8) {
				for(int j = 0; j < 9; ++j) {
					graphics.drawImage( symbols[reelSymbols[j]],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
				}
           }

			 // The lever alternates between its two images each frame while phase 3 lasts.
			 if(phase == 3) {
					graphics.drawImage( lever[frame % 2],  offsetX + leverX,  offsetY + leverY, Graphics.TOP | Graphics.LEFT);

					graphics.drawImage( lever[frame % 2],  offsetX + leverX,  offsetY + leverY, Graphics.TOP | Graphics.LEFT);
                }

            // While waiting for a result and before the roll, every unheld cell shows the
            // two-frame motion image.
            if(phase == 4 || phase == 5) {
				for(int j = 0; j < 9; ++j) {
						if(j % 3 == 0) {
							if(hold[0]) {
								graphics.drawImage( symbols[reelSymbols[j]],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage
								( motion[frame % 2],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
							}
						}

						if(j % 3 == 1) {
							if(hold[1]) {
								graphics.drawImage( symbols[reelSymbols[j]],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage
								( motion[frame % 2],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
							}
						}

						if(j % 3 == 2) {
							if(hold[2]) {
								graphics.drawImage( symbols[reelSymbols[j]],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage
								( motion[frame % 2],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
							}
						}
									}
            }
         }

         // These overlays are drawn for any paint state, chosen by phase alone.
         if(phase == 7 || phase == 9) {
				for(int j = 0; j < 9; ++j) {
					graphics.drawImage( symbols[reelSymbols[j]],  offsetX + reelX[j],  offsetY + reelY[j], Graphics.TOP | Graphics.LEFT);
				}
         }

         // Lines that paid flash on even frames during the win popup and while a jackpot shows in
         // phase 2.
         if((phase == 7 || phase == 2 && bonusPending) && frame % 2 == 0) {
				for(int j = 0; j < 5; ++j) {
					if(lineWins[j] > 0) {
						graphics.drawImage
						( paylWin,  offsetX + buttonX[j],  offsetY + buttonY[j], Graphics.TOP | Graphics.LEFT);
					}
				}
         }

         // The bonus image is centred on the board and hidden in phase 2.
         if(phase != 2 && showBonus) {
			graphics.drawImage( bonus,  offsetX + (boardWidth - bonus.getWidth()) / 2,  offsetY + (boardHeight - bonus.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
         }

         if(phase == 7 || phase == 9 || phase == 2 && bonusPending) {
				if(bonusPending) {
					// Jackpot text size comes from rowOffset: 29 * 3 * 60 / 100 - 10 = 42.
					Font font = Midlet.makeFont(rowOffset * 3 * 60 / 100 - 10);

					graphics.setFont(font);

					int textWidth = font.stringWidth(message);
					int textHeight = font.getHeight();
					// The box fits the wider of the text and the jackpot image, stacks the image
					// over the text with 4 pixels between, and is padded by 4 on each side and
					// outlined in yellow.
					int boxWidth = textWidth > jackpot.getWidth() ? textWidth : jackpot.getWidth();
					int boxHeight = textHeight + jackpot.getHeight() + 4;

					graphics.setColor( Midlet.BACKGROUND_COLOR);
					graphics.fillRect
					( offsetX + (boardWidth - boxWidth) / 2 - 4,  offsetY + (boardHeight - boxHeight) / 2 - 4,
						boxWidth + 8, boxHeight + 8);
					graphics.setColor( 255, 205, 0);
					graphics.drawRect
					( offsetX + (boardWidth - boxWidth) / 2 - 4,  offsetY + (boardHeight - boxHeight) / 2 - 4,
						boxWidth + 8, boxHeight + 8);
					graphics.drawImage( jackpot,  offsetX + (boardWidth - boxWidth) / 2,  offsetY + (boardHeight - boxHeight) / 2, Graphics.TOP | Graphics.LEFT);
					graphics.drawString
						(message,  offsetX + (boardWidth - textWidth) / 2,  offsetY + (boardHeight - boxHeight) / 2 + jackpot.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
				 } else {

					// Both loops read lines up to the first null slot, which the fresh array
					// supplies after the last line fitText stores; the box is as wide as the
					// widest line.
					String lines[] = new String[20];
					Font scalable = midlet.fitText( message, null, boardWidth - 10, boardHeight - 10, lines);
					int maxWidth = 0;
					int lineCount = 0;

					for(int j = 0; lines[j] != null; ++j) {
						int lineWidth = scalable.stringWidth(lines[j]);
						maxWidth = lineWidth > maxWidth ? lineWidth : maxWidth;
						++lineCount;
					}

					// Lines are drawn at height + 1 spacing, so three lines in a 12-pixel font
					// need 36 + 2 = 38 pixels.
					int boxHeight = scalable.getHeight() * lineCount;
					if(lineCount > 1) {
						boxHeight = boxHeight + lineCount - 1;
                     }

					graphics.setFont(scalable);
					graphics.setColor( Midlet.BACKGROUND_COLOR);
					graphics.fillRect
					( offsetX + (boardWidth - maxWidth) / 2 - 4,  offsetY + (boardHeight - boxHeight) / 2 - 4, maxWidth + 8, boxHeight + 8);
					graphics.setColor
					( 255, 205, 0);
					graphics.drawRect
					( offsetX + (boardWidth - maxWidth) / 2 - 4,  offsetY + (boardHeight - boxHeight) / 2 - 4, maxWidth + 8, boxHeight + 8);
					for(int line = 0; lines[line] != null; ++line) {
						graphics.drawString
						(lines[line],  offsetX + (boardWidth - maxWidth) / 2,  offsetY + (boardHeight - boxHeight) / 2 + (scalable.getHeight() + 1) * line, Graphics.TOP | Graphics.LEFT);
					}
				 }
         }

            // Phase 2 without a jackpot chases the lamps: frame % 4 lights one hold button at a
            // time and the stars from top to bottom.
            if(phase == 2 && !bonusPending) {
				if(frame % 4 == 0) {
					graphics.drawImage
					( holdOn,  offsetX + holdButtonX[0],  offsetY + holdButtonY[0], Graphics.TOP | Graphics.LEFT);
				}

				if(frame % 4 == 1) {
					graphics.drawImage
					( holdOn,  offsetX + holdButtonX[1],  offsetY + holdButtonY[1], Graphics.TOP | Graphics.LEFT);
					graphics.drawImage( starOn,  offsetX + starX[2],  offsetY + starY[2], Graphics.TOP | Graphics.LEFT);
				}

				if(frame % 4 == 2) {
					graphics.drawImage
					( holdOn,  offsetX + holdButtonX[2],  offsetY + holdButtonY[2], Graphics.TOP | Graphics.LEFT);
					graphics.drawImage( starOn
					,  offsetX + starX[1],  offsetY + starY[1], Graphics.TOP | Graphics.LEFT);
				}

				if(frame % 4 == 3) {
					graphics.drawImage( starOn,  offsetX + starX[0],  offsetY + starY[0], Graphics.TOP | Graphics.LEFT);
				}

				// frame % 6 removes stake markers from the top of the column one per frame: all
				// five at 0, then without bet 3, then without bet 1, then only bets 2 and 4, then
				// only bet 4, and none at 5.
				if(frame % 6 == 0) {
                     graphics.drawImage
                        ( paylines[2],  offsetX + buttonX[3],  offsetY + buttonY[3], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
                        ( paylines[1],  offsetX + buttonX[1],  offsetY + buttonY[1], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
							( paylines[0],  offsetX + buttonX[0],  offsetY + buttonY[0], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
							( paylines[1],  offsetX + buttonX[2],  offsetY + buttonY[2], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
					    ( paylines[2],  offsetX + buttonX[4],  offsetY + buttonY[4], Graphics.TOP | Graphics.LEFT);
               }

               if(frame % 6 == 1) {

                     graphics.drawImage
				    ( paylines[1],  offsetX + buttonX[1],  offsetY + buttonY[1], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
							( paylines[0],  offsetX + buttonX[0],  offsetY + buttonY[0], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
							( paylines[1],  offsetX + buttonX[2],  offsetY + buttonY[2], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
				    ( paylines[2],  offsetX + buttonX[4],  offsetY + buttonY[4], Graphics.TOP | Graphics.LEFT);
               }

               if(frame % 6 == 2) {

                     graphics.drawImage
                        ( paylines[0],  offsetX + buttonX[0],  offsetY + buttonY[0], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
                        ( paylines[1],  offsetX + buttonX[2],  offsetY + buttonY[2], Graphics.TOP | Graphics.LEFT);
                     graphics.drawImage
								( paylines[2],  offsetX + buttonX[4],  offsetY + buttonY[4], Graphics.TOP | Graphics.LEFT);

                }

                if(frame % 6 == 3) {

                    graphics.drawImage(paylines[1],  offsetX + buttonX[2],  offsetY + buttonY[2], Graphics.TOP | Graphics.LEFT );
                    graphics.drawImage(paylines[2],  offsetX + buttonX[4],  offsetY + buttonY[4], Graphics.TOP | Graphics.LEFT );
               }

                if(frame % 6 == 4) {

                    graphics.drawImage(paylines[2],  offsetX + buttonX[4],  offsetY + buttonY[4], Graphics.TOP | Graphics.LEFT );
                }
            }

            // Phase 8 outlines each tap target in yellow and puts its key as red text in a yellow
            // tab at the bottom right: 1 to 5 on the bet buttons, 7 to 9 on the holds, the star on
            // the reel area, and labels ending in 0 and 6 on collect and gamble; the lever is
            // outlined without a tab.
            if(phase == 8) {
         Font fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
         graphics.setFont(fnt);
         int th = fnt.getHeight();
         char[] arrowLeft = { '\u00AB', ',', '0' };


         String s2 = new String(arrowLeft);
         int w2 = fnt.stringWidth(
			 s2);
         graphics.setColor(255, 255, 0);
         graphics.drawRect(offsetX + collectX, offsetY + collectY, collectWidth, collectHeight);

         graphics.fillRect(offsetX + collectX + collectWidth - w2 - 1, offsetY + collectY + collectHeight - th, w2 + 1, th);
         graphics.setColor(255, 0, 0);
         graphics.drawString(s2, offsetX + collectX + collectWidth - w2, offsetY + collectY + collectHeight - th, Graphics.TOP | Graphics.LEFT);

		  char[] arrowRight = { '\u00BB', ',', '6' };

         String s = new String(arrowRight);
         int w = fnt.stringWidth(s);
         graphics.setColor(255, 255, 0);
         graphics.drawRect(offsetX + gambleX, offsetY + gambleY, gambleWidth, gambleHeight);
		   graphics.drawRect(offsetX + leverX, offsetY + leverY, leverWidth, leverHeight);

         graphics.fillRect(offsetX + gambleX + gambleWidth - w - 1, offsetY + gambleY + gambleHeight - th, w + 1, th);
         graphics.setColor(255, 0, 0);
         graphics.drawString(s, offsetX + gambleX + gambleWidth - w, offsetY + gambleY + gambleHeight - th, Graphics.TOP | Graphics.LEFT);

		  String s3 = "*";

         int w3 = fnt.stringWidth(s3);
         graphics.setColor(255, 255, 0);
         graphics.drawRect(offsetX + starButtonLeft, offsetY + starButtonTop, starButtonRight - starButtonLeft, starButtonBottom - starButtonTop);
         graphics.fillRect(offsetX + starButtonLeft + starButtonRight - starButtonLeft - w3 - 1, offsetY + starButtonTop + starButtonBottom - starButtonTop - th, w3 + 1, th);
         graphics.setColor(255, 0, 0);
		  graphics.drawString(s3, offsetX + starButtonLeft + starButtonRight - starButtonLeft - w3, offsetY + starButtonTop + starButtonBottom - starButtonTop - th, Graphics.TOP | Graphics.LEFT);

              for(int b = 0; b < 5; b++) {
         graphics.setColor(255, 255, 0);
         graphics.drawRect(offsetX + buttonX[b], offsetY + buttonY[b], buttonWidth, buttonHeight);
         String s1 = Integer.toString(b + 1);
         int w1 = fnt.stringWidth(s1);
         graphics.fillRect(offsetX + buttonX[b] + buttonWidth - w1 - 1, offsetY + buttonY[b] + buttonHeight - th, w1 + 1, th);
         graphics.setColor(255, 0, 0);
         graphics.drawString(s1, offsetX + buttonX[b] + buttonWidth - w1, offsetY + buttonY[b] + buttonHeight - th, Graphics.TOP | Graphics.LEFT);
      }


         for(int b = 0; b < 3; b++) {
         graphics.setColor(255, 255, 0);
         graphics.drawRect(offsetX + holdButtonX[b], offsetY + holdButtonY[b], holdButtonWidth, holdButtonHeight);
         String s1 = Integer.toString(b + 7);
         int w1 = fnt.stringWidth(s1);
         graphics.fillRect(offsetX + holdButtonX[b] + holdButtonWidth - w1 - 1, offsetY + holdButtonY[b] + holdButtonHeight - th, w1 + 1, th);
         graphics.setColor(255, 0, 0);
         graphics.drawString(s1, offsetX + holdButtonX[b] + holdButtonWidth - w1, offsetY + holdButtonY[b] + holdButtonHeight - th, Graphics.TOP | Graphics.LEFT);
      }



		   // When the board overflows the screen the two meters are outlined too, since tapping
		   // them flips verticalAlign.
		   if(overflow) {
		   graphics.setColor(255, 255, 0);

         graphics.drawRect(offsetX + meterX - 1, offsetY + meterY - 1, digitWidth * 6 + meterSpacing * 5 + 1, highlightHeight + 1);
         graphics.drawRect(offsetX + winMeterX - 1, offsetY + winMeterY - 1, digitWidth * 6 + winMeterSpacing * 5 + 1, highlightHeight + 1);
         }
            }

         // A failure while drawing the payout table is ignored so the rest of the frame still
         // runs.
         if(state == 3) {
            try {

		        graphics.drawImage
					( payoutsImg,  offsetX + (boardWidth - payoutsImg.getWidth()) / 2,  offsetY + (boardHeight - payoutsImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } catch(Exception exception) {

                  }
             }

        System.gc();
     } catch(Exception ignored) {

        return;
        }
     }

    /**
     * Stores a server reply for processResult and raises messagePending.
     */
    public static void showMessage(String s) {
		pendingResponse = s;
        messagePending = true;
     }

     /**
      * Turns a result into game state. Server game types parse and decrypt the reply; gameType 1
      * reads the local grid, scores it and writes a fresh state string. Both then parse the
      * '#'-separated state into lastWin, savedGambleCount, stage, savedBets, reelSymbols and
      * resumed, and finally either restore it and show phase 8 (when phase is 0) or start the roll
      * in phase 5.
      */
     public static void processResult() {

        int pos = 0;
        String stateText;
		int end;

		if(Midlet.gameType != 1) {
			String code;
			String messageText;
			String serialText;
			String url;
			String encryptedState;

			// With no reply stored, an alert is shown and nothing else changes.
			if(pendingResponse == null) {

				midlet.showAlert(0, Midlet.localize(""), Midlet.localize(""));


				return;
			}

			try {
			int fieldStart = 0;

			// Each field must end with '|': a missing separator makes indexOf return -1, substring
			// throws and the catch shows an alert. Example: the reply a|0|text|s|u|e|123| gives
			// code "0" and pendingJackpot 12300.
			int fieldEnd = pendingResponse.indexOf('|', fieldStart);

			// the first field is skipped
			pendingResponse.substring(fieldStart, fieldEnd);

			fieldStart = fieldEnd + 1;

			fieldEnd = pendingResponse.indexOf('|', fieldStart);

			code = pendingResponse.substring(fieldStart, fieldEnd);

			fieldStart = fieldEnd + 1;

			fieldEnd = pendingResponse.indexOf('|', fieldStart);

			messageText = pendingResponse.substring(fieldStart, fieldEnd);

			fieldStart = fieldEnd + 1;

			fieldEnd = pendingResponse.indexOf('|', fieldStart);

			serialText = pendingResponse.substring(fieldStart, fieldEnd);

			fieldStart = fieldEnd + 1;

			fieldEnd = pendingResponse.indexOf('|', fieldStart);

			url = pendingResponse.substring(fieldStart, fieldEnd);

			fieldStart = fieldEnd + 1;

			fieldEnd = pendingResponse.indexOf('|', fieldStart);

			encryptedState = pendingResponse.substring(fieldStart, fieldEnd);

			fieldStart = fieldEnd + 1;

			fieldEnd = pendingResponse.indexOf('|', fieldStart);

			pendingJackpot = Integer.parseInt(pendingResponse.substring(fieldStart, fieldEnd)) * 100;
			} catch(Exception exception) {
				midlet.showAlert(0, Midlet.localize(""), Midlet.localize(""));
				return;

			}

			// Code 10 shows the reply's own text; any other code except 0 shows an alert, and in
			// both cases the result is dropped.
			if(code.equals("10")) {
				midlet.showAlert(0, Midlet.localize(""), messageText);
				return;
			}

			if(!code.equals("0")) {

				midlet.showAlert(0, Midlet.localize(""), Midlet.localize(""));
				return;
			}

		// Once a reply is accepted, Midlet's ownMultiplier, and ownLastMultiplier for gameType 3,
		// are reset to 1 and persisted if they differ.
		if(Midlet.ownMultiplier != 1 || Midlet.gameType == 3 && Midlet.ownLastMultiplier != 1) {
					Midlet.ownMultiplier = 1;
					if(Midlet.gameType == 3) {
						Midlet.ownLastMultiplier = 1;
					}
				midlet.persist();
         }

        try {
				// The first reply of a session, while serial is 0, carries the serial itself and
				// is decoded with the key from keyPrefix alone; each later reply increments serial
				// first and uses keyPrefix followed by the serial, so every reply's key depends on
				// how many replies came before.
				if(Midlet.serial == 0) {
				Midlet.serial = Integer.parseInt(Midlet.decrypt(Midlet.makeKey(Midlet.keyPrefix), Midlet.decode(serialText)));

				stateText = Midlet.decrypt(Midlet.makeKey(Midlet.keyPrefix), Midlet.decode(encryptedState));

				try {
				if(url.length() > 0) {
					if("http://".equals(url.substring(0, 7))) {
						Midlet.serverUrl = url;
					} else {
						Midlet.serverUrl = Midlet.decrypt(Midlet.makeKey(Midlet.keyPrefix), Midlet.decode(url));
					}

				midlet.persist();
				}

				} catch(Exception exception1) {

				}

				} else {
				++Midlet.serial;

				stateText = Midlet.decrypt(Midlet.makeKey((new StringBuffer()).append(Midlet.keyPrefix).append(Midlet.serial).toString()), Midlet.decode(encryptedState));

				try {
				if(url.length() > 0) {
					if("http://".equals(url.substring(0, 7))) {
						Midlet.serverUrl = url;
					} else {
						Midlet.serverUrl = Midlet.decrypt(Midlet.makeKey((new StringBuffer()).append(
							Midlet.keyPrefix).append(Midlet.serial).toString()), Midlet.decode(url));
					}

					midlet.persist();
				}

				} catch(Exception exception2) {

				}
			}

		} catch(Exception exception3) {

			midlet.showAlert(0, Midlet.localize(""), Midlet.localize(""));
                return;
      }
		} else {



		// For gameType 1, phase 0 only reads back the stored state; otherwise the generator's grid
		// is applied and scored.
		if(phase != 0 ) {

			char[][] grid = board.getGrid();



			// grid is indexed [reel][row], so cell j takes grid[j % 3][j / 3]; held reels keep
			// their symbols.
			for(int j = 0; j < 9; ++j) {
				if(!hold[j % 3]) {
					 reelSymbols[j] = Character.digit(grid[j % 3][j / 3], 10);
				}
			}


			 // resumed follows board.bonus, except that a result arriving while restored is set
			 // resets it to false.
			 resumed = phase != 0 ? board.bonus : false;

			if(restored) {
				resumed = false;
			}

			// A resumed result skips scoring, so balance and stage stay as they were.
			if(!resumed) {
					lastMultiplier = multiplier;

					winAmount = computeWins();

					int totalBet = 0;

					for(int j = 0; j < 5; ++j) {
					totalBet += bets[j];
					}

                // New balance = credit - total stake + win. Example: credit 1000, stakes of 50 and
                // 100 and a win of 200 give 1050.
                lastWin = credit - totalBet + winAmount;

					// A negative balance zeros credit; the negative lastWin is clamped to 0 when
					// the state is parsed below.
					if(lastWin < 0) {
						credit = 0;
					}

						int sevens = 0;

					for(int j = 0; j < 9; ++j) {
						if(reelSymbols[j] == 7) {
							++sevens;
						}
					}

					// Stage 3 wraps to 0 before counting, so the next result with enough 7s starts
					// again at stage 1.
					if(stage == 3) {
						stage = 0;
					}

					// More than two 7s anywhere among the nine cells, not only on one line,
					// advances the stage.
					if(sevens > 2) {
						++stage;
					}

				}
				// saveState writes Midlet.stateString, which is then parsed below like a server
				// state.
				saveState();
			}

		// For gameType 1 the text to parse is the state just saved, or the stored one when phase
		// is 0.
		stateText = Midlet.stateString;

	}

	// State layout: balance#gamble count#stage#five stakes each ending in ';'#nine symbols each
	// ending in ';'#resumed flag#last flag#. Example:
	// 1050#3#1#50;100;0;0;0;#1;2;3;4;5;6;7;8;0;#0#0# gives lastWin 1050, savedGambleCount 3 and
	// stage 1.
	try {
			end = stateText.indexOf('#', pos);

			String creditText = stateText.substring(pos, end);
             lastWin = Integer.parseInt(creditText);
			// Balances under 50 become 0 and larger ones are capped at 99,999,900.
			if(lastWin < 50) {
				lastWin = 0;
			}

			if(lastWin > 99999900) {
				lastWin = 99999900;
			}

			if(lastWin < 0) {
				lastWin = 0;
			}

             pos = end;
             pos++;
             end = stateText.indexOf('#', pos);

			String gambleText = stateText.substring(pos, end);
             savedGambleCount = Integer.parseInt(gambleText);

			if(savedGambleCount < 0) {
				savedGambleCount = 0;
			}

             pos = end;
             pos++;
             end = stateText.indexOf('#', pos);

			String stageText = stateText.substring(pos, end);
             stage = Integer.parseInt(stageText);

			if(stage < 0) {
				stage = 0;
			}

             pos = end;
             pos++;
             end = stateText.indexOf('#', pos);
			// Stakes and reels are kept as text and split after all '#' fields have been read.
			String betsText = stateText.substring(pos, end);

             pos = end;
             pos++;
             end = stateText.indexOf('#', pos);

			String reelsText = stateText.substring(pos, end);
             pos = end;
             pos++;
             end = stateText.indexOf('#', pos);

			String resumedText = stateText.substring(pos, end);

             resumed = resumedText.equals("1");

             pos = end;
             pos++;
			// the last field is read but not used
			stateText.substring(pos, stateText.indexOf('#', pos)).equals("1");

			int start = 0;

			// Each reel symbol and stake must end with ';'; a missing one throws and ends in the
			// alert below.
			for(int j = 0; j < 9; ++j) {
					int separator = reelsText.indexOf(';', start);
					 reelSymbols[j] = Integer.parseInt(reelsText.substring(start, separator));
				start = separator + 1;
			}

			start = 0;

			for(int j = 0; j < 5; ++j) {
					int separator = betsText.indexOf(';', start);
					 savedBets[j] = Integer.parseInt(betsText.substring(start, separator));
				start = separator + 1;
			}

		 } catch(Exception exception4) {

			midlet.showAlert(0, Midlet.localize(""), Midlet.localize(""));
                return;
           }

          // The first result of a session restores everything, trims and applies the stakes, and
          // shows phase 8 with a display switch; later results start the roll in phase 5.
          if(phase == 0) {
				// The local generator is seeded with the saved grid and stage.
				if(Midlet.gameType == 1) {

					char[][] grid = new char[3][3];


					for(int j = 0; j < 9; ++j) {
						grid[j % 3][j / 3] = (char) ('0' + reelSymbols[j]);
					}

					board = new GridGenerator(grid, stage);

				 }

                restoreState();
                distributeBets();
                resetBets();
                 phase = 8;
                 screenState = 5;
                } else {
                 phase = 5;
                }

          frame = 0;
          stateStartTime = 0L;

			phaseStartTime = 0L;
      }

     /**
      * Carries out the request left in pendingKey by keyPressed or pointerPressed, changing state
      * and choosing the next screenState or phase. Most branches leave inputLocked as it is.
      */
     public static void processPendingKey() {

		// Key 0 collects: release ends the session, then full-screen mode is turned off and the
		// menu is shown.
		if(pendingKey == KEY_NUM0) {
			release();
			activeCanvas.setFullScreenMode(false);
			midlet.showMenu();
			return;
        }

        // Key 6 spins. It is refused with a popup in phase 7 when credit is 0, or for gameType 1
        // and 2 when gambleLeft is 0 outside a restored round.
        if(pendingKey == KEY_NUM6) {
		    if(credit == 0 && Midlet.gameType == 3) {
					message = Midlet.localize("");

			        phase = 7;
					frame = 0;

                return;
                }

                if(credit == 0) {
					message = Midlet.localize("");

						phase = 7;
                    frame = 0;

            return;
            }

            if(!restored && gambleLeft == 0 && Midlet.gameType == 1) {
					message = Midlet.localize("");

							phase = 7;
                    frame = 0;

            return;
            }

			if(!restored && gambleLeft == 0 && Midlet.gameType == 2) {
					message = Midlet.localize("");

							phase = 7;
                    frame = 0;

             return;
             }

             // With no stake on any line the key is ignored and input is unlocked.
             int k = 0;

				for(int i = 0; i < 5; ++i) {
					k += bets[i];
				}

				if(k == 0) {
				inputLocked = false;

              return;
              }

              // For gameType 1 and 2 with ownLastMultiplier at 0, about one attempt in six becomes
              // a popup: multiples of 6, negatives included, make nextInt() % 6 zero. Clearing
              // canGamble lets the next attempt through.
              if(canGamble && Midlet.ownLastMultiplier == 0 && (Midlet.gameType == 1 || Midlet.gameType == 2) && random.nextInt() % 6 == 0) {
					message = Midlet.localize("");

							phase = 7;
                              frame = 0;
							  canGamble = false;

                  return;
              }

				// The spin starts with lever phase 3 and screenState 4; tick moves on to phase 4
				// after three frames.
				canGamble = true;
				midlet.playSound(4);
				stateStartTime = 0L;

				phase = 3;
				frame = 0;

              screenState = 4;

				// gameType 1 uses one gamble count per spin outside a restored round and keeps the
				// old value in savedGambleLeft.
				if(!restored && Midlet.gameType == 1 && gambleLeft > 0) {
					savedGambleLeft = gambleLeft;
					--gambleLeft;
            }

				// The local generator starts here with the current holds; tick waits in phase 4
				// until board.running is false.
				if(Midlet.gameType == 1) {

					board.generate(hold, midlet);
                }

              return;
          }

			// Star toggles the menu: opening resets verticalAlign to 2 and horizontalAlign to 1
			// and shows the payout table with screenState 3; closing returns to the board.
			if(pendingKey == KEY_STAR) {
				int i;


				if(menuOpen) {
					menuOpen = false;
					i = 2;
               } else {
					verticalAlign = 2;
					horizontalAlign = 1;

                    menuOpen = true;
					i = 3;
               }

				 screenState = i;

              return;
          }

			// Keys 1 to 5 cycle one line's stake 0, 50, 100, 200, 0. The tests read bets, not
			// savedBets, so at most one of them matches. The new stake is kept only if all five
			// stakes still fit the credit, otherwise the line drops to 0. Example: credit 250 with
			// 100 on the other lines: raising this line from 100 to 200 needs 300, so it becomes
			// 0.
			if(pendingKey == KEY_NUM1) {
				if(credit == 0 && Midlet.gameType == 3) {
					message = Midlet.localize("");

							phase = 7;
                   frame = 0;

               return;
               }

				if(bets[0] == 0) {
					savedBets[0] = 50;
               }

				if(bets[0] == 50) {
					savedBets[0] = 100;
               }

				if(bets[0] == 100) {
					savedBets[0] = 200;
               }

				if(bets[0] == 200) {
					savedBets[0] = 0;
               }

				if(credit >= savedBets[0] + bets[1] + bets[2] + bets[3] + bets[4]) {
					bets[0] = savedBets[0];
				} else {
					bets[0] = 0;
					savedBets[0] = 0;
                }

				stateStartTime = 0L;

            frame = 0;

				 screenState = 2;

              return;
          }

			if(pendingKey == KEY_NUM2) {
				if(credit == 0 && Midlet.gameType == 3) {
					message = Midlet.localize("");

							phase = 7;
                   frame = 0;

               return;
               }

				if(bets[1] == 0) {
					savedBets[1] = 50;
               }

				if(bets[1] == 50) {
					savedBets[1] = 100;
               }

				if(bets[1] == 100) {
					savedBets[1] = 200;
               }

				if(bets[1] == 200) {
					savedBets[1] = 0;
               }

				if(credit >= bets[0] + savedBets[1] + bets[2] + bets[3] + bets[4]) {
					bets[1] = savedBets[1];
				} else {
					bets[1] = 0;
					savedBets[1] = 0;
                }

				stateStartTime = 0L;

            frame = 0;

				 screenState = 2;

              return;
          }

			if(pendingKey == KEY_NUM3) {

                   if(credit == 0 && Midlet.gameType == 3) {
					message = Midlet.localize("");

					phase = 7;
                   frame = 0;

               return;
               }

				if(bets[2] == 0) {
					savedBets[2] = 50;
               }

				if(bets[2] == 50) {
					savedBets[2] = 100;
               }

				if(bets[2] == 100) {
					savedBets[2] = 200;
               }

				if(bets[2] == 200) {
					savedBets[2] = 0;
               }

				if(credit >= bets[0] + bets[1] + savedBets[2] + bets[3] + bets[4]) {
					bets[2] = savedBets[2];
				} else {
					bets[2] = 0;
					savedBets[2] = 0;
                }

				stateStartTime = 0L;

            frame = 0;

				 screenState = 2;

              return;
          }

			if(pendingKey == KEY_NUM4) {
				if(credit == 0 && Midlet.gameType == 3) {
					message = Midlet.localize("");

							phase = 7;
                   frame = 0;

               return;
               }

				if(bets[3] == 0) {
					savedBets[3] = 50;
               }

				if(bets[3] == 50) {
					savedBets[3] = 100;
               }

				if(bets[3] == 100) {
					savedBets[3] = 200;
               }

				if(bets[3] == 200) {
					savedBets[3] = 0;
               }

				if(credit >= bets[0] + bets[1] + bets[2] + savedBets[3] + bets[4]) {
					bets[3] = savedBets[3];
				} else {
					bets[3] = 0;
					savedBets[3] = 0;
                }

				stateStartTime = 0L;

            frame = 0;

				 screenState = 2;

              return;
          }

			if(pendingKey == KEY_NUM5) {
				if(credit == 0 && Midlet.gameType == 3) {
					message = Midlet.localize("");

							phase = 7;
                   frame = 0;

               return;
               }

				if(bets[4] == 0) {
					savedBets[4] = 50;
               }

				if(bets[4] == 50) {
					savedBets[4] = 100;
               }

				if(bets[4] == 100) {
					savedBets[4] = 200;
               }

				if(bets[4] == 200) {
					savedBets[4] = 0;
               }

				if(credit >= bets[0] + bets[1] + bets[2] + bets[3] + savedBets[4]) {
					bets[4] = savedBets[4];
				} else {
					bets[4] = 0;
					savedBets[4] = 0;
                }

				stateStartTime = 0L;

            frame = 0;

				 screenState = 2;

              return;
          }

			// Keys 7 to 9 toggle the hold on reels 0 to 2; keyPressed passes them on only while
			// restored.
			if(pendingKey == KEY_NUM7) {
				hold[0] = !hold[0];

             screenState = 2;

            return;
          }

			if(pendingKey == KEY_NUM8) {
				hold[1] = !hold[1];

             screenState = 2;

            return;
          }

			if(pendingKey == KEY_NUM9) {
	           hold[2] = !hold[2];

				 screenState = 2;

              return;
          }

			// Pound shows phase 8; tick leaves it after eight one-second frames, and any key
			// leaves it at once.
			if(pendingKey == KEY_POUND) {
				phase = 8;
				stateStartTime = 0L;

            frame = 0;

				 screenState = 2;

              return;
          }

			// pendingKey 0 just redraws, keeping the payout table up while the menu is open.
			if(pendingKey == 0) {
				screenState = menuOpen ? 3 : 2;

           return;
          }

	}

     /**
      * Maps a key to a request in pendingKey with actionPending set, checked in order: leaving
      * phase 8, dismissing a jackpot, phase 2 or the bonus image, menu alignment and closing,
      * collect, gamble, stakes, holds, menu and phase 8. It does no game work itself.
      */
     public final void keyPressed(int key) {
		int gameAction;

		// In phase 8 any key, even while input is locked, ends the overlay and requests a redraw.
		if(phase == 8) {
			phase = 1;
            frame = 0;

			phaseStartTime = 0L;
			pendingKey = 0;
            actionPending = true;

           return;
        }

		// inputLocked is set before the checks so another key cannot start a second request while
		// this one is pending.
		if(inputLocked) {
			return;
        }

			inputLocked = true;

		// When the last gamble count is used and credit remains, outside a restored round, an
		// alert shows the credit as whole units and hundredths instead of acting.
		if(!restored && (Midlet.gameType == 1 || Midlet.gameType == 2) && credit > 0 && gambleLeft == 0 && savedGambleLeft > 0) {

            midlet.showAlert(0, Midlet.localize(""), (new StringBuffer()).append(Midlet.localize("")).append(credit / 100).append(".").append(credit % 100).append(Midlet.localize("")).toString());

				return;
            }

			// gameType 1 with no credit only shows an alert.
			if(Midlet.gameType == 1 && credit == 0) {
				midlet.showAlert(0, Midlet.localize(""), Midlet.localize(""));

            return;
            }

			// The time of the accepted key is recorded; an unrecognised key sets it back to 0 at
			// the end.
			Midlet.lastInputTime = System.currentTimeMillis();
            Midlet.onUserInput();

			// A jackpot shown in phase 2 can be dismissed only after hintTimeoutMs since
			// phaseStartTime; earlier keys are ignored.
			if(phase == 2 && bonusPending) {
				long l = System.currentTimeMillis();

				if(hintTimeoutMs < l - phaseStartTime) {
					Midlet.stopSound();

					bonusPending = false;

			        phase = 1;
					stateStartTime = 0L;


					phaseStartTime = 0L;
                 inputLocked = false;


                    return;
                 }

              inputLocked = false;

            return;
          }

			stateStartTime = 0L;

			phaseStartTime = 0L;

			// A key in phase 2 returns to phase 1 and stops the sound.
			if(phase == 2) {
				phase = 1;

               Midlet.stopSound();

              inputLocked = false;

            return;
          }

			if(showBonus || bonusPending) {
				showBonus = false;
				bonusPending = false;

             inputLocked = false;

            return;
          }

			// On a screen shorter than the layout height the arrows move the board under the open
			// menu: up pins its top edge, down its bottom, left its left edge and right its right
			// edge.
			if(menuOpen && getHeight() < Midlet.LAYOUT_HEIGHT) {
				gameAction = toGameAction(key);

				if(gameAction == UP) {
					verticalAlign = 1;
					pendingKey = 0;
					actionPending = true;

                   return;
                }

					if(gameAction == DOWN) {
						verticalAlign = 2;
                   pendingKey = 0;

                    actionPending = true;

                   return;
                }

					if(gameAction == LEFT) {
						horizontalAlign = 1;
                    pendingKey = 0;

                    actionPending = true;

                   return;
                }

					if(gameAction == RIGHT) {
						horizontalAlign = 2;
                    pendingKey = 0;

                    actionPending = true;

                   return;
                }
             }

				// Any other key while the menu is open closes it through the star request.
				if(menuOpen) {
					pendingKey = KEY_STAR;
                actionPending = true;

                return;
             }

				// Midlet decides whether the key or its game action also counts as collect or
				// gamble.
				boolean collectKey = Midlet.isCollectKey(key, toGameAction(key));
            boolean gambleKey = Midlet.isGambleKey(key, toGameAction(key));

				if(key == KEY_NUM0 || collectKey) {
					pendingKey = KEY_NUM0;

                   actionPending = true;

                return;
                }

					if(key == KEY_NUM6 || gambleKey) {
						pendingKey = KEY_NUM6;

						actionPending = true;

					return;
					}

						// Stakes change only outside stage 3 and outside a restored round.
						if(!tier3 && !restored) {
							if(key == KEY_NUM1) {
								pendingKey = KEY_NUM1;

                    actionPending = true;

                    return;
                    }

								if(key == KEY_NUM2) {
									pendingKey = KEY_NUM2;

                    actionPending = true;

                    return;
                     }

                if(key == KEY_NUM3) {
					pendingKey = KEY_NUM3;

                    actionPending = true;

                    return;
                }

						if(key == KEY_NUM4) {
							pendingKey = KEY_NUM4;


                    actionPending = true;

                    return;
                    }

							if(key == KEY_NUM5) {
								pendingKey = KEY_NUM5;

                    actionPending = true;

                    return;
                     }
                 }

					// Hold keys work only while a restored round is pending.
					if(restored) {
						if(key == KEY_NUM7) {
							pendingKey = KEY_NUM7;

                    actionPending = true;

                    return;
                    }

							if(key == KEY_NUM8) {
								pendingKey = KEY_NUM8;

                    actionPending = true;

                    return;
                     }

					if(key == KEY_NUM9) {
					pendingKey = KEY_NUM9;

                    actionPending = true;

                    return;
                 }
               }

				if(key == KEY_STAR) {
					pendingKey = KEY_STAR;

                 actionPending = true;

                return;
				 } else {

					if(key == KEY_POUND) {
					pendingKey = KEY_POUND;

                    actionPending = true;

                    return;
                 }

					// Unrecognised keys unlock input and undo the recorded input time.
					inputLocked = false;

					Midlet.lastInputTime = 0L;

					return;
            }
      }


/**
 * Sends the opening request for server game types as a query string with opcode 8: version, phone
 * id, username encrypted with the key made from "username", language, a hash over keyPrefix,
 * upper-case username, version and language encrypted with the keyPrefix key, the game type and
 * the two option flags.
 */
private static void sendSync() {
		StringBuffer stringbuffer;
		(stringbuffer = new StringBuffer("opcode=8")).append("&version=");
		stringbuffer.append(Midlet.version);
		stringbuffer.append("&phone_id=");
		stringbuffer.append(Midlet.phoneId);
		stringbuffer.append("&username=");
        stringbuffer.append(Midlet.encrypt(Midlet.makeKey("username"), Midlet.username));
		stringbuffer.append("&lang_id=");
		stringbuffer.append(Midlet.langId);
		stringbuffer.append("&hash=");
        stringbuffer.append(Midlet.encrypt(Midlet.makeKey(Midlet.keyPrefix), (new StringBuffer()).append(Midlet.keyPrefix).append(Midlet.username.toUpperCase()).append(Midlet.version).append(Midlet.langId).toString()));
		stringbuffer.append((new StringBuffer()).append("&gametype=").append(Midlet.gameType).toString());
	    stringbuffer.append((new StringBuffer()).append("").append(Midlet.firstOptionEnabled).toString());
		stringbuffer.append((new StringBuffer()).append("").append(Midlet.secondOptionEnabled).toString());
        ServerConnection.send(1, stringbuffer.toString());

	}


/**
 * Called by tick when the lever finishes: sends opcode 1 for gameType 2 or 2 for gameType 3, with
 * the stakes as text like "50;100;0;0;0;" and the holds as 0/1 digits like "101", both encrypted
 * with the key from keyPrefix and the current serial.
 */
private static void sendStatus() {
		StringBuffer stringbuffer = new StringBuffer();


		   if(Midlet.gameType == 2) {
			stringbuffer.append("opcode=1");
		}

		if(Midlet.gameType == 3) {
			stringbuffer.append("opcode=2");
		}

		stringbuffer.append("&username=");
		stringbuffer.append(Midlet.encrypt(Midlet.makeKey("username"), Midlet.username));
		stringbuffer.append("&lang_id=");
		stringbuffer.append(Midlet.langId);
		stringbuffer.append("&version=");
		stringbuffer.append(Midlet.version);
		stringbuffer.append("");

			String s = "";

        for(int j = 0; j < 5; ++j) {
			s = (new StringBuffer()).append(s).append(Integer.toString(bets[j])).append(";").toString();
      }


	  stringbuffer.append(Midlet.encrypt(Midlet.makeKey((new StringBuffer()).append(Midlet.keyPrefix).append(Midlet.serial).toString()), s));
	  stringbuffer.append("&holds=");

			String s1 = "";


        for(int i = 0; i < 3; ++i) {
			s1 = hold[i] ? (new StringBuffer()).append(s1).append("1").toString() : (new StringBuffer()).append(s1).append("0").toString();
      }


	  stringbuffer.append(Midlet.encrypt(Midlet.makeKey((new StringBuffer()).append(Midlet.keyPrefix).append(Midlet.serial).toString()), s1));
	stringbuffer.append("&hash=");
	stringbuffer.append(Midlet.encrypt(Midlet.makeKey((new StringBuffer()).append(Midlet.keyPrefix).append(Midlet.serial).toString()), (new StringBuffer()).append(Midlet.keyPrefix).append(Midlet.username.toUpperCase()).toString()));

	   ServerConnection.send(1, stringbuffer.toString());



	}

	/**
	 * Scores all five lines against reelSymbols, records which lines paid in lineWins and
	 * multiplies the total by lastMultiplier. bonusPending is cleared first so only this result's
	 * jackpot sets it. Example: 100 on the middle row showing 3, 3, 3 pays 1000, or 10000 with
	 * lastMultiplier 10.
	 */
	private static int computeWins() {
       int total = 0;
		int i = 0;

		bonusPending = false;

		for(int j = 0; j < 5; ++j) {
			lineWins[j] = 0;
       }

		// Line cells: bets[0] middle row 3-4-5, bets[1] top row 0-1-2, bets[2] bottom row 6-7-8,
		// bets[3] diagonal 0-4-8, bets[4] diagonal 6-4-2.
		if(bets[0] > 0) {
			if((i = lineWin(bets[0], 3, 4, 5)) > 0) {
				lineWins[0] = bets[0];
       }

				total += i;
       }

		if(bets[1] > 0) {
			if((i = lineWin(bets[1], 0, 1, 2)) > 0) {
				lineWins[1] = bets[1];
        }

				total += i;
       }

		if(bets[2] > 0) {
			if((i = lineWin(bets[2], 6, 7, 8)) > 0) {
				lineWins[2] = bets[2];
         }

			total += i;
          }

		if(bets[3] > 0) {
			if((i = lineWin(bets[3], 0, 4, 8)) > 0) {
				lineWins[3] = bets[3];
       }

				total += i;
          }

		if(bets[4] > 0) {
			if((i = lineWin(bets[4], 6, 4, 2)) > 0) {
				lineWins[4] = bets[4];
        }

			total += i;
          }

      total *= lastMultiplier;
		return total;
    }

	/**
	 * Pays one line from cells j, k and l, checked in order: two 8s followed by a non-8 pay twice
	 * the stake; three equal symbols 1 to 7 pay 4, 6, 10, 20, 50, 100 or 300 times; three 8s pay
	 * 1000 times, or the jackpot for a 200 stake in gameType 3. Symbol 0 never pays.
	 */
	private static int lineWin(int bet, int j, int k, int l) {
		// The third cell must not be 8, so three 8s fall through to the last check.
		if(reelSymbols[j] == 8 && reelSymbols[k] == 8 && reelSymbols[l] != 8) {
			return bet * 2;
       }

		if(reelSymbols[j] == 1 && reelSymbols[k] == 1 && reelSymbols[l] == 1) {
			return bet * 4;
       }

		if(reelSymbols[j] == 2 && reelSymbols[k] == 2 && reelSymbols[l] == 2) {
			return bet * 6;
       }

		if(reelSymbols[j] == 3 && reelSymbols[k] == 3 && reelSymbols[l] == 3) {
			return bet * 10;
       }

		if(reelSymbols[j] == 4 && reelSymbols[k] == 4 && reelSymbols[l] == 4) {
			return bet * 20;
       }

		if(reelSymbols[j] == 5 && reelSymbols[k] == 5 && reelSymbols[l] == 5) {
			return bet * 50;
        }

		if(reelSymbols[j] == 6 && reelSymbols[k] == 6 && reelSymbols[l] == 6) {
			return bet * 100;
        }

		if(reelSymbols[j] == 7 && reelSymbols[k] == 7 && reelSymbols[l] == 7) {
			return bet * 300;
       }

		if(reelSymbols[j] == 8 && reelSymbols[k] == 8 && reelSymbols[l] == 8) {
			if(Midlet.gameType == 3 && bet == 200) {
				bonusPending = true;

            return jackpotValue;
              } else {
			return bet * 1000;
           }
        }

      return 0;
      }

	/**
	 * Formats hundredths after the localized prefix: 12305 gives 123.05 and 12300 gives 123.
	 */
	private static String formatCredit(int i) {
		StringBuffer stringbuffer = new StringBuffer(Midlet.localize(""));
		stringbuffer.append(i != i / 100 * 100 ? Integer.toString(i / 100) + "." + (i - i / 100 * 100 < 10 ? "0" : "") + Integer.toString(i - i / 100 * 100) : Integer.toString(i / 100));
		return stringbuffer.toString();
	}


		/**
		 * Advances the animation clock and the phase machine. A frame ends when more than
		 * phaseDurations[phase] ms have passed; only then are phase changes checked and
		 * screenState set to 2 for a redraw. Example: phase 7 uses 300 ms frames and ends at frame
		 * 10, after about three seconds.
		 */
		public static void tick() {

		if(stateStartTime == 0L) {
			stateStartTime = System.currentTimeMillis();
			frame = 0;
       }

		long current = System.currentTimeMillis();
        // The duration is read before any change of phase, so the frame that ends a phase is timed
        // by the old phase.
        long phaseEnd = phaseDurations[phase];

			// The top star toggles every blinkIntervalMs while tiers 1 and 2 are lit without tier
			// 3.
			if(!tier3 && hasTier1 && hasTier2) {
				if(blinkLastTime < current - blinkIntervalMs) {
					blinkLastTime = System.currentTimeMillis();
					blinkOn = !blinkOn;
            }
        }

			// Idle timing runs apart from frames: 60 s in phase 1 switch to phase 2, and in phase
			// 2 the sound repeats every 30 s.
			if(phase == 1 || phase == 2) {
				if(phaseStartTime == 0L) {
					phaseStartTime = System.currentTimeMillis();
            }

			long now = System.currentTimeMillis();

			if(phase == 1) {
				if(idleTimeoutMs < now - phaseStartTime) {
					midlet.playSound(3);
					phaseStartTime = System.currentTimeMillis();
					phase = 2;
                }
             } else {

					if(promptTimeoutMs < now - phaseStartTime) {
						midlet.playSound(3);
                    phaseStartTime = System.currentTimeMillis();
               }
             }
       }


		if(current - stateStartTime > phaseEnd) {
			stateStartTime = System.currentTimeMillis();

            ++frame;

				// Phase 3 lasts three frames; server game types then send the spin with sendStatus
				// and wait in phase 4.
				if(phase == 3 && frame >= 3) {
					phase = 4;
                frame = 0;

                if(Midlet.gameType != 1) {
                sendStatus();
                }
             }

             // gameType 1 polls the local generator each frame and handles its result as soon as
             // it stops running.
             if(phase == 4 && Midlet.gameType == 1 && !board.running) {
                processResult();
             }

				// Phase 5 shows motion until frame 3 before the roll begins.
				if(phase == 5 && frame > 2) {
					phase = 6;
                    frame = 0;
                 }

				// Sound 5 plays at frames 4, 11 and 18, once for each reel's roll.
				if(phase == 6 && (frame == 4 || frame == 11 || frame == 18)) {
					midlet.playSound(5);
               }

				// Held reels are skipped by jumping frame into the next reel's range; the three
				// checks run in order within one tick, so holding all reels goes from 0 to 21 at
				// once.
				if(hold[0] && phase == 6 && frame == 0) {
					frame = 7;
               }

				if(hold[1] && phase == 6 && frame == 7) {
					frame = 14;
               }

				if(hold[2] && phase == 6 && frame == 14) {
					frame = 21;
               }

				// After the last reel, restoreState loads the new balance and stakes. A restored
				// round returns to phase 1 without a payout; otherwise the win is scored again for
				// the popup. A jackpot goes to phase 1 with phaseStartTime 1, which makes the next
				// tick time out at once into phase 2, where the jackpot box is drawn.
				if(phase == 6 && frame >= 20) {
					frame = 0;

							restoreState();

                  if(restored) {
					phase = 1;
					phaseStartTime = 0L;
                     return;
                     }

                    winAmount = computeWins();

					if(winAmount > 0) {
                       message = formatCredit(winAmount);

							if(bonusPending) {
								phase = 1;
								phaseStartTime = 1L;
                    } else {
								phase = 7;
                    }
                 } else {
					// No win: back to phase 1 with the next round's stakes applied.
					phase = 1;
					phaseStartTime = 0L;

                     resetBets();
                 }
             }

				if(phase == 7 && frame == 3 && winAmount > 0) {
					midlet.playSound(10);
             }

				// The win popup lasts ten frames, then the stakes are reapplied and the win is
				// cleared.
				if(phase == 7 && frame >= 10) {
					phase = 1;
					phaseStartTime = 0L;

                 winAmount = 0;

                 resetBets();
             }

				// Phase 8 closes itself after eight frames and phase 9 after four.
				if(phase == 8 && frame >= 8) {
					phase = 1;
					phaseStartTime = 0L;
             }

				if(phase == 9 && frame >= 4) {
					phase = 1;
					phaseStartTime = 0L;
             }

            // Every completed frame requests a board redraw.
            screenState = 2;
          }
      }

     /**
      * Moves the parsed result into the live game: gamble count, balance, jackpot and stakes.
      * Unless resumed, it also takes the previous multiplier into lastMultiplier and rebuilds
      * stars, bonus image and multiplier from stage. Holds are cleared and restored follows
      * resumed before savedBets are trimmed to the new credit.
      */
     private static void restoreState() {

		if(Midlet.gameType != 1) {
			savedGambleLeft = gambleLeft;
        }

		gambleLeft = savedGambleCount;
        credit = lastWin;

			jackpotValue = pendingJackpot;



		for(int i = 0; i < 5; ++i) {
		bets[i] = savedBets[i];
        }

			if(!resumed) {

		lastMultiplier = multiplier;

        blinkOn = false;

        blinkLastTime = 0L;

        showBonus = false;

        tier3 = false;

        hasTier2 = false;

        hasTier1 = false;

          multiplier = 1;

					if(stage == 1) {
						hasTier1 = true;
             }

					if(stage == 2) {
						hasTier1 = true;
						hasTier2 = true;
             }

					if(stage == 3) {
						showBonus = true;
						hasTier1 = true;
						hasTier2 = true;

						tier3 = true;
						multiplier = 10;
             }
       }

			for(int j = 0; j < 3; ++j) {
				hold[j] = false;
       }

		restored = resumed;
		distributeBets();
      }

 // lowers the stored bets, starting from the last line, until they fit into the credit
 private static void distributeBets() {

		int available = credit;

		int previousBets[] = new int[5];
		if(!restored) {

				int total = 0;

				for(int j = 0; j < 5; ++j) {
				total += savedBets[j];
                previousBets[j] = savedBets[j];
             }

				// Stakes that already fit are left alone.
				if(total <= available) {
					return;
             }

					int total4 = 0;
				savedBets[4] = 0;


				for(int j = 0; j < 5; ++j) {
				total4 += savedBets[j];
                }

					if(total4 <= available) {
					int rest;

						// A remainder of exactly 150 becomes 100 with 50 left over; any other
						// remainder is used as it is.
						if((rest = available - total4) == 150) {
					savedBets[4] = 100;
					} else {
					savedBets[4] = rest;
                }

              return;
                }

                int total3 = 0;
				savedBets[3] = 0;

				for(int j = 0; j < 5; ++j) {
					total3 += savedBets[j];
                }

				int leftover = 0;
				int rest = 0;

					if(total3 <= available) {
						if((rest = available - total3) == 150) {
					savedBets[3] = 100;
					leftover = 50;
                 } else {
					savedBets[3] = rest;
                }
                } else {

						int total2 = 0;
					savedBets[2] = 0;

						for(int j = 0; j < 5; ++j) {
							total2 += savedBets[j];
                   }

							if(total2 <= available) {
							if((rest = available - total2) == 150) {
						savedBets[2] = 100;
						leftover = 50;
                     } else {
						savedBets[2] = rest;
						}
                    } else {


							int total1 = 0;
						savedBets[1] = 0;

							for(int j = 0; j < 5; ++j) {
								total1 += savedBets[j];
                       }


								if(total1 <= available) {
									if((rest = available - total1) == 150) {
							savedBets[1] = 100;
							leftover = 50;
                         } else {
						savedBets[1] = rest;
                    }
                 } else {

								int total0 = 0;
							savedBets[0] = 0;

								for(int j = 0; j < 5; ++j) {
									total0 += savedBets[j];
                       }

										if((rest = available - total0) == 150) {
								savedBets[0] = 100;
								leftover = 50;
                          } else {
								savedBets[0] = rest;
						}
                       }
               }
           }




				// The 50 left over goes to the first line that had a stake before and has been
				// cleared.
				if(leftover > 0) {

					for(int j = 0; j < 5; ++j) {
						if(leftover > 0 && previousBets[j] > 0 && savedBets[j] == 0) {
					savedBets[j] = leftover;
							leftover = 0;
                 }
            }

        }
    }

	}

    /**
     * Copies the next round's stakes into bets and clears the win markers; for gameType 1 a change
     * in the total stake is saved at once so the stored state matches.
     */
    private static void resetBets() {

		int i = 0;

		if(Midlet.gameType == 1) {


				for(int j = 0; j < 5; ++j) {
					i += bets[j];
                }
         }



				for(int k = 0; k < 5; ++k) {
		bets[k] = savedBets[k];
        }

	 if(Midlet.gameType == 1) {

			int l = 0;

				for(int j = 0; j < 5; ++j) {
					l += bets[j];
                }

					if(l != i) {
					saveState();
             }
          }



				for(int j = 0; j < 5; ++j) {
					lineWins[j] = 0;
             }




      }

     /**
      * Writes the state string in the layout processResult parses: balance, gamble count, stage,
      * stakes, reel symbols, resumed flag and a last flag written as 0, each section ending in
      * '#'. A zero balance clears gambleLeft first, and Midlet.persist stores the result.
      */
     private static void saveState() {

			if(lastWin == 0) {
				gambleLeft = 0;
        }

		Midlet.stateString = (new StringBuffer()).append(lastWin).append("#").append(gambleLeft).append("#").append(stage).append("#").toString();



		for(int i = 0; i < 5; ++i) {
			Midlet.stateString = (new StringBuffer()).append(Midlet.stateString).append(bets[i]).append(";").toString();
        }


			Midlet.stateString = (new StringBuffer()).append(Midlet.stateString).append("#").toString();

		for(int j = 0; j < 9; ++j) {
			Midlet.stateString = (new StringBuffer()).append(Midlet.stateString).append(reelSymbols[j]).append(";").toString();
        }

			Midlet.stateString = (new StringBuffer()).append(Midlet.stateString).append(resumed ? "#1#0#" : "#0#0#").toString();

		midlet.persist();
      }

     /**
      * Returns to the released state: clears the session flags, cancels any open connection and
      * drops every image, the random source and the generator, so images must be loaded again
      * through screenState 1 before the board is drawn.
      */
     public static void release() {



		ready = true;
        screenState = 0;
 		phase = 0;

          inputLocked = false;
          actionPending = false;
          messagePending = false;
         menuOpen = false;


            if(Midlet.connection != null) {
				ServerConnection.cancel();
            }



			backgroundImage = null;
			paylines = null;
                 digits = null;
			symbols = null;
			lever = null;
			motion = null;
			 point = null;
			 bonus = null;
			 jackpot = null;
			holdOn = null;
			holdLock = null;
			sfx = null;
			paylWin = null;
			starOn = null;
			payoutsImg = null;

            random = null;
			board = null;
			System.gc();
     }

    /**
     * Releases everything and marks the canvas inactive.
     */
    public static void stop() {
        release();
          active = false;
         }

	/**
	 * Touch input: the early checks mirror keyPressed, then a tap is turned into the matching key
	 * and passed to keyPressed, which does the locking. Hit tests use the origin from the last
	 * paint and include the rectangle edges.
	 */
	public final void pointerPressed( int x, int y) {
		if(phase == 8) {
			phase = 1;
                  frame = 0;

			  phaseStartTime = 0L;
			pendingKey = 0;
                  actionPending = true;
                 return;
                 }

				if(inputLocked) {
					return;
             }

			Midlet.onUserInput();

			if(phase == 2 && bonusPending) {
				long l = System.currentTimeMillis();

				if(hintTimeoutMs < l - phaseStartTime) {
					Midlet.stopSound();

					bonusPending = false;

					phase = 1;
						stateStartTime = 0L;
					phaseStartTime = 0L;


                     inputLocked = false;

                  return;
                  }

                 inputLocked = false;

               return;
             }

			stateStartTime = 0L;
			phaseStartTime = 0L;

				if(phase == 2) {
					phase = 1;

                  Midlet.stopSound();

                 inputLocked = false;

               return;
             }

				if(showBonus || bonusPending) {
					showBonus = false;
					bonusPending = false;

                inputLocked = false;

               return;
             }

               // While the menu is open any tap closes it.
               if(menuOpen) {
				keyPressed(KEY_STAR);
              return;
             }

					if(x >= originX + collectX && x <= originX + collectX + collectWidth && y >= originY + collectY && y <= originY + collectY + collectHeight) {
				keyPressed(KEY_NUM0);

                return;
                }

					if(x >= originX + gambleX && x <= originX + gambleX + gambleWidth && y >= originY + gambleY && y <= originY + gambleY + gambleHeight) {
				keyPressed(KEY_NUM6);

              return;
              }

					// The lever area acts as the gamble key, the same as the gamble button.
					if(x >= originX + leverX && x <= originX + leverX + leverWidth && y >= originY + leverY && y <= originY + leverY + leverHeight) {
				keyPressed(KEY_NUM6);

              return;
              }

					if(x >= originX + starButtonLeft && x <= originX + starButtonRight && y >= originY + starButtonTop && y <= originY + starButtonBottom) {
					keyPressed(KEY_STAR);

				return;
              }

                // Canvas.KEY_NUM0 to KEY_NUM9 are the consecutive codes of '0' to '9', so KEY_NUM1
                // + k is the key for stake line k and KEY_NUM7 + l the hold key for reel l.
                for(int k = 0; k < 5; ++k) {
					if(x >= originX + buttonX[k] && x <= originX + buttonX[k] + buttonWidth && y >= originY + buttonY[k] && y <= originY + buttonY[k] + buttonHeight) {
					keyPressed(KEY_NUM1 + k);

                  return;
                }

              }

			  for(int l = 0; l < 3; ++l) {
					if(x >= originX + holdButtonX[l] && x <= originX + holdButtonX[l]
						 + holdButtonWidth && y >= originY + holdButtonY[l] && y <= originY + holdButtonY[l] + holdButtonHeight) {
					keyPressed(KEY_NUM7 + l);

				return;
                   }
               }
				// When the board overflows, tapping either meter flips the vertical alignment; the
				// rectangles match the outlines drawn in phase 8.
				if(overflow) {
					if(x >= originX + meterX - 1 && x <= originX + meterX - 1 + digitWidth * 6 + meterSpacing * 5 + 1 && y >= originY + meterY - 1 && y <= originY + meterY - 1 + highlightHeight + 1) {
					verticalAlign = verticalAlign == 1 ? 2 : 1;

					pendingKey = 0;
                    actionPending = true;

					inputLocked = true;
                    return;
                    }

					if(x >= originX + winMeterX - 1 && x <= originX + winMeterX - 1 + digitWidth * 6 + winMeterSpacing * 5 + 1 && y >= originY + winMeterY - 1 && y <= originY + winMeterY - 1 + highlightHeight + 1) {
					verticalAlign = verticalAlign == 1 ? 2 : 1;

					pendingKey = 0;
                    actionPending = true;


					inputLocked = true;
                 return;
                 }
               }

                // A tap anywhere else shows phase 8.
                pendingKey = KEY_POUND;
                actionPending = true;
                inputLocked = true;
           }

      /**
       * getGameAction throws IllegalArgumentException for an invalid key code; such keys map to 0,
       * which matches none of the game actions tested in keyPressed.
       */
      private int toGameAction(int key) {
		int action = 0;
		try {
           action = getGameAction(key);
		} catch(Exception ignored) {

          }

            return action;
          }
   }
