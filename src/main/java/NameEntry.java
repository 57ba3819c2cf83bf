/**
 * Lets the player type a name of up to three letters with a scrolling key picker. The picker holds
 * END and DEL at both ends and A to Z between them. `onScrolledTo` tracks the highlighted key, and
 * `draw` shows the typed letters above the picker with a blinking preview of the next letter. Any
 * END press calls `transitionTo(6)`, and `exit` then passes the name, `grid.score` and `grid.level
 * + 1` to `HighScoreScreen.insertScore`.
 */
final class NameEntry extends Screen implements Handler
{
	/**
	 * Kept as its own field so `enter` can measure its width; the same object is the W entry in
	 * `keys`.
	 */
	private static Text wKey = new Text("W");
	
	/**
	 * Index layout relied on by `onPress` and `draw`: 0 END, 1 DEL, 2 to 27 the letters A to Z, 28
	 * DEL, 29 END.
	 */
	private static final Text[] keys = new Text[] {
		new Text("END"), new Text("DEL"), new Text("A"), new Text("B"), new Text("C"),
		new Text("D"), new Text("E"), new Text("F"), new Text("G"), new Text("H"),
		new Text("I"), new Text("J"), new Text("K"), new Text("L"), new Text("M"),
		new Text("N"), new Text("O"), new Text("P"), new Text("Q"), new Text("R"),
		new Text("S"), new Text("T"), new Text("U"), new Text("V"), wKey,
		new Text("X"), new Text("Y"), new Text("Z"), new Text("DEL"), new Text("END")
	};
	
	private Text typed;
	
	private int selectedKey;
	private int keyWidth;
	private int startX;
	
	private Rect textBox = new Rect();
	
	public final void enter()
	{
		typed = new Text("");
		
		// Index 2 is A, the first letter.
		selectedKey = 2;
		
		canvas.loadImageSlot(89, 2130706464);
		
		drawMenuBackground();
		
		engine.clearTouchRegions();
		
		final ItemPicker picker = buildPickerAt(9, canvas.scaleY(470), canvas.scaleY(530), this);
		
		for (int i = 0; i < keys.length; i++)
		{
			picker.addItem(new MenuItem(keys[i], selectorIds));
		}
		
		// The picker opens on the same key that `selectedKey` names.
		picker.layout(selectedKey);
		
		if (canvas.setRenderTarget(313))
			drawFrameBetween(canvas.scaleY(100), canvas.scaleY(600));
		
		canvas.setColor(-1);
		canvas.setFont(fonts[3]);
		canvas.drawTextAligned(engine.getText(47), canvas.centerX, canvas.scaleY(150), 5);
		
		engine.allocateExtras();
		
		addControl(picker);
		
		picker.paint();
		
		// The widest letter sets the spacing of the typed name
		keyWidth = canvas.currentFont.measureWidth(wKey) + canvas.scaleX(10);
		
		// Each typed letter gets one `keyWidth` slot starting at `startX`. The box spans four
		// slots from one slot left of `startX`. For example, with W 30 wide and a scaled 10 gap,
		// `keyWidth` is 40, `startX` is `centerX` minus 40, and the box runs from `centerX` minus
		// 80 to `centerX` plus 80.
		startX = canvas.centerX - keyWidth;
		textBox.left = startX - keyWidth;
		textBox.right = textBox.left + (keyWidth << 2);
		// The top sits a scaled 190 plus the current font height down, below the prompt drawn at
		// 150.
		textBox.top = canvas.scaleY(190) + canvas.currentFont.fontHeight;
		textBox.bottom = canvas.scaleY(470);
	}
	
	public final void update()
	{
		refreshIfIdle();
		
		// Keys are ignored while a tile animation runs.
		if (!animation.running)
			updateControls();
	}	
	
	public final void exit()
	{
		// Runs on leaving the screen: the typed name goes into the table with the score and level.
		HighScoreScreen.insertScore(typed, grid.score, grid.level + 1);
	}
	
	public final boolean onScroll()
	{
		return false;
	}

	public final void draw()
	{
		// On partial redraws only the name box is cleared before the letters are drawn again.
		if (!fullRedraw)
			canvas.fillRectArea(textBox);
		
		canvas.setFont(fonts[2]);
		canvas.setColor(-12288);
		
		int x = startX;
		
		for (int i = 0; i < typed.value.length(); i++)
		{
			canvas.drawTextAligned(typed.substring(i, i + 1), x, textBox.top, 5);
			
			x += keyWidth;
		}
		
		// Blinking preview of the selected letter
		if (selectedKey > 1 && selectedKey < keys.length - 2 && typed.value.length() < 3 && (engine.frameCount & 8) != 0)
		{
			// The preview shows only for a letter key (index 2 to 27) and while fewer than three
			// letters are typed. Testing bit 3 of `frameCount` makes it visible for 8 frames and
			// hidden for the next 8.
			canvas.drawTextAligned(keys[selectedKey], x, textBox.top, 5);
		}
		
		paintControls();
	}

	public final boolean onPress(ItemPicker menu, int index)
	{
		// Either END key leaves; the name is stored by `exit`, not here.
		if (index == 0 || index == keys.length - 1)
		{
			transitionTo(6);
		}
		else if (index == 1 || index == keys.length - 2)
		{
			// DEL on an empty name does nothing.
			if (typed.value.length() > 0)
			{
				typed = typed.substring(0, typed.value.length() - 1);
			}
		}
		else
		{
			// Letter presses past the third are ignored.
			if (typed.value.length() < 3)
				typed = typed.cat(keys[index]);
		}
		
		return false;
	}

	public final boolean onRelease(ItemPicker menu, int index)
	{
		return false;
	}

	public final boolean onScrolledTo(int index)
	{
		// Recorded only for the preview in `draw`.
		selectedKey = index;
		
		return false;
	}
	
	public final void onPause()
	{	
	}

	public final void onDestroy()
	{
	}

	public final void onResume()
	{
	}
}
