/*
 * Runs MainActivity under Robolectric against ScaleBox scale boxes and checks what the user would
 * see, reading the screen as text through Phone.screen and the link through state() and
 * savedAddress(). Time only moves when idle advances the main looper's clock, so the scan, pick,
 * connect, retry and shutdown delays are checked by stepping just before and just past each one.
 * phone() clears ScaleLink's static singleton and grants both Bluetooth permissions with the
 * adapter on, so each test starts from a new link in a ready phone. open() creates the activity
 * the first time and restarts the same one after leave(), which models leaving the app and coming
 * back.
 */
package com.draterel.truckscale;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What the app does, through MainActivity with stand-in scale boxes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test creates its ScaleBox objects with one of these two addresses.
     */
    private static final String NORTH = "00:11:22:33:44:01", SOUTH = "00:11:22:33:44:02";
    private ActivityController<MainActivity> app;

    @Before public void phone() throws Exception {
        // ScaleLink's singleton outlives a test; each test starts with a fresh link.
        Field f = ScaleLink.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        shadowOf(ScaleBox.adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    }

    private void open() {
        // setup() takes a new activity through create, start and resume; after leave() paused and
        // stopped it, restart().resume() brings back the same activity and views, and idle(0) then
        // runs the tasks already due.
        app = app == null ? Robolectric.buildActivity(MainActivity.class).setup() : app.restart().resume();
        idle(0);
    }
    private void leave() { app.pause().stop(); }
    private static void idle(double seconds) {
        // Advances the looper clock and runs every task that falls due; seconds are rounded to
        // milliseconds, so idle(3.5) moves 3500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }
    private static ScaleBox box(String address, String name) {
        ScaleBox b = new ScaleBox(address, name);
        // Powering on advertises at once to any running scan, then once a second.
        b.powerOn();
        return b;
    }
    private View root() { return app.get().findViewById(android.R.id.content); }
    private String screen() { return Phone.screen(root()); }
    private void tap(String label) {
        // Phone.find gives the first visible Button whose text is exactly the label; when none
        // matches it returns null, so the click throws and fails the test.
        Phone.find(root(), Button.class, label).performClick();
        idle(0);
    }
    private ScaleLink link() { return ScaleLink.get(app.get()); }
    private String saved() { return link().savedAddress(); }

    @Test public void findsTheOnlyBoxAndConnects() {
        ScaleBox b = box(NORTH, "Truck 7");
        b.weigh("{\"gross\":12345.6}");
        open();
        assertTrue(screen(), screen().startsWith("Looking for the scale box…\n"));
        // At 3.5 s the link is still scanning; by 4 s it has picked the only box and connected.
        idle(3.5);
        assertEquals(ScaleLink.State.SCANNING, link().state());
        idle(0.5);
        // The reading set before open comes through the first read after connecting, and 12345.6
        // is rounded and grouped to 12,346.
        assertTrue(screen(), screen().startsWith("CONNECTED\nTruck 7\ngross  12,346\n"));   // the first read
        assertEquals(NORTH, saved());
    }

    @Test public void showsLiveReadingsAndIgnoresEmptyOnes() {
        ScaleBox b = box(NORTH, "Truck 7");
        open();
        idle(4);
        b.weigh("{\"gross\":30500,\"unit\":\"lb\"}");
        idle(0);
        assertTrue(screen(), screen().contains("gross  30,500\nunit  lb\n"));
        // An empty reading leaves the last one on screen.
        b.weigh("{}");
        idle(0);
        assertTrue(screen(), screen().contains("gross  30,500\nunit  lb\n"));
    }

    @Test public void letsTheUserChooseAmongBoxesAndKeepsToTheChoice() {
        box(NORTH, "North");
        ScaleBox south = box(SOUTH, "South");
        open();
        idle(4);
        // With two boxes advertising, a button per box is shown instead of connecting.
        assertTrue(screen(), screen().startsWith("Choose your scale\n[North]\n[South]\n"));
        tap("South");
        // Right after the status comes the text field's <…> line, so neither a reading line nor a
        // choice button is shown.
        assertTrue(screen(), screen().startsWith("CONNECTED\nSouth\n<"));   // the choice buttons went
        assertEquals(SOUTH, saved());
        // From then on only South is looked for: North, still advertising, is ignored.
        south.powerOff();
        // Ten seconds after South goes off, the status still looks for South by name.
        idle(10);
        assertTrue(screen(), screen().startsWith("Looking for South\n"));
        south.powerOn();
        idle(0);
        assertTrue(screen(), screen().startsWith("CONNECTED\nSouth\n"));
    }

    @Test public void forgetScaleAsksAgain() {
        box(NORTH, "North");
        box(SOUTH, "South");
        open();
        idle(4);
        tap("North");
        tap("Forget scale");
        // Forget clears the saved address and scanning starts again for any box.
        assertNull(saved());
        assertTrue(screen(), screen().startsWith("Looking for the scale box…\n"));
        idle(4);
        assertTrue(screen(), screen().startsWith("Choose your scale\n[North]\n[South]\n"));
    }

    @Test public void sendsCommandsAndShowsReplies() {
        open();
        ((EditText) Phone.find(root(), EditText.class, null)).setText("{\"zero\":true}");
        tap("Send");
        // No box is connected yet, so send fails and the reply line reads "Not connected".
        assertTrue(screen(), screen().contains("[Send]\nNot connected\n"));
        box(NORTH, "Truck 7");
        idle(4);
        tap("Send");
        // Valid JSON comes back echoed under "echo" with ok true.
        assertTrue(screen(), screen().contains("[Send]\n{\"ok\":true,\"echo\":{\"zero\":true}}\n"));
        ((EditText) Phone.find(root(), EditText.class, null)).setText("zero");
        tap("Send");
        // "zero" does not parse as JSON, so the box answers with ok false.
        assertTrue(screen(), screen().contains("[Send]\n{\"ok\":false,\"error\":\"not JSON\"}\n"));
    }

    @Test public void reconnectsAfterALostConnection() {
        ScaleBox b = box(NORTH, "Truck 7");
        open();
        idle(4);
        b.powerOff();
        idle(0);
        assertTrue(screen(), screen().startsWith("Connection lost, reconnecting\n"));
        idle(1.5);
        // Within 1.5 s of the loss the link is scanning for the saved box by its name.
        assertTrue(screen(), screen().startsWith("Looking for Truck 7\n"));
        b.powerOn();
        idle(0);
        assertTrue(screen(), screen().startsWith("CONNECTED\nTruck 7\n"));
    }

    @Test public void retriesWhenNoBoxIsFoundOrAConnectGoesUnanswered() {
        open();
        idle(24.5);
        assertTrue(screen(), screen().startsWith("Looking for the scale box…\n"));
        idle(0.5);
        // The scan gives up between 24.5 s and 25 s, then a new one starts 3 s later.
        assertTrue(screen(), screen().startsWith("Scale not found – is the truck powered?\n"));
        idle(3);
        assertTrue(screen(), screen().startsWith("Looking for the scale box…\n"));
        // Seen while scanning, then off before the pick at 4 s: its connect goes unanswered.
        ScaleBox b = box(NORTH, "Truck 7");
        idle(1);
        b.powerOff();
        // The box appears at 28 s and goes off at 29 s; the pick comes at 32 s (4 s into that
        // scan), and 1 + 3 + 14.5 s puts the clock at 46.5 s, 14.5 s after the pick.
        idle(3 + 14.5);
        assertEquals(ScaleLink.State.CONNECTING, link().state());
        idle(0.6);
        // By 15.1 s after the pick the unanswered connect has timed out.
        assertTrue(screen(), screen().startsWith("Could not connect, retrying\n"));
    }

    @Test public void stopsEightSecondsAfterTheAppIsLeft() {
        box(NORTH, "Truck 7");
        open();
        idle(4);
        leave();
        // Coming back 7.5 s after leaving finds the link still connected.
        idle(7.5);
        open();
        idle(1);
        assertEquals(ScaleLink.State.CONNECTED, link().state());
        leave();
        idle(7.5);
        assertEquals(ScaleLink.State.CONNECTED, link().state());
        idle(0.5);
        // The link turns OFF between 7.5 s and 8 s after the app is left.
        assertEquals(ScaleLink.State.OFF, link().state());
    }

    @Test public void showsBluetoothOff() {
        // With the adapter off, "Bluetooth is off" shows at once, with no idle needed.
        shadowOf(ScaleBox.adapter()).setEnabled(false);
        open();
        assertTrue(screen(), screen().startsWith("Bluetooth is off\n"));
    }

    @Test public void asksForBluetoothPermissionsAndStartsOnceGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        open();
        ShadowActivity.PermissionsRequest r = shadowOf(app.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {BLUETOOTH_SCAN, BLUETOOTH_CONNECT}, r.requestedPermissions);
        assertEquals(ScaleLink.State.OFF, link().state());
        // One result is refused; MainActivity checks the grants again itself, so the link stays
        // off.
        app.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {0, -1});
        assertEquals(ScaleLink.State.OFF, link().state());   // one still refused
        // The grant has to happen in the shadow application, because the results array passed in
        // is not what MainActivity reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        app.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {0, 0});
        idle(0);
        assertTrue(screen(), screen().startsWith("Looking for the scale box…\n"));
    }

    @Test public void statusCardFollowsTheState() {
        shadowOf(ScaleBox.adapter()).setEnabled(false);
        open();
        assertStatusColour(Ui.RED);
        shadowOf(ScaleBox.adapter()).setEnabled(true);
        box(NORTH, "Truck 7");
        // Leaving and opening again runs onStart, which starts the link now that Bluetooth is on,
        // so the next status is amber while it scans.
        leave();
        open();
        assertStatusColour(Ui.AMBER);
        idle(4);
        assertStatusColour(Ui.GREEN);
    }

    private void assertStatusColour(int colour) {
        // The first TextView in layout order is the status text; its parent is the status card,
        // whose GradientDrawable stroke carries the border colour.
        TextView status = (TextView) Phone.find(root(), TextView.class, null);
        View card = (View) status.getParent();
        assertEquals(colour, status.getCurrentTextColor());
        assertEquals(colour, shadowOf((GradientDrawable) card.getBackground()).getStrokeColor());
    }

    @Test public void lbRoundsAndGroupsWhateverTheLocale() {
        Locale before = Locale.getDefault();
        // The German default would group with dots, so this checks that Ui.lb groups with commas
        // whatever the locale; 1234567.5 rounds up to 1,234,568.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("12,346", Ui.lb(12345.6));
            assertEquals("1,234,568", Ui.lb(1234567.5));
        } finally {
            // The default locale is restored even when an assertion fails, so later tests keep the
            // original locale.
            Locale.setDefault(before);
        }
    }
}
