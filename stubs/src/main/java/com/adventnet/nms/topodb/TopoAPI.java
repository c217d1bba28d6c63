/* Stand-in for the host's topology API: adds, finds, updates and removes managed objects. */
package com.adventnet.nms.topodb;

import java.util.Properties;
import java.util.Vector;

public interface TopoAPI {

    /** Stores a new object; false when it has no name or the name is taken. */
    boolean addObject(ManagedObject mo);

    /** The stored object with this name, or null. */
    ManagedObject getByName(String name);

    /** Writes the object's current fields over the stored row (found by MOID, else by name). */
    boolean updateObject(ManagedObject mo, boolean flag1, boolean flag2);

    boolean deleteObject(ManagedObject mo, boolean flag1, boolean flag2);

    /** Stored objects whose class name is className and whose properties equal every criterion. */
    Vector getObjects(String className, Properties criteria);
}
