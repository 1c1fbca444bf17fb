package site.obvoro.common;

import cn.cerc.db.core.ServerConfig;

/** The settings of the program as a product (application.properties). */
public class MyConfig {
    private static final MyConfig product = new MyConfig();

    public static MyConfig product() {
        return product;
    }

    /** The system name printed at the top of the program's PDF reports (product.pdfSysName). */
    public String pdfSysName() {
        return ServerConfig.getProperty("product.pdfSysName", "Obvoro ERP");
    }
}
