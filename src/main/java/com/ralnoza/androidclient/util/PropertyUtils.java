/*
 * Reads and writes a named property of an object by reflection, trying bean accessors first and
 * fields second. A failed read returns null, and a failed write is only logged.
 */
package com.ralnoza.androidclient.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 属性工具
 *
 */
public class PropertyUtils {
	
	/**
	 * 获取属性值
	 * @param object
	 * @param propertyName
	 * @return
	 */
	public static Object getProperty(Object object, String propertyName) {
		// The first letter is capitalised to form the accessor names, so "name" is looked up as
		// getName and then isName.
		String capitalPropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
		Object propertyValue = null;
		try {
			Method method = object.getClass().getMethod("get" + capitalPropertyName);
			propertyValue = method.invoke(object);
		}
		catch(Throwable e) {
			try {
				Method method = object.getClass().getMethod("is" + capitalPropertyName);
				propertyValue = method.invoke(object);
			}
			catch(Throwable e1) {
				try {
					// getDeclaredField sees fields of any access, but only on the object's own
					// class. getField then covers public fields, including inherited ones.
					Field field = object.getClass().getDeclaredField(propertyName);
					field.setAccessible(true);
					propertyValue = field.get(object);
				} catch (Throwable e2) {
					try {
						Field field = object.getClass().getField(propertyName);
						propertyValue = field.get(object);
					} catch (Throwable e3) {
					}
				}
			}
		}
		return propertyValue;
	}
	
	/**
	 * 设置属性值
	 * @param object
	 * @param propertyName
	 * @param propertyClass
	 * @param propertyValue
	 */
	public static void setProperty(Object object, String propertyName, Class<?> propertyClass, Object propertyValue) {
		try {
			String capitalPropertyName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
			// The setter must take exactly propertyClass, so an int property needs int.class
			// rather than Integer.class. Failing that, a public field is set.
			Method method = object.getClass().getMethod("set" + capitalPropertyName, new Class<?>[]{propertyClass});
			method.invoke(object, propertyValue);
		}
		catch(Throwable e) {
			try {
				Field field = object.getClass().getField(propertyName);
				field.set(object, propertyValue);
			} catch(Throwable e1) {
				Log.d("PropertyUtils", "set " + propertyName + " of " + object.getClass() + " failed");
			}
		}
	}
}
