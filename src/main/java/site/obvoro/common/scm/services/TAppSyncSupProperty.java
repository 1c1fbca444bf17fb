/*
 * Makes each own part that is linked to a supplier part carry the same attributes as that supplier
 * part. All of it runs inside one transaction, and commit is reached only after every brand of the
 * body is done. For each link it reads the supplier's attributes, deletes the own attributes the
 * supplier lacks, then updates or appends the rest with the supplier's value.
 */
package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.pdm.bo.LinkPartCopy;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Takes the properties (part_attr) of the parts taken from an upstream supplier onto my parts. */
@Description("更新上游子项属性")
@Component
@Scope("prototype")
public class TAppSyncSupProperty implements IService {

    /** For the brands of the body (Brand_) of the supplier SupCode_: my parts' properties become the supplier's. */
    public DataSet execute(IHandle handle, DataSet dataIn) throws SupNotFindException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), dataIn.head().getString("SupCode_"));
        int total = 0;
        try (Transaction tx = new Transaction(handle)) {
            // Both queries are reused across links, and clear() resets their SQL before each new
            // statement.
            MysqlQuery from = new MysqlQuery(handle);
            MysqlQuery mine = new MysqlQuery(handle);
            for (DataRow row : dataIn.records()) {
                for (DataRow link : LinkPartCopy.linked(handle, supCorpNo, row.getString("Brand_"))) {
                    from.clear();
                    from.add("select AttrCode_,Value_ from %s", "part_attr");
                    from.addWhere().eq("CorpNo_", supCorpNo).eq("PartCode_", link.getString("SupPart_")).build();
                    from.openReadonly();
                    mine.clear();
                    mine.add("select * from %s", "part_attr");
                    mine.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", link.getString("PartCode_")).build();
                    mine.open();
                    // Walks the own rows and deletes any whose AttrCode_ the supplier part lacks.
                    // Deletion comes first so that the pass below only ever edits or appends.
                    while (mine.fetch())
                        if (!from.locate("AttrCode_", mine.getString("AttrCode_")))
                            mine.delete();
                    // Example: supplier A=1 and B=2 against own B=5 and C=3. C was deleted above,
                    // B is edited to 2, and A is appended with 1.
                    for (DataRow attr : from) {
                        if (mine.locate("AttrCode_", attr.getString("AttrCode_")))
                            mine.edit();
                        else {
                            // A new row gets its keys and creator fields, while an edited row
                            // keeps the ones it has.
                            mine.append();
                            mine.setValue("CorpNo_", handle.getCorpNo());
                            mine.setValue("PartCode_", link.getString("PartCode_"));
                            mine.setValue("AttrCode_", attr.getString("AttrCode_"));
                            mine.setValue("AppUser_", handle.getUserCode());
                            mine.setValue("AppDate_", new Datetime());
                        }
                        // Both branches then take the supplier's value and the updater fields
                        // before the post.
                        mine.setValue("Value_", attr.getString("Value_"));
                        mine.setValue("UpdateUser_", handle.getUserCode());
                        mine.setValue("UpdateDate_", new Datetime());
                        mine.post();
                    }
                    // Counts every link handled, whether or not any attribute changed.
                    total++;
                }
            }
            tx.commit();
        }
        return new DataSet().setOk().setMessage(String.format("更新子项属性完成，共 %d 个商品", total));
    }
}
