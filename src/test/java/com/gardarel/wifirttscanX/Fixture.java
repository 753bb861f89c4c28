/*
 * Serves as the base for the Robolectric tests. Before each test it restores every app static an
 * earlier test may have changed, and it offers builders for scan and ranging results plus
 * shortcuts that drive the launcher as a user would. The usual path is startApp, which seeds the
 * shadow WifiManager and optionally grants permissions before the launcher's onCreate. Then
 * chooseFirstRow or loggingIntent gives the Intent a tap produces, and openLogging starts
 * LoggingActivity with it. setRangeResults sets what the shadow WifiRttManager returns to later
 * range requests.
 */
package com.gardarel.wifirttscanX;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Starts the app as Android does and resets the state that its statics keep between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class Fixture {
    static final String BSSID = "00:11:22:33:44:55";
    Application app;
    WifiRttScanX launcher;

    /**
     * Statics outlive a single activity, so every test starts from these values, for example a 100
     * ms ranging period, a stop timer of 10, file logging on and two-sided ranging.
     */
    @Before
    public void resetState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiRttScanX.mainActivity = null;
        WifiRttScanX.fExternalStorage = null;
        WifiRttScanX.fAppDir = null;
        WifiRttScanX.fRangingDir = null;
        WifiRttScanX.fScansDir = null;
        WifiRttScanX.outRangingFilename = null;
        WifiRttScanX.dataRangingOut = null;
        WifiRttScanX.exceptionCount = 0;
        WifiRttScanX.nRttBurstSize = WifiRttScanX.nDefaultRttBurstSize;
        WifiRttScanX.mThresholdDbm = -100;
        SettingsActivity.mLogToFile = true;
        SettingsActivity.mOnlyKeepLastFile = false;
        SettingsActivity.mLogFilePrefix = "rtt-log-";
        SettingsActivity.mTrueRangeStart = 0.5f;
        SettingsActivity.mTrueRangeIncrement = 0.5f;
        SettingsActivity.mRangingPeriod = 100;
        SettingsActivity.mUseTimerToStop = true;
        SettingsActivity.mTimerInterval = 10;
        SettingsActivity.bTwoSidedFlag = true;
        LoggingActivity.mRangingState = false;
        LoggingActivity.mNumberOfRangeRequests = 0;
        LoggingActivity.fileUri = null;
        // mRangingFile is private, so it is reached through reflection; setAccessible must come
        // before set.
        Field rangingFile = LoggingActivity.class.getDeclaredField("mRangingFile");
        rangingFile.setAccessible(true);
        // A null target object means the static field is written.
        rangingFile.set(null, null);
    }

    @After
    public void dropCrashHandler() {
        // Removes any default handler installed during the test so it cannot catch a later test's
        // failures.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** an 11ac access point on 5180 MHz, 40 MHz wide */
    static ScanResult scan(String bssid, int level) {
        // The quoted SSID makes the display code strip quotes; frequency 5180 with center 5190 and
        // 40 MHz width is what the logging screen shows as 5180 5190 (40 MHz).
        ScanResult scanResult = new ScanResult();
        scanResult.SSID = "\"lab\"";
        scanResult.BSSID = bssid;
        scanResult.level = level;
        scanResult.frequency = 5180;
        scanResult.centerFreq0 = 5190;
        scanResult.channelWidth = ScanResult.CHANNEL_WIDTH_40MHZ;
        // With 11AC set, getPreamble returns VHT from the standard before the 40 MHz width is
        // considered.
        scanResult.setWifiStandard(ScanResult.WIFI_STANDARD_11AC);
        return scanResult;
    }

    /**
     * Standard deviation is fixed at 100 mm and 7 of 8 measurements succeed, which the logging
     * test reads back in its row as 0.1, 7 and 8.
     */
    static RangingResult result(String mac, int status, int distanceMm, int rssi) {
        return new RangingResult.Builder().setStatus(status).setMacAddress(MacAddress.fromString(mac))
                .setDistanceMm(distanceMm).setDistanceStdDevMm(100).setRssi(rssi)
                .setNumAttemptedMeasurements(8).setNumSuccessfulMeasurements(7)
                .setRangingTimestampMillis(android.os.SystemClock.elapsedRealtime()).build();
    }

    void setRangeResults(RangingResult... results) {
        // Replaces the list the shadow WifiRttManager hands to range requests; called with no
        // arguments it gives requests nothing, as the retry test uses.
        shadowOf((WifiRttManager) app.getSystemService(Context.WIFI_RTT_RANGING_SERVICE)).setRangeResults(Arrays.asList(results));
    }

    WifiRttScanX startApp(boolean granted, ScanResult... scanResults) {
        // Scan results must be set before setup, because the launcher's onResume reads them during
        // setup.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(scanResults));
        // Granting before onCreate means the launcher finds nothing missing; without it the
        // screens still open but ranging is refused later.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        // setup runs create, start, resume and makes the activity visible, so the list is already
        // filled on return.
        launcher = Robolectric.buildActivity(WifiRttScanX.class).setup().get();
        return launcher;
    }

    /** the Intent the launcher builds when its first row is chosen */
    Intent chooseFirstRow() {
        // Goes through the launcher's click listener at position 0; the view can be null because
        // the listener uses only the position.
        list().performItemClick(null, 0, 0);
        // The shadow records the launcher's startActivity instead of running it, so the Intent can
        // be checked or given to another controller.
        return shadowOf(launcher).getNextStartedActivity();
    }

    ListView list() {
        // The launcher's ListView is its content view, hence the first child of the content frame.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** the launcher started with one access point, and the Intent it builds for that row */
    Intent loggingIntent(boolean granted) {
        // -50 dBm passes the default -100 threshold, so this access point is row 0.
        startApp(granted, scan(BSSID, -50));
        return chooseFirstRow();
    }

    LoggingActivity openLogging(boolean granted) {
        // The logging activity gets the same Intent a tap sends, scan result extra included.
        return Robolectric.buildActivity(LoggingActivity.class, loggingIntent(granted)).setup().get();
    }

    /** the Intent that the Settings item of the activity's options menu starts */
    static Intent chooseSettings(AppCompatActivity activity) {
        // A detached MenuBuilder collects the items from onCreateOptionsMenu; performing item 0
        // fires its attached Intent, which the shadow records.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    File logDir() {
        // Directory under the app's external files dir where the tests expect log CSVs.
        return new File(app.getExternalFilesDir(null), "logfiles");
    }
}
