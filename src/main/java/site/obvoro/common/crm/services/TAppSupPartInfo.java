package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.scm.bo.SupNotFindException;

/** The parts of a linked supplier, as the company sees them. */
@Description("上游商品资料")
@Component
public class TAppSupPartInfo implements IService {

    /**
     * The parts in use of the supplier SupCode_ (PartCode_, with their fields), of Brand_ when
     * given, whose code, name or spec holds SearchText_, at most MaxRecord_; each with the
     * company's part linked to it (CusPart_ and Code_, empty when none, part_sup).
     */
    @Description("取得上游商品列表")
    public DataSet getSupPartList(IHandle handle, DataRow headIn) throws SupNotFindException, DataValidateException {
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空！", supCode.isEmpty());
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_ as PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,");
        query.add("pi.Unit_,pi.FileNum_,ifnull(ps.PartCode_,'') as CusPart_,ifnull(ps.PartCode_,'') as Code_");
        query.add("from %s pi left join (select * from %s", "PartInfo", "part_sup");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCorpNo_", supCorpNo).build();
        query.add(") ps on ps.SupPart_=pi.Code_");
        SqlWhere where = query.addWhere().eq("pi.CorpNo_", supCorpNo).lt("pi.Used_", 2);
        if (headIn.hasValue("Brand_"))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("pi.Code_", text).or().like("pi.Desc_", text).or().like("pi.Spec_", text);
        }
        where.build();
        query.add("order by pi.Code_");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        return query.setOk();
    }
}
