/**
 * Shows a six-item main menu and moves to screen 6 after 200 idle frames. Every press, release or
 * scroll pushes that deadline back by 200 frames, and armed stays true until the dialog opens or
 * the screen exits. Item 0 sets stage 1, items 1 to 3 go to screens 4, 6 and 5, item 4 opens
 * dialog 5, whose press goes to screen 3, and releasing item 5 exits the game.
 */
final class OptionsScreen extends Screen implements Handler
{
	private int selectedOption;
	private boolean armed;

	public final void enter()
	{
		canvas.loadImageSlot(89, 2130706464);
		drawMenuBackground();
		engine.clearTouchRegions();
		ItemPicker picker = buildPicker(1, canvas.scaleY(630), this);
		picker.addItem(new MenuItem(engine.getText(11), selectorIds));

		picker.addItem(new MenuItem(engine.getText(12), selectorIds));
		picker.addItem(new MenuItem(engine.getText(13), selectorIds));
		picker.addItem(new MenuItem(engine.getText(14), selectorIds));
		picker.addItem(new MenuItem(engine.getText(15), selectorIds));
		picker.addItem(new MenuItem(engine.getText(28), selectorIds));
		// selectedOption, set in onPress, is the item selected when the menu opens.
		picker.layout(selectedOption);
		if (canvas.setRenderTarget(313))
		{
			drawCenteredFrame(picker.totalHeight + canvas.scaleY(100));
		}
		engine.allocateExtras();
		addControl(picker);
		picker.paint();
		deadline= frameCounter + 200;
		armed= true;
	}

	public final void update()
	{
		refreshIfIdle();
		if (!animation.running)
		{
			updateControls();
			if (armed && frameCounter >= deadline)
			{
				transitionTo(6);
			}
		}
	}

	public final void exit()
	{
		armed= false;
	}

	public final void onPause()
	{
	}

	public final void onDestroy()
	{
	}

	public final void draw()
	{
		paintControls();
	}

	public final boolean onPress(ItemPicker picker, int option)
	{
		switch (picker.menuId)
		{
			case 1:
				selectedOption= option;
				switch (option)
				{
					case 0:
						controller.setStage(1);
						break;

					case 1:
						transitionTo(4);
						break;

					case 2:
						transitionTo(6);
						break;

					case 3:
						transitionTo(5);
						break;

					case 4:
						picker.active= false;
						drawMenuBackground();
						buildDialogAt(5, engine.getText(48), engine.getText(33), canvas
							.scaleY(50), canvas.scaleY(750), this);
						// Disarmed so the idle timeout cannot leave while the dialog is open.
						armed= false;
						return true;
				}
				deadline= frameCounter + 200;
				break;

			case 5:
				transitionTo(3);
				break;
		}
		return false;
	}

	public final boolean onRelease(ItemPicker picker, int option)
	{
		switch (picker.menuId)
		{
			case 1:
				switch (option)
				{
					case 5:
						engine.exitGame();
						deadline= frameCounter + 200;
						return false;
				}
				deadline= frameCounter + 200;
				return false;
		}
		deadline= frameCounter + 200;
		return false;
	}

	public final boolean onScrolledTo(int index)
	{
		deadline= frameCounter + 200;
		return false;
	}

	public final boolean onScroll()
	{
		deadline= frameCounter + 200;
		return false;
	}

	public final void onResume()
	{
	}
}
