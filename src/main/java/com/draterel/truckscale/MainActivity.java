/*
 * The app's one screen, built in code with Ui: a status card that follows ScaleLink's state, a card
 * with the latest reading, a button per box when the user has to choose one, a command field with
 * Send and the last reply, and Forget scale. It listens to the shared link from onStart to onStop
 * and, on Android 12 and later, asks for the Bluetooth permissions before starting it.
 */
package com.draterel.truckscale;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity implements ScaleLink.Listener {

    /**
     * The one shared link from ScaleLink.get; this activity only listens to it between onStart and
     * onStop, so state changes while the app is stopped reach no screen.
     */
    private ScaleLink link;
    private LinearLayout statusCard, readingCard, chooser;
    private TextView status, reply;
    private EditText command;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        link = ScaleLink.get(this);
        LinearLayout root = Ui.column(this);
        int p = Ui.dp(this, 16); root.setPadding(p, p, p, p);

        statusCard = Ui.card(this, Ui.RED);
        status = Ui.text(this, "", 18, Ui.RED);
        statusCard.addView(status, Ui.matchWrap());
        root.addView(statusCard, Ui.gapBelow(this, 12));

        readingCard = Ui.card(this, Ui.BORDER);
        root.addView(readingCard, Ui.gapBelow(this, 12));

        chooser = Ui.column(this);
        root.addView(chooser, Ui.gapBelow(this, 12));

        LinearLayout send = Ui.row(this);
        command = new EditText(this);
        command.setTextColor(Color.WHITE);
        send.addView(command, Ui.weight());
        // When send returns false the text is not sent and "Not connected" is shown at once; a
        // true result shows nothing here, and the answer arrives later through onReply.
        send.addView(Ui.button(this, "Send", v -> {
            if (!link.send(command.getText().toString())) reply.setText("Not connected");
        }));
        root.addView(send, Ui.gapBelow(this, 8));
        reply = Ui.text(this, "", 14, Ui.BLUE);
        root.addView(reply, Ui.gapBelow(this, 12));

        root.addView(Ui.button(this, "Forget scale", v -> link.forgetDevice()), Ui.matchWrap());

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.addView(root);
        setContentView(scroll);
    }

    @Override protected void onStart() {
        super.onStart();
        // The listener is added before start, so the first state the link reports already reaches
        // the status card.
        link.addListener(this);
        String[] missing = missingPermissions();
        // The link is not started here while a permission is missing; it is started from
        // onRequestPermissionsResult once both are granted.
        if (missing.length > 0) requestPermissions(missing, 1);
        else link.start();
    }

    @Override protected void onStop() {
        link.removeListener(this);
        super.onStop();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // The code and results arrays are ignored and the grants are checked again, so a partial
        // grant such as {0, -1} leaves the link unstarted and the next onStart asks again.
        if (missingPermissions().length == 0) link.start();
    }

    /** Android 12 and later: the Bluetooth permissions the link needs and has not been given. */
    private String[] missingPermissions() {
        List<String> m = new ArrayList<>();
        // Before Android 12 (S) nothing is checked and an empty array comes back, so onStart
        // starts the link straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (String p : new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) m.add(p);
        }
        return m.toArray(new String[0]);
    }

    // ============ ScaleLink.Listener ============

    @Override public void onState(ScaleLink.State s, String detail) {
        // CONNECTED is green, OFF is red, and every other state is amber; the same colour goes to
        // the text and the card border.
        int color = s == ScaleLink.State.CONNECTED ? Ui.GREEN : s == ScaleLink.State.OFF ? Ui.RED : Ui.AMBER;
        // Only CONNECTED replaces detail with the device name; every other state shows the detail
        // text the link passed in.
        status.setText(s == ScaleLink.State.CONNECTED ? "CONNECTED\n" + link.deviceName() : detail);
        status.setTextColor(color);
        Ui.setCardBorder(statusCard, color);
        // The choice buttons are cleared once any box is connected, including one picked with a
        // choice button.
        if (s == ScaleLink.State.CONNECTED) chooser.removeAllViews();
    }

    @Override public void onData(JSONObject d) {
        // The card is rebuilt from scratch for each reading, one line per key in the object's
        // iteration order, so a key missing from the new reading disappears from the screen.
        readingCard.removeAllViews();
        for (Iterator<String> keys = d.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = d.opt(k);
            // Numbers go through Ui.lb and everything else through String.valueOf; for example
            // {"gross":12345.6,"unit":"lb"} gives "gross  12,346" and "unit  lb".
            String shown = v instanceof Number ? Ui.lb(((Number) v).doubleValue()) : String.valueOf(v);
            readingCard.addView(Ui.text(this, k + "  " + shown, 22, Color.WHITE), Ui.matchWrap());
        }
    }

    @Override public void onReply(JSONObject r) {
        reply.setText(r.toString());
    }

    /**
     * devs and names are read as parallel lists, index i of one matching index i of the other, so
     * names must be at least as long as devs.
     */
    @Override public void onChoose(List<BluetoothDevice> devs, List<String> names) {
        chooser.removeAllViews();
        for (int i = 0; i < devs.size(); i++) {
            BluetoothDevice d = devs.get(i);
            String name = names.get(i);
            // d and name are fresh per iteration, so each button passes its own pair to
            // link.choose.
            chooser.addView(Ui.button(this, name, v -> link.choose(d, name)), Ui.gapBelow(this, 8));
        }
    }
}
