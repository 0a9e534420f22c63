/*
 * Holds the camera's last reported state and decodes the two XML replies that fill it: parseStatus
 * reads card, lens, imaging and zoom elements, and parseCameraInfo reads the model name. Both turn
 * the bytes into a UTF-8 string and walk the pull parser's events. On each start tag with a known
 * name they take its text with nextText and store a converted value in a field. No field is reset
 * before a parse, so an element missing from a reply leaves the earlier value in place, and the
 * getters return whatever the latest parses left. Parser and I/O errors are printed and end that
 * parse, and the fields already set in it keep their new values.
 */
package jp.garvefen.oacentral.remocon;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CameraStatus {
    private String cameraModel = "";
    /**
     * Card state code set by parseStatus: 16 unmount, 17 normal, 18 error, 19 readonly, 20
     * cardfull, and 0 until one of those texts has arrived.
     */
    private int cardStatus = 0;
    private int cardRemainNum = 0;
    private long cardRemainSec = 0;
    /**
     * Lens code set by parseStatus: 32 nolens, 33 normal, 34 down, 35 cantshoot, and 0 until one
     * of those texts has arrived.
     */
    private int lensMountStatus = 0;
    /**
     * 0 for normal and -1 for hightemp; any other text leaves the previous value.
     */
    private int imagingState = 0;
    private int focalLength = 0;
    private int wideFocalLength = 0;
    private int teleFocalLength = 0;
    private boolean electricZoom = false;
    /**
     * Both zoom bounds hold the element's number divided by 100, so a reply of 250 is stored as
     * 2.5.
     */
    private float lowerZoom = 0.0f;
    private float upperZoom = 0.0f;
    /**
     * Set only through setFwVersion and not by either parse method.
     */
    private String fwVersion = "";

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getCardRemainNum() {
        return this.cardRemainNum;
    }

    public long getCardRemainSec() {
        return this.cardRemainSec;
    }

    public int getCardStatus() {
        return this.cardStatus;
    }

    public float getLowerZoom() {
        return this.lowerZoom;
    }

    public float getUpperZoom() {
        return this.upperZoom;
    }

    public int getFocalLength() {
        return this.focalLength;
    }

    public int getLensMountStatus() {
        return this.lensMountStatus;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    public int getTeleFocalLength() {
        return this.teleFocalLength;
    }

    public int getImagingState() {
        return this.imagingState;
    }

    public int getWideFocalLength() {
        return wideFocalLength;
    }

    public boolean isElectricZoom() {
        return this.electricZoom;
    }

    public String getFwVersion() {
        return this.fwVersion;
    }

    /**
     * A null array throws NullPointerException from the String constructor, and this is not caught
     * here.
     */
    public void parseStatus(byte[] data) {
        XmlPullParser parser;
        String string;


        try {
            parser = Xml.newPullParser();
            string = new String(data, "UTF-8");
            parser.setInput(new StringReader(string));
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // A card text that is not recognised keeps the previous code rather than
                        // falling back to 0.
                        if (tagName.equals("cardstatus")) {
                            string = parser.nextText();
                            if (string.equals("unmount")) {
                                this.cardStatus = 16;
                            } else if (string.equals("normal")) {
                                this.cardStatus = 17;
                            } else if (string.equals("error")) {
                                this.cardStatus = 18;
                            } else if (string.equals("readonly")) {
                                this.cardStatus = 19;
                            } else if (string.equals("cardfull")) {
                                this.cardStatus = 20;
                            }
                        } else if (tagName.equals("cardremainnum")) {
                            string = parser.nextText();
                            // A blank or non-numeric text throws NumberFormatException, which none
                            // of the catch clauses handle, so the exception leaves the method and
                            // every later element stays unread.
                            this.cardRemainNum = Integer.valueOf(string).intValue();
                        } else if (tagName.equals("cardremainsec")) {
                            string = parser.nextText();
                            this.cardRemainSec = Long.valueOf(string).longValue();
                        } else if (tagName.equals("cardremainbyte")) {
                            string = parser.nextText();
                            // parsed but not kept
                            Long.valueOf(string).longValue();
                        } else if (tagName.equals("lensmountstatus")) {
                            string = parser.nextText();
                            if (string.equals("normal")) {
                                this.lensMountStatus = 33;
                            } else if (string.equals("down")) {
                                this.lensMountStatus = 34;
                            } else if (string.equals("cantshoot")) {
                                this.lensMountStatus = 35;
                            } else if (string.equals("nolens")) {
                                this.lensMountStatus = 32;
                            }
                        } else if (tagName.equals("imagingstate")) {
                            string = parser.nextText();
                            if (string.equals("normal")) {
                                this.imagingState = 0;
                            } else if (string.equals("hightemp")) {
                                this.imagingState = -1;
                            }
                        } else if (tagName.equals("focallength")) {
                            string = parser.nextText();
                            this.focalLength = Integer.valueOf(string).intValue();
                        } else if (tagName.equals("widefocallength")) {
                            string = parser.nextText();
                            this.wideFocalLength = Integer.valueOf(string).intValue();
                        } else if (tagName.equals("telefocallength")) {
                            string = parser.nextText();
                            this.teleFocalLength = Integer.valueOf(string).intValue();
                        } else if (tagName.equals("electriczoom")) {
                            string = parser.nextText();
                            // Only the exact, case-sensitive text OK turns electric zoom on;
                            // anything else, including an empty element, turns it off.
                            if (string.equals("OK")) {
                                this.electricZoom = true;
                            } else {
                                this.electricZoom = false;
                            }
                        } else if (tagName.equals("lower")) {
                            string = parser.nextText();
                            float fl = Float.valueOf(string).floatValue();
                            this.lowerZoom = fl / 100.0f;
                        } else if (tagName.equals("upper")) {
                            string = parser.nextText();
                            float fl = Float.valueOf(string).floatValue();
                            this.upperZoom = fl / 100.0f;
                        }
                        break;
                }
                // nextText leaves the parser on the element's end tag, so advancing from there
                // moves to the next event and does not skip a sibling.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the model name from a camera information reply and skips every other element; a
     * reply without cameramodel keeps the earlier name.
     */
    public void parseCameraInfo(byte[] data) {
        XmlPullParser parser;
        String string;

        try {
            parser = Xml.newPullParser();
            string = new String(data, "UTF-8");
            parser.setInput(new StringReader(string));
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.equals("cameramodel")) {
                            this.cameraModel = parser.nextText();
                        } else if (tagName.equals("fwversion")) {
                            // firmware version is read but not stored
                            parser.nextText();
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
