/*
 * Handles part classification and related lookups: it updates a part's three class levels, sales
 * status and off-shelf flag, lists distinct second and third class values, searches order headers
 * from TranB1H and TranB2H, merges order line quantities per part, and reads or adjusts the sales
 * sort order. Each public boolean method reads parameters from dataIn() and fills dataOut(). The
 * two download methods instead take a handle and an input set and return the filled output set.
 * Updates that change a part push the saved row to PushMallB2C, and the class and sales-status
 * updates also notify TAppPartStock. The two batch updates run in one Transaction that is
 * committed only after the loop over input rows finishes.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.services.TAppPartStock;

@Component
@Scope("prototype")
public class TAppPartClass extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppPartClass.class);

    /**
     * Always refuses the request: it logs an error and returns the fail result, so no part-class
     * record can be deleted through this entry point.
     */
    @Deprecated
    public boolean DeleteItem() {
        log.error("不支持从前台删除商品大类表中的任何记录!");
        return this.fail("商品大类, 不支持删除操作!");
    }

    public boolean UpdatePartClass() throws PartNotFindException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");

        // flag is set only when a supplied class level differs from the stored one, so a request
        // that repeats the current values saves nothing and pushes nothing.
        boolean flag = false;
        // 比较是否有修改
        EntityOne<PartinfoEntity> cdsTmp = EntityOne.open(this, PartinfoEntity.class, new String[]{partCode});
        // Throws PartNotFindException when no PartInfo row matches the code, before any comparison
        // is made.
        PartinfoEntity entity = cdsTmp.getElseThrow(() -> new PartNotFindException(partCode));
        // The hasValue guard means an absent or empty field is skipped rather than compared; for
        // example, stored Class2_ "C" with input "B" sets flag even if Class1_ matches.
        if (headIn.hasValue("Class1_") && !entity.getClass1_().equals(headIn.getString("Class1_")))
            flag = true;
        if (headIn.hasValue("Class2_") && !entity.getClass2_().equals(headIn.getString("Class2_")))
            flag = true;
        if (headIn.hasValue("Class3_") && !entity.getClass3_().equals(headIn.getString("Class3_")))
            flag = true;

        // 提交修改的数据
        if (flag) {
            cdsTmp.update(item -> {
                // Only the supplied levels are overwritten, so the others keep their stored values
                // in the saved row.
                if (headIn.hasValue("Class1_"))
                    item.setClass1_(headIn.getString("Class1_"));
                if (headIn.hasValue("Class2_"))
                    item.setClass2_(headIn.getString("Class2_"));
                if (headIn.hasValue("Class3_"))
                    item.setClass3_(headIn.getString("Class3_"));
            });
            // The row is read after update so the mall push and the stock call below see the
            // merged, saved class values.
            DataRow row = cdsTmp.current();
            // 推送商城
            PushMallB2C.updatePartInfo(this.getSession(), row);
            // Brand and all three class levels come from the saved row, not only the levels that
            // changed.
            TAppPartStock.updateMongoPartClass(this, row.getString("Brand_"),
                    row.getString("Class1_"), row.getString("Class2_"), row.getString("Class3_"));
        }
        // Returns true whether or not anything was changed.
        return true;
    }

    /**
     * Sets SalesStatus_ for each input row's part, pushes the part to the mall and updates the
     * sales sort entry with the same status. An empty input stops with a validation error, and a
     * missing part throws before the commit is reached.
     */
    public boolean updatePartSales() throws DataValidateException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun("商品编号不允许为空！", dataIn().eof());
            var dataIn = dataIn();
            // Rewinds the input so the loop starts from the first row.
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, partCode).isEmptyThrow(() -> new PartNotFindException(partCode));
                entityOne.update(item -> {
                    item.setSalesStatus_(dataIn.getInt("SalesStatus_"));
                });
                //推送商城
                PushMallB2C.updatePartInfo(this.getSession(), entityOne.current());
                // Receives the same status value that was just saved on the part.
                TAppPartStock.updatePartSalesSort(this, partCode, dataIn.getInt("SalesStatus_"));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Same loop and commit pattern as updatePartSales, but it sets only LowerShelf_ and pushes to
     * the mall, with no TAppPartStock call.
     */
    public boolean updateLowerShelf() throws DataValidateException, PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun("商品编号不允许为空！", dataIn().eof());
            var dataIn = dataIn();
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, partCode).isEmptyThrow(() -> new PartNotFindException(partCode));
                entityOne.update(item -> {
                    item.setLowerShelf_(dataIn.getBoolean("LowerShelf_"));
                });
                //推送商城
                PushMallB2C.updatePartInfo(this.getSession(), entityOne.current());
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Returns the distinct Class2_ values under one Class1_ for the current corporation.
     */
    public boolean GetClass2List() {
        String brand = dataIn().head().getString("Brand_");
        String class1 = dataIn().head().getString("Class1_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct Class2_ from %s", "PartInfo");
        var where = cdsTmp.addWhere();
        where.eq("CorpNo_", this.getCorpNo()).eq("Class1_", class1);
        // An empty Brand_ adds no brand condition, so classes from every brand are listed.
        if (!"".equals(brand))
            where.eq("Brand_", brand);
        where.build();
        cdsTmp.open();

        // 返回数据
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns the distinct Class3_ values under one Class1_ and one or more Class2_ values.
     */
    public boolean GetClass3List() {
        String brand = dataIn().head().getString("Brand_");
        String class1 = dataIn().head().getString("Class1_");
        String class2 = dataIn().head().getString("Class2_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select distinct pi.Class3_ from %s pi", "PartInfo");
        var where = cdsTmp.addWhere();
        where.eq("pi.CorpNo_", this.getCorpNo());
        where.eq("pi.Class1_", class1).in("pi.Class2_", Arrays.asList(class2.split(",")));
        if (!"".equals(brand))
            where.eq("pi.Brand_", brand);
        where.build();

        cdsTmp.open();

        // 返回数据
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Searches TranB1H headers joined to their customer, applying each optional filter only when
     * its field has a value. It then fills user and customer names on every returned row.
     */
    public boolean GetFindList() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // TBDate_To is read only when TBDate_From is present, and the two are used together as the
        // range.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TB_"))
            f.byField("h.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("Status_"))
            f.byField("h.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("WHCode_")) {
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        }

        // 启用用户权限管理，则在此过滤
        if (PdmTools.enableUserAccredit(this)) {
            // Keeps only headers whose customer ObjType_ starts with one of the user's ObjCode_
            // values; for example, ObjCode_ "01" admits ObjType_ "0102".
            String sql = String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_," +
                    "length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode());
            f.byParam(sql);
        }
        // With ShowAllCus on, AppUser_ is an optional filter. With it off, results are always
        // limited to the current user's own entries.
        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        var vDay = new Variant();
        // isHideHistoryData fills vDay with a day count; with 30, only headers dated 30 days
        // before today or later are returned.
        if (HideHistory.isHideHistoryData(this, vDay)) {
            f.byParam(String.format("h.TBDate_>='%s'",
                    new FastDate().inc(Datetime.DateType.Day, -vDay.getInt())));
        }

        f.add("select h.* from %s h", "TranB1H");
        // The cusinfo alias c is also what the permission clause above refers to.
        f.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");

        var dataOut = dataOut();
        dataOut.appendDataSet(f.open());

        // Customer entities are loaded once and then looked up by CusCode_ for each row, instead
        // of being queried per row.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);

        // 行循环（获取User用户名称）
        dataOut.first();
        // Adds display names for the applicant, last updater, customer short name and salesperson
        // to each output row.
        while (dataOut.fetch()) {
            // 获取 AppName
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));

            // 获取 UpdateName（从 UpdateUser_ 获取修改人）
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));

            String cusCode = dataOut.getString("CusCode_");
            dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));

            String salesCode = dataOut.getString("SalesCode_");
            dataOut.setValue("SalesName_", UserList.getName(salesCode));
        }

        return true;
    }

    /**
     * Collects the TBNo_ of every input row, reads the TranB1B lines of those orders joined to
     * PartInfo, and folds them into one output row per part code with Num_ summed. For example,
     * part P with 2 on one order and 3 on another gives one row with Num_ 5.
     */
    public DataSet Download(IHandle handle, DataSet dataIn) {

        List<Object> list = new ArrayList<>();

        dataIn.forEach(k -> list.add(k.getString("TBNo_")));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select pi.Class1_,b.PartCode_,b.Desc_,b.Spec_,pi.ReadmeUrl_,b.Unit_,b.Num_");
        cdsTmp.add("from %s b", "TranB1B");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", list).build();
        cdsTmp.add("order by pi.Class1_,b.PartCode_");
        cdsTmp.openReadonly();

        var dataSet = dataOut();
        while (cdsTmp.fetch()) {
            // An empty output is checked first; otherwise locate either positions on the existing
            // row for this part or reports that a new row is needed.
            if (dataSet.eof() || !dataSet.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                dataSet.append();
                dataSet.copyRecord(cdsTmp.current());
            } else {
                double num = dataSet.getDouble("Num_");
                // Adds to the row that locate positioned on, so the quantity accumulates rather
                // than duplicating the part.
                dataSet.setValue("Num_", num + cdsTmp.getDouble("Num_"));
            }
        }

        // The result is re-sorted by class and description, replacing the query's part-code order.
        dataSet.setSort("Class1_", "Desc_");
        // Returns the set with state 1 and storage disabled.
        return dataSet.setState(1).disableStorage();
    }

    /**
     * Same merge as Download but reads TranB2B lines, summing Num_ per part code for the given
     * TBNo_ values.
     */
    public DataSet BEDownload(IHandle handle, DataSet dataIn) {

        List<Object> list = new ArrayList<>();

        dataIn.forEach(k -> list.add(k.getString("TBNo_")));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select pi.Class1_,b.PartCode_,b.Desc_,b.Spec_,pi.ReadmeUrl_,b.Unit_,b.Num_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).in("b.TBNo_", list).build();
        cdsTmp.add("order by pi.Class1_,b.PartCode_");
        cdsTmp.openReadonly();

        var dataSet = dataOut();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Without the eof check used in Download, the outcome on an empty output depends on
            // locate returning false there, which leads to append.
            if (dataSet.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                double num = dataSet.getDouble("Num_");
                dataSet.setValue("Num_", num + cdsTmp.getDouble("Num_"));
            } else {
                dataSet.append();
                dataSet.copyRecord(cdsTmp.current());
            }
        }

        dataSet.setSort("Class1_", "Desc_");

        return dataSet.setState(1).disableStorage();
    }

    /**
     * Searches TranB2H headers with the customer short name and member card name joined in, then
     * fills user names before copying the rows to the output.
     */
    public boolean GetFindBEList() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TB_"))
            f.byField("h.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("Status_")) {
            // Status_ -2 selects every status above -1; any other value is matched exactly.
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // 启用用户权限管理，则在此过滤
        if (PdmTools.enableUserAccredit(this)) {
            String sql = String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_," +
                    "length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode());
            f.byParam(sql);
        }


        if (ShowAllCus.isOn(this)) {
            if (headIn.hasValue("AppUser_"))
                f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        f.add("select h.*,c.ShortName_ as CusName_,vc.Name_ as CardName_");
        f.add("from %s h", "TranB2H");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The left join keeps headers without a card, leaving CardName_ unset for them.
        f.add("left join %s vc on h.CorpNo_=vc.CorpNo_ and h.CardNo_=vc.Code_", "vipcard");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        var cdsTmp = f.open();

        // 行循环（获取User用户名称）
        while (cdsTmp.fetch()) {
            // 获取 AppName_
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName_", UserList.getName(appUser));

            // 获取 UpdateName_（从 UpdateUser_ 获取修改人）
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName_", UserList.getName(updateUser));

            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
        }
        this.dataOut().appendDataSet(cdsTmp);

        return true;
    }

    /**
     * Lists sales sort entries joined to part details, optionally filtered by part code and sales
     * status, ordered by It_ and then part code.
     */
    public boolean searchPartSales() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pt.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("PartCode_"))
            f.byField("pt.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SalesStatus_")) {
            f.byField("pt.SalesStatus_", headIn.getInt("SalesStatus_"));
        }
        f.add("select pt.PartCode_,pt.SalesStatus_,pt.It_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Unit_");
        f.add("from %s pt", "partsalessort");
        f.add("inner join %s pi on pt.CorpNo_=pi.CorpNo_ and pt.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pt.It_,pt.PartCode_");
        f.open();

        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Sets the It_ sort value on an existing partsalessort row for the part. An empty part code is
     * rejected. If no row exists, nothing is written and the method still returns true.
     */
    public boolean updatePartSalesIt() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsalessort");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).build();
        ds.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("It_", headIn.getInt("It_"));
            ds.post();
        }
        return true;
    }
}
