/*
 * Parses chart metadata from XML with a pull parser, either a catalogue whose "bcl" element holds
 * many "bc" entries or a document with a single "bc" entry. Both constructors wrap the input in a
 * BOM-detecting reader and create the parser. Only the File constructor remembers the file, which
 * is then used to resolve each entry's MNX file and raster folder and to report load progress.
 * loadCharts and readChart walk to each "bc" and hand it to readChartEntry, which reads child
 * elements in a fixed order and peeks at tag names for optional sections, using readPoint and
 * readCoefficients for nested groups. The parser is consumed as it goes, so one reader serves one
 * read, and closeReader releases the input afterwards.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChartReader {

  private static final String TAG = ChartReader.class.getName();

  /**
   * Lets the caller of loadCharts follow progress as a percentage and stop the load between
   * entries.
   */
  public interface LoadListener {

    public void onProgress(final float progress);

    public boolean isLoadCancelled();
  }

  /**
   * Created once per input; it stays null if the File constructor cannot open the file.
   */
  private XmlPullParser parser;

  private BufferedReader reader = null;

  /**
   * Set only by the File constructor. Entry paths and progress reporting depend on it being
   * non-null.
   */
  private File file = null;

  /**
   * Parses the "ed" and "nd" dates in month/day/year order with US locale rules; the instance
   * belongs to this reader alone.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

  public ChartReader(File file) {

    this.file = file;
    try {
      setInputStream(new FileInputStream(file));
    }
    catch (FileNotFoundException e) {
      // A missing file is only logged, and the parser and reader stay null.
      Log.w(TAG, e);
    }
  }

  public ChartReader(InputStream inStream) {

    setInputStream(inStream);
  }

  private void setInputStream(InputStream inStream) {

    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);

      this.parser = factory.newPullParser();
      // The BufferedReader is kept in a field so that closeReader can close it.
      reader = new BufferedReader(new BomDetectingReader(inStream, null));
      parser.setInput(reader);
    }
    catch (XmlPullParserException e) {
      Log.w(TAG, e);
    }
  }

  public void closeReader() {

    try {
      if (reader != null) {
        reader.close();
      }
    }
    catch (IOException e) {
      Log.e(TAG, "Cannot close resources");
    }

    // Clearing the field makes any later call do nothing.
    reader = null;
  }

  /**
   * Reads xml document and adds chart entries to map
   */
  public void loadCharts(ConcurrentHashMap<String, Chart> map, LoadListener listener) {

    // time marks the last progress report, and a byteCount of -1 turns progress off for
    // stream-based readers.
    long time = 0;
    long byteCount = -1;

    if (file != null) {
      time = System.currentTimeMillis();
      byteCount = file.length();
    }

    try {

      parser.getEventType();
      parser.require(XmlPullParser.START_DOCUMENT, null, null);
      int event = parser.next();

      while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("bcl")) {
            parser.require(XmlPullParser.START_TAG, null, "bcl");

            event = parser.next();
            // Advances one event at a time and expects either the next "bc" start tag or the
            // closing "bcl". Because every step here and in readChartEntry calls next() once
            // before require(), the document must have no text, not even whitespace or line
            // breaks, between elements.
            while (event != XmlPullParser.END_TAG || !parser.getName().equals("bcl")) {
              Chart chart = readChartEntry();
              synchronized (map) {
                // Entries are keyed by MNX file name, so a later entry with the same name replaces
                // an earlier one. The put runs inside the map's monitor, so other code that locks
                // the map sees it as one step.
                map.put(chart.mnxFile.getName(), chart);
              }
              // Cancellation is checked after the entry is stored, so the entry just read stays in
              // the map when the load stops.
              if (listener.isLoadCancelled()) {
                return;
              }
              if (byteCount > 0) {
                long timeNow = System.currentTimeMillis();
                if ((timeNow - time) > 200) {
                  time = timeNow;
                  // With no line breaks between elements, the column number approximates the read
                  // offset. For example, column 50000 in a 200000-byte file reports 25; reports
                  // come at most once per 200 ms.
                  listener.onProgress((parser.getColumnNumber() * 100) / byteCount);
                }
              }

              event = parser.next();
            }
          }
        }
        // After a "bcl" block this steps past its closing tag; any other element is passed over
        // without being read.
        event = parser.next();
      }
    }
    catch (XmlPullParserException e) {
      // A parse error, an I/O error or a runtime error such as a malformed number ends the load,
      // and the entries already stored are kept.
      Log.w(TAG, e);
    }
    catch (IOException e) {
      Log.w(TAG, e);
    }
    catch (RuntimeException e) {
      Log.w(TAG, e);
    }
  }

  /**
   * Reads xml document and returns its chart entry
   */
  public Chart readChart() {

    // Stays null when no "bc" entry is reached. If the document holds several, the last one read
    // is returned.
    Chart chart = null;

    try {

      parser.getEventType();
      parser.require(XmlPullParser.START_DOCUMENT, null, null);
      int event = parser.next();

      while (event != XmlPullParser.END_DOCUMENT) {
        if (event == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if (name.equals("bc")) {
            chart = readChartEntry();
          }
        }
        event = parser.next();
      }
    }
    catch (XmlPullParserException e) {
      Log.w(TAG, e);
    }
    catch (IOException e) {
      Log.w(TAG, e);
    }
    catch (RuntimeException e) {
      Log.w(TAG, e);
    }

    return chart;
  }

  /**
   * Expects to stand on the "bc" start tag and returns standing on its closing tag, which
   * loadCharts relies on when it calls next() for the following entry. Each element is reached
   * with next(), its name is checked with require(), and nextText() then leaves the parser on that
   * element's end tag.
   */
  private Chart readChartEntry() throws IOException, XmlPullParserException {

    Chart chart = new Chart();

    parser.require(XmlPullParser.START_TAG, null, "bc");

    if (file != null) {
      // The MNX file name is the first attribute of "bc", resolved against the document's folder.
      // The raster folder is that path without its extension, so "dir/A.MNX" gives "dir/A".
      chart.mnxFile = new File(file.getParent(), parser.getAttributeValue(0));
      chart.rasterDir = new File(chart.mnxFile.getPath().substring(0, chart.mnxFile.getPath().lastIndexOf('.')));
    }

    int event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "na");
    chart.name = parser.nextText();

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "crc");
    chart.timestamp = Long.parseLong(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "sz");

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "x");
    chart.rasterSize.width = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "y");
    chart.rasterSize.height = Integer.parseInt(parser.nextText());

    // The first next() passes the closing "sz" tag, and the second reaches "sc".
    event = parser.next();
    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "sc");
    chart.scale = Float.parseFloat(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "sk");
    chart.skew = Double.parseDouble(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "nu");
    chart.unitCount = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "os");
    chart.ostValue = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "hld");
    String hld = parser.nextText();
    // Boolean.parseBoolean gives true only for "true" in any case. Anything else marks the chart
    // invalid and skips the corner section entirely.
    chart.valid = Boolean.parseBoolean(hld);

    if (chart.valid) {
      event = parser.next();
      // Either four corner points follow, used here only to derive the dateline flag, or a single
      // "dlc" element states the flag directly.
      if (event == XmlPullParser.START_TAG && parser.getName().equals("xlat")) {
        readPoint();

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "nlat");
        readPoint();

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "xlon");
        SerializedPosition eastPos = readPoint();

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "nlon");
        SerializedPosition westPos = readPoint();

        // An east edge at a smaller longitude than the west edge means the chart spans 180
        // degrees: east -170 with west 170 sets the flag. The corner positions are otherwise
        // discarded.
        if (eastPos.location.getLongitude() < westPos.location.getLongitude()) {
          chart.crossesDateline = true;
        }
      }
      else {
        parser.require(XmlPullParser.START_TAG, null, "dlc");
        chart.crossesDateline = Boolean.parseBoolean(parser.nextText());
      }
    }

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "plg");

    event = parser.next();
    // Each "ml" holds "lon" and then "lat". The two next() calls at the end pass the closing "ml"
    // tag and reach either the next "ml" or the closing "plg", and an empty "plg" leaves the
    // polygon empty.
    while (event != XmlPullParser.END_TAG || !parser.getName().equals("plg")) {
      parser.require(XmlPullParser.START_TAG, null, "ml");

      NauticalLocation entry = new NauticalLocation();

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "lon");
      double longitude = Double.parseDouble(parser.nextText());
      entry.setLongitude(longitude);

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "lat");
      double latitude = Double.parseDouble(parser.nextText());
      entry.setLatitude(latitude);

      chart.polygon.add(entry);

      event = parser.next();
      event = parser.next();
    }

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "se");
    chart.sourceEdition = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "re");
    chart.rasterEdition = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "ed");
    String editionDate = parser.nextText();
    // Empty date text leaves editionDate unset, and an unparseable date is logged at info level
    // and also left unset; "nd" below follows the same rule.
    if (editionDate.length() != 0) {
      try {
        chart.editionDate = new Date(dateFormat.parse(editionDate).getTime());
      }
      catch (ParseException e) {
        Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", editionDate, parser.getLineNumber(),
                parser.getColumnNumber()));
      }
    }

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "nae");
    chart.ntmEdition = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "nie");
    chart.ntmSubEdition = Integer.parseInt(parser.nextText());

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "nd");
    String mapDate = parser.nextText();
    if (mapDate.length() != 0) {
      try {
        chart.mapDate = new Date(dateFormat.parse(mapDate).getTime());
      }
      catch (ParseException e) {
        Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", mapDate, parser.getLineNumber(),
                parser.getColumnNumber()));
      }
    }

    event = parser.next();
    // When "xpr" is present, its name has just been checked, so nextText is read without require.
    // The Mercator projection takes six parameters and four error terms that default to zero when
    // absent.
    if (event == XmlPullParser.START_TAG && parser.getName().equals("xpr")) {
      double xpr, ypr, lonb, latb, xb, yb, errx, erry, errlon, errlat;

      xpr = Double.parseDouble(parser.nextText());

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "ypr");
      ypr = Double.parseDouble(parser.nextText());

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "lonb");
      lonb = Double.parseDouble(parser.nextText());

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "latb");
      latb = Double.parseDouble(parser.nextText());

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "xb");
      xb = Double.parseDouble(parser.nextText());

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "yb");
      yb = Double.parseDouble(parser.nextText());

      errx = erry = errlon = errlat = 0.0;
      // If "errx" is missing, this next() already stands on "ie", which the require after this
      // block checks.
      event = parser.next();
      if (event == XmlPullParser.START_TAG && parser.getName().equals("errx")) {

        errx = Double.parseDouble(parser.nextText());

        event = parser.next();
        parser.require(XmlPullParser.START_TAG, null, "erry");
        erry = Double.parseDouble(parser.nextText());

        event = parser.next();
        parser.require(XmlPullParser.START_TAG, null, "errlon");
        errlon = Double.parseDouble(parser.nextText());

        event = parser.next();
        parser.require(XmlPullParser.START_TAG, null, "errlat");
        errlat = Double.parseDouble(parser.nextText());

        event = parser.next();
      }

      // Uses the skew and dateline flag read earlier, which the fixed element order guarantees
      // have already been set.
      chart.projection2 = new Chart.MercatorProjection(chart.skew, chart.crossesDateline);
      Chart.MercatorProjection mercProjection = (Chart.MercatorProjection) chart.projection2;
      mercProjection.setParameters(xpr, ypr, lonb, latb, xb, yb, errx, erry, errlon, errlat);
    }

    parser.require(XmlPullParser.START_TAG, null, "ie");
    String headerIsValid = parser.nextText();
    chart.headerValid = Boolean.parseBoolean(headerIsValid);

    event = parser.next();
    parser.require(XmlPullParser.START_TAG, null, "csn");
    // Empty "csn" text keeps whatever headerKey the Chart starts with.
    String headerkey = parser.nextText();
    if (headerkey.length() != 0) {
      chart.headerKey = headerkey;
    }

    event = parser.next();
    // "pr" and "un" come as an optional pair. When present, event is moved on so the checks that
    // follow see the next element.
    if (event == XmlPullParser.START_TAG && parser.getName().equals("pr")) {
      parser.require(XmlPullParser.START_TAG, null, "pr");
      String projection = parser.nextText();
      if (projection.length() != 0) {
        chart.projection = projection;
      }

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "un");
      String units = parser.nextText();
      if (units.length() != 0) {
        chart.units = units;
      }
      event = parser.next();
    }

    // read optional datum information
    // After "dlat", two next() calls pass the closing tags of "dlat" and "dtm".
    if (event == XmlPullParser.START_TAG && parser.getName().equals("dtm")) {

      // Both offsets are required once "dtm" appears; a missing "dlon" or "dlat" makes require
      // throw and abandons the entry.
      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "dlon");
      chart.datum.longitudeOffset = Double.parseDouble(parser.nextText());
      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "dlat");
      chart.datum.latitudeOffset = Double.parseDouble(parser.nextText());
      event = parser.next();

      event = parser.next();
    }

    // check if optional section (used by non-Mercator projections) can be read
    if (event == XmlPullParser.START_TAG && parser.getName().equals("wpx")) {
      // Four coefficient sets follow in the order wpx, wpy, pwx, pwy. The polynomial projection
      // replaces any Mercator projection built from "xpr" above, and a set that fails to parse is
      // passed on as null.
      PolynomialModel xpwmodel = readCoefficients();
      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "wpy");
      PolynomialModel ypwmodel = readCoefficients();

      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "pwx");
      PolynomialModel xwpmodel = readCoefficients();
      event = parser.next();
      parser.require(XmlPullParser.START_TAG, null, "pwy");
      PolynomialModel ywpmodel = readCoefficients();
      event = parser.next();

      chart.projection2 = new Chart.PolynomialProjection(chart.crossesDateline);
      Chart.PolynomialProjection polyProjection = (Chart.PolynomialProjection) chart.projection2;
      polyProjection.setCoefficients(xpwmodel, ypwmodel, xwpmodel, ywpmodel);
    }

    return chart;
  }

  /**
   * Reads the x, y, lon and lat children of the current element. The final next() moves past the
   * element's own closing tag, so callers need one next() to reach the following sibling.
   */
  private SerializedPosition readPoint() throws IOException, XmlPullParserException {

    SerializedPosition point = new SerializedPosition();

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "x");
    point.position.x = Float.parseFloat(parser.nextText());

    parser.require(XmlPullParser.END_TAG, null, "x");

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "y");
    point.position.y = Float.parseFloat(parser.nextText());

    parser.require(XmlPullParser.END_TAG, null, "y");

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "lon");
    point.location.setLongitude(Double.parseDouble(parser.nextText()));

    parser.require(XmlPullParser.END_TAG, null, "lon");

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "lat");
    point.location.setLatitude(Double.parseDouble(parser.nextText()));

    parser.require(XmlPullParser.END_TAG, null, "lat");
    parser.next();

    return point;
  }

  /**
   * The degree follows from how many coefficient tags appear: "a" to "c" gives 1, up to "f" gives
   * 2, and up to "j" gives 3. An "err" mean error closes the set, and the final next() passes the
   * closing tag of the enclosing element.
   */
  private PolynomialModel readCoefficients() throws IOException, XmlPullParserException {

    int order = 1;
    PolynomialModel model = null;
    boolean success = false;
    List<String> parser_values = new ArrayList<String>();

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "a");
    parser_values.add(parser.nextText());

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "b");
    parser_values.add(parser.nextText());

    parser.next();
    parser.require(XmlPullParser.START_TAG, null, "c");
    parser_values.add(parser.nextText());

    int event = parser.next();
    if (event == XmlPullParser.START_TAG && parser.getName().equals("d")) {
      parser_values.add(parser.nextText());

      parser.next();
      parser.require(XmlPullParser.START_TAG, null, "e");
      parser_values.add(parser.nextText());

      parser.next();
      parser.require(XmlPullParser.START_TAG, null, "f");
      parser_values.add(parser.nextText());

      event = parser.next();
      if (event == XmlPullParser.START_TAG && parser.getName().equals("g")) {
        order = 3;
        parser_values.add(parser.nextText());

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "h");
        parser_values.add(parser.nextText());

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "i");
        parser_values.add(parser.nextText());

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "j");
        parser_values.add(parser.nextText());

        parser.next();
      }
      else {
        order = 2;
      }
    }

    parser.require(XmlPullParser.START_TAG, null, "err");
    double meanError = Double.parseDouble(parser.nextText());
    parser.next();

    // prepend the model type to the collected values ...
    parser_values.add(0, Integer.toString(order));

    // ... and convert input to polynomial coefficient array:
    model = new PolynomialModel(order);
    // The degree is prepended as the first string, so a second-order set is handed over as "2"
    // followed by the six values "a" to "f".
    success = model.parseCoefficients(parser_values.toArray(new String[] {}), meanError);

    // Null when parseCoefficients rejects the values.
    return (success) ? model : null;
  }

}
