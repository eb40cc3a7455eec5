package com.pelbetor.seattle.util;

/**
 * <b>Class Summary</b>
 * Simple enumeration used to communicate that the state of a 
 * lockable object
 */
public enum LockState
{
    /**
     * Only two states; LockedObjectException applies to LOCKED objects.
     */
    LOCKED,
    UNLOCKED
}
