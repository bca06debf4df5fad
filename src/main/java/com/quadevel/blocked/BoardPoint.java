/*
 * A board coordinate clamped to the 6x6 grid, plus a cursor type. getBitPos uses the same encoding
 * as Block, so cursor and block positions can be compared directly.
 */
package com.quadevel.blocked;

public class BoardPoint {
	static int SIZE = 6;
	static int NONE = 0;
	static int ARROW_CURSOR = 1;
	static int HAND_CURSOR = 2;
	int x;
	int y;
	int type;
	
	public BoardPoint(int x_num, int y_num, int typeCur) {
		// Out-of-range values are clamped, not rejected: 7 becomes 5 and -1 becomes 0.
		x = (x_num >= SIZE) ? SIZE - 1 : x_num < 0 ? 0 : x_num;
		y = (y_num >= SIZE) ? SIZE - 1 : y_num < 0 ? 0 : y_num;
		type = typeCur;
	}
	
	public void setPosition(int x_num, int y_num) {
		x = (x_num >= SIZE) ? SIZE - 1 : x_num < 0 ? 0 : x_num;
		y = (y_num >= SIZE) ? SIZE - 1 : y_num < 0 ? 0 : y_num;
	}
	
	public void setType(int typeCur) {
		type = typeCur;
	}
	
	public int getBitPos()
	{
		return (y + 1) * Block.MAX_STEP + (x + 1);
	}
	
	public void setCursor(BoardPoint cursor)
	{
		x = cursor.x;
		y = cursor.y;
		type = cursor.type;
	}
	
	public boolean equal(BoardPoint cursor)
	{
		// The type counts too, so the same square with a different cursor type is unequal.
		return x == cursor.x && y == cursor.y && type == cursor.type;
	}

}
