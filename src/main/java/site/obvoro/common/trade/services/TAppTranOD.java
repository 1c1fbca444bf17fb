package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.price.GetCusProductPrice;

/** Sales orders: a part picked into a customer's document, at the customer's price. */
@Component
@Scope("prototype")
public class TAppTranOD implements IService {

    /**
     * The part Code_ in use, with its box unit (Unit1_, Rate1_) and the price of customer CusCode_
     * (OriUP_): the customer's quote, else the price of its last delivery, else its price level.
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Unit_,BoxUnit_ as Unit1_,BoxNum_ as Rate1_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).neq("Used_", 2).build();
        query.openReadonly();
        if (query.eof())
            throw new WorkingException(String.format("找不到商品编号：%s", code));
        String cusCode = headIn.getString("CusCode_");
        String commonCusCode = cn.cerc.mis.ado.EntityQuery.findOne(handle, CusInfoEntity.class, cusCode)
                .map(CusInfoEntity::getCommonCusCode_).filter(item -> !item.isEmpty()).orElse(cusCode);
        GetCusProductPrice price = new GetCusProductPrice(handle, cusCode, commonCusCode);
        query.setValue("OriUP_", price.of(code).orGetCCPrice(0).orGetLastPrice().orGetBasePrice().orElse(0));
        return query.setOk();
    }
}
