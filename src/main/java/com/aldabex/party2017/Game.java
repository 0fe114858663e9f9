/*
 * Sets up and drives a libGDX application. create initializes the GdxExt layer, loads data through
 * DataManager, runs the start scene, then registers on-screen touch buttons and a virtual pad with
 * Input's child list and adds a debug overlay sprite. Each render call draws first, then advances
 * either the scene or, while GdxExt.pause is set, only Graphics, then updates GdxExt and finally
 * polls the desktop-only F3 and F2 keys.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Graphics;
import com.aldabex.gdxs.Input;
import com.aldabex.gdxs.Sprite;
import com.aldabex.gdxs.Updatable;

import java.util.ArrayList;

public class Game implements ApplicationListener {
        
	@Override
	public void create () { 
		GdxExt.initialize();
		// Data is loaded before the start scene runs, so the first scene can read it.
		DataManager.init();
		SceneManager.run(SceneManager.start_class());

		ArrayList<Updatable> childs = Input.childs();
		int off = 28;
		off = 22;
		int rightborder = Graphics.width() - 50;
		int vborder = 60;
		// The four face buttons form a diamond 22 px around (width-50, 60): Y at higher y
		// (width-50, 82), A to the right (width-28, 60), B lower (width-50, 38), X to the left
		// (width-72, 60); each one reports the keyboard key passed to it, for example Y as S.
		childs.add(new Input.PixelButton("Y",null,Keys.S,Cache.bitmap("grafik/pads/Y"),   rightborder,vborder + off));
		childs.add(new Input.PixelButton("A",null,Keys.Z,Cache.bitmap("grafik/pads/A"),   rightborder + off,vborder));
		childs.add(new Input.PixelButton("B",null,Keys.X,Cache.bitmap("grafik/pads/B"),   rightborder,vborder - off));
		childs.add(new Input.PixelButton("X",null,Keys.A,Cache.bitmap("grafik/pads/X"),   rightborder - off,vborder));
		rightborder = Graphics.width() - 29;
		vborder = Graphics.height() - 48;
		vborder = Graphics.height() - 32;
		rightborder = Graphics.width() / 2;
		// START sits 36 px from the right edge and 16 px below the top.
		childs.add(new Input.PixelButton("START",null,Keys.ENTER,Cache.bitmap("grafik/pads/START"),  Graphics.width() - 36,Graphics.height() - 16));
		// L sits above the pad; holding it keeps the facing while moving.
		childs.add(new Input.PixelButton("L",null,Keys.D,Cache.bitmap("grafik/pads/L"),  26,106));

		// The pad is centred at (36, 72) but starts switched off; something else must call
		// setPadActive to enable it.
		childs.add(new Input.PixelPad(Cache.bitmap("grafik/pads/padback"), Cache.bitmap("grafik/pads/padknob"),36, 72));
		Input.setPadActive(false);
		// The overlay is a sprite with a very high z, so it draws above scene sprites, and it
		// draws nothing unless GdxExt.debug is on.
		new Sprite(){
			{this.z = 99999;}
			@Override
			public void render(GdxExt.ExtBatch batch) {
				if(!GdxExt.debug)return;
				// Memory in use is total minus free heap, divided twice by 1024 to give megabytes.
				batch.draw_text("Memory Used:"+(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024.0F/1024.0F +" M\n"+
						"FPS: "+Graphics.getFps()+"\n"+
						"Input X:"+Input.first_touch_point().x+"\n"+
						"Input Y:"+Input.first_touch_point().y+"\n"+
						"ScreenW:"+Gdx.graphics.getWidth()+"\n"+
						"ScreenY:"+Gdx.graphics.getHeight()+"\n"+
						"KnobX:"+Input.percentKnobX()+"\n"+
						"KnobY:"+Input.percentKnobY()+"\n"+
						"Pad Trigger:"+Input.getButton("pad").trigger()
						,Graphics.width() / 2,Graphics.height());
			}
		};
	}

	@Override
	public void dispose() {
		GdxExt.dispose();
	}

	@Override
	public void render() {
		Graphics.basic_render();
	
		// While paused, scene logic is frozen but Graphics still updates, so the screen keeps
		// drawing.
		if(!GdxExt.pause){
			SceneManager.update();
		}else{
			Graphics.update();
		}
		GdxExt.update();
		
		f3();
		// f3 checks the platform itself; f2 is guarded here instead.
		if(Gdx.app.getType() == Application.ApplicationType.Desktop){
			f2();	
		}
	}
	
	// F3 toggles the debug overlay on desktop
	public void f3(){
		if(Gdx.app.getType() == Application.ApplicationType.Desktop){
			if(Gdx.input.isKeyJustPressed(Keys.F3)){
				GdxExt.debug = !GdxExt.debug;
			}
		}
	}
	
	// F2 switches between native size and 3x zoom
	public void f2(){
		// Native size means the window is as wide as the logical screen; pressing F2 then switches
		// to 3x (320x180 becomes 960x540), otherwise back to 1x.
		boolean isNativeSize = Graphics.width() == Gdx.graphics.getWidth();
		float zoom = isNativeSize ? 3.0F : 1.0F;
		if(Gdx.input.isKeyJustPressed(Keys.F2)){
			Gdx.graphics.setDisplayMode((int)(Graphics.width() * zoom), (int)(Graphics.height() * zoom), false);
		}
	}
	
	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}
}
