/*
 * Serves the binding of a part to e-commerce platform links, stored in part_eshop and always
 * scoped to the caller's corporation. search lists every binding of a part, and download returns
 * the one binding for a given part and platform code. append inserts a new binding and modify
 * rewrites an existing one. Each method reads its parameters from the input head and stops with a
 * DataValidateException when a required field is missing. append allows at most one row per part
 * and platform code, and download and modify rely on that pair to find their row.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("电商平台链接绑定设置")
@Component
@Scope("prototype")
public class SvrPartShopChannel extends CustomService {

    /**
     * Returns every platform binding of the given part as rows appended to the output dataset; an
     * unknown part yields an empty dataset rather than an error.
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 验证输入数据
        DataValidateException.stopRun("料号不允许为空", !headIn.hasValue("PartCode_"));

        // 查询SQL
        MysqlQuery Ds = new MysqlQuery(this);
        Ds.add("select CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_ from %s", "part_eshop");
        Ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", headIn.getString("PartCode_"))
                .build();
        Ds.open();
        // 数据返回
        this.dataOut().appendDataSet(Ds);
        return true;
    }

    /**
     * 电商平台链接绑定设置->新增
     * 
     * @throws DataValidateException 数据校验异常
     */
    public boolean append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 验证输入数据
        DataValidateException.stopRun("料号不允许为空", !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun("电商平台代码不允许为空", !headIn.hasValue("EshopType_"));
        DataValidateException.stopRun("电商平台名称不允许为空", !headIn.hasValue("EshopName_"));
        DataValidateException.stopRun("链接地址不允许为空", !headIn.hasValue("EshopPartUrl_"));

        String partCode = headIn.getString("PartCode_");
        String eshopType = headIn.getString("EshopType_");
        String eshopName = headIn.getString("EshopName_");

        MysqlQuery Ds = new MysqlQuery(this);
        Ds.add("select UID_,CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        Ds.add("from %s", "part_eshop");
        Ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", partCode)
                .eq("EshopType_", eshopType)
                .build();
        Ds.open();
        // The lookup on corporation, part and platform code keeps that triple unique: any existing
        // row stops the insert, and the message names the platform using the EshopName_ from the
        // input rather than the stored name.
        DataValidateException.stopRun(String.format("电商平台【%s】链接已经存在，请勿重复添加", eshopName), !Ds.eof());
        Ds.append();
        Ds.setValue("CorpNo_", this.getCorpNo());
        Ds.setValue("PartCode_", partCode);
        // A new binding always starts with Status_ 1; only modify can change it afterwards.
        Ds.setValue("Status_", 1);
        Ds.setValue("EshopType_", eshopType);
        Ds.setValue("EshopName_", eshopName);
        Ds.setValue("EshopPartUrl_", headIn.getString("EshopPartUrl_"));
        // At insert, both the creator and the last updater are the calling user, each stamped with
        // a fresh Datetime.
        Ds.setValue("AppUser_", this.getUserCode());
        Ds.setValue("AppDate_", new Datetime());
        Ds.setValue("UpdateUser_", this.getUserCode());
        Ds.setValue("UpdateDate_", new Datetime());
        Ds.post();
        return true;
    }

    /**
     * 电商平台链接绑定设置->查看
     * 
     * @throws DataValidateException 数据校验异常
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 验证输入数据
        DataValidateException.stopRun("料号不允许为空", !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun("电商平台代码不允许为空", !headIn.hasValue("EshopType_"));

        MysqlQuery Ds = new MysqlQuery(this);
        Ds.add("select UID_,CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        Ds.add("from %s", "part_eshop");
        Ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", headIn.getString("PartCode_"))
                .eq("EshopType_", headIn.getString("EshopType_"))
                .build();
        Ds.open();
        DataValidateException.stopRun("电商平台链接不存在", Ds.eof());
        // Only the current, first matching row is copied into the output head, so the caller gets
        // one record's fields rather than a dataset.
        this.dataOut().head().copyValues(Ds.current());
        return true;
    }

    /**
     * 电商平台链接绑定设置->变更
     * 
     * @throws DataValidateException 数据校验异常
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 验证输入数据
        DataValidateException.stopRun("料号不允许为空", !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun("电商平台代码不允许为空", !headIn.hasValue("EshopType_"));
        DataValidateException.stopRun("电商平台名称不允许为空", !headIn.hasValue("EshopName_"));
        DataValidateException.stopRun("链接地址不允许为空", !headIn.hasValue("EshopPartUrl_"));

        String partCode = headIn.getString("PartCode_");
        String eshopType = headIn.getString("EshopType_");

        MysqlQuery Ds = new MysqlQuery(this);
        Ds.add("select UID_,CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        Ds.add("from %s", "part_eshop");
        Ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", partCode)
                .eq("EshopType_", eshopType)
                .build();
        Ds.open();
        // modify never inserts: with no matching row it stops here, so a binding must be created
        // through append first.
        DataValidateException.stopRun("电商平台链接不存在", Ds.eof());
        Ds.edit();
        // The key columns are written back with the same values used in the lookup, so modify
        // cannot move a binding to another part or platform; a different platform needs a new row
        // through append.
        Ds.setValue("CorpNo_", this.getCorpNo());
        Ds.setValue("PartCode_", partCode);
        // Status_ is taken from the input as given, unlike append, which fixes it at 1. AppUser_
        // and AppDate_ are not touched, so the original creator is kept.
        Ds.setValue("Status_", headIn.getInt("Status_"));
        Ds.setValue("EshopType_", eshopType);
        Ds.setValue("EshopName_", headIn.getString("EshopName_"));
        Ds.setValue("EshopPartUrl_", headIn.getString("EshopPartUrl_"));
        Ds.setValue("UpdateUser_", this.getUserCode());
        Ds.setValue("UpdateDate_", new Datetime());
        Ds.post();
        return true;
    }
}
