/*
 * Holds the game state that a save slot reaches through DataManager.slot: the clock and music
 * settings, the script interpreters, the message queue, switches and variables, and the map with
 * its objects. Map.update drives each frame. It advances the message, runs the troop and the
 * backend cycle script, lets each object receive impact from the other dynamic objects on its
 * plane, updates each object, and finally scrolls the view. Every object moves through
 * Object.update_physic, which steps its position one unit at a time against tile heights. Players
 * add actions, input, AI behaviors and damage on top of that, while scripts reach all of it
 * through the built-ins registered in Interpreter.Env. Many of the classes are Serializable;
 * transient fields such as Player._action and Map.objects_cache are rebuilt on demand.
 */
package com.aldabex.party2017;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.aldabex.gdxs.Font;
import com.aldabex.gdxs.GdxExt;
import com.aldabex.gdxs.Graphics;
import com.aldabex.gdxs.Input;
import com.aldabex.gdxs.Rect;
import com.aldabex.gdxs.Table;
import com.aldabex.utils.Inipak;
import com.aldabex.utils.ObjectIntMap;
import com.aldabex.utils.Utils;
import com.aldabex.utils.script.Hamann;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves only as a namespace: the private constructor keeps it from being instantiated, and every
 * game type is nested inside it.
 */
final public class GameObjects {
  private GameObjects() {
  }

  /**
   * Per-slot system settings: music tracking, the menu cursor, the shop being set up by scripts,
   * the last confirmed choice, and a game clock that is derived entirely from variable second_id.
   */
  static class System implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shop filled by the setshop and shopadd script built-ins; list keeps the items in the order
     * they were added.
     */
    static class Shop implements Serializable {
      private static final long serialVersionUID = 1L;

      int clerk_id;
      String welcome;
      List<ShopItem> list = new ArrayList<ShopItem>();
    }

    /**
     * One shop entry; fixed takes the truthiness of the second argument of shopadd.
     */
    static class ShopItem implements Serializable {
      private static final long serialVersionUID = -6017623150163909285L;
      int id;
      boolean fixed;
    }

    /**
     * When false, trueSetup does not switch to the map's own bgm entry; the setvar built-in sets
     * it with the id string autobgm.
     */
    public boolean auto_bgm = true;
    /**
     * While true, Player.update skips both player input and AI control, but actions and physics
     * keep running; scripts set it through setblock.
     */
    public boolean isBlocking;
    /**
     * Raised by the save built-in just before the file scene is pushed.
     */
    public boolean saving;
    public static String[] menulist = {"物品", "状态", "读档"};
    public int menu_index;
    /**
     * Index of the option confirmed in Message.update_choice; the getchoice built-in returns it to
     * scripts.
     */
    public int last_choice;
    public Shop shop = new Shop();

    private String current_bgm;
    private String memory_bgm;

    /**
     * Replaces the item list with a new empty one, so the shopadd calls that follow build this
     * shop from scratch.
     */
    public void setShop(int clerk_id, String welcome) {
      this.shop.clerk_id = clerk_id;
      this.shop.welcome = welcome;
      shop.list = new ArrayList<ShopItem>();
    }

    /**
     * A null name stops the music. Otherwise the previous track is stopped only when its name
     * differs, the new name is always passed to Cache.play_music with the audio/musik/ prefix, and
     * the name is recorded for save_bgm.
     */
    public void play_bgm(String bgm) {
      if (bgm == null) {
        Cache.stop_music();
        return;
      }
      if (current_bgm != null) {
        if (!current_bgm.equals(bgm))
          Cache.stop_music();
      }

      Cache.play_music("audio/musik/" + bgm);
      current_bgm = bgm;
    }

    /**
     * Remembers the current track name so that re_bgm can restore it; if nothing was playing,
     * re_bgm passes null and stops the music.
     */
    public void save_bgm() {
      memory_bgm = current_bgm;
    }

    public void re_bgm() {
      play_bgm(memory_bgm);
    }

    /**
     * The clock is the seconds count in variable second_id added to a fixed base calendar day.
     * Map.update_base advances that variable every frame, and every getter below reads from this
     * one result.
     */
    public Date date() {
      long seconds = DataManager.slot.variables.get(GameObjects.Variables.second_id);
      Date result = new Date();
      result.setTime(new GregorianCalendar(2016, Calendar.DECEMBER, 7).getTimeInMillis() + seconds * 1000);
      return result;
    }

    public int getYear() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      return cal.get(Calendar.YEAR);
    }

    public int getMonth() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      // MONTH is zero-based, hence the +1.
      return cal.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      return cal.get(Calendar.MINUTE);
    }

    /**
     * The month is shifted to one-based and no field is zero-padded, so the third day of the first
     * month prints as its year followed by -1-3.
     */
    public String datestring() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
    }

    public String timestring() {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date());
      // The separator blinks: when the frame count mod 60 is 0 to 30 a space is shown, and from 31
      // to 59 a colon, so 09:05 alternates with 09 05.
      String separator = Graphics.frame_count() % 60 <= 30 ? " " : ":";
      return String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + separator + String.format("%02d", cal.get(Calendar.MINUTE));
    }

    /**
     * Picks a troop id for an encounter from variable 11, the game hour and the current map id. A
     * variable value below 4 returns -1 at once. Each value band seeds a candidate list. Listed
     * normal maps may empty that list in daytime, and listed battle maps add troops at night. For
     * example, value 5 at hour 3 on map 43 gives candidates 9, 6, 1, 7 and 8, and one of them is
     * picked after shuffling. An empty list returns -1.
     */
    public int random_troop() {
      int result = -1;
      int event = (int) DataManager.slot.variables.get(11);
      int hour = DataManager.slot.system.getHour();
      if (event < 4)
        return result;
      List<Integer> candidate = new ArrayList<Integer>();
      // The bands are tested in ascending order, so each value falls into exactly one band; 10 and
      // 11 share the last band, and values of 12 and up add no base candidates.
      if (event < 5) {
        candidate.add(new Integer(6));
      } else if (event < 6) {
        candidate.add(new Integer(9));
        candidate.add(new Integer(6));
        candidate.add(new Integer(1));
      } else if (event < 7) {
        candidate.add(new Integer(9));
        candidate.add(new Integer(1));
        candidate.add(new Integer(2));
      } else if (event < 8) {
        candidate.add(new Integer(10));
        candidate.add(new Integer(2));
        candidate.add(new Integer(3));
      } else if (event < 9) {
        candidate.add(new Integer(10));
        candidate.add(new Integer(2));
        candidate.add(new Integer(4));
      } else if (event < 10) {
        candidate.add(new Integer(11));
        candidate.add(new Integer(2));
        candidate.add(new Integer(5));
      } else if (event < 12) {
        candidate.add(new Integer(9));
        candidate.add(new Integer(10));
        candidate.add(new Integer(11));
        candidate.add(new Integer(12));
      }
      List<Integer> NormalMaps = Arrays.asList(41, 45, 53, 56);
      List<Integer> BattleMaps = Arrays.asList(43, 48, 49, 50, 51);
      int map_id = DataManager.slot.map.id();
      // On these maps, during hours 5 through 21, the list is emptied whenever GdxExt.rand(4) is
      // below 2; at night the list is left as it is.
      if (NormalMaps.contains(map_id)) {
        if (hour <= 21 && hour >= 5) {
          if (GdxExt.rand(4) < 2)
            candidate.clear();
        }
      } else if (BattleMaps.contains(map_id)) {
        // At night, meaning after hour 21 or before hour 5, battle maps add troops 7 and 8, then
        // 10, 11 and 12 once the value passes 6, 8 and 9 respectively.
        if (hour > 21 || hour < 5) {
          candidate.add(new Integer(7));
          candidate.add(new Integer(8));
          if (event > 6)
            candidate.add(new Integer(10));
          if (event > 8)
            candidate.add(new Integer(11));
          if (event > 9)
            candidate.add(new Integer(12));
        }
      }

      // Shuffling and then taking the first element gives every candidate the same chance.
      Collections.shuffle(candidate);
      result = candidate.isEmpty() ? result : candidate.get(0);
      return result;
    }
  }

  /**
   * Runs one Hamann script one step at a time inside the frame loop; a main interpreter, the one
   * the map owns, also starts waiting events on its own. A script can start a child interpreter
   * for a common event, and the child runs to its end before the parent takes another step. The
   * static current points at the interpreter that is stepping, so built-ins like wait and erase
   * act on the right one.
   */
  static class Interpreter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Non-null exactly while running() is true; it is cleared when the script ends, when a step
     * throws, or by clear.
     */
    private Hamann.HamannScript _script = null;
    private int _depth;
    private boolean _main;
    /**
     * Map id recorded at setup. When the map changes under a running script, update zeroes
     * _event_id so that erase and getEvent no longer match an event on the new map.
     */
    private int _map_id;
    private int _event_id;
    /**
     * Number of frames left to skip before the next step; the wait built-in sets it.
     */
    private int _wait_count;

    /**
     * Common event started by this script. While it runs, the parent takes no steps.
     */
    private Interpreter child_interpreter;

    /**
     * Set at the start of update and set back after a child finishes. Built-ins that act on the
     * interpreter go through it, so they reach the interpreter whose step called them.
     */
    public static Interpreter current;

    /**
     * Environment shared by the scripts built in this code. Because it is static it is not part of
     * a save, and readObject installs a fresh one after loading.
     */
    public static Hamann.Environment Env = getDefaultEnv();

    /**
     * Indexed by the fn built-in and by soccergam; the order matters because soccergam derives its
     * odds from the index difference.
     */
    private static List<String> teams = Arrays.asList("东西妮流浪者", "奥林匹克哥兹", "绿梅村落队",
        "索马里竞技", "矿工004", "阿破厂队", "蓝军车队", "月饼慕尼黑", "红蓝宇宙队", "皇家黑洞舰队");

    /**
     * Registers every built-in a script can call. Each Method lists its argument names, and run
     * reads the arguments by name from _args. Numbers arrive as a float in javavalue and are cast
     * to int wherever an index is needed. A result that wraps a Boolean makes EvalResult true, so
     * Interpreter.update takes another step in the same frame; a Number result ends the stepping
     * for that frame.
     */
    private static Hamann.Environment getDefaultEnv() {
      Hamann.BasicEnv env = new Hamann.BasicEnv();
      // One shared Boolean true. Wrapping it in a result marks a step after which update keeps
      // stepping.
      final Boolean sign = new Boolean(true);
      // Returns the team name at the given index; an argument that is not a number gives
      // Null.value.
      env.put("fn", new Hamann.DataBase.Method("index") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("index");
          if (obj instanceof Hamann.DataBase.Number) {
            float index = (float) obj.javavalue;
            return new Hamann.DataBase.String(teams.get((int) index));
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Draws two different teams, stores their indices in variables 80 and 81, and derives odds
      // into variables 82 to 84. With team1 = 2 and team2 = 5: variable 82 = 100 + max(10, 3 * 16)
      // = 148, variable 83 = 100 + max(10, -48) = 110, and variable 84 = max(20, -3 * 7) = 20,
      // because 70 / 10 teams is 7.
      env.put("soccergam", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          List<String> teamlist = new ArrayList<String>();
          for (String team : teams)
            teamlist.add(team);
          Collections.shuffle(teamlist);
          Variables var = DataManager.slot.variables;
          int team1 = 0, team2 = 0;
          var.set(80, team1 = teams.indexOf(teamlist.get(0)));
          // Removing the first pick before taking the next one guarantees that the two teams
          // differ.
          teamlist.remove(0);
          var.set(81, team2 = teams.indexOf(teamlist.get(0)));
          int num = 100;
          num += Math.max(10, (team2 - team1) * 16);
          int num2 = 100;
          num2 += Math.max(10, (team1 - team2) * 16);
          int win = Math.max(20, (team1 - team2) * (70 / teams.size()));
          var.set(82, num);
          var.set(83, num2);
          var.set(84, win);
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Returns 1 only when the year, the month and the day each reach their threshold; the three
      // fields are compared one by one.
      env.put("gameover", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          System sys = DataManager.slot.system;
          boolean year_reached = sys.getYear() >= 2016;
          boolean month_reached = sys.getMonth() >= 12;
          boolean day_reached = sys.getDay() >= 25;
          boolean reached = (year_reached) && (month_reached) && (day_reached);
          return new Hamann.DataBase.Number(reached ? 1.0F : 0.0F);
        }
      });
      env.put("goodgame", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          SceneManager.go_to(SceneManager.Scene_Logo.class);
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Sets up the troop chosen by random_troop. A result of -1 makes Troop.setup only clear the
      // troop, because setup returns early for ids at or below 0.
      env.put("settroopR", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          DataManager.slot.troop.setup(DataManager.slot.system.random_troop());
          return new Hamann.DataBase.Object(sign);
        }
      });
      env.put("settroop", new Hamann.DataBase.Method("index") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("index");
          if (obj instanceof Hamann.DataBase.Number) {
            float index = (float) obj.javavalue;
            DataManager.slot.troop.setup((int) index);
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Returns the TV text only when it is longer than one character; otherwise it returns
      // Null.value.
      env.put("gettv", new Hamann.DataBase.Method("index") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("index");
          if (obj instanceof Hamann.DataBase.String) {
            String index = (String) obj.javavalue;
            String result = DataManager.get_tvText(index);
            if (result != null && result.length() > 1) {
              return new Hamann.DataBase.String(result);
            }
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Starts the named script file as a child of the interpreter that is stepping, so that
      // interpreter pauses until the file's script ends.
      env.put("common", new Hamann.DataBase.Method("file") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object file = _args.get("file");
          if (file instanceof Hamann.DataBase.String) {
            String filename = (String) file.javavalue;
            Interpreter.current.common_eventByFile(filename);
          }
          return new Hamann.DataBase.Object(sign);
        }
      });

      env.put("save", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          DataManager.slot.system.saving = true;
          SceneManager.push(SceneManager.Scene_File.class);
          return Hamann.DataBase.Null.value;
        }
      });
      env.put("learnskill", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          SceneManager.push(SceneManager.Scene_LearnSkill.class);
          return Hamann.DataBase.Null.value;
        }
      });
      env.put("ending", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          SceneManager.go_to(SceneManager.Scene_Staff.class);
          return Hamann.DataBase.Null.value;
        }
      });
      // Pushes the scene named by the string; any other name, or an argument that is not a string,
      // pushes nothing.
      env.put("minigame", new Hamann.DataBase.Method("index") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("index");
          if (obj instanceof Hamann.DataBase.String) {
            String index = (String) obj.javavalue;
            switch (index) {
            case "Flying":
              SceneManager.push(SceneManager.Scene_Flying.class);
              break;
            case "Jumping":
              SceneManager.push(SceneManager.Scene_Jumping.class);
              break;
            case "Catching":
              SceneManager.push(SceneManager.Scene_Catching.class);
              break;
            case "PK":
              SceneManager.push(SceneManager.Scene_PKick.class);
              break;
            }
          }
          return Hamann.DataBase.Null.value;
        }
      });
      env.put("shopshow", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          SceneManager.push(SceneManager.Scene_Shop.class);
          return Hamann.DataBase.Null.value;
        }
      });
      // Both arguments must have the right types, a number and a string; otherwise the shop is
      // left unchanged.
      env.put("setshop", new Hamann.DataBase.Method("clerk_id", "welcome") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("clerk_id");
          Hamann.DataBase.Object obj2 = _args.get("welcome");
          if (obj instanceof Hamann.DataBase.Number && obj2 instanceof Hamann.DataBase.String) {
            float index = (float) obj.javavalue;
            String welcome = (String) obj2.javavalue;
            DataManager.slot.system.setShop((int) index, welcome);
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Appends an item to the list that setshop started; the id must be a number.
      env.put("shopadd", new Hamann.DataBase.Method("id", "fixed") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object id = _args.get("id");
          Hamann.DataBase.Object fixed = _args.get("fixed");
          if (id instanceof Hamann.DataBase.Number) {
            float index = (float) id.javavalue;
            System.ShopItem item = new System.ShopItem();
            item.id = (int) index;
            item.fixed = fixed.istrue();
            DataManager.slot.system.shop.list.add(item);
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // The strings h and m return the game hour and minute. Any other string returns 0, and so
      // does an argument that is not a string.
      env.put("gettime", new Hamann.DataBase.Method("id") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object id = _args.get("id");
          if (id instanceof Hamann.DataBase.String) {
            String index = (String) id.javavalue;
            int result = 0;
            switch (index) {
            case "h":
              result = DataManager.slot.system.getHour();
              break;
            case "m":
              result = DataManager.slot.system.getMinute();
              break;
            }
            return new Hamann.DataBase.Number(result);
          }
          return new Hamann.DataBase.Number(0.0F);
        }
      });
      // Places the given player at the map camp. Tile units are scaled into world units, so camp
      // (12, 4) gives x = 240 and y = 80. The player stands on the ground height there, joins the
      // troop's team, faces the current player, is fully recovered, and is then added to the map.
      env.put("addboss", new Hamann.DataBase.Method("id") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object id = _args.get("id");
          if (id instanceof Hamann.DataBase.Number) {
            float scale = GameObjects.Object.scale;
            float index = (float) id.javavalue;
            Rect camp = DataManager.slot.map.getCamp();
            // Index 0 resolves to the current player through Players.get.
            Player player = DataManager.slot.players.get(0);
            Player boss = DataManager.slot.players.get((int) index);
            boss.x = (int) (camp.x * scale);
            boss.y = (int) (camp.y * scale);
            boss.z = DataManager.slot.map.getHigh(camp.x, camp.y, true);
            boss.team = DataManager.slot.troop.getTeam();
            boss.setRight(player.x > boss.x);
            boss.recover_all();
            DataManager.slot.map.add_object(boss);
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      env.put("addplayer", new Hamann.DataBase.Method("id") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object id = _args.get("id");
          if (id instanceof Hamann.DataBase.Number) {
            float index = (float) id.javavalue;
            DataManager.slot.map.add_object(DataManager.slot.players.get((int) index));
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      env.put("delplayer", new Hamann.DataBase.Method("id") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object id = _args.get("id");
          if (id instanceof Hamann.DataBase.Number) {
            float index = (float) id.javavalue;
            DataManager.slot.map.delete_object(DataManager.slot.players.get((int) index));
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      env.put("setblock", new Hamann.DataBase.Method("val") {
        @Override
        public Hamann.DataBase.Object run() {
          DataManager.slot.system.isBlocking = _args.get("val").istrue();
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Plays a music track by its full name with the flag false; any argument that is not a
      // string stops the music instead.
      env.put("me", new Hamann.DataBase.Method("name") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("name");
          if (obj instanceof Hamann.DataBase.String) {
            String name = (String) obj.javavalue;
            Cache.play_music(name, false);
          } else {
            Cache.stop_music();
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Plays a sound effect by its full name; any argument that is not a string stops sound
      // effects.
      env.put("sound", new Hamann.DataBase.Method("name") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("name");
          if (obj instanceof Hamann.DataBase.String) {
            String name = (String) obj.javavalue;
            Cache.play_stimme(name);
          } else {
            Cache.stop_stimme();
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Goes through System.play_bgm, so the name gets the audio/musik/ prefix and is tracked for
      // save_bgm.
      env.put("music", new Hamann.DataBase.Method("name") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("name");
          if (obj instanceof Hamann.DataBase.String) {
            String name = (String) obj.javavalue;
            DataManager.slot.system.play_bgm(name);
          } else {
            DataManager.slot.system.play_bgm(null);
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Reserves a transfer given in tile units. Interpreter.update returns while isTransferring
      // is true, so the script resumes only after perform_transfer has run.
      env.put("move", new Hamann.DataBase.Method("mapid", "x", "y", "right") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("mapid");
          Hamann.DataBase.Object obj2 = _args.get("x");
          Hamann.DataBase.Object obj3 = _args.get("y");
          Hamann.DataBase.Object obj5 = _args.get("right");
          if (obj instanceof Hamann.DataBase.Number && obj2 instanceof Hamann.DataBase.Number
              && obj3 instanceof Hamann.DataBase.Number) {
            float mapid = (float) obj.javavalue;
            float x = (float) obj2.javavalue;
            float y = (float) obj3.javavalue;
            DataManager.slot.map.reserve_transfer(mapid, x, y, obj5.istrue());
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Reads a player field by key: state, position in tile units (divided by scale), facing and
      // deathbed as 0 or 1, the skill count, or any parameter name through getParam. Unknown keys
      // and wrongly typed arguments return the sign instead of a number.
      env.put("getplayer", new Hamann.DataBase.Method("id", "sign") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("id");
          Hamann.DataBase.Object obj2 = _args.get("sign");
          if (!(obj instanceof Hamann.DataBase.Number && obj2 instanceof Hamann.DataBase.String))
            return new Hamann.DataBase.Object(sign);
          float id = (float) obj.javavalue;
          String key = (String) obj2.javavalue;
          Player ply = DataManager.slot.players.get((int) id);
          switch (key) {
          case "state":
            return new Hamann.DataBase.Number(ply.getStateId());
          case "x":
            return new Hamann.DataBase.Number(ply.x / GameObjects.Object.scale);
          case "y":
            return new Hamann.DataBase.Number(ply.y / GameObjects.Object.scale);
          case "z":
            return new Hamann.DataBase.Number(ply.z / GameObjects.Object.scale);
          case "right":
            return new Hamann.DataBase.Number(ply.getRight() ? 1 : 0);
          case "deathbed":
            return new Hamann.DataBase.Number(ply.deathbed() ? 1 : 0);
          case "skillsize":
            return new Hamann.DataBase.Number(ply.skills.size());
          }
          if (ply.parameters.containsKey(key)) {
            return new Hamann.DataBase.Number(ply.getParam(key));
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Writes a player field by key. A numeric val covers position in tile units, team, state,
      // scripted movement and skills; recover and stand ignore the value. After the switch, any
      // key that is also a parameter is set through setParam, so punch with 12 makes getParam of
      // punch 12. A string val is used only for weapon.
      env.put("setplayer", new Hamann.DataBase.Method("id", "sign", "val") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("id");
          Hamann.DataBase.Object obj2 = _args.get("sign");
          Hamann.DataBase.Object obj3 = _args.get("val");
          if (!(obj instanceof Hamann.DataBase.Number && obj2 instanceof Hamann.DataBase.String))
            return new Hamann.DataBase.Object(sign);
          float id = (float) obj.javavalue;
          String key = (String) obj2.javavalue;
          Player ply = DataManager.slot.players.get((int) id);
          if (obj3 instanceof Hamann.DataBase.Number) {
            float val = (float) obj3.javavalue;
            switch (key) {
            case "x":
              ply.x = (int) (val * GameObjects.Object.scale);
              break;
            case "y":
              ply.y = (int) (val * GameObjects.Object.scale);
              break;
            case "z":
              ply.z = (int) (val * GameObjects.Object.scale);
              break;
            case "recover":
              ply.recover_all();
              break;
            case "stand":
              // Snaps z to the ground height under the player's current position.
              ply.z = DataManager.slot.map.getHigh(ply.x, ply.y, true);
              break;
            case "right":
              ply.setRight(obj3.istrue());
              break;
            case "team":
              ply.team = (int) val;
              break;
            case "state":
              ply.giveState((int) val);
              break;
            case "movex":
              ply.event_movex = val;
              break;
            case "movey":
              ply.event_movey = val;
              break;
            case "clearskill":
              ply.skills.clear();
              break;
            case "addskill":
              // Looks up the skill by index and maps its type to its action, replacing any earlier
              // skill of the same type.
              DataManager.Data.Skill skl = DataManager.Data.skills.get((int) val);
              ply.skills.put(skl.type, skl.action);
              break;
            default:
              break;
            }
            if (ply.parameters.containsKey(key)) {
              ply.setParam(key, (int) val);
            }
          } else if (obj3 instanceof Hamann.DataBase.String) {
            String val = (String) obj3.javavalue;
            switch (key) {
            case "weapon":
              ply.weapon = new Weapon(val);
              break;
            default:
              break;
            }

          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      env.put("getchoice", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          return new Hamann.DataBase.Number(DataManager.slot.system.last_choice);
        }
      });
      // Number ids read variables. The strings mapid and map_enemy_number return the map id and
      // the number of troop members on the map; any other string returns 0.
      env.put("getvar", new Hamann.DataBase.Method("id") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("id");
          if (obj instanceof Hamann.DataBase.Number) {
            float id = (float) obj.javavalue;
            return new Hamann.DataBase.Number(DataManager.slot.variables.get((int) id));
          } else if (obj instanceof Hamann.DataBase.String) {
            String id = (String) obj.javavalue;
            int result = 0;
            switch (id) {
            case "mapid":
              result = DataManager.slot.map.id();
              break;
            case "map_enemy_number":
              result = DataManager.slot.troop.map_numbers();
              break;
            }
            return new Hamann.DataBase.Number(result);
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Numeric ids store val truncated to a long. String ids trigger actions: msgclear empties
      // the message queue, and autobgm sets auto_bgm from the truthiness of val. A val that is not
      // a number does nothing.
      env.put("setvar", new Hamann.DataBase.Method("id", "val") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("id");
          Hamann.DataBase.Object obj2 = _args.get("val");
          if (obj2 instanceof Hamann.DataBase.Number) {
            float val = (float) obj2.javavalue;
            if (obj instanceof Hamann.DataBase.Number) {
              float id = (float) obj.javavalue;
              DataManager.slot.variables.set((int) id, (long) val);
            } else if (obj instanceof Hamann.DataBase.String) {
              String id = (String) obj.javavalue;
              switch (id) {
              case "msgclear":
                DataManager.slot.message.clear();
                break;
              case "autobgm":
                DataManager.slot.system.auto_bgm = obj2.istrue();
              default:
                break;
              }
            }
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Sets the stepping interpreter's wait to s frames; update then returns early s times before
      // the next step.
      env.put("wait", new Hamann.DataBase.Method("s") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object obj = _args.get("s");
          if (obj instanceof Hamann.DataBase.Number) {
            float s = (float) obj.javavalue;
            Interpreter.current.wait((int) s);
          }
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Erases the event owned by the stepping interpreter, so conditions_met turns false and the
      // event is not started again.
      env.put("erase", new Hamann.DataBase.Method() {
        @Override
        public Hamann.DataBase.Object run() {
          Interpreter.current.erase();
          return new Hamann.DataBase.Object(sign);
        }
      });
      // Queues the text only when the message is not busy, that is, when no frozen text is on
      // screen. A queued frozen text makes Interpreter.update hold until it is gone.
      env.put("text", new Hamann.DataBase.Method("val", "frozen") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object val = _args.get("val");
          Hamann.DataBase.Object frozen = _args.get("frozen");
          if (val instanceof Hamann.DataBase.String) {
            String s = (String) val.javavalue;
            Message msg = DataManager.slot.message;
            if (!msg.busy()) {
              msg.add_text(s, 0, frozen.istrue());
            }
          }
          return Hamann.DataBase.Null.value;
        }
      });
      // Collects up to four string options, skipping arguments that are not strings, and queues a
      // frozen text with them. With no options it becomes a plain frozen text. The pick lands in
      // System.last_choice, which getchoice reads.
      env.put("choice", new Hamann.DataBase.Method("val", "list1", "list2", "list3", "list4") {
        @Override
        public Hamann.DataBase.Object run() {
          Hamann.DataBase.Object val = _args.get("val");
          Hamann.DataBase.Object[] list = {_args.get("list1"), _args.get("list2"), _args.get("list3"),
              _args.get("list4")};
          if (val instanceof Hamann.DataBase.String) {
            String s = (String) val.javavalue;
            Message msg = DataManager.slot.message;
            if (!msg.busy()) {
              List<String> options = new ArrayList<String>();
              for (Hamann.DataBase.Object item : list) {
                if (item instanceof Hamann.DataBase.String)
                  options.add((String) item.javavalue);
              }
              if (options.isEmpty())
                options = null;
              msg.add_text(s, 0, true, (options != null ? options.toArray(new String[] {}) : null));
            }
          }
          return Hamann.DataBase.Null.value;
        }
      });

      return env;
    }

    public Interpreter() {
      this(0, false);
    }

    /**
     * A depth above 100 is only logged; the nesting is not stopped.
     */
    public Interpreter(int pdepth, boolean pmain) {
      _depth = pdepth;
      _main = pmain;
      if (_depth > 100)
        GdxExt.log("Depth too deep.");
      clear();
    }

    public void clear() {
      _script = null;
      _map_id = 0;
      _event_id = 0;
      _wait_count = 0;
      child_interpreter = null;
    }

    public Hamann.HamannScript getScript() {
      return _script;
    }

    public void setup(String script, int e_id) {
      setup(new Hamann.HamannScript(script, Env), e_id);
    }

    /**
     * Clears the state first, so any child and any wait are dropped; then records the map id for
     * the map-change check in update.
     */
    public void setup(Hamann.HamannScript script, int e_id) {
      clear();
      _map_id = DataManager.slot.map.map_id;
      _event_id = e_id;
      _script = script;
    }

    public boolean running() {
      return _script != null;
    }

    /**
     * Starts the first event, in map order, that is flagged as starting and whose conditions hold.
     * Its flag is cleared so it is not started twice. If no event qualifies, nothing happens.
     */
    public void setup_starting_event() {
      DataManager.Slot slot = DataManager.slot;
      List<Event> events = slot.map.get_events();
      for (Event event : events) {
        if (event.starting() && event.conditions_met()) {
          event.clear_starting();
          setup(event.getScript(), event.id);
          return;
        }
      }
    }

    /**
     * Each pass checks, in order: the map-change reset, a running child (which takes the whole
     * frame while it is alive), frozen text or a pending transfer, wait frames, a pending scene
     * change, and finally whether a script exists; a main interpreter fetches a waiting event when
     * it has none. Then one step runs. The loop repeats while steps return a Boolean, so several
     * commands can run in one frame until a step returns something else or a pause condition comes
     * up.
     */
    public void update() {
      DataManager.Slot slot = DataManager.slot;
      current = this;
      EvalResult result;
      do {
        if (slot.map.map_id != _map_id) {
          _event_id = 0;
        }

        if (child_interpreter != null) {
          child_interpreter.update();
          if (child_interpreter.running()) {
            return;
          } else {
            child_interpreter = null;
            // The child's update set current to the child, so it is set back here before this
            // interpreter steps again.
            current = this;
          }
        }

        if (slot.message.has_frozen() || slot.map.isTransferring()) {
          return;
        }

        // With a wait of 3, the next three calls return here, and the fourth call goes on to step.
        if (this._wait_count > 0) {
          this._wait_count--;
          return;
        }
        if (slot.temp.next_scene != null) {
          return;
        }

        if (_script == null) {
          if (_main) {
            setup_starting_event();
          }
          if (_script == null)
            return;
        }

        result = execute_command();
      } while (result.isTrue());
    }

    /**
     * Replaces any existing child. The child inherits this event id, so an erase inside it targets
     * the same event.
     */
    public void common_eventByFile(String filename) {
      if (filename != null) {
        child_interpreter = new Interpreter(this._depth + 1, false);
        child_interpreter
            .setup(new Hamann.HamannScript(Cache.script(filename), Interpreter.Env, (Hamann.HamannScript) null),
                this._event_id);
      }
    }

    public void common_event(String code) {
      if (code != null) {
        child_interpreter = new Interpreter(this._depth + 1, false);
        child_interpreter.setup(code, this._event_id);
      }
    }

    /**
     * Linear search through the map's events; returns null when no event has this id, for example
     * after a map change has zeroed it.
     */
    public Event getEvent() {
      DataManager.Slot slot = DataManager.slot;
      List<Event> events = slot.map.get_events();
      for (Event event : events) {
        if (event.id == this._event_id) {
          return event;
        }
      }
      return null;
    }

    /**
     * A finished script is cleared and reports true, so update keeps going, and a main interpreter
     * can start the next waiting event in the same frame. A script error logs the failing line and
     * clears the interpreter, so the next update starts from scratch.
     */
    public EvalResult execute_command() {
      if (_script.end()) {
        _script = null;
        return new EvalResult(true);
      }
      Hamann.DataBase.Object result = Hamann.DataBase.Null.value;
      try {
        result = _script.goStep();
      } catch (Hamann.HamannException e) {
        GdxExt.log("Hamann Error:" + _script.getlinecode());
        e.printStackTrace();
        clear();
      }
      return new EvalResult(result);
    }

    public void wait(int s) {
      this._wait_count = s;
    }

    /**
     * Erases every event whose id matches; Event.erase then refreshes each of them.
     */
    public EvalResult erase() {
      DataManager.Slot slot = DataManager.slot;
      List<Event> events = slot.map.get_events();
      for (Event event : events) {
        if (event.id == _event_id) {
          event.erase();
        }
      }
      return new EvalResult(false);
    }

    /**
     * Truth here means that the step's Java value is a Boolean at all, whatever that Boolean's
     * value; null results and values of any other type count as false.
     */
    static class EvalResult {
      private boolean _true;

      public EvalResult(boolean val) {
        _true = val;
      }

      public EvalResult(Hamann.DataBase.Object object) {
        if (object != null && object.javavalue != null) {
          _true = (object.javavalue instanceof Boolean);
        }
      }

      public boolean isTrue() {
        return _true;
      }
    }

    /**
     * After the default fields are read, installs a fresh environment as the HamannScript
     * environment, because the static Env is not written into the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      Hamann.HamannScript.setEnvironment(getDefaultEnv());

    }
  }

  /**
   * Not serialized. While next_scene is set, Interpreter.update takes no steps.
   */
  static class Temp {
    public SceneManager.Scene_Base next_scene;
  }

  /**
   * Queue of texts shown one at a time. Queued texts wait in _texts in arrival order. update moves
   * the oldest one into _text, reveals one character every 4 frames, and drops it after a fixed
   * delay or, for texts with choices, when the player confirms. The string forms of add_text
   * expand control codes through dealtext when the text is queued.
   */
  static class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Adds MAX_LINE * 12 = 24 quarter-frame steps to the time a plain text stays on screen.
     */
    public static final int MAX_LINE = 2;

    /**
     * Cursor into the choices of the text on screen; it resets to 0 whenever a new text is taken.
     */
    public int choice_index = 0;

    /**
     * Created lazily. It is read as a first-in, first-out queue through get(0) and remove(0), even
     * though its type is a Stack.
     */
    private java.util.Stack<Message.Text> _texts = null;
    /**
     * Frames since the text on screen was taken.
     */
    private int _text_count = 0;
    /**
     * Number of characters revealed so far.
     */
    private int _text_index = 0;
    private Message.Text _text = null;

    static class Text implements Serializable {
      public String text;
      public int align;
      public boolean frozen = false;
      public String[] choices = null;

      public Text() {
        this(new String(), 0, false);
      }

      public Text(Message.Text src) {
        this(src.text, src.align, src.frozen, src.choices);
      }

      public Text(String str, int palign, boolean pfrozen) {
        this(str, palign, pfrozen, null);
      }

      public Text(String str, int palign, boolean pfrozen, String[] choice) {
        text = str;
        align = palign;
        frozen = pfrozen;
        choices = choice;
      }
    }

    /**
     * Line width used for wrapping: the screen width minus 32.
     */
    public static int get_width() {
      return Graphics.width() - 32;
    }

    public static Font get_font() {
      return Cache.font("font/font_001");
    }

    public Message() {
      clear();
    }

    public void clear() {
      _text_count = 0;
      _text_index = 0;
      _texts = null;
      _text = null;
    }

    /**
     * Drops everything queued or on screen, then queues only this string.
     */
    public void force_text(String str) {
      clear();
      add_text(str);
    }

    /**
     * Queues the Text object as given, without the dealtext expansion that the string forms apply.
     */
    public void add_text(Message.Text txt) {
      if (_texts == null)
        _texts = new java.util.Stack<Message.Text>();
      _texts.add(txt);
    }

    public void add_text(String str) {
      add_text(str, 0, false);
    }

    public void add_text(String str, int palign, boolean pfrozen) {
      add_text(str, palign, pfrozen, null);
    }

    public void add_text(String str, int palign, boolean pfrozen, String[] choice) {
      if (_texts == null)
        _texts = new java.util.Stack<Message.Text>();
      _texts.add(new Message.Text(dealtext(str), palign, pfrozen, choice));
    }

    public String get_text() {
      if (_text == null)
        return null;
      return _text.text;
    }

    public int align() {
      if (_text == null)
        return 0;
      return _text.align;
    }

    public boolean frozen() {
      if (_text == null)
        return false;
      return _text.frozen;
    }

    /**
     * True when the text on screen or any queued text is frozen; Interpreter.update pauses scripts
     * while this holds.
     */
    public boolean has_frozen() {
      if (frozen())
        return true;
      if (_texts == null)
        return false;
      boolean result = false;
      for (Message.Text txt : _texts) {
        if (txt.frozen) {
          result = true;
          break;
        }
      }
      return result;
    }

    public boolean has_choices() {
      if (_text == null || _text.choices == null)
        return false;
      return true;
    }

    public String[] get_choices() {
      if (has_choices())
        return _text.choices;
      return null;
    }

    public int get_text_index() {
      return this._text_index;
    }

    /**
     * Returns false whenever _texts is null, even if a text is on screen. After update has run
     * once, _texts is not null again until clear.
     */
    public boolean has_text() {
      if (_texts == null)
        return false;
      return (_texts.size() > 0 || _text != null);
    }

    /**
     * Busy means a frozen text is on screen and the queue exists.
     */
    public boolean busy() {
      return has_text() && frozen();
    }

    /**
     * When no text is on screen, takes a copy of the oldest queued one and resets the counters and
     * the choice cursor. The counter rises every frame, and the reveal index advances on every
     * fourth frame until it reaches the text length. A plain text is dropped once count / 4
     * exceeds length + 24. A 10-character text is fully revealed at frame 40 and dropped at frame
     * 140.
     */
    public void update() {
      if (_texts == null)
        _texts = new java.util.Stack<Message.Text>();
      if (!_texts.isEmpty() && _text == null) {
        _text_count = 0;
        _text_index = 0;
        _text = new Message.Text(_texts.get(0));
        choice_index = 0;
        _texts.remove(0);
      }

      if (_text == null)
        return;
      _text_count++;
      if (_text_index < _text.text.length()) {
        if (_text_count % 4 == 0) {
          _text_index++;
        }
      }
      // A text with choices never times out; only update_choice clears it.
      if (has_choices()) {
        this.update_choice();
      } else {
        if (_text_count / 4 > _text.text.length() + Message.MAX_LINE * 12)
          _text = null;
      }
    }

    /**
     * On a fresh touch or trigger, a knob pushed past 0.6 to the right moves the cursor forward,
     * and one past -0.6 to the left moves it back, wrapping at both ends. Trigger A commits the
     * cursor to System.last_choice and drops the text.
     */
    public void update_choice() {
      String[] list = get_choices();
      if (Input.just_touched() || Input.just_trigger()) {
        if (Input.percentKnobX() >= 0.6) {
          Cache.play_stimme("audio/stimme/Cursour");
          this.choice_index++;
          if (this.choice_index >= list.length)
            this.choice_index = 0;
        } else if (Input.percentKnobX() <= -0.6) {
          Cache.play_stimme("audio/stimme/Cursour");
          this.choice_index--;
          if (this.choice_index < 0)
            this.choice_index = list.length - 1;
        }
      }
      if (Input.trigger("A")) {
        Cache.play_stimme("audio/stimme/Command01");
        DataManager.slot.system.last_choice = this.choice_index;
        this._text = null;
      }
    }

    /**
     * Inserts a single line break before the first character at which the prefix becomes wider
     * than get_width. Text that fits is returned unchanged, and only that one break is ever added.
     */
    public static String auto_splitline(String str) {
      String result = new String(str);
      Font font = get_font();
      float width = get_width();
      for (int i = 0; i < str.length(); i++) {
        String prefix = str.substring(0, i);
        if (font.getBounds(prefix).width > width) {
          result = str.substring(0, i) + '\n' + str.substring(i, str.length());
          break;
        }
      }
      return result;
    }

    /**
     * Expands control codes without regard to case, in this order: \V[n] becomes variable n, \M[n]
     * becomes player n's name, \L[n] becomes the name field in map n's JSON file, and each doubled
     * backslash becomes one. The result is then wrapped. For example, with variable 5 at 12, Gold
     * \V[5] becomes Gold 12.
     */
    public static String dealtext(String src) {
      String result = new String(src);
      DataManager.Slot slot = DataManager.slot;
      Pattern pattern = Pattern.compile("\\\\V\\[[0-9]+\\]", Pattern.CASE_INSENSITIVE);
      Matcher m = pattern.matcher(result);
      // A new matcher is created after each replacement because the string has changed;
      // replaceFirst always hits the earliest code that remains.
      while (m.find()) {
        int v_id = Utils.getNumberi(m.group());
        result = m.replaceFirst("" + slot.variables.get(v_id));
        m = pattern.matcher(result);
      }
      pattern = Pattern.compile("\\\\M\\[[0-9]+\\]", Pattern.CASE_INSENSITIVE);
      m = pattern.matcher(result);
      while (m.find()) {
        int p_id = Utils.getNumberi(m.group());
        result = m.replaceFirst("" + slot.players.get(p_id).name);
        m = pattern.matcher(result);
      }
      pattern = Pattern.compile("\\\\L\\[[0-9]+\\]", Pattern.CASE_INSENSITIVE);
      m = pattern.matcher(result);
      while (m.find()) {
        int map_id = Utils.getNumberi(m.group());
        // The map id is zero-padded to four digits, so id 7 reads data/map/0007.json.
        String file_name = String.format("data/map/%04d", map_id);
        JsonReader jr = new JsonReader();
        JsonValue v = jr.parse(GdxExt.MixFile.readString(file_name + ".json"));
        result = m.replaceFirst("" + v.getString("name"));
        m = pattern.matcher(result);
      }
      // A doubled backslash stands for one.
      pattern = Pattern.compile("\\\\\\\\", Pattern.CASE_INSENSITIVE);
      m = pattern.matcher(result);
      while (m.find()) {
        result = m.replaceAll("" + "\\\\");
        m = pattern.matcher(result);
      }

      return auto_splitline(result);
    }
  }

  /**
   * A fixed set of 256 flags. Reads outside the range return false, and writes outside it are
   * ignored.
   */
  static class Switches implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int Max = 256;

    private boolean[] _data = new boolean[Max];

    public boolean get(int index) {
      if (index >= 0 && index < Max)
        return _data[index];
      return false;
    }

    public void set(int index, boolean value) {
      if (index >= 0 && index < Max)
        this._data[index] = value;
    }
  }

  /**
   * 256 long slots shared by scripts and game code. Reads outside the range return 0, and writes
   * outside it are ignored. Slots 128, 129 and 130 are named for the current player id, money and
   * the clock seconds.
   */
  static class Variables implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int Max = 256;
    public static final int money_id = 129;
    public static final int player_id = 128;
    public static final int second_id = 130;

    private long[] _data = new long[Max];

    public long get(int index) {
      if (index >= 0 && index < Max)
        return this._data[index];
      return 0;
    }

    public void set(int index, long value) {
      if (index >= 0 && index < Max)
        this._data[index] = value;
    }
  }

  /**
   * Creates Player instances lazily by id. The array is sized to the player data list, so each
   * valid id has exactly one slot.
   */
  static class Players implements Serializable {
    private static final long serialVersionUID = 1L;

    private Player[] _data = new Player[DataManager.Data.players.size()];

    /**
     * Id 0 stands for the current player stored in variable player_id. Valid ids run from 1 to
     * size - 1; anything else returns null, including an id 0 whose variable also holds 0. With
     * variable 128 at 3, get(0) and get(3) return the same object.
     */
    public Player get(int index) {
      if (index == 0) {
        index = (int) DataManager.slot.variables.get(Variables.player_id);
      }
      if (index > 0 && index < DataManager.Data.players.size()) {
        if (_data[index] == null)
          _data[index] = new Player(index);
        return _data[index];
      }
      return null;
    }

    /**
     * One line per player created so far, each giving the id and the name.
     */
    public String toString() {
      String result = new String();
      for (Player player : this._data) {
        if (player != null) {
          result += player.player_id() + " " + player.name + '\n';
        }
      }
      return result;
    }
  }

  /**
   * Base of every map object. Positions are world units, that is, tile units times scale (20); z
   * is height and is added to y when the object is drawn. Subclasses override gravity, screen
   * offsets, impact and hit_moment and reuse update_physic.
   */
  static class Object implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final float scale = 20.0f;
    /**
     * Subtracted from speed.z on every physics frame.
     */
    protected static final int gravity = 4;

    public int x, y, z;
    /**
     * Only dynamic objects are passed as guests to impact in Map.update_objects.
     */
    public boolean dynamic = false;
    /**
     * Body box in world units, relative to the object's feet and facing left; body_rect mirrors it
     * when the object faces right.
     */
    protected Rect _body_rect;

    public Vector3 speed;
    private boolean _right;
    protected int _ground_count;
    /**
     * Speed captured while airborne and used at landing to bounce.
     */
    protected Vector3 _ground_speed = new Vector3();

    /**
     * When true, the object bounces on landing with half of its fall speed; Weapon sets it, and
     * some Player actions switch it.
     */
    protected boolean string = false;

    /**
     * z starts at 5100, the same height that getHigh reports for the out-of-map value 0xff times
     * 20.
     */
    Object() {
      z = 5100;
      speed = new Vector3();
      _body_rect = new Rect(0, 0, 640, 640);
    }

    public void impact(Object other) {
    }

    public Rect body_rect() {
      if (getRight())
        return _body_rect.mirror();
      return _body_rect;
    }

    /**
     * World-space box: mirrored when the object faces right, then shifted by x and by y + z so
     * that it matches the drawn position. Player.impact and Bullet.impact intersect these boxes.
     */
    public Rect fixed_body_rect() {
      Rect result;
      if (getRight())
        result = _body_rect.mirror();
      else
        result = new Rect(_body_rect);
      result.x += x;
      result.y += y + z;
      return result;
    }

    /**
     * True only on the first grounded frame after being in the air, because _ground_count resets
     * to 0 while airborne and then counts up.
     */
    public boolean ground_moment() {
      return _ground_count == 1;
    }

    /**
     * Rows less than 80 units apart in depth (4 tiles times scale) count as the same plane for
     * impacts and pickups.
     */
    public boolean same_plane(Object other) {
      return Math.abs(y - other.y) < 4 * scale;
    }

    /**
     * Planar distance only; height is ignored.
     */
    public float distanceof(Object other) {
      Vector2 pos = new Vector2(x, y);
      Vector2 other_pos = new Vector2(other.x, other.y);
      return pos.dst(other_pos);
    }

    public boolean nearby(Object other, int radius) {
      return distanceof(other) < radius;
    }

    public void setRight(boolean r) {
      this._right = r;
    }

    public boolean getRight() {
      return this._right;
    }

    /**
     * Shifts the position by 320 world units, which is 16 screen units after dividing by scale.
     */
    public float screen_x() {
      int result = (int) (this.x - 320.0F);
      return result / scale;
    }

    public float screen_y() {
      int result = this.y + this.z;
      return result / scale;
    }

    public float screen_z() {
      return 32.0F;
    }

    /**
     * The shadow sits on the ground height under the object, whatever its z.
     */
    public float screen_shadow_y() {
      int result = this.y + DataManager.slot.map.getHigh(x, y, true);
      return result / scale;
    }

    /**
     * Airborne means above the ground height at the current x and y.
     */
    public boolean air() {
      int high = DataManager.slot.map.getHigh(x, y, true);
      return this.z > high;
    }

    public int MaxSpeed() {
      return 2 * 20;
    }

    public int getFric(int px, int py, boolean pixel) {
      return DataManager.slot.map.getFric(px, py, pixel);
    }

    public void update() {
      update_physic();
    }

    public int gravity() {
      return GameObjects.Object.gravity;
    }

    public void hit_moment() {
    }

    /**
     * Runs one physics frame. When grounded, planar speed is first capped. Gravity is added, and
     * then z, x and y advance one unit at a time so that blocking terrain is met exactly. Falling
     * below the ground height stops vertical motion. A grounded horizontal step may climb or drop
     * by up to floor (80); any other blocked step is undone, hit_moment runs, and that speed
     * component is quartered. Friction and landing bookkeeping follow.
     */
    public void update_physic() {
      Map game_map = DataManager.slot.map;
      if (!air()) {
        speed.set(new Vector2(speed.x, speed.y).limit(MaxSpeed()), speed.z);
      }
      int floor = (int) (4 * scale);
      int high = game_map.getHigh(x, y, true);
      int g = gravity();
      // Gravity is applied before moving, so a hop that starts at speed.z 80 with gravity 4 moves
      // 76, 72, down to 0 units over 20 frames and rises 760 in total.
      speed.add(0, 0, -g);
      // With speed.z at 0 the division is 0 / 0, which is NaN and casts to 0; abs is also 0, so
      // the loop does not run.
      int sign = (int) (speed.z / Math.abs(speed.z));
      int abs = (int) Math.abs(speed.z);
      high = game_map.getHigh(x, y, true);
      for (int i = 0; i < abs; i++) {
        z += sign;
        if (z < high) {
          z -= sign;
          speed.z = 0.0F;
          break;
        }
      }
      int ahigh = 0;
      sign = (int) (speed.x / Math.abs(speed.x));
      abs = (int) Math.abs(speed.x);
      for (int i = 0; i < abs; i++) {
        high = game_map.getHigh(x, y, true);
        x += sign;
        ahigh = game_map.getHigh(x, y, true);
        // Only steps that leave z at or below the new ground plus floor meet the terrain; objects
        // higher than that pass over it.
        if (z <= ahigh + floor) {
          // Example: grounded at height 100 and stepping onto a cell of height 160, the difference
          // of 60 is within 80, so z becomes 160. A cell of height 200 differs by 100, so the step
          // is undone and speed.x falls from 40 to 10.
          if ((speed.z == 0.0F) && (Math.abs(ahigh - high) <= floor)) {
            z = ahigh;
          } else {
            x -= sign;
            hit_moment();
            speed.x /= 4.0F;
            break;
          }
        }
      }
      sign = (int) (speed.y / Math.abs(speed.y));
      abs = (int) Math.abs(speed.y);
      for (int i = 0; i < abs; i++) {
        high = game_map.getHigh(x, y, true);
        y += sign;
        ahigh = game_map.getHigh(x, y, true);
        if (z <= ahigh + floor) {
          if ((speed.z == 0.0F) && (Math.abs(ahigh - high) <= floor)) {
            z =ahigh;
          } else {
            y -= sign;
            hit_moment();
            speed.y /= 4.0F;
            break;
          }
        }
      }
      // Friction shrinks planar speed by the tile friction but never below zero, so speed 30 on
      // friction 4 becomes 26. Player overrides getFric with an action's slider value.
      if (!air()) {
        Vector2 speed2d = new Vector2(speed.x, speed.y);
        speed2d.setLength(speed2d.len() - Math.min(speed2d.len(), getFric(x, y, true)));
        speed.set(speed2d, speed.z);
        speed.x = speed2d.x;
        speed.y = speed2d.y;
        // Events are not snapped to the ground; with gravity 0 they keep the height set from the
        // ini.
        if (!(this instanceof Event)) {
          high = game_map.getHigh(x, y, true);
          if (z < high) {
            z = high;
          }
        }
      }
      // While airborne, the latest speed is stored for the landing bounce, and the grounded
      // counter restarts.
      if (air()) {
        _ground_speed.set(speed);
        _ground_count = 0;
      }
      // A landing from a fall always has _ground_speed.z below 64. Bouncing objects reverse half
      // of their landing speed, so landing at -40 relaunches them at 20.
      if (!air() && _ground_speed.z < 4 * 16) {
        if (this.string) {
          speed.x = _ground_speed.x;
          speed.y = _ground_speed.y;
          speed.z = -_ground_speed.z / 2.0F;
        }
        // Capped so that a long stay on the ground cannot overflow the counter.
        if (_ground_count < 32767)
          _ground_count++;
      }
    }

    /**
     * Hook called by Map.add_object; Player uses walkOff, called by Map.delete_object, to drop its
     * AI.
     */
    public void comeOnStage() {
    }

    public void walkOff() {
    }

  }

  /**
   * Map event placed from the npc ini. Its script runs on the map's main interpreter when it is
   * touched (trigger 0, button A next to it) or when it starts by itself (trigger 2, every frame
   * its condition holds). With trigger 3 it runs on its own interpreter instead, which restarts
   * the script each time it finishes.
   */
  static class Event extends GameObjects.Object {
    private static final long serialVersionUID = 1L;

    private int trigger;
    private Hamann.HamannScript _code;
    /**
     * Start request read by Interpreter.setup_starting_event and cleared when that method picks
     * the event.
     */
    private boolean _starting;
    private boolean _erased;
    /**
     * Cached result of checking_con, recomputed on every update.
     */
    private boolean _con;

    private int _map_id;

    /**
     * Condition line from the ini; the literal 1 means always true.
     */
    private String _conh;

    private Interpreter _interpreter;

    /**
     * Shared static script used only to evaluate condition lines.
     */
    private static Hamann.HamannScript simplelinerunner = new Hamann.HamannScript("", GameObjects.Interpreter.Env);

    /**
     * When 0 or above, names a variable whose nonzero value decides the condition instead of
     * _conh.
     */
    public int directSwitchId = -1;
    public int id;
    public String simpleCondition;
    public DataManager.Data.Image image;
    /**
     * Touch radius in tile units; Player.canTouchEvent scales it by scale. The ini default is 8.
     */
    public int area;

    public Event() {
    }

    /**
     * Loads the script from data/map/codefile, or uses an empty script. It then computes the
     * condition and, through refresh, starts at once if its trigger is automatic.
     */
    public Event(int map_id, String head, String codefile, int trg) {
      trigger = trg;
      _map_id = map_id;
      _conh = head;

      if (codefile != null)
        _code = new Hamann.HamannScript(Cache.script("data/map/" + codefile), GameObjects.Interpreter.Env, null);
      else
        _code = new Hamann.HamannScript(new String());

      this._starting = false;
      this._erased = false;
      checking_con();
      this.refresh();
    }

    /**
     * Centers the event on one frame of its image; with no image, the x position is used as it is.
     */
    public float screen_x() {
      if (image == null) {
        return this.x / scale;
      }
      int result = (int) (this.x - image.rect.width / image.xframes / 2.0f * scale);
      return result / scale;
    }

    public int map_id() {
      return _map_id;
    }

    /**
     * Flags the event. If the main interpreter is idle, it picks a starting event right away,
     * which may be a different event that comes earlier in map order.
     */
    public void start() {
      if (_code == null)
        return;
      this._starting = true;
      Map map = DataManager.slot.map;
      if (!map.interpreter().running()) {
        map.interpreter().setup_starting_event();
      }
    }

    public boolean conditions_met() {
      if (isErased()) {
        return false;
      }
      return _con;
    }

    public int trigger() {
      return trigger;
    }

    /**
     * Only trigger 3 events get their own interpreter.
     */
    public void setup() {
      if (trigger == 3) {
        this._interpreter = new GameObjects.Interpreter(0, false);
      }
    }

    public void refresh() {
      clear_starting();
      setup();
      check_event_trigger_auto();
    }

    public boolean starting() {
      return _starting;
    }

    public void check_event_trigger_touch() {
    }

    public void check_event_trigger_auto() {
      if (trigger == 2 && conditions_met()) {
        start();
      }
    }

    /**
     * Erased events fail conditions_met, so they never start again; refresh also clears any
     * pending start.
     */
    public void erase() {
      _erased = true;
      refresh();
    }

    public boolean isErased() {
      return _erased;
    }

    /**
     * Rewinds the script before handing it out, so every run starts from the top.
     */
    public Hamann.HamannScript getScript() {
      _code.reset();
      return _code;
    }

    public void clear_starting() {
      this._starting = false;
    }

    /**
     * Order of checks: the switch variable when directSwitchId is set, then the literal 1 as
     * always true; otherwise the line is run through simplelinerunner and its truthiness is used.
     * A parse error leaves the condition false.
     */
    public void checking_con() {
      if (directSwitchId >= 0) {
        this._con = DataManager.slot.variables.get(directSwitchId) != 0;
        return;
      }

      if (_conh == null) {
        this._con = false;
      } else if (this._conh.equals("1")) {
        this._con = true;
        return;
      }

      Hamann.DataBase.Object result = Hamann.DataBase.Null.value;
      try {
        result = simplelinerunner.runline(_conh);
      } catch (Hamann.ParseException e) {
        e.printStackTrace();
        this._con = false;
        return;
      }
      this._con = result.istrue();
    }

    /**
     * Physics runs first, then the condition and the automatic trigger. A trigger 3 interpreter is
     * set up again as soon as it stops running, so its script loops every time it ends.
     */
    public void update() {
      super.update();
      checking_con();
      check_event_trigger_auto();
      if (_interpreter != null) {
        if (!_interpreter.running()) {
          _interpreter.setup(this.getScript(), this.id);
        }
        _interpreter.update();
      }
    }

    /**
     * Events have no gravity, so they stay at the height they were placed at.
     */
    public int gravity() {
      return 0;
    }

  }

  /**
   * Projectile built from bullet data. It moves by its flight type and loses one life per frame.
   * It removes itself when life runs out, when it hits terrain, or when a player on another team
   * accepts its damage.
   */
  static class Bullet extends GameObjects.Object {
    private static final long serialVersionUID = 1L;
    public int team;
    public int life;
    public float angle;
    public DataManager.Data.Bullet bullet;

    public Bullet() {

    }

    /**
     * The body box is copied from the data in tile units and scaled into world units.
     */
    public Bullet(DataManager.Data.Bullet bl, int tm, boolean r) {
      this.bullet = bl;
      this.setRight(r);
      this.team = tm;
      this.life = bullet.life;
      this._body_rect = new Rect();
      this._body_rect.set(bl.rect);
      this._body_rect.zoom(GameObjects.Object.scale);
    }

    /**
     * Centers the drawn bullet on its x.
     */
    public float screen_x() {
      float result = x - this._body_rect.width / 2;
      return result / GameObjects.Object.scale;
    }

    /**
     * No gravity, so update_curve alone sets the flight path.
     */
    public int gravity() {
      return 0;
    }

    public void update() {
      super.update();
      update_curve();
      life--;
      if (life < 0) {
        self_kill();
      }
    }

    public void hit_moment() {
      self_kill();
    }

    public void self_kill() {
      DataManager.slot.map.delete_object(this);
    }

    /**
     * Flight types continue into the cases below them. Type 3 sets a z wobble, a y wobble and
     * forward x; type 2 sets the y wobble and forward x; type 1 sets forward x only. Type 5 sets
     * forward x and a falling z; type 4 sets only the falling z. Forward means bullet.speed times
     * the facing sign.
     */
    public void update_curve() {
      int sign = this.getRight() ? 1 : -1;
      switch (this.bullet.flytype) {
      case 3:
        speed.z = (float) Math.cos(Graphics.frame_count() / 4) * 30;
      case 2:
        speed.y = (float) Math.cos(Graphics.frame_count() / 4) * 30;
      case 1:
        speed.x = bullet.speed * sign;
        break;
      case 5:
        speed.x = bullet.speed * sign;
      case 4:
        speed.z = -bullet.speed;
        break;
      }
    }

    /**
     * Hits players on other teams whose body box overlaps its own; direction_right records which
     * side the player is on. The bullet is removed only when Damage accepts the hit, so an immune
     * player leaves it flying.
     */
    public void impact(GameObjects.Object other) {
      if (other instanceof Player) {
        Player player = (Player) other;
        if (this.team != player.team) {
          if (this.fixed_body_rect().intersect(player.fixed_body_rect())) {
            Player.DamageType dt = this.bullet.damagetype;
            dt.direction_right = player.x > this.x;
            if (player.Damage(dt)) {
              this.self_kill();
            }
          }
        }
      }
    }

    /**
     * Places the bullet in world units and adds it to the map, where the next update_objects pass
     * moves it.
     */
    public void launch(int x, int y, int z, boolean right) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.setRight(right);
      DataManager.slot.map.add_object(this);
    }

  }

  /**
   * Pickup that lies on the map and bounces and spins when dropped or thrown; a player who carries
   * it fires bullets from its weapon data.
   */
  static class Weapon extends GameObjects.Object {
    private static final long serialVersionUID = 1L;
    public String name;
    public String weaponIndex;
    public float angle;
    /**
     * Shots left. launch only counts down values of 0 or more. A weapon that starts at 3 reaches 0
     * after three shots, and action 29 then removes it; a negative starting value never reaches 0.
     */
    public int ammo;

    /**
     * Takes its body box and ammo from the weapon data and turns on bouncing.
     */
    public Weapon(String weaponIndex) {
      this.weaponIndex = weaponIndex;
      DataManager.Data.Weapon wp = this.weapon();
      this._body_rect.set(wp.rect);
      this.ammo = wp.ammo;
      this.string = true;
    }

    public DataManager.Data.Weapon weapon() {
      return DataManager.Data.weapons.get(this.weaponIndex);
    }

    /**
     * Centers the drawn weapon on its x.
     */
    public float screen_x() {
      int result = (int) (this.x - this._body_rect.width * scale / 2);
      return result / scale;
    }

    public void update() {
      super.update();
      update_weapon_physic();
    }

    /**
     * While airborne, the spin angle grows by one per frame in its direction; a fresh spin starts
     * from the vertical speed divided by 30 with a random sign. On the ground the angle winds down
     * by 2 per frame. Values under 2 snap to 0. Each landing plays the ground sound and kicks the
     * angle by a random amount. Dividing by the absolute angle when it is 0 gives NaN, and the
     * last check resets that.
     */
    private void update_weapon_physic() {
      if (air()) {
        if (angle != 0) {
          angle += angle / Math.abs(angle);
        } else
          angle = (Math.abs(speed.z) / 30) * (GdxExt.rand(2) == 0 ? 1 : -1);
        if (Math.abs(angle) < 2)
          angle = 0;
      }
      if (!air() && _ground_speed.z < 4 * 16) {
        if (angle != 0) {
          angle -= (angle / Math.abs(angle)) * 2;
        }
        if (Math.abs(angle) < 2)
          angle = 0;
      }

      if (ground_moment()) {
        DataManager.Data.Weapon weapon = weapon();
        Cache.play_stimme(weapon.groundsound);
        angle = (GdxExt.rand(24) * angle / Math.abs(angle) + angle / 2);
      }

      if (Float.isNaN(angle))
        angle = 0;
    }

    /**
     * Fires weapon.burst bullets in a row ahead, spaced by the bullet width plus 2, times scale.
     * With width 4 and burst 3 facing right, they start at x, x + 120 and x + 240. A weapon
     * without a bullet returns before any ammo is used.
     */
    public void launch(int x, int y, int z, int team, boolean right) {
      DataManager.Data.Weapon weapon = weapon();
      if (weapon.bullet == null)
        return;
      float spacing = (DataManager.Data.bullets.get(weapon.bullet).rect.width + 2) * (right ? 1 : -1) * scale;
      for (int i = 0; i < weapon.burst; i++) {
        Bullet bullet = new Bullet(DataManager.Data.bullets.get(weapon.bullet), team, right);
        bullet.launch((int) (x + i * spacing), y, z, right);
      }
      if (ammo >= 0)
        ammo--;
      Cache.play_stimme(weapon.sound);
    }
  }

  /**
   * A fighter. Base stats are copied from player data into parameters, and later changes are kept
   * as offsets in plus_meters. Each frame, update runs scripted movement, then input for the
   * current player or AI for the others, then the action state machine, then physics. Actions
   * drive animation, hit boxes and attacks; Damage handles hits reported by Player.impact and
   * Bullet.impact.
   */
  static class Player extends Object {
    private static final long serialVersionUID = 1L;

    /**
     * AI state lives in this static map outside the Player. add_object and walkOff remove a
     * player's entry, so a fresh AI is created each time the player enters a map.
     */
    static final HashMap<Player, AI> ai_table = new HashMap<Player, Player.AI>();

    /**
     * Experience needed to raise a parameter from value i to i + 1; setExp uses the last entry for
     * values past the end of the table.
     */
    static final int[] max_exps = {30, 31, 32, 33, 35, 36, 38, 40, 42, 43, 45, 47, 49, 51, 53, 55, 57, 59, 62, 64, 66,
        68, 70, 73, 75, 77, 79, 82, 84, 86, 89, 91, 93, 96, 98, 101, 103, 106, 108, 111, 113, 116, 118, 121, 123, 126,
        128, 131, 134, 136, 139, 141, 144, 147, 149, 152, 155, 157, 160, 163, 166, 168, 171, 174, 177, 179, 182, 185,
        188, 190, 193, 196, 199, 202, 205, 207, 210, 213, 216, 219, 222, 225, 227, 230, 233, 236, 239, 242, 245, 248,
        251, 254, 257, 260, 263, 266, 269, 272, 275};

    public String name;
    public int team;
    private int state_id;
    private int player_id;
    private int model_id;

    private int _hp;
    private int _st;
    private List<Integer> items;

    private ObjectIntMap<String> skills;
    private ObjectIntMap<String> parameters;
    private ObjectIntMap<String> plus_meters;
    private ObjectIntMap<String> exps;

    public Weapon weapon;

    /**
     * AI skill taken from player data; many AI thresholds and random rolls below scale with it.
     */
    private int _ai_think = 60;
    private boolean _deathbed = false;
    /**
     * Transient, so it is null after loading; action() rebuilds it as the default action.
     */
    private transient Action _action;
    /**
     * Last damage accepted. The knockback actions read its direction_right.
     */
    private transient DamageType _suffer;
    /**
     * Frames during which Damage refuses hits.
     */
    public int immune_frame;
    /**
     * Scripted movement applied every frame through addmove while either value is nonzero;
     * setplayer sets it with movex and movey.
     */
    public float event_movex;
    public float event_movey;

    public Player() {

    }

    /**
     * dynamic is set so that the player takes part in impacts as a guest.
     */
    public Player(int player_id) {
      dynamic = true;
      skills = new ObjectIntMap<String>();
      parameters = new ObjectIntMap<String>();
      plus_meters = new ObjectIntMap<String>();
      exps = new ObjectIntMap<String>();
      items = new ArrayList<Integer>();
      setup(player_id);
    }

    /**
     * Loads base stats from player data; maxhp and maxst both start from strength. Then it loads
     * skills from data, empties the items, recovers fully and zeroes all offsets, so calling setup
     * on an existing player drops its parameter gains.
     */
    public void setup(int player_id) {
      GdxExt.log(player_id + " Setup Start.");
      this.player_id = player_id;
      DataManager.Data.Player player = player();
      name = player.name;
      _ai_think = player.think;
      parameters.put("maxhp", player.strength);
      parameters.put("maxst", player.strength);
      parameters.put("punch", player.punch);
      parameters.put("kick", player.kick);
      parameters.put("throw", player.fthrow);
      parameters.put("speed", player.speed);
      parameters.put("power", player.power);
      parameters.put("aim", player.aim);
      parameters.put("defense", player.defense);
      state_id = 0;
      model_id = player.model_id;

      setup_skills();
      setup_items();
      recover_all();
      clear_plus();
    }

    public void clear_AI() {
      ai_table.remove(this);
    }

    public void walkOff() {
      this.clear_AI();
    }

    /**
     * Maps each skill type to its action id; a later skill of the same type replaces an earlier
     * one.
     */
    public void setup_skills() {
      this.skills.clear();
      DataManager.Data.Player player = player();
      for (int skl_id : player.skills) {
        DataManager.Data.Skill skl = DataManager.Data.skills.get(skl_id);
        this.skills.put(skl.type, skl.action);
      }
    }

    public void setup_items() {
      items.clear();
    }

    /**
     * Resolves the stored item indices into item data, keeping order and duplicates.
     */
    public List<DataManager.Data.Item> getItems() {
      List<DataManager.Data.Item> items = DataManager.Data.items;
      List<DataManager.Data.Item> result = new ArrayList<DataManager.Data.Item>();
      for (int i : this.items) {
        result.add(items.get(i));
      }
      return result;
    }

    /**
     * Maps each held action back to the first skill index, from 1 upward, that has that action.
     * Index 0 is not searched, and an action without a matching skill adds nothing.
     */
    public List<Integer> getSkillIds() {
      List<Integer> result = new ArrayList<Integer>();
      List<DataManager.Data.Skill> skilllist = DataManager.Data.skills;
      for (Integer action : this.skills.values()) {
        for (int i = 1; i < skilllist.size(); i++) {
          DataManager.Data.Skill skill = skilllist.get(i);
          if (action == skill.action) {
            result.add(i);
            break;
          }
        }
      }
      return result;
    }

    /**
     * Reads the note as entries separated by semicolons, each a key, a colon and a number. Keys
     * that start with Exp add experience to the rest of the key, which may level it up; other keys
     * add to that parameter. For example, Exppunch:5;speed:2 adds 5 punch experience and 2 speed.
     * Entries shorter than two characters are skipped.
     */
    public void use_item(DataManager.Data.Item item) {
      if (item.note != null) {
        String[] note = item.note.split(";");
        for (String row : note) {
          if (row.length() < 2)
            continue;
          String[] pair = row.split(":");
          if (pair[0].startsWith("Exp")) {
            String key = pair[0].substring(3, pair[0].length());
            setExp(key, getExp(key) + Utils.getNumberi(pair[1]));
            GdxExt.log("Exp - " + key + ": + " + pair[1]);
          } else {
            String key = pair[0];
            setParam(key, getParam(key) + Utils.getNumberi(pair[1]));
            Cache.play_stimme("audio/stimme/LvUp");
            GdxExt.log(key + ": + " + pair[1]);
          }
        }
      }
      // Flat and proportional restores stack. With rehp 10, rehpr 0.5 and maxhp 100, HP 30 becomes
      // 40 and then 90; getHp caps the result at maxhp.
      this.setHp(getHp() + item.rehp);
      this.setHp((int) (this.getHp() + this.getParam("maxhp") * item.rehpr));
      this.setSt(getSt() + item.rest);
      this.setSt((int) (this.getSt() + this.getParam("maxst") * item.restr));
      if (item.state > 0)
        giveState(item.state);
      if (item.minus)
        lose_item(item);
    }

    /**
     * A player holds at most 10 items by this check.
     */
    public boolean item_max() {
      return items.size() >= 10;
    }

    public void gain_item(int item_id) {
      gain_item(DataManager.Data.items.get(item_id));
    }

    /**
     * Stores the item by its index in the data list, found by identity; an item that is not in
     * that list is ignored.
     */
    public void gain_item(DataManager.Data.Item item) {
      List<DataManager.Data.Item> itemdata = DataManager.Data.items;
      for (int i = 0; i < itemdata.size(); i++)
        if (itemdata.get(i) == item) {
          items.add(new Integer(i));
          return;
        }
    }

    public void lose_item(int item_id) {
      lose_item(DataManager.Data.items.get(item_id));
    }

    public void lose_item(DataManager.Data.Item item) {
      List<DataManager.Data.Item> itemdata = DataManager.Data.items;
      for (int i = 0; i < itemdata.size(); i++)
        if (itemdata.get(i) == item) {
          // Removing an Integer object removes the first entry with that value, not the entry at
          // that position.
          items.remove(new Integer(i));
          return;
        }
    }

    /**
     * Refills HP and ST from the current maxima and drops the action, deathbed flag and immunity;
     * action() then rebuilds the default action.
     */
    public void recover_all() {
      this.setHp(this.getParam("maxhp"));
      this.setSt(this.getParam("maxst"));
      this._action = null;
      this._deathbed = false;
      this.immune_frame = 0;
    }

    public void clear_plus() {
      String[] keys = {"maxhp", "maxst", "punch", "kick", "throw", "speed", "power", "aim", "defense"};
      for (String key : keys) {
        this.plus_meters.put(key, 0);
      }
    }

    public DataManager.Data.State getState() {
      return DataManager.Data.states.get(state_id);
    }

    public AI getAI() {
      return ai_table.get(this);
    }

    public void setAI(AI ai) {
      ai_table.put(this, ai);
    }

    public int getStateId() {
      return state_id;
    }

    public void giveState(int id) {
      state_id = id;
    }

    public void setAIthink(int val) {
      this._ai_think = val;
    }

    public int getAIthink() {
      return Math.max(1, this._ai_think);
    }

    public DataManager.Data.Player player() {
      return DataManager.Data.players.get(player_id);
    }

    public DataManager.Data.Model model() {
      return DataManager.Data.models.get(this.model_id);
    }

    /**
     * The stored _hp can fall below 0 or rise above maxhp; reads clamp it to the range 0 to maxhp.
     */
    public int getHp() {
      return Math.max(0, Math.min(this._hp, this.getParam("maxhp")));
    }

    public void setHp(int value) {
      this._hp = value;
    }

    public int getSt() {
      return Math.max(0, Math.min(this._st, this.getParam("maxst")));
    }

    public void setSt(int value) {
      this._st = value;
    }

    public int model_id() {
      return model_id;
    }

    public int player_id() {
      return player_id;
    }

    public Action action() {
      if (_action == null) {
        _action = get_default_action();
      }
      return _action;
    }

    /**
     * True only after action 21 has set the flag and while HP is 0.
     */
    public boolean deathbed() {
      return _deathbed && getHp() <= 0;
    }

    public Rect atk_rect() {
      Rect result = new Rect(action().atk_rect());
      if (getRight())
        return result.mirror();
      return result;
    }

    /**
     * World-space attack box, mirrored for a right-facing player and shifted like fixed_body_rect.
     */
    public Rect fixed_atk_rect() {
      Rect result;
      if (getRight())
        result = action().atk_rect().mirror();
      else
        result = new Rect(action().atk_rect());
      result.x += x;
      result.y += y + z;
      return result;
    }

    /**
     * In the air, rising gives action 2 and falling gives 3; on the ground the default is 0.
     */
    public Action get_default_action() {
      if (air()) {
        if (speed.z > 0) {
          return new Action(2);
        }
        return new Action(3);
      }
      return new Action(0);
    }

    /**
     * Stores the change relative to the current value in plus_meters, clamped to -999 to 999, and
     * leaves the base unchanged. With base punch 10 and offset 0, setParam of punch to 15 makes
     * the offset 5 and getParam 15.
     */
    public void setParam(String key, int value) {
      plus_meters.put(key, plus_meters.get(key, 0) + (value - getParam(key)));
      plus_meters.put(key, Math.min(Math.max(plus_meters.get(key, 0), -999), 999));
    }

    public ObjectIntMap<String> getSkills() {
      return skills;
    }

    /**
     * Base plus offset; a key that is missing from parameters counts as a base of 1.
     */
    public int getParam(String key) {
      return this.parameters.get(key, 1) + this.plus_meters.get(key, 0);
    }

    /**
     * Stores the experience, then turns it into levels: while the value reaches the threshold for
     * the current parameter, the threshold is spent and the parameter rises by one. With parameter
     * 0 and value 65, thresholds 30 and 31 are spent, leaving 4 experience and parameter 2.
     */
    public void setExp(String index, int value) {
      exps.put(index, value);
      int para = getParam(index);
      while (true) {
        int max = para < max_exps.length ? max_exps[para] : max_exps[max_exps.length - 1];
        if (value < max)
          break;
        value -= max;
        exps.put(index, value);
        setParam(index, para + 1);
        para++;
        Cache.play_stimme("audio/stimme/LvUp");
      }
    }

    public int getExp(String index) {
      return exps.get(index, 0);
    }

    /**
     * Grows with the logarithm, so each extra point of speed helps less: speed 10 gives -34 +
     * ln(22) * 16, about 15.5, truncated to 15; speed 30 gives 25.
     */
    public int getMoveSpeed() {
      int spd = getParam("speed");
      spd = (int) (-34 + Math.log(spd + 12) * 16);
      return spd;
    }

    /**
     * Twice the move speed. update_physic caps grounded planar speed with it, and addmove caps air
     * speed with it.
     */
    public int MaxSpeed() {
      return getMoveSpeed() * 2;
    }

    /**
     * Immunity counts down and stops at 0. Control only runs while an action exists; update_action
     * fills it each frame, so control is skipped only on the first frame and after recover_all.
     */
    public void update() {
      this.immune_frame--;
      if (this.immune_frame <= 0)
        this.immune_frame = 0;
      if (_action != null) {
        update_by_event();
        if (!DataManager.slot.system.isBlocking) {
          if (DataManager.slot.map.get_player() == this) {
            update_by_input();
          } else {
            update_by_ai();
          }
        }
      }

      update_action();
      super.update();
    }

    public void update_by_event() {
      if (event_movex != 0 || event_movey != 0) {
        addmove(event_movex, event_movey, true);
      }
    }

    /**
     * The default action stays alive because it is re-asserted whenever it matches. When is_end
     * reports the action over, a queued combo id takes over if the action allowed combos;
     * otherwise the default does. The action then runs one frame, and its scaled body box becomes
     * the physics box.
     */
    public void update_action() {
      Action default_action = get_default_action();
      if (_action != null) {
        if (this._action.action_id == default_action.action_id)
          this._action.setContinue();
      }
      if (_action == null)
        _action = default_action;
      else if (_action.is_end()) {
        int combo = this._action.get_combo();
        if (this._action.can_combo() && combo > 0)
          this.setForceAction(combo);
        else
          _action = default_action;
      }
      // Action.update clears _active first. A data-driven action, or a built-in one that does not
      // call setContinue, therefore ends at the next is_end unless setAction or the default match
      // asserts it again before then.
      _action.update();
      if (this._action.body_rect() != null) {
        this._body_rect.set(this._action.body_rect());
      }
    }

    /**
     * An action with a positive slider replaces tile friction, so a slide with slider 1 loses only
     * 1 speed per frame.
     */
    public int getFric(int px, int py, boolean pixel) {
      _action = action();
      if (_action != null && _action.slider > 0) {
        return _action.slider;
      }
      return super.getFric(px, py, pixel);
    }

    /**
     * Requires an interpreter to be running, exactly the same z, and a distance under area times
     * scale; with area 8 that is 160 units.
     */
    public boolean canTouchEvent(Event event) {
      if (DataManager.slot.map.eventRunning() && event.z == this.z && this.nearby(event, (int) (event.area * scale))) {
        return true;
      }
      return false;
    }

    /**
     * Only the player that id 0 resolves to checks touch events. Pressing A next to a
     * touch-triggered event whose condition holds starts it and skips all other input that frame.
     * Holding L keeps the facing fixed, a double press on the pad starts a run, and the knob moves
     * the player. Only one button acts per frame, with X taking priority over A, then B, then Y.
     */
    public void update_by_input() {
      if (this == DataManager.slot.players.get(0)) {
        List<Event> events = DataManager.slot.map.get_events();
        for (Event event : events) {
          if (!event.conditions_met())
            continue;
          if (Input.trigger("A") && event.trigger() == 0 && canTouchEvent(event)) {
            event.start();
            return;
          }
        }
      }
      boolean can_turn = !Input.pressed("L");
      if (Input.double_press("pad"))
        run();
      // The knob vector is scaled to length 1, so diagonal input is no faster than straight input.
      if (Input.KnobLength() != 0) {
        Vector2 knobs = new Vector2(Input.percentKnobX(), Input.percentKnobY());
        knobs.setLength(1.0F);
        addmove(knobs.x, knobs.y, can_turn);
      }
      if (Input.trigger("X")) {
        hop();
      } else if (Input.trigger("A")) {
        // A picks up a weapon when one is in reach, and punches otherwise.
        if (!try_pick_up()) {
          punch();
        }
      } else if (Input.trigger("B")) {
        kick();
      } else if (Input.trigger("Y")) {
        // Y drops a held weapon, or uses the special when no weapon could be released.
        if (!release_weapon())
          special();
      }
    }

    public void update_by_ai() {
      if (getAI() == null) {
        setAI(new AI(this));
      }
      getAI().update();
    }

    public boolean outofMap() {
      return DataManager.slot.map.get_events().indexOf(this) < 0;
    }

    /**
     * Removes the player from the map. If it is the current player, the death common event runs as
     * a child of the map's main interpreter.
     */
    public void kill() {
      DataManager.slot.map.delete_object(this);
      Variables var = DataManager.slot.variables;
      if (this.player_id == var.get(Variables.player_id)) {
        DataManager.slot.map.interpreter
            .common_eventByFile("data/map/common/death.hm");
      }
    }

    /**
     * Turns stick input into speed, unless the action fixes movement. Facing follows horizontal
     * input unless the action locks direction; running (action 8) always turns. In the air, input
     * only nudges the existing speed by a quarter after capping it at MaxSpeed: speed.x 40 with
     * MaxSpeed 30 becomes 30 + 7 = 37 with the input, or 30 - 7 = 23 against it. On the ground,
     * running keeps the run alive and adds double input; otherwise walk is set, and if that is
     * refused the input is ignored.
     */
    public void addmove(float spdxf, float spdyf, boolean turn) {
      if (action()._cannotmove)
        return;
      int spd = getMoveSpeed();
      int spdx = (int) (spdxf * spd);
      int spdy = (int) (spdyf * spd);
      turn = this._action.action_id == 8 ? true : turn;
      if (turn && !_action.is_lockdirection()) {
        setRight(spdx == 0 ? getRight() : (spdx > 0 ? true : false));
      }
      if (air()) {
        int abs = (int) Math.abs(speed.x);
        int sign = (int) (speed.x / abs);
        abs = Math.min(abs, MaxSpeed());
        if (sign != 0) {
          if (spdx * sign < 0) {
            abs -= abs / 4;
          } else if (spdx * sign > 0) {
            abs += abs / 4;
          }
          abs = Math.max(abs, 0);
          speed.x = abs * sign;
        } else {
          speed.x += spdx / 4;
        }
        abs = (int) Math.abs(speed.y);
        sign = (int) (speed.y / abs);
        abs = Math.min(abs, MaxSpeed());
        if (sign != 0) {
          if (spdy * sign < 0) {
            abs -= abs / 4;
          } else if (spdy * sign > 0) {
            abs += abs / 4;
          }
          abs = Math.max(abs, 0);
          speed.y = abs * sign;
        } else {
          speed.y += spdy / 4;
        }
        // A running player who starts falling switches to the running fall, action 12.
        if (running() && speed.z < 0)
          setAction(12);
        return;
      }
      if (running()) {
        run();
        speed.x += spdx * 2;
        speed.y += spdy * 2;
      } else if (this._action.action_id == 12)
        setAction(8);
      else if (!setAction(1))
        return;
      // While running, the double push added above is the only one; walking adds the input once.
      if (this._action.action_id != 8) {
        speed.x += spdx;
        speed.y += spdy;
      }
    }

    public boolean gbhing() {
      return action().action_id == 19;
    }

    public boolean walking() {
      return action().action_id == 1;
    }

    public boolean running() {
      return action().action_id == 8;
    }

    public boolean running_hop() {
      return action().action_id == 11 || this._action.action_id == 12;
    }

    /**
     * Running can only start on the ground; in the air the current action stays.
     */
    public void run() {
      if (!air())
        setAction(8);
    }

    /**
     * Ignored during blocking actions. Ends the current action. On the ground it doubles planar
     * speed, launches at gravity times 20 (80 with gravity 4) and costs 8 stamina; a hop from a
     * run becomes action 11.
     */
    public void hop() {
      if (action().is_block())
        return;
      endAction();
      if (!air()) {
        if (running()) {
          setAction(11);
        }

        speed.x *= 2.0F;
        speed.y *= 2.0F;
        speed.z = gravity() * 20;
        setSt(getSt() - 8);
      }
    }

    /**
     * Works only when empty-handed, grounded, not running and not in a blocking action. Takes the
     * first grounded weapon that lies within its body width times scale and on the same plane,
     * plays pick-up action 28, and removes the weapon from the map while the player holds it.
     */
    public boolean try_pick_up() {
      if (this.weapon != null || air() || running() || action().is_block())
        return false;
      Map map = DataManager.slot.map;
      // Rebuilds the cached Weapon list from the current objects before it is read.
      map.make_akindof_objects(Weapon.class);
      List<Weapon> weapons = map.get_akindof_objects(Weapon.class);
      for (int i = 0; i < weapons.size(); i++) {
        Weapon weapon = weapons.get(i);
        if (weapon.air())
          continue;
        if (weapon.nearby(this, (int) (weapon.body_rect().width * GameObjects.Object.scale))
            && weapon.same_plane(this)) {
          setAction(28);
          this.weapon = weapon;
          map.delete_object(weapon);
          return true;
        }
      }
      return false;
    }

    public boolean release_weapon() {
      if (air() || running() || action().is_block())
        return false;
      return lose_weapon();
    }

    /**
     * Puts the held weapon back on the map 160 units ahead of the player and 320 above, with no
     * spin; it then falls and bounces. Knockdown actions call it, so a player who is hit drops the
     * weapon.
     */
    public boolean lose_weapon() {
      if (this.weapon == null)
        return false;
      Map map = DataManager.slot.map;
      this.weapon.x = this.x + 5 * 32 * (getRight() ? 1 : -1);
      this.weapon.y = this.y;
      this.weapon.z = (int) (this.z + 320 * 1.0F);
      this.weapon.angle = 0;
      map.add_object(weapon);
      this.weapon = null;
      return true;
    }

    public void weapon_throw() {
      Weapon weapon = this.weapon;
      // A throw releases the weapon where a drop would, then sends it ahead and up at speeds set
      // by the "throw" parameter (throw 10 gives 80 ahead and 40 up); it flies and bounces.
      if (release_weapon())
        weapon.speed.set(getParam("throw") * 8 * (getRight() ? 1 : -1), 0, getParam("throw") * 4);
    }

    /**
     * Action 29 fires the held weapon on its frame 0.
     */
    public void weapon_fire() {
      setAction(29);
    }

    /**
     * Combo step ids come from the skills map with fixed defaults: step 0 is the punch skill or
     * action 4, followed by 32, 33 and 23. Indexes outside 0 to 3 return -1, which update_action
     * ignores because it only accepts a combo above 0.
     */
    public int punch_combo_id(int index) {
      switch (index) {
      case 0:
        return skills.get("punch", 4);
      case 1:
        return skills.get("punch2", 32);
      case 2:
        return skills.get("punch3", 33);
      case 3:
        return skills.get("punch4", 23);
      }
      return -1;
    }

    public int kick_combo_id(int index) {
      switch (index) {
      case 0:
        return skills.get("kick", 5);
      case 1:
        return skills.get("kick2", 34);
      case 2:
        return skills.get("kick3", 24);
      case 3:
        return skills.get("kick4", 35);
      }
      return -1;
    }

    /**
     * Chooses by state. A held weapon fires on the ground and does nothing in the air. Running
     * gives a slide punch. In the air, a running hop gives a dash air punch and anything else an
     * air punch. On the ground during combo step i, step i + 1 is queued instead of started and
     * follows when the current step ends; otherwise a new first punch begins. Returns the chosen
     * id, or -1 on the weapon paths.
     */
    public int punch() {
      int result = -1;
      if (weapon != null) {
        if (air())
          return result;
        weapon_fire();
        return result;
      } else if (running()) {
        result = skills.get("slidepunch", 9);
        setAction(result);
        return result;
      } else if (air()) {
        if (running_hop()) {
          result = skills.get("dashairpunch", 13);
          setAction(result);
          return result;
        }
        result = skills.get("airpunch", 6);
        setAction(result);
        return result;
      }
      for (int i = 0; i < 4; i++) {
        if (action().action_id == punch_combo_id(i)) {
          // In the fourth step, i + 1 = 4 yields -1, so the chain stops there.
          result = punch_combo_id(i + 1);
          this._action.add_combo(result);
          return result;
        }
      }
      result = skills.get("punch", 4);
      setAction(result);
      return result;
    }

    /**
     * Follows the same state order as punch, except that a held weapon is thrown. During punch
     * step i, kick step i + 1 is queued, so a punch followed by a kick gives kick2 (34 by
     * default).
     */
    public void kick() {
      if (weapon != null && !air()) {
        weapon_throw();
        return;
      } else if (running()) {
        setAction(skills.get("slidekick", 10));
        return;
      } else if (air()) {
        if (running_hop()) {
          setAction(skills.get("dashairkick", 14));
          return;
        }
        setAction(skills.get("airkick", 7));
        return;
      }
      for (int i = 0; i < 4; i++) {
        if (action().action_id == punch_combo_id(i)) {
          this._action.add_combo(kick_combo_id(i + 1));
          return;
        }
      }
      setAction(skills.get("kick", 5));
    }

    /**
     * Later checks win, so a dash air special overrides the air special, which overrides the slide
     * special. A missing skill gives -1, which setAction refuses.
     */
    public void special() {
      if (weapon != null)
        return;
      int special = -1;
      special = skills.get("special", -1);
      if (running())
        special = skills.get("slidespecial", -1);
      if (air())
        special = skills.get("airspecial", -1);
      if (running_hop())
        special = skills.get("dashairspecial", -1);
      setAction(special);
    }

    public void endAction() {
      if (this._action != null) {
        this._action.setEnd();
      }
    }

    /**
     * Refuses ids below 0 and any change while the current action blocks. Setting the same id
     * again keeps its frame count and only asserts it again; a different id starts a new action at
     * frame 0, which runs at the next update_action.
     */
    public boolean setAction(int id) {
      if (id >= 0 && !this._action.is_block()) {
        if (this._action == null || this._action.action_id != id)
          this._action = new Action(id);
        this._action.setContinue();
        return true;
      } else {
        return false;
      }
    }

    /**
     * Ignores blocking; hit reactions and scripted chains use it. A new action is updated once
     * right away, so its frame 0 runs in the same frame, and it is then asserted again.
     */
    public boolean setForceAction(int id) {
      if (id < 0)
        return false;
      if (this._action == null || this._action.action_id != id) {
        this._action = new Action(id);
        this._action.update();
      }
      this._action.setContinue();
      return true;
    }

    /**
     * Takes damage from a player on another team whose world attack box overlaps this body.
     * direction_right is true when the attacker stands to the left of this player. A repeated hit
     * lands only after immune_frame has run out.
     */
    public void impact(GameObjects.Object other) {
      if (other instanceof Player) {
        Player player = (Player) other;
        if (this.team != player.team) {
          GameObjects.Player.Action act = player.action();
          if(act == null) return;
          GameObjects.Player.DamageType dt = act.damagetype;
          Rect atkrect = player.fixed_atk_rect();
          if (act != null && dt != null && atkrect !=null) {
            if (this.fixed_body_rect().intersect(atkrect)) {
              dt.direction_right = player.x < this.x;
              this.Damage(dt);
            }
          }
        }
      }

    }

    /**
     * Stamina at or below this value turns a ground hit into a stagger: maxst 300 gives 30, and
     * maxst 100 gives the floor of 16.
     */
    public int lay_limit() {
      return Math.max(16, this.getParam("maxst") / 10);
    }

    /**
     * Refused while immune. Otherwise it plays the hit sound and picks a reaction. On the ground,
     * low stamina leads to action 19, and a second hit during 19 leads to bad_damage_action and
     * drops the weapon, unless the attack's own reaction is 18 or 22; otherwise the attack's
     * reaction plays. In the air the weapon always drops. HP loses the value minus defense, at
     * least 1, while stamina loses the full value: attack 12 on defense 5 costs 7 HP and 12 ST.
     */
    public boolean Damage(DamageType dt) {
      if (immune_frame > 0)
        return false;
      _suffer = dt;
      if (_suffer != null) {
        Cache.play_stimme(dt.damage_sound);
        // Reactions 18 and 22 always apply as given, even to a low-stamina or airborne target.
        Integer[] acts = {18, 22};
        if (!air()) {
          if (getSt() <= lay_limit() && !Utils.include(acts, dt.damage_action)) {
            if (this._action.action_id != 19)
              this.setForceAction(19);
            else {
              this.setForceAction(dt.bad_damage_action);
              this.lose_weapon();
            }
          } else
            this.setForceAction(dt.damage_action);
        } else {
          if (Utils.include(acts, dt.damage_action))
            this.setForceAction(dt.damage_action);
          else if (Utils.include(acts, dt.air_damage_action))
            this.setForceAction(dt.air_damage_action);
          else
            this.setForceAction(dt.air_damage_action);
          this.lose_weapon();
        }

        int value = dt.damage_value;
        int def = this.getParam("defense");
        int damage = Math.max(value - def, 1);
        int st_damage = value;
        setHp(getHp() - damage);
        setSt(getSt() - st_damage);
        DataManager.slot.map.waiting = 4;
        this.immune_frame = 6;
        GdxExt.log("Attack: " + value + " Defense: " + def + " Damage/STD: " + damage + " - " + st_damage + "HP: "
            + getHp() + "ST: " + getSt());
      }
      // Returns true whenever immunity did not refuse the hit; Bullet.impact uses this to remove
      // the bullet.
      return true;
    }

    /**
     * Attack description: the hit sound, the value, and reactions for ground, air and low-stamina
     * hits, each -1 by default; direction_right is filled in on impact.
     */
    static class DamageType implements Serializable {
      String damage_sound = null;
      int damage_value = 0;
      int damage_action = -1;
      int air_damage_action = -1;
      int bad_damage_action = -1;
      boolean direction_right;

      public DamageType(String damage_sound, int damage_value, int damage_action) {
        this.damage_sound = damage_sound;
        this.damage_value = damage_value;
        this.damage_action = damage_action;
      }

      public DamageType(String damage_sound, int damage_value, int damage_action, int air_damage_action,
          int bad_damage_action) {
        this(damage_sound, damage_value, damage_action);
        this.air_damage_action = air_damage_action;
        this.bad_damage_action = bad_damage_action;
      }
    }

    /**
     * Controller for one player that runs one Behavior at a time. change_behavior ends the old
     * behavior, resets frame_count and starts the new one. update switches to a fresh Hunt
     * whenever the current behavior has stopped, has no target, or its target is no longer on the
     * map, and then lets the behavior act.
     */
    static class AI {
      Player owner;
      Behavior behavior;
      int frame_count;

      public AI(Player player) {
        owner = player;
        // Sleep never sets a target, so the first update already replaces it with Hunt.
        change_behavior(new Sleep(owner));
      }

      public void change_behavior(Behavior b) {
        if (behavior != null)
          behavior.end();
        frame_count = 0;
        behavior = b;
        behavior.start();
      }

      public void update() {
        if (behavior.stop || behavior.target == null
            || !(DataManager.slot.map.objects().contains(behavior.target))) {
          change_behavior(new Hunt(owner));
        }
        behavior.deal(frame_count);
        frame_count++;
      }

      abstract static class Behavior {
        protected Player owner;
        protected Player target;
        public boolean stop;

        public abstract void start();

        public abstract void end();

        public abstract void deal(int count);
      }

      static class Sleep extends Behavior {
        Player owner;

        public Sleep(Player owner) {
          this.owner = owner;
        }

        @Override
        public void start() {
        }

        @Override
        public void end() {

        }

        @Override
        public void deal(int count) {
          // Stops after 16 frames; update then switches to Hunt.
          if (count > 16) {
            stop = true;
          }
        }
      }

      /**
       * Approaches the target. Near the target it halves the stick input. It runs when stamina is
       * above a third and the target is far, and it hops when the distance stays the same for too
       * long. Within distance and on the same plane it calls overtake, which subclasses turn into
       * attacks; here overtake only pauses following for 48 frames.
       */
      static class Follow extends Behavior {
        protected int distance;
        protected int last_distance;
        protected int block_count;
        protected int pause_count;

        public Follow(Player owner) {
          this.owner = owner;
          // Engagement range in world units; subclasses multiply it.
          this.distance = 220;
        }

        /**
         * Collects the opponents that are on the map. A single opponent is taken directly. With
         * several, the distance loop decides: mode 1 keeps the nearest and any other mode the
         * farthest. Only mode 1 is used in this code.
         */
        public void find_target(int mode) {
          List<Player> targets = new ArrayList<Player>();
          List<Player> players = DataManager.slot.map.get_akindof_objects(Player.class);
          List<GameObjects.Object> objects = DataManager.slot.map.objects();
          for (Player player : players) {
            if (player.team != owner.team && objects.contains(player)) {
              targets.add(player);
            }
          }
          if (targets.isEmpty())
            return;

          if (targets.size() == 1) {
            target = targets.get(0);
            return;
          }
          if (mode == 0) {
            target = targets.get(GdxExt.rand(targets.size()));
          }
          int best_index = 0;
          float best_dist = mode == 1 ? Float.MAX_VALUE : 0;
          for (int i = 0; i < targets.size(); i++) {
            Player player = targets.get(i);
            float dist = new Vector2(this.owner.x, this.owner.y).dst(new Vector2(player.x, player.y));
            if (mode == 1 ? best_dist > dist : best_dist < dist) {
              best_dist = dist;
              best_index = i;
            }
          }
          target = targets.get(best_index);
        }

        public void turnTotarget() {
          turnTotarget(false);
        }

        /**
         * Turns only when the horizontal gap is more than 160 units (8 tiles times scale), unless
         * forced, and never during a blocking action.
         */
        public void turnTotarget(boolean force) {
          if ((force || Math.abs(this.owner.x - this.target.x) > GameObjects.Object.scale * 8)) {
            if (!this.owner.action().is_block())
              this.owner.setRight(this.owner.x - this.target.x < 0);
          }
        }

        public void overtake() {
          this.pause_count = 4 * 12;
        }

        /**
         * An owner with skill 9 gets a charge of 2, meaning punches until combo step 1 and then a
         * kick; other owners get a random charge.
         */
        public void charge_attack() {
          List<Integer> skill_list = this.owner.getSkillIds();
          if (skill_list.contains(9)) {
            this.owner.getAI().change_behavior(new ChargeAttack(this.owner, 2));
          } else {
            this.owner.getAI().change_behavior(new ChargeAttack(this.owner));
          }
        }

        @Override
        public void start() {
          find_target(1);
        }

        @Override
        public void end() {

        }

        /**
         * Without a target it stops after 32 frames. The hop threshold is (100 - think) / 5 * 8
         * frames of unchanged distance, so think 60 waits 64 frames and think 100 hops at the
         * first repeat. The slow approach applies below distance / 2 - think / 2, which is 80
         * units for think 60.
         */
        @Override
        public void deal(int count) {
          if (this.target == null) {
            if (count > 8 * 4)
              this.stop = true;
            return;
          }
          this.turnTotarget();
          if (this.owner.same_plane(this.target) && this.target.nearby(this.owner, this.distance)) {
            overtake();
          } else if (this.pause_count <= 0) {
            int dst = (int) this.owner.distanceof(this.target);
            if (dst < distance / 2 - owner.getAIthink() / 2) {
              this.owner.addmove(this.owner.x > this.target.x ? -0.5F : 0.5F,
                  this.owner.y > this.target.y ? -0.5F : 0.5F, true);
            } else {
              this.owner.addmove(this.owner.x > this.target.x ? -1.0F : 1.0F,
                  this.owner.y > this.target.y ? -1.0F : 1.0F, true);
            }
            // Runs only with stamina above a third of its maximum and with the target beyond 8
            // times the distance, 1760 units for Follow.
            if (owner.getSt() > owner.getParam("maxst") / 3 && !target.nearby(owner, distance * 8))
              owner.run();
            if (dst == this.last_distance)
              this.block_count++;
            else
              this.block_count = 0;
            if (this.block_count > (100 - owner.getAIthink()) / 5 * 8)
              this.owner.hop();
            this.last_distance = dst;
          }
          if (this.pause_count > 0)
            this.pause_count--;
        }
      }

      /**
       * Follow with attack decisions in overtake. rushatt is rolled once per Hunt:
       * GdxExt.rand(100) is compared against think / 6, so think 60 compares against 10.
       */
      static class Hunt extends Follow {
        boolean rushatt;

        public Hunt(Player owner) {
          super(owner);
          this.rushatt = GdxExt.rand(100) < owner.getAIthink() / 6;
        }

        @Override
        public void deal(int count) {
          super.deal(count);
        }

        /**
         * A rushing hunter runs and immediately punches or kicks. Then a roll above think starts a
         * charge attack; otherwise a second roll against 80 may switch to Retreat. Either switch
         * ends this Hunt through change_behavior.
         */
        @Override
        public void overtake() {
          if (this.rushatt) {
            owner.run();
            if (GdxExt.rand(2) == 0)
              owner.kick();
            else
              owner.punch();
          }
          int think = owner.getAIthink();
          if (think < GdxExt.rand(100))
            charge_attack();
          else if (think < GdxExt.rand(80))
            owner.getAI().change_behavior(new Retreat(owner));
        }
      }

      /**
       * Backs away from the target while facing it, with input 0.8, out to 880 units (4 times
       * 220). After 60 frames its overtake may counter with a charge; after 240 frames, or once
       * far enough away, it stops, sometimes switching to FlyAttack first.
       */
      static class Retreat extends Follow {
        boolean counter;

        public Retreat(Player owner) {
          super(owner);
          this.distance = this.distance * 4;
        }

        @Override
        public void deal(int count) {
          this.turnTotarget();
          this.owner.addmove(this.owner.x > this.target.x ? 0.8F : -0.8F, 0, false);
          if (count > 4 * 15)
            this.counter = true;
          if (count > 4 * 60 || this.owner.distanceof(this.target) >= this.distance) {
            int rand = GdxExt.rand(100);
            if (rand < this.owner.getAIthink())
              this.owner.getAI().change_behavior(new FlyAttack(this.owner));

            // stop is set on this Retreat object. When a FlyAttack was installed just above, it
            // has its own flag, and update keeps it running.
            this.stop = true;
          }
        }

        @Override
        public void overtake() {
          if (this.counter) {
            int rand = GdxExt.rand(1000);
            if (rand < this.owner.getAIthink())
              this.charge_attack();
          }
        }
      }

      /**
       * While the target is on the same plane and within 440 units, chains punches and then a
       * kick; otherwise it stops. Owners with action 10 among their skills hop first and, once
       * they have spent over 30 frames airborne, use their special and stop.
       */
      static class ChargeAttack extends Follow {
        int sign = 0;
        int actionid;
        int charge;
        int flycount;

        public ChargeAttack(Player owner) {
          this(owner, GdxExt.rand(4));
        }

        public ChargeAttack(Player owner, int charge) {
          super(owner);
          this.charge = charge;
          this.distance = this.distance * 2;
        }

        @Override
        public void deal(int count) {
          this.turnTotarget(true);
          if (this.owner.same_plane(this.target) && !(this.owner.distanceof(this.target) > this.distance)) {
            if (this.owner.action() == null && !this.owner.action().can_combo())
              return;
            if (this.owner.getSkills().containsValue(10)) {
              if (this.owner.air()) {
                if (flycount > 30) {
                  this.owner.special();
                  this.stop = true;
                } else
                  this.flycount++;
                return;
              }
              this.owner.hop();
            }
            int id = this.owner.action().action_id;
            // Keeps punching until the current action is combo step charge - 1, then kicks and
            // stops. With charge 2 it punches until step 1 (32 by default) is playing.
            if (this.charge > 0 && id != this.owner.punch_combo_id(this.charge - 1))
              this.owner.punch();
            else {
              this.owner.kick();
              this.stop = true;
            }
          } else
            this.stop = true;
        }
      }

      /**
       * Hops when within 660 units and steers toward the target in the air. Far away it follows
       * like Follow. Starting while already airborne stops it at once, and after an attack it
       * stops on landing.
       */
      static class FlyAttack extends Follow {
        boolean can_stop;

        public FlyAttack(Player owner) {
          super(owner);
          this.can_stop = false;
          this.distance = this.distance * 3;
        }

        @Override
        public void start() {
          super.start();
          if (owner.air()) {
            stop = true;
          }
        }

        @Override
        public void deal(int count) {
          if (can_stop && !this.owner.air()) {
            this.stop = true;
          }
          if (this.owner.distanceof(this.target) < this.distance) {
            this.owner.hop();
            this.overtake();
          } else {
            super.deal(count);
          }
        }

        @Override
        public void overtake() {
          if (this.owner.air()) {
            this.owner.addmove(this.owner.x > this.target.x ? -0.2F : 0.2F, 0, false);
            // Attacks when within 480 units of the target's height (24 tiles times scale). An air
            // special of action 15 is used; otherwise it kicks.
            if (Math.abs(this.owner.z - this.target.z) < GameObjects.Object.scale * 24) {
              int as = this.owner.skills.get("airspecial", -1);
              if (as == 15)
                this.owner.special();
              else
                this.owner.kick();
              this.can_stop = true;
            }
          }

        }
      }

    }

    /**
     * One action in use by a player. frame_count advances with each update, and the appearance
     * fields (face, head and body states, weapon display) drive drawing. Timing, hit boxes and
     * movement come from the data events for the id or, when the data has no entry for it, from
     * ActCallback. Rects are kept in tile units and scaled on read.
     */
    class Action {

      private ActCallback _ext;
      /**
       * Standing body box in tile units, 14 wide and 24 high, centered on x.
       */
      final Rect default_body = new Rect(-7, 0, 14, 24);

      int action_id;
      int face_state = 0;
      int face_x = 8;
      int face_y = 5;
      int head_state = 0;
      int body_state = 0;
      boolean weapon_display = false;
      /**
       * Appearance values from the previous update_preVal call, used to detect changes.
       */
      int _preface_state, _preface_x, _preface_y, _prehead_state, _prebody_state;
      boolean _preweapon_display;
      boolean need_refresh = true;

      /**
       * Sets need_refresh when any appearance field has changed since the last call, then records
       * the current values; need_refresh is not cleared here.
       */
      public void update_preVal() {
        if (face_state != _preface_state || face_x != _preface_x || face_y != _preface_y
            || head_state != _prehead_state || body_state != _prebody_state
            || weapon_display != _preweapon_display) {
          need_refresh = true;
        }
        _preface_state = face_state;
        _preface_x = face_x;
        _preface_y = face_y;
        _prehead_state = head_state;
        _prebody_state = body_state;
        _preweapon_display = weapon_display;
      }

      int frame_count = 0;
      /**
       * -1 keeps tile friction; positive values replace it through Player.getFric.
       */
      int slider = -1;
      boolean face_front = true;
      boolean _cannotmove = false;
      boolean _blocked = false;
      boolean _lockdir = false;
      boolean _can_combo = false;
      int _combo_id = -1;
      DamageType damagetype = null;
      private Rect _body_rect = default_body;
      Rect _atk_rect = new Rect(0, 0, 0, 0);
      /**
       * Cleared at the start of every update, so the action must be asserted again each frame or
       * is_end reports it over.
       */
      protected boolean _active = false;

      // Built-in action scripts used when the action has no data entry.
      class ActCallback implements Runnable {

        /**
         * Frame at which a built-in action ends; ids not listed run until 512 frames or until they
         * call setEnd.
         */
        int _maxframe = 512;

        ActCallback() {
          switch (action_id) {
          case 0:
            _maxframe = 72;
            break;
          case 1:
            _maxframe = 32;
            break;
          case 4:
          case 5:
            _maxframe = 32;
            break;
          case 6:
          case 7:
            _maxframe = 30;
            break;
          case 8:
            _maxframe = 41;
            break;
          case 9:
          case 10:
            _maxframe = 32;
            break;
          }
        }

        /**
         * Consulted only while the action is still active.
         */
        public boolean is_end() {
          return frame_count >= _maxframe;
        }

        @Override
        public void run() {
          switch (action_id) {
          case 0: // 站立
            // Standing regains 2 stamina on frames 6, 22, 38, 54 and 70 and 4 more at frame 60, 14
            // in all, before the action ends at 72 and restarts as the default.
            if (frame_count % 16 == 6) {
              setSt(getSt() + 2);
            }
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 1;
              break;
            case 60:
              setSt(getSt() + 4);
              if (GdxExt.rand(2) == 0)
                face_state = 2;
              break;
            default:
              break;
            }
            break;
          case 1: // 走
            // Walking regains 2 stamina on the frames where the count mod 16 is 8, which is twice
            // per 32-frame cycle.
            if (frame_count % 16 == 8) {
              setSt(getSt() + 2);
            }
            switch (frame_count) {
            case 0:
            case -1:
              face_state = 1;
              face_y = 5;
              body_state = 1;
              break;
            case 8:
              face_y = 6;
              body_state = 2;
              break;
            case 16:
              face_y = 5;
              body_state = 1;
              break;
            case 24:
              face_y = 6;
              body_state = 3;
              break;
            // Setting -1 turns the counter into 0 after update's increment, so the walk loops
            // every 32 frames.
            case 31:
              frame_count = -1;
              break;
            default:
              break;
            }
            break;
          case 2: // 跳
            face_state = 1;
            body_state = 4;
            break;
          case 3: // 落下
            face_state = 1;
            body_state = 5;
            if (!air()) {
              setEnd();
            }
            break;
          case 4:
            // First punch: lunges 20 at frame 0, opens the combo window at 8, keeps its hit box
            // live on frames 12 and 13 for 1.0 times punch, and ends at 20.
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              speed.x += 20 * (getRight() ? 1 : -1);
              break;
            case 8:
              face_state = 3;
              body_state = 7;
              setCombo(true);
              break;
            case 12:
              Cache.play_stimme("audio/stimme/Atk00");
              _atk_rect = new Rect(-10, 8, 6, 4);
              // Reaction arguments are ground 16, air 17 and low stamina 18.
              damagetype = new DamageType("audio/stimme/Hit04", (int) (1.000F * getParam("punch")), 16, 17, 18);
              body_state = 8;
              break;
            case 14:
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 8;
              break;
            case 16:
              body_state = 7;
              break;
            case 18:
              body_state = 6;
              break;
            case 20:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 5:
            // First kick: lunges 25 at frame 8, keeps its hit box live on frames 12 to 15 for 1.2
            // times kick, and ends at 28; it never opens a combo window.
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              break;
            case 8:
              body_state = 9;
              speed.x += 25 * (getRight() ? 1 : -1);
              break;
            case 12:
              face_x = 9;
              face_y = 6;
              Cache.play_stimme("audio/stimme/Atk00");
              _atk_rect = new Rect(-10, 4, 6, 4);
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.20F * getParam("kick")), 16, 17, 18);
              body_state = 10;
              break;
            case 16:
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 10;
              break;
            case 22:
              face_x = 8;
              face_y = 5;
              body_state = 9;
              break;
            case 24:
              body_state = 6;
              break;
            case 28:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 6: // 立刻攻击
            // Air punch: the hit box is live on frames 0 to 7, and the action ends at frame 12 or
            // on landing, whichever comes first.
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count == 0) {
              face_state = 1;
              body_state = 11;
              Cache.play_stimme("audio/stimme/Atk00");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.40F * getParam("punch")), 16, 17, 18);
              _atk_rect.set(-12, 8, 4, 4);
            } else if (frame_count == 8) {
              damagetype = null;
              _atk_rect.set(0, 0, 0, 0);
            } else if (frame_count >= 12) {
              setEnd();
            }
            if (!air()) {
              setEnd();
            }
            break;
          case 7: // 立刻攻击
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count == 0) {
              face_state = 3;
              body_state = 12;
              Cache.play_stimme("audio/stimme/Atk00");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.40F * getParam("kick")), 16, 17, 18);
              _atk_rect.set(-12, 0, 10, 8);
            } else if (frame_count == 8) {
              damagetype = null;
              _atk_rect.set(0, 0, 0, 0);
            } else if (frame_count >= 12) {
              setEnd();
            }
            if (!air()) {
              setEnd();
            }
            break;
          case 8: // 跑步
            // Running costs 1 stamina on every eighth frame.
            if (frame_count % 8 == 0) {
              setSt(getSt() - 1);
            }
            switch (frame_count) {
            case 0:
              face_state = 3;
              face_y = 6;
              body_state = 13;
              break;
            case 4:
              face_y = 5;
              body_state = 14;
              break;
            case 12:
              face_y = 6;
              body_state = 15;
              break;
            case 20:
              face_y = 6;
              body_state = 16;
              break;
            case 24:
              face_y = 5;
              body_state = 17;
              break;
            case 32:
              face_y = 6;
              body_state = 18;
              break;
            case 40:
              // Loops back to frame 0 after frame 40.
              frame_count = -1;
              break;
            default:
              break;
            }
            break;
          case 9:
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 19;
              face_y = 6;
              // slider 1 makes the slide lose only 1 speed per frame; speed 10 adds 20 forward at
              // frame 0.
              slider = 1;
              Cache.play_stimme("audio/stimme/Sliding");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.30F * getParam("punch")), 18, 17, 18);
              _atk_rect = new Rect(-7, 4, 4, 7);
              speed.x += getParam("speed") * 2 * (getRight() ? 1 : -1);
              break;
            case 24:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 10: // 滑铲
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 20;
              face_y = 9;
              slider = 1;
              _body_rect = new Rect(-6, 0, 12, 16);
              Cache.play_stimme("audio/stimme/Sliding");
              damagetype = new DamageType("audio/stimme/Hit04", (int) (1.30F * getParam("kick")), 22, 17, 22);
              _atk_rect = new Rect(-9, 0, 8, 4);
              speed.x += getParam("speed") * 4 * (getRight() ? 1 : -1);
              break;
            case 24:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 11: // 跑步跳
            face_state = 1;
            body_state = 4;
            // Pinned at frame 0, so this running hop lasts until the player starts falling, when
            // it forces the running fall, action 12.
            frame_count = 0;
            if (air() && speed.z < 0)
              setForceAction(12);
            else
              setContinue();
            break;
          case 12: // 跑步跳
            face_state = 1;
            body_state = 5;
            frame_count = 0;
            // On landing, the run resumes through Player.run.
            if (!air())
              Player.this.run();
            else
              setContinue();
            break;
          case 13: // 落下攻击
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count == 0) {
              face_state = 1;
              body_state = 11;
              Cache.play_stimme("audio/stimme/Atk00");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.50F * getParam("punch")), 18, 17, 18);
              _atk_rect.set(-12, 8, 4, 4);
            }
            // The counter is pinned so frame 0 setup runs once and the attack lasts until landing.
            frame_count = 1;
            if (!air()) {
              setEnd();
            }
            break;
          case 14: // 落下攻击
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count == 0) {
              face_state = 3;
              body_state = 12;
              Cache.play_stimme("audio/stimme/Atk00");
              damagetype = new DamageType("audio/stimme/Hit01", (int) (1.50F * getParam("kick")), 18, 17, 18);
              _atk_rect.set(-12, 0, 10, 8);
            }
            frame_count = 1;
            if (!air()) {
              setEnd();
            }
            break;
          case 15: { // 飞龙飞踢
            setBlock(true);
            setDir(true);
            setContinue();
            // Hovers: planar speed is zeroed and speed.z held at 4 each frame for 48 frames, with
            // facing flipped at frames 4, 12, 20 and so on, so the hit box sweeps both sides.
            // Frame 0 costs 30 stamina and continues into the pose of frames 16 and 32.
            Vector3 speed = Player.this.speed;
            speed.y = 0f;
            speed.x = 0f;
            speed.z = 4;
            int fr = 4;
            switch (frame_count) {
            case 0:
              Cache.play_stimme("audio/stimme/Special01");
              setSt(getSt() - 30);
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.80F * getParam("kick")), 22, 22, 22);
              _atk_rect.set(-12, -24, 12, 32);
            case 16:
            case 32:
              face_state = 1;
              body_state = 25;
              break;
            case 4:
            case 20:
            case 36:
              setRight(!getRight());
              break;
            case 8:
            case 24:
            case 40:
              face_state = 7;
              body_state = 26;
              break;
            case 12:
            case 28:
            case 44:
              setRight(!getRight());
              break;
            case 48:
              setEnd();
              break;
            default:
              break;
            }
            break;
          }
          // Flinch: on frames 1 to 3 it is pushed away from the attacker by (12 - f) * 0.5, that
          // is 5.5, 5 and 4.5. Its body is flat at frame 0 and restored on frames 4 to 9, and it
          // ends at frame 12.
          case 16: // 倒地
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count == 0) {
              face_state = 4;
              body_state = 21;
              _body_rect = new Rect(-7, 0, 14, 0);
            } else if (frame_count < 4) {
              body_state = 22;
              face_x = 7;
              face_y = 7;
              speed.x += (12 - frame_count) * 0.5 * (_suffer.direction_right ? 1 : -1);
            } else if (frame_count < 10) {
              _body_rect.set(default_body);
            } else if (frame_count >= 12) {
              setEnd();
            }
            break;
          // Falls with the weapon dropped. On the landing frame it goes to death (21) at 0 HP and
          // to the down-and-recover action (20) otherwise.
          case 17: // HP0倒地
            setBlock(true);
            setDir(true);
            setContinue();
            lose_weapon();
            face_x = 12;
            face_y = 6;
            face_state = 6;
            body_state = 23;
            if (ground_moment()) {
              if (getHp() <= 0) {
                Cache.play_stimme("audio/stimme/GoodBy");
                setForceAction(21);
              } else {
                Cache.play_stimme("audio/stimme/Down01");
                setForceAction(20);
              }
            }
            break;
          // Knocked flying: pushed 10 away from the attacker every frame and, on its first frames
          // while grounded, launched 45 upward; it lands into 20 or 21 like action 17.
          case 18:
            setBlock(true);
            setDir(true);
            setContinue();
            face_front = false;
            face_x = 12;
            face_y = 6;
            face_state = 6;
            body_state = 23;
            speed.x = 10 * (_suffer.direction_right ? 1 : -1);
            lose_weapon();
            if (frame_count <= 2 && !air()) {
              speed.z += 45.0f;
              _body_rect = new Rect(-6, 0, 10, 0);
            }
            if (frame_count > 4 * 4)
              _body_rect = default_body;
            if (ground_moment()) {
              if (getHp() <= 0) {
                Cache.play_stimme("audio/stimme/GoodBy");
                setForceAction(21);
              } else {
                Cache.play_stimme("audio/stimme/Down01");
                setForceAction(20);
              }
            }
            break;
          // Stagger: slides away with slider 2 by (16 - f) * 0.5 on frames 1 to 3, then holds
          // until frame 90; Damage turns a second hit during it into bad_damage_action.
          case 19:
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count <= 0) {
              face_state = 4;
              body_state = 21;
              _body_rect = new Rect(-6, 0, 10, 0);
            } else if (frame_count < 4) {
              body_state = 22;
              face_x = 7;
              face_y = 7;
              slider = 2;
              speed.x += (4 * 4 - frame_count) * 0.5 * (_suffer.direction_right ? 1 : -1);
            } else if (frame_count == 12) {
              _body_rect = default_body;
            } else if (frame_count >= 4 * 22.5f) {
              setEnd();
            }
            break;
          // Down: stamina drops to 0 and bouncing turns off. At frame 72 the player gets up with
          // half of max stamina and 24 immune frames.
          case 20:
            string = false;
            setBlock(true);
            setDir(true);
            setContinue();
            if (frame_count <= 0) {
              setSt(0);
              face_front = false;
              face_x = 13;
              face_y = 16;
              face_state = 5;
              body_state = 24;
              _body_rect = new Rect(-8, 0, 16, 0);
            } else if (frame_count >= 72) {
              immune_frame = 4 * 6;
              setSt(getParam("maxst") / 2);
              setEnd();
            }
            break;
          // Dying: sets deathbed, blinks in 32-frame cycles, and calls kill at frame 128.
          case 21:
            setBlock(true);
            setDir(true);
            setContinue();
            _deathbed = true;
            string = false;
            if (frame_count % 32 > 16) {
              face_state = 5;
              body_state = 24;
            } else {
              face_state = 0;
              body_state = 0;
            }
            switch (frame_count) {
            case -1:
            case 0:
              setSt(0);
              face_front = false;
              face_x = 13;
              face_y = 16;
              face_state = 5;
              body_state = 24;
              _body_rect = new Rect(-6, 0, 10, 0);
              break;
            case 128:
              kill();
              break;
            default:
              break;
            }
            break;
          // Heavy hit: planar speed stops; on the ground it launches 80 upward with bouncing
          // turned on. At frame 2, if airborne, it flies 50 away from the attacker, and it lands
          // into 20 or 21.
          case 22: // 被重击
            setBlock(true);
            setFix(true);
            setDir(true);
            setContinue();
            face_front = false;
            face_x = 12;
            face_y = 6;
            face_state = 6;
            body_state = 23;
            lose_weapon();
            if (frame_count <= 0) {
              Vector3 speed = Player.this.speed;
              speed.y = 0f;
              speed.x = 0f;
              if (!air()) {
                string = true;
                speed.z += 4 * 20;
                _body_rect = new Rect(-6, 0, 10, 0);
              }
            } else if (frame_count == 2) {
              if (air())
                speed.x = 50 * (_suffer.direction_right ? 1 : -1);
            }
            if (ground_moment()) {
              if (getHp() <= 0) {
                Cache.play_stimme("audio/stimme/GoodBy");
                setForceAction(21);
              } else {
                Cache.play_stimme("audio/stimme/Down01");
                setForceAction(20);
              }
            }
            break;
          // Sweep: the hit box is live on frames 12 to 15 for 1.5 times punch with reaction 22,
          // and it ends at 34.
          case 23: // 扫堂腿
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              break;
            case 8:
              face_state = 3;
              body_state = 7;
              break;
            case 12:
              Cache.play_stimme("audio/stimme/Atk00");
              _atk_rect = new Rect(-16, 6, 8, 8);
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.50F * getParam("punch")), 22, 22, 22);
              body_state = 27;
              break;
            case 16:
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 27;
              break;
            case 26:
              body_state = 7;
              break;
            case 32:
              body_state = 6;
              break;
            case 34:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 24: // 回旋腿
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              break;
            case 8:
              body_state = 9;
              break;
            case 12:
              face_state = 3;
              face_x = 9;
              face_y = 6;
              Cache.play_stimme("audio/stimme/Atk00");
              _atk_rect = new Rect(-14, 2, 8, 8);
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.50F * getParam("kick")), 22, 22, 22);
              body_state = 28;
              break;
            case 18:
              face_state = 3;
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 28;
              break;
            case 28:
              face_state = 1;
              face_x = 8;
              face_y = 5;
              body_state = 9;
              break;
            case 30:
              body_state = 6;
              break;
            case 32:
              setEnd();
              break;
            default:
              break;
            }
            break;
          // Leap kick: costs 30 stamina and jumps 50, then dashes 90 forward at frame 2. The hit
          // box stays until landing ends the action.
          case 25: // 飞翼断头脚
            setBlock(true);
            setDir(true);
            setContinue();
            setFix(true);
            if (frame_count == 0) {
              setSt(getSt() - 30);
              face_state = 3;
              body_state = 15;
              Vector3 speed = Player.this.speed;
              speed.y = 0f;
              speed.x = 0f;
              speed.z += 50;
              Cache.play_stimme("audio/stimme/Sliding");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (1.2f * getParam("kick")), 22, 22, 22);
              _atk_rect.set(-12, 0, 10, 8);
            } else if (frame_count == 2) {
              speed.x = 90 * (getRight() ? 1 : -1);
            } else if (!air()) {
              setEnd();
            }
            break;
          // Long special: advances 10 per frame for the first 42 frames with a weak power-based
          // hit box, then deals a heavy hit of 3.5 times kick on frames 54 to 59 and ends at 74.
          // Frame 0 continues into the frame-2 pose.
          case 26: // 终极奥义
            int disturb = 2;
            setBlock(true);
            setDir(true);
            setContinue();
            setFix(true);

            if (frame_count < 7 * 6) {
              speed.x = 10 * (getRight() ? 1 : -1);
            }

            switch (frame_count) {
            case 0:
              setSt(getSt() - 25);
              _atk_rect = new Rect(-8, 0, 8, 16);
              damagetype = new DamageType("audio/stimme/Hit08", (int) (0.20f * getParam("power")), 16, 17, 18);
            case 2:
            case 16:
            case 30:
              face_state = 3;
              face_y = 6;
              body_state = 13;
              break;
            case 4:
            case 18:
            case 32:
              face_y = 5;
              body_state = 14;
              break;
            case 6:
            case 20:
            case 34:
              face_y = 6;
              body_state = 15;
              // Of these labels only 34 equals 4 * 8.5, so the first hit box lasts from frame 0 to
              // frame 33.
              if (frame_count == 4 * 8.5f) {
                _atk_rect.set(0, 0, 0, 0);
                damagetype = null;
              }
              break;
            case 8:
            case 22:
            case 36:
              face_y = 6;
              body_state = 16;
              break;
            case 10:
            case 24:
            case 38:
              face_y = 5;
              body_state = 17;
              break;
            case 12:
            case 26:
            case 40:
              face_y = 6;
              body_state = 18;
              break;
            case 7 * 6:
              face_state = 1;
              body_state = 6;
              break;
            case 50:
              body_state = 9;
              break;
            case 9 * 6:
              face_state = 3;
              face_x = 9;
              face_y = 6;
              Cache.play_stimme("audio/stimme/Special07");
              _atk_rect = new Rect(-14, 2, 14, 8);
              damagetype = new DamageType("audio/stimme/Special04", (int) (3.5f * getParam("kick")), 22, 22, 22);
              body_state = 28;
              break;
            case 10 * 6:
              face_state = 3;
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 28;
              break;
            case 70:
              face_state = 1;
              face_x = 8;
              face_y = 5;
              body_state = 9;
              break;
            case 72:
              body_state = 6;
              break;
            case 74:
              setEnd();
              break;
            }
            break;
          // Hovering power strike: costs 15 stamina, flips facing at frames 3, 9, 15 and so on,
          // and ends at 36. Frame 0 opens the combo window and continues into the frame-12 pose.
          case 27: {
            setBlock(true);
            setDir(true);
            setContinue();
            Vector3 speed = Player.this.speed;
            speed.y = 0f;
            speed.x = 0f;
            speed.z = 4;
            int fr27 = 3;
            switch (frame_count) {
            case 0: // 败者拳
              Cache.play_stimme("audio/stimme/Special12");
              setSt(getSt() - 15);
              damagetype = new DamageType("audio/stimme/Hit08", (int) (0.3f * getParam("power")), 16, 17, 18);
              _atk_rect.set(-8, 0, 8, 24);
              setCombo(true);
            case 12:
            case 24:
              face_state = 1;
              body_state = 16;
              break;
            case 3:
            case 15:
            case 27:
              setRight(!getRight());
              break;
            case 6:
            case 18:
            case 30:
              face_state = 7;
              body_state = 17;
              break;
            case 9:
            case 21:
            case 33:
              setRight(!getRight());
              break;
            case 36:
              setEnd();
              break;
            }
            break;
          }
          case 28:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              face_y = 10;
              body_state = 29;
              _body_rect = new Rect(-7, 0, 14, 0);
              Cache.play_stimme("audio/stimme/WeaponGet");
              break;
            case 24:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 29:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              // Fires at frame 0. Aim above 64 is capped, and lower aim spreads the shot in depth
              // by the cosine of a random integer times (64 - aim) * 2, so aim 40 can shift it by
              // up to 48 units. The spread is dropped when the weapon is empty or the shot would
              // cross a change in height.
              int aim = getParam("aim");
              if (aim > 64)
                aim = 64;
              int launch_y = y + (int) (Math.cos(GdxExt.rand(90)) * (64 - aim) * 2);
              if (weapon.ammo <= 0 || DataManager.slot.map.getHigh(x, y, true) != DataManager.slot.map
                  .getHigh(x, launch_y, true))
                launch_y = y;
              weapon_display = true;
              face_state = 1;
              face_x = 5;
              face_y = 6;
              body_state = 30;
              // Bullets start 320 units above the player's feet.
              weapon.launch(x, launch_y, (int) (z + 320.0F), team, getRight());
              break;
            }
            // The action lasts the weapon's rof frames; a weapon whose ammo has reached 0 is then
            // removed and dropped from the player's hand.
            if (frame_count > weapon.weapon().rof) {
              setEnd();
              if (weapon.ammo == 0) {
                DataManager.slot.map.delete_object(weapon);
                weapon = null;
              }
            }
            break;
          case 30:
            break;
          case 31:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              setSt(0);
              face_state = 1;
              body_state = 6;
              speed.x += 20 * (getRight() ? 1 : -1);
              break;
            case 8:
              face_state = 3;
              body_state = 7;
              break;
            case 12:
              Cache.play_stimme("audio/stimme/Special07");
              new Bullet(DataManager.Data.bullets.get("MINIMANA"), team, getRight()).launch(x, y,
                  (int) (z + 160.0F), getRight());
              body_state = 31;
              break;
            case 42:
              body_state = 7;
              break;
            case 44:
              body_state = 6;
              break;
            case 46:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 32:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              speed.x += 20 * (getRight() ? 1 : -1);
              break;
            case 8:
              face_state = 3;
              body_state = 7;
              setCombo(true);
              break;
            case 12:
              Cache.play_stimme("audio/stimme/Atk00");
              _atk_rect = new Rect(-10, 8, 6, 4);
              damagetype = new DamageType("audio/stimme/Hit03", (int) (1.10F * getParam("punch")), 16, 17, 18);
              body_state = 32;
              break;
            case 14:
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 32;
              break;
            case 18:
              body_state = 7;
              break;
            case 20:
              body_state = 6;
              break;
            case 22:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 33:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              break;
            case 8:
              face_state = 3;
              body_state = 7;
              setCombo(true);
              break;
            case 12:
              Cache.play_stimme("audio/stimme/Atk01");
              _atk_rect = new Rect(-14, 8, 8, 4);
              damagetype = new DamageType("audio/stimme/Hit01", (int) (1.20F * getParam("punch")), 16, 17, 18);
              face_state = 1;
              face_x = 7;
              face_y = 6;

              body_state = 30;
              break;
            case 14:
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 30;
              break;
            case 22:
              body_state = 7;
              break;
            case 26:
              body_state = 6;
              break;
            case 28:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 34:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              break;
            case 8:
              body_state = 9;
              speed.x += 20 * (getRight() ? 1 : -1);
              slider = 1;
              break;
            case 12:
              face_state = 3;
              face_x = 9;
              face_y = 6;
              Cache.play_stimme("audio/stimme/Atk00");
              _atk_rect = new Rect(-8, 5, 4, 7);
              damagetype = new DamageType("audio/stimme/Hit05", (int) (0.70F * getParam("kick")), 18, 18, 18);
              body_state = 33;
              break;
            case 16:
              face_state = 3;
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 33;
              break;
            case 18:
              face_state = 1;
              face_x = 8;
              face_y = 5;
              body_state = 9;
              break;
            case 20:
              body_state = 6;
              break;
            case 22:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 35:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              speed.z += 50;
              break;
            case 8:
              body_state = 9;
              break;
            case 12:
              face_state = 3;
              body_state = 12;
              Cache.play_stimme("audio/stimme/Atk01");
              damagetype = new DamageType("audio/stimme/Hit01", (int) (1.50F * getParam("kick")), 22, 22, 22);
              _atk_rect.set(-12, 0, 10, 8);
              break;
            case 18:
              face_state = 3;
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 12;
              break;
            case 28:
              body_state = 9;
              break;
            case 30:
              body_state = 6;
              break;
            case 32:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 36:
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              face_state = 1;
              body_state = 6;
              speed.z += 70;
              break;
            case 2:
              face_y++;
              face_state = 7;
              body_state = 34;
              Cache.play_stimme("audio/stimme/Atk00");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (2.60F * getParam("punch")), 18, 18, 18);
              _atk_rect.set(-12, 8, 10, 8);
              break;
            case 6:
              face_state = 7;
              _atk_rect.set(0, 0, 0, 0);
              damagetype = null;
              body_state = 34;
              break;
            case 26:
              face_y--;
              body_state = 9;
              break;
            case 28:
              body_state = 6;
              break;
            case 32:
              setEnd();
              break;
            default:
              break;
            }
            break;
          case 37: // 立地无限拳
            setBlock(true);
            setDir(true);
            setContinue();
            setFix(true);
            int fr37 = 3;
            switch (frame_count) {
            // Frame 0 setup continues into case 4, so the 50-unit dash opposite to the facing is
            // set on frames 0 and 4.
            case 0: { // 立地无限拳
              face_state = 1;
              body_state = 32;
              Vector3 speed = Player.this.speed;
              speed.y = 0f;
              speed.x = 0f;
              speed.z += 55;
              Cache.play_stimme("audio/stimme/Special12");
              setSt(getSt() - 8);
              damagetype = new DamageType("audio/stimme/Hit02", (int) (0.80f * getParam("punch")), 16, 17, 22);
              _atk_rect.set(-8, 4, 8, 16);
            }
            case 4:
              speed.x = 50 * (!getRight() ? 1 : -1);
              break;
            case 3:
            case 15:
            case 27:
              setRight(!getRight());
              break;
            case 6:
            case 18:
            case 30:
              face_state = 7;
              body_state = 8;
              break;
            case 9:
            case 21:
            case 33:
              setRight(!getRight());
              break;
            case 12:
            case 24:
              face_state = 1;
              body_state = 32;
              break;
            case 36:
              setEnd();
              break;
            }
            break;
          case 38: // 在天上升龙拳
            setBlock(true);
            setDir(true);
            setContinue();
            setFix(true);
            switch (frame_count) {
            case 0:
              setSt(getSt() - 48);
              speed.z += 60;
              face_state = 1;
              body_state = 35;
              Cache.play_stimme("audio/stimme/Atk01");
              damagetype = new DamageType("audio/stimme/Hit01", (int) (2.0f * getParam("kick")), 18, 18, 18);
              _atk_rect.set(-8, 0, 8, 8);
              break;
            }
            // From frame 9 to 31 it drifts forward by 6 and loses 10 upward speed per frame, on
            // top of gravity, until landing ends it.
            if (frame_count > 8 && frame_count < 4 * 8) {
              speed.x += 6 * (getRight() ? 1 : -1);
              speed.z -= 10;
            }
            if (!air()) {
              setEnd();
            }
            break;
          case 39: // 炎阴脚扫
            setBlock(true);
            setDir(true);
            setContinue();
            setFix(true);
            switch (frame_count) {
            case 0:
              // Costs 48 stamina and jumps 85. A weak hit box is live from frame 1 to 14, and at
              // frame 16 it stops rising and drops a meteor from 160 units above.
              setSt(getSt() - 48);
              speed.z += 85;
              face_state = 1;
              body_state = 35;
              break;
            case 0 + 1:
              face_y++;
              face_state = 7;
              body_state = 34;
              Cache.play_stimme("audio/stimme/Atk00");
              damagetype = new DamageType("audio/stimme/Hit02", (int) (0.10f * getParam("punch")), 18, 18, 18);
              _atk_rect.set(-12, 8, 10, 8);
              break;
            case 0 + 2 + 13:
              face_y--;
              face_state = 1;
              body_state = 35;
              _atk_rect.set(0, 0, 0, 0);
              break;
            case 0 + 2 + 14:
              speed.z = 0;
              Cache.play_stimme("audio/stimme/Special07");
              new Bullet(DataManager.Data.bullets.get("METEOR"), team, getRight()).launch(x, y, (int) (z + 5 * 8 * 4),
                  getRight());
            }
            // It only ends on the ground after frame 16, so an early landing keeps the action
            // going.
            if (!air() && frame_count > 2 + 14) {
              setEnd();
            }
            break;
          case 40: // 炎阴脚扫
            setBlock(true);
            setDir(true);
            setContinue();
            setFix(true);
            // Costs 48 stamina and tops upward speed up to at least 80. It drops a meteor on
            // frames 4, 8 and so on up to 32, eight in all, and hangs in the air from frame 5 to
            // 31.
            switch (frame_count) {
            case 0:
              setSt(getSt() - 48);
              speed.z += Math.max(80 - speed.z, 0);
              face_state = 1;
              body_state = 35;
              break;
            case 4:
            case 4 + 1 * 4:
            case 4 + 2 * 4:
            case 4 + 3 * 4:
            case 4 + 4 * 4:
            case 4 + 5 * 4:
            case 4 + 6 * 4:
            case 4 + 7 * 4:
              Cache.play_stimme("audio/stimme/Special07");
              new Bullet(DataManager.Data.bullets.get("METEOR"), team, getRight()).launch(x, y, (int) (z + 5 * 8 * 4),
                  getRight());
            }
            if (frame_count > 2 * 2 && frame_count < 32) {
              speed.z = 0;
            }
            if (!air() && frame_count > 2 * 2) {
              setEnd();
            }
            break;
          case 41: // 左轮枪
            setFix(true);
            setBlock(true);
            setContinue();
            switch (frame_count) {
            case 0:
              setSt(0);
              face_state = 1;
              body_state = 6;
              speed.x += 20 * (getRight() ? 1 : -1);
              break;
            case 8:
              face_state = 3;
              body_state = 7;
              break;
            case 12:
              Cache.play_stimme("audio/stimme/Hit02");
              new Bullet(DataManager.Data.bullets.get("PISTOL"), team, getRight()).launch(x, y,
                  (int) (z + 160.0F), getRight());
              body_state = 36;
              break;
            case 42:
              body_state = 7;
              break;
            case 44:
              body_state = 6;
              break;
            case 46:
              setEnd();
              break;
            default:
              break;
            }
            break;
          default:
            break;
          }
        }
      }

      /**
       * Every action gets an ActCallback, but update and is_end only use it when action() finds no
       * data.
       */
      public Action(int id) {
        action_id = id;
        this._ext = new ActCallback() {

        };
      }

      /**
       * Copies only the fields listed; slider, the combo fields and the body box start fresh.
       */
      public Action(Action action) {
        this(action.action_id);
        _atk_rect = action._atk_rect;
        _blocked = action._blocked;
        _cannotmove = action._cannotmove;
        _lockdir = action._lockdir;
        body_state = action.body_state;
        damagetype = action.damagetype;
        face_front = action.face_front;
        face_state = action.face_state;
        face_x = action.face_x;
        face_y = action.face_y;
        frame_count = action.frame_count;
      }

      /**
       * Queues the next combo only while the current action has opened its combo window.
       */
      public void add_combo(int id) {
        if (can_combo())
          this._combo_id = id;
      }

      public int get_combo() {
        return this._combo_id;
      }

      public boolean can_combo() {
        return this._can_combo;
      }

      public boolean is_block() {
        return this._blocked;
      }

      public boolean is_lockdirection() {
        return this._lockdir;
      }

      public void setCombo(boolean b) {
        this._can_combo = b;
      }

      public void setBlock(boolean b) {
        this._blocked = b;
      }

      public void setDir(boolean b) {
        this._lockdir = b;
      }

      public void setFix(boolean b) {
        this._cannotmove = b;
      }

      public void setContinue() {
        _active = true;
      }

      public void setEnd() {
        _active = false;
      }

      /**
       * Null when the id is out of range or the action list is null, which sends update and is_end
       * to ActCallback.
       */
      public DataManager.Data.Action action() {
        if (action_id < 0 || DataManager.Data.actions == null || action_id >= DataManager.Data.actions.size()) {
          return null;
        }
        return DataManager.Data.actions.get(action_id);
      }

      /**
       * Returns a scaled copy, so the stored box stays in tile units.
       */
      public Rect body_rect() {
        Rect result = new Rect(this._body_rect);
        result.zoom(GameObjects.Object.scale);
        return result;
      }

      public Rect atk_rect() {
        Rect result = new Rect(this._atk_rect);
        result.zoom(GameObjects.Object.scale);
        return result;
      }

      public int frame_max() {
        return action().max_frame;
      }

      /**
       * Clears _active first. Built-in actions run one frame of their script. Data actions apply
       * every event whose frame_id equals the current count; negative states and null rects leave
       * fields unchanged.
       */
      public void update() {
        DataManager.Data.Action act = action();
        _active = false;
        if (act == null) {
          this._ext.run();
          this.frame_count++;
          this.update_preVal();
          return;
        }

        for (DataManager.Data.Action.ActionEvent event : act.events) {
          if (this.frame_count == event.frame_id) {
            if (event.body_state >= 0)
              this.body_state = event.body_state;
            if (event.face_state >= 0)
              this.face_state = event.face_state;
            if (event.head_state >= 0)
              this.head_state = event.head_state;
            if (event.body_rect != null)
              this._body_rect = new Rect(event.body_rect);
            if (event.atk_rect != null)
              this._atk_rect = new Rect(event.atk_rect);
          }
        }
        this.frame_count++;
      }

      /**
       * An action that was not asserted again this frame is over. Otherwise built-in actions
       * compare against _maxframe and data actions against max_frame.
       */
      public boolean is_end() {
        if (!this._active)
          return true;
        if (action() == null) {
          return this._ext.is_end();
        }
        return frame_count >= frame_max();
      }

    }

  }

  /**
   * Enemy group on the current map. setup fills a shuffled queue from troop data. update keeps
   * spawning members at the camp until the number on the map reaches the troop's cycle, and an
   * optional code file runs in its own interpreter.
   */
  static class Troop implements Serializable {
    private static final long serialVersionUID = 1L;

    private int _troop_id;
    private Interpreter _interpreter = new Interpreter(0, false);
    private List<GameObjects.Player> _members = new ArrayList<GameObjects.Player>();
    /**
     * Full roster used for counting; _members holds only those not yet spawned.
     */
    private List<GameObjects.Player> _all_members = new ArrayList<GameObjects.Player>();

    /**
     * An index at or below 0, such as the -1 from random_troop, leaves the troop empty.
     */
    public void setup(int troop_index) {
      clear();
      if (troop_index <= 0)
        return;
      this._troop_id = troop_index;
      DataManager.Data.Troop troop = this.troop();
      for (int id : troop.players) {
        _all_members.add(DataManager.slot.players.get(id));
      }
      Collections.shuffle(_all_members);
      _members.addAll(_all_members);
      String filename = troop.codefile;
      if (filename != null) {
        this._interpreter.setup(GdxExt.MixFile.readString(filename), 0);
      }
    }

    /**
     * Every troop member, and any boss from addboss, is on team 32.
     */
    public int getTeam() {
      return 32;
    }

    public DataManager.Data.Troop troop() {
      return DataManager.Data.troops.get(this._troop_id);
    }

    public List<GameObjects.Player> all_members() {
      return this._all_members;
    }

    public List<GameObjects.Player> members() {
      return this._members;
    }

    /**
     * Counts how many roster members are currently among the map's objects.
     */
    public int map_numbers() {
      int result = 0;
      List<GameObjects.Object> objects = DataManager.slot.map.objects();
      List<Player> all_members = all_members();
      for (GameObjects.Player member : all_members) {
        if (objects.contains(member))
          result++;
      }
      return result;
    }

    public void clear() {
      this._interpreter.clear();
      this._members.clear();
      this._all_members.clear();
    }

    public void update() {
      if (troop() != null) {
        expedite();
      }
      this._interpreter.update();
    }

    /**
     * Spawns from the front of the queue at the camp, in tile units times scale, standing on the
     * ground, on the troop team, fully recovered, and carrying a random weapon from the troop list
     * when that name exists in the weapon data. With cycle 3 and one member on the map, two are
     * added in the same frame; an empty queue stops spawning.
     */
    public void expedite() {
      float scale = GameObjects.Object.scale;
      Map map = DataManager.slot.map;
      Rect camp = map.getCamp();
      int team = getTeam();
      List<String> weapons = this.troop().weapons;
      while (map_numbers() < this.troop().cycle) {
        if (this._members.isEmpty())
          return;
        GameObjects.Player member = this._members.get(0);
        member.x = (int) (camp.x * scale);
        member.y = (int) (camp.y * scale);
        member.z = map.getHigh(camp.x, camp.y, true);
        member.team = team;
        if (weapons != null && !weapons.isEmpty()) {
          // Shuffles the troop data's own weapon list in place to pick one.
          Collections.shuffle(weapons);
          String weapon = weapons.get(0);
          if (DataManager.Data.weapons.containsKey(weapon)) {
            member.weapon = new Weapon(weapon);
          }
        }
        member.recover_all();
        map.add_object(member);
        this._members.remove(0);
      }
    }

  }

  /**
   * State of the current map: the tile table, objects, the view scroll, a pending transfer, and
   * two interpreters, the main one for events and a backend one for boot and cycle scripts. Each
   * tile value packs height in the low byte, friction in the next byte and damage in the third.
   */
  static class Map implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set to 4 by Player.Damage.
     */
    public int waiting = 0;
    /**
     * Set by add_object and delete_object; the next lookup by kind then drops every cached list.
     */
    public boolean need_refresh = false;
    public boolean isAroom = false;

    /**
     * Camp from the ini in tile units; an x of -1 means none, and getCamp then falls back to the
     * player.
     */
    private Rect _camp = null;
    private GameObjects.Interpreter interpreter = new Interpreter(0, true);

    private Interpreter _backend_interpreter = new Interpreter(0, false);
    private List<GameObjects.Object> objects;

    private int map_id;
    private int display_x;
    private int display_y;
    private DataManager.Map map;
    /**
     * True from setup until trueSetup finishes reading the map.
     */
    private boolean _loading = true;
    private boolean _transferring;
    private int _new_map_id;
    /**
     * Transfer target in world units, held until perform_transfer.
     */
    private int _new_x;
    private int _new_y;
    private boolean _new_right;

    private boolean _loaded;

    /**
     * Lists by exact class; transient, so it is rebuilt lazily after loading.
     */
    private transient Hashtable<Class<? extends GameObjects.Object>, List<GameObjects.Object>> objects_cache;

    Map() {
      map_id = 0;
      display_x = 0;
      display_y = 0;
      this._transferring = false;
    }

    public Interpreter interpreter() {
      return this.interpreter;
    }

    public boolean eventRunning() {
      return this.interpreter.running() || this._backend_interpreter.running();
    }

    public Interpreter interpreterBack() {
      return this._backend_interpreter;
    }

    /**
     * Stores the target in world units, so x 12 becomes 240. Interpreters pause until
     * perform_transfer applies it.
     */
    public void reserve_transfer(float mapid, float x, float y, boolean right) {
      this._transferring = true;
      this._new_map_id = (int) mapid;
      this._new_x = (int) (x * GameObjects.Object.scale);
      this._new_y = (int) (y * GameObjects.Object.scale);
      this._new_right = right;
    }

    public boolean isTransferring() {
      return this._transferring;
    }

    /**
     * Applies a reserved transfer to the current player. A different map id starts a reload
     * through setup, ends the player's action, clears messages and sets the player's z to 0, which
     * physics then raises to the ground. On the same map the player is only moved and turned.
     */
    public void perform_transfer() {
      if (!this._transferring)
        return;
      if (this.objects_cache != null)
        objects_cache.clear();
      this._transferring = false;
      Player player = DataManager.slot.players.get(0);
      player.setRight(_new_right);
      boolean map_changed = false;
      if (map_id != _new_map_id) {
        setup(_new_map_id);
        player.endAction();
        DataManager.slot.message.clear();
        map_changed = true;
      }
      player.x = _new_x;
      player.y = _new_y;
      if (map_changed)
        player.z = 0;
    }

    public DataManager.Map map() {
      return map;
    }

    public Table<Integer> data() {
      return map.data;
    }

    public List<GameObjects.Object> objects() {
      return objects;
    }

    /**
     * Uses the ini camp when its x is not negative. Otherwise, with a current player set, it falls
     * back to the player's tile position; with none, it returns the stored camp, which may be null
     * or negative.
     */
    public Rect getCamp() {
      if (this._camp != null && this._camp.x >= 0)
        return this._camp;
      if (DataManager.slot.variables.get(Variables.player_id) <= 0)
        return this._camp;
      Player player = DataManager.slot.players.get(0);
      float scale = GameObjects.Object.scale;
      return new Rect((int) (player.x / scale), (int) (player.y / scale), 0, 0);
    }

    /**
     * The current player, but only while that player is on this map; otherwise null.
     */
    public Player get_player() {
      DataManager.Slot slot = DataManager.slot;
      Player ply = slot.players.get(0);
      if (!(objects().contains(ply)) || ply == null)
        return null;
      else
        return (Player) objects().get(objects().indexOf(ply));
    }

    public boolean isLoading() {
      return _loading;
    }

    public boolean isLoaded() {
      return _loaded;
    }

    /**
     * On a new thread, runs the boot script on the backend interpreter until it ends by calling
     * update in a loop, then applies any transfer it reserved. The loading flags are set before
     * the thread starts.
     */
    public void boot_by_script() {
      this._loading = true;
      this._loaded = false;
      new Thread() {
        public void run() {
          GameObjects.Map.this._backend_interpreter.setup(new Hamann.HamannScript(
              Cache.script(DataManager.Data.system.boot_scriptfile), Interpreter.Env, null), 0);
          while (GameObjects.Map.this._backend_interpreter.running()
              && !GameObjects.Map.this._backend_interpreter.getScript().end()) {
            GameObjects.Map.this._backend_interpreter.update();
          }
          perform_transfer();
        }
      }.start();
    }

    /**
     * The flags are set before the thread starts, so isLoading is true from the moment this
     * returns until trueSetup completes.
     */
    public void setup(int id) {
      this._loading = true;
      this._loaded = false;
      new Thread() {
        public void run() {
          trueSetup(id);
        }
      }.start();
    }

    /**
     * Reads the map JSON for its size, its row-major tile data and its bitmap, then the ini Map
     * section for objects, music, the room flag and the camp. Cell (x, y) takes data[x + y * w],
     * so with width 10, cell (3, 2) is entry 23. It then clears the troop, queues the map name as
     * a message, and only then marks loading done.
     */
    private void trueSetup(int id) {
      map_id = id;
      String file_name = String.format("data/map/%04d", map_id);
      JsonReader jr = new JsonReader();
      JsonValue v = jr.parse(GdxExt.MixFile.readString(file_name + ".json"));
      int w = v.getInt("width");
      int h = v.getInt("height");
      Table<Integer> table = new Table<Integer>(w, h);
      int[] data = v.get("data").asIntArray();
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          table.setValue(x, y, data[x + y * w]);
        }
      }
      this.map = new DataManager.Map(v.getString("name"), table, GdxExt.getAbsPath(file_name, v.getString("bitmap")));
      Inipak inipak = Inipak.compile(GdxExt.MixFile.readString(file_name + ".ini"));
      String key = "Map";
      this.setup_objects(inipak.get(key, "npcini"));
      String bgm = inipak.get(key, "bgm");
      this.isAroom = inipak.get(key, "room") != null;
      // An empty bgm entry stops the music, and a missing one leaves the music alone.
      if (bgm != null && DataManager.slot.system.auto_bgm) {
        DataManager.slot.system.play_bgm(bgm.length() > 0 ? bgm : null);
      }
      // The default of -1,-1 makes getCamp fall back to the player's position.
      String[] camp = inipak.get(key, "camp", "-1,-1").trim().split(",");
      this._camp = new Rect(Utils.getNumberi(camp[0]), Utils.getNumberi(camp[1]), 0, 0);
      DataManager.slot.troop.clear();
      DataManager.slot.message.add_text("***** " + this.map().name + " *****", 1, false);
      this._loading = false;
      this._loaded = true;
    }

    /**
     * Removes the old objects one by one through delete_object so their walkOff hooks run, then
     * creates one object per ini section, skipping sections whose names end in Dummy. id_counter
     * counts every created object, so an event's id is its position among them. Coordinates are
     * tile units times scale. The current player is added last, and add_object skips it if a
     * section already placed it.
     */
    public void setup_objects(String npcininame) {
      if (this.objects != null) {
        while (!this.objects.isEmpty())
          this.delete_object(this.objects.get(0));
      }
      this.objects = new ArrayList<GameObjects.Object>();
      if (npcininame != null) {
        int id_counter = 0;
        Inipak npcpak = Inipak.compile(GdxExt.MixFile.readString("data/map/" + npcininame));
        Iterator<String> npciter = npcpak.getSections().iterator();
        while (npciter.hasNext()) {
          String npci = npciter.next();
          if (npci.endsWith("Dummy"))
            continue;
          GameObjects.Object object = null;
          switch (npcpak.get(npci, "type")) {
          case "player":
            Player player = DataManager.slot.players.get(Utils.getNumberi(npcpak.get(npci, "player")));
            player.team = Utils.getNumberi(npcpak.get(npci, "team"));
            object = player;
            break;
          case "event":
            Event event = new Event(id(), npcpak.get(npci, "condition", "1"), npcpak.get(npci, "codefile", null),
                Utils.getNumberi(npcpak.get(npci, "mode")));
            event.image = DataManager.Data.images.get(npcpak.get(npci, "image"));
            event.simpleCondition = npcpak.get(npci, "simplecon");
            event.id = id_counter;
            event.directSwitchId = Utils.getNumberi(npcpak.get(npci, "switch", "-1"));
            event.area = Utils.getNumberi(npcpak.get(npci, "area", "8"));
            object = event;
            break;
          case "weapon":
            String weaponname = npcpak.get(npci, "weapon");
            Weapon weapon = new Weapon(weaponname);
            weapon.name = weaponname;
            object = weapon;
            break;
          default:
            object = new GameObjects.Object();
          }

          object.x = (int) (Utils.getNumberi(npcpak.get(npci, "x")) * GameObjects.Object.scale);
          object.y = (int) (Utils.getNumberi(npcpak.get(npci, "y")) * GameObjects.Object.scale);
          object.z = (int) (Utils.getNumberi(npcpak.get(npci, "z")) * GameObjects.Object.scale);
          object.setRight(Boolean.parseBoolean(npcpak.get(npci, "right", "false")));
          add_object(object);
          id_counter++;
        }
      }
      DataManager.Slot slot = DataManager.slot;
      add_object(slot.players.get((int) slot.variables.get(Variables.player_id)));
    }

    /**
     * Ignores objects already on the map and resets a player's AI, so each entry starts a fresh
     * AI.
     */
    public void add_object(GameObjects.Object object) {
      if (this.objects.contains(object))
        return;
      if (object instanceof Player) {
        ((Player) object).clear_AI();
      }
      object.comeOnStage();
      this.objects.add(object);
      this.need_refresh = true;
    }

    public void delete_object(GameObjects.Object object) {
      object.walkOff();
      this.objects.remove(object);
      this.need_refresh = true;
    }

    public List<Event> get_events() {
      return this.get_akindof_objects(Event.class);
    }

    /**
     * Returns the cached list of objects whose class is exactly clazz, so subclasses are not
     * included. Any add or delete since the last lookup clears the whole cache first. The list
     * returned is the cache entry itself.
     */
    public <T> List<T> get_akindof_objects(Class<? extends GameObjects.Object> clazz) {
      if (this.objects_cache == null)
        objects_cache = new Hashtable<Class<? extends GameObjects.Object>, List<GameObjects.Object>>();
      if (this.need_refresh || !(objects_cache.containsKey(clazz))) {
        this.refresh();
        return make_akindof_objects(clazz);
      } else
        return (List<T>) objects_cache.get(clazz);
    }

    private <T> List<T> make_akindof_objects(Class<? extends GameObjects.Object> clazz) {
      List<T> result = new ArrayList<T>();
      for (GameObjects.Object object : objects) {
        if (object.getClass() == clazz)
          result.add((T) object);
      }
      objects_cache.put(clazz, (List<GameObjects.Object>) result);
      return result;
    }

    /**
     * Marks the cache as current and drops every list.
     */
    public void refresh() {
      this.need_refresh = false;
      // every kind's list is rebuilt when next asked
      objects_cache.clear();
    }

    /**
     * While a choice is on screen only the message updates, so the world stands still until the
     * player picks.
     */
    public void update() {
      Message message = DataManager.slot.message;
      message.update();
      if (!message.has_choices()) {
        update_base();
        update_objects();
        update_scroll();
      }
    }

    /**
     * Runs the troop and advances the clock every frame, since frame_count % 1 is always 0, by 1
     * second or by 800 in debug mode. Whenever the backend interpreter is idle it restarts the
     * cycle script, so that script runs again after each finish.
     */
    public void update_base() {
      Variables vars = DataManager.slot.variables;

      DataManager.slot.troop.update();
      if (Graphics.frame_count() % 1 == 0) {
        vars.set(Variables.second_id, vars.get(Variables.second_id) + (GdxExt.debug ? 800 : 1));
      }
      if ((_backend_interpreter == null || !_backend_interpreter.running())) {
        this._backend_interpreter
            .setup(new Hamann.HamannScript(Cache.script(DataManager.Data.system.cycle_scriptfile),
                GameObjects.Interpreter.Env, (Hamann.HamannScript) null), 0);
      }
      _backend_interpreter.update();
    }

    /**
     * Each object first receives impact from every other dynamic object on its plane and then
     * updates. objects.size() is read again on every pass, so objects added during the frame are
     * updated in the same frame.
     */
    public void update_objects() {
      for (int j = 0; j < objects.size(); j++) {
        GameObjects.Object object = objects.get(j);
        for (int i = 0; i < objects.size(); i++) {
          GameObjects.Object guest = objects.get(i);
          if (object != guest && guest.dynamic && object.same_plane(guest)) {
            object.impact(guest);
          }
        }
        object.update();
        if (!object.dynamic) {
        }
      }
    }

    /**
     * Keeps the actor's screen x within the middle third of the viewport and centers y, then
     * clamps the view to the bitmap. With viewport width 300, display_x 0 and the actor at 250,
     * 250 > 200, so display_x moves to 50.
     */
    public void update_scroll() {
      Player actor = this.get_player();
      if (actor == null)
        return;
      Rect map_viewport = Spriteset.Map.map_viewport;
      int sw = map_viewport.width;
      int sh = map_viewport.height;
      int ax = (int) actor.screen_x();
      int ay = (int) actor.screen_y();
      int w = this.map.bitmap().getWidth();
      int h = this.map.bitmap().getHeight();
      if (ax > this.display_x + sw * 2 / 3)
        this.display_x = ax - sw * 2 / 3;
      if (ax < this.display_x + sw / 3)
        this.display_x = ax - sw / 3;
      int ty = 0;
      int by = sh;
      this.display_y = ay - sh / 2;
      this.display_x = this.display_x <= w - sw ? this.display_x : w - sw;
      this.display_y = this.display_y <= h - by ? this.display_y : h - by;
      this.display_x = this.display_x > 0 ? this.display_x : 0;
      this.display_y = this.display_y > ty ? this.display_y : ty;
    }

    /**
     * Lookups off the map or that throw return 0xffff, which reads as the greatest height (255, or
     * 5100 units) with friction 255. Pixel mode converts world units to cells by dividing by
     * tilesize and scale, so with tilesize 16, x 960 gives cell 3.
     */
    public int getData(int px, int py, boolean pixel) {
      int defaulta = 0xffff;
      if (px < 0 || py < 0)
        return defaulta;
      if (pixel) {
        int cell_x = (int) (px / map.tilesize / GameObjects.Object.scale);
        int cell_y = (int) (py / map.tilesize / GameObjects.Object.scale);
        if (!(cell_x <= this.map().bitmap().getWidth() && cell_y <= this.map().bitmap().getHeight()))
          return defaulta;
        return getData(cell_x, cell_y, false);
      }
      try {
        if (px >= this.getWidth() || py >= this.getHeight())
          return defaulta;
        return this.data().getValue(px, py);
      } catch (Throwable t) {
      }
      return defaulta;
    }

    /**
     * The low byte times scale: a stored height of 3 gives 60 world units.
     */
    public int getHigh(int px, int py, boolean pixel) {
      int result = getData(px, py, pixel) & 0xff;
      return (int) (result * GameObjects.Object.scale);
    }

    /**
     * The second byte of the tile value; update_physic subtracts it from ground speed each frame.
     */
    public int getFric(int px, int py, boolean pixel) {
      return (getData(px, py, pixel) & 0xff00) >> 8;
    }

    /**
     * The third byte of the tile value.
     */
    public int getDamage(int px, int py, boolean pixel) {
      return (getData(px, py, pixel) & 0xff0000) >> 16;
    }

    public int getWidth() {
      return this.map.width();
    }

    public int getHeight() {
      return this.map.height();
    }

    public int id() {
      return this.map_id;
    }

    public int display_x() {
      return display_x;
    }

    public int display_y() {
      return display_y;
    }
  }

}
