/*
 * Plain node of a singly linked hash chain: stored hash, value and next entry.
 */
package com.zenvenix.imp;

class HashtableEntry
{
	int hash;
	Object value;
	HashtableEntry next;
}
