package jp.garvefen.oacentral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import standin.CameraStandIn;

/**
 * The phone's Wi-Fi and Bluetooth for the runner. Robolectric's shadows change no radio state by
 * themselves; this plays the system: the networks of the camera stand-ins and of other access
 * points in scan results, joining and leaving networks (connection info and the broadcasts the app
 * listens for; what the app sends to the camera's address reaches the camera whose network is
 * joined, and nothing otherwise), and each camera's Bluetooth LE side (advertising, GATT
 * connection, answers to commands) on the shadows.
 */
public class PhoneRadios {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Where the camera's address leads while the phone is on no camera's network: nothing answers. */
    private static final String NOWHERE = "127.0.0.2:1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<CameraStandIn> cameras;
    private final PrintStream out;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo mobile = connectivity.getActiveNetworkInfo();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    /** Access points other than the cameras' in the phone's reach: network name to password. */
    public final Map<String, String> networks = new LinkedHashMap<>();
    /** Cameras out of the phone's reach: no advertising, no network, no Bluetooth connection. */
    private final Set<CameraStandIn> outOfRange = new HashSet<>();
    /** The networks in the last scan results, and the one joined (null when none). */
    private List<String> shown;
    private String joined;
    private boolean wifiEnabled;
    private Pair<Integer, Boolean> lastEnabled;

    public PhoneRadios(List<CameraStandIn> cameras, PrintStream out) {
        this.cameras = cameras;
        this.out = out;
        bluetooth("on");
        wifiEnabled = wifi.isWifiEnabled();
        lastEnabled = shadow().getLastEnabledNetwork();
        System.setProperty("camera.address", NOWHERE);
        tick();
    }

    /** Takes a camera out of the phone's reach, or brings it back. */
    public void inRange(CameraStandIn camera, boolean inRange) {
        if (inRange) outOfRange.remove(camera);
        else outOfRange.add(camera);
    }

    /** Adds access points in reach: "SSID=PASSWORD,...". */
    public void addNetworks(String list) {
        for (String network : list.split(",")) {
            int eq = network.indexOf('=');
            if (!network.isEmpty()) networks.put(eq < 0 ? network : network.substring(0, eq), eq < 0 ? "" : network.substring(eq + 1));
        }
    }

    private ShadowWifiManager shadow() {
        return shadowOf(wifi);
    }

    /** "on", "off" (adapter off) or "none" (no Bluetooth LE on this phone). */
    public void bluetooth(String state) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, !state.equals("none"));
        shadowOf(adapter).setEnabled(state.equals("on"));
    }

    /** Called as time passes: follows the cameras' power and reach and what the app did to the radios. */
    public void tick() {
        List<String> reach = new ArrayList<>();
        for (CameraStandIn c : cameras) {
            if (c.poweredOn && !outOfRange.contains(c)) reach.add(c.ssid);
        }
        reach.addAll(networks.keySet());
        if (!reach.equals(shown)) {
            shown = reach;
            List<ScanResult> results = new ArrayList<>();
            for (String ssid : reach) {
                results.add(ShadowScanResult.newInstance(ssid, bssid(ssid), "[WPA2-PSK-CCMP][ESS]", -40, 2437));
            }
            shadow().setScanResults(results);
        }
        if (wifi.isWifiEnabled() != wifiEnabled) {
            wifiEnabled = wifi.isWifiEnabled();
            if (!wifiEnabled) leave();
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, wifi.getWifiState()));
        }
        int current = wifi.getConnectionInfo().getNetworkId();
        if (current != -1 && (!shadow().isNetworkEnabled(current) || !shown.contains(joined))) leave();
        Pair<Integer, Boolean> enabled = shadow().getLastEnabledNetwork();
        // A network the app asks to connect to is joined (enabling one without that switches
        // nothing), also when enabled again after the phone left it (the same call as before).
        if (enabled != null && enabled.second && (!enabled.equals(lastEnabled)
                || current == -1 && shadow().isNetworkEnabled(enabled.first))) {
            lastEnabled = enabled;
            WifiConfiguration c = shadow().getWifiConfiguration(enabled.first);
            if (c != null && enabled.first != current && matches(c)) join(enabled.first, name(c));
        }
        boolean scanning = adapter.isEnabled() && app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        for (CameraStandIn c : cameras) {
            BluetoothDevice device = adapter.getRemoteDevice(c.bleAddress);
            // The device carries the camera's current name; a connection reaches its GATT server.
            shadowOf(device).setName(c.bleName);
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                if (!outOfRange.contains(c)) main.post(() -> attach(gatt, c));
            });
            if (!scanning || outOfRange.contains(c)) continue;
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -50, c.advertisement());
            }
        }
    }

    private static String name(WifiConfiguration c) {
        return c.SSID.replaceAll("^\"|\"$", "");
    }

    /** Whether the configuration names a network in reach with its right password. */
    private boolean matches(WifiConfiguration c) {
        CameraStandIn camera = cameraOf(name(c));
        String password = camera != null ? camera.password : networks.get(name(c));
        return shown.contains(name(c)) && ("\"" + password + "\"").equals(c.preSharedKey);
    }

    /** The camera whose network this is, or null. */
    private CameraStandIn cameraOf(String ssid) {
        for (CameraStandIn c : cameras) {
            if (c.ssid.equals(ssid)) return c;
        }
        return null;
    }

    private static String bssid(String ssid) {
        int h = ssid.hashCode();
        return String.format("02:00:00:%02x:%02x:%02x", h >> 16 & 0xff, h >> 8 & 0xff, h & 0xff);
    }

    /**
     * Joins a network as a user would in the system's Wi-Fi settings: "SSID=PASSWORD", or "SSID"
     * for a network already saved; an empty name leaves the current network.
     */
    public void userJoins(String arg) {
        int eq = arg.indexOf('=');
        String name = eq < 0 ? arg : arg.substring(0, eq);
        if (name.isEmpty()) {
            int current = wifi.getConnectionInfo().getNetworkId();
            if (current != -1) wifi.disableNetwork(current);
            leave();
            return;
        }
        WifiConfiguration saved = null;
        if (wifi.getConfiguredNetworks() != null) {
            for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
                if (("\"" + name + "\"").equals(c.SSID)) saved = c;
            }
        }
        int id;
        if (saved == null || eq >= 0) {
            WifiConfiguration c = new WifiConfiguration();
            c.SSID = "\"" + name + "\"";
            c.preSharedKey = "\"" + (eq < 0 ? "" : arg.substring(eq + 1)) + "\"";
            id = wifi.addNetwork(c);
            saved = shadow().getWifiConfiguration(id);
        } else {
            id = saved.networkId;
        }
        if (!matches(saved)) {
            out.println("wifi: cannot join " + name);
            return;
        }
        wifi.enableNetwork(id, true);
        lastEnabled = shadow().getLastEnabledNetwork();
        join(id, name);
    }

    private void join(int id, String name) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);  // the app reads it quoted, as a phone gives it
        shadowOf(info).setNetworkId(id);
        shadowOf(info).setBSSID(bssid(name));
        shadow().setConnectionInfo(info);
        joined = name;
        CameraStandIn camera = cameraOf(name);
        System.setProperty("camera.address", camera != null ? camera.address() : NOWHERE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        out.println("wifi: joined " + name);
        broadcast(connected);
    }

    private void leave() {
        if (wifi.getConnectionInfo().getNetworkId() == -1) return;
        out.println("wifi: left " + wifi.getConnectionInfo().getSSID());
        shadow().setConnectionInfo(ShadowWifiInfo.newInstance());
        joined = null;
        System.setProperty("camera.address", NOWHERE);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private void broadcast(NetworkInfo info) {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * The camera's GATT server on a new connection. Callbacks reach the app's client later on the
     * main looper, as a real stack delivers them, not inside the call that caused them.
     */
    private void attach(final BluetoothGatt gatt, final CameraStandIn camera) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback client = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(CameraStandIn.BLE_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = characteristic(service, CameraStandIn.BLE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic read = characteristic(service, CameraStandIn.BLE_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, CameraStandIn.BLE_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> client.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> client.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main.post(() -> client.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue().clone();
                main.post(() -> client.onCharacteristicWrite(g, c, status));
                if (c != write) return;
                main.post(() -> {
                    byte[][] answer = camera.answerBle(value);
                    write.setValue(answer[0]);
                    client.onCharacteristicChanged(g, write);
                    read.setValue(answer[1]);
                    client.onCharacteristicChanged(g, read);
                });
            }
        });
        shadow.notifyConnection(camera.bleAddress);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }
}
