package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the camera. It answers the camera's HTTP commands (the app sends them to
 * http://192.168.0.10, which the camera.address setting sends here while the phone is on this
 * camera's network), sends push events over the
 * TCP connection the app opens to port 65000 of the same address, and has the Bluetooth LE side
 * the app's BLE client talks to (the phone's Bluetooth in the test runner carries it). It keeps its
 * own state: power, mode, properties with their allowed values, card, lens, firmware received;
 * a run sets it by name ({@link #change}).
 *
 * <p>Commands are looked up by name in {@link #commands}, first as "path?com=X" and then as
 * "path"; BLE commands by their command and sub-command in {@link #bleCommands}. The other
 * stand-ins (SetupCommands, RemoteShooting, CameraSettings, FirmwareUpdate) add entries there.
 */
public class CameraStandIn {
    /** The push-event port the app connects to (the port it names in start_pushevent). */
    public static final int EVENT_PORT = 65000;
    /** The camera's GATT service and characteristics, as the app's BLE client looks for them. */
    public static final String BLE_SERVICE = "0391d26e-625b-4736-b4da-3bb0910ecec5";
    public static final String BLE_WRITE = "d15464da-de00-41d4-bec8-7c2b2cc8b2ee";
    public static final String BLE_READ = "59168c27-b5cd-40c7-9ee0-f5ec2e927346";
    public static final String BLE_NOTIFY = "5f5248ff-d66b-40b8-a8cc-833bbf3226c3";

    /** A command as the camera received it: path, raw query values, body. */
    public static final class Request {
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;
        /** The address the command came from. */
        public InetAddress from;

        Request(String path, String rawQuery, byte[] body) {
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
        }

        public String get(String name) {
            return query.get(name);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply: status and body. */
    public static final class Reply {
        public final int status;
        public final byte[] body;
        /** Run after the reply has been sent (e.g. the push event a mode switch ends with). */
        public Runnable after;

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Reply xml(String xml) {
            return new Reply(200, ("<?xml version=\"1.0\"?>" + xml).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, int code) {
            return new Reply(status, ("<?xml version=\"1.0\"?><error><errorcode>" + code + "</errorcode></error>")
                    .getBytes(StandardCharsets.UTF_8));
        }

        public Reply then(Runnable r) {
            after = r;
            return this;
        }
    }

    /** A camera property: its value and the values it allows. */
    public static final class Property {
        public String value;
        public final List<String> allowed;
        public final String attribute;

        public Property(String attribute, String value, String... allowed) {
            this.attribute = attribute;
            this.value = value;
            this.allowed = Arrays.asList(allowed);
        }
    }

    // Identity (what pairing stores on the phone), set by the camera's number in a run.
    public String bleName;
    public String blePasscode;
    public String bleAddress;
    public String ssid;
    public String password;
    public boolean bleInitialised = true;

    // State.
    public volatile boolean poweredOn = true;
    public volatile String mode = "standalone";
    public volatile String liveViewQuality = "";
    public volatile String utcTime = "";
    public volatile String utcDiff = "";
    public final Map<String, Property> properties = new LinkedHashMap<>();
    public volatile String cardStatus = "normal";
    public volatile int cardRemainNum = 850;
    public volatile long cardRemainSec = 3725;
    public volatile long cardRemainByte = 4000000000L;
    public volatile String lensMountStatus = "normal";
    public volatile String imagingState = "normal";
    public volatile int focalLength = 14;
    public volatile int wideFocalLength = 14;
    public volatile int teleFocalLength = 42;
    public volatile boolean electricZoom = true;
    public volatile long firmwareSize = -1;
    public volatile long firmwareReceived;
    public volatile boolean firmwareChecked;
    public volatile int firmwareUpdates;
    /** Every command received, as "path?query", in order. */
    public final List<String> received = new ArrayList<>();

    public final Map<String, Function<Request, Reply>> commands = new HashMap<>();
    /** The shooting side the remote-control screen uses (live view, shots, AF, zoom, battery). */
    public final RemoteShooting shooting;
    /** BLE commands by (command << 8 | sub): the response data (result byte first). */
    public final Map<Integer, Function<byte[], byte[]>> bleCommands = new HashMap<>();
    /** The settings side (device-settings screens): properties, card, reset, pixel mapping, password. */
    public final CameraSettings settings;
    /** The firmware-update side: update mode, product ids, the update in parts. */
    public final FirmwareUpdate firmware;

    private HttpServer http;
    private ServerSocket events;
    private final List<Socket> eventClients = new ArrayList<>();
    private final List<byte[]> pendingEvents = new ArrayList<>();
    private volatile boolean pushing;
    private String host;

    public CameraStandIn() {
        this(1);
    }

    /** The camera numbered n in a run (1 the first): its own name, Bluetooth address, passcode and network. */
    public CameraStandIn(int n) {
        bleName = String.format("CAM%04d", n);
        blePasscode = String.valueOf(123455 + n);
        bleAddress = String.format("00:11:22:33:44:%02X", 0x54 + n);
        ssid = String.format("CAM-%04d-NET", n);
        password = String.format("camera%02d", n);
        settings = new CameraSettings(this);
        properties.put("BATTERY_LEVEL", new Property("get", "FULL", "UNKNOWN", "CHARGE", "EMPTY", "WARNING", "LOW",
                "FULL", "EMPTY_AC", "SUPPLY_WARNING", "SUPPLY_LOW", "SUPPLY_FULL"));
        properties.put("TAKEMODE", new Property("getset", "iAuto", "iAuto", "P", "A", "S", "M", "movie"));
        properties.put("TAKE_DRIVE", new Property("getset", "DRIVE_NORMAL", "DRIVE_NORMAL", "DRIVE_CONTINUE"));
        properties.put("DESTINATION_FILE", new Property("getset", "DESTINATION_FILE_MEDIA",
                "DESTINATION_FILE_MEDIA", "DESTINATION_FILE_WIFI"));
        properties.put("FOCUS_STILL", new Property("getset", "FOCUS_SAF", "FOCUS_SAF", "FOCUS_MF"));

        commands.put("start_pushevent.cgi", r -> {
            pushing = true;
            return ok();
        });
        commands.put("stop_pushevent.cgi", r -> {
            stopPushing();
            return ok();
        });
        commands.put("switch_cameramode.cgi", r -> {
            String m = r.get("mode");
            if (!Arrays.asList("standalone", "play", "rec", "maintenance", "playmaintenance").contains(m)) {
                return Reply.error(400, 1001);
            }
            mode = m;
            liveViewQuality = m.equals("rec") && r.get("lvqty") != null ? r.get("lvqty") : "";
            return ok().then(() -> event(201, ""));
        });
        commands.put("set_utctimediff.cgi", r -> {
            utcTime = r.get("utctime");
            utcDiff = r.get("utcdiff") != null ? r.get("utcdiff") : r.get("diff");
            return ok();
        });
        commands.put("get_state.cgi", r -> Reply.xml("<state><cardstatus>" + cardStatus + "</cardstatus>"
                + "<cardremainnum>" + cardRemainNum + "</cardremainnum><cardremainsec>" + cardRemainSec
                + "</cardremainsec><cardremainbyte>" + cardRemainByte + "</cardremainbyte>"
                + "<lensmountstatus>" + lensMountStatus + "</lensmountstatus><imagingstate>" + imagingState
                + "</imagingstate><focallength>" + focalLength + "</focallength><widefocallength>" + wideFocalLength
                + "</widefocallength><telefocallength>" + teleFocalLength + "</telefocallength><electriczoom>"
                + (electricZoom ? "OK" : "NG") + "</electriczoom></state>"));
        commands.put("get_camprop.cgi?com=get", r -> {
            Property p = properties.get(r.get("propname"));
            return p == null ? Reply.error(400, 1002) : Reply.xml("<get><value>" + p.value + "</value></get>");
        });
        commands.put("get_camprop.cgi?com=desc", r -> {
            if ("desclist".equals(r.get("propname"))) {
                StringBuilder b = new StringBuilder("<desclist>");
                Matcher m = Pattern.compile("<prop name=\"([^\"]+)\"").matcher(r.text());
                while (m.find()) {
                    if (properties.containsKey(m.group(1))) b.append(desc(m.group(1)));
                }
                return Reply.xml(b.append("</desclist>").toString());
            }
            return properties.containsKey(r.get("propname")) ? Reply.xml(desc(r.get("propname"))) : Reply.error(400, 1002);
        });
        commands.put("set_camprop.cgi?com=set", r -> set(r.get("propname"), between(r.text(), "<value>", "</value>")));
        commands.put("set_camprop.cgi?com=setlist", r -> {
            Matcher m = Pattern.compile("<prop name=\"([^\"]+)\">\\s*<value>([^<]*)</value>").matcher(r.text());
            Reply last = ok();
            while (m.find()) {
                Reply one = set(m.group(1), m.group(2));
                if (one.status != 200) last = one;
            }
            return last;
        });
        commands.put("exec_pwoff.cgi", r -> {
            poweredOn = false;
            stopPushing();
            return ok();
        });

        // BLE: power on (1 = was already on), passcode check/set, local name, confirm, flag.
        bleCommands.put(0x0F01, d -> {
            byte result = (byte) (poweredOn ? 1 : 0);
            poweredOn = true;
            return new byte[] {result};
        });
        bleCommands.put(0x0C02, d -> new byte[] {(byte) (blePasscode.equals(text(d)) ? 0 : 1)});
        bleCommands.put(0x0C01, d -> {
            blePasscode = text(d);
            return new byte[] {0};
        });
        bleCommands.put(0x1301, d -> {
            bleName = text(d);
            return new byte[] {0};
        });
        bleCommands.put(0x1B01, d -> new byte[] {0, (byte) (bleInitialised ? 1 : 0)});
        bleCommands.put(0x1401, d -> new byte[] {0});
        SetupCommands.register(this);
        shooting = RemoteShooting.register(this);
        firmware = FirmwareUpdate.register(this);
    }

    private static Reply ok() {
        return Reply.xml("<result>OK</result>");
    }

    private static String text(byte[] d) {
        int n = 0;
        while (n < d.length && d[n] != 0) n++;
        return new String(d, 0, n, StandardCharsets.UTF_8);
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        return i < 0 || j < i ? null : s.substring(i + a.length(), j);
    }

    private String desc(String name) {
        Property p = properties.get(name);
        return "<desc><propname>" + name + "</propname><attribute>" + p.attribute + "</attribute><value>" + p.value
                + "</value><enum>" + String.join(" ", p.allowed) + "</enum></desc>";
    }

    /**
     * Sets a field that describes the camera, or a property's value, by name (a run's settings), and
     * tells a connected app as the camera does: event 5 for the battery, 206 for a property, 120
     * for what get_state reports; a camera turned off drops the push-event connection.
     */
    public void change(String name, String value) {
        Property p = properties.get(name);
        if (p != null) {
            if (name.equals("BATTERY_LEVEL")) shooting.battery(value);
            else p.value = value;
            event(206, "<prop>" + name + "</prop>");
            return;
        }
        try {
            java.lang.reflect.Field f = getClass().getField(name);
            Class<?> type = f.getType();
            f.set(this, type == boolean.class ? Boolean.valueOf(value) : type == int.class ? Integer.valueOf(value)
                    : type == long.class ? (Object) Long.valueOf(value) : value);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalArgumentException("no camera setting " + name + "=" + value, e);
        }
        if (name.equals("password")) properties.get("WIFI_PSWD").value = value;
        if (name.equals("poweredOn") && !poweredOn) stopPushing();
        if (STATE.contains(name)) shooting.stateChanged();
    }

    /** The fields get_state reports. */
    private static final List<String> STATE = Arrays.asList("cardStatus", "cardRemainNum", "cardRemainSec",
            "cardRemainByte", "lensMountStatus", "imagingState", "focalLength", "wideFocalLength", "teleFocalLength",
            "electricZoom");

    private Reply set(String name, String value) {
        Property p = properties.get(name);
        if (p == null || !p.attribute.contains("set") || !p.allowed.contains(value)) return Reply.error(400, 1002);
        p.value = value;
        return ok();
    }

    /** Starts the HTTP and push-event servers on a free loopback address; returns "host:port". */
    public synchronized String start() throws IOException {
        Random random = new Random();
        for (int tries = 0; ; tries++) {
            host = "127." + (10 + random.nextInt(240)) + "." + random.nextInt(256) + "." + (2 + random.nextInt(250));
            try {
                events = new ServerSocket(EVENT_PORT, 4, InetAddress.getByName(host));
                break;
            } catch (IOException e) {
                if (tries > 20) throw e;
            }
        }
        http = HttpServer.create(new InetSocketAddress(host, 0), 8);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "camera stand-in http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        Thread accept = new Thread(this::acceptEvents, "camera stand-in events");
        accept.setDaemon(true);
        accept.start();
        return address();
    }

    /** Where the camera.address setting must point: "host:port". */
    public String address() {
        return host + ":" + http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        try {
            if (events != null) events.close();
        } catch (IOException e) {
            // already closed
        }
        stopPushing();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
        String rawQuery = ex.getRequestURI().getRawQuery();
        Request r = new Request(path, rawQuery, ex.getRequestBody().readAllBytes());
        r.from = ex.getRemoteAddress().getAddress();
        synchronized (received) {
            received.add(path + (rawQuery == null ? "" : "?" + rawQuery));
        }
        Function<Request, Reply> command = commands.get(path + "?com=" + r.get("com"));
        if (command == null) command = commands.get(path);
        Reply reply;
        try {
            reply = command == null ? Reply.error(404, 1000) : command.apply(r);
        } catch (RuntimeException e) {
            reply = Reply.error(400, 1001);
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(reply.status, reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
        if (reply.after != null) reply.after.run();
    }

    private void acceptEvents() {
        while (!events.isClosed()) {
            try {
                Socket s = events.accept();
                synchronized (eventClients) {
                    eventClients.add(s);
                    for (byte[] p : pendingEvents) write(s, p);
                    pendingEvents.clear();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends a camera event (type 2) to the push-event connection; kept until the app connects. */
    public void event(int id, String payload) {
        packet(2, id, payload.getBytes(StandardCharsets.UTF_8));
    }

    public void packet(int type, int subType, byte[] payload) {
        byte[] p = new byte[4 + payload.length];
        p[0] = (byte) type;
        p[1] = (byte) subType;
        p[2] = (byte) (payload.length >> 8);
        p[3] = (byte) payload.length;
        System.arraycopy(payload, 0, p, 4, payload.length);
        synchronized (eventClients) {
            if (!pushing) return;
            if (eventClients.isEmpty()) pendingEvents.add(p);
            for (Socket s : eventClients) write(s, p);
        }
    }

    private static void write(Socket s, byte[] packet) {
        try {
            OutputStream out = s.getOutputStream();
            out.write(packet);
            out.flush();
        } catch (IOException e) {
            // the app has gone; its reader reports that itself
        }
    }

    private void stopPushing() {
        synchronized (eventClients) {
            pushing = false;
            pendingEvents.clear();
            for (Socket s : eventClients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            eventClients.clear();
        }
    }

    /** The BLE advertisement: flags, the service's 128-bit UUID (little-endian), the name. */
    public byte[] advertisement() {
        byte[] name = bleName.getBytes(StandardCharsets.UTF_8);
        byte[] ad = new byte[3 + 18 + 2 + name.length];
        ad[0] = 2;
        ad[1] = 0x01;
        ad[2] = 0x06;
        ad[3] = 17;
        ad[4] = 0x07;
        String hex = BLE_SERVICE.replace("-", "");
        for (int i = 0; i < 16; i++) {
            ad[5 + i] = (byte) Integer.parseInt(hex.substring(30 - 2 * i, 32 - 2 * i), 16);
        }
        ad[21] = (byte) (name.length + 1);
        ad[22] = 0x09;
        System.arraycopy(name, 0, ad, 23, name.length);
        return ad;
    }

    /**
     * Answers a command packet the phone wrote to the WRITE characteristic
     * ({@code 01 seq len cmd src sub data.. sum 00}): the acknowledgement to notify on WRITE and the
     * response to notify on READ ({@code 04 seq len cmd src sub result data.. sum 00}).
     */
    public byte[][] answerBle(byte[] command) {
        int cmd = command[3] & 0xFF;
        int sub = command[5] & 0xFF;
        byte[] data = Arrays.copyOfRange(command, 6, Math.max(6, command.length - 2));
        Function<byte[], byte[]> handler = bleCommands.get(cmd << 8 | sub);
        byte[] out = handler == null ? new byte[] {1} : handler.apply(data);
        byte[] response = new byte[out.length + 8];
        response[0] = 0x04;
        response[1] = command[1];
        response[2] = (byte) (out.length + 3);
        response[3] = (byte) cmd;
        response[4] = 0x01;
        response[5] = (byte) sub;
        int sum = cmd + 1 + sub;
        for (int i = 0; i < out.length; i++) {
            response[6 + i] = out[i];
            sum += out[i];
        }
        response[6 + out.length] = (byte) sum;
        return new byte[][] {{0x05, command[1]}, response};
    }
}
