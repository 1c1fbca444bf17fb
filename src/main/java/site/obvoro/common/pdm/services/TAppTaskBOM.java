/*
 * Copies a supplier's BOMs in force into this company as drafts, and recomputes a part's BOM
 * level. syncSupBOM checks each requested supplier head first. It then writes a new BOMH head
 * under a freshly built number and copies the BOMB, BOML1 and BOML2 lines through copyLines. Part
 * codes are mapped by cusPart. Commit happens only after all lines are done.
 * repairPartInfoBomLevel reads the highest level among a part's materials and writes it plus one
 * into PartInfo.
 */
package site.obvoro.common.pdm.services;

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

/** Queued BOM tasks. */
@Component
@Scope("prototype")
public class TAppTaskBOM implements IService {

    /**
     * Copies the BOMs in force (TBNo_ of the lines) of the upstream supplier's company (SupCorpNo_ of the
     * head) into this company as new drafts: the supplier's parts become the codes this company has for
     * them (part_cus: the supplier's PartCode_ to CusPart_), else stay as they are. Gives the new numbers.
     */
    @Description("同步上游产品BOM")
    public DataSet syncSupBOM(IHandle handle, DataSet dataIn) throws DataValidateException {
        String supCorpNo = dataIn.head().getString("SupCorpNo_");
        // This runs before the transaction opens, so an empty supplier code stops the run before
        // any row is read or written.
        DataValidateException.stopRun("供应商帐套不允许为空！", supCorpNo.isEmpty());
        DataSet dataOut = new DataSet();
        // tx.commit() is reached only after every input line has been copied. A stopRun on, say,
        // the third line leaves before the commit, together with the heads and lines written for
        // the first two.
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow line : dataIn) {
                // Reads the supplier's own rows, because the company passed in is supCorpNo and
                // not this handle's company.
                MysqlQuery srcH = open(handle, "BOMH", supCorpNo, line.getString("TBNo_"));
                // Rejects a missing head and any Status_ other than 1. For example, a supplier
                // draft with Status_ 0 stops the whole run.
                DataValidateException.stopRun(String.format("上游单据 %s 不存在或未生效！", line.getString("TBNo_")),
                        srcH.eof() || srcH.getInt("Status_") != 1);
                // Each input line gets its own new number of type OM, built before the head is
                // appended.
                String tbNo = BuildTBNo.CreateOfTB(handle, TBType.OM);
                // Opening this company's BOMH with the brand-new number gives an empty, editable
                // result that the new head is appended into.
                MysqlQuery newH = open(handle, "BOMH", handle.getCorpNo(), tbNo);
                newH.append();
                newH.setValue("CorpNo_", handle.getCorpNo());
                newH.setValue("TB_", TBType.OM.name());
                newH.setValue("TBNo_", tbNo);
                newH.setValue("TBDate_", new Datetime().getDate());
                newH.setValue("ManageNo_", srcH.getString("ManageNo_"));
                newH.setValue("Remark_", String.format("同步自上游 %s 的 %s", supCorpNo, srcH.getString("TBNo_")));
                // Every copy starts as a draft (0), even though its source had to be in force (1).
                newH.setValue("Status_", 0);
                newH.setValue("AppUser_", handle.getUserCode());
                newH.setValue("AppDate_", new Datetime());
                newH.setValue("UpdateUser_", handle.getUserCode());
                newH.setValue("UpdateDate_", new Datetime());
                newH.post();
                // All three line tables are copied from the same source number to the same new
                // number, one table after another.
                for (String table : new String[] { "BOMB", "BOML1", "BOML2" })
                    copyLines(handle, table, supCorpNo, srcH.getString("TBNo_"), tbNo);
                // One output row per input line, pairing the new number with the supplier's number
                // it came from.
                dataOut.append().setValue("TBNo_", tbNo).setValue("SupTBNo_", srcH.getString("TBNo_"));
            }
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Opens editable, because callers append to it. Line tables are sorted by It_ so that copies
     * keep the source line order; BOMH is read without an order clause.
     */
    private static MysqlQuery open(IHandle handle, String table, String corpNo, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", tbNo).build();
        if (!"BOMH".equals(table))
            query.add("order by It_");
        return query.open();
    }

    private static void copyLines(IHandle handle, String table, String supCorpNo, String srcNo, String tbNo) {
        MysqlQuery src = open(handle, table, supCorpNo, srcNo);
        // Opened on the new number, so it starts empty and only receives appended rows.
        MysqlQuery dest = open(handle, table, handle.getCorpNo(), tbNo);
        for (DataRow row : src) {
            dest.append();
            // Copies every field of the source row first; the settings that follow overwrite the
            // fields that must differ in this company.
            dest.current().copyValues(row);
            // Clears the supplier row's UID_ so that the copied id is not carried into the new
            // row.
            dest.setValue("UID_", null);
            dest.setValue("CorpNo_", handle.getCorpNo());
            dest.setValue("TBNo_", tbNo);
            // Every copied line is marked not final, matching the draft head.
            dest.setValue("Final_", false);
            // Only tables whose rows carry PartCode_ get their part codes mapped; other fields
            // keep their copied values.
            if (row.exists("PartCode_"))
                dest.setValue("PartCode_", cusPart(handle, supCorpNo, row.getString("PartCode_")));
            dest.setValue("AppUser_", handle.getUserCode());
            dest.setValue("AppDate_", new Datetime());
            dest.setValue("UpdateUser_", handle.getUserCode());
            dest.setValue("UpdateDate_", new Datetime());
            dest.post();
        }
    }

    /**
     * Looks up the link the supplier keeps toward this company. If supplier part A100 is linked
     * with CusPart_ X-7, the copy gets X-7. With no link row, or an empty CusPart_, A100 is kept.
     */
    private static String cusPart(IHandle handle, String supCorpNo, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CusPart_ from %s", "part_cus");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("CusCorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
        query.openReadonly();
        return query.eof() || query.getString("CusPart_").isEmpty() ? partCode : query.getString("CusPart_");
    }

    /**
     * Sets the BOM level (BomLevel_) of the part PartCode_ again from its BOMs in force: one level over
     * the highest-placed of their materials, else 0.
     */
    @Description("修复商品料品类别")
    public DataSet repairPartInfoBomLevel(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        MysqlQuery materials = new MysqlQuery(handle);
        // Takes the highest BomLevel_ among the materials and adds one. Materials at levels 0 and
        // 2 give 3.
        materials.add("select max(p.BomLevel_)+1 as Level_ from %s bb", "BOMB");
        // BOML1 rows are joined by company and document number only, so every material line of
        // each matching BOM counts.
        materials.add("inner join %s l1 on l1.CorpNo_=bb.CorpNo_ and l1.TBNo_=bb.TBNo_", "BOML1");
        materials.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_", "PartInfo");
        // Only BOMs in force (Final_ true) whose product is this part are included. With none,
        // max() yields SQL NULL and NULL+1 stays NULL before getInt reads it.
        materials.addWhere().eq("bb.CorpNo_", handle.getCorpNo()).eq("bb.PartCode_", partCode).eq("bb.Final_", true).build();
        // The level is computed before the part is checked to exist; nothing is written until that
        // check passes.
        int level = materials.openReadonly().getInt("Level_");
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select * from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.open();
        // A part code missing from PartInfo stops the run here, so BomLevel_ is written only for
        // an existing part.
        DataValidateException.stopRun(String.format("商品编号 %s 不存在！", partCode), part.eof());
        part.edit();
        part.setValue("BomLevel_", level);
        part.post();
        return new DataSet().setOk();
    }
}
