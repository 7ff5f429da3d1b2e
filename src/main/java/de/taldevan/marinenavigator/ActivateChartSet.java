/*
 * Activates a chart set from the URI in the launching intent. It reads a license token from that
 * URI and accepts it only if it is bound to this device. It then opens the same URI again and
 * copies its bytes into a "headers" folder under the app's external files directory. The copied
 * file's name must end in ".hdx", and its base name becomes the key under which the license is put
 * into the navigator's header map. Each outcome shows a toast, then returns to MarineNavigator and
 * finishes this activity.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ActivateChartSet extends Activity {

    private static final String LOG_TAG = ActivateChartSet.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get uri
        final Uri uri = getIntent().getData();
        // An intent without data cannot carry a token, so activation stops before any stream is
        // opened.
        if (uri == null) {
            Toast.makeText(this, "chart set not activated - no data", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }
        // read token
        License license = readToken(uri);
        // readToken yields null for an unsupported scheme, a missing file, an unreadable or
        // unbound license, or a device mismatch.
        if (license == null) {
            Toast.makeText(this, "chart set not activated - wrong token", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }
        // copy header file
        String headerFileName =  copyHeaderFile(uri);
        if (headerFileName == null) {
            Toast.makeText(this, "chart set not activated - internal error", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }
        // Lowercasing with the fixed Locale.US lets a name like "Charts.HDX" pass regardless of
        // the device language.
        if (!headerFileName.toLowerCase(Locale.US).endsWith(".hdx")) {
            Toast.makeText(this, "chart set not activated - wrong header file name", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;            
        }
        // put token to navigator if available
        if (MarineNavigator.getHeaders() != null) {
            MarineNavigator.getHeaders().put(
                headerFileName.substring(0, headerFileName.lastIndexOf('.')), 
                license
            );
        }
        Toast.makeText(this, "chart set " + headerFileName.substring(0, headerFileName.lastIndexOf('.')) + " activated", Toast.LENGTH_LONG).show();
        returnToNavigator();
    }

    private void returnToNavigator() {
        // CLEAR_TOP brings an existing MarineNavigator forward and removes activities above it,
        // and finish() drops this activity.
        startActivity(
            new Intent(this, MarineNavigator.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
        finish();
    }

    private License readToken(final Uri uri) {
        final String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            Log.e(LOG_TAG, "wrong scheme");
            return null;
        }
        // open token file
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            // read license
            final LicenseReader r = new LicenseReader(is);
            License l = r.readLicense();
            r.close();
            // check license
            if (l == null || l.binding == null || !l.binding.deviceId.equals(ActivityHelper.deviceUuid(this))) {
                Log.e(LOG_TAG, "wrong token");
                return null;
            }
            return l;
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find attached file");
        } finally {
            // Because this finally block can return, a failed close makes the method return null
            // even after a valid license was about to be returned.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot close input stream");
                return null;
            }
        }
        return null;
    }

    private String copyHeaderFile(final Uri uri) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        final String scheme = uri.getScheme();
        try {
            // open header file
            final ContentResolver resolver = getContentResolver();
            // The stream is opened again because readToken closed its own stream after reading the
            // token.
            final InputStream in = resolver.openInputStream(uri);
            bis = new BufferedInputStream(in);
            // find primary external storage
            final File extStore_dir = getExternalFilesDir(null);
            if (extStore_dir == null) {
                Log.e(LOG_TAG, "External primary storage doesn't exist");
                return null;
            }
            // create folder to store chart set header
            final File dstDir = new File(extStore_dir, "headers");
            if (!dstDir.exists()) {
                if (!dstDir.mkdirs()) {
                    Log.e(LOG_TAG, "Could not create destination folder \"" + dstDir.getPath() + "\" to store chart set header");
                    return null;
                }
            }
            // get header file name
            final String fileName;
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // get name
                final String[] proj = { OpenableColumns.DISPLAY_NAME };
                // For content URIs, the file name comes from the provider's DISPLAY_NAME column
                // rather than from the URI.
                final Cursor c = resolver.query(uri, proj, null, null, null);
                if (c == null) {
                    Log.e(LOG_TAG, "invalid cursor");
                    return null;
                }
                c.moveToFirst();
                final int nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx < 0) {
                    Log.e(LOG_TAG, "display name column not found");
                    return null;
                }
                fileName = c.getString(nameIdx);
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                // get name from path
                fileName = uri.getLastPathSegment();
            } else {
                Log.e(LOG_TAG, "Wrong scheme");
                return null;
            }
            if (fileName == null) {
                Log.e(LOG_TAG, "Cannot find header file name");
                return null;
            }
            // write file to external storage
            final File dstFile = new File(dstDir, fileName);
            // Comparing canonical paths rejects names such as "../x.hdx" that resolve outside
            // dstDir. The added separator also rejects a sibling folder like "headers2".
            if (!dstFile.getCanonicalPath().startsWith(dstDir.getCanonicalPath() + File.separator)) {
                Log.e(LOG_TAG, "Invalid header file name");
                return null;
            }
            // Opening with false truncates any earlier header of the same name instead of
            // appending to it.
            final FileOutputStream fos = new FileOutputStream(dstFile, false);
            bos = new BufferedOutputStream(fos);
            // copy data
            final byte[] chars = new byte[1024];
            int count = bis.read(chars);
            while (count != -1) {
                bos.write(chars, 0, count);
                count = bis.read(chars);
            }
            
            // copy done
            return fileName;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot copy header file");
        } finally {
            try {
                // Closing bos flushes its buffered tail to the file. A close failure returns null,
                // which overrides the file name already being returned.
                if (bis != null)
                    bis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e1) {
                Log.e(LOG_TAG, "Cannot close stream");
                return null;
            }
        }
        return null;        
    }
}
