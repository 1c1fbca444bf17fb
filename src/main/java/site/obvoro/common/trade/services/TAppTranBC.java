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
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.crm.entity.MySupCorpInfo;

/** Sales orders (BC): a head (TranB1H) and its lines (TranB1B). */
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

    /**
     * The lines of the sales notes in force that the supplier SupCode_ (a company of this program)
     * made out to me, in the dates TBDate_From..TBDate_To (TBNo_ narrows): SupPart_ is the
     * supplier's part, PartCode_ mine taken from it (part_sup), empty when none; state 0 keeps the
     * lines with a part of mine, 1 the ones without.
     */
    public DataSet Search_Super_BC_Detiles(IHandle handle, DataRow headIn) throws SupNotFindException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), headIn.getString("SupCode_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,b.It_,b.PartCode_ as SupPart_,ifnull(ps.PartCode_,'') as PartCode_,");
        query.add("b.Desc_,b.Spec_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_");
        query.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B", "TranB1H");
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        query.add("left join %s ps on ps.CorpNo_=c.VineCorp_ and ps.SupCorpNo_=h.CorpNo_ and ps.SupPart_=b.PartCode_",
                "part_sup");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", supCorpNo).eq("c.VineCorp_", handle.getCorpNo()).eq("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            where.like("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getString("TBDate_From"), headIn.getString("TBDate_To"));
        if ("0".equals(headIn.getString("state")))
            where.raw("ps.PartCode_ is not null");
        else if ("1".equals(headIn.getString("state")))
            where.raw("ps.PartCode_ is null");
        where.build();
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        query.openReadonly();
        return query.setOk();
    }
}
