/*
 * Reads a KML file with an XML pull parser into shared styles keyed by id, placemarks and ground
 * overlays. processXMLDocument passes each start tag, text and end tag to a handler. Start tags
 * set currentElement and an in flag, text fills scratch fields such as colour, name or
 * coordinates, and end tags fold those values into nested objects and clear them. Every holder
 * class copies its inputs when built, so scratch fields can be reused for the next element. Icon
 * constructors load bitmaps from an SD card cache, downloading and processing missing ones on the
 * calling thread during the parse.
 */
package com.IxdaZo.VMS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance holds the parse state for one document. The result collections are never cleared,
 * so reading a second file with the same instance appends to placeMarks, groundOverlays and
 * styles.
 */
public class KMLReader {

	String  			TAG 					= "KMLReader";
	/**
	 * elementName holds the raw name of the latest start or end tag, and text the latest text
	 * event. name, styleURL, description and href collect text for the object being built and are
	 * cleared at the end tag that consumes them.
	 */
	String 				elementName 			= null;
	String 				text					= null;
	String 				name					= null;
	String 				styleURL				= null; 
	String 				description 			= null;
	String 				href					= null;

	/**
	 * Edges of the current LatLonBox in degrees, plus its rotation. The four edges return to 0 at
	 * </LatLonBox> and rotation at </GroundOverlay>.
	 */
	double				north					= 0;
	double				south					= 0;
	double				east					= 0;
	double				west					= 0;
	double				rotation				= 0;

	/**
	 * styles keeps the first Style seen for each id, and a later Style with the same id is dropped
	 * at its end tag.
	 */
	public HashMap<String, Style> 			styles			 		= null;
	public ArrayList<PlaceMark> 			placeMarks				= null;
	public ArrayList<GroundOverlay>			groundOverlays			= null;
	/**
	 * Last point of the most recent coordinates block that produced at least one point, whatever
	 * element that block belonged to. It is overwritten, never reset, by later blocks.
	 */
	public LatLng 							finalLatLng				= null;

	/**
	 * Flags set by a start tag are cleared by the matching end tag. Text handling needs both a
	 * flag and currentElement to match, so whitespace between a child's end tag and the next start
	 * tag is ignored even though currentElement still names that child.
	 */
	boolean 			inPlaceMark				= false;
	boolean 			inLineString			= false;
	boolean 			inLineStyle				= false;
	boolean 			inInnerLinearRing		= false;
	boolean 			inOuterLinearRing		= false;
	boolean 			inPolygon				= false;
	boolean 			inStyle					= false;
	boolean 			inColor					= false;
	boolean 			inWidth					= false;
	boolean 			inPolyStyle				= false;
	boolean 			inStyleUrl				= false;
	boolean 			inCoordinates			= false;
	boolean 			inName					= false;
	boolean 			inOuterBoundaryIs		= false;
	boolean 			inLinearRing			= false;
	boolean 			inInnerBoundaryIs 		= false;
	boolean 			inIconStyle				= false;
	boolean 			inIcon					= false;
	boolean 			inDescription			= false;
	boolean 			inPoint					= false;
	boolean 			inHref					= false;
	boolean 			inGroundOverlay			= false;
	boolean 			inLatLonBox				= false;
	boolean 			inNorth					= false;
	boolean 			inSouth					= false;
	boolean 			inEast					= false;
	boolean 			inWest					= false;
	boolean 			inRotation				= false;
	boolean 			inMultiGeometry			= false;
	/**
	 * Code of the last recognised start tag. End tags and unrecognised tags leave it unchanged,
	 * which processAttributes depends on.
	 */
	int     			currentElement 			= NIL;
	/**
	 * style is a shared Style being filled between a <Style id=...> outside a placemark and its
	 * </Style>. embeddedStyle is the Style of the placemark now being parsed.
	 */
	Style 				style 					= null;
	Style 				embeddedStyle 			= null;
	/**
	 * Values waiting to be folded into their parent at its end tag. colour and width go into a
	 * LineStyle, PolyStyle or IconStyle, and those go into a Style. coordinates go into a Point,
	 * LineString or LinearRing, and rings go into a Polygon.
	 */
	Colour 				colour 					= null;
	Width 				width 					= null;
	LineStyle 		    lineStyle 				= null;
	PolyStyle 			polyStyle 				= null;
	IconStyle 			iconStyle 				= null;
	Icon 				icon 					= null;
	Coordinates 		coordinates 			= null;
	LineString 			lineString 				= null;
	Point 				point 					= null;
	Polygon 			polygon 				= null;
	LinearRing 			outerLinearRing 		= null;
	MultiGeometry 		multiGeometry 			= null;
	LatLngBounds 		latLngBounds 			= null;

	/**
	 * innerLinearRings is one buffer reused for every polygon. innerLinearRingsIndex is the last
	 * filled slot, and -1 means the current polygon has no holes yet. Holes past 256 are dropped.
	 */
	int 				MAX_HOLES				= 256;
	LinearRing[] 		innerLinearRings 		= new LinearRing[MAX_HOLES];
	int 				innerLinearRingsIndex 	= -1;

	/**
	 * Set in the constructor. It stays null if the factory fails, and readKMLDocument then does
	 * nothing.
	 */
	XmlPullParser 		xpp 					= null;

	/**
	 * Codes that processXMLStartElement stores in currentElement, one per tag name.
	 */
	static final int 	NIL 					= 0;
	static final int 	PLACE_MARK 				= 1;
	static final int 	LINE_STRING 			= 2;
	static final int 	LINE_STYLE 				= 3;
	static final int 	INNER_LINEAR_RING 		= 4;
	static final int 	OUTER_LINEAR_RING 		= 5;
	static final int 	POLYGON 				= 6;
	static final int 	STYLE 					= 7;
	static final int 	COLOR 					= 8;
	static final int 	WIDTH 					= 9;
	static final int 	POLY_STYLE 				= 10;
	static final int 	STYLE_URL 				= 11;
	static final int 	COORDINATES 			= 12;
	static final int 	NAME 					= 13;
	static final int 	OUTER_BOUNDARY_IS 		= 14;
	static final int 	LINEAR_RING 			= 15;
	static final int 	INNER_BOUNDARY_IS 		= 16;
	static final int 	ICON_STYLE 				= 17;
	static final int 	ICON 					= 18;
	static final int 	DESCRIPTION 			= 19;
	static final int 	POINT 					= 20;
	static final int 	HREF 					= 21;
	static final int 	GROUND_OVERLAY 			= 22;
	static final int 	LAT_LON_BOX 			= 23;
	static final int 	NORTH 					= 24;
	static final int 	SOUTH 					= 25;
	static final int 	EAST 					= 26;
	static final int 	WEST 					= 27;
	static final int 	ROTATION 				= 28;
	static final int 	MULTI_GEOMETRY 			= 29;

	/**
	 * callback is told when a whole document has been parsed. MediaMapperVMSApp supplies
	 * SDCardPath, the root of the icon cache that Icon.loadBitmap reads and writes.
	 */
	KMLReaderFinished 		callback 			= null;
	MediaMapperVMSApplication MediaMapperVMSApp = null;

	/**
	 * One parsed Placemark, copied from the reader's scratch values at </Placemark>. Any of its
	 * fields may be null. The getters turn the stored geometry into Maps LatLng values.
	 */
	class PlaceMark {
		public String 			name			= null;
		public String 			description 	= null;
		public String 			styleURL		= null;
		public Polygon 			polygon			= null;
		public LineString 		lineString		= null;
		public Point 			point			= null;
		public Style 			embeddedStyle	= null;
		public MultiGeometry	multiGeometry	= null;

		/**
		 * Returns an empty list when there is no line or no points. Null entries in the coordinate
		 * array are skipped.
		 */
		public ArrayList<LatLng> getLineStringLatLngList() {
			ArrayList<LatLng>  al = new ArrayList<LatLng>();

			if (lineString != null) {
				if (lineString.coordinates != null) {
					Coordinates linesCoordinates = lineString.coordinates;
					if (linesCoordinates.coordinates != null) { 
						for (int i=0; i < linesCoordinates.coordinates.length; i++) {
							LatLngAlt latLngAlt = linesCoordinates.coordinates[i];
							if (latLngAlt != null) {
								al.add(new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude));
							}
						}
					}				
				}
			}

			return al;		
		}

		/**
		 * Does the same conversion on the line passed in, which shadows the field, so it also
		 * works on a LineString taken from a MultiGeometry's elements.
		 */
		public ArrayList<LatLng> getLineStringLatLngList(LineString lineString) {
			ArrayList<LatLng>  al = new ArrayList<LatLng>();

			if (lineString != null) {
				if (lineString.coordinates != null) {
					Coordinates linesCoordinates = lineString.coordinates;
					if (linesCoordinates.coordinates != null) { 
						for (int i=0; i < linesCoordinates.coordinates.length; i++) {
							LatLngAlt latLngAlt = linesCoordinates.coordinates[i];
							if (latLngAlt != null) {
								al.add(new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude));
							}
						}
					}
				}	
			}

			return al;		
		}
		
		/**
		 * Converts the outer ring of this placemark's polygon. A missing polygon, or a ring whose
		 * coordinates are null, gives an empty list.
		 */
		public ArrayList<LatLng> getPolygonOuterLatLngList() {
			ArrayList<LatLng>  al = new ArrayList<LatLng>();

			if (polygon != null) {
				if (polygon.outer.coordinates != null) {
					Coordinates linesCoordinates = polygon.outer.coordinates;
					if (linesCoordinates.coordinates != null) { 
						for (int i=0; i < linesCoordinates.coordinates.length; i++) {
							LatLngAlt latLngAlt = linesCoordinates.coordinates[i];
							if (latLngAlt != null) {
								al.add(new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude));
							}
						}
					}				
				}
			}

			return al;		
		}

		/**
		 * Same as the form above, but reads the polygon passed in instead of the field.
		 */
		public ArrayList<LatLng> getPolygonOuterLatLngList(Polygon polygon) {
			ArrayList<LatLng>  al = new ArrayList<LatLng>();

			if (polygon != null) {
				if (polygon.outer.coordinates != null) {
					Coordinates linesCoordinates = polygon.outer.coordinates;
					if (linesCoordinates.coordinates != null) { 
						for (int i=0; i < linesCoordinates.coordinates.length; i++) {
							LatLngAlt latLngAlt = linesCoordinates.coordinates[i];
							if (latLngAlt != null) {
								al.add(new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude));
							}
						}
					}
				}	
			}

			return al;		
		}

		/**
		 * Holes are numbered from 0. An index outside 0 to getPolygonHoleCount() minus 1 gives an
		 * empty list rather than an exception.
		 */
		public ArrayList<LatLng> getPolygonHoleLatLngList(int index) {
			ArrayList<LatLng>  al = new ArrayList<LatLng>();

			if (polygon != null) {
				if (polygon.holes != null) {
					if (index < polygon.holes.length && index > -1) {
						Coordinates linesCoordinates = polygon.holes[index].coordinates;
						if (linesCoordinates.coordinates != null) { 
							for (int i=0; i < linesCoordinates.coordinates.length; i++) {
								LatLngAlt latLngAlt = linesCoordinates.coordinates[i];
								if (latLngAlt != null) {
									al.add(new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude));
								}
							}
						}
					}
				}	
			}

			return al;		
		}		

		/**
		 * Same hole lookup and bounds rule as above, applied to the polygon passed in.
		 */
		public ArrayList<LatLng> getPolygonHoleLatLngList(Polygon polygon, int index) {
			ArrayList<LatLng>  al = new ArrayList<LatLng>();

			if (polygon != null) {
				if (polygon.holes != null) {
					if (index < polygon.holes.length && index > -1) {
						Coordinates linesCoordinates = polygon.holes[index].coordinates;
						if (linesCoordinates.coordinates != null) { 
							for (int i=0; i < linesCoordinates.coordinates.length; i++) {
								LatLngAlt latLngAlt = linesCoordinates.coordinates[i];
								if (latLngAlt != null) {
									al.add(new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude));
								}
							}
						}
					}
				}	
			}

			return al;		
		}

		/**
		 * Returns 0 when there is no polygon or it has no holes. A caller can loop the index from
		 * 0 to this count minus 1 with getPolygonHoleLatLngList.
		 */
		public int getPolygonHoleCount() {
			int holes = 0;

			if (polygon != null) {
				if (polygon.holes != null) {
					holes = polygon.holes.length;
				}
			}

			return holes;
		}

		public int getPolygonHoleCount(Polygon polygon) {
			int holes = 0;

			if (polygon != null) {
				if (polygon.holes != null) {
					holes = polygon.holes.length;
				}
			}

			return holes;
		}

		/**
		 * Returns the first coordinate of the point, or null when there is none. Any further
		 * coordinates in the block are ignored.
		 */
		public LatLng getPointLatLng() {
			LatLng 				location 	= null;
			
			if (point != null) {
				if (point.coordinates != null) {
					if (point.coordinates.coordinates != null) {
						if (point.coordinates.coordinates.length > 0) {
							LatLngAlt latLngAlt = point.coordinates.coordinates[0];
							if (latLngAlt != null && latLngAlt.location != null) {
								location = new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude);
							}
						} 
					}
				}
			}

			return location;		
		}

		/**
		 * Same as the form above, but reads the point passed in.
		 */
		public LatLng getPointLatLng(Point point) {
			LatLng 				location 	= null;

			if (point != null) {
				if (point.coordinates != null) {
					if (point.coordinates.coordinates != null) {
						if (point.coordinates.coordinates.length > 0) {
							LatLngAlt latLngAlt = point.coordinates.coordinates[0];
							if (latLngAlt != null && latLngAlt.location != null) {
								location = new LatLng(latLngAlt.location.latitude, latLngAlt.location.longitude);
							}
						} 
					}
				}
			}

			return location;		
		}

		/**
		 * Deep-copies each non-null argument, so the reader can null its scratch fields right
		 * after. multiGeometry is the exception: its copy constructor shares the element objects
		 * with the source.
		 */
		public PlaceMark(String _name, String _description, String _styleURL, Polygon _polygon, LineString _lineString, Point _point, Style _embeddedStyle, MultiGeometry _multiGeometry) {
			if (_name != null) {
				name = new String(_name);
			}
			if (_description != null) {
				description = new String(_description);
			}
			if (_styleURL != null) {
				styleURL = new String(_styleURL);
			}
			if (_polygon != null) {
				polygon = new Polygon(_polygon);
			}
			if (_lineString != null) {
				lineString = new LineString(_lineString);
			}
			if (_point != null) {
				point = new Point(_point);
			}
			if (_embeddedStyle != null) {
				embeddedStyle = new Style(_embeddedStyle);
			}
			if (_multiGeometry != null) {
				multiGeometry = new MultiGeometry(_multiGeometry);
			}
		}

		/**
		 * Follows the same copy rules, and a null source gives a PlaceMark whose fields are all
		 * null. Copying the embedded style rebuilds its Icon, which loads the bitmap again from
		 * the cache.
		 */
		public PlaceMark(PlaceMark _placeMark) {
			if (_placeMark != null) {
				if (_placeMark.name != null) {
					name = new String(_placeMark.name);
				}
				if (_placeMark.description != null) {
					description = new String(_placeMark.description);
				}
				if (_placeMark.styleURL != null) {
					styleURL = new String(_placeMark.styleURL);
				}
				if (_placeMark.polygon != null) {
					polygon = new Polygon(_placeMark.polygon);
				}
				if (_placeMark.lineString != null) {
					lineString = new LineString(_placeMark.lineString);
				}
				if (_placeMark.point != null) {
					point = new Point(_placeMark.point);
				}
				if (_placeMark.embeddedStyle != null) {
					embeddedStyle = new Style(_placeMark.embeddedStyle);
				}
				if (_placeMark.multiGeometry != null) {
					multiGeometry = new MultiGeometry(_placeMark.multiGeometry);
				}
			}
		}		

		/**
		 * Each nested object appends its own <ClassName ...> text, so the output nests like the
		 * data. debug() prints it.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (name != null) {
				sb.append(" name = " + name);
			}
			else {
				sb.append(" name = null");
			}
			if (description != null) {
				sb.append(" description = " + description);
			}
			else {
				sb.append(" description = null");
			}
			if (styleURL != null) {
				sb.append(" styleURL = " + styleURL);
			}	
			else {
				sb.append(" styleURL = null");
			}
			if (polygon != null) {
				sb.append(polygon.toString());
			}
			else {
				sb.append(" polygon = null");				
			}
			if (lineString != null) {
				sb.append(lineString.toString());
			}	
			else {
				sb.append(" lineString = null");				
			}
			if (point != null) {
				sb.append(point.toString());
			}
			else {
				sb.append(" point = null");				
			}
			if (embeddedStyle != null) {
				sb.append(embeddedStyle.toString());
			}
			else {
				sb.append(" embeddedStyle = null");				
			}	
			if (multiGeometry != null) {
				sb.append(multiGeometry.toString());
			}	
			else {
				sb.append(" multiGeometry = null");				
			}	
			sb.append(">");

			return sb.toString();
		}
	}

	/**
	 * A set of sub-styles under an id. Shared styles carry the KML id attribute, and
	 * placemark-embedded ones carry the literal id "embedded". Any sub-style may be null.
	 */
	class Style {
		public String 			id				= null;
		public LineStyle 		lineStyle		= null;
		public PolyStyle 	    polyStyle		= null;
		public IconStyle 		iconStyle		= null;

		public Style(String _id, LineStyle _lineStyle, PolyStyle _polyStyle, IconStyle _iconStyle) {
			if (_id != null) {
				id = new String(_id);
			}
			if (_lineStyle != null) {
				lineStyle = new LineStyle(_lineStyle);
			}
			if (_polyStyle != null) {
				polyStyle = new PolyStyle(_polyStyle);
			}
			if (_iconStyle != null) {
				iconStyle = new IconStyle(_iconStyle);
			}
		}

		public Style(Style _style) {
			if (_style.id != null) {
				id = new String(_style.id);
			}
			if (_style.lineStyle != null) {
				lineStyle = new LineStyle(_style.lineStyle);
			}
			if (_style.polyStyle != null) {
				polyStyle = new PolyStyle(_style.polyStyle);
			}
			if (_style.iconStyle != null) {
				iconStyle = new IconStyle(_style.iconStyle);
			}
		}			

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (id != null) {
				sb.append(" id = " + id);
			}	
			else {
				sb.append(" id = null");				
			}
			if (lineStyle != null) {
				sb.append(lineStyle.toString());
			}	
			else {
				sb.append(" lineStyle = null");				
			}
			if (polyStyle != null) {
				sb.append(polyStyle.toString());
			}	
			else {
				sb.append(" polyStyle = null");				
			}
			if (iconStyle != null) {
				sb.append(iconStyle.toString());
			}	
			else {
				sb.append(" iconStyle = null");				
			}
			sb.append(">");

			return sb.toString();
		}
	}

	/**
	 * Line colour and width for a Style. Either may be null when the KML omits it.
	 */
	class LineStyle {
		public Colour 		colour	= null;
		public Width 		width 	= null;

		public LineStyle (Colour _colour, Width _width) {
			if (_colour != null) {
				colour = new Colour(_colour);
			}
			if (_width != null) {
				width = new Width(_width);
			}
		}	

		public LineStyle (LineStyle _lineStyle) {
			if (_lineStyle != null) {
				if (_lineStyle.colour != null) {
					colour = new Colour(_lineStyle.colour);
				}
				if (_lineStyle.width != null) {
					width = new Width(_lineStyle.width);
				}
			}
		}	

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (colour != null) {
				sb.append(colour.toString());
			}
			else {
				sb.append(" colour = null");				
			}
			if (width != null) {
				sb.append(width.toString());
			}
			else {
				sb.append(" width = null");				
			}
			sb.append(">");

			return sb.toString();
		}
	}

	class PolyStyle {
		public Colour colour = null;

		public PolyStyle (Colour _colour) {
			if (_colour != null) {
				colour = new Colour(_colour);
			}
		}	

		public PolyStyle (PolyStyle _polyStyle) {
			if (_polyStyle != null) {
				if (_polyStyle.colour != null) {
					colour = new Colour(_polyStyle.colour);
				}
			}
		}	

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (colour != null) {
				sb.append(colour.toString());
			}
			else {
				sb.append(" colour = null");				
			}
			sb.append(">");

			return sb.toString();
		}
	}	

	/**
	 * Pairs a colour with an icon. When a colour is present the icon is rebuilt with it, which
	 * produces a tinted bitmap cached under a separate hash.
	 */
	class IconStyle {
		public Icon icon 	  = null;
		public Colour colour  = null;
		
		/**
		 * The colour copy is made first because the tinting Icon constructor is given that copy.
		 */
		public IconStyle (Colour _colour, Icon _icon) {
			if (_colour != null) {
				colour = new Colour(_colour);
			}
			if (_icon != null) {
				if (colour == null) {
					icon = new Icon(_icon);
				}
				else {
					icon = new Icon(_icon, colour);	
				}
			}
		}	

		/**
		 * With a colour, the copy rebuilds the icon with the same href and colour, so it gets the
		 * same hash and decodes the already tinted cache file instead of downloading. A source
		 * with a null icon gives an Icon whose fields are all null.
		 */
		public IconStyle (IconStyle _iconStyle) {
			if (_iconStyle != null) {
				if (_iconStyle.colour != null) {
					colour = new Colour(_iconStyle.colour);
				}
				if (colour == null) {
					icon = new Icon(_iconStyle.icon);
				}
				else {		
					icon = new Icon(_iconStyle.icon, _iconStyle.colour);
				}
			}
		}	

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (colour != null) {
				sb.append(colour.toString());
			}
			else {
				sb.append(" colour = null");				
			}		
			if (icon != null) {
				sb.append(icon.toString());
			}
			else {
				sb.append(" icon = null");				
			}			
			sb.append(">");

			return sb.toString();
		}
	}

	/**
	 * An icon reference and its bitmap. Every constructor that receives an href calls loadBitmap
	 * at once, which may do network I/O on the calling thread.
	 */
	class Icon {
		/**
		 * hash is the file name inside the icon folder. bColorInverted records that the href
		 * contains color_inverted_ in any letter case. colour is set only by the tinting
		 * constructor.
		 */
		String 		href 				= null;
		String 		hash 				= null;
		Bitmap 		bitmap 				= null;
		boolean		bColorInverted		= false; 
		Colour 		colour				= null;

		/**
		 * Example: an href naming color_inverted_pin.png sets bColorInverted. loadBitmap then
		 * fetches pin.png and inverts the result.
		 */
		public Icon(String _href) {
			if (_href != null) {
				href					= new String(_href);
				if (href.toLowerCase().indexOf("color_inverted_") != -1) {
					bColorInverted		= true;
				}	
				hash					= getHash(href);
				bitmap					= loadBitmap();	
			}
		}

		/**
		 * Copies href and the inversion flag but not the colour, so the hash comes from href
		 * alone.
		 */
		public Icon(Icon _icon) {
			if (_icon != null) {
				if (_icon.href != null) {
					href	= new String(_icon.href);
					bColorInverted	= _icon.bColorInverted;
					hash	= getHash(href);
					bitmap	= loadBitmap();
				}
			}
		}
		
		/**
		 * The colour's decimal value is appended to the href before hashing, so each tint gets its
		 * own cache file. Example: colour 0xff00ff00 appends 4278255360.
		 */
		public Icon(Icon _icon, Colour _colour) {
			if (_icon != null) {
				if (_icon.href != null) {
					href	= new String(_icon.href);
					bColorInverted	= _icon.bColorInverted;
					if (_colour != null) {
						colour	= new Colour(_colour);
						
						hash	= getHash(href + colour.color);
					}
					else {
						hash	= getHash(href);
					}
					bitmap	= loadBitmap();
				}
			}
		}

		// remote icons are cached under a hash of their URL
		private String getHash(String toHash) {
			// Only strings starting with http, in any letter case, are hashed. Anything else, such
			// as a local path, is returned as it is and becomes the file name, which is why
			// loadBitmap checks that the path stays inside the icon folder.
			if (toHash.toLowerCase().startsWith("http")) {
				SHA sha = new SHA();
				return sha.calcBytesAsHexString(toHash.getBytes());
			}
			else {
				return toHash;
			}
		}

		/**
		 * Connecting and each read get 15 seconds apiece in httpGetFile. BUFFER_SIZE is the 64 KiB
		 * copy chunk that both downloaders use.
		 */
		static final int TIME_OUT = 15*1000; // msecs	
		static final int BUFFER_SIZE = (1024 * 64);

		/**
		 * Returns the icon bitmap or null. A cached, non-empty file is decoded as it is. Otherwise
		 * the file is downloaded, decoded, then resized, inverted and tinted in that order, and
		 * each step rewrites the cache file. The next load of the same hash therefore decodes the
		 * finished image and skips all three steps.
		 */
		private Bitmap loadBitmap() {
			Bitmap bitmap = null;
			
			String iconFolder = MediaMapperVMSApp.SDCardPath + File.separator + Constants.PathKMLIcon;
			String fileName = iconFolder + File.separator + hash;

			try {
				// does the icon exist ?
				File f = new File(fileName);
				// Returns null without touching the file when the canonical path escapes the
				// folder, for example a local href containing .. segments.
				if (!isInsideFolder(f, new File(iconFolder))) {
					return null;
				}
				// A zero-length file counts as missing and is fetched again.
				if (f.exists() && f.length() > 0) {
					BitmapFactory.Options bfo	= new BitmapFactory.Options();
					bfo.inPurgeable				= true;
					bfo.inInputShareable		= false;
					bitmap						= BitmapFactory.decodeFile(fileName, bfo);
				}
				else { // icon does not exist on the file system e.g. its new
					// Downloads take the plain HTTP path unless "https" appears anywhere in the
					// lowercased URL, not only as its scheme.
					if (bColorInverted == false) {
						if (href.toLowerCase().indexOf("https") == -1) {
							httpGetFile(href, fileName);
						}
						else {
							httpsGetFile(href, fileName);
						}
					}
					else { // need to strip out color_inverted then get it / invert it later
						// The cache name still comes from the full marked href. The inverted image
						// is stored under that hash while the server is asked for the unmarked
						// name.
						String colorInvertedHref = href.replace("color_inverted_", "");

						if (colorInvertedHref.toLowerCase().indexOf("https") == -1) {
							httpGetFile(colorInvertedHref, fileName);
						}
						else {
							httpsGetFile(colorInvertedHref, fileName);
						}
					}

					// attempt to load bitmap in from file
					BitmapFactory.Options bfo	= new BitmapFactory.Options();
					bfo.inPurgeable				= true;
					bfo.inInputShareable		= false;
					// decodeFile returns null when the download wrote no file, or one it cannot
					// decode. bitmap then stays null and the processing below is skipped.
					bitmap						= BitmapFactory.decodeFile(fileName, bfo);

					if (bitmap != null) {          

						// Example: a 32x48 icon has a width under 64, so it goes to
						// getResizedBitmap with a 64x64 target. A 64x64 or larger icon is left as
						// it is.
						if (bitmap.getWidth() < 64 || bitmap.getHeight() < 64) {
							// pin icon size if required
							bitmap = getResizedBitmap(bitmap, href, fileName, 64, 64);							
						}

						// getColorInvertedBitmap and getColoredBitmap recycle the bitmap they
						// receive, so bitmap is replaced by each return value before the next step
						// reads it.
						if (bitmap != null && bColorInverted == true) {
							bitmap = getColorInvertedBitmap(bitmap, href, fileName);
						}
						
						if (bitmap != null && colour != null) {
							bitmap = getColoredBitmap(bitmap, href, fileName, colour.getARGB());
						}						
					} 
				}
			} catch (Exception e) {
				// Any failure above, including an IOException rethrown by httpGetFile, ends in a
				// null bitmap rather than an exception out of the Icon constructor.
				e.printStackTrace();
				bitmap = null;
			} catch (OutOfMemoryError e) {
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch. It is
				// logged only when the DEBUG system property is 1.
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.w(TAG, "loadBitmap() OutOfMemoryError loading " + href + " " + fileName);
				}
				bitmap = null;
			}

			return bitmap;
		}

		/**
		 * Compares canonical paths, which resolve .. segments and symbolic links. The folder path
		 * gets a trailing separator before the prefix test, so a sibling such as icons2/a.png does
		 * not count as inside icons.
		 */
		private boolean isInsideFolder(File file, File folder) throws IOException {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		}

		/**
		 * Downloads serverUrl into fileName, following at most one 301, 302 or 303 by hand. On an
		 * IOException any partial file is deleted and the exception is passed on to loadBitmap.
		 */
		private void httpGetFile(String serverUrl, String fileName) throws MalformedURLException, IOException {
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "httpGetFile() request = " + serverUrl);
			}
			HttpURLConnection con 				= null;
			byte[] buffer 						= new byte[BUFFER_SIZE];
			BufferedInputStream bis 			= null;
			FileOutputStream fos 				= null;
			int bytesRead 						= 0;
			int totalBytesRead 					= 0;
			long start							= System.currentTimeMillis();
			boolean hasRedirected				= false;
			
			try {
				URL url 						= new URL(serverUrl);  
				con 							= (HttpURLConnection) url.openConnection();  	
				con.setRequestMethod("GET");  
				con.setDoOutput(false);  
				con.setUseCaches(false);  
				con.setDoInput(true);  	
				
				// setFollowRedirects is static, so it changes the default for every
				// HttpURLConnection created later in the process. The standard connection does not
				// follow a redirect that changes protocol, such as http to https, so those
				// statuses are handled below.
				HttpURLConnection.setFollowRedirects(true);
				con.setInstanceFollowRedirects(true);
				
				con.setConnectTimeout(TIME_OUT);   
				con.setReadTimeout(TIME_OUT);   
	
				// getResponseCode sends the request. A status other than 200 or the three
				// redirects falls through to getInputStream, which throws an IOException for
				// statuses of 400 and above.
				int status = con.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					// check for redirect  
					if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
							|| status == HttpURLConnection.HTTP_SEE_OTHER)
						hasRedirected = true;
				}

				if (hasRedirected) {
					String newUrl = con.getHeaderField("Location");

					// The https test looks anywhere in the new URL. Returning here still runs the
					// finally block, which disconnects the first connection.
					if (newUrl.toLowerCase().indexOf("https") != -1) {
						// the https download writes the file itself
						httpsGetFile(newUrl, fileName);
						return;
					}
					else {
						url 						= new URL(newUrl);  
						con 						= (HttpURLConnection) url.openConnection();  	
						con.setRequestMethod("GET"); 
						con.setDoOutput(false);  
						con.setUseCaches(false);  
						con.setDoInput(true);  	
	  
						con.setConnectTimeout(TIME_OUT);   
						con.setReadTimeout(TIME_OUT);   

						System.out.println("Redirect to URL : " + newUrl);
					}
				}
	
				// For an error status getInputStream throws before fileName is opened, so no file
				// is created.
				bis = new BufferedInputStream(con.getInputStream());

				fos = new FileOutputStream(fileName);

				if (fos != null && bis != null) {
					while ((bytesRead = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
						fos.write(buffer, 0, bytesRead);
						totalBytesRead += bytesRead;
					}
					
	                // sync pushes the written bytes to the storage device before the stream is
	                // closed.
	                fos.flush();
					fos.getFD().sync();
	                fos.close();
				}
			} catch (IOException e) {
				// a failed or cut-off download leaves no partial icon in the cache
				new File(fileName).delete();
				// Rethrown so that loadBitmap's catch turns the failure into a null bitmap.
				throw e;
			} finally {
				// fos is closed again after the normal close, and a second close of a
				// FileOutputStream has no effect.
				if (con != null) {
					con.disconnect();
				}	
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}

			long end = System.currentTimeMillis();
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.w(TAG, "httpGetFile() elapsed milliseconds = " + (end - start) + " total bytes read = " + totalBytesRead);
			}
		}

		/**
		 * Downloads through the Apache DefaultHttpClient instead. Only a 200 response writes a
		 * file, and no exception leaves the method: each failure is printed, and an IOException
		 * also deletes any partial file. The caller sees a failure only as decodeFile returning
		 * null.
		 */
		private void httpsGetFile(String serverUrl, String fileName) throws MalformedURLException, IOException {
			FileOutputStream fos 				= null;
			byte[] buffer 						= new byte[BUFFER_SIZE];
			BufferedInputStream bis 			= null;
			int bytesRead 						= 0;
			int totalBytesRead 					= 0;
			long start							= System.currentTimeMillis();

		    HttpClient  httpClient  = new DefaultHttpClient();
		    try {
		    	HttpGet 	httpGet 	= new HttpGet();                  
			    httpGet.setURI(new URI(serverUrl));
	    
				HttpResponse httpResponse = httpClient.execute(httpGet);
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					  
					bis = new BufferedInputStream(httpResponse.getEntity().getContent());
					
					fos = new FileOutputStream(fileName);

					if (fos != null && bis != null) {
						while ((bytesRead = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
							fos.write(buffer, 0, bytesRead);
							totalBytesRead += bytesRead;
						}
						
		                fos.flush();
						fos.getFD().sync();
		                fos.close();
					}

					long end = System.currentTimeMillis();
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.w(TAG, "httpsGetFile() elapsed milliseconds = " + (end - start) + " total bytes read = " + totalBytesRead);
					}
				}
		    } 
		    catch (URISyntaxException e) {
		    	e.printStackTrace();
			}
		    catch (ClientProtocolException e) {
		    	e.printStackTrace();
			}
		    catch (IOException e) {
		    	e.printStackTrace();
		    	new File(fileName).delete();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e) {
					}
				}
				// A new client is built for each download, and shutting down its connection
				// manager releases that client's connections.
				httpClient.getConnectionManager().shutdown();
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * Scales through MediaMapperVMSUtil. When url and fileName are both given, it overwrites
		 * the cache file with the result: PNG at quality 100 if the url contains .png in any
		 * letter case, otherwise JPEG at quality 97. A failed write is printed and the scaled
		 * bitmap is still returned.
		 */
		private Bitmap getResizedBitmap(Bitmap bitmap, String url, String fileName, int newWidth, int newHeight) {
	        Bitmap resized = MediaMapperVMSUtil.createVMSMobileScaledBitmap(bitmap, newWidth, newHeight);
			if (resized != null) { 
		        if (url != null && fileName != null) { 
					FileOutputStream fileOut = null;
					try {
						fileOut = new FileOutputStream(fileName);
						if (fileOut != null) {
							if (url.toLowerCase().indexOf(".png") != -1) {  
								resized.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
							}
							else {
								resized.compress(Bitmap.CompressFormat.JPEG, 97, fileOut);
							}
							
		                    fileOut.flush();
							fileOut.getFD().sync();
				            fileOut.close();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						if (fileOut != null) {
							try {
								fileOut.close();
							} catch (Exception e) {
							}
						}						
					}
				}
			}

			return resized;
		}

		/**
		 * Builds a new ARGB_8888 bitmap one row at a time through a single reused row buffer. It
		 * then recycles the source and rewrites the cache file using the same format rule as
		 * getResizedBitmap. The source bitmap must not be used after this call.
		 */
		private Bitmap getColorInvertedBitmap(Bitmap bitmap, String url, String fileName) {
			Bitmap colorInvertedBitmap 	= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			int bitmapHeight 			= bitmap.getHeight();
			int bitmapWidth 			= bitmap.getWidth();
			int pixel 					= 0;
			int[] pixels 				= new int[bitmapWidth];

			for (int y=0; y < bitmapHeight; y++) {
				bitmap.getPixels(pixels, 0, bitmapWidth, 0, y, bitmapWidth, 1);
				for (int x=0; x < bitmapWidth; x++) {
					pixel = pixels[x];

					// Example: pixel 0x80FF8000 splits into a=0x80, r=0xFF, g=0x80 and b=0x00, and
					// is rebuilt below as 0x80007FFF.
					int a = (pixel >> 24) & 0xff;
					int r = (pixel >> 16) & 0xff;
					int g = (pixel >> 8) & 0xff;
					int b = (pixel) & 0xff;

					// invert the colour channels, keep alpha
					r = 255 - r;
					g = 255 - g;
					b = 255 - b;
					
					// Shifting alpha into the top byte can make the int negative. That is only the
					// sign bit of the packed alpha, and setPixels reads it as a colour.
					pixel =  (a << 24);
					pixel |= (r << 16);
					pixel |= (g << 8);
					pixel |= b;
					pixels[x] = pixel;
				}

				colorInvertedBitmap.setPixels(pixels, 0, bitmapWidth, 0, y, bitmapWidth, 1);
			}

			bitmap.recycle();

			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(fileName);
				if (fileOut != null) {
					if (url.toLowerCase().indexOf(".png") != -1) {  
						colorInvertedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
					}
					else {
						colorInvertedBitmap.compress(Bitmap.CompressFormat.JPEG, 97, fileOut);
					}
					
                    fileOut.flush();
					fileOut.getFD().sync();
		            fileOut.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (Exception e) {
					}
				}						
			}

			return colorInvertedBitmap;
		}
		
		/**
		 * Tints by OR-ing each channel of every pixel with the matching channel of colourARGB,
		 * which can only raise a channel value. The source is recycled and the cache file
		 * rewritten, as in getColorInvertedBitmap.
		 */
		private Bitmap getColoredBitmap(Bitmap bitmap, String url, String fileName, int colourARGB) {
			Bitmap coloredBitmap 		= Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			int bitmapHeight 			= bitmap.getHeight();
			int bitmapWidth 			= bitmap.getWidth();
			int pixel 					= 0;
			int[] pixels 				= new int[bitmapWidth];
			
			// colourARGB comes from Colour.getARGB, so it is already in Android's aarrggbb order.
			int aC = (colourARGB >> 24) & 0xff;
			int rC = (colourARGB >> 16) & 0xff;
			int gC = (colourARGB >> 8) & 0xff;
			int bC = (colourARGB) & 0xff;	

			for (int y=0; y < bitmapHeight; y++) {
				bitmap.getPixels(pixels, 0, bitmapWidth, 0, y, bitmapWidth, 1);
				for (int x=0; x < bitmapWidth; x++) {
					pixel = pixels[x];

					int a = (pixel >> 24) & 0xff;
					int r = (pixel >> 16) & 0xff;
					int g = (pixel >> 8) & 0xff;
					int b = (pixel) & 0xff;

					// tint only non transparent pixels
					if (a != 0) {
						// Example: pixel 0xFFFF4040 comes from 0xFF404040 with colour 0x80FF0000,
						// since a=0xFF, r=0xFF, g=0x40 and b=0x40. A fully transparent pixel keeps
						// all four channels unchanged.
						a |= aC;
						r |= rC;
						g |= gC;
						b |= bC;
					}
					
					pixel =  (a << 24);
					pixel |= (r << 16);
					pixel |= (g << 8);
					pixel |= b;
					pixels[x] = pixel;
				}

				coloredBitmap.setPixels(pixels, 0, bitmapWidth, 0, y, bitmapWidth, 1);
			}

			bitmap.recycle();

			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(fileName);
				if (fileOut != null) {
					if (url.toLowerCase().indexOf(".png") != -1) {  
						coloredBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
					}
					else {
						coloredBitmap.compress(Bitmap.CompressFormat.JPEG, 97, fileOut);
					}
					
                    fileOut.flush();
					fileOut.getFD().sync();
		            fileOut.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (Exception e) {
					}
				}						
			}

			return coloredBitmap;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (href != null) {
				sb.append("href = " + href.toString());
			}	
			else {
				sb.append(" href = null");				
			}
			sb.append(">");

			return sb.toString();
		}	
	}

	/**
	 * One outer ring plus optional holes. holes stays null when there are none.
	 */
	class Polygon {
		LinearRing outer = null;	
		LinearRing[] holes = null;

		/**
		 * Takes the hole count from the reader's innerLinearRingsIndex, not from _holes.length,
		 * because _holes is the fixed 256-slot buffer. It must run at </Polygon> before that index
		 * is reset to -1. Example: two inner rings leave the index at 1, so slots 0 and 1 are
		 * copied.
		 */
		public Polygon(LinearRing _outer, LinearRing[] _holes) {
			if (_outer != null) {
				outer = new LinearRing(_outer);
			}		
			if (_holes != null && _holes.length > 0 && innerLinearRingsIndex > -1) {
				holes = new LinearRing[innerLinearRingsIndex + 1];
				for (int i=0; i < innerLinearRingsIndex+1; i++) {
					holes[i] = new LinearRing(_holes[i]);
				}
			}	
		}	

		/**
		 * Copies every hole, counting by the source array's length.
		 */
		public Polygon(Polygon _polygon) {
			if (_polygon != null) {
				outer = new LinearRing(_polygon.outer);

				if (_polygon.holes != null && _polygon.holes.length > 0) {
					holes = new LinearRing[_polygon.holes.length];
					for (int i=0; i < _polygon.holes.length; i++) {
						holes[i] = new LinearRing(_polygon.holes[i]);
					}
				}
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (outer != null) {
				sb.append(outer.toString());
			}	
			else {
				sb.append(" outer = null");				
			}		
			if (holes != null) {
				for (int i=0; i < holes.length; i++) {
					sb.append(holes[i].toString() + "\r\n");
				}
			}	
			else {
				sb.append(" holes = null");				
			}			
			sb.append(">");

			return sb.toString();
		}		
	}

	/**
	 * A closed ring used as a polygon boundary. It holds its own copy of the coordinates it is
	 * given.
	 */
	class LinearRing {
		public Coordinates coordinates = null;

		public LinearRing(Coordinates _coordinates) {
			if (_coordinates != null) {
				coordinates = new Coordinates(_coordinates);
			}
		}	

		public LinearRing(LinearRing _linearRing) {
			if (_linearRing != null) {
				coordinates = new Coordinates(_linearRing.coordinates);
			}
		}	

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (coordinates != null) {
				sb.append(coordinates.toString());
			}	
			else {
				sb.append(" coordinates = null");				
			}		
			sb.append(">");

			return sb.toString();
		}		
	}	

	/**
	 * Path geometry. Like LinearRing and Point it wraps one copied Coordinates, which stays null
	 * when built from null.
	 */
	class LineString {
		public Coordinates coordinates = null;

		public LineString(Coordinates _coordinates) {
			if (_coordinates != null) {
				coordinates = new Coordinates(_coordinates);
			}
		}	

		public LineString(LineString _lineString) {
			if (_lineString != null) {
				coordinates = new Coordinates(_lineString.coordinates);
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (coordinates != null) {
				sb.append(coordinates.toString());
			}	
			else {
				sb.append(" coordinates = null");				
			}		
			sb.append(">");

			return sb.toString();
		}		
	}

	class Point {
		public Coordinates coordinates = null;

		public Point(Coordinates _coordinates) {
			if (_coordinates != null) {
				coordinates = new Coordinates(_coordinates);
			}
		}	

		public Point(Point _point) {
			if (_point != null) {
				coordinates = new Coordinates(_point.coordinates);
			}
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (coordinates != null) {
				sb.append(coordinates.toString());
			}	
			else {
				sb.append(" coordinates = null");				
			}		
			sb.append(">");

			return sb.toString();
		}		
	}

	/**
	 * Holds Points, LineStrings and Polygons in document order as plain Objects, so a reader must
	 * test each element's class, as toString does.
	 */
	class MultiGeometry {
		ArrayList<Object> elements = new ArrayList<Object>();

		public MultiGeometry() {
		}

		/**
		 * Copies the list but shares the element objects with the source.
		 */
		public MultiGeometry(MultiGeometry _multiGeometry) {
			if (_multiGeometry != null) {
				for (int i=0; i < _multiGeometry.elements.size(); i++) {
					elements.add(_multiGeometry.elements.get(i));
				}
			}
		}

		/**
		 * Once 1024 elements are stored, further adds are ignored, so geometry past that point in
		 * the MultiGeometry is lost.
		 */
		public void add(Object object) {
			if (elements.size() < 1024) { // cap the number of stored elements
				elements.add(object);
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " element size = "+ elements.size() + " ");

			Object object;
			LineString lineString;
			Polygon polygon;
			Point point;
			for (int i=0; i < elements.size(); i++) {
				object = elements.get(i);
				if (object instanceof LineString) {
					lineString = (LineString)object;
					sb.append(lineString.toString());
				} 	
				else if (object instanceof Polygon) {
					polygon = (Polygon)object;
					sb.append(polygon.toString());
				} 	
				else if (object instanceof Point) {
					point = (Point)object;
					sb.append(point.toString());
				} 	
				else {
					sb.append("MultiGeometry Unknown Object Class = " + object.getClass().getName());
				}
			}			

			sb.append(">");

			return sb.toString();
		}		
	}

	/**
	 * Points in document order. coordinates stays null, not empty, when there are no points.
	 */
	class Coordinates {
		public LatLngAlt [] coordinates = null;

		/**
		 * Deep-copies each LatLngAlt. A zero-length array leaves coordinates null.
		 */
		public Coordinates(LatLngAlt[] _coordinates) {
			if (_coordinates != null) {
				if (_coordinates.length > 0) {
					coordinates = new LatLngAlt[_coordinates.length];
					for (int i=0; i < _coordinates.length; i++) {
						coordinates[i] = new LatLngAlt(_coordinates[i]);
					}
				}
			}
		}	

		public Coordinates(Coordinates _coordinates) {
			if (_coordinates.coordinates != null && _coordinates.coordinates.length > 0) {
				coordinates = new LatLngAlt[_coordinates.coordinates.length];
				for (int i=0; i < _coordinates.coordinates.length; i++) {
					coordinates[i] = new LatLngAlt(_coordinates.coordinates[i]);
				}
			}
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (coordinates != null) {
				for (int i=0; i < coordinates.length; i++) {
					sb.append(coordinates[i].toString() + "\r\n");
				}
			}
			else {
				sb.append(" coordinates = null");
			}
			sb.append(">");

			return sb.toString();
		}		
	}

	/**
	 * A point with altitude. The first constructor takes longitude before latitude, the order used
	 * inside a KML coordinate tuple.
	 */
	class LatLngAlt {
		public LatLng location	= null;
		double altitude			= 0;

		/**
		 * LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so out-of-range
		 * input is stored adjusted rather than rejected.
		 */
		public LatLngAlt(double longitude, double latitude, double _altitude) {
			try {
				location = new LatLng(latitude, longitude);	
			} catch (Exception e) {
				e.printStackTrace();
				location = new LatLng(0, 0);			
			}	
			altitude = _altitude;
		}

		/**
		 * A source with a null location leaves location null and altitude 0. A null source ends in
		 * the catch and gives (0, 0).
		 */
		public LatLngAlt(LatLngAlt _latLngAlt) {
			try {
				if (_latLngAlt.location != null) {
					location 	= new LatLng(_latLngAlt.location.latitude, _latLngAlt.location.longitude);	
					altitude 	= _latLngAlt.altitude;
				}
			} catch (Exception e) {
				e.printStackTrace();
				location = new LatLng(0, 0);			
			}
		}			

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (location != null) {
				sb.append(location.toString());
			}	
			else {
				sb.append(" location = null");				
			}			
			sb.append(" altitude = " + altitude + ">");

			return sb.toString();
		}		
	}

	/**
	 * Colour as parsed from KML hex text, kept in a long in the file's own byte order.
	 */
	class Colour {
		public long color = 0;

		public Colour(long _color) {
			color = _color;
		}

		public Colour(Colour _colour) {
			if (_colour != null) {
				color = _colour.color;
			}
		}

		// used to get int colour from long colour
		public int getARGB() {
			// KML writes colours as aabbggrr, so the low byte is red and bits 16 to 23 are blue.
			// They are swapped into Android's aarrggbb order. Example: 0xff0000ff, opaque red in
			// KML, gives 0xffff0000.
			int a= (int)(color>>24)&0xFF;
	        int b= (int)(color>>16)&0xFF;
	        int g= (int)(color>>8)&0xFF;
	        int r= (int)color&0xFF;
	        return a<<24|r<<16|g<<8|b;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			sb.append(" color  = " + color + ">");

			return sb.toString();
		}		
	}	

	class Width {
		public float width = 0.0f;

		public Width(float _width) {
			width = _width;
		}	

		public Width(Width _width) {
			if (_width != null) {
				width 	= _width.width;
			} 	
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			sb.append(" width = " + width + ">");

			return sb.toString();
		}		
	}

	/**
	 * An image placed over a latitude/longitude box. bearing is the KML rotation cast to float.
	 */
	class GroundOverlay {
		public String name							= null;
		public String description					= null;
		public Icon    icon							= null;
		public LatLngBounds latLngBounds			= null;
		float bearing								= 0.0f;

		/**
		 * The Icon is copied, which loads its bitmap again from the cache. The bounds are rebuilt
		 * from their corners only when both corners are present.
		 */
		public GroundOverlay(String _name, String _description, Icon _icon, LatLngBounds _latLngBounds, float _bearing) {
			if (_name != null) {
				name = new String(_name);
			}
			if (_description != null) {
				description = new String(_description);
			}
			if (_icon != null) {
				icon = new Icon(_icon);
			}
			if (_latLngBounds != null) {
				if (_latLngBounds.northeast != null && _latLngBounds.southwest != null) {				
					latLngBounds = new LatLngBounds(_latLngBounds.southwest, _latLngBounds.northeast);
				}
			}
			bearing = _bearing;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();

			sb.append("<" + this.getClass().getName() + " ");
			if (name != null) {
				sb.append(" name = " + name);
			}
			else {
				sb.append(" name = null");
			}
			if (description != null) {
				sb.append(" description = " + description);
			}
			else {
				sb.append(" description = null");
			}
			if (icon != null) {
				sb.append(" icon = " + icon.toString());
			}
			else {
				sb.append(" icon = null");
			}
			if (latLngBounds != null) {
				sb.append(" latLngBounds = " + latLngBounds.toString());
			}
			else {
				sb.append(" latLngBounds = null");
			}
			sb.append(" bearing " + bearing);

			return sb.toString();
		}
	}

	/**
	 * The collections are created before anything else, so they exist even when the parser cannot
	 * be made.
	 */
	public KMLReader(KMLReaderFinished _callback, MediaMapperVMSApplication _MediaMapperVMSApp) {
		styles 				= new HashMap<String, Style>();
		placeMarks 			= new ArrayList<PlaceMark>();
		groundOverlays		= new ArrayList<GroundOverlay>();
		callback 			= _callback;
		MediaMapperVMSApp 	= _MediaMapperVMSApp;

		try {
			// The class list comes from the XmlPullParserFactory system property, and a null
			// context means the default lookup. Namespace processing makes getName return local
			// names, so prefixed tags such as kml:Placemark still match in the handlers.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
			factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Prints every style, placemark and ground overlay through their toString. An OutOfMemoryError
	 * from building very long strings is caught and reported.
	 */
	public void debug() {
		try {
			Set<String> styleIds = styles.keySet();
			if (styleIds != null) {
				int i = 0;
				for (String styleId : styleIds) {
					System.out.println("[" + i++ + "]" + styles.get(styleId).toString());	
				}
			}

			for (int i=0; i < placeMarks.size(); i++) {
				System.out.println("[" + i + "]" + placeMarks.get(i).toString());
			} 

			for (int i=0; i < groundOverlays.size(); i++) {
				System.out.println("[" + i + "]" + groundOverlays.get(i).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.out.println("debug() caught OutOfMemoryError !!!");
		}
	}

	/**
	 * Parses a whole file on the calling thread, including any icon downloads. The callback fires
	 * only when parsing reaches the end of the document. On a missing file or malformed XML the
	 * error is printed, the callback is not called, and objects parsed before the error stay in
	 * the lists.
	 */
	public void readKMLDocument(String fileName) {
		if (xpp != null) {
			FileReader reader = null;
			try {
				reader = new FileReader(fileName);
				xpp.setInput(reader);
				processXMLDocument(xpp);
				
				if (callback != null) {
					callback.KMLcompleted();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}	
		}
	}

	/**
	 * Starts from the parser's current event, which is START_DOCUMENT right after setInput, and
	 * runs until END_DOCUMENT. Comments, processing instructions and other event types are
	 * skipped.
	 */
	public void processXMLDocument(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		do {
			if(eventType == XmlPullParser.START_DOCUMENT) {
			} 
			else if(eventType == XmlPullParser.START_TAG) {
				processXMLStartElement(xpp);
			} 
			else if(eventType == XmlPullParser.END_TAG) {
				processXMLEndElement(xpp);
			} 
			else if(eventType == XmlPullParser.TEXT) {
				processXMLText(xpp);
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Maps the tag name, compared in lower case, to currentElement and its flag. Tags not listed
	 * change nothing here, yet processAttributes still runs for them with the old currentElement.
	 */
	public void processXMLStartElement(XmlPullParser xpp) {
		 elementName 	= xpp.getName();
		 String uri = xpp.getNamespace();
		
		if (elementName != null) {
			String lcElementName = elementName.toLowerCase();
			if (lcElementName.equals("placemark")) {
				currentElement 	= PLACE_MARK;
				inPlaceMark 	= true;
			}
			else if (lcElementName.equals("linestyle")) {
				currentElement 	= LINE_STYLE;
				inLineStyle 	= true;
			}
			else if (lcElementName.equals("polystyle")) {
				currentElement 	= POLY_STYLE;
				inPolyStyle 	= true;
			}
			else if (lcElementName.equals("style")) {
				currentElement 	= STYLE;
				inStyle 		= true;
			}
			else if (lcElementName.equals("color")) {
				currentElement 	= COLOR;
				inColor 		= true;
			}
			else if (lcElementName.equals("width")) {
				currentElement 	= WIDTH;
				inWidth 		= true;
			}
			else if (lcElementName.equals("coordinates")) {
				currentElement 	= COORDINATES;
				inCoordinates 	= true;
			}
			else if (lcElementName.equals("name")) {
				currentElement 	= NAME;
				inName 			= true;
			}
			else if (lcElementName.equals("styleurl")) {
				currentElement 	= STYLE_URL;
				inStyleUrl 		= true;
			}
			else if (lcElementName.equals("outerboundaryis")) {
				currentElement 	= OUTER_BOUNDARY_IS;
				inOuterBoundaryIs = true;
			}
			else if (lcElementName.equals("innerboundaryis")) {
				currentElement 	= INNER_BOUNDARY_IS;
				inInnerBoundaryIs = true;
			}
			else if (lcElementName.equals("linearring")) {
				currentElement 	= LINEAR_RING;
				inLinearRing 	= true;
			}
			else if (lcElementName.equals("icon")) {
				currentElement 	= ICON;
				inIcon 			= true;
			}
			else if (lcElementName.equals("iconstyle")) {
				currentElement 	= ICON_STYLE;
				inIconStyle 	= true;
			}
			else if (lcElementName.equals("description")) {
				currentElement 	= DESCRIPTION;
				inDescription 	= true;
			}		
			else if (lcElementName.equals("point")) {
				currentElement 	= POINT;
				inPoint 		= true;
			}		
			else if (lcElementName.equals("href")) {
				currentElement 	= HREF;
				inHref 			= true;
			}
			else if (lcElementName.equals("groundoverlay")) {
				currentElement 		= GROUND_OVERLAY;
				inGroundOverlay 	= true;
			}
			else if (lcElementName.equals("latlonbox")) {
				currentElement 		= LAT_LON_BOX;
				inLatLonBox 		= true;
			}
			else if (lcElementName.equals("north")) {
				currentElement 		= NORTH;
				inNorth 			= true;
			}
			else if (lcElementName.equals("south")){
				currentElement 		= SOUTH;
				inSouth 			= true;
			}
			else if (lcElementName.equals("east")) {
				currentElement 		= EAST;
				inEast 				= true;
			}
			else if (lcElementName.equals("west")) {
				currentElement 		= WEST;
				inWest 				= true;
			}
			else if (lcElementName.equals("rotation")) {
				currentElement 		= ROTATION;
				inRotation 			= true;
			}
			else if (lcElementName.equals("multigeometry")) {
				currentElement 		= MULTI_GEOMETRY;
				inMultiGeometry 	= true;				
				// A fresh MultiGeometry for each <MultiGeometry>. The geometry end tags add to it
				// while inMultiGeometry is set.
				multiGeometry 		= new MultiGeometry();
			}
		}

		processAttributes(xpp, elementName, uri);
	}

	/**
	 * Folds the scratch values for the closing element into a new object and hands it to its
	 * parent scratch field or a result list. The scratch fields are then cleared, so the next
	 * sibling starts empty.
	 */
	public void processXMLEndElement(XmlPullParser xpp) {
		elementName = xpp.getName();
		String uri = xpp.getNamespace();

		if (elementName != null) {
			String lcElementName = elementName.toLowerCase();
			if (lcElementName.equals("placemark")) {
				// Every geometry field is passed, so a placemark can hold a Point, LineString,
				// Polygon and MultiGeometry at once. Each is deep-copied before the fields are
				// nulled below.
				PlaceMark placeMark = new PlaceMark(name,
						description,
						styleURL, 
						polygon,
						lineString,
						point,
						embeddedStyle,
						multiGeometry);
				placeMarks.add(placeMark);

				name 				= null;
				description 		= null;
				styleURL 			= null; 
				polygon 			= null;
				lineString 			= null;
				point 				= null;
				embeddedStyle		= null;
				multiGeometry 		= null;

				inPlaceMark = false;
			}
			else if (lcElementName.equals("linestyle")){
				// colour and width are cleared here so the next LineStyle, PolyStyle or IconStyle
				// does not inherit them.
				lineStyle = new LineStyle(colour, width);

				colour 				= null;
				width 				= null;

				inLineStyle = false;
			}	
			else if (lcElementName.equals("polystyle")) {
				polyStyle = new PolyStyle(colour);

				colour 				= null;

				inPolyStyle = false;
			}
			else if (lcElementName.equals("iconstyle")) {
				// A colour read inside the IconStyle makes this build the tinted icon, as the
				// IconStyle constructor shows.
				iconStyle = new IconStyle(colour, icon);

				colour				= null;
				icon 				= null;

				inIconStyle = false;
			}									
			else if (lcElementName.equals("icon")) {
				// href is null when the Icon element had no href, which gives an Icon with no
				// bitmap.
				icon = new Icon(href);

				href 		= null;

				inIcon = false;
			}									
			else if (lcElementName.equals("style")) {
				// A shared style exists only if processAttributes saw an id outside a placemark.
				// Otherwise, inside a placemark, the sub-styles become embeddedStyle. A Style
				// outside any placemark with no id is discarded.
				if (style != null) {
					if (lineStyle != null) {
						style.lineStyle 	= new LineStyle(lineStyle);
					}
					if (polyStyle != null) {
						style.polyStyle 	= new PolyStyle(polyStyle);
					}
					if (iconStyle != null) {
						style.iconStyle 	= new IconStyle(iconStyle);
					}
					if (style.id != null) {
						// The first style with a given id wins, and a later duplicate is dropped.
						if (!styles.containsKey(style.id)) {
							styles.put(style.id, style);					
						}
					}
					style = null;
				}
				else {
					if (inPlaceMark) {
						embeddedStyle				= new Style("embedded", null, null, null);
						if (lineStyle != null) {
							embeddedStyle.lineStyle = new LineStyle(lineStyle);
						}
						if (polyStyle != null) {
							embeddedStyle.polyStyle = new PolyStyle(polyStyle);
						}
						if (iconStyle != null) {
							embeddedStyle.iconStyle = new IconStyle(iconStyle);
						}
					}
				}	

				lineStyle 			= null;
				polyStyle 			= null;
				iconStyle			= null;

				inStyle = false;
			}
			else if (lcElementName.equals("color")) {
				inColor = false;
			}
			else if (lcElementName.equals("width")) {
				inWidth = false;
			}
			else if (lcElementName.equals("coordinates")) {
				inCoordinates = false;
			}
			else if (lcElementName.equals("point")) {
				// inMultiGeometry decides whether the geometry belongs to the placemark directly
				// or to the current MultiGeometry.
				if (inMultiGeometry == false) {
					point 	= new Point(coordinates);
				}
				else {
					multiGeometry.add(new Point(coordinates));
				}
				coordinates = null;				
				inPoint 	= false;
			}			
			else if (lcElementName.equals("linestring")) {
				if (inMultiGeometry == false) {
					lineString = new LineString(coordinates);
				}
				else {
					multiGeometry.add(new LineString(coordinates));
				}
				coordinates = null;
				inLineString = false;
			}
			else if (lcElementName.equals("polygon")){
				if (inMultiGeometry == false) {
					// Passes the shared hole buffer. The Polygon constructor reads
					// innerLinearRingsIndex, which is reset only after this call.
					polygon = new Polygon(outerLinearRing, innerLinearRings);				
				}
				else {
					multiGeometry.add(new Polygon(outerLinearRing, innerLinearRings));					
				}
				outerLinearRing 		= null;
				innerLinearRingsIndex 	= -1;

				inPolygon 			= false;
			}	
			else if (lcElementName.equals("linearring")){
				// The boundary element around a ring decides whether it is outer or inner. An
				// inner ring takes the next hole slot, and once 256 holes are stored further ones
				// are skipped.
				if (inOuterBoundaryIs == true) {
					outerLinearRing = new LinearRing(coordinates);
				}
				if (inInnerBoundaryIs == true) {
					if (innerLinearRingsIndex < MAX_HOLES-1) {
						innerLinearRingsIndex++;
						innerLinearRings[innerLinearRingsIndex] = new LinearRing(coordinates);
					}
				}
				coordinates 	= null;
				inLinearRing 	= false;
			}	
			else if (lcElementName.equals("name")) {
				inName = false;
			}
			else if (lcElementName.equals("styleurl")) {
				inStyleUrl = false;
			}
			else if (lcElementName.equals("description")) {
				inDescription = false;
			}
			else if (lcElementName.equals("href")) {
				inHref = false;
			}
			else if (lcElementName.equals("outerboundaryis")) {
				inOuterBoundaryIs = false;
			}
			else if (lcElementName.equals("innerboundaryis")) {
				inInnerBoundaryIs = false;
			}
			else if (lcElementName.equals("north")){
				inNorth = false;
			}
			else if (lcElementName.equals("south")){
				inSouth = false;
			}
			else if (lcElementName.equals("east")){
				inEast = false;
			}
			else if (lcElementName.equals("west")) {
				inWest = false;
			}
			else if (lcElementName.equals("latlonbox")) {
				// LatLngBounds takes the south-west corner first, then the north-east. The Maps
				// library throws IllegalArgumentException when south lies north of north, and that
				// unchecked exception is not among those readKMLDocument catches.
				latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));

				north	= 0;
				south 	= 0;
				east	= 0;
				west	= 0;
				
				inLatLonBox = false;
			}
			else if (lcElementName.equals("groundoverlay")) {
				// name and description are the same scratch fields placemarks use. The text
				// handler fills them inside either element.
				GroundOverlay gr = new GroundOverlay(name, description, icon, latLngBounds, (float)rotation);
				if (groundOverlays.contains(gr) == false) {
					groundOverlays.add(gr);
				}

				name				= null;
				description 		= null;			
				icon 				= null; 
				latLngBounds 		= null; 
				rotation			= 0;

				inGroundOverlay = false;
			}
			else if (lcElementName.equals("rotation")) {
				inRotation = false;
			}	
			else if (lcElementName.equals("multigeometry")) {
				inMultiGeometry = false;
			}	
		}
	}
	
	/**
	 * Stores text only when currentElement and its flag both match. colour needs an enclosing
	 * LineStyle, PolyStyle or IconStyle. name and description need an enclosing Placemark or
	 * GroundOverlay, so a Document's own name is ignored.
	 */
	public void processXMLText(XmlPullParser xpp) throws XmlPullParserException {
		text = xpp.getText();
		
		if (currentElement == COLOR && inColor == true && (inLineStyle || inPolyStyle || inIconStyle)) {
			colour = new Colour(MediaMapperVMSUtil.getLongFromHexValue(text, 0));
		}
		else if (currentElement == WIDTH && inWidth == true) {
			width =  new Width(MediaMapperVMSUtil.getFloatValue(text, 1.0f));
		}
		else if (currentElement == COORDINATES && inCoordinates == true) {
			// extractCordinates returns null for text with no usable points, which gives a
			// Coordinates whose array is null.
			coordinates = new Coordinates(extractCordinates(text));			
		}
		else if (currentElement == NAME && inName == true && (inPlaceMark || inGroundOverlay)) {
			name = new String(text);
		}
		else if (currentElement == STYLE_URL && inStyleUrl == true) {
			styleURL = new String(text);
		}
		else if (currentElement == DESCRIPTION && inDescription == true && (inPlaceMark || inGroundOverlay)) {
			String temp = new String(text);
			
			// flatten line breaks and tabs into spaces
			if (text.indexOf((char)13) != -1) { 
				temp = text.replace((char)13, (char)32);
			}
			if (text.indexOf((char)10) != -1) { 
				temp = temp.replace((char)10, (char)32);
			}
			if (text.indexOf((char)9) != -1) { 
				temp = temp.replace((char)9, (char)32);
			}	
			// Example: a\r\n\tb first becomes a, three spaces and b. The first pass leaves two
			// spaces, the three-space pass finds none, and the last pass leaves a single space.
			temp = temp.replace("  ", " ");
			temp = temp.replace("   ", " ");
			temp = temp.replace("  ", " ");
			temp = temp.trim();

			// Descriptions longer than 40 characters get line breaks from flowText, and shorter
			// ones are stored as they are.
			int maxLen = 40;
			if (temp. length() > maxLen) {
				temp = flowText(temp, maxLen); 
			}

			description = new String(temp);
		}	
		else if (currentElement == HREF && inHref == true) {
			href = new String(text);
		}	
		else if (currentElement == NORTH && inNorth == true) {
			// The edges are kept as doubles and turned into a LatLngBounds at </LatLonBox>.
			north = MediaMapperVMSUtil.getDoubleValue(text, 0);
		}	
		else if (currentElement == SOUTH && inSouth == true) {
			south = MediaMapperVMSUtil.getDoubleValue(text, 0);
		}	
		else if (currentElement == EAST && inEast == true) {
			east = MediaMapperVMSUtil.getDoubleValue(text, 0);
		}	
		else if (currentElement == WEST && inWest == true) {
			west = MediaMapperVMSUtil.getDoubleValue(text, 0);
		}	
		else if (currentElement == ROTATION && inRotation == true) {
			rotation = MediaMapperVMSUtil.getDoubleValue(text, 0);
		}	
	}

	/**
	 * Only the id attribute of a Style start tag outside a placemark is used, and it creates the
	 * shared style that </Style> completes. Attributes of every other tag are read and ignored.
	 */
	public void processAttributes(XmlPullParser xpp, String elementName, String uri) {
		int count = xpp.getAttributeCount();
		if (count > 0) {
			for (int i=0; i < count; i++) {
				String attributeName = xpp.getAttributeName(i);
				String attributeValue = xpp.getAttributeValue(i); 
				// a shared style is one declared outside a placemark with an id
				if (currentElement == STYLE && inPlaceMark == false) {
					if (attributeName != null && attributeName.toLowerCase().equals("id")) {
						style = new Style(attributeValue, null, null, null);
					}
				}						
			}
		}
	}

	/**
	 * Turns KML coordinate text into points. Example, if each value parses to its number:
	 * -1.5,52.0,0 -1.6,52.1,0 yields six values, giving LatLngs (52.0, -1.5) and (52.1, -1.6).
	 * finalLatLng becomes (52.1, -1.6). Returns null when no tuple is kept or any exception
	 * occurs.
	 */
	private LatLngAlt[] extractCordinates(String fromText) {
		LatLngAlt[] coordinates = null;
		try {
			ArrayList<LatLngAlt> coordinatesAl = new ArrayList<LatLngAlt>();
			if (fromText != null) {
				String temp = new String(fromText);

				// first filter out any \r\n characters plus leading and trailing spaces
				if (fromText.indexOf((char)13) != -1) { 
					// Line breaks become commas, the same separator used within a tuple.
					temp = fromText.replace((char)13, (char)44);
				}
				if (fromText.indexOf((char)10) != -1) { 
					temp = fromText.replace((char)10, (char)44);
				}
				temp = temp.trim();

				// spaces separate coordinate tuples
				if (temp.indexOf((char)32) != -1) { 
					// After this step every separator is a comma, so tuples are rebuilt only by
					// counting values in threes.
					temp = temp.replace((char)32, (char)44);
				}

				// split into groups of three values; a run of separators (line breaks and
				// indentation) counts as one
				String [] s = temp.split(",+");
				if (s != null) {
					int start = 0;				

					// skip a leading zero value
					if (MediaMapperVMSUtil.getDoubleValue(s[start], 0) == 0) {
						start++;
					}
					for (int i=start; i < s.length; i=i+3) {
						double latitude 	= 0;
						double longitude 	= 0;
						double altitude 	= 0;

						if (s[i] != null) {
							// The value named latitude is the tuple's first value and goes into
							// LatLngAlt's longitude parameter. The one named longitude goes into
							// its latitude parameter.
							latitude 	= MediaMapperVMSUtil.getDoubleValue(s[i], 0);
						}					
						if (i+1 < s.length && s[i+1] != null) {
							longitude 	= MediaMapperVMSUtil.getDoubleValue(s[i+1], 0);
						}
						if (i+2 < s.length && s[i+2] != null) {
							altitude 	= MediaMapperVMSUtil.getDoubleValue(s[i+2], 0);
						}
						// Only tuples whose first two values are nonzero are kept, whatever the
						// altitude; a pair with no third value reads altitude 0.
						if (latitude != 0 && longitude != 0) {
							coordinatesAl.add(new LatLngAlt(latitude, longitude, altitude));	
						}
					}	
				}
			}

			if (coordinatesAl.size() > 0) {
				LatLngAlt [] a = new LatLngAlt[coordinatesAl.size()];
				coordinates = coordinatesAl.toArray(a);

				// store final LatLng
				finalLatLng = new LatLng(coordinates[coordinatesAl.size()-1].location.latitude, coordinates[coordinatesAl.size()-1].location.longitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
			coordinates = null;
		}

		return coordinates;
	}

	// inserts a line break at the first space after every length characters
	private String flowText (String toFlow, int length) {
		StringBuffer sb	= new StringBuffer();
		// Example with length 4: in aaaa bbbb cccc no break comes at index 4, because the test is
		// i > index. The space at 9 becomes a line break, giving two lines. index then grows from
		// its old value to 8, not from 9, so later breaks can come fewer than length characters
		// after the last one.
		int index 		= length;

		// Null input, or input no longer than length, returns an empty string. Callers must check
		// the length first, as processXMLText does.
		if (toFlow != null) {
			if (toFlow.length() > length) {
				for (int i=0; i < toFlow.length(); i++) {
					char c = toFlow.charAt(i);
					if (i > index) {
						if (c == ' ') {
							sb.append((char)10);
							index+=length;
						}
						else {
							sb.append(c);
						}
					}
					else {
						sb.append(c);
					}
				}
			}
		}

		return sb.toString();
	}	
}
