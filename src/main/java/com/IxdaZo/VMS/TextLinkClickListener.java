/*
 * Callback invoked with the view and the string clicked within it.
 */
package com.IxdaZo.VMS;

import android.view.View;

public interface TextLinkClickListener
{
	public void onTextLinkClick(View textView, String clickedString);
}
