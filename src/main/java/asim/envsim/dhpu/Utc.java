/*
 * Holds one instant in a UTC calendar. It exposes that instant as a year plus seconds and
 * milliseconds since January 1 of that year, and also as calendar fields. Constructors build the
 * instant from that triple, from epoch milliseconds, by copying, or from a reference time plus
 * fractional seconds. update derives the triple on the first getter call and caches it. The cache
 * flag is never cleared, since only constructors change the calendar.
 */
package asim.envsim.dhpu;

import java.util.Calendar;
import java.util.SimpleTimeZone;

public class Utc {

	private Calendar calendar;
	private boolean upToDate = false;
	private short year;
	private int seconds;
	private short milliseconds;

	public Utc() {
		calendar = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
	}

	public Utc(short year, int seconds, short milliseconds) {
		this();
		// clear wipes the current time that getInstance set, so the fields not set below start at
		// zero; seconds of 86400 then lands on midnight of January 2.
		calendar.clear();
		// Calendar months count from 0, so 0 is January.
		calendar.set(year, 0, 1);
		calendar.add(Calendar.SECOND, seconds);
		calendar.add(Calendar.MILLISECOND, milliseconds);
	}

	public Utc(long milliseconds) {
		this();
		calendar.clear();
		calendar.setTimeInMillis(milliseconds);
	}

	public Utc(Utc that) {
		this(that.calendar.getTimeInMillis());
	}

	public Utc(Utc epochTime, double seconds) {
		this(epochTime);
		calendar.add(Calendar.SECOND, (int) Math.floor(seconds));
		// The fraction is truncated to whole milliseconds: 2.7509 adds 2 s and 750 ms, and -1.5
		// adds -2 s and 500 ms.
		calendar.add(Calendar.MILLISECOND, (int) ((seconds - Math.floor(seconds)) * 1000));
	}

	public Utc(PacketToolIf pt, Tm tm, String name) throws PacketToolIf.PacketToolException {
		// Each parameter string is parsed as a number, so a non-numeric value throws
		// NumberFormatException.
		this(Short.valueOf(pt.getTmParameter(tm, name + ".Year")),
				Integer.valueOf(pt.getTmParameter(tm, name + ".Seconds")),
				Short.valueOf(pt.getTmParameter(tm, name + ".Milliseconds")));
	}

	/**
	 * delta time in seconds to the given time
	 * @param utc reference time, or null for the epoch
	 */
	public double getDeltaSeconds(Utc utc) {
		double referenceMillis = 0;
		if (utc != null) referenceMillis = utc.calendar.getTimeInMillis();
		// Example: a time 1500 ms after the reference gives 1.5, and a null reference measures
		// from epoch millisecond zero.
		return 0.001 * (calendar.getTimeInMillis() - referenceMillis);
	}

	private void update() {
		if (upToDate == true) {
			return;
		}
		year = (short) calendar.get(Calendar.YEAR);
		//create epoch of the year in the right time zone.
		Calendar calendar0 = Calendar.getInstance(new SimpleTimeZone(0, "UTC"));
		calendar0.clear();
		calendar0.set(year, 0, 1);
		//Calculate milliseconds since jan. 1st.
		long ms = calendar.getTimeInMillis() - calendar0.getTimeInMillis();
		// Example: 90061500 ms into the year gives seconds 90061 and milliseconds 500.
		seconds = (int) (ms / 1000);
		milliseconds = (short) (ms % 1000);
		upToDate = true;
	}

	public short getMilliseconds() {
		update();
		return milliseconds;
	}

	public int getSeconds() {
		update();
		return seconds;
	}

	public short getYear() {
		update();
		return year;
	}

	public int getMonth() {
		update();
		// Adds 1 so that January is reported as 1.
		return calendar.get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		update();
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getHour() {
		update();
		return calendar.get(Calendar.HOUR_OF_DAY);		
	}
	
	public int getMinute() {
		update();
		return calendar.get(Calendar.MINUTE);
	}
	
	public double getSecondsWitinMinute() {
		update();
		return calendar.get(Calendar.SECOND) + 0.001 * calendar.get(Calendar.MILLISECOND);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Utc) {
			Utc that = (Utc) other;
			// Compares the whole Calendar objects, so the time-zone and calendar settings take
			// part as well as the instant.
			return that.calendar.equals(this.calendar);
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 11 * hash + (this.calendar != null ? this.calendar.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		// Prints the cached year-relative triple, not the calendar date.
		return String.format("UTC: %d year %d s %d ms", getYear(), getSeconds(),getMilliseconds());
	}
}
