package com.hp.autonomy.proserv.pkg.ls.core.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSExternalTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads a publishing schedule from the task's variables: a first start, an optional end and an
 * interval by which the start repeats. The workflow loops delay, publish, delay until the schedule
 * has no start left.
 */
public class ScheduleDelayHelper {

    // First scheduled start (DATE_FORMAT); unset means now
    public static final String START_DATE_VARIABLE = "iw_schedule_start_date";

    // End of the schedule (DATE_FORMAT); unset means the schedule never ends
    public static final String END_DATE_VARIABLE = "iw_schedule_end_date";

    // How the start repeats: none (unset), hourly, daily, weekly or monthly
    public static final String INTERVAL_VARIABLE = "iw_schedule_interval";

    // Format of the date variables, in the server's time zone
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final Date now = new Date();
    private final Date start;
    private final Date end;
    private final int intervalField; // Calendar field the start repeats by; -1 for a one-shot schedule

    public ScheduleDelayHelper(CSExternalTask task) throws CSException {
        Date s = parse(task, START_DATE_VARIABLE);
        start = s != null ? s : now;
        end = parse(task, END_DATE_VARIABLE);
        String interval = task.getVariable(INTERVAL_VARIABLE);
        interval = interval == null ? "" : interval.trim().toLowerCase();
        switch (interval) {
            case "": case "none": intervalField = -1; break;
            case "hourly": intervalField = Calendar.HOUR_OF_DAY; break;
            case "daily": intervalField = Calendar.DAY_OF_MONTH; break;
            case "weekly": intervalField = Calendar.WEEK_OF_YEAR; break;
            case "monthly": intervalField = Calendar.MONTH; break;
            default: throw new IllegalArgumentException("Unknown " + INTERVAL_VARIABLE + ": " + interval);
        }
    }

    private static Date parse(CSExternalTask task, String name) throws CSException {
        String value = task.getVariable(name);
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + " is not " + DATE_FORMAT + ": " + value, e);
        }
    }

    /**
     * True when no start is left: a one-shot schedule whose start has passed, or a next start at or
     * after the end.
     */
    public boolean isScheduleExpired() {
        if (intervalField < 0 && start.before(now)) {
            return true;
        }
        return end != null && !getNextScheduledStartDate().before(end);
    }

    /**
     * The start when it is still ahead or the schedule is one-shot; otherwise the first repetition
     * of the start after now.
     */
    public Date getNextScheduledStartDate() {
        if (intervalField < 0 || start.after(now)) {
            return start;
        }
        Calendar next = Calendar.getInstance();
        for (int k = 1; ; k++) {
            next.setTime(start);
            next.add(intervalField, k);
            if (next.getTime().after(now)) {
                return next.getTime();
            }
        }
    }
}
