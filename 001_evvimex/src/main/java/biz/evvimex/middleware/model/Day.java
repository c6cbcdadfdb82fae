/*
 * Calendar date for a contact, such as a birthday or anniversary, with an optional year and
 * free-text description.
 */
package biz.evvimex.middleware.model;

public class Day {

	public enum DayType {
		BIRTHDAY, ANNIVERSARY, OTHER
	}

	/**
	 * Boxed so a date can lack a year; toString then prints e.g. null-5-17.
	 */
	public Integer year;
	public int month;
	public int day;
	public DayType type;
	public String description;

	@Override
	public String toString() {
		return new StringBuilder(Day.class.getSimpleName()).append("[")
				.append(year).append("-").append(month).append("-")
				.append(day).append(", type=")
				.append(type != null ? type.name() : null)
				.append(", description='").append(description).append("']")
				.toString();
	}
}
