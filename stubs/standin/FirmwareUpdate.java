package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the camera's firmware-update side, added to a {@link CameraStandIn}: the update
 * mode, the body's and the attached lenses' product ids (hard code, version, serial), and an
 * update sent in parts (fwup_sendinfo names the size, fwup_sendsplit carries the parts in order,
 * fwup_check checks them, fwup_getfirmstatus answers Busy while the check runs and then Success,
 * fwup_update writes it). A firmware file starts with the line "FIRMWARE hardcode version"
 * ({@link FirmwareServer} builds them so); after the update the camera reports that version for
 * that hard code. Versions are 8 digits, the 5th and 6th being the major and minor number.
 */
public class FirmwareUpdate {
    private final CameraStandIn camera;
    public String mode = "0x0001";
    /** The body: hard code, version, serial. */
    public final String[] body = {"0A01", "00001000", "BX1234567"};
    /** The attached lenses, each hard code, version, serial. */
    public final List<String[]> lenses = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean busy;

    private FirmwareUpdate(CameraStandIn camera) {
        this.camera = camera;
        lenses.add(new String[] {"0B07", "00001000", "LX7654321"});
    }

    public static FirmwareUpdate register(CameraStandIn camera) {
        FirmwareUpdate f = new FirmwareUpdate(camera);
        camera.commands.put("fwup_updatemode.cgi", r -> CameraStandIn.Reply.xml("<updatemode><mode>" + f.mode
                + "</mode></updatemode>"));
        camera.commands.put("fwup_getversions.cgi", r -> {
            StringBuilder b = new StringBuilder("<firmversions><Body><ProductIDs><ProductID>")
                    .append(String.join("-", f.body)).append("</ProductID></ProductIDs></Body><Lens><ProductIDs>");
            for (String[] lens : f.lenses) b.append("<ProductID>").append(String.join("-", lens)).append("</ProductID>");
            return CameraStandIn.Reply.xml(b.append("</ProductIDs></Lens></firmversions>").toString());
        });
        camera.commands.put("fwup_sendinfo.cgi", r -> {
            camera.firmwareSize = Long.parseLong(r.get("ObjectCompressSize"));
            camera.firmwareReceived = 0;
            camera.firmwareChecked = false;
            f.received.reset();
            return ok();
        });
        camera.commands.put("fwup_sendsplit.cgi", r -> {
            if (Long.parseLong(r.get("OffsetPos")) != camera.firmwareReceived
                    || Integer.parseInt(r.get("Byte")) != r.body.length
                    || camera.firmwareReceived + r.body.length > camera.firmwareSize) {
                return CameraStandIn.Reply.error(400, 1003);
            }
            f.received.write(r.body, 0, r.body.length);
            camera.firmwareReceived += r.body.length;
            return ok();
        });
        camera.commands.put("fwup_check.cgi", r -> {
            camera.firmwareChecked = camera.firmwareSize > 0 && camera.firmwareReceived == camera.firmwareSize;
            f.busy = camera.firmwareChecked;
            return camera.firmwareChecked ? ok() : CameraStandIn.Reply.error(400, 1004);
        });
        camera.commands.put("fwup_getfirmstatus.cgi", r -> {
            // The check takes a while: the first question after it is answered Busy.
            String status = f.busy ? "Busy" : camera.firmwareChecked ? "Success" : "Error";
            f.busy = false;
            return CameraStandIn.Reply.xml("<firmstatus><status>" + status + "</status></firmstatus>");
        });
        camera.commands.put("fwup_update.cgi", r -> {
            if (!camera.firmwareChecked || !camera.mode.equals("maintenance")) {
                return CameraStandIn.Reply.xml("<update><status>Error</status></update>");
            }
            f.write();
            camera.firmwareUpdates++;
            camera.firmwareChecked = false;
            return CameraStandIn.Reply.xml("<update><status>Success</status></update>");
        });
        return f;
    }

    /** Takes the version the received file names for its hard code (body or lens). */
    private void write() {
        byte[] data = received.toByteArray();
        int end = 0;
        while (end < data.length && end < 100 && data[end] != '\n') end++;
        String[] head = new String(data, 0, end, StandardCharsets.US_ASCII).split(" ");
        if (head.length != 3 || !head[0].equals("FIRMWARE")) return;
        List<String[]> all = new ArrayList<>(lenses);
        all.add(body);
        for (String[] hw : all) {
            if (hw[0].equals(head[1])) hw[1] = head[2];
        }
        if (body[0].equals(head[1])) {
            camera.settings.firmwareVersion = head[2].charAt(4) + "." + head[2].charAt(5);
        }
    }

    private static CameraStandIn.Reply ok() {
        return CameraStandIn.Reply.xml("<result>OK</result>");
    }
}
