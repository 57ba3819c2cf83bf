/**
 * Options menu screen: enter draws the menu background, builds a centred picker holding a
 * two-label sound toggle, a ten-step volume selector and a single button, sizes the frame to the
 * picker and registers it as a control. onPress maps the picker's global item indices to sound
 * changes or a move to screen 3.
 */
final class MainMenuScreen extends Screen implements Handler {
    public final void enter() {
        drawMenuBackground();
        engine.clearTouchRegions();
        ItemPicker picker = buildPicker(3, canvas.scaleY(400), this);
        int optionId = 0;
        // The toggle starts on label 0 when sound is running and on label 1 otherwise.
        if (!sound.running) {
            optionId++;
        }
        picker.addItem(new MenuItem(new Text[] { engine.getText(16), engine.getText(17) }, optionIds, true, optionId));
        picker.addItem(new MenuItem(new Text[] {
			engine.getText(18), engine.getText(19), engine.getText(20), engine.getText(21), engine.getText(22),
            engine.getText(23), engine.getText(24), engine.getText(25), engine.getText(26), engine.getText(27) }, optionIds,
            false, Math.max(sound.volume / 10 - 1, 0)));
        picker.addItem(new MenuItem(engine.getText(32), selectorIds));
        picker.layout(0);
        drawCenteredFrame(picker.totalHeight + canvas.scaleY(100));
        engine.allocateExtras();
        addControl(picker);
        picker.paint();
    }

    public final void update() {
        refreshIfIdle();
        if (!animation.running) {
            updateControls();
        }
    }

    public final void exit() {}

    public final void onResume() {}

	public final void onDestroy() {}

	public final void onPause() {}

    public final void draw()
    {
        paintControls();
    }

    public final boolean onPress(ItemPicker picker, int index) {
        switch (index) {
            case 0:
            case 1:
                sound.toggle();
                break;
            case 12:
                transitionTo(3);                
                return false;
            default:
                // Indices 2 to 11 belong to the volume item, so index 6 gives level 5 and volume
                // 50, the same step enter selects as cursor 4 for a volume of 50.
                int level = index - 1;
                if ((level > 0) && (level <= 10)) {
                    sound.setVolume(level * 10);
                }
            break;
        }
        return false;
    }

    public final boolean onRelease(ItemPicker picker, int index) {
        return false;
    }

    public final boolean onScroll() {
        return false;
    }

    public final boolean onScrolledTo(int index) {
        return false;
    }	
}
