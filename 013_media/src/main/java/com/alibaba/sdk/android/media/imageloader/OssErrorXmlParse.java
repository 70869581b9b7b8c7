/*
 * Reads an OSS error body with a pull parser and copies the text of the Code, Message, RequestId,
 * HostId and Key elements into an OssError. An OssError is created only when an Error element is
 * found, so a body without one returns null, as a blank body does; ImageLoaderTask then keeps its
 * FailReason. Parser failures propagate as exceptions to the caller.
 */
package com.alibaba.sdk.android.media.imageloader;

import android.util.Xml;

import com.alibaba.sdk.android.media.utils.StringUtils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an OSS error response body into an {@link OssError}.
 */
final class OssErrorXmlParse {

    private static final String XML_TAG_ERROR = "Error";
    private static final String XML_TAG_CODE = "Code";
    private static final String XML_TAG_MESSAGE = "Message";
    private static final String XML_TAG_REQUEST = "RequestId";
    private static final String XML_TAG_HOST = "HostId";
    private static final String XML_TAG_KEY = "Key";

    public static OssError parse(String content) throws Exception {
        if (StringUtils.isBlank(content)) return null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(content));
        int eventType = parser.getEventType();
        OssError result = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (!StringUtils.isBlank(tagName)) {
                        if (XML_TAG_ERROR.equals(tagName)) {
                            // Each Error start tag begins a new OssError, so with several Error
                            // elements only the fields after the last one are returned.
                            result = new OssError();
                        }

                        // Child tags seen before any Error tag are ignored, and tag names match
                        // case-sensitively.
                        if (result != null) {
                            if (XML_TAG_CODE.equals(tagName)) {
                                // nextText reads the element text and moves to its end tag, so the
                                // following next() continues past the element.
                                result.setCode(parser.nextText());
                            } else if (XML_TAG_MESSAGE.equals(tagName)) {
                                result.setMessage(parser.nextText());
                            } else if (XML_TAG_REQUEST.equals(tagName)) {
                                result.setRequestId(parser.nextText());
                            } else if (XML_TAG_HOST.equals(tagName)) {
                                result.setHostId(parser.nextText());
                            } else if (XML_TAG_KEY.equals(tagName)) {
                                result.setKey(parser.nextText());
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        return result;
    }
}
