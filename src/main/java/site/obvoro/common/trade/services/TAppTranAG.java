/*
 * Writes sales return notes and changes their status. append makes a draft: it takes a new number
 * and writes the lines, then the head with the lines' total, in one transaction. update_status
 * moves a draft into force (1) or voids it (-1) and sets Final_ on the head and every line to
 * match. Only a draft (Status_ 0) can change status.
 */
package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;

/** Sales return notes (销售退货单, AG): a head (TranB2H) and its lines (TranB2B). */
@Description("销售退货单")
@Component
@Scope("prototype")
public class TAppTranAG implements IService {
    /**
     * The head fields a caller may set; any other field of the input head is ignored, and a listed
     * field the input lacks is left unset.
     */
    private static final String[] HEAD = { "ID_", "CusCode_", "RecCode_", "SalesCode_", "TB_", "TBDate_", "WHCode_",
            "PayType_", "Currency_", "ExRate_", "Tax_", "CashAmount_", "Remark_" };
    /**
     * The line fields a caller may set, copied the same way as the head's; It_ is not among them,
     * so line numbers are always assigned here.
     */
    private static final String[] BODY = { "PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num1_", "Num_",
            "SpareNum_", "UPControl_", "GoodUP_", "Discount_", "OriUP_", "OriAmount_", "CWCode_", "CurStock_",
            "Remark_" };

    /** A new draft note of the head and lines given; answers its number (TBNo_). */
    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // A note needs a customer and at least one line; either check stops the call before
        // anything is written.
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        DataValidateException.stopRun("单据明细不允许为空！", dataIn.size() == 0);
        // Commit is the last step, so an exception thrown earlier leaves the lines and head
        // uncommitted when the transaction closes.
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = BuildTBNo.CreateOfTB(handle, TBType.AG);
            double total = 0;
            MysqlQuery body = new MysqlQuery(handle);
            // The condition selects no rows; the query is opened only to append new records with
            // the table's columns.
            body.add("select * from %s where 1=0", "TranB2B");
            body.open();
            int it = 0;
            for (DataRow row : dataIn.records()) {
                body.append();
                body.setValue("CorpNo_", handle.getCorpNo());
                body.setValue("TBNo_", tbNo);
                // Lines are numbered 1, 2, 3 in the order they come in.
                body.setValue("It_", ++it);
                for (String field : BODY)
                    if (row.has(field))
                        body.setValue(field, row.getValue(field));
                body.setValue("Final_", false);
                body.post();
                // The head total is the sum of the lines' OriAmount_: lines of 50 and 30 give
                // TOriAmount_ 80.
                total += row.getDouble("OriAmount_");
            }
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s where 1=0", "TranB2H");
            head.open();
            head.append();
            head.setValue("CorpNo_", handle.getCorpNo());
            head.setValue("TBNo_", tbNo);
            for (String field : HEAD)
                if (headIn.has(field))
                    head.setValue(field, headIn.getValue(field));
            // A new note is always a draft, not final, stamped with the user and the time it was
            // made.
            head.setValue("TOriAmount_", total);
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", handle.getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.post();
            tx.commit();
            DataSet result = new DataSet().setOk();
            // The number goes back to the caller so it can open the new note.
            result.head().setValue("TBNo_", tbNo);
            return result;
        }
    }

    /** Sets the status of a note: 1 puts a draft (0) in force, -1 voids a draft. */
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        // Only 1 and -1 pass; 0 or any other value is refused before the table is read.
        DataValidateException.stopRun("状态只能为生效(1)或作废(-1)！", status != 1 && status != -1);
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", "TranB2H");
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        DataValidateException.stopRun(String.format("单据 %s 不存在！", tbNo), head.eof());
        // A note already in force or voided cannot change status here.
        DataValidateException.stopRun(String.format("单据 %s 不是草稿，不允许变更状态！", tbNo), head.getInt("Status_") != 0);
        try (Transaction tx = new Transaction(handle)) {
            head.edit();
            head.setValue("Status_", status);
            // Final_ is true only when the note is put in force; a voided note stays non-final.
            head.setValue("Final_", status == 1);
            head.setValue("UpdateUser_", handle.getUserCode());
            head.setValue("UpdateDate_", new Datetime());
            head.post();
            MysqlQuery body = new MysqlQuery(handle);
            body.add("select * from %s", "TranB2B");
            body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            body.open();
            // Every line gets the same Final_ as the head inside the same transaction, so head and
            // lines agree once it commits.
            while (body.fetch()) {
                body.edit();
                body.setValue("Final_", status == 1);
                body.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
