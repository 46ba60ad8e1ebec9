/*
 * Base for enumerated constants identified by an integer index with a display name; equality and
 * hashing use the index alone.
 */
package org.lantelin.utility;

/** Very basic enumerated type base class. */
public abstract  class EnumType {

    protected int m_index;
    protected String m_name;

    protected EnumType(int index, String name)
    {
        super();
        m_index = index;
        m_name = name;
    }

    public int getIndex()
    {
        return m_index;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean equals(Object object)
    {
        try {
            // Any EnumType with the same index is equal, even of another subclass or name; a
            // non-EnumType makes the cast throw and yields false.
            return (object != null) && (m_index == ((EnumType)object).m_index);
        } catch (ClassCastException e) {}
        return false;
    }

    public int hashCode()
    {
        return m_index;
    }

    public String toString()
    {
        // Name "RED" and index 2 give "EnumType(RED,2)".
        StringBuffer sb = new StringBuffer();
        sb.append("EnumType(");
        sb.append(m_name);
        sb.append(",");
        sb.append(m_index);
        sb.append(")");
        return sb.toString();
    }
}
