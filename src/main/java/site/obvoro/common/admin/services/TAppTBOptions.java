/*
 * Answers whether one document type of the calling company goes through workflow sign-off. It
 * reads TBOptions and puts the flag in the head of an otherwise empty data set.
 */
package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Description("单据选项")
@Component
@Scope("prototype")
public class TAppTBOptions implements IService {

    /** Whether the company sends documents of the type (tb) through the workflow (TBOptions); off when unset. */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select WorkFlowEnabled_ from %s", "TBOptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", headIn.getString("tb")).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        // When the company has no row for the type the flag is false; eof is tested first, so a
        // missing row's column is never read.
        dataOut.head().setValue("WorkFlowEnabled_", !query.eof() && query.getBoolean("WorkFlowEnabled_"));
        return dataOut.setState(1);
    }
}
