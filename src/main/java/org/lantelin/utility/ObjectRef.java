package org.lantelin.utility;

/**
 Wrapper class for an object reference. Put this on the
 stack to simulate a reference parameter.
 @see LongRef
 */
public class ObjectRef {
    public ObjectRef(Object value) {
        m_value = value;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(Object value) {
        m_value = value;
    }

    public String getStringValue() {
        // Throws ClassCastException if the value is not a String; a null value returns null.
        return (String) m_value;
    }

    private Object m_value;
}
