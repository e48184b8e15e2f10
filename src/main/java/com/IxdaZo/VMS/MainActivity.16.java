package com.IxdaZo.VMS;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {

    GoogleMap googleMap;
    int screenW = 0;
    int screenH = 0;
    /**
     * Lifts the bottom attribution line clear of the bottom edge.
     */
    int TITLE_HEIGHT = 48;

    volatile float compass = 0;
    
    LatLng point = null;

    volatile String RangeValue = "0.0";
    /**
     * A millisecond timestamp compared with System.currentTimeMillis() to fade the range text.
     */
    volatile long rangeAge = 0;

    /**
     * Set to ask onDraw for one frame. It is volatile because other threads may set it.
     */
    volatile boolean bDrawPending = false;

    volatile boolean bGSI = false;
    volatile boolean bGSILRF = false;

    volatile int currentMenu = 0;

    boolean bSwitchRangeFinder = false;

    int historicalGPSDataIndex = 0;
    /**
     * Fixed 256-slot histories. Null slots are skipped when drawing.
     */
    GPSData[] historicalGPSData = new GPSData[256];
    GPSData[] historicalPhotoData = new GPSData[256];
    GPSData[] historicalFTPress = new GPSData[256];
    GPSData[] historicalFTRelease = new GPSData[256];

    volatile boolean bShutterPressed = false;
    volatile boolean bGPSData = false;
    volatile boolean bShutterACK = false;
    volatile boolean bGasData = false;

    double dLatitude = 0.0;

    String formattedDate = "";
    String formattedTime = "";
    String formattedLatitude = "";
    String formattedLongitude = "";
    String formattedAltitude = "";
    String formattedBearing = "";
    String formattedSpeed = "";
    String formattedFixTrack = "";

    /**
     * A count below 15 is treated as a fresh GPS link in onDraw.
     */
    AtomicInteger watchDogCounter = new AtomicInteger(0);

    int B2CConnectedDeviceCount = 0;

    /**
     * A view drawn over the map. When a draw is pending it paints the GPS track, photo and
     * press/release markers, the position marker, the status text, the indicator circles and the
     * range readout.
     */
    class ImageMapOverlay extends View {

        private Paint mPaint;
        private Path mPath;

        Paint paint;

        Projection projection;
        int width = 0;
        int height = 0;

        Point screenPixel;

        Path path = null;
        Path path_background = null;

        int alpha = 255;
        int red = 255;
        int green = 0;
        int blue = 0;

        Paint paintGradient = null;
        Paint paintGradientBlue = null;
        Paint paintGradientBlueP = null;
        Paint paintGradientGray = null;
        Paint paintGradientGray2 = null;
        Paint paintGradientGray2P = null;
        Paint paintGradientGray3 = null;
        Paint paintGradientGray3P = null;
        Paint paintGradientGreen = null;
        Paint paintGradientGreenP = null;
        Paint paintGradientYellow = null;
        Paint paintGradientYellowP = null;

        int videoX = 0;
        int videoY = 0;
        int video2Y = 0;
        int videoR = 0;

        int ShutterACKX = 0;
        int ShutterACKY = 0;
        int ShutterACKR = 0;

        Paint pg = null;
        Paint pgPress = null;
        Paint pgRelease = null;

        boolean bIsSatellite = false;

        boolean bGPSConnected = false;

        Paint rangePaint = null;
        int rangeX = 0;
        int rangeY = 0;

        Path pathRange = null;

        long age = 0;

        int connectionsX = 0;
        int connectionsY = 0;

        ImageMapOverlay(Context context) {
            super(context);
        }

        /////////////
        // Drawing //
        /////////////

        String formattedOrientation = "";

        @Override
        protected void onDraw(Canvas canvas) {

            try

            {
                super.onDraw(canvas);
                if (bDrawPending) {
                    // Cleared before drawing, so each request gives one full frame. When the flag
                    // is false the overlay draws nothing of its own.
                    bDrawPending = false;

                    width = canvas.getWidth();
                    height = canvas.getHeight();

                    projection = googleMap.getProjection();

                    if (currentMenu != 2) {

                        if (historicalGPSData != null) {

                            if (googleMap != null) {

                                // The hybrid map draws the track in yellow. Every other map type
                                // draws it in blue.
                                if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                                    bIsSatellite = true;
                                    red = 255;
                                    green = 255;
                                    blue = 0;
                                } else {
                                    bIsSatellite = false;
                                    red = 0;
                                    green = 0;
                                    blue = 255;
                                }

                            }

                            // Alpha starts at 256 - (historicalGPSDataIndex - 1) and then rises by
                            // one per slot, wrapping from 255 to 0. With index 10, slot 0 is drawn
                            // at 247, slot 8 at 255, slot 9 at 0 and slot 255 at 246.
                            alpha = 256 - (historicalGPSDataIndex - 1);

                            // The loops hard-code 256, so the history arrays must keep exactly
                            // that length.
                            for (int i = 0; i < 256; i++) {

                                if (historicalGPSData[i] != null) {
                                    screenPixel = projection.toScreenLocation(historicalGPSData[i].gp);
                                    // The strict bounds skip points that fall exactly on the left
                                    // or top edge as well as those off screen.
                                    if ((screenPixel.x > 0) && (screenPixel.x < width) && (screenPixel.y > 0) && (screenPixel.y < height)) {
                                        canvas.save();
                                        canvas.translate(screenPixel.x, screenPixel.y);
                                        canvas.rotate((float) historicalGPSData[i].bearing, 0, 0);
                                        paint.setARGB(alpha, red, green, blue);
                                        canvas.drawPath(path, paint);
                                        canvas.restore();
                                    }
                                }
                                // The step runs for empty slots too, so each slot's alpha depends
                                // only on its position, not on how many slots are filled.
                                alpha++;
                                if (alpha > 255) {
                                    alpha = 0;
                                }
                            }
                        }

                        if (historicalPhotoData != null) {

                            for (int i = 0; i < 256; i++) {

                                if (historicalPhotoData[i] != null) {

                                    screenPixel = projection.toScreenLocation(historicalPhotoData[i].gp);
                                    if ((screenPixel.x > 0) && (screenPixel.x < width) && (screenPixel.y > 0) && (screenPixel.y < height)) {
                                        canvas.save();
                                        canvas.translate(screenPixel.x, screenPixel.y);
                                        canvas.rotate((float) historicalPhotoData[i].bearing, 0, 0);
                                        canvas.drawCircle(0, 0, 12, pg);
                                        canvas.restore();
                                    }
                                }
                            }
                        }

                        if (historicalFTPress != null) {

                            for (int i = 0; i < 256; i++) {

                                if (historicalFTPress[i] != null) {
                                    screenPixel = projection.toScreenLocation(historicalFTPress[i].gp);
                                    if ((screenPixel.x > 0) && (screenPixel.x < width) && (screenPixel.y > 0) && (screenPixel.y < height)) {
                                        canvas.save();
                                        canvas.translate(screenPixel.x, screenPixel.y);
                                        canvas.rotate((float) historicalFTPress[i].bearing, 0, 0);
                                        canvas.drawCircle(0, 0, 12, pgPress);
                                        canvas.restore();
                                    }
                                }
                            }
                        }

                        if (historicalFTRelease != null) {

                            for (int i = 0; i < 256; i++) {

                                if (historicalFTRelease[i] != null) {
                                    screenPixel = projection.toScreenLocation(historicalFTRelease[i].gp);
                                    if ((screenPixel.x > 0) && (screenPixel.x < width) && (screenPixel.y > 0) && (screenPixel.y < height)) {
                                        canvas.save();
                                        canvas.translate(screenPixel.x, screenPixel.y);
                                        canvas.rotate((float) historicalFTRelease[i].bearing, 0, 0);
                                        canvas.drawCircle(0, 0, 12, pgRelease);
                                        canvas.restore();
                                    }
                                }
                            }
                        }
                    }

                    // The current position marker is rotated by compass, not by a GPS bearing, and
                    // is drawn even in menu 2.
                    screenPixel = projection.toScreenLocation(point);

                    alpha = 255;

                    // bIsSatellite is only updated while currentMenu is not 2 and googleMap is
                    // set. In menu 2 the marker keeps the colour from the last frame that did
                    // update it.
                    if (bIsSatellite) {
                        red = 255;
                        blue = 0;
                    } else {
                        red = 0;
                        blue = 255;
                    }

                    // Green is added only on the satellite (hybrid) map, so the marker is yellow
                    // when bGSI is set and red otherwise. On other maps it stays blue.
                    if (bGSI && bIsSatellite) {
                        green = 255;
                    } else
                        green = 0;

                    paint.setARGB(alpha, red, green, blue);

                    canvas.save();
                    canvas.translate(screenPixel.x, screenPixel.y);
                    canvas.rotate(compass, 0, 0);
                    canvas.drawPath(path, paint);
                    canvas.restore();

                    // This resets the paint to semi-transparent black for the background path,
                    // after the position marker has been drawn with its own colour.
                    alpha = 128;
                    red = 0;
                    blue = 0;
                    green = 0;
                    paint.setARGB(alpha, red, green, blue);

                    canvas.drawPath(path_background, paint);

                    // GPS counts as connected while the watchdog is fresh and the latitude is not the -9876 marker
                    if (watchDogCounter.get() < 15 && Math.abs(dLatitude) != Math.abs(-9876.0)) {
                        // Yellow text means a fresh watchdog and a real latitude. Orange means the
                        // fix is stale or still the marker value. All the status text below,
                        // including the device count, takes this colour.
                        bGPSConnected = true;
                        alpha = 255;
                        red = 255;
                        blue = 0;
                        green = 255;
                    } else {
                        bGPSConnected = false;
                        alpha = 255;
                        red = 225;
                        blue = 0;
                        green = 135;
                    }
                    paint.setARGB(alpha, red, green, blue);

                    paint.setFakeBoldText(true);

                    // The size is 28 or 36 when bScreenWHLT720 is set, and 44 otherwise. When
                    // bScreenHGTScreenW is set the fields stack in three rows, otherwise in two
                    // rows of four columns. Column positions come from screenW, not from the
                    // canvas width.
                    if (bScreenWHLT720) {
                        if (bScreenHGTScreenW) {

                            paint.setTextSize(28.0f);
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(formattedDate, 4, 48, paint);
                            canvas.drawText(formattedTime, 4, 96, paint);

                            canvas.drawText(formattedLatitude, (screenW / 2) - 64, 48, paint);
                            canvas.drawText(formattedLongitude, (screenW / 2) - 64, 96, paint);

                            canvas.drawText(formattedFixTrack, 4, 148, paint);
                            canvas.drawText(formattedBearing, (screenW / 4) - 24, 148, paint);
                            canvas.drawText(formattedAltitude, (screenW / 2) - 64, 148, paint);
                            canvas.drawText(formattedSpeed, (screenW / 4 * 3) - 24, 148, paint);
                        } else {

                            paint.setTextSize(36.0f);
                            paint.setTextAlign(Paint.Align.LEFT);

                            canvas.drawText(formattedDate, 4, 56, paint);
                            canvas.drawText(formattedTime, 4, 114, paint);

                            canvas.drawText(formattedLatitude, (screenW / 4) + 24, 56, paint);
                            canvas.drawText(formattedLongitude, (screenW / 4) + 24, 114, paint);

                            canvas.drawText(formattedAltitude, (screenW / 2) + 64, 56, paint);
                            canvas.drawText(formattedBearing, (screenW / 2) + 64, 114, paint);

                            canvas.drawText(formattedFixTrack, (screenW / 4 * 3) - 24, 56, paint);
                            canvas.drawText(formattedSpeed, (screenW / 4 * 3) - 24, 114, paint);
                        }
                    } else {
                        if (bScreenHGTScreenW) {

                            paint.setTextSize(44.0f);
                            paint.setTextAlign(Paint.Align.LEFT);

                            canvas.drawText(formattedDate, 4, 64, paint);
                            canvas.drawText(formattedTime, 4, 128, paint);

                            canvas.drawText(formattedLatitude, (screenW / 2) - 64, 64, paint);
                            canvas.drawText(formattedLongitude, (screenW / 2) - 64, 128, paint);

                            canvas.drawText(formattedFixTrack, 4, 192, paint);
                            canvas.drawText(formattedBearing, (screenW / 4) - 32, 192, paint);
                            canvas.drawText(formattedAltitude, (screenW / 2) - 64, 192, paint);
                            canvas.drawText(formattedSpeed, (screenW / 4 * 3) - 32, 192, paint);
                        } else {

                            paint.setTextSize(44.0f);
                            paint.setTextAlign(Paint.Align.LEFT);

                            canvas.drawText(formattedDate, 4, 64, paint);
                            canvas.drawText(formattedTime, 4, 128, paint);

                            canvas.drawText(formattedLatitude, (screenW / 4) + 32, 64, paint);
                            canvas.drawText(formattedLongitude, (screenW / 4) + 32, 128, paint);

                            canvas.drawText(formattedAltitude, (screenW / 2) + 64, 64, paint);
                            canvas.drawText(formattedBearing, (screenW / 2) + 64, 128, paint);

                            canvas.drawText(formattedFixTrack, (screenW / 4 * 3) - 32, 64, paint);
                            canvas.drawText(formattedSpeed, (screenW / 4 * 3) - 32, 128, paint);
                        }
                    }

                    // The device count is drawn at size 24 in the connection colour set above.
                    paint.setTextSize(24.0f);
                    canvas.drawText("" + B2CConnectedDeviceCount, connectionsX, connectionsY, paint);

                    // Only when bScreenHGTScreenW is set without bScreenWHLT720 are the lower
                    // circles shifted (+20, +36) and drawn with the P paints.
                    if (bScreenHGTScreenW) {
                        if (bScreenWHLT720) {
                            if (bShutterPressed)
                                canvas.drawCircle(videoX, videoY, videoR, paintGradient);
                            else
                                canvas.drawCircle(videoX, videoY, videoR, paintGradientGray);

                            if (bGPSData)
                                canvas.drawCircle(videoX, video2Y, videoR, paintGradientBlue);
                            else
                                canvas.drawCircle(videoX, video2Y, videoR, paintGradientGray2);

                            // Shutter acknowledgement wins over gas data: green for the
                            // acknowledgement, yellow for gas data alone, gray for neither.
                            if (bShutterACK || bGasData) {
                                if (bShutterACK)
                                    canvas.drawCircle(ShutterACKX, ShutterACKY, ShutterACKR, paintGradientGreen);
                                else
                                    canvas.drawCircle(ShutterACKX, ShutterACKY, ShutterACKR, paintGradientYellow);
                            } else
                                canvas.drawCircle(ShutterACKX, ShutterACKY, ShutterACKR, paintGradientGray3);
                        } else {
                            if (bShutterPressed)
                                canvas.drawCircle(videoX, videoY, videoR, paintGradient);
                            else
                                canvas.drawCircle(videoX, videoY, videoR, paintGradientGray);

                            if (!bGPSData)
                                canvas.drawCircle(videoX, videoY + video2Y + 20, videoR, paintGradientGray2P);
                            else
                                canvas.drawCircle(videoX, videoY + video2Y + 20, videoR, paintGradientBlueP);

                            if (bShutterACK || bGasData) {
                                if (bShutterACK)
                                    canvas.drawCircle(ShutterACKX + 20, ShutterACKY + 36, ShutterACKR, paintGradientGreenP);
                                else
                                    canvas.drawCircle(ShutterACKX + 20, ShutterACKY + 36, ShutterACKR, paintGradientYellowP);
                            } else
                                canvas.drawCircle(ShutterACKX + 20, ShutterACKY + 36, ShutterACKR, paintGradientGray3P);
                        }
                    } else {

                        if (bShutterPressed)
                            canvas.drawCircle(videoX, videoY, videoR, paintGradient);
                        else
                            canvas.drawCircle(videoX, videoY, videoR, paintGradientGray);

                        if (bGPSData)
                            canvas.drawCircle(videoX, video2Y, videoR, paintGradientBlue);
                        else
                            canvas.drawCircle(videoX, video2Y, videoR, paintGradientGray2);

                        if (bShutterACK || bGasData) {
                            if (bShutterACK)
                                canvas.drawCircle(ShutterACKX, ShutterACKY, ShutterACKR, paintGradientGreen);
                            else
                                canvas.drawCircle(ShutterACKX, ShutterACKY, ShutterACKR, paintGradientYellow);
                        } else
                            canvas.drawCircle(ShutterACKX, ShutterACKY, ShutterACKR, paintGradientGray3);
                    }

                    if (bSwitchRangeFinder) {

                        // The semi-transparent black paint fills the range background path. The
                        // value text uses rangePaint, so the order of these two setARGB calls
                        // matters.
                        alpha = 128;
                        red = 0;
                        blue = 0;
                        green = 0;
                        paint.setARGB(alpha, red, green, blue);

                        // Whole seconds since the last range update. Green drops by 16 each
                        // second, so the text fades from yellow toward red. At 5 s green is 175,
                        // and from 16 s on the text is pure red.
                        age = (System.currentTimeMillis() - rangeAge) / 1000;

                        alpha = 255;
                        red = 255;
                        blue = 0;
                        green = 255 - (int) (age * 16);
                        if (green < 0)
                            green = 0;
                        rangePaint.setARGB(alpha, red, green, blue);

                        canvas.drawPath(pathRange, paint);
                        canvas.drawText(RangeValue, rangeX, rangeY, rangePaint);
                    }

                    alpha = 255;
                    red = 255;
                    blue = 0;
                    // The cast applies to the field value before doubling. A value of 50 or less
                    // clamps to 255 (yellow), 100 gives 155, and 178 or more clamps to 0 (red).
                    green = 355 - (int) getScalarMagneticFieldValue() * 2;
                    if (green > 255)
                        green = 255;
                    if (green < 0)
                        green = 0;
                    paint.setARGB(alpha, red, green, blue);
                    paint.setFakeBoldText(true);
                    // The two formats differ only by the space after "C".
                    if (bScreenHGTScreenW) {
                        formattedOrientation = "C" + (int) getFusedCompassValue() + " M" + (int) getScalarMagneticFieldValue();
                    } else {
                        formattedOrientation = "C " + (int) getFusedCompassValue() + " M" + (int) getScalarMagneticFieldValue();
                    }
                    if (bScreenWHLT720) {
                        if (bScreenHGTScreenW) {
                            paint.setTextSize(28.0f);
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(formattedOrientation, 2, 192, paint);
                            // The LRF/CAM label is right-aligned to the canvas width, 2 px from
                            // the edge, on the same baseline as the orientation text.
                            paint.setTextAlign(Paint.Align.RIGHT);
                            if (bGSILRF)
                                canvas.drawText("LRF", width - 2, 192, paint);
                            else
                                canvas.drawText("CAM", width - 2, 192, paint);
                        } else {
                            paint.setTextSize(36.0f);
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(formattedOrientation, 2, 170, paint);
                            paint.setTextAlign(Paint.Align.RIGHT);
                            if (bGSILRF)
                                canvas.drawText("LRF", width - 2, 170, paint);
                            else
                                canvas.drawText("CAM", width - 2, 170, paint);
                        }
                    } else {
                        if (bScreenHGTScreenW) {
                            paint.setTextSize(44.0f);
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(formattedOrientation, 2, 256, paint);
                            paint.setTextAlign(Paint.Align.RIGHT);
                            if (bGSILRF)
                                canvas.drawText("LRF", width - 2, 256, paint);
                            else
                                canvas.drawText("CAM", width - 2, 256, paint);
                        } else {
                            paint.setTextSize(44.0f);
                            paint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(formattedOrientation, 2, 192, paint);
                            paint.setTextAlign(Paint.Align.RIGHT);
                            if (bGSILRF)
                                canvas.drawText("LRF", width - 2, 192, paint);
                            else
                                canvas.drawText("CAM", width - 2, 192, paint);
                        }
                    }

                    alpha = 255;
                    red = 255;
                    blue = 0;
                    green = 255;
                    paint.setARGB(alpha, red, green, blue);
                    paint.setFakeBoldText(true);
                    // The attribution line is drawn only on MAP_TYPE_NONE. It sits 60 px plus
                    // TITLE_HEIGHT above the bottom of screenW/screenH.
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NONE) {
                        alpha = 255;
                        red = 0;
                        blue = 255;
                        green = 0;
                        paint.setARGB(alpha, red, green, blue);
                        paint.setTextSize(24.0f);
                        paint.setFakeBoldText(false);
                        paint.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText("\ufffd OpenStreetMap contributors", screenW / 4 - 24, screenH - 60 - TITLE_HEIGHT, paint);
                    }

                    // mPath is drawn only in menu 5 with loadMapMode 2 and the map locked. The
                    // stroke is 10 when surroundingTileCount is 3 and 20 for any other count.
                    if (currentMenu == 5) {
                        if (loadMapMode == 2) {
                            if (bMapLocked) {
                                if (surroundingTileCount == 3)
                                    mPaint.setStrokeWidth(10f);
                                else
                                    mPaint.setStrokeWidth(20f);
                                canvas.drawPath(mPath, mPaint);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // The message is logged only when the DEBUG system property is "1". The stack
                // trace is printed every time.
                if (System.getProperty("DEBUG", "0").equals("1")) {
                    Log.w("MainActivity", "Error in onDraw() " + e.getMessage());
                }

                e.printStackTrace();
            }
        }
    }

    volatile boolean bScreenHGTScreenW = false;
    volatile boolean bScreenWHLT720 = false;

    int loadMapMode = 1;

    boolean bMapLocked = false;

    /**
     * A count of 3 selects the thinner outline stroke in onDraw.
     */
    int surroundingTileCount = 3;

}
