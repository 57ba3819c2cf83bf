/*
 * Plays a one-player game on one 480x800 phone, with tests running in name order on state carried
 * over from the test before. For example, b expects the score of 80 and level 1 left by a, and d
 * starts on the name entry that c reaches. setUp writes a known well between frames, and drop
 * holds the drop strip until the piece lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A one-player game from the main menu to the high-score table, played with touches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
	// the touch strips under the well: left, right, rotate, drop; above them the well
	private static final int LEFT = 60, ROTATE = 300, DROP = 420, BUTTONS = 730;
	/**
	 * These are fetched once, and every later test reads them.
	 */
	private static Object grid, screen;

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.startGame();
		grid = Emu.get("Screen", "grid");
		screen = Emu.get(Emu.get("GameContext", "controller"), "currentScreen");
	}

	/**
	 * Counts the occupied cells from index from; from 190 this covers the bottom row only.
	 */
	private static int cells(int from) throws Exception
	{
		int[] cells = (int[]) Emu.get(grid, "cells");
		int n = 0;
		for (int i = from; i < cells.length; i++)
			n += cells[i] >= 0 ? 1 : 0;
		return n;
	}

	/** A flat I piece over a gap of four at the bottom, rows from top filled around it. */
	private static void setUp(final int top, final int column) throws Exception
	{
		Emu.between(() -> {
			int[] cells = (int[]) Emu.get(grid, "cells");
			for (int i = 0; i < cells.length; i++)
				cells[i] = i < top * 10 || (i >= 190 && i % 10 >= 3 && i % 10 <= 6) || i % 10 == column ? -1 : 6;
			Emu.set(grid, "type", 0);
			Emu.set(grid, "rotation", 0);
			Emu.set(grid, "col", 3);
			Emu.set(grid, "row", 0);
		});
	}

	/** Holds the drop button until the piece lands. */
	private static void drop() throws Exception
	{
		// Waits at most 100 times 20 ms, until the number of cells changes or the round leaves
		// state 0.
		int before = cells(0);
		Emu.press(DROP, BUTTONS);
		for (int i = 0; i < 100 && cells(0) == before && (Integer) Emu.get(grid, "state") == 0; i++)
			Emu.sleep(20);
		Emu.release(DROP, BUTTONS);
		Emu.sleep(100);
	}

	@Test
	public void a_piecesFallMoveRotateDropAndRowsScore() throws Exception
	{
		Emu.sleep(1500);
		assertTrue((Integer) Emu.get(grid, "row") > 0);
		int col = (Integer) Emu.get(grid, "col");
		Emu.tap(LEFT, BUTTONS);
		assertEquals(col - 1, Emu.get(grid, "col"));
		int type = (Integer) Emu.get(grid, "type");
		// 1 % turns is 0 for the O piece, which has a single rotation.
		int turns = ((Object[]) ((Object[]) Emu.get("TileSet", "tiles"))[type]).length;
		Emu.tap(ROTATE, BUTTONS);
		assertEquals(1 % turns, Emu.get(grid, "rotation"));
		drop();
		assertEquals(4, cells(0));

		// a full row clears and scores; the bar moves towards the level's progress
		Emu.between(() -> Emu.set(grid, "lines", 8));
		// With lines at 8 and level 0, one cleared row gives 40 times 1, which is 40 points, and
		// brings lines to 9.
		setUp(19, -1);
		drop();
		assertEquals(40, Emu.get(grid, "score"));
		assertEquals(0, cells(190));
		Emu.sleep(1000);
		assertTrue((Integer) Emu.get(screen, "barWidth") > 0);
		// The points use the level before it is updated: 40 + 40 × (0 + 1) = 80, and then 10 lines
		// make level 1.
		setUp(19, -1);
		drop();
		assertEquals(1, Emu.get(grid, "level"));
		assertEquals(80, Emu.get(grid, "score"));
	}

	@Test
	public void b_aFullWellCostsALifeAndTheNextRoundKeepsTheScore() throws Exception
	{
		// With rows 1 to 19 full except column 0, the piece lands at once and the next cannot
		// spawn, so lives drop from 3 to 2 and state becomes 1.
		setUp(1, 0);
		drop();
		Emu.waitFor("IntroScreen", 5000);
		Emu.waitFor("GameScreen", 15000);
		assertEquals(2, Emu.call(grid, "getLives"));
		assertEquals(80, Emu.get(grid, "score"));
		assertEquals(1, Emu.get(grid, "level"));
		assertEquals(0, cells(0));
	}

	@Test
	public void c_theLastLifeEndsTheGameWithTheSign() throws Exception
	{
		// With one life left, the next full well gives state 2, and a score of 25000 earns a place
		// in the table.
		Emu.between(() -> {
			Emu.set(grid, "lives", 1);
			Emu.set(grid, "score", 25000);
		});
		setUp(1, 0);
		drop();
		Emu.sleep(500);
		assertNotNull(Emu.get(screen, "endSign"));
		Emu.tap(ROTATE, BUTTONS);
		Emu.waitFor("NameEntry", 5000);
	}

	@Test
	public void d_nameEntryTypesDeletesAndEnds() throws Exception
	{
		Object entry = Emu.get(Emu.get("GameContext", "controller"), "currentScreen");
		Emu.tapItem(0); // A
		Emu.tapItem(2); // the next letter
		Emu.tapItem(0); // B
		assertEquals("AB", Emu.str(Emu.get(entry, "typed")));
		Emu.tapItem(1);
		Emu.tapItem(1);
		Emu.tapItem(0); // DEL
		assertEquals("A", Emu.str(Emu.get(entry, "typed")));
		Emu.tapItem(1);
		Emu.tapItem(0); // END
		Emu.waitFor("HighScoreScreen", 5000);
		assertEquals("A", Emu.str(((Object[]) Emu.get("HighScoreScreen", "names"))[4]));
		assertEquals(25000, ((int[]) Emu.get("HighScoreScreen", "scores"))[4]);
		// The grid was at level 1 here, and the table holds 2.
		assertEquals(2, ((int[]) Emu.get("HighScoreScreen", "levels"))[4]);
	}

	@Test
	public void e_pauseMenuContinuesSetsSoundAndQuits() throws Exception
	{
		// The table leads to the options, and item 0 there starts a new game.
		Emu.tap(240, 400);
		Emu.waitFor("OptionsScreen", 5000);
		Emu.tapItem(0);
		Emu.waitFor("GameScreen", 5000);
		Emu.tap(240, 300);
		assertTrue((Boolean) Emu.get(screen, "menuOpen"));
		Emu.tapItem(0); // continue
		assertFalse((Boolean) Emu.get(screen, "menuOpen"));
		Emu.tap(240, 300);
		Object sound = Emu.get("GameContext", "sound");
		// Sound was turned off at the first question, so item 3 turns it on, and item 5 raises the
		// volume by 10.
		Emu.tapItem(3);
		assertTrue((Boolean) Emu.get(sound, "running"));
		int volume = (Integer) Emu.get(sound, "volume");
		Emu.tapItem(5);
		assertEquals(volume + 10, Emu.get(sound, "volume"));
		Emu.tapItem(6); // quit
		Emu.waitFor("ScoreMenu", 5000);
	}
}
