/*
 * Gathers the remote service signs the module calls as constants, grouped under a nested holder
 * named after each service. The text of every sign is the holder name, a dot and the method, and
 * callers pass these fields instead of writing the strings.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the administration services that the module calls, one holder a service. */
public class AdminServices {

    /**
     * Only the quoted text reaches the ServiceSign, so renaming a field leaves the called service
     * unchanged.
     */
    public static class ApiLinkCard {
        public static final ServiceSign getGreenAndRedLink = new ServiceSign("ApiLinkCard.getGreenAndRedLink");
        public static final ServiceSign getLinkByCusCode = new ServiceSign("ApiLinkCard.getLinkByCusCode");
        public static final ServiceSign getLinkInfo = new ServiceSign("ApiLinkCard.getLinkInfo");
        public static final ServiceSign getRedLinkCard = new ServiceSign("ApiLinkCard.getRedLinkCard");
    }

    public static class ApiUserInfo {
        public static final ServiceSign searchAllDept = new ServiceSign("ApiUserInfo.searchAllDept");
        public static final ServiceSign searchDept = new ServiceSign("ApiUserInfo.searchDept");
        public static final ServiceSign searchStaff = new ServiceSign("ApiUserInfo.searchStaff");
    }

    public static class SvrApplyLink {
        public static final ServiceSign agreeApply = new ServiceSign("SvrApplyLink.agreeApply");
        public static final ServiceSign agreeApplySup = new ServiceSign("SvrApplyLink.agreeApplySup");
        public static final ServiceSign getApplyList = new ServiceSign("SvrApplyLink.getApplyList");
    }

    public static class SvrLinkShop {
        public static final ServiceSign download = new ServiceSign("SvrLinkShop.download");
        public static final ServiceSign search = new ServiceSign("SvrLinkShop.search");
    }

    public static class SvrPartClass {
        /**
         * GetNameList keeps its capital first letter both in the field and in the quoted name, as
         * Search does below.
         */
        public static final ServiceSign GetNameList = new ServiceSign("SvrPartClass.GetNameList");
    }

    public static class SvrUserLogs {
        public static final ServiceSign Search = new ServiceSign("SvrUserLogs.Search");
    }

    public static class TAppTBOptions {
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }

    /**
     * syncCWCode and generalizePart sit under one holder, so both go to the TAppTaskVineLink
     * service.
     */
    public static class TAppTaskVineLink {
        public static final ServiceSign generalizePart = new ServiceSign("TAppTaskVineLink.generalizePart");
        public static final ServiceSign syncCWCode = new ServiceSign("TAppTaskVineLink.syncCWCode");
    }

    /**
     * TAppUserAccesss, with three s, is used as it stands in both the holder and the sign text.
     */
    public static class TAppUserAccesss {
        public static final ServiceSign getUserByAccess = new ServiceSign("TAppUserAccesss.getUserByAccess");
    }
}
