/*
 * Maps a fixed 480x800 design space onto the device screen and routes all drawing through one
 * active Graphics. computeLayout picks a scaled drawing area from the screen resolution and
 * centres it with letterbox offsets, so it must run before drawing works. Drawing then goes either
 * to the screen or to an offscreen image chosen with setRenderTarget. Images are kept by index,
 * either as standalone images or as frames cut out of a shared atlas by clipping. The saved clip,
 * the colorStale and fontStale flags, and the static flushNeeded flag read by flushGraphics tie
 * the drawing calls together.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Canvas extends GameContext
{
	/**
	 * Marks every slot as not belonging to an atlas, which the width, height and draw methods rely
	 * on to use images[] instead.
	 */
	public Canvas()
	{
		for (int i = 0; i < imageAtlasIndex.length; i++)
		{
			imageAtlasIndex[i] = -1;
		}
	}
	
	protected final void computeLayout()
	{
		designWidth = 480;
		designHeight = 800;
		presetScaling = true;
		// (480 + 800) >> 1 = 640, the design-side divisor for scaleUnit.
		designAverage = designWidth + designHeight >> 1;
		// Waits in 20 ms steps until the display is shown so the sizes read next are real; it
		// blocks for as long as the display stays hidden.
		while (!engine.isShown())
		{
			try {Thread.sleep(20);} catch (Exception ex) {}
		}
		// onSizeChanged stores the shorter side as screenWidth even in landscape, so the table
		// below is matched in portrait order.
		onSizeChanged(engine.getWidth(), engine.getHeight());
		// Unknown resolutions keep scale mode 0
		int mode = 0;
		// Picks a scale ratio and mode from the exact resolution, e.g. 240x320 gives 3/4 and mode
		// 2; the ratio is used only by the non-preset branch below.
		switch (screenWidth)
		{
			case 480:
				switch (screenHeight)
				{
					case 854:
					case 800:
					case 640:
					{
						scaleNumerator = 3;
						scaleDenominator = 5;
						mode = 4;
						break;
					}
					case 360:
					case 320:
					{
						scaleNumerator = 3;
						scaleDenominator = 2;
						mode = 6;
						break;
					}
				}
				break;
			case 320:
				switch (screenHeight)
				{
					case 480:
					{
						scaleNumerator = 2;
						scaleDenominator = 3;
						mode = 3;
						break;
					}
					case 240:
					{
						scaleNumerator = 4;
						scaleDenominator = 3;
						mode = 5;
						break;
					}
				}
				break;
			case 240:
				switch (screenHeight)
				{
					case 432:
					case 400:
					{
						scaleNumerator = 3;
						scaleDenominator = 5;
						mode = 4;
						break;
					}
					case 380:
					{
						scaleNumerator = 2;
						scaleDenominator = 3;
						mode = 3;
						break;
					}
					case 348:
					case 320:
					{
						scaleNumerator = 3;
						scaleDenominator = 4;
						mode = 2;
						break;
					}
					case 300:
					case 298:
					{
						scaleNumerator = 4;
						scaleDenominator = 5;
						mode = 1;
						break;
					}
				}
				break;
			case 360:
				switch (screenHeight)
				{
					case 640:
					{
						scaleNumerator = 3;
						scaleDenominator = 5;
						mode = 4;
						break;
					}
					case 480:
					{
						scaleNumerator = 2;
						scaleDenominator = 3;
						mode = 3;
						break;
					}
				}
				break;
			case 768:
				switch (screenHeight)
				{
					case 1024:
					{
						scaleNumerator = 3;
						scaleDenominator = 4;
						mode = 2;
						break;
					}
				}
				break;
		}
		scaleMode = mode;
		int width = screenWidth;
		int height = screenHeight;
		this.scaledWidth = width;
		this.scaledHeight = height;
		// The preset branch gives each mode a fixed scaled size by resolution; e.g. 480x640 in
		// mode 4 gets 360x600.
		if (this.presetScaling)
		{
			switch (this.scaleMode)
			{
				case 1:
				{
					this.scaledWidth = 240;
					this.scaledHeight = 300;
					break;
				}
				case 2:
				{
					switch (width)
					{
						case 240:
						{
							this.scaledWidth = 240;
							this.scaledHeight = 320;
							break;
						}
						case 768:
						{
							this.scaledWidth = 768;
							this.scaledHeight = 1024;
							break;
						}
					}
					break;
				}
				case 3:
				{
					switch (width)
					{
						case 320:
						case 360:
						{
							this.scaledWidth = 320;
							this.scaledHeight = 480;
							break;
						}
						case 240:
						{
							this.scaledWidth = 240;
							this.scaledHeight = 360;
							break;
						}
					}
					break;
				}
				case 4:
				{
					switch (width)
					{
						case 480:
						{
							if (height == 640)
							{
								this.scaledWidth = 360;
								this.scaledHeight = 600;
							}
							else
							{
								this.scaledWidth = 480;
								this.scaledHeight = 800;
							}
							break;
						}
						case 360:
						{
							this.scaledWidth = 360;
							this.scaledHeight = 600;
							break;
						}
						case 240:
						{
							this.scaledWidth = 240;
							this.scaledHeight = 400;
							break;
						}
					}
					break;
				}
				case 5:
				{
					this.scaledWidth = 320;
					this.scaledHeight = 240;
					break;
				}
				case 6:
				{
					this.scaledWidth = 480;
					this.scaledHeight = 320;
					break;
				}
			}
		}
		else
		{
			if (width == 360 && height == 480)
			{
				this.scaledWidth = 320;
			}
			else
			{
				this.scaledWidth = width;
			}
			// Height follows from the width and the ratio, e.g. width 320 with 2/3 gives 320 * 3 /
			// 2 = 480.
			this.scaledHeight = this.scaledWidth * this.scaleDenominator / this.scaleNumerator;
		}
		this.centerX = this.scaledWidth >> 1;
		this.centerY = this.scaledHeight >> 1;
		this.scaledAverage = this.scaledWidth + this.scaledHeight >> 1;
		// The area is centred and any odd remainder goes to the bottom or right; e.g. a gap of 5
		// gives top 2 and bottom 3. For 480x640 scaled to 360x600 the offsets are 20 top and
		// bottom, 60 left and right.
		this.offsetTop = this.screenHeight - this.scaledHeight >> 1;
		this.offsetBottom = this.screenHeight - this.scaledHeight - this.offsetTop;
		this.offsetLeft = screenWidth - this.scaledWidth >> 1;
		this.offsetRight = screenWidth - this.scaledWidth - this.offsetLeft;
		// Any non-zero bar turns on clipToScaledArea for screen drawing.
		this.letterboxed = this.offsetTop != 0 | this.offsetBottom != 0 | this.offsetLeft != 0 | this.offsetRight != 0;
		// Set before resetDrawing so getScreenGraphics will fetch a Graphics.
		this.canvasReady = true;
		this.resetDrawing();
	}
	
	/**
	 * Fetches a fresh screen Graphics and moves its origin to the top-left of the scaled area;
	 * translate is relative, so the current translation is subtracted first. Before layout it
	 * returns the cached value, which may be null.
	 */
	protected final Graphics getScreenGraphics()
	{
		if (this.canvasReady)
		{
			this.screenGraphics = engine.getGraphics();
			if (this.screenGraphics != null)
			{
				this.screenGraphics.translate(this.offsetLeft - this.screenGraphics.getTranslateX(), this.offsetTop - this.screenGraphics.getTranslateY());
			}
		}
		return this.screenGraphics;
	}
	
	/**
	 * Paints a full-screen message in raw screen coordinates, outside the scaled area. Lines wrap
	 * at three quarters of the width (480 gives 360) and the block is centred vertically.
	 * Afterwards the origin and saved clip are restored, and font and color are marked stale
	 * because they were changed behind the cached state.
	 */
	protected final void drawMessage(Text message)
	{
		Graphics graphics;
		if ((graphics = this.activeGraphics) != null)
		{
			int width = engine.getWidth(),
			    height = engine.getHeight();
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, width, height);
			graphics.setColor(3162208);
			graphics.fillRect(0, 0, width, height);
			Text[] lines = message.wrapText(width * 6 >> 3, this.defaultFont);
			graphics.setFont(this.defaultFont.currentFont);
			int lineHeight = this.defaultFont.fontHeight + 2;
			int centerLine = width >> 1;
			// Centres the block, e.g. height 800 with 3 lines of 20 starts at (800 - 60) >> 1 =
			// 370.
			int lineY = height - lines.length * lineHeight >> 1;
			for (int i = 0; i < lines.length; ++i, lineY += lineHeight)
			{
				String line = lines[i].value;
				// Four black copies shifted 2 px each way outline the white text.
				graphics.setColor(0);
				graphics.drawString(line, centerLine + 2, lineY, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(line, centerLine - 2, lineY, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(line, centerLine, lineY + 2, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(line, centerLine, lineY - 2, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(16777215);
				graphics.drawString(line, centerLine, lineY, Graphics.HCENTER | Graphics.TOP);
			}
			flushNeeded = true;
			this.activeGraphics.translate(this.offsetLeft - this.activeGraphics.getTranslateX(), this.offsetTop - this.activeGraphics.getTranslateY());
			this.activeGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			this.fontStale = true;
			this.colorStale = true;
		}
	}
	
	/**
	 * Takes the clip of the new Graphics as the saved clip that later temporary clips return to;
	 * null is ignored and keeps the previous target. Both stale flags force font and color to be
	 * set again on the new object.
	 */
	protected final void setGraphics(Graphics graphics)
	{
		if (graphics != null)
		{
			this.activeGraphics = graphics;
			this.clipX = this.activeGraphics.getClipX();
			this.clipY = this.activeGraphics.getClipY();
			this.clipWidth = this.activeGraphics.getClipWidth();
			this.clipHeight = this.activeGraphics.getClipHeight();
			this.fontStale = true;
			this.colorStale = true;
		}
	}
	
	/**
	 * Scales a design length by the ratio of the two size averages; with a 360x600 area the
	 * average is 480, so scaleUnit(100) = 100 * 480 / 640 = 75. Multiplying before dividing keeps
	 * precision, and the result is truncated.
	 */
	public final int scaleUnit(int n)
	{
		return n * this.scaledAverage / this.designAverage;
	}
	
	public final int scaleX(int n)
	{
		return n * this.scaledWidth / this.designWidth;
	}
	
	public final int scaleY(int n)
	{
		return n * this.scaledHeight / this.designHeight;
	}
	
	/**
	 * Standalone images draw directly. An atlas frame is drawn by clipping to the frame size at
	 * (x, y) and drawing the whole atlas shifted back by the frame offset, so only that frame
	 * shows; the saved clip is restored after. Any exception, such as a bad index or an unloaded
	 * atlas, ends the call without drawing.
	 */
	public final void drawImage(int imageIndex, int x, int y)
	{
		try
		{
			if (this.activeGraphics != null)
			{
				this.clipToScaledArea();
				if (images[imageIndex] != null)
				{
					this.activeGraphics.drawImage(images[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					int atlas = imageAtlasIndex[imageIndex];
					this.activeGraphics.clipRect(x, y, this.atlasWidths[atlas], atlasHeights[atlas]);
					this.activeGraphics.drawImage(this.atlases[atlas], x - this.atlasOffsetX[imageIndex], y - this.atlasOffsetY[imageIndex], Graphics.TOP | Graphics.LEFT);
					this.activeGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
				}
				// Only screen drawing asks for a flush; offscreen drawing does not.
				flushNeeded |= this.targetIsScreen;
			}
		}
		catch (Exception ex)
		{
			return;
		}
	}
	
	/**
	 * Because the origin sits at the area's corner, (0, 0, scaledWidth, scaledHeight) is the
	 * scaled area, and clipRect narrows the clip so nothing lands in the bars.
	 */
	private void clipToScaledArea()
	{
		if (this.letterboxed && this.targetIsScreen && this.activeGraphics != null)
		{
			this.activeGraphics.clipRect(0, 0, this.scaledWidth, this.scaledHeight);
		}
	}
	
	/**
	 * anchor indexes ANCHORS: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 centre, 5
	 * top-centre, 6 left-centre; any other index throws and draws nothing.
	 */
	public final void drawImageAnchored(int imageIndex, int x, int y, int anchor)
	{
		try
		{
			if (this.activeGraphics != null)
			{
				this.clipToScaledArea();
				if (images[imageIndex] != null)
				{
					this.activeGraphics.drawImage(images[imageIndex], x, y, ANCHORS[anchor]);
				}
				else
				{
					int atlas = imageAtlasIndex[imageIndex];
					int width = this.atlasWidths[atlas];
					int height = atlasHeights[atlas];
					// Atlas frames are drawn through a clip, so the anchor is applied by hand
					switch (anchor)
					{
						case 1:
						{
							x -= width;
							break;
						}
						// Falls through into case 2 so bottom-right moves both x and y.
						case 3:
						{
							x -= width;
						}
						case 2:
						{
							y -= height;
							break;
						}
						// Falls through into case 6; e.g. a 40x20 frame at (100, 100) centred
						// draws from (80, 90).
						case 4:
						{
							x -= width >> 1;
						}
						case 6:
						{
							y -= height >> 1;
							break;
						}
						case 5:
						{
							x -= width >> 1;
							break;
						}
					}
					this.activeGraphics.clipRect(x, y, width, height);
					this.activeGraphics.drawImage(this.atlases[atlas], x - this.atlasOffsetX[imageIndex], y - this.atlasOffsetY[imageIndex], Graphics.TOP | Graphics.LEFT);
					this.activeGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
				}
				flushNeeded |= this.targetIsScreen;
			}
		}
		catch (Exception ex)
		{
			return;
		}
	}
	
	/**
	 * Atlas-backed indices report the frame size rather than the atlas size; a standalone slot
	 * must be loaded or this throws.
	 */
	public final int getImageWidth(int n)
	{
		if (this.imageAtlasIndex[n] >= 0)
		{
			return this.atlasWidths[this.imageAtlasIndex[n]];
		}
		return this.images[n].getWidth();
	}
	
	public final int getImageHeight(int n)
	{
		if (this.imageAtlasIndex[n] >= 0)
		{
			return this.atlasHeights[this.imageAtlasIndex[n]];
		}
		return this.images[n].getHeight();
	}
	
	/**
	 * Points drawing back at the screen and resets the clip to the whole scaled area; with no
	 * screen Graphics yet, nothing changes.
	 */
	public final void resetDrawing()
	{
		if (this.screenGraphics == null)
		{
			this.getScreenGraphics();
		}
		if (this.screenGraphics != null)
		{
			this.targetIsScreen = true;
			this.setGraphics(this.screenGraphics);
			this.resetClip();
		}
	}
	
	/**
	 * Returns false for an empty slot, an atlas-backed slot (its images entry is null), or an
	 * image whose getGraphics throws, such as an immutable one. The clip is not reset: the saved
	 * clip is the new Graphics' own clip.
	 */
	public final boolean setRenderTarget(int offscreenIndex)
	{
		try
		{
			if (this.images[offscreenIndex] == null)
			{
				return false;
			}
			this.setGraphics(this.images[offscreenIndex].getGraphics());
			this.targetIsScreen = false;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	public final void setTextEffect(int effectStyle)
	{
		this.textEffect = effectStyle;
	}
	
	public final void setEffectSize(int offset)
	{
		this.effectSize = offset;
	}
	
	/**
	 * Called after an effect pass changed the color, to put currentColor back before the main
	 * draw.
	 */
	private void restoreColor()
	{
		if (this.colorStale)
		{
			this.setColor(this.currentColor);
		}
	}
	
	/**
	 * Keeps the full value for restoring but passes only the low 24 bits to Graphics. Without an
	 * active Graphics the call changes nothing.
	 */
	public final void setColor(int rgb)
	{
		if (this.activeGraphics != null)
		{
			this.activeGraphics.setColor(rgb & 16777215);
			this.currentColor = rgb;
			this.colorStale = false;
		}
	}
	
	public final void setEffectColor(int color)
	{
		this.effectColor = color;
	}
	
	/**
	 * Packs the channels with the top byte set, e.g. red 255 lands in bits 16 to 23.
	 */
	public final void setRgb(int red, int green, int blue)
	{
		this.setColor(-16777216 + (red << 16) + (green << 8) + blue);
	}
	
	/**
	 * Takes corners, not a size. Effect 1 first fills the rectangle grown by effectSize on each
	 * side in the effect color, e.g. (10, 10, 30, 20) with size 2 gives a 24x14 fill at (8, 8).
	 * Effect 2 first fills a black copy shifted by shadowOffset. The main fill then uses the
	 * restored current color.
	 */
	public final void fillRect(int left, int top, int right, int bottom)
	{
		if (this.activeGraphics != null)
		{
			this.clipToScaledArea();
			switch (this.textEffect)
			{
				case 1:
				{
					this.activeGraphics.setColor(this.effectColor);
					this.activeGraphics.fillRect(left - this.effectSize, top - this.effectSize, right - left + this.effectSize + this.effectSize, bottom - top + this.effectSize + this.effectSize);
					this.colorStale = true;
					break;
				}
				case 2:
				{
					this.activeGraphics.setColor(0);
					this.activeGraphics.fillRect(left + this.shadowOffset, top + this.shadowOffset, right - left, bottom - top);
					this.colorStale = true;
					break;
				}
			}
			this.restoreColor();
			this.activeGraphics.fillRect(left, top, right - left, bottom - top);
			flushNeeded |= this.targetIsScreen;
		}
	}
	
	public final void setBackgroundImage(int imageIndex)
	{
		// -1 makes fillClippedRect fill plainly instead of drawing an image.
		this.backgroundImageIndex = imageIndex;
	}
	
	public final void fillRectArea(Rect rect)
	{
		this.fillClippedRect(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	/**
	 * Clips to the rectangle, then either draws the background image at the area's origin so only the
	 * part inside shows, or fills plainly. The saved clip is restored afterwards.
	 */
	public final void fillClippedRect(int left, int top, int right, int bottom)
	{
		if (this.activeGraphics != null)
		{
			this.activeGraphics.clipRect(left, top, right - left, bottom - top);
			if (this.backgroundImageIndex >= 0)
			{
				this.drawImage(this.backgroundImageIndex, 0, 0);
			}
			else
			{
				// Goes through fillRect, so the active text effect also applies; any border it
				// draws outside the rectangle is clipped away.
				this.fillRect(left, top, right, bottom);
			}
			this.activeGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
			flushNeeded |= this.targetIsScreen;
		}
	}
	
	public final void fillScreen()
	{
		this.fillClippedRect(0, 0, this.scaledWidth, this.scaledHeight);
	}
	
	/**
	 * Paints the bars in raw screen coordinates, e.g. an offsetLeft of 60 gives a 60-pixel-wide
	 * strip down the full height. It then moves the origin back to the scaled area and marks the
	 * color stale.
	 */
	protected final void drawLetterbox()
	{
		if (this.offsetLeft > 0 || this.offsetRight > 0 || this.offsetTop > 0 || this.offsetBottom > 0)
		{
			Graphics graphics = engine.getGraphics();
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(-16777216);
			if (this.offsetLeft > 0)
			{
				graphics.fillRect(0, 0, this.offsetLeft, this.screenHeight);
			}
			if (this.offsetRight > 0)
			{
				graphics.fillRect(this.screenWidth - this.offsetRight, 0, this.offsetRight, this.screenHeight);
			}
			if (this.offsetTop > 0)
			{
				graphics.fillRect(0, 0, this.screenWidth, this.offsetTop);
			}
			if (this.offsetBottom > 0)
			{
				graphics.fillRect(0, this.screenHeight - this.offsetBottom, this.screenWidth, this.offsetBottom);
			}
			graphics.translate(this.offsetLeft - graphics.getTranslateX(), this.offsetTop - graphics.getTranslateY());
			this.colorStale = true;
			flushNeeded = true;
		}
	}
	
	/**
	 * Flushes only when screen drawing happened and the display is shown; the flag is cleared
	 * after, so repeated calls do nothing until the next draw.
	 */
	public static void flushGraphics()
	{
		if (flushNeeded && engine.isShown())
		{
			engine.flushGraphics();
			flushNeeded = false;
		}
	}
	
	/**
	 * Re-applies the font when it changed or was marked stale, and lets the font's owner re-apply
	 * its own state, such as effect settings. Without an active Graphics the call changes nothing,
	 * not even the current font.
	 */
	public final void setFont(FontFitter font)
	{
		if (this.activeGraphics != null)
		{
			if (this.currentFont != font)
			{
				this.currentFont = font;
				this.fontStale = true;
			}
			if (this.fontStale)
			{
				this.activeGraphics.setFont(this.currentFont.currentFont);
				if (this.currentFont.owner != null)
				{
					this.currentFont.owner.applyState();
				}
				this.fontStale = false;
			}
		}
	}
	
	/**
	 * Needs a current font; it is null until setFont is called.
	 */
	public final int measureText(Text text)
	{
		return this.currentFont.measureWidth(text);
	}
	
	public final Text[] wrapText(Text text, int width)
	{
		return text.wrapText(width, this.currentFont);
	}
	
	/**
	 * Takes corners and stores them as the saved clip that later draws restore.
	 */
	public final void setClipRect(int left, int top, int right, int bottom)
	{
		if (this.activeGraphics != null)
		{
			this.clipX = left;
			this.clipY = top;
			this.clipWidth = right - left;
			this.clipHeight = bottom - top;
			this.activeGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		}
	}
	
	public final void resetClip()
	{
		this.setClipRect(0, 0, this.scaledWidth, this.scaledHeight);
	}
	
	/**
	 * Applies any pending font, draws the effect pass, then draws the text in the current color.
	 * With effect 1 and size 1 at (10, 10), the outline copies land at (11, 10), (11, 12), (10,
	 * 11) and (12, 11), and the main text at (11, 11).
	 */
	public final void drawText(Text text, int x, int y)
	{
		String string;
		if (this.activeGraphics != null && text != null)
		{
			this.clipToScaledArea();
			if (this.fontStale && this.currentFont != null)
			{
				this.setFont(this.currentFont);
			}
			string = text.value;
			switch (this.textEffect)
			{
				case 1:
				{
					// Outline around the text, which itself ends up shifted by the effect size
					this.activeGraphics.setColor(this.effectColor);
					x += this.effectSize;
					this.activeGraphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
					y += this.effectSize;
					this.activeGraphics.drawString(string, x, y + this.effectSize, Graphics.TOP | Graphics.LEFT);
					this.activeGraphics.drawString(string, x - this.effectSize, y, Graphics.TOP | Graphics.LEFT);
					this.activeGraphics.drawString(string, x + this.effectSize, y, Graphics.TOP | Graphics.LEFT);
					this.colorStale = true;
					break;
				}
				case 2:
				{
					this.activeGraphics.setColor(0);
					this.activeGraphics.drawString(string, x + this.shadowOffset, y + this.shadowOffset, Graphics.TOP | Graphics.LEFT);
					this.colorStale = true;
					break;
				}
			}
			this.restoreColor();
			this.activeGraphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
			flushNeeded |= this.targetIsScreen;
		}
	}
	
	/**
	 * Alignment 1 right-aligns and 5 centres horizontally; 4 lifts y by half the font height and
	 * falls into 5. E.g. text 60 wide, font 16 high, at (100, 50) with 4 draws at (70, 42). Other
	 * values draw at (x, y).
	 */
	public final void drawTextAligned(Text text, int x, int y, int alignment)
	{
		switch (alignment)
		{
			case 1:
			{
				x -= this.currentFont.measureWidth(text);
				break;
			}
			case 4:
			{
				y -= this.currentFont.fontHeight >> 1;
			}
			case 5:
			{
				x -= this.currentFont.measureWidth(text) >> 1;
				break;
			}
		}
		this.drawText(text, x, y);
	}
	
	/**
	 * Draws lines from first up to end, capped at the array length, one font height apart; a first
	 * at or past the cap draws nothing.
	 */
	public final void drawTextLines(Text[] lines, int x, int y, int alignment, int first, int end)
	{
		int last = end > lines.length ? lines.length : end;
		for (int i = first; i < last; i++, y += this.currentFont.fontHeight)
		{
			this.drawTextAligned(lines[i], x, y, alignment);
		}
	}
	
	/**
	 * Makes up to three attempts, collecting garbage after each IOException; other exceptions pass
	 * straight out. It throws when every attempt fails, so callers can return false.
	 */
	private static Image loadImage(String name) throws Exception
	{
		Image image = null;
		// Retry a few times, freeing memory between attempts
		for (int attempt = 0; attempt < 3 && image == null; attempt++)
		{
			try
			{
				image = Image.createImage(name);
			}
			catch (IOException ex)
			{
				System.gc();
			}
		}
		if (image == null)
		{
			throw new Exception();
		}
		return image;
	}
	
	/**
	 * An already loaded slot is left alone and reports true; a failed load returns false and
	 * leaves the slot empty.
	 */
	public final boolean loadImageSlot(int imageIndex, int resourceId)
	{
		try
		{
			if (this.images[imageIndex] == null)
			{
				this.images[imageIndex] = Canvas.loadImage(ImageRegistry.getImagePath(resourceId));
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Splits a strip of frameCount side-by-side frames into consecutive indices from firstIndex;
	 * e.g. a 300-pixel strip with 3 frames gives width 100 and offsets 0, 100 and 200. A new atlas
	 * number is taken only when firstIndex is unmapped, so a released atlas reloads into its old
	 * number. Zero frames or more than 100 atlases make it throw, and it returns false.
	 */
	public final boolean loadAtlas(int firstIndex, int frameCount, int resourceId)
	{
		try
		{
			int atlas;
			if ((atlas = this.imageAtlasIndex[firstIndex]) < 0)
			{
				atlas = atlasCount;
				++this.atlasCount;
			}
			else if (this.atlases[atlas] != null)
			{
				return true;
			}
			this.atlases[atlas] = Canvas.loadImage(ImageRegistry.getImagePath(resourceId));
			this.atlasWidths[atlas] = this.atlases[atlas].getWidth() / frameCount;
			this.atlasHeights[atlas] = this.atlases[atlas].getHeight();
			for (int frame = 0; frame < frameCount; frame++)
			{
				int index = firstIndex + frame;
				this.imageAtlasIndex[index] = atlas;
				this.atlasOffsetX[index] = this.atlasWidths[atlas] * frame;
				this.atlasOffsetY[index] = 0;
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Loads a fixed resource as three vertically stacked frames at indices 94 to 96; e.g. a height
	 * of 90 gives 30-pixel frames at offsets 0, 30 and 60.
	 */
	public final boolean loadFrameAtlas()
	{
		try
		{
			int atlas;
			if ((atlas = this.imageAtlasIndex[94]) < 0)
			{
				atlas = atlasCount;
				++this.atlasCount;
			}
			else if (this.atlases[atlas] != null)
			{
				return true;
			}
			this.atlases[atlas] = Canvas.loadImage(ImageRegistry.getImagePath(2130706544));
			this.atlasWidths[atlas] = this.atlases[atlas].getWidth();
			this.atlasHeights[atlas] = this.atlases[atlas].getHeight() / 3;
			// Three frames stacked vertically
			for (int frame = 0; frame < 3; frame++)
			{
				int index = frame + 94;
				this.imageAtlasIndex[index] = atlas;
				this.atlasOffsetX[index] = 0;
				this.atlasOffsetY[index] = atlasHeights[atlas] * frame;
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Makes a blank mutable image, usable as a render target, and unmaps the index so the
	 * standalone path is used.
	 */
	public final boolean createImage(int imageIndex, int width, int height)
	{
		try
		{
			this.images[imageIndex] = Image.createImage(width, height);
			this.imageAtlasIndex[imageIndex] = -1;
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * For an atlas-backed index this drops the whole atlas, so every frame sharing it stops
	 * drawing. The mapping stays, so loadAtlas reloads into the same atlas number.
	 */
	public final void releaseImage(int imageIndex)
	{
		this.images[imageIndex] = null;
		int atlas;
		if ((atlas = this.imageAtlasIndex[imageIndex]) >= 0)
		{
			this.atlases[atlas] = null;
		}
		System.gc();
	}
	
	/**
	 * The screen sizes always hold the shorter side as width. Portrait refreshes the Graphics,
	 * repaints the bars, marks layout ready and resumes the scene and sound. Landscape pauses the
	 * scene and stops all sound. Neither is done while the engine is paused.
	 */
	protected final void onSizeChanged(int width, int height)
	{
		this.canvasWidth = width;
		this.canvasHeight = height;
		this.portrait = this.canvasWidth <= this.canvasHeight;

		if (this.portrait)
		{
			this.screenWidth = this.canvasWidth;
			this.screenHeight = this.canvasHeight;
			if (this.canvasReady)
			{
				this.setGraphics(this.getScreenGraphics());
				this.drawLetterbox();
			}
			this.layoutReady = true;
			if (!engine.paused)
			{
				if (engine.scene != null)
				{
					engine.scene.resume();
				}
				if (sound != null)
				{
					sound.resume();
				}
			}
		}
		else
		{
			this.screenWidth = this.canvasHeight;
			this.screenHeight = this.canvasWidth;
			if (this.canvasReady)
			{
				this.setGraphics(this.getScreenGraphics());
			}
			if (!engine.paused)
			{
				if (engine.scene != null)
				{
					engine.scene.pause();
				}
				if (sound != null)
				{
					sound.stopAll();
				}
			}
		}
	}
	
	/**
	 * Order matches the anchor numbers used by drawImageAnchored.
	 */
	private static final int[] ANCHORS = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.LEFT,
		Graphics.BOTTOM | Graphics.RIGHT, Graphics.VCENTER | Graphics.HCENTER, Graphics.TOP | Graphics.HCENTER, Graphics.VCENTER | Graphics.LEFT};
	private FontFitter defaultFont = new FontFitter();
	int screenWidth;
	int screenHeight;
	int canvasWidth;
	private int canvasHeight;
	public boolean portrait;
	public boolean layoutReady;
	/**
	 * Position of the scaled area inside the screen; the screen Graphics origin is moved here.
	 */
	int offsetTop;
	private int offsetBottom;
	int offsetLeft;
	private int offsetRight;
	boolean letterboxed;
	private boolean canvasReady;
	private int designWidth;
	private int designHeight;
	public int scaledWidth;
	public int scaledHeight;
	private int scaledAverage;
	public int centerX;
	public int centerY;
	public int scaleMode;
	/**
	 * Stays 1/1 when the resolution is not in the table.
	 */
	private int scaleNumerator = 1;
	private int scaleDenominator = 1;
	private boolean presetScaling;
	private int designAverage;
	/**
	 * Image indices run from 0 to 999 and atlas numbers from 0 to 99.
	 */
	private int imageCapacity = 1000;
	private int atlasCapacity = 100;
	private Graphics screenGraphics = null;
	Graphics activeGraphics = null;
	private boolean targetIsScreen;
	/**
	 * 0 draws plainly, 1 adds an effect-color outline, 2 adds a black shadow.
	 */
	private int textEffect = 0;
	private int effectSize = 1;
	private int shadowOffset = 1;
	private int currentColor;
	private int effectColor;
	private boolean colorStale;
	private int backgroundImageIndex = -1;
	/**
	 * Static, so a flush request is shared by every instance.
	 */
	private static boolean flushNeeded;
	public FontFitter currentFont = null;
	private boolean fontStale;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	/**
	 * Parallel arrays indexed by image index: the standalone image, its atlas number or -1, and
	 * the frame offset within the atlas.
	 */
	private Image[] images = new Image[this.imageCapacity];
	private int[] imageAtlasIndex = new int[this.imageCapacity];
	private int[] atlasOffsetX = new int[this.imageCapacity];
	private int[] atlasOffsetY = new int[this.imageCapacity];
	private int atlasCount = 0;
	/**
	 * Parallel arrays indexed by atlas number: the image and its frame size.
	 */
	private Image[] atlases = new Image[this.atlasCapacity];
	private int[] atlasWidths = new int[this.atlasCapacity];
	private int[] atlasHeights = new int[this.atlasCapacity];
}
