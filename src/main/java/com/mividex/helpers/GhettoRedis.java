/*
 * Process-wide in-memory key-value store held in one static map, created on the first put; before
 * that, get returns null and delete does nothing.
 */
package com.mividex.helpers;

import java.util.LinkedHashMap;

public class GhettoRedis {

	public static LinkedHashMap<String, Object> kvs;
	
	public static void put(String key, Object object) {
		if (kvs == null) {
			kvs = new LinkedHashMap<String, Object>();
		}
		
		kvs.put(key, object);
	}
	
	public static Object get(String key) {
		if (kvs == null) {
			return null;
		}
		
		return kvs.get(key);
	}
	
	public static void delete(String key) {
		if (kvs != null) {
			kvs.remove(key);
		}
	}
}
