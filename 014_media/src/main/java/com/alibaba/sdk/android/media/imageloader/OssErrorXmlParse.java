/*
 * Turns an OSS error response held in an XML string into an OssError by walking pull-parser events
 * once until the end of the document. Tags before an Error start tag are skipped. Once an Error
 * tag appears, the text of Code, Message, RequestId, HostId and Key tags fills the matching
 * fields. Blank input returns null without parsing, and input with no Error tag also yields null.
 */
package com.alibaba.sdk.android.media.imageloader;

import android.util.Xml;

import com.alibaba.sdk.android.media.utils.StringUtils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * oss的错误信息解析
 */
final class OssErrorXmlParse {

    private static final String XML_TAG_ERROR = "Error";
    private static final String XML_TAG_CODE = "Code";
    private static final String XML_TAG_MESSAGE = "Message";
    private static final String XML_TAG_REQUEST = "RequestId";
    private static final String XML_TAG_HOST = "HostId";
    private static final String XML_TAG_KEY = "Key";


    /**
     * Malformed XML makes the pull parser throw, and that exception reaches the caller unchanged.
     */
    public static OssError parse(String xmlString) throws Exception {
        OssError error = null;
        if (!StringUtils.isBlank(xmlString)) {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlString));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        final String elementName = xmlPullParser.getName();
                        if (StringUtils.isBlank(elementName)) {
                            break;
                        }
                        // A second Error tag creates a fresh object, discarding any fields set
                        // from the earlier one.
                        if (XML_TAG_ERROR.equals(elementName)) {
                            error = new OssError();
                        }
                        if (error == null) {
                            break;
                        }
                        if (XML_TAG_CODE.equals(elementName)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() call at the bottom of the loop continues after
                            // this element.
                            error.setCode(xmlPullParser.nextText());
                        } else if (XML_TAG_MESSAGE.equals(elementName)) {
                            error.setMessage(xmlPullParser.nextText());
                        } else if (XML_TAG_REQUEST.equals(elementName)) {
                            error.setRequestId(xmlPullParser.nextText());
                        } else if (XML_TAG_HOST.equals(elementName)) {
                            error.setHostId(xmlPullParser.nextText());
                        } else if (XML_TAG_KEY.equals(elementName)) {
                            error.setKey(xmlPullParser.nextText());
                        }
                        break;
                    }
                }
                eventType = xmlPullParser.next();
            }
        }
        return error;
    }
}
