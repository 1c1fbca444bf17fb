package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.WorkingException;

/**
 * The choices the company keeps for a text field of a table (field_dictionary): the ones it typed
 * (text_) and the program's default ones (default_), each a comma list.
 */
@Component
public class SvrFieldDictionary implements IService {

    /** Saves the choices of the field; the default list is kept from the first save. */
    @Description("保存字段字典")
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        String table = headIn.getString("table");
        String field = headIn.getString("field");
        if (Utils.isEmpty(table) || Utils.isEmpty(field))
            throw new WorkingException("表名和字段名不允许为空！");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "field_dictionary");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("table_", table).eq("field_", field).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("table_", table);
            query.setValue("field_", field);
            query.setValue("default_", headIn.getString("default"));
        } else
            query.edit();
        query.setValue("text_", headIn.getString("text"));
        query.setValue("update_user_", handle.getUserCode());
        query.post();
        return query.setOk();
    }
}
