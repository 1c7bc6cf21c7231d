package ixos.sec.util.server;

/**
 * an implementation of a ring-buffer storing Objects
 * 
 */
public class RingBuffer {
	private int size;
	private int oldestIndex = -1;
	/**
	 * Starting at 1 makes the first put land in index 0.
	 */
	private int pos = 1;
	private Object[] data;
  	
	public RingBuffer(int size) {
		this.size = size;
		data = new Object[size];
	}

	public int getSize() {
		return size;
	}

	public int getIndexOfOldest() {
		return oldestIndex;
	}

	/**
	 * puts element into the data-cells in a ring-buffer way:
	 * if max index is reached starts again over with 0 -> position 
	 * of (new) youngest element can be calculated by index 0 
	 * or (current pos. of youngest - 1 + size) % size
	 */
	public void put(Object element) {
		// pos moves backwards, so get(0) is the newest element and get(size-1) the oldest. With
		// size 7, puts go to 0, 6, 5, and so on.
		pos = (pos +size - 1) % size;
		// don't increment on \oldestIndex == size -1\
		oldestIndex =	(oldestIndex == size-1 ? oldestIndex : oldestIndex + 1);
    	data[pos] = element;
	}

	/**
	 * returns the current element at the requested position
	 * 
	 */
	public Object get(int pos)	throws IndexOutOfBoundsException {
		if (pos < 0 || pos >= size) {
			throw new IndexOutOfBoundsException("index: " + pos + ", size: " + size);
		}
		// Slots not yet filled return null.
		return data[(pos +this.pos) % size];
	}

}
