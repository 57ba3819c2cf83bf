/*
 * Update and input callbacks.
 */
public abstract interface Handler {
	// Callback for (mouse) D-pad
	public abstract boolean onRelease(ItemPicker object, int buttonHandle);

	// Callback for D-pad
	public abstract boolean onPress(ItemPicker object, int buttonHandle);

	// Callback for keypad keyPresses
	public abstract boolean onKey(int buttonHandle);

	public abstract boolean onUpdate();
}
