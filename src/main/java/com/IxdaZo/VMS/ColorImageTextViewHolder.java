package com.IxdaZo.VMS;

/**
 * Content of one feature-trigger button (type, color, text, number and icon path), kept apart from
 * the ButtonColorImageTextView that shows it. The types are those of ButtonColorImageTextView: 0
 * blank, 1 colour, 2 text, 4 numeric. getHash() equals the button's getHash() for the same
 * content, and getText4VMS() gives the payload sent as "$PRHS,CMD,t,&lt;payload&gt;".
 */
public class ColorImageTextViewHolder
{
	public int buttonType = 0;
	public int buttonColor = 0;
	public String buttonText = null;
	public int buttonNumber = 0;
	public String bitmapFilePath = null;

	public ColorImageTextViewHolder(int buttonType, int buttonColor, String buttonText, int buttonNumber, String bitmapFilePath)
	{
		this.buttonType = buttonType;
		this.buttonColor = buttonColor;
		this.buttonText = buttonText;
		this.buttonNumber = buttonNumber;
		this.bitmapFilePath = bitmapFilePath;
	}

	/**
	 * Same format as ButtonColorImageTextView.toString(), with the button's normalisation from
	 * setTypeColorTextNumber(): only colour buttons keep their color (others show -131587) and
	 * only numeric buttons keep their number (a new button has 0).
	 */
	@Override
	public String toString()
	{
		int color = ((ButtonColorImageTextView.COLOR_BUTTON == buttonType) ? buttonColor : -131587);
		int number = ((ButtonColorImageTextView.NUMERIC_BUTTON == buttonType) ? buttonNumber : 0);
		return (
				" buttonType = " + buttonType
				+ " buttonColor = " + Integer.toHexString(color)
				+ " buttonNumber = " + number
				+ " buttonText = " + ((null == buttonText) ? "null" : buttonText)
				+ " bitmapFilePath = " + ((null == bitmapFilePath) ? "null" : bitmapFilePath)
				);
	}

	/**
	 * SHA-1 of toString(), computed as ButtonColorImageTextView.setHash() does.
	 */
	public String getHash()
	{
		return (new SHA().calcBytesAsHexString(toString().getBytes()));
	}

	/**
	 * The press text, see getText4VMS(int).
	 */
	public String getText4VMS()
	{
		return (getText4VMS(0));
	}

	/**
	 * @param action 0 press, 1 release
	 * @return colour button: "#rgb label" (or "#rrggbb label" when the colour has no short form),
	 * at most 20 characters with the label limits of the definitions file; text button: its text;
	 * numeric button n: press 2n+9 (odd), release 2n+8 (even), which the RMT decoders turn back
	 * into n with (code-8)/2; blank button: null.
	 */
	public String getText4VMS(int action)
	{
		String text = null;
		switch (buttonType)
		{
			case ButtonColorImageTextView.COLOR_BUTTON:
				int r = (buttonColor >> 16) & 0xff;
				int g = (buttonColor >> 8) & 0xff;
				int b = buttonColor & 0xff;
				String color;
				// For example 0xffff8800 gives "#f80" and 0xff123456 gives "#123456".
				if ((r >> 4) == (r & 0xf) && (g >> 4) == (g & 0xf) && (b >> 4) == (b & 0xf))
					color = String.format("#%x%x%x", r & 0xf, g & 0xf, b & 0xf);
				else
					color = String.format("#%06x", buttonColor & 0xffffff);
				if ((null == buttonText) || buttonText.equals(""))
					text = color;
				else
					text = color + " " + buttonText;
				break;

			case ButtonColorImageTextView.TEXT_BUTTON:
				text = buttonText;
				break;

			case ButtonColorImageTextView.NUMERIC_BUTTON:
				if (1 == action)
					text = "" + (2 * buttonNumber + 8);
				else
					text = "" + (2 * buttonNumber + 9);
				break;
		}
		return (text);
	}
}
