/*
 * Serves remote URLs through a local socket server that starts on demand and streams each remote
 * response back to the caller. openRequest registers a Request under a random UUID path, starting
 * the server if needed, and returns a localhost URL for that path; closeRequest removes the path
 * and stops the server when none remain. run accepts connections and hands each one to the thread
 * pool. processRequest reads the request line and Range header, looks up the Request and relays
 * the data from DataService to the socket, reporting progress to the request's listener. The
 * requests map is guarded by this object's monitor.
 */
package com.ralnoza.androidclient.services;

import android.util.Log;

import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.Speedometer;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.util.ThreadPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.HttpStatus;

public class BuiltInWebService	implements Runnable {
	private Thread serverThread = null; //服务器线程
	private ServerSocket serverSocket;
	/**
	 * Each accepted connection is processed on this pool, so run can go straight back to accept.
	 */
	private ThreadPool threadPool = new ThreadPool(20, 1, 60000); //线程池
	/**
	 * Keyed by the UUID path segment of the URL returned from openRequest; read under
	 * synchronized(this) in processRequest because pool threads look it up.
	 */
	private Map<String, Request> requests = new HashMap<String, Request>(); //请求列表
	
	public BuiltInWebService() {
		super();
	}
	
	/**
	 * 打开请求
	 * @param url
	 * @param listener
	 */
	public synchronized String openRequest(String url, RequestListener listener)  {
		// The server starts lazily on the first registration and stops again in closeRequest once
		// the map is empty.
		if(serverSocket==null) {
			startup();
		}
		// A fresh UUID per call gives two opens of the same url separate entries, so closing one
		// leaves the other served.
		String requestPath = UUID.randomUUID().toString(); //请求路径
		requests.put(requestPath, new Request(url, listener));
		return "http://localhost:" + serverSocket.getLocalPort() + '/' + requestPath;
	}
	
	/**
	 * 关闭请求
	 * @param builtInRequestUrl
	 */
	public synchronized void closeRequest(String builtInRequestUrl) {
		// Keeps only the text after the last '/', so both the full URL from openRequest and a bare
		// UUID remove the same entry.
		requests.remove(builtInRequestUrl.substring(builtInRequestUrl.lastIndexOf('/') + 1));
		// After a shutdown, the next openRequest starts a new server, which may get a different
		// port.
		if(requests.isEmpty() && serverSocket!=null) {
			shutdown();
		}
	}
	
	/**
	 * 启动服务器
	 */
	private void startup() {
		Log.i("BuiltInWebServer", "startup.");
		try {
			// Port 0 asks the system for any free port.
			serverSocket = new ServerSocket(0);
		} catch (IOException e) {
			Log.e("BuiltInWebServer", "create server socket", e);
		} 
		// run treats serverThread being non-null and not interrupted as its keep-running flag.
		serverThread = new Thread(this);
		serverThread.start();
	}
	
	/**
	 * 关闭服务器
	 */
	public void shutdown() {
		Log.i("BuiltInWebServer", "shutdown.");
		// Clearing serverThread and closing the socket together end run: the close unblocks accept
		// with an exception, which run then does not log.
		serverThread.interrupt();
		serverThread = null;
		try {
			serverSocket.close();
		} catch (IOException e) {
			Log.e("BuiltInWebServer", "close server socket", e);
		}
		serverSocket = null;
	}
	
	/* 请求 */
	private class Request {
		private String url;
		private RequestListener listener;
		/**
		 * Shared by every connection opened for this Request, such as several Range requests, so
		 * its count is the total over all of them; updates are synchronized on the Request.
		 */
		private Speedometer speedometer = new Speedometer(0);
		
		/**
		 * @param url
		 * @param listener
		 */
		public Request(String url, RequestListener listener) {
			super();
			this.url = url;
			this.listener = listener;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		while(serverThread!=null && !serverThread.isInterrupted()) {
			try {
				final Socket requestSocket = serverSocket.accept();
				threadPool.execute(new ThreadPool.Task() {
					public void process() {
						try {
							processRequest(requestSocket);
						}
						catch(Throwable th) {
							Log.e("BuiltInWebServer", "process request", th);
							try {
								requestSocket.close(); //onEnd不会被调用,在此关闭客户端连接
							}
							catch(IOException e) {
							}
						}
					}
				});
			}
			catch (Exception e) {
				// An exception thrown after shutdown has cleared or interrupted serverThread is
				// expected from the closed socket and is not logged.
				if(serverThread!=null && !serverThread.isInterrupted()) {
					Log.e("BuiltInWebServer", "process request", e);
				}
			}
		}
	}
	
	/**
	 * 处理请求
	 * @param requestSocket
	 * @throws Exception
	 */
	private void processRequest(Socket requestSocket) throws Exception {
		final OutputStream outputStream = requestSocket.getOutputStream();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(requestSocket.getInputStream()));
		// Header parsing stops at the blank line. A line without ':' is taken as the request line,
		// e.g. "GET /abc HTTP/1.1" gives url "/abc".
		String line = reader.readLine();
		String url = null; //请求URL
		String range = null; //请求范围
		while(line != null && !line.isEmpty()) {
			int index = line.indexOf(':');
			if(index==-1) {
				url = line.split(" ")[1];
			}
			else if("Range".equalsIgnoreCase(line.substring(0, index))) {
				// index + 2 skips the colon and one space, e.g. "Range: bytes=0-99" gives
				// "bytes=0-99".
				range = line.substring(index + 2);
			}
			line = reader.readLine();
		}
		long startPosition = 0;
		long endPosition = 0;
		if(range!=null && range.startsWith("bytes=")) {
			// "bytes=100-199" gives start 100 and end 199; "bytes=100-" splits to one element, so
			// end stays 0. Values that fail to parse become 0.
			String[] ranges = range.substring("bytes=".length()).split("\\-");
			startPosition = StringUtils.parseInt(ranges[0], 0);
			endPosition = ranges.length>1 ? StringUtils.parseInt(ranges[1], 0) : 0;
		}
		final Request request;
		synchronized(this) {
			// Drops the leading '/' so the path matches the UUID key.
			request = requests.get(url.substring(1));
		}
		// Sent when closeRequest has already removed the path or the path was never registered.
		if(request==null) { //请求已关闭或不存在
			outputStream.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
			requestSocket.close();
			return;
		}
		// The parsed byte range is passed on to DataService, and the callbacks below write the
		// remote status, headers and body to this client socket.
		ServiceFactory.getDataService().openRequest(request.url, DataService.ResponseDataType.BINARY, true, true, false, startPosition, endPosition, new DataService.DataServiceCallback() {
			public void onResponseStart(HttpUtils.HttpResponse response, int contentLength) throws Exception {
				// The status line always says HTTP/1.0 but carries the remote status code and its
				// standard reason text; lines end with '\n'.
				outputStream.write(("HTTP/1.0 " + response.getStatusCode() + " " + HttpStatus.getStatusText(response.getStatusCode()) + '\n').getBytes());
				Iterator<Map.Entry<String, String>> iterator = response.getResponseHeaders().entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, String> header = iterator.next();
					outputStream.write((header.getKey() + ": " + header.getValue() + '\n').getBytes());
				}
				// The blank line ends the header block before the body bytes.
				outputStream.write('\n');
			}
			public boolean onResponsing(HttpUtils.HttpResponse response, byte[] buffer, int length, int contentLength, int received, int bytesPerSecond) throws Exception {
				try {
					// A failed write, for example after the client disconnects, makes this
					// callback return false instead of throwing.
					outputStream.write(buffer, 0, length);
					int downloadSpeed = 0;
					// Synchronized because pool threads serving different ranges of the same
					// Request may update it at the same time.
					synchronized(request) {
						downloadSpeed = request.speedometer.increase(length);
					}
					if(request.listener!=null) {
						try {
							// Listener errors are only logged, so they do not break the running
							// transfer.
							request.listener.onDownloading(request.speedometer.getCompleted(), downloadSpeed);
						}
						catch(Throwable th) {
							Log.e("BuiltInWebServer", "onDownloading", th);
						}
					}
					return true;
				}
				catch (Exception e) {
					return false;
				}
			}
			public void onEnd(HttpUtils.HttpResponse response, boolean redirected, boolean failed, boolean canceled) throws Exception {
				// The client connection is closed here when the transfer ends; run closes it when
				// processRequest throws before the transfer starts.
				outputStream.close();
				reader.close();
			}
		});
	}
	
	/**
	 * Called after each chunk with the total bytes relayed so far for the request and the speed
	 * the speedometer reports.
	 */
	public interface RequestListener {
		public void onDownloading(long completed, long downloadSpeed) throws Exception;
	}
}
