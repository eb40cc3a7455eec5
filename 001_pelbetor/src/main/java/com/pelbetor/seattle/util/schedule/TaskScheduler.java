/*
 * Runs each registered Runnable on its own thread, where a Task wrapper loops: it asks its
 * Schedule for the next date, sleeps until then, and runs the Runnable if the scheduler state is
 * Running. The scheduler and its wrappers share mSchedulerState and signal through volatile flags
 * and thread interrupts; cancel, reschedule and run-now each set a flag and interrupt the waiting
 * thread. Tasks added before start() wait for it to launch their threads. stop() kills the tasks
 * but keeps them listed, so a later start() can relaunch them. A Runnable is looked up by
 * identity.
 */
package com.pelbetor.seattle.util.schedule;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Runs registered tasks on their own threads according to their schedules.
 */
public class TaskScheduler
{
    /**
     * Created lazily by the first scheduleTask, so until then size() reads 0 and getTasks()
     * returns null.
     */
    private List<Task> mTasks;
    /**
     * Volatile because each task thread reads it before every run without holding the scheduler's
     * lock.
     */
    private volatile State   mSchedulerState;

    // Simple enum with State constants:
    private static enum State {NotStarted, Running, Suspended, Stopped};


    public TaskScheduler() {
        mSchedulerState = State.NotStarted;
    }

    public synchronized void scheduleTask(Runnable task, Schedule schedule) {
        if (null == mTasks) {
            mTasks = new ArrayList<Task>(5);
        }

        Task wrappedTask = new Task(task, schedule);
        mTasks.add(wrappedTask);

        // In the NotStarted or Stopped state no thread is made here; the next start() launches it.
        if (   mSchedulerState == State.Running
            || mSchedulerState == State.Suspended) {
            Thread taskThread = new Thread(wrappedTask);
            taskThread.start();
        }
    }

    /**
     * Removing the task first means the Runnable can no longer be found, and its thread leaves its
     * loop once it sees mAlive false.
     */
    public synchronized void cancelTask(Runnable task) {
        Task t = getTask(task);
        if (t != null) {
            mTasks.remove(t);
            t.kill();
        }
    }

    public synchronized void runTaskNow(Runnable task) {
        Task t = getTask(task);
        if (null == t) {
            throw new RuntimeException("The specified task is not known to this scheduler!");
        }
        // A killed task is ignored here, and runNow leaves alone a live task that is mid-run.
        if (t.isAlive()) {
            t.runNow();
        }
    }

    public boolean isAlive(Runnable task) {
        boolean alive = false;
        Task t = getTask(task);
        if (t != null)
            alive = t.isAlive();
        return alive;
    }

    public boolean isRunning(Runnable task) {
        boolean running = false;
        Task t = getTask(task);
        if (t != null)
            running = t.isRunning();
        return running;
    }

    /**
     * Not synchronized; the thread picks up the new Schedule when it loops back to next(), and the
     * wait it was in is skipped instead of run.
     */
    public void rescheduleTask(Runnable task, Schedule schedule) {
        Task t = getTask(task);
        if (t != null) {
            t.setSchedule(schedule);
        }
    }

    /** Start the task scheduler.  Throw an exception if the TaskScheduler
     * is already running.
     */
    public synchronized void start() {
        // Stopped is accepted here, so a scheduler can be started again after stop().
        if (   mSchedulerState == State.Running
            || mSchedulerState == State.Suspended) {
            throw new ProgrammingException("That horrible grinding noise you heard was caused by trying to start the" +
                                           "TaskScheduler after it was already running!");
        }

        mSchedulerState = State.Running;

        if (CollectionUtil.isSet(mTasks)) {
            for (int i = 0; i < mTasks.size(); i++) {
                Task t = mTasks.get(i);
                // A task stopped earlier gets a fresh wrapper, so that its old thread still ends.
                if (! t.isAlive()) {
                    t = new Task(t.getRunner(), t.getSchedule());
                    mTasks.set(i, t);
                }
                // A task added by scheduleTask while the scheduler was stopped is still alive, so
                // it keeps its wrapper and gets its first thread here.
                Thread taskThread = new Thread(t);
                taskThread.start();
            }
        }
    }

    public synchronized void stop() {
        if (CollectionUtil.isSet(mTasks)) {
            for (Task t : mTasks) {
                t.kill();
            }
        }

        mSchedulerState = State.Stopped;
    }

    public boolean isRunning() {
        return (mSchedulerState == State.Running);
    }

    public boolean isSuspended() {
        return (mSchedulerState == State.Suspended);
    }

    /**
     * Suspended threads keep waking at each scheduled time and skip the run, so times missed while
     * suspended are not made up after resume().
     */
    public void suspend() {
        if (mSchedulerState == State.NotStarted) {
            throw new ProgrammingException("The TaskScheduler cannot be suspended when it has not yet been started!");
        }
        if (mSchedulerState == State.Stopped) {
            throw new ProgrammingException("The TaskScheduler cannot be suspended after it has been stopped!");
        }

        mSchedulerState = State.Suspended;
    }

    public void resume() {
        if (mSchedulerState == State.NotStarted) {
            throw new ProgrammingException("The TaskScheduler cannot be resumed when it has not yet been started!");
        }
        if (mSchedulerState == State.Stopped) {
            throw new ProgrammingException("The TaskScheduler cannot be resumed after it has been stopped!");
        }

        mSchedulerState = State.Running;
    }

    public int size() {
        return (mTasks != null) ? mTasks.size() : 0;
    }

    /**
     * Returns a new list in task order; it is empty after every task is cancelled and null if no
     * task was ever scheduled.
     */
    public synchronized List<Runnable> getTasks() {
        List<Runnable> tasks = null;
        if (mTasks != null) {
            tasks = new ArrayList<Runnable>(mTasks.size());
            for (Task task : mTasks) {
                tasks.add(task.getRunner());
            }
        }

        return tasks;
    }

    public synchronized String toString() {
        AmgnStringBuilder s = new AmgnStringBuilder();
        s.appendln("State: " + mSchedulerState.name());
        s.appendln("Tasks:");
        int i = 1;
        if (CollectionUtil.isSet(mTasks)) {
            // Determine max label length for the task name:
            int labelSize = 0;
            for (Task t : mTasks) {
                String name = getNameForTask(t.getRunner());
                if (name.length() > labelSize)
                    labelSize = name.length();
            }

            for (Task t : mTasks) {
                // The %-N.Ns pattern pads or cuts each name to the longest name's length; with the
                // names Mailer and Backup, N is 6. The last column shows the pending date,
                // Running, or Not active for a killed task.
                s.appendln(
                    String.format("%2d. %-" + labelSize + "." + labelSize + "s  %s  Next: %s",
                        i,
                        getNameForTask(t.getRunner()),
                        t.getLastExecution() != null ? ("Last Run: " + t.getLastExecution()) : "",
                        t.isAlive() ? (t.isRunning() ? "Running" : t.mNextTime) : "Not active"
                    ));
                i++;
            }
        }

        return s.toString();
    }

    private String getNameForTask(Runnable task) {
        String name = task.toString();
        // A name that begins with the class name, as Object.toString's Class@hash form does, is
        // shortened to the simple class name; a custom toString is kept.
        if (name.startsWith(task.getClass().getName()))
            name = task.getClass().getSimpleName();
        return name;
    }

    private synchronized Task getTask(Runnable task) {
        Task resultTask = null;
        if (CollectionUtil.isSet(mTasks)) {
            for (Task t : mTasks) {
                // Identity, not equals, decides the match, and the first match wins when the same
                // instance is scheduled twice.
                if (t.getRunner() == task) {
                    resultTask = t;
                    break;
                }
            }
        }

        return resultTask;
    }


    /**
     * One wrapper per scheduled Runnable; its run() is the body of the task's thread, and the
     * scheduler steers it through the flags below.
     */
    private class Task implements Runnable
    {
        /**
         * Set by run() on the task's own thread and null until that thread starts, so setSchedule,
         * kill and runNow send no interrupt before then.
         */
        private Thread    mThread;
        private Runnable  mTask;
        private Schedule  mSchedule;
        private volatile boolean   mAlive      = true;
        private volatile boolean   mRunning    = false;
        /**
         * Set by setSchedule so that the wait its interrupt cuts short does not run the task; it
         * is cleared after each wake-up.
         */
        private volatile boolean   mSkipTask   = false;
        private Date      mLastExecution;
        private volatile Date      mNextTime;

        private Debug	debug = Debug.getInstance();


        public Task(Runnable t, Schedule s) {
            mTask = t;
            mSchedule = s;
        }

        public Runnable getRunner() {
            return mTask;
        }

        public void setSchedule(Schedule schedule) {
            mSchedule = schedule;
            if (mThread != null) {
                mSkipTask = true;
                mThread.interrupt();
            }
        }

        public Schedule getSchedule() {
            return mSchedule;
        }

        public Date getLastExecution() {
            return mLastExecution;
        }

        public boolean isAlive() {
            return mAlive;
        }

        public void kill() {
            mAlive = false;
            if (mThread != null) {
                mThread.interrupt();
            }
        }

        public void runNow() {
            if (! isRunning()) {
                if (mThread != null) {
                    mThread.interrupt();
                }
            }
        }

        public boolean isRunning() {
            return mRunning;
        }

        public void run() {
            mThread = Thread.currentThread();
            String name = mTask.toString();
            if (name.startsWith(mTask.getClass().getName()))
                name = mTask.getClass().getSimpleName();
            mThread.setName(name);

            while (mAlive) {
                Date nextTime = null;
                try {
                    nextTime = mSchedule.next();
                    mNextTime = nextTime;
                    if (null != nextTime) {

                        debug.msg("Next scheduled task time: " + nextTime);

                        // Sleeps for the gap between now and the next date; kill, runNow and
                        // setSchedule interrupt this thread to end the wait early.
                        ThreadUtil.sleep(nextTime.getTime() - System.currentTimeMillis());

                        if (mAlive) {
                            // A Suspended or Stopped scheduler lets the date pass without a run,
                            // and the loop asks for the next date.
                            if (! mSkipTask && TaskScheduler.this.mSchedulerState == State.Running) {
                                try {
                                    mRunning = true;
                                    mLastExecution = new Date();
                                    mTask.run();
                                }
                                finally {
                                    mRunning = false;
                                }
                            }

                            mSkipTask = false;
                        }
                    }
                    else {
                        // No next date, so stop this task's thread.
                        break;
                    }
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    // A failure inside next() leaves nextTime null and ends the thread, as with
                    // CronSchedule's never-occurs error. A failure thrown by the Runnable only
                    // prints its trace, and the task stays scheduled.
                    if (null == debug || null == nextTime)
                        mAlive = false;	/* no next date */
                }
            }
            debug.msg("Stopped task.");
        }
    }
}
