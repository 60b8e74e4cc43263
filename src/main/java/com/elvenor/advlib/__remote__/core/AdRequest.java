package com.elvenor.advlib.__remote__.core;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

/** One video ad, made from the ad's Bundle (its search_id). */
public class AdRequest {

    private final Bundle databundle;

    public AdRequest(Bundle _databundle) {
        databundle = _databundle;
    }

    /** Reports that the video has been shown up to this second. */
    public void onScaledShowedReport(int second) {
        // TreeMap keeps the keys sorted, so SingleReport always builds this query in the same key
        // order.
        Map<String, String> plead_data = new TreeMap<>();
        // A Bundle without search_id reports "n/a" instead of null.
        plead_data.put("iclicashsid", databundle.getString("search_id", "n/a"));
        plead_data.put("os", "Android");
        plead_data.put("v", "1.6.0");
        plead_data.put("timestamp", String.valueOf(System.currentTimeMillis()));
        plead_data.put("t", "vshow");
        plead_data.put("op1", String.valueOf(second));
        ICliUtils.SingleReport(plead_data);
    }
}
