/*
 * Drives LoggingActivity end to end under Robolectric. It opens the screen from a launcher tap,
 * clicks buttons or sends keys, and advances the main looper's clock so timed ranging requests
 * fire. It then checks the CSV on disk, the values on screen, toasts and shared statics. Most
 * tests follow one order: new session to open the file, then Start, then idle. Ranging results
 * must be set before the request they answer is sent. Rows are split with limit -1 so trailing
 * empty fields are kept.
 */
package com.gardarel.wifirttscanX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gets the static reset and launcher helpers from Fixture, so each test starts with default
 * settings.
 */
public class LoggingActivityTest extends Fixture {
    private LoggingActivity logging;

    private String text(int id) {
        return ((TextView) logging.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        logging.findViewById(id).performClick();
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task due by then,
     * stepping through the ranging period and stop timer without real waiting.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** a new session on the logging screen, then Start, with the given result from each request */
    private void startRanging(RangingResult result) {
        // Results are set after the screen opens but before Start, so the very first request sees
        // them.
        logging = openLogging(true);
        setRangeResults(result);
        click(R.id.logging_new_session_button);
        click(R.id.logging_start_button);
    }

    private File logFile() {
        // Valid only after a new session has set outRangingFilename.
        return new File(logDir(), WifiRttScanX.outRangingFilename);
    }

    @Test
    public void loggingScreenShowsAccessPoint() {
        logging = openLogging(true);
        assertEquals("lab", text(R.id.logging_ssid));
        assertEquals(BSSID, text(R.id.logging_bssid));
        // Primary frequency, center frequency and width, from the fixture's scan result.
        assertEquals("5180 5190 (40 MHz)", text(R.id.logging_frequency));
        // Standard name followed by the preamble label.
        assertEquals("11ac (VHT)", text(R.id.logging_standard));
    }

    @Test
    public void loggingScreenWithoutScanResultToastsAndFinishes() {
        startApp(true);
        // An Intent with no scan result extra.
        logging = Robolectric.buildActivity(LoggingActivity.class, new Intent(launcher, LoggingActivity.class)).setup().get();
        assertEquals("OnCreate - no scan results? - finish", ShadowToast.getTextOfLatestToast());
        assertTrue(logging.isFinishing());
    }

    @Test
    public void newSessionOpensCsvWithHeader() throws Exception {
        logging = openLogging(true);
        click(R.id.logging_new_session_button);
        // The prefix, then the compact timestamp, then .csv.
        assertTrue(WifiRttScanX.outRangingFilename.matches("rtt-log-\\d{8}-\\d{6}\\.csv"));
        // A fresh file holds only the header line.
        assertEquals(List.of(LoggingActivity.first_line_str), lines(logFile()));
        assertEquals(logFile().toString(), text(R.id.logging_logfile_saved_value));
        // The true distance starts at mTrueRangeStart, 0.5, and there is no estimate yet.
        assertEquals("0.5", text(R.id.logging_true_value));
        assertEquals("N/A", text(R.id.logging_estimate_value));
    }

    @Test
    public void newSessionFileOptions() throws Exception {
        logging = openLogging(true);
        SettingsActivity.mLogToFile = false;
        click(R.id.logging_new_session_button);
        // With file logging off, a new session does not even create the log directory.
        assertFalse(logDir().exists());

        SettingsActivity.mLogToFile = true;
        SettingsActivity.mOnlyKeepLastFile = true;
        // An older file is placed there so that keeping only the last file has something to
        // remove.
        assertTrue(logDir().mkdirs() && new File(logDir(), "old.csv").createNewFile());
        click(R.id.logging_new_session_button);
        // Only the new session's file is left.
        assertEquals(List.of(WifiRttScanX.outRangingFilename), List.of(logDir().list()));
    }

    @Test
    public void startRangingLogsRowsEveryPeriodUntilTimer() throws Exception {
        startRanging(result(BSSID, RangingResult.STATUS_SUCCESS, 1500, -50));
        assertEquals("Logging", text(R.id.logging_state_value));
        // At a 100 ms period, 250 ms covers requests at 0, 100 and 200 ms, so three rows follow
        // the header.
        idle(250);
        List<String> rows = lines(logFile());
        assertEquals(4, rows.size());
        // The first two fields, date and time, are dropped before comparing.
        String[] row = rows.get(3).split(",", -1);
        // Starts with true distance 0.5, estimate 1.5 from 1500 mm, deviation 0.1 from 100 mm, 7
        // of 8 measurements and RSSI -50, and ends with the scan's frequencies, width, standard,
        // BSSID and SSID.
        assertEquals("0.5,1.5,0.1,7,8,-50,0,-50,1,5180,5190,0,40,11ac," + BSSID + ",lab,",
                String.join(",", java.util.Arrays.copyOfRange(row, 2, row.length)));
        assertEquals("  1.500", text(R.id.logging_estimate_value));
        assertEquals("  0.100", text(R.id.logging_stdev_value));
        assertEquals("-50", text(R.id.logging_rssi_value));
        // 1.000 is the 1.5 estimate minus the 0.5 true distance.
        assertEquals("  1.000", text(R.id.logging_offset_value));

        // Well past the stop timer of 10, ranging has stopped on its own.
        idle(10000);
        assertFalse(LoggingActivity.mRangingState);
        assertEquals("Not logging", text(R.id.logging_state_value));
        int rowsAtStop = lines(logFile()).size();
        // Another second adds no rows, so no request is still scheduled after the stop.
        idle(1000);
        assertEquals(rowsAtStop, lines(logFile()).size());
    }

    @Test
    public void stopRangingAdvancesTruthAndShowsAverages() throws Exception {
        // The result at 1000 mm and -40 dBm answers the request at time 0; the one set next, 2000
        // mm and -60 dBm, answers the request at 100 ms.
        startRanging(result(BSSID, RangingResult.STATUS_SUCCESS, 1000, -40));
        idle(50);
        setRangeResults(result(BSSID, RangingResult.STATUS_SUCCESS, 2000, -60));
        idle(100);
        click(R.id.logging_stop_button);
        // Stop advances the true distance by mTrueRangeIncrement: 0.5 + 0.5 = 1.0.
        assertEquals("1.0", text(R.id.logging_true_value));
        // After stop the display shows session averages: (1.0 + 2.0) / 2 = 1.5 m and (-40 + -60) /
        // 2 = -50.0 dBm.
        assertEquals("  1.500", text(R.id.logging_estimate_value));
        assertEquals(" -50.0", text(R.id.logging_rssi_value));
        assertEquals("Not logging", text(R.id.logging_state_value));
    }

    @Test
    public void closeFileWritesTrailer() throws Exception {
        logging = openLogging(true);
        click(R.id.logging_new_session_button);
        click(R.id.logging_close_file_button);
        assertNull(WifiRttScanX.dataRangingOut);
        // Closing appends buildInfo right after the header, since no ranging rows were written.
        assertEquals(LoggingActivity.first_line_str + "\n" + WifiRttScanX.buildInfo(),
                new String(java.nio.file.Files.readAllBytes(logFile().toPath())));
    }

    @Test
    public void shareFileSendsProviderUriAndRevokesOnDestroy() {
        ActivityController<LoggingActivity> controller = Robolectric.buildActivity(LoggingActivity.class, loggingIntent(true)).setup();
        logging = controller.get();
        click(R.id.logging_share_button);
        // Before any session there is no file name to share.
        assertEquals("Null file name", ShadowToast.getTextOfLatestToast());

        click(R.id.logging_new_session_button);
        click(R.id.logging_share_button);
        Intent sent = shadowOf(logging).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The file is sent as a content URI on the app's provider under the logfiles path, not as
        // a file path.
        assertEquals(Uri.parse("content://com.gardarel.wifirttscanX.provider/logfiles/" + WifiRttScanX.outRangingFilename),
                sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The receiver gets read access through the grant flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Sharing also closes the open stream.
        assertNull(WifiRttScanX.dataRangingOut);
        controller.pause().stop().destroy();
        // After destroy the shared URI is cleared.
        assertNull(LoggingActivity.fileUri);
    }

    @Test
    public void deleteAllAsksThenKeepsOnlyCurrentFile() throws Exception {
        logging = openLogging(true);
        click(R.id.logging_new_session_button);
        // A second log file and a scan file, so the delete has more than the current file to act
        // on.
        assertTrue(new File(logDir(), "old.csv").createNewFile());
        File scans = new File(app.getExternalFilesDir(null), "scans");
        assertTrue(scans.mkdirs() && new File(scans, "scan.csv").createNewFile());

        click(R.id.logging_delete_all_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative keeps everything: both log files and the scan file remain.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the callbacks the dialog posted.
        idle(0);
        assertEquals(2, logDir().list().length);
        assertEquals(1, scans.list().length);

        click(R.id.logging_delete_all_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Positive deletes every log file except the one in use and empties the scans directory.
        assertEquals(List.of(WifiRttScanX.outRangingFilename), List.of(logDir().list()));
        assertEquals(0, scans.list().length);
    }

    @Test
    public void exitClosesFileAndFinishes() throws Exception {
        logging = openLogging(true);
        click(R.id.logging_new_session_button);
        // Exit is reached as the last child of the row that holds the share button.
        ViewGroup buttons = (ViewGroup) logging.findViewById(R.id.logging_share_button).getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(logging.isFinishing());
        assertNull(WifiRttScanX.dataRangingOut);
        List<String> lines = lines(logFile());
        // The trailer follows the header directly, so the second line is the manufacturer.
        assertEquals("Manufacturer: " + android.os.Build.MANUFACTURER, lines.get(1));
    }

    @Test
    public void rttStateBroadcastKeepsAvailability() {
        logging = openLogging(true);
        // The flag is cleared first so the assertion shows the broadcast handler set it back from
        // the RTT service state.
        LoggingActivity.bWifiRttStatus = false;
        logging.sendBroadcast(new Intent(WifiRttManager.ACTION_WIFI_RTT_STATE_CHANGED));
        idle(0);
        assertTrue(LoggingActivity.bWifiRttStatus);
    }

    @Test
    public void rangingRefusedWithoutRtt() {
        logging = openLogging(true);
        LoggingActivity.bWifiRttStatus = false;
        click(R.id.logging_start_button);
        assertEquals("startRangingRequest - Wifi Rtt not available", ShadowToast.getTextOfLatestToast());
        // The refusal changes no state and counts no request.
        assertFalse(LoggingActivity.mRangingState);
        assertEquals(0, LoggingActivity.mNumberOfRangeRequests);
    }

    @Test
    public void rangingRefusedWithoutLocationPermission() {
        logging = openLogging(false);
        click(R.id.logging_start_button);
        assertEquals("startRangingRequest - Do not have ACCESS_FINE_LOCATION permission - finish", ShadowToast.getTextOfLatestToast());
        // A missing permission finishes the screen, not just the request.
        assertTrue(logging.isFinishing());
        assertEquals(0, LoggingActivity.mNumberOfRangeRequests);
    }

    @Test
    public void failedResultWritesAlignedRowDatedAtRequest() throws Exception {
        logging = openLogging(true);
        // An hour passes on the looper clock before the session, so a row dated from screen start
        // would be an hour off and fail the one-second check.
        idle(3_600_000);
        setRangeResults(result(BSSID, RangingResult.STATUS_FAIL, 0, 0));
        click(R.id.logging_new_session_button);
        long sent = System.currentTimeMillis();
        click(R.id.logging_start_button);
        idle(0);
        String[] row = lines(logFile()).get(1).split(",", -1);
        // The failed row is padded to the header's field count plus one, so its columns stay
        // aligned.
        assertEquals(LoggingActivity.first_line_str.split(",").length + 1, row.length);
        // Date and time rejoined parse back to the moment Start was clicked, within one second.
        Date dated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(row[0] + " " + row[1]);
        assertEquals(sent, dated.getTime(), 1000);
        // In a failed row the first data column holds an asterisk, while column 9 (-50) and column
        // 17 (lab) still come from the scan result.
        assertEquals("*", row[2]);
        assertEquals("-50", row[9]);
        assertEquals("lab", row[17]);
        assertEquals("Failed", text(R.id.logging_estimate_value));
    }

    @Test
    public void suspectRssiWrittenAsPercentAndLeftOutOfOffset() throws Exception {
        startRanging(result(BSSID, RangingResult.STATUS_SUCCESS, 1500, 0));
        idle(0);
        // A measured RSSI of 0 is treated as suspect: column 7, the measured RSSI, holds % instead
        // of the value.
        assertEquals("%", lines(logFile()).get(1).split(",")[7]);
        // A suspect result produces no offset.
        assertEquals("N/A", text(R.id.logging_offset_value));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: " + BSSID));
    }

    @Test
    public void macMismatchWritesNoRow() throws Exception {
        // The result's MAC is not the ranged BSSID.
        startRanging(result("66:77:88:99:aa:bb", RangingResult.STATUS_SUCCESS, 1500, -50));
        idle(0);
        // Only the header: a mismatched result is toasted and not logged.
        assertEquals(1, lines(logFile()).size());
        assertEquals(logging.getString(R.string.mac_mismatch_message_activity_access_point_ranging_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failureRetriesAfterFourPeriods() {
        logging = openLogging(true);
        // With no results every request fails.
        setRangeResults();
        click(R.id.logging_start_button);
        // After a failure the next request waits four 100 ms periods: none by 399 ms, the second
        // at 400.
        idle(399);
        assertEquals(1, LoggingActivity.mNumberOfRangeRequests);
        idle(1);
        assertEquals(2, LoggingActivity.mNumberOfRangeRequests);
    }

    @Test
    public void keysReachTheirButtonsHandlers() {
        logging = openLogging(true);
        setRangeResults(result(BSSID, RangingResult.STATUS_SUCCESS, 1500, -50));
        logging.onKeyDown(KeyEvent.KEYCODE_I, null);
        assertNotNull(WifiRttScanX.dataRangingOut);
        logging.onKeyDown(KeyEvent.KEYCODE_S, null);
        assertTrue(LoggingActivity.mRangingState);
        logging.onKeyDown(KeyEvent.KEYCODE_R, null);
        assertFalse(LoggingActivity.mRangingState);
        logging.onKeyDown(KeyEvent.KEYCODE_C, null);
        assertNull(WifiRttScanX.dataRangingOut);
        logging.onKeyDown(KeyEvent.KEYCODE_D, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        logging.onKeyDown(KeyEvent.KEYCODE_E, null);
        assertTrue(logging.isFinishing());
    }
}
