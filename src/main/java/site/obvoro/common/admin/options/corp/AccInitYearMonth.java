package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The year and month (yyyyMM) the company's books open with; the current month when none is set. */
public class AccInitYearMonth {

    public static String getYearMonth(IHandle handle) {
        String value = Options.corp(handle, AccInitYearMonth.class.getSimpleName());
        return value.isEmpty() ? new Datetime().getYearMonth() : value;
    }
}
