/*
 * Tests the MRP detail page of a part and the services behind it. The page shows stock,
 * outstanding quantities, a balance and a suggested purchase, with links to a detail list of the
 * documents behind each figure. Data is inserted straight into the part, stock, order, shipment,
 * purchase, plan and forecast tables. Parts are created with PartInfoTest.part, and each test uses
 * its own part codes.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;
import static site.obvoro.TestServer.visit;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/** 商品MRP明细: the MRP figures of a part and the documents behind each. */
class PartInfoMRPTest {

    @Test
    void executeListsTheFiguresWithTheBalanceAndWhatToBuy() throws Exception {
        PartInfoTest.part("MRP7-1", 3);
        // The warning stock of 5 is counted as demand in the balance.
        execute("update PartInfo set WarnNum_=5 where Code_='MRP7-1'");
        execute("update PartStock set OrdNum_=6,PurNum_=2,PlanNum_=1 where Code_='MRP7-1'");
        String html = get("/forms/PartInfoMRP?code=MRP7-1").replace("\n", "");
        assertTrue(html.contains("value=\"螺丝MRP7-1,M6\"") && html.contains("<td>待出货量</td><td>6</td>"), html);
        // (3 + 2) - (5 + 6 + 1) = -7
        assertTrue(html.contains("<td>平衡量</td><td>-7</td>") && html.contains("<td>建议采购</td><td>7</td>"), html);
        // Each figure links to its detail list by a type name such as ordNum.
        assertTrue(html.contains("PartInfoMRP.detail?partCode=MRP7-1&amp;type=ordNum"), html);
    }

    @Test
    void detailListsTheOpenOrdersAndShipmentsOfTheFigure() throws Exception {
        PartInfoTest.part("MRP7-2", 0);
        // insert ignore keeps the warehouse row single when other tests have already added it.
        execute("insert ignore into stockcwlist (CorpNo_,CWCode_) values ('911001','MRP7CW')");
        execute("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,ManageNo_,Final_) values ('911001','OD','MRP7OD1',now(),'MN1',1)");
        execute("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,CWCode_) values ('911001','MRP7OD1',1,'MRP7-2',8,3,'MRP7CW'),"
                + "('911001','MRP7OD1',2,'MRP7-2',4,0,'OTHER')");
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_) values ('911001','AG','MRP7AG1',curdate())");
        execute("insert into TranB2B (CorpNo_,TBNo_,PartCode_,Num_,CWCode_) values ('911001','MRP7AG1','MRP7-2',2,'MRP7CW')");
        get("/forms/PartInfoMRP?code=MRP7-2");
        String html = get("/forms/PartInfoMRP.detail?partCode=MRP7-2&type=ordNum&name=x").replace("\n", "");
        // The order row shows its open quantity of 5 with its manage number and type.
        assertTrue(html.contains("MRP7OD1</a></td><td>MN1</td><td>OD</td><td>5</td>"), html);
        assertTrue(html.contains("MRP7AG1</a></td><td></td><td>AG</td><td>-2</td>") && html.contains("总数量: <strong>3</strong>"), html);
    }

    @Test
    void presaleCountsInTheBalanceWhenThePartAsksAndDetailListsItByMonth() throws Exception {
        PartInfoTest.part("MRP7-3", 20);
        // ForecastCountMRP_=1 makes the presale quantity count in this part's balance.
        execute("update PartInfo set ForecastCountMRP_=1,ForecastCountMonth_=0 where Code_='MRP7-3'");
        int month = java.time.LocalDate.now().getMonthValue();
        // The columns are picked for the current month, so the data is always in the period the
        // page reads. Finish_ is 0.
        execute(String.format("insert into saleforecast (CorpNo_,Year_,SalesCode_,PartCode_,Finish_,CurrentMonth%d_,AdjustNum%d_,OutNum%d_)"
                + " values ('911001',?,'91100101','MRP7-3',?,10,1,2)", month, month, month),
                String.valueOf(java.time.LocalDate.now().getYear()), 0);
        String html = get("/forms/PartInfoMRP?code=MRP7-3").replace("\n", "");
        // 20 - (10 + 1 - 2)
        assertTrue(html.contains("<td>预售量</td><td>9</td>") && html.contains("<td>平衡量</td><td>11</td>"), html);
        html = get("/forms/PartInfoMRP.detail?partCode=MRP7-3&type=forecastNum&name=x").replace("\n", "");
        // The month is shown as year plus two-digit month, followed by 10, 0, 2, 1 and the presale
        // of 9.
        assertTrue(html.contains(String.format("<td>%d%02d</td><td>10</td><td>0</td><td>2</td><td>1</td><td>9</td>",
                java.time.LocalDate.now().getYear(), month)), html);
    }

    @Test
    void aWrongTypeOrPartIsRefused() throws Exception {
        // An unknown detail type makes the page redirect, and the service names the bad type.
        HttpResponse<String> response = visit("/forms/PartInfoMRP.detail?partCode=MRP7-1&type=bad&name=x");
        assertEquals(302, response.statusCode());
        assertTrue(service("TAppPartInfo_mrpDetail", "{\"head\":{\"PartCode_\":\"MRP7-1\",\"Type\":\"bad\"}}")
                .contains("无效的MRP明细类型 bad"));
        assertTrue(service("TAppPartInfo_mrpDetail", "{\"head\":{\"PartCode_\":\"MRP7-1\"}}").contains("商品的MRP明细类型不允许为空"));
        // Searching an unknown part answers with text that names it, and the page says that the
        // part does not exist.
        assertTrue(service("TAppPartInfo_searchMRP", "{\"head\":{\"PartCode_\":\"MRP7-NONE\"}}").contains("MRP7-NONE"));
        assertTrue(get("/forms/PartInfoMRP?code=MRP7-NONE").contains("商品编号 MRP7-NONE 不存在"));
    }

    @Test
    void calMrpNumCountsTheOpenQuantitiesAgainFromTheDocuments() throws Exception {
        PartInfoTest.part("MRP7-4", 10);
        // MRP7OD5 is not final, so its 50 pieces must not be counted.
        execute("insert into OrdH (CorpNo_,TB_,TBNo_,Final_) values ('911001','OD','MRP7OD4',1),('911001','OD','MRP7OD5',0)");
        execute("insert into OrdB (CorpNo_,TBNo_,PartCode_,Num_,OutNum_,MakeNum_,InNum_) values ('911001','MRP7OD4','MRP7-4',8,3,4,1),"
                + "('911001','MRP7OD5','MRP7-4',50,0,0,0)");
        execute("insert into PurH (CorpNo_,TB_,TBNo_,Final_) values ('911001','DA','MRP7DA4',1)");
        execute("insert into PurB (CorpNo_,TBNo_,PartCode_,Num_,InNum_) values ('911001','MRP7DA4','MRP7-4',6,2)");
        execute("insert into MakeListB (CorpNo_,OrdNo_,PartCode_,NeedNum_,TakeNum_) values ('911001','MRP7OD9','MRP7-4',5,1)");
        assertTrue(service("TAppTaskPartStock.calMrpNum", "{\"head\":{\"PartCode_\":\"MRP7-4\"}}").contains("\"state\":1"));
        var stock = rows("select OrdNum_,MakeNum_,PurNum_,PlanNum_ from PartStock where Code_='MRP7-4'").get(0);
        // Open order 8 − 3 = 5 from the final order only, making 4 − 1 = 3, purchase 6 − 2 = 4,
        // and plan need 5 − 1 = 4.
        assertEquals(List.of(5.0, 3.0, 4.0, 4.0), stock.values().stream().map(v -> ((Number) v).doubleValue()).toList());
        // 10 + 4 + 3 - (5 + 4)
        assertTrue(get("/forms/PartInfoMRP?code=MRP7-4").replace("\n", "").contains("<td>平衡量</td><td>8</td>"));
        // A part without a stock row is refused.
        assertTrue(service("TAppTaskPartStock.calMrpNum", "{\"head\":{\"PartCode_\":\"MRP7-NONE\"}}").contains("没有库存资料"));
    }
}
