/*
 * Runs background jobs that compare the caller's parts with those of a linked supplier company,
 * joined through part_sup from my part code to the supplier's part. Each job first turns the
 * supplier code of my books into the supplier's company code, which may throw SupNotFindException.
 * One job copies the supplier's default storage location onto my parts. The other keeps part_gre
 * in step with the parts whose purchase price differs from the supplier's discounted price.
 */
package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Background tasks over the parts taken from an upstream supplier (part_sup). */
@Description("上下游联接后台任务")
@Component
@Scope("prototype")
public class TAppTaskVineLink implements IService {

    /** My parts taken from the supplier SupCode_ get the supplier's storage location (DefaultCW_). */
    public DataSet syncCWCode(IHandle handle, DataRow headIn) throws SupNotFindException {
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), headIn.getString("SupCode_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.* from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.PartCode_=pi.Code_", "part_sup");
        query.add("inner join %s sp on sp.CorpNo_=ps.SupCorpNo_ and sp.Code_=ps.SupPart_", "PartInfo");
        // Only parts whose location differs are fetched, so a rerun leaves parts already in step
        // untouched.
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo).raw("pi.DefaultCW_<>sp.DefaultCW_")
                .build();
        // Added after the built where clause, this keeps a supplier's empty location from blanking
        // mine.
        query.add("and sp.DefaultCW_<>''");
        query.open();
        MysqlQuery sup = new MysqlQuery(handle);
        int total = 0;
        while (query.fetch()) {
            // The one query object is reused for every part, so it is cleared before the next
            // part's SQL is added.
            sup.clear();
            sup.add("select sp.DefaultCW_ from %s ps", "part_sup");
            sup.add("inner join %s sp on sp.CorpNo_=ps.SupCorpNo_ and sp.Code_=ps.SupPart_", "PartInfo");
            sup.addWhere().eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo)
                    .eq("ps.PartCode_", query.getString("Code_")).build();
            // When my part maps to several supplier parts, the first row this query gives supplies
            // the location.
            sup.openReadonly();
            query.edit();
            query.setValue("DefaultCW_", sup.getString("DefaultCW_"));
            query.post();
            total++;
        }
        // The total counts the parts updated in this run.
        return new DataSet().setOk().setMessage(String.format("同步上游储位完成，共更新 %d 个商品", total));
    }

    /**
     * Sums up the price differences (差价汇总): my parts of the brand taken from the supplier
     * SupCode_ whose purchase price (InUP_) differs from the supplier's price at the level and
     * discount it gives me (cusinfo there: OutUPLevel_ 0 OutUP_, 1 OutUP2_, 2 ListUP_, 3 InUP_)
     * are kept in part_gre, in place of the supplier's earlier ones.
     */
    public DataSet generalizePart(IHandle handle, DataRow headIn) throws SupNotFindException {
        String supCode = headIn.getString("SupCode_");
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
        MysqlQuery level = new MysqlQuery(handle);
        level.add("select OutUPLevel_,Discount_ from %s", "cusinfo");
        level.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", handle.getCorpNo()).build();
        level.openReadonly();
        // The level picks the supplier's price column and is clamped to 0..3, so a level of 5
        // compares InUP_ and -1 compares OutUP_.
        String price = new String[] { "OutUP_", "OutUP2_", "ListUP_", "InUP_" }[Math.max(0, Math.min(3, level.getInt("OutUPLevel_")))];
        // Without a cusinfo row for me the supplier's price is compared undiscounted.
        double discount = level.eof() ? 1 : level.getDouble("Discount_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.InUP_,ps.SupPart_,sp.%s as SupUP_ from %s pi", price, "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.PartCode_=pi.Code_", "part_sup");
        query.add("inner join %s sp on sp.CorpNo_=ps.SupCorpNo_ and sp.Code_=ps.SupPart_", "PartInfo");
        // Only parts with Used_ under 2 are compared; rows in part_gre for other parts, or other
        // brands, stay as they are.
        var where = query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("ps.SupCorpNo_", supCorpNo).lt("pi.Used_", 2);
        if (headIn.hasValue("Brand_"))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        where.build();
        query.openReadonly();

        MysqlQuery gre = new MysqlQuery(handle);
        gre.add("select * from %s", "part_gre");
        gre.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).build();
        // Opened editable with all of this supplier code's rows, so locate searches in memory
        // while rows are added or deleted below.
        gre.open();
        int total = 0;
        for (DataRow row : query) {
            // Both prices are rounded to four places before comparing. For example, a supplier
            // price of 10 at discount 0.85 gives 8.5, and an InUP_ of 8.50001 also rounds to 8.5,
            // so the two count as equal.
            boolean differs = Utils.roundTo(row.getDouble("SupUP_") * discount, 4) != Utils.roundTo(row.getDouble("InUP_"), 4);
            boolean kept = gre.locate("PartCode_", row.getString("Code_"));
            // A differing part not yet kept is added and a kept part that matches again is
            // removed; other cases change nothing, so reruns add no duplicates.
            if (differs && !kept) {
                gre.append();
                gre.setValue("CorpNo_", handle.getCorpNo());
                gre.setValue("SupCode_", supCode);
                gre.setValue("SupCorpNo_", supCorpNo);
                gre.setValue("SupPart_", row.getString("SupPart_"));
                gre.setValue("PartCode_", row.getString("Code_"));
                gre.post();
            } else if (!differs && kept)
                gre.delete();
            // The total counts every differing part, whether newly added or already kept.
            if (differs)
                total++;
        }
        return new DataSet().setOk().setMessage(String.format("汇总差价商品完成，共 %d 个商品与上游价格不同", total));
    }
}
