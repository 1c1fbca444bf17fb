package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** Purchase orders (DA). */
@Component
public class TAppTranDA implements IService {

    /**
     * A part in use (PartCode_) to buy from the supplier (SupCode_): its name, spec and unit, its
     * first package unit (Unit1_) and how many units it holds (Rate1_), and the price (OriUP_): the
     * supplier's latest quote in force (a final CD), else the part's purchase price (InUP_).
     */
    @Description("选择商品")
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("供应商代码不允许为空！", !headIn.hasValue("SupCode_"));
        DataValidateException.stopRun("商品编号不允许为空！", !headIn.hasValue("PartCode_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Unit_,BoxUnit_ as Unit1_,BoxNum_ as Rate1_,InUP_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("PartCode_"))
                .neq("Used_", 2).build();
        query.openReadonly();
        if (query.eof())
            return new DataSet().setOk();

        MysqlQuery quote = new MysqlQuery(handle);
        quote.add("select b.OriUP_ from %s h", "PartSupplyH");
        quote.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PartSupplyB");
        quote.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.SupCode_", headIn.getString("SupCode_"))
                .eq("h.TB_", "CD").eq("h.Final_", true).eq("b.PartCode_", headIn.getString("PartCode_")).build();
        quote.add("order by h.TBDate_ desc,b.UID_ desc");
        quote.setMaximum(1);
        quote.openReadonly();

        DataSet dataOut = new DataSet();
        dataOut.append().copyRecord(query.current());
        dataOut.setValue("PartCode_", query.getString("Code_"));
        dataOut.setValue("OriUP_", quote.eof() ? query.getDouble("InUP_") : quote.getDouble("OriUP_"));
        return dataOut.setOk();
    }
}
