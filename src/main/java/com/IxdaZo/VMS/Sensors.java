/*
 * Listens to the device's orientation, accelerometer, linear acceleration, magnetic field, light,
 * proximity, temperature, gyroscope and pressure sensors, keeps the latest reading of each in
 * public fields, and writes throttled, checksummed text lines through the SensorsCallBack. The
 * caller constructs it, then calls startSensor to register the first sensor of each type and
 * stopSensor to unregister them; notifyOrientationChanged and clockSync may be called in between
 * to update screen geometry and restart log throttling. Every event passes through
 * onSensorChanged, which stamps it with wall-clock milliseconds adjusted by the NMEADisplay offset
 * and rewrites orientation angles for the screen layout. After a magnetic event it also fuses
 * smoothed accelerometer and magnetometer values into a second orientation. Getter methods copy
 * the stored fields into new arrays with the timestamp first.
 */
package com.IxdaZo.VMS;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class Sensors implements SensorEventListener {
    /**
     * Read by startSensor and stopSensor to decide whether to touch the SensorManager at all; set
     * only by the constructor.
     */
    boolean bSensorPresent = false;

    /**
     * Each sensor group keeps its latest values, a float TIMESTAMP in adjusted wall-clock
     * milliseconds taken when the event arrived, and a long LOG_TIMESTAMP holding when that group
     * last emitted a log line, which throttles output.
     */
    public float SENSOR_ACCELEROMETER_X = 0f;
    public float SENSOR_ACCELEROMETER_Y = 0f;
    public float SENSOR_ACCELEROMETER_Z = 0f;
    public float SENSOR_ACCELEROMETER_TIMESTAMP = 0f;
    public long SENSOR_ACCELEROMETER_LOG_TIMESTAMP = 0;

    public float SENSOR_LINEAR_ACCELEROMETER_X = 0f;
    public float SENSOR_LINEAR_ACCELEROMETER_Y = 0f;
    public float SENSOR_LINEAR_ACCELEROMETER_Z = 0f;
    public float SENSOR_LINEAR_ACCELEROMETER_TIMESTAMP = 0f;
    public long SENSOR_LINEAR_ACCELEROMETER_LOG_TIMESTAMP = 0;

    public float SENSOR_GYROSCOPE_X = 0f;
    public float SENSOR_GYROSCOPE_Y = 0f;
    public float SENSOR_GYROSCOPE_Z = 0f;
    public float SENSOR_GYROSCOPE_TIMESTAMP = 0f;
    public long SENSOR_GYROSCOPE_LOG_TIMESTAMP = 0;

    public float SENSOR_ORIENTATION_X = 0f;
    public float SENSOR_ORIENTATION_Y = 0f;
    public float SENSOR_ORIENTATION_Z = 0f;
    public float SENSOR_ORIENTATION_TIMESTAMP = 0f;
    public long SENSOR_ORIENTATION_LOG_TIMESTAMP = 0;

    /**
     * Filled by fuseOrientationValues from the smoothed accelerometer and magnetometer vectors
     * rather than by any single sensor event.
     */
    public float SENSOR_FUSED_ORIENTATION_X = 0f;
    public float SENSOR_FUSED_ORIENTATION_Y = 0f;
    public float SENSOR_FUSED_ORIENTATION_Z = 0f;
    public float SENSOR_FUSED_ORIENTATION_TIMESTAMP = 0f;
    public long SENSOR_FUSED_ORIENTATION_LOG_TIMESTAMP = 0;

    public float SENSOR_MAGNETIC_FIELD_X = 0f;
    public float SENSOR_MAGNETIC_FIELD_Y = 0f;
    public float SENSOR_MAGNETIC_FIELD_Z = 0f;
    public float SENSOR_MAGNETIC_FIELD_TIMESTAMP = 0f;
    public long SENSOR_MAGNETIC_FIELD_LOG_TIMESTAMP = 0;

    public float SENSOR_LIGHT = 0f;
    public float SENSOR_LIGHT_TIMESTAMP = 0f;
    public long SENSOR_LIGHT_LOG_TIMESTAMP = 0;

    public float SENSOR_PROXIMITY = 0f;
    public float SENSOR_PROXIMITY_TIMESTAMP = 0f;
    public long SENSOR_PROXIMITY_LOG_TIMESTAMP = 0;

    public float SENSOR_TEMPERATURE = 0f;
    public float SENSOR_TEMPERATURE_TIMESTAMP = 0f;
    public long SENSOR_TEMPERATURE_LOG_TIMESTAMP = 0;

    public float SENSOR_PRESSURE = 0f;
    public float SENSOR_PRESSURE_TIMESTAMP = 0f;
    public long SENSOR_PRESSURE_LOG_TIMESTAMP = 0;

    final static String TAG = "Sensors";
    /**
     * Angles in degrees from the last successful fusion; fAzimuth is already shifted into the
     * 0..360 range before the screen adjustment is applied.
     */
    private float fAzimuth = 0f;
    private float fPitch = 0f;
    private float fRoll = 0f;

    SensorManager sm = null;

    Sensor orientationSensor = null;
    Sensor accelerometerSensor = null;
    Sensor linearAccelerometerSensor = null;
    Sensor magneticSensor = null;
    Sensor lightSensor = null;
    Sensor proximitySensor = null;
    Sensor temperatureSensor = null;
    Sensor gyroscopeSensor = null;
    Sensor pressureSensor = null;

    /**
     * Volatile because notifyOrientationChanged writes these while the sensor callback reads them
     * to choose the compass offset.
     */
    volatile int screenOrientation = 0;
    volatile int screenRotation = 0;
    volatile int screenWidth = 0;
    volatile int screenHeight = 0;
    volatile boolean bPortraitOrientation = false;

    boolean bDebug = false;

    SensorsCallBack scb = null;

    /**
     * Event time in milliseconds after subtracting the NMEADisplay offset, reused by the throttle
     * checks, the formatted timestamp and the fused-orientation block of the same event.
     */
    long currentTimeMillis = 0L;
    /**
     * Minimum gap in milliseconds between two log lines of the same sensor group; a line is
     * written only when the current time is strictly greater than the last log time plus this
     * value, so with 999 successive lines are at least 1000 ms apart.
     */
    long LOG_DELAY = 999L;
    float timeStamp =0f;

    int SensorDelay = 0;
    int SensorDelayAcc = 0;
    int SensorDelayGyro = 0;
    boolean bMillisecondTimestamp = false;

    SimpleDateFormat sdf = null;

    NMEADisplay nmea = null;

    /**
     * Rotation matrix output of getRotationMatrix; 16 elements so it is filled in the 4x4 layout
     * the SensorManager accepts.
     */
    float[] mRotationM = new float[16];
    /**
     * Smoothing weight for new readings: 10% new value, 90% previous value.
     */
    final float mFilterFactor = 0.1f;
    final float mFilterFactorInv = 1f - mFilterFactor;
    boolean mIsReady = false;
    /**
     * Starting values are a plausible gravity vector and field direction so the first fusion has
     * nonzero inputs before any real readings have been smoothed in.
     */
    float[] mAccelVals = new float[] {0f, 0f, 9.8f};
    float[] mMagVals = new float[] {0.5f, 0f, 0f};
    /**
     * Latest raw accelerometer values; the orientation case reads aValues[2] to tell whether the
     * device faces down, and it stays all zeros until the first accelerometer event.
     */
    float[] aValues = new float[3];
    float[] mValues = new float[3];

    float[] inR = new float[16];
    float[] outR = new float[16];
    float[] I = new float[16];
    float[] orientationValues = new float[3];
    float[] oValues = new float[3];

    /**
     * Scratch builder and checksum shared by every log branch of onSensorChanged, overwritten for
     * each line.
     */
    StringBuffer sb = null;
    String checkSum = null;

    /**
     * Index 0..15 maps to one hex digit, used by byte2Hex.
     */
    final String hex[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
    final double OneEightyDivPI = 180.0 / Math.PI;

	public Sensors(Context c, boolean _bPortraitOrientation, boolean _bDebug, SensorsCallBack _scb, int _SensorDelay, int _SensorDelayAcc, int _SensorDelayGyro, boolean _bMillisecondTimestamp, NMEADisplay _nmea, long _log_delay) {
        bPortraitOrientation = _bPortraitOrientation;
        bDebug = _bDebug;
        scb = _scb;
        SensorDelay = _SensorDelay;
        SensorDelayAcc = _SensorDelayAcc;
        SensorDelayGyro = _SensorDelayGyro;
        bMillisecondTimestamp = _bMillisecondTimestamp;
        nmea = _nmea;
        LOG_DELAY = _log_delay;

		// The result of the bit test on sm.getSensors() does not matter, because bSensorPresent
		// becomes true whenever the service lookup returns a manager; it stays false only when
		// getSystemService yields null.
		sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if(sm != null) {
        	int sensors = sm.getSensors();
            if((sensors&SensorManager.SENSOR_ACCELEROMETER)==SensorManager.SENSOR_ACCELEROMETER) {
        		bSensorPresent = true;
        	}
        	bSensorPresent = true;
        }
        // Log timestamps are formatted in UTC with millisecond precision, for example
        // 2000:01:02:03:04:05.678 in this pattern.
        sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reports whether a SensorManager was obtained, not whether any particular sensor exists.
     */
    public boolean sensorAvailable() {
    	return bSensorPresent;
    }

    /**
     * Zeroing every LOG_TIMESTAMP makes the next event of each group pass its throttle check at
     * once, so a fresh line is logged per sensor after a sync; the time argument is only printed,
     * and only when the DEBUG system property is "1".
     */
    public void clockSync(long time) {
        SENSOR_ACCELEROMETER_LOG_TIMESTAMP = 0;
        SENSOR_LINEAR_ACCELEROMETER_LOG_TIMESTAMP = 0;
        SENSOR_GYROSCOPE_LOG_TIMESTAMP = 0;
        SENSOR_ORIENTATION_LOG_TIMESTAMP = 0;
        SENSOR_FUSED_ORIENTATION_LOG_TIMESTAMP = 0;
        SENSOR_MAGNETIC_FIELD_LOG_TIMESTAMP = 0;
        SENSOR_LIGHT_LOG_TIMESTAMP = 0;
        SENSOR_PROXIMITY_LOG_TIMESTAMP = 0;
        SENSOR_TEMPERATURE_LOG_TIMESTAMP = 0;
        SENSOR_PRESSURE_LOG_TIMESTAMP = 0;
        if(System.getProperty("DEBUG","0").equals("1"))
            Log.w(this.getClass().getName(),"clockSync() received, log times reset "+time);
    }

    /**
     * Logs every call, then stores the new screen geometry; onSensorChanged and
     * fuseOrientationValues compare screenWidth with screenHeight and read bPortraitOrientation to
     * pick a 0 or ±90 degree compass shift.
     */
    public void notifyOrientationChanged(int _screenOrientation, int _screenRotation, int _screenWidth, int _screenHeight, boolean _bPortraitOrientation) {
        Log.w(this.getClass().getName(),"notifyOrientationChanged() screenOrientation = "+_screenOrientation+
                " screenRotation = "+_screenRotation+
                " screenWidth = "+_screenWidth+
                " screenHeight = "+_screenHeight+
                " bPortraitOrientation = "+_bPortraitOrientation);

        if(screenOrientation!=_screenOrientation) {
            screenOrientation = _screenOrientation;
        }
        if(screenRotation!=_screenRotation) {
            screenRotation = _screenRotation;
        }
        if(screenWidth!=_screenWidth) {
            screenWidth = _screenWidth;
        }
        if(screenHeight!=_screenHeight) {
            screenHeight = _screenHeight;
        }
        if(bPortraitOrientation!=_bPortraitOrientation) {
            bPortraitOrientation = _bPortraitOrientation;
        }
    }

    /**
     * Does nothing when no SensorManager was found.
     */
    public void startSensor() {
        List<Sensor> sensors;

        if(bSensorPresent) {
            // Each loop takes only the first sensor in the list and breaks, registering it with
            // this listener; an empty list leaves the matching field null, which stopSensor relies
            // on to skip it.
            sensors = sm.getSensorList(Sensor.TYPE_ORIENTATION);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    orientationSensor = sensors.get(i);
                    sm.registerListener(this, orientationSensor, SensorDelay);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    accelerometerSensor = sensors.get(i);
                    // Accelerometer and linear acceleration use SensorDelayAcc and the gyroscope
                    // SensorDelayGyro; all other sensors use SensorDelay.
                    sm.registerListener(this, accelerometerSensor, SensorDelayAcc);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    linearAccelerometerSensor = sensors.get(i);
                    sm.registerListener(this, linearAccelerometerSensor, SensorDelayAcc);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    magneticSensor = sensors.get(i);
                    sm.registerListener(this, magneticSensor, SensorDelay);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_LIGHT);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    lightSensor = sensors.get(i);
                    sm.registerListener(this, lightSensor, SensorDelay);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_PROXIMITY);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    proximitySensor = sensors.get(i);
                    sm.registerListener(this, proximitySensor, SensorDelay);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_TEMPERATURE);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    temperatureSensor = sensors.get(i);
                    sm.registerListener(this, temperatureSensor, SensorDelay);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_GYROSCOPE);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    gyroscopeSensor = sensors.get(i);
                    sm.registerListener(this, gyroscopeSensor, SensorDelayGyro);
                    break;
                }
            }

            sensors = sm.getSensorList(Sensor.TYPE_PRESSURE);
            if (sensors != null) {
                for (int i = 0; i < sensors.size(); i++) {
                    pressureSensor = sensors.get(i);
                    sm.registerListener(this, pressureSensor, SensorDelay);
                    break;
                }
            }
        }

    }

    /**
     * Unregisters only the sensors that startSensor found, one by one, leaving the fields set.
     */
    public void stopSensor() {
        if(bSensorPresent) {
            if (orientationSensor != null) sm.unregisterListener(this, orientationSensor);
            if (accelerometerSensor != null) sm.unregisterListener(this, accelerometerSensor);
            if (linearAccelerometerSensor != null) sm.unregisterListener(this, linearAccelerometerSensor);
            if (magneticSensor != null) sm.unregisterListener(this, magneticSensor);
            if (lightSensor != null) sm.unregisterListener(this, lightSensor);
            if (proximitySensor != null) sm.unregisterListener(this, proximitySensor);
            if (temperatureSensor != null) sm.unregisterListener(this, temperatureSensor);
            if (gyroscopeSensor != null) sm.unregisterListener(this, gyroscopeSensor);
            if (pressureSensor != null) sm.unregisterListener(this, pressureSensor);
        }
    }

	/**
	 * Does nothing; screen rotation reaches this class through notifyOrientationChanged instead.
	 */
	public void onRotationChanged(int rotation) {
	}

	public void onAccuracyChanged(int sensor, int accuracy) {
	}

    /**
     * Each getter builds a new array, timestamp first, then the values, so callers can modify it
     * without touching the stored fields.
     */
    public float[] getAccelerometerData() {
        float[] accelerometer = {
                SENSOR_ACCELEROMETER_TIMESTAMP,
                SENSOR_ACCELEROMETER_X,
                SENSOR_ACCELEROMETER_Y,
                SENSOR_ACCELEROMETER_Z
        };
        return accelerometer;
    }

    public float[] getLinearAccelerometerData() {
        float[] linearAccelerometer = {
                SENSOR_LINEAR_ACCELEROMETER_TIMESTAMP,
                SENSOR_LINEAR_ACCELEROMETER_X,
                SENSOR_LINEAR_ACCELEROMETER_Y,
                SENSOR_LINEAR_ACCELEROMETER_Z
        };
        return linearAccelerometer;
    }

    public float[] getOrientationData() {
        float[] orientation = {
                SENSOR_ORIENTATION_TIMESTAMP,
                SENSOR_ORIENTATION_X,
                SENSOR_ORIENTATION_Y,
                SENSOR_ORIENTATION_Z
        };
        return orientation;
    }

    public float[] getFusedOrientationData() {
        float[] fused_orientation = {
                SENSOR_FUSED_ORIENTATION_TIMESTAMP,
                SENSOR_FUSED_ORIENTATION_X,
                SENSOR_FUSED_ORIENTATION_Y,
                SENSOR_FUSED_ORIENTATION_Z
        };
        return fused_orientation;
    }

    /**
     * Returns the screen-adjusted heading from the orientation sensor, in degrees within 0..360.
     */
    public float getCompassValue() {
        return SENSOR_ORIENTATION_X;
    }

    public float getFusedCompassValue() {
        return SENSOR_FUSED_ORIENTATION_X;
    }

    public float[] getMagneticFieldData() {
        float[] magnetic = {
                SENSOR_MAGNETIC_FIELD_TIMESTAMP,
                SENSOR_MAGNETIC_FIELD_X,
                SENSOR_MAGNETIC_FIELD_Y,
                SENSOR_MAGNETIC_FIELD_Z
        };
        return magnetic;
    }

    /**
     * Magnitude of the field vector computed in double; readings of 3, 4 and 0 give 5.
     */
    public double getScalarMagneticFieldValue() {
        return Math.sqrt((double)SENSOR_MAGNETIC_FIELD_X * (double)SENSOR_MAGNETIC_FIELD_X + (double)SENSOR_MAGNETIC_FIELD_Y * (double)SENSOR_MAGNETIC_FIELD_Y + (double)SENSOR_MAGNETIC_FIELD_Z * (double)SENSOR_MAGNETIC_FIELD_Z);
    }

    public float[] getLightData() {
        float[] light = {
                SENSOR_LIGHT_TIMESTAMP,
                SENSOR_LIGHT
        };
        return light;
    }

    public float[] getProximityData() {
        float[] proximity = {
                SENSOR_PROXIMITY_TIMESTAMP,
                SENSOR_PROXIMITY
        };
        return proximity;
    }

    public float[] getTemperatureData() {
        float[] temperature = {
                SENSOR_TEMPERATURE_TIMESTAMP,
                SENSOR_TEMPERATURE
        };
        return temperature;
    }

    public float[] getGyroscopeData() {
        float[] gyroscope = {
                SENSOR_GYROSCOPE_TIMESTAMP,
                SENSOR_GYROSCOPE_X,
                SENSOR_GYROSCOPE_Y,
                SENSOR_GYROSCOPE_Z
        };
        return gyroscope;
    }

    public float[] getPressureData() {
        float[] pressure = {
                SENSOR_PRESSURE_TIMESTAMP,
                SENSOR_PRESSURE
        };
        return pressure;
    }

    /**
     * Accuracy changes are ignored; readings are stored regardless of accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every branch below shares this one adjusted time for its stored timestamp, throttle
        // check and log text.
        currentTimeMillis = System.currentTimeMillis();
        if(nmea!=null)
            currentTimeMillis -= nmea.getSyncTimeOffset();
        timeStamp = currentTimeMillis;

        switch (event.sensor.getType()) {
		
		case Sensor.TYPE_ORIENTATION:
            SENSOR_ORIENTATION_TIMESTAMP = timeStamp;
			// The orientation branch uses a copy of the event values plus aValues from the latest
			// accelerometer event, so its result depends on which accelerometer reading arrived
			// last.
			oValues = event.values.clone();

            // Heading gets +90 degrees when the portrait-configured app sees a wider-than-tall
            // screen; for example 300 becomes 390 and then 30 after the modulo.
            if(bPortraitOrientation) {
                if(screenWidth>screenHeight) {
                    SENSOR_ORIENTATION_X = oValues[0]+90f;
                } else {
                    SENSOR_ORIENTATION_X = oValues[0];
                }
                if(SENSOR_ORIENTATION_X<0f)
                    SENSOR_ORIENTATION_X = 360f + SENSOR_ORIENTATION_X;
                SENSOR_ORIENTATION_X %= 360f;

                // A negative accelerometer z marks the device as face down, which mirrors the
                // roll: a raw value of 30 becomes 150.
                if (aValues[2] < 0f) {
                    SENSOR_ORIENTATION_Y = 180f - oValues[2];
                } else {
                    SENSOR_ORIENTATION_Y = oValues[2];
                }
                // Pitch is mirrored the same way; face up, a raw pitch of -20 becomes 20 and a raw
                // 20 becomes 340.
                if (aValues[2] < 0f) {
                    if (oValues[1] < 0f) {
                        SENSOR_ORIENTATION_Z = 180f + oValues[1];
                    } else {
                        SENSOR_ORIENTATION_Z = 360f - (180f - oValues[1]);
                    }
                } else {
                    if (oValues[1] < 0f) {
                        SENSOR_ORIENTATION_Z = 0f - oValues[1];
                    } else {
                        SENSOR_ORIENTATION_Z = 360f - oValues[1];
                    }
                }
            } else {
                if(screenWidth>screenHeight) {
                    SENSOR_ORIENTATION_X = oValues[0];
                } else {
                    // In landscape configuration a taller-than-wide screen subtracts 90 degrees,
                    // so 45 becomes -45 and then 315 after the wrap below.
                    SENSOR_ORIENTATION_X = oValues[0]-90f;
                }
                if(SENSOR_ORIENTATION_X<0f)
                    SENSOR_ORIENTATION_X = 360f + SENSOR_ORIENTATION_X;
                SENSOR_ORIENTATION_X %= 360f;
                SENSOR_ORIENTATION_Y = 0f - oValues[1];
                // oValues[2] is negative while Row to the RIGHT
                // oValues[2] is positive while Row to the LEFT
                if (oValues[2] < 0f) {
                    SENSOR_ORIENTATION_Z = 0f - oValues[2];
                } else {
                    SENSOR_ORIENTATION_Z = 360f - oValues[2];
                }
            }
            // Adding 360 to a negative angle and then taking the remainder keeps Y and Z in
            // 0..360, as long as the value was not below -360.
            if(SENSOR_ORIENTATION_Y<0f)
                SENSOR_ORIENTATION_Y = 360f + SENSOR_ORIENTATION_Y;
            SENSOR_ORIENTATION_Y %= 360f;
            if(SENSOR_ORIENTATION_Z<0f)
                SENSOR_ORIENTATION_Z = 360f + SENSOR_ORIENTATION_Z;
            SENSOR_ORIENTATION_Z %= 360f;

            // The first event after construction or clockSync always logs because the stored log
            // time is 0.
            if (currentTimeMillis > SENSOR_ORIENTATION_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_ORIENTATION_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    // Each line has the form $PRHS ,TAG,values,timestamp*XX where the checksum
                    // covers everything between the dollar sign and the asterisk, since the dollar
                    // is prepended only after computeChecksum runs.
                    sb.append("PRHS ,COM,");
                    sb.append(SENSOR_ORIENTATION_X + ",");
                    sb.append(SENSOR_ORIENTATION_Y + ",");
                    sb.append(SENSOR_ORIENTATION_Z + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }

			break;
			
		case Sensor.TYPE_MAGNETIC_FIELD:
            SENSOR_MAGNETIC_FIELD_X = event.values[0];
            SENSOR_MAGNETIC_FIELD_Y = event.values[1];
            SENSOR_MAGNETIC_FIELD_Z = event.values[2];
            SENSOR_MAGNETIC_FIELD_TIMESTAMP = timeStamp;
			// Raw values are stored for the getters, while the smoothed copy in mMagVals feeds
			// fusion; setting mIsReady makes this event also run fuseOrientationValues after the
			// switch.
			mValues = event.values.clone();
	        smooth(event.values, mMagVals, mMagVals);
			mIsReady = true;

            if (currentTimeMillis > SENSOR_MAGNETIC_FIELD_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_MAGNETIC_FIELD_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,MAG,");
                    sb.append(SENSOR_MAGNETIC_FIELD_X + ",");
                    sb.append(SENSOR_MAGNETIC_FIELD_Y + ",");
                    sb.append(SENSOR_MAGNETIC_FIELD_Z + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }

			break;
			
		case Sensor.TYPE_ACCELEROMETER:
            SENSOR_ACCELEROMETER_X = event.values[0];
            SENSOR_ACCELEROMETER_Y = event.values[1];
            SENSOR_ACCELEROMETER_Z = event.values[2];

            SENSOR_ACCELEROMETER_TIMESTAMP = timeStamp;
			aValues = event.values.clone();
	        // Smoothing updates mAccelVals in place but does not trigger fusion; only a magnetic
	        // event does that, using whatever accelerometer average is current.
	        smooth(event.values, mAccelVals, mAccelVals);

            if (currentTimeMillis > SENSOR_ACCELEROMETER_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_ACCELEROMETER_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,ACC,");
                    sb.append(SENSOR_ACCELEROMETER_X + ",");
                    sb.append(SENSOR_ACCELEROMETER_Y + ",");
                    sb.append(SENSOR_ACCELEROMETER_Z + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }

			break;

		// Linear acceleration is stored and logged only; it takes no part in fusion or the
		// orientation mirroring.
		case Sensor.TYPE_LINEAR_ACCELERATION:
            SENSOR_LINEAR_ACCELEROMETER_X = event.values[0];
            SENSOR_LINEAR_ACCELEROMETER_Y = event.values[1];
            SENSOR_LINEAR_ACCELEROMETER_Z = event.values[2];
            SENSOR_LINEAR_ACCELEROMETER_TIMESTAMP = timeStamp;
            if (currentTimeMillis > SENSOR_LINEAR_ACCELEROMETER_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_LINEAR_ACCELEROMETER_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,LAC,");
                    sb.append(SENSOR_LINEAR_ACCELEROMETER_X + ",");
                    sb.append(SENSOR_LINEAR_ACCELEROMETER_Y + ",");
                    sb.append(SENSOR_LINEAR_ACCELEROMETER_Z + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }
            break;

		case Sensor.TYPE_TEMPERATURE:
            SENSOR_TEMPERATURE = event.values[0];
            SENSOR_TEMPERATURE_TIMESTAMP = timeStamp;

            if (currentTimeMillis > SENSOR_TEMPERATURE_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_TEMPERATURE_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,TEM,");
                    sb.append(SENSOR_TEMPERATURE + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }
			
			break;
			
		case Sensor.TYPE_LIGHT:
            SENSOR_LIGHT = event.values[0];
            SENSOR_LIGHT_TIMESTAMP = timeStamp;

            if (currentTimeMillis > SENSOR_LIGHT_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_LIGHT_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,LUX,");
                    sb.append(SENSOR_LIGHT + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }
			
			break;
			
		case Sensor.TYPE_PRESSURE:
            SENSOR_PRESSURE = event.values[0];
            SENSOR_PRESSURE_TIMESTAMP = timeStamp;

            if (currentTimeMillis > SENSOR_PRESSURE_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_PRESSURE_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,BAR,");
                    // The BAR line adds a second value, the altitude the SensorManager derives
                    // from the reading against the standard atmosphere, so a reading equal to
                    // standard pressure gives an altitude of 0.
                    sb.append(SENSOR_PRESSURE + "," + SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, SENSOR_PRESSURE) + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }
			
			break;
			
		case Sensor.TYPE_PROXIMITY:
            SENSOR_PROXIMITY = event.values[0];
            SENSOR_PROXIMITY_TIMESTAMP = timeStamp;

            if (currentTimeMillis > SENSOR_PROXIMITY_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_PROXIMITY_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,PRX,");
                    sb.append(SENSOR_PROXIMITY + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }
			
			break;
			
		case Sensor.TYPE_GYROSCOPE:
            SENSOR_GYROSCOPE_X = event.values[0];
            SENSOR_GYROSCOPE_Y = event.values[1];
            SENSOR_GYROSCOPE_Z = event.values[2];

            SENSOR_GYROSCOPE_TIMESTAMP = timeStamp;

            if (currentTimeMillis > SENSOR_GYROSCOPE_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_GYROSCOPE_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,GYR,");
                    sb.append(SENSOR_GYROSCOPE_X + ",");
                    sb.append(SENSOR_GYROSCOPE_Y + ",");
                    sb.append(SENSOR_GYROSCOPE_Z + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }
			
			break;
				
		}

		// Runs at most once per magnetic event; clearing the flag first means the next
		// non-magnetic events skip fusion.
		if(mIsReady) {
			mIsReady = false;

            fuseOrientationValues();

            // The fused orientation has its own log timestamp, so it is throttled independently of
            // the MAG line written by the same event.
            if (currentTimeMillis > SENSOR_FUSED_ORIENTATION_LOG_TIMESTAMP + LOG_DELAY) {
                SENSOR_FUSED_ORIENTATION_LOG_TIMESTAMP = currentTimeMillis;

                if(scb!=null) {
                    sb = new StringBuffer();
                    sb.append("PRHS ,ORI,");
                    sb.append(SENSOR_FUSED_ORIENTATION_X + ",");
                    sb.append(SENSOR_FUSED_ORIENTATION_Y + ",");
                    sb.append(SENSOR_FUSED_ORIENTATION_Z + ",");
                    sb.append(getFormattedTimestamp(currentTimeMillis));
                    checkSum = computeChecksum(sb.toString());
                    sb.append("*" + checkSum);
                    scb.log("$" + sb.toString());
                }
            }

		}
	}

    /**
     * Uses the shared UTC formatter from the constructor; SimpleDateFormat keeps internal state,
     * so this call shares that formatter with every caller.
     */
    private String getFormattedTimestamp(long currentTimeMillis) {
        Date date = new Date(currentTimeMillis);
        return sdf.format(date);
    }

    // NMEA checksum: XOR of all characters, as two hex digits
    private String computeChecksum(String message) {
        int checkSum = 0;
        char[] checkSums = message.toCharArray();
        for(char c : checkSums) {
            // XOR of the character codes; for the body "AB", 0x41 XOR 0x42 gives 0x03, rendered as
            // "03".
            checkSum = c^checkSum;
        }
        return byte2Hex(checkSum);
    }

    private String byte2Hex(int checkSum) {
        // Splits the value into high and low hex digits, so 75 gives hex[4] and hex[11], which is
        // "4B"; a result above 255 would index past the table.
        return hex[checkSum / 16] + hex[checkSum % 16];
    }

    private double radians2Degrees(double rad) {
        return OneEightyDivPI * rad;
    }

    /**
     * Builds a rotation matrix from the smoothed gravity and field vectors and converts its
     * azimuth, pitch and roll from radians to degrees; when getRotationMatrix returns false no
     * field changes and the previous fused values stay.
     */
    private void fuseOrientationValues() {
        if(SensorManager.getRotationMatrix(mRotationM, null, mAccelVals, mMagVals)) {
            float[] values = new float[3];
            SensorManager.getOrientation(mRotationM, values);
            fAzimuth = (float) radians2Degrees(values[0]); // orientation contains: azimuth, pitch and roll
            // Azimuth is moved into 0..360 before the screen shift, so -10 becomes 350, and in
            // landscape configuration on a taller screen ends at 260.
            if(fAzimuth<0f)
                fAzimuth = 360f + fAzimuth;
            fPitch = (float) radians2Degrees(values[1]);
            fRoll = (float) radians2Degrees(values[2]);

            // The fused reading carries the time of the magnetic event that triggered it, not the
            // accelerometer's.
            SENSOR_FUSED_ORIENTATION_TIMESTAMP = SENSOR_MAGNETIC_FIELD_TIMESTAMP;
            if(bPortraitOrientation) {
                if(screenWidth>screenHeight) {
                    SENSOR_FUSED_ORIENTATION_X = fAzimuth+90f;
                } else {
                    SENSOR_FUSED_ORIENTATION_X = fAzimuth;
                }
            } else {
                if(screenWidth>screenHeight) {
                    SENSOR_FUSED_ORIENTATION_X = fAzimuth;
                } else {
                    SENSOR_FUSED_ORIENTATION_X = fAzimuth-90f;
                }
            }
            if(SENSOR_FUSED_ORIENTATION_X<0f)
                SENSOR_FUSED_ORIENTATION_X = 360f + SENSOR_FUSED_ORIENTATION_X;
            SENSOR_FUSED_ORIENTATION_X %= 360f;
            // Pitch and roll get no screen adjustment, only the same wrap into 0..360; a pitch of
            // -0.5 rad is about -28.6 degrees and is stored as about 331.4.
            SENSOR_FUSED_ORIENTATION_Y = fPitch;
            SENSOR_FUSED_ORIENTATION_Z = fRoll;

            if(SENSOR_FUSED_ORIENTATION_Y<0f)
                SENSOR_FUSED_ORIENTATION_Y = 360f + SENSOR_FUSED_ORIENTATION_Y;
            SENSOR_FUSED_ORIENTATION_Y %= 360f;
            if(SENSOR_FUSED_ORIENTATION_Z<0f)
                SENSOR_FUSED_ORIENTATION_Z = 360f + SENSOR_FUSED_ORIENTATION_Z;
            SENSOR_FUSED_ORIENTATION_Z %= 360f;
        } else {
            if(bDebug)Log.w("fuseOrientationValues()","Was FALSE !!! ??? SensorManager.getRotationMatrix(mRotationM, null, mAccelVals, mMagVals)");
        }
    }

    // Low-pass filter of the new sensor values against the previous ones
    private void smooth(float[] newValues, float[] oVals, float[] outValues) {
        // With the 0.1 factor, an old value of 9.8 and a new reading of 10.8 give 1.08 + 8.82 =
        // 9.9; each index reads the old value before writing, so passing the same array as oVals
        // and outValues is safe.
        outValues[0] = newValues[0] * mFilterFactor + oVals[0] * mFilterFactorInv;
        outValues[1] = newValues[1] * mFilterFactor + oVals[1] * mFilterFactorInv;
        outValues[2] = newValues[2] * mFilterFactor + oVals[2] * mFilterFactorInv;
    }

}
