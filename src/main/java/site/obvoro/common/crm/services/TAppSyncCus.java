package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.pdm.bo.LinkPartCopy;

/** Takes over the parts of a downstream customer that is a company of this program. */
@Description("同步下游商品")
@Component
@Scope("prototype")
public class TAppSyncCus implements IService {

    /** The parts of the brands of the body (Brand_) of the customer company CusCorpNo_, into my parts. */
    public DataSet appendFromCus(IHandle handle, DataSet dataIn) throws DataValidateException {
        String cusCorpNo = dataIn.head().getString("CusCorpNo_");
        DataValidateException.stopRun("客户企业编号不允许为空！", cusCorpNo.isEmpty());
        int total = 0;
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records())
                total += LinkPartCopy.copy(handle, cusCorpNo, row.getString("Brand_"), null);
            tx.commit();
        }
        return new DataSet().setOk().setMessage(String.format("同步下游商品完成，共加入 %d 个商品", total));
    }
}
