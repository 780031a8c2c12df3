package com.lorrotec.utils;

import java.util.Calendar;
import java.util.Random;

public class DateTimeHelper {

  public static final int ONE_SECOND_MILLIS = 1000;
  public static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
  public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;
  public static final int ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;


  /**
   * cycleStartHour is taken as today, plus intervalMillis, then moved to the next day that is at
   * least a minute ahead. At 12:00, "08:00" with 2 h gives 10:00, which is past, so the result is
   * tomorrow 10:00.
   */
  public static Calendar getNextCycle(String cycleStartHour, int intervalMillis) {
    Calendar nextCycleCalendar = getStartTime(cycleStartHour);
    nextCycleCalendar.add(Calendar.MILLISECOND, intervalMillis);
    nextCycleCalendar = bringToNextDay(nextCycleCalendar);

    return nextCycleCalendar;
  }

  /**
   * Adds a random 0..(24 - interval) * 60 minutes. An intervalInHours of 24 or more makes
   * getRandomNumberInRange throw.
   */
  public static Calendar getNextRandomCycle(String cycleStartHour, int intervalInHours) {
    Calendar nextRandomCycleCalendar = getStartTime(cycleStartHour);
    nextRandomCycleCalendar.add(Calendar.HOUR_OF_DAY, intervalInHours);
    int randomDelay = getRandomOffsetMins(intervalInHours);
    nextRandomCycleCalendar.add(Calendar.MINUTE, randomDelay);
    nextRandomCycleCalendar = bringToNextDay(nextRandomCycleCalendar);

    return nextRandomCycleCalendar;
  }

  /**
   * Expects "HH:mm": characters 0-1 are the hour and 3-4 the minutes. A shorter string throws
   * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException. Seconds and
   * milliseconds are zeroed.
   */
  public static Calendar getStartTime(String cycleStartHour) {
    int hour = Integer.parseInt(cycleStartHour.substring(0, 2));
    int min = Integer.parseInt(cycleStartHour.substring(3, 5));

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, min);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar;
  }

  /**
   * Moves a copy of a calendar forward in whole days until it is at least one minute in the future.
   *
   * @param cal Calendar instance to start from
   * @return the moved copy
   */
  public static Calendar bringToNextDay(Calendar cal) {
    // make a new calendar instance from cal without any additional processing (e.g. incrementing a minute,...)
    Calendar newCal = Calendar.getInstance();
    newCal.setTimeInMillis(cal.getTimeInMillis());

    // one minute from now
    Calendar now = Calendar.getInstance();
    now.add(Calendar.MINUTE, 1);

    // increment by a day until it is no longer before that
    while (newCal.before(now)) {
      // A calendar day, so the wall-clock time stays across a DST change.
      newCal.add(Calendar.DAY_OF_MONTH, 1);
    }

    return newCal;
  }

  /**
   * Generates a random delay (minutes) between 0 and the minutes left in the day after the interval.
   *
   * @return random delay in minutes
   */
  public static int getRandomOffsetMins(int intervalHours) {
    return getRandomNumberInRange(0, (24 - intervalHours) * 60);
  }

  private static int getRandomNumberInRange(int min, int max) {
    if (min >= max) {
      throw new IllegalArgumentException("max must be greater than min");
    }

    Random r = new Random();
    // Both bounds are inclusive. For example, an interval of 20 h gives 0..240.
    return r.nextInt((max - min) + 1) + min;
  }

  /**
   * Local midnight of the timestamp's day.
   */
  public static long zeroTime(long timestampMilis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestampMilis);
    cal.set(Calendar.MILLISECOND, 0);

    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    return cal.getTimeInMillis();
  }

  public static long truncateHour(long timestampMilis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(timestampMilis);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTimeInMillis();
  }

  /**
   * Midnight of the day that contains now + 1 h. From 23:00 on, this is the next midnight.
   */
  public static long getEndTime() {
    return DateTimeHelper.zeroTime(System.currentTimeMillis() + ONE_HOUR_MILLIS);
  }

  /**
   * Hours are first rounded to hundredths, so minutes come in 0.6 steps. 5,400,000 ms gives 1.5 h,
   * which formats as "01:30".
   */
  public static String formatDuration(long timestampMilis) {
    double hours = millisToHours(timestampMilis);
    int hrs = (int) Math.floor(hours);
    // Counted in whole hundredths, so 1.15 h gives 9 minutes and not 8.999... floored.
    int min = (int) (Math.round((hours - hrs) * 100) * 60 / 100);

    return String.format("%02d:%02d", hrs, min);
  }

  public static double millisToHours(long millis) {
    // Rounds to two decimals. 5,400,000 ms gives 150 after rounding, then 1.5.
    double hours = Math.round(millis * 100.0 / ONE_HOUR_MILLIS);
    return hours / 100.0;
  }

  public static long addMonth(long time) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(time);
    cal.add(Calendar.MONTH, 1);

    return cal.getTimeInMillis();
  }

  /**
   * Today at hour:00, or the same hour tomorrow if that is less than a minute ahead.
   */
  public static long getNextClockHourMillis(int hour) {
    Calendar now = Calendar.getInstance();
    now.set(Calendar.HOUR_OF_DAY, hour);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);
    return DateTimeHelper.bringToNextDay(now).getTimeInMillis();
  }
}
