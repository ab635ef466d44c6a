/*
 * Runs a chess memory trainer in one custom-drawn view. A board of pieces is shown for a timed
 * absorb phase and then hidden, and the player rebuilds it by tapping squares and pieces in a
 * selector panel before the attempt is marked and scored. Touch handling only records tap
 * coordinates; all hit testing, state changes and scoring happen inside onDraw, driven by the
 * flags mainScreen, answering, answered and comeBackScreen and by redraws from a Handler tick.
 * MemoryTest builds each board from coded strings or random pieces and, for movement tests,
 * replays listed moves, while PiecePosition draws and compares single pieces using the shared
 * images in PieceImages. Win counts, absorb times and the last two correct-answer times for each
 * advanced board and move are saved in SharedPreferences and drive a spaced-repetition choice of
 * the next board.
 */
package com.telrinix.chessboardawareness;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/******************************
 * Chess Board Awareness
 * help you improve your visual/memory chess abilities
 */

public class ChessBoardAwareness extends Activity {

	/**
	 * Pixel width of one board square, so the board is 8 × 37 = 296 px; every layout position in
	 * the view and piece classes is derived from it.
	 */
	public int SIZE = 37;
	/**
	 * 12 × 60 × 60 × 1000 = 43,200,000 ms, the unit used for spaced-repetition waits and for
	 * advanced points.
	 */
	public long HALF_DAY_MILLISECONDS = 12*60*60*1000; // half day 
	/**
	 * Levels 1 to 8 are plain tests whose number is the piece count; this value and MOVEMENT_LEVEL
	 * mark the two advanced modes, single preparation boards and moves over paired boards.
	 */
	public int PREPARATION_LEVEL = 9;
	public int MOVEMENT_LEVEL = 10;
	/**
	 * Absorb time, in timer ticks, at which a preparation board counts as learned; movement tests
	 * for a pair unlock only when both of its boards hold exactly this value.
	 */
	public int ABSORB_READY = 5;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

        MyView mv = new MyView(this);
        setContentView(mv);
    }
    

    
	/**
	 * One view acting as both screen and controller; its flags choose what onDraw paints: the
	 * level menu, the come-back notice, the absorb phase, answering, or the marked results.
	 */
	public class MyView extends View {

		private MemoryTest myTest;
		private int lastXpos = 0;
		private int lastYpos = 0;
		/**
		 * -1 means no square is chosen; a board tap sets it and addAttempt clears it.
		 */
		private int selectedXpos = -1;
		private int selectedYpos = -1;
		/**
		 * Horizontal pixel position of the white timer bar; the absorb phase ends once it passes
		 * the board width of SIZE*8.
		 */
		private int timerPosition = 0;
		private boolean selectedIsWhite = false;
		/**
		 * ' ' means nothing is chosen, 'E' means the eraser, otherwise one of P N B R Q K.
		 */
		private char selectedPiece = ' ';
		private boolean answering = false;
		private boolean answered = false;
		private boolean mainScreen = true;
		private boolean comeBackScreen = false;

		
		/**
		 * Current level: 1 to 8 for plain tests, or PREPARATION_LEVEL or MOVEMENT_LEVEL;
		 * getNextTestNumber can drop it from movement to preparation.
		 */
		private int level = 4;

		/**
		 * 13 slots addressed through getLevelIndex, so levels 1-8 use slots 0-7 and the advanced
		 * levels use 9 and 10.
		 */
		private int[] wins = new int[]{ 
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 
		
		private int[] tests = new int[]{ 
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 

		// variables to track how long to absorb board
		private int[] absorbTimes = new int[]{ 
				20, 20, 20, 20, 20, 20, 20, 20, 20, 20 }; 

		// variables to track last times answered, to manage spaced repetition
		private long[] lastCorrectTimes = new long[]{ 
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 

		/**
		 * Time of the correct answer before the latest one, per preparation board; together with
		 * lastCorrectTimes it gives the gap that reviews stretch by half each time, and 0 means no
		 * such answer.
		 */
		private long[] secondLastCorrectTimes = new long[]{ 
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; 

		/**
		 * Five movement pairs by ten move numbers; each cell holds the millis of the latest
		 * correct answer, or 0 before any or after a wrong one.
		 */
		private long[][] lastCorrectMovementTimes = new long[][]{ 
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } }; 

		private long[][] secondLastCorrectMovementTimes = new long[][]{ 
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } }; 

		/**
		 * For plain levels this is the count of tests taken, wrapped later by MemoryTest; for
		 * preparation it is a board 0-9, for movement a pair 0-4.
		 */
		private int testNumber = 0;
		/**
		 * Chooses which slice of the pair's move list is replayed; see the MemoryTest constructor.
		 */
		private int moveNumber = 0; // between 0 and 9
		
		/**
		 * Selector panel origin, 37*8+18 = 314 px down and 18 px in, just under the board.
		 */
		private int selectableTop = SIZE*8+SIZE/2;
		private int selectableLeft = SIZE/2;
		

		/**
		 * Number of timer ticks the absorb phase should last; timerTick divides the board width by
		 * it.
		 */
		private int absorbTime = 5;



		
    	private Context myContext;

		/**
		 * Delay in ms between timer ticks, so absorbTime is roughly in seconds.
		 */
		private final int FRAME_RATE = 1000;
		private SharedPreferences prefs;
		private Handler handler;


		/**
		 * Loads the piece images and every saved counter before the first draw. Keys are built
		 * from array indexes, such as lastCorrectMovementTime3_7 for pair 3, move 7, matching the
		 * keys written back in onDraw.
		 */
		public MyView(Context context) {
			super(context);
			
			myContext = context;

			// Fills the shared image maps; this must happen before any piece is drawn, since place
			// and showSelectablePieces look images up there.
			PieceImages.start(this.getResources());
			
			prefs = getSharedPreferences("CHESSBOARDAWARENESS", MODE_PRIVATE);
			
			for (int i = 0; i < wins.length; i++){
				wins[i] = prefs.getInt("wins" + i, 0);
				tests[i] = prefs.getInt("tests" + i, 0);
			}

			// info to learn from
			for (int i = 0; i < absorbTimes.length; i++){
				// A board never answered starts at 20 ticks.
				absorbTimes[i] = prefs.getInt("absorbTime" + i, 20);
				lastCorrectTimes[i] = prefs.getLong("lastCorrectTime" + i, 0);
				secondLastCorrectTimes[i] = prefs.getLong("secondLastCorrectTime" + i, 0);
			}

			// info to learn movement
			for (int i = 0; i < lastCorrectMovementTimes.length; i++){
				for (int j = 0; j < lastCorrectMovementTimes[i].length; j++) {
					lastCorrectMovementTimes[i][j] = prefs.getLong("lastCorrectMovementTime" + i + "_" + j, 0);
					secondLastCorrectMovementTimes[i][j] = prefs.getLong("secondLastCorrectMovementTime" + i + "_" + j, 0);
				}
			}
			
			// Created on the UI thread, so timer ticks run there and can call invalidate directly.
			handler = new Handler();			
		}
				

		HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

		/**
		 * Creates one tracker per name on first use and caches it; synchronized keeps two callers
		 * from creating two trackers for the same key.
		 */
		synchronized Tracker getTracker(TrackerName trackerId) {
			if (!mTrackers.containsKey(trackerId)) {

				GoogleAnalytics analytics = GoogleAnalytics.getInstance(myContext);
				Tracker t = analytics.newTracker("UA-00000000-0");
				mTrackers.put(trackerId, t);
			}
			return mTrackers.get(trackerId);
		}

		
		/**
		 * Needs testNumber already chosen by getNextTestNumber. For movement the move number is
		 * chosen before the test is built and the absorb time after it, because the time depends
		 * on how many moves that number replays: three gives 5+5 = 10 ticks, any other count 5+1 =
		 * 6.
		 */
		public MemoryTest makeMemoryTest() {

			Tracker t = getTracker(TrackerName.APP_TRACKER);
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder()
			.setCategory("Make Memory Test")
			.setAction("Opened")
			.setLabel("Open")
			.setValue(1)
			.build());

			if (( level == PREPARATION_LEVEL ) || ( level == MOVEMENT_LEVEL ) ) {
				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
				.setCategory("Make Memory Test")
				.setAction("Advanced")
				.setLabel("Open")
				.setValue(1)
				.build());

				if (level == PREPARATION_LEVEL) {
					// Each preparation board keeps its own absorb time, which shrinks as it is
					// answered correctly.
					absorbTime = absorbTimes[testNumber];
				}

				if (level == MOVEMENT_LEVEL) {
					moveNumber = getNextMoveTestNumber(testNumber);
				}
			}
			MemoryTest newMT = new MemoryTest(testNumber, level, moveNumber);

			if (level == MOVEMENT_LEVEL) {
				if (newMT.getNumberMoving() == 3) {
					absorbTime = ABSORB_READY + 5;
				} else {
					absorbTime = ABSORB_READY + 1;
				}
			}
			
			return newMT;
		}

		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only records where a finger went down; onDraw compares lastXpos and lastYpos against
			// every button and square. Taps during the absorb phase are ignored, and returning
			// true keeps the rest of each gesture coming here.
			float eventX = event.getX();
			float eventY = event.getY();

			if ((answering) || mainScreen || comeBackScreen) {
				
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// A tap on the come-back notice returns to the menu and is not used as a
					// position.
					if (comeBackScreen) {
						mainScreen = true;
						comeBackScreen = false;
					} else {
						lastXpos = (int) eventX;
						lastYpos = (int) eventY;
					}
					break;

				}
				invalidate();
			}
			return true;
		}
		
		
		// ====== Displays the board and pieces =================

		
		protected void onDraw(Canvas canvas) {
			// Paints the screen the flags choose and also acts on the last tap, so one redraw can
			// change state and request another through invalidate.
			super.onDraw(canvas);
			

			// Flipped after every square and again after each row; as a row has 8 squares, the
			// extra flip staggers rows into a checkerboard whose top-left square is the light
			// colour.
			boolean dark = false;
			Paint paint = new Paint();

			paint.setStyle(Style.FILL);

			if (comeBackScreen) {
		        paint.setTextSize(16);
		        paint.setColor(Color.WHITE);
				canvas.drawText("         Come back tomorrow ", SIZE, SIZE*4, paint);
				canvas.drawText("            for more advanced  ", SIZE, SIZE*5, paint);
				canvas.drawText("             training exercises ", SIZE, SIZE*6, paint);
				
			} else {

				if (mainScreen) {

					showMainScreen(canvas);

				} else {

					// Draw the board squares
					for (int ypos = 0; ypos < 8; ypos++) {

						for (int xpos = 0; xpos < 8; xpos++) {

							int sq_x = xpos * SIZE;
							int sq_y = ypos * SIZE;

							// Determine the square colour
							if (dark) {
								paint.setColor(Color.rgb(169, 77, 165));
								dark = false;
							} else {
								paint.setColor(Color.rgb(207, 150, 210));
								dark = true;
							}

							// Strict bounds, with lastXpos and lastYpos reset to 0 after use, mean
							// 0,0 never hits a square, so a used tap is not applied twice. If a
							// piece or the eraser is already chosen, the hit applies it at once;
							// otherwise the square turns blue and waits for a piece.
							if ( (sq_x < lastXpos) && (sq_x + SIZE  > lastXpos) &&
									(sq_y < lastYpos) && (sq_y + SIZE  > lastYpos) ) {
								selectedXpos = xpos;
								selectedYpos = ypos;

								if (selectedPiece != ' ') {

									addAttempt();

								} else {
									paint.setColor(Color.BLUE);
								}

							}

							Rect r = new Rect(sq_x, sq_y, sq_x + SIZE,
									sq_y + SIZE);

							canvas.drawRect(r, paint);

						}

						if (dark) {
							dark = false;
						} else {
							dark = true;
						}

					}

					// Dark panel five squares tall under the board, behind the buttons, the
					// selector and the score line.
					Paint backPaint = new Paint();
					backPaint.setColor(Color.rgb(50, 50, 50));

					backPaint.setStyle(Style.FILL);

					Rect backRect = new Rect(0, SIZE*8, SIZE*8, SIZE*8+SIZE*5);
					canvas.drawRect(backRect, backPaint);

					
					// Results screen: Menu (x 166-203) returns to the level list and Done (x
					// 240-277) loads the next board, both at y 314-351.
					if (answered) {
						
						Drawable doneButton = getResources().getDrawable(R.drawable.done);
						doneButton.setBounds(selectableLeft+SIZE * 6, selectableTop, selectableLeft +SIZE * 7,
								selectableTop +SIZE);
						doneButton.draw(canvas);
						showButtonWord(canvas, doneButton, "Done");

						Drawable menuButton = getResources().getDrawable(R.drawable.menu);
						menuButton.setBounds(selectableLeft+SIZE * 4, selectableTop, selectableLeft +SIZE * 5,
								selectableTop +SIZE);
						menuButton.draw(canvas);
						showButtonWord(canvas, menuButton, "Menu");

						if ((lastXpos > selectableLeft+SIZE*4) &&
								(lastXpos < selectableLeft+SIZE*5) &&
								(lastYpos > selectableTop) &&
								(lastYpos < selectableTop+SIZE)) {
							
							mainScreen = true;
							answered = false;
							answering = false;
							timerPosition = 0;
							
							lastXpos = 0;
							lastYpos = 0;

							invalidate();

						}

						
						if ((lastXpos > selectableLeft+SIZE*6) &&
								(lastXpos < selectableLeft+SIZE*7) &&
								(lastYpos > selectableTop) &&
								(lastYpos < selectableTop+SIZE)) {
							
							answering = false;
							answered = false;
							timerPosition = 0;
							
							lastXpos = 0;
							lastYpos = 0;

							// A negative number means nothing is due under spaced repetition, so
							// the come-back notice is shown instead of a board.
							testNumber = getNextTestNumber();
							if (testNumber < 0) {
								comeBackScreen = true;
								invalidate();
								return;
							}

							myTest = makeMemoryTest();
							prefs.edit().commit();

							invalidate();

						}

						// The attempt and its marks are redrawn on every frame of the results
						// screen, since the canvas is repainted from scratch.
						myTest.placeAttempt(canvas);
						myTest.checkAttempt(canvas, this);
						showWinRate(canvas);
						
					} else {
						if (answering) {
							
							Drawable doneButton = getResources().getDrawable(R.drawable.done);
							doneButton.setBounds(selectableLeft+SIZE * 6, selectableTop, selectableLeft +SIZE * 7,
									selectableTop +SIZE);
							doneButton.draw(canvas);
							showButtonWord(canvas, doneButton, "Done");

							myTest.placeAttempt(canvas);

							// Done pressed while answering: the attempt is scored, the
							// spaced-repetition data for an advanced level is updated, and
							// everything is saved before returning.
							if ((lastXpos > selectableLeft+SIZE*6) &&
									(lastXpos < selectableLeft+SIZE*7) &&
									(lastYpos > selectableTop) &&
									(lastYpos < selectableTop+SIZE)) {
								
								lastXpos = 0;
								lastYpos = 0;
								answered = true;
								if (myTest.checkAttempt(canvas, this)) {
									wins[getLevelIndex(level)] += 1;
									
									// track with spaced repetition if advanced set
									long nowTime = System.currentTimeMillis();
									if (level == PREPARATION_LEVEL) {
										// A correct preparation answer lowers the absorb time by 5
										// until it reaches ABSORB_READY, e.g. 20, 15, 10, 5; only
										// from then on is the previous correct time kept as the
										// second-last, so the review gap grows only once the board
										// is learned.
										if (absorbTimes[testNumber] > ABSORB_READY) {
											absorbTimes[testNumber] -= 5;
										} else {
											secondLastCorrectTimes[testNumber] = lastCorrectTimes[testNumber];
										}
										lastCorrectTimes[testNumber] = nowTime;
									}

									// advanced
									if (level == MOVEMENT_LEVEL) {
										// The latest correct time moves down before now is stored,
										// giving the gap used for the next review.
										secondLastCorrectMovementTimes[testNumber][moveNumber] = lastCorrectMovementTimes[testNumber][moveNumber];
										lastCorrectMovementTimes[testNumber][moveNumber] = nowTime;
									}
									
								} else {

									// track with spaced repetition if advanced set
									if (level == PREPARATION_LEVEL) {
										// A wrong answer adds 10 ticks and clears both times, so
										// the board is due again at once and must climb back down
										// to ABSORB_READY, e.g. 5 becomes 15.
										absorbTimes[testNumber] += 10;
										secondLastCorrectTimes[testNumber] = 0;
										lastCorrectTimes[testNumber] = 0;
									}

									// advanced
									if (level == MOVEMENT_LEVEL) {
										// Clearing both times makes this move number the first one
										// offered again for the pair.
										secondLastCorrectMovementTimes[testNumber][moveNumber] = 0;
										lastCorrectMovementTimes[testNumber][moveNumber] = 0;
									}
								}
								// Counted for right and wrong answers alike, so wins over tests is
								// the win rate.
								tests[getLevelIndex(level)] += 1;
								showWinRate(canvas);

								// Plain counters are always written; the advanced arrays only for
								// the level just played, the only one whose data changed.
								SharedPreferences.Editor editor = prefs.edit();
								for (int i = 0; i < wins.length; i++){
									editor.putInt("wins" + i, wins[i]);
									editor.putInt("tests" + i, tests[i]);
								}

								if (level == PREPARATION_LEVEL) {
									for (int i = 0; i < lastCorrectTimes.length; i++){
										// also advanced, store the current absorb time
										editor.putInt("absorbTime" + i, absorbTimes[i]);
										editor.putLong("lastCorrectTime" + i, lastCorrectTimes[i]);
										editor.putLong("secondLastCorrectTime" + i, secondLastCorrectTimes[i]);
									}
								}

								// advanced
								if (level == MOVEMENT_LEVEL) {
									for (int i = 0; i < lastCorrectMovementTimes.length; i++){
										for (int j = 0; j < lastCorrectMovementTimes[i].length; j++) {
											editor.putLong("lastCorrectMovementTime" + i + "_" + j, lastCorrectMovementTimes[i][j]);
											editor.putLong("secondLastCorrectMovementTime" + i + "_" + j, secondLastCorrectMovementTimes[i][j]);
										}
									}
								}

								editor.commit();

								// Skips the showWinRate call at the end, which has already run
								// above for this frame.
								return;

							} else {
								// Black row first, then white; a tap on either picks that piece
								// and, if a square was already chosen, places it.
								showSelectablePieces(canvas, false);
								showSelectablePieces(canvas, true);

								// Erase button
								int rubLeft = selectableLeft +SIZE * 6;
								int rubRight = selectableLeft +SIZE * 7;
								int rubTop = selectableTop +SIZE+SIZE/2;
								int rubBottom = selectableTop +SIZE+SIZE/2+SIZE;

								if ((lastXpos > rubLeft) &&
										(lastXpos < rubRight) &&
										(lastYpos > rubTop) &&
										(lastYpos < rubBottom)) {
									paint.setColor(Color.BLUE);

									paint.setStyle(Style.FILL);
									Rect r = new Rect(rubLeft, rubTop, rubRight, rubBottom);
									canvas.drawRect(r, paint);	
									selectedPiece = 'E';

									if ((selectedXpos >= 0) && (selectedYpos >= 0)) {
										addAttempt();
									}

								}

								// The image is drawn 4 px right and 3 px down (SIZE/8, SIZE/11) of
								// the tap area.
								Drawable rubButton = getResources().getDrawable(R.drawable.rub);
								rubButton.setBounds((SIZE/8)+rubLeft, (SIZE/11)+rubTop, (SIZE/8)+rubRight,
										(SIZE/11)+rubBottom);
								rubButton.draw(canvas);
								showButtonWord(canvas, rubButton, "Erase");
							}


						} else {

							// Show the pieces to learn, except for movement tests
							if (level != MOVEMENT_LEVEL) {
								// Movement tests never draw the pieces during this phase, only
								// gray squares for each move, so the paired boards must be known
								// from preparation.
								myTest.place(canvas);
							}

					        paint.setTextSize(16);
							paint.setColor(Color.WHITE);

							if (level == MOVEMENT_LEVEL) {
								myTest.showMovement(canvas);
							}

							// Show which board is being seen
							showBoardNumber(canvas, paint);

							paint.setStyle(Style.FILL);
							paint.setColor(Color.WHITE);
							// A 5 px bar moving along the top edge of the panel, just below the
							// board.
							Rect r = new Rect(timerPosition, SIZE*8, timerPosition + 5, SIZE*8+5);
							canvas.drawRect(r, paint);

							// Set a timer so that the x value will be moved
							// and the screen will be redrawn.
							handler.postDelayed(timerTick, FRAME_RATE);

							// Each draw in this phase schedules one tick that moves the bar and
							// redraws, so the phase keeps running until answering is set. Once the
							// bar passes the board, a movement test first replays every move, so
							// the position checked is the final one.
							if ( timerPosition > SIZE*8 ) { 
								if (level == MOVEMENT_LEVEL) {
									myTest.advance();
								}

								answering = true; 
							} 

						}
						showWinRate(canvas);
					}

				}
			}

		}

		
		/**
		 * Moves the bar by SIZE*8/absorbTime px, at least 1. With absorbTime 20 that is 296/20 =
		 * 14 px, and 14 × 22 = 308 is the first value past 296, so the phase lasts 22 ticks;
		 * integer division makes it slightly longer than absorbTime.
		 */
		private Runnable timerTick = new Runnable() {
			public void run() {
				
				int increment = Math.max(1, SIZE*8 / absorbTime);
				timerPosition += increment;
				invalidate();
			}
		};


		
		
		/**
		 * Returns the board to test next, or -1 when no advanced board is due. Movement looks for
		 * a pair whose two preparation boards are learned and which has a due move, and otherwise
		 * drops to preparation, where the first due board in order wins. Plain levels return the
		 * count of tests taken at that level, so their boards come in order.
		 */
		private int getNextTestNumber() {

			// movement tests, only for boards whose preparation is done
			if (level == MOVEMENT_LEVEL) {
				
				for (int i = 0; i < lastCorrectMovementTimes.length; i++) {
					if ( ( absorbTimes[i*2] == ABSORB_READY ) && ( absorbTimes[i*2+1] == ABSORB_READY ) ) {  
						int nextMoveNumber = getNextMoveTestNumber( i );
						if (nextMoveNumber >= 0) {
							return i;
						}
					}
				}
				
				// This changes the level itself, so the test that follows and its scoring are
				// preparation ones.
				level = PREPARATION_LEVEL; // go back to previous level
			}


			// see if it's time to review a preparation board,
			// based on spaced repetition
			if (level == PREPARATION_LEVEL) {
				long nowTime = System.currentTimeMillis();

				for (int i = 0; i < absorbTimes.length; i++) {
					if ( lastCorrectTimes[i] == 0 ) {  // hasn't answered yet
						return i;

					} else if ( absorbTimes[i] > ABSORB_READY ) {
						// absorb time still above the ready time
						if ( ( nowTime - lastCorrectTimes[i]) > HALF_DAY_MILLISECONDS ) {
							return i;
						}

					} else if (secondLastCorrectTimes[i] == 0) {
						if ( ( nowTime - lastCorrectTimes[i]) > 2 * HALF_DAY_MILLISECONDS ) {
							// have not repeated yet, so wait a full day for now
							return i;
						}
					} else {
						// Later reviews wait 1.5 times the previous gap, e.g. correct answers two
						// days apart make the board due three days after the latest.
						long lastDiff = lastCorrectTimes[i] - secondLastCorrectTimes[i];
						if ( (nowTime - lastCorrectTimes[i]) > 3 * lastDiff / 2 ) {
							return i;							
						}
					}					
				}
				// Every board has been answered and none is due yet.
				return -1;				
			}
			
			// not an advanced level
			
			return tests[getLevelIndex(level)];
		}


		
		/**
		 * Same rules as a preparation review without the absorb step: the first move number never
		 * answered, else the first due a day after a single correct answer or 1.5 times its last
		 * gap after two; -1 if none of the ten is due.
		 */
		private int getNextMoveTestNumber(int testNumber) {

			
			// movement test, based on spaced repetition
			long nowTime = System.currentTimeMillis();
			for (int i = 0; i < lastCorrectMovementTimes[testNumber].length; i++) {

				long lastCorrectTime = lastCorrectMovementTimes[testNumber][i]; 
				long secondLastCorrectTime = secondLastCorrectMovementTimes[testNumber][i];

				if ( lastCorrectTime == 0 ) {  // hasn't answered yet
					return i;

				} else if ( secondLastCorrectTime == 0 ) {

					if ( ( nowTime - lastCorrectTime) > 2 * HALF_DAY_MILLISECONDS ) {
						// have not repeated yet, so wait a full day for now
						return i;
					}

				} else {
					long lastDiff = lastCorrectTime - secondLastCorrectTime;
					if ( ( nowTime - lastCorrectTime) > 3 * lastDiff / 2 ) {
						return i;
					}
				}
			}
			
			return -1;
		}


		// The button's word, written across the middle of its image
		private void showButtonWord(Canvas canvas, Drawable button, String word) {
			Paint paint = new Paint();
			paint.setTextSize(10);
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			// The 4 px drop puts the baseline below the image centre so the 10 px text straddles
			// it.
			canvas.drawText(word, button.getBounds().exactCenterX(), button.getBounds().exactCenterY() + 4, paint);
		}


		/**
		 * Preparation boards come in pairs labelled A and B: board 3 shows as "2 B" (3/2+1, odd).
		 * Movement pair 1 shows as "2", the pair made of boards 2 A and 2 B.
		 */
		private void showBoardNumber(Canvas canvas, Paint paint) {

			if ((level == PREPARATION_LEVEL) || (level == MOVEMENT_LEVEL)) {
				
				String boardLabel = "";

				if (level == PREPARATION_LEVEL) {

					boardLabel = Integer.toString(testNumber / 2 + 1);

					if (testNumber % 2 == 0) {
						boardLabel += " A";
					} else {
						boardLabel += " B";
					}

				}
				
				if (level == MOVEMENT_LEVEL) {
					boardLabel = Integer.toString(testNumber+1);

				}

				canvas.drawText("Board                        " + boardLabel, SIZE, SIZE*10, paint);
			}
		}


		/**
		 * Draws nine menu rows and handles a tap on them in the same pass. Rows are 27 px tall
		 * (SIZE*3/4), one every 46 px from y 18, between x 74 and 222. Row i selects level i+1,
		 * and the ninth row is turned into movement level, which getNextTestNumber may turn back
		 * into preparation.
		 */
		private void showMainScreen(Canvas canvas) {
			Paint paint = new Paint();
			
	        paint.setTextSize(16);
			
			int left = SIZE*2;
			int top = SIZE/2;
			int right = SIZE*6;
			int height = SIZE*3/4;
			int spacing = SIZE+SIZE/4;
			int yOffset = SIZE/2;

			for (int i=0; i<9; i++){

				paint.setColor(Color.WHITE);
				Rect tr = new Rect(left, top + i * spacing, right, top + i * spacing + height);
				paint.setStyle(Style.FILL);
				paint.setColor(Color.rgb(169, 77, 165));
				canvas.drawRect(tr, paint);

				if ((lastXpos > left) &&
					(lastXpos < right) &&
					(lastYpos > top + i * spacing) &&
					(lastYpos < top + i * spacing + height)) {
					
					level = i+1;
					mainScreen = false;
					
					if (level == PREPARATION_LEVEL) {
						level = MOVEMENT_LEVEL;
					}

					// Plain levels then get a fixed absorb time, from 2 ticks for one piece up to
					// 60 for eight; advanced levels leave it to makeMemoryTest.
					testNumber = getNextTestNumber();
					
					
					// set for low levels
					if (level == 8) absorbTime = 60;
					if (level == 7) absorbTime = 40;
					if (level == 6) absorbTime = 30;
					if (level == 5) absorbTime = 10;
					if (level == 4) absorbTime = 5;
					if (level == 3) absorbTime = 4;
					if (level == 2) absorbTime = 3;
					if (level == 1) absorbTime = 2;

					
					if (testNumber < 0) {
						comeBackScreen = true;
					} else {
						myTest = makeMemoryTest(); // creates a new board
					}
					
					// Clearing the tap keeps the rows drawn later in this loop from matching it
					// too.
					lastXpos = 0;
					lastYpos = 0;

					invalidate();
					
					// Stops drawing the menu once the come-back notice has been chosen.
					if (testNumber < 0) return;
					
				}
				
				paint.setColor(Color.WHITE);
				
				if (i == 8) {
					canvas.drawText("  Advanced  ", left, top + i * spacing + yOffset, paint);
				} else {
					canvas.drawText("  " + (i+1) + " Pieces      (" + getWinRate(i+1) + "%)", left, top + i * spacing + yOffset, paint);
				}
			}
		}


		/**
		 * Percent correct, rounded down, and 0 when nothing has been tested; e.g. 3 wins in 4
		 * tests gives 75.
		 */
		private int getWinRate(int level) {
			int winRate = 0;
			int index = getLevelIndex(level);
			if (tests[index] > 0) {
				winRate = (int)((float)wins[index] * 100 / tests[index]);  
			}
			return winRate;
		}


		/**
		 * Maps levels to counter slots: 4-8 go to 0-4, 1-3 go to 5-7 (level 2 gives 6), and 9 and
		 * 10 keep their own number.
		 */
		private int getLevelIndex(int level) {
			int index = level + 4;
			if (level >= 4) {
				index = level - 4;
			}
			if (level > 8) {
				index = level; // the advanced levels have slots of their own
			}
			return index;
		}


		/**
		 * Applies the chosen piece or eraser to the chosen square, then clears both choices and
		 * the tap, so the next placement needs a fresh square and piece.
		 */
		private void addAttempt() {
			if (selectedPiece == 'E') {
				myTest.eraseAttempt(selectedXpos, selectedYpos);
			} else {
				PiecePosition pp = new PiecePosition(selectedXpos, selectedYpos, selectedPiece, selectedIsWhite);
				myTest.addAttempt(pp);
			}
			selectedXpos = -1;
			selectedYpos = -1;
			selectedPiece = ' ';

			lastXpos = 0;
			lastYpos = 0;
		}



		/**
		 * Sends analytics events each time it runs, besides drawing the advanced points or the win
		 * line at y = SIZE*12.
		 */
		private void showWinRate(Canvas canvas) {

			Paint paint = new Paint();
			paint.setColor(Color.YELLOW);
	        paint.setTextSize(16);
	        Tracker t = getTracker(TrackerName.APP_TRACKER);

			if ((level == PREPARATION_LEVEL) || (level == MOVEMENT_LEVEL)) {
				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
				.setCategory("Advanced Score")
				.setAction("Opened")
				.setLabel("Open")
				.setValue(getAdvancedPoints())
				.build());
				
				canvas.drawText("Advanced Points             " + getAdvancedPoints(), SIZE, SIZE*12, paint);
			} else {
				int winRate = getWinRate(level);

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
				.setCategory("Wins")
				.setAction("Opened")
				.setLabel("Open")
				.setValue(wins[getLevelIndex(level)])
				.build());

				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder()
				.setCategory("Tests")
				.setAction("Opened")
				.setLabel("Open")
				.setValue(tests[getLevelIndex(level)])
				.build());


				canvas.drawText("Win Rate                  " + wins[getLevelIndex(level)] + " / " + tests[getLevelIndex(level)] + "    (" + winRate + " %)", SIZE, SIZE*12, paint);
			}
		}


		/**
		 * Each preparation board under 20 ticks scores 40 minus its time (5 ticks gives 35). Each
		 * move number with a correct answer scores 50, plus 100 per whole half day between its
		 * last two correct answers, e.g. 30 hours apart gives 50 + 200.
		 */
		private int getAdvancedPoints() {

			int totalPoints = 0;

			for (int i = 0; i < absorbTimes.length; i++){
				int points = 40 - absorbTimes[i];
				if (absorbTimes[i] < 20) {
					totalPoints += points;
				}
			}
			
			for (int i = 0; i < lastCorrectMovementTimes.length; i++){
				for (int j = 0; j < lastCorrectMovementTimes[i].length; j++) {
					if (lastCorrectMovementTimes[i][j] > 0) {
						totalPoints += 50;					
						if (secondLastCorrectMovementTimes[i][j] > 0) {
							int diff = (int) ( ( lastCorrectMovementTimes[i][j] - secondLastCorrectMovementTimes[i][j] ) / HALF_DAY_MILLISECONDS );
							totalPoints += diff * 100;
						}
					}
				}
			}

			return totalPoints;
		}

		
		/**
		 * Draws one selector row of six pieces, black at the top of the panel and white SIZE*1.5
		 * lower, 37 px apart from x 18, and handles a tap on it.
		 */
		private void showSelectablePieces(Canvas canvas, boolean isWhite) {
			
			int xpos = 0;
			int ypos = 0;
			
			char[] pieces = new char[] { 'P', 'N', 'B', 'R', 'Q', 'K' };

			for (char piece : pieces) {

				Drawable pieceDrawable = null;
				if (isWhite) {
					pieceDrawable = PieceImages.whitePieces.get(piece);
				} else {
					pieceDrawable = PieceImages.blackPieces.get(piece);
				}
				
		    	// Per-piece shifts nudge each image inside its cell; the board uses the same
		    	// table.
		    	int xShift = PieceImages.xShiftDistances.get(piece);
		    	int yShift = PieceImages.yShiftDistances.get(piece);
				
				int xOffset = selectableLeft;
				int yOffset = selectableTop;
				if (isWhite) {
					yOffset += SIZE+SIZE/2;
				}
				
				int left = SIZE * xpos + xOffset;
				int top = SIZE * ypos + yOffset;
				int right = left + SIZE;
				int bottom = top + SIZE;
				
				if ((lastXpos > left) &&
						(lastXpos < right) &&
						(lastYpos > top) &&
						(lastYpos < bottom)) {

					selectedPiece = piece;
					selectedIsWhite = isWhite;

					if ((selectedXpos >= 0) && (selectedYpos >= 0)) {
						addAttempt();
					} else {
						Paint paint = new Paint();
						paint.setStyle(Style.FILL);
						paint.setColor(Color.BLUE);

						Rect r = new Rect(left, top, right, bottom);
						canvas.drawRect(r, paint);
					}					
				}
				
				// Bounds are set before every draw because a single Drawable per piece and colour
				// is shared by the board, the selector and the results.
				pieceDrawable.setBounds(left + xShift, top + yShift,
						right + xShift, bottom + yShift);
				pieceDrawable.draw(canvas);
				
				xpos += 1;
			}
			
		}
		

	}

    
	/**
	 * Static tables keyed by piece letter P N B R Q K: a pixel shift for each image, and one white
	 * and one black Drawable.
	 */
	static class PieceImages {
		public static final HashMap<Character, Integer> xShiftDistances;
		public static final HashMap<Character, Integer> yShiftDistances;

		public static final HashMap<Character, Drawable> whitePieces;
		public static final HashMap<Character, Drawable> blackPieces;

		static {
			xShiftDistances = new HashMap<Character, Integer>(); 
			xShiftDistances.put('P', 7); 
			xShiftDistances.put('N', 4); 
			xShiftDistances.put('B', 2); 
			xShiftDistances.put('R', 5); 
			xShiftDistances.put('Q', 3); 
			xShiftDistances.put('K', 4); 

			yShiftDistances = new HashMap<Character, Integer>(); 
			yShiftDistances.put('P', 3); 
			yShiftDistances.put('N', 4); 
			yShiftDistances.put('B', 2); 
			yShiftDistances.put('R', 4); 
			yShiftDistances.put('Q', 3); 
			yShiftDistances.put('K', 3); 
			
			whitePieces = new HashMap<Character, Drawable>();
			blackPieces = new HashMap<Character, Drawable>();
		}

		/**
		 * Loads the twelve images from resources; put replaces earlier entries for the same
		 * letter, so each new view refreshes the shared images.
		 */
		static void start(Resources res) {
			Drawable wPawn = res.getDrawable(R.drawable.whitepawn);
			Drawable wKnight = res.getDrawable(R.drawable.whiteknight);
			Drawable wBishop = res.getDrawable(R.drawable.whitebishop);
			Drawable wRook = res.getDrawable(R.drawable.whiterook);
			Drawable wQueen = res.getDrawable(R.drawable.whitequeen);
			Drawable wKing = res.getDrawable(R.drawable.whiteking);

			Drawable bPawn = res.getDrawable(R.drawable.blackpawn);
			Drawable bKnight = res.getDrawable(R.drawable.blackknight);
			Drawable bBishop = res.getDrawable(R.drawable.blackbishop);
			Drawable bRook = res.getDrawable(R.drawable.blackrook);
			Drawable bQueen = res.getDrawable(R.drawable.blackqueen);
			Drawable bKing = res.getDrawable(R.drawable.blackking);

		    whitePieces.put('P', wPawn);			
		    whitePieces.put('N', wKnight);
		    whitePieces.put('B', wBishop);
		    whitePieces.put('R', wRook);
		    whitePieces.put('Q', wQueen);
		    whitePieces.put('K', wKing);
		    
		    blackPieces.put('P', bPawn);			
		    blackPieces.put('N', bKnight);
		    blackPieces.put('B', bBishop);
		    blackPieces.put('R', bRook);
		    blackPieces.put('Q', bQueen);
		    blackPieces.put('K', bKing);
		}
		
	}
    
    // ================ The Memory Test Class ========================
    
    
	class MemoryTest {
		
		/**
		 * Which move showMovement handles next, and whether its next call moves the piece (true)
		 * or only marks the start square (false).
		 */
		private int movementIndex = 0;
		private boolean isDoingFrom = false;
		/**
		 * How many moves in a row of the pair's list this test replays, 1 to 4.
		 */
		private int numberMoving = 0;
				
		// list of pieces at the correct positions
		private List<PiecePosition> piecePositions = 
				new ArrayList<PiecePosition>();

		// list of pieces presently placed by student
		private List<PiecePosition> pieceAttemptPositions = 
				new ArrayList<PiecePosition>();
		
		/**
		 * Parallel lists: entry k of the four lists holds the start and end square of the k-th
		 * replayed move.
		 */
		private List<Integer> fromXposes;
		private List<Integer> fromYposes;
		private List<Integer> toXposes;
		private List<Integer> toYposes;

		// the pieces before any move, for each round of the movement
		private List<PiecePosition> startPositions;
		
		/**
		 * Builds the correct board. Plain levels 4-8 take four coded pieces from positions and
		 * levels 1-3 none, and every level up to 8 is then filled with random pieces on free
		 * squares until it holds as many pieces as its number. Preparation uses one 8-piece board
		 * from advanced; movement joins two of them into 16 pieces and reads its moves from
		 * movements.
		 */
		MemoryTest(int number, int level, int moveNumber) {
			
			// coded as colour, piece, x, y (BP12 is a black pawn at x=1, y=2)
			String[] positions = new String[] {
				"BP11 BP22 WP34 BN60 ", // 0  //
				"WP35 BP34 BP53 WB56 ", // 1  //
				"BP11 BP51 WP72 WQ10 ", // 2  //
				"BP11 BP13 WP36 WP65 ", // 3  //
				"BP22 BP13 WP16 WP75 ", // 4  //
				"BP11 WP26 WP45 WP65 ", // 5  //
				"BP11 WP12 BB31 WB20 ", // 6  //
				"BP12 BP43 BB50 WN34 ", // 7  //
				"BP32 WP33 BB20 WB74 ", // 8  //
				"BP22 WP24 BB27 WB37 ", // 9  //
				"BP72 WP74 BB40 WB41 ", // 10  //
				"BP72 WP73 BB42 WB44 ", // 11  //
				"BP11 WP12 BB31 WB20 ", // 12 //
				"BP12 BP43 BB50 WN34 ", // 13 //
				"BP32 WP33 BB20 WB74 ", // 14 //
				"BP22 WP24 BB27 WB37 ", // 15 //
				"BP72 WP74 BB40 WB41 ", // 16 //
				"BP72 WP73 BB42 WB44 ", // 17 //

				"BP11 WP12 BN31 WB20 ", // 18 //
				"BP12 BP43 BN50 WN34 ", // 19 //
				"BP32 WP33 BN20 WB74 ", // 20 //
				"BP22 WP24 BN27 WB37 ", // 21 //
				"BP72 WP74 BN40 WB41 ", // 22 //
				"BP72 WP73 BN42 WB44 ", // 23 //

				
				"BP11 WP12 BB31 WN20 ", // 24 //
				"BP12 BP43 BN50 WN34 ", // 25 //
				"BP32 WP33 BB20 WN74 ", // 26 //
				"BP22 WP24 BB27 WN37 ", // 27 //
				"BP72 WP74 BB40 WN41 ", // 28 //
				"BP72 WP73 BB42 WN44 ", // 29 //

				"BP11 WP12 BN31 WN20 ", // 30 //
				"BP12 BP43 BN50 WB34 ", // 31 //
				"BP32 WP33 BN20 WN74 ", // 32 //
				"BP22 WP24 BN27 WN37 ", // 33 //
				"BP72 WP74 BN40 WN41 ", // 34 //
				"BP72 WP73 BN42 WN44 ", // 35 //

				
				"BP11 WN12 BB31 WB20 ", // 36 //
				"BP12 BN43 BB50 WN34 ", // 37 //
				"BP32 WN33 BB20 WB74 ", // 38 //
				"BP22 WN24 BB27 WB37 ", // 39 //
				"BP72 WN74 BB40 WB41 ", // 40 //
				"BP72 WN73 BB42 WB44 ", // 41 //

				"BN11 WP12 BN31 WB20 ", // 42 //
				"BN12 BP43 BN50 WN34 ", // 43 //
				"BN32 WP33 BN20 WB74 ", // 44 //
				"BN22 WP24 BN27 WB37 ", // 45 //
				"BN72 WP74 BN40 WB41 ", // 46 //
				"BN72 WP73 BN42 WB44 ", // 47 //

				
				"BP11 WP12 BQ31 WB20 ", // 48 //
				"BP12 BP43 BQ50 WQ34 ", // 49 //
				"BP32 WP33 BQ20 WB74 ", // 50 //
				"BP22 WP24 BQ27 WB37 ", // 51 //
				"BP72 WP74 BQ40 WB41 ", // 52 //
				"BP72 WP73 BQ42 WB44 ", // 53 //

				
				"BP11 WP12 BB31 WQ20 ", // 54 //
				"BP12 BP43 BQ50 WQ34 ", // 55 //
				"BP32 WP33 BB20 WQ74 ", // 56 //
				"BP22 WP24 BB27 WQ37 ", // 57 //
				"BP72 WP74 BB40 WQ41 ", // 58 //
				"BP72 WP73 BB42 WQ44 ", // 59 //

				
				"BP11 WP12 BQ31 WQ20 ", // 60 //
				"BP12 BP43 BQ50 WB34 ", // 61 //
				"BP32 WP33 BQ20 WQ74 ", // 62 //
				"BP22 WP24 BQ27 WQ37 ", // 63 //
				"BP72 WP74 BQ40 WQ41 ", // 64 //
				"BP72 WP73 BQ42 WQ44 ", // 65 //

				
				"BP11 WQ12 BB31 WB20 ", // 66 //
				"BP12 BQ43 BB50 WQ34 ", // 67 //
				"BP32 WQ33 BB20 WB74 ", // 68 //
				"BP22 WQ24 BB27 WB37 ", // 69 //
				"BP72 WQ74 BB40 WB41 ", // 70 //
				"BP72 WQ73 BB42 WB44 ", // 71 //

				
				"BQ11 WP12 BQ31 WB20 ", // 72 //
				"BQ12 BP43 BQ50 WQ34 ", // 73 //
				"BQ32 WP33 BQ20 WB74 ", // 74 //
				"BQ22 WP24 BQ27 WB37 ", // 75 //
				"BQ72 WP74 BQ40 WB41 ", // 76 //
				"BQ72 WP73 BQ42 WB44 ", // 77 //

				
				"BP11 WP12 BR31 WB20 ", // 78 //
				"BP12 BP43 BR50 WR34 ", // 79 //
				"BP32 WP33 BR20 WB74 ", // 80 //
				"BP22 WP24 BR27 WB37 ", // 81 //
				"BP72 WP74 BR40 WB41 ", // 82 //
				"BP72 WP73 BR42 WB44 ", // 83 //

				
				"BP11 WP12 BB31 WR20 ", // 84 //
				"BP12 BP43 BR50 WR34 ", // 85 //
				"BP32 WP33 BB20 WR74 ", // 86 //
				"BP22 WP24 BB27 WR37 ", // 87 //
				"BP72 WP74 BB40 WR41 ", // 88 //
				"BP72 WP73 BB42 WR44 ", // 89 //

				
				"BP11 WP12 BR31 WR20 ", // 90 //
				"BP12 BP43 BR50 WB34 ", // 91 //
				"BP32 WP33 BR20 WR74 ", // 92 //
				"BP22 WP24 BR27 WR37 ", // 93 //
				"BP72 WP74 BR40 WR41 ", // 94 //
				"BP72 WP73 BR42 WR44 ", // 95 //

				
				"BP11 WR12 BB31 WB20 ", // 96 //
				"BP12 BR43 BB50 WR34 ", // 97 //
				"BP32 WR33 BB20 WB74 ", // 98 //
				"BP22 WR24 BB27 WB37 ", // 99 //
				"BP72 WR74 BB40 WB41 ", // 100 //
				"BP72 WR73 BB42 WB44 ", // 101 //

				
				"BR11 WP12 BR31 WB20 ", // 102 //
				"BR12 BP43 BR50 WR34 ", // 103 //
				"BR32 WP33 BR20 WB74 ", // 104 //
				"BR22 WP24 BR27 WB37 ", // 105 //
				"BR72 WP74 BR40 WB41 ", // 106 //
				"BR72 WP73 BR42 WB44 ", // 107 //

				
				"WK21 WP22 BK24 BP34 ", // 108 //
				"WK00 BK04 WP01 BP02 ", // 109 //
				"WK01 WP02 BP12 BK22 ", // 110 //
				"WK61 WP62 BK74 BP75 ", // 111 //
				"WK33 WP32 BP52 BK53 ", // 112 //
				"WK44 WP46 BP47 BK67 ", // 113 //
				

				
				"WK21 WP22 BK54 BP34 ", // 114 //
				"WK00 BK34 WP01 BP02 ", // 115 //
				"WK01 WP02 BP12 BK72 ", // 116 //
				"WK11 WP62 BK74 BP75 ", // 117 //
				"WK13 WP32 BP52 BK53 ", // 118 //
				"WK14 WP46 BP47 BK67 ", // 119 //
				

				
				"WK21 WB22 BK44 BB11 ", // 120 //
				"WK21 WB00 BB11 BK34 ", // 121 //
				"WK44 WB01 BB01 BK64 ", // 122 //
				"WK55 WB22 BB32 BK77 ", // 123 //
				"WK33 WB25 BK26 BB56 ", // 124 //
				"WK44 BK66 BB26 WB22 ", // 125 //
				

				"WN21 WP22 BN24 BP34 ", // 126 //
				"WN00 BN04 WP01 BP02 ", // 127 //
				"WN01 WP02 BP12 BN22 ", // 128 //
				"WN61 WP62 BN74 BP75 ", // 129 //
				"WN33 WP32 BP52 BN53 ", // 130 //
				"WN44 WP46 BP47 BN67 ", // 131 //
				
				
				
				"WN21 WP22 BN54 BP34 ", // 132 //
				"WN00 BN34 WP01 BP02 ", // 133 //
				"WN01 WP02 BP12 BN72 ", // 134 //
				"WN11 WP62 BN74 BP75 ", // 135 //
				"WN13 WP32 BP52 BN53 ", // 136 //
				"WN14 WP46 BP47 BN67 ", // 137 //
				
				

				"WN21 WB22 BN44 BB11 ", // 138 //
				"WN21 WB00 BB11 BN34 ", // 139 //
				"WN44 WB01 BB01 BN64 ", // 140 //
				"WN55 WB22 BB32 BN77 ", // 141 //
				"WN33 WB25 BN26 BB56 ", // 142 //
				"WN44 BN66 BB26 WB22 ", // 143 //
				

				"WK21 WP22 BK24 BP34 ", // 144 //
				"WK00 BK04 WP01 BP02 ", // 145 //
				"WK01 WP02 BP12 BK22 ", // 146 //
				"WK61 WP62 BK74 BP75 ", // 147 //
				"WK33 WP32 BP52 BK53 ", // 148 //
				"WK44 WP46 BP47 BK67 ", // 149 //
				

				"WK21 WP22 BK54 BP34 ", // 150 //
				"WK00 BK34 WP01 BP02 ", // 151 //
				"WK01 WP02 BP12 BK72 ", // 152 //
				"WK11 WP62 BK74 BP75 ", // 153 //
				"WK13 WP32 BP52 BK53 ", // 154 //
				"WK14 WP46 BP47 BK67 ", // 155 //
				

				"WK21 WQ22 BK44 BB11 ", // 156 //
				"WK21 WQ00 BB11 BK34 ", // 157 //
				"WK44 WQ01 BB01 BK64 ", // 158 //
				"WK55 WQ22 BB32 BK77 ", // 159 //
				"WK33 WQ25 BK26 BB56 ", // 160 //
				"WK44 BK66 BB26 WQ22 ", // 161 //
				

				"WK21 WP22 BK24 BP34 ", // 162 //
				"WK00 BK04 WP01 BP02 ", // 163 //
				"WK01 WP02 BP12 BK22 ", // 164 //
				"WK61 WP62 BK74 BP75 ", // 165 //
				"WK33 WP32 BP52 BK53 ", // 166 //
				"WK44 WP46 BP47 BK67 ", // 167 //
				

				"WK21 WP22 BK54 BP34 ", // 168 //
				"WK00 BK34 WP01 BP02 ", // 169 //
				"WK01 WP02 BP12 BK72 ", // 170 //
				"WK11 WP62 BK74 BP75 ", // 171 //
				"WK13 WP32 BP52 BK53 ", // 172 //
				"WK14 WP46 BP47 BK67 ", // 173 //
				

				"WK21 WB22 BK44 BQ11 ", // 174 //
				"WK21 WB00 BQ11 BK34 ", // 175 //
				"WK44 WB01 BQ01 BK64 ", // 176 //
				"WK55 WB22 BQ32 BK77 ", // 177 //
				"WK33 WB25 BK26 BQ56 ", // 178 //
				"WK44 BK66 BQ26 WB22 ", // 179 //
				
			};

			
			// coded like the positions above; a movement test uses two of these boards together
			String[] advanced = new String[] {
				"WP01 WP11 WP32 WP43 BP04 BP15 BP24 BP76 ",
				"WB23 WN22 WQ03 WK30 BK37 BQ47 BR77 BN25 ",
				"WP02 WP12 WP21 WB20 WK30 WR70 WP73 WB14 ",
				"BP04 BP24 BP34 BN05 BR07 BK37 BQ36 BN55 ",
				"WP01 WP12 WP23 WR00 WN22 WK20 WQ52 WB02 ",
				"BP34 BP44 BR04 BB05 BK27 BP76 BP66 BP56 ",
				"WP02 WP01 WP21 WP33 BP06 BP15 BP24 BP66 ",
				"WR00 WN22 WQ14 WK61 BR05 BK26 BB25 BQ77 ",
				"WP03 WP12 WP33 WP52 WR02 WB22 WK41 WR71 ",
				"BP06 BP26 BP45 BK47 BR17 BB57 BN75 BQ54 "
			};

			
			// movements 2546 is from 2,5 to 4,6
			String[] movements = new String[] {
				"2506 2546 7674 1514 ",
				"0727 2075 3663 1436 ",
				"2716 0257 7674 5272 ",
				"0203 2637 0030 2536 ",
				"4142 5432 7174 5766 ",
			};

			// Parsing state carried across the characters of one entry.
			String position = "";
			
			boolean isWhite = false;
			char piece = ' ';
			int xpos = 0;
			int ypos = 0;

			// Wraps plain test counts over the 180 coded boards, e.g. test 185 uses board 5;
			// advanced numbers are already small enough to pass unchanged.
			int i = number % positions.length;
			
			if (level == MOVEMENT_LEVEL) {
				// Pair i is advanced entries 2i and 2i+1, the same two boards labelled i+1 A and B
				// in preparation.
				position = advanced[i * 2] + advanced[(i * 2) + 1];

				String movement = movements[i];

				movementIndex = 0;
				isDoingFrom = false;
				
				//ranges for moving pieces
				int startJ = 0;
				// Each move is five characters, so startJ 0, 5, 10 or 15 begins at the 1st to 4th
				// move, and numberMoving counts moves taken from there: numbers 0-3 replay one
				// move, 4-6 two, 7-8 three, 9 all four. E.g. 5 reads characters 5-14, which for
				// pair 0 are 2546 and 7674.
				numberMoving = 1;

				fromXposes = new ArrayList<Integer>();
				fromYposes = new ArrayList<Integer>();
				toXposes = new ArrayList<Integer>();
				toYposes = new ArrayList<Integer>();

				// check movement section to set the range for this layer
				if (moveNumber == 0) { startJ = 0; numberMoving = 1;}
				if (moveNumber == 1) { startJ = 5; numberMoving = 1;}
				if (moveNumber == 2) { startJ = 10; numberMoving = 1;}
				if (moveNumber == 3) { startJ = 15; numberMoving = 1;}
				if (moveNumber == 4) { startJ = 0; numberMoving = 2;}				
				if (moveNumber == 5) { startJ = 5; numberMoving = 2;}
				if (moveNumber == 6) { startJ = 10; numberMoving = 2;} 
				if (moveNumber == 7) { startJ = 0; numberMoving = 3;}				
				if (moveNumber == 8) { startJ = 5; numberMoving = 3;}				
				if (moveNumber == 9) { startJ = 0; numberMoving = 4;}				

				
				// loop through target moves
				for (int j = startJ; j<(numberMoving*5 + startJ); j++) {
					char c = movement.charAt(j); 
					// The fifth character of each move, a space, is skipped; the digits become
					// coordinates 0-7.
					switch (j % 5) {
						case 0:
							fromXposes.add(Character.getNumericValue(c));
							break;

						case 1:
							fromYposes.add(Character.getNumericValue(c));
							break;
							
						case 2:
							toXposes.add(Character.getNumericValue(c));
							break;

						case 3:
							toYposes.add(Character.getNumericValue(c));
							break;
					}
				}
				
			} else if (level == PREPARATION_LEVEL) {
				// Preparation uses a single board from the ten in advanced.
				position = advanced[i];
			} else {
				position = positions[i];
			}
			
			// Levels 1-3 skip parsing and get only random pieces.
			if (level >= 4) {
				for (int j = 0; j < position.length(); j++) {
					char c = position.charAt(j);
					// The trailing space of each entry (case 4) is what commits the piece, so
					// every entry, the last included, must end with a space.
					switch (j % 5) {
					case 0:
						if (c == 'W'){
							isWhite = true;
						} else {
							isWhite = false;
						}
						break;
					case 1:
						piece = c;
						break;
					case 2:
						xpos = Character.getNumericValue(c);
						break;
					case 3:
						ypos = Character.getNumericValue(c);
						break;
					case 4:
						piecePositions.add(new PiecePosition(xpos, ypos, piece, isWhite));
						break;
					}
				}
			}
			
			Random rand = new Random();
			char[] possiblePieces = new char[] { 'P', 'Q', 'K', 'B', 'N', 'R'};
			// if the number of pieces is less than what is required, then add some
			while ((level <= 8) && (piecePositions.size() < level)) {
				int pieceIndex = rand.nextInt(6);
				isWhite = rand.nextBoolean();
				xpos = rand.nextInt(8);
				ypos = rand.nextInt(8);
				boolean positionUsed = false;
				for (PiecePosition pp : piecePositions){
					if ( (pp.getXpos() == xpos) && (pp.getYpos() == ypos) ) {
						positionUsed = true;
					}
					
				}
				if (!positionUsed) {
					piecePositions.add(new PiecePosition(xpos, ypos, possiblePieces[pieceIndex], isWhite));
				}
			}
		}
		
		int getNumberMoving() {
			return numberMoving;
		}
		
		
		/**
		 * Called once per absorb-phase frame and takes two frames per move: first the start square
		 * of the current move turns gray, then the piece moves and its new square is marked. After
		 * the last move it wraps and, on the next frame, restarts from the saved start, so the
		 * sequence loops until the timer ends.
		 */
		void showMovement(Canvas canvas) {
				if ((movementIndex == 0) && !isDoingFrom) {
					restartMovement();
				}
				PiecePosition pp = moveNextPiece();
				// With no piece on the start square the step returns null and nothing is marked.
				if (pp != null) {
					pp.highlight(canvas);
				}

				if (isDoingFrom) {
					isDoingFrom = false;
					movementIndex += 1;
					if (movementIndex == fromXposes.size()) {
						movementIndex = 0;
					}
				} else {
					isDoingFrom = true;
				}
		}


		/**
		 * Sets the final position to be checked: the start is restored and every move applied in
		 * order, whatever step the looping display had reached.
		 */
		void advance() {
				restartMovement();
				isDoingFrom = true;
				movementIndex = 0;
				while (movementIndex < fromXposes.size()) {
					moveNextPiece();
					movementIndex += 1;
				}
		}


		/**
		 * The first call keeps the constructor's list as the start; every call then rebuilds
		 * piecePositions from fresh copies, so moves never alter the saved start.
		 */
		void restartMovement() {
			if (startPositions == null) {
				startPositions = piecePositions;
			}
			piecePositions = new ArrayList<PiecePosition>();
			for (PiecePosition pp : startPositions) {
				piecePositions.add(new PiecePosition(pp.getXpos(), pp.getYpos(), pp.getPiece(), pp.getIsWhite()));
			}
		}


		/**
		 * Finds the piece on the current move's start square and any piece on its end square. It
		 * moves only when isDoingFrom is set: the piece on the end square is removed (remove(null)
		 * leaves the list unchanged) and the mover takes the end coordinates. Returns the mover,
		 * or null.
		 */
		PiecePosition moveNextPiece() {
			
			int fromXpos = fromXposes.get(movementIndex);
			int fromYpos = fromYposes.get(movementIndex);

			int toXpos = toXposes.get(movementIndex);
			int toYpos = toYposes.get(movementIndex);

			
			Iterator<PiecePosition> iterator = piecePositions.iterator();
			PiecePosition position;

			PiecePosition mpp = null;
			PiecePosition taken = null;

			while (iterator.hasNext()) {
			    position = iterator.next();
			    
			    if (position.getXpos() == fromXpos && position.getYpos() == fromYpos) {
				    mpp = position;
			    } else if (position.getXpos() == toXpos && position.getYpos() == toYpos) {
				    taken = position;
			    }
			}
			if (isDoingFrom && (mpp != null)) {
			    piecePositions.remove(taken); // a piece that the move lands on leaves the board
			    mpp.setXpos(toXpos);
			    mpp.setYpos(toYpos);
			}
			return mpp;
		}
		

		void place(Canvas canvas) {
			for (PiecePosition position : piecePositions) {
			    position.place(canvas, false);
			}
		}

		
		/**
		 * Draws the player's pieces exactly on their squares, with no offset.
		 */
		void placeAttempt(Canvas canvas) {

			for (PiecePosition position : pieceAttemptPositions) {
				position.place(canvas, false);  
			}

		}

		
		/**
		 * Keeps at most one attempted piece per square: placing on an occupied square replaces the
		 * piece there.
		 */
		void addAttempt(PiecePosition newpp) {

			for (int index = 0; index < pieceAttemptPositions.size(); index++) {
				if (newpp.samePosition(pieceAttemptPositions.get(index))) {
					// if there is already a piece at the square, then replace it
					pieceAttemptPositions.set(index, newpp);
					return;
				}
			}

			// or add a new piece position 
			pieceAttemptPositions.add(newpp);
		}


		/**
		 * Removes the attempted piece on the square, if any; addAttempt keeps at most one there.
		 */
		void eraseAttempt(int xpos, int ypos) {
			for (int index = 0; index < pieceAttemptPositions.size(); index++) {
				if ( 
						(pieceAttemptPositions.get(index).getXpos() == xpos) &&
						(pieceAttemptPositions.get(index).getYpos() == ypos) ) {
					pieceAttemptPositions.remove(index);
				}
			}
		}

		
		
		
		/**
		 * Compares by square and marks the canvas as it goes: the right piece and colour gets a
		 * green tick, a wrong piece a red cross with the real piece drawn offset by SIZE/4, a
		 * piece on an empty square a red cross. Real pieces with no attempt on their square are
		 * then drawn in place. True only when nothing was wrong and every real piece was found, so
		 * an empty attempt on a non-empty board is false.
		 */
		boolean checkAttempt(Canvas canvas, View thisView) {
			boolean everythingCorrect = true;
			for (PiecePosition pp : pieceAttemptPositions) {
				boolean foundPosition = false;
				for (PiecePosition actualpp : piecePositions) {
					if (pp.samePosition(actualpp)) {
						foundPosition = true;
						// The flag stays set on the real piece, so the second loop knows its
						// square was covered.
						actualpp.setFoundPosition();

						if (pp.samePiece(actualpp)) {
							pp.markCorrect(canvas);
						} else {
							pp.markWrong(canvas);
							actualpp.place(canvas, true);
							everythingCorrect = false;
						}
					}
				}
				if (!foundPosition) {
					pp.markWrong(canvas);
					everythingCorrect = false;
				}
			}
			for (PiecePosition actualpp : piecePositions) {
				if (!actualpp.getFoundPosition()){
					actualpp.place(canvas, false);
					everythingCorrect = false;
				}
			}
			
			return everythingCorrect;
		}
		
	}
	
	
	
	
	// ====== Piece Position class ===========================

	
	public class PiecePosition {
		/**
		 * Board column and row, 0-7, in square units; multiplying by SIZE gives pixels.
		 */
		int xpos;
		int ypos;
		/**
		 * Piece letter P N B R Q K, also the key for image lookup.
		 */
		char piece;
		boolean isWhite;
		/**
		 * Set by checkAttempt once an attempt covers this square; nothing clears it.
		 */
		boolean foundPosition;

		PiecePosition(int xpos, int ypos, char piece, boolean isWhite) {
			this.xpos = xpos;
			this.ypos = ypos;
			this.piece = piece;
			this.isWhite = isWhite;
		}

		/**
		 * Draws the image into its square, shifted by the per-piece offset; with isOffset it moves
		 * a further SIZE/4 = 9 px right and down, so the real piece shows beside a wrong attempt.
		 * E.g. a white knight at (6,0) gets left 6*37+4 = 226, top 4.
		 */
		public void place(Canvas canvas, boolean isOffset) {

			Drawable pieceDrawable = null;
			if (isWhite) {
				pieceDrawable = PieceImages.whitePieces.get(piece);
			} else {
				pieceDrawable = PieceImages.blackPieces.get(piece);
			}
			
	    	int xShift = PieceImages.xShiftDistances.get(piece);
	    	int yShift = PieceImages.yShiftDistances.get(piece);
			
	    	// When displaying correct positions offset the next piece
			if (isOffset) {
				xShift += SIZE / 4;
				yShift += SIZE / 4;
			}

			pieceDrawable.setBounds(xpos * SIZE + xShift, ypos * SIZE + yShift,
					xpos * SIZE + SIZE + xShift, ypos * SIZE + SIZE + yShift);
			pieceDrawable.draw(canvas);
			
			
		}
		
		/**
		 * Compares the square only; samePiece compares piece and colour separately.
		 */
		public boolean samePosition(PiecePosition pp) {
			if ( (xpos == pp.getXpos() ) && (ypos == pp.getYpos()) ){
				return true;
			} else {
				return false;
			}
		}
		
		public boolean samePiece(PiecePosition pp) {
			if ( (piece == pp.getPiece()) && (isWhite == pp.getIsWhite()) ){
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Fills the whole square gray; movement steps use it in place of drawing the piece.
		 */
		public void highlight(Canvas canvas) {
			Paint paint = new Paint();

			paint.setStyle(Style.FILL);
			paint.setColor(Color.GRAY);
			Rect r = new Rect(xpos * SIZE, ypos * SIZE, xpos * SIZE + SIZE,
					ypos * SIZE + SIZE);
			canvas.drawRect(r, paint);
		}

		public void markCorrect(Canvas canvas) {
			Paint paint = new Paint();
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.GREEN);
			paint.setStrokeWidth(5);

			// t is 12 px for SIZE 37: the tick runs from two-thirds down the left edge to
			// one-third along the bottom, then up to the right edge one-third down.
			int t = SIZE/3;

			Path path = new Path();
			path.moveTo(xpos * SIZE, ypos * SIZE + t*2);
			path.lineTo(xpos * SIZE + t, ypos * SIZE + SIZE);
			path.lineTo(xpos * SIZE + SIZE, ypos * SIZE + t);
			canvas.drawPath(path, paint);
		}

		public void markWrong(Canvas canvas) {
			Paint paint = new Paint();
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(5);
			
			Path path = new Path();
			// Two corner-to-corner diagonals form the cross.
			path.moveTo(xpos * SIZE, ypos * SIZE);
			path.lineTo(xpos * SIZE + SIZE, ypos * SIZE + SIZE);
			canvas.drawPath(path, paint);
			
			Path secondPath = new Path();
			secondPath.moveTo(xpos * SIZE + SIZE, ypos * SIZE);
			secondPath.lineTo(xpos * SIZE, ypos * SIZE + SIZE);
			canvas.drawPath(secondPath, paint);
		}

		public int getXpos() {
			return xpos;
		}

		public int getYpos() {
			return ypos;
		}
		
		public void setXpos(int xpos) {
			this.xpos = xpos;
		}

		public void setYpos(int ypos) {
			this.ypos = ypos;
		}

		public char getPiece() {
			return piece;
		}

		public boolean getIsWhite() {
			return isWhite;
		}
		
		public void setFoundPosition() {
			foundPosition = true;
		}
		
		public boolean getFoundPosition() {
			return foundPosition;
		}
	}
	
	

}
