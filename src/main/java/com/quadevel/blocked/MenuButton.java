/*
 * A plain data holder for a menu entry: a type from the seven constants, normal and selected
 * bitmaps, active and selected flags, and a screen position. It starts inactive and unselected at
 * the origin.
 */
package com.quadevel.blocked;

import android.graphics.Bitmap;

public class MenuButton {
	public static final int PLAY_BUTTON = 0;
	public static final int RESET_BUTTON = 1;
	public static final int NEXT_BUTTON = 2;
	public static final int POSITIONS_BUTTON = 3;
	public static final int THEME_BUTTON = 4;
	public static final int SOUND_BUTTON = 5;
	public static final int HELP_BUTTON = 6;
	
	public int type;
	public Bitmap image;
	public Bitmap imagesel;
	public boolean active;
	public boolean selected;
	public int x;
	public int y;
	
	public MenuButton(int t, Bitmap img, Bitmap imgsel)
	{
		type = t;
		image = img;
		imagesel = imgsel;
		active = false;
		selected = false;
		x = 0;
		y = 0;
	}
}
