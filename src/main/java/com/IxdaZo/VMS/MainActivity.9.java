package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Menu-driven activity. currentMenu selects what each numbered button does, and every
 * buttonNAction switches on it. Menu 0 is the main row, menu 1 the configure grid and menu 2 the
 * feature grid backed by buttonCITV. A button with no case for the current menu only vibrates.
 */
public class MainActivity extends FragmentActivity implements KMLReaderFinished, TextToSpeech.OnInitListener {

	/**
	 * Indexed 0 to 11 by button number minus one. Entries may be null, but the array itself must
	 * exist before menu 2 is used.
	 */
	ButtonColorImageTextView[] buttonCITV = null;

	int screenWidth = 0;
	int screenHeight = 0;

	int TITLE_HEIGHT = 48;

	volatile boolean bFullPress = false;
	volatile boolean bGSI = false;
	volatile int currentMenu = 0;

	FrameLayout fl = null;

	Context context;

	int externalFTSwitch = 0;

	volatile boolean bScreenHGTScreenW = false;

	/**
	 * Recreated on every menu build. The action methods act on whichever layouts and buttons the
	 * latest build stored here.
	 */
	LinearLayout ll;
	LinearLayout l2;
	LinearLayout l3;
	LinearLayout l4;
	Button but1;
	Button but2;
	Button but3;
	Button but4;
	Button but5;
	Button but6;
	Button but7;
	Button but8;

	Vibrator vibrator;
	

	// pressIndex: 0 = pressed, 1 = released, -1 = plain click
	private void button2Action(int pressIndex) {
		switch (currentMenu) {
		case 0:
			// currentMenu is set before the view is rebuilt. createVMSView takes no menu argument,
			// so the new value has to be in place first.
			currentMenu = 2;
			fl.removeAllViews();
			setContentView(createVMSView(getApplicationContext()));
			break;
		case 1:
			getVMSParametersValues();
			break;
		case 2:
			// pressIndex 0 marks slot 1 pressed, 1 toggles it, and -1 (plain click) changes
			// nothing. The trigger message still goes out when the slot is null, because the null
			// check guards only the on-screen state. Button N always maps to buttonCITV[N-1] and
			// trigger number N.
			if (pressIndex == 0) {
				if (buttonCITV[1] != null) {
					doCITVPressed(1);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[1] != null) {
					doCITVToggle(1);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 2);
			}
			break;
		case 3:
			// Full Press state lives only in bFullPress and is not written to preferences, unlike
			// intervalometry. but2 is whichever button the latest menu build stored, because each
			// build replaces the field.
			if (bFullPress) {
				bFullPress = false;
				but2.setText("Full Press\nOFF");
				but2.setTextColor(-5636096);
				// All device commands end in "\r\n". The Full Press flag flips before the command
				// is sent, so the label and the flag always agree.
				sendVMS333Message("$PRHS,CMD,F,0\r\n");
			} else {
				bFullPress = true;
				but2.setText("Full Press\nON");
				but2.setTextColor(-16733696);
				sendVMS333Message("$PRHS,CMD,F,1\r\n");
			}
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button3Action() {
		button3Action(-1);
	}

	private void button3Action(int pressIndex) {
		switch (currentMenu) {
		case 0:
			if (bGSI) {
				bGSI = false;
				but3.setText("Intervalometry\nOFF");
				but3.setTextColor(-5636096);

				// With externalFTSwitch == 1 the grey colour overrides the OFF colour. The label,
				// the flag and the command still change.
				if (externalFTSwitch == 1)
					but3.setTextColor(-8355712);

				sendVMS333Message("$PRHS,CMD,I,0\r\n");
				// The stored value is the command without its trailing "\r\n".
				putPref("GSI_ON_OFF", "$PRHS,CMD,I,0");
			} else {
				bGSI = true;
				but3.setText("Intervalometry\nON");
				but3.setTextColor(-16733696);

				// Same grey override as the OFF branch, so the colour no longer shows the ON
				// state.
				if (externalFTSwitch == 1)
					but3.setTextColor(-8355712);

				sendVMS333Message("$PRHS,CMD,I,1\r\n");
				putPref("GSI_ON_OFF", "$PRHS,CMD,I,1");
			}
			break;
		case 1:
			getVMSSwitchValues();
			break;
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[2] != null) {
					doCITVPressed(2);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[2] != null) {
					doCITVToggle(2);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 3);
			}
			break;
		case 3:
			sendVMS333Message("$z\r\n");
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button4Action() {
		button4Action(-1);
	}

	private void button4Action(int pressIndex) {
		switch (currentMenu) {
		case 0:
			// Menu 0's Configure button opens menu 1. Its Mark Features button (button 2) opens
			// menu 2.
			currentMenu = 1;
			fl.removeAllViews();
			setContentView(createVMSView(getApplicationContext()));
			break;
		case 1:
			startVMSTriggersConfigureDialog();
			break;
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[3] != null) {
					doCITVPressed(3);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[3] != null) {
					doCITVToggle(3);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex,
						4);
			}
			break;
		case 3:
			sendVMS333Message("$Z\r\n");
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button5Action() {
		button5Action(-1);
	}

	private void button5Action(int pressIndex) {
		switch (currentMenu) {
		case 1:
			// Only reachable from menu 1, where button 5 is labelled Offline Maps.
			currentMenu = 5;
			fl.removeAllViews();
			setContentView(createVMSView(getApplicationContext()));
			break;
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[4] != null) {
					doCITVPressed(4);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[4] != null) {
					doCITVToggle(4);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex,
						5);
			}
			break;
		case 3:
			sendVMS333Message("$PRHS,CMD,r,8\r\n");
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button6Action() {
		button6Action(-1);
	}

	private void button6Action(int pressIndex) {
		switch (currentMenu) {
		case 1:
			startKMLDialog();
			break;
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[5] != null) {
					doCITVPressed(5);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[5] != null) {
					doCITVToggle(5);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 6);
			}
			break;
		case 3:
			sendVMS333Message("$PRHS,CMD,r,9\r\n");
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button7Action() {
		button7Action(-1);
	}

	private void button7Action(int pressIndex) {
		switch (currentMenu) {
		case 1:
			currentMenu = 0;
			fl.removeAllViews();
			setContentView(createVMSView(getApplicationContext()));
			break;
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[6] != null) {
					doCITVPressed(6);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[6] != null) {
					doCITVToggle(6);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 7);
			}
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button8Action() {
		button8Action(-1);
	}

	private void button8Action(int pressIndex) {
		switch (currentMenu) {
		case 1:
			currentMenu = 0;
			fl.removeAllViews();
			setContentView(createVMSView(getApplicationContext()));
			break;
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[7] != null) {
					doCITVPressed(7);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[7] != null) {
					doCITVToggle(7);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 8);
			}
			break;
		case 3:
			currentMenu = 0;
			fl.removeAllViews();
			setContentView(createVMSView(getApplicationContext()));
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button9Action() {
		button9Action(-1);
	}

	private void button9Action(int pressIndex) {
		switch (currentMenu) {
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[8] != null) {
					doCITVPressed(8);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[8] != null) {
					doCITVToggle(8);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 9);
			}
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button10Action() {
		button10Action(-1);
	}

	private void button10Action(int pressIndex) {
		switch (currentMenu) {
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[9] != null) {
					doCITVPressed(9);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[9] != null) {
					doCITVToggle(9);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 10);
			}
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button11Action() {
		button11Action(-1);
	}

	private void button11Action(int pressIndex) {
		switch (currentMenu) {
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[10] != null) {
					doCITVPressed(10);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[10] != null) {
					doCITVToggle(10);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex, 11);
			}
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void button12Action() {
		button12Action(-1);
	}

	private void button12Action(int pressIndex) {
		switch (currentMenu) {
		case 2:
			if (pressIndex == 0) {
				if (buttonCITV[11] != null) {
					doCITVPressed(11);
				}

			} else if (pressIndex == 1) {
				if (buttonCITV[11] != null) {
					doCITVToggle(11);
				}
			}
			if (pressIndex == 0
					|| pressIndex == 1) {
				sendVMS333TriggerMessage(pressIndex,
						12);
			}
			break;
		}
		goodVibrations();
	}

	// ---------------------------------------------------------------------------------------
	private void doCITVPressed(int index) {
		int i;

		if (buttonCITV[index] != null) {
			if (buttonCITV[index].isToggleButton()) {
				// The loop bound is fixed at 12, so buttonCITV must hold at least 12 slots.
				// Pressing a toggle-type button clears every other toggle-type button, so at most
				// one stays toggled; buttons that are not toggle-type keep their state.
				for (i = 0; i < 12; i++) {
					if (buttonCITV[i] != null) {
						if (buttonCITV[i].isToggleButton() && i != index) {
							buttonCITV[i].unToggle();
						}
					}
				}
			}
			buttonCITV[index]
					.setState(1);
		}
	}

	// ---------------------------------------------------------------------------------------
	private void doCITVToggle(int index) {
		if (buttonCITV[index] != null) {
			buttonCITV[index].toggle();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Short vibration after a button press
	// ---------------------------------------------------------------------------------------
	private void goodVibrations() {
		// Each press starts a fresh thread for a 20 ms vibration. vibrator must be set before any
		// button action runs, since every action ends here.
		new Thread(new Runnable() {
			public void run() {
				vibrator.vibrate(20);
			}
		}).start();
	}

	// ---------------------------------------------------------------------------------------
	// Click listeners for the menu buttons
	// ---------------------------------------------------------------------------------------
	private View.OnClickListener mButton1Listener = new View.OnClickListener() {
		// Click listeners pass no press index. Buttons 3 to 8 therefore run with pressIndex -1,
		// which in menu 2 leaves the feature grid and trigger messages untouched.
		public void onClick(View v) {
			button1Action();
		}
	};
	private View.OnClickListener mButton2Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button2Action();
		}
	};
	private View.OnClickListener mButton3Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button3Action();
		}
	};
	private View.OnClickListener mButton4Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button4Action();
		}
	};
	private View.OnClickListener mButton5Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button5Action();
		}
	};
	private View.OnClickListener mButton6Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button6Action();
		}
	};
	private View.OnClickListener mButton7Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button7Action();
		}
	};
	private View.OnClickListener mButton8Listener = new View.OnClickListener() {
		public void onClick(View v) {
			button8Action();
		}
	};

	/**
	 * Six columns by four rows of the screen: 1920x1080 gives 320x270 px per button.
	 */
	private void setButtonAttributes6x4(Button button, int size) {
		button.setWidth(screenWidth / 6);
		button.setHeight(screenHeight / 4);

		// -1 selects the 20 sp default; any other value is used directly as the text size in sp.
		if (size == -1) {
			button.setTextSize(20);
		} else {
			button.setTextSize(size);
		}

		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setBackgroundResource(R.drawable.menu_button);
		button.setTextColor(-16777216); // Color.BLACK
	}

	/**
	 * The default here is 16 sp, not the 20 sp used by the portrait variant.
	 */
	private void setButtonAttributes6x4(Button button) {
		setButtonAttributes6x4(button, 16);
	}

	/**
	 * Two columns, seven rows: 1080x1920 gives 540x274 px per button.
	 */
	private void setButtonAttributesPortrait(Button button, int size) {
		button.setWidth(screenWidth / 2);
		button.setHeight((int) (screenHeight / 7));

		if (size == -1) {
			button.setTextSize(20);
		} else {
			button.setTextSize(size);
		}

		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setBackgroundResource(R.drawable.menu_button);
		button.setTextColor(-16777216); // Color.BLACK
	}

	private void setButtonAttributesPortrait(Button button) {
		setButtonAttributesPortrait(button, -1);
	}

	private void setButtonAttributesLandscape(Button button, int size) {
		button.setWidth(screenWidth / 4);
		// screenHeight / 32 is integer-divided before the multiply: 1080 / 32 = 33, times 7 gives
		// 231 px, not 236.
		button.setHeight((int) (screenHeight / 32 * 7));

		if (size == -1) {
			button.setTextSize(20);
		} else {
			button.setTextSize(size);
		}

		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setBackgroundResource(R.drawable.menu_button);
		button.setTextColor(-16777216); // Color.BLACK
	}

	private void setButtonAttributesLandscape(Button button) {
		// Screens narrower than 1920 px get 18 sp. At 1920 px and wider the 20 sp default applies.
		if (screenWidth < 1920)
			setButtonAttributesLandscape(button, 18);
		else
			setButtonAttributesLandscape(button, -1);
	}

	private LinearLayout mainMenuButtons(int layout, boolean isPortrait) {
		// bScreenHGTScreenW chooses a centred 2x2 grid of half-width buttons. Otherwise one
		// bottom-aligned row of four quarter-width buttons is built.
		if (bScreenHGTScreenW) {
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER_HORIZONTAL);

			// Top padding pushes the grid into the lower third. Height 1920 gives 1280 - 48 = 1232
			// px, leaving room for two 274 px rows that end at 1780 px. The check matches any
			// release string starting with "2".
			if (Build.VERSION.RELEASE.startsWith("2")) {
				ll.setPadding(0, screenHeight / 3 * 2 - 40, 0, 0); // Title
																	// height
																	// on
																	// Android 2.x
			} else {
				ll.setPadding(0, screenHeight / 3 * 2 - TITLE_HEIGHT, 0, 0); // Title
																				// height
																				// on
																				// later
																				// versions
			}

			l2 = new LinearLayout(context);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			l2.setGravity(Gravity.CENTER_HORIZONTAL);

			// create and add buttons
			but1 = new Button(context);
			but1.setText("Control\nCamera & LRF");
			setButtonAttributesPortrait(but1);
			but1.setOnClickListener(mButton1Listener);

			but2 = new Button(context);
			but2.setText("Mark\nFeatures");
			setButtonAttributesPortrait(but2);
			but2.setOnClickListener(mButton2Listener);

			l2.addView(but1);
			l2.addView(but2);

			l3 = new LinearLayout(context);
			l3.setOrientation(LinearLayout.HORIZONTAL);
			l3.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			l3.setGravity(Gravity.CENTER_HORIZONTAL);

			// create and add buttons
			but3 = new Button(context);
			setButtonAttributesPortrait(but3);
			// Label and colour follow bGSI, so a rebuilt menu shows the current intervalometry
			// state. externalFTSwitch is applied afterwards and wins.
			if (!bGSI) {
				but3.setText("Intervalometry\nOFF");
				but3.setTextColor(-5636096);
			} else {
				but3.setText("Intervalometry\nON");
				but3.setTextColor(-16733696);
			}
			if (externalFTSwitch == 1)
				but3.setTextColor(-8355712);
			but3.setOnClickListener(mButton3Listener);

			but4 = new Button(context);
			but4.setText(" \nConfigure");
			setButtonAttributesPortrait(but4);
			but4.setOnClickListener(mButton4Listener);

			l3.addView(but3);
			l3.addView(but4);
			ll.addView(l2);
			ll.addView(l3);
		} else {
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			ll.setGravity(Gravity.BOTTOM);
			// For height 1080: 1080 / 16 = 67, times 12 = 804, minus 24 and 48 gives 732 px above
			// the 231 px row, which ends at 963 px.
			ll.setPadding(0, screenHeight / 16 * 12 - 24 - TITLE_HEIGHT, 0, 0);

			// create and add buttons
			but1 = new Button(context);
			but1.setText("Control\nCamera & LRF");
			setButtonAttributesLandscape(but1);
			but1.setOnClickListener(mButton1Listener);

			but2 = new Button(context);
			but2.setText("Mark\nFeatures");
			setButtonAttributesLandscape(but2);
			but2.setOnClickListener(mButton2Listener);

			but3 = new Button(context);
			setButtonAttributesLandscape(but3, 16);
			if (!bGSI) {
				but3.setText("Intervalometry\nOFF");
				but3.setTextColor(-5636096);
			} else {
				but3.setText("Intervalometry\nON");
				but3.setTextColor(-16733696);
			}
			if (externalFTSwitch == 1)
				but3.setTextColor(-8355712);
			but3.setOnClickListener(mButton3Listener);

			but4 = new Button(context);
			but4.setText(" \nConfigure");
			setButtonAttributesLandscape(but4);
			but4.setOnClickListener(mButton4Listener);

			ll.addView(but1);
			ll.addView(but2);
			ll.addView(but3);
			ll.addView(but4);
		}
		return ll;
	}

	private LinearLayout configureMenuButtons(int layout, boolean isPortrait) {
		// Portrait configure menu: three rows of two. but1 gets a touch listener, while every
		// other button uses a click listener.
		if (bScreenHGTScreenW) {
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			if (Build.VERSION.RELEASE.startsWith("2")) {
				// Height 1920 gives 960 - 48 = 912 px of padding, and three 274 px rows end at
				// 1734 px.
				ll.setPadding(0, screenHeight / 2 - 40, 0, 0); // Title height
																// on Android
																// 2.x
			} else {
				ll.setPadding(0, screenHeight / 2 - TITLE_HEIGHT, 0, 0); // Title
																			// height
																			// on
																			// later
																			// versions
			}

			l2 = new LinearLayout(context);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			l2.setGravity(Gravity.CENTER_HORIZONTAL);

			// create and add buttons
			but1 = new Button(context);
			but1.setText("Data");
			setButtonAttributesPortrait(but1);
			but1.setOnTouchListener(mButton1TouchListener);

			but2 = new Button(context);
			but2.setText("Parameters");
			setButtonAttributesPortrait(but2);
			but2.setOnClickListener(mButton2Listener);

			l2.addView(but1);
			l2.addView(but2);

			l3 = new LinearLayout(context);
			l3.setOrientation(LinearLayout.HORIZONTAL);
			l3.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			l3.setGravity(Gravity.CENTER_HORIZONTAL);

			// create and add buttons
			but3 = new Button(context);
			but3.setText("Feature\nTriggers");
			setButtonAttributesPortrait(but3);
			but3.setOnClickListener(mButton3Listener);

			but4 = new Button(context);
			but4.setText("Feature\nDefinitions");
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

			// create and add buttons
			but5 = new Button(context);
			but5.setText("Offline\nMaps");
			setButtonAttributesPortrait(but5);
			but5.setOnClickListener(mButton5Listener);

			but6 = new Button(context);
			but6.setText("Load\nKML");
			setButtonAttributesPortrait(but6);
			but6.setOnClickListener(mButton6Listener);

			l4.addView(but5);
			l4.addView(but6);

			ll.addView(l2);
			ll.addView(l3);
			ll.addView(l4);
		} else {
			ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			ll.setGravity(Gravity.BOTTOM);
			// Height 1080 gives 540 - 48 = 492 px of padding, and two 231 px rows end at 954 px.
			ll.setPadding(0, screenHeight / 2 - TITLE_HEIGHT, 0, 0);

			l2 = new LinearLayout(context);
			l2.setOrientation(LinearLayout.HORIZONTAL);
			l2.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			l2.setGravity(Gravity.CENTER_HORIZONTAL);

			// create and add buttons
			but1 = new Button(context);
			but1.setText("Data\n ");
			setButtonAttributesLandscape(but1);
			but1.setOnTouchListener(mButton1TouchListener);

			but2 = new Button(context);
			but2.setText("Parameters\n ");
			setButtonAttributesLandscape(but2);
			but2.setOnClickListener(mButton2Listener);

			but3 = new Button(context);
			but3.setText("Feature\nTriggers");
			setButtonAttributesLandscape(but3);
			but3.setOnClickListener(mButton3Listener);

			but4 = new Button(context);
			but4.setText("Feature\nDefinitions");
			setButtonAttributesLandscape(but4);
			but4.setOnClickListener(mButton4Listener);

			l2.addView(but1);
			l2.addView(but2);
			l2.addView(but3);
			l2.addView(but4);

			l3 = new LinearLayout(context);
			l3.setOrientation(LinearLayout.HORIZONTAL);
			l3.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			l3.setGravity(Gravity.CENTER_HORIZONTAL);

			// create and add buttons
			but5 = new Button(context);
			but5.setText("Offline\nMaps");
			setButtonAttributesLandscape(but5);
			but5.setOnClickListener(mButton5Listener);

			but6 = new Button(context);
			but6.setText("Load\nKML");
			setButtonAttributesLandscape(but6);
			but6.setOnClickListener(mButton6Listener);

			// but7 and but8 both return to menu 0 through their menu-1 cases. but7 carries a blank
			// label.
			but7 = new Button(context);
			but7.setText(" \n ");
			setButtonAttributesLandscape(but7);
			but7.setOnClickListener(mButton7Listener);

			but8 = new Button(context);
			but8.setText(" \n<<<");
			setButtonAttributesLandscape(but8);
			but8.setOnClickListener(mButton8Listener);

			l3.addView(but5);
			l3.addView(but6);
			l3.addView(but7);
			l3.addView(but8);

			ll.addView(l2);
			ll.addView(l3);
		}
		return ll;
	}
}
