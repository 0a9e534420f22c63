/*
 * Keeps one descriptor per camera property name, recording the value element's text and the list
 * of allowed values read from XML. loadDescriptors feeds the bytes to parseDescriptors. That
 * method hands a desclist element to parseDescList and a lone desc or get element to parseDesc,
 * and both build Descriptor objects and put them in the descriptors map keyed by property name.
 * getOptions, getValue and setValue look a property up in that map, so until a load has stored
 * that property they return null, return an empty string, or do nothing. A later descriptor with
 * the same property name replaces the earlier one but keeps the earlier one's place in the map
 * order.
 */
package jp.garvefen.oacentral.remocon;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DescriptorStore {
    /**
     * One property's data: propName is its key, value the text of its value element, values the
     * allowed tokens in document order, and apertureValues a lookup from each APERTURE token to
     * its number for range filtering.
     */
    public static class Descriptor {
        private String propName = "";
        private String value = "";
        private ArrayList<String> values = new ArrayList<>();
        private String maxValue = "";
        private String minValue = "";
        private LinkedHashMap<String, Float> apertureValues = new LinkedHashMap<>();

        public Descriptor() {
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        public String getPropName() {
            return this.propName;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * propName must already be set, because the APERTURE check is made per token, so the
         * propname element has to come before enum in the XML for the numeric map to be filled. An
         * APERTURE token that is not a number throws NumberFormatException.
         */
        public void addValue(String value) {
            if ((this.propName).equals("APERTURE")) {
                float apertureFloat = Float.valueOf(value);
                apertureValues.put(value, apertureFloat);
            }
            this.values.add(value);
        }

        public void setAttribute(String value) {
        }

        /**
         * APERTURE is passed to the numeric filter, and every other property is cut by string
         * equality to the run from minValue through maxValue. With no bound set, the internal
         * values list itself is returned, so a caller that changes the list changes the
         * descriptor.
         */
        public ArrayList<String> getFilteredValues() {
            if ((this.propName).equals("APERTURE")) {
                return getApertureValues();
            }

            ArrayList<String> descValues = this.values;
            if (0 < this.values.size()) {
                if ((false == this.minValue.isEmpty()) || (false == this.maxValue.isEmpty())) {
                    descValues = new ArrayList<String>();
                    boolean start = false;
                    // An empty bound is filled from the list's first or last entry and kept in the
                    // field, so later calls see both bounds as set.
                    if (this.minValue.isEmpty()) {
                        this.minValue = this.values.get(0);
                    }
                    if (this.maxValue.isEmpty()) {
                        this.maxValue = this.values.get(this.values.size() - 1);
                    }

                    // Example: values A B C D with minValue B and an empty maxValue give maxValue
                    // D and the result B C D. A minValue not in the list gives an empty result,
                    // and a maxValue not in the list runs to the end.
                    for (int i = 0; i < this.values.size(); i++) {
                        String value = this.values.get(i);
                        if (false == start) {
                            if ((value).equals(this.minValue)) {
                                descValues.add(value);
                                start = true;
                            }
                        } else {
                            descValues.add(value);
                            if ((value).equals(this.maxValue)) {
                                break;
                            }
                        }
                    }
                }
            }
            return descValues;
        }

        /**
         * Compares numbers instead of strings: the result starts at the first value whose number
         * is at least minFloat and stops before the first later value above maxFloat. Example: 2.8
         * 4.0 5.6 8.0 with minValue 4 and maxValue 5.6 give 4.0 and 5.6. An unset bound defaults
         * to 0 or 2147483647, which lets every value on that side through.
         */
        public ArrayList<String> getApertureValues() {
            ArrayList<String> descValues = this.values;
            if (0 < this.apertureValues.size()) {
                if ((false == this.minValue.isEmpty()) || (false == this.maxValue.isEmpty())) {
                    float minFloat = 0.0f;
                    float maxFloat = 2147483647.0f;
                    if ((this.propName).equals("APERTURE")) {
                        if (false == this.minValue.isEmpty()) {
                            minFloat = Float.valueOf(this.minValue);
                        }
                        if (false == this.maxValue.isEmpty()) {
                            maxFloat = Float.valueOf(this.maxValue);
                        }
                    }
                    descValues = new ArrayList<String>();
                    boolean start = false;
                    for (int i = 0; i < this.values.size(); i++) {
                        String value = this.values.get(i);
                        if (!value.isEmpty()) {
                            // The lookup is unboxed to a float, so each token in values must have
                            // been entered in apertureValues by addValue.
                            float valueFloat = this.apertureValues.get(value);
                            if (false == start) {
                                if (minFloat <= valueFloat) {
                                    descValues.add(value);
                                    start = true;
                                }
                            } else {
                                if (maxFloat < valueFloat) {
                                    break;
                                }
                                descValues.add(value);
                            }
                        }
                    }
                }
            }
            return descValues;
        }
    }

    /**
     * Keyed by propName in first-insertion order; a descriptor without a propname element is
     * stored under the empty string.
     */
    private LinkedHashMap<String, Descriptor> descriptors = new LinkedHashMap<>();

    public DescriptorStore(Context context) {
    }

    public void loadDescriptors(byte[] data) {
        this.parseDescriptors(data);
    }

    /**
     * Callers must check for null, which comes back when nothing is loaded or the property is
     * unknown; otherwise the result is the filtered list of allowed values.
     */
    public ArrayList<String> getOptions(String propName) {
        Descriptor desc;
        if ((this.descriptors != null) && (0 < this.descriptors.size())) {
            desc = this.descriptors.get(propName);
            if (desc != null) {
                return desc.getFilteredValues();
            }
        }
        return null;
    }

    /**
     * Returns the empty string, never null, for an unknown property.
     */
    public String getValue(String propName) {
        Descriptor desc;
        if ((this.descriptors != null) && (0 < this.descriptors.size())) {
            desc = this.descriptors.get(propName);
            if (desc != null) {
                return desc.getValue();
            }
        }
        return "";
    }

    /**
     * Only updates descriptors that are already loaded; an unknown property name or a null value
     * is ignored, and no new descriptor is created.
     */
    public void setValue(String propName, String value) {
        Descriptor desc;
        if ((this.descriptors != null) && (0 < this.descriptors.size())) {
            if (value != null) {
                desc = this.descriptors.get(propName);
                if (desc != null) {
                    desc.setValue(value);
                }
            }
        }
    }

    /**
     * Every path returns 0 and failures are only printed, so the return value can't tell an empty
     * reply from a broken one.
     */
    private int parseDescriptors(byte[] data) {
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
                        string = parser.getName();
                        if (string.equals("desclist")) {
                            if (0 < parser.getAttributeCount()) {
                                String versionAttr = parser.getAttributeValue(null, "ver");
                                String nameAttr = parser.getAttributeValue(null, "name");
                                if (versionAttr != null) {
                                    if (versionAttr.isEmpty()) {
                                    }
                                }
                                if (nameAttr != null) {
                                    if (nameAttr.isEmpty()) {
                                    }
                                }
                            }
                            // parseDescList reads on to the end of the document, so elements after
                            // desclist are handled there and not by this loop.
                            parseDescList(parser);
                        } else if (string.equals("desc") || string.equals("get")) {
                            // parseDesc stops on the matching end tag, so this loop goes on with
                            // the elements that follow.
                            parseDesc(parser);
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
        return 0;
    }

    /**
     * Collects desc children: a new Descriptor starts at each desc start tag, the child elements
     * fill it, and it is stored only when its end tag arrives. Children outside any desc are read
     * and dropped because currentDesc is null there.
     */
    private int parseDescList(XmlPullParser parser) {
        try {
            Descriptor currentDesc = null;
            int event = parser.next();
            while (XmlPullParser.END_DOCUMENT != event) {
                // getName gives null on text events, but tagName is used only in the start and end
                // tag cases, where it holds the element name.
                String tagName = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        if (tagName.equals("desc")) {
                            currentDesc = new Descriptor();
                        } else if (tagName.equals("propname")) {
                            String propNameValue = parser.nextText();
                            if (currentDesc != null) {
                                currentDesc.setPropName(propNameValue);
                            }
                        } else if (tagName.equals("attribute")) {
                            String attributeValue = parser.nextText();
                            if (currentDesc != null) {
                                currentDesc.setAttribute(attributeValue);
                            }
                        } else if (tagName.equals("value")) {
                            String value = parser.nextText();
                            if (currentDesc != null) {
                                currentDesc.setValue(value);
                            }
                        } else if (tagName.equals("enum")) {
                            String enumValue = parser.nextText();
                            if (currentDesc != null) {
                                // Tokens are split on spaces, so an enum text of a b c adds three
                                // allowed values in that order.
                                StringTokenizer st = new StringTokenizer(enumValue, " ");
                                while (st.hasMoreTokens()) {
                                    String token = st.nextToken();
                                    if (0 < token.length()) {
                                        if (currentDesc != null) {
                                            currentDesc.addValue(token);
                                        }
                                    }
                                }
                            }

                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        if (tagName.equals("desc")) {
                            if (currentDesc != null) {
                                this.descriptors.put(currentDesc.getPropName(), currentDesc);
                                currentDesc = null;
                            }
                        }
                        break;
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Fills one Descriptor from the children of a desc or get element and stores it when that
     * element closes. Each child must hold only text, because nextText is called on every start
     * tag and throws on nested markup; the exception is printed and that descriptor is not stored.
     */
    private int parseDesc(XmlPullParser parser) {
        try {
            Descriptor desc2 = new Descriptor();
            int event = parser.next();
            while (XmlPullParser.END_DOCUMENT != event) {
                String tagName = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String elementValue = parser.nextText();
                        if (tagName.equals("propname")) {
                            desc2.setPropName(elementValue);
                        } else if (tagName.equals("value")) {
                            desc2.setValue(elementValue);
                        } else if (tagName.equals("attribute")) {
                            desc2.setAttribute(elementValue);
                        } else if (tagName.equals("enum")) {
                            String enumValue = elementValue;
                            StringTokenizer st = new StringTokenizer(enumValue, " ");
                            while (st.hasMoreTokens()) {
                                String token = st.nextToken();
                                if (0 < token.length()) {
                                    desc2.addValue(token);
                                }
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // Either closing tag stores the descriptor and returns with the parser on
                        // that tag, so the caller's next call moves past it.
                        if (tagName.equals("desc")) {
                            this.descriptors.put(desc2.getPropName(), desc2);
                            return 0;
                        } else if (tagName.equals("get")) {
                            this.descriptors.put(desc2.getPropName(), desc2);
                            return 0;
                        }
                        break;
                    }
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
