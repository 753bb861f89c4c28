/*
 * Ranges repeatedly to the one access point whose ScanResult arrives in the launching intent,
 * shows each result and per-run averages, and can write one CSV row per result to a log file. The
 * buttons and keys drive a fixed cycle. A new session opens the file and resets the counters, and
 * start issues the first request and can arm a stop timer. Each result callback updates the sums,
 * writes a row and posts the next request after the ranging period. Stop cancels pending requests,
 * advances the true range and shows averages, and close appends build info and closes the file.
 * Nearly all state is static and shared with the statically imported classes. Settings are saved
 * in onPause and restored in onCreate and onResume, and an uncaught-exception handler writes a
 * crash file.
 */
package com.gardarel.wifirttscanX;

import static com.gardarel.wifirttscanX.SettingsActivity.*;
import static com.gardarel.wifirttscanX.WifiRttScanX.*;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.MacAddress;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** LoggingActivity - support repeated ranging to one access point, and saving the resulting data to a file
 * onCreate()
 *   take the ScanResult from the intent extra
 *   build a RangingRequest from the ScanResult
 *   show its information
 * onResume()
 *   restore preferences and rebuild the RangingRequest
 *   register Wi-Fi RTT state broadcast receiver
 * onPause()
 *   save preferences
 *   unregister Wi-Fi RTT state broadcast receiver
 * onDestroy()
 * onCreateOptionsMenu() - defer to main activity
 * onPrepareOptionsMenu() - defer to main activity
 * onKeyDown()
 */
public class LoggingActivity extends AppCompatActivity {
    private static final String TAG = "LoggingActivity";

    /**
     * When true, writeString logs every written line with its row index.
     */
    private static final boolean bShowFileLines = false;
    private static final boolean bShowAveragesAtEnd = true;
    /**
     * Refreshed in onResume and by the RTT state receiver; startRangingRequest stops ranging
     * instead of issuing a request while this is false.
     */
    public static boolean bWifiRttStatus = false;

    /**
     * Permission flags granted with the share intent, kept with the shared Uri so onDestroy can
     * revoke the same grant.
     */
    public static int uriPermissions = 0;
    public static Uri fileUri = null;

    // channel width codes as used in ScanResult.channelWidth
    public static final int CHANNEL_WIDTH_20MHZ = 0;
    public static final int CHANNEL_WIDTH_40MHZ = 1;
    public static final int CHANNEL_WIDTH_80MHZ = 2;
    public static final int CHANNEL_WIDTH_160MHZ = 3;
    /**
     * decodeChannelWidth reports this code as 8080, not as a single bandwidth.
     */
    public static final int CHANNEL_WIDTH_80MHZ_PLUS_MHZ = 4;
    public static final int CHANNEL_WIDTH_320MHZ = 5;

    /**
     * Set to the log-to-file setting each time a new session starts.
     */
    public static boolean mLoggingState = false;
    /**
     * True from start to stop; queueNextRangingRequest checks it, so a result that arrives after
     * stop schedules no further request.
     */
    public static boolean mRangingState = false;
    /**
     * True from onPause until the next onResume; startRangingRequest checks it.
     */
    public static boolean mBackGroundFlag = false;
    /**
     * Read only in onCreate to decide whether to fetch the vibrator, so a change takes effect at
     * the next creation.
     */
    public static boolean bVibrateFlag = true;
    /**
     * The target access point and the request built from it; the request is rebuilt on every
     * resume so changed two-sided and burst-size settings apply.
     */
    public static ScanResult mScanResult;
    public static RangingRequest mRangingRequest;
    /**
     * mTrueRange is the current ground-truth distance in meters. mTrueRangeSaved is copied from it
     * when each request is issued, so a row carries the truth in force at request time even if
     * stop advances mTrueRange before the result arrives.
     */
    public static float mTrueRange;
    public static float mTrueRangeSaved;

    /**
     * Attempts count every request issued this session; successes count only successful results
     * with a negative RSSI.
     */
    public static int mNumberOfRangeRequests;
    public static int mNumberOfSuccessfulRangeRequests;

    /**
     * elapsedRealtime when the last request was issued; writeData dates failure rows with it
     * because a failed result has no ranging timestamp.
     */
    public static long rangingStartTime;

    /**
     * Session sums of estimates and truths for successful results with negative RSSI; their
     * difference divided by the success count is the displayed offset.
     */
    public static double mEstimateRangeSum = 0.0;
    public static double mTrueRangeSum = 0.0;

    /**
     * Both handlers run on the main looper, so the posted tasks touch views on the UI thread.
     */
    public static Handler mRangeRequestDelayHandler;
    public static Handler mStopRangingDelayHandler;
    /**
     * The same Runnable instances must be posted and removed, because removeCallbacks matches by
     * identity.
     */
    private final Runnable mRangingTask = this::startRangingRequest;
    private final Runnable mStopDelayTask = this::stopDelayTimer;

    private static SharedPreferences mPrefs = null;

    /**
     * Set by setupFile for log files only; the share button requires it to be non-null.
     */
    private static File mRangingFile = null;
    private static String mRangingFileName = "";

    /**
     * Per-run sums, reset on each start, covering every successful result, including one with a
     * non-negative RSSI; showAverages divides them by mCount.
     */
    private static double mSumRange = 0.0;
    private static double mSumStDev = 0.0;
    private static double mSumRssi = 0.0;
    private static int mCount = 0;
    /**
     * Standard-deviation threshold in meters; a larger result stops ranging only when
     * bStopLargeStdev is set, and zero or less disables the check.
     */
    public double mTriggerStDev = 100.0;

    TextView mSSIDView = null;
    TextView mBSSIDView = null;
    TextView mFrequencyView = null;
    TextView mStandardView = null;
    TextView mLoggingEstimateValue = null;
    TextView mLoggingTrueValue = null;
    TextView mLoggingStDevValue = null;
    TextView mLoggingRssiValue = null;
    TextView mLoggingOffsetValue = null;
    TextView mLoggingStateView = null;
    Button mNewSessionButtonView = null;
    Button mStartButtonView = null;
    Button mStopButtonView = null;
    Button mCloseFileButtonView = null;
    Button mDeleteAllButtonView = null;
    Button mShareFileButtonView = null;
    TextView mLogFileSavedView = null;

    /**
     * Header of 18 columns. writeData emits nine ranging fields and nine scan fields per row, each
     * followed by a comma, and can add two unlabeled measurement-channel fields at the end.
     */
    public static String first_line_str =
            "Date,Time,Truth,Distance,St Dev,Successes,Attempts" +
            ",RSSI(range),RTT(range)" +
            ",RSSI(scan),RTT(scan),Frequency,CenterFreq0,CenterFreq1,BW,Standard,BSSID,SSID";

    /**
     * Keys under which saveState and restoreState store the settings; renaming one makes the
     * stored value unreachable, so its current default is kept.
     */
    private static final String PREFERENCE_LOG_TO_FILE_NAME = "LogToFile";
    private static final String PREFERENCE_ONLY_KEEP_LAST_FILE_NAME = "OnlyKeepLastFile";
    private static final String PREFERENCE_LOG_FILE_PREFIX_NAME = "LogFilePrefix";
    private static final String PREFERENCE_TRUE_RANGE_START_NAME = "TrueRangeStart";
    private static final String PREFERENCE_TRUE_RANGE_INCREMENT_NAME = "TrueRangeIncrement";
    private static final String PREFERENCE_RANGING_PERIOD_NAME = "RangingPeriod";
    private static final String PREFERENCE_USE_TIMER_TO_STOP_NAME = "UseTimerToStop";
    private static final String PREFERENCE_TIMER_INTERVAL_NAME = "TimerInterval";
    private static final String PREFERENCE_TWO_SIDED_NAME = "TwoSided";
    private static final String PREFERENCE_RTT_BURST_SIZE_NAME = "RttBurstSize";
    private static final String PREFERENCE_THRESHOLD_DBM_NAME = "ThresholdDbm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ScanResult is read from the intent on every creation; savedInstanceState is only
        // logged.
        super.onCreate(savedInstanceState);
        if (DBG) Log.d(TAG, "onCreate() " + savedInstanceState + getString(R.string.create_attention));

        setContentView(R.layout.activity_logging);

        // Settings are restored before the request is built, so the two-sided flag and burst size
        // from storage take part in it.
        mPrefs = getSharedPreferences("WifiRttScanX", Context.MODE_PRIVATE);
        restoreState();

        Intent intent = getIntent();
        // The typed getParcelableExtra overload exists from API 33; older releases use the untyped
        // one.
        if (WifiRttScanX.isAtLeastTiramisu())
            mScanResult = intent.getParcelableExtra("com.gardarel.wifirttscanX.extra.SCAN_RESULT", ScanResult.class);
        else
            mScanResult = intent.getParcelableExtra("com.gardarel.wifirttscanX.extra.SCAN_RESULT");

        // Without a target there is nothing to range, so the activity closes before any handler,
        // request or view is set up.
        if (mScanResult == null) {
            String toastMsg = "OnCreate - no scan results? - finish";
            if (DBG) Log.e(TAG, toastMsg);
            Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Handlers are created before any start button can post work to them.
        mRangeRequestDelayHandler = new Handler(Looper.getMainLooper());
        mStopRangingDelayHandler = new Handler(Looper.getMainLooper());

        // May be null if the builder rejects the request; startRangingRequest then logs and does
        // nothing.
        mRangingRequest = buildRangingRequest(mScanResult);

        initializeUiElements();


        // initializeUiElements must have run, since these views are filled next.
        String ssidString = getSSID(mScanResult);
        mSSIDView.setText(ssidString);
        mBSSIDView.setText(mScanResult.BSSID);

        // Builds text such as "5180 5210 (80 MHz)" for frequency 5180, centerFreq0 5210,
        // centerFreq1 0 and width code 2; zero center frequencies are left out.
        int frequency = mScanResult.frequency;
        int centerFreq0 = mScanResult.centerFreq0;
        int centerFreq1 = mScanResult.centerFreq1;
        int channelWidth = mScanResult.channelWidth;
        ssidString = String.valueOf(frequency);
        if (centerFreq0 != 0) ssidString += " " + centerFreq0;
        if (centerFreq1 != 0) ssidString += " " + centerFreq1;
        ssidString += " (" + decodeChannelWidth(channelWidth) + " MHz)";
        mFrequencyView.setText(ssidString);

        // getWifiStandard exists from API 30. Earlier versions keep the unknown standard.
        int wifiStandard = ScanResult.WIFI_STANDARD_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiStandard = mScanResult.getWifiStandard();
        }
        int preamble = AccessPointRangingResultsActivity.getPreamble(mScanResult);
        ssidString = MyAdapter.wifiStandardToString(wifiStandard)
                + " (" + AccessPointRangingResultsActivity.decodePreamble(preamble) + ")";
        mStandardView.setText(ssidString);

        // The app directory is static, so it is created at most once per process unless creation
        // fails.
        if (WifiRttScanX.fAppDir == null) {
            WifiRttScanX.fAppDir = makeAppDir();
        }

        // Without an RTT manager the activity cannot range and closes at once.
        mWifiRttManager = (WifiRttManager) getSystemService(Context.WIFI_RTT_RANGING_SERVICE);
        if (mWifiRttManager == null) {
            Log.e(TAG, "No Wifi RTT Manager?");
            finish();
            return;
        }
        if (!mWifiRttManager.isAvailable()) {
            Log.e(TAG, "Wifi Rtt Manager not available?");
            finish();
        }
        // The callback and receiver are stored in static fields; onResume registers the receiver,
        // so both must exist first.
        mRttRangingResultCallback = new RttRangingResultCallback();
        mWifiRttStateReceiver = new WifiRttStateReceiver();

        // Cleared here too, because the flag is static and may still hold true from an earlier
        // paused instance.
        mBackGroundFlag = false;

        // Installs the handler for every thread in the process, replacing any handler set before.
        // Each onCreate installs it again. The previous handler gets each exception afterwards and
        // is put back in onDestroy.
        mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        if (DBG) Log.v(TAG, "Set up uncaught exception handler");

        // Only the stop-timer task uses the vibrator, and it skips vibration when the vibrator is
        // null.
        if (bVibrateFlag) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /** Set up the ranging request for the given ScanResult
     */
    RangingRequest buildRangingRequest(ScanResult mScanResult) {
        // Applies the two-sided flag, adds the single scan result and, on API 31 and later, the
        // burst size. It returns null when build fails.
        RangingRequest rangingRequest = null;
        // Called before the builder adds the scan result, with the same two-sided flag that
        // addScanResultToRangeRequest receives.
        set80211mcBit(mScanResult, bTwoSidedFlag);
        RangingRequest.Builder mRangingRequestBuilder = new RangingRequest.Builder();
        AccessPointRangingResultsActivity.addScanResultToRangeRequest(mRangingRequestBuilder, mScanResult, bTwoSidedFlag);
        // setRttBurstSize exists from API 31 and throws IllegalArgumentException for an
        // out-of-range size; the default size is then used instead.
        if (isAtLeastSnowCone()) {
            try {
                if (DBG) Log.w(TAG, "Setting burst size to " + nRttBurstSize);
                mRangingRequestBuilder.setRttBurstSize(nRttBurstSize);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Resetting burst size to " + nDefaultRttBurstSize);
                mRangingRequestBuilder.setRttBurstSize(nDefaultRttBurstSize); // reset defaults
            }
        }

        // A build exception is logged, and the null result tells callers that no request is
        // available.
        try {
            rangingRequest = mRangingRequestBuilder.build();
        } catch (Exception ex) {
            Log.e(TAG, "buildingRangingRequest - " + ex);
        }
        if (rangingRequest == null) return null;

        // Logs when the built request carries a burst size other than the configured one, such as
        // after the fallback above.
        if (isAtLeastSnowCone()) {
            int xRttBurstSize = rangingRequest.getRttBurstSize();
            if (xRttBurstSize != nRttBurstSize) {
                Log.e(TAG, "Burst size set to " + xRttBurstSize + " not " + nRttBurstSize);
            }
        }
        if (DBG) Log.w(TAG, "buildRangingRequest - RangingRequest " + rangingRequest);
        return rangingRequest;
    }

    /**
     * Only changes colors: blue with white text when highlighted, grey with light grey text
     * otherwise. The button stays clickable either way.
     */
    private void highlightButton(Button mButtonView, boolean highlight) {
        if (highlight) {
            int appBlue = 0xFF1A73E8;
            mButtonView.setBackgroundTintList(ColorStateList.valueOf(appBlue));
            mButtonView.setTextColor(0xFFFFFFFF);
        } else {
            mButtonView.setBackgroundTintList(ColorStateList.valueOf(0xFF888888));
            mButtonView.setTextColor(0xFFCCCCCC);
        }
    }
    /**
     * Selection 0, 1 or 2 highlights new session, start or stop respectively, and sets the
     * close-file button on, on or off. Any other value leaves all three grey and the close button
     * untouched.
     */
    private void highlightButtons(int selection) {
        highlightButton(mNewSessionButtonView, false);
        highlightButton(mStartButtonView, false);
        highlightButton(mStopButtonView, false);

        switch (selection) {
            case 0:
                highlightButton(mNewSessionButtonView, true);
                highlightButton(mCloseFileButtonView, true);
                break;
            case 1:
                highlightButton(mStartButtonView, true);
                highlightButton(mCloseFileButtonView, true);
                break;
            case 2:
                highlightButton(mStopButtonView, true);
                highlightButton(mCloseFileButtonView, false);
                break;
        }
    }
    // other UI elements
    public void initializeUiElements() {
        // Must run after setContentView, since findViewById looks in the inflated layout.
        mSSIDView = findViewById(R.id.logging_ssid);
        mBSSIDView = findViewById(R.id.logging_bssid);
        mFrequencyView = findViewById(R.id.logging_frequency);
        mStandardView = findViewById(R.id.logging_standard);
        mLoggingEstimateValue = findViewById(R.id.logging_estimate_value);
        mLoggingTrueValue = findViewById(R.id.logging_true_value);
        mLoggingStDevValue = findViewById(R.id.logging_stdev_value);
        mLoggingRssiValue = findViewById(R.id.logging_rssi_value);
        mLoggingOffsetValue = findViewById(R.id.logging_offset_value);
        mLoggingStateView = findViewById(R.id.logging_state_value);

        mNewSessionButtonView = findViewById(R.id.logging_new_session_button);
        // Each label shows the key that onKeyDown maps to the same action.
        mNewSessionButtonView.setText(String.format("%s\n'i'", getString(R.string.logging_new_session)));
        mStartButtonView = findViewById(R.id.logging_start_button);
        mStartButtonView.setText(String.format("%s\n's'",getString(R.string.logging_start)));
        mStopButtonView = findViewById(R.id.logging_stop_button);
        mStopButtonView.setText(String.format("%s\n'r'",getString(R.string.logging_stop)));
        mDeleteAllButtonView = findViewById(R.id.logging_delete_all_button);
        mShareFileButtonView = findViewById(R.id.logging_share_button);
        mCloseFileButtonView = findViewById(R.id.logging_close_file_button);
        mLogFileSavedView = findViewById(R.id.logging_logfile_saved_value);

        // Initial state: only new session is suggested; close and share stay grey until a file
        // exists.
        highlightButtons(0);
        highlightButton(mCloseFileButtonView, false);
        highlightButton(mShareFileButtonView, false);
    }

    /*
     * overwritten methods used with options menu for this activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // defer details of creating options menu to main activity
        return WifiRttScanX.mainActivity.onCreateOptionsMenu(menu);
    }
    /**
     * Both menu methods delegate to the static main activity instance, which must exist when the
     * menu is built.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // defer details of preparing options menu to main activity
        return WifiRttScanX.mainActivity.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onResume() {
        // Cleared before any other work so the resumed activity may range again.
        mBackGroundFlag = false;
        super.onResume();
        if (DBG) Log.d(TAG, "onResume()");
        // Picks up settings that may have changed while another activity was in front, then
        // rebuilds the request with them.
        restoreState();
        if (mScanResult != null)
            mRangingRequest = buildRangingRequest(mScanResult);
        // With logging off, the previous file name is cleared from view.
        if (!mLogToFile) mLogFileSavedView.setText("");

        // register Wi-Fi RTT state broadcast receiver
        bWifiRttStatus = mWifiRttManager.isAvailable();

        // Paired with unregisterReceiver in onPause; the receiver is registered only while the
        // activity is in the foreground.
        registerReceiver(mWifiRttStateReceiver, new IntentFilter(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
    }
    @Override
    public void onPause() {
        // Set first so a ranging task still queued on the main looper sees the background state.
        mBackGroundFlag = true;
        super.onPause();
        if (DBG) Log.d(TAG, "onPause()");
        // Settings are written synchronously before the receiver is dropped and ranging is
        // stopped.
        saveState();
        unregisterReceiver(mWifiRttStateReceiver);
        // Stopping here advances mTrueRange by the increment, so a pause during a session moves
        // the truth on; for example, 1.0 with increment 0.5 becomes 1.5.
        onStopButtonClick(null);
        // Closing appends build info to an open log; with no open file, the write and close only
        // log.
        onCloseFileButtonClick(null);
        highlightButtons(0);

        // Handler.hasCallbacks exists from API 29; on older releases removeCallbacks runs
        // unconditionally, which has no effect when nothing is queued.
        if (!isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
            mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
            if (DBG) Log.i(TAG, "onPause: Removed rangingTask callbacks");
        }
        if (!isAtLeastQuinceTart() || mStopRangingDelayHandler.hasCallbacks(mStopDelayTask)) {
            mStopRangingDelayHandler.removeCallbacks(mStopDelayTask);
            if (DBG) Log.i(TAG, "onPause: Removed stopDelayTask callbacks");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Withdraws the read grant given to the app that received the shared file.
        if (fileUri != null) {
            if (DBG) Log.w(TAG, "Revoke URI permissions");
            revokeUriPermission(fileUri, uriPermissions);
            fileUri = null;
        }
        // Puts the earlier handler back only if this instance's handler is still the installed
        // default.
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
    }

    /**
     * Checks a built request, location permission, foreground state and RTT availability in that
     * order. It then records the truth and start time and hands the request to the RTT manager.
     * The result arrives in mRttRangingResultCallback on the main thread.
     */
    public void startRangingRequest() {
        if (mRangingRequest == null) {
            Log.e(TAG, "startRangingRequest - mRangingRequest is null");
            return;
        }

        // Ranging requires ACCESS_FINE_LOCATION; without it the activity closes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String toastMsg = "startRangingRequest - Do not have ACCESS_FINE_LOCATION permission - finish";
            Log.e(TAG, toastMsg);
            Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (mBackGroundFlag) {
            String toastMsg = "startRangingRequest - cannot start ranging in background";
            Log.e(TAG, toastMsg);
            Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            onStopButtonClick(null);
        }

        // RTT unavailable: stopping clears mRangingState, so the ranging loop ends here rather
        // than retrying.
        if (!bWifiRttStatus) {
            String toastMsg = "startRangingRequest - Wifi Rtt not available";
            Log.e(TAG, toastMsg);
            Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            onStopButtonClick(null);
            return;
        }

        // Snapshot used by writeData for this request's rows, even if mTrueRange changes before
        // the result returns.
        mTrueRangeSaved = mTrueRange;
        // Counted before the call, so a request whose startRanging throws still counts as an
        // attempt.
        mNumberOfRangeRequests++;
        rangingStartTime = SystemClock.elapsedRealtime();
        try {
            // If startRanging throws, no callback arrives and nothing queues the next request, so
            // no further requests are issued until start is pressed again.
            mWifiRttManager.startRanging(mRangingRequest, getApplication().getMainExecutor(), mRttRangingResultCallback);
        } catch (Exception ex) {
            Log.e(TAG, "startRangingRequest - startRanging exception " + ex);
        }
    }

    /**
     * Only removes a queued request; one already in flight still reports, and its callback
     * schedules nothing because mRangingState is false by then.
     */
    public void stopRangingRequest() {
        // stop any more ranging tasks
        if (!isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
            mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
            if (DBG) Log.i(TAG, "stopRangingRequest: Removed rangingTask callbacks " + mRangingState);
        }
    }

    /**
     * Stops any running ranging and closes any open file, then opens a fresh log when logging is
     * on and resets the true range and session counters.
     */
    public void onNewSessionButtonClick(View view) {
        // Stopping advances mTrueRange, but it is reset to the start value below, so the increment
        // does not carry into the new session.
        if (mRangingState) {
            if (DBG) Log.e(TAG, "onNewSessionButtonClick: need to stop ranging first");
            onStopButtonClick(null);
        }
        if (dataRangingOut != null) {
            if (DBG) Log.e(TAG, "onNewSessionButtonClick: need to close file first");
            onCloseFileButtonClick(null);
        }

        mLogFileSavedView.setText("");
        if (mLogToFile) {
            // Keeping only the last file deletes every file in both the scans and logfiles
            // directories before the new log is created.
            if (mOnlyKeepLastFile) {
                if (fRangingDir == null) fRangingDir = makeSubDir("logfiles");
                deleteFiles(fScansDir, null);
                deleteFiles(fRangingDir, null);
            }
            // Null when the directory or file cannot be set up; the session then runs without
            // writing rows.
            dataRangingOut = setupFile("logfiles", mLogFilePrefix);
        }

        mTrueRange = mTrueRangeStart;
        mTrueRangeSum = 0.0;
        mEstimateRangeSum = 0.0;
        mNumberOfRangeRequests = 0;
        mNumberOfSuccessfulRangeRequests = 0;
        // Records whether this session logs; it follows the setting even if the file could not be
        // opened.
        mLoggingState = mLogToFile;

        // Shows the path from the last successful setupFile, which is still the earlier file when
        // logging is off.
        if (mRangingFileName != null) {
            mLogFileSavedView.setText(mRangingFileName);
        }
        mLoggingEstimateValue.setText(getString(R.string.logging_NA));
        mLoggingStDevValue.setText(getString(R.string.logging_NA));
        mLoggingRssiValue.setText(getString(R.string.logging_NA));
        mLoggingOffsetValue.setText(getString(R.string.logging_NA));
        mLoggingTrueValue.setText(String.format("%s", mTrueRange));
        highlightButtons(1);
    }

    private static Vibrator vibrator;

    /**
     * Start intermittent ranging
     */
    public void onStartButtonClick(View view) {
        // A second start while ranging would queue a parallel request chain, so it is ignored.
        if (mRangingState) {
            if (DBG) Log.e(TAG, "onStartButtonClick: already started");
            return;
        }

        // Per-run averages start fresh on each start, while session counters and the offset
        // continue until a new session.
        mSumRssi = 0.0;
        mSumStDev = 0.0;
        mSumRange = 0.0;
        mCount = 0;

        if (DBG) Log.w(TAG, "onStartButtonClick");

        // Set before the first request so the callback's queueNextRangingRequest keeps the loop
        // going.
        mRangingState = true;

        startRangingRequest();

        // The timer interval is in seconds; for example, 30 posts the stop task after 30000 ms.
        // Any pending stop task is removed first, so only one is queued.
        if (mUseTimerToStop) {
            if (!isAtLeastQuinceTart() || mStopRangingDelayHandler.hasCallbacks(mStopDelayTask)) {
                mStopRangingDelayHandler.removeCallbacks(mStopDelayTask);
            }
            mStopRangingDelayHandler.postDelayed(mStopDelayTask, mTimerInterval*1000L);
        }

        // The label says logging only when logging is enabled and a file is actually open.
        if (mLogToFile && dataRangingOut != null) {
            mLoggingStateView.setText(getString(R.string.logging_logging));
        } else {
            mLoggingStateView.setText(getString(R.string.logging_not_logging));
        }
        highlightButtons(2);
        highlightButton(mCloseFileButtonView, false);
        highlightButton(mShareFileButtonView, false);

    }
    /**
     * Stop intermittent ranging
     */
    public void onStopButtonClick(View view) {
        // Safe to call when already stopped, but every call adds the increment to mTrueRange,
        // including calls from close, new session, pause and the stop timer.
        if (!mRangingState) {
            if (DBG) Log.w(TAG, "LoggingActivity - onStopButtonClick: already stopped?");
        } else {
            if (DBG) Log.w(TAG, "LoggingActivity - onStopButtonClick");
        }
        mRangingState = false;
        stopRangingRequest();
        // Moves the truth to the next measurement point; for example, start 2.0 with increment 0.5
        // gives 2.5 after the first stop.
        mTrueRange += mTrueRangeIncrement;
        mLoggingTrueValue.setText(String.format("%s", mTrueRange));
        mLoggingStateView.setText(getString(R.string.logging_not_logging));
        highlightButtons(1);
        highlightButton(mCloseFileButtonView, true);

        // Shows per-run means only when at least one successful result arrived since start.
        if (mCount > 0)
            showAverages(false );
        else
            Log.e(TAG, "Count " + mCount);
    }

    /**
     * Displays the per-run means; for example, ranges 2.0 and 2.2 give a sum of 4.2 over a count
     * of 2, shown as "  2.100". The flag only changes the debug log text.
     */
    public void showAverages(boolean bRangingResult) {
        if (mCount == 0) return;
        double averageRange = mSumRange/mCount;
        mLoggingEstimateValue.setText(String.format("%7.3f", averageRange));

        double averageStDev = mSumStDev/mCount;
        mLoggingStDevValue.setText(String.format("%7.3f", averageStDev));

        double averageRssi = mSumRssi/mCount;
        mLoggingRssiValue.setText(String.format("%6.1f", averageRssi));

        if (DBG) Log.e(TAG, "Count: " + mCount + " average: " + averageRange
                    + " stdev: " + averageStDev + " RSSI: " + averageRssi + (bRangingResult?" rangingResult":" stopButton"));

    }

    /**
     * Delete all ranging and scan files
     */
    public void onDeleteAllButtonClick(View view) {
        // Both directories are created if needed so the confirmation handler has real paths to
        // clear.
        if (WifiRttScanX.fRangingDir == null)
            WifiRttScanX.fRangingDir = makeSubDir("logfiles");
        if (WifiRttScanX.fScansDir == null)
            WifiRttScanX.fScansDir = makeSubDir("scans");

        if (DBG) Log.w(TAG, "onDeleteAllButtonClick " + fRangingDir);
        if (DBG) Log.w(TAG, "onDeleteAllButtonClick " + fScansDir);

        // Nothing is deleted until the user confirms in the dialog.
        AlertDialog.Builder builder = getBuilder();
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the YES/NO confirmation dialog; YES deletes files and resets the buttons, NO only
     * dismisses.
     */
    private AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm Deletion of Scan & Log Files");
        builder.setMessage("Are you sure?");

        builder.setPositiveButton("YES", (dialog, which) -> {
            dialog.dismiss();
            Log.e(TAG, "WARNING: will delete files");
            // Keeps the most recent log and scan file names, whether or not those files are still
            // open.
            deleteFiles(WifiRttScanX.fRangingDir, outRangingFilename);
            deleteFiles(WifiRttScanX.fScansDir, outScansFilename);
            mLogFileSavedView.setText("");
            highlightButtons(0);
        });

        builder.setNegativeButton("NO", (dialog, which) -> {
            dialog.dismiss();
            if (DBG) Log.e(TAG, "Did not delete any files");
        });

        return builder;
    }

    /**
     * Shares the most recent log through a FileProvider content Uri with read permission, closing
     * the log first if it is open.
     */
    public void onShareFileButtonClick(View view) {
        if (DBG) Log.w(TAG, "onShareFile");

        // mRangingFile is set only once setupFile has created a log, so nothing exists to share
        // before that.
        if (mRangingFile == null) {
            String toastMsg = "Null file name";
            Log.e(TAG, toastMsg);
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            return;
        }
        // Closing first also appends the build info trailer, so the shared file is complete.
        if (dataRangingOut != null)
            onCloseFileButtonClick(null);

        // Rebuilds the path from the same external files directory and subdirectory that
        // makeAppDir and makeSubDir use.
        File logsPath = new File(getExternalFilesDir(null), "logfiles");
        File requestFile = new File(logsPath, outRangingFilename);
        // FileProvider.getUriForFile throws IllegalArgumentException when the authority or path
        // does not match a configured provider path.
        String authority = "com.gardarel.wifirttscanX.provider";
        if (DBG) Log.w(TAG, "requestFile " + requestFile);
        if (DBG) Log.w(TAG, "authority " + authority);
        try {
            fileUri = FileProvider.getUriForFile(this, authority, requestFile);
            if (DBG) Log.w(TAG, "fileUri " + fileUri);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "The selected file can't be shared: " + requestFile);
            Log.e(TAG, "IllegalArgumentException " + ex);
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        if (fileUri != null) {
            // Kept in a static field so onDestroy can revoke exactly this grant.
            uriPermissions = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            sendIntent.addFlags(uriPermissions);
            // The provider derives the MIME type from the file name extension.
            String mime_type = getContentResolver().getType(fileUri);
            if (DBG) Log.w(TAG, "mime_type " + mime_type);
            sendIntent.setType(mime_type);
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, outRangingFilename);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File from " + getString(R.string.app_dir_name));
            if (DBG) Log.w(TAG, "starting ACTION_SEND " + sendIntent);
            startActivity(sendIntent);
        } else {
            sendIntent.setDataAndType(null, "");
        }
    }

    /**
     * Stops ranging, which advances the truth, then appends build info and closes the log. With no
     * file open, both steps only log.
     */
    public void onCloseFileButtonClick(View view) {
        if (DBG) Log.w(TAG, "onCloseFileButton");
        onStopButtonClick(null);
        writeString(dataRangingOut, WifiRttScanX.buildInfo());
        closeFile("logfiles", dataRangingOut);
        // closeFile does not clear the caller's reference, so it is nulled here to mark the file
        // closed.
        dataRangingOut = null;
        highlightButtons(0);
        highlightButton(mCloseFileButtonView, false);
        highlightButton(mShareFileButtonView, true);
    }
    /**
     * Closes the log and finishes without calling stop directly; onPause performs the stop when
     * the activity goes away.
     */
    public void onExitButtonClick(View view) {
        if (DBG) Log.w(TAG, "onExitButton - finish");
        writeString(dataRangingOut, WifiRttScanX.buildInfo());
        closeFile("logfiles", dataRangingOut);
        dataRangingOut = null;
        highlightButtons(0);
        mLogFileSavedView.setText("");
        finish();
    }

    /**
     * Preferences handling
     */
    private static String stateSummary() {
        // One-line summary of every persisted setting, used only in debug logs.
        return PREFERENCE_LOG_TO_FILE_NAME+": " + mLogToFile
                + " " + PREFERENCE_ONLY_KEEP_LAST_FILE_NAME+": " + mOnlyKeepLastFile
                + " " + PREFERENCE_LOG_FILE_PREFIX_NAME+": \"" + mLogFilePrefix + "\""
                + " " + PREFERENCE_TRUE_RANGE_START_NAME+": " + mTrueRangeStart
                + " " + PREFERENCE_TRUE_RANGE_INCREMENT_NAME+": " + mTrueRangeIncrement
                + " " + PREFERENCE_RANGING_PERIOD_NAME+": " + mRangingPeriod
                + " " + PREFERENCE_USE_TIMER_TO_STOP_NAME+": " + mUseTimerToStop
                + " " + PREFERENCE_TIMER_INTERVAL_NAME+": " + mTimerInterval
                + " " + PREFERENCE_TWO_SIDED_NAME+": " + bTwoSidedFlag
                + " " + PREFERENCE_RTT_BURST_SIZE_NAME+": " + nRttBurstSize
                + " " + PREFERENCE_THRESHOLD_DBM_NAME+": " + mThresholdDbm;
    }

    /**
     * commit writes synchronously and returns false on failure, which is logged but not retried.
     */
    private static void saveState() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(PREFERENCE_LOG_TO_FILE_NAME, mLogToFile);
        ed.putBoolean(PREFERENCE_ONLY_KEEP_LAST_FILE_NAME, mOnlyKeepLastFile);
        ed.putString(PREFERENCE_LOG_FILE_PREFIX_NAME, mLogFilePrefix);
        ed.putFloat(PREFERENCE_TRUE_RANGE_START_NAME, mTrueRangeStart);
        ed.putFloat(PREFERENCE_TRUE_RANGE_INCREMENT_NAME, mTrueRangeIncrement);
        ed.putInt(PREFERENCE_RANGING_PERIOD_NAME, mRangingPeriod);
        ed.putBoolean(PREFERENCE_USE_TIMER_TO_STOP_NAME, mUseTimerToStop);
        ed.putInt(PREFERENCE_TIMER_INTERVAL_NAME, mTimerInterval);
        ed.putBoolean(PREFERENCE_TWO_SIDED_NAME, bTwoSidedFlag);
        ed.putInt(PREFERENCE_RTT_BURST_SIZE_NAME, nRttBurstSize);
        ed.putInt(PREFERENCE_THRESHOLD_DBM_NAME, mThresholdDbm);
        if (!ed.commit()) Log.e(TAG, "Failed to write preferences to persistent storage");
        if (DBG) Log.d(TAG, "saveState: " + stateSummary());

    }

    /**
     * Each current value is passed as the default, so a missing key keeps it. A stored value of
     * the wrong type throws ClassCastException; fields read before that keep their restored values
     * and the rest keep their old ones.
     */
    private static void restoreState() {
        try {
            mLogToFile = mPrefs.getBoolean(PREFERENCE_LOG_TO_FILE_NAME, mLogToFile);
            mOnlyKeepLastFile =
                    mPrefs.getBoolean(PREFERENCE_ONLY_KEEP_LAST_FILE_NAME, mOnlyKeepLastFile);
            mLogFilePrefix = mPrefs.getString(PREFERENCE_LOG_FILE_PREFIX_NAME, mLogFilePrefix);
            mTrueRangeStart = mPrefs.getFloat(PREFERENCE_TRUE_RANGE_START_NAME, mTrueRangeStart);
            mTrueRangeIncrement =
                    mPrefs.getFloat(PREFERENCE_TRUE_RANGE_INCREMENT_NAME, mTrueRangeIncrement);
            mRangingPeriod = mPrefs.getInt(PREFERENCE_RANGING_PERIOD_NAME, mRangingPeriod);
            mUseTimerToStop = mPrefs.getBoolean(PREFERENCE_USE_TIMER_TO_STOP_NAME, mUseTimerToStop);
            mTimerInterval = mPrefs.getInt(PREFERENCE_TIMER_INTERVAL_NAME, mTimerInterval);
            bTwoSidedFlag = mPrefs.getBoolean(PREFERENCE_TWO_SIDED_NAME, bTwoSidedFlag);
            nRttBurstSize = mPrefs.getInt(PREFERENCE_RTT_BURST_SIZE_NAME, nRttBurstSize);
            mThresholdDbm = mPrefs.getInt(PREFERENCE_THRESHOLD_DBM_NAME, mThresholdDbm);
            if (DBG) Log.d(TAG, "restoreState: " + stateSummary());
        } catch (Exception ex) {
            Log.e(TAG, "RestoreState Exception " + ex);
        }
    }

    /**
     * Logs candidate storage locations for debugging; it changes nothing.
     */
    void showFileOptions() {
        if (DBG) Log.w(TAG, "showFileOptions - getFilesDir() " + getFilesDir());
        if (DBG) Log.w(TAG, "showFileOptions - getExternalFilesDir(null) " + getExternalFilesDir(null));
        if (DBG) Log.w(TAG, "showFileOptions - getExternalStorageDirectory() " + Environment.getExternalStorageDirectory());
    }

    /**
     * Caches the external files directory, records its path in dirName for makeSubDir, creates it
     * if absent, and returns null when it is unavailable or not a directory.
     */
    public File makeAppDir() {
        if (fExternalStorage == null) {
            showFileOptions();
            if (WifiRttScanX.bIsolatedStorageFlag)
                fExternalStorage = getExternalFilesDir(null);
            else
                fExternalStorage = getExternalFilesDir(null);
        }
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (fExternalStorage == null) {
            Log.e(TAG, "makeAppDir - failed to get external storage directory");
            return null;
        }
        if (DBG) Log.v(TAG, "makeAppDir - externalstorage " + fExternalStorage);
        dirName = fExternalStorage.getAbsolutePath();
        if (DBG) Log.v(TAG, "makeAppDir - dirName " + dirName);
        File fDir = new File(dirName);
        if (!fDir.exists()) {
            boolean bSuccess = fDir.mkdirs();
            if (bSuccess) {
                if (DBG) Log.i(TAG, "makeAppDir - made new directory " + dirName);
            } else {
                String toastMsg = "makeAppDir - failed to make directory " + dirName;
                Log.e(TAG, toastMsg);
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            if (DBG) Log.v(TAG, "makeAppDir - OK, directory " + dirName + " exists");
        }
        if (!fDir.isDirectory()) {
            String toastMsg = dirName + " makeAppDir - " + dirName + " is not a directory?";
            Log.e(TAG, toastMsg);
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            return null;
        }
        return fDir;
    }
    /**
     * Creates a named subdirectory under dirName; for example, "logfiles" gives dirName followed
     * by the separator and "logfiles". Returns null when the app directory was never set up or the
     * path is not a directory.
     */
    static File makeSubDir(String subdir) {
        if (fAppDir == null) return null;
        String subName = dirName + File.separator + subdir;
        File fSubDir = new File(subName);
        if (!fSubDir.exists()) {
            boolean bSuccess = fSubDir.mkdirs();
            if (bSuccess) {
                if (DBG) Log.i(TAG, "makeSubDir - made new sub directory " + subName);
            } else {
                Log.e(TAG, "makeSubDir - failed to make sub directory " + subName);
            }
        }
        if (!fSubDir.isDirectory()) {
            Log.e(TAG, "makeSubDir " + subName + " is not a directory");
            return null;
        }
        return fSubDir;
    }
    /** set up appropriate directories and file
     * return the open output stream, or null on failure
     */
    static FileOutputStream setupFile(String subdir, String sFilename) {
        // Opens a new CSV in the "logfiles" or "scans" subdirectory, named from the prefix, a
        // compact timestamp and ".csv", and writes the header when logging is on. Any other
        // subdirectory name returns null.
        String mScanFileName;
        FileOutputStream dataOut;

        long mTime = System.currentTimeMillis();

        if (subdir.equals("logfiles")) {
            // The name is stored before the directory check, so it changes even when opening then
            // fails.
            outRangingFilename = sFilename + makeStringFromTimeCompact(mTime) + ".csv";
            if (DBG) Log.i(TAG, "setupFile - Will write to " + outRangingFilename);
            if (fRangingDir == null) fRangingDir = makeSubDir("logfiles");
            if (fRangingDir == null) {
                Log.e(TAG, "ERROR: Ranging file directory not set up");
                return null;
            }

            // These two static fields feed the file name display and the share button.
            mRangingFile = new File(fRangingDir, outRangingFilename);
            mRangingFileName = mRangingFile.toString();

            try {
                dataOut = new FileOutputStream(mRangingFile);
                if (DBG) Log.d(TAG, "setupFile - " + mRangingFileName);
            } catch (IOException ex) {
                Log.e(TAG, "setupFile - unable to open " + mRangingFileName + " " + ex);
                return null;
            }
        } else if (subdir.equals("scans")) {
            outScansFilename = sFilename + makeStringFromTimeCompact(mTime) + ".csv";
            if (DBG) Log.i(TAG, "setupFile - Will write to " + outScansFilename);
            if (fScansDir == null) fScansDir = makeSubDir("scans");
            if (fScansDir == null) {
                Log.e(TAG, "ERROR: scans file directory not set up");
                return null;
            }

            File mScanFile = new File(fScansDir, outScansFilename);
            mScanFileName = mScanFile.toString();

            try {
                dataOut = new FileOutputStream(mScanFile);
                if (DBG) Log.d(TAG, "setupFile - " + mScanFileName);
            } catch (IOException ex) {
                Log.e(TAG, "setupFile - unable to open " + mScanFileName + " " + ex);
                return null;
            }
        } else {
            Log.e(TAG, "ERROR sub directory name " + subdir);
            return null;
        }

        // The row counter is shared by both file kinds and restarts with each new file.
        ranging_row_count = 0;

        // The header is written here rather than in writeData so it follows a successful open; a
        // failed header write returns null.
        if (mLogToFile) {
            // write header string
            // do it here, not in writeData, to ensure after open file successfully
            String str = first_line_str + "\n";
            if (!writeString(dataOut, str)) {
                closeFile(subdir, dataOut);
                dataOut = null;
            }
        }

        return dataOut;
    }
    /** close the output file
     */
    static void closeFile(String subdir, FileOutputStream dataRangingOut) {
        // A null stream is a normal case, such as closing twice, and is only logged.
        if (dataRangingOut == null) {
            if (DBG) Log.w(TAG, "File already closed");
            return;
        }
        String str;
        // The subdirectory only selects which stored file name appears in the log message.
        if (subdir.equals("logfiles")) {
            str = subdir + File.separator + outRangingFilename;
        } else if (subdir.equals("scans")) {
            str = subdir + File.separator + outScansFilename;
        } else {
            Log.e(TAG, "Bad subdir " + subdir);
            return;
        }

        // The logged row count includes the header and any trailer, because writeString counts
        // every call.
        try {
            dataRangingOut.close();
            if (DBG) Log.d(TAG, "closeFile - " + str + " with " + ranging_row_count + " rows");
        } catch (IOException ex) {
            Log.e(TAG, "closeFile - " + str + " file close failed " + ex);
        }
    }

    /** write latest data to file */
    static boolean writeData(FileOutputStream dataOut, ScanResult scanResult, RangingResult rangingResult) {
        // A null scanResult writes nothing and returns true, so the caller keeps its stream.
        if (scanResult == null) {
            Log.e(TAG, "writeData - scanResult is null");
            return true;
        }

        StringBuilder sb = new StringBuilder(128);
        // Converts elapsedRealtime-based times to wall-clock time; for example, with
        // currentTimeMillis at 5,000,000 and elapsedRealtime at 2,000,000, the offset is 3,000,000
        // and a ranging time of 1,999,500 becomes 4,999,500.
        long timeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // Failure rows use the request start time, "*" in place of the truth, and zeros for the
        // six remaining ranging columns, keeping the column count.
        if (rangingResult == null || rangingResult.getStatus() != RangingResult.STATUS_SUCCESS) {
            sb.append(makeStringDate(rangingStartTime+timeOffset)).append(",");
            sb.append(makeStringTime(rangingStartTime+timeOffset)).append(",");
            sb.append("*").append(",");
            sb.append("0,0,0,0,0,0,");
        } else {
            MacAddress mMacRanging = rangingResult.getMacAddress();
            String mMacScan = scanResult.BSSID;
            // A MAC mismatch is only logged; the row is still written.
            if (mMacRanging == null || !mMacScan.equals(mMacRanging.toString())) {
                String str = "Mismatch: Wi-Fi scan BSSID " + mMacScan + " ranging MAC " + mMacRanging;
                Log.e(TAG, str);
            }
            long rangingTime = rangingResult.getRangingTimestampMillis();
            long actualTimestamp = rangingTime+timeOffset;
            sb.append(makeStringDate(actualTimestamp)).append(",");
            sb.append(makeStringTime(actualTimestamp)).append(",");
            sb.append(String.format("%s,", mTrueRangeSaved));
            // Millimeters become meters; for example, 2345 mm is written as 2.345.
            if (rangingResult.getDistanceMm() == 0) {
                sb.append("0,");
            } else {
                sb.append(String.format("%s,", rangingResult.getDistanceMm()/1000f));
            }
            if (rangingResult.getDistanceStdDevMm() == 0) {
                sb.append("0,");
            } else {
                sb.append(String.format("%s,", rangingResult.getDistanceStdDevMm()/1000f));
            }
            sb.append(rangingResult.getNumSuccessfulMeasurements()).append(",");
            if (rangingResult.getNumAttemptedMeasurements() == 0) {
                sb.append("0,");
            } else {
                sb.append(rangingResult.getNumAttemptedMeasurements()).append(",");
            }
            // A non-negative RSSI is written as "%" so such rows stand out in the data.
            if (rangingResult.getRssi() < 0)
                sb.append(rangingResult.getRssi());
            else
                sb.append("%");
            sb.append(",");
            // Before API 31 the RTT(range) column is left empty, but its comma is kept so later
            // columns stay aligned.
            if (isAtLeastSnowCone()) {
                sb.append(rangingResult.is80211mcMeasurement()?"1":"0");
            }
            sb.append(",");
        }
        // The nine scan columns follow, written for successful and failed results alike.
        sb.append(scanResult.level).append(",");
        sb.append(scanResult.is80211mcResponder() ? "1" : "0").append(",");
        sb.append(scanResult.frequency).append(",");
        if (scanResult.centerFreq0 == 0)
            sb.append("0,");
        else
            sb.append(scanResult.centerFreq0).append(",");
        if (scanResult.centerFreq1 == 0)
            sb.append("0,");
        else
            sb.append(scanResult.centerFreq1).append(",");
        sb.append(decodeChannelWidth(scanResult.channelWidth)).append(",");
        sb.append(MyAdapter.extractWifiMode(scanResult)).append(",");

        sb.append(scanResult.BSSID).append(",");
        sb.append(getSSID(scanResult)).append(",");

        // Two extra measurement-channel columns are added only on success, and only when either
        // value is positive, so rows have 18 or 20 fields.
        if (rangingResult != null && rangingResult.getStatus() == RangingResult.STATUS_SUCCESS) {
            if (isAtLeastUpsideDownCake()) {
                int mMeasurementChannelFrequencyMHz = rangingResult.getMeasurementChannelFrequencyMHz();
                int mMeasurementBandwidth = rangingResult.getMeasurementBandwidth();
                if (mMeasurementChannelFrequencyMHz > 0 || mMeasurementBandwidth > 0) {
                    sb.append(mMeasurementChannelFrequencyMHz).append(",");
                    sb.append(mMeasurementBandwidth).append(",");
                    if (DBG)
                        Log.e(TAG, rangingResult.getMacAddress() + " measurementChannelFrequencyMHz "
                            + mMeasurementChannelFrequencyMHz + " measurementBandwidth " + mMeasurementBandwidth
                            + " **************************************");

                }
            } else {
                // Below API 34, the two methods are invoked on the result only when they were
                // found; any failure is logged and leaves the row without the extra columns.
                if (mGetMeasurementChannelFrequencyMHz != null && mGetMeasurementBandwidth != null) {
                    try {
                        // only issue getMeasurementChannelFrequencyMHz if methods were found
                        int mMeasurementChannelFrequencyMHz = 0;
                        int mMeasurementBandwidth = 0;
                        Object obj1 = mGetMeasurementChannelFrequencyMHz.invoke(rangingResult);
                        if (obj1 != null) {
                            mMeasurementChannelFrequencyMHz = (int) obj1;
                        }
                        Object obj2 = mGetMeasurementBandwidth.invoke(rangingResult);
                        if (obj2 != null) {
                            mMeasurementBandwidth = (int) obj2;
                        }
                        if (mMeasurementChannelFrequencyMHz > 0 || mMeasurementBandwidth > 0) {
                            sb.append(mMeasurementChannelFrequencyMHz).append(",");
                            sb.append(mMeasurementBandwidth).append(",");
                            if (DBG)
                                Log.e(TAG, rangingResult.getMacAddress() + " measurementChannelFrequencyMHz "
                                        + mMeasurementChannelFrequencyMHz + " measurementBandwidth " + mMeasurementBandwidth
                                        + " **************************************");

                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "getMeasurementBandwidth getMeasurementChannelFrequencyMHz " + ex);
                    }
                }
            }
        }

        String str = sb.toString();
        // Successful results with zero RSSI are always logged at error level; other rows only in
        // debug.
        if (rangingResult != null && rangingResult.getStatus() == RangingResult.STATUS_SUCCESS && rangingResult.getRssi() == 0) {
            Log.e(TAG, str);
        } else if (DBG) {
            Log.i(TAG, str);
        }
        return writeString(dataOut, str+"\n");
    }

    /**
     * Maps ScanResult.channelWidth codes to MHz; for example, code 3 gives 160. An unknown code
     * gives 0.
     */
    public static int decodeChannelWidth(int BW) {
        // ScanResult.channelWidth
        int channelWidth = 0;
        switch (BW) {
            case CHANNEL_WIDTH_20MHZ: channelWidth = 20; break;
            case CHANNEL_WIDTH_40MHZ: channelWidth = 40; break;
            case CHANNEL_WIDTH_80MHZ: channelWidth = 80; break;
            case CHANNEL_WIDTH_160MHZ: channelWidth = 160; break;
            case CHANNEL_WIDTH_80MHZ_PLUS_MHZ: channelWidth = 8080; break;
            case CHANNEL_WIDTH_320MHZ: channelWidth = 320; break;
        }
        return channelWidth;
    }

    /**
     * Counts every successful writeString to any stream; setupFile resets it for each new file.
     */
    public static int ranging_row_count = 0;

    /** write latest string to output file
     * return true if successful
     */
    static boolean writeString(FileOutputStream dataOut, String str) {
        // Returns false when the stream is null or the write fails. A failed write also closes the
        // stream, so the caller should drop its reference, as the result callback does.
        if (dataOut == null) {
            Log.e(TAG, "File not open (yet?)");
            Log.e(TAG, "IGNORE: " + str);
            return false;
        }
        // getBytes uses the platform default charset.
        byte[] buffer = str.getBytes();
        try {
            dataOut.write(buffer, 0, buffer.length);
            if (bShowFileLines) Log.d(TAG, "writeString["+ ranging_row_count + "] \"" + str + "\"");
            ranging_row_count++;
            return true;
        } catch (IOException ex) {
            Log.e(TAG, "File write failed " + ex);
            closeFile("logfiles", dataOut);
            return false;
        }
    }
    // delete all files in a directory, except optionally one
    private void deleteFiles(File directory, String mFileName) {
        // Deletes only the direct children of the directory; File.delete removes a subdirectory
        // only when it is empty. A child whose name equals mFileName is kept.
        if (directory != null && directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children == null) {
                Log.e(TAG, "deleteFiles - no files in " + directory);
                return;
            }
            if (mFileName != null) {
                if (DBG) Log.i(TAG, "deleteFiles - keeping  " + mFileName);
            }
            for (File child : children) {
                boolean deleted;
                if (mFileName != null && child.getName().equals(mFileName)) {
                    if (DBG) Log.w(TAG, "Not deleting " + child);
                } else {
                    if (DBG) Log.i(TAG, "deleteFiles - deleting " + child);
                    deleted = child.delete();
                    if (!deleted) {
                        Log.e(TAG, "deleteFiles - unable to delete " + child);
                    }
                }
            }
        } else {
            Log.e(TAG, "deleteFiles - " + directory + " is not a directory ");
        }
    }

    // Binder and BroadcastReceiver stuff
    private static WifiRttManager mWifiRttManager;
    /**
     * Static fields, so the static receiver class can reach the manager and both objects outlive a
     * single lifecycle call.
     */
    private static WifiRttStateReceiver mWifiRttStateReceiver;
    private static RttRangingResultCallback mRttRangingResultCallback;

    /**
     * Tracks RTT availability while registered in onResume; it only updates bWifiRttStatus, which
     * the next startRangingRequest reads.
     */
    private static class WifiRttStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if (sAction == null) {
                Log.e(TAG, "intent.getAction is null");
                return;
            }
            // An initial sticky broadcast is only logged and then handled like any other state
            // change.
            if (isInitialStickyBroadcast()) {
                Log.e(TAG, "OnReceive: initial Sticky Broadcast " + sAction);
            }
            if (WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED.equals(sAction)) {
                bWifiRttStatus = mWifiRttManager.isAvailable();
                if (bWifiRttStatus) {
                    Log.w(TAG, "WiFiRtt is available");
                } else {
                    Log.e(TAG, "WiFiRtt not available");
                }
            } else {
                Log.e(TAG, "sAction " + sAction + "?");
            }
        }
    }

    /**
     * An inner class, because it needs this activity's runnable, views and context. Each result
     * updates the display and sums, writes a row, then either stops or queues the next request.
     */
    private class RttRangingResultCallback extends RangingResultCallback {
        private void queueNextRangingRequest(long period) {
            // Removing before posting keeps at most one ranging task queued, even if results and
            // failures overlap.
            if (!isAtLeastQuinceTart() || mRangeRequestDelayHandler.hasCallbacks(mRangingTask)) {
                mRangeRequestDelayHandler.removeCallbacks(mRangingTask);
                if (DBG) Log.w(TAG, "queueNextRangingRequest: removed rangingTask callbacks");
            }

            // do not schedule new ranging requests if ranging is not currently on
            if (!mRangingState) {
                if (DBG) Log.w(TAG, "queueNextRangingRequest ignored - not ranging anymore");
                return;
            }

            // mRangingPeriod is in milliseconds, since postDelayed takes milliseconds.
            mRangeRequestDelayHandler.postDelayed(mRangingTask, period);
        }

        @Override
        public void onRangingFailure(int code) {
            if (DBG) Log.w(TAG,"onRangingFailure() code: " + code + " mRangingState " + mRangingState);
            // After a failure the wait is four times the period; for example, 250 ms becomes 1000
            // ms.
            queueNextRangingRequest(mRangingPeriod*4L);
        }

        @Override
        public void onRangingResults(@NonNull List<RangingResult> rangingResults) {
            // The request holds one access point, so any other result count is treated as unusable
            // and ranging simply continues.
            if (rangingResults.size() != 1) {
                Log.e(TAG, "Expecting *one* RangingResult, not " + rangingResults.size());
                queueNextRangingRequest(mRangingPeriod);
                return;
            }

            RangingResult rangingResult = rangingResults.get(0);

            MacAddress mBSSID = rangingResult.getMacAddress();
            String mMacRanging;
            if (mBSSID != null)
                mMacRanging = mBSSID.toString();
            else
                mMacRanging = null;

            // A null MAC from the result makes equals false, so it takes the mismatch path.
            String mMacScan = mScanResult.BSSID;

            if (!mMacScan.equals(mMacRanging)) {
                Log.e(TAG, "onRangingResults - Mismatching MAC addresses: " + mMacScan + " " + mMacRanging);
                Toast.makeText(getApplicationContext(),
                        R.string.mac_mismatch_message_activity_access_point_ranging_results,
                        Toast.LENGTH_LONG).show();

                queueNextRangingRequest(mRangingPeriod);
                return;
            }

            boolean bStopFlag = false;
            int status = rangingResult.getStatus();
            if (status == RangingResult.STATUS_SUCCESS) {
                int mRssi = rangingResult.getRssi();
                int mRange = rangingResult.getDistanceMm();
                int mStDev = rangingResult.getDistanceStdDevMm();
                // A non-negative RSSI on a success is logged, toasted when bToastZeroRssi is set,
                // and still counted in the per-run sums.
                if (mRssi >= 0) {
                    String str1 = "ERROR: " + mMacRanging;
                    String str2 = "RSSI " + mRssi + " range " + mRange + " st dev " + mStDev;
                    Log.e(TAG, "ERROR: " + rangingResult);
                    if (bToastZeroRssi) {
                        Toast.makeText(getApplicationContext(), str1 + "\n" + str2,
                                Toast.LENGTH_LONG).show();
                    }
                }
                float mEstimateRange = mRange*0.001f;
                float mEstimateStDev = mStDev*0.001f;
                // Only negative-RSSI successes count toward the offset; for example, truths 1.0
                // and 1.0 with estimates 1.3 and 1.5 give (2.8 - 2.0) / 2 = 0.400.
                if (mRssi < 0) {
                    mNumberOfSuccessfulRangeRequests++;
                    mTrueRangeSum += mTrueRangeSaved;
                    mEstimateRangeSum += mEstimateRange;
                }

                mSumRange += mEstimateRange;
                mSumStDev += mEstimateStDev;
                mSumRssi  += mRssi;
                mCount++;

                mLoggingEstimateValue.setText(String.format("%7.3f", mEstimateRange));
                mLoggingStDevValue.setText(String.format("%7.3f", mEstimateStDev));
                mLoggingRssiValue.setText(String.format("%s", mRssi));
                mLoggingTrueValue.setText(String.format("%s", mTrueRange));

                if (mNumberOfSuccessfulRangeRequests > 0) {
                    mLoggingOffsetValue.setText(String.format("%7.3f", (mEstimateRangeSum - mTrueRangeSum) / mNumberOfSuccessfulRangeRequests));
                }

                // Both values are in meters, so the default threshold of 100 means a 100 m
                // standard deviation.
                if (mTriggerStDev > 0 && mEstimateStDev > mTriggerStDev) {
                    if (bStopLargeStdev) bStopFlag = true;
                    if (DBG) Log.e(TAG, "BAD stdev in " + rangingResult);
                }
            } else {
                if (DBG) Log.w(TAG, "onRangingResult - " + mMacRanging + " status: \"" + decodeStatus(status) + "\"");
                if (DBG) Log.w(TAG, "onRangingResult - " + rangingResult);
                mLoggingEstimateValue.setText(getString(R.string.logging_failed));
                mLoggingStDevValue.setText(getString(R.string.logging_failed));
                mLoggingRssiValue.setText(getString(R.string.logging_failed));
            }

            // A failed write has already closed the stream in writeString, so the reference is
            // dropped to stop further writes.
            if (dataRangingOut != null) {
                if (!writeData(dataRangingOut, mScanResult, rangingResult)) {
                    dataRangingOut = null;
                }
            }

            // A result arriving just after stop still refreshes the averages with its values.
            if (!mRangingState && mCount > 0) showAverages(true);

            // Stopping clears mRangingState, so no next request is queued in that case.
            if (bStopFlag)
                onStopButtonClick(null);
            else
                queueNextRangingRequest(mRangingPeriod);

        }
    }

    /**
     * Names the three RangingResult status codes; any other code gives "unknown".
     */
    public static String decodeStatus(int status) {
        String str;
        switch(status) {
            case RangingResult.STATUS_SUCCESS: str = "SUCCESS"; break;
            case RangingResult.STATUS_FAIL: str = "FAIL"; break;
            case RangingResult.STATUS_RESPONDER_DOES_NOT_SUPPORT_IEEE80211MC: str = "80211mc not supported"; break;
            default: str = "unknown"; break;
        }
        return str;
    }

    /**
     * Runs when the stop timer fires; vibrates once for 500 ms when a vibrator was fetched, then
     * stops ranging like the stop button.
     */
    private void stopDelayTimer() {
        if (DBG) Log.w(TAG, "Stop Delay Timer Task " + mTimerInterval + " sec");
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        onStopButtonClick(null);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_I:
        case KeyEvent.KEYCODE_L:
            onNewSessionButtonClick(null);
            return true;
        case KeyEvent.KEYCODE_R:
            onStopButtonClick(null);
            return true;
        case KeyEvent.KEYCODE_S:
            onStartButtonClick(null);
            return true;
        case KeyEvent.KEYCODE_C:
            onCloseFileButtonClick(null);
            return true;
        case KeyEvent.KEYCODE_D:
            onDeleteAllButtonClick(null);
            return true;
        case KeyEvent.KEYCODE_E:
            onExitButtonClick(null);
            return true;
        default:
            Log.e(TAG, "LoggingActivity - don't understand KeyEvent KeyCode " + keyCode);
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The handler that was the default before onCreate installed this one, called after this one
     * and restored in onDestroy.
     */
    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler = null;

    /** catch any uncaught exceptions & dump to crash file at least
     */
    public final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (thread, ex) -> {
        // The counter lives in a static field shared process-wide, so it is not reset per activity
        // instance.
        Log.e(TAG, "UnCaughtExceptionHandler " + WifiRttScanX.exceptionCount);

        // Only the first exception writes a crash file. Later ones, including one raised while
        // writing, finish the activity and pass the exception on.
        if (WifiRttScanX.exceptionCount++ > 0) {
            finish();
            if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
            return;
        }

        // Sets up the crash file, then writes the app version, each exception in the cause chain
        // with its frames as "file:line>> method()", and the build info.
        try {
            bIsolatedStorageFlag = WifiRttScanX.isIsolatedStorage();
            WifiRttScanX.dataCrashOut = setupCrashFile(getString(R.string.crash_file_directory));

            writeCrashString(WifiRttScanX.dataCrashOut, "WifiRttScanX " + WifiRttScanX.appVersionInfo() + "\n\n");
            // Walks the cause chain; the first entry is labeled "Exception:" and each nested cause
            // "Caused by:".
            Throwable cause = ex;
            while (cause != null) {
                if (cause == ex) {
                    writeCrashString(WifiRttScanX.dataCrashOut, "Exception: ");
                } else {
                    writeCrashString(WifiRttScanX.dataCrashOut, "Caused by: ");
                }

                writeCrashString(WifiRttScanX.dataCrashOut, cause + "\n\n");
                StackTraceElement[] elements = cause.getStackTrace();
                for (StackTraceElement element : elements) {
                    writeCrashString(WifiRttScanX.dataCrashOut,
                            element.getFileName() + ":" + element.getLineNumber() +
                                    ">> " + element.getMethodName() + "()\n");
                }
                writeCrashString(WifiRttScanX.dataCrashOut, "\n");
                cause = cause.getCause();
            }
            writeCrashString(WifiRttScanX.dataCrashOut, WifiRttScanX.buildInfo());
        }
        catch(Exception exex) {
            Log.e(TAG, "Exception " + exex);
        }
        finally {
            // The crash file is closed even when writing it fails.
            closeCrashFile(WifiRttScanX.dataCrashOut);
        }
        Log.e(TAG, "Exiting after writing unhandled exception - finish");
        finish();
        // The platform's handler ends the process; without it the dead main thread leaves the app frozen.
        if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
    };

}
