// Stand-in for the framework: names the program's system books and tables, from the settings.
package cn.cerc.mis.core;

import cn.cerc.db.core.ServerConfig;

public class SystemTable {

    /** The company whose book holds the shared master data (setting manage.book). */
    public String getManageBook() {
        return ServerConfig.getProperty("manage.book", "000000");
    }

    /** The table of the users signed in, one record a sign-in (ParamValue_: the customer code it came by). */
    public String getCurrentUser() {
        return "s_currentuser";
    }
}
