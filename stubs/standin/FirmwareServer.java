package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the firmware update server and the internet check page the device-settings
 * screens use, as hosts of {@link WebStandIn}. POST /ww_inform/fcache.do takes the app's
 * firmware_demand (the body's and a lens's hard code and firmware version) and answers with the
 * licence text (stubs/web/firmware/license.txt, line ends as the two characters \n) and one
 * firmware_info item per named hardware found in stubs/web/firmware/catalogue.tsv: version,
 * file and url filled when the catalogue's version is newer than the hardware's, left empty when
 * it is up to date. A body the catalogue does not know is answered 404. GET /files/NAME serves a
 * firmware file: the line "FIRMWARE hardcode version" and zeros up to the catalogue's size. The
 * hardware reports 8-digit versions: "0000" and the catalogue's four digits.
 */
public final class FirmwareServer {
    private static final Path DIR = Paths.get("stubs", "web", "firmware");
    private static final String HOST = "fw01.firmware.example";

    private FirmwareServer() {
    }

    public static void register() {
        WebStandIn.addHost("gwapp.lumicam.example", x -> WebStandIn.send(x,
                x.getRequestURI().getPath().equals("/soft/om20/check/index.html") ? 200 : 404, "text/html",
                "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8)));
        WebStandIn.addHost(HOST, FirmwareServer::handle);
    }

    private static List<String[]> catalogue() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve("catalogue.tsv"))) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 6) rows.add(f);
        }
        return rows;
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if ("POST".equals(x.getRequestMethod()) && path.equals("/ww_inform/fcache.do")) {
            answer(x, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return;
        }
        for (String[] f : catalogue()) {
            if (path.equals("/files/" + f[4])) {
                byte[] file = new byte[Integer.parseInt(f[5])];
                byte[] head = ("FIRMWARE " + f[2] + " 0000" + f[3] + "\n").getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(head, 0, file, 0, head.length);
                WebStandIn.send(x, 200, "application/octet-stream", file);
                return;
            }
        }
        WebStandIn.send(x, 404, "text/plain", new byte[0]);
    }

    private static void answer(HttpExchange x, String demand) throws IOException {
        List<String[]> catalogue = catalogue();
        StringBuilder items = new StringBuilder();
        Matcher hw = Pattern.compile("<hardware_info>.*?<hard_code>([^<]*)</hard_code>"
                + "<firmware_version>([^<]*)</firmware_version>").matcher(demand);
        boolean first = true;
        while (hw.find()) {
            String[] row = null;
            for (String[] f : catalogue) {
                if (f[2].equals(hw.group(1))) row = f;
            }
            if (row == null && first) {
                WebStandIn.send(x, 404, "text/plain", new byte[0]);
                return;
            }
            first = false;
            if (row == null) continue;
            String has = hw.group(2).length() == 8 ? hw.group(2).substring(4) : "0";
            boolean newer = Integer.parseInt(row[3]) > Integer.parseInt(has);
            items.append("<firmware_info><model_name>").append(row[1]).append("</model_name><hardware_kind>")
                    .append(row[0]).append("</hardware_kind><version>").append(newer ? row[3] : "")
                    .append("</version><file_name>").append(newer ? row[4] : "").append("</file_name><file_size>")
                    .append(newer ? row[5] : "").append("</file_size><url>")
                    .append(newer ? "http://" + HOST + "/files/" + row[4] : "").append("</url></firmware_info>");
        }
        if (first) {
            WebStandIn.send(x, 400, "text/plain", new byte[0]);
            return;
        }
        String licence = String.join("\\n", Files.readAllLines(DIR.resolve("license.txt")))
                .replace("&", "&amp;").replace("<", "&lt;");
        WebStandIn.send(x, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><firmware_answer>"
                + "<license_agreement>" + licence + "</license_agreement>" + items + "</firmware_answer>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
