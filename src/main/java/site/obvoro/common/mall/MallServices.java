/*
 * Builds one ServiceSign from the text "TAppVineLink.method" for each of five methods, grouped
 * under a TAppVineLink holder so that callers reach a sign as
 * MallServices.TAppVineLink.searchPartCountByBrand.
 */
package site.obvoro.common.mall;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the mall services that the module calls, one holder a service. */
public class MallServices {

    /**
     * Each field name copies the method part of its text, case and underscore included, such as
     * Get_SupPartCodeDetail beside get_LinkPartInfo.
     */
    public static class TAppVineLink {
        public static final ServiceSign Get_SupPartCodeDetail = new ServiceSign("TAppVineLink.Get_SupPartCodeDetail");
        public static final ServiceSign Syn_SupPriceByCode = new ServiceSign("TAppVineLink.Syn_SupPriceByCode");
        public static final ServiceSign get_LinkPartInfo = new ServiceSign("TAppVineLink.get_LinkPartInfo");
        public static final ServiceSign searchPartCountByBrand = new ServiceSign("TAppVineLink.searchPartCountByBrand");
        public static final ServiceSign searchPartCountByCusBrand = new ServiceSign("TAppVineLink.searchPartCountByCusBrand");
    }
}
