/*
 * Stores ints in a plain array that grows when full, and callers may read Array directly up to
 * ItemCount.
 */
package LorlaTro.tools;

/**
 * A growable list of ints. Array holds the elements; only the first ItemCount are in use.
 */
public class IntVector {

	public int[] Array;
	public int ItemCount;

	public IntVector() {
		this(10);
	}

	public IntVector(int capacity) {
		Array = new int[capacity];
		ItemCount = 0;
	}

	public void addElement(int value) {
		ensureCapacity(ItemCount + 1);
		Array[ItemCount++] = value;
	}

	public void addElements(int[] values) {
		ensureCapacity(ItemCount + values.length);
		System.arraycopy(values, 0, Array, ItemCount, values.length);
		ItemCount += values.length;
	}

	public int elementAt(int index) {
		if (index >= ItemCount) {
			throw new ArrayIndexOutOfBoundsException(index + " >= " + ItemCount);
		}
		return Array[index];
	}

	/**
	 * Keeps the array and its old values; only the count resets.
	 */
	public void removeAllElements() {
		ItemCount = 0;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > Array.length) {
			// Grows to the larger of twice the old length and what is needed: from length 10,
			// adding one value gives 20, and adding 25 values gives 35.
			int[] grown = new int[Math.max(capacity, Array.length * 2)];
			System.arraycopy(Array, 0, grown, 0, ItemCount);
			Array = grown;
		}
	}
}
