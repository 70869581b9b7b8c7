/*
 * Stand-in for the dexposed method-hook runtime (a vendor SDK whose native part rewrites ART/Dalvik
 * methods). This one can't rewrite methods on the host: it resolves the method to hook, as the
 * real one does (a missing method throws NoSuchMethodError), and keeps each hook under the group
 * that was current when it was made, so that a group's hooks can be removed.
 */
package com.taobao.android.dexposed;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {

    private static final Map<String, List<Member>> hooks = new LinkedHashMap<String, List<Member>>();
    private static String group = "";

    private XposedBridge() {
    }

    /** Hooks clazz.name(parameter types...); the last argument is the XC_MethodHook. */
    public static synchronized void findAndHookMethod(Class<?> clazz, String name, Object... typesAndCallback) {
        if (typesAndCallback.length == 0 || !(typesAndCallback[typesAndCallback.length - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback given");
        }
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            types[i] = (Class<?>) typesAndCallback[i];
        }
        Member method;
        try {
            method = clazz.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + name);
        }
        List<Member> members = hooks.get(group);
        if (members == null) {
            members = new ArrayList<Member>();
            hooks.put(group, members);
        }
        members.add(method);
    }

    public static synchronized void setGroup(String name) {
        group = name == null ? "" : name;
    }

    public static synchronized void unhookGroupMethods(String name) {
        hooks.remove(name);
    }
}
