/*
 * Drives the game end to end under Robolectric: most tests seed the stored preferences, start the
 * activity, then tap the game's view at computed pixel positions, letting the main looper's clock
 * run through timed screens. After each tap or tick, frame() redraws the view onto a fresh canvas,
 * and the helpers read that last frame back: drawables by fill colour, text lines, path colours
 * for ticks and crosses, and gray rectangles as move highlights. Expected results come from the
 * preferences the test stored and from the positions spelled out in the constants. The last test
 * bypasses the view and checks MemoryTest's move replay against an independent replay built from
 * its fields by reflection.
 */
package com.telrinix.chessboardawareness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/** Plays the game through its activity: taps on the view, the screen redrawn while it is invalidated. */
@RunWith(RobolectricTestRunner.class)
public class ChessBoardAwarenessTest {

    /**
     * Side of a square in pixels as the helpers assume it: taps aim at square centres, and gray
     * rectangles are mapped back to squares by dividing by it.
     */
    static final int SIZE = 37;
    /**
     * Milliseconds in an hour, for back-dating stored correct times.
     */
    static final long HOUR = 60 * 60 * 1000;
    // the first fixed position, the first advanced pair, and that pair after "2506" (the second move "2546" finds no piece)
    static final String POSITION_0 = "BP11 BP22 WP34 BN60 ";
    static final String BOARD_1A = "WP01 WP11 WP32 WP43 BP04 BP15 BP24 BP76 ";
    static final String BOARD_1B = "WB23 WN22 WQ03 WK30 BK37 BQ47 BR77 BN25 ";
    /**
     * Boards 1 A and 1 B together after the knight on 25 moves to 06, the only move of that set
     * that finds a piece.
     */
    static final String PAIR_1_AFTER_2506 = BOARD_1A + BOARD_1B.replace("BN25", "BN06");

    /**
     * The preferences file the game reads and writes: tests seed it before start(), check it
     * afterwards, and it survives a second start() within one test.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("CHESSBOARDAWARENESS", Context.MODE_PRIVATE);
    ChessBoardAwareness activity;
    View view;
    ShadowCanvas screen; // the frame last drawn
    /**
     * Squares ever drawn as gray rectangles, as "xy" strings; frame() only adds to it, so it holds
     * every highlight seen during the test.
     */
    final TreeSet<String> highlighted = new TreeSet<String>();
    final Map<Integer, String> drawables = new TreeMap<Integer, String>(); // the game's drawables by their shapes' fill colours
    {
        // Each drawable resource is an inset around a shape, and its fill colour is the key
        // drawn() matches paints against; two drawables with one fill colour would leave only the
        // later one in the map.
        for (Field field : R.drawable.class.getFields()) {
            Drawable shape = ((InsetDrawable) RuntimeEnvironment.getApplication().getDrawable(ReflectionHelpers.<Integer>getStaticField(field))).getDrawable();
            drawables.put(((GradientDrawable) shape).getColor().getDefaultColor(), field.getName());
        }
    }

    void start() {
        // The game's view is the first child of the content frame; the first frame() captures the
        // level menu.
        activity = Robolectric.buildActivity(ChessBoardAwareness.class).setup().get();
        view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        frame();
    }

    void frame() {
        // Redraws only while the view is invalidated, at most five times, so a view that
        // invalidates itself on every draw cannot hang the test; if nothing is dirty, screen keeps
        // the previous frame.
        for (int i = 0; i < 5 && view.isDirty(); i++) {
            Canvas canvas = new Canvas();
            view.draw(canvas);
            screen = shadowOf(canvas);
            for (int r = 0; r < screen.getRectPaintHistoryCount(); r++) {
                ShadowCanvas.RectPaintHistoryEvent rect = screen.getDrawnRect(r);
                if (rect.paint.getColor() == Color.GRAY) {
                    // A gray rectangle at left 74, top 222 becomes square "26", since 74/37 and
                    // 222/37 truncate to 2 and 6.
                    highlighted.add("" + (int) rect.left / SIZE + (int) rect.top / SIZE);
                }
            }
        }
    }

    void tap(int x, int y) {
        // Only a down event is sent, at event time zero, so every tap relies on the game acting on
        // the press alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frame();
    }

    void level(int i) { // 9 is "Advanced"
        // Level buttons sit in a column at x = 148, 46 px apart: level 4 gets y = 18 + 3*46 + 12 =
        // 168, and level 9 gets y = 398.
        tap(SIZE * 4, SIZE / 2 + (i - 1) * (SIZE + SIZE / 4) + SIZE / 3);
    }

    void square(int x, int y) {
        // Centre of square (x, y): square(3, 4) taps (129, 166).
        tap(x * SIZE + SIZE / 2, y * SIZE + SIZE / 2);
    }

    void palette(int column, int row) { // the black row, then the white row
        // Palette cells are 37 px apart starting at x = 37; the black row is at y = 333 and the
        // white row 55 px lower, at y = 388.
        tap(SIZE + column * SIZE, SIZE * 9 + row * (SIZE + SIZE / 2));
    }

    void piece(char colour, char piece) {
        // The piece's index in "PNBRQK" is its column, so a pawn is column 0 and a king column 5;
        // any colour other than 'W' picks the black row.
        palette("PNBRQK".indexOf(piece), colour == 'W' ? 1 : 0);
    }

    void done() {
        // Column 6 of the black row is the done button; column 6 of the white row is the erase
        // tool.
        palette(6, 0);
    }

    void menu() {
        // Column 4 of the black row returns to the level menu.
        palette(4, 0);
    }

    /** Places pieces coded as the game codes them ("BP12 " is a black pawn at x=1, y=2), piece first. */
    void place(String pieces) {
        // trim() drops the trailing space the constants end with; each code selects its piece,
        // then taps its square, reading the digit characters minus '0'.
        for (String p : pieces.trim().split(" ")) {
            piece(p.charAt(0), p.charAt(1));
            square(p.charAt(2) - '0', p.charAt(3) - '0');
        }
    }

    /** Lets the seconds pass until the answer palette (with its erase tool) is shown; returns them. */
    int absorb() {
        int seconds = 0;
        // The "rub" drawable appears only with the answer palette, so its presence marks the end
        // of the absorb time.
        while (!drawn().contains("rub")) {
            // Fails after 400 simulated seconds instead of looping forever; the count is checked
            // before it is raised.
            assertTrue(seconds++ < 400);
            // Moving the main looper's clock on by one second runs the callbacks the game posted
            // for that second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            frame();
        }
        // Zero if the palette was already showing when called.
        return seconds;
    }

    /** The timer bar moves in whole pixels a second, so it runs a little longer than its absorb time. */
    void assertAbsorbs(int absorbTime) {
        int seconds = absorb();
        // Accepts from absorbTime up to a fifth more plus two seconds: 30 allows 30 to 38, and 3
        // allows 3 to 5, since 3*6/5 is 3.
        assertTrue(seconds + " s", seconds >= absorbTime && seconds <= absorbTime * 6 / 5 + 2);
    }

    /** The drawables drawn, known by their shape's fill colour. */
    List<String> drawn() {
        List<Paint> paints = new ArrayList<Paint>();
        // Ovals are listed before round rectangles, so the names do not follow drawing order
        // across the two kinds.
        for (int i = 0; i < screen.getOvalPaintHistoryCount(); i++) {
            paints.add(screen.getDrawnOval(i).paint);
        }
        for (int i = 0; i < screen.getRoundRectPaintHistoryCount(); i++) {
            paints.add(screen.getDrawnRoundRect(i).paint);
        }
        List<String> drawn = new ArrayList<String>();
        for (Paint paint : paints) {
            // Only filled shapes count, so an outline in a drawable's colour is not read as that
            // drawable.
            if (paint.getStyle() == Paint.Style.FILL && drawables.containsKey(paint.getColor())) {
                drawn.add(drawables.get(paint.getColor()));
            }
        }
        return drawn;
    }

    List<String> piecesDrawn() {
        List<String> pieces = new ArrayList<String>();
        for (String name : drawn()) {
            // Piece drawables are those whose names start with "white" or "black"; sorting makes
            // the list independent of drawing order.
            if (name.startsWith("white") || name.startsWith("black")) {
                pieces.add(name);
            }
        }
        Collections.sort(pieces);
        return pieces;
    }

    String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < screen.getTextHistoryCount(); i++) {
            // Each text draw becomes one line with its whitespace collapsed, so tests can match
            // consecutive menu entries joined by newlines.
            text.append(screen.getDrawnTextEvent(i).text.trim().replaceAll("\\s+", " ")).append('\n');
        }
        return text.toString();
    }

    int marks(int colour) {
        int marks = 0;
        for (int i = 0; i < screen.getPathPaintHistoryCount(); i++) {
            // Ticks and crosses are drawn as paths; the tests count a tick as one green path and a
            // cross as two red ones.
            if (screen.getDrawnPathPaint(i).getColor() == colour) {
                marks++;
            }
        }
        return marks;
    }

    @Test
    public void startShowsTheLevelsWithTheirStoredWinRates() {
        // The expected rates pair level 1 with the keys ending in 5 (3 of 4 = 75%) and level 4
        // with those ending in 0 (1 of 2 = 50%); levels with no stored counts show 0%.
        prefs.edit().putInt("wins0", 1).putInt("tests0", 2).putInt("wins5", 3).putInt("tests5", 4).commit();
        start();
        // The activity under test must be the package's launcher entry.
        assertEquals(ChessBoardAwareness.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        String text = text();
        assertTrue(text, text.contains("1 Pieces (75%)\n2 Pieces (0%)\n3 Pieces (0%)\n4 Pieces (50%)\n"));
        assertTrue(text, text.contains("8 Pieces (0%)\nAdvanced\n"));
    }

    @Test
    public void aLevelShowsItsPiecesForItsAbsorbTimeThenThePalette() {
        prefs.edit().putInt("tests2", 1).commit(); // level 6 starts from the second fixed position
        start();
        level(6);
        // Six pieces at level 6, four of which must be the second fixed position's; remove returns
        // false, failing the assertion, if one is absent.
        List<String> pieces = piecesDrawn();
        assertEquals(6, pieces.size());
        for (String fixed : new String[] {"whitepawn", "blackpawn", "blackpawn", "whitebishop"}) {
            assertTrue(pieces.remove(fixed));
        }
        assertAbsorbs(30);
        // Twelve is the palette's six pieces in two colours.
        assertEquals(12, piecesDrawn().size()); // the palette alone: the board's pieces are hidden

        start();
        level(2);
        // A new start() replaces the activity; level 2 shows two pieces for 3 s.
        assertEquals(2, piecesDrawn().size());
        assertAbsorbs(3);
    }

    @Test
    public void anAnswerPlacesInEitherOrderReplacesAndErases() {
        start();
        level(4);
        absorb();
        piece('B', 'P');
        square(1, 1);
        // Thirteen: the twelve palette pieces plus the pawn placed on square 11.
        assertEquals(13, piecesDrawn().size());
        square(2, 2);
        piece('B', 'P');
        square(3, 4);
        piece('W', 'Q');
        place("WP34 BR55 ");
        palette(6, 1); // the erase tool
        square(5, 5);
        square(6, 0);
        piece('B', 'N');
        done();
        // Whatever order squares and pieces are chosen in, the answer must end as the first fixed
        // position once the rook on 55 is erased: four ticks and no cross.
        assertEquals(4, marks(Color.GREEN));
        assertEquals(0, marks(Color.RED));
        assertTrue(text().contains("Win Rate 1 / 1 (100 %)"));
    }

    @Test
    public void theCheckMarksRightWrongAndMissedPiecesAndCountsATest() {
        start();
        level(4);
        absorb();
        // BP11 is right, WP22 has the wrong colour for BP22, and BN77 is not in the position; WP34
        // and BN60 are missed.
        place("BP11 WP22 BN77 ");
        done();
        assertEquals(1, marks(Color.GREEN));
        assertEquals(4, marks(Color.RED)); // two crosses
        assertEquals(6, piecesDrawn().size()); // three placed, the black pawn under the wrong one, two missed
        assertTrue(text().contains("Win Rate 0 / 1 (0 %)"));
        // Level 4 stores its counts under the keys ending in 0.
        assertEquals(0, prefs.getInt("wins0", -1));
        assertEquals(1, prefs.getInt("tests0", -1));
    }

    @Test
    public void afterACheckDoneGoesOnAndMenuShowsTheResult() {
        start();
        level(4);
        absorb();
        place(POSITION_0);
        done();
        // The second done leaves the result and starts the level's next test, which shows the
        // second fixed position.
        done();
        assertEquals(List.of("blackpawn", "blackpawn", "whitebishop", "whitepawn"), piecesDrawn());
        absorb();
        done(); // an empty answer counts a test but no win
        // One win in two tests, which the menu shows as 50%.
        assertEquals(1, prefs.getInt("wins0", -1));
        assertEquals(2, prefs.getInt("tests0", -1));
        menu();
        assertTrue(text().contains("4 Pieces (50%)"));
    }

    @Test
    public void advancedBoardsAbsorbLessWhenRightAndMoreWhenWrongAndKeepTheirOwnScores() {
        start();
        level(9);
        assertTrue(text().contains("Board 1 A"));
        // A board with no stored absorb time absorbs for 20 s.
        assertAbsorbs(20);
        place(BOARD_1A);
        done();
        assertEquals(8, marks(Color.GREEN));
        assertTrue(text().contains("Advanced Points 25"));
        // A right answer lowers the stored absorb time from 20 to 15 s; the empty answer below
        // raises board 1's to 30 s.
        assertEquals(15, prefs.getInt("absorbTime0", -1));
        done();
        assertTrue(text().contains("Board 1 B")); // 1 A is not due again for half a day
        absorb();
        done();
        assertEquals(30, prefs.getInt("absorbTime1", -1));
        menu();
        // Advanced play leaves the level scores untouched: level 1 stays at 0% and tests5 is never
        // written.
        assertTrue(text().contains("1 Pieces (0%)"));
        assertEquals(0, prefs.getInt("tests5", 0));
    }

    @Test
    public void aBoardMissedManyTimesStillEndsItsAbsorbTime() {
        prefs.edit().putInt("absorbTime0", 300).commit(); // 20 s and 28 wrong answers: more than the bar's 296 px
        start();
        level(9);
        assertTrue(absorb() <= 300);
    }

    @Test
    public void spacedRepetitionPicksTheFirstDueBoard() {
        long now = System.currentTimeMillis();
        // Board index 2 is due: its last gap was 26 - 16 = 10 h, times 1.5 is 15 h, and 16 h have
        // passed; board 0 needs 12 h and board 1 a full day.
        prefs.edit()
                .putInt("absorbTime0", 15).putLong("lastCorrectTime0", now - 11 * HOUR) // not ready: half a day
                .putInt("absorbTime1", 5).putLong("lastCorrectTime1", now - 23 * HOUR) // ready once: a day
                .putInt("absorbTime2", 5).putLong("lastCorrectTime2", now - 16 * HOUR) // then 1.5 x the last gap
                .putLong("secondLastCorrectTime2", now - 26 * HOUR)
                .commit();
        start();
        level(9);
        // Index 2 is shown as "Board 2 A", so indexes 0 and 1 are 1 A and 1 B.
        assertTrue(text().contains("Board 2 A"));
        assertAbsorbs(5);
    }

    @Test
    public void movementPlaysTheMovesAsHighlightsThenAsksForThePositionAfterThem() {
        long now = System.currentTimeMillis();
        // Short absorb times for boards 0 and 1 keep absorb() quick; move sets 0 to 3 of pair 0
        // are marked right just now.
        SharedPreferences.Editor editor = prefs.edit().putInt("absorbTime0", 5).putInt("absorbTime1", 5);
        for (int set = 0; set < 4; set++) {
            editor.putLong("lastCorrectMovementTime0_" + set, now);
        }
        editor.putLong("lastCorrectMovementTime0_5", now - 50 * HOUR).commit();
        start();
        level(9); // move set 4: "2506 2546", and the second move finds no piece
        assertTrue(text().contains("Board 1"));
        absorb();
        // The highlights are the from and to squares of the one move that was played.
        assertEquals(new TreeSet<String>(List.of("25", "06")), highlighted);
        place(PAIR_1_AFTER_2506);
        done();
        // All 16 pieces of the pair after the move are ticked.
        assertEquals(16, marks(Color.GREEN));
        assertTrue(prefs.getLong("lastCorrectMovementTime0_4", 0) >= now);
        done(); // move set 5 is due again, and a wrong answer clears its times
        absorb();
        done();
        // A wrong movement answer resets the set's stored time to zero, and neither advanced mode
        // writes level counts.
        assertEquals(0, prefs.getLong("lastCorrectMovementTime0_5", -1));
        assertEquals(0, prefs.getInt("tests6", 0));
        assertEquals(0, prefs.getInt("tests5", 0));
    }

    @Test
    public void comeBackTomorrowWhenNoAdvancedBoardIsDue() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        // Ten boards make five pairs, hence board / 2 in the movement keys; every board and move
        // set is marked right just now.
        for (int board = 0; board < 10; board++) {
            editor.putInt("absorbTime" + board, 5).putLong("lastCorrectTime" + board, now);
            for (int set = 0; set < 10; set++) {
                editor.putLong("lastCorrectMovementTime" + board / 2 + "_" + set, now);
            }
        }
        editor.commit();
        start();
        level(9);
        assertTrue(text().contains("Come back tomorrow"));
        // A tap anywhere leaves the message and returns to the level menu.
        tap(10, 10);
        assertTrue(text().contains("Advanced"));
    }

    @Test
    public void scoresAreReadBackWhenTheGameStartsAgain() {
        start();
        level(4);
        absorb();
        place(POSITION_0);
        done();
        menu();
        level(9);
        absorb();
        place(BOARD_1A);
        done();

        // A second start() builds a new activity, which must read everything back from the
        // preferences.
        start();
        assertTrue(text().contains("4 Pieces (100%)"));
        level(9);
        assertTrue(text().contains("Board 1 B"));
        assertTrue(text().contains("Advanced Points 25"));
    }

    @Test
    public void everyMoveSetEndsOnTheStartWithItsMovesPlayedWhateverTheRedraws() {
        start();
        Canvas canvas = new Canvas();
        // For every pair 0 to 4 and move set 0 to 9, the position after advance() must not depend
        // on how many animation frames showMovement drew first, from none to 29.
        for (int pair = 0; pair < 5; pair++) {
            for (int set = 0; set < 10; set++) {
                // The expected result comes from a fresh test, before any drawing or advancing.
                List<String> expected = playedByHand(activity.new MemoryTest(pair, 10, set));
                for (int redraws = 0; redraws < 30; redraws++) {
                    // A fresh test for each count, so earlier redraws cannot carry over.
                    ChessBoardAwareness.MemoryTest test = activity.new MemoryTest(pair, 10, set);
                    for (int i = 0; i < redraws; i++) {
                        test.showMovement(canvas);
                    }
                    test.advance();
                    assertEquals(pair + "/" + set + "/" + redraws, expected, pieces(test));
                }
            }
        }
        ChessBoardAwareness.MemoryTest skipped = activity.new MemoryTest(0, 10, 4); // "2546" finds no piece
        skipped.advance();
        List<String> expected = new ArrayList<String>(List.of(PAIR_1_AFTER_2506.trim().split(" ")));
        Collections.sort(expected);
        assertEquals(expected, pieces(skipped));
        ChessBoardAwareness.MemoryTest capture = activity.new MemoryTest(1, 10, 3); // "1436" lands on the black queen
        capture.advance();
        List<String> taken = pieces(capture);
        // The bishop now stands on 36, and the queen it landed on is gone.
        assertTrue(taken.contains("WB36"));
        assertFalse(taken.contains("BQ36"));
        assertEquals(15, taken.size());
    }

    static List<String> pieces(ChessBoardAwareness.MemoryTest test) {
        List<String> pieces = new ArrayList<String>();
        // piecePositions is private, so it is read by reflection; each entry becomes a code such
        // as "WB36", sorted so storage order does not matter.
        for (ChessBoardAwareness.PiecePosition pp : ReflectionHelpers.<List<ChessBoardAwareness.PiecePosition>>getField(test, "piecePositions")) {
            pieces.add((pp.getIsWhite() ? "W" : "B") + pp.getPiece() + pp.getXpos() + pp.getYpos());
        }
        Collections.sort(pieces);
        return pieces;
    }

    /** The start position with the moves played in order: a move with no piece is skipped, a piece landed on leaves. */
    static List<String> playedByHand(ChessBoardAwareness.MemoryTest test) {
        Map<String, String> board = new TreeMap<String, String>();
        for (String piece : pieces(test)) {
            // Keys are squares ("34") and values are colour plus piece ("WP"), so one square holds
            // at most one piece.
            board.put(piece.substring(2), piece.substring(0, 2));
        }
        String[] lists = {"fromXposes", "fromYposes", "toXposes", "toYposes"};
        List<List<Integer>> moves = new ArrayList<List<Integer>>();
        for (String list : lists) {
            // The four lists are parallel: move m goes from (fromXposes[m], fromYposes[m]) to
            // (toXposes[m], toYposes[m]).
            moves.add(ReflectionHelpers.<List<Integer>>getField(test, list));
        }
        for (int m = 0; m < moves.get(0).size(); m++) {
            // Removing the source square skips a move whose square is empty; putting on the target
            // overwrites any piece there, which is a capture.
            String piece = board.remove("" + moves.get(0).get(m) + moves.get(1).get(m));
            if (piece != null) {
                board.put("" + moves.get(2).get(m) + moves.get(3).get(m), piece);
            }
        }
        List<String> pieces = new ArrayList<String>();
        for (Map.Entry<String, String> square : board.entrySet()) {
            pieces.add(square.getValue() + square.getKey());
        }
        Collections.sort(pieces);
        return pieces;
    }
}
