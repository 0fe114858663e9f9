/*
 * Fixed-width grid stored row-major in one list: cell (x, y) sits at x + y * width, so width 4
 * puts (1, 2) at index 9.
 */
package com.aldabex.gdxs;

import java.io.Serializable;
import java.util.ArrayList;

public class Table<V> implements Serializable {
   private static final long serialVersionUID = 991422501506072849L;
   private int width, height;
   private ArrayList<V> data;
	
   public Table() { this(0, 0); }
   public Table(int w, int h) {
       data = new ArrayList<V>();
       width = w;
       height = h;
   }
	
   /**
    * ArrayList.add inserts and shifts later cells; the index must not exceed the current size.
    */
   public void setValue(int x, int y, V value) {
       data.add(x + y * width, value);
   }
   
   public V getValue(int x, int y) {
       return data.get(x + y * width);
   }
   
   public int getWidth() { return width; }
   public int getHeight() { return height; }
}
