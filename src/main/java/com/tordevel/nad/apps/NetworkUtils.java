/*
 * Any SocketException, whether from listing interfaces or from isUp, ends the scan with false.
 */
package com.tordevel.nad.apps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public class NetworkUtils {

	//true when a network interface other than loopback is up
	public static boolean isNetworkAvailable() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Being up only means the interface is active, not that a remote host can be
				// reached.
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}

}
