package com.IxdaZo.VMS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import android.util.Log;

/**
 * Writes the GPX track that goes beside an NMEA log. NMEADisplay hands over each batch of logged
 * lines: start() writes the GPX header, convert() adds one track point per valid RMC sentence
 * (with the altitude of the latest GGA sentence) and end() adds the last batch and the closing
 * tags. The work is done synchronously on the caller's thread, as the caller does for the NMEA
 * file itself, so the caller may clear its buffer as soon as a call returns.
 * <p/>
 * Only raw NMEA sentences ($GPRMC, $GNRMC, $GPGGA, ...) are read. The logged "$PRHS ,..." lines
 * (time stamps, clock sync, sensor records) and any other line are skipped.
 * <p/>
 * A converter restarted on a GPX file that an earlier one has closed (flushNMEALogging) continues
 * that file with a new track segment; any other file is overwritten.
 */
public class NMEA2GPXConversion {
	static final String TAG = "NMEA2GPXConversion";

	static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"NMEA2GPXConversion\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<trk>\n";
	static final String SEGMENT_START = "<trkseg>\n";
	static final String SEGMENT_END = "</trkseg>\n";
	static final String TRACK_END = "</trk>\n</gpx>\n";

	String gpxFileName = null;
	// altitude of the latest GGA sentence with a fix, null if none yet
	String altitude = null;
	boolean bStarted = false;
	boolean bEnded = false;

	public NMEA2GPXConversion(String _gpxFileName) {
		gpxFileName = _gpxFileName;
	}

	/**
	 * Writes the header and opens a track segment. If the file ends with the closing tags that
	 * end() writes, those tags are removed and the track goes on in a new segment.
	 */
	public synchronized void start() {
		if (gpxFileName == null)
			return;
		try {
			File f = new File(gpxFileName);
			boolean bContinue = false;
			if (f.exists() && f.length() >= TRACK_END.length()) {
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				try {
					byte[] tail = new byte[TRACK_END.length()];
					raf.seek(f.length() - tail.length);
					raf.readFully(tail);
					if (new String(tail, "UTF-8").equals(TRACK_END)) {
						raf.setLength(f.length() - tail.length);
						bContinue = true;
					}
				} finally {
					raf.close();
				}
			}
			write(bContinue ? SEGMENT_START : HEADER + SEGMENT_START, bContinue);
			bStarted = true;
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "start() Exception: " + e.toString());
		}
	}

	/**
	 * Appends a track point for each valid RMC sentence among the first count lines.
	 */
	public synchronized void convert(String[] lines, int count) {
		if (!bStarted || bEnded || lines == null)
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count && i < lines.length; i++) {
			String trkpt = consume(lines[i]);
			if (trkpt != null)
				sb.append(trkpt);
		}
		if (sb.length() > 0) {
			try {
				write(sb.toString(), true);
			} catch (Exception e) {
				if (System.getProperty("DEBUG", "0").equals("1"))
					Log.w(TAG, "convert() Exception: " + e.toString());
			}
		}
	}

	/**
	 * Converts the remaining lines (lines may be null) and writes the closing tags. Calls after
	 * the first do nothing.
	 */
	public synchronized void end(String[] lines, int count) {
		if (!bStarted || bEnded)
			return;
		convert(lines, count);
		try {
			write(SEGMENT_END + TRACK_END, true);
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "end() Exception: " + e.toString());
		}
		bEnded = true;
	}

	private void write(String text, boolean bAppend) throws Exception {
		FileOutputStream fos = new FileOutputStream(gpxFileName, bAppend);
		try {
			fos.write(text.getBytes("UTF-8"));
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Reads one logged line: a GGA sentence updates the altitude, a valid RMC sentence gives its
	 * track point. Returns null for every other line.
	 */
	private String consume(String line) {
		if (line == null)
			return null;
		line = line.trim();
		// raw sentences only: "$" + two letter talker + sentence type + ","
		if (line.length() < 7 || line.charAt(0) != '$' || line.charAt(6) != ',')
			return null;
		if (!Character.isLetter(line.charAt(1)) || !Character.isLetter(line.charAt(2)))
			return null;
		String type = line.substring(3, 6);
		int star = line.indexOf('*');
		if (star >= 0)
			line = line.substring(0, star);
		String[] f = line.split(",", -1);
		try {
			if (type.equals("GGA")) {
				// 6 fix quality, 9 altitude above mean sea level
				if (f.length > 9 && !f[6].equals("") && !f[6].equals("0") && !f[9].equals("")) {
					Double.parseDouble(f[9]);
					altitude = f[9];
				}
			} else if (type.equals("RMC")) {
				// 1 hhmmss.ss, 2 status, 3/4 latitude, 5/6 longitude, 9 ddmmyy
				if (f.length > 9 && f[2].equals("A") && f[1].length() >= 6 && f[9].length() == 6
						&& !f[3].equals("") && !f[4].equals("") && !f[5].equals("") && !f[6].equals("")) {
					double lat = MediaMapperVMSUtil.convertNMEALatLon2Decimal(f[3], f[4]);
					double lon = MediaMapperVMSUtil.convertNMEALatLon2Decimal(f[5], f[6]);
					int yy = Integer.parseInt(f[9].substring(4, 6));
					String time = (yy < 80 ? 2000 + yy : 1900 + yy) + "-" + f[9].substring(2, 4) + "-"
							+ f[9].substring(0, 2) + "T" + f[1].substring(0, 2) + ":" + f[1].substring(2, 4) + ":"
							+ f[1].substring(4) + "Z";
					return String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">", lat, lon)
							+ (altitude != null ? "<ele>" + altitude + "</ele>" : "")
							+ "<time>" + time + "</time></trkpt>\n";
				}
			}
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1"))
				Log.w(TAG, "Exception for " + line + " " + e.toString());
		}
		return null;
	}
}
