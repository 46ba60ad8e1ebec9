package org.lantelin.utility;

/** Object interface used for LRUPool (Least Recently Used pool).
*/
public interface LRUsable {

    /**
     * Checked in least recently used order; the first item that returns true is handed out.
     */
    public boolean isAvailableForUse();

}
