/*
 * Tests the camera layer against servers on the loopback address. CameraApi commands and downloads
 * go to a local HTTP server, PacketReader reads push events from a TCP socket, and the live view
 * gets a UDP datagram. The Wi-Fi connector and the camera database are tested too. setUp points
 * the camera.address property at the HTTP server, while each CameraApi is built with a different
 * host, so a passing test shows that requests follow the property. await idles the main looper
 * between short sleeps until a callback has stored its result.
 */
package camera.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import app.cysarex.CysaRexDatabase;
import app.wifi.connect.WifiConnector;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import liveview.stream.LiveViewBuffer;
import liveview.stream.LiveViewController;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera layer against small servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the server's handler thread and read by the test thread once await has returned.
     */
    private String lastQuery;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            String path = ex.getRequestURI().getPath();
            // Only /missing.cgi fails, with status 520 and an error body whose errorcode is 1001;
            // every other path answers 200.
            int status = path.equals("/missing.cgi") ? 520 : 200;
            byte[] body = (status == 200 ? "<state>ok</state>" : "<error><errorcode>1001</errorcode></error>").getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty("camera.address", "127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so that a later test does not inherit an address whose server has stopped.
        System.clearProperty("camera.address");
    }

    /** Runs the main looper until the listener has answered. */
    private Object[] await(CameraApi api, Runnable command, final String downloadPath) {
        // A one-element array lets the anonymous listener hand back its result: a pair of status
        // and body, or status and error code.
        final Object[] result = new Object[1];
        api.setCallback(new HttpCallbacks.ResponseListener() {
            public void onSuccess(int status, Map<String, String> headers, byte[] body) { result[0] = new Object[] {status, body}; }
            public void onFailure(int status, Throwable error, int code) { result[0] = new Object[] {status, code}; }
            // Downloads write to the path this returns; commands pass null.
            public String onProgress(long size, long pos) { return downloadPath; }
        });
        command.run();
        // At most 500 rounds with a 10 ms sleep each, about five seconds plus looper time, before
        // failing with "no answer".
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        assertNotNull("no answer", result[0]);
        return (Object[]) result[0];
    }

    @Test
    public void commandReachesTheAddressTheSettingNames() {
        CameraApi api = new CameraApi(app, "http://192.168.0.10", "test", 3000);
        Object[] r = await(api, () -> api.switchCameraMode("rec"), null);
        assertEquals(200, r[0]);
        assertEquals("<state>ok</state>", new String((byte[]) r[1]));
        assertEquals("mode=rec", lastQuery);
    }

    @Test
    public void downloadIsWrittenToThePathProgressGives() throws Exception {
        File file = new File(app.getCacheDir(), "shot.jpg");
        CameraApi api = new CameraApi(app, "http://192.168.0.10", "test", 3000);
        Object[] r = await(api, api::getLastJpg, file.getPath());
        assertEquals(200, r[0]);
        assertEquals("<state>ok</state>", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void errorStatusReachesFailureWithTheErrorCode() {
        CameraApi api = new CameraApi(app, "http://192.168.0.10", "test", 3000);
        // The HTTP status stays in r[0], and r[1] holds 1001, read from the errorcode element of
        // the body.
        Object[] r = await(api, () -> api.sendCommand("missing.cgi"), null);
        assertEquals(520, r[0]);
        assertEquals(1001, r[1]);
    }

    @Test
    public void pushEventPacketsAreSplitByTheirLength() throws Exception {
        final BlockingQueue<String> packets = new ArrayBlockingQueue<>(10);
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Only the host is set here, because the port is given to PacketReader itself.
            System.setProperty("camera.address", "127.0.0.1");
            PacketReader reader = new PacketReader(app, "192.168.0.10", camera.getLocalPort()) {
                public void onPacket(int type, int subType, byte[] data) { packets.add((type & 0xff) + "/" + subType + "/" + new String(data)); }
                public void onError(Exception e) { packets.add("error"); }
            };
            Thread thread = new Thread(reader);
            thread.start();
            try (Socket s = camera.accept()) {
                OutputStream out = s.getOutputStream();
                // Two packets in one write, each a type byte, a subtype byte, a two-byte length
                // and the data. 0xC9,1,0,2,'o','k' gives 201/1/"ok", and 5,0,0,1,'3' gives
                // 5/0/"3". Masking with 0xff prints 201 whether the type is passed signed or not.
                out.write(new byte[] {(byte) 0xC9, 1, 0, 2, 'o', 'k', 5, 0, 0, 1, '3'});
                out.flush();
                assertEquals("201/1/ok", packets.poll(5, TimeUnit.SECONDS));
                assertEquals("5/0/3", packets.poll(5, TimeUnit.SECONDS));
                // A packet that arrives in two reads is still read whole.
                out.write(new byte[] {(byte) 0xC9, 1, 0, 2, 'o'});
                out.flush();
                Thread.sleep(200);
                out.write('k');
                out.flush();
                assertEquals("201/1/ok", packets.poll(5, TimeUnit.SECONDS));
                // Stopping the reader before the socket closes lets the thread end, and join
                // bounds the wait to five seconds.
                reader.stop();
            }
            thread.join(5000);
        }
    }

    @Test
    public void liveViewFramesReachTheListenerWithTheirHeader() throws Exception {
        final BlockingQueue<Object> frames = new ArrayBlockingQueue<>(10);
        LiveViewController controller = new LiveViewController();
        controller.setListener(new LiveViewController.LiveViewListener() {
            public void onFrame(LiveViewBuffer b) { frames.add(b); }
            public void onStop() { frames.add("stop"); }
            public void onStatus(int status) { }
        });
        // Asking for port 0 lets the system choose, so the returned port must be positive.
        int port = controller.checkPort(0);
        assertTrue(port > 0);
        controller.start();
        // No datagram has been sent yet, so the listener is expected to report the stream as
        // stopped before any frame arrives.
        assertEquals("stop", frames.poll(5, TimeUnit.SECONDS));
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};
        ByteBuffer b = ByteBuffer.allocate(16 + jpeg.length);
        // Header then JPEG: frame number 7, orientation 6, flags 0x10, free space 0, zoom 42,
        // length 6. That makes 16 + 6 = 22 bytes.
        b.putShort((short) 7).put((byte) 6).put((byte) 0x10).putInt(0).putInt(42).putInt(jpeg.length).put(jpeg);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getByName("127.0.0.1"), port));
        }
        LiveViewBuffer frame = (LiveViewBuffer) frames.poll(5, TimeUnit.SECONDS);
        // Stopped and reset before the asserts, so the UDP port is closed even when an assert
        // fails.
        controller.stop();
        controller.reset();
        assertArrayEquals(jpeg, frame.getData());
        assertEquals(6, frame.getOrientation());
        assertEquals(0x10, frame.getStatusFlags());
        assertEquals(0, frame.getFreeSpace());
        assertEquals(42, frame.getOpticalZoom());
    }

    @Test
    public void leavingWhenNoNetworkIsJoinedSucceedsOnceWithNoLaterTimeout() {
        final List<String> results = new ArrayList<>();
        new WifiConnector(app).disconnectCurrent((success, error) -> results.add(success + "/" + error));
        // Thirty seconds of looper time let any pending timeout fire, and a second callback entry
        // would break the list comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("true/1"), results);
    }

    @Test
    public void cameraRecordIsStoredAndReadBack() {
        CysaRexDatabase db = new CysaRexDatabase(app).open();
        // A camera stored before its network is known is stored again with it.
        assertTrue(db.saveAirInfo("CAM-1", "123456", "00:11:22:33:44:55", "", "", false));
        assertTrue(db.saveAirInfo("CAM-1", "123456", "00:11:22:33:44:55", "CAM-A01-x", "secret12", false));
        // Same name and address with a new passcode and the flag set: the reads below expect the
        // latest values.
        assertTrue(db.saveAirInfo("CAM-1", "654321", "00:11:22:33:44:55", "CAM-A01-x", "secret12", true));
        assertEquals("CAM-1", db.getBleDeviceName());
        assertEquals("654321", db.getBlePasscode());
        assertEquals("CAM-A01-x", db.getWifiSsid());
        assertTrue(db.getWifiChangePassword());
        assertTrue(db.deleteAirInfo());
        // After the delete, the SSID reads back as an empty string, not null.
        assertEquals("", db.getWifiSsid());
        db.close();
    }
}
