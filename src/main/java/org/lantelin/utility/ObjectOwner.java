package org.lantelin.utility;

/*! \brief A container that owns all the objects added to it.

    An object owner is a container for objects that are owned exclusively.
    The container owns the object currently added. It is responsible for
    deleting the object when it is removed.
*/
public interface ObjectOwner {
    void add(Object value);

    void remove(Object value);

    /**
     * Returns the objects the container currently owns.
     */
    Object[] list();
}
