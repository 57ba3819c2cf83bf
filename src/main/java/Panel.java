// Base class for screen panels. Pushes its slot and scroll values to the canvas
// and provides overridable size and layout hooks.
class Panel extends GameContext {
    /**
     * A value of -1 is passed to showSlot until a subclass sets a slot.
     */
    private int slotIndex = -1;
    int scrollOffset = 0;

    public Panel() {
    }

    protected void applyState() {
        canvas.setColor(slotIndex);
        canvas.setTextEffect(scrollOffset);
    }

    /**
     * Subclasses return padding added to measured text width and font height.
     */
    protected int getExtraWidth() {
        return 0;
    }

    protected int getExtraHeight() {
        return 0;
    }

    public void layout(Rect bounds) {
    }
}
