/**
 * Configures a panel to draw with text effect 1 in the given effect color and size. applyState
 * pushes both onto the canvas after the inherited state, and getExtraWidth, getExtraHeight and
 * layout grow the bounds by effectSize on every side.
 */
final class Brush extends Panel
{
	public Brush(int effectColor, int effectSize)
	{
		this.effectColor = effectColor;
		this.effectSize = effectSize;
		this.textEffect = 1;
	}
	
	protected final void applyState()
	{
		super.applyState();
		canvas.setEffectColor(this.effectColor);
		canvas.setEffectSize(this.effectSize);
	}
	
	protected final int getExtraWidth()
	{
		return this.effectSize + this.effectSize;
	}
	
	protected final int getExtraHeight()
	{
		return this.effectSize + this.effectSize;
	}
	
	public final void layout(Rect rect)
	{
		rect.left -= this.effectSize;
		rect.top -= this.effectSize;
		rect.right += this.effectSize;
		rect.bottom += this.effectSize;
	}
	
	private int effectColor;
	private int effectSize;
}
