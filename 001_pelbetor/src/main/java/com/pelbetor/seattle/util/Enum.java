/*
 * Gives each constant of a subclass an int id, kept in one static registry keyed by the constant's
 * runtime class, so ids need only be unique within that class. The constructor registers the
 * constant and rejects a repeated id, and readResolve maps a deserialized copy back onto the
 * registered instance with the same class and id.
 */
package com.pelbetor.seattle.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the type-safe enums. Each subclass keeps its own registry of constants by id: a
 * repeated id throws DuplicateEnumIdException, and deserialization gives back the registered
 * constant.
 */
public abstract class Enum implements Serializable
{
    /**
     * Shared by every subclass and thread, so each read and write of it happens inside
     * synchronized (sRegistry).
     */
    private static final Map<Class<?>, Map<Integer, Enum>> sRegistry = new HashMap<Class<?>, Map<Integer, Enum>>();

    private final int mId;

    protected Enum(int id)
    {
        mId = id;
        synchronized (sRegistry)
        {
            Map<Integer, Enum> constants = sRegistry.get(getClass());
            if (null == constants)
            {
                constants = new HashMap<Integer, Enum>();
                sRegistry.put(getClass(), constants);
            }
            if (constants.containsKey(id))
            {
                throw new DuplicateEnumIdException(getClass(), id);
            }
            constants.put(id, this);
        }
    }

    public String getName()
    {
        return getClass().getName() + "." + mId;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * If no constant of this class has been built with this id in the running JVM, there is
     * nothing to hand back and NonExistentEnumException is thrown.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        Enum constant;
        synchronized (sRegistry)
        {
            Map<Integer, Enum> constants = sRegistry.get(getClass());
            constant = (constants == null ? null : constants.get(mId));
        }
        if (null == constant)
        {
            throw new NonExistentEnumException(getClass(), mId);
        }
        return constant;
    }
}
