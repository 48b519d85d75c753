/*
 * HTTP helpers that pull a file name or charset out of header values and build a UTF-8 form body.
 * HttpResponse snapshots a connection's status code, its headers and the bare MIME type once, at
 * construction.
 */
package com.ralnoza.androidclient.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.NameValuePair;

/**
 * HTTP工具
 *
 */
public class HttpUtils {
	
	/**
	 * 从Content-Disposition中取文件名, filename*=utf-8''xxx 或 filename="xxx", 按utf-8做URL解码
	 * @param contentDisposition
	 * @return
	 * @throws Exception
	 */
	public static String getFileName(String contentDisposition) throws Exception {
		if(contentDisposition==null) return null;
		String lower = contentDisposition.toLowerCase();
		String name;
		// The lowercased copy is used only to find the parameter; the name itself is cut from the
		// original text.
		int index = lower.indexOf("filename*=");
		if(index!=-1) {
			name = contentDisposition.substring(index + "filename*=".length());
			name = name.substring(name.indexOf("''") + 2); //跳过字符集
		}
		else {
			index = lower.indexOf("filename=");
			if(index==-1) return null;
			name = contentDisposition.substring(index + "filename=".length());
		}
		// Example: `attachment; filename="a%20b.txt"; size=3` is cut at ';', trimmed and unquoted,
		// then decoded to "a b.txt". URLDecoder also turns '+' into a space.
		if(name.indexOf(';')!=-1) name = name.substring(0, name.indexOf(';'));
		name = name.trim();
		if(name.startsWith("\"")) name = name.substring(1, name.lastIndexOf('"')>0 ? name.lastIndexOf('"') : name.length());
		return URLDecoder.decode(name, "utf-8");
	}
	
	/**
	 * 从Content-Type中取字符集,默认utf-8
	 * @param contentType
	 * @return
	 */
	public static String getCharset(String contentType) {
		// Example: `text/html; charset="GBK"` yields GBK. A null or charset-less type falls back
		// to utf-8.
		int index = contentType==null ? -1 : contentType.toLowerCase().indexOf("charset=");
		if(index==-1) return "utf-8";
		String charset = contentType.substring(index + "charset=".length());
		if(charset.indexOf(';')!=-1) charset = charset.substring(0, charset.indexOf(';'));
		return charset.replace("\"", "").trim();
	}
	
	/**
	 * 参数编码为application/x-www-form-urlencoded格式(utf-8)
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static String encodeParameters(List<NameValuePair> params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Null params give "". A null value is written as "name=".
		for(int i=0; i<(params==null ? 0 : params.size()); i++) {
			NameValuePair param = params.get(i);
			body.append(i==0 ? "" : "&").append(URLEncoder.encode(param.getName(), "utf-8")).append('=').append(param.getValue()==null ? "" : URLEncoder.encode(param.getValue(), "utf-8"));
		}
		return body.toString();
	}
	
	/**
	 * HTTP响应
	 */
	public static class HttpResponse {
		private int statusCode; //状态码
		private String contentType; //MIME类型,不含charset
		/**
		 * The case-insensitive TreeMap lets get("content-type") find "Content-Type".
		 */
		private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER); //响应头,名称不区分大小写
		
		public HttpResponse(HttpURLConnection connection) throws IOException {
			statusCode = connection.getResponseCode();
			for(Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key, which is skipped
				// here.
				String name = header.getKey();
				//状态行和已由连接处理的头不保留
				if(name==null || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Content-Encoding")) continue;
				StringBuilder value = new StringBuilder();
				for(String v : header.getValue()) {
					// Repeated headers are joined with ", ", so two values a and b become "a, b".
					value.append(value.length()==0 ? "" : ", ").append(v);
				}
				responseHeaders.put(name, value.toString());
			}
			// Example: "text/html; charset=utf-8" leaves "text/html".
			contentType = responseHeaders.get("Content-Type");
			if(contentType!=null && contentType.indexOf(';')!=-1) {
				contentType = contentType.substring(0, contentType.indexOf(';'));
			}
			contentType = contentType==null ? null : contentType.trim();
		}
		
		public int getStatusCode() {
			return statusCode;
		}
		
		public String getContentType() {
			return contentType;
		}
		
		public Map<String, String> getResponseHeaders() {
			return responseHeaders;
		}
	}
}
