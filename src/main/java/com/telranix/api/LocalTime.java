package com.telranix.api;

import java.text.DateFormat;
import java.util.Date;

/**
 * The <code>LocalTime</code> class represents a point in time together with its offset
 * from UTC and whether Daylight Saving Time is active.
 */
public class LocalTime {

    private Date date;
    private double timeZoneOffset;
    private boolean isDSTActive;

    /**
     * Construct a new local time instance.
     * @param date The local time as a <code>java.util.Date</code> object.
     * @param timeZoneOffset The offset from UTC time.
     * @param isDSTActive Whether Daylight Saving Time is active at the time of the local time.
     */
    public LocalTime(Date date, double timeZoneOffset, boolean isDSTActive) {
        // A null date is rejected, so getDate, equals and hashCode can rely on a non-null date.
        if (date == null) {
            throw new IllegalArgumentException("date is null");
        }
        this.date = date;
        this.timeZoneOffset = timeZoneOffset;
        this.isDSTActive = isDSTActive;
    }

    /**
     * Gets the local time.
     * @return The local time.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Gets the offset between the time zone and UTC (GMT+0).
     * @return The offset from UTC (GMT+0).
     */
    public double getTimeZoneOffset() {
        return timeZoneOffset;
    }

    /**
     * Checks if daylight savings time is active.
     * @return A <code>boolean</code> indicating if daylight savings time is active.
     */
    public boolean isDSTActive() {
        return isDSTActive;
    }

    /**
     * Create an instance of <code>LocalTime</code> with a time zone at UTC (GMT+0)
     */
    public static LocalTime utcInstance(Date date) {
        return new LocalTime(date, 0, false);
    }

    /**
     * Create an instance of <code>LocalTime</code> for a time at UTC (GMT+0)
     */
    public static LocalTime utcNow() {
        return new LocalTime(new Date(), 0, false);
    }

    /**
     * Create a human-friendly string representation of this <code>LocalTime</code> instance
     * @return The created string representation.
     */
    @Override
    public String toString() {
        return "Date/Time: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(this.getDate()) + "; TZ Offset: " + this.getTimeZoneOffset() + "; DST: " + this.isDSTActive();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }

        LocalTime localTime = (LocalTime) o;

        if (isDSTActive != localTime.isDSTActive){
            return false;
        }
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself. hashCode
        // maps both zeros to 0, which still keeps equal instances hashing equal.
        if (Double.compare(localTime.timeZoneOffset, timeZoneOffset) != 0){
            return false;
        }
        if (!date.equals(localTime.date)){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = date.hashCode();
        // Maps -0.0 and 0.0 to the same bits, so instances that differ only in the sign of zero
        // share a hash.
        temp = timeZoneOffset != 0.0d ? Double.doubleToLongBits(timeZoneOffset) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (isDSTActive ? 1 : 0);
        return result;
    }
}
