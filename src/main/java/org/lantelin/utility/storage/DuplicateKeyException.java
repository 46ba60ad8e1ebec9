package org.lantelin.utility.storage;

/**
* This exception is thrown if you try to reserve a key in an index and the
* key already exists.
*/

public class DuplicateKeyException
extends StorageException
{

    // CONSTRUCTOR: DuplicateKeyException
    //

private String m_key;
/**
 * The key is kept only so that getMessage can quote it.
 */
public DuplicateKeyException(String key)
{
    m_key = key;
}

public String getMessage()
    { return new StringBuffer().append("duplicate key: '").append(m_key).append("'").toString(); }

}
