/*
 * Runs a game as a chain of scenes, one active at a time, together with the scenes themselves.
 * go_to builds the next scene by reflection and stops the current one. Each frame, update reads
 * input and then performs change_scene, update_scene and render_scene in that order. A pending
 * change waits while the current scene reports itself busy, which Scene_Base does while a fade is
 * running. The old scene is then terminated and the new one is created, started once it is ready,
 * updated, and handed to Graphics for drawing. A stack of scene classes backs push and pop, and
 * the mini-game scenes share their lives and score through two slot variables.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.aldabex.gdxs.Bitmap;
import com.aldabex.gdxs.Button;
import com.aldabex.gdxs.Font;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Graphics;
import com.aldabex.gdxs.Input;
import com.aldabex.gdxs.Rect;
import com.aldabex.gdxs.Sprite;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public final class SceneManager
{
	/**
	 * The active scene. It is null before the first change has run, and it becomes null again when
	 * an exit replaces it with the empty pending scene.
	 */
	private static Scene_Base scene = null;
	/**
	 * Class of the scene most recently terminated by change_scene. isPreviousScene compares
	 * against it by identity.
	 */
	private static Class<? extends Scene_Base> _previousClass;
	/**
	 * Instance built by go_to and waiting to replace scene. A non-null value is what makes
	 * isChanging true, and change_scene clears it once the instance is created.
	 */
	private static Scene_Base _nextScene;
	/**
	 * Whether start() has run for the current scene. change_scene resets it after each create so
	 * update_scene starts the new scene exactly once.
	 */
	private static boolean _sceneStarted;
	/**
	 * Set only by exit. change_scene calls Gdx.app.exit after the final terminate, and it keeps
	 * isChanging true even though no next scene exists.
	 */
	private static boolean _exiting;
	/**
	 * Classes to return to, not instances. pop re-instantiates a fresh scene of the stored class,
	 * so the returned-to scene goes through create and start again rather than resuming.
	 */
	private static Stack<Class<? extends Scene_Base>> _stack;
	/**
	 * Once set, update returns at once on every later frame. Only run sets it back to false.
	 */
	private static boolean _stopped;

	private SceneManager(){}

	public static Scene_Base scene(){return scene;}

	/**
	 * Resets every piece of shared state and schedules the first scene. The scene is created on
	 * the first update, not here. run must come before push or pop, because the stack only exists
	 * after this.
	 */
	public static void run(Class<? extends Scene_Base> SceneClass){
        scene = null;
        _nextScene = null;
        _stack = new Stack<Class<? extends Scene_Base>>();
        _stopped = false;
        _sceneStarted = false;
        _exiting = false;
        _previousClass = null;
        go_to(SceneClass);
	}

    /**
     * Desktop runs with the debug flag go straight to the title. Every other build starts at the
     * logo.
     */
    public static Class<? extends Scene_Base> start_class(){
        if(GdxExt.debug && Gdx.app.getType() == Application.ApplicationType.Desktop){
            return Scene_Title.class;
        }else{
            return Scene_Logo.class;
        }
	}

	/**
	 * Per-frame entry point. Any Throwable from input or scene code goes to catchException, which
	 * stops the manager, so later frames return at the top.
	 */
	public static void update(){
		if(_stopped){return;}
        try{
            Input.update();
            update_main();
        }catch(Throwable e){
            catchException(e);
        }
	}

    private static void catchException(Throwable e){
        // The error is handed to Graphics and printed before stopping, so it is recorded even
        // though no further frame will run.
        Graphics.setError(e);
        e.printStackTrace();
        stop();
    }

	public static void update_main(){
		// Changing first lets a scene requested on the previous frame be created and started
		// before this frame's update and render use it.
		change_scene();
		update_scene();
		render_scene();
	}

	public static void change_scene(){
		// A requested change is held back while the current scene is busy. A scene that starts a
		// fade-out of 24 frames in stop() therefore keeps running for those 24 frames before it is
		// terminated.
		if(isChanging() && !isCurrentSceneBusy()){
            if(scene != null){
                // Terminate runs before the class is recorded and before the replacement is
                // created, so the old scene releases its sprites first.
                scene.terminate();
                _previousClass = scene.getClass();
            }
            // On exit the pending scene is null, so scene becomes null and nothing is created.
            scene = _nextScene;
            if(scene != null){
                scene.create();
                // Clearing the pending scene ends isChanging. Resetting the started flag makes
                // update_scene call start on this same frame, because the base isReady always
                // returns true.
                _nextScene = null;
                _sceneStarted = false;
                onSceneCreate();
            }
            // The application exit is requested only after the last scene has been terminated.
            if(_exiting){Gdx.app.exit();}
        }
	}

	public static void update_scene(){
		if(scene != null){
            // Start is deferred until isReady returns true. Once it is called, the same frame's
            // scene.update follows immediately.
            if(!_sceneStarted && scene.isReady()){
                scene.start();
                _sceneStarted = true;
                onSceneStart();
            }
            if(isCurrentSceneStarted()){
                scene.update();
            }
        }
	}

	public static void render_scene(){
		// Graphics.update draws only for a started scene. Between create and start the empty
		// loading hook runs instead.
		if(isCurrentSceneStarted()){
            Graphics.update();
        }else if(scene != null){
            onSceneLoading();
        }
	}

    /**
     * Empty hooks called on create, start and while a created scene is not yet started.
     */
    private static void onSceneCreate(){}
    private static void onSceneStart(){}
    private static void onSceneLoading(){}

	public static boolean isCurrentSceneBusy(){
        // A scene counts as busy only while its fade counter is positive. Both fade-ins and
        // fade-outs delay a pending change.
        return scene != null && scene.isBusy();
    }

    public static boolean isCurrentSceneStarted(){
        return scene != null && _sceneStarted;
    }

    public static boolean isChanging(){
        // An exit counts as a change even though there is no next scene.
        return _exiting || _nextScene != null;
    }

    public static boolean isNextScene(Class<?> SceneClass){
		// Matches the exact class of the pending instance, so a subclass does not match.
		// Scene_Map.stop uses this to tell a map-to-map transfer from leaving the map.
		return _nextScene != null && _nextScene.getClass() == SceneClass;
	}

	public static boolean isPreviousScene(Class<?> SceneClass){
		return _previousClass == SceneClass;
	}

	/**
	 * Uses the no-argument constructor of the class. If instantiation fails, the trace is printed
	 * and any earlier pending scene is left in place. A null class only stops the current scene,
	 * which is how exit begins. A second call before the change replaces the pending instance and
	 * stops the current scene again.
	 */
	public static void go_to(Class<?> SceneClass){
		if(SceneClass != null){
            try{
                _nextScene = (Scene_Base) SceneClass.newInstance();
            }catch(InstantiationException e){
                e.printStackTrace();
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }
        }
        // stop runs even when no new instance was built, so the current scene always becomes
        // inactive and starts any fade-out it defines.
        if(scene != null){scene.stop();}
	}

	public static void push(Class<?> SceneClass){
		if(SceneClass == null){return;}
        // Records the class of the current scene, so a scene must be active. pop will later build
        // a fresh instance of that class.
        _stack.push(scene.getClass());
		go_to(SceneClass);
	}

	public static void pop(){
		// With an empty stack, popping ends the application through exit.
		if(_stack.size() > 0){
            go_to(_stack.pop());
        }else{
            exit();
        }
	}

	public static void exit(){
        // go_to(null) stops the current scene without queueing another. The flag then makes
        // change_scene clear the scene and exit once the fade is over.
        go_to(null);
        _exiting = true;
	}

	/**
	 * Scene_Map calls this on start, so classes pushed before the game entered the map are never
	 * returned to.
	 */
	public static void clearStack(){_stack.clear();}

	/**
	 * Called after a caught error. Nothing here calls update again, and only run clears the flag.
	 */
	public static void stop(){_stopped = true;}

	/**
	 * Lifecycle of every scene: create, then start once ready, update every frame, stop when a
	 * change is requested, and terminate when replaced. It also owns an optional full-screen black
	 * overlay that fades in or out over a set number of frames.
	 */
	static class Scene_Base{
        /**
         * True from start until stop. Subclass updates return early when it is false, so a scene
         * ignores input during its fade-out.
         */
        private boolean _active = false;
        /**
         * +1 for a fade-in toward transparency, -1 for a fade-out toward black. It only matters
         * while _fadeDuration is positive.
         */
        private int _fadeSign = 0;
        private int _fadeDuration = 0;
        /**
         * Created on the first fade and reused by later ones. terminate disposes it.
         */
        private Sprite _fadeSprite = null;

        public void create(){}
        public void terminate(){if(_fadeSprite != null){_fadeSprite.dispose();}}
        public boolean isActive(){return _active;}
        public boolean isReady(){return true;}
        public void start(){_active = true;}
        public void update(){updateFade();}
        public void stop(){_active = false;}
        public boolean isBusy(){return _fadeDuration > 0;}
        public void startFadeIn(int duration){
            createFadeSprite();
            _fadeSign = 1;
		    _fadeDuration = duration;
            // A fade-in starts fully opaque, and updateFade lowers the opacity to 0.
            _fadeSprite.opacity = 255;
	    }

	    public void startFadeOut(int duration){
            createFadeSprite();
            _fadeSign = -1;
		    _fadeDuration = duration;
            // A fade-out starts fully transparent, and updateFade raises the opacity to 255.
            _fadeSprite.opacity = 0;
	    }

	    public void createFadeSprite(){
            if(_fadeSprite == null){
                // The overlay fills the whole screen with black whose alpha is opacity/255, and it
                // sets its z to 65535 on every render.
                _fadeSprite = new Sprite(){
                    @Override
                    public void render(GdxExt.ExtBatch batch) {
                        z = 65535;
                        batch.fill_rect(0, 0, Graphics.width(), Graphics.height(),
                                new Color(0.0f, 0.0f, 0.0f, opacity/255f));
                    }
                };
            }
	    }

	    public void updateFade(){
            // Each frame moves the opacity by the remaining distance divided by the remaining
            // frames, so the target is reached on the last frame. In real numbers, a 4-frame
            // fade-in from 255 goes 191.25, 127.5, 63.75, 0.
            if(_fadeDuration > 0){
                float d = _fadeDuration;
                if(_fadeSign > 0){
                    _fadeSprite.opacity -= (_fadeSprite.opacity / d);
                }else{
                    _fadeSprite.opacity += ((255 - _fadeSprite.opacity) / d);
                }
                // When the counter reaches zero, isBusy turns false and a held scene change can
                // proceed.
                _fadeDuration -= 1;
            }
	    }

	    public void popScene(){SceneManager.pop();}

	    /**
	     * Base fade length in frames. Subclasses scale it, for example the logo uses 4 times this,
	     * which is 96.
	     */
	    public int fadeSpeed(){return 24;}
	}

	/**
	 * Fills the screen white and draws the body bitmap loaded with the palette file and the
	 * arguments 1 and 2, 32 pixels apart. It counts active updates and starts a fade-out once the
	 * count passes 1000.
	 */
	static class Scene_Test extends Scene_Base{
        int count;
		
        public void start(){
            super.start();
			new Sprite(){
                @Override
                public void render(GdxExt.ExtBatch batch){
                    batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.WHITE);
                    batch.draw(
                        Cache.bitmap("grafik/body", "grafik/body_pal", 1),
                        0,0
                    );
                    batch.draw(
                        Cache.bitmap("grafik/body", "grafik/body_pal", 2),
                        0,32
                    );
                }
            };
            // The count restarts on each start, so the 1000-update limit is measured from the
            // moment this scene becomes active.
            count = 0;
            startFadeIn(fadeSpeed());
        }
        
        public void update(){
            super.update();
            if(!isActive()){return;}
            count++;
            if(count > 1000){
                startFadeOut(fadeSpeed());
            }
        }
    }
    
    static class Scene_Logo extends Scene_Base{
        Sprite back;
        boolean xsyds;
        int count;

        public void create(){
            super.create();
            // Decided once per create. The flag only allows the extra line of text in render.
            xsyds = (GdxExt.rand(100) < 10);
            back = new Sprite(){
                private Bitmap bitmap;
                private int w,h;
                {
                    // Scale factor for the logo bitmap. At 1.0 the drawn width and height equal
                    // the bitmap's own size.
                    float size = 1.0f;
                    bitmap = Cache.bitmap("grafik/0000");
                    w = (int)(bitmap.getWidth() * size);
                    h = (int)(bitmap.getHeight() * size);
                }
                public void render(GdxExt.ExtBatch batch){
                    batch.fill_rect(0,0,Graphics.width(),Graphics.height(), Color.WHITE);
                    // Centres the logo. For a 320-pixel-wide screen and a 200-pixel-wide bitmap
                    // the left edge is at 60.
                    batch.draw(bitmap,
                        (Graphics.width() - w)/2, (Graphics.height() - h)/2, w, h
                    );
                    // The text only appears on renders where the flag is set and rand(10) returns
                    // 0, so it shows on scattered frames rather than steadily.
                    if(xsyds && GdxExt.rand(10) == 0){
                        batch.font = Cache.font("font/font_001");
                        batch.font.setColor( Color.YELLOW );
                        batch.draw_text(
                            "现在有一个特殊的礼物给你,礼包码为XSYDGZHKTL",
                            0, 32, Graphics.width(), Align.center, true
                        );
                        batch.font.reset();
                    }
                }
            };
        }

        /**
         * Four times the base length, so both the logo's fade-in and its fade-out take 96 frames.
         */
        public int fadeSpeed(){
            return super.fadeSpeed() * 4;
        }

        public void start(){
            super.start();
            count = 0;
            startFadeIn(fadeSpeed());
            Cache.play_stimme("audio/stimme/0078");
        }

        public void update(){
            super.update();
            if(!isActive()){return;}
            count++;
            // After more than 160 active updates, the scene moves to the title. go_to calls stop,
            // which clears the active flag, so the count halts and the request is made once.
            if(count > 160){
                SceneManager.go_to(Scene_Title.class);
            }
        }

        public void stop(){
            super.stop();
            // Starting a fade-out here makes the scene busy, which holds the switch to the title
            // until the 96 frames have passed.
            startFadeOut(fadeSpeed());
        }

        public void terminate(){
            super.terminate();
            // back is owned by this scene. The fade overlay is disposed by the base terminate.
            back.dispose();
        }
    }

    static class Scene_Title extends Scene_Base{
        Sprite back;
        Sprite prompt;
        Button[] buttons;
        
        public void create(){
            super.create();
            back = new Sprite(){
                Bitmap back = Cache.bitmap("grafik/map/0016");
                Bitmap title = Cache.bitmap("grafik/0042");
                Font font = Cache.font("font/font_001");
                {
                    // Scales the map bitmap so its height fills the screen, and uses the same
                    // factor on both axes.
                    zoom_x = zoom_y = (float)Graphics.height() / back.getHeight();
				}
                public void render(GdxExt.ExtBatch batch){
                    batch.font = font;
					batch.draw(
						back,
						x, y, back.getWidth() * zoom_x, back.getHeight() * zoom_y
					);
                    // A half-transparent white band starting one ninth up the screen and seven
                    // ninths tall. With integer division, a height of 180 gives a band from 20
                    // spanning 140 pixels.
                    batch.fill_rect(
						0, Graphics.height()/9, Graphics.width(), Graphics.height()/9*7,
						new Color(1,1,1,0.5f)
					);
                    batch.draw(
						title,
						(Graphics.width() - 120) / 2, Graphics.height() - 36 - 16, 0, 0, 120, 32
					);
                    batch.draw(title,
                        8,
                        Graphics.height() - 52 - 32, 0, 32, 160, 32
                    );
                    batch.draw(title,
                        172,
                        Graphics.height() - 46 - 40, 0, 64, 128, 40
                    );
					batch.font.setColor(Color.BLACK);
                    batch.font.setScale(2.0f, 2.0f);
                    batch.draw_text(
                        "- 2017 -",
                        0, Graphics.height() - 80, Graphics.width(), 0, false
                    );
                    // The font is reset after each styled text, so the 2x scale and colour of one
                    // line do not carry over to the next.
                    batch.font.reset();
					batch.font.setColor(Color.BLACK);
                    batch.draw_text(
                        "Copyright 2016 - 2017 Example Studio. All rights reserved.",
                        0, 48, Graphics.width(), Align.center, false
                    );
                    batch.font.reset();
				}
            };
            prompt = new Sprite(){
                Font font = Cache.font("font/font_001");
				public void render(GdxExt.ExtBatch batch){
                    batch.font = font;
                    batch.font.setColor(
                        Math.abs((float)Math.sin(Graphics.frame_count() / 48f)),
                        Math.abs((float)Math.cos(Graphics.frame_count() / 32f)),
                        Math.abs((float)Math.sin(Graphics.frame_count() / -64f)), 1.0f
                    );
                    batch.font.setScale(1.5f, 1.5f);
                    batch.draw_text(
                        "Please Touch Screen",
                        0, 72, Graphics.width(), Align.center, true
                    );
                    batch.font.reset();
				}
			};
            // Each button is 0.618/4 of the screen width. At width 320 that is 49, and the buttons
            // sit at multiples of (320-49)/4 = 67, so at x 67, 134 and 201.
            int button_width = (int)(Graphics.width() * 0.618f / 4f);
            buttons = new Button[]{
                new Button(
                    (Graphics.width() - button_width)/4, 56,
                    button_width, 20
                ){
                    {
                        font = Cache.font("font/font_001");
                        windowskin = Cache.bitmap("grafik/0008");
                        text = "开始游戏";
                        // All three buttons start hidden. The first touch in update shows them and
                        // hides the prompt.
                        setVisible(false);
                    }
                    public void CallBack(){
                        // The fade-out is started before go_to, because the title has no stop
                        // override of its own. The busy fade of twice the base length holds the
                        // change to the map until it ends.
                        startFadeOut(fadeSpeed() * 2);
                        DataManager.new_game();
                        SceneManager.go_to(Scene_Map.class);
                    }
                },
                new Button(
                    (Graphics.width() - button_width)/4 * 2, 56,
                    button_width, 20
                ){
                    {
                        font = Cache.font("font/font_001");
                        windowskin = Cache.bitmap("grafik/0008");
                        text = "读取存档";
                        setVisible(false);
                    }
                    public void CallBack(){
                        // Clears the saving flag so the file scene opens in load mode. push
                        // records the title so the file scene's return button comes back here.
                        DataManager.slot.system.saving = false;
                        SceneManager.push(Scene_File.class);
                    }
                },
                new Button(
                    (Graphics.width() - button_width)/4 * 3, 56,
                    button_width, 20
                ){
                    {
                        font = Cache.font("font/font_001");
                        windowskin = Cache.bitmap("grafik/0008");
                        text = "迷你游戏";
                        setVisible(false);
                    }
                    public void CallBack(){
                        SceneManager.push(Scene_MiniGame.class);
                    }
                }
            };
            Cache.play_music("audio/musik/0005");
		}
		
        public void start(){
            super.start();
            startFadeIn(fadeSpeed());
        }
		
        public void update(){
            super.update();
            if(!isActive()){return;}
            for(Button button : buttons){button.update();}
            back.x -= 4;
            // The background moves 4 pixels per frame and jumps back to 0 once it has travelled
            // 128 source pixels at the current zoom.
            if(back.x < (-128 * back.zoom_x)){back.x = 0;}
            // Runs only while the prompt is visible, so only the first touch toggles. The prompt
            // hides and the buttons appear, and later touches change nothing.
            if(Input.just_touched() && prompt.visible){
                for(Button button : buttons){button.setVisible(!button.getVisible());}
                prompt.visible = !prompt.visible;
            }
        }
		
        public void terminate(){
            super.terminate();
            back.dispose();
            prompt.dispose();
			for(Button button : buttons){
				button.dispose();
			}
		}
	}

	static class Scene_LearnSkill extends Scene_Base{
        Sprite back;
		Button[] buttons;
        Button returnbutton;
		/**
		 * A half-screen-wide button that sells one skill at a fixed price, labelled with the skill
		 * name and price.
		 */
		class SkillButton extends Button{
            private DataManager.Data.Skill _skill;
            private int _value;
            public SkillButton(DataManager.Data.Skill skill, int ox, int oy, int value){
                super(ox, oy, Graphics.width() / 2, 20);
                font = Cache.font("font/font_001");
                windowskin = Cache.bitmap("grafik/0008");
                _skill = skill;
                _value = value;
                text = skill.name + " 价格: " + value;
            }
            public void CallBack(){
                GameObjects.Variables var = DataManager.slot.variables;
                // The purchase goes through only if the money variable covers the price. It
                // deducts the price, maps the skill's type to its action in the first player's
                // skills, and returns with pop. Otherwise only a sound plays.
                if(var.get(GameObjects.Variables.money_id) >= _value){
                    var.set(GameObjects.Variables.money_id, var.get(GameObjects.Variables.money_id) - _value);
                    DataManager.slot.players.get(0).getSkills().put(_skill.type, _skill.action);
                    SceneManager.pop();
                    Cache.play_stimme("audio/stimme/LvUp");
                }else{
                    Cache.play_stimme("audio/stimme/Command01");
                }
            }
        }
        GameObjects.Variables var = DataManager.slot.variables;
        
		public void create(){
            super.create();
            back = new Sprite(){
                String text = "选择一项技能来学习。";
				public void render(GdxExt.ExtBatch batch){
                    batch.font = Cache.font("font/font_001");
                    batch.font.setColor(Color.WHITE);
  					batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.DARK_GRAY);
                    batch.draw_text(
                        text, 0, Graphics.height() - 16, Graphics.width(), Align.center, true
                    );
                    // The current money is read on every render, so it reflects a purchase at
                    // once.
                    batch.draw_text("MONEY: " + DataManager.slot.variables.get(GameObjects.Variables.money_id),
                        52, Graphics.height() - 6, Graphics.width() / 2, -1, true
                    );
                    batch.font.reset();
				}
            };
            returnbutton = new Button(
                0, 0, 48, 24
            ){
                {
                    // Places the button at y equal to the screen height minus its own height, the
                    // edge opposite y 0.
                    y = Graphics.height() - height;
                    font = Cache.font("font/font_001");
                    windowskin = Cache.bitmap("grafik/0008");
                    text = "返回";
                }
                public void CallBack(){
                    Cache.play_stimme("audio/stimme/Command01");
                    SceneManager.pop();
                }
            };
            // One slot per skill. Slots for skipped skills stay null, which is why update and
            // terminate check for null.
            buttons = new Button[DataManager.Data.skills.size()];
            // Prices indexed by skill index. Only indexes 1 to 4 and 6 to 9 are read, because the
            // loop skips 0, 5 and everything from 10 up.
            int[] values = new int[]{0, 450, 450, 150, 250, 130, 130, 400, 500, 250, 500};
            for(int i=0, c=0;i<buttons.length;i++){
                DataManager.Data.Skill skill = DataManager.Data.skills.get(i);
                // A skill is offered only if its index is not excluded and the first player does
                // not already have its action.
                if(i == 0 ||i >= 10 ||i == 5 ||DataManager.slot.players.get(0).getSkills()
                    .containsValue(skill.action)){continue;}
                // c counts the buttons placed so far, laid out in two columns of 20-pixel rows.
                // The fourth button (c = 3) goes in the right column, one row up, at y 20.
                buttons[i] = new SkillButton(skill, (c%2) * (Graphics.width()/2), (c/2) * 20, values[i]);
                c++;
            }
		}

        public void terminate(){
            super.terminate();
            for(Button button : buttons){
                if(button != null){
                    button.dispose();
                }
            }
            returnbutton.dispose();
            back.dispose();
        }

        public void update(){
            super.update();
            if(!isActive()){return;}
            for(Button button : buttons){if(button != null){button.update();}}
            returnbutton.update();
		}

        public void start(){
			super.start();
            startFadeIn(fadeSpeed());
		}

        public void stop(){
			super.stop();
            startFadeOut(fadeSpeed());
		}
	}

	static class Scene_MiniGame extends Scene_Base{
        Sprite back;
		Button[] buttons;
        Button returnbutton;

		public void create(){
            super.create();
            back = new Sprite(){
                String text = "请选择一个Mini Game!";
				public void render(GdxExt.ExtBatch batch){
                    batch.font = Cache.font("font/font_001");
                    batch.font.setColor(Color.WHITE);
  					batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.DARK_GRAY);
                    batch.draw_text(
                        text, 0, Graphics.height() - 16, Graphics.width(), Align.center, true
                    );
                    batch.font.reset();
				}
            };
           returnbutton = new Button(
                0, 0, 48, 24
            ){
                {
                    y = Graphics.height() - height;
                    font = Cache.font("font/font_001");
                    windowskin = Cache.bitmap("grafik/0008");
                    text = "返回";
                }
                public void CallBack(){
                     Cache.play_stimme("audio/stimme/Command01");
                     SceneManager.pop();
                }
            };
            // The buttons are 61.8 percent of the screen width and centred horizontally.
            int button_width = (int)(Graphics.width() * 0.618);
            int button_height = 20;
            // names and scenes are parallel arrays. Entry i of names labels the button that
            // pushes entry i of scenes, so both need the same length and order.
            final String[] names = new String[]{
                "Mr.Jin飞行器射击!",
                "热血点球决战!",
                "跨越路障狂奔赛!",
                "敏捷的空中接物!"
            };
            final Class<?>[] scenes = new Class<?>[]{
                Scene_Flying.class,
                Scene_PKick.class,
                Scene_Jumping.class,
                Scene_Catching.class
            };
            buttons = new Button[names.length];
            for(int a=0;a<names.length;a++){
                // A final copy of the index, so each anonymous button captures its own entry
                // rather than the loop variable.
                final int i = a;
                // Rows start two button heights up and step by 20, so the four buttons sit at y
                // 41, 61, 81 and 101.
                buttons[i] = new Button(
                    (Graphics.width() - button_width)/2, button_height*(2+i)+1,
                    button_width, 20
                ){
                    {
                        font = Cache.font("font/font_001");
                        windowskin = Cache.bitmap("grafik/0008");
                        text = names[i];
                    }
                    public void CallBack(){
                        // Pushing records this menu, so each game's pop after game over returns to
                        // a fresh menu.
                        SceneManager.push(scenes[i]);
                    }
                };
            }
            // The menu music replaces whatever was playing, and terminate stops it again when the
            // menu is left.
            Cache.stop_music();
            Cache.play_music("audio/musik/0003");
		}

        public void terminate(){
            super.terminate();
            for(Button button : buttons){
                button.dispose();
            }
            returnbutton.dispose();
            back.dispose();
            Cache.stop_music();
        }

        public void update(){
            super.update();
            if(!isActive()){return;}
            for(Button button : buttons){button.update();}
            returnbutton.update();
		}

        public void start(){
			super.start();
            startFadeIn(fadeSpeed());
		}

        public void stop(){
			super.stop();
            startFadeOut(fadeSpeed());
		}
	}
	
	static class Scene_File extends Scene_Base{
        private boolean _saving;
        /**
         * Three slots, backed by the files sav00.sav, sav01.sav and sav02.sav.
         */
        DataManager.Slot[] slots = new DataManager.Slot[3];
        Sprite back;
        Windows.SaveFile[] windows;
        Button returnbutton;
		
        public void create(){
            super.create();
            try{
                // The mode is read once at create. Any failure reading the flag falls back to
                // loading.
                _saving = DataManager.slot.system.saving;
            }catch(Throwable t){
                _saving = false;
            }
            back = new Sprite(){
                // The heading text is built once, from the mode read above.
                String text = "请选择一个位置来"+(_saving ? "储存" : "读取");
				public void render(GdxExt.ExtBatch batch){
                    batch.font = Cache.font("font/font_001");
                    batch.font.setColor(Color.WHITE);
  					batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.DARK_GRAY);
                    batch.draw_text(
                        text, 0, Graphics.height() - 32, Graphics.width(), Align.center, true
                    );
                    batch.font.reset();
				}
            };
            returnbutton = new Button(
                0, 0, 48, 24
            ){
                {
                    y = Graphics.height() - height;
                    font = Cache.font("font/font_001");
                    windowskin = Cache.bitmap("grafik/0008");
                    text = "返回";
                }
                public void CallBack(){
                    Cache.play_stimme("audio/stimme/Command01");
                    SceneManager.pop();
                }
            };
            windows = new Windows.SaveFile[slots.length];
            for(int i=0,count=windows.length;i<count;i++){
                // %02d zero-pads the index, so slot 0 reads sav00.sav.
                final String name = String.format("sav%02d.sav", i);
                final int index = i;
                //load-first
                try{
                    // A slot that fails to load stays null and is passed to its window as null.
                    slots[i] = DataManager.load_slot(name);
                }catch(Exception e){
                    e.printStackTrace();
                }
                windows[i] = new Windows.SaveFile(i, slots[i]){
                    public void CallBack(){
                        Cache.play_stimme("audio/stimme/Command01");
                        // In save mode, the current game is written to this slot's file and then
                        // read back, so the window shows what is on disk.
                        if(_saving){
                            DataManager.save_slot(DataManager.slot, name);
                            try{
                                slots[index] = DataManager.load_slot(name);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            setSlot(slots[index]);
                        }else{
                            DataManager.Slot slot = null;
                            try{
                                // In load mode, the file is read again at click time. If that
                                // fails or yields null nothing happens; otherwise the slot becomes
                                // the game, memory is collected, and the map scene replaces this
                                // one.
                                slot = DataManager.load_slot(name);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            if(slot == null){return;}
                            DataManager.load_slot_in_game(slot);
                            GdxExt.GC();
                            SceneManager.go_to(Scene_Map.class);
                        }
                    }
                };
            }
		}
		
        public void terminate(){
            super.terminate();
			for(Windows.SaveFile window : windows){
				window.dispose();
			}
            returnbutton.dispose();
            back.dispose();
		}
		
        public void update(){
            super.update();
            if(!isActive()){return;}
			for(Windows.SaveFile window : windows){
				window.update();
			}
            returnbutton.update();
		}
		
        public void start(){
			super.start();
            startFadeIn(fadeSpeed());
		}
		
        public void stop(){
			super.stop();
            startFadeOut(fadeSpeed());
		}
	}
	
	static class Scene_Map extends Scene_Base{
        /**
         * Picks which sub-update runs each frame. The menu and the window handlers are what change
         * it.
         */
        public int mode = 0;
        private Spriteset.Map spriteset;
        private Windows.Status status_window;
        private Windows.Items items_window;
        /**
         * Set when a transfer has been requested from this scene. terminate then performs the
         * transfer, and the flag keeps update_transfer from calling go_to again.
         */
        private boolean transing;
		
        public void create(){
            super.create();
            spriteset = new Spriteset.Map();
		}
		
        public void terminate(){
            super.terminate();
            // The pad is switched off when the map is left and back on in start.
            Input.setPadActive(false);
            spriteset.dispose();
            // The transfer runs in terminate, which change_scene calls right before creating the
            // next Scene_Map, so the new instance's create sees the map already transferred.
            if(transing){
                DataManager.slot.map.perform_transfer();
            }
		}
		
        public void update(){
            super.update();
            if(!isActive()){return;}
            // While the map is loading, only the spriteset advances. Map logic, menus and input
            // wait.
            if(DataManager.slot.map.isLoading()){
                spriteset.update();
                return;
            }
            switch(mode){
			case 0: // Map
                update_map();
				break;
			case 1: // Menu
                update_menu();
				break;
			case 2: // Status
                update_status();
				break;
			case 3: // Items
                update_items();
				break;
			}
			spriteset.update();
		}

        public void update_items(){
            items_window.update();
            if(Input.trigger("B")){
                items_window.endsign = true;
            }
            // The items window is closed only after it has been asked to end and its x has reached
            // minus its width. It is then disposed and control returns to the menu.
            if(items_window.endsign && items_window.x <= -items_window.width){
                items_window.dispose();
                items_window = null;
                mode = 1;
            }
        }

        public void update_status(){
            status_window.update();
            if(Input.trigger("B")){
                status_window.endsign = true;
            }
            // Same closing rule as the items window, applied to the status window.
            if(status_window.endsign && status_window.x <= -status_window.width){
                status_window.dispose();
                status_window = null;
                mode = 1;
            }
        }

        public void update_map(){
            GameObjects.Map map = DataManager.slot.map;
            // While the wait counter is positive, the map, its interpreter, transfers and the
            // START key are all skipped. Each frame lowers the counter by one.
            if(map.waiting > 0){
                map.waiting--;
                return;
            }
            map.interpreter().update();
            map.update();
            update_transfer();
            if(Input.trigger("START")){
                Cache.play_stimme("audio/stimme/Pause");
                mode = 1;
            }
        }

        public void fadeInTransfer(){
            startFadeIn(fadeSpeed());
        }

        public void fadeOutTransfer(){
            startFadeOut(fadeSpeed());
        }

        public void update_transfer(){
            GameObjects.Map map = DataManager.slot.map;
		    // A transfer is carried out by replacing this scene with a fresh Scene_Map. stop sees
		    // the next scene is a map and uses the transfer fade, and terminate performs the
		    // transfer.
		    if(map.isTransferring() && !transing){
	            transing = true;
	            SceneManager.go_to(Scene_Map.class);
            }
        }

        public void update_menu(){
            // START or B closes the menu before any cursor handling runs on that frame.
            if(Input.trigger("START") || Input.trigger("B")){
                mode = 0;
                return;
            }
            GameObjects.System sys = DataManager.slot.system;
            String[] list = GameObjects.System.menulist;
            if(Input.just_touched() || Input.just_trigger()){
                // A touch or trigger moves the cursor when the horizontal knob is past 0.6 either
                // way, wrapping at both ends. With three entries, right from index 2 goes to 0 and
                // left from 0 goes to 2.
                if(Input.percentKnobX() >= 0.6){
                    Cache.play_stimme("audio/stimme/Cursour");
                    sys.menu_index ++;
                    if(sys.menu_index >= list.length)
                        sys.menu_index = 0;
                }else if(Input.percentKnobX() <= -0.6){
                    Cache.play_stimme("audio/stimme/Cursour");
                    sys.menu_index --;
                    if(sys.menu_index < 0)
                        sys.menu_index = list.length - 1;
                }
            }
            if(Input.trigger("A")){
                Cache.play_stimme("audio/stimme/Command01");
                // Index 0 opens items and index 1 opens status, each with its own mode. Index 2
                // pushes the file scene in load mode. Other indexes do nothing.
                switch(sys.menu_index){
                case 0:
                    items_window = new Windows.Items(DataManager.slot.players.get(0));
                    mode = 3;
                    break;
                case 1:
                    status_window = new Windows.Status(DataManager.slot.players.get(0));
                    mode = 2;
                    break;
                case 2:
                    DataManager.slot.system.saving = false;
                    SceneManager.push(Scene_File.class);
                    break;
                }
            }
        }
		
	    public void start(){
		    super.start();
            Input.setPadActive(true);
            // Clearing on every start keeps the stack to what is pushed from the map. A file scene
            // pushed from the menu therefore pops back to a fresh map, and nothing older is
            // reachable.
            SceneManager.clearStack();
            // A map created by a transfer uses the transfer fade. Any other entry uses the normal
            // fade-in.
            if(DataManager.slot.map.isTransferring()){
			    fadeInTransfer();
            }else{
			    startFadeIn(fadeSpeed());
            }
		}
		
	    public void stop(){
		    super.stop();
		    // Leaving for another map uses the transfer fade-out, and any other change uses the
		    // normal one. Both keep the scene busy until the fade ends.
		    if(SceneManager.isNextScene(Scene_Map.class)){
                fadeOutTransfer();
            }else{
			    startFadeOut(fadeSpeed());
            }
		}
	}

	static class Scene_Shop extends Scene_Base{
		Sprite back;
		Button returnbutton;
        Spriteset.BitmapSprite clerk;
        Windows.Shop window;

        public void create(){
            super.create();
            back = new Sprite(){
                public void render(GdxExt.ExtBatch batch){
                    batch.font = Cache.font("font/font_001");
                    batch.font.setColor(Color.WHITE);
  					batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.DARK_GRAY);
                    batch.draw_text("MONEY: " + DataManager.slot.variables.get(GameObjects.Variables.money_id),
                        52, Graphics.height() - 6, Graphics.width() / 2, -1, true
                    );
                    batch.font.reset();
                }
            };
            clerk = new Spriteset.BitmapSprite(){
                public void render(GdxExt.ExtBatch batch){
                    // Draws nothing while the clerk id is 0 or less. An id of 3 selects the image
                    // named CLERK03.
                    int clerk = DataManager.slot.system.shop.clerk_id;
                    if(clerk > 0){
                        draw_image(batch,
                            DataManager.Data.images.get("CLERK"+String.format("%02d",clerk)),
                            0, 0, 0
                        );
                    }
                }
            };
            window = new Windows.Shop();
            returnbutton = new Button(
                0, 0, 48, 24
            ){
                {
                    y = Graphics.height() - height;
                    font = Cache.font("font/font_001");
                    windowskin = Cache.bitmap("grafik/0008");
                    text = "返回";
                }
                public void CallBack(){
                    Cache.play_stimme("audio/stimme/Command01");
                    SceneManager.pop();
                }
            };
        }

        public void update(){
            super.update();
            if(!isActive()){return;}
            window.update();
            returnbutton.update();
        }

        public void terminate(){
            super.terminate();
            back.dispose();
            clerk.dispose();
            window.dispose();
            returnbutton.dispose();
        }

        public void start(){
            super.start();
            startFadeIn(fadeSpeed());
        }

        public void stop(){
            super.stop();
            startFadeOut(fadeSpeed());
        }
	}

	static class Scene_Staff extends Scene_Base{
        Sprite back;
        Sprite staff;
        Sprite films;
        int line_number;
        int line_height;
        int exit_count;

        public void create(){
            super.create();
            Cache.stop_music();
            back = new Sprite(){
                public void render(GdxExt.ExtBatch batch){
					batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), Color.BLACK);
				}
            };
            staff = new Sprite(){
                String text;
                Font font;
                {
                    font = Cache.font("font/font_001");
                    // line_number is counted from the text once here, by splitting it on newlines.
                    text = GdxExt.MixFile.readString("data/staff.txt");
					z = 32;
                    line_number = text.split("\n").length;
                }
                public void render(GdxExt.ExtBatch batch){
                    batch.font = font;
                    batch.font.setColor(Color.WHITE);
                    // The line height is stored during render, so update's scroll limit uses
                    // whatever the last render measured, and 0 before the first render.
                    line_height = (int)batch.font.getLineHeight();
                    batch.draw_text(
                        text, 64, y,
                        Graphics.width(), Align.center, false
                    );
                    batch.font.reset();
                }
            };
            films = new Spriteset.BitmapSprite(){
                int posi;
                Color border = new Color(0.2f,0.2f,0.2f,1.0f);
                // A strip of eight frames: two drawn with the NONE image, then six CG images, each
                // 96 pixels tall.
                String[] images = new String[]{"NONE","NONE","CG01","CG02","CG03","CG04","CG05","CG06"};
                public void render(GdxExt.ExtBatch batch){
                    int w = 86, h = 96;
                    for(int i=0;i<images.length;i++){
                        DataManager.Data.Image image = DataManager.Data.images.get(images[i]);
                        // Each image is centred inside an 86 by 96 frame outlined at x 42, offset
                        // by the scroll position posi.
                        batch.draw_rect(42,posi+i*h,w,h,border);
                        draw_image(batch,
                            image,
                            42+(w-image.rect.width)/2,
                            posi+i*96+(h-image.rect.height)/2,
                            0
                        );
                    }
                    batch.fill_rect(32,0,10,Graphics.height(),Color.GRAY);
                    batch.fill_rect(128,0,10,Graphics.height(),Color.GRAY);
                    // 26 holes 12 pixels apart on both edge bars, shifted by posi%12 so they
                    // appear to move with the strip. Since posi only decreases, the shift stays
                    // between -11 and 0.
                    for(int i=0;i<26;i++){
                        batch.fill_rect(34,posi%12+i*12,6,8,Color.WHITE);
                        batch.fill_rect(130,posi%12+i*12,6,8,Color.WHITE);
                    }
                    // The strip moves one pixel on each frame whose count modulo 6 is 1, the same
                    // pace as the text scroll.
                    if(Graphics.frame_count() % 6 == 1){posi--;}
                }
            };
            Cache.play_music("audio/musik/0007");
		}

        public void terminate(){
            super.terminate();
            back.dispose();
            staff.dispose();
            films.dispose();
            Cache.stop_music();
		}

        public void update(){
            super.update();
            if(!isActive()){return;}
            // The text rises one pixel every sixth frame until its offset from mid-screen exceeds
            // the text's height. With 20 lines at 16 pixels, scrolling stops once y minus half the
            // screen height passes 320.
            if(staff.y - Graphics.height()/2 <= line_number * line_height){
                if(Graphics.frame_count() % 6 == 1){staff.y++;}
            }else{
                exit_count++;
            }
            // Compared with == so the move back to the logo is requested only once, 360 updates
            // after scrolling ends.
            if(exit_count == 360){
			    SceneManager.go_to(Scene_Logo.class);
            }
		}

        public void start(){
            super.start();
            // Twice the base length, so the credits fade in and out over 48 frames.
            startFadeIn(fadeSpeed() * 2);
        }

        public void stop(){
            super.stop();
            startFadeOut(fadeSpeed() * 2);
        }
	}

    // Mini games keep their lives in variable 72 and their score in variable 73.
    static class Scene_MiniGameBase extends Scene_Base{
        /**
         * Read when the scene is instantiated. The HUD, the give-up button and each game's logic
         * all use this one object.
         */
        GameObjects.Variables var = DataManager.slot.variables;
        Button button;

        /**
         * HUD drawn over every mini game: a dark bar along one edge, one heart per remaining life,
         * and the score. When no lives remain, it also draws the final score in large text.
         */
        class Front extends Spriteset.BitmapSprite{
            Color color = new Color(0f, 0f, 0f, 0.5f);
            Font font = Cache.font("font/font_001");
            DataManager.Data.Image heart = DataManager.Data.images.get("HEART");
            public Front(){z = 3;}
            public void render(GdxExt.ExtBatch batch){
                batch.fill_rect(0, Graphics.height() - 24, Graphics.width(), 24, color);
                batch.font = font;
                batch.draw_text("LIFE", 24, 178);
                // One heart every 8 pixels, so five lives take 40 pixels starting at x 24.
                for(int i=0,l=(int)var.get(72);i<l;i++){
                    draw_image(batch, heart, 24+i*8, 160, 0);
                }
                batch.draw_text("SCORE", 256, 178);
                // The score is zero-padded to five digits, so 42 shows as 00042.
                batch.draw_text(String.format("%05d", var.get(73)), 256, 178 - font.getLineHeight());
                batch.font.reset();
                super.render(batch);
                // While lives remain, the HUD stops after drawing its own image. The large result
                // text only appears after the game is over.
                if(var.get(72) > 0){
                    return;
                }
                batch.font = font;
                batch.font.setColor(Color.BLACK);
                batch.font.setScale(2.0f, 2.0f);
                batch.draw_text(
                    "YOUR SCORE:",
                    0,
                    120, Graphics.width(), Align.center, false
                );
                batch.draw_text(
                    "- "+ var.get(73) +" -",
                    0,
                    96, Graphics.width(), Align.center, false
                );
                batch.font.reset();
            }
        }

        public void create(){
            super.create();
            button = new Button(
                (Graphics.width() - 48) / 2, Graphics.height() - 20, 48, 20
            ){
                {
                    font = Cache.font("font/font_001");
                    windowskin = Cache.bitmap("grafik/0008");
                    text = "放弃";
                    z = 4;
                }
                // Giving up sets the lives to zero. Each game then counts 180 update calls and
                // pops back to the game menu.
                public void CallBack(){
                    var.set(72,0);
                }
            };
        }

        public void update(){
            super.update();
            if(!isActive()){return;}
            button.update();
		}

        public void terminate(){
            super.terminate();
            button.dispose();
        }

        public void start(){
            super.start();
            startFadeIn(fadeSpeed() * 2);
        }

        public void stop(){
            super.stop();
            startFadeOut(fadeSpeed() * 2);
        }
    }

    static class Scene_Flying extends Scene_MiniGameBase{
        /**
         * Frames left before another shot may be fired. Each shot sets it to 12.
         */
        int cd;
        Front front;
        Back back;
        /**
         * Holds the plane, the enemies and the bullets. Once lives run out the list is emptied,
         * and an empty list is what shows the result text and starts the end count.
         */
        List<FlyingObj> objs;

        class Back extends Sprite.BitmapSprite{
            Font font = Cache.font("font/font_001");
            
            public Back(){
                setBitmap(Cache.bitmap("grafik/map/0016"));
                zoom_y = zoom_x = (float)Graphics.height() / getBitmap().getHeight();
            }

            public void update(){
                x -= 8;
                if(x < (-128.0f * zoom_x)){x = 0;}
            }

            public void render(GdxExt.ExtBatch batch){
                super.render(batch);
                // The result text is drawn here only once the object list has been cleared.
                if(!objs.isEmpty()){
                    return;
                }
                batch.font = font;
                batch.font.setColor(Color.BLACK);
                batch.font.setScale(2.0f, 2.0f);
                batch.draw_text(
                    "YOUR SCORE:",
                    0, 120, Graphics.width(), Align.center, false
                );
                batch.draw_text("- "+ var.get(73) +" -",
                     0, 96, Graphics.width(), Align.center, false
                );
                batch.font.reset();
            }
        }

        class FlyingObj extends Spriteset.BitmapSprite{
            public void update(){}
            public boolean outofmap(){
                // Objects count as out of the map once they are more than 32 pixels beyond any
                // screen edge.
                if(x >= -32 && y >= -32 && x <= Graphics.width() + 32 && y <= Graphics.height() + 32){
                    return false;
                }
                return true;
            }
        }

        class Plane extends FlyingObj{
            public Plane(){
                load_image(DataManager.Data.images.get("LANZAPLANE"));
                x = 16;
                y = Graphics.height() / 2;
                z = 1;
            }

            public void update(){
                // Each enemy is tested against the plane with rectangles sized from the source
                // rectangles and placed at the sprite positions. A hit removes the enemy and costs
                // one life. The index loop reads the list again after each removal.
                for(int i=0;i<objs.size();i++){
                    FlyingObj obj = objs.get(i);
                    if(obj instanceof Enemy){
                        Rectangle rect1 = new Rectangle(obj.getSrcRect());
                        Rectangle rect2 = new Rectangle(getSrcRect());
                        rect1.x = obj.x;
                        rect1.y = obj.y;
                        rect2.x = x;
                        rect2.y = y;
                        if(rect1.overlaps(rect2)){
                            obj.dispose();
                            objs.remove(obj);
                            var.set(72, var.get(72) - 1);
                            Cache.play_stimme("audio/stimme/Hit04");
                        }
                    }
                }
            }
        }

        class Bullet extends FlyingObj{
            float fx,fy;
            public Vector2 v;
            public Bullet(Vector2 v){
                super();
                this.v = v;
                // The aim vector is scaled to length 6, so bullets move 6 pixels per frame in the
                // touched direction. An aim of (30, 40) becomes (3.6, 4.8).
                this.v.setLength(6f);
                // Bullets start at (48, half height), the same point update measures the aim from.
                fx = 48;
                fy = Graphics.height() / 2;
                z = 1;
                load_image(DataManager.Data.images.get("PILL"));
                Cache.play_stimme("audio/stimme/Atk00");
            }

            public void update(){
                fx += v.x;
                fy += v.y;
                // Floats keep the fractional movement, and the sprite position is the truncated
                // value.
                x = (int)fx;
                y = (int)fy;
                for(int i=0;i<objs.size();i++){
                    FlyingObj obj = objs.get(i);
                    if(obj instanceof Enemy){
                        Rectangle rect1 = new Rectangle(obj.getSrcRect());
                        Rectangle rect2 = new Rectangle(getSrcRect());
                        rect1.x = obj.x;
                        rect1.y = obj.y;
                        rect2.x = x;
                        rect2.y = y;
                        if(rect1.overlaps(rect2)){
                            obj.dispose();
                            dispose();
                            objs.remove(obj);
                            objs.remove(this);
                            // A hit removes both sprites and adds one point. The method returns
                            // because this bullet is no longer in the list.
                            var.set(73, var.get(73) + 1);
                            Cache.play_stimme("audio/stimme/Hit02");
                            return;
                        }
                    }
                }
            }
        }

        class Enemy extends FlyingObj{
            float fx,fy;
            int type = GdxExt.rand(3);
            float speed = GdxExt.rand(3) + 1;

            public Enemy(){
                super();
                fx = Graphics.width();
                fy = GdxExt.rand(Graphics.height() - 48 + 24);
                z = 1;
                load_image(DataManager.Data.images.get("FUNNY"));
                // Running update once in the constructor sets the sprite position before the first
                // render.
                update();
            }

            public void update(){
                fx -= speed;
                switch(type){
                case 0:
                    // Divides the vertical gap to mid-screen by the frames left before fx reaches
                    // -16, so enemies drift toward the centre line as they cross. With fy 40, mid
                    // 90, fx 200 and speed 2, the step is 50/108, about 0.46.
                    fy += (Graphics.height() / 2 - fy) / ((fx - (-16)) / speed);
                    break;
                case 1:
                    fy += (
                        (Graphics.height() / 2 - fy) / ((fx - (-16)) / speed) + 
                        Math.cos(fx/32) * 8
                    );
                    break;
                case 2:
                    fx += Math.cos(Graphics.frame_count() / 4) * 2;
                    fy += (
                        (Graphics.height() / 2 - fy) / ((fx - (-16)) / speed) + 
                        Math.sin(fx/32) * 8
                    );
                    break;
                }
                x = (int)fx;
                y = (int)fy;
            }
        }

        public void create(){
            super.create();
            // Five lives and a zero score, written to the shared variables that the HUD reads.
            var.set(72, 5);
            var.set(73, 0);
            front = new Front();
            back = new Back();
            objs = new ArrayList<FlyingObj>();
            objs.add(new Plane());
            Cache.stop_music();
            Cache.play_music("audio/musik/0008");
        }

        public void terminate(){
            super.terminate();
            Cache.stop_music();
            front.dispose();
            back.dispose();
            for(FlyingObj obj : objs){
                obj.dispose();
            }
        }

        int over_count;
        public void update(){
            super.update();
            if(!isActive()){return;}
            back.update();
            if(objs.isEmpty()){
                // The game-over count only advances once the list is empty, and the scene pops
                // after 180 such updates.
                over_count++;
                if(over_count >= 180){
                    SceneManager.pop();
                }
            }
            // At zero lives, every object is disposed and the list cleared. That ends the game and
            // starts the count on the next update.
            if(var.get(72) <= 0){
                for(FlyingObj obj : objs){
                    obj.dispose();
                }
                objs.clear();
                return;
            }else{
                for(int i=0;i<objs.size();i++){
                    FlyingObj obj = objs.get(i);
                    obj.update();
                    if(obj.outofmap()){
                        obj.dispose();
                        objs.remove(obj);
                    }
                }
                // Every 30 frames an enemy is added while the list holds fewer than 4 plus
                // score/10 objects, counting the plane and bullets. At a score of 25 the cap is 6.
                if(Graphics.frame_count() % 30 == 1 && objs.size() < 4 + var.get(73)/10){
                    objs.add(new Enemy());
                }
                if(cd <= 0){
                    if(Input.just_touched()){
                        Vector3 point = Input.first_touch_point();
                        // The aim is the vector from the bullet's start point to the first touch.
                        Vector2 aim = new Vector2(point.x, point.y)
                            .sub(new Vector2(48,Graphics.height() / 2));
                        objs.add(new Bullet(aim));
                        cd = 12;
                    }
                }else{
                    cd--;
                }
            }
        }
    }

    static class Scene_PKick extends Scene_MiniGameBase{
        class Back extends Spriteset.BitmapSprite{
            Color color = new Color(0f, 0f, 0f, 0.5f);
            Font font = Cache.font("font/font_001");

            public Back(){
                z = -1;
                setBitmap(Cache.bitmap("grafik/map/0016"));
                zoom_y = zoom_x = (float)Graphics.height() / getBitmap().getHeight();
            }

            public void render(GdxExt.ExtBatch batch){
                super.render(batch);
                batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), color);
                //goalgate
                draw_image(batch, DataManager.Data.images.get("GOALGATE"),
                    Graphics.width() - 156, 96, 0
                );
            }
        }

        class Front extends Spriteset.BitmapSprite{
            Color color = new Color(0f, 0f, 0f, 0.5f);
            Font font = Cache.font("font/font_001");
            DataManager.Data.Image heart = DataManager.Data.images.get("HEART");
            Rect[] scopes;

            public Front(){
                z = 3;
                scopes = new Rect[6];
                // Six 24-pixel target squares in two rows of three, starting at (48, 64). Index 4
                // lands at (72, 88).
                for(int i=0;i<scopes.length;i++){
                    scopes[i] = new Rect(
                        24+24 + (i % 3) * 24,
                        64 + (i / 3) * 24,
                        24, 24
                    );
                }
            }

            public void render(GdxExt.ExtBatch batch){
                for(int i=0;i<scopes.length;i++){
                    Rect scope = scopes[i];
                    // The selected direction is drawn with SCOPE1 and every other square with
                    // SCOPE2.
                    draw_image(batch, DataManager.Data.images.get("SCOPE" + (i== direction ? 1 : 2)),
                        scope.x, scope.y, 0
                    );
                }
                batch.fill_rect(0, Graphics.height() - 24, Graphics.width(), 24, color);
                batch.font = font;
                batch.draw_text("LIFE", 24, 178);
                for(int i=0,l=(int)var.get(72);i<l;i++){
                    draw_image(batch, heart, 24+i*8, 160, 0);
                }
                batch.draw_text("SCORE", 256, 178);
                batch.draw_text(String.format("%05d", var.get(73)), 256, 178 - font.getLineHeight());
                batch.font.reset();
                super.render(batch);
                if(var.get(72) > 0){
                    return;
                }
                batch.font = font;
                batch.font.setColor(Color.BLACK);
                batch.font.setScale(2.0f, 2.0f);
                batch.draw_text(
                    "YOUR SCORE:",
                    0,
                    120, Graphics.width(), Align.center, false
                );
                batch.draw_text(
                    "- "+ var.get(73) +" -",
                    0,
                    96, Graphics.width(), Align.center, false
                );
                batch.font.reset();
            }

            /**
             * Only the first scope containing the touch is taken, and only while aiming.
             */
            public void update(){
                if(step == 0 && Input.just_touched()){
                    Vector3 point = Input.first_touch_point();
                    for(int i=0;i<scopes.length;i++){
                        Rect scope = scopes[i];
                        if(scope.intersect((int)point.x, (int)point.y)){
                            direction = i;
                            break;
                        }
                    }
                }
            }
        }

        class Shooter extends Button{
            public Shooter(){
                super(48,32,72,20);
                font = Cache.font("font/font_001");
                windowskin = Cache.bitmap("grafik/0008");
                text = "SHOOT!!";
            }
            public void CallBack(){
                // Only acts while aiming. It picks the keeper's direction, records or reuses
                // last_keeper, and moves the scene to the kick step.
                if(step == 0){
                    pause_count = 0;
                    keeper_direction = GdxExt.rand(6);
                    if(GdxExt.rand(3) == 0){ //33% copyed keeper
                        // last_keeper starts at 0, so a copy on the very first kick sends the
                        // keeper to index 0.
                        keeper_direction = last_keeper;
                    }else{
                        last_keeper = keeper_direction;
                    }
                    step = 1;
                }
            }
        }

        class Kicker extends Spriteset.BitmapSprite{
            private int _type;
            public Kicker(){
                x = Graphics.width() - 128;
                y = 24;
                setType(0);
            }
            public void update(){
                // Switches to the second kicker image on every update during the kick.
                setType(1);
            }
            public void setType(int value){
                _type = value;
                load_image(DataManager.Data.images.get("KICKER" + (_type + 1)));
            }
        }

        class JABULANI extends Spriteset.BitmapSprite{
            private Vector2 origin = new Vector2(Graphics.width() - 120,28);
            /**
             * The initializers put both the float and the sprite coordinates at the origin before
             * the constructor runs.
             */
            public float fx = (x = (int)origin.x);
            public float fy = (y = (int)origin.y);
            public JABULANI(){
                load_image(DataManager.Data.images.get("JABULANI"));
            }
            public void update(){
                // z is 4 when the keeper chose the same square and 0 otherwise.
                z = keeper_direction == direction ? 4 : 0;
                Rect end = areas[direction];
                // The velocity is recomputed from the origin each frame, so the ball follows a
                // straight line at 6 pixels per frame. Once fy reaches the target row, the kick
                // enters the pause step.
                Vector2 v = new Vector2(end.x,end.y).sub(origin);
                v.setLength(6f);
                if(fy >= end.y){
                    step = 2;
                    return;
                }
                fx += v.x;
                fy += v.y;
                x = (int) fx;
                y = (int) fy;
                angle += 1;
            }
        }

        class Keeper extends Spriteset.BitmapSprite{
            public float fx,fy;
            private Vector2 origin = new Vector2(Graphics.width() - 128, 88);
            private int _type;
            public Keeper(){
                fx = (x = (int)origin.x);
                fy = (y = (int)origin.y);
                setType(0);
            }
            public void update(){
                setType(1);
                Rect end = areas[keeper_direction];
                Vector2 v = new Vector2(end.x,end.y).sub(origin);
                v.setLength(2f);
                // The keeper image is mirrored when its target lies to the right of its origin.
                mirror = (v.x > 0);
                // The keeper moves 2 pixels per frame, slower than the ball, and stops once it
                // reaches its target row.
                if(fy >= end.y){
                    return;
                }
                fx += v.x;
                fy += v.y;
                x = (int) fx;
                y = (int) fy;
            }
            public void setType(int value){
                _type = value;
                load_image(DataManager.Data.images.get("KEEPER" + (_type + 1)));
            }
        }

        /**
         * Six target points matching the scope indexes: three columns 24 pixels apart and two rows
         * at y 96 and y 112. Width and height are 0, so only the corner is used.
         */
        private Rect[] areas = new Rect[]{
            new Rect(Graphics.width() - 128 + 7 - 24, 96,0,0),
            new Rect(Graphics.width() - 128 + 7, 96,0,0),
            new Rect(Graphics.width() - 128 + 7 + 24, 96,0,0),
            new Rect(Graphics.width() - 128 + 7 - 24, 112,0,0),
            new Rect(Graphics.width() - 128 + 7, 112,0,0),
            new Rect(Graphics.width() - 128 + 7 + 24, 112,0,0)
        };
        Back back;
        Front front;
        Shooter shooter;
        Kicker kicker;
        JABULANI jabulani;
        Keeper keeper;
        /**
         * 0 while aiming, 1 while the ball flies, 2 during the pause before the result is scored.
         */
        int step;
        int direction = 1;
        int keeper_direction;
        int last_keeper;
        int pause_count = 0;

        public void create(){
            super.create();
            var.set(72, 5);
            var.set(73, 0);
            back = new Back();
            front = new Front();
            shooter = new Shooter();
            kicker = new Kicker();
            jabulani = new JABULANI();
            keeper = new Keeper();
        }

        public void terminate(){
            super.terminate();
            back.dispose();
            front.dispose();
            shooter.dispose();
            kicker.dispose();
            jabulani.dispose();
            keeper.dispose();
        }

        int over_count;
        public void update(){
            super.update();
            if(!isActive()){return;}
            if(var.get(72) <= 0){
                over_count++;
                if(over_count >= 180){
                    SceneManager.pop();
                }
                return;
            }
            // During the kick, only the three moving sprites update. The return skips the front
            // and the shooter, so touches are ignored.
            if(step == 1){
                kicker.update();
                jabulani.update();
                keeper.update();
                return;
            }else if(step == 2){
                pause_count++;
                // After 48 pause frames the kick is scored: a different square adds a point and
                // the same square costs a life. Fresh sprites are then built, back at their start
                // positions.
                if(pause_count >= 48){
                    if(direction != keeper_direction){
                        var.set(73, var.get(73) + 1);
                    }else{
                        var.set(72, var.get(72) - 1);
                    }
                    step = 0;
                    kicker.dispose();
                    jabulani.dispose();
                    keeper.dispose();
                    kicker = new Kicker();
                    jabulani = new JABULANI();
                    keeper = new Keeper();
                }
            }
            front.update();
            shooter.update();
        }
    }

    static class Scene_Jumping extends Scene_MiniGameBase{
        /**
         * Scroll speed in pixels per frame, which is also the amount added to the score each
         * frame.
         */
        long step;
        int spacecount;
        int over_count;
        Runner runner;
        List<Stone> stones;
        Back back;
        Back2 back2;
        Front front;

        //interactive object
        class Runner extends Spriteset.BitmapSprite{
            int state,frame,h,jump,immune;
            Runner(){
                z = 1;
            }
            public void update(){
                load_image(DataManager.Data.images.get("RUNNER" + (frame+1)));
                x = 96;
                y = (48 + h);
                // The score grows by the scroll speed every frame, so it measures distance
                // travelled. Stones use it as their scroll position.
                var.set(73, var.get(73) + step);
                if(Graphics.frame_count() % 4 == 0){
                    // The run animation steps from 5 down to 0 and wraps, once every 4 frames.
                    frame = (frame <= 0) ? 5 : (frame - 1);
                }
                if(h <= 0){
                    if(Input.just_touched()){
                        // A jump sets h to 1 and jump to -8. Every other frame jump rises and h
                        // becomes 64 - jump². That gives 15 at -7, 64 at 0 and 15 at 7, and at 8
                        // the runner lands with h 0, after about 32 frames aloft.
                        h = 1;
                        jump = -8;
                        Cache.play_stimme("audio/stimme/Jump");
                    }
                }else{
                    if(Graphics.frame_count() % 2 == 0){
                        jump++;
                        h = (int)(-Math.pow(jump,2D) + 64);
                        if(jump >= 8){
                            h = 0;
                        }
                    }
                }
                h = Math.max(h,0);
                // Speed is score/1200 + 2, so 2 at the start and 3 from a score of 1200.
                step = var.get(73)/1200+2;
                //spawning
                spacecount++;
                // A stone may appear once more than 48 frames have passed since the last one and
                // the score is above 160. Each eligible frame has a 40 percent chance.
                if(spacecount > 48 && var.get(73) > 160 && Math.random()* 100 < 40){
                    spacecount = 0;
                    // Placing the stone at the current score plus the screen width puts it at the
                    // right edge when it spawns.
                    stones.add(new Stone(var.get(73) + Graphics.width()));
                }
                // While immune, the runner is visible only in the second half of each 20-frame
                // cycle, so it blinks.
                visible = (immune <= 0) || (immune > 0 && Graphics.frame_count() % 20 >= 10);
                if(immune > 0){immune--;return;}
                //collision with stones
                Rectangle rect1 = new Rectangle(getSrcRect());
                rect1.x = x;rect1.y = y;
                for(int i=0;i<stones.size();i++){
                    Stone stone = stones.get(i);
                    Rectangle rect2 = new Rectangle(stone.getSrcRect());
                    rect2.x = stone.x;rect2.y = stone.y;
                    if(rect1.overlaps(rect2)){
                        Cache.play_stimme("audio/stimme/GoodBy");
                        var.set(72, var.get(72) - 1);
                        // A hit costs one life and grants 60 frames of immunity. break stops
                        // further hits on the same frame.
                        immune = 60;
						break;
                    }
                }
            }
        }

        class Stone extends Spriteset.BitmapSprite{
            long l;
            public Stone(long length){
                z = 1;
                l = length;
                load_image(DataManager.Data.images.get("STONE"));
            }
            public void update(){
                // The stone's screen x is its spawn distance minus the current score, so it
                // scrolls left at the same speed as the ground.
                x = (int)(l - var.get(73));
                y = 48;
            }
        }

        class Back extends Spriteset.BitmapSprite{
            public Back(){
                load_image(DataManager.Data.images.get("GRASS"));
                zoom_y = zoom_x = 3f;
            }
            public void update(){
                x -= step;
                // The ground moves at the current speed and wraps back to 0 after 64 pixels.
                if(x < -64){x = 0;}
            }
        }

        class Back2 extends Sprite.BitmapSprite{
            Color color = new Color(0f, 0f, 0f, 0.5f);
            Font font = Cache.font("font/font_001");

            public Back2(){
                z = -1;
                setBitmap(Cache.bitmap("grafik/map/0016"));
                zoom_y = zoom_x = (float)Graphics.height() / getBitmap().getHeight();
            }
            public void update(){
                x -= step;
                if(x < (-128.0f * zoom_x)){x = 0;}
            }
            public void render(GdxExt.ExtBatch batch){
                super.render(batch);
                batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), color);
            }
        }

        public void create(){
            super.create();
            // Three lives and a zero score, shared with the HUD.
            var.set(72, 3);
            var.set(73, 0);
            front = new Front();
            back = new Back();
            back2 = new Back2();
            runner = new Runner();
            stones = new ArrayList<Stone>();
            Cache.stop_music();
            Cache.play_music("audio/musik/0008");
		}
		
        public void update(){
            super.update();
            if(!isActive()){return;}
            if(var.get(72) <= 0){
                over_count++;
                if(over_count >= 180){
                    SceneManager.pop();
                }
                return;
            }
            back.update();
            back2.update();
            runner.update();
            for(int i=0;i<stones.size();i++){
                Stone stone = stones.get(i);
                stone.update();
                // Stones more than 32 pixels past the left edge are disposed and removed.
                if(stone.x < -32){
                    stone.dispose();
                    stones.remove(stone);
                }
            }
        }

        public void terminate(){
            super.terminate();
            Cache.stop_music();
            front.dispose();
            back.dispose();
            back2.dispose();
            runner.dispose();
            for(Stone stone : stones){
                stone.dispose();
            }
        }
    }

    static class Scene_Catching extends Scene_MiniGameBase{
        int over_count;
        Back back;
        Back2 back2;
        Catcher catcher;
        Front front;
        List<Droping> drops;

        class Back extends Spriteset.BitmapSprite{
            public Back(){
                // The grass layer uses z 2, above the catcher and the drops at z 1 or 0.
                z = 2;
                load_image(DataManager.Data.images.get("GRASS"));
                zoom_y = zoom_x = 3f;
            }
        }

        class Back2 extends Sprite.BitmapSprite{
            Color color = new Color(0f, 0f, 0f, 0.5f);
            Font font = Cache.font("font/font_001");

            public Back2(){
                z = -1;
                setBitmap(Cache.bitmap("grafik/map/0016"));
                zoom_y = zoom_x = (float)Graphics.height() / getBitmap().getHeight();
            }
            public void render(GdxExt.ExtBatch batch){
                super.render(batch);
                batch.fill_rect(0, 0, Graphics.width(), Graphics.height(), color);
            }
        }

        class Catcher extends Spriteset.BitmapSprite{
            public Catcher(){
                load_image(DataManager.Data.images.get("CATCHER"));
                z = 1;
                y = 48;
                x = (int)((Graphics.width() - getSrcRect().width) / 2f);
            }
            public void update(){
                // While touched, the catcher moves 4 pixels toward the touch if the touch is
                // outside its span. It is then clamped so it stays fully on screen.
                if(Input.is_touched()){
                    Vector3 point = Input.first_touch_point();
                    if(point.x < x){
                        x-=4;
                    }
                    if(point.x > x + getSrcRect().width){
                        x+=4;
                    }
                    x = (int)Math.max(0,Math.min(Graphics.width()-getSrcRect().width,x));
                }
            }
        }

        class Droping extends Spriteset.BitmapSprite{
            int type,speed;
            boolean clock = GdxExt.rand(2) == 0;
            public Droping(){
                type = GdxExt.rand(3);
                load_image(DataManager.Data.images.get("DROPING" + (type + 1)));
                int start_x = GdxExt.rand(Graphics.width());
                // The start x is kept between 48 and the screen width minus 48 minus the image
                // width.
                start_x = (int)Math.max(48,Math.min(Graphics.width()-48-getSrcRect().width,start_x));
                x = start_x;
                // Drops start at y equal to the screen height and lose one y per frame, moving
                // toward the catcher at y 48.
                y = Graphics.height();
            }
            public void update(){
                y--;
                angle += clock ? 2 : -2;
            }
        }

        public void create(){
            super.create();
            var.set(72, 3);
            var.set(73, 0);
            back = new Back();
            back2 = new Back2();
            catcher = new Catcher();
            front = new Front();
            drops = new ArrayList<Droping>();
            Cache.stop_music();
            Cache.play_music("audio/musik/0008");
		}
		
        public void update(){
            super.update();
            if(!isActive()){return;}
            if(var.get(72) <= 0){
                over_count++;
                if(over_count >= 180){
                    SceneManager.pop();
                }
                return;
            }
            catcher.update();
            Rectangle rect1 = new Rectangle(catcher.getSrcRect());
            rect1.x = catcher.x;rect1.y = catcher.y;
            for(int i=0;i<drops.size();i++){
                Droping droping = drops.get(i);
                droping.update();
                Rectangle rect2 = new Rectangle(droping.getSrcRect());
                rect2.x = droping.x;rect2.y = droping.y;
                // The miss test comes first. A drop whose y has gone below 48 minus its height is
                // past the catcher and costs a life; otherwise an overlap with the catcher scores
                // a point.
                if(droping.y < 48f-rect2.height){
                    Cache.play_stimme("audio/stimme/Whistle");
                    droping.dispose();
                    drops.remove(droping);
                    var.set(72, var.get(72) - 1);
                }else if(rect1.overlaps(rect2)){
                    Cache.play_stimme("audio/stimme/MoneyGet");
                    droping.dispose();
                    drops.remove(droping);
                    var.set(73, var.get(73) + 1);
                }
            }
            // A drop is added on every 16th frame when rand(4) returns 0.
            if(Graphics.frame_count() % 16 == 0 && GdxExt.rand(4)==0){
                drops.add(new Droping());
            }
        }

        public void terminate(){
            super.terminate();
            Cache.stop_music();
            back.dispose();
            back2.dispose();
            catcher.dispose();
            front.dispose();
            for(int i=0;i<drops.size();i++){
                Droping droping = drops.get(i);
                droping.dispose();
            }
        }
    }
}
