package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the camera's settings side (what the app's device-settings screens use), added to
 * a {@link CameraStandIn}: the properties with their allowed values, saving them as the "my set",
 * camera info, reset, pixel mapping, card erase and format (with progress and result events),
 * level calibration, a new Wi-Fi password, the connection check and the command path switch. It
 * keeps its own state next to the camera's.
 */
public class CameraSettings {
    /** Event ids: progress, command results (erase, format) and process result (pixel mapping). */
    public static final int EVENT_PROGRESS = 0x6F;
    public static final int EVENT_ERASE_RESULT = 0xCA;
    public static final int EVENT_FORMAT_RESULT = 0xCB;
    public static final int EVENT_PROCESS_RESULT = 0xCC;

    private final CameraStandIn camera;
    public String model = "CAM-A01";
    public String firmwareVersion = "1.0";
    public volatile int cardImages = 120;
    public volatile int cardFormats;
    public volatile int pixelMappings;
    public volatile int resets;
    public volatile int mysetSaves;
    /** "default" or "calibrated": what the level gauge takes as zero. */
    public volatile String levelZero = "default";
    public volatile String commPath = "wifi";
    /** The values the properties return to on a reset. */
    private final Map<String, String> defaults = new LinkedHashMap<>();

    public CameraSettings(CameraStandIn camera) {
        this.camera = camera;
        add("COLORTONE", "getset", "NATURAL", "FLAT", "NATURAL", "CUSTOM", "Monotone", "Portrait", "I_FINISH", "VIVID",
                "ePortrait");
        add("MONOTONECOLOR_MONOCHROME", "getset", "NORMAL", "NORMAL", "YELLOW", "ORANGE", "RED", "GREEN");
        add("MONOTONEFILTER_MONOCHROME", "getset", "NORMAL", "NORMAL", "LIKE_SEPIA", "LIKE_BLUE", "LIKE_PURPLE",
                "LIKE_GREEN");
        add("WB", "getset", "WB_AUTO", "WB_AUTO", "MWB_FINE", "MWB_SHADE", "MWB_CLOUD", "MWB_LAMP", "MWB_CUSTOM",
                "MWB_FLUORESCENCE1", "MWB_WATER_1");
        add("ISO", "getset", "Auto", "Auto", "Low", "200", "400", "800", "1600", "3200");
        add("ASPECT_RATIO", "getset", "04_03", "04_03", "03_02", "16_09", "06_06");
        add("RAW", "getset", "OFF", "ON", "OFF");
        add("QUALITY_MOVIE", "getset", "QUALITY_MOVIE_FULL_HD_NORMAL", "QUALITY_MOVIE_FULL_HD_FINE",
                "QUALITY_MOVIE_FULL_HD_NORMAL", "QUALITY_MOVIE_HD_FINE", "QUALITY_MOVIE_HD_NORMAL",
                "QUALITY_MOVIE_SHORT_MOVIE");
        add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME", "getset", "4", "1", "2", "3", "4", "8");
        add("IMAGESIZE", "getset", "4032x3024", "4608x3456", "4032x3024", "3200x2400", "2560x1920", "1920x1440",
                "1600x1200", "1280x960", "1024x768", "640x480");
        add("COMPRESSIBILITY_RATIO", "getset", "CMP_4", "CMP_2_7", "CMP_4", "CMP_8", "CMP_12");
        add("SLEEP", "getset", "5", "1", "3", "5", "10", "30");
        add("SOUND_VOLUME_LEVEL", "getset", "3", "OFF", "1", "2", "3", "4", "5");
        add("LENS_RESET", "getset", "ON", "ON", "OFF");
        add("WIFI_CH", "getset", "AUTO", "AUTO", "1", "6", "11");
        add("WIFI_PSWD", "get", camera.password);

        camera.commands.put("register_myset.cgi", r -> {
            mysetSaves++;
            return ok();
        });
        camera.commands.putIfAbsent("get_camindstate.cgi", r -> CameraStandIn.Reply.xml("<camindstate><cameramodel>"
                + model + "</cameramodel><fwversion>" + firmwareVersion + "</fwversion></camindstate>"));
        camera.commands.putIfAbsent("get_connectmode.cgi", r -> CameraStandIn.Reply.xml("<connectmode>OPC</connectmode>"));
        camera.commands.putIfAbsent("switch_commpath.cgi", r -> {
            commPath = r.get("path");
            return ok();
        });
        camera.commands.put("exec_reset.cgi", r -> {
            for (Map.Entry<String, String> d : defaults.entrySet()) {
                CameraStandIn.Property p = camera.properties.get(d.getKey());
                if (p.attribute.contains("set") && p.allowed.contains(d.getValue())) p.value = d.getValue();
            }
            resets++;
            return ok();
        });
        camera.commands.put("req_calibration.cgi", r -> {
            if ("reset".equals(r.get("com"))) levelZero = "default";
            else if ("calib".equals(r.get("com"))) levelZero = "calibrated";
            else return CameraStandIn.Reply.error(400, 1001);
            return ok();
        });
        camera.commands.put("modify_pwd.cgi", r -> {
            String chars = "abcdefghijkmnpqrstuvwxyz23456789";
            Random random = new Random();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            camera.password = b.toString();
            camera.properties.get("WIFI_PSWD").value = camera.password;
            return CameraStandIn.Reply.xml("<modify><pwd>" + camera.password + "</pwd></modify>");
        });
        camera.commands.put("exec_allerase.cgi", r -> ok().then(() -> work(EVENT_ERASE_RESULT, this::freeCard)));
        camera.commands.put("exec_format.cgi", r -> ok().then(() -> work(EVENT_FORMAT_RESULT, () -> {
            freeCard();
            cardFormats++;
        })));
        camera.commands.put("exec_pixelmapping.cgi", r -> ok().then(() -> work(EVENT_PROCESS_RESULT,
                () -> pixelMappings++)));
    }

    /** The card's images are removed: their room is free again. */
    private void freeCard() {
        camera.cardRemainNum += cardImages;
        cardImages = 0;
    }

    private void add(String name, String attribute, String value, String... allowed) {
        camera.properties.putIfAbsent(name, new CameraStandIn.Property(attribute, value,
                allowed.length == 0 ? new String[] {value} : allowed));
        defaults.put(name, value);
    }

    private static CameraStandIn.Reply ok() {
        return CameraStandIn.Reply.xml("<result>OK</result>");
    }

    /**
     * Does a longer job in steps: progress events, then the change and the result event "ok", or
     * "ng" without the change when the camera has no card or a card error.
     */
    private void work(int resultEvent, Runnable change) {
        Thread t = new Thread(() -> {
            try {
                for (int step = 1; step <= 2; step++) {
                    Thread.sleep(30);
                    camera.event(EVENT_PROGRESS, "<processing>" + step + "/2</processing>");
                }
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
            boolean ok = !"unmount".equals(camera.cardStatus) && !"error".equals(camera.cardStatus);
            if (ok) change.run();
            camera.event(resultEvent, "<result>" + (ok ? "ok" : "ng") + "</result>");
        }, "camera stand-in work");
        t.setDaemon(true);
        t.start();
    }
}
