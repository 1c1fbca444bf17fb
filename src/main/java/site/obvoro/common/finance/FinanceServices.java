package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the finance services that the module calls, one holder a service. */
public class FinanceServices {

    public static class SvrAccountingObj {
        public static final ServiceSign append = new ServiceSign("SvrAccountingObj.append");
    }
}
