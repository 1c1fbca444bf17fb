/*
 * Each nested holder mirrors one service class by name and holds a ServiceSign for each of its
 * methods. The sign's string is the service name, a dot and the method name, as in
 * TAppCusShareBrand.Delete.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the customer services that the module calls, one holder a service. */
public class CrmServices {

    public static class ApiCusInfo {
        public static final ServiceSign getCusSalesCode = new ServiceSign("ApiCusInfo.getCusSalesCode");
        public static final ServiceSign getOutUpLevelByCorpNo = new ServiceSign("ApiCusInfo.getOutUpLevelByCorpNo");
    }

    /**
     * The method part must match the service's method name exactly, case included: Delete and
     * GetCusList are capitalized while delImageUrl is not.
     */
    public static class TAppCusShareBrand {
        public static final ServiceSign Delete = new ServiceSign("TAppCusShareBrand.Delete");
        public static final ServiceSign GetCusList = new ServiceSign("TAppCusShareBrand.GetCusList");
        public static final ServiceSign GetSupBrands = new ServiceSign("TAppCusShareBrand.GetSupBrands");
        public static final ServiceSign GetSupList = new ServiceSign("TAppCusShareBrand.GetSupList");
        public static final ServiceSign delImageUrl = new ServiceSign("TAppCusShareBrand.delImageUrl");
    }

    public static class TAppSupPartInfo {
        public static final ServiceSign getSupPartList = new ServiceSign("TAppSupPartInfo.getSupPartList");
    }

    public static class TAppSyncCus {
        public static final ServiceSign appendFromCus = new ServiceSign("TAppSyncCus.appendFromCus");
    }

    /**
     * countPeriodPart needs Year_ in its head; an empty year stops the call.
     */
    public static class TAppTaskSaleForecast {
        public static final ServiceSign countPeriodPart = new ServiceSign("TAppTaskSaleForecast.countPeriodPart");
    }
}
