/*
 * Snapshots a LongVector's values into a private array at construction, then returns them one by
 * one as Long objects in index order.
 */
package progress.message.util.server;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is for use with LongVector.elements() method.
 *
 */
public class LongVectorEnum implements Enumeration {
	private long[] elements;
	private int counter;
	private boolean moreElementsFlag;

	public LongVectorEnum(LongVector lv) {
		int sz = lv.size();

		// For an empty vector, elements stays null; the false flag keeps nextElement from reading
		// it.
		if (sz > 0) {
			elements = new long[sz];
			lv.copyInto(elements);
		}

		counter = 0;

		if (sz > 0)
			moreElementsFlag = true;
		else
			moreElementsFlag = false;
	}

	public boolean hasMoreElements() {
		return moreElementsFlag;
	}

	public Object nextElement()
	throws NoSuchElementException {
		if (!moreElementsFlag)
			throw new NoSuchElementException();

		Long Lng = new Long(elements[counter]);

		counter++;

		// With 3 values, the third call clears the flag.
		if (counter >= elements.length)
			moreElementsFlag = false;

		return Lng;
	}
}
