/*
 * A sliding puzzle piece whose position is encoded as one int, with row stride MAX_STEP and a
 * one-cell border, so a 6x6 board fits inside an 8-wide grid. The constructor sets the position
 * and axis, and setBlock must then be called to fill len and color from the type letter. step is
 * the change in that encoded position for one cell of movement along the block's axis.
 */
package com.quadevel.blocked;

public class Block {
	final static int MAX_STEP = 8;
	int num;
	char type;
	int x;
	int y;
	int cnt;
	boolean vertical;
	int color;
	int len;
	int step;
	
	public Block(int n, char tp, int x_num, int y_num, boolean direction) {
		num = n;
		type = tp;
		x = x_num;
		y = y_num;
		vertical = direction;
		cnt = 0;
		step = vertical ? MAX_STEP : 1;
	}
	
	/**
	 * Leaves every field at its default, so step stays 0 until it is assigned.
	 */
	public Block(){}
	
	private int setColor(int r, int g, int b)
	{
		// Packs an opaque ARGB int with alpha 0xff, the layout used by android.graphics.Color.
		return (0xff << 24) | (r << 16) | (g << 8) | b;  
	}
	
	public int getBitPos() {
		// Example: x=2, y=3 gives (3+1)*8 + (2+1) = 35.
		return (y + 1) * MAX_STEP + (x + 1);
	}

	public int getXYPos(int bitpos) {
		// Inverts that encoding along the block's axis. From 35, a vertical block at x=2 gets
		// (35-2-1)/8-1 = 3, and a horizontal block at y=3 gets 35-32-1 = 2.
		return vertical ? (bitpos - x - 1) / MAX_STEP - 1 : bitpos - (y + 1) * MAX_STEP - 1;
	}
	
	public void setBlock()
	{
		switch (type)
		{
		case 'A':
			color = setColor(161,212,117);
			len = 2;
			break;
		case 'B':
			color = setColor(255,186,82);
			len = 2;
			break;
		case 'C':
			color = setColor(114,208,215);
			len = 2;
			break;
		case 'D':
			len = 2;
			color = setColor(225,136,225);			
			break;
		case 'E':
			len = 2;
			color = setColor(203,49,190);			
			break;
		case 'F':
			len = 2;
			color = setColor(0,188,0);			
			break;
		case 'G':
			len = 2;
			color = setColor(136,160,136);			
			break;
		case 'H':
			len = 2;
			color = setColor(228,228,118);			
			break;
		case 'I':
			len = 2;
			color = setColor(255,255,101);			
			break;
		case 'J':
			len = 2;
			color = setColor(152,102,0);			
			break;
		case 'K':
			len = 2;
			color = setColor(0,120,0);			
			break;
		case 'L':
			len = 2;
			color = setColor(255,0,0);			
			break;
		case 'O':
			len = 3;
			color = setColor(239,236,39);			
			break;
		case 'P':
			len = 3;
			color = setColor(208,140,202);			
			break;
		case 'Q':
			len = 3;
			color = setColor(48,69,114);			
			break;
		case 'R':
			len = 3;
			color = setColor(48,139,101);			
			break;
		case 'S':
			len = 3;
			color = setColor(255,255,255);			
			break;
		case 'T':
			len = 2;
			color = setColor(239,236,39);
			break;
		case 'W':
			len = 2;
			color = setColor(239,236,39);
			break;
		case 'X':
			len = 2;
			color = setColor(255,0,0);			
			break;
		case 'Y':
			len = 3;
			color = setColor(255,255,255);			
			break;
		case 'Z':
			len = 2;
			color = setColor(255,0,0);			
			break;
		// Unlisted letters get white but keep their current len.
		default:
			color = setColor(255,255,255);			
		};
	}
}
