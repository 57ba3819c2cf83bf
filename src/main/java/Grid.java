/**
 * The well and its falling piece: moves, rotation, gravity, cleared rows, score, levels and lives,
 * and the two-player attacks that reach it.
 */
final class Grid extends GameContext
{
	// Layout set by GameController.initialize for each screen layout
	static int originX, originY;
	/**
	 * Indexed by item slot 0 to 3; drawItems clears and centres each item button with them.
	 */
	static int[] colLeft, colRight, rowTop, rowBottom, colCenter, rowCenter;
	// A cell's height, and the atlas frame the piece frames start at
	static int cellHeight;
	private static int cellWidth, firstFrame;

	/**
	 * Cells are row-major: cell (r, c) sits at r * COLUMNS + c.
	 */
	private static final int COLUMNS = 10, ROWS = 20;
	// Points for one to four rows at once, times the level plus one
	private static final int[] POINTS = {40, 100, 300, 1200};
	// Clip indexes in SoundRegistry order
	private static final int CLIP_LINE = 5, CLIP_PUT = 8, CLIP_FOUR = 10, CLIP_NO_TURN = 12;
	// The frame a blocked row shows with on the other player's map
	private static final int BLOCKED_FRAME = 7;

	int x, y, width, height, barFullWidth;
	int score, level, rowCount, barTargetWidth;

	private GameScreen screen;
	/**
	 * -1 is empty; any other value is a frame offset from firstFrame.
	 */
	private int[] cells = new int[COLUMNS * ROWS];
	private int type, rotation, col, row, nextType;
	/**
	 * state: 0 playing, 1 a life lost with the game going on, 2 over.
	 */
	private int lives, lines, state, fallTimer, repeatTimer;
	/**
	 * How many of each of the four items are held; only stage 2 uses them.
	 */
	private int[] items = new int[4];
	private boolean itemsChanged;

	public Grid(GameController controller, GameScreen screen)
	{
		this.screen = screen;
	}

	/**
	 * Piece frames start at firstFrame: 0 for fichas.png, 217 for fichas1p2p.png; that frame's size
	 * is the cell size.
	 */
	static void applyLayout(int firstFrame)
	{
		Grid.firstFrame = firstFrame;
		cellWidth = canvas.getImageWidth(firstFrame);
		cellHeight = canvas.getImageHeight(firstFrame);
	}

	/**
	 * A round after a lost life (state 1) keeps score, level and lives; any other starts a new game.
	 */
	public final void reset()
	{
		if (state != 1)
		{
			score = level = lines = barTargetWidth = 0;
			lives = 3;
			for (int i = 0; i < items.length; i++)
				items[i] = 0;
		}
		state = 0;
		// Every round starts with the floor back at the full 20 rows.
		rowCount = ROWS;
		width = COLUMNS * cellWidth;
		height = ROWS * cellHeight;
		for (int i = 0; i < cells.length; i++)
			cells[i] = -1;
		fallTimer = repeatTimer = 0;
		itemsChanged = true;
		// Drawn first because spawn moves nextType into type and draws a new one.
		nextType = engine.nextRandom(7);
		spawn();
	}

	public final int getLevel()
	{
		return level;
	}

	public final int getLives()
	{
		return lives;
	}

	/**
	 * Runs one frame: 0 while playing, 1 when the well filled up and a life is left, 2 when the game
	 * is over. With two players a full well ends the match at once.
	 */
	public final int step()
	{
		if (state != 0)
			return state;
		showButton(1, engine.button4Down);
		showButton(2, engine.button5Down);
		showButton(3, engine.button3Down);
		showButton(4, engine.button7Down);
		int dx = 0;
		// A first press moves at once and restarts the repeat wait.
		if (engine.button4History == 1 || engine.button5History == 1)
		{
			repeatTimer = 0;
			dx = engine.button4History == 1 ? -1 : 1;
		}
		else if (engine.button4History == 3 || engine.button5History == 3)
		{
			// Held: repeats every second frame after a short wait
			if (++repeatTimer > 5 && (repeatTimer & 1) == 0)
				dx = engine.button4History == 3 ? -1 : 1;
		}
		if (dx != 0 && fits(type, rotation, col + dx, row))
		{
			col += dx;
			screen.redrawWell = true;
		}
		if (engine.button3History == 1)
		{
			// Cycles through the piece's rotations; the O piece has one, so it stays at 0.
			int turned = (rotation + 1) % TileSet.tiles[type].length;
			if (fits(type, turned, col, row))
			{
				rotation = turned;
				screen.redrawWell = true;
			}
			else
				sound.playEffect(CLIP_NO_TURN);
		}
		if (controller.stage == 2)
			useItems();
		// Falls every 20 - 2 * level frames, at least every 2: level 0 waits 20, level 5 waits 10,
		// level 9 and above 2. Holding button 7 drops every frame.
		if (engine.button7Down || ++fallTimer >= Math.max(20 - level * 2, 2))
		{
			fallTimer = 0;
			if (fits(type, rotation, col, row + 1))
			{
				row++;
				screen.redrawWell = true;
			}
			else
				land();
		}
		return state;
	}

	private void showButton(int index, boolean down)
	{
		if (down)
			Screen.stageStates[index] = 2;
		else if (Screen.stageStates[index] == 2)
			Screen.stageStates[index] = 1;
	}

	/**
	 * Item buttons 11, 13, 16 and 18 send their attack to the other player: packets 3, 4 and 5 drop
	 * the piece, raise the floor and swap the pieces there; the fourth lowers the own floor a row.
	 */
	private void useItems()
	{
		int[] presses = itemPresses();
		for (int i = 0; i < 4; i++)
		{
			if (presses[i] == 1 && items[i] > 0)
			{
				items[i]--;
				itemsChanged = true;
				// Items 0 to 2 go to the other phone as packets 3 to 5; item 3 acts only while the
				// own floor is raised.
				if (i < 3)
					session.sendPacket(new byte[] {(byte) (3 + i)});
				else if (rowCount < ROWS)
					setRowCount(rowCount + 1);
			}
			else if (presses[i] == 2)
				itemsChanged = true;
		}
	}

	// The item buttons, touch ids 11, 13, 16 and 18
	private static int[] itemPresses()
	{
		return new int[] {engine.button11History, engine.button13History, engine.button16History, engine.button18History};
	}

	private boolean fits(int type, int rotation, int col, int row)
	{
		int[][] shape = TileSet.tiles[type][rotation];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				if (shape[r][c] >= 0)
				{
					int cc = col + c, rr = row + r;
					// Rows from rowCount down are the blocked floor and count as filled.
					if (cc < 0 || cc >= COLUMNS || rr < 0 || rr >= rowCount || cells[rr * COLUMNS + cc] >= 0)
						return false;
				}
		return true;
	}

	private void spawn()
	{
		type = nextType;
		nextType = engine.nextRandom(7);
		rotation = 0;
		// Column 3 puts the 4x4 box in the middle of the 10 columns.
		col = 3;
		row = 0;
		screen.redrawWell = true;
		if (!fits(type, rotation, col, row))
		{
			// The well has filled up
			lives--;
			// With two players, stage 2, a full well ends the match even with lives left.
			state = lives > 0 && controller.stage == 1 ? 1 : 2;
		}
	}

	private void land()
	{
		int[][] shape = TileSet.tiles[type][rotation];
		// Writes without bounds checks; the piece only lands where fits held for this position.
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				if (shape[r][c] >= 0)
					cells[(row + r) * COLUMNS + col + c] = shape[r][c];
		int cleared = 0;
		// Scanning top down matters: a clear moves rows 0 to r-1 down one, and those rows were
		// already found not full.
		for (int r = 0; r < rowCount; r++)
		{
			int c = 0;
			while (c < COLUMNS && cells[r * COLUMNS + c] >= 0)
				c++;
			if (c == COLUMNS)
			{
				// System.arraycopy copies overlapping ranges as if through a temporary copy, so
				// rows slide down intact.
				System.arraycopy(cells, 0, cells, COLUMNS, r * COLUMNS);
				for (c = 0; c < COLUMNS; c++)
					cells[c] = -1;
				cleared++;
			}
		}
		if (cleared > 0)
		{
			sound.playEffect(cleared == 4 ? CLIP_FOUR : CLIP_LINE);
			// Four rows at level 2 score 1200 * 3 = 3600; the level used is the one before these
			// lines count.
			score += POINTS[cleared - 1] * (level + 1);
			lines += cleared;
			// 23 lines give level 2.
			level = lines / 10;
			if (controller.stage == 1)
			{
				// The level bar, image 117, is loaded once the game screen is entered
				barFullWidth = canvas.getImageWidth(117);
				// 23 lines and a 200-pixel bar give 3 * 200 / 10 = 60.
				barTargetWidth = lines % 10 * barFullWidth / 10;
			}
			screen.redrawScore = true;
			if (controller.stage == 2 && cleared > 1)
			{
				// Two rows or more at once earn an item
				items[engine.nextRandom(4)]++;
				itemsChanged = true;
			}
		}
		else
			sound.playEffect(CLIP_PUT);
		// A spawn that no longer fits ends the round here.
		spawn();
	}

	/**
	 * Draws the well, its blocked rows, the falling piece and the next piece.
	 */
	public final void draw()
	{
		for (int r = 0; r < rowCount; r++)
			for (int c = 0; c < COLUMNS; c++)
				drawCell(cells[r * COLUMNS + c], x + c * cellWidth, y + r * cellHeight);
		if (rowCount < ROWS)
		{
			canvas.loadImageSlot(116, 2130706752);
			// The clip limits the image to the blocked rows below the floor.
			canvas.setClipRect(x, y + rowCount * cellHeight, x + width, y + height);
			canvas.drawImage(116, x, y + rowCount * cellHeight);
			canvas.resetClip();
		}
		drawPiece(type, rotation, x + col * cellWidth, y + row * cellHeight);
		// The next piece stands upright, centred in the box beside the well
		int[][][] next = TileSet.tiles[nextType];
		// Rotation 1 where there is one, else 0 for the O piece. A box 100 to 200 wide with
		// 20-pixel cells gives (300 - 80) >> 1 = 110.
		drawPiece(nextType, 1 % next.length, (GameScreen.nextLeft + GameScreen.nextRight - 4 * cellWidth) >> 1,
			(GameScreen.nextTop + GameScreen.nextBottom - 4 * cellHeight) >> 1);
	}

	private void drawCell(int frame, int px, int py)
	{
		if (frame >= 0)
			canvas.drawImage(firstFrame + frame, px, py);
		else
			canvas.fillClippedRect(px, py, px + cellWidth, py + cellHeight);
	}

	private void drawPiece(int type, int rotation, int px, int py)
	{
		int[][] shape = TileSet.tiles[type][rotation];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				if (shape[r][c] >= 0)
					canvas.drawImage(firstFrame + shape[r][c], px + c * cellWidth, py + r * cellHeight);
	}

	/**
	 * Writes the 200 cells row by row from offset: -1 empty, else the frame, the falling piece and
	 * the blocked rows included.
	 */
	public final void writeWell(byte[] buffer, int offset)
	{
		for (int i = 0; i < cells.length; i++)
			buffer[offset + i] = (byte) (i >= rowCount * COLUMNS ? BLOCKED_FRAME : cells[i]);
		// The falling piece is written over the cells, after them.
		int[][] shape = TileSet.tiles[type][rotation];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				if (shape[r][c] >= 0)
					buffer[offset + (row + r) * COLUMNS + col + c] = (byte) shape[r][c];
	}

	/**
	 * Drops the falling piece at once.
	 */
	public final void dropPiece()
	{
		while (fits(type, rotation, col, row + 1))
			row++;
		land();
	}

	/**
	 * Swaps the falling piece with the next one, where the next one fits.
	 */
	public final void swapPieces()
	{
		// Tries rotation 0 of the next piece at the current position; if it does not fit nothing
		// changes.
		if (fits(nextType, 0, col, row))
		{
			int t = type;
			type = nextType;
			nextType = t;
			rotation = 0;
			screen.redrawWell = true;
		}
	}

	/**
	 * Moves the floor to the given row count: the stack rises with a raised floor and sinks with a
	 * lowered one.
	 */
	public final void setRowCount(int rows)
	{
		// Counts outside 1 to 20 are ignored.
		if (rows < 1 || rows > ROWS)
			return;
		// Positive shift raises the floor: 20 to 19 moves rows 1 to 19 up to 0 to 18 and the top
		// row is lost. Negative lowers it: 19 to 20 moves rows 0 to 18 down to 1 to 19.
		int shift = rowCount - rows;
		if (shift > 0)
			System.arraycopy(cells, shift * COLUMNS, cells, 0, (rowCount - shift) * COLUMNS);
		else
			System.arraycopy(cells, 0, cells, -shift * COLUMNS, rows * COLUMNS + shift * COLUMNS);
		// Clears the rows below the new floor and, when lowering, the freed rows at the top.
		for (int i = 0; i < cells.length; i++)
			if (i >= rows * COLUMNS || (shift < 0 && i < -shift * COLUMNS))
				cells[i] = -1;
		rowCount = rows;
		// Pushes the piece up until it fits, stopping at row 0 even if it still overlaps.
		while (row > 0 && !fits(type, rotation, col, row))
			row--;
		screen.redrawWell = true;
	}

	/**
	 * Draws the item buttons from frames 305 to 312, pressed or not; an item not held shows the
	 * background.
	 */
	public final void drawItems(boolean full)
	{
		// itemsChanged is cleared only here, after a redraw.
		if (!full && !itemsChanged)
			return;
		int[] presses = itemPresses();
		for (int i = 0; i < 4; i++)
		{
			canvas.fillClippedRect(colLeft[i], rowTop[i], colRight[i], rowBottom[i]);
			if (items[i] > 0)
				canvas.drawImageAnchored(305 + i + i + (presses[i] & 1), colCenter[i], rowCenter[i], 4);
		}
		itemsChanged = false;
	}
}
