/*
 * Searches, filters, builds and joins Java collections. The property lookups read each element's
 * value through PropertyUtils.getProperty, or use the element itself when no property name is
 * given, and compare it with equals. The type lookups test either the exact class or
 * assignability. Most lookups and builders return null instead of an empty list, so callers must
 * check for null.
 */
package com.ralnoza.androidclient.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List工具
 *
 */
public class ListUtils {
	
	/**
	 * 查找指定属性和属性值的元素
	 * @param list
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public static <E> E findObjectByProperty(Collection<E> list, String propertyName, Object propertyValue) {
		if(list == null) return null;
		for(Iterator<E> iterator = list.iterator(); iterator.hasNext();) {
			E element = iterator.next();
			try {
				// If an element or its property value is null, the equals call throws inside the
				// try and the element is skipped, so a null propertyValue never matches. The first
				// match in iteration order wins.
				Object tempPropertyValue = propertyName==null ? element : PropertyUtils.getProperty(element, propertyName);
				if(tempPropertyValue.equals(propertyValue)) return element;
			} catch (Throwable e) {
			}
		}
		return null;
	}
	
	/**
	 * 查找指定类型的元素
	 * @param list
	 * @param elementClass
	 * @param addSubClass		true: 既寻找父类，也寻找子类
	 * 							false: 仅寻找父类
	 * @return
	 */
	public static <E> E findObjectByType(Collection<E> list, Class<?> elementClass, boolean addSubClass) {
		if(list == null) return null;
		for(Iterator<E> iterator = list.iterator(); iterator.hasNext();) {
			E element = iterator.next();
			try {
				// With addSubClass true, an element of the given class, of a subclass or of an
				// implementing class matches; with false only the exact class does. Null elements
				// throw and are skipped.
				if(addSubClass && elementClass.isAssignableFrom(element.getClass())) return element;
				if(!addSubClass && element.getClass().equals(elementClass)) return element;
			} catch (Throwable e) {
			}
		}
		return null;
	}
	
	/**
	 * 生成List
	 * @param element
	 * @return
	 */
	public static <E> List<E> generateList(E element) {
		List<E> list = new ArrayList<E>();
		list.add(element);
		return list;
	}
	
	/**
	 * 通过对象项数据生成列表
	 * @param array
	 * @return
	 */
	public static List<?> generateListFromArray(Object array) {
		// Boxes each element of an object array or of any primitive array into a list, in order.
		// Input that is not an array, or an empty array, yields null.
		if(array==null) return null;
		List<Object> list = new ArrayList<Object>();
		if(array instanceof Object[]) {
			for(int i = 0; i < ((Object[])array).length; i++) {
				list.add(((Object[])array)[i]);	
			}
		}
		else if(array instanceof int[]) {
			for(int i = 0; i < ((int[])array).length; i++) {
				list.add(((int[])array)[i]);	
			}
		}
		else if(array instanceof long[]) {
			for(int i = 0; i < ((long[])array).length; i++) {
				list.add(((long[])array)[i]);	
			}
		}
		else if(array instanceof float[]) {
			for(int i = 0; i < ((float[])array).length; i++) {
				list.add(((float[])array)[i]);	
			}
		}
		else if(array instanceof double[]) {
			for(int i = 0; i < ((double[])array).length; i++) {
				list.add(((double[])array)[i]);	
			}
		}
		else if(array instanceof short[]) {
			for(int i = 0; i < ((short[])array).length; i++) {
				list.add(new Short(((short[])array)[i]));	
			}
		}
		else if(array instanceof byte[]) {
			for(int i = 0; i < ((byte[])array).length; i++) {
				list.add(((byte[])array)[i]);	
			}
		}
		else if(array instanceof char[]) {
			for(int i = 0; i < ((char[])array).length; i++) {
				list.add(((char[])array)[i]);	
			}
		}
		else if(array instanceof boolean[]) {
			for(int i = 0; i < ((boolean[])array).length; i++) {
				list.add(((boolean[])array)[i]);	
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * 列表转换成字符串
	 * @param list
	 * @param separator
	 * @return
	 */
	public static String join(Collection<?> list, String separator) {
		if(list==null || list.isEmpty()) return null;
		// The text is built as the separator, then each element followed by the separator, and
		// both ends are then cut off. For example, [a, b] with "," builds ",a,b," and returns
		// "a,b". Null elements appear as null.
		String tempString = separator;
		for(Iterator<?> iterator = list.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			tempString += object + separator;
		}
		if(separator.equals(tempString)) return null;
		return tempString.substring(separator.length(), tempString.length() - separator.length());
	}

	/**
	 * 获取指定属性和属性值的子列表
	 * @param listToFind
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public static <E> List<E> getSubListByProperty(Collection<E> listToFind, String propertyName, Object propertyValue) {
		if(listToFind==null) return null;
		List<E> subList = new ArrayList<E>();
		for(Iterator<E> iterator = listToFind.iterator(); iterator.hasNext();) {
			E element = iterator.next();
			try {
				// Uses the same matching rule as findObjectByProperty, but keeps every match in
				// iteration order; when nothing matches it returns null.
				Object tempPropertyValue = propertyName==null ? element : PropertyUtils.getProperty(element, propertyName);
				if(tempPropertyValue.equals(propertyValue)) subList.add(element);
			} catch (Throwable e) {
			}
		}
		return subList.isEmpty() ? null : subList;
	}
	
	/**
	 * 添加一个元素
	 * @param list
	 * @param index
	 * @param element
	 */
	public static <E> void addElement(List<?> list, int index, E element) {
		// A null element is ignored. The unchecked cast lets any element type be inserted, and the
		// index follows the rules of List.add.
		if(element==null) return;
		((List<E>)list).add(index, element);
	}
	
	/**
	 * 添加元素
	 * @param list
	 * @param index
	 * @param elements
	 */
	public static <E> void addAllElements(List<?> list, int index, Collection<E> elements) {
		// A null or empty collection leaves the list untouched.
		if(elements==null || elements.isEmpty()) return;
		((List<E>)list).addAll(index, elements);
	}

	/**
	 * 获取指定类型的子列表
	 * @param list
	 * @param classType
	 * @param addSubClass
	 * @return
	 */
	public static <E> List<E> getSubListByType(Collection<E> list, Class<?> classType, boolean addSubClass) {
		if(list==null) return null;
		List<E> subList = new ArrayList<E>();
		for(Iterator<E> iterator = list.iterator(); iterator.hasNext();) {
			E element = iterator.next();
			// Null elements are skipped rather than compared.
			if(element==null) continue;
			if((addSubClass && classType.isAssignableFrom(element.getClass())) || (!addSubClass && element.getClass().equals(classType))) {
				subList.add(element);
			}
		}
		return subList.isEmpty() ? null : subList;
	}

	/**
	 * 从数组生成列表
	 * @param array
	 * @param start
	 * @param size
	 * @return
	 */
	public static <E> List<E> generateList(E[] array, int start, int size) {
		if(array==null) return null;
		List<E> list = new ArrayList<E>();
		// A size of 0 means copy from start to the end of the array, so start 2 on a five-element
		// array gives indices 2 to 4. Otherwise exactly size elements are copied, beginning at
		// start.
		for(int i = start; i < (size==0 ? array.length : start + size); i++) {
			list.add(array[i]);
		}
		return list.isEmpty() ? null : list;
	}
}
