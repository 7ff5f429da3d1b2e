package de.taldevan.marinenavigator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/** Reader that detects the charset from a byte order mark (BOM)
 *  and falls back to a default charset otherwise.
 */

public class BomDetectingReader extends Reader {
    InputStreamReader decodedReader = null;
    
    /** The wrapped PushbackInputStream */
    PushbackInputStream pushbackStream;
    String defaultCharset;

    /**
     * Constructs a new reader that detects all supported BOM encodings.
     *
     * @param delegate the InputStream to be wrapped
     */
    public BomDetectingReader(InputStream delegate, String defaultCharset) {
    	// Capacity 4 matches the longest BOM read, so every byte read can be pushed back.
    	pushbackStream = new PushbackInputStream(delegate, 4);
    	this.defaultCharset = defaultCharset;
    }

    /**
     * Detects the charset from the BOM on first use and creates the decoding reader.
     *
     * @throws IOException if an error reading the first bytes of the stream occurs
     */
    protected void detectCharset() throws IOException {
    	String charsetName = null;
 	    if (decodedReader == null) {
 	    	byte[] bom = new byte[4];
 	    	// read first four bytes
 	    	int unread, n = pushbackStream.read(bom, 0, bom.length);
 	    	if( (bom[0] == (byte) 0x00) &&
 	    		(bom[1] == (byte) 0x00) &&
 	    		(bom[2] == (byte) 0xFE) &&
 	    		(bom[3] == (byte) 0xFF) ) {
                charsetName = "UTF-32BE";
                unread = n - 4;
            } else if( (bom[0] == (byte) 0xFF) &&
            		   (bom[1] == (byte) 0xFE) &&
            		   (bom[2] == (byte) 0x00) &&
            		   (bom[3] == (byte) 0x00) ) {
                charsetName = "UTF-32LE";
                unread = n - 4;
            } else if( (bom[0] == (byte) 0xEF) &&
             		 (bom[1] == (byte) 0xBB) &&
             		 (bom[2] == (byte) 0xBF) ) {
                charsetName = "UTF-8";
                unread = n - 3;
            } else if( (bom[0] == (byte) 0xFE) &&
            		 (bom[1] == (byte) 0xFF) ) {
                charsetName = "UTF-16BE";
                unread = n - 2;
            } else if( (bom[0] == (byte) 0xFF) &&
             		 (bom[1] == (byte) 0xFE) ) {
                charsetName = "UTF-16LE";
                unread = n - 2;
            } else {
            	charsetName = defaultCharset;
            	unread = n;
        	}
 	      
            if (unread > 0) pushbackStream.unread(bom, (n - unread), unread);
            // A null default charset uses the platform default.
            if (charsetName == null) decodedReader = new InputStreamReader(pushbackStream);
            else decodedReader = new InputStreamReader(pushbackStream, charsetName);
 	    } // else already detected
    }
    
    @Override
    public void close() throws IOException { detectCharset(); decodedReader.close(); }
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException { detectCharset(); return decodedReader.read(cbuf, off, len); }
}
