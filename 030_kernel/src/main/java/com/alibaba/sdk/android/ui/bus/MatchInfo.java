package com.alibaba.sdk.android.ui.bus;

import java.util.regex.Pattern;

/**
 * Which URLs a filter or handler takes. With schemes, the URL's scheme must be one of them and the
 * values are compared with the URL without its "scheme://"; without, with the whole URL. Type
 * "all" takes every URL, "start" the URLs starting with a value, "pattern" those in which a value,
 * a regular expression, is found.
 */
public class MatchInfo {

    public static final String[] HTTP_HTTPS_SCHEMES = new String[]{"http", "https"};

    public final String name;
    public final String type;
    public final String[] schemes;
    public final String[] values;
    private Pattern[] patterns;

    public MatchInfo(String name, String type, String[] schemes, String[] values) {
        this.name = name;
        this.type = type;
        this.schemes = schemes;
        this.values = values;
    }

    public boolean matches(String url) {
        if (url == null) {
            return false;
        }
        String rest = url;
        if (schemes != null) {
            int colon = url.indexOf(':');
            if (colon <= 0) {
                return false;
            }
            boolean known = false;
            for (String scheme : schemes) {
                known |= scheme.equalsIgnoreCase(url.substring(0, colon));
            }
            if (!known) {
                return false;
            }
            rest = url.substring(colon + 1);
            while (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
        }
        if ("all".equals(type)) {
            return true;
        }
        if (values == null) {
            return false;
        }
        if ("pattern".equals(type)) {
            if (patterns == null) {
                Pattern[] compiled = new Pattern[values.length];
                for (int i = 0; i < values.length; i++) {
                    compiled[i] = Pattern.compile(values[i]);
                }
                patterns = compiled;
            }
            for (Pattern pattern : patterns) {
                if (pattern.matcher(rest).find()) {
                    return true;
                }
            }
            return false;
        }
        for (String value : values) {
            if (rest.startsWith(value)) {
                return true;
            }
        }
        return false;
    }

    /** True when one of infos takes url. */
    static boolean anyMatches(Iterable<MatchInfo> infos, String url) {
        for (MatchInfo info : infos) {
            if (info.matches(url)) {
                return true;
            }
        }
        return false;
    }

    static boolean inScenarios(int[] scenarios, int scenario) {
        if (scenarios == null) {
            return true;
        }
        for (int s : scenarios) {
            if (s == scenario) {
                return true;
            }
        }
        return false;
    }
}
