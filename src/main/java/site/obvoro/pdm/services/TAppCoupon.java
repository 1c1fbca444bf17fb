/*
 * Handles two jobs for the current corp. InputCoupon copies the brand 其它, a scanned product and
 * its PartStock row from the account returned by systemTable.getManageBook() when this corp lacks
 * them. The remaining methods list, add and delete discount reasons in DiscountReason. InputCoupon
 * first runs its three existence checks, queues an insert for each missing row in one BatchScript,
 * and writes nothing until bs.exec at the end. Every discount-reason query filters by the current
 * corp number.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;

@Component
@Scope("prototype")
public class TAppCoupon extends CustomService {

    // 扫码录入商品资料
    public boolean InputCoupon() {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        BuildQuery f3 = new BuildQuery(this);
        String ProductCode = dataIn().head().getString("ProductCode");
        f1.byField("CorpNo_", getCorpNo());
        f1.byParam("Brand_=N'其它'");
        f1.add("select * from %s", "SCMSupBrand");
        f1.open();
        BatchScript bs = new BatchScript(this);
        // The insert-select copies the manage book's 其它 brand row under this corp number, the
        // current user, GETDATE() stamps and a fresh NEWID() key; if the manage book has no such
        // row, the statement inserts nothing.
        if (f1.dataSet().eof()) {
            String strCmd = String.format("insert into %s(CorpNo_, Brand_, BrandCorpNo_, "
                    + "Public_, ShareMode_, Disable_, Remark_, UpdateUser_,"
                    + "UpdateDate_, AppUser_, AppDate_, UpdateKey_, PYCode_) "
                    + "select N'%s', Brand_, BrandCorpNo_, Public_, ShareMode_, Disable_, "
                    + "Remark_, N'%s', GETDATE(), N'%s', GETDATE(), NEWID(), PYCode_ from %s "
                    + "where CorpNo_=N'%s' and Brand_=N'其它' ", "SCMSupBrand", getCorpNo(), getUserCode(), getUserCode(),
                    "SCMSupBrand", this.systemTable.getManageBook());
            bs.add(strCmd);
            bs.addSemicolon();
        }
        f2.byField("CorpNo_", getCorpNo());
        f2.byField("Code_", ProductCode);
        f2.add("select * from %s", "PartInfo");
        f2.open();
        // The product row is copied with its classes, prices and Brand_ from the manage book, so
        // its brand can differ from 其它; ProductCode goes through escapeSql because it is spliced
        // into the SQL text.
        if (f2.dataSet().eof()) {
            String strCmd = String.format("insert into %s (CorpNo_, Brand_, Class1_, Class2_, Class3_, Code_, Desc_, "
                    + "Barcode_, Unit_, Remark_,UpdateUser_, UpdateDate_, AppUser_, AppDate_, UpdateKey_, "
                    + "UPControl_, CusCode_, Status_, PushMonth_, FileNum_,IDCode_, BoxCode_, BoxNum_, SupCode_, "
                    + "BoxUnit_, PYCode_,InUP_,OutUP_,OutUP2_,ListUP_) select N'%s', Brand_, Class1_, Class2_, Class3_, "
                    + "Code_, Desc_, Barcode_, Unit_, Remark_,N'%s', GETDATE(), N'%s', GETDATE(), NEWID(), "
                    + "UPControl_, CusCode_, Status_, PushMonth_, " + "FileNum_,IDCode_, BoxCode_, BoxNum_, SupCode_, "
                    + "BoxUnit_, PYCode_,InUP_,OutUP_,OutUP2_,ListUP_ from %s where CorpNo_=N'%s' and  Code_=N'%s'",
                    "PartInfo", getCorpNo(), getUserCode(), getUserCode(), "PartInfo", this.systemTable.getManageBook(),
                    escapeSql(ProductCode));
            bs.add(strCmd);
            bs.addSemicolon();
        }
        f3.byField("CorpNo_", getCorpNo());
        f3.byField("Code_", ProductCode);
        f3.add("select * from %s", "PartStock");
        f3.open();
        // The PartStock copy carries only Code_ and UPControl_ plus the stamps; every other stock
        // column is left to the table's defaults.
        if (f3.dataSet().eof()) {
            String strCmd = String.format("insert into %s (CorpNo_,Code_,UPControl_,"
                    + "UpdateUser_,UpdateDate_,AppUser_,AppDate_,UpdateKey_) select N'%s',Code_,UPControl_,"
                    + "N'%s',GETDATE(),N'%s',GETDATE(),NEWID() from %s where " + "CorpNo_=N'%s' and  Code_=N'%s'",
                    "PartStock", getCorpNo(), getUserCode(), getUserCode(), "PartStock", this.systemTable.getManageBook(),
                    escapeSql(ProductCode));
            bs.add(strCmd);
            bs.addSemicolon();
        }
        // The queued statements run together in this single call, after all three checks have been
        // made against the state read earlier.
        bs.exec();
        return true;
    }

    // 单引号加倍，避免拼入 SQL 字符串常量时被截断
    private static String escapeSql(String value) {
        // Doubling each quote turns it's into it''s, so the value stays inside its N'...' literal;
        // null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // 此服务已废弃
    @Deprecated
    public boolean GetJifen() {
        // Kept as a no-op that always reports success.
        return true;
    }

    // 下载优惠原因
    public boolean download() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.add("select * from %s", "DiscountReason");
        f.setOrderText("order by UID_ desc");
        MysqlQuery ds = f.open();
        // Only a corp with no reasons at all gets the four defaults; they are posted into ds
        // itself, so this same download already returns them.
        if (ds.eof()) {
            this.appendDefaultReason(ds, "抹零优惠");
            this.appendDefaultReason(ds, "足量优惠");
            this.appendDefaultReason(ds, "打折优惠");
            this.appendDefaultReason(ds, "友情优惠");
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Sets only corp, subject and the app stamps; any other DiscountReason column is left to the
     * table.
     */
    private void appendDefaultReason(MysqlQuery ds, String subject) {
        // 默认原因录入
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Subject_", subject);
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.post();
    }

    // 添加优惠原因
    public boolean append() throws WorkingException {
        String subject = dataIn().head().getString("Subject_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Subject_", subject);
        f.add("select * from %s", "DiscountReason");
        MysqlQuery ds = f.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Subject_", subject);
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("AppUser_", getUserCode());
            ds.post();
        } else if (dataIn().head().hasValue("Check")) {
            throw new WorkingException(String.format("此优惠原因[%s]已存在！", subject));
        }
        return true;
    }

    // 删除优惠原因
    public boolean delete() throws WorkingException, DataValidateException {
        String uid = dataIn().head().getString("UID_");
        // An empty UID_ is rejected before any query; because the lookup also filters by corp, a
        // UID_ that belongs to another corp is reported as not found.
        if ("".equals(uid)) {
            throw new DataValidateException("优惠编号不允许为空");
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("UID_", uid);
        f.add("select * from %s", "DiscountReason");
        MysqlQuery ds = f.open();
        // Deletes the matched record and returns; no match falls through to the WorkingException
        // below.
        if (!ds.eof()) {
            ds.delete();
            return true;
        }
        throw new WorkingException("未找到此项优惠原因！");
    }
}
