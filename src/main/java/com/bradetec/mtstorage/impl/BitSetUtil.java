package com.bradetec.mtstorage.impl;

/**
 * A fixed-size bit set over a long array, as stored in a page: bit i is bit (i % 64) of word
 * i / 64. getBitArray returns the words themselves, always all of them. It is serializable
 * because the transaction manager, which keeps the reserved slots in such sets, is written into
 * checkpoint notes.
 */
final class BitSetUtil implements Cloneable, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private long[] m_bits;

	BitSetUtil(long[] bitArray)
	{
		// The array is kept as given, so set and clear change the caller's words.
		m_bits = bitArray;
	}

	long[] getBitArray()
	{
		return m_bits;
	}

	boolean get(int index)
	{
		// Java uses only the low 6 bits of a long shift count, so 1L << index is 1L << (index %
		// 64); index 70 tests bit 6 of word 1.
		return (m_bits[index >> 6] & (1L << index)) != 0;
	}

	void set(int index)
	{
		m_bits[index >> 6] |= (1L << index);
	}

	void set(int index, boolean value)
	{
		if (value)
			set(index);
		else
			clear(index);
	}

	void clear(int index)
	{
		m_bits[index >> 6] &= ~(1L << index);
	}

	int cardinality()
	{
		int count = 0;
		for (int i = 0; i < m_bits.length; i++)
			count += Long.bitCount(m_bits[i]);
		return count;
	}

	/**
	 * @return the first clear bit from fromIndex on; the bit count of the array when all are set
	 */
	int nextClearBit(int fromIndex)
	{
		int size = m_bits.length * 64;
		for (int i = fromIndex; i < size; i++)
			if (!get(i))
				return i;
		return size;
	}

	void or(BitSetUtil other)
	{
		// Sets of different lengths are combined only over the shorter one.
		for (int i = 0; i < m_bits.length && i < other.m_bits.length; i++)
			m_bits[i] |= other.m_bits[i];
	}

	void andNot(BitSetUtil other)
	{
		for (int i = 0; i < m_bits.length && i < other.m_bits.length; i++)
			m_bits[i] &= ~other.m_bits[i];
	}

	public Object clone()
	{
		// Copies the words, so the clone and this set no longer share an array.
		return new BitSetUtil(m_bits.clone());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < m_bits.length * 64; i++)
			if (get(i))
				sb.append(sb.length() > 1 ? ", " : "").append(i);
		return sb.append('}').toString();
	}
}
