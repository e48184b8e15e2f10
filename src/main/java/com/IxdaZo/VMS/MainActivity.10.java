package com.IxdaZo.VMS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import java.util.Vector;

/**
 * Builds its screens in code rather than from a fixed layout, except for the load-map panels,
 * which are inflated. A screen is replaced by rebuilding it.
 */
public class MainActivity extends FragmentActivity implements
        KMLReaderFinished, TextToSpeech.OnInitListener {
    Context context = null;
    int screenWidth = 0;
    int screenHeight = 0;
    int TITLE_HEIGHT = 48;

    LinearLayout ll = null;
    LinearLayout l2 = null;
    LinearLayout l3 = null;
    LinearLayout l4 = null;

    Button but1 = null;
    Button but2 = null;
    Button but3 = null;
    Button but4 = null;
    Button but5 = null;
    Button but6 = null;

    GoogleMap googleMap;

    final Handler mHandler = new Handler();
    /**
     * Starts with room for 32 lines and grows past that as needed. Entries are removed from the
     * end by undo.
     */
    Vector<List<LatLng>> polyLineVector = new Vector<List<LatLng>>(32);
    /**
     * Read when the buttons are rebuilt and may be written from other threads, hence volatile.
     */
    volatile boolean bHalfPress = false;
    volatile boolean bFullPress = false;
    volatile int currentMenu = 0;
    FrameLayout fl = null;

    TextView terminalText = null;
    /**
     * Holds the same number of rows as terminalText.setLines(11). The Exit handler recreates it at
     * that size, so all three must change together.
     */
    volatile String[] terminalLines = new String[11];
    volatile int terminalLineIndex = 0;
    IVMSService mService = null;
    int googleMapType = 4;
    LatLng lastTarget = null;

    /**
     * Starting spans around lastTarget, changed in place by getMapIncrement.
     */
    double loadMapLatBounds = 3.0;
    double loadMapLongBounds = 3.0;
    // true when the screen is taller than it is wide
    volatile boolean bScreenHGTScreenW = false;

    private View.OnClickListener mButton1Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button1Action();
        }
    };

    private View.OnClickListener mButton2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button2Action();
        }
    };

    private View.OnClickListener mButton3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button3Action();
        }
    };

    private View.OnClickListener mButton4Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button4Action();
        }
    };

    private View.OnClickListener mButton5Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button5Action();
        }
    };

    private View.OnClickListener mButton6Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            button6Action();
        }
    };

    Button buttonUP = null;
    Button buttonDOWN = null;
    Button buttonLEFT = null;
    Button buttonRIGHT = null;

    int loadMapMode = 1;        // 1 == Set bounds, 2 == Create Map Lines
    boolean bMapLocked = false;
    int surroundingTileCount = 3;


    /**
     * Rebuilds every view on each call and overwrites the ll, l2..l4 and but1..but6 fields. The
     * layout is chosen only from bScreenHGTScreenW. The two toggle labels reflect bHalfPress and
     * bFullPress at build time.
     */
    private LinearLayout dslrMenuButtons(int orientation, boolean bPortraitOrientation) {
        if (bScreenHGTScreenW) {
            // Tall screen: three rows of two buttons
            ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            if (Build.VERSION.RELEASE.startsWith("2")) {
                // Starts the button block halfway down the screen; for a 1280-pixel screen the top
                // padding is 640.
                ll.setPadding(0, (screenHeight / 2) * 1, 0, 0);
            } else {
                ll.setPadding(0, (screenHeight / 2) * 1, 0, 0);
            }
            l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            l2.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            l2.setGravity(Gravity.CENTER_HORIZONTAL);
            but1 = new Button(context);
            setButtonAttributesPortrait(but1);
            // Only the label and colour come from the flag here. Changing the flag alone does not
            // restyle an existing button.
            if (bHalfPress) {
                but1.setText("Half Press\nON");
                but1.setTextColor(-16733696);
            } else {
                but1.setText("Half Press\nOFF");
                but1.setTextColor(-5636096);
            }
            but1.setOnClickListener(mButton1Listener);

            but2 = new Button(context);
            setButtonAttributesPortrait(but2);
            if (bFullPress) {
                but2.setText("Full Press\nON");
                but2.setTextColor(-16733696);
            } else {
                but2.setText("Full Press\nOFF");
                but2.setTextColor(-5636096);
            }
            but2.setOnClickListener(mButton2Listener);

            l2.addView(but1);
            l2.addView(but2);

            l3 = new LinearLayout(context);
            l3.setOrientation(LinearLayout.HORIZONTAL);
            l3.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            l3.setGravity(Gravity.CENTER_HORIZONTAL);
            but3 = new Button(context);
            but3.setText("Shutter\nOnly");
            setButtonAttributesPortrait(but3);
            but3.setOnClickListener(mButton3Listener);

            but4 = new Button(context);
            but4.setText("Focus and\nShutter");
            setButtonAttributesPortrait(but4);
            but4.setOnClickListener(mButton4Listener);

            l3.addView(but3);
            l3.addView(but4);

            l4 = new LinearLayout(context);
            l4.setOrientation(LinearLayout.HORIZONTAL);
            l4.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            l4.setGravity(Gravity.CENTER_HORIZONTAL);
            but5 = new Button(context);
            but5.setText("Fire\nLRF");
            setButtonAttributesPortrait(but5);
            but5.setOnClickListener(mButton5Listener);

            but6 = new Button(context);
            but6.setText("Fire LRF\nand DSLR");
            setButtonAttributesPortrait(but6);
            but6.setOnClickListener(mButton6Listener);

            l4.addView(but5);
            l4.addView(but6);

            ll.addView(l2);
            ll.addView(l3);
            ll.addView(l4);
        } else {
            // Wide screen: one row of six buttons
            ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            ll.setGravity(Gravity.BOTTOM);
            // Pushes the single button row toward the lower quarter, less a 48-pixel allowance and
            // the title height. For an 800-pixel screen: 800 / 4 * 3 = 600, minus 48 and 48 gives
            // 504.
            ll.setPadding(0, (screenHeight / 4) * 3 - 48 - TITLE_HEIGHT, 0, 0);
            l2 = new LinearLayout(context);
            l2.setOrientation(LinearLayout.HORIZONTAL);
            l2.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            l2.setGravity(Gravity.CENTER_HORIZONTAL);
            but1 = new Button(context);
            setButtonAttributes6x4(but1);
            if (bHalfPress) {
                but1.setText("Half Press\nON");
                but1.setTextColor(-16733696);
            } else {
                but1.setText("Half Press\nOFF");
                but1.setTextColor(-5636096);
            }
            but1.setOnClickListener(mButton1Listener);

            but2 = new Button(context);
            setButtonAttributes6x4(but2);
            if (bFullPress) {
                but2.setText("Full Press\nON");
                but2.setTextColor(-16733696);
            } else {
                but2.setText("Full Press\nOFF");
                but2.setTextColor(-5636096);
            }
            but2.setOnClickListener(mButton2Listener);

            but3 = new Button(context);
            but3.setText("Shutter\nOnly");
            setButtonAttributes6x4(but3);
            but3.setOnClickListener(mButton3Listener);

            but4 = new Button(context);
            but4.setText("Focus and\nShutter");
            setButtonAttributes6x4(but4);
            but4.setOnClickListener(mButton4Listener);

            but5 = new Button(context);
            but5.setText("Fire\nLRF");
            setButtonAttributes6x4(but5);
            but5.setOnClickListener(mButton5Listener);

            but6 = new Button(context);
            but6.setText("Fire LRF\nand DSLR");
            setButtonAttributes6x4(but6);
            but6.setOnClickListener(mButton6Listener);

            l2.addView(but1);
            l2.addView(but2);
            l2.addView(but3);
            l2.addView(but4);
            l2.addView(but5);
            l2.addView(but6);

            ll.addView(l2);
        }
        return ll;
    }

    private LinearLayout btTerminal(int orientation, boolean bPortraitOrientation) {
        ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        // 14 / 2 is integer division done first, so the padding is seven thirty-seconds of the
        // height, floored in two steps. For a 1280-pixel screen: 1280 / 32 = 40, times 7 = 280.
        ll.setPadding(0, (screenHeight / 32) * (14 / 2), 0, 0);

        terminalText = new TextView(context);
        terminalText.setLines(11);
        terminalText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        terminalText.setBackgroundColor(-16777216);
        terminalText.setTextColor(-1);
        // Long received lines scroll sideways instead of wrapping, so each entry keeps to one of
        // the eleven visible rows.
        terminalText.setHorizontallyScrolling(true);
        try {
            if (mService != null) {
                // "R" is sent on entering the terminal and "X" on leaving it. Service errors are
                // ignored so the screen is still built when the service call fails.
                mService.setHeartBeatCharacter("R");
            }
        } catch (Exception e) {

        }
        final EditText et = new EditText(context);
        // Width and minimum width are both half the screen, so the field does not shrink below
        // that when the row is crowded.
        et.setWidth(screenWidth / 2);
        et.setMinimumWidth(screenWidth / 2);
        // Prefilled with the command prefix, so the user only types the rest of the command.
        et.setText("$PRHS,CMD,");
        et.setPadding(4, 4, 4, 4);
        et.requestFocus();

        l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        l2.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        l2.setGravity(Gravity.CENTER_HORIZONTAL);
        l2.setPadding(16, 4, 4, 4);

        Button send = new Button(context);
        send.setTextSize(20);
        send.setTextColor(-10179996);
        send.setTypeface(Typeface.DEFAULT_BOLD);
        send.setPadding(8, 4, 8, 4);
        send.setText(" Send ");
        send.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Surrounding whitespace is trimmed and CR LF is appended, so each send carries
                // exactly one line terminator whatever was typed.
                sendVMS333Message(et.getText().toString().trim() + "\r\n");
            }
        });

        TextView pad = new TextView(context);
        // A blank spacer that separates Exit from Send by its padding.
        pad.setPadding(96, 4, 4, 4);
        pad.setText(" ");

        Button exit = new Button(context);
        exit.setTextSize(20);
        exit.setTypeface(Typeface.DEFAULT_BOLD);
        exit.setTextColor(-5610396);
        exit.setText(" Exit ");
        exit.setPadding(8, 4, 8, 4);
        exit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Terminal state is dropped before the view is rebuilt, so a later terminal starts
                // with an empty buffer at index 0. currentMenu is set before createVMSView runs.
                terminalText = null;
                currentMenu = 1;
                terminalLines = new String[11];
                terminalLineIndex = 0;
                fl.removeAllViews();
                setContentView(createVMSView(getApplicationContext()));
                try {
                    if (mService != null) {
                        mService.setHeartBeatCharacter("X");
                    }
                } catch (Exception e) {

                }
            }
        });

        ll.addView(terminalText);
        l2.addView(et);
        l2.addView(send);
        l2.addView(pad);
        l2.addView(exit);
        ll.addView(l2);

        return ll;
    }

    private LinearLayout loadMapMenuButtons() {
        initialiseLoadMap();
        // This local shadows the field ll, which this method leaves untouched. It stays null, and
        // null is returned, when loadMapMode is neither 1 nor 2.
        LinearLayout ll = null;
        if (loadMapMode == 1) {
            View tld = getLayoutInflater().inflate(R.layout.vms333_load_map_area_dialog, null);
            ll = (LinearLayout) tld.findViewById(R.id.LLMapArea);
            if (bScreenHGTScreenW) {
                ll.setPadding(0, screenHeight / 2, 0, 0);
            } else {
                // For a 1280-pixel screen: 1280 / 16 * 3 = 240.
                ll.setPadding(0, (screenHeight / 16) * 3, 0, 0);
            }

            // These locals shadow the buttonUP..buttonRIGHT fields, which stay null here.
            Button buttonUP = (Button) tld.findViewById(R.id.ButtonUP);
            buttonUP.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // UP and DOWN change loadMapLongBounds and LEFT and RIGHT change
                    // loadMapLatBounds. The map is then moved around lastTarget with both spans.
                    loadMapLongBounds = getMapIncrement(loadMapLongBounds, true);
                    moveLoadMap(lastTarget, loadMapLatBounds, loadMapLongBounds);

                }
            });

            Button buttonDOWN = (Button) tld.findViewById(R.id.ButtonDOWN);
            buttonDOWN.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMapLongBounds = getMapIncrement(loadMapLongBounds, false);
                    moveLoadMap(lastTarget, loadMapLatBounds, loadMapLongBounds);
                }
            });

            Button buttonLEFT = (Button) tld.findViewById(R.id.ButtonLEFT);
            buttonLEFT.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMapLatBounds = getMapIncrement(loadMapLatBounds, false);
                    moveLoadMap(lastTarget, loadMapLatBounds, loadMapLongBounds);
                }
            });

            Button buttonRIGHT = (Button) tld.findViewById(R.id.ButtonRIGHT);
            buttonRIGHT.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMapLatBounds = getMapIncrement(loadMapLatBounds, true);
                    moveLoadMap(lastTarget, loadMapLatBounds, loadMapLongBounds);
                }
            });

            Button download = (Button) tld.findViewById(R.id.ButtonMAPSDOWNLOAD);
            download.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Count the tiles to download before asking the user to confirm.
                    postToastMessage("Calculating Map Tiles, please wait ...");
                    // The tile count is worked out off the UI thread. The dialog is then posted
                    // through mHandler, which was created with the activity, so it is built and
                    // shown on the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            // Taken once per press. If the bounds change while the dialog is open,
                            // the count in its title goes stale.
                            final int dowloadTileCount = getOSMDownloadTotalTileCount();
                            try {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setIcon(R.drawable.download)
                                                    .setTitle("Download " + dowloadTileCount + " Map Tiles ?")
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            // The download service is started from yet another
                                                            // thread, so "Yes" returns at once and the dialog
                                                            // can close.
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    startOSMDownloadService();
                                                                }
                                                            }).start();

                                                        }
                                                    })
                                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            /* Dismiss here */
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        } catch (Exception e) {
                                            // If the dialog cannot be shown, the failure is only
                                            // logged and no download starts.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
        }
        if (loadMapMode == 2) {
            View tld = getLayoutInflater().inflate(R.layout.vms333_load_map_lines_dialog, null);
            ll = (LinearLayout) tld.findViewById(R.id.LLMapLines);
            if (bScreenHGTScreenW) {
                ll.setPadding(0, screenHeight / 2, 0, 0);
            } else {
                ll.setPadding(0, (screenHeight / 16) * 3, 0, 0);
            }

            Button buttonUNDO = (Button) tld.findViewById(R.id.ButtonUNDO);
            buttonUNDO.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    undoLastMapLine();
                }
            });


            final Button buttonRIGHT = (Button) tld.findViewById(R.id.ButtonRIGHT);
            final Button buttonLEFT = (Button) tld.findViewById(R.id.ButtonLEFT);
            buttonRIGHT.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseMapLineThickness();
                    // The last pressed of LEFT and RIGHT takes the same colour as an unlocked Lock
                    // button, and the other takes the locked colour.
                    buttonRIGHT.setTextColor(-10179996);
                    buttonLEFT.setTextColor(-5610396);
                }
            });

            buttonLEFT.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reduceMapLineThickness();
                    buttonLEFT.setTextColor(-10179996);
                    buttonRIGHT.setTextColor(-5610396);
                }
            });


            final Button buttonLOCK = (Button) tld.findViewById(R.id.ButtonLOCK);
            // The label names the action a press will take, so a locked map shows " Unlock ". The
            // handler below keeps label, colour and bMapLocked in step.
            if (bMapLocked) {
                buttonLOCK.setText(" Unlock ");
                buttonLOCK.setTextColor(-5610396);
            } else {
                buttonLOCK.setText(" Lock ");
                buttonLOCK.setTextColor(-10179996);
            }

            buttonLOCK.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!bMapLocked) {
                        buttonLOCK.setText(" Unlock ");
                        buttonLOCK.setTextColor(-5610396);
                        bMapLocked = true;
                    } else {
                        buttonLOCK.setText(" Lock ");
                        buttonLOCK.setTextColor(-10179996);
                        bMapLocked = false;
                    }
                }
            });

            Button download = (Button) tld.findViewById(R.id.ButtonMAPSDOWNLOAD);
            download.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Count the tiles to download before asking the user to confirm.
                    postToastMessage("Calculating Map Tiles, please wait ...");
                    new Thread(new Runnable() {
                        public void run() {
                            final int dowloadTileCount = getOSMDownloadTotalTileCount();
                            try {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setIcon(R.drawable.download)
                                                    .setTitle("Download " + dowloadTileCount + " Map Tiles ?")
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {

                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    startOSMDownloadService();
                                                                }
                                                            }).start();

                                                        }
                                                    })
                                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            /* Dismiss here */
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });
        }
        return ll;
    }

    private void undoLastMapLine() {
        if (polyLineVector != null && polyLineVector.size() > 0) {
            // Removes only the most recently added line. The map is cleared, its type set again
            // and the remaining lines redrawn, so the removed line disappears. With no lines this
            // does nothing. Without a map the list still shrinks.
            polyLineVector.remove(polyLineVector.size() - 1);
            if (googleMap != null) {
                googleMap.clear();
                setMapType(googleMapType);
                mapLoadDrawPolyLines();
            }
        }
    }

    private void reduceMapLineThickness() {
        // The line "thickness" is stored as surroundingTileCount and takes only two values, 3 or
        // 5. Repeated presses do not step further.
        surroundingTileCount = 3;
    }

    private void increaseMapLineThickness() {
        surroundingTileCount = 5;
    }

}
