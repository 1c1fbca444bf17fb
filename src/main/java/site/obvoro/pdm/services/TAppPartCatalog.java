/*
 * Serves the current user's shopping cart in the ShoppingCart table, scoped by corporation and
 * user code. getShoppingDetail lists the rows with a free-item flag and live stock. modify makes
 * the stored cart match the posted rows: it deletes rows absent from dataIn, checks box
 * quantities, then updates or appends, and returns the resulting cart. validateBoxSales is static
 * so other services can apply the same check.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockTotal;

// 商城查看购物车

@Component
@Scope("prototype")
// 购物车
public class TAppPartCatalog extends CustomService {

    public IStatus getShoppingDetail(DataSet dataIn, DataSet dataOut) {
        var sql = new MysqlQuery(this);
        sql.add("select sc.* from %s sc ", "ShoppingCart");
        sql.add("where sc.CorpNo_='%s' and sc.UserCode_='%s'", this.getCorpNo(), this.getUserCode());
        sql.open();
        while (sql.fetch()) {
            dataOut.append();
            dataOut.copyRecord(sql.current());
            // A row counts as free when its SpareNum_ is above zero. Stock_ is looked up per part
            // through GetStockTotal, one call per row.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
            dataOut.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(),
                            sql.getString("PartCode_")));

        }

        return success();
    }

    public IStatus modify(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        var sql = new MysqlQuery(this);
        sql.add("select * from %s", "ShoppingCart");
        sql.add(" where CorpNo_='%s' and UserCode_='%s'", getCorpNo(), getUserCode());
        sql.open();
        while (sql.fetch()) {
            // Rows are matched by UID_, and any stored row whose UID_ is missing from dataIn is
            // deleted.
            if (!dataIn.locate("UID_", sql.getString("UID_"))) {
                sql.delete();
            }
        }

        TAppPartCatalog.validateBoxSales(this, dataIn);

        // locate in the loop above moves the dataIn cursor, so it is rewound before the rows are
        // walked.
        dataIn.first();
        while (dataIn.fetch()) {
            if (sql.locate("UID_", dataIn.getString("UID_"))) {
                sql.edit();
                // Existing rows take only quantity, amount and rate fields; price, description and
                // the other columns keep their stored values.
                sql.copyRecord(dataIn.current(),
                        "Num_", "SpareNum_", "OriAmount_", "Rate1_", "Num1_");
            } else {
                sql.append();
                sql.copyRecord(dataIn.current(), "PartCode_",
                        "Desc_", "Spec_",
                        "Unit_", "Num_", "SpareNum_",
                        "GoodUP_", "Discount_",
                        "OriUP_", "OriAmount_",
                        "UPControl_",
                        "Remark_", "CWCode_", "CurStock_",
                        "Unit1_", "Rate1_", "Num1_", "SPNo_", "BoxSales_"
                );
                // New rows are stamped with the caller's corporation and user so that later reads
                // of this cart find them.
                sql.setValue("CorpNo_", this.getCorpNo());
                sql.setValue("UserCode_", this.getUserCode());
            }
            sql.post();
        }
        dataOut.appendDataSet(sql);
        return success();
    }

    public static void validateBoxSales(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty dataIn returns before any PartInfo query is made.
        if (dataIn.eof())
            return;
        List<String> partCode = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            partCode.add(dataIn.getString("PartCode_"));
        }
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        bq.byRange("Code_", partCode.toArray(new String[partCode.size()]));
        bq.add("select * from %s", "PartInfo");
        MysqlQuery cdsTmp = bq.open();
        String msg = "";
        dataIn.first();
        while (dataIn.fetch()) {
            if (cdsTmp.locate("Code_", dataIn.getString("PartCode_"))) {
                // Only parts with BoxSales_ set are checked, and parts not found in PartInfo are
                // skipped. With a BoxNum_ of 12, a Num_ of 30 leaves a remainder of 6 and is
                // reported, while a Num_ of 36 passes.
                if (cdsTmp.getBoolean("BoxSales_")
                        && dataIn.getDouble("Num_") % cdsTmp.getDouble("BoxNum_") != 0) {
                    msg += String.format("\u5546\u54c1 [%s,%s] \u5df2\u5f00\u542f\u6309\u5355\u4f4d\u5305\u88c5\u91cf\u500d\u6570\u9500\u552e\uff0c\u6570\u91cf\u4fee\u6539\u6709\u8bef\uff0c\u5fc5\u987b\u4e3a\u5305\u88c5\u91cf %s \u7684\u500d\u6570\uff01<br/>",
                            dataIn.getString("Desc_"), dataIn.getString("Spec_"), cdsTmp.getDouble("BoxNum_"));
                }
            }
        }
        // All offending lines are gathered first, so a single exception lists every one of them.
        DataValidateException.stopRun(msg, !"".equals(msg));
    }
}
