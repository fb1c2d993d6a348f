/*
 * A process-wide key-value store backed by one instance created on first use. Static put, get and
 * remove all go through internal(), so a value stored in one place is visible anywhere in the
 * process until it is removed.
 */
package br.com.elnoza.integrador.account.access.depositocheque.util;

import java.util.HashMap;
import java.util.Map;

public class Memoria {

	private static Memoria singleton;

	private Map<String, Object> map = new HashMap<String, Object>();

	private Memoria() {
	}
	
	private static Memoria internal() {
		if (Memoria.singleton == null) {
			Memoria.singleton = new Memoria();
		}
		
		return Memoria.singleton;
	}
	
	public static Object get(String key) {
		return Memoria.internal().map.get(key);
	}
	
	public static Object remove(String key) {
		return Memoria.internal().map.remove(key);
	}

	public static void put(String key, Object value) {
		Memoria.internal().map.put(key, value);
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Cloning is refused so that no second instance can exist.
		throw new CloneNotSupportedException();
	}
	
	@Override
	public String toString() {
		return "Memória: " + map.size() + " objetos";
	}
	
}
