/*
 * Reflection helpers that read a field, write a field or invoke a method declared directly on the
 * given class, so members inherited from a superclass are not found. Each call turns off access
 * checks first and wraps any failure in an unchecked Error.
 */
package com.ralnoza.androidclient.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BeanUtils {
	
	public static Object getDeclaredFieldValue(Class<?> clazz, Object bean, String fieldName) {
        try {
        	Field field = clazz.getDeclaredField(fieldName);
        	field.setAccessible(true);
        	return field.get(bean);
        }
        catch (Throwable e) {
        	 throw new Error(e);
        }
	}
	
	public static void setDeclaredFieldValue(Class<?> clazz, Object bean, String fieldName, Object value) {
        try {
        	Field field = clazz.getDeclaredField(fieldName);
        	field.setAccessible(true);
        	field.set(bean, value);
        }
        catch (Throwable e) {
       	 throw new Error(e);
        }
	}
	
	public static Object invokeDeclaredMethod(Class<?> clazz, Object bean, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
        	Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        	method.setAccessible(true);
        	// An exception thrown by the target method arrives wrapped in
        	// InvocationTargetException, and then in Error.
        	return method.invoke(bean, args);
        }
        catch (Throwable e) {
       	 throw new Error(e);
        }
	}
}
