/*
 * An abstract touch button drawn as a window needs two taps to fire. The first tap inside it
 * selects it and runs preCallBack, and a second tap inside while it is selected runs CallBack. A
 * tap anywhere else clears the selection. While selected, render draws a pulsing blue highlight
 * and then centres text in the button's font, with an optional shadow. Subclasses supply CallBack
 * and can override fontSetting to adjust the font before drawing.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;

public abstract class Button extends Window
{
	public Font				font = null;
	public String			text = "";
	public boolean			selected = false;
	public boolean			shadow = true;
	
	public Button(int vx, int vy, int w, int h)
	{
		super(vx, vy, w, h);
	}

	public void preCallBack()
	{
		
	}
	
	public abstract void CallBack();
	
	public void fontSetting()
	{
		
	}
	
	@Override
	public void update()
	{
		// A hidden button ignores touches but keeps its selected state.
		if (getVisible() == false)
			return;
		
		Rectangle button = new Rectangle(x, y, width, height);
		if (Input.just_touched())
		{
			// first touch selects the button, a second touch on it fires the callback
			if (button.contains(Input.first_touch_point().x, Input.first_touch_point().y))
			{
				if (selected)
				{
					CallBack();
					return;
				}
				preCallBack();
				selected = true;
				return;
			}
			selected = false;
		}
	}
	
	@Override
	public void render(GdxExt.ExtBatch batch, int ox, int oy)
	{
		if (selected)
		{
			// Alpha swings around 0.3 by ±0.4 with a period of 16π, about 50 frames.
			batch.fill_rect(
					x, 
					y, 
					width, 
					height, 
					new Color(0, 0.5f, 1, (float)(0.3f + (Math.cos(Graphics.frame_count() / 8f) * 0.4f)))
					);
		}
		if (font != null)
		{
			// The batch's font is swapped in only for this text and restored afterwards, so other
			// windows draw with their own font.
			Font saved_font = batch.font;
			fontSetting();
			batch.font = font;
			// For example, height 40, line height 20 and padding 8 put the text 14 pixels below
			// oy, in a box 16 pixels narrower than the button.
			batch.draw_text(
					text, 
					ox, 
					oy + (height - batch.font.getLineHeight()) / 2 + padding / 2, 
					width - padding * 2, 
					Align.center, 
					shadow);
			// reset undoes any scale or colour change made in fontSetting, so the next frame
			// starts from the font's original settings.
			batch.font.reset();
			batch.font = saved_font;
		}
	}
}
