/*
 * Reads one GPX file into caller-supplied lists of NauticalLocation for waypoints, route points
 * and track points, and returns the name and time from the file's metadata. The constructor opens
 * the file through BomDetectingReader and hands it to a namespace-aware pull parser. parse walks
 * to the gpx element, and parseGpx sends each wpt, rte and trk to parsePoint, parseRoute or
 * parseTrack. Those methods share the parser's position and each leaves it on its element's
 * closing tag. Errors are logged rather than thrown, so points read before a failure stay in the
 * lists.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxReader {
  private static final String TAG = GpxReader.class.getName();
  /**
   * Matches whole-second UTC timestamps with a literal trailing Z; a value with fractional seconds
   * fails at the Z and is logged, not stored. It is static and assigned by the constructor, so
   * every new reader replaces it.
   */
  private static SimpleDateFormat dateFormat;
  private BufferedReader reader;
  private XmlPullParser parser;
  private String fileName;
  private ArrayList<NauticalLocation> waypoints;
  private ArrayList<NauticalLocation> routePoints;
  private ArrayList<NauticalLocation> trackPoints;
  /**
   * Numbers generated point names; it keeps counting across waypoints, route points and track
   * points read by the same reader.
   */
  int nameCounter = 0;

  public GpxReader(File gpxFile) {
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    fileName = gpxFile.getName();
    try {
      final XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
      xmlFactory.setNamespaceAware(true);
      parser = xmlFactory.newPullParser();
      // If the file cannot be opened, only a warning is logged and reader stays null, which close
      // checks for.
      reader = new BufferedReader(new BomDetectingReader(new FileInputStream(gpxFile), null));
      parser.setInput(reader);
    } catch (XmlPullParserException e) {
      Log.w(TAG, e);
    } catch (FileNotFoundException e) {
      Log.w(TAG, e);
    }
  }

  public void close() {
    try {
      if (reader != null) {
        reader.close();
      }
    } catch (IOException e) {
      Log.e(TAG, "Cannot close resources");
    }
    // Clearing the field makes a repeated close do nothing.
    reader = null;
  }

  /**
   * A list passed as null makes parseGpx skip that kind of element. An empty GpxMetadata is
   * returned when there is no gpx element or when parseGpx throws, since the assignment then never
   * happens.
   */
  public GpxMetadata parse(ArrayList<NauticalLocation> waypoints, ArrayList<NauticalLocation> routePoints, ArrayList<NauticalLocation> trackPoints) {
    GpxMetadata metadata = new GpxMetadata();

    this.waypoints = waypoints;
    this.routePoints = routePoints;
    this.trackPoints = trackPoints;

    try {
      int event;
      parser.require(XmlPullParser.START_DOCUMENT, null, null);
      while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
          if (parser.getName().equals("gpx")) {
            metadata = parseGpx();
          }
        }
      }
    } catch (XmlPullParserException e) {
      Log.w(TAG, e);
    } catch (IOException e) {
      Log.w(TAG, e);
    } catch (RuntimeException e) {
      Log.w(TAG, e);
    }

    return metadata;
  }

  private GpxMetadata parseGpx() throws IOException, XmlPullParserException {
    int event;
    GpxMetadata metadata = new GpxMetadata();
    parser.require(XmlPullParser.START_TAG, null, "gpx");
    // nextTag skips whitespace to the first child element, or to the closing gpx tag when gpx is
    // empty, so metadata is recognised only as the first child.
    event = parser.nextTag();
    if (event == XmlPullParser.START_TAG && parser.getName().equals("metadata")) {
      // Only direct children count: the name inside author is not the file's name.
      int depth = parser.getDepth();
      while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.END_TAG && parser.getName().equals("metadata")) {
          break;
        }
        // A direct child's depth is one more than metadata's: with gpx at depth 1 and metadata at
        // 2, only tags at depth 3 are read.
        if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
          String nodeName = parser.getName();
          if (nodeName.equals("name")) {
            metadata.name = parser.nextText();
          } else if (nodeName.equals("time")) {
            String timeText = parser.nextText().trim();
            try {
              // On a parse failure metadata.time stays unset and only the position is logged.
              metadata.time = dateFormat.parse(timeText);
            } catch (ParseException e) {
              Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", timeText, parser.getLineNumber(), parser.getColumnNumber()));
            }
          }
        }
      }
      // Steps past the closing metadata tag so the loop below starts on the following content.
      event = parser.next();
    }

    // the current event is examined first, it may already be a point, route or track
    while (event != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.END_TAG && parser.getName().equals("gpx")) {
        break;
      }
      if (event == XmlPullParser.START_TAG) {
        String nodeName = parser.getName();
        // Names are compared as local names, without namespace, so prefixed and default-namespace
        // GPX both match.
        if (nodeName.equals("wpt") && waypoints != null) {
          parsePoint(nodeName, waypoints);
        } else if (nodeName.equals("rte") && routePoints != null) {
          parseRoute();
        } else if (nodeName.equals("trk") && trackPoints != null) {
          parseTrack();
        }
      }
      event = parser.next();
    }

    return metadata;
  }

  private void parsePoint(String tag, ArrayList<NauticalLocation> points) throws IOException, XmlPullParserException {
    int event;
    // Called with the parser on the opening tag; on return it sits on the matching closing tag,
    // which the caller's loop then steps past.
    parser.require(XmlPullParser.START_TAG, null, tag);
    String error = null;

    NauticalLocation loc = new NauticalLocation();
    // A missing lat or lon is not an error, and the location keeps what its constructor set. Only
    // an unparsable value marks the point to be dropped; if both values fail, the later
    // attribute's message is the one logged.
    for (int i = 0; i < parser.getAttributeCount(); i++) {
      if (parser.getAttributeName(i).equals("lat")) {
        try {
          loc.setLatitude(Double.parseDouble(parser.getAttributeValue(i)));
        } catch (NumberFormatException e) {
          error = String.format("latitude couldn't be converted \"%S\"@%d:%d", parser.getAttributeValue(i), parser.getLineNumber(), parser.getColumnNumber());
        }
      } else if (parser.getAttributeName(i).equals("lon")) {
        try {
          loc.setLongitude(Double.parseDouble(parser.getAttributeValue(i)));
        } catch (NumberFormatException e) {
          error = String.format("longitude couldn't be converted \"%S\"@%d:%d", parser.getAttributeValue(i), parser.getLineNumber(), parser.getColumnNumber());
        }
      }
    }
    Bundle b = new Bundle();

    // Every descendant is visited, not only direct children, and the loop ends at the first
    // closing tag carrying the point's own tag name.
    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.END_TAG && parser.getName().equals(tag)) {
        break;
      }
      if (event == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("ele")) {
          try {
            loc.setAltitude(Double.parseDouble(parser.nextText()));
          } catch (NumberFormatException e) {
            Log.i(TAG, String.format("elevation couldn't be converted \"%S\"@%d:%d", parser.getText(), parser.getLineNumber(), parser.getColumnNumber()));
          }
          // nextText leaves the parser on the closing tag, and require confirms this before the
          // loop moves on.
          parser.require(XmlPullParser.END_TAG, null, "ele");
        } else if (name.equals("time")) {
          String time = parser.nextText();
          try {
            // Stored as milliseconds since the epoch.
            loc.setTime(dateFormat.parse(time).getTime());
          } catch (ParseException e) {
            Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", time, parser.getLineNumber(), parser.getColumnNumber()));
          }
        } else if (name.equals("name")) {
          b.putString("Name", parser.nextText());
          parser.require(XmlPullParser.END_TAG, null, "name");
        } else if (name.equals("cmt")) {
          b.putString("Comment", parser.nextText());
          parser.require(XmlPullParser.END_TAG, null, "cmt");
        } else if (name.equals("desc")) {
          b.putString("Description", parser.nextText());
          parser.require(XmlPullParser.END_TAG, null, "desc");
        } else if (name.equals("sym")) {
          b.putString("Symbol", parser.nextText());
          parser.require(XmlPullParser.END_TAG, null, "sym");
        } else if (name.equals("extensions")) {
          // Only label_text inside label inside extensions is kept, under the key Label; other
          // extension content is passed over.
          while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getName().equals("extensions")) {
              break;
            }
            if (event == XmlPullParser.START_TAG && parser.getName().equals("label")) {
              while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.END_TAG && parser.getName().equals("label")) {
                  break;
                }
                if (event == XmlPullParser.START_TAG && parser.getName().equals("label_text")) {
                  b.putString("Label", parser.nextText());
                  parser.require(XmlPullParser.END_TAG, null, "label_text");
                }
              }
            }
          }
        }
      }
    }

    if (error == null) {
      // A valid point without a name gets the file name minus its last extension plus a four-digit
      // counter: harbour.gpx gives harbour-0000, then harbour-0001. A file name without a dot
      // leaves such points unnamed.
      if (b.getString("Name") == null && fileName != null && fileName.contains(".")) {
        b.putString("Name", String.format("%s-%04d", fileName.substring(0, fileName.lastIndexOf(".")), nameCounter++));
      }
      // Extras are attached only when at least one value was found, so consumers can meet points
      // without an extras bundle.
      if (!b.isEmpty()) {
        loc.setExtras(b);
      }
      points.add(loc);
    } else {
      // The point is dropped; its child elements have already been consumed, so parsing continues
      // after it.
      Log.i(TAG, error);
    }
  }

  private void parseRoute() throws IOException, XmlPullParserException {
    int event;

    parser.require(XmlPullParser.START_TAG, null, "rte");
    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.END_TAG && parser.getName().equals("rte")) {
        break;
      }
      // Points from every rte element go into one list without separators, so consecutive routes
      // run together.
      if (event == XmlPullParser.START_TAG && parser.getName().equals("rtept")) {
        parsePoint(parser.getName(), routePoints);
      }
    }
  }

  private void parseTrack() throws IOException, XmlPullParserException {
    int event;

    parser.require(XmlPullParser.START_TAG, null, "trk");
    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.END_TAG && parser.getName().equals("trk")) {
        break;
      }
      if (event == XmlPullParser.START_TAG && parser.getName().equals("trkseg")) {
        parseTrackSegment();
      }
    }
  }

  private void parseTrackSegment() throws IOException, XmlPullParserException {
    int event;

    // Each segment starts with a null entry, even an empty segment: segments of two points and one
    // point give [null, a, b, null, c], so readers of trackPoints must skip nulls.
    trackPoints.add(null);  // add separator for new track segment
    parser.require(XmlPullParser.START_TAG, null, "trkseg");
    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.END_TAG && parser.getName().equals("trkseg")) {
        break;
      }
      if (event == XmlPullParser.START_TAG && parser.getName().equals("trkpt")) {
        parsePoint(parser.getName(), trackPoints);
      }
    }
  }
}
