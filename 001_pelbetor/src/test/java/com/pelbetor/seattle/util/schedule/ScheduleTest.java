package com.pelbetor.seattle.util.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.exception.ParseException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ScheduleTest
{
    /** A weekday 09:30 schedule gives the next such minute; the text form reads back. */
    @Test
    public void cronNextRun()
    {
        CronSchedule cron = new CronSchedule("30 9 * * 1-5");
        Calendar next = new GregorianCalendar();
        next.setTime(cron.next());
        assertTrue(next.getTime().after(new Date()));
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        int dow = next.get(Calendar.DAY_OF_WEEK);
        assertTrue(dow != Calendar.SATURDAY && dow != Calendar.SUNDAY);
        assertEquals("30 9 * * 1-5", cron.toString());
        assertEquals("0 9 * 5 1,3-5", new CronSchedule().setMinute("0").setHour("9")
            .setMonth("5").setDayOfWeek("1,3,4,5").toString());
    }

    @Test
    public void badFieldsRejected()
    {
        for (String spec : new String[] {"x * * * *", "5-1 * * * *", "* * * *"}) {
            try { new CronSchedule(spec); fail(spec); } catch (ParseException e) { }
        }
        try { new CronSchedule("* * * 13 *"); fail(); } catch (InvalidDataException e) { }
    }

    /** A day found exactly a week ahead starts at midnight, not at the current time of day. */
    @Test
    public void weekAheadStartsAtMidnight()
    {
        Calendar now = new GregorianCalendar();
        now.add(Calendar.MINUTE, 1);
        Calendar week = (Calendar) now.clone();
        week.add(Calendar.DATE, 7);
        CronSchedule cron = new CronSchedule("* * " + week.get(Calendar.DAY_OF_MONTH) + " * "
            + (now.get(Calendar.DAY_OF_WEEK) - 1));
        Calendar next = new GregorianCalendar();
        next.setTime(cron.next());
        assertEquals(week.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
    }

    /** The task runs at the time the schedule gave, not at a second, later answer. */
    @Test
    public void schedulerRunsTaskAtNextTime() throws Exception
    {
        final CountDownLatch ran = new CountDownLatch(1);
        Runnable task = new Runnable() { public void run() { ran.countDown(); } };
        Schedule schedule = new Schedule() {
            int mCalls = 0;
            public Date next() {
                return new Date(System.currentTimeMillis() + (mCalls++ == 0 ? 100 : 3600000));
            }
        };
        TaskScheduler scheduler = new TaskScheduler();
        scheduler.scheduleTask(task, schedule);
        scheduler.start();
        try {
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            scheduler.stop();
        }
    }
}
