package site.obvoro.common.csm;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the customer-service services that the module calls, one holder a service. */
public class CsmServices {

    public static class SvrTranCC {
        public static final ServiceSign checkCsmCCNo = new ServiceSign("SvrTranCC.checkCsmCCNo");
    }

    public static class SvrTranCD {
        public static final ServiceSign checkCsmCDNo = new ServiceSign("SvrTranCD.checkCsmCDNo");
    }
}
