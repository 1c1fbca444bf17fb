package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.bo.CusNotFindException;

/** The brands a supplier shares with its customers (CusShareBrand), and the codes they know each other by. */
@Component
public class TAppCusShareBrand implements IService {

    /** The code the supplier's company gives the calling company among its customers; empty when none. */
    public static String GetMyCusCode(IHandle handle, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.getString("Code_");
    }

    /** The company (VineCorp_) of the calling company's customer of this code; an unknown customer stops the call. */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.openReadonly();
        if (query.eof())
            throw new CusNotFindException(cusCode);
        return query.getString("VineCorp_");
    }

    /**
     * The suppliers in use; with Filter only the ones linked to a company of this program
     * (VineCorp_), whose shared data (their BOMs, say) can be read.
     */
    @Description("上游供应商")
    public DataSet GetSupList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,ShortName_,VineCorp_,Contact_,Mobile_,Tel1_ from %s", "supinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false);
        if (headIn.getBoolean("Filter"))
            where.neq("VineCorp_", "");
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The customers in use that are companies of this program (VineCorp_), by code. */
    @Description("下游客户")
    public DataSet GetCusList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,ShortName_,VineCorp_,Contact_,Mobile_,Tel1_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false).neq("VineCorp_", "").build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** The brands the company shares with the customer company CusCorpNo_ (as TAppSCMBrand.getShareBrand). */
    @Description("上游分享的品牌")
    public DataSet GetSupBrands(IHandle handle, DataRow headIn) {
        return new site.obvoro.common.scm.services.TAppSCMBrand().getShareBrand(handle, headIn);
    }

    /** Deletes a brand that no part uses, with its grants to customers. */
    @Description("删除品牌")
    @DataValidate(value = "Brand_", message = "商品品牌不能为空！")
    public DataSet Delete(IHandle handle, DataRow headIn) throws DataValidateException {
        String brand = headIn.getString("Brand_");
        MysqlQuery brands = open(handle, "SCMSupBrand", brand);
        DataValidateException.stopRun(String.format("找不到品牌：%s", brand), brands.eof());
        DataValidateException.stopRun(String.format("品牌 %s 已被商品使用，不允许删除！", brand),
                !open(handle, "PartInfo", brand).eof());
        MysqlQuery shares = open(handle, "CusShareBrand", brand);
        while (!shares.eof())
            shares.delete();
        brands.delete();
        return new DataSet().setOk();
    }

    /** Takes the logo off the brand, and out of the file storage. */
    @Description("删除品牌Logo")
    @DataValidate(value = "Brand_", message = "商品品牌不能为空！")
    public DataSet delImageUrl(IHandle handle, DataRow headIn) throws DataValidateException {
        String brand = headIn.getString("Brand_");
        MysqlQuery brands = open(handle, "SCMSupBrand", brand);
        DataValidateException.stopRun(String.format("找不到品牌：%s", brand), brands.eof());
        DataValidateException.stopRun(String.format("品牌 %s 没有Logo", brand), !brands.hasValue("BrandLogo_"));
        MongoOSS.delete(brands.getString("BrandLogo_"));
        brands.edit();
        brands.setValue("BrandLogo_", "");
        brands.post();
        return new DataSet().setOk();
    }

    private static MysqlQuery open(IHandle handle, String table, String brand) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", brand).build();
        return query.open();
    }
}
