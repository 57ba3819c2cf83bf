/**
 * Shows the intro screen: enter loads image slot 124 as the background, registers a screen touch,
 * sets a deadline 250 frameCounter units ahead and starts a looping sound. update moves to screen
 * 7 when the deadline passes or button 3 is down, but only while no transition animation runs.
 * exit releases the image. draw fills the static clip rectangle, then chooses its text by
 * controller.stage. Stage 1 shows two centred lines and a wavy, colour-cycling line from waveTop.
 * Later stages show four lines from linesTop.
 */
final class IntroScreen extends Screen
{
	static int clipLeft;
	static int clipTop;
	static int clipRight;
	static int clipBottom;
	static int waveTop;
	static int linesTop;

	public final void enter()
	{
		canvas.loadImageSlot(124, 0x7F0001C0);
		canvas.setBackgroundImage(124);

		registerScreenTouch();

		// The intro stays up for 250 units of frameCounter, unless button 3 skips it first.
		deadline = frameCounter + 250;

		sound.clear();
		sound.playLoop(2, 1);
	}

	public final void update()
	{
		refreshIfIdle();

		// Skipping waits while the tile transition runs, so it is never cut short.
		if (!animation.running)
			if (frameCounter >= deadline || engine.button3Down)
				transitionTo(7);
	}

	public final void exit()
	{
		canvas.releaseImage(124);
	}


	public final void draw()
	{
		canvas.fillClippedRect(clipLeft, clipTop, clipRight, clipBottom);

		if (controller.stage == 1)
		{
			canvas.setFont(fonts[1]);

			final int lineSpacing = fonts[1].fontHeight + canvas.scaleY(8);
			int y = waveTop;

			canvas.drawTextAligned(engine.getText(4), canvas.centerX, y, 5);
			y += lineSpacing;
			canvas.drawTextAligned(engine.getText(5), canvas.centerX, y, 5);
			y += lineSpacing;

			canvas.setFont(fonts[2]);

			double yOfs = y + canvas.scaleY(40);
			Text txt = engine.getText(6);
			int len = txt.value.length();
			int totalWidth = 0;

			// Measures one character at a time, the same way the drawing loop advances x, so the
			// summed width matches the drawn width.
			for (int i = 0; i < len; ++i)
				totalWidth += canvas.measureText(txt.substring(i, i + 1));

			// Subtraction binds tighter than the shift, so this is (canvasWidth - totalWidth) / 2;
			// for example, 480 and 300 give 90.
			int x = canvas.canvasWidth - totalWidth >> 1;

			// Tying the start phase to frameCounter makes the colours and the wave move each
			// frame. The 0.156 step per character keeps neighbouring characters out of step.
			double phase = (double)frameCounter / 5;

			for (int i = 0; i < len; ++i)
			{
				// Each channel stays within 0..254.
				final double r = 127 + 127 * Math.sin(phase);
				final double g = 127 + 127 * Math.cos(phase * .75);
				final double b = 127 + 127 * Math.sin(phase + .5);
				phase += .156;

				canvas.setRgb((int)r, (int)g, (int)b);

				Text chr = txt.substring(i, i + 1);
				canvas.drawText(chr, x, (int)(yOfs + canvas.scaleY(20) * Math.sin(phase * 1.5)));

				x += canvas.measureText(chr);
			}
		}
		else if (controller.stage > 1)
		{
			canvas.setFont(fonts[2]);

			final int lineSpacing = fonts[2].fontHeight + canvas.scaleY(16);
			int y = linesTop;

			canvas.drawTextAligned(engine.getText(7), canvas.centerX, y, 5);
			y += lineSpacing;

			canvas.setFont(fonts[1]);

			final int lineHeight = fonts[1].fontHeight;

			canvas.drawTextAligned(engine.getText(8), canvas.centerX, y, 5);
			y += lineHeight;

			canvas.drawTextAligned(engine.getText(9), canvas.centerX, y, 5);
			y += lineHeight;

			canvas.drawTextAligned(engine.getText(10), canvas.centerX, y, 5);

		}
	}

	public final void onDestroy()
	{
	}

	public final void onResume()
	{ }

	public final void onPause()
	{ }
}
