/**
 * Wraps a text into lines as wide as the given rectangle and splits them into pages that fit its
 * height. When there is more than one page, the constructor moves the rectangle's bottom up to
 * make room for two arrow buttons and registers them as touch regions 4 and 5. `update` turns
 * pages from `engine.button4History` and `engine.button5History` and sets dirty flags. `paint`
 * consumes those flags, redrawing the page and "n/m" caption and each arrow separately. The
 * constructor changes the caller's `menu` Rect in place.
 */
final class PagedList extends MenuControl
{
	/**
	 * Only decides whether the page and caption backgrounds are cleared before drawing; the arrows
	 * are drawn either way.
	 */
	boolean showArrows = true;
	
	/**
	 * Frames 0 and 1 are the previous arrow (normal, pressed), 2 and 3 the next arrow; frame 0's
	 * size lays out both buttons.
	 */
	private int[] arrowIcons;
	private int arrowGap;
	private Rect[] arrowRects;
	
	private FontFitter pageStyle, captionStyle;
	
	private int alignment;
	/**
	 * `pageSpan` is the height actually used by text, `linesPerPage` times the font height.
	 */
	private int pageWidth, pageSpan;
	
	private int pageCount, pageIndex;
	
	private int linesPerPage;
	private Text[] pageLines;
	
	private boolean needsRedraw;
	
	private Handler listener;
	
	private boolean prevArrowDirty, nextArrowDirty;
	private boolean prevPressed, nextPressed;

	public PagedList(
		Text text,
		FontFitter pageStyle,
		FontFitter captionStyle,
		Rect menu,
		int[] arrowIcons,
		int arrowGap,
		Handler listener
	)
	{
		super(7);

		// Stored by reference, so the top and bottom changes below also change the caller's Rect.
		this.menu = menu;

		this.pageStyle = pageStyle;
		this.alignment = 5;
		this.captionStyle = captionStyle;

		this.arrowIcons = arrowIcons;
		this.arrowGap = arrowGap;

		this.listener = listener;

		this.pageWidth = this.menu.right - this.menu.left;

		int pageHeight = this.menu.bottom - this.menu.top;

		this.pageLines = text.wrapText(this.pageWidth, this.pageStyle);
		this.linesPerPage = pageHeight / this.pageStyle.fontHeight;
		// Ceiling division: 23 lines at 10 per page gives 22 / 10 + 1 = 3 pages. An empty text
		// gives -1 / 10 + 1 = 1 page.
		this.pageCount = (this.pageLines.length - 1) / this.linesPerPage + 1;

		// Several pages: reserve room for the arrows below the text
		if (this.pageCount > 1)
		{
			// Page count and lines per page are recomputed after losing the arrow height. For
			// example, a 200-high area with 20-high lines and 30-high arrows drops from 10 to 8
			// lines per page.
			this.menu.bottom -= canvas.getImageHeight(this.arrowIcons[0]);
			pageHeight = this.menu.bottom - this.menu.top;

			this.linesPerPage = pageHeight / this.pageStyle.fontHeight;
			this.pageCount = (this.pageLines.length - 1) / this.linesPerPage + 1;
		}

		this.pageSpan = this.linesPerPage * this.pageStyle.fontHeight;

		final int vertSpare = pageHeight - this.pageSpan;
		// Spare height is split evenly above and below the text. With a spare of 7, 3 goes each
		// side and the odd pixel stays inside the bottom.
		int y = vertSpare >> 1;

		this.menu.top += y;
		this.menu.bottom -= y;

		if (this.pageStyle.owner != null)
			this.pageStyle.owner.layout(this.menu);

		if (this.pageCount > 1)
		{
			final int arrowWidth = canvas.getImageWidth(this.arrowIcons[0]);
			final int arrowHeight = canvas.getImageHeight(this.arrowIcons[0]);

			this.arrowRects = new Rect[2];

			final int[] indices = new int[2];

			// The previous arrow sits at the bottom-left, `arrowGap` below the text; the next
			// arrow is at the bottom-right on the same row.
			this.arrowRects[0] = new Rect(
				this.menu.left, this.menu.bottom + this.arrowGap,
				this.menu.left + arrowWidth, this.menu.bottom + this.arrowGap + arrowHeight);
			indices[0] = 4;

			this.arrowRects[1] = new Rect(
				this.menu.right - arrowWidth, this.arrowRects[0].top,
				this.menu.right, this.arrowRects[0].bottom);
			indices[1] = 5;

			// Ids 4 and 5 match the `button4History` and `button5History` fields that `update`
			// reads.
			engine.registerTouchRegions(indices, this.arrowRects);
		}

		this.pageIndex = 0;

		this.invalidate();
	}

	public void invalidate()
	{
		this.needsRedraw = true;

		this.dirty = true;

		if (this.pageCount > 1)
			this.prevArrowDirty = this.nextArrowDirty = true;
	}
	
	public void update()
	{
		// A single page has no arrows, so input is ignored.
		if (!this.active || this.pageCount <= 1)
			return;

		if (engine.button4History == 1)
		{
			// Adding `pageCount - 1` keeps the result non-negative: from page 0 of 3 this wraps to
			// page 2.
			this.pageIndex = (this.pageIndex + this.pageCount - 1) % this.pageCount;

			this.prevPressed = true;
			this.prevArrowDirty = true;
			this.needsRedraw = true;

			this.dirty = true;

			// A listener hears of the page change; a next-arrow press in the same tick is ignored.
			if (this.listener != null && this.listener.onScroll())
				return;
		}
		else if (engine.button4History == 2)
		{
			// Value 2 only restores the arrow's normal frame; the page stays the same.
			this.prevPressed = false;
			this.prevArrowDirty = true;
			this.dirty = true;
		}
		else if (engine.button5History == 1)
		{
			// From the last page this wraps to the first, e.g. index 2 of 3 becomes 0.
			this.pageIndex = (this.pageIndex + 1) % this.pageCount;

			this.nextPressed = true;
			this.nextArrowDirty = true;
			this.needsRedraw = true;

			this.dirty = true;

			if (this.listener != null && this.listener.onScroll())
				return;
		}
		else if (engine.button5History == 2)
		{
			this.nextPressed = false;
			this.nextArrowDirty = true;
			this.dirty = true;
		}
	}

	public void paint()
	{
		// Nothing is drawn unless `update` or `invalidate` marked the control dirty.
		if (!this.active || !this.dirty)
			return;

		if (this.needsRedraw)
		{
			canvas.setFont(this.pageStyle);

			if (this.showArrows)
				canvas.fillRectArea(this.menu);

			int x = this.menu.left;

			switch (this.alignment)
			{
			case 1:
				x = this.menu.right;
				break;

			case 5:
				// `+` binds tighter than `>>`, so this is the midpoint of left and right. The
				// constructor always sets `alignment` to 5, so this case is the one taken.
				x = this.menu.left + this.menu.right >> 1;
				break;

			default:
				break;
			}

			final int start = this.pageIndex * this.linesPerPage;
			final int end = start + this.linesPerPage > this.pageLines.length ?
				this.pageLines.length : start + this.linesPerPage;

			canvas.drawTextLines(this.pageLines, x, this.menu.top, this.alignment, start, end);

			if (this.pageCount > 1)
			{
				canvas.setFont(this.captionStyle);

				// For example "2/3" on the second of three pages.
				final Text caption = new Text("" + (this.pageIndex + 1) + "/" + this.pageCount);

				if (this.showArrows)
					canvas.fillClippedRect(this.arrowRects[0].right + 1, this.arrowRects[0].top, this.arrowRects[1].left - 1, this.arrowRects[0].bottom);

				canvas.drawTextAligned(caption, this.arrowRects[0].left + this.arrowRects[1].right >> 1, this.arrowRects[0].top + this.arrowRects[0].bottom >> 1, 4);
			}

			this.needsRedraw = false;
		}

		if (this.prevArrowDirty)
		{
			// The pressed frame is the next image after the normal one for each arrow.
			int frame = 0;
			if (this.prevPressed) frame++;
			canvas.drawImage(this.arrowIcons[frame], this.arrowRects[0].left, this.arrowRects[0].top);

			this.prevArrowDirty = false;
		}

		if (this.nextArrowDirty)
		{
			int frame = 2;
			if (this.nextPressed) frame++;
			canvas.drawImage(this.arrowIcons[frame], this.arrowRects[1].left, this.arrowRects[1].top);

			this.nextArrowDirty = false;
		}

		this.dirty = false;
	}
}
