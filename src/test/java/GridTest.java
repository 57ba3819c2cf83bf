/*
 * Checks the well's rules by calling the paused game's grid directly: where a piece fits,
 * rotation, line clears, scoring, levels, lives and attacks. Setup boots the game once. Each test
 * then starts from a reset one-player grid and writes straight into its cells, a well ten columns
 * wide and twenty rows deep. A cell is at index row * 10 + col, and -1 marks an empty cell.
 * Helpers place the falling piece by type, rotation and box position, or ask whether such a
 * placement fits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the well, on the running game's Grid while its loop is paused on the first menu.
 */
public class GridTest
{
	private static Object grid, controller, engine;
	/**
	 * The grid's cell array, fetched again after every reset so that the tests' writes reach the
	 * array the grid holds.
	 */
	private static int[] cells;

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.boot(480, 800, "en-US");
		Emu.waitFor("MainMenu", 10000);
		// Pausing keeps the game loop from moving the piece between the test's own calls.
		Emu.call(Emu.view, "pauseGame");
		grid = Emu.get("Screen", "grid");
		controller = Emu.get("GameContext", "controller");
		engine = Emu.get("GameContext", "engine");
		Emu.set("Screen", "stageStates", new int[5]);
		Emu.call(Emu.get("GameContext", "canvas"), "loadImageSlot", 117, 2130706768);
		Emu.call("Grid", "applyLayout", 0);
	}

	@Before
	public void newGame() throws Exception
	{
		Emu.set(controller, "stage", 1);
		Emu.set(grid, "state", 0);
		Emu.call(grid, "reset");
		cells = (int[]) Emu.get(grid, "cells");
	}

	private static boolean fits(int type, int rotation, int col, int row) throws Exception
	{
		return (Boolean) Emu.call(grid, "fits", type, rotation, col, row);
	}

	/** Fills rows with one gap of four cells at columns 3 to 6, where a flat I piece drops in. */
	private static void fillRows(int from, int to) throws Exception
	{
		for (int r = from; r <= to; r++)
			for (int c = 0; c < 10; c++)
				cells[r * 10 + c] = c >= 3 && c <= 6 ? -1 : 1;
	}

	private static void piece(int type, int rotation, int col, int row) throws Exception
	{
		Emu.set(grid, "type", type);
		Emu.set(grid, "rotation", rotation);
		Emu.set(grid, "col", col);
		Emu.set(grid, "row", row);
	}

	@Test
	public void piecesStopAtTheWallsTheFloorTheStackAndTheBlockedRows() throws Exception
	{
		// the square fills columns 1 and 2 of its box
		assertTrue(fits(1, 0, -1, 0));
		assertFalse(fits(1, 0, -2, 0));
		assertTrue(fits(1, 0, 7, 0));
		assertFalse(fits(1, 0, 8, 0));
		assertTrue(fits(1, 0, 0, 18));
		assertFalse(fits(1, 0, 0, 19));
		// With the square at col 0, its left half is well column 1, so one stack cell on row 19
		// blocks the spot that fitted just before.
		cells[19 * 10 + 1] = 3;
		assertFalse(fits(1, 0, 0, 18));
		cells[19 * 10 + 1] = -1;
		// With only 19 rows in play, the bottom row counts as blocked even though its cell is
		// empty again.
		Emu.set(grid, "rowCount", 19);
		assertFalse(fits(1, 0, 0, 18));
	}

	@Test
	public void aRotationThatDoesNotFitIsRefused() throws Exception
	{
		piece(0, 0, 3, 18); // flat I on the floor: standing up would go through it
		// A value of 1 stands for a press that the next step reads. It is cleared at once so that
		// later steps do not rotate again.
		Emu.set(engine, "button3History", 1);
		Emu.call(grid, "step");
		Emu.set(engine, "button3History", 0);
		assertEquals(0, Emu.get(grid, "rotation"));
		piece(0, 0, 3, 10);
		Emu.set(engine, "button3History", 1);
		Emu.call(grid, "step");
		Emu.set(engine, "button3History", 0);
		assertEquals(1, Emu.get(grid, "rotation"));
	}

	@Test
	public void oneRowClearsAndTheStackAboveComesDown() throws Exception
	{
		fillRows(19, 19);
		cells[18 * 10] = 5;
		piece(0, 0, 3, 18);
		Emu.call(grid, "land");
		// One row at level 0 scores 40.
		assertEquals(40, Emu.get(grid, "score"));
		assertEquals(5, cells[19 * 10]);
		assertEquals(-1, cells[18 * 10]);
		// The landed piece's cells went with the cleared row, so column 4 of the bottom row is
		// empty again.
		assertEquals(-1, cells[19 * 10 + 4]);
	}

	@Test
	public void fourRowsAtOnceScoreMostAndPointsGrowWithTheLevel() throws Exception
	{
		fillRows(16, 19);
		Emu.set(grid, "level", 2);
		piece(0, 1, 2, 16); // upright I into column 3
		for (int c = 4; c <= 6; c++)
			for (int r = 16; r <= 19; r++)
				cells[r * 10 + c] = 2;
		Emu.call(grid, "land");
		// Four rows score 1200 for each level step: at level 2 that is 1200 * (2 + 1), where one
		// row at level 0 gave 40 * 1.
		assertEquals(1200 * 3, Emu.get(grid, "score"));
		for (int i = 0; i < cells.length; i++)
			assertEquals(-1, cells[i]);
	}

	@Test
	public void tenRowsRaiseTheLevelAndTheBarFollowsTheRows() throws Exception
	{
		Emu.set(grid, "lines", 8);
		fillRows(19, 19);
		piece(0, 0, 3, 18);
		Emu.call(grid, "land");
		int bar = (Integer) Emu.get(grid, "barFullWidth");
		assertTrue(bar > 0);
		// The bar's target follows the lines within the level: 9 lines of 10 give 9 * bar / 10.
		assertEquals(9 * bar / 10, Emu.get(grid, "barTargetWidth"));
		fillRows(19, 19);
		piece(0, 0, 3, 18);
		Emu.call(grid, "land");
		assertEquals(1, Emu.get(grid, "level"));
		assertEquals(0, Emu.get(grid, "barTargetWidth"));
	}

	@Test
	public void toppingOutCostsALifeAndTheLastOneEndsTheGame() throws Exception
	{
		Emu.set(grid, "score", 500);
		for (int life = 2; life >= 0; life--)
		{
			cells[4] = cells[14] = 1; // the entry is taken
			Emu.call(grid, "spawn");
			assertEquals(life, Emu.call(grid, "getLives"));
			// step answers 1 while a life remains and 2 once the last one is gone.
			assertEquals(life > 0 ? 1 : 2, Emu.call(grid, "step"));
			// the round after a lost life keeps score and lives
			Emu.call(grid, "reset");
			cells = (int[]) Emu.get(grid, "cells");
			// After the last life, the new game starts again from a score of 0.
			assertEquals(life > 0 ? 500 : 0, Emu.get(grid, "score"));
		}
		assertEquals(3, Emu.call(grid, "getLives"));
		// with two players a full well ends the match at once
		Emu.set(controller, "stage", 2);
		cells[4] = cells[14] = 1;
		Emu.call(grid, "spawn");
		assertEquals(2, Emu.call(grid, "step"));
	}

	@Test
	public void attacksRaiseTheFloorDropAndSwapThePiece() throws Exception
	{
		cells[19 * 10] = 4;
		piece(1, 0, 3, 5);
		int next = (Integer) Emu.get(grid, "nextType");
		// Lowering the row count to 19 lifts the stack by one row, so the block moves from row 19
		// to row 18.
		Emu.call(grid, "setRowCount", 19);
		assertEquals(4, cells[18 * 10]);
		byte[] map = new byte[201];
		// Well cell i goes to map[1 + i], with the falling piece drawn in at its place.
		Emu.call(grid, "writeWell", map, 1);
		assertEquals(4, map[1 + 18 * 10]);
		assertEquals(7, map[1 + 19 * 10]); // the blocked row
		assertEquals(1, map[1 + 5 * 10 + 4]); // the falling square
		Emu.call(grid, "swapPieces");
		// The two types trade places: the old next type falls now, and the square, type 1, waits
		// as next.
		assertEquals(next, Emu.get(grid, "type"));
		assertEquals(1, Emu.get(grid, "nextType"));
		Emu.call(grid, "dropPiece");
		assertEquals(0, Emu.get(grid, "row")); // landed, and a new piece is in
	}
}
