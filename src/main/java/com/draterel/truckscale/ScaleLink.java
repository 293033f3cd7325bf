/*
 * Runs one app-wide Bluetooth LE connection to a scale box and passes its JSON messages on to the
 * registered screens. start() scans for devices advertising SERVICE, then connects either to the
 * saved address or to the only box found. After connecting it negotiates the MTU, discovers
 * services, turns on DATA and REPLY notifications and reads DATA once before reporting CONNECTED.
 * Every GATT request goes through a main-thread queue that runs one request at a time and is
 * advanced by the completion callbacks. Timeouts and retries keep reconnecting while wanted is
 * true, and the link is stopped eight seconds after the last listener leaves.
 */
package com.draterel.truckscale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Single shared BLE central. Keeps one connection while screens listen,
 * reconnects automatically, remembers the chosen box. Screens subscribe via a listener.
 */
public final class ScaleLink {

    /**
     * OFF covers idle as well as stopped-with-a-reason cases, such as Bluetooth off, missing
     * permission or waiting for the user to choose a box; the detail string carries the reason.
     */
    public enum State { OFF, SCANNING, CONNECTING, CONNECTED }

    /**
     * addListener calls onState, and onData when a reading exists, during registration itself, so
     * implementations must cope with being called before addListener returns.
     */
    public interface Listener {
        void onState(State s, String detail);
        void onData(JSONObject d);
        void onReply(JSONObject r);
        /** Multiple boxes found and none saved: let the user pick. */
        void onChoose(List<BluetoothDevice> devs, List<String> names);
    }

    /**
     * Created lazily under the class lock in get(), and shared by every screen that calls it.
     */
    private static ScaleLink instance;

    public static synchronized ScaleLink get(Context ctx) {
        // Keeping only the application context means the singleton never holds on to the activity
        // that first asked for it.
        if (instance == null) instance = new ScaleLink(ctx.getApplicationContext());
        return instance;
    }

    // ---- GATT UUIDs ----
    public static final UUID SERVICE = UUID.fromString("7a1e0001-5c1e-4b8a-9f00-7275636b5343");
    /**
     * DATA carries live JSON readings, both notified and read; CMD receives JSON commands from
     * send(); REPLY notifies that a command answer is ready to read.
     */
    public static final UUID DATA    = UUID.fromString("7a1e0002-5c1e-4b8a-9f00-7275636b5343");
    public static final UUID CMD     = UUID.fromString("7a1e0003-5c1e-4b8a-9f00-7275636b5343");
    public static final UUID REPLY   = UUID.fromString("7a1e0004-5c1e-4b8a-9f00-7275636b5343");
    /**
     * Descriptor on DATA and REPLY that enableNotify writes with the enable-notification value, so
     * the box starts pushing changes.
     */
    static final UUID CCCD           = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context ctx;
    /**
     * Holds the pinned box address under "addr" and its display name under "name".
     */
    private final SharedPreferences prefs;
    /**
     * Scan and GATT callbacks post here before touching fields, so queue, timer and state updates
     * from those paths run on one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    // Serialize GATT operations: read/write requests queue while one is in flight.
    private final LinkedList<Runnable> ops = new LinkedList<>();
    /**
     * True from the moment an op runs until its completion callback, or an immediate failure,
     * calls opDone; closeGatt resets it so a dropped connection cannot leave the queue stuck.
     */
    private boolean opBusy;

    private State state = State.OFF;
    private String detail = "";
    private String devName = "";
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    /**
     * Set by start() and cleared by stop(); retryNow and the disconnect handler check it, so
     * retries still pending after stop() do nothing.
     */
    private boolean wanted;                       // should we be connected?

    // Devices seen during a scan, keyed by address, so we can ask when >1 found.
    private final Map<String, BluetoothDevice> found = new LinkedHashMap<>();
    /**
     * Uses the same address keys as found, and both maps keep first-insertion order, so the value
     * lists built in pickFoundRunnable line up index by index; a repeat advertisement from one box
     * overwrites its entry instead of adding a second.
     */
    private final Map<String, String> foundNames = new LinkedHashMap<>();
    private JSONObject lastData;
    /**
     * Wall-clock milliseconds of the last non-empty DATA message; stays zero until one arrives.
     */
    private long lastDataAt;

    private ScaleLink(Context c) {
        ctx = c;
        prefs = c.getSharedPreferences("scale", Context.MODE_PRIVATE);
    }

    // ============ public api ============

    public void addListener(Listener l) {
        // Registering the same listener twice is ignored, and any new listener cancels a pending
        // delayed stop, so moving between screens does not drop the link.
        if (!listeners.contains(l)) listeners.add(l);
        main.removeCallbacks(stopLater);
        // Replays the current state and latest reading so a newly opened screen can render at once
        // instead of waiting for the next notification.
        l.onState(state, detail);
        if (lastData != null) l.onData(lastData);
    }
    public void removeListener(Listener l) {
        listeners.remove(l);
        // Example: the last screen leaves at t=0 and the link stops at t=8 s, unless addListener
        // or start() removes stopLater first.
        if (listeners.isEmpty()) main.postDelayed(stopLater, 8000);   // drop link when no screen listens
    }

    public State state() { return state; }
    public String deviceName() { return devName; }
    public long lastDataAt() { return lastDataAt; }
    public JSONObject lastData() { return lastData; }

    /** Saved scale address, or null. */
    public String savedAddress() { return prefs.getString("addr", null); }
    public void forgetDevice() {
        prefs.edit().remove("addr").remove("name").apply();
        // Stopping and then starting begins a fresh scan with no saved address, so the pick step
        // runs again and the user may be asked to choose.
        stop(); start();
    }

    public BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    /** Begin connecting (idempotent). */
    public void start() {
        wanted = true;
        main.removeCallbacks(stopLater);
        // An attempt already under way is left to continue, but wanted is still set and any
        // pending stop is still cancelled.
        if (state == State.CONNECTED || state == State.CONNECTING || scanning) return;
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { setState(State.OFF, "Bluetooth is off"); return; }
        startScan();
    }

    public void stop() {
        wanted = false;
        // Only the shared retry runnable can be removed by reference; retries posted as method
        // references stay queued but return early because wanted is now false.
        main.removeCallbacks(retry);
        stopScan();
        closeGatt();
        setState(State.OFF, "");
    }

    /** Send a command. Returns false if not connected. */
    public boolean send(final String json) {
        BluetoothGatt g = gatt;
        // Commands are refused until service discovery has finished and CONNECTED is set, which
        // happens after the notification setup ops are queued, so writes line up behind them.
        if (g == null || state != State.CONNECTED) return false;
        BluetoothGattService svc = g.getService(SERVICE);
        if (svc == null) return false;
        final BluetoothGattCharacteristic c = svc.getCharacteristic(CMD);
        if (c == null) return false;
        final byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        queue(() -> {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            c.setValue(payload);
            // The default write type waits for a response, so onCharacteristicWrite normally calls
            // opDone; if the request cannot even start, opDone is called here so the queue does
            // not stall.
            if (!g.writeCharacteristic(c)) opDone();
        });
        // true means the write was queued, not delivered; a write that fails later is not reported
        // to the caller.
        return true;
    }

    /** Pick one of the found devices (shown so the user can choose). */
    public void choose(BluetoothDevice d, String name) {
        // Pinning the address means later scans connect only to this box and skip the choice step.
        prefs.edit().putString("addr", d.getAddress()).putString("name", name).apply();
        stopScan();
        connect(d, name);
    }

    // ============ scanning ============

    private void startScan() {
        BluetoothAdapter a = adapter();
        if (a == null) return;
        scanner = a.getBluetoothLeScanner();
        if (scanner == null) { setState(State.OFF, "Bluetooth is off"); return; }
        found.clear(); foundNames.clear();
        // The filter limits results to devices advertising SERVICE, so unrelated devices never
        // reach scanCb.
        ScanFilter f = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build();
        ScanSettings s = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(f), s, scanCb);
        } catch (SecurityException e) {
            setState(State.OFF, "Bluetooth permission missing"); return;
        }
        scanning = true;
        setState(State.SCANNING, savedAddress() == null ? "Looking for the scale box…"
                                                        : "Looking for " + prefs.getString("name", "the scale"));
        // Give a few seconds to see how many boxes there are, then auto-connect if now exactly one.
        if (savedAddress() == null) main.postDelayed(pickFound(), 4000);
        main.postDelayed(scanTimeout, 25000);
    }
    private void stopScan() {
        main.removeCallbacks(scanTimeout);
        main.removeCallbacks(pickFoundRunnable);
        // Exceptions while stopping are ignored, so the flag is still cleared and the timers are
        // still removed.
        if (scanning && scanner != null) { try { scanner.stopScan(scanCb); } catch (Exception ignored) {} }
        scanning = false;
    }
    private final Runnable scanTimeout = () -> {
        if (!scanning) return;
        stopScan();
        // State stays SCANNING rather than OFF, so screens keep showing a search status during the
        // 3 s gap before retryNow starts another 25 s scan.
        setState(State.SCANNING, "Scale not found – is the truck powered?");
        // keep retrying
        main.postDelayed(ScaleLink.this::retryNow, 3000);
    };
    private final Runnable pickFoundRunnable = () -> {
        if (!scanning) return;
        // The scanning guard ends the 2 s rechecks once the scan has been stopped by a timeout,
        // stop() or a connect.
        if (found.isEmpty()) { main.postDelayed(pickFound(), 2000); return; }
        List<BluetoothDevice> devs = new ArrayList<>(found.values());
        List<String> names = new ArrayList<>(foundNames.values());
        // When exactly one box has been seen, it is saved and connected without asking.
        if (devs.size() == 1) { choose(devs.get(0), names.get(0)); return; }
        stopScan();
        // With several boxes the scan stops and the state goes OFF while wanted stays true;
        // nothing reconnects until a listener calls choose() with an entry from the lists.
        setState(State.OFF, "Choose your scale");
        for (Listener l : new ArrayList<>(listeners)) l.onChoose(devs, names);
    };
    /**
     * Always hands back the same runnable instance, so the removeCallbacks in stopScan cancels
     * every pending pick.
     */
    private Runnable pickFound() { return pickFoundRunnable; }

    private final ScanCallback scanCb = new ScanCallback() {
        @Override public void onScanResult(int type, ScanResult r) {
            BluetoothDevice d = r.getDevice();
            // The name falls back from the advertised name to the device's name to the address, so
            // a usable label always reaches foundNames.
            String name = r.getScanRecord() != null ? r.getScanRecord().getDeviceName() : null;
            if (name == null) name = d.getName();
            if (name == null) name = d.getAddress();
            final String n = name;
            // Work moves to the main thread, and the scanning check drops results that arrive
            // after the scan was stopped.
            main.post(() -> {
                if (!scanning) return;
                String pin = savedAddress();
                if (pin != null) {
                    // With a saved box, all other devices are ignored and never collected, so
                    // onChoose is not offered.
                    if (pin.equals(d.getAddress())) { stopScan(); connect(d, n); }
                } else {
                    found.put(d.getAddress(), d);
                    foundNames.put(d.getAddress(), n);
                }
            });
        }
        @Override public void onScanFailed(int err) {
            main.post(() -> {
                stopScan();
                // retryNow runs 3 s later and starts a new scan if the link is still wanted.
                setState(State.SCANNING, "Scan failed (" + err + "), retrying");
                main.postDelayed(ScaleLink.this::retryNow, 3000);
            });
        }
    };

    // ============ connection ============

    private void connect(BluetoothDevice d, String name) {
        devName = name;
        closeGatt();
        setState(State.CONNECTING, "Connecting to " + name);
        // The 15 s timeout covers the whole sequence through service discovery, because only
        // onServicesDiscovered or closeGatt removes it.
        gatt = d.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE);
        main.postDelayed(connectTimeout, 15000);
    }
    private final Runnable connectTimeout = () -> {
        // Acts only while still CONNECTING; a connection that finished or was closed has already
        // removed this callback.
        if (state == State.CONNECTING) {
            closeGatt();
            setState(State.SCANNING, "Could not connect, retrying");
            main.postDelayed(ScaleLink.this::retryNow, 2000);
        }
    };
    private final Runnable retry = () -> retryNow();
    private void retryNow() {
        if (!wanted || state == State.CONNECTED || state == State.CONNECTING || scanning) return;
        startScan();
    }
    /**
     * Posted by removeListener when the last screen leaves, and cancelled by addListener or
     * start().
     */
    private final Runnable stopLater = () -> stop();

    private void closeGatt() {
        main.removeCallbacks(connectTimeout);
        // Pending ops belong to the old connection, so they are dropped with it, and opBusy is
        // reset so the next connection's queue can start.
        ops.clear(); opBusy = false;
        // gatt is nulled so that late callbacks from this connection fail the g != gatt checks.
        if (gatt != null) { try { gatt.disconnect(); gatt.close(); } catch (Exception ignored) {} gatt = null; }
    }

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                // Callbacks from a connection that has already been closed or replaced are
                // ignored.
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Service discovery starts from onMtuChanged, so the steps run in a fixed
                    // order: MTU, discovery, then notification setup; a larger MTU lets longer
                    // JSON values fit in one packet.
                    g.requestMtu(247);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closeGatt();
                    setState(State.SCANNING, "Connection lost, reconnecting");
                    // closeGatt has already released the connection; the retry 1.5 s later starts
                    // a scan, which reconnects to the saved box or reruns the pick step.
                    if (wanted) main.postDelayed(retry, 1500);
                }
            });
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // Discovery starts whatever the MTU status, so a refused request still continues with
            // the default size.
            main.post(() -> { if (g == gatt) g.discoverServices(); });
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> {
                if (g != gatt) return;
                BluetoothGattService svc = g.getService(SERVICE);
                if (svc == null) {
                    closeGatt(); setState(State.SCANNING, "That device is not a scale");
                    main.postDelayed(retry, 3000); return;
                }
                main.removeCallbacks(connectTimeout);
                enableNotify(g, DATA);
                enableNotify(g, REPLY);
                // The first read fills lastData without waiting for the box's next notification.
                readChar(g, DATA);   // get current state right away
                // Posted after the queue posts above, so by the time CONNECTED is announced the
                // setup ops are already queued ahead of any send().
                main.post(() -> { if (g == gatt) setState(State.CONNECTED, devName); });
            });
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Each completion frees the queue for the next op; status is not checked, so a failed
            // write still lets the queue advance.
            opDone();
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            opDone();
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // A read completes one queued op, so opDone follows once the value has been handed to
            // got.
            got(g, c.getUuid(), value, false); opDone();          // API 33+
        }
        // Pre-33 callbacks (getValue() is valid).
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            got(g, c.getUuid(), c.getValue(), false); opDone();
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // Notifications are not queued ops, so no opDone is called here.
            got(g, c.getUuid(), value, true);                     // API 33+
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            got(g, c.getUuid(), c.getValue(), true);              // pre-33
        }
    };

    // ============ GATT op queue ============

    private void queue(Runnable op) {
        // Ops are added on the main thread, so ops and opBusy are only changed there; an idle
        // queue starts the new op at once.
        main.post(() -> { ops.add(op); if (!opBusy) next(); });
    }
    private void next() {
        Runnable r = ops.poll();
        // An empty queue leaves opBusy false, so the next queue() call runs its op immediately.
        opBusy = (r != null);
        if (r != null) r.run();
    }
    /**
     * Posting instead of calling next() directly lets the current callback return before the next
     * request is issued.
     */
    private void opDone() { main.post(this::next); }

    private void enableNotify(BluetoothGatt g, final UUID u) {
        queue(() -> {
            BluetoothGattService svc = g.getService(SERVICE);
            BluetoothGattCharacteristic c = svc == null ? null : svc.getCharacteristic(u);
            // A missing characteristic or descriptor finishes the op straight away so later ops
            // still run.
            if (c == null) { opDone(); return; }
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(CCCD);
            if (d == null) { opDone(); return; }
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(d)) opDone();
        });
    }

    private void readChar(BluetoothGatt g, final UUID u) {
        queue(() -> {
            BluetoothGattService svc = g.getService(SERVICE);
            BluetoothGattCharacteristic c = svc == null ? null : svc.getCharacteristic(u);
            // The result arrives in onCharacteristicRead, which calls opDone; if the read cannot
            // start, opDone is called here instead.
            if (c == null || !g.readCharacteristic(c)) opDone();
        });
    }

    // ============ incoming data ============

    private void got(BluetoothGatt g, UUID u, byte[] value, boolean fromNotify) {
        // Parsing runs on the callback thread; only the lastData update and the listener calls are
        // posted to main.
        if (value == null) return;
        // A reply notification only triggers a read of the full reply value.
        if (fromNotify && REPLY.equals(u)) { readChar(g, REPLY); return; }
        final String json = new String(value, StandardCharsets.UTF_8);
        JSONObject o;
        try { o = new JSONObject(json); } catch (Exception e) {
            // A value that came from a read is not re-read, so an unparseable read result is
            // dropped.
            if (fromNotify) readChar(g, u);                      // unparseable notification -> read full value
            return;
        }
        main.post(() -> {
            if (DATA.equals(u)) {
                // An empty object neither replaces lastData nor reaches listeners.
                if (o.length() == 0) return;
                lastData = o; lastDataAt = System.currentTimeMillis();
                // Iterating over a copy lets a listener add or remove listeners from inside its
                // callback.
                for (Listener l : new ArrayList<>(listeners)) l.onData(o);
            } else if (REPLY.equals(u)) {
                for (Listener l : new ArrayList<>(listeners)) l.onReply(o);
            }
        });
    }

    private void setState(State s, String d) {
        // A null detail is stored as an empty string, so listeners never receive null.
        state = s; detail = d == null ? "" : d;
        for (Listener l : new ArrayList<>(listeners)) l.onState(s, detail);
    }

}
