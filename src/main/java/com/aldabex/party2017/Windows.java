/*
 * Builds the in-game menu windows: an item list, a status sheet with skill buttons, a save-slot
 * button and a shop. Items and Status slide in from the left edge 16 px per update until centred,
 * and slide back out once endsign is set. Each window owns its child buttons as separate objects,
 * updates them from its own update and disposes them in dispose. The shop and item buttons act on
 * the shared DataManager.slot, changing player inventories and the money variable. Base adds text
 * substitution of variable values and player names.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.graphics.Color;
import com.aldabex.gdxs.Bitmap;
import com.aldabex.gdxs.Button;
import com.aldabex.gdxs.Font;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Graphics;
import com.aldabex.gdxs.Window;
import com.aldabex.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Windows {
	/**
	 * Base draws no content itself; subclasses override render to fill the window.
	 */
	static class Base extends Window {
		public Base(int vx, int vy, int w, int h) {
			super(vx, vy, w, h);
		}
		@Override
		public void render(GdxExt.ExtBatch batch, int ox, int oy) {}
		
		/**
		 * Replaces \V[n] with slot variable n, then \N[n] with the name of player n, then
		 * collapses backslash pairs; matching ignores case, so \v[3] works too. Example: "\N[0]
		 * has \V[12]" takes the digits 0 and 12 via Utils.getNumbers and becomes player 0's name,
		 * " has ", and variable 12's value.
		 */
		public String convert_escape_characters(String text){
			String result = new String(text);
			DataManager.Slot slot = DataManager.slot;
			Matcher m;
			Pattern pattern;
			pattern = Pattern.compile("\\\\V\\[[0-9]+\\]",Pattern.CASE_INSENSITIVE);
			// The matcher is rebuilt after each single replacement, so the scan restarts from the
			// start and any \V[n] produced by a replacement is also expanded.
			for(m = pattern.matcher(result);m.find(); m = pattern.matcher(result)){
				result = m.replaceFirst(slot.variables.get(
						Integer.parseInt(Utils.getNumbers(m.group()))
						)  + "");
			}
			pattern = Pattern.compile("\\\\N\\[[0-9]+\\]",Pattern.CASE_INSENSITIVE);
			for(m = pattern.matcher(result);m.find(); m = pattern.matcher(result)){
				result = m.replaceFirst(slot.players.get(
						Integer.parseInt(Utils.getNumbers(m.group()))
						).name  + "");
			}
			// A doubled backslash stands for one.
			pattern = Pattern.compile("\\\\\\\\",Pattern.CASE_INSENSITIVE);
			// Repeating replaceAll keeps halving runs of backslashes: four become two, then one.
			for(m = pattern.matcher(result);m.find(); m = pattern.matcher(result)){
				result = m.replaceAll("\\\\");
			}
			return result;
			
		}
	}
	
	/**
	 * A 172x112 item window that starts fully off-screen to the left and shows the selected item's
	 * name and description above a grid of item icons.
	 */
	static class Items extends Base {
		public boolean endsign;
		private Font _font;
		private GameObjects.Player _player;
		private DataManager.Data.Item _cItem;
		private List<ItemButton> _buttons;
		public Items(GameObjects.Player player) {
			super(0,0,172,112);
			// Vertically centred, then raised by 8: on a 180 px screen, (180-112)/2+8 = 42.
			this.y = (Graphics.height() - this.height) / 2 + 8;
			this.x = -this.width;
			this.z = 59271111;
			this._font = Cache.font("font/font_001");
			this._player = player;
			this.windowskin = Cache.bitmap("grafik/0009");
			this.alpha = 1.0F; 
			
			refresh();
		}
		/**
		 * Slides right 16 px per call and clamps at the centre; with width 320 the target is 74
		 * and the window gets there from -172 on the 16th update. With endsign set it moves left
		 * with no lower bound. Buttons update after the move, so they follow the window.
		 */
		public void update() {
			int tx = (Graphics.width() - this.width) / 2;
			int step = 16;
			this.x += step * (endsign ? -1 : 1);
			if (this.x >= tx) this.x = tx;
			for(int i = 0;i < _buttons.size();i++){
				ItemButton ib = _buttons.get(i);
				ib.update();
			}
		}
		/**
		 * Rebuilds one button per item the player holds, disposing the old ones first, and clears
		 * the selection so no stale item stays in the detail area.
		 */
		public void refresh(){
			if(_buttons == null){
				_buttons = new ArrayList<ItemButton>();
			}
			for(ItemButton ib:_buttons){ib.dispose();}
			_buttons.clear();
			List<DataManager.Data.Item> items = _player.getItems();
			int counter = 0;
			for(DataManager.Data.Item item:items){
				_buttons.add(new ItemButton(item,counter));
				counter++;
			}
			setItem(null);
		}
		
		@Override
		public void dispose() {
			super.dispose();
			// The item buttons are separate objects, so they go with the window.
			for(ItemButton ib:_buttons){ib.dispose();}
		}
		
		public void setItem(DataManager.Data.Item item){
			_cItem = item;
		}
		/**
		 * With no selection a placeholder name and empty description are shown; the two 1 px
		 * rules, white and then black offset by one pixel, sit 26 px below the top edge.
		 */
		public void render(GdxExt.ExtBatch batch, int ox, int oy) {
			int w = this.width - this.padding * 2;
			batch.font = _font;

			batch.font.setColor(Color.WHITE);
			
			String name = (_cItem != null ? '[' + _cItem.name + ']': "无");
			String descript = (_cItem != null ? _cItem.des : new String());
			batch.draw_text(name, ox, oy + this.height - _font.getLineHeight(), w, 1, true);
			batch.draw_text(descript, ox, oy + this.height - _font.getLineHeight() * 3.0F, w, -1, true);
			
			batch.font.reset(); 
			
			batch.fill_rect(ox, oy + this.height - 26,w,1,Color.WHITE);
			batch.fill_rect(ox + 1, oy + this.height - 26 - 1,w,1,Color.BLACK);
		}
		/**
		 * A 32x32 icon button laid out in a grid five wide with a 34 px pitch, rows stacking
		 * downward from 38 px above the window's y.
		 */
		class ItemButton extends Button {
			private static final int w = 34;
			private Bitmap bitmap = Cache.bitmap("grafik/icon");
			private DataManager.Data.Item _item;
			private int _index;
			public ItemButton(DataManager.Data.Item item, int index) {
				super(0, 0, 32, 32);
				this._item = item;
				this._index = index;
				this.z = 59271111;
				this.windowskin = Cache.bitmap("grafik/0009");
				this.update();
			}

			public void update() {
				super.update();
				int ox = Items.this.x + 2;
				int oy = Items.this.y + 38;
				// Index 7 gives column 2 and row 1: x = window x + 2 + 68, y = window y + 38 - 34.
				this.x = ox + w * (this._index % 5);
				this.y = oy - w * (this._index / 5);
			}

			public void render(GdxExt.ExtBatch batch, int ox, int oy) {
				// The icon sheet has 16 cells of 32x32 per row: icon 18 is read from column 2, row
				// 1, at source (64, 32).
				batch.draw(bitmap,ox - padding,oy - padding,32,32,32 * (_item.icon % 16),32 * (_item.icon / 16), 32, 32, false, false);
				super.render(batch, ox, oy);
			}
			@Override
			public void preCallBack(){
				// Selecting the button shows its item in the window's detail area.
				Items.this.setItem(_item);
			}
			@Override
			public void CallBack() {
				Cache.play_stimme("audio/stimme/Command01");
				// Using the item can change the inventory, so the window rebuilds its buttons
				// right after, which also disposes this button.
				Items.this._player.use_item(_item);
				Items.this.refresh();
			}

			
		}
	}
	/**
	 * A 178x96 status window: the left 128 px show HP, stamina, six stats and the name; the right
	 * part lists skill buttons and the selected skill's input hint.
	 */
	static class Status extends Base {
	
		public boolean endsign;
		private Font _font,_font2;
		private GameObjects.Player _player;
		/**
		 * Order matches the stats array in render_left: punch, kick, speed, power, aim, defense.
		 */
		private static final String[] names = {"拳","腿","速度","力量","准度","防守",};
		private static final int sub_width = 128;
		private List<Skill_Button> _skills = new ArrayList<Skill_Button>();
		
		private String _hint;//描述技能的帮助信息
		
		public void setHint(String hint){
			this._hint = hint;
		}
		public Status(GameObjects.Player player) {
			super(0,48,178,96);

			this.x = -this.width;
			this.z = 59271111;
			this._font = Cache.font("font/font_001");
			this._font2 = Cache.font("font/font_000");
			this._player = player;
			this.windowskin = Cache.bitmap("grafik/0009");
			this.alpha = 1.0F; 
		
			List<Integer> skill_ids = player.getSkillIds();
			for(int i = 0;i < skill_ids.size();i++){
				// Each skill id is looked up in the global skill table, and the list index sets
				// the button's vertical slot.
				Skill_Button btn = new Skill_Button(i,DataManager.Data.skills.get(skill_ids.get(i)));
				btn.z = this.z; //层
				this._skills.add(btn);
			}
			update();
		}
		

		/**
		 * Same slide as Items; skill buttons are right-aligned inside the window, 58 px wide plus
		 * a 2 px gap from the right edge.
		 */
		public void update() {
			int tx = (Graphics.width() - this.width) / 2;
			int step = 16;
			this.x += step * (endsign ? -1 : 1);
			if (this.x >= tx) this.x = tx;
			
			for(Skill_Button skl:this._skills){
				skl.x = this.x + this.width - (skl.width + 2);
				skl.update();
			}
			
		}
		
	    @Override  
	    public void dispose() {  
	    	super.dispose();
	        for(Skill_Button skl:this._skills){ 
	        	skl.dispose();  
	        }
	    }  

		public void render_left(GdxExt.ExtBatch batch,int ox,int oy){
			batch.font = this._font;
			// The left panel splits into two columns of pw/2, each label and value sharing one box
			// with different alignment arguments.
			int pw = (this.sub_width) - this.padding * 2;
			batch.font.setColor(Color.ROYAL);
			batch.draw_text("生命", ox,oy + 6.0F*_font.getLineHeight(),pw / 2 - 4,-1, true);
			batch.draw_text("体力", ox + pw / 2,oy + 6.0F*_font.getLineHeight(),pw / 2 - 4,-1, true);
			batch.font = this._font2;
			batch.font.setColor(Color.WHITE);
			batch.draw_text(this._player.getHp() + "/" + this._player.getParam("maxhp"), ox,oy + 6.0F*_font.getLineHeight(),pw / 2 - 4, 0, true);
			batch.draw_text(this._player.getSt() + "/" + this._player.getParam("maxst"), ox + pw / 2,oy + 6.0F*_font.getLineHeight(),pw / 2 - 4, 0, true);
			
			
			int[] stats = new int[]{this._player.getParam("punch"),this._player.getParam("kick"),
					this._player.getParam("speed"),this._player.getParam("power"),
					this._player.getParam("aim"),this._player.getParam("defense"),};
			for(int i = 0;i < names.length;i++){
				batch.font = this._font;
				batch.font.setColor(Color.ROYAL);
				batch.draw_text(names[i],ox + i / 3 * pw / 2,oy + (i % 3 + 3) * _font.getLineHeight(),pw / 2 - 4,-1, true);
				batch.font = this._font2;
				batch.font.setColor(Color.WHITE);
				batch.draw_text(
						stats[i]+"" ,
						ox + i / 3 * pw / 2,oy + (i % 3 + 3) * _font.getLineHeight(),pw / 2 - 4, 0, true);
			}
			batch.font.setColor(Color.WHITE);
			batch.draw_text(this._player.name, ox,oy + this.height - batch.font.getLineHeight(),pw, 1, true);
			batch.font.reset();
		}
		/**
		 * The hint is placed at the window's own x and a fixed y of 64 across the full width, not
		 * relative to ox and oy.
		 */
		public void render_right(GdxExt.ExtBatch batch,int ox,int oy){
			int pw = (this.width - this.sub_width) - this.padding * 3;
			batch.font = _font;
			batch.font.setColor(Color.WHITE);
			batch.draw_text("特殊技能", ox,oy + this.height - batch.font.getLineHeight(),pw, 1, true);
			if(_hint != null){
				batch.draw_text(_hint, this.x, 64, this.width, 1, true);
			}
			batch.font.reset();
		}
		@Override
		public void render(GdxExt.ExtBatch batch, int ox, int oy) {
			// The left panel is drawn 2 px further left; the right panel starts sub_width px to
			// the right.
			render_left(batch,ox - 2,oy);
			render_right(batch,ox + this.sub_width,oy);

		}

		/**
		 * Maps a skill type to the button combination that triggers it; an unknown type gives an
		 * empty string.
		 */
		public static String getHint(String key){
			switch(key){
			
			case "special":
				return "Y键";
			case "slidespecial":
				return "跑+Y键";
			case "airspecial":
				return "跳+Y键";
			case "dashairspecial":
				return "跑+跳+Y键";
				
			case "punch":
				return "A键";
			case "slidepunch":
				return "跑+A键";
			case "airpunch":
				return "跳+A键";
			case "dashairpunch":
				return "跑+跳+A键";
				
			case "kick":
				return "B键";
			case "slidekick":
				return "跑+B键";
			case "airkick":
				return "跳+B键";
			case "dashairkick":
				return "跑+跳+B键";
				
			case "punch2":
				return "A键*2";
			case "punch3":
				return "A键*3";
			case "punch4":
				return "A键*4";
				
			case "kick2":
				return "A键+B键";
			case "kick3":
				return "A键*2+B键";
			case "kick4":
				return "A键*3+B键";
			default:
				return new String();
			}
		}
		/**
		 * A 58x16 skill button whose y starts at 108 and drops 18 px per index: index 2 sits at y
		 * 72.
		 */
		class Skill_Button extends Button{
			private DataManager.Data.Skill _skill;
			private Font _font = Cache.font("font/font_001");
			public Skill_Button(int index,DataManager.Data.Skill skill) {
				super(0, 108, 58,16);
				this._skill = skill;
				this.windowskin = Cache.bitmap("grafik/0009");
				this.y -= index * (this.height + 2);
			}
			
			public void render(GdxExt.ExtBatch batch, int ox, int oy) {
				batch.font = this._font;
				batch.font.setColor(Color.WHITE);
				batch.draw_text(this._skill.name, ox, oy + this.height - _font.getLineHeight() , width - padding * 2, 1, true);
				batch.font.reset();
				super.render(batch, ox, oy);
			}
			@Override
			public void CallBack(){
				// Clicking shows "[skill name] combination" through getHint.
				Status.this.setHint('['+this._skill.name + ']' + ' ' + Status.getHint(this._skill.type));
			}

		}

	}

	/**
	 * A 128x32 save-slot button centred horizontally and stacked by index: y = 8 + 31*3 -
	 * index*32, so slot 0 is at 101, slot 1 at 69 and slot 2 at 37.
	 */
	abstract static class SaveFile extends Button {
		private int _file_index;
		private DataManager.Slot _slot;
		private Font _font = Cache.font("font/font_001");
		public SaveFile(int index,DataManager.Slot slot) {
			super(0,8,128,32);
			this._file_index = index;
			this.setSlot(slot);
			int height = this.height - 1;
			windowskin = Cache.bitmap("grafik/0009");
			x = (Graphics.width() - width) / 2;
			y += height * 3;
			y -= this._file_index * (height + 1);
		}

		public void setSlot(DataManager.Slot slot){
			_slot = slot;
		}
		
		public void update() { 
			super.update();
		}

		public void render(GdxExt.ExtBatch batch, int ox, int oy) {
			int w = width - this.padding * 2;
			batch.font = _font;
			batch.font.setColor(Color.WHITE); 
			// The slot number is shown 1-based; the right side shows the save date in the default
			// locale's medium format, or a no-file text when no slot is set.
			batch.draw_text("位置" + (_file_index + 1) ,ox,oy + _font.getLineHeight() , w, -1, true);
			if(_slot != null){
				batch.draw_text(DateFormat.getDateInstance(DateFormat.MEDIUM).format(_slot.date),ox,oy + _font.getLineHeight() , w,  0, true);
			}else{
				batch.draw_text("没有文件",ox,oy + _font.getLineHeight() , w,  0, true);
			}
			batch.font.reset();
			super.render(batch, ox, oy);
		}
		
	}	
	
	/**
	 * A 165x138 shop window, centred, then moved 16 px lower in y and pushed against the right
	 * edge, with one button per shop entry and a separate sprite for the clerk's message.
	 */
	static class Shop extends Base {
		Font _font;
		String text;
		List<Button> buttons = new ArrayList<Button>();
		Spriteset.BitmapSprite textsprite;
		public Shop() {
			super(0, 0, 165, 138);
			centre();
			y -= 16;
			x = Graphics.width() - width;
			_font = Cache.font("font/font_001");
			windowskin = Cache.bitmap("grafik/0009");
			List<GameObjects.System.ShopItem> items = DataManager.slot.system.shop.list;
			int counter = 0;
			for(GameObjects.System.ShopItem shopitem : items){
				// Buttons fill columns of four, 81 px apart; y is absolute, not relative to the
				// window: entry 0 at -11+4*34-16 = 109, entry 3 at 7, entry 5 in column 1 at 75.
				ItemButton btn = new ItemButton(x + 2 + 81 * (counter / 4),
												-11 + (4 - (counter % 4)) * 34 - 16, 80,32,shopitem.id,shopitem.fixed); 
				buttons.add(btn);
				counter++;
			}
			// The message sprite draws the clerk image and the current text above the window, and
			// nothing while text is null.
			textsprite = new Spriteset.BitmapSprite(){
				DataManager.Data.Image image = DataManager.Data.images.get("CLERKMSG"); 
				public void render(GdxExt.ExtBatch batch){
					if(Shop.this.text == null){return;} 
					draw_image(batch,image,Graphics.width() - 213, Graphics.height() - 43, 0); 
					batch.font = Shop.this._font ;
					batch.font.setColor(Color.BLACK);
					batch.draw_text(Shop.this.text,Shop.this.x,Shop.this.y + Shop.this.height + 28, Shop.this.width ,1,false);
					batch.font.reset();
				}
			};
			// The shop opens with its welcome text.
			setText(DataManager.slot.system.shop.welcome);
		}
		public void setText(String t){
			text = t;
		}
		@Override
	    public void dispose() {  
			super.dispose();
			for(Button button:buttons){button.dispose();}
			// The message sprite is a separate object, so it is disposed with the window.
			textsprite.dispose();
		}
		@Override
		public void render(GdxExt.ExtBatch batch, int ox, int oy) {
			super.render(batch, ox, oy);
			if(text == null){return;} 
		}
		public void update(){
			for(Button button:buttons){
				button.update();
			}
		}
		class ItemButton extends Button {
			private Bitmap bitmap = Cache.bitmap("grafik/icon");
			private int _item_id;
			private boolean _fixed;
			public ItemButton(int x,int y,int w,int h,int item_id,boolean fixed){
				super(x,y,w,h);
				this._item_id = item_id;
				this._fixed = fixed;
				this.windowskin = Cache.bitmap("grafik/0009");
				this.update();
			}
			public void update() {
				super.update();
			}
			public DataManager.Data.Item getItem(){
				// The item is looked up by id on every call rather than kept.
				return DataManager.Data.items.get(this._item_id);
			}
			public void render(GdxExt.ExtBatch batch, int ox, int oy) { 
				DataManager.Data.Item item = getItem();
				batch.draw(bitmap,ox - padding,oy - padding,32,32,32 * (item.icon % 16),32 * (item.icon / 16), 32, 32, false, false);
				batch.font = Shop.this._font ;
				batch.font.setColor(Color.WHITE);
				// Price and carry-out text are placed from the button's own x and y instead of ox
				// and oy.
				batch.draw_text("价格: " + item.value, this.x, this.y + this.height - Shop.this._font.getLineHeight() + 4.0F,width - padding, 0, true);
				batch.draw_text((this._fixed ? "不可" : "可") + "外带", this.x, this.y + this.height - Shop.this._font.getLineHeight() * 2.0F + 4.0F,width - padding, 0, true);
				batch.font.reset();
				super.render(batch, ox, oy);
			}
			@Override
			public void preCallBack(){
				DataManager.Data.Item item = getItem();
				// Selecting an entry shows the item's name and description in the clerk message.
				Shop.this.setText(item.name + '\n' + item.des);
			}
			@Override
			public void CallBack() {
				Cache.play_stimme("audio/stimme/Command01");		

				DataManager.Data.Item item = getItem(); 
				// Purchases always go to the first player in the slot.
				GameObjects.Player player = DataManager.slot.players.get(0);
				// The money the purchase is checked against and charged from.
				long money = DataManager.slot.variables.get(GameObjects.Variables.money_id);
				// Example: with 100 money and a 30-cost item the variable becomes 70; the compound
				// assignment both updates the local and passes the new value. Fixed items are
				// gained and used at once, so no inventory space check applies to them.
				if(money >= item.value){
					if(this._fixed){
						player.gain_item(item);
						player.use_item(item);	
						Shop.this.setText(player.name + "使用了" +  item.name);
					}else{
						// Returning here skips the deduction, so a full inventory costs nothing.
						if(player.item_max()){Shop.this.setText("物品已满,无法购买。"); return;}
						player.gain_item(item);	
						Shop.this.setText(player.name + "得到了" +  item.name );
					}
					DataManager.slot.variables.set(GameObjects.Variables.money_id, money -= item.value);
				}else{
					Shop.this.setText("金钱不足。");
				}
				
			}
			
		}

	}
	
}
