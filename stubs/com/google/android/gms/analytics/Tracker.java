// Stand-in for the Google Analytics service's tracker: it keeps the hits it is sent, and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
