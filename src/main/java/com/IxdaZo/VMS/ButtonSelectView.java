package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Select button showing the current choice: a plain gray rectangle with a black border, the text
 * on the left and a small down-arrow on the right. Its size is fixed by setWidthHeight, the text
 * size is in pixels, and a click goes to the listener set with setOnClickListener.
 */
public class ButtonSelectView extends View {
	static final String TAG = "ButtonSelectView";
	int width = 240;
	int height = 48;
	int textSize = 32;
	String text = "";
	int strokeWidth = 0;
	int margin = 0;
	float textY = 0;
	Paint paintBackground = null;
	Paint paintBorder = null;
	Paint paintText = null;
	Paint paintArrow = null;
	Path pathArrow = null;
	boolean bLargeScreen = false;
	RectF r = null;
	
	public ButtonSelectView(Context context) {
		super(context);
		init();
	}
	
	public ButtonSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setWidthHeight( int _width, int _height, boolean _bLargeScreen ) {
		width = _width;
		height = _height;
		
		// Negative sizes fall back to the defaults, as in the sibling buttons.
		if (width < 0) {
			width = 240;
		}
		if (height < 0) {
			height = 48;
		}
		
		bLargeScreen = _bLargeScreen;
		
		init();
		requestLayout();
		invalidate();
	}
	
	/**
	 * The size is in pixels.
	 */
	public void setTextSize( int _textSize ) {
		textSize = _textSize;
		init();
		invalidate();
	}
	
	public void setText( String _text ) {
		text = (_text == null) ? "" : _text;
		invalidate();
	}
	
	private void init() {
		strokeWidth = Math.max(1, height/24);
		margin = height/4;
		
		paintBackground = new Paint();
		paintBackground.setDither(true);
		paintBackground.setAntiAlias(true);
		paintBackground.setColor(0xFFDDDDDD);
		
		paintBorder = new Paint();
		paintBorder.setDither(true);
		paintBorder.setAntiAlias(true);
		paintBorder.setColor(0xFF000000);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(strokeWidth);
		
		paintText = new Paint();
		paintText.setDither(true);
		paintText.setAntiAlias(true);
		paintText.setColor(0xFF000000);
		paintText.setTextSize(textSize);
		paintText.setTextAlign(Paint.Align.LEFT);
		
		paintArrow = new Paint();
		paintArrow.setDither(true);
		paintArrow.setAntiAlias(true);
		paintArrow.setColor(0xFF000000);
		paintArrow.setStyle(Paint.Style.FILL);
		
		// Text baseline centred vertically on the font's ascent and descent.
		textY = (height - paintText.ascent() - paintText.descent()) / 2;
		
		// Down-arrow: a triangle half the height wide, at the right edge.
		float arrowHalf = height/4;
		float arrowX = width - margin - arrowHalf;
		float arrowY = height/2;
		pathArrow = new Path();
		pathArrow.moveTo(arrowX - arrowHalf, arrowY - arrowHalf/2);
		pathArrow.lineTo(arrowX + arrowHalf, arrowY - arrowHalf/2);
		pathArrow.lineTo(arrowX, arrowY + arrowHalf/2);
		pathArrow.close();
		
		float halfStroke = strokeWidth/2f;
		r = new RectF(halfStroke, halfStroke, width - halfStroke, height - halfStroke);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always reports width × height.
		setMeasuredDimension(width, height);
		if ( System.getProperty("DEBUG", "0").equals("1") ) {
			Log.e(TAG, "onMeasure() width = " + width + " height = " + height + " widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec );
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			canvas.drawRect(r, paintBackground);
			canvas.drawRect(r, paintBorder);
			canvas.drawPath(pathArrow, paintArrow);
			
			// Text that does not fit is clipped before the arrow.
			canvas.save();
			canvas.clipRect(margin, 0, width - margin - height/2 - margin, height);
			canvas.drawText(text, margin, textY, paintText);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
