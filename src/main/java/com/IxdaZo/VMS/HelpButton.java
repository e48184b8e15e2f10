/*
 * Draws a fixed-size round help button: a filled disc, a ring stroked just inside its edge and a
 * bold centered question mark. init derives geometry and paints from width and height; the
 * constructors run it at the default 48x48 and setWidthHeight runs it again. onMeasure always
 * reports that size, and onDraw only reads the cached values.
 */
package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class HelpButton extends View
{
	final static String TAG = "HelpButton";
	int width = 48;
	int height = 48;
	float		halfWidth = 0, halfHeight = 0;
	volatile boolean	bState = false;
	int strokeWidth = 0;
	float strokeRadius = 0;
	Paint paintRed = null;
	Paint paintText = null;
	Paint paintGray = null;
	boolean bLargeScreen = false;
	int textSize = 40;
	/**
	 * Integer math: for height 48, 48/16*13 = 39, which puts the text baseline 13/16 of the way
	 * down.
	 */
	int textY = height/16*13;
	
	public HelpButton(Context context)
	{
		super(context);
		init();
		// Replaces the colors init just set; setWidthHeight builds new paints with init's colors
		// again.
		paintRed.setColor(0xffaaaaaa);
		paintGray.setColor(0xff000000);
		paintText.setColor(0xff000000);
	}
	
	public HelpButton(Context _context, AttributeSet attrs) 
	{
		super(_context, attrs);
		init();
		paintRed.setColor(0xffaaaaaa);
		paintGray.setColor(0xff000000);
		paintText.setColor(0xff000000);
	}
	public void setWidthHeight(int _width, int _height, boolean _bLargeScreen)
	{
		width = _width;
		height = _height;
		// Only negative sizes fall back to 48; zero is kept.
		if (width < 0)
			width = 48;
		if (height < 0)
			height = 48;
		bLargeScreen = _bLargeScreen;
		// Three quarters of the height, e.g. 48/4*3 = 36; it is set before init because init reads
		// it.
		textSize = (height/4*3);
		init();
	}
	private void init()
	{
		halfWidth = width/2;
		halfHeight = height/2;
	        
        paintRed = new Paint();
        paintRed.setDither(true);
        paintRed.setAntiAlias(true);
        paintRed.setColor(0xffff0000);
        
        paintText = new Paint();
        paintText.setDither(true);
        paintText.setAntiAlias(true);
        paintText.setColor(0xffffffff);
        paintText.setTextSize(textSize);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setFakeBoldText(true);
        textY = height/16*13;
        
        paintGray = new Paint();
        paintGray.setDither(true);
        paintGray.setAntiAlias(true);
        paintGray.setColor(0xff808080);
        paintGray.setStyle(Paint.Style.STROKE);
        // For width 48 the stroke is 3 and the radius is 24 - 3/2 = 23 by integer halving, so the
        // ring spans 21.5 to 24.5 around the disc edge.
        strokeWidth = width/16;
        strokeRadius = halfWidth - (float)(strokeWidth/2);
        paintGray.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(width, height);	
		if (System.getProperty("DEBUG", "0").equals("1"))
			Log.e(TAG, "onMeasure() width = "+ width + " height = " + height + " widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		try {
		canvas.drawCircle(halfWidth, 
					  halfHeight,
					  halfWidth,
					  paintRed);
		canvas.drawCircle(halfWidth, 
				  halfHeight,
				  strokeRadius,
				  paintGray);		
		
		canvas.drawText("?", halfWidth, textY, paintText);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
