package com.pelbetor.seattle.util;

import com.pelbetor.seattle.exception.ClosedQueueException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Simple data structure class for working with a simple queue of objects.  Allows for default FIFO pushing and popping
 * as well as the flexibility of prioritized pushing/popping of objects.  Also supports the ability to pull the next
 * object from the queue based on an {@link ObjectFilter}.
 *
 * @param <E> the type of objects to store within the queue
 **/
public class AmgnQueue<E>
{
    /** storage for the queue elements */
    private LinkedList<E> mList;
    /** flag indicating if this queue is closed for business */
    private boolean       mClosed;

    /**
     * Basic constructor.  Initializes and builds the structures required for implementing the queue.
     **/
    public AmgnQueue()
    {
        mList = new LinkedList<E>();
        mClosed = false;
    }

    /**
     * Enqueue an object in the queue.
     *
     * @param o the object to enqueue
     *
     * @throws ClosedQueueException if this queue was flagged as closed
     **/
    public void enqueue(E o)
    {
        // Goes through the synchronized safeAdd, so the closed check and the append happen under
        // one lock on this queue.
        safeAdd(o, false);
    }

    /**
     * Enqueue all of the objects of the specified collection.
     *
     * @param coll the collection whose elements should be added to the queue
     *
     * @throws ClosedQueueException  if this queue was flagged as closed
     **/
    public void enqueueAll(Collection<E> coll)
    {
        safeAdd(coll, false);
    }

    /**
     * Enqueue an object in the queue as a priority and so should be the next object returned for processing.
     * If multiple priority objects are enqueued, the last object will be the first object dequeued.  The order of any
     * non-priority objects will be preserved.
     *
     * @param o the object to enqueue
     *
     * @throws ClosedQueueException if this queue was flagged as closed
     **/
    public void priorityEnqueue(E o)
    {
        // Inserts at index 0, so priorityEnqueue(a) then priorityEnqueue(b) gives b, a, followed
        // by the normal entries.
        safeAdd(o, true);
    }

    /**
     * Convenience method to dequeue an object from the queue.
     *
     * @param o the object to be dequeued from the queue
     *
     * @return {@code true} if the object successfully removed
     **/
    public synchronized boolean dequeue(E o)
    {
        // Removes only the first element equal to o; later equal elements stay queued.
        return getListImplementation().remove(o);
    }

    /**
     * Convenience method to dequeue and return the next object from the queue.
     *
     * @return the next object in the queue
     *
     * @see #dequeueNext(ObjectFilter) for dequeue and return of a specific object
     **/
    public synchronized E dequeueNext()
    {
        E ret = null;
        try
        {
            List<E> list = getListImplementation();
            // The size check keeps remove(0) from throwing on an empty queue; an empty queue
            // returns null, as does a queued null element.
            if(list.size() > 0)
            {
                ret = list.remove(0);
            }
        }
        catch(NoSuchElementException ex)
        {
            // do nothing
        }
        catch(IndexOutOfBoundsException ex)
        {
            // do nothing
        }

        return ret;
    }

    /**
     * Dequeue and return the first object accepted by the specified {@link ObjectFilter}.  Returns {@code null} if no
     * object matches the specified {@code lookup}.
     *
     * @param lookup the {@link ObjectFilter} used to locate the specific object to dequeue
     *
     * @return the dequeued element, or {@code null}
     **/
    public synchronized E dequeueNext(ObjectFilter<E> lookup)
    {
        E ret = null;
        try
        {
            List<E> list = getListImplementation();
            if(list.size() > 0)
            {
                // Synchronized like the other dequeue methods, so a concurrent safeAdd cannot
                // change the list during the scan.
                for(E o : list)
                {
                    if(lookup.accept(o))
                    {
                        ret = o;
                        // The break has to follow the removal, because continuing the for-each
                        // after changing the list would throw ConcurrentModificationException.
                        list.remove(o);
                        break;
                    }
                }
            }
        }
        catch(NoSuchElementException ex)
        {
            // do nothing
        }
        catch(IndexOutOfBoundsException ex)
        {
            // do nothing
        }

        return ret;
    }

    /**
     * Close the queue for business.  Any additional enqueue attempts will throw
     * a {@link ClosedQueueException}.
     **/
    public synchronized void close()
    {
        // Blocks only the enqueue methods; dequeue, clear and size keep working on a closed queue.
        mClosed = true;
    }

    /**
     * Reopen this queue for business.
     **/
    public void open()
    {
        mClosed = false;
    }

    /**
     * @return {@code true} if this queue is "closed" for business; otherwise {@code false}
     **/
    public boolean isClosed()
    {
        return mClosed;
    }

    /**
     * Clear all elements from this queue.
     **/
    public synchronized void clear()
    {
        getListImplementation().clear();
    }

    /**
     * @return the size of this queue (i.e. {@code java.util.List.size()})
     **/
    public int size()
    {
        return getListImplementation().size();
    }

    /**
     * @return the underlying data structure used to implement this queue
     **/
    protected List<E> getListImplementation()
    {
        // Every list access except the constructor goes through here, so a subclass that overrides
        // it supplies the storage for all queue operations.
        return mList;
    }

    /**
     * Method that adds an object to this queue implementation.
     *
     * @param index the index position to add the object
     * @param o     the object to add
     **/
    protected void add(int index, E o)
    {
        // safeAdd calls this with index 0 for priority or the current size for FIFO, so overriding
        // it changes how every enqueue stores elements.
        getListImplementation().add(index, o);
    }

    /**
     * Method that adds all objects of an appropriately typed collection to this queue implementation.
     *
     * @param index the index position to add the collection
     * @param coll  the collection to add
     **/
    protected void addAll(int index, Collection<? extends E> coll)
    {
        getListImplementation().addAll(index, coll);
    }

    /**
     * Method that perform a "safe" add.  If the queue is closed, the default is to throw a ClosedQueueException.
     *
     * @param o        the object to add to this queue
     * @param priority {@code true} to add the object to the head of the queue (thereby getting the first priority
     *                 processing); {@code false} indicates normal FIFO behavior
     **/
    private synchronized void safeAdd(E o, boolean priority)
    {
        if(isClosed())
        {
            throw new ClosedQueueException();
        }

        // An index equal to the size appends at the tail; index 0 puts the element ahead of
        // everything already queued.
        add(priority ? 0 : getListImplementation().size(), o);
    }

    /**
     * Method that perform a "safe" add of a collection onto the queue.  If the queue is "closed", the default is to
     * throw a ClosedQueueException.
     *
     * @param coll     the collection to add to this queue
     * @param priority {@code true} to add the elements of the collection to the head of the queue (thereby getting the
     *                 first priority processing); {@code false} indicates normal FIFO behavior
     **/
    private synchronized void safeAdd(Collection<? extends E> coll, boolean priority)
    {
        if(isClosed())
        {
            throw new ClosedQueueException();
        }

        // addAll at index 0 keeps the collection's own order at the head: priority-adding [x, y]
        // to the queue [a] gives x, y, a.
        addAll(priority ? 0 : getListImplementation().size(), coll);
    }
}
