package com.IxdaZo.VMS;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView whose "#Word" tokens (e.g. "#Pairing") are clickable links. A click passes the token,
 * '#' included, to the TextLinkClickListener. The text's other spans are kept.
 */
public class LinkEnabledTextView extends TextView {
	static final String TAG = "LinkEnabledTextView";
	static final Pattern LINK_PATTERN = Pattern.compile("#\\w+");
	
	TextLinkClickListener mListener = null;
	
	public LinkEnabledTextView(Context context) {
		super(context);
	}
	
	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Sets the text with a ClickableSpan over each "#Word" token and installs LinkMovementMethod so
	 * that the spans respond to taps.
	 */
	public void gatherLinksForText(Spanned text) {
		SpannableString linkableText = new SpannableString(text);
		Matcher m = LINK_PATTERN.matcher(linkableText);
		while (m.find()) {
			linkableText.setSpan(new InternalLinkSpan(m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(linkableText);
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	class InternalLinkSpan extends ClickableSpan {
		String clickedSpan = null;
		
		InternalLinkSpan(String clickedString) {
			clickedSpan = clickedString;
		}
		
		@Override
		public void onClick(View textView) {
			if (mListener != null) {
				mListener.onTextLinkClick(textView, clickedSpan);
			}
		}
	}
}
