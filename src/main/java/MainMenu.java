/**
 * Shows a language picker when the current locale is missing or is not English, Spanish or French.
 * Otherwise it goes straight to a two-item menu. `enter` picks which one, and `state` records it.
 * `onPress` branches on `state`: a language press sets the locale, loads every text and rebuilds
 * as the two-item menu, and a press there sets `sound.running` and calls `showScreen(1)`. Both
 * menus go through `buildPicker`, then `finishMenu` to frame, add and paint them.
 */
final class MainMenu extends Screen implements Handler
{
	/**
	 * 0 while the language picker is showing and 1 once the two-item menu is up; `onPress` uses it
	 * to tell which menu an index belongs to.
	 */
	private int state = 0;
	
	public final void enter()
	{
		canvas.releaseImage(89);
		
		canvas.loadAtlas( 97, 2, 2130706560);
		canvas.loadAtlas( 99, 2, 2130706576);
		canvas.loadAtlas(101, 2, 2130706592);
		canvas.loadAtlas(103, 2, 2130706608);
		canvas.loadAtlas(105, 2, 2130706624);
		canvas.loadAtlas(107, 2, 2130706640);
		canvas.loadAtlas(109, 2, 2130706656);

		canvas.loadImageSlot(89, 2130706464);
		// Image 313 is sized to the scaled canvas; `finishMenu` draws the frame into it only when
		// `setRenderTarget(313)` succeeds.
		canvas.createImage(313, canvas.scaledWidth, canvas.scaledHeight);
		
		// Build locale selection screen
		final Text locale = GameView.getCurrentLocale();
		
		if (locale == null || (!locale.equalsText(GameView.ENGLISH) && !locale.equalsText(GameView.SPANISH) && !locale.equalsText(GameView.FRENCH)))
		{
			engine.setLocale(GameView.ENGLISH);
			// Only texts 0 to 2 are needed for the three language items; the full set is loaded
			// once a language is chosen.
			engine.loadTextIndices(new int[] { 0, 1, 2 });
			
			engine.clearTouchRegions();
			
			final ItemPicker picker = buildPicker(10, canvas.scaleY(500), this);
			
			picker.addItem(new MenuItem(engine.getText(0), selectorIds));
			picker.addItem(new MenuItem(engine.getText(1), selectorIds));
			picker.addItem(new MenuItem(engine.getText(2), selectorIds));

			picker.layout(0);
			
			finishMenu(picker);
			
			engine.allocateExtras();
		}
		else
		{
			engine.loadAllTexts();
			
			buildMenu();
			
			// Skipping the picker means the first press is already handled as a menu press in case
			// 1.
			state = 1;
		}
	}
	
	public final void update()
	{
		refreshIfIdle();
		
		updateControls();
	}	
	
	public final boolean onScroll()
	{
		return false;
	}

	public final void draw()
	{
		paintControls();
	}
	
	/**
	 * Shared by both menus: frames the picker when image 313 exists, then adds and paints it
	 * immediately.
	 */
	private static void finishMenu(ItemPicker picker)
	{
		drawMenuBackground();
		
		// The frame is the picker's total height plus a scaled margin of 100.
		if (canvas.setRenderTarget(313))
			drawCenteredFrame(picker.totalHeight + canvas.scaleY(100));
		
		addControl(picker);
		
		picker.paint();
		
		fullRedraw = true;
		
		refreshIfIdle();
	}
	
	private void buildMenu()
	{
		engine.clearTouchRegions();
		
		final ItemPicker picker = buildPicker(0, canvas.scaleY(300), this);
		
		picker.addItem(new MenuItem(engine.getText(17), selectorIds));
		picker.addItem(new MenuItem(engine.getText(16), selectorIds));
		picker.layout(0);
		
		finishMenu(picker);
		
		engine.allocateExtras();
	}

	@Override
	public boolean onScrolledTo(int index)
	{
		return false;
	}

	@Override
	public boolean onPress(ItemPicker menu, int index)
	{
		switch (state)
		{
			case 0:
				// Stops the language picker from taking more presses before `buildMenu` replaces
				// it.
				menu.active = false;
				
				// index is the item position, so the array order must match the order the
				// language items were added.
				engine.setLocale(new Text[] { GameView.ENGLISH, GameView.SPANISH, GameView.FRENCH }[index]);
				
				engine.loadAllTexts();
				
				// `buildMenu` clears the touch regions first, so the language items stop
				// responding.
				buildMenu();
				
				state = 1;
				
				break;
				
			case 1:
				// Sound is on only for index 1, the second item added (text 16); index 0 (text 17)
				// turns it off.
				sound.running = index == 1;
				
				showScreen(1);
				
				break;
		}
		
		// Every press reports true, whatever the state.
		return true;
	}

	@Override
	public boolean onRelease(ItemPicker menu, int index)
	{
		return false;
	}

	@Override
	public void onPause()
	{	
	}

	@Override
	public void exit()
	{	
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onResume()
	{
	}
}
