/*
 * Product endpoints for the current account's parts joined to stock: a count, a paged listing, and
 * single-item lookups by standard code or by old code. Every query is limited to
 * handle.getCorpNo() and opened read-only. Each result is returned with a message, a state flag
 * and storage disabled. Each returned item row gets an OutUP2_ column set to 0. The two lookups by
 * code join t_entrust_partstock, whose snake_case columns are aliased back to Stock_. The count
 * and the listing join PartStock.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * 定制客户商品相关的Api
 */
@Description("此服务为星海商贸定制")
@Component("product")
public class ApiProductInfo implements IService {

    @Description("获取商品总数量")
    public DataSet total(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Because of the inner join, parts without a PartStock row are not counted, so the total
        // matches what list can page through.
        query.add("select count(*) as Total_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_",
                "PartStock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();

        DataSet dataSet = new DataSet();
        dataSet.head().setValue("Total_", query.getInt("Total_"));
        return dataSet.setMessage("success").setState(1).disableStorage();
    }

    @Description("分页获取商品信息")
    @DataValidate("PageNo_")
    public DataSet list(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // Pages start at zero and hold 99 rows each: PageNo_ 0 reads rows 0 to 98, and PageNo_ 2
        // starts at offset 198.
        int offset = headIn.getInt("PageNo_") * 99;

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.OldCode_,pi.Desc_,pi.Spec_,pi.ListUP_,ps.Stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_",
                "PartStock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).build();
        // Ordering by code keeps page boundaries stable between calls; without it, offset paging
        // could repeat or skip parts.
        query.add("order by pi.Code_");
        query.sql().setOffset(offset);
        query.sql().setMaximum(99);
        query.openReadonly();

        // The requested page number is copied into the output head so the caller can tell which
        // page it received.
        query.head().setValue("PageNo_", headIn.getInt("PageNo_"));
        while (query.fetch()) {
            query.setValue("OutUP2_", 0);
        }
        return query.setMessage("success").setState(1).disableStorage();
    }

    @Description("使用标准料号获取单个商品信息")
    @DataValidate("PartCode_")
    public DataSet get(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String partCode = headIn.getString("PartCode_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.OldCode_,pi.Desc_,pi.Spec_,pi.ListUP_,ps.stock_ as Stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.corp_no_=pi.CorpNo_ and ps.code_=pi.Code_",
                "t_entrust_partstock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo())
                .eq("pi.Code_", partCode).build();
        query.openReadonly();
        // No row means this account has no such code, or the code has no stock row. The caller
        // then gets state 0 instead of an empty success.
        if (query.eof()) {
            return query.setMessage("failure 商品信息不存在").setState(0).disableStorage();
        }
        while (query.fetch()) {
            query.setValue("OutUP2_", 0);
        }
        return query.setMessage("success").setState(1).disableStorage();
    }

    @Description("使用旧的料号获取单个商品信息")
    @DataValidate("OldCode_")
    public DataSet download(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String oldCode = headIn.getString("OldCode_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.OldCode_,pi.Desc_,pi.Spec_,pi.ListUP_,ps.stock_ as Stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.corp_no_=pi.CorpNo_ and ps.code_=pi.Code_",
                "t_entrust_partstock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo())
                .eq("pi.OldCode_", oldCode).build();
        query.openReadonly();
        if (query.eof()) {
            return query.setMessage("failure 商品信息不存在").setState(0).disableStorage();
        }
        while (query.fetch()) {
            query.setValue("OutUP2_", 0);
        }
        return query.setMessage("success").setState(1).disableStorage();
    }

    /**
     * Builds a sample list request for page 0 and prints it as JSON.
     */
    public static void main(String[] args) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("PageNo_", 0);
        System.out.println(dataIn.json());
    }
}
