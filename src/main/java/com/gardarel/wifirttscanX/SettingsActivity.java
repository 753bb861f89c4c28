/*
 * Keeps the app's user settings in public static fields that other classes read, stores them in a
 * private SharedPreferences file, and edits them on this screen, where each widget listener writes
 * a parsed and clamped value straight into its field. onCreate must run before saveState or
 * restoreState, because both use the static mPrefs it sets. Values are reloaded in onCreate and
 * onResume, and written in onPause and by the save button, which also returns them in a result
 * Intent. Static helpers read a commented JSON file into one string and parse it, trying a few
 * comma or colon edits at the reported error position. A process-wide uncaught exception handler
 * writes one crash report.
 */
package com.gardarel.wifirttscanX;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity
{
    private static final String TAG = "SettingsActivity";
    /**
     * Constant true, so readJsonFile always cuts trailing // comments. With false it would keep
     * them, but it would still drop lines whose first character is a comment mark.
     */
    static final boolean bFlushCommentsFlag = true;

    /**
     * Assigned in onCreate. saveState and restoreState both read it, so they need an instance to
     * have been created first.
     */
    private static SharedPreferences mPrefs = null;

    /**
     * These initial values hold until restoreState finds stored ones. Each is also the default
     * passed to its getter, so a key that is not stored keeps the field's current value.
     */
    public static boolean mLogToFile = true;
    public static boolean mOnlyKeepLastFile = false;
    public static String  mLogFilePrefix = "rtt-log-";
    /**
     * The listeners clamp the start to 0..200 and the increment to -10..10. Text that does not
     * parse sets either one to 0.
     */
    public static float mTrueRangeStart = 0.5f;
    public static float mTrueRangeIncrement = 0.5f;
    /**
     * The listener clamps this to 0..10000, and the debug log labels it msec. mTimerInterval uses
     * the same bounds and is logged in seconds.
     */
    public static int mRangingPeriod = 100;
    public static boolean mUseTimerToStop = true;
    public static int mTimerInterval = 10;
    /**
     * Saved and returned under the key TwoSided, and bound to the settings_use_RTT_switch widget.
     */
    public static boolean bTwoSidedFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (WifiRttScanX.DBG) Log.d(TAG, "onCreate() " + savedInstanceState + getString(R.string.create_attention));
        setContentView(R.layout.activity_settings);

        // Set before restoreState, which reads from it.
        mPrefs = getSharedPreferences("WifiRttScanX", Context.MODE_PRIVATE);
        // Loaded before initializeUiElements so that each widget starts with the stored value
        // rather than the initial field value.
        restoreState();

        initializeUiElements();

        // Replaces the default handler for every thread in the process, not just this activity.
        // The previous handler gets each exception afterwards and is put back in onDestroy.
        mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        if (WifiRttScanX.DBG) Log.v(TAG, "Set up uncaught exception handler");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Puts the earlier handler back only if ours is still installed, so a handler that other
        // code set later is not overwritten.
        if (Thread.getDefaultUncaughtExceptionHandler() == mUncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(mPreviousUncaughtExceptionHandler);
    }

    public void initializeUiElements()
    {
        TextView mVersionView = findViewById(R.id.settings_version);
        mVersionView.setText(String.format("%s %s", getString(R.string.version), "23.09.01"));

        Switch mLogToFileSwitch = findViewById(R.id.settings_log_to_file_switch);
        mLogToFileSwitch.setChecked(mLogToFile);
        // Each switch reads isChecked inside a click listener. The new value lives only in the
        // static field until onPause or the save button writes it to preferences.
        mLogToFileSwitch.setOnClickListener(v -> {
            mLogToFile = mLogToFileSwitch.isChecked();
            if (WifiRttScanX.DBG) Log.w(TAG, "LogToFileSwitch " + mLogToFile);
        });

        Switch mOnlyKeepLastFileSwitch = findViewById(R.id.settings_only_keep_last_file_switch);
        mOnlyKeepLastFileSwitch.setChecked(mOnlyKeepLastFile);
        mOnlyKeepLastFileSwitch.setOnClickListener(v -> {
            mOnlyKeepLastFile = mOnlyKeepLastFileSwitch.isChecked();
            if (WifiRttScanX.DBG) Log.w(TAG, "OnlyKeepLastFileSwitch " + mOnlyKeepLastFile);
        });

        Switch mUseTimerToStopSwitch = findViewById(R.id.settings_use_timer_to_stop_switch);
        mUseTimerToStopSwitch.setChecked(mUseTimerToStop);
        mUseTimerToStopSwitch.setOnClickListener(v -> {
            mUseTimerToStop = mUseTimerToStopSwitch.isChecked();
            if (WifiRttScanX.DBG) Log.w(TAG, "UseTimerToStopSwitch " + mUseTimerToStop);
        });

        Switch mTwoSidedSwitch = findViewById(R.id.settings_use_RTT_switch);
        mTwoSidedSwitch.setChecked(bTwoSidedFlag);
        mTwoSidedSwitch.setOnClickListener(v -> {
            bTwoSidedFlag = mTwoSidedSwitch.isChecked();
            if (WifiRttScanX.DBG) Log.w(TAG, "TwoSidedSwitch " + bTwoSidedFlag);
        });

        // Setup edit text field
        EditText mLogFilePrefixEditText = findViewById(R.id.settings_log_file_prefix_value);
        // The prefix is stored exactly as typed, including an empty string; it is not trimmed or
        // checked.
        mLogFilePrefixEditText.setText(mLogFilePrefix);
        mLogFilePrefixEditText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                mLogFilePrefix = String.valueOf(s);
                if (WifiRttScanX.DBG) Log.w(TAG, "afterTextChanged \"" + s + "\"");
            }
        });

        // Setup edit text field
        EditText mTrueRangeStartEditText = findViewById(R.id.settings_true_range_start_value);
        mTrueRangeStartEditText.setText(String.format("%s", mTrueRangeStart));
        // Fires on both gaining and losing focus and rewrites the text from the field, so after
        // leaving the box the user sees what was kept. For example, typing 250 leaves 200.0. The
        // setText call triggers afterTextChanged again, which reparses the same value.
        mTrueRangeStartEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mTrueRangeStartEditText.setText(String.format("%s", mTrueRangeStart));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  TrueRangeStart " + mTrueRangeStart);
        });
        mTrueRangeStartEditText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                try // parse textEdit input into a number and check it's in range
                {
                    // Runs after every keystroke. Typing 1.5 passes through 1 and then 1., both of
                    // which parse, before reaching 1.5. A cleared box makes parseFloat throw, and
                    // the catch sets the field to 0.
                    mTrueRangeStart = Float.parseFloat(String.valueOf(s));
                    mTrueRangeStart = MathUtils.clamp(mTrueRangeStart, 0f, 200f);
                }
                catch (Exception ex) { mTrueRangeStart = 0; }
                if (WifiRttScanX.DBG) Log.w(TAG, "afterTextChanged \"" + s + "\" TrueRangeStart " + mTrueRangeStart);
            }
        });

        // Setup edit text field
        EditText mTrueRangeIncrementEditText = findViewById(R.id.settings_true_range_increment_value);
        mTrueRangeIncrementEditText.setText(String.format("%s", mTrueRangeIncrement));
        mTrueRangeIncrementEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mTrueRangeIncrementEditText.setText(String.format("%s", mTrueRangeIncrement));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  TrueRangeIncrement " + mTrueRangeIncrement);
        });
        mTrueRangeIncrementEditText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                try // parse textEdit input into a number and check it's in range
                {
                    mTrueRangeIncrement = Float.parseFloat(String.valueOf(s));
                    // Negative increments are accepted; for example, -12 becomes -10.
                    mTrueRangeIncrement = MathUtils.clamp(mTrueRangeIncrement, -10f, 10f);
                }
                catch (Exception ex) { mTrueRangeIncrement = 0; }
                if (WifiRttScanX.DBG) Log.w(TAG, "afterTextChanged \"" + s + "\" TrueRangeIncrement " + mTrueRangeIncrement);
            }
        });

        // Setup edit text field
        EditText mRangingPeriodEditText = findViewById(R.id.settings_ranging_period_value);
        mRangingPeriodEditText.setText(String.format("%s", mRangingPeriod));
        mRangingPeriodEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mRangingPeriodEditText.setText(String.format("%s", mRangingPeriod));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  RangingPeriod " + mRangingPeriod);
        });
        mRangingPeriodEditText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                try // parse textEdit input into a number and check it's in range
                {
                    // parseInt rejects decimals and blanks, so 2.5 or an empty box gives 0, while
                    // 20000 is clamped to 10000.
                    mRangingPeriod = Integer.parseInt(String.valueOf(s));
                    mRangingPeriod = MathUtils.clamp(mRangingPeriod, 0, 10000);
                }
                catch (Exception ex) { mRangingPeriod = 0; }
                if (WifiRttScanX.DBG) Log.w(TAG, "afterTextChanged \"" + s + "\" RangingPeriod " + mRangingPeriod + " msec");
            }
        });

        // Setup edit text field
        EditText mTimerIntervalEditText = findViewById(R.id.settings_timer_interval_value);
        mTimerIntervalEditText.setText(String.format("%s", mTimerInterval));
        mTimerIntervalEditText.setOnFocusChangeListener((v, hasFocus) -> {
            mTimerIntervalEditText.setText(String.format("%s", mTimerInterval));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  TimerInterval " + mTimerInterval);
        });
        mTimerIntervalEditText.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                try // parse textEdit input into a number and check it's in range
                {
                    // Follows the same rule as the ranging period: clamped to 0..10000, and 0 on
                    // bad input.
                    mTimerInterval = Integer.parseInt(String.valueOf(s));
                    mTimerInterval = MathUtils.clamp(mTimerInterval, 0, 10000);
                }
                catch (Exception ex) { mTimerInterval = 0; }
                if (WifiRttScanX.DBG) Log.w(TAG, "afterTextChanged \"" + s + "\" TimerInterval " + mTimerInterval + " sec");
            }
        });

        // Setup edit text field
        TextView mBurstValueTextView = findViewById(R.id.ranging_burst_edit_value);
        TextView mBurstLabelTextView = findViewById(R.id.ranging_burst_label);
        // The label shows the allowed range from WifiRttScanX, which uses the same bounds as the
        // clamp in the listener below.
        mBurstLabelTextView.setText(String.format("%s (%d - %d)",
                                            getString(R.string.burst_label_activity_access_point_ranging_results),
                                            WifiRttScanX.nMinRttBurstSize, WifiRttScanX.nMaxRttBurstSize));
        mBurstValueTextView.setText(String.format("%s", WifiRttScanX.nRttBurstSize));
        mBurstValueTextView.setOnFocusChangeListener((v, hasFocus) -> {
            mBurstValueTextView.setText(String.format("%s", WifiRttScanX.nRttBurstSize));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  RttBurstSize " + WifiRttScanX.nRttBurstSize);
        });
        mBurstValueTextView.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                try // parse textEdit input into a number and check it's in range
                {
                    WifiRttScanX.nRttBurstSize = Integer.parseInt(String.valueOf(s));
                    WifiRttScanX.nRttBurstSize = MathUtils.clamp(WifiRttScanX.nRttBurstSize, WifiRttScanX.nMinRttBurstSize, WifiRttScanX.nMaxRttBurstSize);
                }
                catch (Exception ex) { WifiRttScanX.nRttBurstSize = WifiRttScanX.nDefaultRttBurstSize; }
                if (WifiRttScanX.DBG) Log.i(TAG, "afterTextChanged \"" + s + "\" RttBurstSize " + WifiRttScanX.nRttBurstSize);
            }
        });

        // Setup edit text field
        TextView mFilterValueTextView = findViewById(R.id.ranging_filter_edit_value);
        TextView mFilterLabelTextView = findViewById(R.id.ranging_filter_label);
        mFilterLabelTextView.setText(getString(R.string.filter_label_activity_access_point_ranging_results));
        mFilterValueTextView.setText(String.format("%s", WifiRttScanX.mThresholdDbm));
        mFilterValueTextView.setOnFocusChangeListener((v, hasFocus) -> {
            mFilterValueTextView.setText(String.format("%s", WifiRttScanX.mThresholdDbm));
            if (WifiRttScanX.DBG) Log.i(TAG, "onFocusChanged  ThresholdDbm " + WifiRttScanX.mThresholdDbm );
        });
        mFilterValueTextView.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s)
            {
                if (WifiRttScanX.DBG) Log.e(TAG, "Editable \"" + s + "\"");
                try // parse textEdit input into a number and check it's in range
                {
                    int nValue = Integer.parseInt(String.valueOf(s));
                    // The text is parsed into a local first, so invalid text leaves the previous
                    // threshold as it was. Valid numbers are clamped to -120..-10. Typing -75 goes
                    // through a lone minus sign (which throws and is logged), then -7 (stored as
                    // -10), then -75 (kept).
                    WifiRttScanX.mThresholdDbm = MathUtils.clamp(nValue, -120, -10);
                }
                catch (Exception ex) { Log.e(TAG, "Exception \"" + s + "\""); }
                if (WifiRttScanX.DBG) Log.i(TAG, "afterTextChanged \"" + s + "\" ThresholdDbm " + WifiRttScanX.mThresholdDbm);
            }
        });
    } // initializeUiElements()

    @Override
    public void onResume()
    {
        super.onResume();
        if (WifiRttScanX.DBG) Log.d(TAG, "onResume()");
        // Updates only the static fields, not the widgets. Because onPause saved the fields just
        // before, this normally reads back the same values.
        restoreState();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (WifiRttScanX.DBG) Log.d(TAG, "onPause()");
        // Saves whatever the listeners have written even if the save button was never pressed, so
        // edits also survive leaving the screen by Back.
        saveState();
    }

    /**
     * Saves, then hands every setting back to the caller with RESULT_OK under the same keys used
     * in the preferences file, and closes the screen. The extras are a second copy, because the
     * static fields already hold the values.
     */
    public void onSaveSettingsButtonClick(View view)
    {
        // Save values from dialogue
        saveState();
        String message = "onSaveSettingsButtonClick: - finish";
        if (WifiRttScanX.DBG) Log.w(TAG, message);

        // Send values from dialogue back to calling activity
        Intent result = new Intent();
        result.putExtra("LogToFile", mLogToFile);
        result.putExtra("OnlyKeepLastFile", mOnlyKeepLastFile);
        result.putExtra("LogFilePrefix", mLogFilePrefix);
        result.putExtra("TrueRangeStart", mTrueRangeStart);
        result.putExtra("TrueRangeIncrement", mTrueRangeIncrement);
        result.putExtra("RangingPeriod", mRangingPeriod);
        result.putExtra("UseTimerToStop", mUseTimerToStop);
        result.putExtra("TimerInterval", mTimerInterval);
        result.putExtra("TwoSided", bTwoSidedFlag);
        result.putExtra("RttBurstSize", WifiRttScanX.nRttBurstSize);
        result.putExtra("ThresholdDbm", WifiRttScanX.mThresholdDbm);

        setResult(RESULT_OK, result);
        // Finishing leads to onPause, which writes the preferences a second time.
        finish();
    }

    private static String stateSummary()
    {
        // Used only for the debug log in saveState.
        return "LogToFile: " + mLogToFile +
                " OnlyKeepLastFile: " + mOnlyKeepLastFile +
                " LogFilePrefix: \"" + mLogFilePrefix + "\"" +
                " TrueRangeStart: " + mTrueRangeStart +
                " TrueRangeIncrement: " + mTrueRangeIncrement +
                " RangingPeriod: " + mRangingPeriod +
                " UseTimerToStop: " + mUseTimerToStop +
                " TimerInterval: " + mTimerInterval +
                " TwoSided: " + bTwoSidedFlag +
                " RttBurstSize: " + WifiRttScanX.nRttBurstSize +
                " ThresholdDbm: " + WifiRttScanX.mThresholdDbm;
    }

    private static void saveState()
    {
        // commit writes synchronously and returns false on failure. A failure is logged but not
        // retried, and the in-memory fields keep their new values either way.
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("LogToFile", mLogToFile);
        ed.putBoolean("OnlyKeepLastFile", mOnlyKeepLastFile);
        ed.putString("LogFilePrefix", mLogFilePrefix);
        ed.putFloat("TrueRangeStart", mTrueRangeStart);
        ed.putFloat("TrueRangeIncrement", mTrueRangeIncrement);
        ed.putInt("RangingPeriod", mRangingPeriod);
        ed.putBoolean("UseTimerToStop", mUseTimerToStop);
        ed.putInt("TimerInterval", mTimerInterval);
        ed.putBoolean("TwoSided", bTwoSidedFlag);
        ed.putInt("RttBurstSize", WifiRttScanX.nRttBurstSize);
        ed.putInt("ThresholdDbm", WifiRttScanX.mThresholdDbm);
        if (!ed.commit())
        {
            Log.e(TAG, "Failed to write preferences to persistent storage");
        }
        if (WifiRttScanX.DBG) Log.d(TAG, "saveState: " + stateSummary());
    }

    private static void restoreState()
    {
        try
        {
            // If a key is stored with a different type, its getter throws ClassCastException. The
            // catch then leaves that field, and every field read after it, unchanged.
            mLogToFile = mPrefs.getBoolean("LogToFile", mLogToFile);
            mOnlyKeepLastFile = mPrefs.getBoolean("OnlyKeepLastFile", mOnlyKeepLastFile);
            mLogFilePrefix = mPrefs.getString("LogFilePrefix", mLogFilePrefix);
            mTrueRangeStart = mPrefs.getFloat("TrueRangeStart", mTrueRangeStart);
            mTrueRangeIncrement = mPrefs.getFloat("TrueRangeIncrement", mTrueRangeIncrement);
            mRangingPeriod = mPrefs.getInt("RangingPeriod", mRangingPeriod);
            mUseTimerToStop = mPrefs.getBoolean("UseTimerToStop", mUseTimerToStop);
            mTimerInterval = mPrefs.getInt("TimerInterval", mTimerInterval);
            bTwoSidedFlag = mPrefs.getBoolean("TwoSided", bTwoSidedFlag);
            WifiRttScanX.nRttBurstSize = mPrefs.getInt("RttBurstSize", WifiRttScanX.nRttBurstSize);
            WifiRttScanX.mThresholdDbm = mPrefs.getInt("ThresholdDbm", WifiRttScanX.mThresholdDbm);
        }
        catch (Exception ex) { Log.e(TAG, "RestoreState Exception " + ex); }
    }

    // ---------------------------------------------------------------------------------------------
    // Read a JSON file and return a String containing the formatted content

    static String readJsonFile(File jsonFile)
    {
        // Returns the kept lines joined with no separator, so positions that the JSON parser
        // reports refer to this joined string, not to lines in the file. Returns null if the file
        // is missing or cannot be read, and an empty string if it holds only blank or comment
        // lines.
        if (WifiRttScanX.DBG) Log.v(TAG, "" + jsonFile);
        StringBuilder JsonData = new StringBuilder(4096);
        try (InputStream inputStream = new FileInputStream(jsonFile);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader))
        {
            String line = bufferedReader.readLine();
            while (line != null)
            {
                if (!line.isEmpty()) // ignore lines starting with: # / ; %
                {
                    // Only the first character is tested, so an indented line such as "  // x"
                    // gets past this check. The // cut below then reduces it to its leading
                    // spaces.
                    char c = line.charAt(0);
                    if ((c != '#') && (c != '/') && (c != ';') && (c != '%'))
                    {
                        if (bFlushCommentsFlag) // remove '//' comments only
                        {
                            int iComment = line.indexOf("//");
                            // Index 0 cannot occur here because lines starting with '/' were
                            // already dropped. A "//" inside a string, such as a web address, has
                            // an odd number of unescaped quotes before it and is kept; the first
                            // "//" outside a string cuts the rest of the line.
                            while (iComment > 0 && line.substring(0, iComment).replaceAll("\\\\.", "").replaceAll("[^\"]", "").length() % 2 == 1)
                                iComment = line.indexOf("//", iComment + 1);
                            // For "u": "a//b", // c the first // is at index 7, with three quotes
                            // before it (odd), so the search moves on. The next one is at 13, with
                            // four quotes before it (even), so the line becomes "u": "a//b", with
                            // its trailing space.
                            if (iComment > 0)
                                line = line.substring(0, iComment);
                        }
                        JsonData.append(line);
                    }
                }
                line = bufferedReader.readLine();
            }
        }
        catch (FileNotFoundException fex)
        {
            if (WifiRttScanX.DBG) Log.w(TAG, "File " + jsonFile + " not found (readJsonFile)");
            return null;
        }
        catch (IOException ioex)
        {
            Log.e(TAG, "File " + jsonFile + " I/O exception (readJsonFile)");
            return null;
        }

        return JsonData.toString();
    } // end readJsonFile

    // ---------------------------------------------------------------------------------------
    // This is where parsing the JSON takes place.
    //
    public static JSONObject parseJsonString(String JsonData)
    {
        // Reparses a copy of the text that is edited more each round. positionAdd, positionRemove
        // and positionReplace remember where a comma was last inserted, removed or turned into a
        // colon, so an error at the same spot changes the kind of edit or ends the loop. Returns
        // the parsed object, or null when no edit leads to a successful parse.
        int perr = 0;
        int nCorrections = 0;
        int positionAdd = -1;
        int positionRemove = -1;
        int positionReplace = -1;

        JSONObject jsonObject = null;
        while (jsonObject == null)
        {
            try
            {
                jsonObject = new JSONObject(JsonData);
            }
            catch (JSONException e)
            {
                // logJSONException returns the reported character index, or -1. Subtracting 1
                // points at the character before the reported one. A -1 becomes -2, which skips
                // every repair and ends the loop with null.
                perr = logJSONException(e) - 1;
                if (perr >= 0)
                {
                    // Always look backwards for a place to insert a character
                    // failures seem to always be in recognizing the next key string
                    while ((perr >= 0) && (JsonData.charAt(perr) <= ' '))
                        perr--;
                    // Only white space before the error leaves no place to repair; the loop ends with null.
                    if (perr < 0)
                        break;
                    // For example, if the reported index is 10, perr starts at 9. If 9 is a space
                    // and 8 is a quote, perr stops at 8. A comma there that was not the last
                    // inserted one is deleted. A comma at the last insert position becomes a
                    // colon. Any other character gets a comma inserted in front of it, which
                    // shifts that character to index 9.
                    if (JsonData.charAt(perr) == ',' && perr != positionAdd)
                    {
                        JsonData = JsonData.substring(0, perr) + JsonData.substring(perr + 1);
                        Log.w(TAG, "Removing comma at " + perr + " (readJsonFile)");
                        positionRemove = perr;
                    }
                    else if (JsonData.charAt(perr) == ',' && perr == positionAdd)
                    {
                        JsonData = JsonData.substring(0, perr) + ":" + JsonData.substring(perr + 1);
                        Log.w(TAG, "Replacing comma at " + perr + " with colon  (readJsonFile)");
                        positionReplace = perr;
                    }
                    else
                    {
                        JsonData = JsonData.substring(0, perr) + "," + JsonData.substring(perr);
                        Log.w(TAG, "Adding a comma at " + perr + " (readJsonFile)");
                        positionAdd = perr;
                    }
                    // The loop stops without counting this round's edit when positionAdd equals
                    // the last removed or replaced position. Otherwise the edit is counted, and
                    // the loop reparses while fewer than four edits have been counted.
                    if (positionAdd == positionRemove)
                        Log.e(TAG, "not trying comma where we removed a comma " + positionAdd + " " + positionRemove);
                    else if (positionReplace >= 0 && positionAdd == positionReplace)
                        Log.e(TAG, "not trying a comma where we tried a colon " + positionAdd + " " + positionReplace);
                    else if (++nCorrections < 4)
                        continue;
                    else
                        Log.e(TAG, "Giving up - tried four changes to JSON code (readJsonFile)");
                }
            }
            // Reached on success, on an error with no usable position, or after a logged stop. In
            // every case except success, jsonObject is still null.
            break;
        }
        // Shown only when at least one edit was counted. A successful parse after edits is
        // reported as "MAY BE OK" because the parsed text differs from the file.
        if (nCorrections > 0)
        {
            String message = "Had trouble parsing JSON (" + nCorrections + ")  - result " +
                    ((jsonObject == null) ? "NOT OK" : "MAY BE OK");
            Log.e(TAG, message);
            Toast.makeText(WifiRttScanX.mainActivity, message, Toast.LENGTH_LONG).show();
        }
        return jsonObject;
    }

    // ---------------------------------------------------------------------------------------------
    // The point of this routine is that if a JSONException contains "at character NNNN" then it
    // shows the text immediately surrounding the character at this position

    static int logJSONException(JSONException je)
    {
        // Expects the message to contain "at character N of" followed by the input text. toString
        // puts the exception class name in front, so all offsets count from the start of that
        // prefix. For example, if the space after N is at index 42, the input starts at 46, and
        // character 12 of it sits at 46 + 12 = 58.
        String exString = je.toString();
        int nWindow = 64;
        if (exString.length() > nWindow)
            Log.e(TAG, "Unable to parse Json " + exString.substring(0, nWindow) + "...");
        else
            Log.e(TAG, "Unable to parse Json " + exString);
        String exSearch = "at character ";
        int indxStart = exString.indexOf(exSearch);
        if (indxStart < 0)
            return -1;
        indxStart += exSearch.length();
        int indxEnd = exString.indexOf(" ", indxStart);
        if (indxEnd < 0)
            return -1;
        String posString = exString.substring(indxStart, indxEnd);
        // Stays -1 if the number does not parse. The method also returns -1 when the computed
        // position lies past the end of the message, so callers get either an index into the input
        // or -1.
        int perr0 = -1;
        try
        {
            perr0 = Integer.parseInt(posString);
            int perr = perr0 + indxEnd + " of ".length();
            if (perr >= exString.length())
                return -1;
            // Each 64-character window is clipped at the start or end of the message instead of
            // indexing outside it.
            if (perr - nWindow > 0)
                Log.e(TAG, "Before: ..." + exString.substring(perr - nWindow, perr));
            else
                Log.e(TAG, "Before: " + exString.substring(0, perr));
            if (perr + nWindow < exString.length())
                Log.e(TAG, "After:  " + exString.substring(perr, perr + nWindow) + "...");
            else
                Log.e(TAG, "After:  " + exString.substring(perr));
        }
        catch (Exception pe)
        {
            Log.e(TAG, "Parse of " + exString.substring(indxStart, indxEnd) + " failed");
        }
        return perr0;
    }

    // ---------------------------------------------------------------------------------------------
    //
    // Handles actions triggered by exceptions in the code.
    //
    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler = null;

    /**
     * Runs on whichever thread threw. exceptionCount is static in WifiRttScanX and is read before
     * it is incremented, so only the first exception in the process writes a crash file. Later
     * ones just finish this activity and pass the exception to the previous handler.
     */
    public final Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = (thread, ex) ->
    {
        Log.e(TAG, "UnCaughtExceptionHandler " + WifiRttScanX.exceptionCount);

        // increment the exception count
        // if this is not the first exception then exit the activity
        // else write exception trace to file

        if (WifiRttScanX.exceptionCount++ > 0)
        {
            finish();
            if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
            return;
        }
        try
        {
            // write to the data file
            WifiRttScanX.dataCrashOut = WifiRttScanX.setupCrashFile(getString(R.string.crash_file_directory));
            // The report opens with the app name and version, followed by a blank line.
            WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "WifiRttScanX " + WifiRttScanX.appVersionInfo() + "\n\n");

            // write the trace to file
            Throwable cause = ex;
            // Walks the cause chain. The top throwable is labelled "Exception:" and each nested
            // cause "Caused by:". Each label is followed by the throwable's toString and one
            // "file:line>> method()" line per stack frame.
            while (cause != null)
            {
                if (cause == ex)
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "Exception: ");
                else
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "Caused by: ");
                WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, cause + "\n\n");
                StackTraceElement[] trace = cause.getStackTrace();
                for (StackTraceElement element : trace)
                {
                    WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, element.getFileName() + ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n");
                }
                WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, "\n");
                cause = cause.getCause(); // grab the Exception, the Caused by etc.
            }
            // Device and build details come after the last cause.
            WifiRttScanX.writeCrashString(WifiRttScanX.dataCrashOut, WifiRttScanX.buildInfo());
        }
        catch (Exception e1)
        {
            Log.e(TAG, "Exception " + e1);
        }
        finally
        {
            // Runs even when a write threw part way through, so the crash file is always handed to
            // closeCrashFile.
            WifiRttScanX.closeCrashFile(WifiRttScanX.dataCrashOut);
        }
        Log.e(TAG, "Exiting after writing unhandled exception - finish");
        finish();
        // The platform's handler ends the process; without it the dead main thread leaves the app frozen.
        if (mPreviousUncaughtExceptionHandler != null) mPreviousUncaughtExceptionHandler.uncaughtException(thread, ex);
    }; // mUncaughtExceptionHandler
}
