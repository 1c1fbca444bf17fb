package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the product-data services, one holder a service. */
public class PdmServices {

    public static class SvrUnitDictionary {
        public static final ServiceSign search = new ServiceSign("SvrUnitDictionary.search");
        public static final ServiceSign append = new ServiceSign("SvrUnitDictionary.append");
        public static final ServiceSign download = new ServiceSign("SvrUnitDictionary.download");
        public static final ServiceSign modify = new ServiceSign("SvrUnitDictionary.modify");
    }
}
