final class SplashScreen extends Screen
{
	public final void enter()
	{
		canvas.placeLayer(88, 2130706448);
		initScreen();
		deadline= frame + 100;
		fullRedraw= true;
	}

	public final void update()
	{
		if (engine.introDone)
		{
			engine.introDone= false;
			restart(2);
			return;
		}
		if (frame >= deadline)
		{
			restart(2);
		}
	}

	public final void exit()
	{
		canvas.hideLayer(88);
		sound.playLoop(0, -1);
	}

	public final void resume()
	{
	}

	public final void render()
	{
	}

	public final void paint()
	{
		if (fullRedraw)
		{
			canvas.setAlpha(-1);
			canvas.setBlend(0);
			canvas.beginFrame();
			canvas.fillRect(0, 0, canvas.width, canvas.height);
			canvas.drawLayer(88, canvas.logoX, canvas.logoY, 4);
		}
	}

	public final void onResume()
	{
	}
}
