/*
 * Rewrites one query parameter of the filtered URL from the action's parameters "key", "mode" and
 * "value". The value's ${...} variables are resolved first, then the URL is rebuilt with
 * Uri.Builder. execute returns true only when it stores a new URL, so false means the context URL
 * is untouched.
 */
package com.alibaba.sdk.android.ui.bus.filter;

import android.location.Location;
import android.net.Uri;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.location.LocationService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "updateParameter" action: sets the query parameter "key" to "value", in which "${name}"
 * stands for the context parameter of that name, else for the app's appKey, ttid (its user
 * tracker id), latitude or longitude. Mode "update" replaces the parameter, "append" adds it once
 * more, "addIfAbsent" adds it only when the URL lacks it. A value that can't be resolved is left out.
 */
public class UpdateParameterFilterAction implements FilterAction {

    /**
     * Matches ${name} where name is non-empty and contains no '}'; group 1 is the name.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");
    private final FilterInfo.ActionInfo actionInfo;

    public UpdateParameterFilterAction(FilterInfo.ActionInfo actionInfo) {
        this.actionInfo = actionInfo;
    }

    @Override
    public boolean execute(FilterContext filterContext) {
        String key = (String) actionInfo.parameters.get("key");
        String mode = (String) actionInfo.parameters.get("mode");
        // The "value" parameter must be present, since resolve hands it straight to a Matcher,
        // which cannot take null.
        String value = resolve((String) actionInfo.parameters.get("value"), filterContext);
        Uri uri = Uri.parse(filterContext.getUri());
        // Opaque URLs such as "mailto:a@b" have no query to edit, and one unresolved variable
        // drops the whole update.
        if (value == null || uri.isOpaque()) {
            return false;
        }
        boolean present = uri.getQueryParameter(key) != null;
        if ("addIfAbsent".equals(mode) && present) {
            return false;
        }
        Uri.Builder builder = uri.buildUpon();
        if ("update".equals(mode) && present) {
            // The URL already holds key=value exactly once, so there is nothing to change.
            if (value.equals(uri.getQueryParameter(key)) && uri.getQueryParameters(key).size() == 1) {
                return false;
            }
            // Rebuilds the query in the order names first appear. Every other parameter keeps all
            // its values, and key is written once, at its first occurrence, with the new value.
            // For example, "?a=1&k=x&b=2&k=y" with value z becomes "?a=1&k=z&b=2".
            builder.clearQuery();
            boolean set = false;
            for (String name : uri.getQueryParameterNames()) {
                for (String old : uri.getQueryParameters(name)) {
                    if (!name.equals(key)) {
                        builder.appendQueryParameter(name, old);
                    } else if (!set) {
                        builder.appendQueryParameter(key, value);
                        set = true;
                    }
                }
            }
        } else {
            // Reached for "append", for "update" or "addIfAbsent" when key is absent, and for any
            // other mode, including null. The value goes after the existing ones, so "append" can
            // leave duplicates.
            builder.appendQueryParameter(key, value);
        }
        filterContext.setUri(builder.build().toString());
        return true;
    }

    private static String resolve(String value, FilterContext filterContext) {
        Matcher matcher = VARIABLE.matcher(value);
        // appendReplacement and appendTail are used with a StringBuffer here.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String resolved = variable(matcher.group(1), filterContext);
            if (resolved == null) {
                // One unresolvable variable makes the whole value null, so execute leaves the URL
                // unchanged.
                return null;
            }
            // quoteReplacement keeps '$' and '\' in a resolved value literal instead of having
            // them read as group references. For example, "k=${appKey}" with appKey "123" becomes
            // "k=123".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(resolved));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String variable(String name, FilterContext filterContext) {
        // Context parameters are checked first, so a page can supply its own appKey, ttid,
        // latitude or longitude.
        String value = filterContext.getContextParameter(name);
        if (value != null) {
            return value;
        }
        AppContext appContext = AlibabaSDK.getAppContext();
        if ("appKey".equals(name)) {
            return appContext.getAppKey();
        }
        if ("ttid".equals(name)) {
            return appContext.getUserTrackerId();
        }
        if ("latitude".equals(name) || "longitude".equals(name)) {
            LocationService locationService = appContext.getService(LocationService.class);
            // With no location service or no last known location, latitude and longitude stay
            // unresolved.
            Location location = locationService == null ? null : locationService.getLastKnownLocation();
            if (location != null) {
                // Coordinates are written with String.valueOf(double), e.g. "30.25".
                return String.valueOf("latitude".equals(name) ? location.getLatitude() : location.getLongitude());
            }
        }
        return null;
    }
}
