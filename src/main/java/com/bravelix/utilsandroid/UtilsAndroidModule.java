/*
 * Titanium module that exposes Android helpers to JavaScript. It can copy an attachment the
 * activity was opened with into the cache directory, build, start and stop service intents, and
 * launch ForegroundService with a script path. The remaining methods and properties only log and
 * return fixed values.
 */
package com.bravelix.utilsandroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.appcelerator.titanium.util.TiConvert;

public class UtilsAndroidModule extends KrollModule {

    // Standard Debugging variables
    private static final String TAG = "UtilsAndroidModule";

    public UtilsAndroidModule() {
        super();
    }

    public static void onAppCreate(TiApplication app) {
        Log.d(TAG, "inside onAppCreate");
    }

    // Methods
    public String getAttachmentAsTempFile() {
        Activity activity = getActivity();
        ContentResolver cr = activity.getContentResolver();

        Intent intent = activity.getIntent();
        Uri uri = intent.getData();

        if (uri != null && "content".equals(intent.getScheme())) {

            String name = null;
            // Both streams are closed on every path; a failed copy gives null, not its path.
            try (InputStream attachment = cr.openInputStream(uri)) {

                if (attachment != null) {
                    name = getContentName(cr, uri);
                    // Keep only the last path segment so the copy stays inside the cache dir
                    if (name != null) {
                        // Example: a display name "../x/report.pdf" becomes "report.pdf".
                        name = new File(name).getName();
                    }
                    // With no display name, string concatenation yields a file named "null" in the
                    // cache directory.
                    name = activity.getCacheDir().getPath() + "/" + name;

                    try (FileOutputStream tmp = new FileOutputStream(name)) {
                        byte[] buffer = new byte[1024];
                        int n = 0;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((n = attachment.read(buffer)) > 0) {
                            tmp.write(buffer, 0, n);
                            buffer = new byte[1024];
                        }
                    }
                } else {
                    // Leaves name null, so null is returned.
                    android.util.Log.e("AAA", "onStart - cannot access mail attachment");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                name = null;
            } catch (IOException e) {
                e.printStackTrace();
                name = null;
            } catch (Exception e) {
                e.printStackTrace();
                name = null;
            }

            return name;
        } else {
            // For a file URI this is the path part, still percent-encoded.
            return uri != null ? uri.getEncodedPath() : null;
        }
    }

    /**
     * Returns the display name from the first row, or null when that column or row is absent.
     * Exceptions go to the caller.
     */
    private static String getContentName(ContentResolver resolver, Uri uri) throws Exception {

        // A null cursor from query throws on moveToFirst, and getAttachmentAsTempFile turns that
        // into a null result.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            // getCount guards against an empty result, where moveToFirst had no row to move to.
            if (nameIndex >= 0 && cursor.getCount() > 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Builds an IntentProxy from the JavaScript arguments and copies its "startMode" property,
     * converted to int, into the intent extras.
     */
    public IntentProxy createServiceIntent(Object[] args) {
        IntentProxy intentProxy = new IntentProxy();
        intentProxy.setInternalType(1);
        intentProxy.handleCreationArgs(this, args);

        Object startMode = intentProxy.getProperty("startMode");
        if (startMode != null) {
            intentProxy.putExtra("startMode", TiConvert.toInt(startMode));
        }

        return intentProxy;
    }

    public void startService(IntentProxy intentProxy) {
        TiApplication tiApp = TiApplication.getInstance();

        // The application instance may be gone, in which case the call only logs a warning.
        if (tiApp != null) {
            tiApp.startService(intentProxy.getIntent());
        } else {
            Log.w(TAG, "Application instance no longer available. Unable to startService.");
        }
    }

    public void stopService(IntentProxy intentProxy) {
        TiApplication tiApp = TiApplication.getInstance();

        if (tiApp != null) {
            tiApp.stopService(intentProxy.getIntent());
        } else {
            Log.w(TAG, "Application instance no longer available. Unable to stopService.");
        }
    }

    /**
     * Builds an explicit intent to ForegroundService by class name; its "jsUrl" extra is what
     * onStartCommand reads.
     */
    public void startForegroundService(String jsFile) {
        Intent theIntent = new Intent();
        theIntent.setClassName(TiApplication.getInstance().getApplicationContext(), "com.bravelix.utilsandroid.ForegroundService");
        theIntent.putExtra("jsUrl", jsFile);
        TiApplication.getInstance().startService(theIntent);        
    }

    public boolean createForegroundService() {
        // Only logs and returns true; no service is created.
        Log.d(TAG, "example called");
        return true;
    }

    // Example exposed module method
    public String example() {
        Log.d(TAG, "example called");
        return "hello world";
    }

    // Properties
    public String getExampleProp() {
        Log.d(TAG, "get example property");
        return "hello world";
    }

    public void setExampleProp(String value) {
        Log.d(TAG, "set example property: " + value);
    }
}
