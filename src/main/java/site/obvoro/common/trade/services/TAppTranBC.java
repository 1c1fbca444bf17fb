package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.cache.UserList;

/** Sales orders (BC). */
@Component
public class TAppTranBC implements IService {

    /**
     * The changes logged on documents (TBChangeLog) of a type (TB_) and field (Field_), made from
     * DateFrom_ to DateTo_, of a document (TBNo_) or user (AppUser_), or whose number or log holds
     * SearchText_; newest first, with the part the log names after its "`" and the user's name.
     */
    @Description("单据变更记录")
    public DataSet searchSaleLog(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "TBChangeLog");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        for (String field : new String[] { "TB_", "Field_", "TBNo_", "AppUser_" })
            if (headIn.hasValue(field))
                where.eq(field, headIn.getString(field));
        if (headIn.hasValue("DateFrom_"))
            where.between("AppDate_", headIn.getString("DateFrom_") + " 00:00:00",
                    headIn.getString("DateTo_") + " 23:59:59");
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("TBNo_", text).or().like("Log_", text);
        }
        where.build();
        query.add("order by AppDate_ desc,UID_ desc");
        query.openReadonly();

        DataSet dataOut = new DataSet();
        MysqlQuery part = new MysqlQuery(handle);
        for (DataRow row : query) {
            dataOut.append().copyRecord(row);
            String log = row.getString("Log_");
            String partCode = log.contains("`") ? log.substring(log.lastIndexOf('`') + 1) : "";
            dataOut.setValue("PartCode_", partCode);
            part.clear();
            part.add("select Desc_,Spec_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
            part.openReadonly();
            dataOut.setValue("Desc_", part.getString("Desc_"));
            dataOut.setValue("Spec_", part.getString("Spec_"));
            dataOut.setValue("AppName_", UserList.getName(row.getString("AppUser_")));
        }
        return dataOut.setOk();
    }
}
