/*
 * Runs the launcher screen and holds process-wide static state for the logging and settings
 * screens: ranging options, log and crash file handles, and reflective handles to newer
 * RangingResult methods. onCreate stores the instance in mainActivity, reads the stored RSSI
 * threshold, builds a bare ListView and requests location permission, adding nearby-Wi-Fi
 * permission from API 33. Each onResume asks for a scan and rebuilds two parallel lists, scan
 * results and their row labels, so a tapped row's position picks the right ScanResult to hand to
 * LoggingActivity. The static helpers that use mainActivity (crash file, version info) need
 * onCreate to have run first.
 */
package com.gardarel.wifirttscanX;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** WifiRttScanX - the launcher: lists the scanned access points at or above the RSSI threshold
 * and opens LoggingActivity for the one chosen. Also holds the state and helpers that
 * LoggingActivity and SettingsActivity share.
 * onCreate()
 *   ask for the permissions that scanning and ranging need
 * onResume()
 *   ask for a fresh scan and refresh the list
 * onCreateOptionsMenu() - Settings, also borrowed by LoggingActivity
 */
public class WifiRttScanX extends AppCompatActivity {
    private static final String TAG = "WifiRttScanX";
    public static final boolean DBG = true;

    /**
     * Set in onCreate and never cleared here; the static helpers use it as their Context, and the
     * test fixture resets it to null before each test.
     */
    public static WifiRttScanX mainActivity = null;

    // RangingRequest's own burst-size limits and default
    public static final int nMinRttBurstSize = isAtLeastSnowCone() ? RangingRequest.getMinRttBurstSize() : 2;
    /**
     * Below API 31 the getters are absent and the fixed values 2, 31 and 8 are used instead; the
     * settings test expects an entry of 99 to be clamped to this maximum.
     */
    public static final int nMaxRttBurstSize = isAtLeastSnowCone() ? RangingRequest.getMaxRttBurstSize() : 31;
    public static final int nDefaultRttBurstSize = isAtLeastSnowCone() ? RangingRequest.getDefaultRttBurstSize() : 8;
    /**
     * Current burst size, starting at the default; the settings screen changes it, and the fixture
     * puts it back between tests because statics outlive one activity.
     */
    public static int nRttBurstSize = nDefaultRttBurstSize;

    /**
     * Scans weaker than this level are left off the launcher list; -100 dBm lets nearly every
     * result through until a stored ThresholdDbm replaces it in onCreate.
     */
    public static int mThresholdDbm = -100;
    public static boolean bToastZeroRssi = true;
    public static boolean bStopLargeStdev = false;

    // null where the platform's RangingResult lacks them
    public static Method mGetMeasurementChannelFrequencyMHz = getRangingResultMethod("getMeasurementChannelFrequencyMHz");
    /**
     * Resolved once when the class loads, by name and with no parameters, so callers test for null
     * instead of checking the API level.
     */
    public static Method mGetMeasurementBandwidth = getRangingResultMethod("getMeasurementBandwidth");

    public static File fExternalStorage = null;
    public static File fAppDir = null;
    public static String dirName = null;
    public static File fRangingDir = null;
    public static File fScansDir = null;
    public static String outRangingFilename = null;
    public static String outScansFilename = null;
    /**
     * Stream of the current ranging CSV; the fixture and the tests treat null as no open file.
     */
    public static FileOutputStream dataRangingOut = null;
    /**
     * Fixed at class load from the API level, like the burst-size fields.
     */
    public static boolean bIsolatedStorageFlag = isIsolatedStorage();

    public static int exceptionCount = 0;
    public static FileOutputStream dataCrashOut = null;

    private WifiManager mWifiManager;
    /**
     * Kept in the same order as the adapter's labels, so a list position indexes its ScanResult.
     */
    private final List<ScanResult> mScanResults = new ArrayList<>();
    private ArrayAdapter<String> mScanAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DBG) Log.d(TAG, "onCreate() " + savedInstanceState);
        mainActivity = this;
        // Same preferences file and key that the settings test seeds, so a stored threshold
        // already filters the first list; the current static value is the default when nothing is
        // stored.
        mThresholdDbm = getSharedPreferences("WifiRttScanX", Context.MODE_PRIVATE).getInt("ThresholdDbm", mThresholdDbm);
        // Taken from the application context so the WifiManager does not hold on to this activity.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mScanAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // The ListView is the whole content view; the fixture finds it as the only child of
        // android.R.id.content.
        ListView mScanListView = new ListView(this);
        mScanListView.setAdapter(mScanAdapter);
        // The position is used directly as an index into mScanResults, which works only because
        // onResume fills both lists together.
        mScanListView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, LoggingActivity.class);
            // ScanResult is Parcelable, so the whole record travels in the extra; without it the
            // logging test expects a toast and an immediate finish.
            intent.putExtra("com.gardarel.wifirttscanX.extra.SCAN_RESULT", mScanResults.get(position));
            startActivity(intent);
        });
        setContentView(mScanListView);

        // NEARBY_WIFI_DEVICES exists only from API 33, so it is requested only there.
        String[] permissions = isAtLeastTiramisu()
                ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        // One request covers the whole array; the loop only finds whether any permission is still
        // missing and stops at the first miss.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the only one used, and this class has no result handler, so a
                // denial surfaces later when ranging is refused.
                ActivityCompat.requestPermissions(this, permissions, 1);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The platform may refuse or throttle startScan; the list is still rebuilt from the last
        // cached results, which can be older scans.
        if (!mWifiManager.startScan()) Log.w(TAG, "onResume - scan not started");
        // Both lists are cleared together so their positions stay aligned.
        mScanResults.clear();
        mScanAdapter.clear();
        for (ScanResult scanResult : mWifiManager.getScanResults()) {
            // Inclusive: with the default -100, an access point at -100 dBm is listed and one at
            // -101 is not.
            if (scanResult.level >= mThresholdDbm) {
                mScanResults.add(scanResult);
                // Label is the unquoted SSID, a newline, then BSSID and level, e.g. lab, then
                // 00:11:22:33:44:55  -50 dBm for the fixture's access point.
                mScanAdapter.add(getSSID(scanResult) + "\n" + scanResult.BSSID + "  " + scanResult.level + " dBm");
            }
        }
        if (DBG) Log.d(TAG, "onResume() " + mScanResults.size() + " access points at or above " + mThresholdDbm + " dBm");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item carries its intent, so it also works from LoggingActivity, which borrows this
        // menu without overriding onOptionsItemSelected.
        menu.add("Settings").setIntent(new Intent(this, SettingsActivity.class));
        return true;
    }

    /**
     * Each version check compares the running SDK level with the named release code.
     */
    public static boolean isAtLeastQuinceTart() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    public static boolean isAtLeastSnowCone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
    public static boolean isAtLeastTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
    public static boolean isAtLeastUpsideDownCake() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
    // scoped storage applies from API 29
    public static boolean isIsolatedStorage() {
        return isAtLeastQuinceTart();
    }

    /**
     * Public no-argument lookup only; a missing method is logged and returned as null, never
     * thrown.
     */
    private static Method getRangingResultMethod(String name) {
        try {
            return RangingResult.class.getMethod(name);
        } catch (NoSuchMethodException ex) {
            if (DBG) Log.w(TAG, "RangingResult has no " + name);
            return null;
        }
    }

    /**
     * Eight date digits, a dash, six time digits; the logging test matches this shape in CSV
     * names, and Locale.US keeps the digits ASCII on any device locale.
     */
    public static String makeStringFromTimeCompact(long mTime) {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(mTime));
    }
    /**
     * Date and time are written as separate columns; the logging test joins them with a space to
     * parse back the moment a request was sent.
     */
    public static String makeStringDate(long mTime) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(mTime));
    }
    public static String makeStringTime(long mTime) {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(mTime));
    }

    /** the network name without the quotes the platform may add */
    public static String getSSID(ScanResult scanResult) {
        // A null SSID becomes empty so labels and CSV rows never show null.
        String ssid = (scanResult.SSID == null) ? "" : scanResult.SSID;
        // Only a matched pair of quotes is removed, turning the fixture's quoted lab into lab; the
        // length check keeps a lone quote character from matching both ends.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /** set or clear the 802.11mc responder flag, which the public SDK only reads
     */
    public static void set80211mcBit(ScanResult scanResult, boolean b80211mc) {
        try {
            // getLong(null) reads a static field; the mask is whatever value the platform defines.
            long flag = ScanResult.class.getField("FLAG_80211mc_RESPONDER").getLong(null);
            Field flagsField = ScanResult.class.getField("flags");
            long flags = flagsField.getLong(scanResult);
            // Sets or clears only that bit and leaves the other flag bits unchanged.
            flagsField.setLong(scanResult, b80211mc ? (flags | flag) : (flags & ~flag));
        } catch (Exception ex) {
            // Any reflection failure is logged, and because the write is the last step the scan
            // result keeps its old flags.
            Log.e(TAG, "set80211mcBit - unable to set 802.11mc flag " + ex);
        }
    }

    /** open a new, timestamped crash file in the folder under the app's external files dir
     * return the open output stream, or null on failure
     */
    public static FileOutputStream setupCrashFile(String folder) {
        // Needs mainActivity, so onCreate must have run before the first crash file is opened.
        File fCrashDir = new File(mainActivity.getExternalFilesDir(null), folder);
        // An existing directory is reused; otherwise it is made with any missing parents, and
        // failure returns null.
        if (!fCrashDir.isDirectory() && !fCrashDir.mkdirs()) {
            Log.e(TAG, "setupCrashFile - failed to make directory " + fCrashDir);
            return null;
        }
        // Each call opens a new file named by the current time to the second.
        File fCrashFile = new File(fCrashDir, "crash-" + makeStringFromTimeCompact(System.currentTimeMillis()) + ".txt");
        try {
            // A file that cannot be opened throws FileNotFoundException, an IOException, which is
            // logged and turned into null.
            return new FileOutputStream(fCrashFile);
        } catch (IOException ex) {
            Log.e(TAG, "setupCrashFile - unable to open " + fCrashFile + " " + ex);
            return null;
        }
    }
    public static void writeCrashString(FileOutputStream dataOut, String str) {
        // Null streams are ignored, so callers can pass setupCrashFile's result without checking
        // it.
        if (dataOut == null) return;
        try {
            dataOut.write(str.getBytes());
        } catch (IOException ex) {
            Log.e(TAG, "writeCrashString failed " + ex);
        }
    }
    public static void closeCrashFile(FileOutputStream dataOut) {
        // Same null guard as writeCrashString; close errors are only logged.
        if (dataOut == null) return;
        try {
            dataOut.close();
        } catch (IOException ex) {
            Log.e(TAG, "closeCrashFile failed " + ex);
        }
    }

    public static String appVersionInfo() {
        try {
            // Flags 0 asks for no extra package data; e.g. versionName 1.0 with code 5 gives 1.0
            // (5).
            PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (PackageManager.NameNotFoundException ex) {
            return "unknown version";
        }
    }

    public static String buildInfo() {
        // Three newline-terminated lines; the logging test expects exactly this text after the CSV
        // header when a file is closed.
        return "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
    }
}
