/**
 * Draws an image that bounces up from baseY after delayTicks update calls. Each time angle passes
 * 180, amplitude shrinks by a factor and angularSpeed is divided by factor + 0.1; the first bounce
 * uses decayBoost (0.2) and later bounces use decayNormal (0.3). For example, speed 7 becomes 7 /
 * 0.3, about 23.3.
 */
final class WobblingSprite extends GameContext
{
	private int imageId;
	private int delayTicks;
	private int posX;
	private float baseY;
	private float angle;
	private float angularSpeed;
	private float amplitude;
	private float decayNormal;
	private float decayBoost;

	public WobblingSprite(int imgId, int delay, int x, int y, float amp)
	{
		imageId = imgId;
		delayTicks = delay;
		posX = x;
		baseY = y;
		angle = 90;
		angularSpeed = 7;
		amplitude = amp;
		decayNormal = .3f;
		decayBoost = .2f;
	}

	public final boolean update()
	{
		if (delayTicks == 0)
		{
			angle += angularSpeed;

			if (angle >= 180)
			{
				angle = 0;

				float factor = decayNormal;

				if (decayBoost > 0)
				{
					factor = decayBoost;
					decayBoost = 0;
				}

				amplitude = Math.max(amplitude * factor, 0);
				angularSpeed /= factor + .1f;
			}

			return true;
		}

		--delayTicks;
		return false;
	}

	public final void draw()
	{
		double ofs = Math.abs(Math.sin(Math.toRadians(angle)) * amplitude);
		canvas.drawImageAnchored(imageId, posX, (int)(baseY - ofs + .5), 4);
	}
}
