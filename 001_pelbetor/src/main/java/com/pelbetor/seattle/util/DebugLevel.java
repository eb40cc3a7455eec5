package com.pelbetor.seattle.util;

/**
 * Various levels that message display commands can be tied to.  The built-ins are:
 * <ul>
 *    <li>OFF
 *    <li>MINIMAL
 *    <li>DEFAULT
 *    <li>VERBOSE
 * </ul>
 * <br><br>
 * Levels are ordered by their declaration order.
 */
public enum DebugLevel {
    OFF     (0),
    MINIMAL (3),
    DEFAULT (5),
    VERBOSE (10);

    private int mLevel;

    DebugLevel(int level) {
        mLevel = level;
    }

    public boolean atOrBelowLevel(DebugLevel otherLevel) {
        return (compareTo(otherLevel) <= 0);
    }
}
