/*
 * Bitmap is a libGDX texture whose pixels can be edited on the CPU through a Pixmap. Every drawing
 * method takes the Pixmap from the staged data in _newTextureData, or from the uploaded texture
 * data when nothing is staged. It draws into that Pixmap and stores it back as staged data. The
 * GPU texture only changes when compact uploads the staged data. Until then, reads such as
 * get_pixel and other bitmaps' blt or draw_on already see the staged pixels.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

public class Bitmap extends Texture
{
	/**
	 * Keeps the Pixmap alive after upload (disposePixmap false) so later edits can keep drawing
	 * into it; Bitmap.dispose frees it. It reports itself as managed so libGDX reloads it when the
	 * GL context is lost.
	 */
	private static class ManagedTextureData extends PixmapTextureData
	{
		/**
		 * Format null keeps the Pixmap's own format, and the two false flags turn off mipmaps and
		 * disposal after upload.
		 */
		public ManagedTextureData(Pixmap pixmap)
		{
			super(pixmap, null, false, false);
		}
		
		@Override
		public boolean isManaged()
		{
			return true;
		}
	}
	
	/**
	 * Holds pending edits that are not yet on the GPU; null means the uploaded data is current. It
	 * often wraps the same Pixmap as the uploaded data, because ManagedTextureData hands out its
	 * own Pixmap instead of a copy.
	 */
	private TextureData		_newTextureData = null;
	
	public Bitmap(FileHandle file)
	{
		super(file);
	}
	
	public Bitmap(Rect rect)
	{
		this(rect.width, rect.height);
	}
	
	public Bitmap(int w, int h)
	{
		super(new ManagedTextureData(new Pixmap(w, h, Pixmap.Format.RGBA8888)));
	}
	
	/**
	 * The bytes are an encoded image that Pixmap decodes; the result keeps that image's size.
	 */
	public Bitmap(byte[] data)
	{
		super(new ManagedTextureData(new Pixmap(data, 0, data.length)));
	}
	
	@Override
	public void dispose()
	{
		// A zero handle means the texture is already gone, so a second dispose does nothing.
		if (getTextureObjectHandle() == 0)
			return;
		super.dispose();
		// Only ManagedTextureData holds a retained Pixmap; for file-backed data, consumePixmap
		// would decode a fresh one.
		Pixmap kept = getTextureData() instanceof ManagedTextureData ? getTextureData().consumePixmap() : null;
		// The staged and kept Pixmaps are usually the same object, so the staged one is disposed
		// only when it differs, which avoids freeing it twice.
		if (_newTextureData != null && _newTextureData.consumePixmap() != kept)
			_newTextureData.consumePixmap().dispose();
		if (kept != null)
			kept.dispose();
	}
	
	public void clear()
	{
		// fill_rect draws without blending, so Color.CLEAR overwrites pixels instead of leaving
		// them unchanged.
		fill_rect(0, 0, getWidth(), getHeight(), Color.CLEAR);
	}
	
	public void compact()
	{
		if (_newTextureData != null)
		{
			// load uploads the staged Pixmap and makes it the texture's data; clearing the field
			// sends later edits to that same Pixmap.
			load(_newTextureData);
			_newTextureData = null;
		}
	}
	
	public void draw_on(Bitmap bitmap, float x, float y, float srcx, float srcy, float srcw, float srch)
	{
	    // Blending and filter are static, global Pixmap settings, so each method sets them again
	    // before drawing.
	    Pixmap.setBlending(Pixmap.Blending.None);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    // The source's staged edits are read too, and file data is decoded first.
	    TextureData srcData = bitmap._newTextureData != null ? bitmap._newTextureData : bitmap.getTextureData();
	    if (!srcData.isPrepared())
	        srcData.prepare();
	    Pixmap pixmapsrc = srcData.consumePixmap();
	    Pixmap pixmap = textureData.consumePixmap();
	    
	    // Only the destination is clipped; for example, x = -2 with srcw = 5 writes columns 0 to 2
	    // from source columns srcx+2 to srcx+4.
	    for (int ox = 0; ox < srcw; ox++)
		{
			int kx = (int)(x + ox);
			if (kx >= 0 && kx < pixmap.getWidth())
			{
				for (int oy = 0; oy < srch; oy++)
				{
					int ky = (int)(y + oy);
					if (ky >= 0 && ky < pixmap.getHeight())
					{
						int c = pixmapsrc.getPixel((int)srcx + ox, (int)srcy + oy);
						// Fully transparent source pixels are skipped. Any other pixel replaces
						// the destination as is, with no blending.
						if (new Color(c).a != 0)
							pixmap.drawPixel(kx, ky, c);
					}
				}
			}
		}
	    // Only source data that hands out a throwaway Pixmap (file data) is freed; a retained or
	    // staged source Pixmap must survive.
	    if (srcData.disposePixmap())
	        pixmapsrc.dispose();
	    // For file-backed data, this Pixmap is a fresh decode, so staging it keeps the edit
	    // instead of losing it.
	    _newTextureData = new ManagedTextureData(pixmap);
	}
	
	public void blt(Bitmap bitmap, float x, float y)
	{
		// Copies the whole source at its natural size, so no scaling takes place.
		blt(bitmap, x, y, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}
	
	public void blt(Bitmap bitmap, float x, float y, float w, float h, float srcx, float srcy, float srcw, float srch)
	{
	    Pixmap.setBlending(Pixmap.Blending.None);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    TextureData srcData = bitmap._newTextureData != null ? bitmap._newTextureData : bitmap.getTextureData();
	    if (!srcData.isPrepared())
	        srcData.prepare();
	    Pixmap pixmapsrc = srcData.consumePixmap();
	    // The source rectangle is scaled to w by h at x,y with nearest-neighbour sampling.
	    // Blending None copies source alpha too, so transparent source pixels clear the
	    // destination.
	    pixmap.drawPixmap(
	    		pixmapsrc, 
	    		(int)srcx, 
	    		(int)srcy, 
	    		(int)srcw, 
	    		(int)srch,
	    		(int)x, 
	    		(int)y, 
	    		(int)w, 
	    		(int)h);
	    if (srcData.disposePixmap())
	        pixmapsrc.dispose();
	
	    _newTextureData = new ManagedTextureData(pixmap);
	}

	public void fill_circle(float x, float y, float r, Color color)
	{
	    // SourceOver blends the colour over existing pixels, unlike the rectangle methods, which
	    // overwrite.
	    Pixmap.setBlending(Pixmap.Blending.SourceOver);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    pixmap.setColor(color);
	    pixmap.fillCircle((int)x, (int)y, (int)r);
	    _newTextureData = new ManagedTextureData(pixmap);
	}
	
	public void draw_circle(float x, float y, float r, Color color)
	{
	    Pixmap.setBlending(Pixmap.Blending.SourceOver);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    pixmap.setColor(color);
	    pixmap.drawCircle((int)x, (int)y, (int)r);
	    _newTextureData = new ManagedTextureData(pixmap);
	}
	
	public void draw_rect(float x, float y, float width, float height, Color color)
	{
		// Color.rgba8888 packs the colour into the int form the int overload uses.
		draw_rect(x, y, width, height, Color.rgba8888(color));
	}
	
	public void draw_rect(float x, float y, float width, float height, int color)
	{
	    Pixmap.setBlending(Pixmap.Blending.None);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    pixmap.setColor(color);
	    pixmap.drawRectangle((int)x, (int)y, (int)width, (int)height);
	    _newTextureData = new ManagedTextureData(pixmap);
	}

	public void fill_rect(float x, float y, float width, float height, Color color)
	{
		fill_rect(x, y, width, height, Color.rgba8888(color));
	}
	
	public void fill_rect(float x, float y, float width, float height, int color)
	{
	    Pixmap.setBlending(Pixmap.Blending.None);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    pixmap.setColor(color);
	    pixmap.fillRectangle((int)x, (int)y, (int)width, (int)height);
	    _newTextureData = new ManagedTextureData(pixmap);
	}
	
	public int get_pixel(float x, float y)
	{
	    Pixmap.setBlending(Pixmap.Blending.SourceOver);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    // The result is an RGBA8888 int, matching what set_pixel and replace_color take.
	    int c = pixmap.getPixel((int)x, (int)y);
	    // File data decodes a fresh Pixmap for each read.
	    if (textureData.disposePixmap())
	        pixmap.dispose();
	    return c;
	}
	
	public void set_pixel(float x, float y, Color color) 
	{
		set_pixel(x, y, Color.rgba8888(color));
	}
	
	public void set_pixel(float x, float y, int color) 
	{
	    Pixmap.setBlending(Pixmap.Blending.SourceOver);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    pixmap.drawPixel((int)x, (int)y, color);
	    _newTextureData = new ManagedTextureData(pixmap);
	}

	public void draw_line(float x1, float y1, float x2, float y2, Color color, int thickness)
	{
		draw_line(x1, y1, x2, y2, Color.rgba8888(color), thickness);
	}
	
	public void draw_line(float x1, float y1, float x2, float y2, int color, int thickness)
	{
	    Pixmap.setBlending(Pixmap.Blending.SourceOver);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    int rx = 0, ry = 0;
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
	    pixmap.setColor(color);
	    // thickness parallel lines, side by side across the line's shorter axis
	    boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
	    // Offsets run from -(t/2) up to t - t/2 - 1. For example, thickness 3 gives -1, 0, 1 and
	    // thickness 4 gives -2, -1, 0, 1. Thickness 0 or less draws nothing.
	    for (int i = -(thickness / 2); i < thickness - thickness / 2; i++) {
	    	// Steep lines are widened along x and flat ones along y.
	    	rx = steep ? i : 0;
	    	ry = steep ? 0 : i;
			pixmap.drawLine((int)(rx + x1), (int)(ry + y1), (int)(rx + x2), (int)(ry + y2));
	    }
	    _newTextureData = new ManagedTextureData(pixmap);
	}
	
	public void replace_color(Color color, Color dst_color)
	{
		replace_color(Color.rgba8888(color), Color.rgba8888(dst_color));
	}
	
	public void replace_color(int color, int dst_color)
	{
		int row = 0, column = 0;
		// The size comes from the texture, so the scan covers the dimensions last uploaded.
		int rows = getHeight(), columns = getWidth();
	    Pixmap.setBlending(Pixmap.Blending.None);
	    Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
	    TextureData textureData = null;
	    if (_newTextureData != null) {
	    	textureData = _newTextureData;
	    } else {
	    	textureData = getTextureData();
	    }
	    if (!textureData.isPrepared()) 
	        textureData.prepare();
	    Pixmap pixmap = textureData.consumePixmap();
		for (; row < rows; row++)
		{
			for (column = 0; column < columns; column++)
			{
				// Only exact RGBA8888 matches are replaced, alpha included, and Blending None
				// writes dst_color unchanged.
				if (pixmap.getPixel(column, row) == color)
				{
					pixmap.drawPixel(column, row, dst_color);
				}
			}
		}
	    _newTextureData = new ManagedTextureData(pixmap);
	}
}
