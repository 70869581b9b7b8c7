/*
 * Stand-in for the TBS analytics SDK: it sends nothing, it records the hits it is given, in order,
 * as text ("ctrlClicked page Button label", "commitEvent label {props}"), readable through hits().
 */
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class TBS {

    private static final List<String> HITS = Collections.synchronizedList(new ArrayList<String>());

    public static List<String> hits() {
        return HITS;
    }

    public static class Adv {
        public static void ctrlClicked(String page, CT type, String label) {
            HITS.add("ctrlClicked " + page + " " + type + " " + label);
        }
    }

    public static class Ext {
        public static void commitEvent(String label, Properties properties) {
            HITS.add("commitEvent " + label + " " + properties);
        }
    }
}
