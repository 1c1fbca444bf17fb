package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Whether sales forecasts are kept per cost centre (team mode, on) or per salesperson (off, the default). */
public class EnableForecastTeamMode {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableForecastTeamMode.class.getSimpleName()));
    }
}
