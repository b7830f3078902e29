package com.zenvenix.filter.classfile;

abstract class ArraySorter
{
	protected ArraySorter()
	{
	}

	/*
	 * Return the size of the array to sort
	 */
	abstract int size();

	/*
	 * Compare elt i with elt j
	 *
	 * Returns a negative number if i < j
	 *         0 if i = j
	 *         a positive number if i > j
	 */
	abstract int compare(int i, int j);

	/*
	 * Swap elts i and j
	 */
	abstract void swap(int i, int j);

	/*
	 * Main call:  Sort an array given methods to compare
	 * elements and swap them.
	 */
	void sortArray()
	{
		// An empty array gives r = -1, so the recursive call returns at once.
		sortArray(0, size()-1);
	}

	private void sortArray(int l, int r) {
		if (r <= l)
			return;

		// use the middle element as pivot, moved to position l
		swap(l, (l+r)/2);
		int last = l;
		for (int i = l + 1; i <= r; i++) {
			// Elements equal to the pivot stay on the right side, so ordering among equal elements
			// is not kept.
			if (compare(i, l) < 0) {
				last++;
				swap(last, i);
			}
		}
		// This moves the pivot to its final slot: everything in l..last-1 compares less than it.
		swap(l, last);
		sortArray(l, last - 1);
		sortArray(last + 1, r);
	}
}
