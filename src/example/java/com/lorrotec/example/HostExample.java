/*
 * Reads a JSON array of calls from the file named by the calls system property, runs each through
 * one Host, and after every call prints the results that have newly arrived on any callback so
 * far. Because a callback that keeps itself open can receive results during later calls, printing
 * scans every earlier callback again, not only the newest one.
 */
package com.lorrotec.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the plugins as their host does, under Robolectric. It executes the calls listed
 * in the JSON file named by -Dcalls, each [service, action, args], and prints every result each
 * callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        Host host = new Host(null);
        List<String> names = new ArrayList<String>();
        List<List<PluginResult>> callbacks = new ArrayList<List<PluginResult>>();
        List<Integer> printed = new ArrayList<Integer>();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            // A call given as only [service, action] gets an empty argument array. Otherwise the
            // third element is turned back into its JSON text.
            String args = call.length() > 2 ? call.get(2).toString() : "[]";
            names.add(call.getString(0) + "." + call.getString(1));
            callbacks.add(host.execute(call.getString(0), call.getString(1), args));
            // Holds how many of this callback's results are already printed, so each result is
            // printed once even though the list keeps growing.
            printed.add(0);
            for (int c = 0; c < callbacks.size(); c++) {
                List<PluginResult> results = callbacks.get(c);
                for (int r = printed.get(c); r < results.size(); r++) {
                    PluginResult result = results.get(r);
                    // getStatus gives the enum's ordinal, which is mapped back to its Status
                    // constant for printing.
                    System.out.println(names.get(c) + " -> " + PluginResult.Status.values()[result.getStatus()] + ", message "
                            + result.getMessage() + ", keepCallback " + result.getKeepCallback());
                }
                printed.set(c, results.size());
            }
        }
    }
}
