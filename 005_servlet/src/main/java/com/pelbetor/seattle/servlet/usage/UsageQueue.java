/*
 * First-in first-out queue of AppUsage items whose methods all lock the instance, so several
 * threads can enqueue and dequeue; dequeue returns null when empty instead of waiting.
 */
package com.pelbetor.seattle.servlet.usage;

import java.util.LinkedList;

public class UsageQueue
{
    // ..........................................
    //               Fields
    // ..........................................
    private LinkedList<AppUsage> mQueue = new LinkedList<AppUsage>();


    // ..........................................
    //               Methods
    // ..........................................
    public synchronized int size()
    {
        return mQueue.size();
    }


    public synchronized void enqueue( AppUsage elmt )
    {
        mQueue.add( elmt );
    }


    public synchronized AppUsage dequeue()
    {
        if (mQueue.size() > 0)
        {
            return mQueue.removeFirst();
        }
        else
        {
            return null;
        }
    }
} // the UsageQueue Class
