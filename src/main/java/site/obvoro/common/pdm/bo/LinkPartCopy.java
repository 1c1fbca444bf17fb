package site.obvoro.common.pdm.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.crm.services.TAppCusShareBrand;

/**
 * Takes the parts of a brand of a linked company (an upstream supplier or a downstream customer)
 * into the parts of the signed-in company, under the same codes: the ones it has not taken yet
 * (part_cus of the other company names the taking company), in use and not model parts.
 */
public class LinkPartCopy {
    private static final String[] FIELDS = { "Desc_", "Spec_", "Unit_", "Brand_", "Class1_", "Class2_", "Class3_",
            "BoxUnit_", "BoxNum_", "Barcode_", "OutUP_", "OutUP2_", "ListUP_", "VipUP_", "Remark_", "Classify_", "Marque_" };

    /** The number of parts taken; supCode, when given, names the other company as the parts' supplier. */
    public static int copy(IHandle handle, String fromCorpNo, String brand, String supCode) {
        return copy(handle, fromCorpNo, brand, supCode, false);
    }

    /** As copy, of the model parts (Classify_ 1) when models, else of the others. */
    public static int copy(IHandle handle, String fromCorpNo, String brand, String supCode, boolean models) {
        MysqlQuery from = new MysqlQuery(handle);
        from.add("select * from %s pi", "PartInfo");
        SqlWhere where = from.addWhere().eq("pi.CorpNo_", fromCorpNo).eq("pi.Brand_", brand).lt("pi.Used_", 2)
                .gte("pi.UPControl_", 0);
        (models ? where.eq("pi.Classify_", 1) : where.neq("pi.Classify_", 1)).build();
        from.add("and not exists(select * from %s pc where pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_", "part_cus");
        from.add("and pc.CusCorpNo_=?)").sqlText().addParam(handle.getCorpNo());
        from.openReadonly();
        MysqlQuery mine = new MysqlQuery(handle);
        MysqlQuery link = new MysqlQuery(handle);
        while (from.fetch()) {
            String code = from.getString("Code_");
            mine.clear();
            mine.add("select * from %s", "PartInfo");
            mine.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            mine.open();
            if (mine.eof()) {
                mine.append();
                mine.setValue("CorpNo_", handle.getCorpNo());
                mine.setValue("Code_", code);
                for (String field : FIELDS)
                    mine.setValue(field, from.getValue(field));
                mine.setValue("InUP_", from.getDouble("OutUP_"));
                mine.setValue("SupCode_", supCode == null ? "" : supCode);
                mine.setValue("AppUser_", handle.getUserCode());
                mine.setValue("AppDate_", new Datetime());
                mine.post();
            }
            link.clear();
            link.add("select * from %s where 1=0", "part_cus");
            link.open();
            link.append();
            link.setValue("CorpNo_", fromCorpNo);
            link.setValue("PartCode_", code);
            link.setValue("CusCorpNo_", handle.getCorpNo());
            link.setValue("CusCode_", TAppCusShareBrand.GetMyCusCode(handle, fromCorpNo));
            link.setValue("CusPart_", code);
            link.post();
            if (supCode != null) {
                link.clear();
                link.add("select * from %s where 1=0", "part_sup");
                link.open();
                link.append();
                link.setValue("CorpNo_", handle.getCorpNo());
                link.setValue("SupCode_", supCode);
                link.setValue("SupCorpNo_", fromCorpNo);
                link.setValue("SupPart_", code);
                link.setValue("PartCode_", code);
                link.post();
            }
        }
        return from.size();
    }

    /** My parts of the brand taken from the supplier company (part_sup): PartCode_ and the supplier's SupPart_. */
    public static MysqlQuery linked(IHandle handle, String supCorpNo, String brand) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ps.PartCode_,ps.SupPart_ from %s ps", "part_sup");
        query.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.PartCode_", "PartInfo");
        query.addWhere().eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo).eq("pi.Brand_", brand).build();
        query.openReadonly();
        return query;
    }
}
