/*
 * Maintains the numbered bank accounts kept for one supplier in sup_bank_info, scoped to the
 * caller's corporation, and keeps the supplier master record's bank fields equal to account number
 * 1. download reads the list, while append, modify and delete change it and call updateSupInfo
 * when row 1 is created, edited or may have shifted. The It_ sequence starts at 1: append takes
 * the current highest plus one, and delete renumbers the remaining rows so no gap is left. Each
 * method reads its input from the request head and returns true when it does not throw.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;

@Description(value = "供应商资料登记更多联系人")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-25", main = "张三")
public class SvrSupBank extends CustomService {

    /**
     * Returns every account row of the supplier, or only the one numbered It_ when that field is
     * supplied; an empty SupCode_ is not rejected here and simply matches rows carrying that code.
     */
    public boolean download() {
        var headIn = this.dataIn().head();
        var supCode = headIn.getString("SupCode_");
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "sup_bank_info");
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("SupCode_", supCode);
        if (headIn.hasValue("It_")) {
            where.eq("It_", headIn.getInt("It_"));
        }
        where.build();
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean append() throws DataValidateException, SupNotFindException {
        var headIn = this.dataIn().head();
        var supCode = headIn.getString("SupCode_");
        // Four required fields; each stopRun throws DataValidateException with its message when
        // its condition is true, so nothing is read or written for incomplete input.
        DataValidateException.stopRun("供应商代码不允许为空", Utils.isEmpty(supCode));
        DataValidateException.stopRun("银行名称不允许为空", !headIn.hasValue("Name_"));
        DataValidateException.stopRun("户名不允许为空", !headIn.hasValue("AccountBank_"));
        DataValidateException.stopRun("银行帐号不允许为空", !headIn.hasValue("AccountNo_"));

        var name = headIn.getString("Name_");
        var accountBank = headIn.getString("AccountBank_");
        var accountNo = headIn.getString("AccountNo_");

        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("SupCode_", supCode);
        where.build();
        // Descending order puts the highest It_ first, so the first record gives the next number:
        // with rows 1, 2 and 3 it reads 3 and assigns 4, and with no rows eof is true and the new
        // row gets 1.
        cdsTmp.add("order by It_ desc");
        cdsTmp.open();
        var it = cdsTmp.eof() ? 1 : cdsTmp.getInt("It_") + 1;
        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", this.getCorpNo());
        cdsTmp.setValue("SupCode_", supCode);
        cdsTmp.setValue("It_", it);
        cdsTmp.setValue("Code_", headIn.getString("Code_"));
        cdsTmp.setValue("Name_", name);
        cdsTmp.setValue("AccountBank_", accountBank);
        cdsTmp.setValue("AccountNo_", accountNo);
        cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        cdsTmp.setValue("UpdateUser_", this.getUserCode());
        // On creation the update and application stamps both get the current user and time.
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.setValue("AppUser_", this.getUserCode());
        cdsTmp.post();

        // Only the first account is mirrored into the supplier record; the row is posted before
        // this call, so a missing supplier raises SupNotFindException after the insert.
        if (it == 1) {
            this.updateSupInfo(supCode, name, accountNo);
        }
        return true;
    }

    public boolean modify() throws SupNotFindException, DataValidateException {
        var headIn = this.dataIn().head();
        var supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空", Utils.isEmpty(supCode));

        // It_ is read as text so emptiness can be checked, then parsed with Integer.parseInt,
        // which throws NumberFormatException for non-numeric text.
        var it = headIn.getString("It_");
        DataValidateException.stopRun("序不允许为空", Utils.isEmpty(it));
        DataValidateException.stopRun("银行名称不允许为空", !headIn.hasValue("Name_"));
        DataValidateException.stopRun("户名不允许为空", !headIn.hasValue("AccountBank_"));
        DataValidateException.stopRun("银行帐号不允许为空", !headIn.hasValue("AccountNo_"));

        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("SupCode_", supCode);
        where.eq("It_", Integer.parseInt(it));
        where.build();
        cdsTmp.open();
        // When no row matches the supplier and It_, nothing is changed and the method still
        // returns true.
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            cdsTmp.setValue("Code_", headIn.getString("Code_"));
            cdsTmp.setValue("Name_", headIn.getString("Name_"));
            cdsTmp.setValue("AccountBank_", headIn.getString("AccountBank_"));
            cdsTmp.setValue("AccountNo_", headIn.getString("AccountNo_"));
            cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
            // Editing account 1 re-syncs the supplier's bank name and account number; edits to
            // other rows leave the supplier record untouched.
            if (Integer.parseInt(it) == 1) {
                this.updateSupInfo(supCode, headIn.getString("Name_"), headIn.getString("AccountNo_"));
            }
        }
        return true;
    }

    public boolean delete() throws SupNotFindException, DataValidateException {
        var supCode = this.dataIn().head().getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空", Utils.isEmpty(supCode));
        var it = this.dataIn().head().getString("It_");
        DataValidateException.stopRun("序不允许为空", Utils.isEmpty(it));

        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "sup_bank_info");
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("SupCode_", supCode);
        where.eq("It_", Integer.parseInt(it));
        where.build();
        cdsTmp.open();
        // A missing row is ignored, but the renumbering below still runs.
        if (!cdsTmp.eof()) {
            cdsTmp.delete();
        }
        // clear resets the query so the same object can reload every remaining row of the supplier
        // without the It_ condition.
        cdsTmp.clear();
        cdsTmp.add("select * from %s", "sup_bank_info");
        var whereAll = cdsTmp.addWhere();
        whereAll.eq("CorpNo_", this.getCorpNo());
        whereAll.eq("SupCode_", supCode);
        whereAll.build();
        cdsTmp.open();
        // With no accounts left, the supplier's bank fields are blanked with empty strings.
        if (cdsTmp.eof()) {
            this.updateSupInfo(supCode, "", "");
        } else
            // 重新编排序号，并以第一条同步供应商资料
            while (cdsTmp.fetch()) {
                cdsTmp.edit();
                // recNo is the 1-based position in the loaded result, so rows 1, 3 and 4 left
                // after deleting 2 become 1, 2 and 3.
                cdsTmp.setValue("It_", cdsTmp.recNo());
                cdsTmp.post();
                if (cdsTmp.recNo() == 1) {
                    this.updateSupInfo(supCode, cdsTmp.getString("Name_"), cdsTmp.getString("AccountNo_"));
                }
            }
        return true;
    }

    /**
     * Loads the supplier by code, throwing SupNotFindException if it is absent, and stores the
     * bank name as SupAccountBank_ and the account number as SupAccountNo_, both trimmed.
     */
    private void updateSupInfo(String supCode, String name, String accountNo) throws SupNotFindException {
        EntityOne.open(this, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new SupNotFindException(supCode))
                .update(item -> {
                    item.setSupAccountBank_(name.trim());
                    item.setSupAccountNo_(accountNo.trim());
                });
    }
}
