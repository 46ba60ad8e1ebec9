package org.lantelin.utility;

/** Basic class to keep track of a group of objects, specifying an 
    object owner. */
public class BasicObjectOwner implements ObjectOwner {

    // Instance Variables
    private Class m_class;
    private SuperHashtable m_objects;

    // Construction
    public BasicObjectOwner()
    {
        // Class of a plain Object, so every non-null object is accepted.
        this(new Object().getClass());
    }

    public BasicObjectOwner(Class ownerClass)
    {
        m_class = ownerClass;
        m_objects = new SuperHashtable();
    }

    // ObjectOwner interface
    public void add(Object object)
    {
        // Rejects objects that are not instances of the owner class, and also rejects null.
        if(m_class.isInstance(object)) {
            // Keyed by the object itself, so adding an equal object twice keeps a single entry.
            m_objects.put(object, object);
        } else {
            throw new ClassCastException();
        }
    }

    public void remove(Object object)
    {
        m_objects.remove(object);
    }

    public Object[] list()
    {
        return m_objects.getValues(m_class);
    }
}
