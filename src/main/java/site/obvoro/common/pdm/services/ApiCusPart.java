package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

/** The codes that customer companies give the company's parts (part_cus), as those companies set them. */
@Description("客户商品对照接口")
@Component
public class ApiCusPart implements IService {

    /**
     * Links the company's part PartCode_ to the part CusPartCode_ of the customer company CusCorpNo_
     * (customer CusCode_ here); a link kept already stays. Answers the linked part (head CusPart_).
     */
    @DataValidate(value = "PartCode_", message = "商品编号不允许为空！")
    @DataValidate(value = "CusPartCode_", message = "客户料号不允许为空！")
    @Description("同步增加客户商品对照")
    public DataSet appendPart_CusBySync(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "part_cus");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", headIn.getString("PartCode_"))
                .eq("CusCorpNo_", headIn.getString("CusCorpNo_")).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("PartCode_", headIn.getString("PartCode_"));
            query.setValue("CusCorpNo_", headIn.getString("CusCorpNo_"));
            query.setValue("CusCode_", headIn.getString("CusCode_"));
            query.setValue("CusPart_", headIn.getString("CusPartCode_"));
            query.post();
        }
        DataSet dataOut = new DataSet().setOk();
        dataOut.head().setValue("CusPart_", query.getString("CusPart_"));
        return dataOut;
    }
}
