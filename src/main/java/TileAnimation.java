/**
 * Plays a tile wipe used as a screen transition. `reset` starts it, and each `advance` call draws
 * one frame of 4x4 tile patterns from `TileSet` at grid cells. After the last frame it waits eight
 * calls, calls `Screen.showPendingScreen()` while the tiles cover the view, and then replays the
 * frames backwards, filling the same cells to erase them. `running` drops to false only after the
 * backward pass, and screens read it to hold back their input.
 */
final class TileAnimation extends GameContext
{
	// Each frame is a list of (x, y, tile group) triples
	private static final int[][] frames =
	{
		{ -1, 29, 6,  1, 29, 12,  3, 29, 17,  5, 29, 2,  7, 29, 1,  9, 29, 3,  12, 30, 7,  14, 29, 18,  16, 29, 10,  17, 29, 6	},
		{  0, 27, 9,  1, 27,  1,  5, 28, 14,  7, 28,12, 10, 27,16, 12, 29, 14,  12, 27, 11,  15, 27, 13,  18, 27,  0						},
		{ -1, 25, 3,  2, 26, 12,  4, 26,  7,  7, 27,11,  7, 25, 1, 11, 25, 12,  13, 26, 3,  15, 25, 16,  17, 26,  8						},
		{  1, 24, 14,  2, 24,  1,  7, 25, 14, 8, 24, 8, 10, 24,  5, 12, 24, 13,  16, 24,  4,  18, 24, 14								},
		{ -1, 21,  0,  0, 21, 18,  2, 21, 10,  2, 23, 13,  4, 24, 15, 5, 22,  6,   7, 22, 17,  10, 22, 12,  11, 22,  3,  13, 21, 16,  14, 22, 0,  16, 22, 14,  18, 21, 10 },
		{ -1, 18,  6,  1, 19,  4,  2, 19,  3,  4, 21,16,  6, 20, 12,  8, 20, 15,  9, 21,  7,  12, 20, 14,  15, 19, 10,  16, 18,  0,  17, 19,  0				},
		{  0, 16, 12,  3, 17, 16,  4, 17,  0,  6, 19, 7,  9, 18, 12, 11, 17,  4,  12, 16,  0,  13, 18,  6,  14, 17, 13,  18, 18,  4						},
		{  0, 15, 14,  1, 15,  8,  2, 15, 13,  4, 14,  6,  6, 18, 14, 6,  15, 10,  7, 16, 18,  9, 17, 11,  11, 15, 14,  13, 14,  7,  14, 16, 14,  15, 15,  3,  18, 16, 14	},
		{ -1, 12,  6,  1, 12, 16,  3, 13, 14,  5, 11,  2,  5, 13, 13, 7, 14,  3,  9, 14,  0,  11, 13,  9,  12, 12,  3,  14, 11, 12,  16, 13, 16,  17, 13,  6							},
		{ -1, 10,  3,  1,  9, 12,  3, 11,  7,  6, 9, 10,  8, 11, 14, 8, 12, 17, 10, 10, 10, 11, 10,  0, 12,  9,  13, 14, 9,  10,  16, 11, 14, 18, 11,  0,  17, 10,  8	},
		{ -1,  6,  0,  1,  7, 10,  2,  8, 18,  3, 9, 13,  5, 7,  0, 7, 7, 14,  7,  8, 13,  9,  9, 16, 11,  8, 9,  12,  7, 15,  15,  8,  4,  16, 7,  0,  18, 8, 14	},
		{  0,  6,  8,  3, 5, 14,  3, 6, 12,  5, 5,  5,  7, 4, 17, 8, 6,  3,  10, 5, 12, 12, 5,  11,  15, 6, 14, 16, 4, 16,  18, 5, 10								},
		{ -1,  3, 18,  1, 3,  2,  4, 3, 12,  5, 2, 12,  8, 3,  7, 10, 3,  1,  13, 3, 12,  15, 2,  2,  17, 3,  0													},
		{  1,  1, 14,  1, 1,  1,  3, 1,  7,  6, 0,  5,  7, 2, 14, 8, 1, 13,  10, 2,  6,  12, 1, 10,  14, 2, 14,  18, 2,  4										},
		{ -1,  0,  8,  2,-1, 12,  4,-2,  1,  8,-1, 17, 10, 0,  3,12,-1, 11,  14, 0,  3,  16, 0,  4,  18, 0, 14															},
	};
	
	/**
	 * Set by `reset` and cleared only when the backward pass has erased frame 0.
	 */
	boolean running = false;
	
	/**
	 * `direction` is 1 while drawing and -1 while erasing; `delay` counts the calls to skip before
	 * the next frame.
	 */
	private int frameIndex, direction, delay;
	
	public final void reset()
	{
		frameIndex = 0;
		direction = 1;
		running = true;
		delay = 0;
	}
	
	public final void advance()
	{
		if (!running)
			return;
		
		if (delay == 0)
		{
			// Every call that draws or erases a frame asks screens for a full redraw.
			Screen.fullRedraw = true;
			
			// Reached only after the backward pass has gone past frame 0.
			if (frameIndex < 0)
			{
				running = false;
			}
			else if (frameIndex >= frames.length)
			{
				// Hold the full picture, then play the frames backwards
				delay = 8;
				// After the eight counting calls, the ninth erases the last frame first.
				frameIndex = frames.length - 1;
				direction = -1;
				// The next screen is switched in while the tiles fully cover the view, between the
				// two passes.
				Screen.showPendingScreen();
			}
			else
			{	
				// Grid coordinates are multiplied by the size of image 0: x0 = -1 with 32-wide
				// cells starts a pattern at -32, partly off the left edge.
				final int cellWidth = canvas.getImageWidth(0);
				final int cellHeight = canvas.getImageHeight(0);
				final int[] cells = frames[frameIndex];
				
				// Forwards draws the tiles, backwards erases them again
				switch (direction)
				{
					case 1:
						for (int i = 0; i < cells.length; i += 3)
						{
							final int x0 = cells[i];
							final int y0 = cells[i + 1];
							final int tileIndex = cells[i + 2];
							
							for (int row = 0; row < 4; row++)
							{
								for (int col = 0; col < 4; col++)
								{
									// `tileIndex` maps the group number to two indices into
									// `tiles`, giving a 4x4 grid of image ids; negative ids are
									// empty cells and are skipped.
									final int tile = TileSet.tiles[TileSet.tileIndex[tileIndex][0]][TileSet.tileIndex[tileIndex][1]][row][col];
									
									if (tile >= 0)
										canvas.drawImage(tile, (x0 + col) * cellWidth, (y0 + row) * cellHeight);
								}
							}
						}
						
						break;
					
					case -1:
						for (int i = 0; i < cells.length; i += 3)
						{
							final int x0 = cells[i];
							final int y0 = cells[i + 1];
							final int tileIndex = cells[i + 2];
							
							for (int row = 0; row < 4; row++)
							{
								for (int col = 0; col < 4; col++)
								{
									final int tile = TileSet.tiles[TileSet.tileIndex[tileIndex][0]][TileSet.tileIndex[tileIndex][1]][row][col];
									
									if (tile >= 0)
									{
										final int canvasX = (x0 + col) * cellWidth;
										final int canvasY = (y0 + row) * cellHeight;
										
										// Only the cells that the forward pass drew are filled, so
										// the same shape is uncovered in reverse order.
										canvas.fillClippedRect(canvasX, canvasY, canvasX + cellWidth, canvasY + cellHeight);
									}
								}
							}
						}
						
						break;
				}				
				
				// Moving forwards, the index reaches `frames.length` after the last frame and
				// starts the hold; moving backwards it reaches -1 and stops.
				frameIndex += direction;
			}
		}
		else
			delay--;
	}
}
