package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.PyIme;

/** The brands of the company's parts (SCMSupBrand). */
@Component
public class TAppSCMBrand implements IService {

    /** The brands in use (not disabled), by name. */
    @Description("取得品牌列表")
    public DataSet GetBrandList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Brand_,PYCode_ from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false).build();
        query.add("order by Brand_");
        query.openReadonly();
        return query.setOk();
    }

    /** The brand of the head's Brand (one record, none when it stands not). */
    @Description("查询品牌")
    public DataSet Search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", headIn.getString("Brand")).build();
        query.openReadonly();
        return query.setOk();
    }

    /** The brands in use, in their order of display (It_), then by name. */
    @Description("品牌列表")
    public DataSet Search_Brand(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Brand_,PYCode_,BrandLogo_,It_ from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false).build();
        query.add("order by It_,Brand_");
        query.openReadonly();
        return query.setOk();
    }

    /** Adds the brand of Brand_, owned by the company, last in the order of display. */
    @Description("增加品牌")
    @DataValidate(value = "Brand_", message = "商品品牌不能为空！")
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        String brand = headIn.getString("Brand_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.open();
        DataValidateException.stopRun(String.format("品牌 %s 已经存在，不允许重复增加！", brand), query.locate("Brand_", brand));
        int it = 0;
        for (DataRow row : query)
            it = Math.max(it, row.getInt("It_"));
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("BrandCorpNo_", handle.getCorpNo());
        query.setValue("Brand_", brand);
        query.setValue("It_", it + 1);
        query.setValue("PYCode_", PyIme.GetShortCode(brand));
        query.copyRecord(headIn, "ShareMode_", "Disable_", "StockShare_", "Remark_", "BrandLogo_");
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("UpdateKey_", Utils.newGuid());
        query.post();
        return new DataSet().setOk();
    }

    /**
     * Changes the brand of Brand_; the logo only when a new one is given. A brand no longer shared
     * (ShareMode_ 0) loses the grants of the customers it was shared with (CusShareBrand).
     */
    @Description("修改品牌")
    @DataValidate(value = "Brand_", message = "商品品牌不能为空！")
    public DataSet Modify(IHandle handle, DataRow headIn) throws DataValidateException {
        String brand = headIn.getString("Brand_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", brand).build();
        query.open();
        DataValidateException.stopRun(String.format("找不到品牌：%s", brand), query.eof());
        query.edit();
        query.copyRecord(headIn, "It_", "Remark_", "Disable_", "ShareMode_", "StockShare_");
        if (headIn.hasValue("BrandLogo_"))
            query.setValue("BrandLogo_", headIn.getString("BrandLogo_"));
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.post();
        if (headIn.getInt("ShareMode_") == 0) {
            MysqlQuery shares = new MysqlQuery(handle);
            shares.add("select * from %s", "CusShareBrand");
            shares.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Brand_", brand).build();
            shares.open();
            while (!shares.eof())
                shares.delete();
        }
        return new DataSet().setOk();
    }

    /** The brands the company shares (CusShareBrand, CusCode_ the customer's company) with the company CusCorpNo_. */
    @Description("分享给客户的品牌")
    @DataValidate(value = "CusCorpNo_", message = "客户企业编号不能为空！")
    public DataSet getShareBrand(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct Brand_ from %s", "CusShareBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCode_", headIn.getString("CusCorpNo_")).build();
        query.add("order by Brand_");
        query.openReadonly();
        return query.setOk();
    }
}
