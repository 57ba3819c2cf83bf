/**
 * A rectangle by its edges, as the touch regions, menus and text boxes use it.
 */
final class Rect
{
	/**
	 * Edges are kept as given; nothing orders left before right.
	 */
	int left, top, right, bottom;

	public Rect()
	{
	}

	public Rect(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
