/*
 * main puts the calls file's path in a system property and runs the single play test through
 * JUnitCore, printing each failure's trace and exiting 0 only on success. The test installs the
 * key store provider and starts WorkManager before it builds MainActivity, then turns each line
 * into a method name and arguments, sends them with Host.call, drains queued work and prints the
 * reply, so one line's work is done before the next line is read.
 */
package com.dorvafen.wallsync;

import devicekeystore.AndroidKeyStoreProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: creates MainActivity under Robolectric and plays the Dart side. Each line of the
 * file named on the command line is `method {json arguments}`, `method "bare string"` or `method`.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(String[] args) {
        // The test runs under the runner rather than in main, so the path reaches it through this
        // property; args[0] must be given.
        System.setProperty("wallsync.calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        AndroidKeyStoreProvider.install();
        Host.startWorkManager();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wallsync.calls")))) {
            line = line.trim();
            // Lines are trimmed first, so an indented # still marks a comment.
            if (line.isEmpty() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            // Example: setTheme {"id": 3} gives the method setTheme and the rest {"id": 3}, while
            // ping, which has no space, gives the method ping and an empty rest, so null is sent.
            String method = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            Object arguments = null;
            // Nested objects and arrays stay JSONObject and JSONArray values inside the map.
            if (rest.startsWith("{")) {
                JSONObject json = new JSONObject(rest);
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
                arguments = map;
            } else if (rest.startsWith("\"")) {
                // Wrapping the quoted text in brackets lets JSONArray undo its escapes; a rest
                // that starts with neither a brace nor a quote is dropped and null is sent.
                arguments = new JSONArray("[" + rest + "]").getString(0);
            }
            Object reply = Host.call(activity, method, arguments);
            Host.runQueuedWork(activity);
            System.out.println(method + " -> " + reply);
        }
    }
}
