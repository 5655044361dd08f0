/*
 * Helpers for walking an XmlPullParser. readTextElement reads the text of a simple element and
 * leaves the parser on its end tag. skipElement moves past a whole element and its children. A
 * null NAMESPACE makes require accept any namespace.
 */
package com.zalratra.android.utility;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTagReader {
    public static final String NAMESPACE = null;

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element, the next event is END_TAG and the result stays the empty string.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    public String readTextElement(String name, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, name);

        String s = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);

        return s;
    }

    public void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Example: starting on <a> in <a><b/></a>, <b> raises depth to 2, </b> lowers it to 1 and
        // </a> lowers it to 0, leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
