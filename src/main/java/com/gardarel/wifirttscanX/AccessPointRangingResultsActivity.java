/*
 * Chooses the RTT preamble for an access point from its scan result, turns a preamble value into a
 * short label, and adds the access point to a ranging request builder in two-sided or one-sided
 * form. getPreamble uses the reported Wi-Fi standard first. It falls back to the channel width
 * when that standard is unknown or cannot be read.
 */
package com.gardarel.wifirttscanX;

import static com.gardarel.wifirttscanX.WifiRttScanX.isAtLeastTiramisu;

import android.net.wifi.ScanResult;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.ResponderConfig;
import android.os.Build;

/** AccessPointRangingResultsActivity - preamble and ranging request helpers for one access point
 */
public class AccessPointRangingResultsActivity {

    /** the ranging preamble the access point supports, from its standard and channel width */
    public static int getPreamble(ScanResult scanResult) {
        // Starts as unknown so that below API 30, where getWifiStandard is absent, the first
        // switch matches nothing and the channel width decides.
        int wifiStandard = ScanResult.WIFI_STANDARD_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wifiStandard = scanResult.getWifiStandard();
        }
        // Standards not listed here, such as legacy or 11ad, also fall through to the width
        // switch. For example, the fixture's 11ac access point gets VHT here, while with an
        // unknown standard its 40 MHz width would give HT.
        switch (wifiStandard) {
            case ScanResult.WIFI_STANDARD_11BE: return ResponderConfig.PREAMBLE_EHT;
            case ScanResult.WIFI_STANDARD_11AX: return ResponderConfig.PREAMBLE_HE;
            case ScanResult.WIFI_STANDARD_11AC: return ResponderConfig.PREAMBLE_VHT;
            case ScanResult.WIFI_STANDARD_11N: return ResponderConfig.PREAMBLE_HT;
        }
        // Unknown standard: the widest preamble the channel width allows.
        switch (scanResult.channelWidth) {
            case LoggingActivity.CHANNEL_WIDTH_320MHZ: return ResponderConfig.PREAMBLE_EHT;
            case LoggingActivity.CHANNEL_WIDTH_80MHZ:
            case LoggingActivity.CHANNEL_WIDTH_160MHZ:
            // Every width of 80 MHz or more except 320 maps to VHT, not HE, because width alone
            // cannot tell 11ac from 11ax.
            case LoggingActivity.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return ResponderConfig.PREAMBLE_VHT;
            case LoggingActivity.CHANNEL_WIDTH_40MHZ: return ResponderConfig.PREAMBLE_HT;
            // Any other width, including 20 MHz, gets the legacy preamble.
            default: return ResponderConfig.PREAMBLE_LEGACY;
        }
    }

    /**
     * Labels the values getPreamble returns; the logging screen shows this label in brackets after
     * the standard, as in 11ac (VHT). Any other value gives unknown rather than an error.
     */
    public static String decodePreamble(int preamble) {
        switch (preamble) {
            case ResponderConfig.PREAMBLE_LEGACY: return "LEGACY";
            case ResponderConfig.PREAMBLE_HT: return "HT";
            case ResponderConfig.PREAMBLE_VHT: return "VHT";
            case ResponderConfig.PREAMBLE_HE: return "HE";
            case ResponderConfig.PREAMBLE_EHT: return "EHT";
            default: return "unknown";
        }
    }

    /** add the access point to the request: two-sided (802.11mc) when twoSided, else one-sided
     * where the platform offers it
     */
    public static void addScanResultToRangeRequest(RangingRequest.Builder builder, ScanResult scanResult, boolean twoSided) {
        // Below API 33 the one-sided builder call does not exist, so the access point is added as
        // an 802.11mc responder even when twoSided is false.
        if (twoSided || !isAtLeastTiramisu())
            builder.addAccessPoint(scanResult);
        else
            builder.addNon80211mcCapableAccessPoint(scanResult);
    }
}
