package com.pelbetor.seattle.util;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class Queue<E> {

	private LinkedList<E> mList = new LinkedList<E>();
	
	/**
	 * Appends the specified element to the end of this queue.
	 * 
	 * @param element		Element to be added to the queue
	 */
	public void enqueue(E element) {
		// Index size() puts the element at the tail; add() clamps any index past the end to the
		// end.
		add(size(), element);
	}
	
	/**
	 * Adds the specified element to the beginning of this queue.
	 * 
	 * @param element		Element to be added to the queue
	 */
	public void priorityEnqueue(E element) {
		// Index 0 puts the element ahead of everything already queued, so dequeueNext() returns it
		// next.
		add(0, element);
	}
	
	/**
	 * Removes a single element from the queue. Does <b>not</b> filter out duplicates!
	 * 
	 * @param element		Element to be removed from the queue
	 * @return				true if queue contained the specified element
	 */
	public synchronized boolean dequeue(E element) {
		// Removes only the first element equal to the argument by equals(); later duplicates stay
		// queued.
		return mList.remove(element);
	}

	/**
	 * Retrieves and removes the head of this queue.
	 * 
	 * @return				the head of this queue, or null if this queue is empty
	 */
	public synchronized E dequeueNext() {
		E element = null;
		try {
			// Returns null when the queue is empty, so a null element that was enqueued cannot be
			// told apart from an empty queue.
			element = mList.removeFirst();
		} catch (NoSuchElementException e) {
			// pass-thru - this will return a null object
		}
		
		return element;
	}
	
	/**
	 * @return		The number of elements in this queue
	 */
	public int size() {
		return mList.size();
	}
	
	/**
	 * Inserts the specified element at the specified position <tt>index</tt> in this queue.
	 * 
	 * @param index				index at which the specified element is to be inserted
	 * @param element			element to be inserted
	 */
	protected synchronized void add(int index, E element) {
		/* Clamp an index past the end of the queue to the end of the queue */
		if (index > size()) {
			index = size();
		}
		
		// A negative index is not clamped and makes LinkedList.add throw
		// IndexOutOfBoundsException.
		mList.add(index, element);
	}
	
}
