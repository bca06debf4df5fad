/*
 * A touchable bitmap button drawn on a Canvas. ProcessTouch updates the press state from each
 * touch event and returns true only for a completed click. Draw then shows the pressed, disabled
 * or normal bitmap to match that state. The constructor does not set Destination, so it must be
 * assigned before either method runs.
 */
package com.quadevel.blocked;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public class ActionButton {
	public Bitmap Image;
    public Bitmap ImageSel;
    public Bitmap ImageDis;
    public Rect Destination;
    public boolean disabled;
    public boolean visible;
    boolean isPressed;
    /**
     * Records whether the current gesture began inside the button, because a MOVE event can set
     * isPressed again only while this flag is set.
     */
    boolean wasPressed;
    Paint mPaint;

    public ActionButton (Bitmap image, 
    		             Bitmap imagesel,
    		             Paint p) {
	    Image = image;
	    ImageSel = imagesel;
	    mPaint = p;
	    isPressed = false;
	    disabled = false;
	    visible = true;
	    wasPressed = false;
    }

    public boolean ProcessTouch(MotionEvent touch)
    {
    	boolean touchHandled = false;
    	
    	boolean isInside = Destination.contains((int) touch.getX(), (int) touch.getY());
        switch (touch.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	if (isInside)
        	{
				isPressed = true;
				wasPressed = true;
        	}
			else
			{
				isPressed = false;
				wasPressed = false;
			}
        	break;
        case MotionEvent.ACTION_MOVE:
        	// Only stays pressed while the touch began on the button
        	if (isInside && wasPressed)
        	{
				isPressed = true;
			}
			else
			{
				isPressed = false;
			}
        	break;
        case MotionEvent.ACTION_UP:
        	// The release point itself is not tested: isPressed comes from the last DOWN or MOVE
        	// event, so lifting the finger after dragging off the button returns false.
        	if (isPressed)
        	{        		        	
    			isPressed = false;
    			// The press is cleared even when the button is disabled or hidden, but only an
    			// enabled, visible button reports the click.
    			if (!disabled && visible)
    			{
    				touchHandled = true;
    			}
        	}
        	break;
        }
        return touchHandled;
    }

    public void Draw(Canvas spriteBatch)
    {
    	if (visible)
    	{
	        if (isPressed && !disabled)
	        {
	        	spriteBatch.drawBitmap(ImageSel, null, Destination, mPaint);
	        }
	        else if (disabled && ImageDis!=null)
	        {
	        	spriteBatch.drawBitmap(ImageDis, null, Destination, mPaint);
	        }
	        else
	        {
	        	spriteBatch.drawBitmap(Image, null, Destination, mPaint);
	        }
    	}
    }

        
}
