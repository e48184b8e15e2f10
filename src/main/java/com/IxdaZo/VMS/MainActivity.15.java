package com.IxdaZo.VMS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.Projection;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends FragmentActivity
                             implements KMLReaderFinished,
                                        TextToSpeech.OnInitListener
{
    /**Member variables**/
    Context context;

    MapView map;

    MediaMapperVMSApplication MediaMapperVMSApp = null;

    MMMSharedPreferences preferences = null;

    String featureDefinitionFileName = null;
    /**
     * -1 means no file is selected.
     */
    int featureDefinitionFileIndex = -1;
    int screenWidth = 0;
    int screenW = 0;
    int screenH = 0;

    int showDialog = 0;

    /**
     * Declared volatile so a write on one thread is seen by readers on another.
     */
    volatile boolean bScreenHGTScreenW = false;
    volatile boolean bScreenWHLT720 = false;

    String[] FTDefinitionFiles = null;

    /**
     * The main Dialog for loading a Feature Definitions file
     *
     */
    private void startLoad_FT_DefinitionsDialog(final boolean bFromMenuButtonOption)
    {
        // The list is rebuilt each time the dialog opens, and the indexes from the dialog refer to
        // this array.
        FTDefinitionFiles = getFTDefinitionFileList();

        if ( ( FTDefinitionFiles != null ) &&
                     ( FTDefinitionFiles.length > 0 ) )
        {
            // A result of -1 leaves no item checked. Pressing Load without choosing one then does
            // nothing, because of the range check in load_FT_DefinitionsFile.
            featureDefinitionFileIndex = getFeatureDefinitionFileIndex();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Feature Definition File")
                    .setSingleChoiceItems(FTDefinitionFiles, featureDefinitionFileIndex, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            featureDefinitionFileIndex = which;
                        }
                    })
                    .setPositiveButton("Load", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showDialog = 0;
                            load_FT_DefinitionsFile(featureDefinitionFileIndex);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            showDialog = 0;
                        }
                    })
                    .setNeutralButton("Edit", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Edit sets 7 before starting the editor, and every other way out
                            // resets it to 0.
                            showDialog = 7;
                            edit_FT_DefinitionsFile(featureDefinitionFileIndex, bFromMenuButtonOption);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface arg0)
                        {
                            showDialog = 0;
                        }
                    });
            AlertDialog ad = builder.create();
            ad.show();
        }
        else
        {
            postToastMessage("No Feature Definition Files available to load");
        }

    }

    /**
     * Load a Feature Definition file
     *
     */
    private void load_FT_DefinitionsFile(final int featureDefinitionFileIndex)
    {
        // Checks the index against the current list so a stale or -1 index is ignored.
        if ( ( FTDefinitionFiles != null ) &&
                     ( FTDefinitionFiles.length > 0 ) &&
                     ( featureDefinitionFileIndex >= 0 ) &&
                     ( featureDefinitionFileIndex < FTDefinitionFiles.length ) )
        {
            // The full path is saved before loading, so the next dialog can preselect it through
            // getFeatureDefinitionFileIndex.
            putPref("featureDefinitionFileName",
                    MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions + File.separator + FTDefinitionFiles[featureDefinitionFileIndex]);
            loadUserDefinedFeatureTriggers(MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions + File.separator + FTDefinitionFiles[featureDefinitionFileIndex]);
        }
    }

    /**
     * Edit a Feature Definition file
     *
     */
    private void edit_FT_DefinitionsFile(final int FTDefinitionFilesIndex, final boolean bFromMenuButtonOption)
    {
        if ( ( FTDefinitionFiles != null ) &&
                     ( FTDefinitionFiles.length > 0 ) &&
                     ( featureDefinitionFileIndex >= 0 ) &&
                     ( featureDefinitionFileIndex < FTDefinitionFiles.length ) )
        {
            Intent intent = new Intent(context, EditFeatureDefinitionFileActivity.class);

            // Both extras are sent as byte arrays, so the receiving activity must read them with
            // getByteArrayExtra. The flag is sent as the text "true" or "false".
            intent.putExtra("feature_definition_file_name", FTDefinitionFiles[featureDefinitionFileIndex].getBytes());

            if ( bFromMenuButtonOption )
            {
                intent.putExtra("bFromMenuButtonOption", "true".getBytes());
            }
            else
            {
                intent.putExtra("bFromMenuButtonOption", "false".getBytes());
            }

            // The result comes back to onActivityResult with request code 6.
            startActivityForResult(intent, 6);
        }
    }

    class KMLFileSelection
    {
        String[] KMLFileList = null;
        boolean[] KMLFileSelected = null;

        /**
         * The arrays are stored by reference, not copied, so later changes by the caller show
         * through.
         */
        KMLFileSelection(String[] _KMLFileList, boolean[] _KMLFileSelected)
        {
            this.KMLFileList = _KMLFileList;
            this.KMLFileSelected = _KMLFileSelected;
        }
    }

    /*
     * getFeatureDefinitionFileIndex
     *
     * Return the index of the current Feature Definition file, or -1
     *
     */
    private int getFeatureDefinitionFileIndex()
    {
        featureDefinitionFileIndex = -1;

        if ( ( FTDefinitionFiles != null ) &&
                     ( FTDefinitionFiles.length > 0 ) )
        {
            featureDefinitionFileName = preferences.getString("featureDefinitionFileName", "");

            if ( !featureDefinitionFileName.equals("") )
            {
                for(int i = 0 ; i < FTDefinitionFiles.length ; i++)
                {
                    if ( featureDefinitionFileName.endsWith(FTDefinitionFiles[i]) )
                    {
                        featureDefinitionFileIndex = i;
                        break;
                    }
                }
            }
        }

        return featureDefinitionFileIndex;
    }

    /*
     * getFTDefinitionFileList
     *
     * Return the list of Feature Definition files
     *
     */
    private String[] getFTDefinitionFileList()
    {
        String[] FTDefinitionFiles = null;

        ArrayList<String> al = new ArrayList<String>();

        String folder = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathFTDefinitions;

        File f = new File(folder);

        if ((f.exists()) && (f.isDirectory()))
        {
            File[] files = f.listFiles();

            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i] != null)
                    {
                        String fileName = files[i].getAbsolutePath();

                        // The extension check ignores case, so .TXT files are listed too. Only
                        // bare names are kept; the folder is added back when a file is loaded.
                        if (fileName.toLowerCase().endsWith(".txt"))
                        {
                            al.add(files[i].getName());
                        }
                    }
                }
            }
        }

        if ( ( al != null ) &&
                     ( al.size() > 0 ) )
        {
            FTDefinitionFiles = new String[al.size()];
            al.toArray(FTDefinitionFiles);

            // Sorted so the dialog order, the saved-name lookup and the index passed to load all
            // refer to the same entries.
            if ( FTDefinitionFiles.length > 1 )
            {
                Arrays.sort(FTDefinitionFiles);
            }
        }

        return FTDefinitionFiles;
    }

    private class OSMTile
    {
        public int x = 0;
        public int y = 0;
        public int zoom = 0;

        public OSMTile(int _x, int _y, int _zoom)
        {
            this.x = _x;
            this.y = _y;
            this.zoom = _zoom;
        }

        public String toString()
        {
            return "OSMTile x = " + this.x + " y = " + this.y + " zoom = " + this.zoom + " hashCode = " + hashCode();
        }

        public boolean equals(Object _tile)
        {
            boolean bEquals = false;

            try
            {
                // A null argument throws on the field reads and any other type throws on the cast.
                // Both are caught below, so equals returns false instead of throwing.
                OSMTile compare = (OSMTile)_tile;

                if ( ( compare.x == this.x ) &&
                             ( compare.y == this.y ) &&
                             ( compare.zoom == this.zoom ) )
                {
                    bEquals = true;
                }

            }
            catch(Exception e)
            {
                bEquals = false;
            }

            return bEquals;
        }

        public int hashCode()
        {
            // One step of a 48-bit linear congruential generator, using the multiplier, addend and
            // mask of java.util.Random. It runs once after each of x, y and zoom is folded in, so
            // tiles that differ in only one field still scatter. Each int is sign-extended when
            // XORed with the long constant, then masked to 48 bits, so negative coordinates are
            // handled too.
            long seed = (x ^ 0x5DEECE66DL) & ((1L << 48) - 1);

            seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);

            seed = (seed +  ((y ^ 0x5DEECE66DL) & ((1L << 48) - 1))) & ((1L << 48) - 1);

            seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);

            seed = (seed +  ((zoom ^ 0x5DEECE66DL) & ((1L << 48) - 1))) & ((1L << 48) - 1);

            seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);

            // Keeps the upper 32 of the 48 bits. Equal x, y and zoom always give the same value,
            // which matches equals for use in hash sets and maps.
            return (int)(seed >>> 16);
        }
    }

    class SavedEvent
    {
        int type = 0;
        long eventTime;
        float x;
        float y;
        float pressure;

        public SavedEvent(int _type, long _eventTime, float _x, float _y, float _pressure)
        {
            this.type = _type;
            this.eventTime = _eventTime;
            this.x = _x;
            this.y = _y;
            this.pressure = _pressure;
        }
    }

    class ImageMapOverlay extends View
    {
        static final int geoPaint_MotionEvent_ACTION_DOWN = 1;
        static final int geoPaint_MotionEvent_ACTION_MOVE = 2;
        static final int geoPaint_MotionEvent_ACTION_UP = 3;
        static final int geoPaint_Paint_setColor = 4;
        static final int geoPaint_Paint_setMaskFilter_Emboss_On = 5;
        static final int geoPaint_Paint_setMaskFilter_Emboss_Off = 6;
        static final int geoPaint_Paint_setMaskFilter_Blur_On = 7;
        static final int geoPaint_Paint_setMaskFilter_Blur_Off = 6;
        static final int geoPaint_Paint_setMaskFilter_Off = 6;
        static final int geoPaint_Paint_setXfermode_PorterDuff_Mode_CLEAR = 8;
        static final int geoPaint_Paint_setXfermode_PorterDuff_Mode_SRC_ATOP = 9;
        static final int geoPaint_Paint_setXfermode_Off = 10;
        static final int geoPaint_Paint_Reset = 11;
        static final int geoPaint_Paint_Set_PenWidth = 12;
        static final int geoPaint_Paint_Set_LineCapRound_On = 13;
        static final int geoPaint_Paint_Set_LineCapRound_Off = 14;
        static final int geoPaint_Paint_Text_Start = 15;
        static final int geoPaint_Paint_Text_Size = 16;
        static final int geoPaint_Paint_Text_Color = 17;
        static final int geoPaint_Paint_Text_Char = 18;
        static final int geoPaint_Paint_Text_Stop = 19;

        private Path mPath;
        private Paint mPaint;
        private float mX, mY;

        private MaskFilter mEmboss;
        private MaskFilter mBlur;

        MapView map;

        int currentColor = Color.RED;
        float penWidth = 8;
        /**
         * Computed once from the starting pen width, so it stays 4 even if penWidth changes later.
         */
        private float TOUCH_TOLERANCE = penWidth / 2;
        boolean bBlurOn = false;
        boolean bEmbossOn = false;
        boolean bLineCapRoundOn = true;
        boolean bEraserOn = false;
        boolean bFastRedrawing = false;
        Point screenPixel;

        Paint paint;
        Paint paintTransparentRed = new Paint();
        Paint paintTransparentGreen = new Paint();
        Paint paintTransparentBlue = new Paint();
        Paint paintVideo;
        Paint paintVideoBlue;
        Projection projection;

        int width = 0;
        int height = 0;
        int zoom = 0;

        Path path = null;
        Path pathVideo = null;
        Path path_background = null;

        int alpha = 255;
        int red = 255;
        int green = 0;
        int blue = 0;

        Paint paintGradient = null;
        RadialGradient gradient = null;

        Paint paintGradientBlue = null;
        Paint paintGradientBlueP = null;
        RadialGradient gradientBlue = null;
        RadialGradient gradientBlueP = null;

        Paint paintGradientGray = null;
        RadialGradient gradientGray = null;
        Paint paintGradientGray2 = null;
        RadialGradient gradientGray2 = null;

        Paint paintGradientGray2P = null;
        RadialGradient gradientGray2P = null;

        Paint paintGradientGray3 = null;
        RadialGradient gradientGray3 = null;

        Paint paintGradientGray3P = null;
        RadialGradient gradientGray3P = null;

        Paint paintGradientGreen = null;
        Paint paintGradientGreenP = null;
        RadialGradient gradientGreen = null;
        RadialGradient gradientGreenP = null;

        Paint paintGradientYellow = null;
        Paint paintGradientYellowP = null;
        RadialGradient gradientYellow = null;
        RadialGradient gradientYellowP = null;

        Paint videoPaint = null;

        int videoX = 0;
        int videoY = 0;
        int video2Y = 0;
        int videoR = 0;

        int ShutterACKX = 0;
        int ShutterACKY = 0;
        int ShutterACKR = 0;

        RadialGradient rd = null;
        Paint pg = null;

        RadialGradient rdPress = null;
        Paint pgPress = null;

        RadialGradient rdRelease = null;
        Paint pgRelease = null;

        boolean bIsSatellite = false;
        boolean bGPSConnected = false;

        float fRangeTextSize = 0;
        Paint rangePaint = null;
        int rangePaintHeight = 0;
        int rangeX = 0;
        int rangeY = 0;

        Path pathRange = null;

        long age = 0L;

        int connectionsX = 0;
        int connectionsY = 0;

        String formattedOrientation = "";

        int mapLoadPolyLineStartX = 0;
        int mapLoadPolyLineStartY = 0;
        int mapLoadPolyLineEndX = 0;
        int mapLoadPolyLineEndY = 0;

        public ImageMapOverlay(Context context, AttributeSet attrs, int _width, int _height, MapView _map)
        {
            super(context, attrs);

            initialise(_width, _height, _map);
        }

        public void initialise(int _width, int _height, MapView _map)
        {
            // Relies on screenW, screenH, screenWidth and the two screen flags of the enclosing
            // activity. These must be set before the overlay is built, because every layout value
            // below is fixed here.
            this.width = _width;
            this.height = _height;

            paintTransparentRed.setARGB(64, 255, 0, 0);
            paintTransparentGreen.setARGB(64, 0, 255, 0);
            paintTransparentBlue.setARGB(128, 0, 0, 255);
            paintTransparentBlue.setAntiAlias(true);

            screenPixel = new Point();

            paint = new Paint();
            paint.setAntiAlias(true);

            map = _map;

            // Arrow centred near the origin, 16 pixels wide and 40 tall, with a notch at (0, 8).
            // It can be translated or rotated to a position without being rebuilt.
            path = new Path();
            path.moveTo(0, -24);
            path.lineTo(-8, 16);
            path.lineTo(0, 8);
            path.lineTo(8, 16);
            path.close();

            // Background band starting at y = 20. Its lower edge and the connections row depend on
            // the two screen flags: 156/67, 132/81, 204/117 or 136/83.
            path_background = new Path();
            path_background.moveTo(0, 20);
            path_background.lineTo(screenW, 20);

            connectionsX = screenW - 16;

            if ( bScreenWHLT720 )
            {
                if ( bScreenHGTScreenW )
                {
                    path_background.lineTo(screenW, 156);
                    path_background.lineTo(0, 156);

                    connectionsY = 67;
                }
                else
                {
                    path_background.lineTo(screenW, 132);
                    path_background.lineTo(0, 132);

                    connectionsY = 81;
                }
            }
            else
            {
                if ( bScreenHGTScreenW )
                {
                    path_background.lineTo(screenW, 204);
                    path_background.lineTo(0, 204);

                    connectionsY = 117;
                }
                else
                {
                    path_background.lineTo(screenW, 136);
                    path_background.lineTo(0, 136);

                    connectionsY = 83;
                }
            }

            pathVideo = new Path();

            paintVideo = new Paint();
            paintVideo.setARGB(128, 255, 255, 0);
            paintVideo.setAntiAlias(true);

            paintVideoBlue = new Paint();
            paintVideoBlue.setARGB(128, 0, 0, 255);
            paintVideoBlue.setAntiAlias(true);

            videoX = screenWidth-28;
            videoY = 48;
            video2Y = 104;
            videoR = 24;

            gradient = new RadialGradient(videoX, videoY-12, videoR, Color.WHITE, Color.RED, Shader.TileMode.MIRROR);
            paintGradient = new Paint();
            paintGradient.setAntiAlias(true);
            paintGradient.setShader(gradient);

            gradientBlue = new RadialGradient(videoX, video2Y-12, videoR, Color.WHITE, 0xFF0080FF, Shader.TileMode.MIRROR);
            paintGradientBlue = new Paint();
            paintGradientBlue.setAntiAlias(true);
            paintGradientBlue.setShader(gradientBlue);

            // The pressed variants sit lower on the screen. For example, this centre is at y = 104
            // + 48 + 20 - 12 = 160.
            gradientBlueP = new RadialGradient(videoX, video2Y+videoY+20-12, videoR, Color.WHITE, 0xFF0080FF, Shader.TileMode.MIRROR);
            paintGradientBlueP = new Paint();
            paintGradientBlueP.setAntiAlias(true);
            paintGradientBlueP.setShader(gradientBlueP);

            gradientGray = new RadialGradient(videoX, videoY-12, videoR, 0xAAAAAAAA, 0xAA404040, Shader.TileMode.MIRROR);
            paintGradientGray = new Paint();
            paintGradientGray.setAntiAlias(true);
            paintGradientGray.setShader(gradientGray);

            gradientGray2 = new RadialGradient(videoX, video2Y-12, videoR, 0xAAAAAAAA, 0xAA404040, Shader.TileMode.MIRROR);
            paintGradientGray2 = new Paint();
            paintGradientGray2.setAntiAlias(true);
            paintGradientGray2.setShader(gradientGray2);

            gradientGray2P = new RadialGradient(videoX, video2Y+videoY+20-12, videoR, 0xAAAAAAAA, 0xAA404040, Shader.TileMode.MIRROR);
            paintGradientGray2P = new Paint();
            paintGradientGray2P.setAntiAlias(true);
            paintGradientGray2P.setShader(gradientGray2P);

            rd = new RadialGradient(0, -6, 12, 0xAAAAAAAA, 0xAAFF0000, Shader.TileMode.MIRROR);
            pg = new Paint();
            pg.setAntiAlias(true);
            pg.setShader(rd);

            rdPress = new RadialGradient(0, -6, 12, 0xAAAAAAAA, 0xAA00FF00, Shader.TileMode.MIRROR);
            pgPress = new Paint();
            pgPress.setAntiAlias(true);
            pgPress.setShader(rdPress);

            rdRelease = new RadialGradient(0, -6, 12, 0xAAAAAAAA, 0xAAFF0000, Shader.TileMode.MIRROR);
            pgRelease = new Paint();
            pgRelease.setAntiAlias(true);
            pgRelease.setShader(rdRelease);

            ShutterACKX = screenWidth-100;
            ShutterACKY = 74;
            ShutterACKR = 48;

            // Centred 24 pixels above ShutterACKY, at y = 50. The matching P gradients use x + 20
            // and y = 74 + 36 - 24 = 86.
            gradientGreen = new RadialGradient(ShutterACKX, ShutterACKY-24, ShutterACKR, Color.WHITE, Color.GREEN, Shader.TileMode.MIRROR);
            paintGradientGreen = new Paint();
            paintGradientGreen.setAntiAlias(true);
            paintGradientGreen.setShader(gradientGreen);

            gradientGreenP = new RadialGradient(ShutterACKX+20, ShutterACKY+36-24, ShutterACKR, Color.WHITE, Color.GREEN, Shader.TileMode.MIRROR);
            paintGradientGreenP = new Paint();
            paintGradientGreenP.setAntiAlias(true);
            paintGradientGreenP.setShader(gradientGreenP);

            gradientYellow = new RadialGradient(ShutterACKX, ShutterACKY-24, ShutterACKR, Color.WHITE, Color.YELLOW, Shader.TileMode.MIRROR);
            paintGradientYellow = new Paint();
            paintGradientYellow.setAntiAlias(true);
            paintGradientYellow.setShader(gradientYellow);

            gradientYellowP = new RadialGradient(ShutterACKX+20, ShutterACKY+36-24, ShutterACKR, Color.WHITE, Color.YELLOW, Shader.TileMode.MIRROR);
            paintGradientYellowP = new Paint();
            paintGradientYellowP.setAntiAlias(true);
            paintGradientYellowP.setShader(gradientYellowP);

            gradientGray3 = new RadialGradient(ShutterACKX, ShutterACKY-24, ShutterACKR, 0xAAAAAAAA, 0xAA404040, Shader.TileMode.MIRROR);
            paintGradientGray3 = new Paint();
            paintGradientGray3.setAntiAlias(true);
            paintGradientGray3.setShader(gradientGray3);

            gradientGray3P = new RadialGradient(ShutterACKX+20, ShutterACKY+36-24, ShutterACKR, 0xAAAAAAAA, 0xAA404040, Shader.TileMode.MIRROR);
            paintGradientGray3P = new Paint();
            paintGradientGray3P.setAntiAlias(true);
            paintGradientGray3P.setShader(gradientGray3P);

            rangePaint = new Paint();
            rangePaint.setColor(Color.YELLOW);
            rangePaint.setTypeface(Typeface.SANS_SERIF);
            rangePaint.setAntiAlias(true);
            fRangeTextSize = getTextSize("98765.4", screenW - 64, rangePaint);

            if ( fRangeTextSize > 256 )
            {
                rangePaint.setTextSize(fRangeTextSize-24);
            }
            else
            {
                rangePaint.setTextSize(fRangeTextSize-2);
            }

            rangePaint.setFakeBoldText(true);
            rangePaint.setTextAlign(Paint.Align.RIGHT);

            Paint.FontMetrics fm = rangePaint.getFontMetrics();
            rangePaintHeight = (int)(fm.bottom + fm.top);

            if ( bScreenWHLT720 )
            {
                if ( bScreenHGTScreenW )
                {
                    rangeY = 148;
                }
                else
                {
                    rangeY = 114;
                }
            }
            else
            {
                if ( bScreenHGTScreenW )
                {
                    rangeY = 192;
                }
                else
                {
                    rangeY = 128;
                }
            }

            // FontMetrics.top is negative, so rangePaintHeight is usually negative and this moves
            // the text down. For example, top -100 and bottom 25 give a height of -75, and a base
            // of 148 becomes 148 - (-95) = 243.
            rangeY -= (rangePaintHeight-20);

            // With right alignment this x is the end of the text. A string as wide as the sample
            // is centred on the screen, and shorter readings stay right-aligned to the same edge.
            rangeX = screenW/2+getTextWidth("98,765.4", rangePaint)/2;

            pathRange = new Path();
            pathRange.moveTo(0, rangeY+40);
            pathRange.lineTo(screenW, rangeY+40);

            // The range band runs from rangeY+40 to a line that depends on the text height, 8
            // pixels up in portrait and 12 in landscape.
            if ( screenH > screenW )
            {
                pathRange.lineTo(screenW, rangeY+rangePaintHeight-8);
                pathRange.lineTo(0, rangeY+rangePaintHeight-8);
            }
            else
            {
                pathRange.lineTo(screenW, rangeY+rangePaintHeight-12);
                pathRange.lineTo(0, rangeY+rangePaintHeight-12);
            }

            mPath = new Path();

            updatePaint();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Ignores the parent's measure specs and always asks for the size given to initialise.
            setMeasuredDimension(width, height);
        }
    }
}
