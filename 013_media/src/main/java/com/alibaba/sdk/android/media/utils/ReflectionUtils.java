package com.alibaba.sdk.android.media.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 反射调用方法获取实例
 * 
 */
public class ReflectionUtils {

	public static final String TAG = "ReflectionUtils";
	
	/**
	 * newInstance:反射获取实例<BR>
	 * <P>Example:
	 * 
	 * newInstance("className", Object1, Object2);
	 * newInstance("className");
	 * 
	 * @param className 类全名，如，com.aliyun.demo 
	 * @param objects 参数数组
	 * @return 实例对象
	 */
	public static Object newInstance(String className, Object... objects){
		Object ret = null;
		if(null != className){
			try {
				Class<?> ownerClass = Class.forName(className);
				// get param class
				Class[] argsClass = getClassFromObjects(objects);
				// get constructor
				Constructor constructor = ownerClass.getConstructor(argsClass);
				// new instance
				ret = constructor.newInstance(objects);
			} catch (Throwable e) {
				// Every failure, including one thrown by the constructor itself, ends here and
				// returns null.
				MediaLog.e(TAG, "newInstance error." + e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * invokeMethod:反射调用对象的方法.<BR>
	 * <P>Example:
	 * 
	 * invokeMethod(Object, "methodName", Object1, Object2);
	 * invokeMethod(Object, "methodName");
	 * 
	 * @param object 对象
	 * @param methodName 方法名
	 * @param objects 参数数组
	 * @return 返回对象
	 */
	public static Object invokeMethod(Object object, String methodName, Object... objects){
		Object ret = null;
		if(null != object){
			try {
				Class<?> ownerClass = object.getClass();
				// get param class
				Class[] argsClass = getClassFromObjects(objects);
				// get method
				Method method = ownerClass.getMethod(methodName, argsClass);
				// invoke method
				ret = method.invoke(object, objects);
			} catch (Throwable e) {
				// A null return can mean failure, a void method or a method that returned null.
				MediaLog.e(TAG, "invokeMethod error." + e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * invokeStaticMethod:反射调用类中的静态方法<BR>
	 * 
	 * @param className 类名称全名
	 * @param methodName 方法名
	 * @param objects 参数数组
	 * @return 返回对象
	 */
	public static Object invokeStaticMethod(String className, String methodName, Object... objects){
		Object ret = null;
		if(null != className){
			try {
				Class<?> ownerClass = Class.forName(className);
				// This overload catches its own errors, so the catch below only sees class lookup
				// failures.
				ret = invokeStaticMethod(ownerClass, methodName, objects);
			} catch (Throwable e) {
				MediaLog.e(TAG, "invokeStaticMethod_string error." + e.toString());
			}
		}
		return ret;
	}
	
	
	/**
	 * invokeStaticMethod:反射调用类的静态方法.<BR>
	 * <P>Example:
	 * 
	 * invokeStaticMethod(ownerClass, "methodName", Object1, Object2);
	 * invokeStaticMethod(ownerClass, "methodName");
	 * 
	 * @param ownerClass 宿主类对象
	 * @param methodName 方法名
	 * @param objects 参数数组
	 * @return 返回对象
	 */
	public static Object invokeStaticMethod(Class<?> ownerClass, String methodName, Object... objects){
		Object ret = null;
		if(null != ownerClass){
			try {
				Class[] argsClass = getClassFromObjects(objects);
				// Only public methods, inherited ones included, are found.
				Method staticMethod = ownerClass.getMethod(methodName, argsClass);
				// invoke static method
				ret = staticMethod.invoke(null, objects);
			} catch (Throwable e) {
				MediaLog.e(TAG, "invokeStaticMethod_class error." + e.toString());
			}
		}
		return ret;
	}
	
	/**
	 * Parameter types come from each argument's runtime class, so a target declared with
	 * primitive, interface or supertype parameters is not matched. No arguments give null, which
	 * the lookups treat as an empty parameter list.
	 */
	private static Class[] getClassFromObjects(Object[] objects){
		Class[] argsClass = null;
		if(null != objects && objects.length > 0){
			argsClass = new Class[objects.length];
			for(int idx = 0; idx < objects.length; ++idx){
				// A null argument throws here, and every caller turns that into a null result.
				argsClass[idx] = objects[idx].getClass();
			}
		}
		return argsClass;
	}
}
