/*
 * Splits a JavaScript call string, such as a javascript: link, into its function name and argument
 * list, held in JsFunction. parseJsFunction cuts the argument text at every comma and then rejoins
 * the pieces that fall inside a quoted string, so quoted arguments may contain commas. Quotes are
 * stripped from quoted arguments, and unquoted ones are kept as trimmed text.
 */
package com.ralnoza.androidclient.util;

import java.util.ArrayList;
import java.util.List;

/**
 * JavaScript工具
 *
 */
public class JsUtils {
	
	/**
	 * JS函数
	 *
	 */
	public static class JsFunction {
		private String name;
		private List<String> parameters = new ArrayList<String>();
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @return the parameters
		 */
		public List<String> getParameters() {
			return parameters;
		}
		/**
		 * @param parameters the parameters to set
		 */
		public void setParameters(List<String> parameters) {
			this.parameters = parameters;
		}
	}
	
	/**
	 * 返回JS函数
	 * @param jsFunctionString
	 * @return
	 */
	public static JsFunction parseJsFunction(String jsFunctionString) {
		if(jsFunctionString.startsWith("javascript:")) {
			jsFunctionString = jsFunctionString.substring("javascript:".length());
		}
		JsFunction jsFunction = new JsFunction();
		// The name is everything before the first '(' and the arguments run up to the last ')'.
		int pos = jsFunctionString.indexOf('(');
		jsFunction.name = jsFunctionString.substring(0, pos);
		//获取参数
		jsFunctionString = jsFunctionString.substring(pos + 1,  jsFunctionString.lastIndexOf(')'));
		String[] parameters = jsFunctionString.split(","); //以,号作分隔
		String quote = null; //引号
		String quotedValue = null; //被引号引括的字符串值
		// Example: f('a,b', 3) splits into 'a, b' and 3. 'a opens a quote without closing it, b'
		// closes it and is rejoined as a,b, and then 3 is added as is, giving the two arguments
		// "a,b" and "3".
		for(int i = 0; i < parameters.length; i++) {
			String parameterString = parameters[i].trim();
			if(quotedValue!=null) { //正在读取被引号括住的字符串值
				//取出整个参数，而不是取分割后的参数，因为参数值里可能带有,号
				quotedValue = quotedValue + "," + parameters[i];
				if(parameterString.endsWith(quote) && !parameterString.endsWith("\\" + quote)) { //参数结束
					quotedValue = quotedValue.trim();
					jsFunction.parameters.add(quotedValue.substring(1, quotedValue.length()-1)); //去掉参数的引号
					quotedValue = null;
				}
				continue;
			}
			if(parameterString.startsWith("'")) {
				quote = "'";
			}
			else if(parameterString.startsWith("\"")) {
				quote = "\"";
			}
			else {
				quote = null;
			}
			if(quote==null) { //没有引号包含参数，表示是个数值型
				jsFunction.parameters.add(parameterString);
			}
			else {
				// Requiring a length above one keeps a lone quote from counting as both opening
				// and closing. A quote preceded by a backslash does not close the string, and the
				// backslash stays in the value.
				if(parameterString.length()>1 && parameterString.endsWith(quote) && !parameterString.endsWith("\\" + quote)) {
					jsFunction.parameters.add(parameterString.substring(1, parameterString.length()-1)); //去掉参数的引号
				}
				else { //引号括引的字符串值没有结束
					quotedValue = parameters[i];
				}
			}
		}
		return jsFunction;
	}
}
