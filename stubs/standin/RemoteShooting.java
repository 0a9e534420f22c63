package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.function.Function;
import javax.imageio.ImageIO;
import standin.CameraStandIn.Property;
import standin.CameraStandIn.Reply;
import standin.CameraStandIn.Request;

/**
 * Stands in for the camera's shooting side, as the remote-control screen uses it: the live view
 * (one UDP datagram a frame, in the format the app's LiveViewDecoder reads, sent to the port named
 * in startliveview at the address that asked), the shot (events 102, 103, 107, 108, then 6 when
 * the shot went to the card or 117 when it waits for the phone, sent before the rec view is
 * answered), the rec view and the shot itself as JPEGs it draws, touch AF (event 101), optical and
 * digital zoom (events 122 and 120) and the battery (event 5). Its state sits here and in the
 * CameraStandIn it joins.
 */
public class RemoteShooting {
    private static RemoteShooting current;

    private final CameraStandIn camera;
    /** Orientation code the camera reports with each frame (1, 3, 6 or 8). */
    public volatile int orientation = 1;
    /** Whether the scene gives the AF something to focus on. */
    public volatile boolean focusable = true;
    public volatile int digitalZoom = 100;
    public final int digitalLower = 100;
    public final int digitalUpper = 400;
    public volatile String afPoint;
    public volatile boolean afLocked;
    public volatile int shots;
    public volatile int framesSent;
    private volatile int shotEvent;
    private volatile InetAddress viewer;
    private volatile int viewerPort;
    private Thread stream;

    private RemoteShooting(CameraStandIn camera) {
        this.camera = camera;
    }

    /** Adds the shooting commands and properties to the camera; the shooting side is in {@code camera.shooting}. */
    public static RemoteShooting register(CameraStandIn c) {
        synchronized (RemoteShooting.class) {
            if (current != null) current.stopStream();  // one camera at a time: the old one goes quiet
            current = new RemoteShooting(c);
        }
        return current.install();
    }

    private RemoteShooting install() {
        CameraStandIn c = camera;
        c.properties.put("GPS", new Property("getset", "OFF", "ON", "OFF"));
        for (String area : new String[] {"TOUCH_EFFECTIVE_AREA", "TOUCH_AE_EFFECTIVE_AREA"}) {
            c.properties.put(area + "_UPPER_LEFT", new Property("get", "00000000"));
            c.properties.put(area + "_LOWER_RIGHT", new Property("get", "027F01DF"));
        }

        Function<Request, Reply> switchMode = c.commands.get("switch_cameramode.cgi");
        c.commands.put("switch_cameramode.cgi", r -> {
            stopStream();
            return switchMode.apply(r);
        });
        c.commands.put("send_locationinfo.cgi", r -> ok());
        c.commands.put("exec_takemisc.cgi?com=startliveview", r -> {
            if (!"rec".equals(c.mode)) return Reply.error(400, 1005);
            startStream(r.from, Integer.parseInt(r.get("port")));
            return ok();
        });
        c.commands.put("exec_takemisc.cgi?com=stopliveview", r -> {
            stopStream();
            return ok();
        });
        c.commands.put("exec_takemisc.cgi?com=newdigizoomscope", r -> Reply.xml(
                "<digitalzoom><lower>" + digitalLower + "</lower><upper>" + digitalUpper + "</upper></digitalzoom>"));
        c.commands.put("exec_takemisc.cgi?com=newctrldigizoom", r -> {
            int scope = Integer.parseInt(r.get("scope"));
            if (scope < digitalLower || scope > digitalUpper) return Reply.error(400, 1006);
            digitalZoom = scope;
            return ok();
        });
        c.commands.put("exec_takemisc.cgi?com=newctrlzoom", r -> {
            int to = Integer.parseInt(r.get("focallen"));
            if (!c.electricZoom || !"normal".equals(c.lensMountStatus) || to < c.wideFocalLength || to > c.teleFocalLength) {
                return Reply.error(400, 1006);
            }
            return ok().then(later(() -> {
                c.focalLength = to;
                c.event(122, "");
                c.event(120, "");
            }));
        });
        c.commands.put("exec_takemotion.cgi?com=newstarttake", r -> {
            boolean toPhone = "DESTINATION_FILE_WIFI".equals(c.properties.get("DESTINATION_FILE").value);
            if (!"rec".equals(c.mode) || !"normal".equals(c.lensMountStatus) || !"normal".equals(c.imagingState)
                    || !toPhone && (!"normal".equals(c.cardStatus) || c.cardRemainNum <= 0)) {
                return Reply.error(520, 1007);
            }
            shots++;
            if (!toPhone) {
                c.cardRemainNum--;
                c.settings.cardImages++;
            }
            return ok().then(later(() -> {
                c.event(102, "");
                c.event(103, "");
                c.event(107, "");
                shotEvent = toPhone ? 117 : 6;
                c.event(108, "");
            }));
        });
        c.commands.put("exec_takemisc.cgi?com=getrecview", r -> {
            if (shots == 0) return Reply.error(400, 1008);
            if (shotEvent != 0) {  // the shot can be fetched: said before the rec view is answered
                c.event(shotEvent, "");
                shotEvent = 0;
                pause(100);
            }
            return new Reply(200, jpeg(640, 480, "REC VIEW " + shots));
        });
        c.commands.put("exec_takemisc.cgi?com=getlastjpg", r -> {
            if (shots == 0) return Reply.error(400, 1008);
            String[] size = c.properties.get("IMAGESIZE").value.split("x");
            return new Reply(200, jpeg(Integer.parseInt(size[0]), Integer.parseInt(size[1]), "SHOT " + shots));
        });
        c.commands.put("exec_takemotion.cgi?com=newassignafframe", r -> {
            String p = r.get("point");
            if (p == null || !p.matches("\\d{4}x\\d{4}") || !inTouchArea(p)) return Reply.error(400, 1009);
            afPoint = p;
            return ok();
        });
        c.commands.put("exec_takemotion.cgi?com=newexecaflock", r -> {
            if (afPoint == null || afLocked) return Reply.error(400, 1009);
            afLocked = true;
            String result = focusable ? "ok" : "ng";
            String at = afPoint;
            return ok().then(later(() -> c.event(101, "<result>" + result + "</result><location>" + at + "</location>")));
        });
        c.commands.put("exec_takemotion.cgi?com=newreleaseaflock", r -> {
            afLocked = false;
            return ok();
        });
        c.commands.put("exec_takemotion.cgi?com=newreleaseafframe", r -> {
            afPoint = null;
            return ok();
        });
        return this;
    }

    /** The battery level changes (a BATTERY_LEVEL value); the camera says so with event 5. */
    public void battery(String level) {
        camera.properties.get("BATTERY_LEVEL").value = level;
        camera.event(5, "");
    }

    /** Something in get_state changed (card, lens, temperature); the camera says so with event 120. */
    public void stateChanged() {
        camera.event(120, "");
    }

    private boolean inTouchArea(String point) {
        long ul = Long.parseLong(camera.properties.get("TOUCH_EFFECTIVE_AREA_UPPER_LEFT").value, 16);
        long lr = Long.parseLong(camera.properties.get("TOUCH_EFFECTIVE_AREA_LOWER_RIGHT").value, 16);
        int x = Integer.parseInt(point.substring(0, 4));
        int y = Integer.parseInt(point.substring(5));
        return x >= (ul >> 16) && x <= (lr >> 16) && y >= (ul & 0xffff) && y <= (lr & 0xffff);
    }

    private static Reply ok() {
        return Reply.xml("<result>OK</result>");
    }

    /** Runs what the camera does after answering, a moment later (the shot, the lens moving). */
    private static Runnable later(Runnable r) {
        return () -> {
            Thread t = new Thread(() -> {
                pause(100);
                r.run();
            }, "camera stand-in shooting");
            t.setDaemon(true);
            t.start();
        };
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void startStream(InetAddress to, int port) {
        viewer = to;
        viewerPort = port;
        if (stream != null) return;
        stream = new Thread(this::sendFrames, "camera stand-in live view");
        stream.setDaemon(true);
        stream.start();
    }

    private synchronized void stopStream() {
        viewer = null;
        stream = null;
    }

    private void sendFrames() {
        Thread me = Thread.currentThread();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int n = 0; stream == me; n++) {
                InetAddress to = viewer;
                if (to == null || !to.isLoopbackAddress()) break;
                if (!camera.poweredOn) {  // a camera turned off sends nothing
                    pause(100);
                    continue;
                }
                String[] q = camera.liveViewQuality.isEmpty() ? new String[] {"0640", "0480"} : camera.liveViewQuality.split("x");
                byte[] image = jpeg(Integer.parseInt(q[0]), Integer.parseInt(q[1]), "LIVE " + n);
                ByteBuffer b = ByteBuffer.allocate(16 + image.length);
                b.putShort((short) n).put((byte) orientation).put((byte) ("error".equals(camera.cardStatus) ? 0x10 : 0));
                b.putInt("cardfull".equals(camera.cardStatus) ? 0 : camera.cardRemainNum);
                b.putInt(camera.focalLength).putInt(image.length).put(image);
                socket.send(new DatagramPacket(b.array(), b.position(), to, viewerPort));
                framesSent++;
                pause(100);
            }
        } catch (IOException e) {
            // the stream ends
        }
    }

    /** A JPEG of the scene the camera sees: sky, ground and a subject as large as the zoom makes it. */
    private byte[] jpeg(int w, int h, String label) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x3070C0), 0, h * 0.6f, new Color(0xA0D0F0)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x408040));
        g.fillRect(0, h * 3 / 5, w, h - h * 3 / 5);
        int r = (int) (h * 0.12 * camera.focalLength / Math.max(1, camera.wideFocalLength) * digitalZoom / 100);
        g.setColor(new Color(0xF08020));
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(2, w / 320f)));
        g.drawRect(w / 20, h / 20, w - w / 10, h - h / 10);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, h / 16)));
        g.drawString(label + "  " + camera.focalLength + "mm x" + digitalZoom / 100f, w / 16, h / 8 + h / 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
