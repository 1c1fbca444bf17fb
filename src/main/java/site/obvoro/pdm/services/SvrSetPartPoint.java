/*
 * Reads, creates or updates, and deletes the single t_part_point row per company and part code
 * that holds a custom exchange points value (Integral_) and a remark. Each write is passed to
 * PushMallB2C with the affected row: after the local post for inserts and edits, and before the
 * local delete for removals.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.PushMallB2C;

@Description("商品自定义积分设置")
@Component
@Scope("prototype")
public class SvrSetPartPoint extends CustomService {

    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不能为空", Utils.isEmpty(partCode));

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_point");
        query.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), partCode);
        query.open();

        // When no setting exists, the output head stays empty rather than raising an error.
        if (!query.eof()) {
            dataOut().head().copyValues(query.current());
        }
        return true;
    }

    public boolean save() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String partCode = headIn.getString("PartCode_");
        String integral = headIn.getString("Integral_");
        DataValidateException.stopRun("商品编号不能为空", !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun("兑换积分不能为空", !headIn.hasValue("Integral_"));

        String remark = headIn.getString("Remark_");

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_point");
        query.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), partCode);
        query.open();
        // When there is no row yet, one is inserted with both the creation and the update stamps
        // set to the current user and time, then pushed as new.
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("PartCode_", partCode);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.setValue("UpdateUser_", getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.setValue("Integral_", integral);
            query.setValue("Remark_", remark);
            query.post();
            PushMallB2C.appendTPartPoint(getSession(), query.current());
        } else {
            // For an existing row, only the update stamps, Integral_ and Remark_ change; CorpNo_,
            // PartCode_ and the creation stamps keep their values.
            query.edit();
            query.setValue("UpdateUser_", getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.setValue("Integral_", integral);
            query.setValue("Remark_", remark);
            query.post();
            // The branch that ran decides between the append and update pushes, matching whether
            // the row was inserted or edited.
            PushMallB2C.updateTPartPoint(getSession(), query.current());
        }
        return true;
    }

    public boolean delete() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不能为空", !headIn.hasValue("PartCode_"));

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_point");
        query.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), partCode);
        query.open();
        // Deleting a part with no setting is refused with a message instead of silently
        // succeeding.
        DataValidateException.stopRun("当前商品积分已经清空", query.eof());

        // Pushed before delete() because the row is only current until it is removed.
        PushMallB2C.deleteTPartPoint(getSession(), query.current());
        query.delete();
        return true;
    }
}
