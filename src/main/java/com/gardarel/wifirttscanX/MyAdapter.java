/*
 * Maps ScanResult Wi-Fi standard codes to short names, and reads the standard from a scan result
 * only on API levels that report it.
 */
package com.gardarel.wifirttscanX;

import android.net.wifi.ScanResult;
import android.os.Build;

/** MyAdapter - names of the Wi-Fi standards of a ScanResult
 */
public class MyAdapter {

    /** name of a ScanResult.WIFI_STANDARD_* value */
    public static String wifiStandardToString(int wifiStandard) {
        // Codes not listed, including WIFI_STANDARD_UNKNOWN, map to unknown; one legacy name
        // covers 11a, 11b and 11g together.
        switch (wifiStandard) {
            case ScanResult.WIFI_STANDARD_LEGACY: return "11a/b/g";
            case ScanResult.WIFI_STANDARD_11N: return "11n";
            case ScanResult.WIFI_STANDARD_11AC: return "11ac";
            case ScanResult.WIFI_STANDARD_11AX: return "11ax";
            case ScanResult.WIFI_STANDARD_11AD: return "11ad";
            case ScanResult.WIFI_STANDARD_11BE: return "11be";
            default: return "unknown";
        }
    }

    /** the access point's Wi-Fi standard, for the CSV's Standard column */
    public static String extractWifiMode(ScanResult scanResult) {
        // getWifiStandard exists from API 30. Earlier versions give the unknown standard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return wifiStandardToString(ScanResult.WIFI_STANDARD_UNKNOWN);
        // From API 30 the standard is used as reported, so the fixture's access point, set to
        // 11AC, shows as 11ac.
        return wifiStandardToString(scanResult.getWifiStandard());
    }
}
