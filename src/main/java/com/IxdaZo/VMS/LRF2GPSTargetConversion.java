/*
 * Turns one laser rangefinder HV sentence and the device's NMEA RMC/GGA sentences into an RMC and
 * GGA pair that gives the target's position instead of the device's. The static entry method
 * resets the shared static retain record and fills it by parsing the rangefinder fields and then
 * each GPS sentence. It then moves the device position along the declination-corrected azimuth by
 * the horizontal distance on a spherical Earth, and formats the result with new checksums. Every
 * step reads and writes that one static record instead of passing values, so the steps must run in
 * this order, and a constructor call must come first to create the record. A second public method
 * skips the rangefinder and builds a test pair from the source position with several fixed field
 * values.
 */
package com.IxdaZo.VMS;

import android.util.Log;

// --------------------------------------------------------------------------------------
// LRF2GPSTargetConversion

/**
 * LRF2GPSTargetConversion
 * <p/>
 * Helper class to calculate the Target GPS location using the LRF and the current GPS information when the LRF measurement was taken
 */
public class LRF2GPSTargetConversion {
    // Constants
    static final String TAG = "LRF2GPSTargetConversion";
    /**
     * Used by degrees2Radians and the two slope-angle helpers, so 90 degrees times this gives pi/2
     * radians.
     */
    static final double PiDiv180 = Math.PI / 180.0;
    static final double OneEightyDivPi = 180.0 / Math.PI;
    /**
     * Lookup for byte2Hex: index 0..15 gives one uppercase hex digit, so 0x4A becomes "4" followed
     * by "A".
     */
    static final String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    /**
     * RetainLRFMeasurement
     * <p/>
     * Supporting class to store intermediate calculations
     */
    class RetainLRFMeasurement {
        /**
         * The measure fields hold values parsed from the rangefinder and the calc fields hold
         * values derived from them. Each units string is tested only for a leading "F" (feet);
         * anything else, including empty, is treated as meters by calculateTargetGPS.
         */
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
        /**
         * Set by calculateTargetGPS from the device position and time, then added to the magnetic
         * azimuth to get the bearing actually used.
         */
        public double declination = 0.0;
        public String declinationUnits = "D";
        public double gpsLatitude = 0.0;
        public double gpsLongitude = 0.0;
        public double gpsAltitude = 0.0;
        /**
         * Defaults to the current time until a valid RMC replaces it, and feeds the declination
         * lookup.
         */
        public long gpsDateTime = System.currentTimeMillis();
        public String gpsSpeed = "";
        public String gpsBearing = "";
        public String gpsDate = "";
        /**
         * Stays empty until a valid RMC is parsed; the static entry method treats an empty value
         * as "no device fix" and returns null.
         */
        public String gpsTime = "";
        public String gpsMagneticVariation = "";
        public int gpsFixQuality = 0;
        public int gpsNumberOfSatellites = 0;
        public double gpsHDOP = 0.0;
        public double gpsHeightOfGeoid = 0.0;
        public double gpsTargetLatitude = 0.0;
        public double gpsTargetLongitude = 0.0;
        public double gpsTargetAltitude = 0.0;
        public boolean bMeasurementReceived = false;

        /**
         * reset() does not touch this field, so its value carries over between conversions.
         */
        public String imageFileName = null;

        // RetainLRFMeasurement()
        public RetainLRFMeasurement() {
        }

        // reset()

        /**
         * reset
         * <p/>
         * Reset all class members
         */
        public void reset() {
            // Restores the same defaults as the field initialisers, including a fresh timestamp
            // and "D" for declination units. Both conversion methods call this first, so values
            // from the previous sentences cannot leak into the next result.
            measureSlope = 0.0;
            slopeUnits = "";
            measureHorizontal = 0.0;
            horizontalUnits = "";
            calcHorizontal = 0.0;
            measureVertical = 0.0;
            calcVertical = 0.0;
            verticalUnits = "";
            measureInclination = 0.0;
            inclinationUnits = "";
            measureAzimuth = 0.0;
            azmiuthUnits = "";
            declination = 0.0;
            declinationUnits = "D";
            gpsLatitude = 0.0;
            gpsLongitude = 0.0;
            gpsAltitude = 0.0;
            gpsDateTime = System.currentTimeMillis();
            gpsSpeed = "";
            gpsBearing = "";
            gpsDate = "";
            gpsTime = "";
            gpsMagneticVariation = "";
            gpsFixQuality = 0;
            gpsNumberOfSatellites = 0;
            gpsHDOP = 0.0;
            gpsHeightOfGeoid = 0.0;
            gpsTargetLatitude = 0.0;
            gpsTargetLongitude = 0.0;
            gpsTargetAltitude = 0.0;
            bMeasurementReceived = false;
        }
    }

    /**
     * Single record shared by every static method and every instance; it is null until a
     * constructor runs, and each new instance replaces it.
     */
    static RetainLRFMeasurement retain = null;

    // --------------------------------------------------------------------------------------
    // LRF2GPSTargetConversion()
    public LRF2GPSTargetConversion() {
        // Creating any instance (re)initialises the shared record that the static entry method
        // depends on.
        retain = new RetainLRFMeasurement();
    }

    // --------------------------------------------------------------------------------------
    // getLRF2GPSTargetGPRMC()

    /**
     * getLRF2GPSTargetGPRMC
     * <p/>
     * Calculates the Target GPS coordinates given current GPS and LRF sample measurement, GPRMC Version
     *
     * @param LRFMeasurement Current LRF Measurement
     * @param GPSNMEASource1 Base NMEA GPS string, populates latitude/longitude in final GPRMC/GGA NMEA sequence
     * @param GPSNMEASource2 Base NMEA GPS string sequence, used to populate Fix Quality, Number of satellites, hdop, height of geoid etc ...
     * @return String containing the GPRMC, GPGGA sequence constructed from calculated Target coordinates
     */
    public static String[] getLRF2GPSTargetGPRMC(String LRFMeasurement, String GPSNMEASource1, String GPSNMEASource2) {
        // Stays null, and is returned as null, when the measurement or the first source is missing
        // or when no valid RMC was found.
        String bReturn[] = null;
        if ((LRFMeasurement == null) || (GPSNMEASource1 == null))
            return (bReturn);

        // A second source parsed after the first overwrites position and time if it is also a
        // valid RMC, or only fills the fix-quality fields if it is a GGA.
        retain.reset();
        processMeasurement(LRFMeasurement);
        processGPSNMEA(GPSNMEASource1);
        if (GPSNMEASource2 != null)
            processGPSNMEA(GPSNMEASource2);
        // No RMC with a valid fix was parsed, so there is no device position to start from.
        if (retain.gpsTime.length() == 0)
            return (bReturn);
        // The calculation needs both the measurement and the device position in place, and the
        // formatter reads the target values it writes.
        calculateTargetGPS(retain);
        bReturn = createTargetGPSDetails(retain);

        // Diagnostic logging happens only when the JVM system property DEBUG equals "1".
        if (System.getProperty("DEBUG", "0").equals("1")) {
            Log.w(TAG, "getLRF2GPSTargetGPRMC() Source = " + GPSNMEASource1 + "\n" + GPSNMEASource2);
        }


        // The formatter always returns two strings; the check only guards the indexed logging.
        if ((bReturn != null) && (bReturn.length == 2)) {
            if (System.getProperty("DEBUG", "0").equals("1")) {
                Log.w(TAG, "getLRF2GPSTargetGPRMC() Target = " + bReturn[0] + "\n" + bReturn[1]);
            }
        }

        return (bReturn);
    }

    /**
     * Test variant that needs both sources and never reads a rangefinder measurement. It uses the
     * parsed device position as the target, then changes the latitude and formats with fixed
     * values. Unlike the static method, it does not check that a valid RMC was found.
     */
    public String[] getTest4KenGPSTargetGPRMC(String GPSNMEASource1, String GPSNMEASource2) {
        String bReturn[] = null;
        if ((GPSNMEASource1 == null) || (GPSNMEASource2 == null))
            return (bReturn);

        retain.reset();
        processGPSNMEA(GPSNMEASource1);
        processGPSNMEA(GPSNMEASource2);

        // Use the source location as the target location
        retain.gpsTargetLatitude = retain.gpsLatitude;
        retain.gpsTargetLongitude = retain.gpsLongitude;
        retain.gpsTargetAltitude = 999999999.0;

        // Replace the latitude by its whole degrees plus a fixed fraction (away from zero)
        long lLat = (long) retain.gpsTargetLatitude;
        // The long cast truncates toward zero, so 45.678 becomes 45.123451789 and -33.9 becomes
        // -33.123451789; the sign and whole degrees are kept.
        double dLat = lLat;
        if (dLat < 0.0)
            dLat -= 0.123451789;
        else
            dLat += 0.123451789;
        retain.gpsTargetLatitude = dLat;

        // This formatter also writes fixed speed, bearing and satellite values back into the
        // shared record.
        bReturn = createTargetGPSDetails4Ken(retain);

        if (System.getProperty("DEBUG", "0").equals("1")) {
            Log.w(TAG, "getTest4KenGPSTargetGPRMC() Source = " + GPSNMEASource1 + "\n" + GPSNMEASource2);
        }


        if ((bReturn != null) && (bReturn.length == 2)) {
            if (System.getProperty("DEBUG", "0").equals("1")) {
                Log.w(TAG, "getTest4KenGPSTargetGPRMC() Target = " + bReturn[0] + "\n" + bReturn[1]);
            }
        }

        return (bReturn);
    }

    // --------------------------------------------------------------------------------------
    // processMeasurement()

    /**
     * processMeasurement
     * <p/>
     * Breaks the supplied LRF measurement into parts
     * <p/>
     * LRF is formatted as follows
     * <p/>
     * "$PLTIT,HV,12.8,M,94.2064,D,193.53,D,0.9*A"
     * 0 = $PLTIT (or $PTNLA)
     * 1 = HV
     * 2 = Horizontal distance value
     * 3 = Horizontal distance units (M=Metres, F=Feet)
     * 4 = Azimuth
     * 5 = Azimuth units (D=Degrees)
     * 6 = Inclination angle
     * 7 = Inclination angle units (D=Degrees)
     * 8 = Slope distance
     * 9 = Slope distance units (M=Meters, F=Feet), followed by "*" and the checksum
     *
     * @param LRFMeasurement - Raw LRF mesaurement
     */
    private static void processMeasurement(String LRFMeasurement) {
        // Fields are read by their position in the split array. Values are stored only when field
        // 0 is one of the two known tags and field 1 is "HV"; otherwise the record keeps its reset
        // zeros. A sentence with fewer fields leaves the later values at zero.
        String fld[] = null;

        if (LRFMeasurement != null) {
            fld = LRFMeasurement.split(",");
            if (fld != null) {
                boolean bProprietory = false;
                boolean bHV = false;
                for (int i = 0; i < fld.length; i++) {
                    switch (i) {
                        case 0: {
                            if ((fld[i].equals("$PLTIT")) || (fld[i].equals("$PTNLA")))
                                bProprietory = true;
                            break;
                        }
                        case 1: {
                            if (fld[i].equals("HV"))
                                bHV = true;
                            break;
                        }
                        case 2: {
                            if ((bProprietory == true) && (bHV == true))
                                retain.measureHorizontal = MediaMapperVMSUtil.getDoubleValue(fld[i]);
                            break;
                        }
                        case 3: {
                            if ((bProprietory == true) && (bHV == true))
                                retain.horizontalUnits = fld[i];
                            break;
                        }
                        case 4: {
                            if ((bProprietory == true) && (bHV == true))
                                retain.measureAzimuth = MediaMapperVMSUtil.getDoubleValue(fld[i]);
                            break;
                        }
                        case 5: {
                            if ((bProprietory == true) && (bHV == true))
                                retain.azmiuthUnits = fld[i];
                            break;
                        }
                        case 6: {
                            if ((bProprietory == true) && (bHV == true))
                                retain.measureInclination = MediaMapperVMSUtil.getDoubleValue(fld[i]);
                            break;
                        }
                        case 7: {
                            if ((bProprietory == true) && (bHV == true))
                                retain.inclinationUnits = fld[i];
                            break;
                        }
                        case 8: {
                            if ((bProprietory == true) && (bHV == true)) {
                                retain.measureSlope = MediaMapperVMSUtil.getDoubleValue(fld[i]);
                                // This case runs after cases 2 and 6 in the loop, so horizontal
                                // distance and inclination are already stored when these three
                                // derived values are computed from the slope distance.
                                retain.measureVertical = calcVertical(retain.measureSlope, retain.measureHorizontal);
                                // The angle-based values use only slope and inclination: slope 10
                                // at 30 degrees gives vertical 5.0 and horizontal about 8.66. The
                                // target position uses these values, not the measured horizontal.
                                retain.calcVertical = calcVerticalFromSlopeAngle(retain.measureSlope, retain.measureInclination);
                                retain.calcHorizontal = calcHorizontalFromSlopeAngle(retain.measureSlope, retain.measureInclination);
                            }
                            break;
                        }
                        case 9: {
                            if ((bProprietory == true) && (bHV == true)) {
                                // Strips the "*checksum" suffix from the last field. Without a '*'
                                // the units stay empty, which later counts as meters. Vertical
                                // units copy the slope units because the vertical value is derived
                                // from the slope.
                                if (fld[i].indexOf('*') != -1) {
                                    retain.slopeUnits = fld[i].substring(0, fld[i].indexOf('*'));
                                    retain.verticalUnits = retain.slopeUnits;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // calcVertical()

    /**
     * Calculate the vertical height given Slope/Horizontal measurement
     *
     * @param dSlope
     * @param dHorizontal
     * @return vertical height
     */
    private static double calcVertical(double dSlope, double dHorizontal) {
        // Gives 0.0 unless both inputs are positive and the slope exceeds the horizontal, so the
        // square root argument is never negative.
        double vertical_calc = 0.0;

        if ((dSlope > 0.0) && (dHorizontal > 0.0)) {
            double dSquared = (dSlope * dSlope) - (dHorizontal * dHorizontal);
            if (dSquared > 0.0) {
                // Truncate to 2 digit precision
                vertical_calc = Math.sqrt(dSquared);
                // The int cast truncates instead of rounding: slope 13.0 and horizontal 12.8 give
                // sqrt(169 - 163.84) = 2.2716..., then 227 / 100 = 2.27.
                int iV = (int) (vertical_calc * 100.0);
                vertical_calc = ((double) iV) / 100.0;
            }
        }

        return (vertical_calc);
    }

    // --------------------------------------------------------------------------------------
    // calcVerticalFromSlopeAngle

    /**
     * calcVerticalFromSlopeAngle
     * <p/>
     * Calculates the vertical distance from using angle and hypotenuse
     * <p/>
     * Distance = hypotenuse * sin(angle)
     * <p/>
     * A negative angle is used as its absolute value
     *
     * @param dSlope - Slope distance/Hypotenuse - Base unit of measurement (meters/feet)
     * @param dAngle - Angle in degrees
     * @return vertical height
     */
    private static double calcVerticalFromSlopeAngle(double dSlope, double dAngle) {
        // Using the absolute angle keeps the result non-negative for a positive slope;
        // calculateTargetGPS applies up or down from the inclination's sign.
        double vertical_calc = 0.0;
        double deg;
        double angle = dAngle;

        if (dAngle < 0)
            angle = 0.0 - dAngle;

        deg = Math.sin(angle * PiDiv180);
        vertical_calc = dSlope * deg;

        if (System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "calcVerticalFromSlopeAngle() dSlope=" + dSlope + " dAngle=" + dAngle + " deg=" + deg + " angle=" + angle + " vertical_calc=" + vertical_calc);

        if (dAngle == 0.0)
            vertical_calc = 0.0;

        return (vertical_calc);
    }

    /**
     * For a non-zero angle, slope*sin/tan equals slope*cos: slope 10 at 60 degrees gives 8.660 /
     * 1.732 = 5.0. Negative angles are made positive as in the vertical helper.
     */
    private static double calcHorizontalFromSlopeAngle(double dSlope, double dAngle) {
        double horizontal_calc = 0.0;
        double deg;
        double angle = dAngle;

        if (dAngle < 0)
            angle = 0.0 - dAngle;

        deg = Math.sin(angle * PiDiv180);
        double dTemp = dSlope * deg;
        deg = Math.tan(angle * PiDiv180);

        horizontal_calc = dTemp / deg;

        if (System.getProperty("DEBUG", "0").equals("1"))
            Log.w(TAG, "calcHorizontalFromSlopeAngle dSlope=" + dSlope + " dAngle=" + dAngle + " deg=" + deg + " angle=" + angle + " horizontal_calc=" + horizontal_calc);

        // At 0 degrees both sin and tan are 0, so the division above gives NaN; a level shot has
        // horizontal distance equal to slope distance, so the slope is returned.
        if (dAngle == 0.0)
            horizontal_calc = dSlope;

        return (horizontal_calc);
    }

    // --------------------------------------------------------------------------------------
    // processGPSNMEA()

    /**
     * processGPSNMEA
     * <p/>
     * Process the GPRMC or GPGGA GPS NMEA string, parse content putting it in the retain object
     *
     * @param GPSNMEASource
     */
    private static void processGPSNMEA(String GPSNMEASource) {
        // GPS sentences are recognised only by their leading tag; any other sentence leaves the
        // record unchanged.
        String fld[] = null;
        String GPSLatitude = null;
        String GPSLongitude = null;
        String GPSNorthSouth = null;
        String GPSWestEast = null;
        String GPSSpeed = null;
        String GPSBearing = null;
        String GPSDate = null;
        String GPSTime = null;
        String GPSMagneticVariation = null;
        String GPSMagneticVariationSign = null;
        String GPSMagneticVariationDirection = null;

        // RMC sentences with a void (V) status are skipped, leaving the earlier values in place.
        if (GPSNMEASource.startsWith("$GPRMC") || GPSNMEASource.startsWith("$GNRMC")) {
            fld = GPSNMEASource.split(",");
            // At least 11 fields are needed, and field 2 is the status. For
            // "...,230394,003.1,W*6A" the split gives 12 fields, so the else branch below turns
            // "W*6A" into "W" and the variation becomes "003.1,W".
            if ((fld != null) && (fld.length > 10) && !fld[2].equals("V")) {
                GPSTime = fld[1];
                GPSLatitude = fld[3];
                GPSNorthSouth = fld[4];
                GPSLongitude = fld[5];
                GPSWestEast = fld[6];
                GPSSpeed = fld[7];
                GPSBearing = fld[8];
                GPSDate = fld[9];
                GPSMagneticVariation = fld[10];
                // With 13 or more fields, field 12 is cut to its first character, so "A*1C"
                // becomes "A", and the three parts are joined again with commas.
                if (fld.length > 12) {
                    GPSMagneticVariationSign = fld[11];
                    GPSMagneticVariationDirection = fld[12];
                    GPSMagneticVariationDirection = "" + GPSMagneticVariationDirection.charAt(0);
                    GPSMagneticVariation = fld[10] + "," + GPSMagneticVariationSign + "," + GPSMagneticVariationDirection;
                } else if (fld.length > 11) {
                    GPSMagneticVariationSign = fld[11].split("\\*")[0];
                    GPSMagneticVariation = fld[10] + "," + GPSMagneticVariationSign;
                }
                // Latitude, longitude and time come only from RMC sentences; a GGA never changes
                // the device position.
                retain.gpsLatitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(GPSLatitude, GPSNorthSouth);
                retain.gpsLongitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(GPSLongitude, GPSWestEast);
                retain.gpsSpeed = GPSSpeed;
                retain.gpsBearing = GPSBearing;
                retain.gpsDateTime = MediaMapperVMSUtil.convertDateTime2MillisSeconds(GPSDate, GPSTime);
                retain.gpsDate = GPSDate;
                retain.gpsTime = GPSTime;
                retain.gpsMagneticVariation = GPSMagneticVariation;
            }
        } else if (GPSNMEASource.startsWith("$GPGGA") || GPSNMEASource.startsWith("$GNGGA")) {
            // A GGA whose time field is empty (the tag followed directly by ",,") is ignored
            // completely.
            if (GPSNMEASource.indexOf("GGA,,") == -1) {
                fld = GPSNMEASource.split(",");
                // At least 12 fields are needed. Indexes 6 to 9 give fix quality, satellite count,
                // HDOP and altitude, and 11 gives geoid height; the unit fields 10 and 12 are not
                // read.
                if ((fld != null) && (fld.length > 11)) {
                    retain.gpsFixQuality = MediaMapperVMSUtil.getIntValue(fld[6]);
                    retain.gpsNumberOfSatellites = MediaMapperVMSUtil.getIntValue(fld[7]);
                    retain.gpsHDOP = MediaMapperVMSUtil.getDoubleValue(fld[8]);
                    retain.gpsAltitude = MediaMapperVMSUtil.getDoubleValue(fld[9]);
                    retain.gpsHeightOfGeoid = MediaMapperVMSUtil.getDoubleValue(fld[11]);
                }
            }
        }
    }

    // --------------------------------------------------------------------------------------
    // calculateTargetGPS()

    /**
     * Calculates the GPS coordinates of the target given the current measurement and GPS coordinates (lat/lon) of the device
     *
     * @param rm
     */
    private static void calculateTargetGPS(RetainLRFMeasurement rm) {
        // Destination point from start point, distance and bearing on a sphere

        double lat1 = degrees2Radians(rm.gpsLatitude);
        double lon1 = degrees2Radians(rm.gpsLongitude);
        // Declination is looked up for the device position and GPS time and is added to the
        // measured azimuth, turning a magnetic azimuth into the bearing used below.
        rm.declination = MediaMapperVMSUtil.getDeclination(rm.gpsLatitude, rm.gpsLongitude, rm.gpsAltitude, rm.gpsDateTime);

        // Java's % keeps the sign of the left side: 350 + 15 gives 365 % 360 = 5 degrees, while a
        // negative sum stays negative.
        double brng = degrees2Radians((rm.measureAzimuth + rm.declination) % 360.0);
        // The feet test uses the horizontal units field, so 100 with units "F" becomes 30.48
        // meters.
        double d = (rm.horizontalUnits.toUpperCase().startsWith("F")) ? (rm.calcHorizontal * 0.3048) : rm.calcHorizontal;  //  Displacement Distance in Meters

        double R = 6371000.0;  //  Earth Radius in Meters

        // Distance divided by radius gives the angle at Earth's centre, so 6371 m becomes 0.001
        // radians.
        d /= R; // Angular distance

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) *
                        Math.sin(lat2));

        // A raw longitude of 3.2 rad gives (3.2 + 9.4248) % 6.2832 - 3.1416 = -3.0832, which
        // equals 3.2 - 2*pi.
        lon2 = (lon2 + 3.0 * Math.PI) % (2.0 * Math.PI) - Math.PI;  // normalise to -180..+180

        rm.gpsTargetLatitude = radians2Degrees(lat2);
        rm.gpsTargetLongitude = radians2Degrees(lon2);

        // The vertical value is converted with the units taken from the slope field, since it was
        // derived from the slope.
        double vd = (rm.verticalUnits.toUpperCase().startsWith("F")) ? (rm.calcVertical * 0.3048) : rm.calcVertical;

        // A positive inclination puts the target above the device and any other value puts it
        // below. Altitude 100 m with vd 5 and inclination -30 gives 95 m; at 0 degrees vd is
        // already 0.
        if (rm.measureInclination > 0.0)
            rm.gpsTargetAltitude = rm.gpsAltitude + vd;
        else
            rm.gpsTargetAltitude = rm.gpsAltitude - vd;
    }

    // --------------------------------------------------------------------------------------
    // degrees2Radians()

    /**
     * Convert degrees to radians
     *
     * @param degrees
     * @return Radians
     */
    private static double degrees2Radians(double degrees) {
        return (PiDiv180 * degrees);
    }

    // --------------------------------------------------------------------------------------
    // radians2Degrees()

    /**
     * Convert radians to degrees
     *
     * @param radians
     * @return degrees
     */
    private static double radians2Degrees(double radians) {
        return (OneEightyDivPi * radians);
    }

    // --------------------------------------------------------------------------------------
    // computeChecksum()

    /**
     * Calculate the checksum for the provided NMEA sequence
     *
     * @param GPSNMEA The NMEA sequence to evalulate
     * @return The checksum of supplied sequence
     */
    private static String computeChecksum(String GPSNMEA) {
        // XORs every character of the text passed in. Callers pass the body without the leading
        // '$' or the '*', matching the NMEA checksum span. For example, "AB" gives 0x41 ^ 0x42 =
        // 0x03, formatted as "03".
        int checksum = 0x00;

        char ch[] = GPSNMEA.toCharArray();
        for (char c : ch) {
            checksum ^= (int) c;
        }

        return (byte2Hex(checksum));
    }

    // --------------------------------------------------------------------------------------
    // byte2Hex()

    /**
     * Convert byte to hexadecimal
     *
     * @param b The byte to convert
     * @return The Hex equivalent
     */
    private static String byte2Hex(int b) {
        // b / 16 picks the high digit and b % 16 the low one: 74 gives hex[4] + hex[10] = "4A".
        // Only values 0..255 fit the table.
        return (hex[b / 16] + hex[b % 16]);
    }

    // --------------------------------------------------------------------------------------
    // createTargetGPSDetails()

    /**
     * Creates the GPRMC and GPGGA target information
     *
     * @return A String array containing GPRMC location as one String, and GPGGA location as the other
     */
    private static String[] createTargetGPSDetails(RetainLRFMeasurement rm) {
        // The sentence body is built without '$' so it can be checksummed first. The status field
        // is always written as "A".
        StringBuffer sbGPRMC = new StringBuffer();
        sbGPRMC.append("GPRMC," + rm.gpsTime + ",A,");
        String strLatNMEA = MediaMapperVMSUtil.convertLatLonDecimal2NMEALatLon(rm.gpsTargetLatitude);
        sbGPRMC.append(strLatNMEA + ",");
        // The hemisphere letter comes from the sign of the decimal degrees: a negative latitude
        // gives "S" and a negative longitude gives "W".
        if (rm.gpsTargetLatitude < 0)
            sbGPRMC.append("S,");
        else
            sbGPRMC.append("N,");

        String strLonNMEA = MediaMapperVMSUtil.convertLatLonDecimal2NMEALatLon(rm.gpsTargetLongitude);
        sbGPRMC.append(strLonNMEA + ",");
        if (rm.gpsTargetLongitude < 0)
            sbGPRMC.append("W,");
        else
            sbGPRMC.append("E,");
        // Speed, bearing and date are copied unchanged from the source RMC, so they describe the
        // device, not the target.
        sbGPRMC.append(rm.gpsSpeed + ",");
        sbGPRMC.append(rm.gpsBearing + ",");
        sbGPRMC.append(rm.gpsDate + ",");
        // Magnetic variation is appended last with no trailing comma, so the RMC has as many
        // variation fields as the source sentence had.
        sbGPRMC.append(retain.gpsMagneticVariation);
        String checkSum = computeChecksum(sbGPRMC.toString());
        sbGPRMC.append("*" + checkSum);

        StringBuffer sbGPGGA = new StringBuffer();
        // The GGA reuses the latitude and longitude strings already built for the RMC, so both
        // sentences give the same position.
        sbGPGGA.append("GPGGA," + rm.gpsTime + ",");
        sbGPGGA.append(strLatNMEA + ",");
        if (rm.gpsTargetLatitude < 0)
            sbGPGGA.append("S,");
        else
            sbGPGGA.append("N,");
        sbGPGGA.append(strLonNMEA + ",");
        if (rm.gpsTargetLongitude < 0)
            sbGPGGA.append("W,");
        else
            sbGPGGA.append("E,");

        // Numbers are joined with Java's default double formatting, so HDOP 1 appears as "1.0".
        // The two trailing empty fields are left blank.
        sbGPGGA.append(rm.gpsFixQuality + "," + rm.gpsNumberOfSatellites + "," + rm.gpsHDOP + "," + rm.gpsTargetAltitude + ",M," + rm.gpsHeightOfGeoid + ",M,,");
        checkSum = computeChecksum(sbGPGGA.toString());
        sbGPGGA.append("*" + checkSum);

        // '$' is added only after the checksums are computed; index 0 is the RMC and index 1 the
        // GGA.
        return (new String[]{"$" + sbGPRMC.toString(), "$" + sbGPGGA.toString()});
    }

    /**
     * Same layout as createTargetGPSDetails, but speed, bearing, satellite count and altitude are
     * fixed values. The first three are also written back into the record it is given.
     */
    private static String[] createTargetGPSDetails4Ken(RetainLRFMeasurement rm) {
        StringBuffer sbGPRMC = new StringBuffer();
        sbGPRMC.append("GPRMC," + rm.gpsTime + ",A,");
        String strLatNMEA = MediaMapperVMSUtil.convertLatLonDecimal2NMEALatLon(rm.gpsTargetLatitude);
        sbGPRMC.append(strLatNMEA + ",");
        if (rm.gpsTargetLatitude < 0)
            sbGPRMC.append("S,");
        else
            sbGPRMC.append("N,");

        String strLonNMEA = MediaMapperVMSUtil.convertLatLonDecimal2NMEALatLon(rm.gpsTargetLongitude);
        sbGPRMC.append(strLonNMEA + ",");
        if (rm.gpsTargetLongitude < 0)
            sbGPRMC.append("W,");
        else
            sbGPRMC.append("E,");

        rm.gpsSpeed = "1234.567";
        sbGPRMC.append(rm.gpsSpeed + ",");

        rm.gpsBearing = "359.1234";
        sbGPRMC.append(rm.gpsBearing + ",");
        sbGPRMC.append(rm.gpsDate + ",");
        sbGPRMC.append(retain.gpsMagneticVariation);
        String checkSum = computeChecksum(sbGPRMC.toString());
        sbGPRMC.append("*" + checkSum);

        StringBuffer sbGPGGA = new StringBuffer();
        sbGPGGA.append("GPGGA," + rm.gpsTime + ",");
        sbGPGGA.append(strLatNMEA + ",");
        if (rm.gpsTargetLatitude < 0)
            sbGPGGA.append("S,");
        else
            sbGPGGA.append("N,");
        sbGPGGA.append(strLonNMEA + ",");
        if (rm.gpsTargetLongitude < 0)
            sbGPGGA.append("W,");
        else
            sbGPGGA.append("E,");

        sbGPGGA.append(rm.gpsFixQuality + ",");
        rm.gpsNumberOfSatellites = 9999;

        String strAltitude = "432600171";

        // Counts below 10 get a leading zero, so 7 would be written "07"; the count in use here is
        // 9999, so the else branch writes it as is.
        if (rm.gpsNumberOfSatellites < 10)
            sbGPGGA.append("0" + rm.gpsNumberOfSatellites + "," + rm.gpsHDOP + "," + strAltitude + ",M," + rm.gpsHeightOfGeoid + ",M,,");
        else
            sbGPGGA.append(rm.gpsNumberOfSatellites + "," + rm.gpsHDOP + "," + strAltitude + ",M," + rm.gpsHeightOfGeoid + ",M,,");
        checkSum = computeChecksum(sbGPGGA.toString());
        sbGPGGA.append("*" + checkSum);

        return (new String[]{"$" + sbGPRMC.toString(), "$" + sbGPGGA.toString()});
    }
}
// --------------------------------------------------------------------------------------
// LRF2GPSTargetConversion
