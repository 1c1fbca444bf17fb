package site.obvoro.common.fpl;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the shared platform services that the module calls, one holder a service. */
public class FplCommonServices {

    public static class SvrDept {
        public static final ServiceSign download = new ServiceSign("SvrDept.download");
    }
}
