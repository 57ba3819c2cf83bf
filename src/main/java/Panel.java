// A font's text style. Pushes its color and text effect to the canvas
// and provides overridable size and layout hooks.
class Panel extends GameContext {
    /**
     * The color (-1, white) and the text effect (0, none) that the canvas gets.
     */
    private int color = -1;
    int textEffect = 0;

    public Panel() {
    }

    protected void applyState() {
        canvas.setColor(color);
        canvas.setTextEffect(textEffect);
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
