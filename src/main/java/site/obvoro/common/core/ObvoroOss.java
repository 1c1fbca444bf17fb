package site.obvoro.common.core;

import cn.cerc.db.mongo.MongoOSS;

/** The program's file storage (OSS). */
public class ObvoroOss {

    /** The address the stored files are served at. */
    public static String host() {
        return MongoOSS.site();
    }

    /** The address of a stored file: a path under the storage's site, or an address as it stands. */
    public static String getCommonFile(String address) {
        if (address == null || address.isEmpty() || address.contains("://") || address.startsWith(MongoOSS.site() + "/"))
            return address;
        return MongoOSS.site() + (address.startsWith("/") ? "" : "/") + address;
    }
}
