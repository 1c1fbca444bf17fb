/*
 * Holds the signs for calling the supplier services, in one nested class for each service class.
 * Each sign's string is the service class name and a method name joined by a dot, as in
 * TAppSCMBrand.Append, and it matches a public method of that service, keeping the method's own
 * capitalisation.
 */
package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the supplier services that the module calls, one holder a service. */
public class ScmServices {

    /**
     * Holds six signs, one for each public method of the brand service, so Search_Brand and
     * getShareBrand keep their mixed casing.
     */
    public static class TAppSCMBrand {
        public static final ServiceSign Append = new ServiceSign("TAppSCMBrand.Append");
        public static final ServiceSign GetBrandList = new ServiceSign("TAppSCMBrand.GetBrandList");
        public static final ServiceSign Modify = new ServiceSign("TAppSCMBrand.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppSCMBrand.Search");
        public static final ServiceSign Search_Brand = new ServiceSign("TAppSCMBrand.Search_Brand");
        public static final ServiceSign getShareBrand = new ServiceSign("TAppSCMBrand.getShareBrand");
    }

    /**
     * Each sync service below has a single sign, and every one of them except TAppSyncSup names
     * the method execute.
     */
    public static class TAppSyncPartImage {
        public static final ServiceSign execute = new ServiceSign("TAppSyncPartImage.execute");
    }

    public static class TAppSyncSup {
        public static final ServiceSign appendFromSup = new ServiceSign("TAppSyncSup.appendFromSup");
    }

    public static class TAppSyncSupImage {
        public static final ServiceSign execute = new ServiceSign("TAppSyncSupImage.execute");
    }

    public static class TAppSyncSupMarque {
        public static final ServiceSign execute = new ServiceSign("TAppSyncSupMarque.execute");
    }

    public static class TAppSyncSupProperty {
        public static final ServiceSign execute = new ServiceSign("TAppSyncSupProperty.execute");
    }
}
