/*
 * Keeps the added arrays in order with their total length, so sum() allocates one array of exactly
 * that size and copies each piece into it.
 */
package org.lantelin.utility.storage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A class that lets you repeatedly add byte arrays and get their concatenation.
 */
public class Accumulator
{
    public Accumulator()
    {
	m_buffers = new Vector();
	m_length = 0;
    }

    public void add(byte[] buffer)
    {
	// A null buffer throws here before anything is stored; each array is kept by reference, so
	// later changes to it show up in sum().
	m_length += buffer.length;
	m_buffers.addElement(buffer);
    }

    public byte[] sum()
    {
	byte[] result = new byte[m_length];
	int index = 0;

	for (Enumeration e = m_buffers.elements(); e.hasMoreElements();)
	{
	    byte[] buffer = (byte[]) e.nextElement();

	    System.arraycopy(buffer, 0, result, index, buffer.length);
	    index += buffer.length;
	}

	return result;
    }

    private int m_length;
    private Vector m_buffers;
}
