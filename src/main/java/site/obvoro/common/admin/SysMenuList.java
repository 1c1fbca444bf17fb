package site.obvoro.common.admin;

import java.util.Optional;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The program's menus and what they show; a menu or card may have sample data registered (sys_sample_data). */
public class SysMenuList {

    /** The sample data registered under the code (a DataSet as JSON), if any. */
    public Optional<DataSet> getSampleData(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Data_ from sys_sample_data");
        query.addWhere().eq("Code_", code).build();
        query.openReadonly();
        if (query.eof() || query.getString("Data_").isEmpty())
            return Optional.empty();
        return Optional.of(DataSet.fromJson(query.getString("Data_")));
    }
}
