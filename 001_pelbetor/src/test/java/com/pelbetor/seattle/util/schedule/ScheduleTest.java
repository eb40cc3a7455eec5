package com.pelbetor.seattle.util.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetor.seattle.exception.InvalidDataException;
import com.pelbetor.seattle.exception.ParseException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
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

    /** A list out of order keeps its values in the text form. */
    @Test
    public void unorderedListWritten()
    {
        assertEquals("30,0 5,1-2 * * *", new CronSchedule().setMinute("30,0").setHour("5,1,2").toString());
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

    /** When the hour or day moves on, restricted lower fields start again from their first value. */
    @Test
    public void movedFieldsStartFromFirstValue()
    {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis(), day = 86400000L;
        // A zone in which it is now 08:05 (29100000 ms after midnight).
        TimeZone.setDefault(new SimpleTimeZone((int) (Math.floorMod(29100000L - now + day / 2, day) - day / 2), "T"));
        try {
            int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1, tomorrow = (today + 1) % 7;
            // 09:00 today, 00:00 tomorrow and 07:30 tomorrow, in minutes from 08:05.
            assertEquals(55, (new CronSchedule("0,30 9-17 * * " + today).next().getTime() - now) / 60000);
            assertEquals(955, (new CronSchedule("0 0,23 * * " + tomorrow).next().getTime() - now) / 60000);
            assertEquals(1405, (new CronSchedule("30 7,9 * * " + tomorrow).next().getTime() - now) / 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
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

    /** A day that never falls in the allowed months ends with an error instead of searching forever. */
    @Test(timeout = 10000)
    public void impossibleDateIsRejected()
    {
        try { new CronSchedule("0 0 30 2 *").next(); fail(); } catch (InvalidDataException e) { }
    }

    /** After stop and start again, the tasks run again. */
    @Test
    public void restartedSchedulerRunsTasks() throws Exception
    {
        final CountDownLatch ran = new CountDownLatch(1);
        Runnable task = new Runnable() { public void run() { ran.countDown(); } };
        Schedule schedule = new Schedule() {
            public Date next() { return new Date(System.currentTimeMillis() + 100); }
        };
        TaskScheduler scheduler = new TaskScheduler();
        scheduler.scheduleTask(task, schedule);
        scheduler.start();
        scheduler.stop();
        Thread.sleep(300);
        scheduler.start();
        try {
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            scheduler.stop();
        }
    }
}
