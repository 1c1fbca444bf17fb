/*
 * Imports a customer's consignment sales lines into t_part_way_sale inside one transaction. Each
 * row's part code is passed to GetPartInfo.lookup before its line is written. The line for that
 * order and part is then read, and either appended with its keys and creator fields or opened for
 * edit. Its sale fields are overwritten in both cases. After the loop, a three-month history note
 * is added and the transaction is committed.
 */
package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.mis.other.HistoryLevel;

/** Background tasks of the stocking sheet (备货表) of the consignment sites. */
@Description("备货表后台任务")
@Component
@Scope("prototype")
public class SvrTaskPartPackingStock implements IService {

    /**
     * Keeps the sales lines of a customer's consignment channel (t_part_way_sale), one per order
     * (ManageNo_) and part: a line imported again is replaced. Every part must exist; the import is
     * written to the user's history.
     */
    public DataSet importSaleDetailExcel(IHandle handle, DataSet dataIn)
            throws DataValidateException, PartNotFindException {
        String cusCode = dataIn.head().getString("CusCode_");
        // Both checks run before the transaction opens, so bad input writes nothing.
        DataValidateException.stopRun("客户代码不允许为空！", cusCode.isEmpty());
        DataValidateException.stopRun("导入数据为空，无法导入！", dataIn.size() == 0);
        GetPartInfo parts = new GetPartInfo(handle);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            for (DataRow row : dataIn.records()) {
                parts.lookup(row.getString("PartCode_"));
                // The query object is reused for every row, so its previous SQL and record are
                // cleared before the next select is built.
                ds.clear();
                ds.add("select * from %s", "t_part_way_sale");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("ManageNo_", row.getString("ManageNo_"))
                        .eq("PartCode_", row.getString("PartCode_")).build();
                ds.open();
                // No line yet for this order and part: the keys and AppUser_/AppDate_ are set only
                // here, so a re-imported line keeps its first creator.
                if (ds.eof()) {
                    ds.append();
                    ds.setValue("CorpNo_", handle.getCorpNo());
                    ds.setValue("ManageNo_", row.getString("ManageNo_"));
                    ds.setValue("PartCode_", row.getString("PartCode_"));
                    ds.setValue("AppUser_", handle.getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                } else
                    ds.edit();
                // These fields are written for new and existing lines alike, so a repeated order
                // and part replaces customer, warehouse, date, quantity and price.
                ds.setValue("CusCode_", cusCode);
                ds.setValue("CWCode_", row.getString("CWCode_"));
                ds.setValue("TBDate_", row.getString("TBDate_"));
                ds.setValue("Num_", row.getDouble("Num_"));
                ds.setValue("OriUP_", row.getDouble("OriUP_"));
                ds.post();
            }
            // Without a customer record, the note shows the code itself.
            String cusName = EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                    .map(CusInfoEntity::getShortName_).orElse(cusCode);
            HistoryLevel.Month3.append(handle, String.format("%s 导入了客户 %s 亚马逊销售明细-%s",
                    handle.getSession().getUserName(), cusName, dataIn.head().getString("FileName_")));
            tx.commit();
        }
        // The count is every input row, replaced ones included: three rows, one a repeat, still
        // report 3.
        return new DataSet().setOk().setMessage(String.format("导入销售明细完成，共 %d 笔", dataIn.size()));
    }
}
