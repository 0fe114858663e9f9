/*
 * Holds the game's 2D render state as statics: an orthographic camera sized to the logical screen,
 * the sprite list, a frame counter and an optional error to display. Each update sorts the
 * sprites, draws the visible ones through GdxExt's batch, and sets the camera matrix for the next
 * frame. basic_render draws an error screen instead, once setError has stored a Throwable. A Stage
 * routes touches through the same camera.
 */
package com.aldabex.gdxs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;

public final class Graphics{
	public static boolean frame_skip;
	private static long frame_count;

	private static OrthographicCamera camera = null;

	private static ArrayList<Sprite> sprites = null;
	private static Throwable error = null;

	/**
	 * Flips y against the window height and maps the point through the Graphics camera before
	 * Stage sees it, so initialize must have built the camera before any touch arrives.
	 */
	private static Stage _stage = new Stage(){
		@Override public boolean touchDown(int screenX,int screenY,int pointer,int button){
			screenY = Gdx.graphics.getHeight() - screenY;
			Vector3 v = new Vector3(screenX,screenY,0);
			unproject(v);
			return super.touchDown((int)v.x,(int)v.y,pointer,button);
		}

		@Override public boolean touchDragged(int screenX,int screenY,int pointer){
			screenY = Gdx.graphics.getHeight() - screenY;
			Vector3 v = new Vector3(screenX,screenY,0);
			unproject(v);
			return super.touchDragged((int)v.x,(int)v.y,pointer);
		}

		@Override public boolean touchUp(int screenX,int screenY,int pointer,int button){
			screenY = Gdx.graphics.getHeight() - screenY;
			Vector3 v = new Vector3(screenX,screenY,0);
			unproject(v);
			return super.touchUp((int)v.x,(int)v.y,pointer,button);
		}
	};

	private Graphics(){ }

	public static void initialize(){
		frame_skip = true;
		frame_count = 0;
		sprites = new ArrayList<Sprite>();
		camera = new OrthographicCamera();
		resize(GdxExt.default_width,GdxExt.default_height);
	}

	public static Stage Stage(){
		return Graphics._stage;
	}

	/**
	 * Centres the camera on half the viewport so that world (0,0) is the bottom-left corner;
	 * 320x180 puts it at (160,90).
	 */
	public static void resize(int w,int h){
		camera.viewportWidth = w;
		camera.viewportHeight = h;
		camera.position.x = camera.viewportWidth/2.0f;
		camera.position.y = camera.viewportHeight/2.0f;
	}

	public static int width(){ return (int)camera.viewportWidth; }
	public static int height(){ return (int)camera.viewportHeight; }
	public static void unproject(Vector3 vec){ camera.unproject(vec); }
	public static long frame_count(){ return frame_count; }

	/* 获取sprite精灵列表 */
	public static ArrayList<Sprite> get_sprites(){ return sprites; }

	/**
	 * Draws only when an error is set: the class name, large, yellow and shadowed, above the
	 * centre line, then the message and the first stack frame's file and line.
	 */
	public static void basic_render(){
		if(error == null)
			return;

		camera.update();
		Gdx.gl.glClearColor(0.2f,0.3f,0.5f,1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		GdxExt.ExtBatch batch = GdxExt.get_batch();


		// 排序精灵
		Collections.sort(sprites);
		// Closes a batch left open by an interrupted frame, because SpriteBatch.begin throws if it
		// is already drawing.
		if(batch.isDrawing())
			batch.end();

		batch.begin();
		batch.font.setColor(com.badlogic.gdx.graphics.Color.YELLOW);
		batch.font.setScale(2.0f,2.0f);
		batch.draw_text(error.getClass().getSimpleName(),0,height()/2+batch.font.getLineHeight(),width(),Align.center,true);
		batch.font.reset();
		StackTraceElement trace = error.getStackTrace()[0];
		batch.draw_text(
			"Error: " + error.getMessage()
			+"\nAt File: <" + trace.getFileName()+">\n Line: "+ trace.getLineNumber(),
			0,height()/2,width(),Align.center,true);
		batch.end();
		batch.setProjectionMatrix(camera.combined);
	}

	/*** Main loop ***/
	public static void update(){
		++frame_count;

		/* update */
		camera.update();
		Gdx.gl.glClearColor(0.2f,0.3f,0.5f,1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		GdxExt.ExtBatch batch = GdxExt.get_batch();


		// 排序精灵
		Collections.sort(sprites);
		batch.begin();
		for(Sprite sprite : sprites){
			if(!sprite.visible)
				continue;
			sprite.render(batch);
		}

		batch.end();
		// The projection set after end takes effect at the next begin, so each frame draws with
		// the matrix from the previous update.
		batch.setProjectionMatrix(camera.combined);
	}

	public static void setError(Throwable e){ error = e; }

	public static int getFps(){ return Gdx.graphics.getFramesPerSecond(); }
	public static float getDeltaTime(){ return Gdx.graphics.getDeltaTime(); }
}
