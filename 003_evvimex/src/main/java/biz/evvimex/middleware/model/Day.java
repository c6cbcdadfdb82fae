/*
 * Day of the year with a nullable year, a kind and a description.
 */
package biz.evvimex.middleware.model;

public class Day
{
    public enum DayType
    {
        BIRTHDAY,
        ANNIVERSARY,
        OTHER;
    }

    public Integer year;

    public int month;

    public int day;

    public DayType type;

    public String description;

    @Override
    public String toString()
    {
        // A null year prints as null: year null, month 5, day 3, type BIRTHDAY and description x
        // give Day[null-5-3, type=BIRTHDAY, description='x'].
        return Day.class.getSimpleName() + "[" +
               year + "-" + month + "-" + day +
               ", type=" + (type != null ? type.name() : null) +
               ", description='" + description + "']";
    }
}
