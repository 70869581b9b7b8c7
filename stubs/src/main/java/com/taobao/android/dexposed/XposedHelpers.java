/* Stand-in for the dexposed runtime's reflection helper: calls a method by name. */
package com.taobao.android.dexposed;

import java.lang.reflect.Method;

public final class XposedHelpers {

    private XposedHelpers() {
    }

    /** Calls the first method named name, in obj's class or a superclass, that takes args. */
    public static Object callMethod(Object obj, String name, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(obj, args);
                    } catch (IllegalArgumentException e) {
                        // another overload
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + name);
    }
}
