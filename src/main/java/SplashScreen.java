final class SplashScreen extends Screen
{
	public final void enter()
	{
		canvas.loadImageSlot(88, 2130706448);
		drawItems();
		deadline= frameCounter + 100;
		built= true;
	}

	public final void update()
	{
		if (engine.button3Down)
		{
			engine.button3Down= false;
			restart(2);
			return;
		}
		if (frameCounter >= deadline)
		{
			restart(2);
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
		if (built)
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
