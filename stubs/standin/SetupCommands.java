package standin;

/**
 * Stands in for the camera's part in the app's setup wizard: the communication path switch
 * (switch_commpath.cgi, Wi-Fi or Bluetooth) and the command list (get_commandlist.cgi, an XML
 * list whose "opc" element tells the app this is a camera it runs), and over Bluetooth a camera
 * that counts as set up once a passcode has been set. Registered into a CameraStandIn's maps.
 */
public final class SetupCommands {
    private SetupCommands() {
    }

    public static void register(CameraStandIn camera) {
        camera.commands.put("switch_commpath.cgi", r -> {
            if (!"wifi".equals(r.get("path")) && !"ble".equals(r.get("path"))) return CameraStandIn.Reply.error(400, 1001);
            return CameraStandIn.Reply.xml("<result>OK</result>");
        });
        camera.commands.put("get_commandlist.cgi", r -> {
            StringBuilder b = new StringBuilder("<commandlist><opc>");
            for (String name : new java.util.TreeSet<>(camera.commands.keySet())) {
                b.append("<cgi name=\"").append(name.replaceFirst("\\?.*", "")).append("\"/>");
            }
            return CameraStandIn.Reply.xml(b.append("</opc></commandlist>").toString());
        });
        java.util.function.Function<byte[], byte[]> setPasscode = camera.bleCommands.get(0x0C01);
        camera.bleCommands.put(0x0C01, d -> {
            camera.bleInitialised = true;
            return setPasscode.apply(d);
        });
    }
}
