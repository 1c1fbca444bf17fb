// Stand-in for the framework: a moment kept to the second, written as "yyyy-MM-dd HH:mm:ss".
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class Datetime implements Comparable<Datetime> {
    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    protected LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(LocalDateTime value) {
        this.value = value.withNano(0);
    }

    /** Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" (with "T" or fractions too); an empty text is the start of time. */
    public Datetime(String text) {
        this.value = parse(text);
    }

    static LocalDateTime parse(String text) {
        if (text == null || text.isBlank())
            return LocalDateTime.of(1900, 1, 1, 0, 0);
        String s = text.trim().replace('T', ' ');
        int dot = s.indexOf('.');
        if (dot > 0)
            s = s.substring(0, dot);
        if (s.matches("\\d{6}")) // yyyyMM: the first day of the month
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)), 1).atStartOfDay();
        if (s.length() <= 10)
            return LocalDate.parse(s).atStartOfDay();
        if (s.length() == 16)
            s = s + ":00";
        return LocalDateTime.parse(s, FORMAT);
    }

    /** Written by the pattern (as java.time patterns read it). */
    public String format(String pattern) {
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    public LocalDateTime asLocalDateTime() {
        return value;
    }

    protected Datetime copy(LocalDateTime value) {
        return new Datetime(value);
    }

    public Datetime inc(DateType type, int offset) {
        return copy(switch (type) {
        case Year -> value.plusYears(offset);
        case Month -> value.plusMonths(offset);
        case Day -> value.plusDays(offset);
        case Hour -> value.plusHours(offset);
        case Minute -> value.plusMinutes(offset);
        case Second -> value.plusSeconds(offset);
        });
    }

    /** How many whole units this moment lies after the other one. */
    public int subtract(DateType type, Datetime other) {
        ChronoUnit unit = switch (type) {
        case Year -> ChronoUnit.YEARS;
        case Month -> ChronoUnit.MONTHS;
        case Day -> ChronoUnit.DAYS;
        case Hour -> ChronoUnit.HOURS;
        case Minute -> ChronoUnit.MINUTES;
        case Second -> ChronoUnit.SECONDS;
        };
        if (type == DateType.Day)
            return (int) unit.between(other.value.toLocalDate(), value.toLocalDate());
        return (int) unit.between(other.value, value);
    }

    public FastDate toFastDate() {
        return new FastDate(value);
    }

    /** The year, e.g. "2026". */
    public String getYear() {
        return String.valueOf(value.getYear());
    }

    /** One part of the moment: the year, month (1 to 12), day, hour, minute or second. */
    public int get(DateType type) {
        return switch (type) {
        case Year -> value.getYear();
        case Month -> value.getMonthValue();
        case Day -> value.getDayOfMonth();
        case Hour -> value.getHour();
        case Minute -> value.getMinute();
        case Second -> value.getSecond();
        };
    }

    /** The year and month, as "yyyyMM". */
    public String getYearMonth() {
        return format("yyyyMM");
    }

    /** The last second of the same day. */
    public Datetime toDayStart() {
        return new Datetime(value.toLocalDate().atStartOfDay());
    }

    /** The last second of the day, a time also for a FastDate. */
    public Datetime toDayEnd() {
        return new Datetime(value.toLocalDate().atTime(23, 59, 59));
    }

    /** The first day of the month. */
    public Datetime toMonthBof() {
        return copy(value.toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    /** The last second of the month. */
    public Datetime toMonthEof() {
        return new Datetime(value.toLocalDate().withDayOfMonth(1).plusMonths(1).atStartOfDay().minusSeconds(1));
    }

    /** The time of day, "HH:mm:ss". */
    public String getTime() {
        return format("HH:mm:ss");
    }

    /** Whether this is the start of time that an empty text reads as. */
    public boolean isEmpty() {
        return value.equals(parse(""));
    }

    public String getDate() {
        return value.toLocalDate().toString();
    }

    @Override
    public int compareTo(Datetime other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Datetime other && other.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return value.format(FORMAT);
    }
}
