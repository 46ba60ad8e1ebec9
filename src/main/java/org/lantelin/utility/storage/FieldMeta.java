package org.lantelin.utility.storage;

import java.util.Vector;

/**
* This class is a {@link org.lantelin.utility.storage.Field} definition for {@link Record}.  This
* meta-information is used to determine the length of the field and the
* type of the field.
*
* Type information is important because the String fields have dynamic length.
* All <code>STRING</code> and <code>USTRING</code> variables are 
* preceeded by a <code>INT</code> which specifies the current length
* of the field.
*/

public class FieldMeta
{

// CONSTRUCTOR: FieldMeta
//

private String m_name;
private int m_length;
private int m_type;
private int m_maxStringLength;

/**
 * Fixed-width types only; string types need a maximum length, and the check runs after the
 * delegated constructor has already accepted the type.
 */
public FieldMeta(String name, int type)
{
    this(name, -1, type);
    if ( type == TYPE_STRING || type == TYPE_USTRING )
        throw new RuntimeException("string fields require length");
}

/**
 * For strings, maxLength counts characters; the byte length adds a 4-byte length prefix, so STRING
 * of 10 takes 14 bytes and USTRING of 10 takes 24 bytes.
 */
public FieldMeta(String name, int maxLength, int type)
{
    m_name = name;
    m_type = type;
    switch ( type )
    {
      case TYPE_STRING:
        m_length = maxLength + 4;
        m_maxStringLength = maxLength;
        break;
      case TYPE_USTRING:
        m_length = maxLength * 2 + 4;
        m_maxStringLength = maxLength;
        break;
      // For numeric types, m_maxStringLength is the number of chars that intToString,
      // shortToString and longToString produce.
      case TYPE_INT:
        m_length = 4;
        m_maxStringLength = 2;
        break;
      case TYPE_SHORT:
        m_length = 2;
        m_maxStringLength = 1;
        break;
      case TYPE_LONG:
        m_length = 8;
        m_maxStringLength = 4;
        break;
      case TYPE_BLOB:
        m_length = 4;
        m_maxStringLength = -1;
        break;
      default:
        throw new RuntimeException("invalid field type");
    }
}

// GET: NAME
//

public String getName()
    { return m_name; }

// GET: LENGTH
//

public int getLength()
    { return m_length; }

// GET: STRING MAX LENGTH
//

public int getMaxStringLength()
    { return m_maxStringLength; }

// GET: TYPE
//

public int getType()
    { return m_type; }

public static final int TYPE_STRING  = 0;
public static final int TYPE_USTRING = 1;
public static final int TYPE_INT     = 2;
public static final int TYPE_SHORT   = 3;
public static final int TYPE_LONG    = 4;
public static final int TYPE_BLOB    = 5;

// STRING: FROM <X>
//

public static String shortToString(short sh)
{
    // One 16-bit char holds the short's bits, so the key keeps the value's raw bits.
    char [] chars = new char[1];
    chars[0] = (char)sh;
    return new String(chars);
}

/**
 * The high half comes first, so for non-negative values these keys sort in numeric order; the int
 * 0x00010002 becomes the chars 0x0001 and 0x0002.
 */
public static String intToString(int in)
{
    char [] chars = new char[2];
    chars[0] = (char)(in >>> 16);
    chars[1] = (char)(in & 0xFFFF);
    return new String(chars);
}

public static String longToString(long lo)
{
    char [] chars = new char[4];
    // Each char takes 16 bits, most significant first, so four chars cover all 64 bits.
    chars[0] = (char)(lo >>> 48);
    chars[1] = (char)((lo & 0xFFFF00000000L) >>> 32);
    chars[2] = (char)((lo & 0xFFFF0000L) >>> 16);
    chars[3] = (char)(lo & 0xFFFF);
    return new String(chars);
}

// TO: ARRAY
//

public static FieldMeta [] toArray(Vector v)
{
    // Locks the Vector so its size and contents cannot change between allocating the array and
    // copying into it.
    synchronized ( v )
    {
        FieldMeta fields[] = new FieldMeta[v.size()];
        v.copyInto(fields);
        return fields;
    }
}

}
