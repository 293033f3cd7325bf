/*
 * STAND-IN for the scale box on the truck, a Bluetooth LE device that is not here. Built on
 * Robolectric's Bluetooth shadows: while powered it advertises ScaleLink.SERVICE under its name to
 * the running scans once a second, answers connectGatt by connecting, serves DATA (read, notify),
 * CMD (write) and REPLY (read, notify), puts each new reading on DATA and answers each command on
 * REPLY. Powered off it stops advertising, drops its connection and answers no connect.
 */
package com.draterel.truckscale;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class ScaleBox {
    private final String address;
    private final ScanResult advert;
    private final BluetoothGattService service =
            new BluetoothGattService(ScaleLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic data = characteristic(ScaleLink.DATA, true);
    private final BluetoothGattCharacteristic cmd = characteristic(ScaleLink.CMD, false);
    private final BluetoothGattCharacteristic reply = characteristic(ScaleLink.REPLY, true);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean powered;
    private BluetoothGatt gatt;          // the phone's side of the current connection
    private BluetoothGattCallback app;   // the app's callback on that connection

    public ScaleBox(String address, String name) {
        this.address = address;
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        service.addCharacteristic(data); service.addCharacteristic(cmd); service.addCharacteristic(reply);
        data.setValue("{}");   // no reading yet (the phone's read needs a value to answer)
        advert = new ScanResult(device, ScanRecord.parseFromBytes(advertising(name)), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    public void powerOn() {
        if (powered) return;
        powered = true;
        advertise.run();
    }

    public void powerOff() {
        powered = false;
        main.removeCallbacks(advertise);
        if (connected()) shadowOf(gatt).notifyDisconnection(address);
        gatt = null;
    }

    /** The box's reading becomes json: the DATA value, and a notification when connected. */
    public void weigh(String json) {
        data.setValue(json.getBytes(StandardCharsets.UTF_8));
        notifyApp(data);
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID u, boolean readNotify) {
        BluetoothGattCharacteristic c = readNotify
                ? new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
                : new BluetoothGattCharacteristic(u, BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (readNotify) c.addDescriptor(new BluetoothGattDescriptor(ScaleLink.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Flags, the 128-bit service UUID (little-endian) and the complete local name. */
    private static byte[] advertising(String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] {2, 0x01, 0x06, 17, 0x07});
        byte[] uuid = ByteBuffer.allocate(16).putLong(ScaleLink.SERVICE.getMostSignificantBits())
                .putLong(ScaleLink.SERVICE.getLeastSignificantBits()).array();
        for (int i = 15; i >= 0; i--) b.write(uuid[i]);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        b.write(n.length + 1); b.write(0x09); b.writeBytes(n);
        return b.toByteArray();
    }

    private final Runnable advertise = new Runnable() {
        @Override public void run() {
            if (!powered) return;
            BluetoothLeScanner s = adapter().getBluetoothLeScanner();
            if (s != null) {
                for (ShadowBluetoothLeScanner.ScanParams p : shadowOf(s).getActiveScans()) {
                    if (p.scanCallback() == null) continue;
                    if (p.scanFilters().isEmpty() || p.scanFilters().stream().anyMatch(f -> f.matches(advert)))
                        p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    private void onConnect(BluetoothGatt g) {
        if (!powered) return;   // no answer: the phone's connect times out
        gatt = g;
        app = shadowOf(g).getGattCallback();
        // Notifications start off on each connection, until the app writes the CCCD.
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {data, reply}) {
            c.getDescriptor(ScaleLink.CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            shadowOf(g).allowCharacteristicNotification(c);
        }
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).setGattCallback(new Relay());
        shadowOf(g).notifyConnection(address);
    }

    private boolean connected() { return gatt != null && shadowOf(gatt).isConnected(); }

    private void notifyApp(BluetoothGattCharacteristic c) {
        if (!connected()) return;
        if (!Arrays.equals(c.getDescriptor(ScaleLink.CCCD).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        app.onCharacteristicChanged(gatt, c, c.getValue());
    }

    /** Answers a command written to CMD on REPLY. */
    private void command(byte[] value) {
        String r;
        try { r = new JSONObject().put("ok", true).put("echo", new JSONObject(new String(value, StandardCharsets.UTF_8))).toString(); }
        catch (JSONException notJson) { r = "{\"ok\":false,\"error\":\"not JSON\"}"; }
        reply.setValue(r.getBytes(StandardCharsets.UTF_8));
        notifyApp(reply);
    }

    /** Passes the phone's GATT callbacks on to the app, and lets the box see writes to CMD. */
    private final class Relay extends BluetoothGattCallback {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int s) { app.onConnectionStateChange(g, status, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            app.onCharacteristicRead(g, c, v, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (c == cmd) { byte[] v = c.getValue(); main.post(() -> command(v)); }
        }
    }

    /** The phone's Bluetooth adapter, as the app reaches it. */
    static BluetoothAdapter adapter() {
        Context c = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
