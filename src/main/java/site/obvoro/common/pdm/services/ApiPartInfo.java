package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The company's parts as linked companies ask for them: its parts that another company took into
 * its own part list are those of part_cus (PartCode_ here, CusPart_ at CusCorpNo_).
 */
@Description("商品资料接口")
@Component
public class ApiPartInfo implements IService {

    /** The number (Num_) of the company's parts of Brand_ that the company SupCorpNo_ has taken. */
    @Description("取得下游已下载商品笔数")
    public DataSet getDownloadCusCount(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as Num_ from %s pc", "part_cus");
        query.add("inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_", "PartInfo");
        query.addWhere().eq("pc.CorpNo_", handle.getCorpNo()).eq("pc.CusCorpNo_", headIn.getString("SupCorpNo_"))
                .eq("pi.Brand_", headIn.getString("Brand_")).lt("pi.Used_", 2).neq("pi.Classify_", 1).build();
        return count(query);
    }

    /** The number (Num_) of the company's parts of Brand_ in use that the company SupCorpNo_ has not taken yet. */
    @Description("取得下游未下载商品笔数")
    public DataSet getUnDownloadCusCount(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as Num_ from %s pi", "PartInfo");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Brand_", headIn.getString("Brand_"))
                .lt("pi.Used_", 2).gte("pi.UPControl_", 0).neq("pi.Classify_", 1).build();
        query.add("and not exists(select * from %s pc", "part_cus");
        query.addWhere().eq("pc.CusCorpNo_", headIn.getString("SupCorpNo_")).build();
        query.add("and pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_)");
        return count(query);
    }

    /**
     * The company's parts that the customer company CusCorpNo_ keeps as its part CusPart_, with the
     * company (Code_, ShortName_) they belong to.
     */
    @Description("取得上游对照料号")
    public DataSet getSupPart(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pc.CorpNo_ as Code_,oi.ShortName_,pi.Code_ as PartCode_,pi.Brand_,pi.Unit_,pi.FileNum_,");
        query.add("pi.UpdateUser_,pi.UpdateDate_,pi.AppUser_,pi.AppDate_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        query.add("from %s pc inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_", "part_cus",
                "PartInfo");
        query.add("left join %s oi on oi.CorpNo_=pc.CorpNo_", "ourinfo");
        query.addWhere().eq("pc.CorpNo_", handle.getCorpNo()).eq("pc.CusCorpNo_", headIn.getString("CusCorpNo_"))
                .eq("pc.CusPart_", headIn.getString("CusPart_")).build();
        query.add("order by pi.Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The company's part PartCode_ (no record when there is none). */
    @Description("取得单个商品资料")
    public DataSet openSinglePart(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("PartCode_")).build();
        query.openReadonly();
        return query.setOk();
    }

    private static DataSet count(MysqlQuery query) {
        query.openReadonly();
        DataSet dataOut = new DataSet().setOk();
        dataOut.head().setValue("Num_", query.getInt("Num_"));
        return dataOut;
    }
}
