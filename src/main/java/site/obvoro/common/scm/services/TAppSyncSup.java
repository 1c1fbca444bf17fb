package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.pdm.bo.LinkPartCopy;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Takes over the parts of an upstream supplier that is a company of this program. */
@Description("同步上游商品")
@Component
@Scope("prototype")
public class TAppSyncSup implements IService {

    /** The parts of the brands of the body (Brand_) of the supplier SupCode_, into my parts, with their supplier links. */
    public DataSet appendFromSup(IHandle handle, DataSet dataIn) throws SupNotFindException {
        String supCode = dataIn.head().getString("SupCode_");
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
        int total = 0;
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records())
                total += LinkPartCopy.copy(handle, supCorpNo, row.getString("Brand_"), supCode);
            tx.commit();
        }
        return new DataSet().setOk().setMessage(String.format("同步上游商品完成，共加入 %d 个商品", total));
    }
}
