package site.obvoro.common.finance;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/** The currencies the program keeps amounts in. */
@Component
public class CurrencyRate {

    /** The currency of amounts that name none (setting currency.default, else CNY). */
    public String DefaultCurrency() {
        return ServerConfig.getProperty("currency.default", "CNY");
    }

    /** The currency of the company's amounts that name none. */
    public String getDefaultCurrency(IHandle handle) {
        return DefaultCurrency();
    }
}
