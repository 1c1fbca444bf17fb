/*
 * Builds an MRP summary for one part. It validates PartCode_, loads the part through GetPartInfo
 * and its stock and pending quantities through GetMrpNum, then returns a set whose head holds
 * description, spec, box quantity and the forecast flag. Its rows are Code/Name/Value/Remark
 * entries: nine rows, or ten when ForecastCountMRP_ is true. Each helper needs prepare(partCode)
 * before lookup(partCode).
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetMrpNum;
import site.obvoro.common.stock.bo.GetPartInfo;

@Component
@Scope("prototype")
public class TAppPartInfo_searchMRP implements IService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppPartInfo_mrpDetail.class);
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws PartNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        // Stops with a validation error when PartCode_ is missing or empty, before any lookup.
        DataValidateException.stopRun("商品编号不允许空", !headIn.hasValue("PartCode_"));
        String partCode = dataIn.head()
                .getString("PartCode_");

        GetPartInfo partInfo = new GetPartInfo(handle);
        partInfo.prepare(partCode);
        PartinfoEntity part = partInfo.lookup(partCode);

        //获取当前物料的库存、在途量
        GetMrpNum mrp = new GetMrpNum(handle);
        mrp.prepare(partCode);
        DataRow rs = mrp.lookup(partCode);

        // A new set is built and returned, not the handle's output.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Desc_", part.getDesc_());
        dataOut.head().setValue("Spec_", part.getSpec_());
        dataOut.head().setValue("BoxNum_", part.getBoxNum_());
        dataOut.head().setValue("ForecastCountMRP_", rs.getBoolean("ForecastCountMRP_"));

        dataOut.append();
        dataOut.setValue("Code", "Stock_");
        dataOut.setValue("Name", "当前库存");
        dataOut.setValue("Value", rs.getDouble("Stock_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "PurNum_");
        dataOut.setValue("Name", "待进货量");
        dataOut.setValue("Value", rs.getDouble("PurNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "OrdNum_");
        dataOut.setValue("Name", "待出货量");
        dataOut.setValue("Value", rs.getDouble("OrdNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "PlanNum_");
        dataOut.setValue("Name", "待领料量");
        dataOut.setValue("Value", rs.getDouble("PlanNum_"));
        dataOut.setValue("Remark", "");
        dataOut.append();
        // The row code is SumMakeNum_ while its value comes from the MakeNum_ column, so callers
        // must match on SumMakeNum_.
        dataOut.setValue("Code", "SumMakeNum_");
        dataOut.setValue("Name", "待生产量");
        dataOut.setValue("Value", rs.getDouble("MakeNum_"));
        dataOut.setValue("Remark", "");
        // The forecast row is added only when the part counts forecasts in MRP, so the rows after
        // it shift by one position.
        if (rs.getBoolean("ForecastCountMRP_")) {
            dataOut.append();
            dataOut.setValue("Code", "ForecastNum_");
            dataOut.setValue("Name", "预售量");
            dataOut.setValue("Value", rs.getDouble("ForecastNum_"));
            dataOut.setValue("Remark", "");
        }
        dataOut.append();
        dataOut.setValue("Code", "WarnNum_");
        dataOut.setValue("Name", "最小安全库存");
        dataOut.setValue("Value", rs.getDouble("WarnNum_"));
        dataOut.setValue("Remark", "");
        dataOut.append();
        dataOut.setValue("Code", "MaxStock_");
        dataOut.setValue("Name", "最大安全库存");
        dataOut.setValue("Value", rs.getDouble("MaxStock_"));
        dataOut.setValue("Remark", "");
        dataOut.append();
        dataOut.setValue("Code", "BalanceNum");
        dataOut.setValue("Name", "平衡量");
        // The balance and suggested purchase are computed by GetMrpNum from the same row and
        // passed through Utils.roundTo with -4 before output.
        dataOut.setValue("Value", Utils.roundTo(mrp.getBalanceNum(rs), -4));
        dataOut.setValue("Remark", "");
        dataOut.append();
        dataOut.setValue("Code", "ReqNum");
        dataOut.setValue("Name", "建议采购");
        dataOut.setValue("Value", Utils.roundTo(mrp.getReqNum(rs), -4));
        dataOut.setValue("Remark", "");
        return dataOut.setState(1);
    }
}
