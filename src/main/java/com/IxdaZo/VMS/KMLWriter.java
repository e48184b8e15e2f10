/*
 * Turns a stream of tagged text lines (NMEA position sentences plus trigger, camera,
 * intervalometer, rangefinder and gas sensor sentences) into a KML document, then zips that
 * document and its icon files into a KMZ beside it. Callers hand raw lines to writeToInputQueue;
 * an input thread drains them once a second into processMessageQueue and processReceivedMessage.
 * Those methods keep the latest fix in fields and call a create…Placemark builder, which returns a
 * KML fragment for writeToOutputQueue. An output thread writes the header and styles first,
 * appends fragments in batches, and after stop() waits for the input thread, drains what is left
 * and writes the trailer and the KMZ. The expected call order is constructor, start(), any number
 * of writes, then stop().
 */
package com.IxdaZo.VMS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds the running state of one KML output file. The fix fields, the track colour state and the
 * gas histogram are changed only by the builders, which run on the input thread. The output thread
 * touches the histogram fields only after joining the input thread, so the two threads never use
 * them at the same time.
 */
public class KMLWriter {
	
	final String TAG = "KMLWriter";
	/**
	 * Raw tagged lines waiting for the input thread. Any thread may add to it through
	 * writeToInputQueue, and only the input thread polls it.
	 */
	ConcurrentLinkedQueue<QueueMessage> inputQueue = null;
	/**
	 * Finished KML fragments, one queue entry per builder call. emitOutput appends each entry to
	 * the file followed by a newline.
	 */
	ConcurrentLinkedQueue<String> outputQueue = null;
	String fileName = null;
	String userIconPath = null;
	/**
	 * Volatile so that both worker loops see the value stop() writes on their next pass. Both
	 * start methods set it to true.
	 */
	volatile boolean bRunning = false;
	/**
	 * Joined by the output thread before its last drain. startInputProcessor assigns it, and
	 * start() calls that method before startOutputProcessor, so the field is already set when the
	 * output thread reaches the join.
	 */
	volatile Thread inputThread = null;
	Context context = null;
	int photoCount = 0;
	int gasDataCount = 0;
	String GasSerialNumber = "GAS_DIAGNOSTIC";
	String sdCardPath = null;
	Random rand = null;
	MMMSharedPreferences preferences = null;
	/**
	 * One entry per 22.5 degree compass sector, filled by getKMLStyles at the start of the output
	 * thread. createKMZ reads every entry's hash later on the same thread, so the styles must be
	 * built before the archive is made.
	 */
	Icon[] trackIcons = new Icon[16];
	/**
	 * Written by the output thread in getKMLStyles and read by the input thread in
	 * getUserIconIdForPOIName, which is why it is volatile. It stays null until the styles are
	 * built, and also when the user icon folder holds no .png files.
	 */
	volatile Icon[] userIcons = null;
	/**
	 * -9876 marks a value that is not known yet. The rangefinder branches compare dLatitude
	 * against it before they compute a declination, and placemarks built before the first RMC or
	 * GGA sentence carry this number as their position or altitude.
	 */
	float declination = (float) -9876.0;
	double dAltitude = -9876.0;
	double dLatitude = -9876.0;
    double dLongitude = -9876.0;
    double dSpeed = -9876.0;
    double dBearing = -9876.0;
    /**
     * Read from field 6 of each GGA sentence. No placemark in this class writes it out.
     */
    double dFixQuality = 0.0;
    /**
     * Milliseconds taken from the date and time fields of the latest RMC sentence. Every placemark
     * is stamped with this value, not with the time the line was queued.
     */
    long gpsTimestamp = 0;
    /**
     * Shared by the POI builders. Each of them overwrites it before building its placemark, so it
     * holds the most recent POI label only.
     */
    String poiName = null;
    /**
     * Time of the latest track colour point. It holds back plain GPS points for about 4 seconds
     * after a colour point, and a trigger text starting with "!#" sets it back to 0, which lifts
     * that hold at once.
     */
    long lastTrackColorTimestamp = 0;
    /**
     * Start of the next coloured line segment. createPOITrackColorPlacemark sets these three
     * fields to the current point after each segment it draws.
     */
    double last_lon = 0.0;
    double last_lat = 0.0;
    double last_alt = 0.0;
    /**
     * Cleared by each text POI, so the next colour point draws no hover arrow. That colour point
     * then sets it back to true.
     */
    boolean bShowDirectionArrow = true;
    //
    // gas ppm value -> sample count, gathered while moving slowly
    // and reported later as a bar chart placemark
    //
    TreeMap<Double, Integer> tm = null;
    /**
     * Bounds of the current slow-speed gas window. The start fields are written only when the
     * histogram is created, while the end fields move with every slow sample. The chart uses the
     * end position as its location and the difference of the two timestamps as the sample
     * duration.
     */
    String startTMDate_time = "";
    long startTMTimestamp = 0;
    double startTMLat = 0.0;
    double startTMLon = 0.0;
    double startTMAlt = 0.0;
    String endTMDate_time = "";
    long endTMTimestamp = 0;
    double endTMLat = 0.0;
    double endTMLon = 0.0;
    double endTMAlt = 0.0;
    /**
     * True while the histogram holds samples that no chart has reported yet. It is cleared, and
     * the histogram dropped, whenever a chart is written, either by the next fast gas sample or by
     * the trailer.
     */
    boolean bTMPending = false;
	
	/**
	 * Creating an instance starts no thread and writes no file; nothing happens until start().
	 * userIconPath is built to end with a separator because Icon later joins it directly to a bare
	 * file name when it copies a local icon.
	 */
	public KMLWriter(Context _context, String _sdCardPath, String _fileName) {
		
		super();
		context = _context;
		preferences = new MMMSharedPreferences(context);
		sdCardPath = _sdCardPath;
		fileName = _fileName;
		userIconPath = sdCardPath + File.separator + Constants.PathFTIcons + File.separator;
		rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		// On a freshly constructed object both queue fields are still null here, so both queues
		// are always created.
		if (null == inputQueue) {
			inputQueue = new ConcurrentLinkedQueue<QueueMessage>();
		}
		if (null == outputQueue) {
			outputQueue = new ConcurrentLinkedQueue<String>();
		}
	}
	
	/**
	 * The order of these two calls matters: the input thread must exist before the output thread
	 * can join it at shutdown.
	 */
	public void start() {
		startInputProcessor();
		startOutputProcessor();
	}
	 
	/**
	 * Safe to call from any thread and returns at once. The first character of the line tags its
	 * source, and processMessageQueue strips it before parsing, so an untagged sentence would lose
	 * its '$'.
	 */
	public void writeToInputQueue(String message) {
		inputQueue.add(new QueueMessage(message));
	}
	
	/**
	 * Processing latency is up to about one second, because the loop sleeps for 1000 ms between
	 * drains.
	 */
	private void startInputProcessor() {
		bRunning = true;
		(inputThread = new Thread(new Runnable() {
			
			QueueMessage message = null;
			
			@Override
			public void run() {
				// Each pass handles every line queued so far before the thread sleeps again.
				while (bRunning) {
					while ( (null != (message = inputQueue.poll())) ) {
						processMessageQueue(message);
					}
					try { Thread.sleep(1000); } catch (Exception ignore) { }
				}
				// This drain runs once the flag is cleared, so lines queued before stop() still
				// become placemarks before the output thread writes the trailer.
				while ( (null != (message = inputQueue.poll())) ) {
					processMessageQueue(message);
				}
			}
		})).start();
	}
	
	/**
	 * Null and empty fragments are dropped here. createGasDataPlacemark returns "" for slow
	 * samples and createAGLPlacemark returns null for an empty reading, and both rely on this
	 * check to leave no blank line in the file.
	 */
	public void writeToOutputQueue(String message) {
		if (null != message) {
			if (message.length() > 0) {
				outputQueue.add(new String(message));
			}
		}
	}
	
	/**
	 * The output thread owns the file. It writes the header, appends batches while running, and
	 * finishes the document after the input thread has ended.
	 */
	private void startOutputProcessor() {
		bRunning = true;
		new Thread(new Runnable() {
			
			String message = null;
			
			@Override
			public void run() {
				// The header must come first because it truncates the file and opens the Document
				// element that every later fragment sits in.
				emitKMLHeader();
				while (bRunning) {
					// The file is appended only once more than 255 fragments are waiting. Shorter
					// sessions keep everything in memory until the final drain: a session of 100
					// placemarks reaches disk only after stop().
					if (outputQueue.size() > 255) {
						emitOutput();
					}
					try { Thread.sleep(1000); } catch (Exception ignore) { }
				}
				// The final drain waits for the input thread's own, and comes before the trailer,
				// so every placemark ends up inside the Document element.
				try { inputThread.join(); } catch (Exception ignore) { }
				emitOutput();
				emitKMLTrailer();
			}

			// Opens the file in append mode for each batch, writes every fragment queued at that
			// moment, then syncs the descriptor so the batch is on storage before the stream
			// closes.
			private void emitOutput() {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(fileName, true);
					if (null != fos) {
						while ((null != (message = outputQueue.poll()))) {
							fos.write((message + "\n").getBytes());		 			
						}
						fos.flush();
						fos.getFD().sync();
						fos.close();
						fos = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != fos) {
						try {
							fos.close();
						} catch (Exception ignore) { }
					}
				}
			}

			private void emitKMLHeader() {
				FileOutputStream fos = null;
				try {
					// Append is false here, so any earlier file at this path is replaced by the
					// new header.
					fos = new FileOutputStream(fileName, false);
					if (null != fos) {
						fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
						fos.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\r\n".getBytes());
						fos.write("<Document>\r\n".getBytes());
						// Building the styles also loads or downloads every icon bitmap, so the
						// header reaches the file only after that work is done.
						fos.write(getKMLStyles().getBytes());
						fos.flush();
						fos.getFD().sync();
						fos.close();
						fos = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != fos) {
						try {
							fos.close();
						} catch (Exception ignore) { }
					}
				}
			}

			private void emitKMLTrailer() {
				FileOutputStream fos = null;
				try {
					// Append mode, because the trailer closes the document that the header and the
					// batches built.
					fos = new FileOutputStream(fileName, true);
					if (null != fos) {
						// A session that ends while moving slowly has no later fast gas sample to
						// flush the histogram, so any pending chart is written here, inside the
						// Document element.
						if (bTMPending) {
							fos.write(showGasDataTMChart().getBytes());
							bTMPending = false;
							tm = null;
						}
						fos.write("</Document>\r\n".getBytes());					
						fos.write("</kml>\r\n".getBytes());					
						fos.flush();
						fos.getFD().sync();
						fos.close();
						fos = null;
						// Make KMZ version of this KML
						createKMZ(fileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != fos) {
						try {
							fos.close();
						} catch (Exception ignore) { }
					}
					fos = null;
				}
			}
	
			// Returns every shared style as one string. The icon cache is checked first, because a
			// stale cache folder must be emptied before the Icon constructors below look for
			// cached files.
			private String getKMLStyles() {
				StringBuffer sb = new StringBuffer();
				// if any user icon is newer than the last time this routine was called
				// then delete all files in our icon cache folder so they are created again
				check4UpdatedUserIcons(userIconPath);
				//
				// track icons - these are providing the 16 direction arrows
				//               to cover the compass points
				//
				for (int i = 0; i < 16; i++) {
					// Building the Icon loads its cached bitmap or fetches it. The href written
					// below is the hash, a bare file name that matches the KMZ entry createKMZ
					// adds under the same name, so the icon is found inside the archive.
					trackIcons[i] = new Icon("https://earth.google.com/images/kml-icons/track-directional/track-" + i + ".png");
					sb.append("<Style id=\"track-icon-" + i + "\">");
					sb.append("<IconStyle>");
					sb.append("<scale>0.5</scale>");
					sb.append("<Icon>");
			  		sb.append("<href>" + trackIcons[i].hash + "</href>");
					sb.append("</Icon>");
					sb.append("</IconStyle>");
					sb.append("</Style>\r\n");
				}
				//
				// custom user icons here
				// load the user icons if any are present and copy their files if they need it
				//
				userIcons = getUserIcons(userIconPath);
				if ((null != userIcons) && (userIcons.length > 0)) {
					for (int i = 0; i < userIcons.length; i++) {
						// Every name in the list ends in .png, so each icon gets an id: its file
						// name in lower case without the extension. That id is both the style id
						// and the key that text POIs are matched against.
						String styleId = userIcons[i].getId();
						if (null != styleId) {
							sb.append("<Style id=\"" + styleId + "\">");
							sb.append("<IconStyle>");
							sb.append("<Icon>");
					  		sb.append("<href>" + userIcons[i].hash + "</href>");
							sb.append("</Icon>");
							sb.append("</IconStyle>");
							sb.append("</Style>\r\n");
						}
					}
				}
				//
				// transparent icon for hover over to show direction arrow rather than a google pin blob
				//
				sb.append("<Style id=\"invisible\">");
				// Used as the normal key of each hover StyleMap, so a colour point shows the
				// direction arrow only when highlighted.
				sb.append("<IconStyle>");
				sb.append("<Icon>");
				sb.append("<href>https://www.google.com/mapfiles/arrowtransparent.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// Camera style
				//
				sb.append("<Style id=\"photo\">");
				sb.append("<IconStyle>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/camera.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// Photo Capture Confirmation
				//
				sb.append("<Style id=\"photo_confirmation\">");
				sb.append("<IconStyle>");
				// KML colours are aabbggrr, so ff00ff00 is opaque green and ff0000ff, used for the
				// released trigger style below, is opaque red.
				sb.append("<color>ff00ff00</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/camera.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// Feature Trigger Pressed Placemark
				//
				sb.append("<Style id=\"poi_press\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff00</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/poi.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// Feature Trigger Released Placemark
				//
				sb.append("<Style id=\"poi_release\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff0000ff</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/poi.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// Intervalometry Started Placemark
				//
				sb.append("<Style id=\"intervalometry_on\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff00</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/info.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// Intervalometry Stopped Placemark
				//
				sb.append("<Style id=\"intervalometry_off\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff0000ff</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/info.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// laser range finder agl measure placemark
				//
				sb.append("<Style id=\"lrf_agl\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff00</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/ruler.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// laser range finder source
				//
				sb.append("<Style id=\"lrf_source\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ffff</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/ruler.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// laser range finder target
				//
				sb.append("<Style id=\"lrf_target\">");
				sb.append("<IconStyle>");
				sb.append("<color>ffffff00</color>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/pal5/icon5.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// laser range finder target connecting line
				//
				sb.append("<Style id=\"lrf_linestyle\">");
				sb.append("<LineStyle>");
				sb.append("<width>4</width>");
				sb.append("<color>CCffff00</color>");
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				//
				// gas diagnostic data placemark
				//
				sb.append("<Style id=\"gas_diagnostic_data\">");
				sb.append("<IconStyle>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/earthquake.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// raw gas altitude node data placemark
				//
				sb.append("<Style id=\"gas_altitude\">");
				sb.append("<IconStyle>");
				sb.append("<color>ffff0000</color>");
				sb.append("<scale>0.5</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				//
				// raw gas data sample style ranges
				//
				sb.append("<Style id=\"gas_data_20\">");
				// The number in each gas_data id is the upper bound of ppm times ten for that
				// band. Colour runs from green to red and the scale grows from 0.5 to 1.1 as the
				// bands rise.
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff00</color>");
				sb.append("<scale>0.5</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_25\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff99</color>");
				sb.append("<scale>0.6</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_30\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ffcc</color>");
				sb.append("<scale>0.7</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_35\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ffff</color>");
				sb.append("<scale>0.8</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_40\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ccff</color>");
				sb.append("<scale>0.9</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_45\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff0066ff</color>");
				sb.append("<scale>1.0</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_50\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff0000ff</color>");
				sb.append("<scale>1.1</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				// 2x sizes
				sb.append("<Style id=\"gas_data_20x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff00</color>");
				sb.append("<scale>1.0</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_25x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ff99</color>");
				sb.append("<scale>1.2</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_30x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ffcc</color>");
				sb.append("<scale>1.4</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_35x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ffff</color>");
				sb.append("<scale>1.6</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_40x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff00ccff</color>");
				sb.append("<scale>1.8</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_45x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff0066ff</color>");
				sb.append("<scale>2.0</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_data_50x2\">");
				sb.append("<IconStyle>");
				sb.append("<color>ff0000ff</color>");
				sb.append("<scale>2.2</scale>");
				sb.append("<Icon>");
				sb.append("<href>https://maps.google.com/mapfiles/kml/shapes/shaded_dot.png</href>");
				sb.append("</Icon>");
				sb.append("</IconStyle>");
				sb.append("</Style>\r\n");
				// Colours for the vertical stem drawn under each gas point or chart. Each line
				// style pairs with the gas_data band of the same number.
				sb.append("<Style id=\"gas_line_20\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff00ff00</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_line_25\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff00ff99</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_line_30\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff00ffcc</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_line_35\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff00ffff</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_line_40\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff00ccff</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_line_45\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff0066ff</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				sb.append("<Style id=\"gas_line_50\">");
				sb.append("<LineStyle>");
				sb.append("<color>ff0000ff</color>");
				sb.append("<width>2</width>");	
				sb.append("</LineStyle>");
				sb.append("</Style>\r\n");
				return sb.toString();
			}
			//
			// create a .KMZ file from the input .KML file and bundle it all up here
			//
			private void createKMZ(String kmlFile) {
				// Archives the finished KML and every cached icon that the styles refer to. Any
				// exception ends the archive at that point and is logged only when the DEBUG
				// property is "1".
				ZipOutputStream zip = null;
				try {
					// Drops the last character and adds 'z', so "/sdcard/maps/track.kml" becomes
					// "/sdcard/maps/track.kmz".
					String kmzFileName = kmlFile.substring(0, kmlFile.length() - 1) + "z";
					zip = new ZipOutputStream(new FileOutputStream(kmzFileName));
					if (null != zip) {
						byte[] receive = new byte[65536];
						FileInputStream in = new FileInputStream(kmlFile);
						// The entry name is taken from after the last '/'. For example
						// "/sdcard/maps/track.kml" gives the entry "track.kml".
						zip.putNextEntry(new ZipEntry(kmlFile.substring(kmlFile.lastIndexOf("/") + 1)));
						int nLength;
						// Copies in 64 KB chunks until read returns a count of zero or less.
						while ((nLength = in.read(receive)) > 0) {
							zip.write(receive, 0, nLength);
						}
						zip.closeEntry();
						in.close();
						// copy & zip all the icons
						// start with the standard arrow icons first, then dynamic user icons
						for (int i = 0; i < 16; i++) {
							in = new FileInputStream(sdCardPath + File.separator + Constants.PathKMLIcon + File.separator + trackIcons[i].hash);
							zip.putNextEntry(new ZipEntry(trackIcons[i].hash));
							while ((nLength = in.read(receive)) > 0) {
								zip.write(receive, 0, nLength);
							}
							zip.closeEntry();
							in.close();
						}
						if ((null != userIcons) && (userIcons.length > 0)) {
							for (int i = 0; i < userIcons.length; i++) {
								in = new FileInputStream(sdCardPath + File.separator + Constants.PathKMLIcon + File.separator + userIcons[i].hash);
								zip.putNextEntry(new ZipEntry(userIcons[i].hash));
								while ((nLength = in.read(receive)) > 0) {
									zip.write(receive, 0, nLength);
								}
								zip.closeEntry();
								in.close();
							}
						}
						zip.flush();
						zip.close();
					}
					// DEBUG is a JVM system property. Logging happens only when it equals "1", and
					// the same test guards every log call in this class.
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "kmz write to disk OK: " + kmzFileName);
					}
				} catch (Exception e) {
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "Exception: " + e.toString());
					}
				} finally {
					if (null != zip) {
						try {
							zip.close();
						} catch (Exception ignore) { }
					}
				}
			}
		}).start();
	}
	
	/**
	 * Only clears the flag and returns at once. The input thread finishes its drain within about a
	 * second, and the output thread then joins it, flushes the queue, and writes the trailer and
	 * the KMZ on its own.
	 */
	public void stop() {
		bRunning = false;
	}
	
	private String getUserIconIdForPOIName(String poiName) {
		// Returns null when no POI name is given, when no user icons are loaded yet, or when
		// nothing matches. The first icon whose id equals the text wins.
		String id = null;
		if ((null != poiName) && 
		    (null != userIcons) && 
		    (userIcons.length > 0)) {
			// match an icon id against the POI text with spaces converted to underscores
			String checkPOIName = getTextFromTextTimestampValue(poiName).replace(' ', '_');
			// make it lower case
			checkPOIName = checkPOIName.toLowerCase();
			for (int i = 0; i < userIcons.length; i++) {
				if (null != userIcons[i]) {
					id = userIcons[i].compareId(checkPOIName);
					if (null != id) {
						return id;
					}
				}
			}
		}
		return id;
	}

	private Icon[] getUserIcons(String userIconPath) {
		// Returns one Icon per .png file, or null when there are none. Each constructor copies and
		// resizes its file into the cache if no cached copy exists yet.
		Icon[] userIcons = null;
		String[] iconFiles = getUserIconsFileList(userIconPath);
		if ((null != iconFiles) && (iconFiles.length > 0)) {
			userIcons = new Icon[iconFiles.length];
			for (int i = 0; i < iconFiles.length; i++) {
				userIcons[i] = new Icon(userIconPath, iconFiles[i]);
			}
		}
		return userIcons;
	}

	private String[] getUserIconsFileList(String userIconPath) {
		// Returns bare file names rather than paths, or null when the folder is missing, is not a
		// directory, or holds no .png file. The suffix test ignores case, so ".PNG" files count
		// too.
		String[] pngFiles = null;
		ArrayList<String> al = new ArrayList<String>(); 
		File f = new File(userIconPath);
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (null != files) {
					for (int i = 0; i < files.length; i++) {
						if (null != files[i]) {
							String fileName = files[i].getAbsolutePath();
							if ( (fileName.toLowerCase().endsWith(".png")) ) {
								al.add(files[i].getName());
							}
						}
					}
				}
			}
		}
		if (al.size() > 0) {
			pngFiles = new String[al.size()];
			al.toArray(pngFiles);
			// sort the list of file names so the icons always come in the same order
			if (pngFiles.length > 1) {
				// listFiles gives no fixed order, so sorting keeps the style order and the archive
				// layout stable between runs.
				Arrays.sort(pngFiles);
			}
		}
		return pngFiles;
	}
	//
	// if any user icon file is newer than the stored timestamp
	// then delete the cached KML icon files and store the newest timestamp
	//
	private void check4UpdatedUserIcons(String userIconPath) {
		// Compares the newest .png modification time against the one stored in preferences. A
		// newer file, or a changed one, empties the cache folder so its icon is rebuilt. Nothing
		// happens when the folder holds no icons.
		long[] iconFilesTimestamps = getUserIconsFileListTimestamps(userIconPath);
		if ((null != iconFilesTimestamps) && (iconFilesTimestamps.length > 0)) {
			// The stored value defaults to "0", so on the first run any icon file counts as newer
			// and the cache is cleared.
			long iconFilesTimestamp = MediaMapperVMSUtil.getLongValue(getPref("iconFilesTimestamp", "0"));
			long latestIconFilesTimestamp = 0;
			for (int i = 0; i < iconFilesTimestamps.length; i++) {
				if (iconFilesTimestamps[i] > latestIconFilesTimestamp) {
					latestIconFilesTimestamp = iconFilesTimestamps[i];
				}
			}
			//
			// something in the user icons folder is new or updated
			// so delete the locally cached files and store the timestamp of the most recently updated file
			//
			if (latestIconFilesTimestamp > iconFilesTimestamp) {
				// if we have any existing files in this directory, then delete them
				MediaMapperVMSUtil.deleteAllFilesInFolder(sdCardPath + File.separator + Constants.PathKMLIcon + File.separator);
				// then update the latest timestamp
				putPref("iconFilesTimestamp", "" + latestIconFilesTimestamp);
			}
		}
	}
	
	private long[] getUserIconsFileListTimestamps(String userIconPath) {
		// Collects the modification times as strings and converts them back with the helper.
		// Returns null when no .png file is found.
		long[] pngFileTimestamps = null;
		ArrayList<String> al = new ArrayList<String>(); 
		File f = new File(userIconPath);
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (null != files) {
					for (int i = 0; i < files.length; i++) {
						if (null != files[i]) {
							String fileName = files[i].getAbsolutePath();
							if ( (fileName.toLowerCase().endsWith(".png")) ) {
								al.add("" + files[i].lastModified());
							}
						}
					}
				}
			}
		}
		int length = al.size();
		if (length > 0) {
			pngFileTimestamps = new long[length];
			for (int i = 0; i < length; i++) {
				pngFileTimestamps[i] = MediaMapperVMSUtil.getLongValue(al.get(i));
			}
		}
		return pngFileTimestamps;
	}

	private void processMessageQueue(QueueMessage message) {
		// QueueMessage keeps its own timestamp, used only in this debug line. Placemarks take
		// their time from the GPS fields instead.
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "processMessage() message = " + message.message + " timestamp = " + message.timestamp + " " + (new Date(message.timestamp)).toString());
		}
		boolean bFromVMS333 = false;
		// Only '<' routes a line into the sensor branch of processReceivedMessage. Any other
		// leading character leaves only the intervalometry and rangefinder branches at the bottom
		// of that method reachable. For example, "<$GPRMC,..." is parsed as "$GPRMC,...".
		if (message.message.startsWith("<")) {
			bFromVMS333 = true;
		}
		// the first character marks the message source
		processReceivedMessage(message.message.substring(1), bFromVMS333);
	}
	
	private void processReceivedMessage(String msg, boolean bFromVMS333) {
		//
		// parse a received message
		//
		if (bFromVMS333) {
			// RMC sentences with an empty time field followed by the void status, written
			// "RMC,,V,", are skipped, so a receiver with no fix leaves the last known position in
			// place.
			if ( (msg.startsWith("$GPRMC") || (msg.startsWith("$GNRMC")) ) && (msg.indexOf("RMC,,V,") == -1) ) {
				String[] split = msg.split(",");
				if (null != split) {
					// More than 10 fields are needed because the date is read from index 9.
					if (split.length > 10) {
						String time = split[1];
						String lat = split[3];
						String n_s = split[4];
						String lon = split[5];
						String e_w = split[6];
						String speed = split[7];
						String bearing = split[8];
						String date = split[9];	
						//
						// RMC messages have no altitude in them so use the latest one from the GGA message
						//
						dLatitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(lat, n_s);
						dLongitude = MediaMapperVMSUtil.convertNMEALatLon2Decimal(lon, e_w);
						dSpeed = MediaMapperVMSUtil.getDoubleValue(speed);
						// The bearing is kept to two decimals because it later chooses the track
						// icon and is written into every placemark.
						dBearing = MediaMapperVMSUtil.roundDouble(MediaMapperVMSUtil.getDoubleValue(bearing), 2);
						// timestamp in milliseconds from the rmc date and time
						gpsTimestamp = MediaMapperVMSUtil.convertDateTime2MillisSeconds(date, time);
						//
						// Emit GPS Points only when moving above 3 kph and not within ~4 seconds of the last track colour point
						//
						if ( ((1.852 * dSpeed) > 3.0) && (gpsTimestamp - lastTrackColorTimestamp) > 3998) {
							writeToOutputQueue(createGPSPointPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing));
						}
						if (System.getProperty("DEBUG", "0").equals("1")) {
							Log.w(TAG, "processReceivedMessage() $GPRMC" + " lat=" + dLatitude + " lon=" + dLongitude + " speed = " + dSpeed + " bearing = " + dBearing + " date = " + date + " time = " + time);
						}
					}
				}
			}
			else if ( (msg.startsWith("$GPGGA") || (msg.startsWith("$GNGGA")) ) && (msg.indexOf("GGA,,") == -1) ) {
				String[] split = msg.split(",");
				if (null != split) {
					if (split.length > 9) {
						dFixQuality = MediaMapperVMSUtil.getDoubleValue(split[6]);
						// RMC has no altitude field, so this value is what every later placemark
						// carries until the next GGA sentence.
						dAltitude = MediaMapperVMSUtil.roundDouble(MediaMapperVMSUtil.getDoubleValue(split[9]), 2);
					}
				}
			}
			else if (msg.startsWith("$X")) {
				//
				// photo location, with an optional event timestamp between the comma and the checksum
				//
				int commaIndex = msg.indexOf(",");
				int asteriskIndex = msg.indexOf("*"); // checksum
				String eventTimestamp = null;
				if ( (-1 != commaIndex) && 
				     (-1 != asteriskIndex) &&
				     (commaIndex < asteriskIndex) ) {
					// For example, "$X,123456*7E" gives the event timestamp "123456". A sentence
					// with no comma, or no '*' after the comma, gives a photo placemark without
					// one.
					eventTimestamp = msg.substring(commaIndex+1, asteriskIndex);
				}
				writeToOutputQueue(createPhotoPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, eventTimestamp));
			}
			else if (msg.startsWith("$PRHS,RMT,")) {
				// Single digit form: more than 13 characters, a digit right after "$PRHS,RMT,",
				// then '*' or ','. "$PRHS,RMT,3*4A" passes this test.
				if ( (msg.length() > ("$PRHS,RMT,".length() + 3)) &&
					 (Character.isDigit(msg.charAt("$PRHS,RMT,".length() + 0))) && 
				     ( (msg.charAt("$PRHS,RMT,".length() + 1) == '*') || 
					   (msg.charAt("$PRHS,RMT,".length() + 1) == ',') ) 
				   ) {
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "processReceivedMessage() RESERVED NUMERIC FT ??? msg = " + msg);
					}
					// Turning '*' into ',' puts the number alone in field 2. "$PRHS,RMT,3*4A"
					// becomes the fields "$PRHS", "RMT", "3" and "4A".
					String[] split = msg.replace('*', ',').split(",");
					if ( (null != split) && (split.length > 2)) {
						int asNumber = MediaMapperVMSUtil.getIntValue(split[2], -1);
						//
						// single digit values 0-3 mark the feature trigger pressed (odd) or released (even)
						//
						if ( (asNumber != -1) && (asNumber < 4) ) {
							if ((asNumber % 2) == 0) {
								writeToOutputQueue(createPOIPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, 0, false));								
							} else {
								writeToOutputQueue(createPOIPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, 0, true));								
							}
						}
					}
				}
				//
				// two digit numeric feature trigger value
				//
				else if ( (msg.length() > ("$PRHS,RMT,".length() + 3)) &&
						  (Character.isDigit(msg.charAt("$PRHS,RMT,".length() + 0))) && 
						  (Character.isDigit(msg.charAt("$PRHS,RMT,".length() + 1))) && 
				         ( (msg.charAt("$PRHS,RMT,".length() + 2) == '*') || 
					       (msg.charAt("$PRHS,RMT,".length() + 2) == ',') ) 
					   ) {
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "processReceivedMessage() NUMERIC FT ??? msg = " + msg);
					}
					String[] split = msg.replace('*', ',').split(",");
					if ( (null != split) && (split.length > 2)) {
						int asNumber = MediaMapperVMSUtil.getIntValue(split[2], -1);
						if (asNumber != -1) {
							// Integer division maps pairs of codes onto one trigger number. 13
							// gives (13-8)/2 = 2, and odd means pressed, so "#2 (Pressed)"; 10
							// gives 1, "#1 (Released)". Codes 8 and 9 give 0 and are dropped.
							int ftNumber = ((asNumber - 8) / 2);
							if (ftNumber > 0) {
								if ((asNumber % 2) == 0) {
									writeToOutputQueue(createPOIPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, ftNumber, false));								
								} else {
									writeToOutputQueue(createPOIPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, ftNumber, true));								
								}
								if (System.getProperty("DEBUG", "0").equals("1")) {
									Log.w(TAG, "processReceivedMessage() NUMERIC FT ??? msg = " + msg + " asNumber = " + asNumber + " ftNumber = " + ftNumber);
								}
							}
						}
					}
				} else {
					//
					// generic FT text for a track colour or a custom text POI
					//
					String triggerText = null;
					try {
						// The text runs from after "RMT," up to the first '*'. With no '*' the
						// substring call throws, triggerText stays null and the line is ignored.
						triggerText = msg.substring(msg.indexOf("RMT,") + "RMT,".length(), msg.indexOf("*"));
					} catch (Exception ignore) { }
					if (null != triggerText) {
						// For example, "#f00 Main Road" draws a red track segment labelled "Main
						// Road".
						if (triggerText.startsWith("#")) {
							writeToOutputQueue(createPOITrackColorPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, triggerText));
						} 
						else if (triggerText.startsWith("!#")) {
							// Resetting to 0 lifts the roughly 4 second hold on GPS points, and it
							// makes the next colour point start a fresh segment instead of joining
							// the previous one.
							lastTrackColorTimestamp = 0;
						}
						//
						// raw FT text value to be placed in KML as is
						//
						else {
							// Any other text becomes a labelled POI that can use a user icon with
							// a matching name.
							writeToOutputQueue(createPOITextPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, triggerText));
						}
					}
				}					
			} 
			else if (msg.startsWith("$F")) {
				//
				// photo capture confirmation, with an optional event timestamp between the comma and the checksum
				//
				int commaIndex = msg.indexOf(",");
				int asteriskIndex = msg.indexOf("*"); // checksum
				String eventTimestamp = null;
				if ( (-1 != commaIndex) && 
				     (-1 != asteriskIndex) &&
				     (commaIndex < asteriskIndex) ) {
					eventTimestamp = msg.substring(commaIndex+1, asteriskIndex);
				}
				writeToOutputQueue(createPhotoConfirmationPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, eventTimestamp));
			}
			else if (msg.startsWith("$GFDTA")) {
				String[] split = msg.split(",");
				// Exactly 8 fields, the last ending in "*checksum". A last field without '*' is
				// used as is.
				if ( (null != split) && (split.length == 8) ) {
					// The seven fields after the tag are read in the order concentration,
					// confidence, distance, light value, date and time, serial number and status.
					// The text fields are escaped because they go into KML as they are.
					double gas_concentration = MediaMapperVMSUtil.getDoubleValue(split[1].trim());
					double confidence_factor = MediaMapperVMSUtil.getDoubleValue(split[2].trim());
					double distance = MediaMapperVMSUtil.getDoubleValue(split[3].trim());
					double light_value = MediaMapperVMSUtil.getDoubleValue(split[4].trim());
					String date_time = escapeXml(split[5].trim());
					String serial_number = escapeXml(split[6].trim());
					// Remembered so that later diagnostic placemarks carry the serial number of
					// the most recent data sentence.
					GasSerialNumber = serial_number;
					String status_code = split[7].trim();
					//
					// strip the checksum
					//
					status_code = escapeXml((status_code.indexOf('*') != -1) ? status_code.substring(0, status_code.indexOf('*')) : status_code);
					writeToOutputQueue(createGasDataPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, 
													gas_concentration, confidence_factor, distance, light_value, date_time, serial_number, status_code));
				}
			}
			else if (msg.startsWith("$GFDBG")) {
				String[] split = msg.split(",");
				// At least 11 fields are needed. When there are more, field 10 is read as it
				// stands, without checksum stripping.
				if ( (null != split) && (split.length >= 11) ) {
					double internal_temperature = MediaMapperVMSUtil.getDoubleValue(split[1].trim());
					double centerline_duty_cycle = MediaMapperVMSUtil.getDoubleValue(split[2].trim());
					double reference_cell_quality = MediaMapperVMSUtil.getDoubleValue(split[3].trim());
					double reference_R2 = MediaMapperVMSUtil.getDoubleValue(split[4].trim());
					double reference_status = MediaMapperVMSUtil.getDoubleValue(split[5].trim());
					double input_voltage = MediaMapperVMSUtil.getDoubleValue(split[6].trim());
					double calculated_fractional_calibration_shift = MediaMapperVMSUtil.getDoubleValue(split[7].trim());
					double actual_calibration_shift = MediaMapperVMSUtil.getDoubleValue(split[8].trim());
					double reference_attenuation_index = MediaMapperVMSUtil.getDoubleValue(split[9].trim());
					String lastField = split[10].trim();
					//
					// strip the checksum only when the last field is the final one
					//
					if ((split.length == 11) && (lastField.indexOf('*') != -1)) {
						lastField = lastField.substring(0, lastField.indexOf('*'));
					}
					double sample_attenuation_index = MediaMapperVMSUtil.getDoubleValue(lastField);
					writeToOutputQueue(createGasDiagnosticDataPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, 
													internal_temperature, centerline_duty_cycle, reference_cell_quality, reference_R2, reference_status, 
													input_voltage, calculated_fractional_calibration_shift, actual_calibration_shift, 
													reference_attenuation_index, sample_attenuation_index));
				}
			} 
			//
			// Rangefinder slope distance, azimuth, inclination, type, time
			// "$PRHS,RAI,19.547,116.5740,17.20,V,1392480586*7E"
			//
			else if (msg.startsWith("$PRHS,RAI,")) {
				//
				// calculate the declination here but only if location data looks valid, it is used to calc the target point
				//
				if (Math.abs(dLatitude) != Math.abs(-9876.0)) {
					// Recomputed for every RAI sentence from the current fix, so the true north
					// correction follows the receiver as it moves. Until a fix exists the previous
					// value, at first -9876, is passed on.
					declination = MediaMapperVMSUtil.getDeclination((float) dLatitude, (float) dLongitude, (float) dAltitude, gpsTimestamp);
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "declination = " + declination);			
					}
				}
				writeToOutputQueue(createLRFSourceTargetPlacemark(msg, dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, declination));
			} 
			else if (msg.startsWith("$PRHS,AGL,")) {
				// createAGLPlacemark returns null for readings without a timestamp or with zero
				// height, and writeToOutputQueue drops them.
				writeToOutputQueue(createAGLPlacemark(msg, dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, declination));
			} 
		//
		// intervalometry started/ended
		//
		} else if (msg.startsWith("$PRHS,CMD,I,1")) {
			writeToOutputQueue(createIntervalometryPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, true));
		} else if (msg.startsWith("$PRHS,CMD,I,0")) {
			writeToOutputQueue(createIntervalometryPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, false));
		//
		// rangefinder messages placemark data
		//
		} else if (msg.startsWith("$PLTIT,HV,") || msg.startsWith("$PTNLA,HV,")) {
			//
			// "$PLTIT,HV,15.71,M,15.70,M,-1212,15.77,M,0.15{checksum}"
			// "$PTNLA,HV,00,71.125,F,127.993,M,6689,71.125,F,-0.46*55"
			//
			double slopeDistance = 0.0;
			String slopeUnits = "m";
			double horizontalDistance = 0.0;
			String horizontalUnits = "m";
			double verticalDistance = 0.0;
			String verticalUnits = "m";
			double inclination = 0.0;
			String inclinationUnits = "";
			String[] split = msg.split(",");
			// process the string to get slope and angle 
			if (null != split & split.length > 9) {
				horizontalDistance = MediaMapperVMSUtil.getDoubleValue(split[2], 0.0);
				horizontalUnits = escapeXml(split[3].toLowerCase());
				inclination = MediaMapperVMSUtil.getDoubleValue(split[6], 0.0);
				inclinationUnits = escapeXml(split[7].toLowerCase());
				slopeDistance = MediaMapperVMSUtil.getDoubleValue(split[8], 0.0);
				// A units field without a checksum keeps the default "m".
				if (split[9].indexOf('*') != -1) {
					slopeUnits = escapeXml(split[9].substring(0, split[9].indexOf('*')).toLowerCase());
				}
				// The vertical component is derived from the slope distance and inclination, and
				// it is reported in the same units as the horizontal distance.
				verticalDistance = MediaMapperVMSUtil.calcVerticalFromSlopeAngle(slopeDistance, inclination);
				verticalUnits = horizontalUnits;
			}
			writeToOutputQueue(createLRFAGLPlacemark(dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, slopeDistance, slopeUnits, inclination, inclinationUnits, horizontalDistance, horizontalUnits, verticalDistance, verticalUnits));
		} else if (msg.startsWith("$PRHS ,LRF,SD,")) {
			//
			// calculate the declination here but only if location data looks valid
			//
			if (Math.abs(dLatitude) != Math.abs(-9876.0)) {
				declination = MediaMapperVMSUtil.getDeclination((float) dLatitude, (float) dLongitude, (float) dAltitude, gpsTimestamp);
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(TAG, "declination = " + declination);			
				}
			}
			writeToOutputQueue(createLRFSourceTargetPlacemark(msg, dLatitude, dLongitude, dAltitude, gpsTimestamp, dSpeed, dBearing, declination));
		}
	}

	/**
	 * Writes a track point with the direction arrow style for its bearing. Coordinates follow KML
	 * order, longitude first, then latitude, then altitude.
	 */
	private String createGPSPointPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing) {
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		sb.append("<ExtendedData>\r\n");
		// toGMTString ends in "GMT", and the replace relabels that as "UTC" with the time itself
		// unchanged.
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("</ExtendedData>\r\n");
		// Each icon covers 22.5 degrees, so a bearing of 100 gives 4.44, truncated to
		// track-icon-4, and bearings below 360 give 0 to 15.
		sb.append("<styleUrl>#track-icon-" + (int) (dBearing / 22.5) + "</styleUrl>");
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}
	
	private String createPhotoConfirmationPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, String eventTimestamp) {
		// Shows the current photo number without incrementing it, so the confirmation gets the
		// same number as the latest photo location placemark.
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		// the photo count is not bumped up here
		sb.append("<name>" + "#" + photoCount + "</name>");					
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"PHOTO_CONFIRMATION\"><value>#" + photoCount + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		if (null != eventTimestamp) {
			sb.append("<Data name=\"eventTimestamp\"><value>" + escapeXml(eventTimestamp) + "</value></Data>\r\n");
		}
		sb.append("</ExtendedData>\r\n");
		sb.append("<styleUrl>#photo_confirmation</styleUrl>");
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	private String createPhotoPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, String eventTimestamp) {
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		// Pre-increment, so the first photo of a session is #1 and each $X sentence advances the
		// count.
		sb.append("<name>" + "#" + ++photoCount + "</name>");					
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"PHOTO_LOCATION\"><value>#" + photoCount + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		if (null != eventTimestamp) {
			sb.append("<Data name=\"eventTimestamp\"><value>" + escapeXml(eventTimestamp) + "</value></Data>\r\n");
		}
		sb.append("</ExtendedData>\r\n");
		sb.append("<styleUrl>#photo</styleUrl>");
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	private String createPOIPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, int indexPOI, boolean bPressed) {
		// Index 0 is the plain trigger, labelled pressed or released. A negative index is always
		// labelled released, and indexes of 1 and above are shown as "#n" with the state.
		if (indexPOI < 1) {
			if (indexPOI == 0) {
				if (bPressed) {
					poiName = new String("Feature Trigger Pressed");
				} else {
					poiName = new String("Feature Trigger Released");
				}
			} else {
				poiName = new String("Feature Trigger Released");
			}
		} else {
			if (bPressed) {
				poiName = new String("#" + indexPOI + " (Pressed)");
			} else {
				poiName = new String("#" + indexPOI + " (Released)");
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		String dateTime = (new Date(timestamp)).toGMTString().replace("GMT", "UTC");
		sb.append("<name>" + poiName + "</name>");					
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"POI\"><value>" + poiName + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("</ExtendedData>\r\n");
		if (bPressed) {
			sb.append("<styleUrl>#poi_press</styleUrl>");
		} else {
			sb.append("<styleUrl>#poi_release</styleUrl>");
		}
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	//
	// create direction arrow for POI track colour to appear pointing in the tracks correct bearing/compass point
	// and emit a line string from the last point to start tracking the colour
	//
	private String createPOITrackColorPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, String poiText) {
		// If more than about 4 seconds have passed since the last colour point, the segment is
		// restarted here. The LineString below then has zero length instead of bridging a gap.
		// Within 4 seconds it joins the previous colour point to this one.
		if ((timestamp - lastTrackColorTimestamp) > 3998) {
			last_lon = lon;
			last_lat = lat;
			last_alt = alt;
		}
		lastTrackColorTimestamp = timestamp;
		poiName = "Feature Color: " + escapeXml(getTextFromColorTextValue(poiText));
		String kmlColor = getKMLHexColorValueFromText(poiText);
		StringBuffer sb = new StringBuffer();
		// Below 2 kph the bearing is left out because it is unreliable, so no arrow is drawn. For
		// example, 1 knot is 1.852 kph and gets no arrow. The arrow is also skipped once after a
		// text POI.
		if (((1.852 * dSpeed) > 2.0) && (true == bShowDirectionArrow)) {
			// direction arrow shown on hover when moving faster than 2 kph
			sb.append("<Style id=\"direction_" + timestamp + "\">");
			sb.append("<IconStyle>");
			sb.append("<color>" + kmlColor + "</color>");
			sb.append("<Icon>");
			sb.append("<href>https://earth.google.com/images/kml-icons/track-directional/track-" + getTrackIndexForBearing(dBearing) + ".png</href>");
			sb.append("<scale>0.25</scale>");
			sb.append("</Icon>");
			sb.append("</IconStyle>");
			sb.append("</Style>\r\n");
			sb.append("<StyleMap id=\"hover_" + timestamp + "\">");
			sb.append("<Pair>");
			sb.append("<key>normal</key>");
			sb.append("<styleUrl>#invisible</styleUrl>");
			sb.append("</Pair>");
			sb.append("<Pair>");
			sb.append("<key>highlight</key>");
			sb.append("<styleUrl>#direction_" + timestamp + "</styleUrl>");
			sb.append("</Pair>");
			sb.append("</StyleMap>\r\n");
			sb.append("<Placemark>");
			sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>\r\n");
			sb.append("<styleUrl>#hover_" + timestamp + "</styleUrl>");
			sb.append("<ExtendedData>\r\n");
			sb.append("<Data name=\"POI\"><value>" + poiName + "</value></Data>\r\n");
			sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
			sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
			sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
			sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
			sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
			sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
			sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
			sb.append("</ExtendedData>\r\n");
			sb.append("</Placemark>\r\n");
		}
		// we can emit this line segment for this color change signal from the last place to here ...
		if (!bShowDirectionArrow) {
			// just reset it
			bShowDirectionArrow = true;
		}
		sb.append("<Placemark>");
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>\r\n");
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"POI\"><value>" + poiName + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("</ExtendedData>\r\n");
		// emit style
		sb.append("<Style>");
		sb.append("<IconStyle>");
		sb.append("<Icon>");
		sb.append("<href>https://www.google.com/mapfiles/arrowtransparent.png</href>");
		sb.append("<scale>0.1</scale>");
		sb.append("</Icon>");
		sb.append("</IconStyle>");
		sb.append("<LineStyle>");
		sb.append("<color>" + kmlColor + "</color>");
		sb.append("<width>4</width>");	
		sb.append("</LineStyle>");
		sb.append("</Style>\r\n");
		// emit the line from the last point to here
		sb.append("<LineString><coordinates>" + last_lon + "," + last_lat + "," + last_alt + " " + lon + "," + lat + "," + alt + "</coordinates></LineString>\r\n");
		sb.append("</Placemark>\r\n");
		// Saved after drawing, so the next colour point within 4 seconds continues the line from
		// here.
		last_lon = lon;
		last_lat = lat;
		last_alt = alt;
		return sb.toString();		
	}
	
	private int getTrackIndexForBearing(double dBearing) {
		// Truncates to the 22.5 degree sector, matching the track icon numbering. For example, 350
		// degrees gives 15.
		return (int) (dBearing / 22.5);
	}
	
	private String getKMLHexColorValueFromText(String definition) {
		// Turns the first word of the trigger text, a CSS-style "#rgb" or "#rrggbb", into a KML
		// aabbggrr string with alpha c0.
		String[] parms = definition.split(" ");
		int colorValue = -9876;
		if ( (null != parms) && (parms.length > 0) ) {
			String color = parms[0];
			if (color.length() > 1) {
				if (color.length() == 4) {
					// expand #rgb to #rrggbb
					color = expandShortHandHexValue(color);
				}
				// substring(1) drops the '#'. If the helper reads "ff0000" as 0xff0000, the alpha
				// makes it 0xc0ff0000.
				colorValue = MediaMapperVMSUtil.getIntFromHexValue(color.substring(1), -9876);
				if (colorValue != -9876.0) {
					// set a partly transparent alpha value
					colorValue |= 0xc0000000;
				}
			}
		}
		// the KML hex format is aabbggrr so swap the red and blue channels
		int a = (colorValue >> 24) & 0xFF;
		int r = (colorValue >> 16) & 0xFF;
		int g = (colorValue >> 8) & 0xFF;
		int b = colorValue & 0xFF;
		// Swaps red and blue: 0xc0ff0000 gives a=c0, r=ff, g=00, b=00, and so 0xc00000ff, written
		// as "c00000ff", which KML reads as red.
		int kmlColor = (a << 24) | (b << 16) | (g << 8) | r;
		return Integer.toHexString(kmlColor);
	}

	private String getTextFromColorTextValue(String definition) {
		// Drops the colour word and anything from the first comma on. "#f00 Main Road,123" gives
		// "Main Road", and a bare "#f00" gives an empty label.
		StringBuffer sb = new StringBuffer();
		if (null != definition) {
			String delimted = definition;
			if (definition.indexOf(",") != -1) {
				delimted = definition.substring(0, definition.indexOf(","));
			}
			String[] parms = delimted.split(" ");
			if ( (null != parms) && (parms.length > 1) ) {
				for (int i = 1; i < parms.length; i++) {
					sb.append(parms[i] + " ");
				}
			}
		}
		return sb.toString().trim();
	}
	//
	// strip anything from the first comma on
	//
	private String getTextFromTextTimestampValue(String definition) {
		// Keeps every word, so "Fire Hydrant,1392" gives "Fire Hydrant". The result is empty for
		// null input.
		StringBuffer sb = new StringBuffer();
		if (null != definition) {
			String delimted = definition;
			if (definition.indexOf(",") != -1) {
				delimted = definition.substring(0, definition.indexOf(","));
			}
			String[] parms = delimted.split(" ");
			if ( (null != parms) && (parms.length > 0) ) {
				for (int i = 0; i < parms.length; i++) {
					sb.append(parms[i] + " ");
				}
			}
		}
		return sb.toString().trim();
	}

	private String expandShortHandHexValue(String shortHandHEX) {
		// Doubles every character after the first: "#abc" gives "#aabbcc". The caller passes only
		// 4-character strings.
		StringBuffer sb = new StringBuffer();
		char c;
		for (int i = 0; i < shortHandHEX.length(); i++) {
			c = shortHandHEX.charAt(i);
			if (i == 0) {		
				sb.append(c);
			} else {
				sb.append(c);
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String createPOITextPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, String poiText) {
		// The stored name is escaped, but the icon lookup below gets the raw text, because ids are
		// built from file names.
		poiName = escapeXml(getTextFromTextTimestampValue(poiText));
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		String dateTime = (new Date(timestamp)).toGMTString().replace("GMT", "UTC");
		// optional user icon whose name (without extension) matches the POI text
		String styleId = getUserIconIdForPOIName(poiText);
		// When a user icon matches, the name is left out so that only the icon shows on the map.
		// Otherwise the label carries the UTC time.
		if (null == styleId) {
			sb.append("<name>" + poiName + " " + dateTime + "</name>");
		}
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"POI\"><value>" + poiName + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("</ExtendedData>\r\n");
		// Makes the next colour point skip its hover arrow.
		bShowDirectionArrow = false;
		if (null != styleId) {
			sb.append("<styleUrl>#" + styleId + "</styleUrl>");
		} else {
			sb.append("<styleUrl>#poi_press</styleUrl>");
		}
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	private String createIntervalometryPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, boolean bON) {
		// A local poiName hides the shared field, so intervalometry placemarks do not change it.
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		String dateTime = (new Date(timestamp)).toGMTString().replace("GMT", "UTC");
		String poiName;
		if (bON) {
			poiName = "Intervalometry started"; 
		} else {
			poiName = "Intervalometry stopped";
		}
		sb.append("<name>" + poiName + " " + dateTime + "</name>");					
		sb.append("<ExtendedData>\r\n");
		if (bON) {
			sb.append("<Data name=\"Intervalometry\"><value>started</value></Data>\r\n");
		} else {
			sb.append("<Data name=\"Intervalometry\"><value>stopped</value></Data>\r\n");
		}
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("</ExtendedData>\r\n");
		if (bON) {
			sb.append("<styleUrl>#intervalometry_on</styleUrl>");
		} else {
			sb.append("<styleUrl>#intervalometry_off</styleUrl>");
		}
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	//
	// "$PLTIT,HV,15.71,M,15.70,M,-1212,15.77,M,0.15{checksum}"
	// "$PTNLA,HV,00,71.125,F,127.993,M,6689,71.125,F,-0.46*55"
	//
	private String createLRFAGLPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing,
			                     double slopeDistance, String slopeUnits, double inclination, String inclinationUnits,
			                     double horizontalDistance, String horizontalUnits, double verticalDistance, String verticalUnits) {
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		String dateTime = (new Date(timestamp)).toGMTString().replace("GMT", "UTC");		
		// Vertical units follow the horizontal ones, because the HV branch sets them equal before
		// calling.
		String poiName = "AGL " + verticalDistance + " " + verticalUnits;
		sb.append("<name>" + poiName + "</name>");					
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"AGL\"><value>Above Ground Level Height " + verticalDistance + " " + verticalUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + dateTime + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("<Data name=\"slope_distance\"><value>" + slopeDistance + " " + slopeUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"horizontal_distance\"><value>" + horizontalDistance + " " + horizontalUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"vertical_distance\"><value>" + verticalDistance + " " + verticalUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"inclination\"><value>" + inclination + " " + inclinationUnits + "</value></Data>\r\n");
		sb.append("</ExtendedData>\r\n");
		sb.append("<styleUrl>#lrf_agl</styleUrl>");
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	//
	// returns null when the message has no timestamp or no reading, i.e.
	// "$PRHS,AGL,0.00*2E"
	//
	private String createAGLPlacemark(String rhsAGLMessage, double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, float declination) {
		// Builds one placemark at the current fix for a "$PRHS,AGL," sentence. It returns null
		// when there are 4 or fewer fields, when field 4 has no ':' time, or when the height reads
		// zero. The height is always shown in metres.
		StringBuffer sb = new StringBuffer();
		double measureAGL = 0.0;
		double gpsLatitude = lat; 
		double gpsLongitude = lon;
		double gpsAltitude = alt;
		long gpsTimestamp = timestamp;
		int LRFType = 0;
		String eventTimestamp = null;

		if (rhsAGLMessage != null) {
			if (rhsAGLMessage.startsWith("$PRHS,AGL,")) {
				String[] split = rhsAGLMessage.split(",");
				if ((null != split) && (split.length > 4)) {
					measureAGL = MediaMapperVMSUtil.getDoubleValue(split[2], 0.0);
					// make sure we have a timestamp and a real reading
					if (  (split[4].indexOf(':') != -1) && 
						  (measureAGL != 0.0) 
					   ) {
						//
						// strip all chars after the checksum delimeter '*'
						//
						int asteriskIndex = split[4].indexOf("*");
						if (asteriskIndex != -1) {
							eventTimestamp = escapeXml(split[4].substring(0, asteriskIndex));
						} else {
							eventTimestamp = escapeXml(split[4]);
						}
					} else {
						return null;
					}
				} else {
					return null;
				}
			}
			sb.append("<Placemark>");
			sb.append("<name>" + "AGL " + measureAGL + "</name>\r\n");					
			sb.append("<ExtendedData>\r\n");
			sb.append("<Data name=\"UTC\"><value>" + (new Date(gpsTimestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
			sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(gpsTimestamp)).toString() + "</value></Data>\r\n");
			sb.append("<Data name=\"latitude\"><value>" + gpsLatitude + "</value></Data>\r\n");
			sb.append("<Data name=\"longitude\"><value>" + gpsLongitude +"</value></Data>\r\n");
			sb.append("<Data name=\"altitude\"><value>" + gpsAltitude + " m</value></Data>\r\n");
			sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
			sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
			sb.append("<Data name=\"measureAGL\"><value>" + measureAGL + " M</value></Data>\r\n");
			if (null != eventTimestamp) {
				sb.append("<Data name=\"measureTimestamp\"><value>" + eventTimestamp + " UTC</value></Data>\r\n");
			} else {
				sb.append("<Data name=\"measureTimestamp\"><value>" + (new Date(gpsTimestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
			}
	        
			// rangefinder type
			if (LRFType == 1) {
				sb.append("<Data name=\"lrfType\"><value>Vectronix</value></Data>\r\n");
			}
			if (LRFType == 3) {
				sb.append("<Data name=\"lrfType\"><value>LTI</value></Data>\r\n");
			}

			sb.append("</ExtendedData>\r\n");
			sb.append("<styleUrl>#lrf_agl</styleUrl>");
			sb.append("<Point><coordinates>" + gpsLongitude + "," + gpsLatitude + "," + gpsAltitude + "</coordinates></Point>");
			sb.append("</Placemark>\r\n");
		}
		return sb.toString();
	}
	
	//
	// make a placemark for LRF source, another one for the calculated target point
	// and a line connecting them
	//
	// "$PRHS ,LRF,SD,..." with the measured and calculated values
	// OR:
	// "$PRHS,RAI,19.547,116.5740,17.20,V,1392480586*7E" = slope distance, azimuth, inclination, type, time
	//
	private String createLRFSourceTargetPlacemark(String rhsLRFMessage, double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing, float declination) {
		// Emits three placemarks: the measuring position, the computed target, and a line between
		// them. The full "$PRHS ,LRF,SD," form brings both points itself; the RAI form computes
		// the target from the current fix. Any other input keeps the zero defaults, which are
		// still written.
		StringBuffer sb = new StringBuffer();
		double measureSlope = 0.0;
		double measureHorizontal = 0.0;
		double measureVertical = 0.0;
		double calcHorizontal = 0.0;
		double calcVertical = 0.0;
		double measureInclination = 0.0;
		double measureAzimuth = 0.0;
		double gpsLatitude = 0.0; 
		double gpsLongitude = 0.0;
		double gpsAltitude = 0.0;
		double gpsTargetLatitude = 0.0;
		double gpsTargetLongitude = 0.0;
		double gpsTargetAltitude = 0.0;
		String slopeUnits = "";
		String horizontalUnits = "";
		String verticalUnits = "";
		String inclinationUnits = "";
		String azmiuthUnits = "";
		long gpsTimestamp = 0;
		String gpsDateTime = "";
		int LRFType = 0;
		String declinationUnits = "D";
		String eventTimestamp = null;
		
		if (rhsLRFMessage != null) {
			if (rhsLRFMessage.startsWith("$PRHS ,LRF,SD,")) {
				String[] split = rhsLRFMessage.split(",");
				// More than 26 fields are needed, because the target altitude is read from index
				// 26 with its checksum stripped.
				if ((null != split) && (split.length > 26)) {
					measureSlope = MediaMapperVMSUtil.getDoubleValue(split[3], 0.0);
					slopeUnits = escapeXml(split[4]);
					measureHorizontal = MediaMapperVMSUtil.getDoubleValue(split[5], 0.0);
					// the units of field 6 are not used
					horizontalUnits = escapeXml(split[6]);
					calcHorizontal = MediaMapperVMSUtil.getDoubleValue(split[7], 0.0);
					horizontalUnits = escapeXml(split[8]);
					measureVertical = MediaMapperVMSUtil.getDoubleValue(split[9], 0.0);
					// the units of field 10 are not used
					verticalUnits = escapeXml(split[10]);
					calcVertical = MediaMapperVMSUtil.getDoubleValue(split[11], 0.0);
					verticalUnits = escapeXml(split[12]);
					measureInclination = MediaMapperVMSUtil.getDoubleValue(split[13], 0.0);
					inclinationUnits = escapeXml(split[14]);
					measureAzimuth = MediaMapperVMSUtil.getDoubleValue(split[15], 0.0);
					azmiuthUnits = escapeXml(split[16]);
					// the declination from the message replaces the one passed in
					declination = (float) MediaMapperVMSUtil.getDoubleValue(split[17], 0.0);
					declinationUnits = escapeXml(split[18]);
					// Position and time come from the sentence itself, and the lat, lon, alt and
					// timestamp arguments are ignored in this form.
					gpsTimestamp = MediaMapperVMSUtil.getLongValue(split[19], 0);
					gpsDateTime = escapeXml(split[20]);
					gpsLatitude = MediaMapperVMSUtil.getDoubleValue(split[21], 0.0);
					gpsLongitude = MediaMapperVMSUtil.getDoubleValue(split[22], 0.0);
					gpsAltitude = MediaMapperVMSUtil.getDoubleValue(split[23], 0.0);
					gpsTargetLatitude = MediaMapperVMSUtil.getDoubleValue(split[24], 0.0);
					gpsTargetLongitude = MediaMapperVMSUtil.getDoubleValue(split[25], 0.0);
					gpsTargetAltitude = MediaMapperVMSUtil.getDoubleValue((split[26].indexOf("*") != -1) ? split[26].substring(0, split[26].indexOf("*")) : split[26], 0.0);
				}
			}
			else if (rhsLRFMessage.startsWith("$PRHS,RAI,")) {
				//
				// "$PRHS,RAI,19.547,116.5740,17.20,V,1392480586".split(",");
				//
				gpsLatitude = lat;
				gpsLongitude = lon;
				gpsAltitude = alt;
				// use the latest GPS position and time for the source point
				gpsTimestamp = timestamp;
				gpsDateTime = (new Date(gpsTimestamp)).toString();
				slopeUnits = "M";
				horizontalUnits = "M";
				verticalUnits = "M";
				inclinationUnits = "D";
				azmiuthUnits = "D";
				String[] split = rhsLRFMessage.split(",");
				if ((null != split) & (split.length > 5)) {
					measureSlope = MediaMapperVMSUtil.getDoubleValue(split[2], 0.0);
					measureAzimuth = MediaMapperVMSUtil.getDoubleValue(split[3], 0.0);
					measureInclination = MediaMapperVMSUtil.getDoubleValue(split[4], 0.0);
					try {
						// EXAMPLE: "$PRHS,RAI,19.547,116.5740,17.20,V,1392480586*7E" (slope distance, azimuth, inclination, type, time)
						LRFType = MediaMapperVMSUtil.getIntValue(split[5].substring(0, 1), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (split.length > 6) {
						try {
							// optional event timestamp before the checksum
							int asteriskIndex = split[6].indexOf("*");
							if (asteriskIndex != -1) {
								eventTimestamp = escapeXml(split[6].substring(0, asteriskIndex));
							} else {
								eventTimestamp = escapeXml(split[6]);
							}
						} catch (Exception ignore) { }
					}
					//
					// calc horizontal, vertical and target position from slope distance & inclination
					//
					calcHorizontal = MediaMapperVMSUtil.calcHorizontalFromSlopeAngle(measureSlope, measureInclination);
					measureHorizontal = calcHorizontal;
					calcVertical = MediaMapperVMSUtil.calcVerticalFromSlopeAngle(measureSlope, measureInclination);
					measureVertical = calcVertical;
					//
					// horizontal distance in km, bearing is the true north azimuth
					//
					double[] lat_lon = LocationUtil.getLatLonFromLatLonDistanceAndBearing(gpsLatitude, gpsLongitude, ( calcHorizontal / 1000.0 ), ((double) (declination + measureAzimuth)) % 360.0);  
					gpsTargetLatitude = lat_lon[0];
					gpsTargetLongitude = lat_lon[1];
					// The target altitude is the source altitude plus the vertical component, so a
					// downward inclination puts the target below the source.
					gpsTargetAltitude = gpsAltitude + calcVertical;
					verticalUnits = horizontalUnits;
				}
			}
		}
		//
		// measured source point placemark
		//
		sb.append("<Placemark>");
		sb.append("<name>" + "LRF Measure</name>\r\n");					
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(gpsTimestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(gpsTimestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + gpsLatitude + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + gpsLongitude +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + gpsAltitude + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("<Data name=\"measureSlope\"><value>" + measureSlope + " " + slopeUnits + "</value></Data>\r\n");
		// Locale.US keeps '.' as the decimal mark and ',' for grouping, so the values read the
		// same on every device. 1234.5 becomes "1,234.50".
		sb.append("<Data name=\"measureHorizontal\"><value>" + String.format(Locale.US, "%,.2f", measureHorizontal) + " " + horizontalUnits + "</value></Data>\r\n");
		if (LRFType == 0) {
			sb.append("<Data name=\"calcHorizontal\"><value>" + String.format(Locale.US, "%,.2f", calcHorizontal) + " " + horizontalUnits + "</value></Data>\r\n");
		}
		sb.append("<Data name=\"measureVertical\"><value>" + String.format(Locale.US, "%,.2f", measureVertical) + " " + verticalUnits + "</value></Data>\r\n");
		if (LRFType == 0) {
			sb.append("<Data name=\"calcVertical\"><value>" + String.format(Locale.US, "%,.2f", calcVertical)+ " " + verticalUnits + "</value></Data>\r\n");
		}
		sb.append("<Data name=\"measureInclination\"><value>" + measureInclination + " " + inclinationUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"measureAzimuth\"><value>" + measureAzimuth + " " + azmiuthUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"declination\"><value>" + declination + " " + declinationUnits + "</value></Data>\r\n");
		// This is the same sum and modulo as the one used to place the target, so the value shown
		// matches the computed point.
		sb.append("<Data name=\"trueNorthAzimuth\"><value>" + String.format(Locale.US, "%,.2f", ((double) (declination + measureAzimuth)) % 360.0) + " " + declinationUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"measureDateTime\"><value>" + gpsDateTime + "</value></Data>\r\n");
		if (null != eventTimestamp) {
			sb.append("<Data name=\"measureTimestamp\"><value>" + eventTimestamp + " UTC</value></Data>\r\n");
		} else {
			sb.append("<Data name=\"measureTimestamp\"><value>" + (new Date(gpsTimestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		}
		sb.append("<Data name=\"measureLatitude\"><value>" + gpsLatitude + "</value></Data>\r\n");
		sb.append("<Data name=\"measureLongitude\"><value>" + gpsLongitude +"</value></Data>\r\n");
		sb.append("<Data name=\"measureAltitude\"><value>" + gpsAltitude + " M " + "</value></Data>\r\n");

		sb.append("<Data name=\"targetLatitude\"><value>" + gpsTargetLatitude + "</value></Data>\r\n");
		sb.append("<Data name=\"targetLongitude\"><value>" + gpsTargetLongitude +"</value></Data>\r\n");
		sb.append("<Data name=\"targetAltitude\"><value>" + String.format(Locale.US, "%,.2f", gpsTargetAltitude) + " M</value></Data>\r\n");
		
		// rangefinder type
		if (LRFType == 1) {
			sb.append("<Data name=\"lrfType\"><value>Vectronix</value></Data>\r\n");
		}
		if (LRFType == 3) {
			sb.append("<Data name=\"lrfType\"><value>LTI</value></Data>\r\n");
		}

		sb.append("</ExtendedData>\r\n");
		sb.append("<styleUrl>#lrf_source</styleUrl>");
		sb.append("<Point><coordinates>" + gpsLongitude + "," + gpsLatitude + "," + gpsAltitude + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");

		//
		// calculated target point placemark
		//
		sb.append("<Placemark>");
		sb.append("<name>" + "LRF " + measureSlope + " " + slopeUnits + "</name>\r\n");					
		sb.append("<ExtendedData>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(gpsTimestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(gpsTimestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + gpsLatitude + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + gpsLongitude +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + gpsAltitude + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("<Data name=\"measureSlope\"><value>" + measureSlope + " " + slopeUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"measureHorizontal\"><value>" + String.format(Locale.US, "%,.2f", measureHorizontal) + " " + horizontalUnits + "</value></Data>\r\n");
		if (LRFType == 0) {
			sb.append("<Data name=\"calcHorizontal\"><value>" + String.format(Locale.US, "%,.2f", calcHorizontal) + " " + horizontalUnits + "</value></Data>\r\n");
		}
		sb.append("<Data name=\"measureVertical\"><value>" + String.format(Locale.US, "%,.2f", measureVertical) + " " + verticalUnits + "</value></Data>\r\n");
		if (LRFType == 0) {
			sb.append("<Data name=\"calcVertical\"><value>" + String.format(Locale.US, "%,.2f", calcVertical)+ " " + verticalUnits + "</value></Data>\r\n");
		}
		sb.append("<Data name=\"measureInclination\"><value>" + measureInclination + " " + inclinationUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"measureAzimuth\"><value>" + measureAzimuth + " " + azmiuthUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"declination\"><value>" + declination + " " + declinationUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"trueNorthAzimuth\"><value>" + String.format(Locale.US, "%,.2f", ((double) (declination + measureAzimuth)) % 360.0) + " " + declinationUnits + "</value></Data>\r\n");
		sb.append("<Data name=\"measureDateTime\"><value>" + gpsDateTime + "</value></Data>\r\n");
		sb.append("<Data name=\"measureTimestamp\"><value>" + (new Date(gpsTimestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"measureLatitude\"><value>" + gpsLatitude + "</value></Data>\r\n");
		sb.append("<Data name=\"measureLongitude\"><value>" + gpsLongitude +"</value></Data>\r\n");
		sb.append("<Data name=\"measureAltitude\"><value>" + gpsAltitude + " M" + "</value></Data>\r\n");

		sb.append("<Data name=\"targetLatitude\"><value>" + gpsTargetLatitude + "</value></Data>\r\n");
		sb.append("<Data name=\"targetLongitude\"><value>" + gpsTargetLongitude +"</value></Data>\r\n");
		sb.append("<Data name=\"targetAltitude\"><value>" + String.format(Locale.US, "%,.2f", gpsTargetAltitude) + " M" + "</value></Data>\r\n");

		// rangefinder type
		if (LRFType == 1) {
			sb.append("<Data name=\"lrfType\"><value>Vectronix</value></Data>\r\n");
		}
		if (LRFType == 3) {
			sb.append("<Data name=\"lrfType\"><value>LTI</value></Data>\r\n");
		}
		
		sb.append("</ExtendedData>\r\n");
		sb.append("<styleUrl>#lrf_target</styleUrl>");
		sb.append("<Point><coordinates>" + gpsTargetLongitude + "," + gpsTargetLatitude + "," + gpsTargetAltitude + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		//
		// line connecting LRF source to target placemark line
		//
		sb.append("<Placemark>");
		sb.append("<styleUrl>#lrf_linestyle</styleUrl>");
		sb.append("<LineString>");
		sb.append("<coordinates>" + gpsLongitude + "," + gpsLatitude + "," + gpsAltitude + " " + gpsTargetLongitude + "," + gpsTargetLatitude + "," + gpsTargetAltitude + "</coordinates>");
		sb.append("</LineString>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	//
	// "$GFDTA,181.264825,-0.001250,1.365304,0.000000,120907,VE250500003,450*1B"
	//
	private String createGasDataPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing,
										  double gas_concentration, double confidence_factor, double distance, double light_value,
										  String date_time, String serial_number, String status_code) {
		// The counter rises for slow samples too, so the "#" numbers on placemarks skip the
		// samples that went into charts.
		gasDataCount++;
		double ppm = 0;
		double ppm2d = 0;
		//
		// ppm = gas_concentration / distance
		//
		if (0 != distance) {
			// A distance of 0 leaves ppm at 0, which lands in the green, lowest band. With a
			// concentration of 5.0 and a distance of 2.0, ppm is 2.5.
			ppm = 	(gas_concentration) / distance;
			ppm2d = truncateTo2DecimalPlaces(ppm);
		}
		// Below 2 kph samples are grouped into a histogram window, to be reported later as a
		// single chart placemark.
		if ( (1.852 * dSpeed) < 2.0) {
			// do not make placemarks when moving below 2 kph
			// add to the treemap and create a bar chart instead
			if (null == tm) {
				tm = new TreeMap<Double, Integer>();
				// Only the first sample of a window sets the start fields. The end fields are set
				// by every sample, so a one-sample window ends where it starts.
				startTMTimestamp = timestamp; 
				startTMLat = lat;
				startTMLon = lon;
				startTMAlt = alt;
				startTMDate_time = date_time;
				bTMPending = true;
			}
			endTMTimestamp = timestamp; 
			endTMLat = lat;
			endTMLon = lon;
			endTMAlt = alt;
			endTMDate_time = date_time;
			// Keys are ppm values truncated to two decimals, so equal readings share a bar. Two
			// samples at 1.234 and 1.239 both count under 1.23.
			Double d = new Double(ppm2d);
			if (tm.containsKey(d)) {
				Integer i = tm.get(d);
				tm.put(d, new Integer(i + 1));
			} else {
				tm.put(d, new Integer(1));
			}
			// The empty string tells writeToOutputQueue to write nothing for this sample.
			return "";
		} else {
			//
			// if moving fast then emit whatever was gathered so far as a chart
			// but only if we are coming from a slower section
			//
			StringBuffer sb = new StringBuffer();
			// The pending chart goes first, so in the file it comes before the first fast sample
			// that ended the slow window.
			if (bTMPending) {
				sb.append(showGasDataTMChart());
				bTMPending = false;
				tm = null;
			}
			sb.append("<Placemark>");
			sb.append("<name>" + "#" + gasDataCount + "</name>");
			sb.append("<ExtendedData>\r\n");
			sb.append("<Data name=\"GAS_DATA\"><value>" + date_time + "</value></Data>\r\n");
			sb.append("<Data name=\"Index#\"><value>" + gasDataCount + "</value></Data>\r\n");
			sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
			sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
			sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
			sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
			sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
			sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
			sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
			if (0 != distance) {
				sb.append("<Data name=\"gas_parts_per_million\"><value>" + ppm2d + "</value></Data>\r\n");
			}
			sb.append("<Data name=\"gas_concentration\"><value>" + gas_concentration + " ppmm</value></Data>\r\n");
			sb.append("<Data name=\"confidence_factor\"><value>" + confidence_factor + "</value></Data>\r\n");
			sb.append("<Data name=\"distance\"><value>" + distance + "</value></Data>\r\n");
			sb.append("<Data name=\"light_value\"><value>" + light_value + "</value></Data>\r\n");
			sb.append("<Data name=\"date_time\"><value>" + date_time + "</value></Data>\r\n");
			sb.append("<Data name=\"serial_number\"><value>" + serial_number + "</value></Data>\r\n");
			sb.append("<Data name=\"status_code\"><value>" + status_code + "</value></Data>\r\n");
			//
			// green, yellow, red range for gas samples 
			//
			if (ppm < 3.5) {
				// GREEN
				sb.append("<Data name=\"Rank\"><value>GREEN</value></Data>\r\n");
			} else if (ppm < 5.0) {
				// YELLOW
				sb.append("<Data name=\"Rank\"><value>YELLOW</value></Data>\r\n");
			} else {
				// RED
				sb.append("<Data name=\"Rank\"><value>RED</value></Data>\r\n");
			}
			sb.append("</ExtendedData>\r\n");
			// Ppm times ten, truncated, picks the colour band. For example ppm 1.9 gives 19
			// (gas_data_20), 2.7 gives 27 (gas_data_30) and 5.2 gives 52 (gas_data_50).
			int gas = (int) (ppm * 10);
			if (gas < 20) {
				sb.append("<styleUrl>#gas_data_20</styleUrl>");
			} else if (gas >= 20 && gas < 25) {
				sb.append("<styleUrl>#gas_data_25</styleUrl>");
			} else if (gas >= 25 && gas < 30) {
				sb.append("<styleUrl>#gas_data_30</styleUrl>");
			} else if (gas >= 30 && gas < 35) {
				sb.append("<styleUrl>#gas_data_35</styleUrl>");
			} else if (gas >= 35 && gas < 40) {
				sb.append("<styleUrl>#gas_data_40</styleUrl>");
			} else if (gas >= 40 && gas < 45) {
				sb.append("<styleUrl>#gas_data_45</styleUrl>");
			} else if (gas >= 45) {
				sb.append("<styleUrl>#gas_data_50</styleUrl>");
			}
			//
			// raw gas sample point is placed 100 x ppm above ground at the gps lat/lon
			//
			sb.append("<Point><coordinates>" + lon + "," + lat + "," + (100 * ppm) + "</coordinates>" + "<altitudeMode>relativeToGround</altitudeMode>" + "</Point>");
			sb.append("</Placemark>\r\n");
			sb.append("<Placemark>");
			//
			// vertical line from the ground to the sample point using the same colour scheme as the point
			//
			if (gas < 20) {
				sb.append("<styleUrl>#gas_line_20</styleUrl>");
			} else if (gas >= 20 && gas < 25) {
				sb.append("<styleUrl>#gas_line_25</styleUrl>");
			} else if (gas >= 25 && gas < 30) {
				sb.append("<styleUrl>#gas_line_30</styleUrl>");
			} else if (gas >= 30 && gas < 35) {
				sb.append("<styleUrl>#gas_line_35</styleUrl>");
			} else if (gas >= 35 && gas < 40) {
				sb.append("<styleUrl>#gas_line_40</styleUrl>");
			} else if (gas >= 40 && gas < 45) {
				sb.append("<styleUrl>#gas_line_45</styleUrl>");
			} else if (gas >= 45) {
				sb.append("<styleUrl>#gas_line_50</styleUrl>");
			}
			sb.append("<LineString><coordinates>" + lon + "," + lat + ",0 " + lon + "," + lat + "," + (100 * ppm) + "</coordinates>" + "<altitudeMode>relativeToGround</altitudeMode>" + "</LineString>");
			sb.append("</Placemark>\r\n");
			return sb.toString();
		}
	}

	//
	// build the bar chart placemark from the tm, the caller clears the tm
	//
	private String showGasDataTMChart() {
		// Needs a non-empty histogram. Both callers check bTMPending first, and that flag is set
		// in the same block that creates the histogram and stores its first sample.
		Map.Entry<Double, Integer> entry = tm.firstEntry();
		long count = 0;
		double sum = 0;
		double average = 0;
		double minKey = entry.getKey(); 
		double maxKey = 0;
		// Starts high so that the first bar count replaces it.
		double minValue = 987654321;
		double maxValue = 0;
		StringBuffer chd = new StringBuffer();
		chd.append("t:");
		while (entry != null) {
			double key = entry.getKey();
			maxKey = entry.getKey();
			int value = entry.getValue();
			// sample counts per ppm value as the bars
			chd.append(value);
			if (value < minValue) {
				minValue = value;
			}
			if (value > maxValue) {
				maxValue = value;
			}
			// average the gas samples
			count += value;
			// Weights each ppm key by its sample count. With {1.2:3, 1.5:1} the sum is 5.1, the
			// count is 4 and the average is 1.275, while the bar data reads "t:3,1".
			sum += (value * key);
			entry = tm.higherEntry(entry.getKey());
			if (null != entry) {
				chd.append(",");
			}
		}
		if (count > 0) {
			average = sum / count;
		}
		// Axis 0 spans the bar counts and axis 1 the ppm keys. For the example above this gives
		// "0,1.0,3.0|1,1.2,1.5", since the counts are kept as doubles.
		String chxr = "0," + minValue + "," + maxValue + "|1," + minKey + "," + maxKey;
		String chds = "0," + maxValue;
		// 32 pixels per distinct ppm value, so two bars make the image 64 pixels wide and 225
		// high.
		int width = 32 * tm.size();
		String chartURL = 
			  "<img src=\"http://chart.apis.google.com/chart?" +
			  "&chxs=1,676767,11.5,0,lt,676767" +
			  "&chxt=y,x" +
			  "&chbh=a" + 
			  "&chs=" + width + "x" + "225" + 
			  "&cht=bvg" + 
			  "&chco=A2C180" +
			  "&chtt=Gas+PPM+Distribution" +
			  "&chxr=" + chxr + "" +
			  "&chd=" + chd.toString() +
			  "&chds=" + chds +
			  "\">";
		StringBuffer sb = new StringBuffer();
 		sb.append("<Placemark>");
		sb.append("<name>" + "Gas Data " + endTMDate_time + "</name>");
		// CDATA lets the chart image tag and the HTML table sit in the description without
		// escaping.
		sb.append("<description><![CDATA[<br>" + chartURL + "<br>");
		sb.append("<table>\r\n");
		sb.append("<tr><td>latitude</td><td>" + endTMLat + "</td></tr>\r\n");
		sb.append("<tr><td>longitude</td><td>" + endTMLon + "</td></tr>\r\n");
		sb.append("<tr><td>altitude</td><td>" + endTMAlt + "</td></tr>\r\n");
		sb.append("<tr><td>total gas samples</td><td>" + count + "</td></tr>\r\n");
		sb.append("<tr><td>average gas PPM</td><td>" + truncateTo2DecimalPlaces(average) + "</td></tr>\r\n");
		sb.append("<tr><td>sample duration (min:secs)</td><td>" + getDurationMinSecs(endTMTimestamp,startTMTimestamp) + "</td></tr>\r\n");
		sb.append("<tr><td>started </td><td>" + (new Date(startTMTimestamp)).toGMTString().replace("GMT", "UTC") + "</td></tr>\r\n");
		sb.append("<tr><td>end </td><td>" + (new Date(endTMTimestamp)).toGMTString().replace("GMT", "UTC") + "</td></tr>\r\n");
		sb.append("</table>\r\n");
		sb.append("]]></description>");

		// The average picks the band the same way as a single sample: 1.275 gives 12, which is
		// gas_data_20x2.
		int gas = (int) (average * 10);
		if (gas < 20) {
			sb.append("<styleUrl>#gas_data_20x2</styleUrl>");
		} else if (gas >= 20 && gas < 25) {
			sb.append("<styleUrl>#gas_data_25x2</styleUrl>");
		} else if (gas >= 25 && gas < 30) {
			sb.append("<styleUrl>#gas_data_30x2</styleUrl>");
		} else if (gas >= 30 && gas < 35) {
			sb.append("<styleUrl>#gas_data_35x2</styleUrl>");
		} else if (gas >= 35 && gas < 40) {
			sb.append("<styleUrl>#gas_data_40x2</styleUrl>");
		} else if (gas >= 40 && gas < 45) {
			sb.append("<styleUrl>#gas_data_45x2</styleUrl>");
		} else if (gas >= 45) {
			sb.append("<styleUrl>#gas_data_50x2</styleUrl>");
		}

		// The chart sits at the last slow position, lifted to 100 times the average ppm, with a
		// stem under it in the matching line colour.
		sb.append("<Point><coordinates>" + endTMLon + "," + endTMLat + "," + (100 * average) + "</coordinates>" + "<altitudeMode>relativeToGround</altitudeMode>" + "</Point>");
		sb.append("</Placemark>\r\n");
		sb.append("<Placemark>");
		if (gas < 20) {
			sb.append("<styleUrl>#gas_line_20</styleUrl>");
		} else if (gas >= 20 && gas < 25) {
			sb.append("<styleUrl>#gas_line_25</styleUrl>");
		} else if (gas >= 25 && gas < 30) {
			sb.append("<styleUrl>#gas_line_30</styleUrl>");
		} else if (gas >= 30 && gas < 35) {
			sb.append("<styleUrl>#gas_line_35</styleUrl>");
		} else if (gas >= 35 && gas < 40) {
			sb.append("<styleUrl>#gas_line_40</styleUrl>");
		} else if (gas >= 40 && gas < 45) {
			sb.append("<styleUrl>#gas_line_45</styleUrl>");
		} else if (gas >= 45) {
			sb.append("<styleUrl>#gas_line_50</styleUrl>");
		}
		sb.append("<LineString><coordinates>" + endTMLon + "," + endTMLat + ",0 " + endTMLon + "," + endTMLat + "," + (100 * average) + "</coordinates>" + "<altitudeMode>relativeToGround</altitudeMode>" + "</LineString></Placemark>\r\n");
		return sb.toString();
	}

	double truncateTo2DecimalPlaces(double value) {
		// Truncates toward zero rather than rounding: 2.4567 gives 2.45 and -1.239 gives -1.23.
		long temp = (long) (value * 100.0);
		double rounded = ((double) temp) / 100.0;
		return rounded;
	}

	private String getDurationMinSecs(long end, long start) {
		StringBuffer sb = new StringBuffer();
		// Whole seconds only, with minutes padded to at least two digits. 754000 ms gives "12:34"
		// and 65000 ms gives "01:05".
		long seconds = (end - start) / 1000;
		long partSeconds = seconds % 60;
		long minutes = seconds / 60;
		if (minutes < 10) {
			sb.append("0" + minutes + ":");
		} else {
			sb.append(minutes + ":");
		}
		if (partSeconds < 10) {
			sb.append("0" + partSeconds);
		} else {
			sb.append(partSeconds);
		}
		return sb.toString();
	}

	private String createGasDiagnosticDataPlacemark(double lat, double lon, double alt, long timestamp, double dSpeed, double dBearing,
											        double internal_temperature, double centerline_duty_cycle, double reference_cell_quality, 
													double reference_R2, double reference_status, double input_voltage, 
													double calculated_fractional_calibration_shift, double actual_calibration_shift, 
													double reference_attenuation_index, double sample_attenuation_index) {
		StringBuffer sb = new StringBuffer();
		sb.append("<Placemark>");
		sb.append("<ExtendedData>\r\n");
		// Carries the serial number from the latest $GFDTA sentence, or "GAS_DIAGNOSTIC" if none
		// has arrived yet.
		sb.append("<Data name=\"GAS_DIAGNOSTIC\"><value>" + GasSerialNumber + "</value></Data>\r\n");
		sb.append("<Data name=\"UTC\"><value>" + (new Date(timestamp)).toGMTString().replace("GMT", "UTC") + "</value></Data>\r\n");
		sb.append("<Data name=\"Local Date Time\"><value>" + (new Date(timestamp)).toString() + "</value></Data>\r\n");
		sb.append("<Data name=\"latitude\"><value>" + lat + "</value></Data>\r\n");
		sb.append("<Data name=\"longitude\"><value>" + lon +"</value></Data>\r\n");
		sb.append("<Data name=\"altitude\"><value>" + alt + " m</value></Data>\r\n");
		sb.append("<Data name=\"bearing\"><value>" + dBearing + " degrees</value></Data>\r\n");
		sb.append("<Data name=\"speed\"><value>" + MediaMapperVMSUtil.roundDouble(1.852 * dSpeed, 2) + " kph</value></Data>\r\n");
		sb.append("<Data name=\"internal_temperature\"><value>" + internal_temperature + " C</value></Data>\r\n");
		sb.append("<Data name=\"centerline_duty_cycle\"><value>" + centerline_duty_cycle + "</value></Data>\r\n");
		sb.append("<Data name=\"reference_cell_quality\"><value>" + reference_cell_quality + "</value></Data>\r\n");
		sb.append("<Data name=\"reference_R2\"><value>" + reference_R2 + "</value></Data>\r\n");
		sb.append("<Data name=\"reference_status\"><value>" + reference_status + "</value></Data>\r\n");
		sb.append("<Data name=\"input_voltage\"><value>" + input_voltage + "</value></Data>\r\n");
		sb.append("<Data name=\"calculated_fractional_calibration_shift\"><value>" + calculated_fractional_calibration_shift + "</value></Data>\r\n");
		sb.append("<Data name=\"actual_calibration_shift\"><value>" + actual_calibration_shift + "</value></Data>\r\n");
		sb.append("<Data name=\"reference_attenuation_index\"><value>" + reference_attenuation_index + "</value></Data>\r\n");
		sb.append("<Data name=\"sample_attenuation_index\"><value>" + sample_attenuation_index + "</value></Data>\r\n");

		sb.append("</ExtendedData>\r\n");
		sb.append("<styleUrl>#gas_diagnostic_data</styleUrl>");
		sb.append("<Point><coordinates>" + lon + "," + lat + "," + alt + "</coordinates></Point>");
		sb.append("</Placemark>\r\n");
		return sb.toString();
	}

	private String escapeXml(String text) {
		// Null passes straight through. Otherwise the platform encoder escapes the characters that
		// would break KML, such as '<' and '&'.
		if (null == text) {
			return null;
		}
		return TextUtils.htmlEncode(text);
	}

	private String getPref(String key, String defaultValue) {
		String value = preferences.getString(key, defaultValue);
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.w(TAG, "preferences.getString(): key: " + key + " = " + value + " defaultValue =" + defaultValue);
		}
		return value;
	}

	/**
	 * Writes only when the value differs from the stored one, and does nothing for null. Failures
	 * are caught and printed, so callers never see them.
	 */
	private void putPref(String key, String value) {
		try {
			// only write a changed value
			if (null != value) {
				if (false == value.equals(preferences.getString(key, ""))) {
					preferences.edit().putString(key, value).commit();	
				}
			}
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "putPref() " + key + " " + value);
			}
		} catch (Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "Exception putPref() " + key + " " + value);
			}
			e.printStackTrace();
		}
	}
	
	//
	// Inner / nested helper classes
	//
	class QueueMessage {
		/**
		 * Wraps one raw line. The copy keeps the queued text separate from the caller's reference.
		 */
		public String message = null;
		public long timestamp = 0;
		public QueueMessage(String _message) {
			// get a timestamp when enqueued for processing later on
			timestamp = System.currentTimeMillis();
			message = new String(_message);
		}
	}
	//
	// Icon resource cached as a file in the KML icon folder on the sd card
	//
	class Icon {

		/**
		 * 64 KB copy buffer and a 15 second connect and read timeout, both used by the download
		 * helpers.
		 */
		static final int BUFFER_SIZE = 65536;  
		static final int TIME_OUT = 15000;

		/**
		 * hash names both the cache file and the KMZ entry. path and fileName are set only for
		 * user icons, which also get an id; bitmap is null when loading failed.
		 */
		String href = null;
		String hash = null;
		Bitmap bitmap = null;
		boolean bColorInverted = false;
		Colour colour = null;
		String path = null;
		String fileName = null;
		String id = null;

		public Icon(Icon _icon) {
			// Rebuilds from the other icon's href, so the copy shares its cache file but decodes
			// its own bitmap.
			if ( (null != _icon) && (null != _icon.href) ) {
				this.href = new String(_icon.href);
				this.hash = getHash(this.href);
				this.bitmap = loadBitmap();
			}
		}

		public Icon(Icon _icon, Colour _colour) {
			if ( (null != _icon) && (null != _icon.href) && (null != _colour)) {
				this.href = new String(_icon.href);
				this.colour = new Colour(_colour);
				// The colour value is part of the hashed string, so each tint of the same URL gets
				// its own cache file.
				this.hash = getHash(this.href + this.colour.color);
				this.bitmap = loadBitmap();
			}
		}

		public Icon(String _href) {
			if (null != _href) {
				this.href = new String(_href);
				// A URL containing "color_inverted_" downloads the plain image and caches an
				// inverted copy under this URL's hash.
				if (this.href.toLowerCase().indexOf("color_inverted_") != -1) {
					this.bColorInverted = true;
				}
				this.hash = getHash(this.href);
				this.bitmap = loadBitmap();
			}
		}

		//
		// user icon loaded from a local file, the file name without extension is the id
		//
		public Icon(String _path, String _fileName) {
			// Builds an icon from a file in the user folder. The id is the lower-case name without
			// ".png"; a non-png name leaves the id null.
			if ((null != _path) && (null != _fileName)) {
				this.path = new String(_path);
				this.fileName = new String(_fileName);
				if (this.fileName.toLowerCase().endsWith(".png")) {
					this.id = new String(this.fileName.substring(0, this.fileName.lastIndexOf(".")).toLowerCase());
				}
				this.href = new String(this.fileName);
				// The file name goes through SHA first, and the result is then passed to getHash,
				// which keeps any string that does not start with "http".
				this.hash = getHash(new SHA().calcBytesAsHexString(this.href.getBytes()));				
				this.bitmap = loadBitmap();
			}
		}

		public String getId() {
			return id;
		}
		
		/**
		 * Returns the id on an exact, case-sensitive match and null otherwise. Callers lower-case
		 * their text first, because ids are stored in lower case.
		 */
		public String compareId(String toCompare) {
			String match = null;
			if ( (null != id) && 
				 (null != toCompare) ) {
				if (id.equals(toCompare)) {
					match = id;
				}
			}
			return match;
		}

		private String getHash(String toHash) {
			String hash;
			// urls are hashed, anything else is used as is
			if (toHash.toLowerCase().startsWith("http")) {
				hash = new SHA().calcBytesAsHexString(toHash.getBytes()); 
			} else {
				hash = toHash;
			}
			return hash;
		}

		/**
		 * Decodes the cached file when one exists and is not empty. Otherwise it fetches or copies
		 * the source, decodes that, and rewrites the cache after any resize or recolour. Returns
		 * null on any exception or out-of-memory error.
		 */
		private Bitmap loadBitmap() {
			Bitmap bitmap = null;
			String fileName = sdCardPath + File.separator + Constants.PathKMLIcon + File.separator + hash;
			boolean bLocalFile = false;
			try {
				File f = new File(fileName);
				if ((f.exists()) && (f.length() > 0)) {
					BitmapFactory.Options bfo = new BitmapFactory.Options();
					bfo.inPurgeable = true;
					bfo.inInputShareable = false;
					bitmap = BitmapFactory.decodeFile(fileName, bfo);
				} else {
					if (!bColorInverted) {
						if (href.toLowerCase().startsWith("http")) {
							// Any URL containing "https" anywhere goes to the client-based
							// downloader, and the rest to HttpURLConnection.
							if (href.toLowerCase().indexOf("https") == -1) {
								httpGetFile(href, fileName);
							} else {
								httpsGetFile(href, fileName);
							}
						} else {
							// copy the local user icon file
							localGetFile(path, href, fileName);
							bLocalFile = true;
						}
					} else {
						// fetch the plain version and invert its colours below
						String colorInvertedHref = href.replace("color_inverted_", "");
						if (colorInvertedHref.toLowerCase().indexOf("https") == -1) {
							httpGetFile(colorInvertedHref, fileName);
						} else {
							httpsGetFile(colorInvertedHref, fileName);
						}
					}
					BitmapFactory.Options bfo = new BitmapFactory.Options();
					bfo.inPurgeable = true;
					bfo.inInputShareable = false;
					bitmap = BitmapFactory.decodeFile(fileName, bfo);
					// resize small images and always resize local file resources
					if ( (null != bitmap) && 
					     ((bitmap.getWidth() < 64) ||
					      (bitmap.getHeight() < 64) ||
					      bLocalFile) ) { 
						bitmap = getResizedBitmap(bitmap, href, fileName, 64, 64);
					}
					// change the colour to inverted rgb as needed
					if (null != bitmap) {
						// Inverting comes before tinting, and each step recycles the bitmap it
						// replaces and rewrites the cache file.
						if (bColorInverted) {
							bitmap = getColorInvertedBitmap(bitmap, href, fileName);
						}
					}
					// change the colour to specified ARGB as needed
					if (null != bitmap) {
						if (null != colour) {
							bitmap = getColoredBitmap(bitmap, href, fileName, colour.getARGB());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			} catch (OutOfMemoryError e) {
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(TAG, "loadBitmap() OutOfMemoryError loading " + href + " " + fileName);
				}
				bitmap = null;
			}
			return bitmap;
		}

		/**
		 * Downloads over plain HTTP into the cache file. It follows one 301, 302 or 303 redirect
		 * by hand, and hands off to httpsGetFile when the new location contains "https".
		 */
		private void httpGetFile(String serverUrl, String fileName) throws MalformedURLException, IOException {
			HttpURLConnection con = null;
			FileOutputStream fos = null;
       		if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "httpGetFile() request = " + serverUrl);
			}
			int totalBytesRead = 0;
    		long start = System.currentTimeMillis();
			try {
				con = (HttpURLConnection) (new URL(serverUrl)).openConnection();
				con.setRequestMethod("GET");
				con.setDoOutput(false);
				con.setUseCaches(false);
				con.setDoInput(true);
				HttpURLConnection.setFollowRedirects(true);
				con.setInstanceFollowRedirects(true);
				con.setConnectTimeout(TIME_OUT);
				con.setReadTimeout(TIME_OUT);
				  
				boolean redirect = false;
				// normally, 3xx is redirect
				int status = con.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					if (status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER)
				  		redirect = true;
				}
				if (redirect) {
					// get redirect url from "location" header field
					String newUrl = con.getHeaderField("Location");
					if (newUrl.toLowerCase().indexOf("https") != -1) {
						// go to the new url by https
						httpsGetFile(newUrl, fileName);
						return;
					} else {
						// The second connection is not checked for another redirect, so only one
						// hop is followed.
						con = (HttpURLConnection) new URL(newUrl).openConnection();
						con.setRequestMethod("GET");
						con.setDoOutput(false);
						con.setUseCaches(false);
						con.setDoInput(true);
						con.setConnectTimeout(TIME_OUT);
						con.setReadTimeout(TIME_OUT);
						System.out.println("Redirect to URL : " + newUrl);
					}
				}
				byte[] buffer = new byte[BUFFER_SIZE];
				BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
				fos = new FileOutputStream(fileName);
				if ( (null != fos) && 
					 (null != bis)) {
					int count;
					while ((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
						fos.write(buffer, 0, count);
						totalBytesRead += count;
					}
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
			} catch (IOException e) {
				// a failed or cut-off download leaves no partial icon in the cache
				new File(fileName).delete();
				throw e;
			} finally {
				if (null != con) {
					con.disconnect();
				}
				if (null != fos) {
					try { fos.close(); } catch (Exception ignore) { }
				}
				fos = null;
			}
			long end = System.currentTimeMillis();
       		if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "httpGetFile() elapsed milliseconds = " + (end - start) + " total bytes read = " + totalBytesRead);
	    	}
		}

		/**
		 * Fetches with the Apache client. Only a 200 reply is written to the file; other codes
		 * return quietly and leave the cache empty. URI and protocol errors are printed, not
		 * thrown.
		 */
		private void httpsGetFile(String serverUrl, String fileName) throws MalformedURLException, IOException {
			long start = System.currentTimeMillis();
			FileOutputStream fos = null;
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet();
				request.setURI(new URI(serverUrl));
				HttpResponse response = client.execute(request);
				if ((null != response) && (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)) {
					// get InputStream from HTTPS url
					int totalBytesRead = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
					fos = new FileOutputStream(fileName);
					if ( (null != fos) && 
						 (null != bis)) {
						int count;
						while ((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
							fos.write(buffer, 0, count);
							totalBytesRead += count;
						}
						fos.flush();
						fos.getFD().sync();
						fos.close();
					}
					bis.close();
					long end = System.currentTimeMillis();
		       		if (System.getProperty("DEBUG", "0").equals("1")) {
			    		Log.w(TAG, "httpsGetFile() elapsed milliseconds = " + (end - start) + " total bytes read = " + totalBytesRead);
			    	}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes any partly written file, so the next run tries the download again
				// instead of decoding a truncated image.
				new File(fileName).delete();
			} finally {
				if (null != fos) {
					try { fos.close(); } catch (Exception ignore) { }
				}
				client.getConnectionManager().shutdown();
			}
		}

		private void localGetFile(String path, String inputFileName, String outputFileName) {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "localGetFile() path = " + path + " inputFileName = " + inputFileName);
			}
			long start = System.currentTimeMillis();
			// The user folder path already ends with a separator, so it is joined directly to the
			// bare file name.
			MediaMapperVMSUtil.copyFile(path + inputFileName, outputFileName, false);
    		long end = System.currentTimeMillis();
    		if (System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.w(TAG, "localGetFile() elapsed milliseconds = " + (end - start));
	    	}
		}

		private Bitmap getResizedBitmap(Bitmap bitmap, String url, String fileName, int newWidth, int newHeight) {
    		// Returns the scaled bitmap and, when scaling worked, rewrites the cache file: PNG
    		// when the URL contains ".png", otherwise JPEG at quality 97.
    		Bitmap resized = MediaMapperVMSUtil.createVMSMobileScaledBitmap(bitmap, newWidth, newHeight);
    		if ((null != resized) && (null != url) && (null != fileName)) {
    			FileOutputStream fos = null;
    			try {
    				fos = new FileOutputStream(fileName);
    				if (null != fos) {
    					if (url.toLowerCase().indexOf(".png") != -1) {
    						resized.compress(Bitmap.CompressFormat.PNG, 100, fos);	
    					} else {
    						resized.compress(Bitmap.CompressFormat.JPEG, 97, fos);
    					}
    					fos.flush();
    					fos.getFD().sync();
    					fos.close();
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			} finally {
    				if (null != fos) {
    					try {
    						fos.close();
    					} catch (Exception ignore) { }
    				}
    			}
    		}
			return resized;
    	}

    	private Bitmap getColorInvertedBitmap(Bitmap bitmap, String url, String fileName) {
    		//
    		// invert colours
    		//
    		Bitmap colorInvertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			// Processes one row at a time, so only a buffer the width of one row is held besides
			// the two bitmaps.
			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();
			int[] argb = new int[bitmapWidth];
			for (int i = 0; i < bitmapHeight; i++) {
				bitmap.getPixels(argb, 0, bitmapWidth, 0, i, bitmapWidth, 1);
				for (int j = 0; j < bitmapWidth; j++) {
					int pixel = argb[j];
					int a = (pixel >> 24) & 0xFF;
					// invert the rgb and leave the alpha value alone
					int r = 0xFF - ((pixel >> 16) & 0xFF);
					int g = 0xFF - ((pixel >> 8) & 0xFF);
					int b = 0xFF - (pixel & 0xFF);
					pixel = (a << 24) & 0xFF000000;
					pixel |= (r << 16) & 0x00FF0000;
					pixel |= (g << 8) & 0x0000FF00;
					pixel |= b & 0x000000FF;
					argb[j] = pixel;
				}
				colorInvertedBitmap.setPixels(argb, 0, bitmapWidth, 0, i, bitmapWidth, 1);
			}
			// recycle the uninverted rgb colour bitmap
			bitmap.recycle();
			// write out the inverted rgb colour bitmap
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fileName);
				if (null != fos) {
					if (url.toLowerCase().indexOf(".png") != -1) {
						colorInvertedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);	
					} else {
						colorInvertedBitmap.compress(Bitmap.CompressFormat.JPEG, 97, fos);
					}
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (Exception ignore) { }
				}
			}
			return colorInvertedBitmap;
    	}
    	
		private Bitmap getColoredBitmap(Bitmap bitmap, String url, String fileName, int colourARGB) {
    		//
    		// tint colours
    		//
    		Bitmap coloredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			int bitmapHeight = bitmap.getHeight();
			int bitmapWidth = bitmap.getWidth();
			int[] argb = new int[bitmapWidth];
			// The tint is split into channels once, before the pixel loop.
			int aC = (colourARGB >> 24) & 0xFF;
			int rC = (colourARGB >> 16) & 0xFF;
			int gC = (colourARGB >> 8) & 0xFF;
			int bC = colourARGB & 0xFF;
			// parse through the pixels in the bitmap
			for (int i = 0; i < bitmapHeight; i++) {
				bitmap.getPixels(argb, 0, bitmapWidth, 0, i, bitmapWidth, 1);
				for (int j = 0; j < bitmapWidth; j++) {
					int pixel = argb[j];
					int a = (pixel >> 24) & 0xFF;
					int r = (pixel >> 16) & 0xFF;
					int g = (pixel >> 8) & 0xFF;
					int b = pixel & 0xFF;
					// Fully transparent pixels stay untouched. Others get the tint ORed into each
					// channel: 0xFF102030 with tint 0x800000FF becomes 0xFF1020FF.
					if (a != 0) {
						// OR the colour into non transparent pixels
						a |= aC;
						r |= rC;
						g |= gC;
						b |= bC;
					}
					// set pixel
					pixel = (a << 24) & 0xFF000000;
					pixel |= (r << 16) & 0x00FF0000;
					pixel |= (g << 8) & 0x0000FF00;
					pixel |= b & 0x000000FF;
					argb[j] = pixel;
				}
				// set new pixel data
				coloredBitmap.setPixels(argb, 0, bitmapWidth, 0, i, bitmapWidth, 1);
			}
			// recycle the uncolored bitmap
			bitmap.recycle();
			// write out the colored bitmap
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(fileName);
				if (null != fos) {
					if (url.toLowerCase().indexOf(".png") != -1) {
						coloredBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);	
					} else {
						coloredBitmap.compress(Bitmap.CompressFormat.JPEG, 97, fos);
					}
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (Exception ignore) { }
				}
			}
			return coloredBitmap;
    	}
		    	
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("<" + this.getClass().getName() + " ");
			if (null != href) {
				sb.append("href = " + this.href.toString());
			} else {
				sb.append(" href = null");
			}
			sb.append(">");
			return sb.toString();
		}
	}

	//
	// Colour value in KML aabbggrr order
	//
	class Colour {
		// example : "FF0000FF" - red colour
		public long color = 0L;
		
		/**
		 * Holds a colour in KML aabbggrr order. getARGB turns it into the ARGB order that the
		 * bitmap pixels use.
		 */
		public Colour(long _color) {
			this.color = _color;
		}

		public Colour(Colour _colour) {
			if (null != _colour) {
				this.color = _colour.color;
			}
		}

		/**
		 * Only the low 32 bits are used. 0xFF0000FF, red in KML order, becomes 0xFFFF0000 in ARGB.
		 */
		public int getARGB() {
			// unpack to ARGB
			int a = (int) (this.color >> 24) & 0xFF;
			int b = (int) (this.color >> 16) & 0xFF;
			int g = (int) (this.color >> 8) & 0xFF;
			int r = (int) this.color & 0xFF;
			int ARGB = (a << 24) | (r << 16) | (g << 8) | b; // swap red and blue
			return ARGB;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("<" + this.getClass().getName() + " ");
			sb.append(" color  = " + this.color + ">");
			return sb.toString();
		}
	}
}
