/*
 * Provides static helpers for a libGDX game. initialize builds a 16x16 texture holding one white
 * texel and the single ExtBatch, then calls Input.initialize and Graphics.initialize. dispose
 * frees that texture, the batch and the shared font. MixFile finds asset bytes either as plain
 * internal files or inside .mix archives opened through Zip.decrypt, and can XOR strings with a
 * numeric key. ExtBatch extends SpriteBatch with an optional ModelBatch driven by a perspective
 * camera, and adds text, line, rectangle and polygon helpers that stretch and tint the white
 * texel. initialize must run before get_batch or any ExtBatch helper, because both use the statics
 * it creates.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g3d.ModelBatch;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class GdxExt{
	public static final int default_width = 320;
	public static final int default_height = 180;
	public static final String gametitle = "Mirel's new year party 2017";

	public static boolean pause = false;
	public static boolean debug = false;

	/**
	 * Built by initialize as a 16x16 texture whose only set pixel is a white texel at (0,0); the
	 * fill and line helpers sample just that texel and tint it, so the rest of the texture never
	 * appears.
	 */
	private static Texture defaults = null;
	private static ExtBatch batch = null;

	private GdxExt(){ }

	public static void initialize(){
		Pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
		Pixmap pixmap = new Pixmap(16,16,Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.drawPixel(0,0);
		defaults = new Texture(pixmap);
		// The texture has already taken the pixel data, so the pixmap can be freed right away.
		pixmap.dispose();
		// ExtBatch's constructor is private, so this is the only place the shared batch is made.
		batch = new ExtBatch();
		Input.initialize();
		Graphics.initialize();
	}

	public static void GC(){
		System.gc();
	}

	public static void log(String str){
		// The leading newline puts the message on its own line below the tag.
		Gdx.app.log("GdxExt Log","\n" + str);
	}
	
	/**
	 * Must follow initialize. The static fields keep pointing at the disposed objects, so
	 * initialize must run again before any further drawing.
	 */
	public static void dispose(){
		defaults.dispose();
		batch.dispose();
		ExtBatch.default_font.dispose();
	}

	public static void reset(){
	}

	public static void update(){
	}

	public static ExtBatch get_batch(){
		return batch;
	}

	public static float randf(){
		return new Random().nextFloat();

	}

	/**
	 * Returns 0 to max-1, using a new Random on each call; Random.nextInt throws
	 * IllegalArgumentException when max is 0 or negative.
	 */
	public static int rand(int max){
		return new Random().nextInt(max);

	}

    /**
     * Checks obj's class and then each superclass up to Object, comparing by identity. Interfaces
     * are never visited, so an interface type always gives false, and a null obj throws
     * NullPointerException.
     */
    public static boolean is_a(Object obj,Class<?> klass){
        Class<?> meta = obj.getClass();
        if(meta == klass) return true;
        else
            while(null != (meta=meta.getSuperclass()))
                if(meta == klass) return true;
        return false;
    }

	/*** Inner class ***/
	public static class MixFile{
		private static int _key = 19902002;
		/**
		 * Replaces the key and returns the previous one, so a caller can restore it afterwards.
		 */
		public static int setkey(int val){ int result = key(); _key = val; return result; }
		public static int key(){ return _key; }

		/**
		 * XORs the UTF-8 bytes of src with the ASCII digits of the key's decimal form, cycling
		 * through the digits; with key 19902002, byte 1 is XORed with '1', byte 8 with '2' and
		 * byte 9 with '1' again. The loop runs src.length() times, so it counts chars, not bytes.
		 */
		public static String decoding(String src){
			byte data[];
			try{ data = src.getBytes("UTF-8"); }catch(UnsupportedEncodingException e){ e.printStackTrace(); data = src.getBytes(); }
			byte keydata[] = (""+key()).getBytes();
			for(int i=0,keyid=0;i<src.length();++i,++keyid){
				if(keyid == keydata.length) keyid = 0;
				data[i] ^= keydata[keyid];
			}
			return new String(data);
		}

		public static String readString(String filename){ return new String(readBytes(filename), StandardCharsets.UTF_8); }
		/**
		 * First looks for filename as a plain internal asset. Otherwise it scans the .mix files in
		 * internal mix/ and then in local bin/mix/, asks Zip.decrypt for the entry with a fixed
		 * password, and returns the first result. A failing archive has its exception printed and
		 * the scan moves on; null means no source produced the entry.
		 */
		public static byte[] readBytes(String filename){
			FileHandle file = Gdx.files.internal(filename);
			if(file.exists()){
				return file.readBytes();
			}

			FileHandle[][] dirs = {
				Gdx.files.internal("mix/").list(),
				Gdx.files.local("bin/mix/").list(),
			};
			for(FileHandle[] mixdir : dirs){
				for(FileHandle f : mixdir){
					if(f.name().endsWith(".mix")){
						// On Android the archive is first copied once to local storage, because
						// Zip.decrypt takes a java.io.File, which an internal asset handle there
						// cannot provide. If the copy throws, the original handle is tried next.
						if(Gdx.app.getType() == Application.ApplicationType.Android){
							FileHandle tempmix = Gdx.files.local(f.name());
							if(!tempmix.exists()) f.copyTo(tempmix);
							try{
								return Zip.decrypt(tempmix.file(), filename, "19902002");
							}catch(Exception e){ e.printStackTrace(); }
						}
						try{
							return Zip.decrypt(f.file(), filename, "19902002");
						}catch(Exception e){ e.printStackTrace(); }
					}
				}
			}

			return null;
		}

		/**
		 * Uses the same lookup as readBytes but returns a handle. A plain internal file is
		 * returned as it is. Otherwise the decrypted entry is written to a local file at the same
		 * relative path, replacing any earlier contents. Returns null when nothing matched.
		 */
		public static FileHandle readAndCreateTempFile(String filename){
			FileHandle file = Gdx.files.internal(filename);
			if(file.exists()){
				return file;
			}

			FileHandle[][] dirs = {
				Gdx.files.internal("mix/").list(),
				Gdx.files.local("bin/mix/").list(),
			};
			for(FileHandle[] mixdir : dirs){
				for(FileHandle f : mixdir){
					if(f.name().endsWith(".mix")){
						if(Gdx.app.getType() == Application.ApplicationType.Android){
							FileHandle tempmix = Gdx.files.local(f.name());
							if(!tempmix.exists()) f.copyTo(tempmix);
							try{
								byte[] res = Zip.decrypt(tempmix.file(), filename, "19902002");
								FileHandle tempfile = Gdx.files.local(filename);
								tempfile.writeBytes(res,false);
								return tempfile;
							}catch(Exception e){ e.printStackTrace(); }
						}
						try{
							byte[] res = Zip.decrypt(f.file(), filename, "19902002");
							FileHandle tempfile = Gdx.files.local(filename);
							tempfile.writeBytes(res,false);
							return tempfile;
						}catch(Exception e){ e.printStackTrace(); }
					}
				}
			}

			return null;
		}
	}

	public static class ExtBatch extends SpriteBatch{
		/**
		 * Shared by every ExtBatch; GdxExt.dispose frees it, not ExtBatch.dispose.
		 */
		private static final Font default_font = new Font();

		/**
		 * Used only while a 3D camera is set; begin and end open and close it together with the
		 * sprite batch.
		 */
		private ModelBatch _3dBatch;
		private PerspectiveCamera _3dCamera;
		public Font font = null;

		private ExtBatch(){
			super();
			_3dBatch = new ModelBatch();
			font = default_font;
		}

		/**
		 * Set this outside a begin/end pair: end closes the ModelBatch only if the camera is
		 * non-null at that moment, so changing it in between leaves the two calls unmatched.
		 */
		public void set3dCamera(PerspectiveCamera camera){ _3dCamera = camera; }
		public ModelBatch get3dBatch(){ return _3dBatch; }
		@Override public void dispose(){ super.dispose(); _3dBatch.dispose(); }

		@Override public void begin(){ super.begin(); if(_3dCamera != null) _3dBatch.begin(_3dCamera); }
		@Override public void end(){ super.end(); if(_3dCamera != null) _3dBatch.end(); }

		/**
		 * Draws through the static GdxExt.batch, not this instance, in the font's current colour.
		 */
		public void draw_text(String str,float x,float y){
			font.draw(GdxExt.batch,str,x,y);
		}

		/**
		 * With shadow, it first draws the text in black, one unit right and one unit down, then
		 * restores the saved colour and draws the real text on top. The colour is copied first
		 * because setColor(BLACK) replaces it.
		 */
		public void draw_text(String str,float x,float y,float w,int align,boolean shadow){
			Color c = new Color(font.getColor());
			if(shadow){
				font.setColor(Color.BLACK);
				draw_text(str,x+1,y-1,w,align,false);
			}
			font.setColor(c);
			font.draw(GdxExt.batch,str,x,y,w,align,false);
		}

		/**
		 * Returns for widths of 0 or less. It swaps the endpoints so that x1 <= x2, then steps
		 * toward x2 stamping width-sized squares centred on the path. For (0,0)-(4,2) with width
		 * 3, s is 1, length is 4 and each step is (1, 0.5), giving squares at x = -1, 0, 1, 2. A
		 * vertical line gets only the single rectangle, because the loop needs x < x2.
		 */
		public void draw_line(int x1,int y1,int x2,int y2,int width,Color c){
			if(width <= 0) return;
			if( x2 < x1 ){ x1^=x2; x2^=x1; x1^=x2; y1^=y2; y2^=y1; y1^=y2; }

			int s = (int)(width/2.0f);
			if( x1 == x2 ) fill_rect(x1-s,Math.min(y1,y2),width,Math.abs(y2-y1),c); else
			if( y1 == y2 ) fill_rect(x1,y1-s,x2-x1,width,c);

			// The larger of the horizontal and vertical extents, so each step moves at most one
			// unit along either axis.
			final int length = (x2-x1) < Math.abs(y2-y1) ? Math.abs(y2-y1) : (x2-x1);

			float x_increment = (float)(x2-x1)/length,
				  y_increment = (float)(y2-y1)/length,
				  x=x1, y=y1;

			while( x < x2 ){
				fill_rect(x-s,y-s,width,width,c);
				x = x+x_increment;
				y = y+y_increment;
			}
		}

		/**
		 * Stretches the white texel into a dist x width quad anchored at (x1,y1) and rotated about
		 * that corner by the line's angle in degrees. From (0,0) to (3,4), dist is 5 and rot is
		 * about 53.13. Unlike draw_line, it keeps fractional coordinates.
		 */
		public void draw_smoothedline(float x1,float y1,float x2,float y2,float width,com.badlogic.gdx.graphics.Color c){
			setColor(c);
			float dx = x2-x1, dy = y2-y1;
			float dist = (float)Math.sqrt(dx*dx + dy*dy);
			float rot = (float)(Math.atan2(dy,dx)*180.0f/Math.PI);
			GdxExt.batch.draw(defaults,x1,y1,0,0,dist,width,1,1,rot,0,0,1,1,false,false);
			setColor(com.badlogic.gdx.graphics.Color.WHITE);
		}

		/**
		 * A 1x1 source region picks only the white texel at (0,0), stretched to w x h and tinted
		 * by c. The colour is then reset to white so that later draws are not tinted.
		 */
		public void fill_rect(float x,float y,float w,float h,Color c){
			setColor(c);
			draw(defaults,x,y,w,h,0,0,1,1,false,false);
			setColor(com.badlogic.gdx.graphics.Color.WHITE);
		}

		/**
		 * Draws four strips one unit thick along the inside of the w x h box, so the border stays
		 * within the rectangle; corner units are drawn twice.
		 */
		public void draw_rect(float x,float y,float w,float h,Color c){
			fill_rect(x,y,w,1,c);
			fill_rect(x,y+h-1,w,1,c);
			fill_rect(x,y,1,h,c);
			fill_rect(x+w-1,y,1,h,c);
		}

		// Draws the outline of a regular polygon with |edge| vertices around (x,y);
		// rotate is in degrees. Nothing is drawn when edge is 0.
		public void draw_polygon(int x,int y,int radius,int edge,float rotate,int width,Color c){
			if( edge==0 ) return;
			if( edge<0 ) edge *= -1;

			// Angle between neighbouring vertices, in radians.
			double f = (2.0*Math.PI)/edge; 

			class Point{ public int x; public int y; } Point coord[] = new Point[edge];

			for( int i=0 ; i<coord.length ; i++ ){
				coord[i] = new Point();
				// Using sin for x and cos for y puts vertex 0 at (x, y+radius) when rotate is 0;
				// the constant converts degrees to radians. For edge 4 and radius 10 the vertices
				// are (x,y+10), (x+10,y), (x,y-10) and (x-10,y).
				coord[i].x = (int)(x+radius*Math.sin(f*i+0.017453292519943295*rotate));
				coord[i].y = (int)(y+radius*Math.cos(f*i+0.017453292519943295*rotate));
			}

			for( int i=0 ; i<coord.length-1 ; i++ )
				draw_line(coord[i].x,coord[i].y,coord[i+1].x,coord[i+1].y,width,c);

			// Closing edge from the last vertex back to the first.
			draw_line(coord[coord.length-1].x,coord[coord.length-1].y,coord[0].x,coord[0].y,width,c);
		}

		/**
		 * Each of these Texture overloads calls compact() on a Bitmap before handing it to
		 * SpriteBatch; subclasses of Bitmap are matched too, because is_a walks the class chain.
		 */
		@Override public void draw(Texture texture,float x,float y,float originX,float originY,float width,float height,float scaleX,float scaleY,float rotation,int srcX,int srcY,int srcWidth,int srcHeight,boolean flipX,boolean flipY)
		{
			if(is_a(texture,Bitmap.class))
				((Bitmap)texture).compact();
			super.draw(texture,x,y,originX,originY,width,height,scaleX,scaleY,rotation,srcX,srcY,srcWidth,srcHeight,flipX,flipY);
		}

		@Override public void draw(Texture texture,float x,float y,float width,float height,int srcX,int srcY,int srcWidth,int srcHeight,boolean flipX,boolean flipY)
		{
			if(is_a(texture,Bitmap.class))
				((Bitmap)texture).compact();
			super.draw(texture,x,y,width,height,srcX,srcY,srcWidth,srcHeight,flipX,flipY);
		}

		@Override public void draw(Texture texture,float x,float y,int srcX,int srcY,int srcWidth,int srcHeight)
		{
			if(is_a(texture,Bitmap.class))
				((Bitmap)texture).compact();
			super.draw(texture,x,y,srcX,srcY,srcWidth,srcHeight);
		}

		@Override public void draw(Texture texture,float x,float y,float width,float height,float u,float v,float u2,float v2)
		{
			if(is_a(texture,Bitmap.class))
				((Bitmap)texture).compact();
			super.draw(texture,x,y,width,height,u,v,u2,v2);
		}

		@Override public void draw(Texture texture,float x,float y,float width,float height)
		{
			if(is_a(texture,Bitmap.class))
				((Bitmap)texture).compact();
			super.draw(texture,x,y,width,height);
		}

		@Override public void draw(Texture texture,float[] spriteVertices,int offset,int count)
		{
			if(is_a(texture,Bitmap.class))
				((Bitmap)texture).compact();
			super.draw(texture,spriteVertices,offset,count);
		}
	}

	/*** Inner class end. ***/

	public static String getAbsPath(String path1,String path2){
	  // Resolves path2 against the directory of path1. Backslashes become slashes, each .. in
	  // path2 drops one more trailing segment of path1 (the last segment, the file name, is always
	  // dropped), and the first returnscount segments of path2 are skipped. For a/b/c.txt and
	  // ../d.png, returnscount is 1, the prefix is a/ and the result is a/d.png.
	  path1 = path1.replace('\\','/');
	  path2 = path2.replace('\\','/');

	  String splitter = "/";
	  String[] path1_array = path1.split(splitter);
	  String[] path2_array = path2.split(splitter);

	  int returnscount = 0;
	  for( int i=0 ; i<path2_array.length ; i++ )
		 if( path2_array[i].equals("..") ) returnscount++;

	  String result = "";
	  for( int i=0 ; i < path1_array.length - returnscount - 1 ; i++ )
		 result += path1_array[i] + splitter;
  
	  for( int i = returnscount ; i < path2_array.length ; i++ )
		 result += path2_array[i] + ( i == path2_array.length - 1 ? "" : splitter );

	  return result;
	}
}
