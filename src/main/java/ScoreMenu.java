/**
 * Title screen with four bouncing letters, until a tap or 200 ticks move on to the main menu.
 */
final class ScoreMenu extends Screen
{
	private WobblingSprite letters[];

	public final void enter()
	{
		canvas.loadImageSlot(89, 2130706464);
		canvas.loadImageSlot(90, 2130706480);
		canvas.loadImageSlot(91, 2130706496);
		canvas.loadImageSlot(92, 2130706512);
		canvas.loadImageSlot(93, 2130706528);
		
		canvas.setBackgroundImage(89);
		
		letters = new WobblingSprite[] {
			new WobblingSprite(90,  0, canvas.centerX, canvas.scaleY(340), canvas.scaleY(700)),
			new WobblingSprite(91, 20,     canvas.scaleX(100), canvas.scaleY(720), canvas.scaleY(800)),
			new WobblingSprite(92, 23,     canvas.scaleX(260), canvas.scaleY(660), canvas.scaleY(750)),
			new WobblingSprite(93, 26,     canvas.scaleX(400), canvas.scaleY(580), canvas.scaleY(700)),
		};
		
		registerScreenTouch();
		
		// Auto-advance after 200 ticks when the player does nothing.
		deadline = frameCounter + 200;
	}

	public final void update()
	{
		fullRedraw = true;
		
		refreshIfIdle();
		
		// The letters move, and the timeout is checked, only while no tile transition runs, so it
		// can fire late.

		if (!animation.running)
		{
			for (int i = 0; i < letters.length; i++)
			{
				if (letters[i].update())
				{
					letters[i].draw();
				}
			}

			if ((engine.button3Down) || (frameCounter >= deadline))
			{
				// Cleared so the same press is not seen by the next screen.
				engine.button3Down = false;
				
				transitionTo(3);
			}
		}
	}

	public final void draw()
	{
	}

	public final void onPause()
	{	
	}

	public final void exit()
	{	
	}

	public final void onDestroy()
	{
	}

	public final void onResume()
	{
	}
}
