/*
 * Checks ScheduleDelayExternalTask and ScheduleDelayHelper on a CSExternalTask whose variables
 * name Publish as the delay transition and Expired as the expired one, plus the schedule under
 * test. Dates are formatted with ScheduleDelayHelper.DATE_FORMAT relative to the current time, so
 * the cases hold on any day the tests run.
 */
package com.hp.autonomy.proserv.pkg.ls.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSWorkflow;

public class ScheduleDelayTest {

    private static CSExternalTask task(String... vars) {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        variables.put("next_task_after_delay", "Publish");
        variables.put("iw_schedule_expired_transition", "Expired");
        for (String v : vars) {
            variables.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
        return new CSExternalTask(2, "delay", new CSWorkflow(1, variables), null, new String[0], variables);
    }

    private static CSExternalTask execute(String... vars) throws Exception {
        CSExternalTask task = task(vars);
        new ScheduleDelayExternalTask().execute(null, task, new Hashtable<Object, Object>());
        return task;
    }

    /**
     * Formats now plus the offset, which may be negative. For example, at(-60000) is one minute
     * ago.
     */
    private static String at(long millisFromNow) {
        return new SimpleDateFormat(ScheduleDelayHelper.DATE_FORMAT).format(new Date(System.currentTimeMillis() + millisFromNow));
    }

    private static ScheduleDelayHelper helper(String... vars) throws Exception {
        return new ScheduleDelayHelper(task(vars));
    }

    @Test
    public void waitsForTheNextStartThenTakesTheDelayTransition() throws Exception {
        String start = at(2000);
        CSExternalTask task = execute("iw_schedule_start_date=" + start, "iw_schedule_interval=daily",
                "iw_schedule_end_date=" + at(86400000L * 3));
        // With the start still ahead, execute returns before any transition is set. Publish is
        // taken later, and awaitTransition allows five seconds for it.
        assertNull(task.getTransition());
        assertEquals("Publish", task.awaitTransition(5000));
        // The delay transition must not fire before the start time.
        assertFalse(new Date().before(new SimpleDateFormat(ScheduleDelayHelper.DATE_FORMAT).parse(start)));
        assertEquals("Ended Scheduled Delay", task.getTransitionComment());
        assertTrue(task.getDescription().startsWith("Next scheduled publish"));
    }

    @Test
    public void manualExpiredAndDueSchedulesTransitionAtOnce() throws Exception {
        assertEquals("Manual", execute("iw_wf_scheduled_or_manual=manual", "iw_manual_mode_transition=Manual").getTransition());
        // A weekly schedule whose end is long past expires at once.
        assertEquals("Expired", execute("iw_schedule_start_date=2020-01-01T09:00:00", "iw_schedule_interval=weekly",
                "iw_schedule_end_date=2021-01-01T00:00:00").getTransition());
        // With no schedule variables at all, the task is due and takes the delay transition right
        // away.
        CSExternalTask due = execute();
        assertEquals("Publish", due.getTransition());
        assertEquals("Ended Scheduled Delay", due.getTransitionComment());
    }

    @Test
    public void scheduleExpiresWhenNoStartIsLeftBeforeItsEndOrItsOneShotStartPassed() throws Exception {
        // A daily start one minute ago with an end one hour ahead: the next repetition falls
        // nearly a day later, past the end. No start is left, so the schedule counts as expired.
        assertTrue(helper("iw_schedule_start_date=" + at(-60000), "iw_schedule_interval=daily",
                "iw_schedule_end_date=" + at(3600000)).isScheduleExpired());
        assertTrue(helper("iw_schedule_start_date=" + at(-1000), "iw_schedule_interval=none").isScheduleExpired());
        // A Monthly schedule with no end date is not expired, however old its start.
        assertFalse(helper("iw_schedule_start_date=2020-01-01T09:00:00", "iw_schedule_interval=Monthly").isScheduleExpired());
    }

    @Test
    public void recurringScheduleNextStartIsTheFirstRepetitionAfterNow() throws Exception {
        // Daily from 31 January at 09:30: the next start must lie within the coming day and keep
        // the 09:30 wall-clock time.
        Date next = helper("iw_schedule_start_date=2020-01-31T09:30:00", "iw_schedule_interval=daily").getNextScheduledStartDate();
        long ahead = next.getTime() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 86400000L);
        Calendar c = Calendar.getInstance();
        c.setTime(next);
        assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
    }

    @Test
    public void badDatesAndIntervalsAreRefused() throws Exception {
        // February 30 must be refused rather than rolled over into March, and yearly is not an
        // accepted interval. Each message must name the offending variable.
        for (String bad : new String[] { "iw_schedule_start_date=2020-02-30T09:00:00", "iw_schedule_interval=yearly" }) {
            try {
                helper(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains(bad.substring(0, bad.indexOf('='))));
            }
        }
    }
}
