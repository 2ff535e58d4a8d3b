/*
 * Runs MainActivity under Robolectric as a command-line host. main runs this class through JUnit
 * so that the runner sets up the Android environment, and run() feeds each input line to Page.call
 * and prints its answer.
 */
package com.alteria.hr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the app under Robolectric, its host on this machine, and does the page's part.
 * Reads one PhonePunch call a line from standard input, {"method": ..., "options": {...}}, and prints
 * each answer as one line: "data {...}" or "error {...}".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The exit status is 0 when run() finished without an exception, else 1.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Page page = Page.open();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines are skipped and print nothing.
            if (line.isBlank()) continue;
            JSONObject answer;
            try {
                JSONObject call = new JSONObject(line);
                answer = page.call(call.getString("method"), call.optJSONObject("options"));
            } catch (org.json.JSONException e) {
                // Unparsable input or a missing method gives an error object without success,
                // which the error branch prints with the parser's message.
                answer = new JSONObject().put("error", new JSONObject().put("message", e.getMessage()));
            }
            if (answer == null) {
                // Page.answer gives null when no answer came within its minute of device time.
                System.out.println("error {\"message\":\"no answer yet\"}");
            } else if (answer.optBoolean("success")) {
                // A success without data prints {}.
                System.out.println("data " + (answer.has("data") ? answer.get("data") : "{}"));
            } else {
                System.out.println("error " + answer.getJSONObject("error"));
            }
            // Flushed after each line, so a process reading the output sees each answer at once.
            System.out.flush();
        }
    }
}
