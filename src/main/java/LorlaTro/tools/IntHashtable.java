/*
 * Maps int keys to objects by boxing them into a java.util.Hashtable, so every call is
 * synchronized and null keys or values are refused as Hashtable refuses them. keys() wraps the key
 * enumeration so callers read ints without casting.
 */
package LorlaTro.tools;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hashtable keyed by ints.
 */
public class IntHashtable {

	private final Hashtable<Integer, Object> myTable;

	public IntHashtable() {
		myTable = new Hashtable<Integer, Object>();
	}

	public IntHashtable(int capacity) {
		// Clamped to at least 1 because Hashtable throws IllegalArgumentException on a negative
		// capacity.
		myTable = new Hashtable<Integer, Object>(Math.max(capacity, 1));
	}

	public Object put(int key, Object value) {
		return myTable.put(key, value);
	}

	public Object get(int key) {
		return myTable.get(key);
	}

	public boolean containsKey(int key) {
		return myTable.containsKey(key);
	}

	public Object remove(int key) {
		return myTable.remove(key);
	}

	public void clear() {
		myTable.clear();
	}

	public int size() {
		return myTable.size();
	}

	public Enumeration elements() {
		return myTable.elements();
	}

	public IntHashtableEnumerator keys() {
		return new IntHashtableEnumerator(myTable.keys());
	}

	/**
	 * Walks the keys of an IntHashtable as ints.
	 */
	public static class IntHashtableEnumerator {

		private final Enumeration<Integer> myKeys;

		IntHashtableEnumerator(Enumeration<Integer> keys) {
			myKeys = keys;
		}

		public boolean hasMoreElements() {
			return myKeys.hasMoreElements();
		}

		/**
		 * Unboxes the next Integer key; past the end it throws as the wrapped enumeration does.
		 */
		public int nextElementInt() {
			return myKeys.nextElement();
		}
	}
}
