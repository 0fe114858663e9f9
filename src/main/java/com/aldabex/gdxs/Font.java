package com.aldabex.gdxs;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

public class Font extends BitmapFont
{
	/**
	 * Field initialisers run after the BitmapFont constructor, so these capture the loaded font's
	 * scale and colour, which reset() restores.
	 */
	private float			_origin_scalex = getScaleX();
	private float			_origin_scaley =  getScaleY();
	private Color			_origin_color = getColor().cpy();
	
    public Font()
	{
		super();
	}
	
	public Font(FileHandle font, FileHandle image, boolean flip)
	{
		super(font, image, flip);
	}
	
	//
	// 函数
	//  setScale(float, float)
	//   设置字符串的缩放率
	//  float scaleX : 字符串的缩放率 (x 向)
	//  float scaleY : 字符串的缩放率 (y 向)
	//
	public void setScale(float scaleX, float scaleY)
	{
		this.getData().setScale(scaleX, scaleY);
	}
	
	//
	// 函数
	//  reset()
	//   重置字体属性
	//
	public void reset()
	{
		// A copy is passed so later colour changes never alter the saved original.
		this.setColor(_origin_color.cpy());
		this.getData().setScale(_origin_scalex, _origin_scaley);
	}
	
	//
	// 函数
	//  getBounds(String)
	//   取得指定字符串在本字体中的绘制尺寸
	//  String str : 字符串
	//  返回值 : 绘制尺寸
	//
	public Rect getBounds(String str)
	{
		Rect result = new Rect();
		GlyphLayout layout = new GlyphLayout();
        layout.setText(this, str);
        // Layout sizes are floats and get truncated; for example, 37.8 becomes 37.
        result.width = (int) layout.width;
        result.height = (int) layout.height;
        return result;
	}
}
