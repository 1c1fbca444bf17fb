/*
 * Holds the ServiceSign constants of trade service methods that are called by name, with one
 * nested class for each service. Each sign is built from the text "Service.method". Callers use a
 * constant instead of writing the name string, so a method name is spelled in one place.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the trade services that the module calls, one holder a service. */
public class TradeServices {

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
    }

    public static class TAppODToBOMDA {
        public static final ServiceSign getBalanceNumDetail = new ServiceSign("TAppODToBOMDA.getBalanceNumDetail");
    }

    public static class TAppSaleForecast {
        public static final ServiceSign searchSale = new ServiceSign("TAppSaleForecast.searchSale");
    }

    public static class TAppTranAG {
        /**
         * Each holder lists only the methods of that service that are called through these signs.
         */
        public static final ServiceSign append = new ServiceSign("TAppTranAG.append");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAG.update_status");
    }

    public static class TAppTranBC {
        /**
         * The sign text must match the called method's name exactly as it stands, spelling and
         * case included.
         */
        public static final ServiceSign Search_Super_BC_Detiles = new ServiceSign("TAppTranBC.Search_Super_BC_Detiles");
        public static final ServiceSign searchSaleLog = new ServiceSign("TAppTranBC.searchSaleLog");
    }

    public static class TAppTranDA {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranDA.SelectProduct");
    }

    public static class TAppTranOD {
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
    }
}
