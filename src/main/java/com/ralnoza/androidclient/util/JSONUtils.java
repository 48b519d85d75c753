package com.ralnoza.androidclient.util;

import android.util.Log;

import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON工具
 *
 */
public class JSONUtils {
	
	/**
	 * 读取JSONObject或JSONArray
	 * @param assetFile
	 * @return
	 */
	public static Object parseJSONFile(AssetFile assetFile) {
		// Any read or parse failure returns null without logging. The result is a JSONObject, a
		// JSONArray or a bare value, depending on the file's top level.
		try {
			String jsonString = assetFile.readString("utf-8");
			return new JSONTokener(jsonString).nextValue();
		}
		catch(Throwable e) {
		}
		return null;
	}
	
	/**
	 * 读取JSONObject
	 * @param assetFile
	 * @return
	 */
	public static JSONObject parseJSONObject(AssetFile assetFile) {
		// The file's top level must be an object; an array there fails this cast.
		return (JSONObject)parseJSONFile(assetFile);
	}
	
	/**
	 * 读取JSONArray
	 * @param assetFile
	 * @return
	 */
	public static JSONArray parseJSONArray(AssetFile assetFile) {
		return (JSONArray)parseJSONFile(assetFile);
	}

	/**
	 * 解析JSON对象
	 * @param jsonString
	 * @return
	 */
	public static Object parseJSONString(String jsonString) {
		try {
			// Null and empty input give null without logging; only malformed text is logged.
			return jsonString == null || jsonString.isEmpty() ? null : new JSONTokener(jsonString).nextValue();
		}
		catch(Throwable e) {
			Log.e("JSONUtils", "parseJSONString", e);
		}
		return null;
	}
	
	/**
	 * 读取JSONObject
	 * @param jsonString
	 * @return
	 */
	public static JSONObject parseJSONObject(String jsonString) {
		return (JSONObject)parseJSONString(jsonString);
	}
	
	/**
	 * 读取JSONArray
	 * @param jsonString
	 * @return
	 */
	public static JSONArray parseJSONArray(String jsonString) {
		return (JSONArray)parseJSONString(jsonString);
	}
	
	/**
	 * 获取属性的值
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static Object getObject(JSONObject jsonObject, String propertyName) {
		try {
			return jsonObject.get(propertyName);
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * 获取字符串
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static String getString(JSONObject jsonObject, String propertyName) {
		try {
			// Non-string values come back as their JSON text, so 12 becomes "12". A missing key or
			// a null object gives null.
			return jsonObject.get(propertyName).toString();
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * 设置字符串
	 * @param jsonObject
	 * @param propertyName
	 * @param stringValue
	 */
	public static void setString(JSONObject jsonObject, String propertyName, String stringValue) {
		try {
			jsonObject.put(propertyName, stringValue);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 获取布尔值
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static boolean getBoolean(JSONObject jsonObject, String propertyName) {
		try {
			// Matches only the boolean true or the exact string "true"; "TRUE", 1 or a missing key
			// give false.
			return "true".equals("" + jsonObject.get(propertyName));
		}
		catch(Throwable e) {
		}
		return false;
	}
	
	/**
	 * 设置布尔值
	 * @param jsonObject
	 * @param propertyName
	 * @param booleanValue
	 */
	public static void setBoolean(JSONObject jsonObject, String propertyName, boolean booleanValue) {
		try {
			jsonObject.put(propertyName, booleanValue);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 获取长整数值
	 * @param jsonObject
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static long getLong(JSONObject jsonObject, String propertyName, long defaultValue) {
		try {
			// org.json also accepts numeric strings here, so "42" reads as 42. Anything
			// unconvertible or missing gives defaultValue.
			return jsonObject.getLong(propertyName);
		} catch (Throwable e) {
		}
		return defaultValue;
	}
	
	/**
	 * 设置长整数值
	 * @param jsonObject
	 * @param propertyName
	 * @param longValue
	 */
	public static void setLong(JSONObject jsonObject, String propertyName, long longValue) {
		try {
			jsonObject.put(propertyName, longValue);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 获取整型值
	 * @param jsonObject
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static int getInt(JSONObject jsonObject, String propertyName, int defaultValue) {
		try {
			// Same coercion as getLong; a double such as 3.7 is truncated to 3.
			return jsonObject.getInt(propertyName);
		} catch (Throwable e) {
		}
		return defaultValue;
	}
	
	/**
	 * 设置整型值
	 * @param jsonObject
	 * @param propertyName
	 * @param intValue
	 */
	public static void setInt(JSONObject jsonObject, String propertyName, int intValue) {
		try {
			jsonObject.put(propertyName, intValue);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 获取Double值
	 * @param jsonObject
	 * @param propertyName
	 * @param defaultValue
	 * @return
	 */
	public static double getDouble(JSONObject jsonObject, String propertyName, double defaultValue) {
		try {
			return jsonObject.getDouble(propertyName);
		} catch (Throwable e) {
		}
		return defaultValue;
	}
	
	/**
	 * 设置Double值
	 * @param jsonObject
	 * @param propertyName
	 * @param doubleValue
	 */
	public static void setDouble(JSONObject jsonObject, String propertyName, double doubleValue) {
		try {
			jsonObject.put(propertyName, doubleValue);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 获取日期
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static Timestamp getTimestamp(JSONObject jsonObject, String propertyName) {
		try {
			// Keep this pattern identical to the one in setTimestamp, comma before milliseconds
			// included, so values round-trip. Failures yield null.
			return new Timestamp(StringUtils.parseDate(jsonObject.getString(propertyName), "yyyy-MM-dd HH:mm:ss,SSS").getTime());
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * 设置时间
	 * @param jsonObject
	 * @param propertyName
	 * @param dateValue
	 */
	public static void setTimestamp(JSONObject jsonObject, String propertyName, Timestamp dateValue) {
		try {
			jsonObject.put(propertyName, StringUtils.formatDate(dateValue, "yyyy-MM-dd HH:mm:ss,SSS"));
		}
		catch(Throwable e) {
		}
	}
	
	/**
	 * 获取属性的值
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static JSONObject getJSONObject(JSONObject jsonObject, String propertyName) {
		try {
			return jsonObject.getJSONObject(propertyName);
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * 设置属性的值
	 * @param jsonObject
	 * @param propertyName
	 * @param object
	 */
	public static void setJSONObject(JSONObject jsonObject, String propertyName, JSONObject object) {
		try {
			jsonObject.put(propertyName, object);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 设置数组
	 * @param jsonObject
	 * @param propertyName
	 * @param jsonArray
	 */
	public static void setJSONArray(JSONObject jsonObject, String propertyName, JSONArray jsonArray) {
		try {
			jsonObject.put(propertyName, jsonArray);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * 获取JSON对象数组
	 * @param jsonObject
	 * @param propertyName
	 * @return
	 */
	public static JSONArray getJSONArray(JSONObject jsonObject, String propertyName) {
		try {
			return jsonObject.getJSONArray(propertyName);
		} catch (Throwable e) {
		}
		return null;
	}
	
	/**
	 * 获取JSON对象数组的元素
	 * @param jsonArray
	 * @param elementIndex
	 * @return
	 */
	public static JSONObject getJSONObject(JSONArray jsonArray, int elementIndex) {
		try {
			// A non-object element, an out-of-range index or a null array all give null.
			return jsonArray==null ? null : jsonArray.getJSONObject(elementIndex);
		}
		catch(Throwable e) {
		}
		return null;
	}
	
	/**
	 * 查找指定属性名和属性值的对象
	 * @param jsonArray
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public static JSONObject findObjectByProperty(JSONArray jsonArray, String propertyName, String propertyValue) {
		int index = indexObjectByProperty(jsonArray, propertyName, propertyValue);
		return index==-1 ? null : getJSONObject(jsonArray, index);
	}
	
	/**
	 * 获取子元素的索引
	 * @param jsonArray
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public static int indexObjectByProperty(JSONArray jsonArray, String propertyName, String propertyValue) {
		// Values are compared by their string form, so the number 5 matches "5". A null
		// propertyValue matches elements that lack the property or are not objects.
		for(int i = 0; i < (jsonArray==null ? 0 : jsonArray.length()); i++) {
			JSONObject element = getJSONObject(jsonArray, i);
			String value = getString(element, propertyName);
			if((propertyValue==null && value==null) || (propertyValue!=null && propertyValue.equals(value))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 添加数组中的一个元素
	 * @param jsonObject
	 * @param arrayPropertyName
	 * @param element
	 * @param index
	 */
	public static JSONObject addJSONArrayElement(JSONObject jsonObject, String arrayPropertyName, JSONObject element, int index) {
		// A missing or non-array property is replaced by a new empty array.
		JSONArray jsonArray = getJSONArray(jsonObject, arrayPropertyName);
		if(jsonArray==null) {
			jsonArray = new JSONArray();
			setJSONArray(jsonObject, arrayPropertyName, jsonArray);
		}
		// An index of -1 appends; any other index inserts before the element currently there.
		if(index==-1) {
			jsonArray.put(element);
		}
		else {
			try {
				// Grow by one, then shift from the end down to index so nothing is overwritten
				// before it moves. Example: [a,b,c] with index 1 becomes [a,b,b,c], then
				// [a,x,b,c].
				jsonArray.put(null);
				for(int i=jsonArray.length()-2; i>=index; i--) {
					jsonArray.put(i+1, jsonArray.get(i));
				}
				jsonArray.put(index, element);
			} catch (JSONException e) {
			}
		}
		return element;
	}

	/**
	 * 合并JSONArray
	 * @param jsonArray
	 * @param appendJSONArray
	 */
	public static void concatJSONArray(JSONArray jsonArray, JSONArray appendJSONArray) {
		try {
			for(int i = 0; i < (appendJSONArray==null ? 0 : appendJSONArray.length()); i++) {
				jsonArray.put(appendJSONArray.get(i));
			}
		}
		catch(JSONException e) {
		}
	}

	/**
	 * 从json对象或子对象中查找属性值的元素项
	 * @param jsonObject
	 * @param arrayPropertyName
	 * @param propertyName
	 * @param value
	 * @return
	 */
	public static JSONObject findElement(JSONObject jsonObject, String arrayPropertyName, String propertyName, Object value) {
		JSONArray jsonArray = getJSONArray(jsonObject, arrayPropertyName);
		for(int i = 0; i < (jsonArray==null ? 0 : jsonArray.length()); i++) {
			JSONObject element = getJSONObject(jsonArray, i);
			// Depth-first: an element is checked before its own children under the same array
			// name. value must not be null. The match uses equals on the raw value, so the type
			// counts: "1" never matches the number 1.
			if(value.equals(getObject(element, propertyName))) {
				return element;
			}
			element = findElement(element, arrayPropertyName, propertyName, value);
			if(element!=null) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * 删除指定属性和属性值的元素
	 * @param jsonArray
	 * @param propertyName
	 * @param propertyValue
	 * @return
	 */
	public static JSONObject removeObjectByProperty(JSONArray jsonArray, String propertyName, Object propertyValue) {
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject element = getJSONObject(jsonArray, i);
			// Only the first match is removed; propertyValue must not be null.
			if(propertyValue.equals(getObject(element, propertyName))) {
				jsonArray.remove(i);
				return element;
			}
		}
		return null;
	}
	
	/**
	 * JSONObject相互之间是否相等
	 * @param object
	 * @param otherObject
	 * @return
	 */
	public static boolean isEquals(JSONObject object, JSONObject otherObject) {
		// Equal only when both have the same key count and each key's value matches in class and
		// content. Arrays are compared element by element, in order; nested objects by content.
		if(object.length()!=otherObject.length()) return false;
		@SuppressWarnings("unchecked")
		Iterator<String> iterator = object.keys();
		while(iterator.hasNext()) {
			String key = iterator.next();
			Object value1 = getObject(object, key);
			Object value2 = getObject(otherObject, key);
			if(value1==null && value2==null) continue;
			if((value1==null && value2!=null) || (value1!=null && value2==null) || !value1.getClass().equals(value2.getClass())) return false;
			if(value1 instanceof JSONArray) {
				JSONArray jsonArray1 = (JSONArray)value1;
				JSONArray jsonArray2 = (JSONArray)value2;
				if(jsonArray1.length()!=jsonArray2.length()) return false;
				for(int i = 0; i < jsonArray1.length(); i++) {
					Object element1 = jsonArray1.opt(i);
					Object element2 = jsonArray2.opt(i);
					if(element1 instanceof JSONObject && element2 instanceof JSONObject ? !isEquals((JSONObject)element1, (JSONObject)element2) : !element1.equals(element2)) return false;
				}
				continue;
			}
			if(value1 instanceof JSONObject ? !isEquals((JSONObject)value1, (JSONObject)value2) : !value1.equals(value2)) return false;
		}
		return true;
	}
	
	/**
	 * 将JSONArray转换成字符串
	 * @param jsonArray
	 * @param propertyName
	 * @param separator
	 * @return
	 */
	public static String join(JSONArray jsonArray, String propertyName, String separator) {
		String joinString = null;
		for(int i = 0; i < jsonArray.length(); i++) {
			try {
				// The first element is written without a separator, so ["a","b"] with "," gives
				// "a,b". An empty array gives null. With a propertyName, each element must be an
				// object.
				joinString = (joinString==null ? "" : joinString + separator) + (propertyName==null ? jsonArray.get(i) : getString((JSONObject)jsonArray.get(i), propertyName));
			} catch (JSONException e) {
			}
		}
		return joinString;
	}

	/**
	 * 遍历子json对象
	 * @param jsonObject
	 * @param elementsName
	 * @param callback
	 * @throws Exception 
	 */
	public static void traversalChildElements(JSONObject jsonObject, String elementsName, TraversalChildElementCallback callback) throws Exception {
		JSONArray jsonArray = getJSONArray(jsonObject, elementsName);
		for(int i = (jsonArray==null ? -1 : jsonArray.length()-1); i>=0; i--) { //循环,因为遍历过程中可能删除元素,正向循环会乱索引顺序
			JSONObject element = getJSONObject(jsonArray, i);
			// A true return from the callback skips descending into that element's children.
			if(!callback.processChildElement(element, jsonObject, i)) {
				traversalChildElements(element, elementsName, callback);
			}
		}
	}
	
	/**
	 * 遍历子json对象的回调函数
	 *
	 */
	public interface TraversalChildElementCallback {
		
		/**
		 * 处理子元素，返回true表示已经处理，不再继续处理子元素，否则继续遍历子元素
		 * @param jsonObject
		 * @param parentJSONObject
		 * @param childElementIndex
		 * @return
		 */
		public boolean processChildElement(JSONObject jsonObject, JSONObject parentJSONObject, int childElementIndex) throws Exception;
	}
}
