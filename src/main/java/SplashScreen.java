/**
 * Shows image 88 centred over a full-screen fill and moves to screen 2 after 100 frames or on
 * button 3; exit frees the image and starts sound loop 0.
 */
final class SplashScreen extends Screen
{
	public final void enter()
	{
		canvas.loadImageSlot(88, 2130706448);
		registerScreenTouch();
		deadline= frameCounter + 100;
		fullRedraw= true;
	}

	public final void update()
	{
		if (engine.button3Down)
		{
			// Cleared so this press is consumed here.
			engine.button3Down= false;
			transitionTo(2);
			return;
		}
		if (frameCounter >= deadline)
		{
			transitionTo(2);
		}
	}

	public final void exit()
	{
		canvas.releaseImage(88);
		sound.playLoop(0, -1);
	}

	public final void onPause()
	{
	}

	public final void onDestroy()
	{
	}

	public final void draw()
	{
		if (fullRedraw)
		{
			canvas.setColor(-1);
			canvas.setTextEffect(0);
			canvas.resetClip();
			canvas.fillRect(0, 0, canvas.scaledWidth, canvas.scaledHeight);
			canvas.drawImageAnchored(88, canvas.centerX, canvas.centerY, 4);
		}
	}

	public final void onResume()
	{
	}
}
