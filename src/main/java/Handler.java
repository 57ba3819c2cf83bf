/*
 * Update and input callbacks.
 */
public abstract interface Handler {
	// An item of the picker was released
	public abstract boolean onRelease(ItemPicker object, int index);

	// An item of the picker was pressed
	public abstract boolean onPress(ItemPicker object, int index);

	// The picker's arrows scrolled it; index is the item now shown first
	public abstract boolean onScrolledTo(int index);

	// A page turned, or the picker scrolled
	public abstract boolean onScroll();
}
