/*
 * Tests the part card page (商品基本资料), its phone back link, its presale detail, and a
 * company-specific template service. part() inserts a part with box 10, purchase price 2 and list
 * price 5, and a stock row whose stock and available stock both equal the given amount.
 * PartInfoMRPTest reuses it. The tests insert documents of the current day or month and check the
 * totals the page shows.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

/** 商品基本资料: the card page of a part and its presale detail. */
class PartInfoTest {

    /**
     * Shared helper: every part is named 螺丝 plus its code, with spec M6 and unit PCS.
     */
    static void part(String code, double stock) throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxNum_,InUP_,ListUP_) values ('911001',?,?,'M6','PCS',10,2,5)",
                code, "螺丝" + code);
        execute("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values ('911001',?,?,?)", code, stock, stock);
    }

    @Test
    void executeShowsThePartWithTheMonthsSalesPurchasesAndBalance() throws Exception {
        part("PI7-1", 30);
        // PI7AG2 has status 0, so its 9 pieces and 90 must stay out of the month's figures.
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('911001','AG','PI7AG1',curdate(),1),('911001','AG','PI7AG2',curdate(),0)");
        execute("insert into TranB2B (CorpNo_,TBNo_,PartCode_,Num_,OriAmount_) values ('911001','PI7AG1','PI7-1',3,30),('911001','PI7AG2','PI7-1',9,90)");
        execute("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('911001','AB','PI7AB1',curdate(),1)");
        execute("insert into TranA2B (CorpNo_,TBNo_,PartCode_,Num_,OriAmount_) values ('911001','PI7AB1','PI7-1',5,50)");
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('911001','BC','PI7BC1',curdate(),0)");
        execute("insert into TranB1B (CorpNo_,TBNo_,PartCode_,Num_) values ('911001','PI7BC1','PI7-1',2)");
        // The outstanding quantities feed the balance: stock 30 plus purchase 1 minus order 4.
        execute("update PartStock set OrdNum_=4,PurNum_=1 where Code_='PI7-1'");
        String html = get("/forms/PartInfo?code=PI7-1");
        assertTrue(html.contains("品名规格：螺丝PI7-1，M6") && html.contains("当前库存：30.0"), html);
        // only the approved shipment counts in the month's sales
        assertTrue(html.contains("本月销售退货量：3.0，金额：30.0") && html.contains("本月进货量：5.0，金额：50.0"), html);
        assertTrue(html.contains("进货价：2") && html.contains("零售价：5"), html);
        // 30 + 1 - 4
        assertTrue(html.contains("平衡量：27.0") && html.contains("销售单草稿：2.0"), html);
    }

    @Test
    void thePhonesBackLinkIsTheScriptAsGiven() throws Exception {
        part("PI7-3", 1);
        assertTrue(getPhone("/forms/PartInfo?code=PI7-3").contains("<a href=\"javascript: history.go(-1);\">返回</a>"));
    }

    @Test
    void executeSaysWhenThereIsNoSuchPart() throws Exception {
        // Without a code and with an unknown code, the page shows different messages.
        assertTrue(get("/forms/PartInfo").contains("找不到您的商品编号，请重新查询！"));
        assertTrue(get("/forms/PartInfo?code=PI7-NONE").contains("找不到商品编号：PI7-NONE"));
    }

    @Test
    void forecastDetailListsThePresaleOfEachSalesperson() throws Exception {
        part("PI7-2", 7);
        String year = String.valueOf(java.time.LocalDate.now().getYear());
        int month = java.time.LocalDate.now().getMonthValue();
        // Two salespeople forecast the same part for the current month, and 91100101 is listed as
        // admin.
        execute(String.format("insert into saleforecast (CorpNo_,Year_,SalesCode_,PartCode_,CurrentMonth%d_,AdjustNum%d_,OutNum%d_)"
                + " values ('911001',?,'91100101','PI7-2',10,1,2),('911001',?,'91100199','PI7-2',6,0,1)", month, month, month),
                year, year);
        String html = get("/forms/PartInfo.forecastDetail?code=PI7-2");
        assertTrue(html.contains("<td>admin</td><td>10</td><td>1</td><td>2</td><td>11</td><td>7</td>"), html);
        // Presale (10 + 1) + (6 + 0) = 17, and shipped 2 + 1 = 3.
        assertTrue(html.contains("当期预售: <strong>17</strong>") && html.contains("当月出货量: <strong>3</strong>"), html);
    }

    @Test
    void theOrderTemplateOfAPartIsFoundForItsCompany() throws Exception {
        // The same part has a template in two companies. The service is called as company 184009,
        // so only its type 2 row comes back.
        execute("insert into t_184009_template (CorpNo_,PartCode_,TemplateType_) values ('184009','PI7-T',2),('911001','PI7-T',1)");
        String json = service("184009", "Svr184009Template.search", "{\"head\":{\"PartCode_\":\"PI7-T\"}}");
        assertTrue(json.contains("\"TemplateType_\":2") && !json.contains("\"TemplateType_\":1"), json);
    }
}
