/*
 * Turns a message code and up to three arguments into a Message, filling the code's template from
 * a fixed table with MessageFormat.
 */
package com.alibaba.sdk.android.message;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/** The code's message catalogue: each code's text, with {0}, {1} ... for the caller's arguments. */
public class MessageUtils {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> TEMPLATES = new HashMap<Integer, String>();

    static {
        TEMPLATES.put(14, "Illegal parameter: {0}");
        TEMPLATES.put(100, "Success");
        TEMPLATES.put(651, "The item id {0} can not be resolved");
        TEMPLATES.put(801, "Illegal order item: {0}");
        TEMPLATES.put(802, "The taoke pid {0} is not valid, it must start with mm_");
        TEMPLATES.put(803, "The trade plug-in is not initialized: {0}");
        TEMPLATES.put(804, "The payment is being processed, status {0}");
        TEMPLATES.put(805, "The payment failed, status {0}");
        TEMPLATES.put(806, "The payment was cancelled by the user, status {0}");
        TEMPLATES.put(807, "The payment failed on a network error, status {0}");
        TEMPLATES.put(808, "The payment ended with an unknown status {0}");
        TEMPLATES.put(809, "The taoke trace failed: {0}");
        TEMPLATES.put(10008, "Fail to get the order url: {0}");
        TEMPLATES.put(10009, "Fail to query the order result: {0}");
        TEMPLATES.put(10010, "System exception: {0}");
        TEMPLATES.put(10011, "Fail to refresh the session: {0}");
    }

    /** The message of code; an argument that is not given shows as an empty string. */
    public static Message createMessage(int code, Object[] args) {
        String template = TEMPLATES.get(code);
        if (template == null) {
            // A code not in the table still gives a Message: code 7 gives "Unknown message code
            // 7".
            return new Message(code, "Unknown message code " + code);
        }
        // There are three slots, so arguments past the third are dropped and missing ones stay
        // empty: create(805) gives "The payment failed, status ".
        Object[] filled = new Object[]{"", "", ""};
        if (args != null) {
            System.arraycopy(args, 0, filled, 0, Math.min(args.length, filled.length));
        }
        // MessageFormat formats a Number with the default locale's grouping, so 1234567L under
        // code 651 shows as 1,234,567 in an English locale; a null argument shows as "null".
        return new Message(code, MessageFormat.format(template, filled));
    }
}
