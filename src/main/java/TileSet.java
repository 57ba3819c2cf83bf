/**
 * The seven four-cell pieces in every rotation. Each cell holds the frame of the piece atlas it is
 * drawn with, or -1 where the 4x4 box is empty.
 */
final class TileSet
{
	/**
	 * Cells are tested with >= 0 throughout, so any negative value reads as empty. Each piece's
	 * cells hold its own type number, 0 to 6, so a well copied cell by cell still tells the pieces
	 * apart. A piece has one, two or four rotations, and Grid wraps rotation numbers with % over
	 * that count.
	 */
	private static final int E = -1; // an empty cell

	// Per piece type: its rotations, each 4 rows of 4 columns. Rotation 1, where there is one, stands
	// upright, at most two cells wide.
	static int[][][][] tiles =
	{
		{ // I
			{ {E, E, E, E}, {0, 0, 0, 0}, {E, E, E, E}, {E, E, E, E} },
			{ {E, 0, E, E}, {E, 0, E, E}, {E, 0, E, E}, {E, 0, E, E} },
		},
		{ // O
			{ {E, 1, 1, E}, {E, 1, 1, E}, {E, E, E, E}, {E, E, E, E} },
		},
		{ // T
			{ {E, 2, E, E}, {2, 2, 2, E}, {E, E, E, E}, {E, E, E, E} },
			{ {E, 2, E, E}, {E, 2, 2, E}, {E, 2, E, E}, {E, E, E, E} },
			{ {E, E, E, E}, {2, 2, 2, E}, {E, 2, E, E}, {E, E, E, E} },
			{ {E, 2, E, E}, {2, 2, E, E}, {E, 2, E, E}, {E, E, E, E} },
		},
		{ // S
			{ {E, 3, 3, E}, {3, 3, E, E}, {E, E, E, E}, {E, E, E, E} },
			{ {E, 3, E, E}, {E, 3, 3, E}, {E, E, 3, E}, {E, E, E, E} },
		},
		{ // Z
			{ {4, 4, E, E}, {E, 4, 4, E}, {E, E, E, E}, {E, E, E, E} },
			{ {E, E, 4, E}, {E, 4, 4, E}, {E, 4, E, E}, {E, E, E, E} },
		},
		{ // J
			{ {5, E, E, E}, {5, 5, 5, E}, {E, E, E, E}, {E, E, E, E} },
			{ {E, 5, 5, E}, {E, 5, E, E}, {E, 5, E, E}, {E, E, E, E} },
			{ {E, E, E, E}, {5, 5, 5, E}, {E, E, 5, E}, {E, E, E, E} },
			{ {E, 5, E, E}, {E, 5, E, E}, {5, 5, E, E}, {E, E, E, E} },
		},
		{ // L
			{ {E, E, 6, E}, {6, 6, 6, E}, {E, E, E, E}, {E, E, E, E} },
			{ {E, 6, E, E}, {E, 6, E, E}, {E, 6, 6, E}, {E, E, E, E} },
			{ {E, E, E, E}, {6, 6, 6, E}, {6, E, E, E}, {E, E, E, E} },
			{ {6, 6, E, E}, {E, 6, E, E}, {E, 6, E, E}, {E, E, E, E} },
		},
	};

	// The 19 orientations, each {piece type, rotation}.
	static int[][] tileIndex =
	{
		{0, 0}, {0, 1}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {3, 0}, {3, 1}, {4, 0},
		{4, 1}, {5, 0}, {5, 1}, {5, 2}, {5, 3}, {6, 0}, {6, 1}, {6, 2}, {6, 3}
	};
}
