/*
 * A custom Android View that renders one button in three looks (default, pressed and activated)
 * from a type, a colour, a text label, a number and an optional icon file. Callers set the size
 * with setWidthHeight and the content with setTypeColorTextNumber, then call start(). start() runs
 * init(), which builds the clip paths, border paths, paints and text layout, and then calls
 * prepareBitmaps() to paint one off-screen bitmap per state. onDraw only copies the bitmap for the
 * current state, or draws a plain gradient and label if the bitmaps could not be made. setState,
 * toggle and unToggle switch between the looks; stop() resets the state and frees the bitmaps, and
 * getHash caches a digest of toString().
 */
package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;

public class ButtonColorImageTextView extends View
{
	static final String TAG = "ButtonColorImageTextView";

    /**
     * State codes; setState accepts only these three, and onDraw picks the matching cached bitmap
     * for each.
     */
    public static final int DEFAULT_STATE    = 0;
    public static final int PRESSED_STATE    = 1;
    public static final int ACTIVATED_STATE  = 2;

    /**
     * 0 - Blank button
     * 1 - Solid color button
     * 2 - Text button
     * 4 - Numeric button
     */
    public static final int BLANK_BUTTON   = 0;
    public static final int COLOR_BUTTON   = 1;
    public static final int TEXT_BUTTON    = 2;
    /**
     * The value is 4, not 3, so code that compares these constants must use them by name; setType
     * recognises exactly these four values.
     */
    public static final int NUMERIC_BUTTON = 4;

    /**
     * Set only through setType; init and setColor read it to choose between the dark-on-light and
     * the light-on-black colour schemes.
     */
    int buttonType   = 0;

    /**
     * Rounded rectangle inset by margin, with corner radius margin; every drawing pass clips to
     * it, so the corners outside it stay transparent.
     */
    Path borderClipPath      = null;
    /**
     * Built in init from four thin rounded strips that form a frame inset by 2 * margin from each
     * edge.
     */
    Path activatedClipPath   = null;

    Path blackBorderPath     = null;
    Path grayBorderPath      = null;

    /**
     * Fallback size, also restored by setWidthHeight when a negative width is passed.
     */
    int width            = 192;
    /**
     * Evaluated once at construction as 192 / 4 = 48; later width changes do not update it.
     */
    int height           = width / 4;

    float halfWidth      = 0.0f;
    float halfHeight     = 0.0f;
    int   strokeWidth    = 0;

    Paint paintText      = null;
    Paint defaultTextPaint     = null;
    Paint activatedTextPaint   = null;
    Paint highlightedTextPaint = null;

    /**
     * Computed once from the initial height (48 / 2 = 24) and not updated by setWidthHeight; init
     * uses it only when there is no button text.
     */
    int textSize         = height / 2;

    Paint paintTriangle     = null;
    Paint paintBorder       = null;
    Paint paintBlackBorder  = null;
    Paint paintGrayBorder   = null;
    Paint paintBackground   = null;
    Paint paintPressedBackground   = null;

    Path  pathTriangle   = null;

    String buttonText           = null;
    String buttonDisplayText    = null;

    int textColor = Color.BLACK;
    /**
     * The same literal is applied by setTypeColorTextNumber to every type except COLOR_BUTTON.
     */
    int buttonColor = -131587;
    /**
     * Used only by init, for the pressed background gradient, whatever the button type.
     */
    int buttonColorPressed = -154584;

    int buttonNumber = 0;

    Bitmap buttonBitmap = null;
    String bitmapFilePath = null;

    /**
     * Reused as scratch while init builds the paths; at the end of init it holds the full view
     * bounds, which the fallback branch of onDraw fills.
     */
    RectF   r          = null;
    RectF   rectTriangleBackground  = null;
    int  buttonTextX   = 0;
    int  buttonTextY   = 0;

    int  triangleX     = 0;
    int  triangleY     = 0;
    int  triangleEdge  = 0;

    /**
     * Stays 0 until setWidthHeight sets it to width / 64; every inset, corner radius and border
     * width in init is a multiple of it.
     */
    int  margin        = 0;

    /**
     * One pre-rendered image per state, built by prepareBitmaps and freed by stop; a null value
     * makes onDraw use its simpler fallback drawing.
     */
    volatile Bitmap     defaultAppearance     = null;
    volatile Bitmap     pressedAppearance     = null;
    volatile Bitmap     activatedAppearance   = null;

    /**
     * Volatile because setState can run on any thread; it relies on postInvalidate, which Android
     * allows off the UI thread.
     */
    volatile int          state                 = DEFAULT_STATE;

    /**
     * Derived in setType: true only for COLOR_BUTTON. It decides whether toggle flips bToggled or
     * just returns to the default state.
     */
    private volatile boolean bIsToggleButton  = false;
    private volatile boolean bToggled         = false;

    private float buttonTextSize = 0.0f;
    private float defaultTextSize = 0.0f;
    private float smallTextSize = 0.0f;

    /**
     * Pixel width of DEFAULT_TEXT at defaultTextSize; init uses it as the widest a label may be
     * before it is truncated.
     */
    private int defaultTextWidth = 0;

    /**
     * Reference string whose width, with one extra character added, sets the common text size for
     * all labels, so buttons with different text share one size.
     */
    static final String DEFAULT_TEXT  = "QWERTY 123456";
	static final String SMALL_TEXT  = "WWWWWWWWWWWWWWWWWWWW";
 
    /**
     * Cached result of setHash; null means it must be recomputed, and setTypeColorTextNumber
     * resets it to null.
     */
    String hashValue = null;

    public ButtonColorImageTextView(Context context) 
    {
        super(context);
    }

    public ButtonColorImageTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    @Override 
    public boolean performClick() 
    {
        return super.performClick();
    }    

    /**
     * init reads width, height, margin, the type, the colour, the text and the icon path, so
     * setWidthHeight and setTypeColorTextNumber must be called before this.
     */
    public void start()
    {
        init();

        postInvalidate();
        
    }

    /**
    * Reset the state and release the prepared bitmaps.
    */
    public void stop() 
	{
		// Returns to DEFAULT_STATE and clears bToggled before freeing the bitmaps; onDraw then
		// uses its fallback until start() builds new ones.
		try
		{
			setState(DEFAULT_STATE);
			bToggled = false;

			if ( null != defaultAppearance )
			{
				defaultAppearance.recycle();
				defaultAppearance = null;
			}

			if ( null != pressedAppearance )
			{
				pressedAppearance.recycle();
				pressedAppearance = null;
			}

			if ( null != activatedAppearance )
			{
				activatedAppearance.recycle();
				activatedAppearance = null;
			}
		}
		catch ( Exception e )
		{
			// Debug logging throughout the class is enabled only when the Java system property
			// DEBUG equals "1"; it defaults to "0".
			if ( System.getProperty("DEBUG", "0").equals("1") )
				Log.e( TAG, "Exception in stop() " + e.getMessage() );

			e.printStackTrace();
		}
    }

    /**
    * Is this a blank button?
    */
    public boolean isBlank()
    {
        return ( ( BLANK_BUTTON == buttonType ) ? true : false );
    }

    /**
     * Negative values are replaced with defaults, but zero is kept as given. Only the fields
     * change; init must run again through start() before the new size takes effect.
     */
    public void setWidthHeight( int _width, int _height )
    {
        width  = _width;
        height = _height;
        
        if ( width < 0 )
        	width = 192;
        	
        // The height default is taken from the already corrected width, so (-1, -1) becomes 192 x
        // 48.
        if ( height < 0 )
        	height = width / 4;

        // Integer division: 192 gives a margin of 3, 640 gives 10, and any width below 64 gives 0,
        // which leaves no insets or borders.
        margin = width / 64;

        if ( System.getProperty("DEBUG", "0").equals("1") )
	        Log.e( TAG, "setWidthHeight() width = " + width + " height = " + height );
    }

    /**
     * setType must run before setColor, because setColor picks the text colours from the current
     * type. A colour passed for a non-COLOR_BUTTON type is ignored in favour of the fixed default.
     */
    public void setTypeColorTextNumber( int buttonType, int buttonColor, String buttonText, int buttonNumber, String iconPath )
    {
        setType( buttonType );
        setState( DEFAULT_STATE );
        bToggled = false;

		setColor( ( ( COLOR_BUTTON == getType() ) ? buttonColor : -131587 ) );
                
        setText( buttonText );
        
        // For other types the previous buttonNumber is kept.
        if ( NUMERIC_BUTTON == getType() )
        {
            setNumber( buttonNumber );
        }
        
        setBitmapFilePath( iconPath );

        // The content that toString feeds into the hash has changed, so the next getHash call
        // recomputes it.
        hashValue = null;
    }

    /**
    * Set type
    */
    public void setType( int type )
    {
        // Unknown type values leave the previous type in place. Only a COLOR_BUTTON is a toggle.
        switch ( type )
        {
            case BLANK_BUTTON:
                buttonType = BLANK_BUTTON;
                break;
                
            case COLOR_BUTTON:
                buttonType = COLOR_BUTTON;
                break;

            case TEXT_BUTTON:
                buttonType = TEXT_BUTTON;
                break;

            case NUMERIC_BUTTON:
                buttonType = NUMERIC_BUTTON;
                break;
        }

        // Evaluated even when type was unrecognised, so it follows whatever type remains in place.
        bIsToggleButton = ( COLOR_BUTTON == buttonType );

        if ( System.getProperty("DEBUG", "0").equals("1") )
        	Log.e( TAG, "setType() buttonType = " +  buttonType );
    }

    public int getType()
    {
        return ( buttonType );
    }

    /**
    * Set button number
    */
    public void setNumber( int number )
    {
        buttonNumber = number;

        if ( System.getProperty("DEBUG", "0").equals("1") )
	        Log.e( TAG, "setNumber() buttonNumber = " +  buttonNumber );
    }

    /** 
    * 
    * @param text - String Button Text
    */
    public void setText( String text )
    {
        buttonText = text;
        // The display copy starts as the full text; init shortens it with an ellipsis if it is
        // wider than defaultTextWidth.
        buttonDisplayText = buttonText;    
        
        if ( System.getProperty("DEBUG", "0").equals("1") )
	        Log.e( TAG, "setText() buttonText = " +  buttonText );
            
    }
    
    public String getText()
    {
        return ( buttonText );
    }

    /** 
    * 
    * @param color - Button Color
    */
    public void setColor( int color )
    {
        buttonColor = color;

    	try
    	{
	        // Light text is chosen only for a colour button whose colour is exactly Color.BLACK;
	        // every other case uses dark text.
	        if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
	            textColor = Color.WHITE;
	        else
	            textColor = Color.BLACK;

	        // Before init has run these paints are null, so only textColor is stored, and init
	        // applies it to paintText later. The cached bitmaps are not redrawn here.
	        if ( null != paintText )
	            paintText.setColor( textColor );

	        if ( null != defaultTextPaint )
	        {
	            if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
	                defaultTextPaint.setColor( Color.rgb( 224, 224, 224 ) );
	            else
	                defaultTextPaint.setColor( Color.rgb( 16, 16, 16 ) );
	        }

	        if ( null != activatedTextPaint )
	        {
	            if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
	                activatedTextPaint.setColor( Color.WHITE );
	            else
	                activatedTextPaint.setColor( Color.BLACK );
	        }

	        if ( null != highlightedTextPaint )
	        {
	            if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
	                highlightedTextPaint.setColor( Color.rgb( 128, 128, 128 ) );
	            else
	                highlightedTextPaint.setColor( Color.WHITE );
	        }
        }
		catch ( Exception e )
		{
			if ( System.getProperty("DEBUG", "0").equals("1") )
				Log.e( TAG, "Exception in setColor() " + e.getMessage() );

			e.printStackTrace();
		}

        if ( System.getProperty("DEBUG", "0").equals("1") )
	        Log.e( TAG, "setColor() buttonColor = " +  Integer.toHexString( buttonColor ) );
    }
    
    public int getColor()
    {
        return ( buttonColor );
    }

    public void setBitmapFilePath( String filePath )
    {
        bitmapFilePath = filePath;
        
        if ( null != bitmapFilePath )
        {
            if ( System.getProperty("DEBUG", "0").equals("1") )
            	Log.e( TAG, "setBitmapFilePath()  bitmapFilePath = " + bitmapFilePath );
        }
    }

    /**
    * Switch to a state
    */
    public void setState( int _state )
    {
        // Repeating the current state or passing an unknown code changes nothing and schedules no
        // redraw, but the debug log still prints.
        if ( ( _state != state ) &&
             ( ( DEFAULT_STATE == _state ) ||
               ( PRESSED_STATE == _state ) ||
               ( ACTIVATED_STATE == _state ) ) )
        {
            state = _state;
            
		    // Call onDraw(Canvas canvas)
		    postInvalidate();
        }

        if ( System.getProperty("DEBUG", "0").equals("1") )
        	Log.e( TAG, "setState() state = " + state );
    }

    public int getState()
    {
        return ( state );
    }

    /**
    * Toggle a toggle button.
    * Put the button in the activated state as well.
    */
    public void toggle()
    {
        // For a toggle button each call flips between ACTIVATED_STATE and DEFAULT_STATE; any other
        // button is sent back to DEFAULT_STATE.
        if ( bIsToggleButton )
        {
            bToggled = !bToggled;

            if ( bToggled )
            {
                setState( ACTIVATED_STATE );
            }
            else
            {
                setState( DEFAULT_STATE );
            }
        }
        else
        {
            setState( DEFAULT_STATE );
        }

	    // Call onDraw(Canvas canvas)
	    postInvalidate();

        if ( System.getProperty("DEBUG", "0").equals("1") )
        	Log.e( TAG, "toggle() bIsToggleButton bIsToggleButton = " + bIsToggleButton + " bToggled = " + bToggled );
    }

    /**
    * Is a toggle button toggled.
    */
    public boolean isToggled()
    {
        return ( bToggled );
    }

    /**
    * Is this a toggle button ?.
    */
    public boolean isToggleButton()
    {
        return ( bIsToggleButton );
    }

    /**
    * UnToggle a toggle button.
    * Puts the button in the default state as well.
    */
    public void unToggle()
    {
        // Unlike toggle, this always ends in DEFAULT_STATE and forces a redraw, even when the
        // button is not a toggle.
        if ( bIsToggleButton )
        {
            if ( bToggled )
                bToggled = false;
        }

        setState( DEFAULT_STATE );

	    // Call onDraw(Canvas canvas)
	    postInvalidate();
    }

    /**
     * Builds all geometry and paints from width, height, margin, the type, the colour and the
     * text, then calls prepareBitmaps last because that method draws with all of them.
     */
    private void init() 
    {
        // Create a ROUND rectangle
        r = new RectF();
        // With width 192 and margin 3 this is the rectangle (3, 3) to (189, 45).
        r.left   = margin;
        r.right  = width - margin;
        r.top    = margin;
        r.bottom = height - margin;
        
        borderClipPath = new Path();
        borderClipPath.reset();
        borderClipPath.addRoundRect( r, margin, margin, Direction.CW );

        // Create ROUND rectangle frame within a rectangle.
        r = new RectF();
        // Bottom strip of the activated frame: a margin-high bar whose lower edge sits 2 * margin
        // above the bottom edge; the next three rectangles add the top, left and right strips.
        r.left   = margin * 2;
        r.right  = width - ( margin * 2 );
        r.top    = height - ( margin * 3 );
        r.bottom = height - ( margin * 2 );
        
        activatedClipPath = new Path();
        activatedClipPath.reset();
        activatedClipPath.addRoundRect( r, margin, margin, Direction.CW );

        r = new RectF();
        r.left   = margin * 2;
        r.right  = width - ( margin * 2 );
        r.top    = margin * 2;
        r.bottom = margin * 3;
        
        activatedClipPath.addRoundRect( r, margin, margin, Direction.CW );

        r = new RectF();
        r.left   = margin * 2;
        r.right  = margin * 3;
        r.top    = margin * 2;
        r.bottom = height - ( margin * 2 );
        
        activatedClipPath.addRoundRect( r, margin, margin, Direction.CW );

        r = new RectF();
        r.left   = width - ( margin * 3 );
        r.right  = width - ( margin * 2 );
        r.top    = margin * 2;
        r.bottom = height - ( margin * 2 );
        
        activatedClipPath.addRoundRect( r, margin, margin, Direction.CW );

        // Resets r to the whole view, (0, 0, width, height), which the onDraw fallback fills with
        // the background.
        r = new RectF( 0.0f, 0.0f, width, height );

        // BLACK Inner Border
        blackBorderPath = new Path();
        blackBorderPath.reset();
        // Open polyline, not closed: top edge, right edge, bottom edge, then left edge, at about a
        // 3 * margin inset, stroked 2 * margin wide.
        blackBorderPath.moveTo( ( margin * 2 ), ( margin * 3 ) );

        blackBorderPath.lineTo( width - ( margin * 3 ), margin * 3 );

        blackBorderPath.lineTo( width - ( margin * 3 ), height - ( margin * 3 ) );

        blackBorderPath.lineTo( ( margin * 3 ), height - ( margin * 3 ) );

        blackBorderPath.lineTo( ( margin * 3 ), margin * 3 );
        
        paintBlackBorder = new Paint();
        paintBlackBorder.setDither( true );
        paintBlackBorder.setAntiAlias( true );
        
        // On a black colour button the inner border is a translucent white so it shows against the
        // background; otherwise it is a translucent black.
        if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
        {
            paintBlackBorder.setColor( Color.argb( 224, 255, 255, 255 ) );
        }
        else
        {
            paintBlackBorder.setColor( Color.argb( 192, 0, 0, 0 ) );
        }
        
       	paintBlackBorder.setStyle(Paint.Style.STROKE);
        paintBlackBorder.setStrokeWidth( margin * 2 );

        // GRAY Border
        int strokeWidth = margin / 4;
        if ( strokeWidth < 2 )
            strokeWidth = 2;

        grayBorderPath = new Path();
        grayBorderPath.reset();

        // Two separate segments, the top edge and the left edge at a 4 * margin inset; moveTo
        // starts the second so that they are not joined.
        grayBorderPath.moveTo( ( margin * 4 ) - ( strokeWidth / 2 ), ( margin * 4 ) );

        grayBorderPath.lineTo( width - ( margin * 4 ), margin * 4 );
        
        grayBorderPath.moveTo( margin * 4, height - ( margin * 4 ) );

        grayBorderPath.lineTo( margin * 4, margin * 4 );
        
        paintGrayBorder = new Paint();
        paintGrayBorder.setDither(true);
        paintGrayBorder.setAntiAlias( true );
        
        if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
        {
            paintGrayBorder.setColor( Color.BLACK );
        }
        else
        {
            paintGrayBorder.setColor( Color.WHITE );
        }

        paintGrayBorder.setStyle(Paint.Style.STROKE);
        paintGrayBorder.setStrokeWidth( strokeWidth );

        halfWidth  = width / 2;
        halfHeight = height / 2;

        paintText = new Paint();
        paintText.setDither( true );
        paintText.setAntiAlias( true );
        paintText.setFakeBoldText( true );
        paintText.setColor( textColor );
        
    	// Sizes the text so that DEFAULT_TEXT plus one character fits within width - 2 * margin,
    	// for example 186 pixels when the width is 192.
    	defaultTextSize = getTextSize( DEFAULT_TEXT, width - ( margin * 2 ), paintText );
		paintText.setTextSize( defaultTextSize );
        buttonTextSize = defaultTextSize;

        defaultTextWidth = getTextWidth( DEFAULT_TEXT, paintText );

        if ( System.getProperty("DEBUG", "0").equals("1") )
	        Log.e( TAG, "init() defaultTextWidth = " + defaultTextWidth + " buttonTextWidth = " + getTextWidth( buttonText, paintText ) );
            
        if ( null != buttonText )
        {
            // Is the text wider than the default text width ?
            if ( getTextWidth( buttonText, paintText ) > defaultTextWidth )
            {
                buttonDisplayText = getTruncatedText( buttonText, paintText, defaultTextWidth );
            }

            // Centres the label horizontally; for example, width 192 and a label 100 pixels wide
            // give x = 96 - 50 = 46, and a label wider than the view is pinned to 0.
            buttonTextX = ( width / 2 ) - ( getTextWidth( buttonDisplayText, paintText ) / 2 );
            if ( buttonTextX < 0 )
                buttonTextX = 0;    
                
            // Put the text on the line...
            //This is like calculating vertical centering
            buttonTextY = ( height / 2 ) + ( margin * 1 ) + ( getTextHeight( buttonDisplayText, paintText ) / 2 ) ;
            if ( buttonTextY < 0 )
                buttonTextY = 0;  
        }
        else
        {
            buttonDisplayText = null;

        	// Without text the paints use textSize and the baseline sits at mid-height; onDraw and
        	// prepareBitmaps skip the text because buttonDisplayText is null.
        	paintText.setTextSize( textSize );
            buttonTextSize = textSize;

            buttonTextX = 0;
            buttonTextY = height / 2;
        }

        // The three label paints share buttonTextSize and differ only in colour, which follows the
        // same black-button rule as setColor.
        defaultTextPaint = new Paint();
        defaultTextPaint.setDither(true);
        defaultTextPaint.setAntiAlias( true );
        defaultTextPaint.setFakeBoldText( true );

        if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
        {
            defaultTextPaint.setColor( Color.rgb( 224, 224, 224 ) );
        }
        else
        {
            defaultTextPaint.setColor( Color.rgb( 16, 16, 16 ) );
        }

       	defaultTextPaint.setTextSize( buttonTextSize );

        activatedTextPaint = new Paint();
        activatedTextPaint.setDither(true);
        activatedTextPaint.setAntiAlias( true );
        activatedTextPaint.setFakeBoldText( true );

        if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
        {
            activatedTextPaint.setColor( Color.WHITE );
        }
        else
        {
            activatedTextPaint.setColor( Color.BLACK );
        }
        
       	activatedTextPaint.setTextSize( buttonTextSize );
        
        highlightedTextPaint = new Paint();
        highlightedTextPaint.setDither(true);
        highlightedTextPaint.setAntiAlias( true );
        highlightedTextPaint.setFakeBoldText( true );

        if ( ( COLOR_BUTTON == getType() ) && ( Color.BLACK == getColor() ) )
        {
            highlightedTextPaint.setColor( Color.rgb( 128, 128, 128 ) );
        }
        else
        {
            highlightedTextPaint.setColor( Color.WHITE );
        }

       	highlightedTextPaint.setTextSize( buttonTextSize );

        paintBorder = new Paint();
        paintBorder.setDither(true);
        paintBorder.setAntiAlias( true );
        paintBorder.setColor(  Color.rgb( 100, 100, 100 ) );
       	paintBorder.setStyle(Paint.Style.STROKE);
        // This assignment goes to the local variable declared above, for example 48 / 12 = 4.
        strokeWidth = height / 12;
       	paintBorder.setStrokeWidth( strokeWidth );
        
        paintBackground = new Paint();
        paintBackground.setDither(true);
        paintBackground.setAntiAlias( true );

        // Draw a linear gradient between 2 points...      
        int topColor = ( buttonColor & 0xFFFFFFFF );

        int bottomColor = ( buttonColor & 0xc0FFFFFF );

		Shader shader = new LinearGradient( 0, 0, 0, height, topColor, bottomColor, TileMode.CLAMP );
		paintBackground.setShader( shader );
        
        paintPressedBackground = new Paint();
        paintPressedBackground.setDither(true);
        paintPressedBackground.setAntiAlias( true );

        // Same masking as the normal background, applied to the fixed pressed colour.
        topColor = ( buttonColorPressed & 0xFFFFFFFF );
        bottomColor = ( buttonColorPressed & 0xc0FFFFFF );

		Shader pressedShader = new LinearGradient( 0, 0, 0, height, topColor, bottomColor, TileMode.CLAMP );
		paintPressedBackground.setShader( pressedShader );
        
        // Must come last: the bitmaps are painted with the paths, paints and text positions set
        // above.
        prepareBitmaps();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) 
    {
        // The measure specs from the parent are ignored; the view always asks for exactly the size
        // given to setWidthHeight.
        setMeasuredDimension( width, height );

        if ( System.getProperty("DEBUG", "0").equals("1") )
        	Log.e( TAG, "onMeasure() width = " + width + " height = " + height + " widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec );
    }
        
    @Override
    protected void onDraw( Canvas canvas )
    {
		try
		{
			// In the normal case this only copies a prepared bitmap. The fallback branch, the same
			// for every state, fills the clipped view with the normal background and draws the
			// label with paintText.
			switch ( state )
			{
				case DEFAULT_STATE:
					if ( null != defaultAppearance )
					{
						canvas.drawBitmap( defaultAppearance, 0, 0, null);
					}
					else
					{
						// This branch is reached only when a cached bitmap is null, for example
						// after stop() or a failed allocation.
						canvas.drawColor( Color.TRANSPARENT );

						canvas.clipPath( borderClipPath );

						canvas.drawRect( r, paintBackground);

						if ( null != buttonDisplayText )
							canvas.drawText( buttonDisplayText, buttonTextX, buttonTextY, paintText );
					}
					break;
					
				case PRESSED_STATE:
					if ( null != pressedAppearance )
					{
						canvas.drawBitmap( pressedAppearance, 0, 0, null);
					}
					else
					{
						canvas.drawColor( Color.TRANSPARENT );

						canvas.clipPath( borderClipPath );

						canvas.drawRect( r, paintBackground);
	                    
						if ( null != buttonDisplayText )
							canvas.drawText( buttonDisplayText, buttonTextX, buttonTextY, paintText );
					}
					break;

				case ACTIVATED_STATE:
					if ( null != activatedAppearance )
					{
						canvas.drawBitmap( activatedAppearance, 0, 0, null);
					}
					else
					{
						canvas.drawColor( Color.TRANSPARENT );

						canvas.clipPath( borderClipPath );

						canvas.drawRect( r, paintBackground);
	                    
						if ( null != buttonDisplayText )
							canvas.drawText( buttonDisplayText, buttonTextX, buttonTextY, paintText );
					}
					break;

				default:
					break;
			}
		}
 		catch ( Exception e )
 		{
 			e.printStackTrace();
 		}
    }

   /**
     * Find the text size at which the text plus one extra character fits within the given width.
     */
    private float getTextSize( String _text, int _rectWidth, Paint _textPaint )
    {
        // Starts at 720 and lowers the size by 1 until the text plus a trailing "W" measures no
        // wider than _rectWidth. Because the decrement happens before the check, the returned size
        // is one below the size that fitted; if 40 is the first size that fits, the result is 39.
        float scalable = 720.0f;
        Rect r = new Rect();
        String _temp = _text + "W";

        while ( true )
        {
            _textPaint.setTextSize( scalable );
            _textPaint.getTextBounds( _temp, 0, _temp.length(), r );
            scalable--;

        	if ( ( r.right - r.left ) <= _rectWidth )
                break;
        }
        
        return ( scalable );
    }

    private int getTextWidth( String _text, Paint _textPaint )
    {
	    int _width = 0;
	    
	    if ( null != _text )
	    {
		    Rect r = new Rect();
		    _textPaint.getTextBounds( _text, 0, _text.length(), r );
		    // Width of the ink bounds from getTextBounds; a null text measures 0.
		    _width = r.right - r.left;
	    }

        return ( _width );
    }

   /**
     * Shorten the text until it fits within defaultTextWidth and append "...".
     * @return String truncated
     */
    private String getTruncatedText( String _buttonText, Paint _buttonTextPaint, int _defaultTextWidth )
    {
        // Removes one trailing character per pass until the remainder fits or only one character
        // is left, then appends "...". The width check measures the remainder without the dots.
        String _text = _buttonText;
        
        Rect r = new Rect();

        // A text of one character, or an empty text, skips the loop and comes back as itself plus
        // "...".
        while( _text.length() >= 2 )
        {
            _text = _text.substring( 0 , _text.length() - 1 );

            _buttonTextPaint.getTextBounds( _text, 0, _text.length(), r );

            if ( System.getProperty("DEBUG", "0").equals("1") )
	            Log.e( TAG, "getTruncatedText() = " + _text + " ( r.right - r.left ) = " + ( r.right - r.left ) + " defaultTextWidth = " + _defaultTextWidth );

            if ( ( r.right - r.left ) <= _defaultTextWidth )
                break;
        }

        if ( System.getProperty("DEBUG", "0").equals("1") )
	        Log.e( TAG, "getTruncatedText() = " + _text + "..." );

        return ( _text + "..." );
    }

    /**
     * The caller must pass non-null text; init calls this only inside its null check on
     * buttonText.
     */
    private int getTextHeight( String _text, Paint _textPaint )
    {
        Rect r = new Rect();
        _textPaint.getTextBounds( _text, 0, _text.length(), r );
        
        return ( r.bottom - r.top );
    }

    private void prepareBitmaps() 
	{
		try
		{
			// Old bitmaps are freed before new ones are allocated, so repeated start() calls do
			// not hold two sets at once.
			if ( null != defaultAppearance )
			{
				defaultAppearance.recycle();
				defaultAppearance = null;
			}

			if ( null != pressedAppearance )
			{
				pressedAppearance.recycle();
				pressedAppearance = null;
			}

			if ( null != activatedAppearance )
			{
				activatedAppearance.recycle();
				activatedAppearance = null;
			}

			// Three full-size ARGB_8888 images take 4 bytes per pixel each; 192 x 48 pixels is
			// about 36 KB per image.
			defaultAppearance   = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			pressedAppearance   = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
			activatedAppearance = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        }
		catch ( Exception e )
		{
			e.printStackTrace();
            defaultAppearance   = null;
            pressedAppearance   = null;
            activatedAppearance   = null;
        }
        catch ( OutOfMemoryError e )
		{
			System.out.println( "debug() caught OutOfMemoryError !!!" );
            defaultAppearance   = null;
            pressedAppearance   = null;
            activatedAppearance   = null;
		}

        if ( null == defaultAppearance || null == pressedAppearance || null == activatedAppearance )
            return;
        
        // Create a rectangular background.
        RectF regTRect = new RectF();

        regTRect.left   = 0.0f;
        regTRect.right  = width;
        regTRect.top    = 0.0f;
        regTRect.bottom = height;
        
        // Default look: the gradient background, then the icon if one loads, otherwise the label
        // in defaultTextPaint; the label is not drawn when an icon is shown.
        Canvas canvas = new Canvas(defaultAppearance);
        // Clear canvas ... fill with transparent color
        canvas.drawColor(Color.TRANSPARENT);
        canvas.clipPath( borderClipPath );

       	canvas.drawRect( regTRect, paintBackground );
       	
        Bitmap iconBitmap = null;
        
        if ( null != bitmapFilePath )
        {
            // The icon area is the view minus a margin on each side; the returned image adds 2
            // pixels for its frame, for example 188 x 44 when the view is 192 x 48 with margin 3.
            iconBitmap = getScaledBitmapImage( bitmapFilePath, width - ( margin * 2 ), height - ( margin * 2 ) );
        }
        
        if ( null != iconBitmap )
        {
            canvas.drawBitmap( iconBitmap, 0, 0, paintBackground );
        }
        else
        {
            if ( null != buttonDisplayText )
                canvas.drawText( buttonDisplayText, buttonTextX, buttonTextY, defaultTextPaint );
        }
        
        // Activated look: the normal background with the inner black border, the gray top and left
        // edges, and the label, but no icon.
        Canvas canvas2 = new Canvas(activatedAppearance);
        // Clear canvas ... fill with transparent color
        canvas2.drawColor(Color.TRANSPARENT);
        canvas2.clipPath( borderClipPath );

       	canvas2.drawRect( regTRect, paintBackground );
       	
        // Black inner border
        canvas2.drawPath( blackBorderPath, paintBlackBorder );
        // Add the gray border
        canvas2.drawPath( grayBorderPath, paintGrayBorder );

        if ( null != buttonDisplayText )
        {
            // The label is drawn twice: first in the highlight colour moved 3 pixels up and left,
            // then in the main colour at the real position, which gives an offset outline.
            canvas2.drawText( buttonDisplayText, buttonTextX - 3, buttonTextY - 3, highlightedTextPaint );      
            canvas2.drawText( buttonDisplayText, buttonTextX, buttonTextY, activatedTextPaint );      
        }

        // Pressed look: the fixed pressed gradient, the icon if any, and the two-pass label drawn
        // on top.
        Canvas canvas3 = new Canvas(pressedAppearance);
        // Clear canvas ... fill with transparent color
        canvas3.drawColor(Color.TRANSPARENT);
        canvas3.clipPath( borderClipPath );

       	canvas3.drawRect( regTRect, paintPressedBackground );
        
        if ( null != iconBitmap )
        {
            canvas3.drawBitmap( iconBitmap, 0, 0, paintPressedBackground );
            // The icon is freed only after both the default and the pressed canvases have drawn
            // it.
            iconBitmap.recycle();
        }

        if ( null != buttonDisplayText )
        {
            canvas3.drawText( buttonDisplayText, buttonTextX - 3, buttonTextY - 3, highlightedTextPaint );      
            canvas3.drawText( buttonDisplayText, buttonTextX, buttonTextY, activatedTextPaint );
        }
    }

    /**
    * Get button image.
    * If the image exists, return it scaled and centered inside a thin frame.
    * If the image does not exist, return null.
    */
    private Bitmap getScaledBitmapImage( String fileName, int bitMapWidth, int bitMapHeight )
    {
        // Returns null when the file check fails or when any step below throws; otherwise it
        // returns a bitmap 2 pixels larger in each direction, with a faint white frame and the
        // image centred inside.
        Bitmap image = null;
        
        if ( MediaMapperVMSUtil.checkFileExists( fileName ) )
        {            
            Bitmap bitmap = Bitmap.createBitmap( bitMapWidth + 2, bitMapHeight + 2, Bitmap.Config.ARGB_8888 );
            
            Canvas c = new Canvas( bitmap );
            Paint p = new Paint();
            p.setAntiAlias( true );
            
            p.setColor( Color.argb( 96, 255, 255, 255 ) );
            c.drawLine( 0.0f, 0.0f, bitMapWidth + 2, 0.0f, p );
            c.drawLine( bitMapWidth + 2, 0.0f, bitMapWidth + 2, bitMapHeight + 2, p );
            c.drawLine( 0.0f, bitMapHeight + 2, bitMapWidth + 2, bitMapHeight + 2, p );
            c.drawLine( 0.0f, 0.0f, 0.0f, bitMapHeight + 2, p );

            p.setColor( Color.WHITE );

            try
            {
                int[] size = getBitmapSize( fileName );

                int w = bitMapWidth;
                int h = bitMapHeight;

                // If the probe reports a zero dimension, w and h stay at the full target size and
                // the image is stretched to fill it.
                if ( ( size[0] != 0 ) && ( size[1] != 0 ) )
                {
                    float width = size[0];
                    float height = size[1];

                    float ratio = 0.0f;
                    
                    // The image is scaled to fit inside the target while keeping its shape. A 400
                    // x 200 image in 186 x 42 gives a ratio of 0.5; since 42 < 186 * 0.5 = 93, the
                    // height is limited: h = 42 and w = 84.
                    if ( width > height )
                    {
                        ratio = height / width;
                        if ( bitMapHeight < bitMapWidth * ratio )
                        {
                            h = bitMapHeight;
                            w = (int) ( bitMapHeight / ratio );
                        }
                        else
                        {
                            h = (int) ( bitMapWidth * ratio );
                            w = bitMapWidth;
                        }
                    }
                    else
                    {
                        // Portrait or square images: 100 x 300 in 186 x 42 gives a ratio of about
                        // 0.333; 186 is not below 42 * 0.333 = 14, so h = 42 and w = 14.
                        ratio = width / height;
                        if ( bitMapWidth < bitMapHeight * ratio )
                        {
                            h = (int) ( bitMapWidth / ratio );
                            w = bitMapWidth;
                        }
                        else
                        {
                            h = bitMapHeight;
                            w = (int) ( bitMapHeight * ratio );
                        }
                    }
                }
                
                FileInputStream fis = new FileInputStream( fileName );
                if ( null != fis )
                {
                    Bitmap b = BitmapFactory.decodeStream( fis );
                    fis.close();
                    Bitmap b2 = Bitmap.createScaledBitmap( b, w, h, false );
                    // Centres the scaled image and shifts it by 1 pixel for the frame; for the 84
                    // x 42 case x = (186 - 84) / 2 + 1 = 52 and y = 1.
                    c.drawBitmap( b2, ( bitMapWidth - w ) / 2 + 1, ( bitMapHeight - h ) /2 + 1, p );
                    
                    b2.recycle();
                }

                image = bitmap;
            }
            catch ( Exception e )
            {
                if ( System.getProperty("DEBUG", "0").equals("1") )
	            	Log.e( TAG, "getScaledBitmapImage() " + e.getMessage() );

                e.printStackTrace();

                // On failure the frame bitmap is freed, and because image is set only after
                // drawing succeeds, null is returned.
                if ( null != bitmap )
                {
                    bitmap.recycle();
                }
            }
        }

        return ( image );
    }

    /**
     * Reads only the image header, since inJustDecodeBounds makes BitmapFactory fill outWidth and
     * outHeight without decoding pixels; the results are copied after the try block, so those two
     * fields are the final answer.
     */
    private int[] getBitmapSize( String fileName )
    {
        int[] size = { 0, 0 };
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        
        try
        {
        	BitmapFactory.decodeFile( fileName, bounds );
        }
        catch ( Exception e )
        {
        	size[0] = 0;
        	size[1] = 0;
        }
        
        size[0] = bounds.outWidth;
        size[1] = bounds.outHeight;

        return ( size );
    }

    @Override
    public String toString()
    {
        // The fields listed here are the only inputs to the hash; state, size and toggle status do
        // not change it.
        return (
                " buttonType = " +  buttonType 
                + " buttonColor = " + Integer.toHexString( buttonColor )
                + " buttonNumber = " + buttonNumber 
                + " buttonText = " + ( ( null == buttonText ) ? "null" : buttonText )
                + " bitmapFilePath = " + ( ( null == bitmapFilePath ) ? "null" : bitmapFilePath )
                );
    }

    /**
     * Computed lazily on first use and reused until setTypeColorTextNumber clears the cache.
     */
    public String getHash()
    {
        if ( null == hashValue )
            setHash();
        
        return ( hashValue );
    }

    public void setHash()
    {
        // The toString() text, encoded with the platform default charset, goes to SHA's
        // calcBytesAsHexString, and the string it returns is cached.
        byte[] buttonAsBytes = toString().getBytes();
        hashValue = new SHA().calcBytesAsHexString( buttonAsBytes );
    }
}
