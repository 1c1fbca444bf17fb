/*
 * Keeps the numbered extra contacts of a supplier in supcontact and copies contact number 1 into
 * the supplier master's contact, mobile and email fields. Reads use a raw query filtered by
 * corporation, while changes go through SupcontactEntity with EntityOne and EntityMany. append
 * numbers a new row after the current highest It_, and delete renumbers the rest from 1, calling
 * updateSupInfo for whichever row ends up first. updateSupInfo writes the master only when a value
 * differs and logs contact and mobile changes to the history.
 */
package site.obvoro.pdm.services;

import java.util.Objects;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.entity.SupcontactEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

@Description(value = "供应商资料登记更多联系人")
@Component
@Scope("prototype")
public class SvrSupContact extends CustomService {

    /**
     * Lists the supplier's contacts, narrowed to one when It_ is given.
     */
    public boolean download() {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "supcontact");
        SqlWhere where = cdsTmp.addWhere();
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

    public boolean append() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空", Utils.isEmpty(supCode));

        // The where is built from the entity class and supplier code, then sorted descending so
        // get(0) holds the highest It_: existing 1 and 2 give 3, and an empty list gives 1.
        var sql = SqlWhere.create(this, SupcontactEntity.class, supCode).build();
        sql.add("order by It_ desc");
        var cdsTmp = EntityMany.open(this, SupcontactEntity.class, sql);
        int it = cdsTmp.isEmpty() ? 1 : cdsTmp.get(0).getIt_() + 1;
        cdsTmp.insert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setSupCode_(supCode);
            item.setIt_(it);
            item.setContact_(headIn.getString("Contact_"));
            item.setEmail_(headIn.getString("Email_"));
            item.setQQ_(headIn.getString("QQ_"));
            item.setMobile_(headIn.getString("Mobile_"));
            item.setRemark_(headIn.getString("Remark_"));
        });

        // Only the first contact feeds the supplier record.
        if (it == 1) {
            this.updateSupInfo(supCode, headIn.getString("Contact_"), headIn.getString("Mobile_"), headIn.getString("Email_"));
        }
        return true;
    }

    public boolean modify() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空", Utils.isEmpty(supCode));

        var it = headIn.getString("It_");
        DataValidateException.stopRun("序不允许为空", Utils.isEmpty(it));
        // update applies only if a row with this supplier and It_ exists; isPresent below tells
        // whether it did, so an unknown It_ changes nothing and the method still returns true.
        var cdsTmp = EntityOne.open(this, SupcontactEntity.class,
                        where -> where.eq("SupCode_", supCode).eq("It_", it))
                .update(item -> {
                    item.setContact_(headIn.getString("Contact_"));
                    item.setEmail_(headIn.getString("Email_"));
                    item.setQQ_(headIn.getString("QQ_"));
                    item.setMobile_(headIn.getString("Mobile_"));
                    item.setRemark_(headIn.getString("Remark_"));
                });
        if (cdsTmp.isPresent()) {
            if (Integer.parseInt(it) == 1) {
                this.updateSupInfo(supCode, headIn.getString("Contact_"), headIn.getString("Mobile_"), headIn.getString("Email_"));
            }
        }
        return true;
    }

    public boolean delete() throws SupNotFindException, DataValidateException {
        var supCode = this.dataIn().head().getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空", Utils.isEmpty(supCode));
        var it = this.dataIn().head().getString("It_");
        DataValidateException.stopRun("序不允许为空", Utils.isEmpty(it));
        // Deleting first means the reload below sees only the remaining rows.
        EntityOne.open(this, SupcontactEntity.class, where -> where.eq("SupCode_", supCode).eq("It_", it))
                .delete();
        var cdsTmp = EntityMany.open(this, SupcontactEntity.class, where -> where.eq("SupCode_", supCode));
        // Each remaining row takes its position in the loaded list as It_, so 1 and 3 left after
        // deleting 2 become 1 and 2; when no rows remain the loop does not run and the supplier
        // record keeps its previous contact.
        for (var item : cdsTmp) {
            item.setIt_(cdsTmp.findRecNo(item));
            item.post();
            if (cdsTmp.findRecNo(item) == 1) {
                this.updateSupInfo(supCode, item.getContact_(), item.getMobile_(), item.getEmail_());
            }
        }
        return true;
    }

    /**
     * Compares the incoming contact, mobile and email with the supplier's stored values and writes
     * only if at least one differs.
     */
    private void updateSupInfo(String supCode, String contact, String mobile, String email) throws SupNotFindException {
        var cdsSup = EntityOne.open(this, SupInfoEntity.class, supCode)
                .isEmptyThrow(() -> new SupNotFindException(supCode));
        SupInfoEntity supInfo = cdsSup.get();
        String contactOld = supInfo.getContact_().orElse("");
        if (!contact.equals(contactOld) || !supInfo.getMobile_().equals(mobile)
                || !Objects.equals(email, supInfo.getEmail_())) {
            // Contact changes are logged only when they differ after trimming, so a
            // whitespace-only difference updates the record without a history entry; email changes
            // are not logged.
            if (!contact.trim().equals(contactOld.trim())) {
                String tempStr = String.format("将供应商 %s 联系人  %s 改为了 %s ", supCode, contactOld, contact);
                HistoryLevel.Year3.append(this, tempStr);
            }
            if (!mobile.equals(supInfo.getMobile_())) {
                String tempStr = String.format("将供应商 %s 手机号码  %s 改为了 %s ", supCode, supInfo.getMobile_(), mobile);
                HistoryLevel.Year3.append(this, tempStr);
            }
            // Contact and mobile are stored trimmed, email as given.
            cdsSup.update(item -> {
                item.setContact_(contact.trim());
                item.setMobile_(mobile.trim());
                item.setEmail_(email);
            });
        }
    }
}
