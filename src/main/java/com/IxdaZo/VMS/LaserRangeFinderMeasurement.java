/*
 * Turns range finder readings plus an optional GPS string into a target position, and keeps the
 * results in the shared `retained` record. Each receive call replaces `retained`, then fills in
 * distance and angles. The parser is picked by device name: a fixed-width checksummed field for a
 * "PLRF25C" device, otherwise a comma-separated HV sentence. It then reads the observer's GPS fix,
 * derives horizontal and vertical distances, and projects the target latitude, longitude and
 * altitude. Two export methods turn `retained` into checksummed sentences, so `setLRFDeviceName`
 * must run before any measurement that should take the fixed-width path.
 */
package com.IxdaZo.VMS;

import android.util.Log;

import java.util.Date;

public class LaserRangeFinderMeasurement {
	
	final String TAG = "LaserRangeFinderMeasurement";

	/**
	 * Null or any name not starting with "PLRF25C" sends every measurement string to the
	 * comma-sentence parser.
	 */
	String LRFDeviceName = null;
	
	/**
	 * Raw strings from the last receive; the Vectronix overloads update only `gps`, so
	 * `measurement` keeps whatever `measurementReceived` last stored.
	 */
	String measurement;
	String gps;
	
	/**
	 * Replaced with a new object, not cleared, on each receive or reset, so a reference taken
	 * earlier keeps the old values.
	 */
	public RetainLRFMeasurement retained = null;
	
	static double PIdiv180 = Math.PI / 180;  // precompute Math.PI / 180
	static double OneEightyDivPI = 180 / Math.PI;  // precompute
	
	/**
	 * Hex digit for each nibble value 0 to 15, indexed by `byte2Hex`.
	 */
	final String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7",
                                  "8", "9", "A", "B", "C", "D", "E", "F"};	
	
	public LaserRangeFinderMeasurement() {
		retained = new RetainLRFMeasurement();
	}
	
	public void setLRFDeviceName(String _LRFDeviceName) {
		LRFDeviceName = _LRFDeviceName;
	}

	/**
	 * The call order matters: the measurement must set units, slope and inclination, and the GPS
	 * must set the observer position before `calculateTargetGPS` reads both. A null GPS string
	 * leaves the observer at the defaults, yet the target is still computed.
	 */
	public void measurementReceived(String measurement_message, String gps_message) {
		measurement = measurement_message;
		gps = gps_message;

		// A fresh record keeps values from an earlier message from mixing into this one.
		retained = new RetainLRFMeasurement();  // reset current retained data
		processMeasurement(measurement);
		processGPS(gps);
		calculateTargetGPS(retained);
		retained.bMeasurementReceived = true;
		
		if (System.getProperty("DEBUG", "0").equals("1"))
		  Log.w(TAG, "measurementReceived() " + measurement_message + " " + gps_message + " " + System.currentTimeMillis());
	}

	//
	// integrate vectronix measurement messages and gps 
	//
	public void measurementVectronixReceived(String dMeasurement, String aMeasurement, String eMeasurement, String gps_message) {
		// Each of the three strings sets one field, and every case recomputes the derived
		// distances. So whichever string comes last sees all three values, and the final result
		// does not depend on their order. When GPS is null the target fields stay 0.
		gps = gps_message;

		retained = new RetainLRFMeasurement();  // reset current retained data
		processMeasurement(dMeasurement);  // distance
		processMeasurement(aMeasurement);  // azimuth
		processMeasurement(eMeasurement);  // elevation
		if (gps != null) {
		  processGPS(gps);
		  calculateTargetGPS(retained);
		}
        retained.bMeasurementReceived = true;
		
		if (System.getProperty("DEBUG", "0").equals("1"))
		  Log.w(TAG, "measurementVectronixReceived() d = " + dMeasurement + " a = " + aMeasurement + " e = " + eMeasurement + " " + gps_message + " " + System.currentTimeMillis());
	}	

	//
	// valid VectronixMeasurement and gps 
	//
	public void measurementVectronixReceived(VectronixMeasurement vm, String gps_message) {
		// The array is read as slope in metres, azimuth in degrees and inclination in degrees at
		// indexes 0 to 2. The received flag is set only when `vm` is non-null, even if its data
		// array was null.
		gps = gps_message;

		retained = new RetainLRFMeasurement();  // reset current retained data
		if (vm != null) {
		  double[] measurement = vm.getMeasurementData();
		  if (measurement != null) {
		    retained.slopeUnits = "M";
		    retained.horizontalUnits = retained.slopeUnits;
		    retained.verticalUnits = retained.slopeUnits;
		    retained.azmiuthUnits = "D";
		    retained.inclinationUnits = retained.azmiuthUnits;
		    retained.measureSlope = measurement[0];
		    retained.measureAzimuth = measurement[1];
		    retained.measureInclination = measurement[2];
		    // The device gives only slope distance, so the measured vertical and horizontal fields
		    // mirror the calculated ones.
		    retained.calcVertical = calcVerticalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
		    retained.measureVertical = retained.calcVertical;
		    retained.calcHorizontal = calcHorizontalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
     		retained.measureHorizontal = retained.calcHorizontal;
 		  }
		  if (gps != null) {
		      processGPS(gps);
		      calculateTargetGPS(retained);
			  if (System.getProperty("DEBUG", "0").equals("1"))
			      Log.w(TAG, "measurementVectronixReceived() gps_message = " + gps_message + " retained.measureSlope = " + retained.measureSlope 
					   + " retained.measureAzimuth = " + retained.measureAzimuth + " retained.measureInclination = " + retained.measureInclination 
					   + " retained.calcVertical = " + retained.calcVertical + " retained.calcHorizontal = " + retained.calcHorizontal 
					   + " retained.measureHorizontal = " + retained.measureHorizontal + " retained.declination = " + retained.declination + " retained.declinationUnits = " + retained.declinationUnits + System.currentTimeMillis());
   		  }
		  retained.bMeasurementReceived = true;
		}
	}	

    /**
     * The device name set here stays in effect, so later comma sentences go to the fixed-width
     * branch, and the parsed values land in the current `retained`.
     */
    public void runVectronixTests() {
    	
    	// test Vectronix measurement processing
    	setLRFDeviceName("PLRF25C BT S/N 11-004");
    	String d = "d00575095";
    	String a = "a03825699";
    	String e = "e0614569B";

    	processMeasurement(d);
    	processMeasurement(a);
    	processMeasurement(e);

	}
	
	/**
	 * Builds the HV sentence: horizontal, azimuth, inclination and slope, each followed by its
	 * units. The checksum is computed before "$" is prepended, so it covers only the text between
	 * "$" and "*". Doubles print in Java form, e.g. 0.0.
	 */
	public String generateLTICompatibleLRFMessageFromRetainedMeasurement() {
		StringBuffer sb = new StringBuffer();
		sb.append("PLTIT,HV,");
		sb.append(retained.measureHorizontal + "," + retained.horizontalUnits + ",");
		sb.append(retained.measureAzimuth + "," + retained.azmiuthUnits + ",");
		sb.append(retained.measureInclination + "," + retained.inclinationUnits + ",");
		sb.append(retained.measureSlope + "," + retained.slopeUnits);

		String checkSum = computeChecksum(sb.toString());
		sb.append("*" + checkSum);
		return "$" + sb.toString();
	}

	private void processMeasurement(String measurement) {
		if (measurement == null)
			return;

        // The device-name prefix alone picks the format; any string can reach either branch.
        if (LRFDeviceName != null && LRFDeviceName.startsWith("PLRF25C")) {

            if (LRFDeviceName == null || !LRFDeviceName.startsWith("PLRF25C"))
	             return;
	     
	         // process Vectronix data: type character, 6 digit value, 2 hex digit checksum
	 
	         retained.slopeUnits = "M";  // same as measureSlope
	         // Units are fixed for this device and are set before the length and checksum checks,
	         // so a rejected field still leaves them set.
	         retained.horizontalUnits = retained.slopeUnits;  // same as measureSlope
	         retained.verticalUnits = retained.slopeUnits;  // same as measureSlope
	         retained.azmiuthUnits = "D";
	         retained.inclinationUnits = retained.azmiuthUnits;
	         
	         // Needs a type character, six digits at indexes 1 to 6 and a checksum from index 7.
	         if (measurement.length() >= 9) {
	         } else {
	        	 return;
	         }
	         
		     // A bad checksum drops the field silently and leaves the earlier values as they were.
		     if (!validVectronixCheckSum(measurement))
		   	   return;
	         
	         char c = measurement.charAt(0);
	         // The six digits are read as a decimal integer; the type character picks the target
	         // field below.
	         long value = getLongValue(measurement.substring(1, 7));
	         if (System.getProperty("DEBUG", "0").equals("1"))
	             Log.w(TAG, "processMeasurement() Vectronix c = " + c + " value = " + value);
	         switch (c) {
	           case 'a': 
	        	 // Example: value 31416 gives 3141.6 / 6283.2 * 360 = 180 degrees azimuth.
	        	 retained.measureAzimuth = (value / 10.0) / 6283.2 * 360.0;
	             retained.calcVertical = calcVerticalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	             retained.measureVertical = retained.calcVertical;
	             retained.calcHorizontal = calcHorizontalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	     		 retained.measureHorizontal = retained.calcHorizontal;
	        	 break;
	           case 'd': 
	        	 // The value is in hundredths, e.g. 57509 becomes 575.09 with units "M".
	        	 retained.measureSlope = (value / 100.0);
  	             retained.calcVertical = calcVerticalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	             retained.measureVertical = retained.calcVertical;
	             retained.calcHorizontal = calcHorizontalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	     		 retained.measureHorizontal = retained.calcHorizontal;
	        	 break;
	           case 'e': 
	        	 retained.measureInclination = (value / 10.0) / 6283.2 * 360.0;
	        	 // Readings above half a turn become negative angles. Example: value 47124 gives
	        	 // 270 degrees, then 0 - (360 - 270) = -90.
	        	 if (value > 31415)
	        	   retained.measureInclination = 0 - (360.0 - retained.measureInclination);
	             retained.calcVertical = calcVerticalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	             retained.measureVertical = retained.calcVertical;
	             retained.calcHorizontal = calcHorizontalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	     		 retained.measureHorizontal = retained.calcHorizontal;
	        	 break;
	         }

			 if (System.getProperty("DEBUG", "0").equals("1"))
	           Log.w(TAG, "processMeasurement() measurement = " + measurement + " retained.measureSlope = " + retained.measureSlope + " retained.measureAzimuth = " + retained.measureAzimuth + " retained.measureInclination = " + retained.measureInclination 
	        		  + " retained.calcVertical = " + retained.calcVertical  + " retained.calcHorizontal = " + retained.calcHorizontal  + " retained.measureHorizontal = " + retained.measureHorizontal);  			          
		}
		else {
		    // measurement := $PLTIT,HV,329.948,M,27.154,D,-1.446,D,331.086,M*5E
		    String[] measurement_parts = measurement.split(",");
            if (measurement_parts == null)
	          return;
		   
			boolean bLRF = false;
			boolean bHV = false;
			for (int i = 0; i < measurement_parts.length; i++) {
	  		  switch (i) {
	  		    case 0: 
	  		      // The id and "HV" must both match or no later field is stored, though the loop
	  		      // still walks every part.
	  		      if (measurement_parts[i].equals("$PLTIT") || measurement_parts[i].equals("$PTNLA"))
	  			    bLRF = true;
	  			  break;
	  		    case 1:
	  			  if (measurement_parts[i].equals("HV"))
	  			    bHV = true;
	  			  break;
    	        case 2: 
	  			  if (bLRF && bHV) {
	  		        retained.measureHorizontal = getDoubleValue(measurement_parts[i]);
	  			  } 	  			  
 	  		      break;
	  		    case 3: 
	  			  if (bLRF && bHV) {
		  		      retained.horizontalUnits = measurement_parts[i];
	  		        }
	  		      break;
	  		    case 4: 
	  			  if (bLRF && bHV) {
		  			retained.measureAzimuth = getDoubleValue(measurement_parts[i]);
	  		        }
	  		      break;
	  		    case 5: 
	  			  if (bLRF && bHV) {
	  		        retained.azmiuthUnits = measurement_parts[i];
	  		        }
	  		      break;
   	  		    case 6: 
	  			  if (bLRF && bHV) {
	  		        retained.measureInclination = getDoubleValue(measurement_parts[i]);
	  		        }
	  		      break;
	  		    case 7: 
	  			  if (bLRF && bHV) {
	  		        retained.inclinationUnits = measurement_parts[i];
	  		        }
	  		      break;
	  		    case 8: 
	  			  if (bLRF && bHV) {
	  		          retained.measureSlope = getDoubleValue(measurement_parts[i]);
	  		          // Index order ensures inclination (index 6) is already parsed here. The
	  		          // measured vertical comes from slope and horizontal by Pythagoras; the
	  		          // calculated pair comes from slope and inclination.
	  		          retained.measureVertical = calcVertical(retained.measureSlope, retained.measureHorizontal);
	  		          retained.calcVertical = calcVerticalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	  		          retained.calcHorizontal = calcHorizontalFromSlopeAngle(retained.measureSlope,retained.measureInclination);
	  		        }
	  		      break;
	  		    case 9: 
	  			  if (bLRF && bHV) {
	  			    // Units are the text before "*"; the checksum text after it is dropped. A part
	  			    // without "*" leaves the units unchanged.
	  			    if (measurement_parts[i].indexOf('*') != -1) {
	  				  retained.slopeUnits = measurement_parts[i].substring(0, measurement_parts[i].indexOf('*'));	  				  
	  				  retained.verticalUnits = retained.slopeUnits;  // same as measureSlope
	  				}
	  		        }
	  		      break;
	  		    default: 
	  		    	break;
	  		  }
			}
		}
	}
	
	/**
	 * Sums the character codes of the first seven characters, takes the sum mod 256 and compares
	 * it with the hex value parsed from index 7 onward. The sum mod 256 lies between 0 and 255.
	 */
	private boolean validVectronixCheckSum(String measurement) {
	       boolean bValidChecksum = false;
      
	       if (measurement == null) return bValidChecksum;
	       if (measurement.length() < 9) return bValidChecksum;
	       int checksum = MediaMapperVMSUtil.getIntFromHexValue(measurement.substring(7), -1);
		   int sum = 0;
	       for (int i = 0; i < 7; i++) {  // sum all first 7 characters (sum of 00 to FF)
	    	   sum += measurement.charAt(i);
	       }
	       if (sum % 256 == checksum)
	    	   bValidChecksum = true;

      	   if (System.getProperty("DEBUG", "0").equals("1"))
      	     Log.w(TAG, "validVectronixCheckSum() measurement = " + measurement + " checksum = " + checksum + " sum = " + sum + " bValidChecksum = " + bValidChecksum);
      	
	       return bValidChecksum;
	}

	/**
	 * Returns sqrt(slope² - horizontal²), cut down (not rounded) to two decimals by the int cast.
	 * Example: slope 5, horizontal 3 gives 4.0. It returns 0 if either input is not positive or if
	 * horizontal is at least the slope.
	 */
	private double calcVertical(double dSlope, double dHorizontal) {
	  double vertical_calc = 0;
      if ((dSlope > 0) && (dHorizontal > 0)) {
        double a = (dSlope * dSlope) - (dHorizontal * dHorizontal);
        if (a > 0) {
          vertical_calc = Math.sqrt(a);
          int round = (int)(vertical_calc * 100);
          vertical_calc = round / 100.0;
         }
      }						                 
	  return vertical_calc;
	}
	
	  /**
	   * Uses the absolute angle, so the result has the slope's sign whether the target is up or
	   * down; `calculateTargetGPS` uses the inclination's sign instead. Example: slope 100 at 30
	   * degrees gives 50.
	   */
	  private double calcVerticalFromSlopeAngle(double dSlope, double dAngle) {
          double angle = dAngle;
	      if (angle < 0) angle = 0 - dAngle;
          double deg = Math.sin(Math.PI * (angle) / 180);
          double vertical_calc = deg * dSlope;
      	  if (System.getProperty("DEBUG", "0").equals("1"))
      	    Log.w(TAG, "calcVerticalFromSlopeAngle() dSlope=" + dSlope + " dAngle=" + dAngle + " deg=" + deg + " angle=" + angle + " vertical_calc=" + vertical_calc);
          if (dAngle == 0) vertical_calc = 0;
          return vertical_calc;
      }
	  
	  /**
	   * sin(angle) * slope / tan(angle) is slope * cos(angle); e.g. slope 100 at 60 degrees gives
	   * 50. At angle 0 the division would be 0/0 (NaN), so that case is replaced by the slope
	   * itself.
	   */
	  private double calcHorizontalFromSlopeAngle(double dSlope, double dAngle) {
          double angle = dAngle;
	      if (angle < 0) angle = 0 - dAngle;
          double deg = Math.sin(Math.PI * (angle) / 180);
          double vertical_calc = deg * dSlope;

          deg = Math.tan(Math.PI * (angle) / 180);
          double horizontal_calc = vertical_calc / deg;
      	  if (System.getProperty("DEBUG", "0").equals("1"))
      	    Log.w(TAG, "calcHorizontalFromSlopeAngle dSlope=" + dSlope + " dAngle=" + dAngle + " deg=" + deg + " angle=" + angle + " horizontal_calc=" + horizontal_calc);
          if (dAngle == 0) horizontal_calc = dSlope;
          return horizontal_calc;
      }


	
	private double getDoubleValue(String fromString) {
		return MediaMapperVMSUtil.getDoubleValue(fromString);
	}

	private long getLongValue(String fromString) {
		return MediaMapperVMSUtil.getLongValue(fromString);
	}

	/**
	 * Fields are "$GPS", latitude, longitude, altitude and epoch milliseconds. A missing trailing
	 * field keeps its default, e.g. the time stays at the moment `retained` was created.
	 */
	private void processGPS(String gps) {
		if (gps == null)
			return;

   	  	// gps := $GPS,32.3456,-86.7234,186,1234567890000
		String[] gps_parts = gps.split(",");
          if (gps_parts == null)
	      return;
		   
		boolean bGPS = false;
		for (int i = 0; i < gps_parts.length; i++) {
  		  switch (i) {
  		    case 0: 
  		      if (gps_parts[i].equals("$GPS"))
  			    bGPS = true;
  			  break;
  		    case 1:
  			  if (bGPS) {
	  		        retained.gpsLatitude = getDoubleValue(gps_parts[i]);
	  			  } 	  			  
	  		      break;
	  		    case 2: 
	  			  if (bGPS) {
	  		        retained.gpsLongitude = getDoubleValue(gps_parts[i]);
		  		      }
	  		      break;
	  		    case 3: 
	  			  if (bGPS) {
		  		        retained.gpsAltitude = getDoubleValue(gps_parts[i]);
	  		        }
	  		      break;
	  		    case 4: 
	  			  if (bGPS) {
	  		        retained.gpsDateTime = getLongValue(gps_parts[i]);
	  		        }
	  		      break;
	  		    default: 
	  		    	break;
	  		  }
		}
	}

	/**
	 * Adds declination to the azimuth to get the bearing, converts horizontal distance from feet
	 * when its units start with "F", and divides by a 6371000 m sphere radius to get an angular
	 * distance. It then applies the spherical destination-point formula from the observer's
	 * position.
	 */
	private void calculateTargetGPS(RetainLRFMeasurement rm) {

	    double Latitude1 = degrees2Radians(rm.gpsLatitude);
	    double Longitude1 = degrees2Radians(rm.gpsLongitude);	    
	    rm.declination = MediaMapperVMSUtil.getDeclination(rm.gpsLatitude, rm.gpsLongitude, rm.gpsAltitude, rm.gpsDateTime);     
		double Bearing = degrees2Radians((rm.measureAzimuth + rm.declination) % 360.0);
		double Distance = (rm.horizontalUnits.toUpperCase().startsWith("F")) ? rm.calcHorizontal * 0.3048 : rm.calcHorizontal;
		Distance = Distance / 6371000.0 ;  // 6371000 earth radius in meters

	    double Latitude2 = Math.asin(Math.sin(Latitude1) * Math.cos(Distance) +
	                                     Math.cos(Latitude1) * Math.sin(Distance) * Math.cos(Bearing));

	    double Longitude2 = Longitude1 + Math.atan2(Math.sin(Bearing) * Math.sin(Distance) * Math.cos(Latitude1),
	                                               Math.cos(Distance) - Math.sin(Latitude1) * Math.sin(Latitude2));

	    // Brings longitude back to the range -π to π. Example: 190 degrees gives (190 + 540) % 360
	    // - 180 = -170.
	    Longitude2 = (Longitude2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

	    rm.gpsTargetLatitude = radians2Degrees(Latitude2);
	    rm.gpsTargetLongitude = radians2Degrees(Longitude2);
	    
	    // Positive inclination adds the vertical offset and any other value subtracts it; at zero
	    // inclination the vertical is 0, so the altitude is unchanged.
	    double alt = (rm.verticalUnits.toUpperCase().startsWith("F")) ? rm.calcVertical * 0.3048 : rm.calcVertical;
	    if (rm.measureInclination > 0)
	      rm.gpsTargetAltitude = rm.gpsAltitude + alt;
	    else
		      rm.gpsTargetAltitude = rm.gpsAltitude - alt;
	    }
	
	  //  convert degrees to radians
	  private double degrees2Radians(double degrees) {
		  return PIdiv180 * degrees;
	  }
	 
	  //  convert radians to degrees
	  private double radians2Degrees(double radians) {
		  return OneEightyDivPI * radians;
	  }		
		
	/**
	 * XOR of every character, as two hex digits. Example: "AB" gives 0x41 ^ 0x42 = 0x03, shown as
	 * "03". `byte2Hex` indexes `hex` by the result / 16, which fits only while the result is below
	 * 256.
	 */
	private String computeChecksum(String s) {
		int i;
		char[] cs = s.toCharArray();
		int cc = 0;
		String r;

		for (i = 0; i < cs.length; i++) {
			cc = cc ^ cs[i];
		}
		r = byte2Hex(cc);
		return r;
	}

	// convert byte cc to Hex characters
	private String byte2Hex(int cc) {
		// Example: cc = 94 gives 5 and 14, i.e. "5E".
		int i1 = cc / 16;
		int i2 = cc % 16;
		return hex[i1] + hex[i2];
	}
	
	public String saveMeasurement(boolean bSave) {

		  // Clears the received flag first, so the same measurement is not reported as new again.
		  retained.bMeasurementReceived = false;

		  StringBuffer sb = new StringBuffer();
		  sb.append("PRHS ,LRF,SD,");
		  sb.append(retained.measureSlope + "," + retained.slopeUnits + ",");
		  sb.append(retained.measureHorizontal + "," + retained.horizontalUnits + ",");
		  sb.append(retained.calcHorizontal + "," + retained.horizontalUnits + ",");
		  sb.append(retained.measureVertical + "," + retained.verticalUnits + ",");
		  sb.append(retained.calcVertical + "," + retained.verticalUnits + ",");
		  sb.append(retained.measureInclination + "," + retained.inclinationUnits + ",");
		  sb.append(retained.measureAzimuth + "," + retained.azmiuthUnits + ",");
		  sb.append(retained.declination + "," + retained.declinationUnits + ",");
		  // The epoch value is written twice: once as a number and once as `Date.toString()` in
		  // the default time zone.
		  sb.append(retained.gpsDateTime + "," + new Date(retained.gpsDateTime).toString() + ",");
		  sb.append(retained.gpsLatitude + "," + retained.gpsLongitude + "," + retained.gpsAltitude + ",");
		  sb.append(retained.gpsTargetLatitude + "," + retained.gpsTargetLongitude + "," + retained.gpsTargetAltitude);
        
		  // Same XOR checksum as the HV sentence, over the text between "$" and "*".
		  String checkSum = computeChecksum(sb.toString());
		  sb.append("*" + checkSum);
		  return "$" + sb.toString();	
	}

	public void resetLRFMeasurement() {
	    // A new record has the flag false already; setting it here changes nothing.
	    retained = new RetainLRFMeasurement();  // reset current retained data
		retained.bMeasurementReceived = false;
	}
	
	/**
	 * Holds one measurement's values. Unit strings stay empty until a parser sets them, except the
	 * declination units, which start as "D".
	 */
	class RetainLRFMeasurement {
		
		// LTI data
    	public double measureSlope = 0.0;
    	public String slopeUnits = "";
    	public double measureHorizontal = 0.0;
    	public String horizontalUnits = "";
    	public double calcHorizontal = 0.0;
    	public double measureVertical = 0.0;
    	public double calcVertical = 0.0;
    	public String verticalUnits = "";
    	public double measureInclination = 0.0;
    	public String inclinationUnits = "";
    	public double measureAzimuth = 0.0;
    	public String azmiuthUnits = "";
    	public double declination = 0.0;
    	public String declinationUnits = "D";
    	public double gpsLatitude = 0.0;
    	public double gpsLongitude = 0.0;
    	public double gpsAltitude = 0.0;
    	/**
    	 * Defaults to the creation time, so declination is looked up for "now" when the GPS string
    	 * carries no time.
    	 */
    	public long gpsDateTime = System.currentTimeMillis(); 
    	public double gpsTargetLatitude = 0.0;
    	public double gpsTargetLongitude = 0.0;
    	public double gpsTargetAltitude = 0.0;
    	public boolean bMeasurementReceived = false;
    	public String imageFileName = null;
		
        public RetainLRFMeasurement(){
		}
	}
		
}
