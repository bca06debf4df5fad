package com.quadevel.blocked;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

public class PositionItem {
	public static final int SET_BUTTON = 1;
	public static final int POS_BUTTON = 2;
	public static final int NAV_BUTTON = 3;
    public Bitmap Image;
    /**
     * The overlay images are static and shared by every item; they must be set before any
     * POS_BUTTON or NAV_BUTTON is drawn.
     */
    public static Bitmap ImageSelected;
    public static Bitmap ImageSolved1star;
    public static Bitmap ImageSolved2star;
    public static Bitmap ImageSolved3star;
    public Rect Destination;
    int Num;
    public int Solved;
    public boolean visible;
    int type;
    boolean isPressed;
    String text;
    Paint mPaint;
    // Baseline point for the centred text.
    Point textPosition;
	
    /**
     * Changing the number rebuilds the label and its position.
     */
    public void setNum(int num)
    {
    	Num = num;
    	// Update needs Destination and mPaint, both set by the constructor.
    	Update();
    }
    
	public PositionItem(int tp,
			            Bitmap image,
			            Rect dest,
			            Paint p) {
		
		type = tp;
	    Image = image;
		Destination = dest;
		// Text stays null until setNum or until text is set, so a new item draws no label.
		Num = 0;	
		Solved = 0;
		mPaint = p;
	    visible = true;
	}
	
	/**
	 * Configures the shared Paint for text and computes textPosition; the Paint is changed in
	 * place, so anything else using it sees these settings.
	 */
	public void Update()
    {
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setTextSize(16);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAntiAlias(true);
		if (type == POS_BUTTON)
		{
			text = String.valueOf(Num);
			mPaint.measureText(text);
	    	// The textHeight should be the height of the Rectangle minus 16 pixels (the height of our
	    	// text) times two thirds, which will position our text 2/3 down the button. We then subtract
	    	// this from the bottom.
			textPosition = new Point(Destination.left + (Destination.width()/2),
					                    ( Destination.bottom - (((Destination.height()-16)*2)/3) ));
		}
		else if (type == SET_BUTTON)
		{
        	// OK, we are trying to center the text across and down.
			mPaint.measureText(text);
	    	// The textHeight should be the height of the Rectangle minus 16 pixels, which is the
	    	// height of our text, divided by 2, which positions it half way down the button. 
			textPosition = new Point(Destination.left + (Destination.width()/2),
					(Destination.bottom - ((Destination.height()-16)/2)));
		}
    }

    /**
     * Unlike ActionButton, a drag that enters the item presses it, and release inside reports the
     * touch whenever visible.
     */
    public boolean ProcessTouch(MotionEvent touch)
    {
    	boolean touchHandled = false;    	
    	boolean isInside = Destination.contains((int) touch.getX(), (int) touch.getY());
        switch (touch.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        	if (isInside)
				isPressed = true;
			else
				isPressed = false;
        	break;
        case MotionEvent.ACTION_UP:
        	if (isPressed)
        	{        		        	
    			isPressed = false;
    			if (visible)
    				touchHandled = true;
        	}
        	break;
        }
        return touchHandled;
    }

    public void Draw(Canvas spriteBatch)
    {
    	if (visible){
	        spriteBatch.drawBitmap(Image, null, Destination, mPaint);
			if (isPressed && (type == POS_BUTTON || type == NAV_BUTTON))
			{
				// Drawn over the base image as an overlay with the same bounds.
				spriteBatch.drawBitmap(ImageSelected, null, Destination, mPaint);
			}
	        if (type == POS_BUTTON)
	        {
		        // Solved values other than 1 to 3 draw no stars.
		        if (Solved == 1)
		        {
		        	spriteBatch.drawBitmap(ImageSolved1star, null, Destination, mPaint);
		        }
		        else if (Solved == 2)
		        {
		        	spriteBatch.drawBitmap(ImageSolved2star, null, Destination, mPaint);
		        }
		        else if (Solved == 3)
		        {
		        	spriteBatch.drawBitmap(ImageSolved3star, null, Destination, mPaint);
		        }
	        }
	        if (text != null)
	        {
	        	// Text is drawn horizontally centred on the button.
				mPaint.setColor(Color.BLACK);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setTextSize(16);
				mPaint.setTextAlign(Paint.Align.CENTER);
				mPaint.setAntiAlias(true);
				// textPosition must have been computed by Update before text is drawn.
				spriteBatch.drawText(text, textPosition.x, textPosition.y, mPaint);
	        }
        }
    }
	

}
