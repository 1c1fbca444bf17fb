/*
 * Manages product models in the modeltype table and links them to parts through
 * PartInfo.ModelCode_ = modeltype.Code_, with every query limited to the caller's corporation
 * number. append, modify and delete change model rows inside a Transaction; download and
 * downloadModel read model rows or their parts into dataOut. delete calls isPartInfoModel first,
 * so a model that any part still references is not removed. download_PartInfo lists parts with
 * their model name, and modify_PartInfoModel and append_PartInfoModel set ModelCode_ on one part
 * or on a batch of parts taken from the input body.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

@Scope("prototype")
@Component
@LastModified(name = "张三", date = "2024-03-29")
public class TAppPartModel extends CustomService {

    //建立一个型号
    public boolean append() {
        // The same query both checks for a duplicate and receives the new row. Returning before
        // tx.commit() closes the transaction with nothing written.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery bq = new BuildQuery(this);
            bq.add("select * from %s", "modeltype");
            bq.byField("CorpNo_", this.getCorpNo());
            bq.byField("Code_", dataIn().head().getString("Code_"));
            bq.setMaximum(1);
            MysqlQuery cdsTmp = bq.open();
            // A duplicate is judged on corporation plus Code_ only. In that case the method
            // returns false and sets a message telling the user the model already exists.
            if (!cdsTmp.eof()) {
                this.setMessage("当前型号已经存在，请换一个型号！");
                return false;
            }
            
            // The creator fields (AppUser_, AppDate_) and the updater fields (UpdateUser_,
            // UpdateDate_) start with the same user and the current time.
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("Code_", dataIn().head().getString("Code_"));
            cdsTmp.setValue("Name_", dataIn().head().getString("Name_"));
            cdsTmp.setValue("Remark_", dataIn().head().getString("Remark_"));
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateUser_", this.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.post();
            tx.commit();
        }
        return true;
    }

    //修改型号信息
    public boolean modify() {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery bq = new BuildQuery(this);
            bq.add("select * from %s", "modeltype");
            bq.byField("CorpNo_", this.getCorpNo());
            bq.byField("UID_", this.dataIn().head().getString("UID_"));
            MysqlQuery cdsTmp = bq.open();

            // If no row matches the UID_, nothing is edited, but the transaction still commits and
            // the method returns true. Code_ is never changed here, so PartInfo.ModelCode_ values
            // that point at this model stay matched.
            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Name_", this.dataIn().head().getString("Name_"));
                cdsTmp.setValue("Remark_", this.dataIn().head().getString("Remark_"));
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
            }
            tx.commit();
        }
        return true;
    }

    //列出有的型号信息
    public boolean download() {
        DataRow headIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();

        BuildQuery bq = new BuildQuery(this);
        bq.add("select * from %s", "modeltype");
        bq.byField("CorpNo_", this.getCorpNo());
        // Each exact-match filter is added only when its field is present in the head. SearchText_
        // is gated by hasValue instead, and is trimmed before it is matched across four columns.
        if (headIn.exists("UID_")) {
            bq.byField("UID_", headIn.getInt("UID_"));
        }
        if (headIn.exists("Code_")) {
            bq.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.exists("Name_")) {
            bq.byField("Name_", headIn.getString("Name_"));
        }
        if (headIn.exists("Remark_")) {
            bq.byField("Remark_", headIn.getString("Remark_"));
        }

        if (headIn.hasValue("SearchText_")) {
            bq.byLink(new String[]{"Code_", "Name_", "Remark_", "FileCount_"}, headIn.getString("SearchText_").trim());
        }

        // Results are sorted by update time, most recently updated first.
        bq.setOrderText("order by UpdateDate_ desc");
        dataOut.appendDataSet(bq.open());

        // This loop walks every output row and adds AppName_ and UpdateName_, which UserList
        // resolves from the creator and updater user codes.
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName_", UserList.getName(appUser));

            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName_", UserList.getName(updateUser));
        }
        return true;
    }

    //根据型号查找子物料信息
    public boolean downloadModel() throws DataValidateException {
        BuildQuery bq = new BuildQuery(this);
        bq.byField("pi.CorpNo_", this.getCorpNo());
        bq.add("select pi.CorpNo_,pi.Code_ as PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        bq.add("pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,pi.ModelCode_,pi.Remark_ ");
        bq.add("from %s pi ", "PartInfo");
        bq.add("inner join %s dl ", "modeltype");
        bq.add("on pi.CorpNo_=dl.CorpNo_ and pi.ModelCode_=dl.Code_");
        // The inner join returns only parts whose ModelCode_ equals the Code_ of the model with
        // this UID_ in the same corporation. Parts without a matching model never appear.
        bq.byField("dl.UID_", this.dataIn().head().getInt("UID_"));

        if (this.dataIn().head().exists("Code_")) {
            bq.byField("pi.Code_", this.dataIn().head().getString("Code_"));
        }
        if (this.dataIn().head().exists("Brand_")) {
            bq.byField("pi.Brand_", this.dataIn().head().getString("Brand_"));
        }
        if (this.dataIn().head().exists("Class1_")) {
            bq.byField("pi.Class1_", this.dataIn().head().getString("Class1_"));
        }
        if (this.dataIn().head().exists("Class2_")) {
            bq.byField("pi.Class2_", this.dataIn().head().getString("Class2_"));
        }
        if (this.dataIn().head().exists("Class3_")) {
            bq.byField("pi.Class3_", this.dataIn().head().getString("Class3_"));
        }

        // When CheckText_ is present, it is matched against ten part columns.
        if (this.dataIn().head().exists("CheckText_")) {
            bq.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Remark_", "pi.Spec_", "pi.ModelCode_",
                    "pi.PartType_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Brand_"
            }, this.dataIn().head().getString("CheckText_"));
        }

        MysqlQuery cdsTmp = bq.open();
        // stopRun throws DataValidateException when the query is empty. So a search with no
        // matching parts ends in an error message rather than an empty result.
        DataValidateException.stopRun("找不到符合条件的数据，请重新查询！", cdsTmp.eof());
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    //删除型号
    public boolean delete() {
        // Two cases return false without committing: no model has this UID_, or a part still uses
        // the model. In the second case the model row is copied to dataOut so the caller can see
        // which model was kept.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery bq = new BuildQuery(this);
            bq.add("select * from %s", "modeltype");
            bq.byField("CorpNo_", this.getCorpNo());
            bq.byField("UID_", dataIn().head().getInt("UID_"));
            MysqlQuery ds = bq.open();
            if (ds.eof()) {
                return false;
            }
            // isPartInfoModel returns true when the model is unused. The negation therefore means
            // "still referenced by a part".
            if (!this.isPartInfoModel(ds.getString("Code_"))) {
                this.dataOut().appendDataSet(ds);
                return false;
            }
            ds.delete();
            tx.commit();
            return true;
        }
    }

    //检验当前型号是否未被物料使用，未使用时返回true
    public boolean isPartInfoModel(String code) {
        // This reads at most one PartInfo row with this corporation and ModelCode_ and returns
        // true only when there is none. For example, a code used by three parts returns false
        // after one row is read.
        BuildQuery bq = new BuildQuery(this);
        bq.byField("CorpNo_", this.getCorpNo());
        bq.byField("ModelCode_", code);
        bq.add("select * from %s  ", "PartInfo");
        bq.setMaximum(1);
        MysqlQuery ds = bq.open();

        ds.first();
        if (ds.eof()) {
            return true;
        } else {
            return false;
        }
    }

    //列出所有物料信息及所属型号
    public boolean download_PartInfo() {
        BuildQuery bq = new BuildQuery(this);
        bq.add("select pi.CorpNo_,pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.ModelCode_,dl.Name_ as ModelName_");
        bq.add("from %s pi ", "PartInfo");
        // The left join keeps parts that have no model or an unknown ModelCode_; for those parts
        // ModelName_ comes back empty. CheckText_ below also searches the model's Code_ and Name_.
        bq.add("left join %s dl ", "modeltype");
        bq.add("on pi.CorpNo_=dl.CorpNo_ and pi.ModelCode_=dl.Code_");
        bq.byField("pi.CorpNo_", this.getCorpNo());

        if (this.dataIn().head().exists("Code_")) {
            bq.byField("pi.Code_", this.dataIn().head().getString("Code_"));
        }
        if (this.dataIn().head().exists("Brand_")) {
            bq.byField("pi.Brand_", this.dataIn().head().getString("Brand_"));
        }
        if (this.dataIn().head().exists("Class1_")) {
            bq.byField("pi.Class1_", this.dataIn().head().getString("Class1_"));
        }
        if (this.dataIn().head().exists("Class2_")) {
            bq.byField("pi.Class2_", this.dataIn().head().getString("Class2_"));
        }
        if (this.dataIn().head().exists("Class3_")) {
            bq.byField("pi.Class3_", this.dataIn().head().getString("Class3_"));
        }
        // MaxRecord_ sets a row limit only when it is supplied; otherwise this method sets no
        // explicit limit.
        if (this.dataIn().head().exists("MaxRecord_")) {
            bq.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        if (this.dataIn().head().exists("CheckText_")) {
            bq.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Remark_", "pi.Spec_", "pi.ModelCode_",
                    "pi.PartType_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Brand_", "dl.Code_", "dl.Name_"
            }, this.dataIn().head().getString("CheckText_"));
        }

        this.dataOut().appendDataSet(bq.open());
        return true;
    }

    //修改某物料型号
    public boolean modify_PartInfoModel() throws PartNotFindException {
        // Code_ is the part code used as the entity key. ModelCode_ is written exactly as received
        // and is not checked against modeltype.
        var partCode = this.dataIn().head().getString("Code_");
        var modelCode = this.dataIn().head().getString("ModelCode_");

        try (Transaction tx = new Transaction(this)) {
            // If no part has this code, isEmptyThrow raises PartNotFindException carrying the
            // code, and the transaction is left uncommitted.
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new PartNotFindException(partCode))
                    .update(item -> item.setModelCode_(modelCode));
            tx.commit();
        }
        return true;
    }

    //为一批物料配型号
    public boolean append_PartInfoModel() {
        // The model is resolved by UID_ first. An unknown UID_ returns false before any part is
        // touched.
        try (Transaction tx = new Transaction(this)) {
            var builder = new BuildQuery(this);
            builder.add("select * from %s", "modeltype");
            builder.byField("CorpNo_", this.getCorpNo());
            builder.byField("UID_", this.dataIn().head().getInt("UID_"));
            var ds = builder.open();
            if (ds.eof()) {
                return false;
            }
            var modelCode = ds.getString("Code_");
            var items = new ArrayList<>();
            // This loop walks the body rows and collects each non-empty PartCode_. For example,
            // rows "A", "" and "B" give items [A, B].
            while (this.dataIn().fetch()) {
                var partCode = this.dataIn().getString("PartCode_");
                if (!Utils.isEmpty(partCode)) {
                    items.add(partCode);
                }
            }
            // A single updateAll gives every part whose Code_ is in items the model's Code_, then
            // the transaction commits.
            EntityMany.open(this, PartinfoEntity.class, (Consumer<SqlWhere>) where -> {
                        where.in("Code_", items);
                    })
                    .updateAll(item -> item.setModelCode_(modelCode));
            tx.commit();
        }
        return true;
    }
}
