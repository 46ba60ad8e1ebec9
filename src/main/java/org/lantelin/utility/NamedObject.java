package org.lantelin.utility;

/**
 Classes that implement this interface allow other classes
 the ability to name and access them by their name.
 */
public interface NamedObject {
    /**
     * Sets the name by which other classes access this object.
     */
    void setName(String name);

    String getName();
}
