/*
 * Uploads one or more local files to the server through a chain of asynchronous requests, each
 * started from the previous request's callback. A passport request checks per-file size limits and
 * returns a passport code, then each file in turn gets a fileStart command, its data posted in 64
 * KiB chunks and a fileComplete command. A final complete command follows the last file. The file
 * paths, the list of remote names, the passport and one Speedometer are handed along the chain,
 * and every outcome is reported through FileUploadCallback.
 */
package com.ralnoza.androidclient.services;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.Speedometer;
import com.ralnoza.androidclient.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FileUploadService {
	protected AndroidClient androidClient; //主程序
	
	public FileUploadService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}
	
	/**
	 * 上传文件
	 * @param uploadPassportURL
	 * @param filePaths
	 * @param callback
	 * @throws Exception
	 */
	public void uploadFiles(String uploadPassportURL, String filePaths, final FileUploadCallback callback) throws Exception {
		// The string holds newline-separated local paths; a string with no newline yields a
		// one-element array, which is how a single document path is uploaded.
		getUploadPassport(uploadPassportURL, filePaths.split("\n"), callback);
	}
	
	/**
	 * 获取通行证
	 * @param uploadPassportURL
	 * @param filePaths
	 * @param callback
	 * @throws Exception
	 */
	private void getUploadPassport(String uploadPassportURL, final String[] filePaths, final FileUploadCallback callback) throws Exception {
		// The version flag is joined with '?' or '&' depending on whether the URL already has a
		// query, e.g. "a/pass" becomes "a/pass?clientVersion=2.0" and "a/pass?t=1" becomes
		// "a/pass?t=1&clientVersion=2.0".
		ServiceFactory.getDataService().openRequest(uploadPassportURL + (uploadPassportURL.indexOf('?')==-1 ? '?':'&') + "clientVersion=2.0", DataService.ResponseDataType.JSON, true, true, false, 0, 0, new DataService.DataServiceCallback() {
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				JSONObject passport = (JSONObject)data;
				String error = JSONUtils.getString(passport, "error");
				if(error==null) { //没有错误
					long fileLengthTotal = 0; //文件长度
					// A missing or zero maxUploadSize means no per-file limit; every file is
					// checked before any byte is sent, so one oversized file stops the whole batch
					// with onError.
					long maxUploadSize = JSONUtils.getLong(passport, "maxUploadSize", 0); //最大允许上传长度
					for(int i=0; i<filePaths.length; i++) {
						long fileLen = new File(filePaths[i]).length();
						if(maxUploadSize>0 && fileLen>maxUploadSize) {
							callback.onError("上传的文件不允许超过" + StringUtils.getFileSize(maxUploadSize));
							return;
						}
						// The total across all files seeds the Speedometer, so the completed/total
						// figures given to onUploading cover the whole batch rather than one file.
						fileLengthTotal += fileLen;
					}
					long recordId = JSONUtils.getLong(passport, "id", -1); //记录ID
					String code = JSONUtils.getString(passport, "passport"); //通行证
					// onGetPassport fires before any file data is sent.
					callback.onGetPassport(recordId, code);
					// The per-file chain starts at index 0 with an empty list that each successful
					// fileStart appends to.
					sendFileStartCommand(filePaths, 0, new ArrayList<String>(), new Speedometer(fileLengthTotal), code, callback); //发送开始命令(fileStart)
				}
				else {
					callback.onError(error);
				}
			}
		});
	}

	/**
	 * 发送开始发送命令(fileStart)
	 * @param filePaths
	 * @param fileIndex
	 * @param remoteFileNames
	 * @param speedometer
	 * @param passport
	 * @param callback
	 * @throws Exception
	 */
	private void sendFileStartCommand(final String[] filePaths, final int fileIndex, final List<String> remoteFileNames, final Speedometer speedometer, final String passport, final FileUploadCallback callback) throws Exception {
		// Reached from the fileComplete callback of the last file, so the complete command is sent
		// only after every file has been acknowledged.
		if(fileIndex>=filePaths.length) { //所有文件都已上传
			sendCompleteUploadCommand(passport, remoteFileNames, callback); //发送文件上传完成命令(complete)
			return;
		}
		File file = new File(filePaths[fileIndex]);
		// The file name is URL-encoded as UTF-8 and the length is sent up front, letting the
		// server answer with an error before any data is posted.
		String url = Environment.contextPath + "/fileUpload" +
				"?passport=" + passport +
				"&clientVersion=2.0" +
				"&cmd=fileStart" +
				"&characterEncoding=utf-8" +
				"&fileName=" + URLEncoder.encode(file.getName(), "utf-8") + 
				"&fileLength=" + file.length() +
				"&overwrite=false";
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.TEXT, true, true, false, 0, 0, new DataService.DataServiceCallback() {
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				String returnValue = (String)data;
				if(returnValue.startsWith("OK")) { //成功
					// The text after the "OK:" prefix is the remote name; names are added in path
					// order, so list index i matches filePaths[i].
					remoteFileNames.add(returnValue.substring("OK:".length()));
					sendFileData(filePaths, fileIndex, remoteFileNames, speedometer, passport, callback); //上传文件数据
					return;
				}
				// This generic message is kept for any reply that is neither OK nor one of the two
				// codes below.
				String errorMessage = "远程服务器错误";
				//未知类型
				if("UNALLOWED_FILE".equals(returnValue)) {
					errorMessage = "文件被禁止上传";
				}
				else if(returnValue.indexOf("FILE_TOO_LARGE")==0) { //文件超过允许上传的长度
					// The limit arrives as "FILE_TOO_LARGE:<bytes>", e.g. "FILE_TOO_LARGE:1048576"
					// parses to 1048576 and is formatted by StringUtils.getFileSize.
					errorMessage = "上传的文件不允许超过" + StringUtils.getFileSize(Long.parseLong(returnValue.substring("FILE_TOO_LARGE:".length())));
				}
				callback.onError(errorMessage);
			}

			public boolean onFailed(HttpUtils.HttpResponse response, String error) throws Exception {
				// No further request is issued here, so a transport failure ends the chain after
				// onError.
				callback.onError("远程服务器错误");
				return true;
			}
		});
	}
	
	/**
	 * 上传文件数据
	 * @param filePaths
	 * @param fileIndex
	 * @param remoteFileNames
	 * @param speedometer
	 * @param passport
	 * @param callback
	 * @throws Exception
	 */
	private void sendFileData(final String[] filePaths, final int fileIndex, final List<String> remoteFileNames, final Speedometer speedometer, final String passport, FileUploadCallback callback) throws Exception {
		// One 64 KiB buffer serves every chunk of this file; it can be reused because the next
		// read only happens inside the previous post's success callback.
		byte[] buffer = new byte[64*1024]; //缓冲区
		FileInputStream inputStream = new FileInputStream(filePaths[fileIndex]); //输入流
		// The first chunk starts at byte offset 0.
		sendFileData(inputStream, buffer, 0, filePaths, fileIndex, remoteFileNames, speedometer, passport, callback);
	}
	
	/**
	 * 上传文件数据
	 * @param buffer
	 * @param inputStream
	 * @param fileSeek
	 * @param filePaths
	 * @param fileIndex
	 * @param remoteFileNames
	 * @param speedometer
	 * @param passport
	 * @param callback
	 * @throws Exception
	 */
	private void sendFileData(final FileInputStream inputStream, final byte[] buffer, final int fileSeek, final String[] filePaths, final int fileIndex, final List<String> remoteFileNames, final Speedometer speedometer, final String passport, final FileUploadCallback callback) throws Exception {
		int len;
		try {
			len = inputStream.read(buffer);
		}
		catch (Exception e) {
			// The stream is closed before the exception is rethrown so a failed read does not
			// leave the file open.
			inputStream.close();
			throw e;
		}
		// End of file: the stream is closed and fileComplete is sent, which in turn moves on to
		// the next file.
		if(len==-1) { //文件上传完成
			inputStream.close();
			sendFileCompleteCommand(filePaths, fileIndex, remoteFileNames, speedometer, passport, callback); //发送文件上传完成命令(fileComplete)
			return;
		}
		// The check value sums every tenth byte of the chunk as signed values, e.g. a 25-byte
		// chunk adds bytes 0, 10 and 20.
		int validate = 0; //校验位
		for(int i=0; i<len; i+=10) {
			validate += buffer[i];
		}
		// seek is this chunk's byte offset in the file, so the server can place each chunk.
		String url = Environment.contextPath + "/fileUpload" +
			   		 "?passport=" + passport + 
			   		 "&seek=" + fileSeek +
			   		 "&validate=" + validate +
			   		 "&len=" + len;
		final int finalLen = len;
		// Only the first len bytes of the buffer are posted, so the stale tail left from a longer
		// earlier read is never sent.
		ServiceFactory.getDataService().postData(url, buffer, len, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				// increase adds this chunk to the shared progress; a false return from onUploading
				// sends cancel, closes the stream and ends the chain without calling onError.
				if(!callback.onUploading(speedometer.increase(finalLen), speedometer.getCompleted(), speedometer.getTotal())) {
					sendCancelCommand(passport); //发送取消命令(cancel)
					inputStream.close();
					return;
				}
				// The next offset is the sum of the bytes sent so far, e.g. after two full chunks
				// seek is 131072.
				sendFileData(inputStream, buffer, fileSeek+finalLen, filePaths, fileIndex, remoteFileNames, speedometer, passport, callback); //发送下一个数据包
			}
			
			public boolean onFailed(HttpUtils.HttpResponse response, String error) throws Exception {
				inputStream.close();
				callback.onError("远程服务器错误");
				return true;
			}
		});
	}
	
	/**
	 * 发送文件上传完成命令(fileComplete)
	 * @param filePaths
	 * @param fileIndex
	 * @param remoteFileNames
	 * @param speedometer
	 * @param passport
	 * @param callback
	 * @throws Exception
	 */
	private void sendFileCompleteCommand(final String[] filePaths, final int fileIndex, final List<String> remoteFileNames, final Speedometer speedometer, final String passport, final FileUploadCallback callback) throws Exception {
		String url = Environment.contextPath + "/fileUpload" +
				"?passport=" + passport +
				"&clientVersion=2.0" +
				"&cmd=fileComplete" +
				"&characterEncoding=utf-8";
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.TEXT, true, true, false, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				// Only an exact "OK" advances to the next file index; any other reply ends the
				// batch with onError.
				if(((String)data).equals("OK")) { //上传成功
					sendFileStartCommand(filePaths, fileIndex + 1, remoteFileNames, speedometer, passport, callback); //发送开始命令(fileStart)
				}
				else {
					callback.onError("远程服务器错误");
				}
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
			 */
			public boolean onFailed(HttpUtils.HttpResponse response, String error) throws Exception {
				callback.onError("远程服务器错误");
				return true;
			}
		});
	}
	
	/**
	 * 发送文件上传完成命令(complete)
	 * @param passport
	 * @param remoteFileNames
	 * @param callback
	 * @throws Exception
	 */
	private void sendCompleteUploadCommand(final String passport, final List<String> remoteFileNames, final FileUploadCallback callback) throws Exception {
		// Sent once, after every file has passed fileStart, its data chunks and fileComplete.
		String url = Environment.contextPath + "/fileUpload" +
				"?passport=" + passport +
				"&clientVersion=2.0" +
				"&cmd=complete" +
				"&characterEncoding=utf-8";
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.TEXT, true, true, false, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				if(((String)data).equals("OK")) { //上传成功
					// The names are in the same order as the local paths passed to uploadFiles.
					callback.onUploaded(remoteFileNames); //通知上传成功
				}
				else {
					callback.onError("远程服务器错误");
				}
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
			 */
			public boolean onFailed(HttpUtils.HttpResponse response, String error) throws Exception {
				callback.onError("远程服务器错误");
				return true;
			}
		});
	}
	
	/**
	 * 发送取消命令(cancel)
	 * @param passport
	 * @throws Exception
	 */
	private void sendCancelCommand(String passport) throws Exception {
		String url = Environment.contextPath + "/fileUpload" +
				"?passport=" + passport +
				"&clientVersion=2.0" +
				"&cmd=cancel" +
				"&characterEncoding=utf-8";
		// A null callback is passed, so the reply to the cancel command is not examined.
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.TEXT, true, true, false, 0, 0, null);
	}
	
	/**
	 * Every hook has an empty or true default, so a caller overrides only the ones it needs.
	 */
	public static class FileUploadCallback {
		
		/**
		 * 获得通行证
		 * @param recordId
		 * @param passport
		 * @throws Exception
		 */
		public void onGetPassport(long recordId, String passport) throws Exception {
			
		}
		
		/**
		 * 上传过程中返回false可以停止上传
		 * @param increase
		 * @param completed
		 * @param total
		 * @throws Exception
		 */
		public boolean onUploading(int increase, long completed, long total) throws Exception {
			// Returning true lets the next chunk be sent; returning false cancels the upload.
			return true;
		}
		
		/**
		 * 上传完成
		 * @param remoteFileNames
		 * @throws Exception
		 */
		public void onUploaded(List<String> remoteFileNames) throws Exception {
			
		}
		
		/**
		 * 错误
		 * @param message
		 * @throws Exception
		 */
		public void onError(String message) throws Exception {
			
		}
	}
}
