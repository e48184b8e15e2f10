/*
 * Draws a status indicator of a fixed size: a green square with a gray outline when the state is
 * true, and a red circle with a gray ring when it is false. setWidthHeight changes the size and
 * then calls init again to rebuild the paints and geometry. onMeasure reports that size and
 * ignores the parent's measure specs. setState can be called from a thread other than the UI
 * thread.
 */
package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class RedGreenStatusButton extends View {
	static final String TAG = "RedGreenStatusButton";
	int width = 48;
	int height = 48;
	float halfWidth = 0;
	float halfHeight = 0;
	/**
	 * setState writes this field, possibly off the UI thread, and onDraw reads it on the UI
	 * thread.
	 */
	volatile boolean bState = false;
	int strokeWidth = 0;
	float strokeRadius = 0;
	Paint paintRed = null;
	Paint paintGreen = null;
	Paint paintGray = null;
	boolean bLargeScreen = false;
	RectF r = null;
	
	public RedGreenStatusButton(Context context) {
		super(context);
        init();
    }
	
	public RedGreenStatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	public void setWidthHeight( int _width, int _height, boolean _bLargeScreen ) {
		width = _width;
		height = _height;
		
		// Only negative values fall back to 48; zero is kept.
		if (width < 0) {
			width = 48;
		}
		if (height < 0) {
			height = 48;
		}
		
		bLargeScreen = _bLargeScreen;
		
		init();
	}
	
	/**
	 * Integer division: for width 48, halfWidth is 24, strokeWidth is 3 and strokeRadius is 24 - 1
	 * = 23.
	 */
	private void init() {
		halfWidth = width/2;
		halfHeight = height/2;
		
		paintRed = new Paint();
		paintRed.setDither(true);
		paintRed.setAntiAlias(true);
		paintRed.setColor(Color.RED);

		paintGreen = new Paint();
		paintGreen.setDither(true);
		paintGreen.setAntiAlias(true);
		paintGreen.setColor(Color.GREEN);
		
		paintGray = new Paint();
		paintGray.setDither(true);
		paintGray.setAntiAlias(true);
		paintGray.setColor(0xFF808080);
		paintGray.setStyle(Paint.Style.STROKE);
		
		strokeWidth = width/16;
		strokeRadius = halfWidth - (strokeWidth/2);
		paintGray.setStrokeWidth(strokeWidth);
		
		r = new RectF();
		r.left = 0;
		r.right = width;
		r.top = 0;
		r.bottom = height;
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
		if ( System.getProperty("DEBUG", "0" ).equals("1") ) {
			Log.e(TAG, "onMeasure() width = " + width + " height = " + height + " widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec );
		}
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		try {
    		if (bState) {
    			canvas.drawRect(r, paintGreen);
    			canvas.drawRect(r, paintGray);
    		} else {
    			// Draw red circle
    			canvas.drawCircle(halfWidth, halfHeight, halfWidth, paintRed);
    			// Draw gray border around circle
    			canvas.drawCircle(halfWidth, halfHeight, strokeRadius, paintGray);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	public synchronized void setState(boolean _bState) {
		bState = _bState;
		// postInvalidate is used so the redraw request can come from any thread.
		postInvalidate();
	}
}
