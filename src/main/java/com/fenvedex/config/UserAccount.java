/*
 * Holds one user's name, password, allowed client addresses and path permissions, plus verified
 * and active flags and a synchronized reference count. Each address entry is a single host or an
 * inclusive range, and an empty or absent list admits any address. Permissions are found by
 * walking from a path up through its parents until an entry exists.
 */
package com.fenvedex.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class UserAccount {

	private String name;
	private String password;
	private ArrayList hostAddresses;

	private boolean verified;
	private boolean active;

	private HashMap permissions = new HashMap(11);

	HashMap accessCache;

	private int refCount;

	public UserAccount(String name, String password, Object value) throws UnknownHostException {
		this.name = name;
		this.password = password;

		if (value instanceof String) {
			StringTokenizer tokens = new StringTokenizer((String) value, ",; ");
			if (hostAddresses == null)
				hostAddresses = new ArrayList();
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				int hyphen = token.indexOf('-');
				if (hyphen < 0)
					hostAddresses.add(InetAddress.getByName(token.trim()));
				else {
					String lower = token.substring(0, hyphen);
					String upper = token.substring(hyphen + 1);
					hostAddresses.add(new InetAddress[] { InetAddress.getByName(lower.trim()),
							InetAddress.getByName(upper.trim()) });
				}
			}
		} else
			hostAddresses = (ArrayList) value;
	}

	/**
	 * Any call marks the account as verified, whatever value is passed.
	 */
	public void setActive(boolean value) {
		this.verified = true;
		this.active = value;
	}

	public String getName() {
		return name;
	}

	public boolean isPseudoUser() {
		return name.startsWith("$");
	}

	public String getPassword() {
		return password;
	}

	public ArrayList getHostAddresses() {
		return hostAddresses;
	}

	public boolean allowsAddress(InetAddress address) throws UnknownHostException {
		if (hostAddresses == null || hostAddresses.isEmpty())
			return true;

		for (int i = hostAddresses.size(); i-- > 0;) {
			Object value = hostAddresses.get(i);
			if (value instanceof InetAddress) {
				if (address.equals(value))
					return true;
			} else {
				InetAddress[] parts = (InetAddress[]) value;
				if (isAtLeast(parts[0], address))
					if (isAtLeast(address, parts[1]))
						return true;
			}
		}
		return false;
	}

	// Returns true if value is not greater than thanAddress (byte-wise comparison)
	private static boolean isAtLeast(InetAddress value, InetAddress thanAddress) {
		byte[] parts = value.getAddress();
		byte[] otherParts = thanAddress.getAddress();
		// An IPv4 and an IPv6 address differ in length, so such a pair never counts as in range.
		if (parts.length != otherParts.length)
			return false;
		for (int i = 0; i < parts.length; i++) {
			int diff = (otherParts[i] & 0xFF) - (parts[i] & 0xFF);
			if (diff != 0)
				return diff > 0;
		}
		return true;
	}

	public HashMap getPermissions() {
		return permissions;
	}

	/**
	 * With only /data granted, /data/x/y.db checks itself, then /data/x, then /data, and returns
	 * that entry; reaching / without an entry gives null.
	 */
	public Permission findPermission(String path) {
		Permission p;
		while ((p = (Permission) permissions.get(path)) == null) {
			if (path.equals("/"))
				return null;
			path = ServerConfig.parentPath(path);
		}
		return p;
	}

	public boolean isVerified() {
		return verified;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Returns the count after incrementing it.
	 */
	public synchronized int acquire() {
		return ++refCount;
	}

	public synchronized void release() {
		--refCount;
	}
}
