package org.velreria.app07;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility class for reading XML.
 */
public final class XMLUtils {
    private static final String TAG = "XMLUtils";

    /**
     * Retrieve an attribute value.  Similar to parser.getAttributeValue(), but
     * ignores the case of the attribute name.
     *
     * @param parser Parser.
     * @param name Attribute name.
     * @return The value, or an empty string if not found.
     */
    public static String getAttributeValueIgnoreCase(XmlPullParser parser, String name) {
        // An empty string, never null, comes back when name is null or empty or when no attribute
        // matches. If several attributes differ only by case, the first one wins.
        String value = "";
        if (name != null && !"".equals(name)) {
            int attributeCount = parser.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                String attributeName = parser.getAttributeName(i);
                if (name.equalsIgnoreCase(attributeName)) {
                    value = parser.getAttributeValue(i);
                    break;
                }
            }
        }
        return value;
    }

    /***
     * Move forward from a tag that has character data to it's close, and then a further step to the next tag.
     */
    public static String safeNextText(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String text = parser.nextText();
        // nextTag() runs only when nextText() did not stop on an END_TAG. In that case the parser
        // moves on to the following tag.
        if (parser.getEventType() != XmlPullParser.END_TAG)
            parser.nextTag();
        return text;
    }
}
