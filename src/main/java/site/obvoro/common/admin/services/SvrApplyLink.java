package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;

/**
 * Applications to link two companies: a link card (link_card) not yet checked, applied for by
 * ApplyCorp_ and waiting for the other company of the card to agree.
 */
@Description("互联申请")
@Component
public class SvrApplyLink implements IService {

    /**
     * The applications waiting for the calling company, with the applicant's name, contact and
     * version; IsSup tells that the applicant asks to be its customer (the caller is the supplier).
     */
    @Description("取得待审核的互联申请")
    public DataSet getApplyList(IHandle handle) {
        Object caller = handle.getSession().getProperty(AppSession.CALLER_CORP_NO);
        String corpNo = caller == null ? handle.getCorpNo() : caller.toString();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select lc.CardNo_,lc.ApplyCorp_ as CorpNo_,lc.SupCode_,oi.ShortName_,oi.Contact_,oi.Tel_,"
                + "oi.CorpNoType_ as CorpNoType from link_card lc");
        query.add("left join ourinfo oi on oi.CorpNo_=lc.ApplyCorp_");
        query.addWhere().eq("lc.Check_", false).neq("lc.ApplyCorp_", corpNo).AND().eq("lc.SupCode_", corpNo).or()
                .eq("lc.CusCode_", corpNo).build();
        query.add("order by lc.UID_");
        query.openReadonly();
        for (DataRow row : query)
            row.setValue("IsSup", corpNo.equals(row.getString("SupCode_")));
        query.first();
        return query.setOk();
    }

    /** Agrees to the application of the card; gives the applicant's short name. */
    @Description("同意互联申请")
    @DataValidate(value = "CardNo_", message = "互联卡号不允许为空！")
    public DataSet agreeApply(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery card = openApply(handle, headIn.getString("CardNo_"));
        card.edit();
        card.setValue("Check_", true);
        card.post();
        return applicant(card.getString("ApplyCorp_"));
    }

    /**
     * Agrees to the application of a customer company: the customer of this company's books that
     * it is (DownCusCode_) is linked to it. Gives the applicant's short name in the head.
     */
    @Description("同意下游互联申请")
    @DataValidate(value = "CardNo_", message = "互联卡号不允许为空！")
    @DataValidate(value = "DownCusCode_", message = "请先选择客户！")
    public DataSet agreeApplySup(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery card = openApply(handle, headIn.getString("CardNo_"));
        DataValidateException.stopRun("该申请不是下游客户的互联申请！", !handle.getCorpNo().equals(card.getString("SupCode_")));
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select * from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("DownCusCode_")).build();
        cus.open();
        DataValidateException.stopRun("找不到客户：" + headIn.getString("DownCusCode_"), cus.eof());
        cus.edit();
        cus.setValue("VineCorp_", card.getString("ApplyCorp_"));
        cus.post();

        card.edit();
        card.setValue("DownCusCode_", headIn.getString("DownCusCode_"));
        card.setValue("Check_", true);
        card.post();
        DataSet dataOut = applicant(card.getString("ApplyCorp_"));
        dataOut.head().copyValues(dataOut.current());
        return dataOut;
    }

    private static MysqlQuery openApply(IHandle handle, String cardNo) throws DataValidateException {
        MysqlQuery card = new MysqlQuery(handle);
        card.add("select * from %s", "link_card");
        card.addWhere().eq("CardNo_", cardNo).eq("Check_", false).neq("ApplyCorp_", handle.getCorpNo()).AND()
                .eq("SupCode_", handle.getCorpNo()).or().eq("CusCode_", handle.getCorpNo()).build();
        card.open();
        DataValidateException.stopRun("找不到待审核的互联申请：" + cardNo, card.eof());
        return card;
    }

    private static DataSet applicant(String corpNo) {
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("CorpNo_", corpNo);
        dataOut.setValue("ShortName_", OurInfoList.get(corpNo).map(OurInfoEntity::getShortName_).orElse(corpNo));
        return dataOut.setOk();
    }
}
