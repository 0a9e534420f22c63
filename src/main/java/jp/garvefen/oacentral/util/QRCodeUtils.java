package jp.garvefen.oacentral.util;

import java.util.HashMap;
import java.util.Map;

/**
 * QR Code utility
 */
public class QRCodeUtils {
    /**
     * AIR SSID, Password data structure
     */
    public static class WifiCredentials {
        public String ssid;
        public String password;

        public WifiCredentials() {
            ssid = null;
            password = null;
        }
    }

    private static final Map<Character,Character> firstMap = new HashMap<Character,Character>();
    static {firstMap.put('0', '/');
        firstMap.put('1', '-');
        firstMap.put('2', '+');
        firstMap.put('3', '*');
        firstMap.put('4', '%');
        firstMap.put('5', '$');
        firstMap.put('6', 'Z');
        firstMap.put('7', 'Y');
        firstMap.put('8', 'X');
        firstMap.put('9', 'W');
        firstMap.put('A', 'V');
        firstMap.put('B', 'U');
        firstMap.put('C', 'T');
        firstMap.put('D', 'S');
        firstMap.put('E', 'R');
        firstMap.put('F', 'Q');
        firstMap.put('G', 'P');
        firstMap.put('H', 'O');
        firstMap.put('I', 'N');
        firstMap.put('J', 'M');
        firstMap.put('K', 'L');
        firstMap.put('L', 'K');
        firstMap.put('M', 'J');
        firstMap.put('N', 'I');
        firstMap.put('O', 'H');
        firstMap.put('P', 'G');
        firstMap.put('Q', 'F');
        firstMap.put('R', 'E');
        firstMap.put('S', 'D');
        firstMap.put('T', 'C');
        firstMap.put('U', 'B');
        firstMap.put('V', 'A');
        firstMap.put('W', '9');
        firstMap.put('X', '8');
        firstMap.put('Y', '7');
        firstMap.put('Z', '6');
        firstMap.put('$', '5');
        firstMap.put('%', '4');
        firstMap.put('*', '3');
        firstMap.put('+', '2');
        firstMap.put('-', '1');
        firstMap.put(',', ',');
        firstMap.put('/', '0');
        firstMap.put(' ', ' ');
    }

    private static final Map<Character,Character> secondMap = new HashMap<Character,Character>();
    static {
        secondMap.put('1', '2');
        secondMap.put('A', '4');
        secondMap.put('B', '7');
        secondMap.put('C', '2');
        secondMap.put('2', '5');
        secondMap.put('D', '8');
        secondMap.put('E', '3');
        secondMap.put('F', '6');
        secondMap.put('3', '9');
        secondMap.put('G', '0');
        secondMap.put('H', '9');
        secondMap.put('I', '6');
        secondMap.put('4', '3');
        secondMap.put('J', '8');
        secondMap.put('K', '5');
        secondMap.put('L', '2');
        secondMap.put('5', '7');
        secondMap.put('M', '4');
        secondMap.put('N', '1');
        secondMap.put('O', '5');
        secondMap.put('6', '2');
        secondMap.put('P', '5');
        secondMap.put('Q', '8');
        secondMap.put('R', '3');
        secondMap.put('7', '6');
        secondMap.put('S', '9');
        secondMap.put('T', '1');
        secondMap.put('U', '4');
        secondMap.put('8', '7');
        secondMap.put('V', '0');
        secondMap.put('W', '7');
        secondMap.put('X', '4');
        secondMap.put('9', '1');
        secondMap.put('Y', '9');
        secondMap.put('Z', '6');
        secondMap.put('0', '3');
    }

    /**
     * decode QR Code
     * @param qrCode QR code
     * @return WifiCredentials AIR SSID, Password
     */
    public static WifiCredentials decodeQRCode(String qrCode) {
        if(qrCode == null) {
            return null;
        }
        String[] splits = qrCode.split(",", 2);
        if(splits == null || splits.length != 2) {
            return null;
        }
        int len0 = splits[0].length();
        if(3 != len0) {
            return null;
        }
        char checkA = splits[0].charAt(0);
        char checkDgt1 = splits[0].charAt(1);
        char checkDgt2 = splits[0].charAt(2);
        if('A' != checkA ||
                '0' > checkDgt1 || '9' < checkDgt1 ||
                '0' > checkDgt2 || '9' < checkDgt2) {
            return null;
        }
        String ssidCode = splits[0];
        String passCode = splits[1];
        String caesar = translate(passCode, false);
        String subStr = ssidCode.substring(1);
        String ssid = "AIR-A" + subStr + "-" + caesar;
        String pass4Digit = ssid.substring(ssid.length() - 4);
        String pass4Reverse = "";
        for(int i = 3; i >= 0; --i) {
            pass4Reverse += pass4Digit.charAt(i);
        }
        String pass4Square = "";
        for(int i = 0; i < 4; ++i) {
            Integer encrypt = Integer.valueOf("" + pass4Reverse.charAt(i));
            pass4Square += encrypt * encrypt % 10;
        }
        String pass = translate(pass4Reverse + pass4Square, true);
        WifiCredentials wifi = new WifiCredentials();
        wifi.ssid = ssid;
        wifi.password = pass;
        return wifi;
    }

    /**
     * translate caesar code
     * @param source string to translate; characters without a mapping are dropped
     * @param secondary true=secondMap, false=firstMap
     * @return string translated
     */
    private static String translate(String source, boolean secondary) {
        StringBuilder target = new StringBuilder();
        Map<Character,Character> referMap = secondary ? secondMap : firstMap;
        for(int i = 0; i < source.length(); ++i) {
            Character dest = referMap.get(source.charAt(i));
            if(dest != null) {
                target.append(dest);
            }
        }
        return target.toString();
    }
}
