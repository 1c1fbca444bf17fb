package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the manufacturing services that the module calls, one holder a service. */
public class ManufactureServices {

    public static class TAppMakePlan {
        public static final ServiceSign deleteMakeList = new ServiceSign("TAppMakePlan.deleteMakeList");
    }
}
