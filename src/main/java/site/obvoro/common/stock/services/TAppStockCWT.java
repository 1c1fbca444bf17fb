/*
 * Keeps a two-sided link between a part of a linked supplier and the company's own part: a
 * part_sup row on the company's side and a part_cus row on the supplier's side. Setting a link
 * resolves the supplier's company number and refuses a supplier part that is already linked. It
 * then writes part_sup and adds or updates part_cus. Taking a link off checks that part_sup holds
 * the given pair, then deletes that row and the matching part_cus rows.
 */
package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.scm.bo.SupNotFindException;

/** The links of the company's parts to the parts of its linked suppliers (part_sup here, part_cus at the supplier). */
@Description("上游商品对照")
@Component
public class TAppStockCWT implements IService {

    /**
     * Links the part PartCode of the supplier CorpNo (the supplier's code) to the company's part
     * CusPart; a supplier part linked already stops the call.
     */
    @Description("设置上游商品对照")
    public DataSet ModifyPartCodeCompare(IHandle handle, DataRow headIn)
            throws SupNotFindException, DataValidateException {
        String supCode = headIn.getString("CorpNo");
        String supPart = headIn.getString("PartCode");
        String partCode = headIn.getString("CusPart");
        // Both part codes must be non-empty; the supplier code goes to the lookup as given.
        DataValidateException.stopRun("上游料号不允许为空！", supPart.isEmpty());
        DataValidateException.stopRun("商品料号不允许为空！", partCode.isEmpty());
        // Both link tables are keyed by the supplier's company number, not by the supplier code
        // the caller passes; part_sup stores both.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
        MysqlQuery sup = partSup(handle, supCorpNo, supPart);
        // When a row exists, its PartCode_ is the company part already linked, so the message
        // names the pair that blocks the new one.
        DataValidateException.stopRun(String.format("上游料号 %s 已与商品料号 %s 建立对照！", supPart,
                sup.getString("PartCode_")), !sup.eof());
        sup.append();
        sup.setValue("CorpNo_", handle.getCorpNo());
        sup.setValue("SupCode_", supCode);
        sup.setValue("SupCorpNo_", supCorpNo);
        sup.setValue("SupPart_", supPart);
        sup.setValue("PartCode_", partCode);
        sup.post();
        MysqlQuery cus = partCus(handle, supCorpNo, supPart);
        // An existing part_cus row for this supplier part and company is edited rather than
        // duplicated; its customer code and part are set in either case.
        if (cus.eof()) {
            cus.append();
            cus.setValue("CorpNo_", supCorpNo);
            cus.setValue("PartCode_", supPart);
            cus.setValue("CusCorpNo_", handle.getCorpNo());
        } else
            cus.edit();
        cus.setValue("CusCode_", TAppCusShareBrand.GetMyCusCode(handle, supCorpNo));
        cus.setValue("CusPart_", partCode);
        cus.post();
        return new DataSet().setOk();
    }

    /** Takes off the link of the part PartCode_ of the supplier SupCode_ to the company's part CusPart_. */
    @Description("删除上游商品对照")
    public DataSet DeletePartCodeCompare(IHandle handle, DataRow headIn)
            throws SupNotFindException, DataValidateException {
        String supPart = headIn.getString("PartCode_");
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), headIn.getString("SupCode_"));
        MysqlQuery sup = partSup(handle, supCorpNo, supPart);
        // Fails when there is no link, or when the link points to another company part than
        // CusPart_, so a wrong pair deletes nothing.
        DataValidateException.stopRun(String.format("上游料号 %s 与商品料号 %s 没有对照！", supPart,
                headIn.getString("CusPart_")), sup.eof() || !sup.getString("PartCode_").equals(headIn.getString("CusPart_")));
        sup.delete();
        MysqlQuery cus = partCus(handle, supCorpNo, supPart);
        // The loop runs until the query reaches eof, so every part_cus row of the pair is removed.
        while (!cus.eof())
            cus.delete();
        return new DataSet().setOk();
    }

    private static MysqlQuery partSup(IHandle handle, String supCorpNo, String supPart) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "part_sup");
        // The three conditions match the key of a link on the company's side: company, supplier
        // company and supplier part.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCorpNo_", supCorpNo).eq("SupPart_", supPart).build();
        return query.open();
    }

    private static MysqlQuery partCus(IHandle handle, String supCorpNo, String supPart) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "part_cus");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("PartCode_", supPart).eq("CusCorpNo_", handle.getCorpNo()).build();
        return query.open();
    }
}
