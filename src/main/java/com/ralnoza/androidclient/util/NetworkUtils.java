/*
 * Reports this device's IP address as text, either from the Wi-Fi connection or by scanning the
 * network interfaces.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 网络工具
 *
 */
public class NetworkUtils {
	
	/**
	 * 获取WIFI连接的IP地址
	 * @param context
	 * @return
	 */
	public static String getWifiIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Returns null when Wi-Fi is switched off; only the enabled state is checked.
		if(!wifiManager.isWifiEnabled()) return null;
        return intToIp(wifiManager.getConnectionInfo().getIpAddress());
    }
	
	private static String intToIp(int i) {
		// The address int is read lowest byte first, so 0x0100A8C0 yields 192.168.0.1.
		return new StringBuilder().append((i & 0xFF)).append(".").append((i >> 8 & 0xFF)).append(".").append((i >> 16 & 0xFF)).append(".").append((i >> 24 & 0xFF)).toString();
	}

	/**
	 * 获取本机IP
	 * @return
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while(networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					// Returns the first address in enumeration order that is neither loopback nor
					// link-local, which may be IPv4 or IPv6. The result is null if none is found
					// or the interface scan throws.
					if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		}
		catch(SocketException e) {
			Log.e("NetworkUtils", "getLocalIpAddress", e);
		}
		return null;
	}
}
