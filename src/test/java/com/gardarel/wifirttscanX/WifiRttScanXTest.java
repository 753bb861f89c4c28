/*
 * Robolectric tests that drive the app's screens through a fixture. The launcher asks for location
 * and nearby-Wi-Fi permissions and lists scan results. A chosen row opens the logging screen with
 * that result, and both screens' menus lead to settings. The crash tests install a recording
 * default handler before any screen is set up. This lets the app's own handler, found as the
 * default afterwards, write a crash file under the external files directory, finish the screen and
 * then pass the exception on to the recorder.
 */
package com.gardarel.wifirttscanX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WifiRttScanXTest extends Fixture {

    /** Also the README's command to start the app in its host. */
    @Test
    public void startListsAccessPointsOpensLoggingAndSettings() {
        startApp(false, scan(BSSID, -60), scan("66:77:88:99:aa:bb", -110));
        // The permissions must be requested together, in exactly this order.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);
        // Only one of the two scan results becomes a row.
        assertEquals(1, list().getAdapter().getCount());
        // A row is the SSID, a newline, the BSSID, two spaces and the RSSI with "dBm".
        assertEquals("lab\n" + BSSID + "  -60 dBm", list().getAdapter().getItem(0));

        Intent intent = chooseFirstRow();
        assertEquals(LoggingActivity.class.getName(), intent.getComponent().getClassName());
        // The typed getParcelableExtra overload needs API 33 or later at runtime.
        ScanResult chosen = intent.getParcelableExtra("com.gardarel.wifirttscanX.extra.SCAN_RESULT", ScanResult.class);
        assertEquals(BSSID, chosen.BSSID);
        // The logging screen is built from the captured intent, so this checks that it reads the
        // extra back.
        LoggingActivity logging = Robolectric.buildActivity(LoggingActivity.class, intent).setup().get();
        assertEquals(BSSID, ((TextView) logging.findViewById(R.id.logging_bssid)).getText().toString());

        assertMenuOpensSettings(launcher);
        assertMenuOpensSettings(logging);
    }

    private static void assertMenuOpensSettings(androidx.appcompat.app.AppCompatActivity activity) {
        // A bare MenuBuilder lets onCreateOptionsMenu be called directly; its first item must be
        // Settings.
        Menu menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        assertEquals(SettingsActivity.class.getName(), chooseSettings(activity).getComponent().getClassName());
    }

    @Test
    public void crashOnLoggingScreenWritesCrashFile() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // This must run before openLogging, or the app's handler would not pass the crash on to
        // this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        LoggingActivity logging = openLogging(true);
        Exception ex = new IllegalStateException("outer", new java.io.IOException("inner"));
        // This calls whatever handler is now the default, which is the app's.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
        assertTrue(logging.isFinishing());
        // The same instance is passed on, and only once.
        assertEquals(List.of(ex), passedOn);
        File[] crashes = new File(app.getExternalFilesDir(null), "crashes").listFiles();
        assertEquals(1, crashes.length);
        String text = new String(Files.readAllBytes(crashes[0].toPath()));
        // The file starts with a header and a blank line, then "Exception: " and the throwable's
        // toString.
        assertTrue(text, text.startsWith("WifiRttScanX 23.09.01 (230901)\n\nException: java.lang.IllegalStateException: outer\n\n"));
        assertTrue(text, text.contains("\nCaused by: java.io.IOException: inner\n\n"));
        // The trace includes this test's file because the exception was created here.
        assertTrue(text, text.contains("WifiRttScanXTest.java:"));
        assertTrue(text, text.endsWith(WifiRttScanX.buildInfo()));
    }

    /** The settings screen's handler works before the logging screen ever ran; a second crash writes no file; both are passed on. */
    @Test
    public void crashOnSettingsScreenWritesOnceThenOnlyFinishes() throws Exception {
        List<String> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e.getMessage()));
        startApp(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("first"));
        File crashDir = new File(app.getExternalFilesDir(null), "crashes");
        File[] crashes = crashDir.listFiles();
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("Exception: java.lang.RuntimeException: first"));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first file is deleted, so an empty directory afterwards proves the second crash
        // wrote nothing.
        assertTrue(crashes[0].delete());
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("second"));
        assertTrue(again.isFinishing());
        assertEquals(0, crashDir.listFiles().length);
        assertTrue(settings.isFinishing());
        // The second crash is still passed on, after the first.
        assertEquals(List.of("first", "second"), passedOn);
    }
}
