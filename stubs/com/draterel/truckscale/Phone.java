/*
 * STAND-IN for the phone: runs the app's launcher activity, MainActivity, under Robolectric with
 * stand-in scale boxes (ScaleBox) and drives it from standard input, one event a line (README).
 * After each line it prints the screen as text: each visible TextView's text, a button as [label],
 * the text field as <text>, then a line ---.
 */
package com.draterel.truckscale;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Phone.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, ScaleBox> boxes = new HashMap<>();
    private ActivityController<MainActivity> app;
    private boolean open;
    private ShadowActivity.PermissionsRequest answered;

    @Test public void run() throws Exception {
        shadowOf(ScaleBox.adapter()).setEnabled(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String complaint = event(line);
            if (complaint != null) System.out.println("? " + complaint + ": " + line);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.print(open ? screen(app.get().findViewById(android.R.id.content)) : "");
            System.out.println("---");
            System.out.flush();
        }
    }

    /** Carries out one event; returns a complaint, or null. */
    private String event(String line) {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "open":
                if (open) return "already open";
                app = app == null ? Robolectric.buildActivity(MainActivity.class).create().start().resume()
                                  : app.restart().resume();
                open = true;
                allowPermissions();
                return null;
            case "leave":
                if (!open) return "not open";
                app.pause().stop();
                open = false;
                return null;
            case "bluetooth":
                if (!arg.equals("on") && !arg.equals("off")) return "say bluetooth on or bluetooth off";
                shadowOf(ScaleBox.adapter()).setEnabled(arg.equals("on"));
                return null;
            case "box": {
                String[] a = arg.split("\\s+", 2);
                if (a.length < 2) return "say box ADDRESS NAME";
                ScaleBox b = boxes.get(a[0]);
                if (b == null) {
                    try { b = new ScaleBox(a[0], a[1]); } catch (IllegalArgumentException e) { return "bad address"; }
                    boxes.put(a[0], b);
                }
                b.powerOn();
                return null;
            }
            case "off": {
                ScaleBox b = boxes.get(arg);
                if (b == null) return "no such box";
                b.powerOff();
                return null;
            }
            case "weigh": {
                String[] a = arg.split("\\s+", 2);
                ScaleBox b = boxes.get(a[0]);
                if (b == null || a.length < 2) return "say weigh ADDRESS JSON for a known box";
                b.weigh(a[1]);
                return null;
            }
            case "tap": {
                View v = open ? find(app.get().findViewById(android.R.id.content), Button.class, arg) : null;
                if (v == null) return "no such button";
                v.performClick();
                return null;
            }
            case "type": {
                View v = open ? find(app.get().findViewById(android.R.id.content), EditText.class, null) : null;
                if (v == null) return "no text field";
                ((EditText) v).setText(arg);
                return null;
            }
            case "wait":
                try {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(Double.parseDouble(arg) * 1000)));
                } catch (NumberFormatException e) { return "say wait SECONDS"; }
                return null;
            default:
                return "unknown event";
        }
    }

    /** The user allows what the app asks for. */
    private void allowPermissions() {
        ShadowActivity.PermissionsRequest r = shadowOf(app.get()).getLastRequestedPermission();
        // Each request is answered once, so reopening the app without a new request changes
        // nothing.
        if (r == null || r == answered) return;
        answered = r;
        shadowOf(app.get().getApplication()).grantPermissions(r.requestedPermissions);
        // Every requested permission is granted in full at once, unlike a real phone, where the
        // user can refuse some or all of them, so the app is never seen here without its Bluetooth
        // permissions.
        int[] granted = new int[r.requestedPermissions.length];   // all PERMISSION_GRANTED (0)
        app.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
    }

    /** The first visible view of that type (and label, when given) in layout order. */
    static View find(View v, Class<?> type, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && (label == null || ((TextView) v).getText().toString().equals(label))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), type, label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The screen as text, a line a view: text, [button], <text field>. */
    static String screen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof EditText) return "<" + ((EditText) v).getText() + ">\n";
        if (v instanceof Button) return "[" + ((Button) v).getText() + "]\n";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) b.append(screen(g.getChildAt(i)));
        }
        return b.toString();
    }
}
