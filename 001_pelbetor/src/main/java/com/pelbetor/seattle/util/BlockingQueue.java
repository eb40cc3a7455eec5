package com.pelbetor.seattle.util;

import java.util.Collection;

/**
 * Thread-safe, blocking queue. Will suspend while waiting for new items.
 */
public class BlockingQueue<E> extends AmgnQueue<E> {
  /**
   * While false, dequeueNext blocks even when items are queued.
   */
  private boolean mIsActive;

  public BlockingQueue() {
    super();
    mIsActive = true;
  }

  public synchronized void activate() {
    mIsActive = true;
    // Waiters are woken only if there is something for them to take.
    if (size() > 0) {
      notifyAll();
    }
  }

  public synchronized void inactivate() {
    mIsActive = false;
  }

  /**
   * If it is not empty, this method will return immediately.  Otherwise it will "wait()" until either a new item is added
   * or until "notify" is called externally.  Will only unblock if 'active' (see mIsActive)
   */
  @Override
  public synchronized E dequeueNext() {
    // Re-test after every wake: another consumer may have taken the item, or the queue may be
    // inactive. Interrupts are swallowed, so the wait resumes.
    while (size() == 0  ||  !mIsActive) {
      try {
        wait();
      } catch (InterruptedException e) { /* ignore */ }
      Debug.getInstance().msg(Thread.currentThread().getName() + " " + size());
    }
    return super.dequeueNext();
  }
  
  /** 
   * Adds an item to the blocking queue at the given position, and then alerts
   */
  @Override
  protected synchronized void add(int index, E item) {
    super.add(index, item);
    // One item was added, so waking one waiter is enough.
    notify();
  }
  
  /**
   * Adds all items to the blocking queue at the given position and alerts
   */
  @Override
  protected synchronized void addAll(int index, Collection<? extends E> items) {
    if (CollectionUtil.isSet(items)) {
      super.addAll(index, items);
      notifyAll();
    }
  }
}
