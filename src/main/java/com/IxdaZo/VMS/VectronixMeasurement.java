/*
 * Collects text lines from a rangefinder and turns them into a distance, azimuth and elevation.
 * Three line formats are accepted: labelled lines such as "Distance1…", comma-separated "MEAS;"
 * lines, and short key-click lines ("$d", "$a", "$e", "$R", "$C") that carry a hex checksum.
 * addMeasurement stores each raw line in a public field, and measurementIsValid and
 * measurementComplete check which fields are filled. getMeasurementData then chooses a parser from
 * the prefix of Distance1, writes the private doubles and returns them. Call clear between
 * readings, since stored lines and parsed values otherwise carry over.
 */
package com.IxdaZo.VMS;

import android.util.Log;

public class VectronixMeasurement 
{
    static final String TAG = "VectronixMeasurement";
	
  	/**
  	 * Key-click lines, stored with the leading "$" or "<$" removed, so each begins with its type
  	 * character.
  	 */
  	public String	dMeasurement;
  	public String	aMeasurement;
  	public String	eMeasurement;
  	public String	RMeasurement;
  	public String	C1Measurement;
  	public String	C2Measurement;
  	
  	/**
  	 * Raw labelled or "MEAS;" lines, stored whole with their prefixes.
  	 */
  	public String	Distance1;
  	public String	Distance2;
  	public String	Distance3;
  	public String	Distance4;
  	public String	Distance5;
  	public String	Azimuth;
  	public String	Elevation;
  	
  	/**
  	 * Bank and Declination are filled only from "MEAS;" lines and are never returned by
  	 * getMeasurementData.
  	 */
  	public String	Bank;
  	public String	Declination;
  	
  	/**
  	 * Set by a line starting "OK*9A"; the only reader is the last branch of measurementComplete.
  	 */
  	public String	OK;
  	  	
	/**
	 * Parsed results written by the parse methods; only clear resets them to zero.
	 */
	private double distance = 0.0f;
	private double azimuth = 0.0f;
	private double elevation = 0.0f;
	private double bank = 0.0f;
	private double declination = 0.0f;

	public VectronixMeasurement()
	{
    	clear();
	}
	
	public void clear()
	{
    	dMeasurement = null;
    	aMeasurement = null;
    	eMeasurement = null;
    	RMeasurement = null;
    	C1Measurement = null;
    	C2Measurement = null;
    	Distance1 = null;
    	Distance2 = null;
    	Distance3 = null;
    	Distance4 = null;
    	Distance5 = null;
    	Azimuth = null;
    	Elevation = null;
    	Bank = null;
    	Declination = null;
    	OK = null;
		
		distance = 0.0f;
		azimuth = 0.0f;
		elevation = 0.0f;
		bank = 0.0f;
		declination = 0.0f;
	}

  	// add a new measurement
  	public void addMeasurement(String   measurement)
  	{
  		// Prefixes are tested in order and the first match wins; a later line with the same prefix
  		// overwrites the earlier one. Lines that match nothing are dropped.
  		if (measurement != null)
  		{
  			// "Distance1" and "MEAS;DIST,0," both land in Distance1; getMeasurementData later
  			// tells them apart by that prefix.
  			if (measurement.startsWith("Distance1"))
    			Distance1 = new String(measurement);
  			else if (measurement.startsWith("Distance2"))
    			Distance2 = new String(measurement);
  			else if (measurement.startsWith("Distance3"))
    			Distance3 = new String(measurement);
  			else if (measurement.startsWith("Azimuth"))
    			Azimuth = new String(measurement);
  			else if (measurement.startsWith("Elevation"))
    			Elevation = new String(measurement);
  			else if (measurement.startsWith("MEAS;DIST,0,"))
    			Distance1 = new String(measurement);
  			else if (measurement.startsWith("MEAS;DIST,1,"))
    			Distance2 = new String(measurement);
  			else if (measurement.startsWith("MEAS;DIST,2,"))
    			Distance3 = new String(measurement);
  			else if (measurement.startsWith("MEAS;DIST,3,"))
    			Distance4 = new String(measurement);
  			else if (measurement.startsWith("MEAS;DIST,4,"))
    			Distance5 = new String(measurement);
  			else if (measurement.startsWith("OK*9A"))
    			OK = new String(measurement);
  			else if (measurement.startsWith("MEAS;ANGL,0"))
    			Azimuth = new String(measurement);
  			else if (measurement.startsWith("MEAS;ANGL,1,"))
    			Elevation = new String(measurement);
  			else if (measurement.startsWith("MEAS;ANGL,2,"))
    			Bank = new String(measurement);
  			else if (measurement.startsWith("MEAS;ANGL,3,"))
    			Declination = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,0,"))
    			Distance1 = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,1,"))
    			Distance2 = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,2,"))
    			Distance3 = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,3,"))
    			Distance4 = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,4,"))
    			Distance5 = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,5,"))
    			Azimuth = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,6,"))
    			Elevation = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,7,"))
    			Bank = new String(measurement);
  			else if (measurement.startsWith("MEAS;CMBI,8,"))
    			Declination = new String(measurement);
  			else if (measurement.length() >= 9)
  			{
  				// Key-click lines shorter than nine characters are dropped, because the value
  				// reader needs a type character, six digits and a two-character checksum.
  				if (measurement.startsWith("$d") || measurement.startsWith("<$d"))
  					dMeasurement = new String(stripLeadingChars(measurement));
  				else if (measurement.startsWith("$a") || measurement.startsWith("<$a"))
  					aMeasurement = new String(stripLeadingChars(measurement));
  				else if (measurement.startsWith("$e") || measurement.startsWith("<$e"))
  					eMeasurement = new String(stripLeadingChars(measurement));
  				else if (measurement.startsWith("$R") || measurement.startsWith("<$R"))
  					RMeasurement = new String(stripLeadingChars(measurement));
  				else if (measurement.startsWith("$C") || measurement.startsWith("<$C"))
  				{
  					// The first "$C" line fills C1Measurement; every later one overwrites
  					// C2Measurement, so only the most recent second line is kept.
  					if (C1Measurement == null)
  						C1Measurement = new String(stripLeadingChars(measurement));
  					else
  						C2Measurement = new String(stripLeadingChars(measurement));
  				}
  			}
  		}
  	}

	/**
	 * Removes one leading "$" or the two characters "<$", for example "<$d0012348E" becomes
	 * "d0012348E". Other strings are returned unchanged.
	 */
	private String stripLeadingChars(String toStrip)
	{
		if (toStrip.startsWith("$"))
			toStrip = toStrip.substring(1);
		else if (toStrip.startsWith("<$"))
			toStrip = toStrip.substring(2);
		return toStrip;
	}
  	
  	// is this a valid measurement?
  	public boolean measurementIsValid()
  	{
  		boolean bValid = false;
  		// A reading counts as valid with a full key-click d/a/e set or with labelled Distance1,
  		// Azimuth and Elevation.
  		if (dMeasurement != null && aMeasurement != null && eMeasurement != null)
  			bValid = true;
  		else if (Distance1 != null && Azimuth != null && Elevation != null)
  			bValid = true;
  		return bValid;
  	}
  	
  	// is the measurement complete?
  	public boolean measurementComplete()
  	{
  		boolean bComplete = false;
  		// Complete means enough parts have arrived: one of the key-click triples that use d or R
  		// together with a, e or the C lines, or any one distance with Azimuth and Elevation.
  		if (dMeasurement != null && aMeasurement != null && eMeasurement != null)
  			bComplete = true;
  		else if (RMeasurement != null && aMeasurement != null && eMeasurement != null)
  			bComplete = true;
  		else if (dMeasurement != null && C1Measurement != null && eMeasurement != null)
  			bComplete = true;
  		else if (dMeasurement != null && aMeasurement != null && C1Measurement != null)
  			bComplete = true;
  		else if (RMeasurement != null && C1Measurement != null && eMeasurement != null)
  			bComplete = true;
  		else if (RMeasurement != null && aMeasurement != null && C1Measurement != null)
  			bComplete = true;
  		else if (RMeasurement != null && C1Measurement != null && C2Measurement != null)
  			bComplete = true;
  		else if ( (Distance1 != null || Distance2 != null || Distance3 != null || Distance4 != null || Distance5 != null) &&
  				  Azimuth != null && Elevation != null)
  			bComplete = true;
  		else if ( (Distance1 != null || Distance2 != null || Distance3 != null || Distance4 != null || Distance5 != null) &&
  				  Azimuth != null && Elevation != null && OK != null)
  			bComplete = true;
  		return bComplete;
  	}
  	
	public double[] getMeasurementData()
	{		
		double[] measurementData = new double[3];
	
		// Distance1 decides the parser, so a reading whose only distance sits in Distance2 to
		// Distance5 falls through to the key-click parser.
		if (Distance1 != null && Distance1.startsWith("Distance1"))
			parsePLRF15Measurements();
		else if ( (Distance1 != null && Distance1.startsWith("MEAS;DIST,0,")) || 
				  (Distance1 != null && Distance1.startsWith("MEAS;CMBI,0,")))
			parseMOSKITOMeasurements();
		else
			parseKeyClickMeasurements();
		
		measurementData[0] = distance;
		measurementData[1] = azimuth;
		measurementData[2] = elevation;
	
		return measurementData;
	}

	/**
	 * Removes each label and a two-character "cm" suffix, for example "Distance1123.45cm" becomes
	 * "123.45". Azimuth and Elevation keep everything after their label.
	 */
	private void parsePLRF15Measurements()
	{
		double d1 = MediaMapperVMSUtil.getDoubleValue(getSubString(Distance1, "Distance1".length(), Distance1.length() - "cm".length()));
		double d2 = (Distance2 == null) ? 0.0 : MediaMapperVMSUtil.getDoubleValue(getSubString(Distance2, "Distance2".length(), Distance2.length() - "cm".length()));
		double d3 = (Distance3 == null) ? 0.0 : MediaMapperVMSUtil.getDoubleValue(getSubString(Distance3, "Distance3".length(), Distance3.length() - "cm".length()));
		double d4 = (Distance4 == null) ? 0.0 : MediaMapperVMSUtil.getDoubleValue(getSubString(Distance4, "Distance4".length(), Distance4.length() - "cm".length()));
		double d5 = (Distance5 == null) ? 0.0 : MediaMapperVMSUtil.getDoubleValue(getSubString(Distance5, "Distance5".length(), Distance5.length() - "cm".length()));
		
		// Keeps the largest of the five distances, with missing ones counted as 0.0. If every
		// distance is zero or negative, the result stays 0.0.
		distance = 0.0f;
		if (d1 > distance) distance = d1;
		if (d2 > distance) distance = d2;
		if (d3 > distance) distance = d3;
		if (d4 > distance) distance = d4;
		if (d5 > distance) distance = d5;
	
		azimuth = MediaMapperVMSUtil.getDoubleValue(getSubString(Azimuth, "Azimuth".length(), Azimuth.length()));
		elevation = MediaMapperVMSUtil.getDoubleValue(getSubString(Elevation, "Elevation".length(), Elevation.length()));
	}

	private void parseMOSKITOMeasurements()
	{
	// If the distance and azimuth lines come from different families, nothing is parsed and the
	// fields keep their earlier values.
	if ( (Distance1.startsWith("MEAS;DIST,0,") && Azimuth.startsWith("MEAS;ANGL,0")) ||
		 (Distance1.startsWith("MEAS;CMBI,0,") && Azimuth.startsWith("MEAS;CMBI,5,")))	
	{
		double d1 = 0.0f;
		double d2 = 0.0f;
		double d3 = 0.0f;
		double d4 = 0.0f;
		double d5 = 0.0f;
		
		// Reads comma fields 2 and 3 and requires field 2 to be "0". For "MEAS;DIST,0,0,123.4f",
		// field 3 is "123.4f", and dropping its last character leaves "123.4". A null line makes
		// getSplitValue return null, so that slot stays 0.0.
		if ("0".equals(getSplitValue(Distance1, ",", 2)))
		{
			String value = getSplitValue(Distance1, ",", 3);
			d1 = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Distance2, ",", 2)))
		{
			String value = getSplitValue(Distance2, ",", 3);
			d2 = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Distance3, ",", 2)))
		{
			String value = getSplitValue(Distance3, ",", 3);
			d3 = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Distance4, ",", 2)))
		{
			String value = getSplitValue(Distance4, ",", 3);
			d4 = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Distance5, ",", 2)))
		{
			String value = getSplitValue(Distance5, ",", 3);
			d5 = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		distance = 0.0f;
		if (d1 > distance) distance = d1;
		if (d2 > distance) distance = d2;
		if (d3 > distance) distance = d3;
		if (d4 > distance) distance = d4;
		if (d5 > distance) distance = d5;
	
		// Angles with a nonzero field 2 are skipped, and the field keeps its previous value rather
		// than being reset.
		if ("0".equals(getSplitValue(Azimuth, ",", 2)))
		{
			String value = getSplitValue(Azimuth, ",", 3);
			azimuth = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Elevation, ",", 2)))
		{
			String value = getSplitValue(Elevation, ",", 3);
			elevation = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Bank, ",", 2)))
		{
			String value = getSplitValue(Bank, ",", 3);
			bank = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
		if ("0".equals(getSplitValue(Declination, ",", 2)))
		{
			String value = getSplitValue(Declination, ",", 3);
			declination = MediaMapperVMSUtil.getDoubleValue(getSubString(value, 0, value.length() - "f".length()));
		}
	}
	}
	
	/**
	 * Any key-click part that is missing or fails its checksum comes back as NaN.
	 */
	private void parseKeyClickMeasurements()
	{
		distance = getKeyClickMeasurementValue(dMeasurement);
		azimuth = getKeyClickMeasurementValue(aMeasurement);
		elevation = getKeyClickMeasurementValue(eMeasurement);
	}
	
	// the measurement is a type character (d, a or e), a six digit value and a hex checksum
	private double getKeyClickMeasurementValue(String measurement)
	{
		double dValue = Double.NaN;
		// Layout: a type character at index 0, a six-digit value at indexes 1 to 6, and the
		// checksum from index 7 on.
		if (measurement != null && measurement.length() >= 9 && validVectronixCheckSum(measurement))
		{
			char c = measurement.charAt(0);
			long value = MediaMapperVMSUtil.getLongValue(measurement.substring(1, 7));
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "getKeyClickMeasurement(() Vectronix c = " + c + " value = " + value);
			switch (c)
			{
				case 'd':
					// The value is read as hundredths, so 001234 gives 12.34.
					dValue = value / 100.0;
					break;
				case 'a':
					// For example, 15708 gives 1570.8 / 6283.2 × 360 = 90.0.
					dValue = (360.0 * (value / 10.0 / 6283.2));
					break;
				case 'e':
					dValue = (360.0 * (value / 10.0 / 6283.2));
					// Values above 31415 wrap to negative: 59690 first gives about 342.0, then
					// -(360 - 342.0) = -18.0.
					if (value > 31415)
						dValue = 0.0 - (360.0 - dValue);
					break;
				// An unknown type character leaves the result NaN.
				default:
					break;
			}
		}
		return dValue;
	}
	
	/**
	 * Returns null instead of throwing when s is null or the range is out of bounds; the failure
	 * is logged only when the DEBUG property is "1", and the stack trace is printed.
	 */
	private String getSubString(String   s, int from, int to)
	{
		String ss = null;
		try
		{
			ss = s.substring(from, to);
		}
		catch (Exception e)
		{
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.e(TAG, "getSubString() Exception " + s + " " + e.getMessage());
			e.printStackTrace();
		}
		return ss;
	}
	
	/**
	 * Returns the nIndex-th piece of str split on charToSplit. Any exception, such as a null str
	 * or too few pieces, yields null. The separator is used as a regular expression, which matters
	 * only for special characters.
	 */
	private String getSplitValue(String str, String charToSplit, int nIndex)
	{
		String value = null;
	
		try
		{
			String[] sa = str.split(charToSplit);
			if (sa != null && sa.length >= nIndex)
				value = sa[nIndex];
		}
		catch (Exception e)
		{
		}
		
		return value;
	}
	
	private boolean validVectronixCheckSum(String measurement)
	{
		boolean bValidChecksum = false;
		if (measurement != null && measurement.length() >= 9)
		{
			// The checksum is what getIntFromHexValue reads from the characters after index 6,
			// with -1 passed as its second argument.
			int checksum = MediaMapperVMSUtil.getIntFromHexValue(measurement.substring(7), -1);
			int sum = 0;
			// Adds the char codes of the first seven characters. For "d001234" that is
			// 100+48+48+49+50+51+52 = 398, and 398 % 256 = 142 = 0x8E, so "d0012348E" passes.
			for (int i = 0; i < 7; ++i)
				sum += measurement.charAt(i);
			if ((sum % 0x0100) == checksum)
				bValidChecksum = true;
			
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "validVectronixCheckSum() measurement = " + measurement + " checksum = " + checksum + " sum = " + sum + " bValidChecksum = " + bValidChecksum);
		}
		return bValidChecksum;
	}
}
