package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Background tasks over the parts taken from an upstream supplier (part_sup). */
@Description("上下游联接后台任务")
@Component
@Scope("prototype")
public class TAppTaskVineLink implements IService {

    /** My parts taken from the supplier SupCode_ get the supplier's storage location (DefaultCW_). */
    public DataSet syncCWCode(IHandle handle, DataRow headIn) throws SupNotFindException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), headIn.getString("SupCode_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.* from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.PartCode_=pi.Code_", "part_sup");
        query.add("inner join %s sp on sp.CorpNo_=ps.SupCorpNo_ and sp.Code_=ps.SupPart_", "PartInfo");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo).raw("pi.DefaultCW_<>sp.DefaultCW_")
                .build();
        query.add("and sp.DefaultCW_<>''");
        query.open();
        MysqlQuery sup = new MysqlQuery(handle);
        int total = 0;
        while (query.fetch()) {
            sup.clear();
            sup.add("select sp.DefaultCW_ from %s ps", "part_sup");
            sup.add("inner join %s sp on sp.CorpNo_=ps.SupCorpNo_ and sp.Code_=ps.SupPart_", "PartInfo");
            sup.addWhere().eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo)
                    .eq("ps.PartCode_", query.getString("Code_")).build();
            sup.openReadonly();
            query.edit();
            query.setValue("DefaultCW_", sup.getString("DefaultCW_"));
            query.post();
            total++;
        }
        return new DataSet().setOk().setMessage(String.format("同步上游储位完成，共更新 %d 个商品", total));
    }

    /**
     * The parts of the brand taken from the supplier SupCode_ whose purchase price (InUP_) differs
     * from the supplier's factory price (OutUP_): listed, and counted in the message.
     */
    public DataSet generalizePart(IHandle handle, DataRow headIn) throws SupNotFindException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), headIn.getString("SupCode_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.InUP_,sp.OutUP_ as SupOutUP_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.PartCode_=pi.Code_", "part_sup");
        query.add("inner join %s sp on sp.CorpNo_=ps.SupCorpNo_ and sp.Code_=ps.SupPart_", "PartInfo");
        var where = query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo)
                .raw("pi.InUP_<>sp.OutUP_");
        if (headIn.hasValue("Brand_"))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        where.build();
        query.add("order by pi.Code_");
        query.openReadonly();
        return query.setOk().setMessage(String.format("汇总差价商品完成，共 %d 个商品与上游出厂价不同", query.size()));
    }
}
