package site.obvoro.common.core;

import cn.cerc.db.mongo.MongoOSS;

/** The program's file storage (OSS). */
public class ObvoroOss {

    /** The address the stored files are served at. */
    public static String host() {
        return MongoOSS.site();
    }
}
