package com.pelbetor.seattle.servlet.usage;

import com.pelbetor.seattle.util.BlockingQueue;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;

/***
 * Reads entries from the logging queue and writes them to the AppUsage tables.
 * If writing an entry fails, an e-mail is sent and the write is retried
 * until MAX_SQL_FAILURES is reached.
 *
 */
class AppUsageLogger implements Runnable
{
	private boolean mIsRunning = true;
	private BlockingQueue<AppUsage> mUsageQueue;
	private static final int MAX_SQL_FAILURES = 3;
	private static final long DEFAULT_SLEEP_BETWEEN_SQL_FAILURES = 5 * TimeSpan.MINUTE.getMilliseconds();
	
	private static long sSleepBetweenSQLFailures = DEFAULT_SLEEP_BETWEEN_SQL_FAILURES;
	private static final String SUBJECT = "AppUsage insert failing ";
	private static Debug debug = Debug.getInstance();
	
	/***
	 * Creates a logger that reads from the given queue.
	 */
	public AppUsageLogger(BlockingQueue<AppUsage> usageQueue)
	{
		mUsageQueue = usageQueue;
	}
	
	/**
	 * Sets the sleep interval in mSec between SQL failures.
	 * The default interval is 5 minutes
	 */
	public static void setSleepBetweenSQLFailures(int millisecs) 
	{
	    sSleepBetweenSQLFailures = millisecs;
	}
	
	public void run() 
	{
		AppUsage usage = null;
		boolean readyToLog = false;
		boolean haveMailed = false;

		// The DataSource is checked once, at thread start. If it is missing, every entry for the
		// life of this thread is dropped and only the first one triggers a mail.
		if(AppUsageConnectionMgr.haveReadWriteDataSource())
		{
			readyToLog = true;
		}
		
		while(mIsRunning)
		{	
			try
			{
				// wait for an AppUsage
				usage = mUsageQueue.dequeueNext();
				
				// check for shutdown
				if(usage != null)
				{
					debug.msg("AppUsage entry retrieved from the logging queue");
					
					if(readyToLog)
					{
						log(usage);
					}
					else
					{
						if(!haveMailed)
						{
							AppUsageUtil.mailInfo("Not logging usage because the DataSource isn't configured properly.", usage);
							haveMailed = true;
						}
					}
				}
			}
			catch(Throwable e)
			{
				// Throwable is caught so the loop survives any error. usage may still hold the
				// previous entry, or null.
				AppUsageUtil.mailException(e, usage, "Bad error logging usage");
			}
		}
		debug.msg("AppUsageLogger exiting.");
	}
	
	/***
	 * Sets the IsRunning flag to false and puts a dummy event in the queue to wake up
	 * the thread.  When the event is picked up, the while loop will be killed.
	 */
	public void shutdown()
	{
		// The flag is cleared before the null is enqueued, so the woken loop sees it and exits.
		mIsRunning = false;
		// post a dummy object to break out of the dequeueNext()
		mUsageQueue.enqueue(null); 
	}
	
	/**
	 * Logs the specified AppUsage.
	 */
	private void log(AppUsage usage)
	{
		boolean success = false;
		int numExceptions = 0;
		boolean haveMailed = false;
		
		// keep trying if there's a problem
		while(!success)
		{
			try
			{
				// log it
				usage.write();
				success = true;
			}
			catch(Exception e)
			{
				numExceptions++;
				
				if(!haveMailed)
				{
					haveMailed = true;
					AppUsageUtil.mailException(e, usage, SUBJECT);
				}
				
				// With 3 attempts and a 5-minute sleep, one entry can block the queue for about 10
				// minutes before it is dropped. Only the first failure is mailed.
				if(numExceptions >= MAX_SQL_FAILURES)
				{
					success = true;
				}
				else
				{
					ThreadUtil.sleep(sSleepBetweenSQLFailures);
				}
			}
		}
	}
}
