// Stand-in for the framework: a day, written as "yyyy-MM-dd".
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * A Datetime held at the start of its day and written as yyyy-MM-dd; copy makes inc return
 * FastDate.
 */
public class FastDate extends Datetime {

    public FastDate() {
        super(LocalDate.now().atStartOfDay());
    }

    public FastDate(LocalDateTime value) {
        super(value.toLocalDate().atStartOfDay());
    }

    public FastDate(String text) {
        super(parse(text).toLocalDate().atStartOfDay());
    }

    @Override
    protected Datetime copy(LocalDateTime value) {
        return new FastDate(value);
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return (FastDate) super.inc(type, offset);
    }

    /** The first day of the month. */
    public FastDate toMonthBof() {
        return new FastDate(asLocalDateTime().withDayOfMonth(1));
    }

    @Override
    public String toString() {
        return getDate();
    }
}
