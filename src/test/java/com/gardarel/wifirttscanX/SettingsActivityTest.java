/*
 * Checks the settings screen under Robolectric. It is opened with the Intent carried by the
 * launcher's Settings menu item, and its fields are edited through their views. The test then
 * reads back the SharedPreferences written on pause, the result Intent returned on finish and the
 * statics the logging screen uses. It also covers clamping of numeric fields and the JSON helpers
 * that strip comments and try to repair malformed settings text.
 */
package com.gardarel.wifirttscanX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingsActivityTest extends Fixture {
    private SettingsActivity settings;

    /** Settings opened from the launcher's menu, with the Intent its item carries. */
    private ActivityController<SettingsActivity> openSettings() {
        // The launcher must exist first: mainActivity and the menu item's Intent both come from
        // it.
        startApp(true, scan(BSSID, -50));
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, chooseSettings(launcher)).setup();
        settings = controller.get();
        return controller;
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * setText fires any text watchers at once, so the statics can be checked right after typing.
     */
    private EditText type(int id, String text) {
        EditText field = settings.findViewById(id);
        field.setText(text);
        return field;
    }

    @Test
    public void settingsEditedSavedReturnedAndReadByLoggingScreen() {
        ActivityController<SettingsActivity> controller = openSettings();
        assertEquals("Version 23.09.01", text(R.id.settings_version));
        assertEquals("rtt-log-", text(R.id.settings_log_file_prefix_value));
        // One click turns two-sided ranging off.
        settings.findViewById(R.id.settings_use_RTT_switch).performClick();
        type(R.id.settings_log_file_prefix_value, "walk-");
        // Preferences are written on pause.
        controller.pause();
        SharedPreferences prefs = app.getSharedPreferences("WifiRttScanX", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("TwoSided", true));
        assertEquals("walk-", prefs.getString("LogFilePrefix", null));

        controller.resume();
        // The close button is the last child of the settings layout.
        ViewGroup fields = (ViewGroup) settings.findViewById(R.id.settings_version).getParent();
        fields.getChildAt(fields.getChildCount() - 1).performClick();
        assertTrue(settings.isFinishing());
        // Finishing returns RESULT_OK with the values as extras, including the untouched 100
        // period.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertFalse(result.getBooleanExtra("TwoSided", true));
        assertEquals("walk-", result.getStringExtra("LogFilePrefix"));
        assertEquals(100, result.getIntExtra("RangingPeriod", 0));

        // The statics are set back to the other values, so the logging screen passes only if it
        // reads the stored preferences.
        SettingsActivity.bTwoSidedFlag = true;
        SettingsActivity.mLogFilePrefix = "rtt-log-";
        LoggingActivity logging = Robolectric.buildActivity(LoggingActivity.class, chooseFirstRow()).setup().get();
        // One-sided ranging adds the responder without 802.11mc support.
        assertFalse(LoggingActivity.mRangingRequest.getRttResponders().get(0).is80211mcSupported());
        // Called directly with a null view.
        logging.onNewSessionButtonClick(null);
        assertTrue(WifiRttScanX.outRangingFilename.startsWith("walk-"));
    }

    @Test
    public void fieldsClampAndHandleUnparsableText() {
        openSettings();
        EditText start = type(R.id.settings_true_range_start_value, "250");
        // Losing focus rewrites the field with the clamped value: 250 becomes the 200.0 maximum.
        start.getOnFocusChangeListener().onFocusChange(start, false);
        assertEquals("200.0", start.getText().toString());
        type(R.id.settings_true_range_increment_value, "-20");
        // The increment is clamped as it is typed: -20 becomes -10.
        assertEquals(-10f, SettingsActivity.mTrueRangeIncrement, 0f);
        type(R.id.settings_true_range_start_value, "abc");
        // Text that is empty or not a number gives 0.
        assertEquals(0f, SettingsActivity.mTrueRangeStart, 0f);
        type(R.id.settings_ranging_period_value, "");
        assertEquals(0, SettingsActivity.mRangingPeriod);
        type(R.id.ranging_burst_edit_value, "99");
        // A burst above the range takes the maximum; text that is not a number takes the default.
        assertEquals(WifiRttScanX.nMaxRttBurstSize, WifiRttScanX.nRttBurstSize);
        type(R.id.ranging_burst_edit_value, "x");
        assertEquals(WifiRttScanX.nDefaultRttBurstSize, WifiRttScanX.nRttBurstSize);
        type(R.id.ranging_filter_edit_value, "-5");
        // The threshold is capped at -10, and text that is not a number leaves the last value in
        // place.
        assertEquals(-10, WifiRttScanX.mThresholdDbm);
        type(R.id.ranging_filter_edit_value, "x");
        assertEquals(-10, WifiRttScanX.mThresholdDbm);
    }

    @Test
    public void storedValuesRestoredOnNextStart() {
        // commit writes synchronously, so the next onCreate sees the values.
        app.getSharedPreferences("WifiRttScanX", Context.MODE_PRIVATE).edit()
                .putInt("RangingPeriod", 500).putBoolean("UseTimerToStop", false).putInt("ThresholdDbm", -70).commit();
        openSettings();
        assertEquals("500", text(R.id.settings_ranging_period_value));
        assertFalse(((android.widget.Switch) settings.findViewById(R.id.settings_use_timer_to_stop_switch)).isChecked());
        assertEquals("-70", text(R.id.ranging_filter_edit_value));
    }

    @Test
    public void jsonFileReadWithoutCommentsAndRepaired() throws Exception {
        startApp(true);
        File file = new File(app.getFilesDir(), "settings.json");
        // A # line, a trailing // comment, and no comma between the two members.
        Files.write(file.toPath(), "# settings\n{\"period\": 100 // ms\n  \"label\": \"lab\"}\n".getBytes());
        String json = SettingsActivity.readJsonFile(file);
        // The # line is dropped whole, the // comment and the line break are removed, leaving 100
        // followed by the three spaces that were around the comment and before label.
        assertEquals("{\"period\": 100   \"label\": \"lab\"}", json);
        JSONObject parsed = SettingsActivity.parseJsonString(json);
        assertEquals(100, parsed.getInt("period"));
        assertEquals("lab", parsed.getString("label"));
        // One repair, the missing comma, is reported, yet the parse still succeeds.
        assertEquals("Had trouble parsing JSON (1)  - result MAY BE OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonRepairLimitsAndErrors() {
        startApp(true);
        // A trailing comma is repaired away.
        assertEquals("{\"a\":1}", SettingsActivity.parseJsonString("{\"a\":1,}").toString());
        // Five members lack four commas; four repairs are reported as not OK and null comes back.
        assertNull(SettingsActivity.parseJsonString("{\"a\":1 \"b\":2 \"c\":3 \"d\":4 \"e\":5}"));
        assertEquals("Had trouble parsing JSON (4)  - result NOT OK", ShadowToast.getTextOfLatestToast());
        // A top-level array, or text that is not an object, gives null.
        assertNull(SettingsActivity.parseJsonString("[1]"));
        assertNull(SettingsActivity.parseJsonString("  ,"));
        // A missing file gives null rather than an exception.
        assertNull(SettingsActivity.readJsonFile(new File(app.getFilesDir(), "missing.json")));
        JSONException ex = assertThrows(JSONException.class, () -> new JSONObject("{\"a\" 1}"));
        // The exception from a missing colon yields 6.
        assertEquals(6, SettingsActivity.logJSONException(ex));
    }
}
