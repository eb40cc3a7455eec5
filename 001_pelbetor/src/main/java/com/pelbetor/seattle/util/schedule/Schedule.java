/*
 * Supplies each next run time; TaskScheduler stops a task when next() returns null.
 */
package com.pelbetor.seattle.util.schedule;

import java.util.Date;

public interface Schedule
{
    public Date next();
}
