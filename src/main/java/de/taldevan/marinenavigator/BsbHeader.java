/*
 * Reads the text header of a BSB chart file into public fields: name, raster size, scale, skew,
 * projection, palette, reference points, coverage polygon, editions, datum offset and four
 * polynomial models. The constructors and loadAsset wrap their source in a Latin-1 reader and hand
 * it to parseLines. parseLines walks the lines once, picks a branch by the tag before the first
 * slash and fills fields as it goes. A parse error stops reading but keeps what was already
 * filled. valid is set only when a nonzero scale and at least two reference points were seen.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BsbHeader implements java.io.Serializable {
    private static final String logTag = BsbHeader.class.getName();
    /**
     * Parses the ED and ND dates as month/day/year, fixed to Locale.US so the device locale does
     * not change how they are read.
     */
    private transient SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    /**
     * Leaves every field at its default so that parseStream or loadAsset can fill it afterwards.
     */
    protected BsbHeader() {}
    public BsbHeader(java.io.InputStream is) {
	parseStream(is);
    }
    /**
     * A missing or unreadable file is only logged, and the object keeps its defaults with valid
     * false.
     */
    public BsbHeader(java.io.File f) {
	try {
	    parseStream(new java.io.FileInputStream(f));
	} catch (Exception e) {
	    Log.i(logTag, "invalid BSB header");
	}
    }

    /**
     * Latin-1 maps every byte to exactly one char, so the 0x1A terminator survives decoding; the
     * default charset is only a fallback. The reader, and with it the stream, is closed by
     * parseLines.
     */
    protected Boolean parseStream(java.io.InputStream is) {
	java.io.InputStreamReader isr;
	try {
	    isr = new java.io.InputStreamReader(is, "ISO-8859-1");
	} catch (Exception e) {
	    isr = new java.io.InputStreamReader(is); // fall back to default
	}
	return parseLines(new java.io.BufferedReader(isr));
    }
    /**
     * Returns false only when no AssetManager is available or the asset can't be opened; otherwise
     * it returns the result of parseLines.
     */
    protected Boolean loadAsset(String name) {
	java.io.InputStreamReader isr;
	if (MarineNavigator.getAssetManager() == null)
	    return false;
	try {
	    java.io.InputStream is = MarineNavigator.getAssetManager().open(name);
	    try {
		isr = new java.io.InputStreamReader(is, "ISO-8859-1");
	    } catch (java.io.UnsupportedEncodingException e) {
		isr = new java.io.InputStreamReader(is); // fall back to default
	    }
	    return parseLines(new java.io.BufferedReader(isr));
	} catch (IOException e) {
	    Log.i(logTag, String.format("Cannot open asset %s", name));
	    return false;
	}
    }
    /**
     * Never set by parseLines, so it stays -1 unless other code assigns it.
     */
    public long timestamp = -1;
    public IntPair rasterSize = new IntPair();
    public float scale = 0;
    public PolynomialModel plotX, plotY, waypointX, waypointY;
    public double skew = 0;
    public String projection;
    public String units;
    public transient byte imageFormat;
    public int unitCount, ostValue;
    public String name;
    /**
     * Indexed by the first RGB field, with colors stored as 0xAARRGGBB and alpha 0xFF. Being
     * transient, it is null after deserialization.
     */
    public transient int[] palette = new int[128];
    /**
     * Holds every REF line in file order; the four refs below point into this list.
     */
    public transient ArrayList<SerializedPosition> refPoints = new ArrayList<SerializedPosition>();
    /**
     * Chosen while REF lines are read: the lowest and highest latitude, and the smallest and
     * largest pixel projection along the skew direction. They stay null when no REF line appears.
     */
    public SerializedPosition southmostRef, northmostRef, minProjectionRef, maxProjectionRef;
    /**
     * True only when parseLines saw a nonzero scale and at least two REF lines.
     */
    public Boolean valid = false;
    /**
     * PLY corner points, shifted by the DTM datum offset once parsing ends.
     */
    public ArrayList<NauticalLocation> polygon = new ArrayList<NauticalLocation>();

    /**
     * Each edition field keeps -1 when its record or key is absent or can't be parsed.
     */
    public int sourceEdition = -1;
    public int rasterEdition = -1;
    public int ntmEdition = -1;
    public int ntmSubEdition = -1;

    public Date editionDate;
    public Date mapDate;

    /**
     * Replaced by each DTM line; both offsets are in arc seconds.
     */
    public DatumOffset datum = new DatumOffset();

    public class DatumOffset {
	double longitudeOffset = 0.0;
	double latitudeOffset = 0.0;
    }

    /**
     * Reads records until a 0x1A char at a line start or the end of the stream, then closes the
     * reader. It always returns true and reports success through valid instead.
     */
    private Boolean parseLines(java.io.BufferedReader br) {
	String s;
	String record[], fields[], keyValue[], valueParts[];
	// These start beyond the possible range, so the first REF line with a latitude strictly
	// between -90 and 90 sets both the southmost and the northmost ref.
	double southmostLatitude = 90, northmostLatitude = -90;
	double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
	// The axis stays unrotated until a KNP line with SK arrives, so REF lines read before it are
	// projected with skew 0.
	double sinSkew = 0, cosSkew = 1.0;
	
	try {
            // Each line starts with a one-char mark so that the peek at its first char can be
            // undone by reset before readLine.
            br.mark(1);
	    // A 0x1A char at the start of a line ends the header, and nothing after it is read.
	    while (br.read() != 0x1A) {
		br.reset();
		if ((s = br.readLine()) == null)
		    break;
		if (s.length() == 0) {
		    br.mark(1);
		    continue;
		}
		// Lines beginning with '!' are comments and are skipped.
		if (s.charAt(0) == '!') {
		    br.mark(1);
		    continue;
		}
                // Peeks at the next line, where a leading space marks a continuation. The space
                // already read plus three skipped chars drop a four-char indent, and the rest is
                // joined with a comma, so 'RA=1000,800' followed by '    DU=254' becomes
                // 'RA=1000,800,DU=254'.
                br.mark(1);
		int c = br.read();
		while (c == (int)' ')  {
		    br.skip(3);
		    s += "," + br.readLine();
                    br.mark(1);
		    c = br.read();
		}
		// At the end of the stream nothing was consumed, so no reset is needed; the next read
		// returns -1 again and readLine then ends the loop.
		if (c != -1)
		    br.reset();
		s = s.trim();
		
		// The tag before the first slash selects the record and record[1] holds the rest; a line
		// whose tag matches no branch is ignored.
		record = s.split("/", 2);
		if (record[0].equals("BSB")) {
		    // Splits only at commas followed by two capitals and '=', so commas inside a value
		    // stay: 'NA=Bay,RA=1000,800,NU=12' gives 'NA=Bay', 'RA=1000,800' and 'NU=12'.
		    fields = record[1].split(",(?=\\p{Upper}{2}=)");
		    for (int i = 0; i < fields.length; i++) {
			keyValue = fields[i].split("=", 2);
			if (keyValue[0].equals("NA")) {
			    name = keyValue[1];
			}
			else if (keyValue[0].equals("RA")) {
			    valueParts = keyValue[1].split(",");
			    rasterSize.width = Integer.parseInt(valueParts[0].trim());
			    rasterSize.height = Integer.parseInt(valueParts[1].trim());
			}
			else if (keyValue[0].equals("NU")) {
			    // An unparsable NU gives 0 instead of ending the parse.
			    try {
				unitCount = Integer.parseInt(keyValue[1].trim());
			    } catch (Exception ex) {
				unitCount = 0;
			    }
			}
		    }
		} else if (record[0].equals("KNP")) {
		    fields = record[1].split(",(?=\\p{Upper}{2}=)");
		    for (int i = 0; i < fields.length; i++) {
			keyValue = fields[i].split("=", 2);
			if (keyValue[0].equals("SC"))
			    scale = Float.parseFloat(keyValue[1].trim());
			else if (keyValue[0].equals("SK")) { // in degrees
			    skew = Double.parseDouble(keyValue[1].trim());
			    // The cosine and sine of SK, converted from degrees, rotate the pixel axis used
			    // for the REF projection below.
			    cosSkew = Math.cos(skew / 180 * Math.PI);
			    sinSkew = Math.sin(skew / 180 * Math.PI);
			} else if (keyValue[0].equals("PR"))
			    projection = keyValue[1].trim().toUpperCase();
			else if (keyValue[0].equals("UN"))
			    units = keyValue[1].trim().toUpperCase();
		    }
		} else if (record[0].equals("OST")) {
		    ostValue = Integer.parseInt(record[1].trim());
		} else if (record[0].equals("IFM")) {
		    imageFormat = Byte.parseByte(record[1].trim());
		} else if (record[0].equals("RGB")) {
		    fields = record[1].split(",");
		    int color, val;
		    // The fields are index, red, green and blue: '5,255,0,128' stores 0xFFFF0080 at
		    // palette[5]. An index outside 0..127 throws, which ends parsing through the outer
		    // catch.
		    color = 0xff << 24; // 0xrrggbb, full alpha
		    val = Integer.parseInt(fields[1].trim()) << 16;
		    color |= val;
		    val = Integer.parseInt(fields[2].trim()) << 8;
		    color |= val;
		    color |= Integer.parseInt(fields[3].trim());
		    palette[Integer.parseInt(fields[0].trim())] = color;
		} else if (record[0].equals("REF")) {
		    // The fields are number, pixel x, pixel y, latitude and longitude; the leading number
		    // is not used.
		    fields = record[1].split(",");
		    SerializedPosition p = new SerializedPosition();
		    p.position.x = Integer.parseInt(fields[1].trim());
		    p.position.y = Integer.parseInt(fields[2].trim());
		    p.location.setLatitude(Double.parseDouble(fields[3].trim()));
		    p.location.setLongitude(Double.parseDouble(fields[4].trim()));
		    refPoints.add(p);
		    
		    if (p.location.getLatitude() < southmostLatitude) {
			southmostRef = p;
			southmostLatitude = p.location.getLatitude();
		    }
		    if (p.location.getLatitude() > northmostLatitude) {
			northmostRef = p;
			northmostLatitude = p.location.getLatitude();
		    }
		    // Projects the pixel position onto the skew-rotated x axis: with skew 0 n equals x,
		    // and with skew 90 it is about y.
		    double n = p.position.x * cosSkew + p.position.y * sinSkew;
		    if (n < min) {
			minProjectionRef = p;
			min = n;
		    }
		    if (n > max) {
			maxProjectionRef = p;
			max = n;
		    }
		} else if (record[0].equals("PLY")) {
		    fields = record[1].split(",");
		    // Expects number, latitude and longitude; malformed points are logged and skipped
		    // without ending the parse.
		    if (fields.length == 3) {
			try {
			    NauticalLocation p = new NauticalLocation();
			    p.setLatitude(Double.parseDouble(fields[1].trim()));
			    p.setLongitude(Double.parseDouble(fields[2].trim()));
			    polygon.add(p);
			} catch (NumberFormatException ex) {
			    Log.i(logTag, String.format("polygon point couldn't be converted: " + fields[1] + "," + fields[2]));
			}
		    } else {
			Log.i(logTag, String.format("polygon point with invalid numbers of parameters: " + record[1]));
		    }
		} else if (record[0].equals("CED")) {
		    fields = record[1].split(",(?=\\p{Upper}{2}=)");
		    for (int i = 0; i < fields.length; i++) {
			keyValue = fields[i].split("=", 2);
			if (keyValue[0].equals("SE")) {
			    try {
				sourceEdition = Integer.parseInt(keyValue[1].trim());
			    } catch (NumberFormatException ex) {
				Log.i(logTag, String.format("source edition couldn't be converted: " + keyValue[1]));
			    }
			}
			else if (keyValue[0].equals("RE")) {
			    try {
				rasterEdition = Integer.parseInt(keyValue[1].trim());
			    } catch (NumberFormatException ex) {
				Log.i(logTag, String.format("rastern edition couldn't be converted: " + keyValue[1]));
			    }
			}
			else if (keyValue[0].equals("ED")) {
			    try {
				editionDate = dateFormat.parse(keyValue[1]);
			    } catch (java.text.ParseException ex) {
				Log.i(logTag, String.format("edition date couldn't be converted: " + keyValue[1]));
			    }
			}
		    }
		} else if (record[0].equals("NTM")) {
		    fields = record[1].split(",(?=\\p{Upper}{2}=)");
		    for (int i = 0; i < fields.length; i++) {
			keyValue = fields[i].split("=", 2);
			if (keyValue[0].equals("NE")) {
			    // '3.2' gives edition 3 and sub edition 2, while '3' sets only the edition; a bad
			    // number resets ntmEdition to -1.
			    valueParts = keyValue[1].split("\\.");
			    try {
				if (valueParts.length == 2)	{
				    ntmEdition = Integer.parseInt(valueParts[0].trim());
				    ntmSubEdition = Integer.parseInt(valueParts[1].trim());
				} else if (valueParts.length == 1) {
				    ntmEdition = Integer.parseInt(valueParts[0].trim());
				} else {
				    Log.i(logTag, "invalid parameter NE (NTM edition)");
				}
			    } catch (NumberFormatException ex) {
				ntmEdition = -1;
				Log.i(logTag, String.format("rastern edition couldn't be converted: " + keyValue[1]));
			    }
			}
			else if (keyValue[0].equals("ND")) {
			    try {
				mapDate = dateFormat.parse(keyValue[1]);
			    } catch (java.text.ParseException ex) {
				Log.i(logTag, String.format("ntm date couldn't be converted: " + keyValue[1]));
			    }
			}
		    }
		} else if (record[0].equals("DTM")) {
		    // The latitude offset comes first, then the longitude offset.
		    fields = record[1].split(",");
		    datum = new DatumOffset();
		    datum.latitudeOffset = Double.parseDouble(fields[0].trim());
		    datum.longitudeOffset = Double.parseDouble(fields[1].trim());
		} else if (record[0].equals("WPX")) {
		    fields = record[1].split(",");
		    // The first field goes to the PolynomialModel constructor and the whole array goes to
		    // parseCoefficients. A false result sets the model to null, and WPY, PWX and PWY below
		    // work the same way.
		    waypointX = new PolynomialModel(Integer.parseInt(fields[0].trim()));
		    if (!waypointX.parseCoefficients(fields, -1))
			waypointX = null;
		} else if (record[0].equals("WPY")) {
		    fields = record[1].split(",");
		    waypointY = new PolynomialModel(Integer.parseInt(fields[0].trim()));
		    if (!waypointY.parseCoefficients(fields, -1))
			waypointY = null;
		} else if (record[0].equals("PWX")) {
		    fields = record[1].split(",");
		    plotX = new PolynomialModel(Integer.parseInt(fields[0].trim()));
		    if (!plotX.parseCoefficients(fields, -1))
			plotX = null;
		} else if (record[0].equals("PWY")) {
		    fields = record[1].split(",");
		    plotY = new PolynomialModel(Integer.parseInt(fields[0].trim()));
		    if (!plotY.parseCoefficients(fields, -1))
			plotY = null;
		}
		
		br.mark(1);
	    }
	    br.close();

            // datum offsets are given in arc seconds
            if (this.datum != null && (this.datum.latitudeOffset != 0.0 || this.datum.longitudeOffset != 0.0)) {
                // Shifts only the polygon points, dividing arc seconds by 3600 to get degrees, so
                // 36 arc seconds moves a point by 0.01 degrees. Reference points are left as read.
                for (NauticalLocation p : this.polygon) {
                    p.setLongitude(p.getLongitude() + this.datum.longitudeOffset / 3600.0);
                    p.setLatitude(p.getLatitude() + this.datum.latitudeOffset / 3600.0);
                }
            }
	} catch (Exception ex) {
	    // Any parse error ends reading here, but fields already set are kept and validity is still
	    // decided below.
	    Log.i(logTag, "invalid BSB header");
	    try {
		br.close();
	    } catch (IOException e) {
		// nothing more can be released
	    }
	}
	
	if (scale != 0 && refPoints.size() >= 2) // need a scale and at least two reference points
	    valid = true;
	
	return true;
    }
}
