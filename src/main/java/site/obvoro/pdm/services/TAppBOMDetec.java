/*
 * Checks, for one order and one finished part, how well current stock covers each lower-level
 * material of its final BOM. detecEnough validates the input, queries the BOM's child rows
 * together with each child's outstanding quantity on that order, and appends one output row per
 * child. getRate fills that row's quantities and returns the coverage ratio, which detecEnough
 * then limits when writing FulfillRate_.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.bo.GetStockTotal;

// 检测BOM下阶物料的库存满足率
@Component
@Scope("prototype")
public class TAppBOMDetec extends CustomService {
    public boolean detecEnough() throws DataValidateException {
        var headIn = dataIn().head();
        var dataOut = dataOut();
        String TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo))
            throw new DataValidateException("订单单号不允许为空，请确认！");
        String PartCode = headIn.getString("PartCode_");
        if ("".equals(PartCode))
            throw new DataValidateException("错误的调用方式，商品料号不允许为空，请确认！");
        double makeNum = headIn.getDouble("MakeNum_");

        BuildQuery query = new BuildQuery(this);
        // 显示物料信息
        query.byField("b.CorpNo_", this.getCorpNo());
        query.byField("b.PartCode_", PartCode);
        query.byParam("b.Final_=1");
        query.byParam("b1.Final_=1");
        query.add("select lb.OrdNo_,b1.PartCode_ as MKCode_,");
        // For each child part this adds up only the positive gap between needed and taken
        // quantities on the order's MakeListB rows; the left join keeps children that have no such
        // rows.
        query.add("sum(case when lb.NeedNum_>lb.TakeNum_ then lb.NeedNum_-lb.TakeNum_ else 0 end) as NeedNum_,");
        query.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,b.PartCode_,b1.AssNum_,b1.BaseNum_");
        query.add("from %s b", "BOMB");
        query.add("inner join %s b1 on b.CorpNo_=b1.CorpNo_ and b.TBNo_=b1.TBNo_", "BOML1");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b1.PartCode_", "PartInfo");
        query.add("left join %s lb on lb.CorpNo_='%s' and lb.OrdNo_='%s' and lb.PartCode_=b1.PartCode_ ",
                "MakeListB", this.getCorpNo(), TBNo.replace("\\", "\\\\").replace("'", "''"));
        // The grouping clause is passed as the order text so that it comes after the filters.
        query.setOrderText("group by b1.PartCode_");
        var ds = query.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format("料号%s没有相应的BOM表，请确认！", PartCode));
        }

        while (ds.fetch()) {
            double fillRate = 0;
            // The output row is appended and filled before getRate, which writes into the current
            // output row.
            dataOut.append().current().copyValues(ds.current());
            fillRate = getRate(dataOut, ds, makeNum);
            // FulfillRate_ is limited to the range 0 to 1 while Rate_ keeps values above 1; e.g.
            // stock 30, pending 5 and requirement 10 give 2.5, so FulfillRate_ is 1 and Rate_ is
            // 2.5, and any ratio at or below 0 sets both to 0.
            if (fillRate > 1) {
                dataOut.setValue("FulfillRate_", 1);
                dataOut.setValue("Rate_", fillRate);
            } else if (fillRate > 0 && fillRate <= 1) {
                dataOut.setValue("FulfillRate_", fillRate);
                dataOut.setValue("Rate_", fillRate);
            } else {
                dataOut.setValue("FulfillRate_", 0);
                dataOut.setValue("Rate_", 0);
            }
        }
        return true;
    }

    private double getRate(DataSet dataOut, DataSet ds, double makeNum) {
        String productCode = ds.getString("MKCode_");
        double needNum;
        // The requirement is makeNum times AssNum_ divided by BaseNum_, e.g. 100 × 2 / 4 = 50; a
        // BaseNum_ of zero skips the division.
        if (ds.getDouble("BaseNum_") == 0) {
            needNum = makeNum * ds.getDouble("AssNum_");
        } else {
            needNum = makeNum * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_");
        }
        dataOut.setValue("StockNum_", GetStockTotal.getStockNum(this, this.getCorpNo(), productCode));
        // MakeNum_ in the output holds this child's computed requirement, not the input make
        // quantity.
        dataOut.setValue("MakeNum_", needNum);
        dataOut.setValue("NeedNum_", ds.getDouble("NeedNum_"));
        dataOut.setValue("UseNum_", GetStockTotal.getAvaiNum(this, this.getCorpNo(), productCode));

        // （库存数量－待领数量）／需求数量
        if (needNum == 0) {
            return 0;
        } else {
            return (dataOut.getDouble("StockNum_") - ds.getDouble("NeedNum_")) / needNum;
        }
    }
}
