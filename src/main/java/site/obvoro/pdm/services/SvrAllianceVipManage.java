/*
 * Gives a supplier account a view of its linked downstream customers and their member cards. Both
 * methods first ask the remote link-card service for the links whose SupCode_ is the current
 * account, then use that result as a filter. search keeps only the local customer records that
 * appear in it. searchVipDetail rejects a customer who is not in it before reading that customer's
 * member cards.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.WorkingException;

@Description("联盟会员管理")
@Component
@Scope("prototype")
public class SvrAllianceVipManage extends CustomService {

    public boolean search() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        // The incoming head itself is sent as the remote request, so SupCode_ is overwritten with
        // the current account and any SearchText_ is sent along with it.
        headIn.setValue("SupCode_", this.getCorpNo());
        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(new CenterToken(this), headIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        BuildQuery f = new BuildQuery(this);
        f.byField("ci.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ci.ShortName_", "ci.Contact_", "ci.Mobile_", "ci.Code_"},
                    headIn.getString("SearchText_"));
        }
        f.add("select ci.Code_,ci.Contact_,ci.Mobile_,ci.ShortName_ as DownCusName_");
        f.add("from %s ci", "cusinfo");
        MysqlQuery cdsTmp = f.open();
        while (cdsTmp.fetch()) {
            // Each local customer is matched against the remote links by DownCusCode_, and
            // customers without a link are dropped. The matched link row supplies CusCode_, and
            // the upstream name is looked up through OurInfoList.
            if (dataOut.locate("DownCusCode_", cdsTmp.getString("Code_"))) {
                this.dataOut().append();
                this.dataOut().copyRecord(cdsTmp.current(), "Contact_", "Mobile_", "DownCusName_");
                this.dataOut().setValue("CusCode_", dataOut.getString("CusCode_"));
                String corpNo = dataOut.getString("CusCode_");
                String shortName = OurInfoList.getShortName(corpNo);
                this.dataOut().setValue("CusName_", shortName);
                this.dataOut().setValue("DownCusCode_", dataOut.getString("DownCusCode_"));
            }
        }
        return true;
    }

    public boolean searchVipDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        // Stops with the message only when the code is exactly empty, and before any remote call
        // is made.
        DataValidateException.stopRun("下游客户代码不允许为空！", "".equals(cusCorpNo));
        // A fresh row is sent so that only SupCode_ reaches the remote service, not the caller's
        // filters.
        DataRow linkHead = new DataRow();
        linkHead.setValue("SupCode_", this.getCorpNo());
        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(new CenterToken(this), linkHead);
        DataValidateException.stopRun(svr.message(), svr.isFail());
        DataValidateException.stopRun("该客户不是您的下游客户！", !svr.dataOut().locate("CusCode_", cusCorpNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", cusCorpNo);
        f.byParam("Status_<>2");
        // 模糊查询
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"Name_", "Phone_", "Tel1_", "Remark_"}, headIn.getString("SearchText_"));
        }
        // 年龄段
        if (headIn.hasValue("BirthDay_From")) {
            // Age in whole years from Birthday_ to now must fall between BirthDay_From and
            // BirthDay_To. Only the presence of BirthDay_From decides whether this filter applies.
            f.byBetween("timestampdiff(year,Birthday_,now())", headIn.getInt("BirthDay_From"),
                    headIn.getInt("BirthDay_To"));
        }
        f.add("select * from %s", "vipcard");
        f.open();
        this.dataOut().appendDataSet(f.dataSet());
        // 查所有会员数
        BuildQuery total = new BuildQuery(this);
        total.byField("CorpNo_", cusCorpNo);
        total.byParam("Status_<>2");
        total.add("select count(*) as Num_ from %s", "vipcard");
        MysqlQuery ds = total.open();
        dataOut().head().setValue("message",
                String.format("已为您查询出 %d 笔会员资料，共有 %d 笔会员资料", f.dataSet().size(), ds.getInt("Num_")));
        return true;
    }
}
