/*
 * Exercises the TAppTranSP promotion-pack service. Each reply is parsed into a DataSet, and the
 * SalesPromotionH, SalesPromotionB, mall_push and history_log rows are read directly. Packs are
 * made by append with two lines, dated from yesterday to a week ahead, so a confirmed pack is in
 * force on the day the tests run. The tests follow a pack from append through download, search and
 * modify, then through the status rules. Last come the lookups by customer, supplier company,
 * barcode and search text. Parts, their stock and customer SP-C1 are inserted once for all tests.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;

class TAppTranSPTest {
    /**
     * Both bounds are fixed when the class loads; they are date strings from FastDate, one day
     * back and seven days ahead of today.
     */
    private static final String BEGIN = new FastDate().inc(Datetime.DateType.Day, -1).getDate();
    private static final String END = new FastDate().inc(Datetime.DateType.Day, 7).getDate();

    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Marque_) values ('911001','SPP-1','促销杯','大','个','SP牌','SPP-M'),"
                + "('911001','SPP-2','促销盖','小','个','SP牌',''),('911001','SPP-M','杯型号','','个','SP牌','')");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','SPP-1',3),('911001','SPP-2',4),('911001','SPP-M',0)");
        // SP-C1 carries VineCorp_ 922001, the company code that the supplier-side lookups later
        // pass as CusCorpNo_.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,OutUPLevel_,VineCorp_) values ('911001','SP-C1','零售客户',2,'922001')");
    }

    private static DataSet call(String method, String json) throws Exception {
        // Parsing the reply as a DataSet lets callers read head fields, records, isOk and message.
        return DataSet.fromJson(service("TAppTranSP." + method, json));
    }

    /** A new pack of retail prices with two lines; gives its number. */
    private static String append(String subject, double up2) throws Exception {
        DataSet ds = call("Append", "{\"head\":{\"TBNo_\":\"\",\"Subject_\":\"" + subject + "\",\"BeginDate_\":\"" + BEGIN
                + "\",\"EndDate_\":\"" + END + "\",\"SPType_\":1,\"PriceType_\":2,\"ManageNo_\":\"M-" + subject + "\"},"
                + "\"body\":[{\"PartCode_\":\"SPP-1\",\"GoodUP_\":10,\"Discount_\":0.8,\"OriUP_\":8,\"Num_\":2},"
                + "{\"PartCode_\":\"SPP-2\",\"GoodUP_\":5,\"Discount_\":1,\"OriUP_\":" + up2 + ",\"Num_\":1,\"IsSpare_\":true}]}");
        assertTrue(ds.isOk(), ds.toString());
        return ds.head().getString("TBNo_");
    }

    @Test
    void appendNumbersThePackAndDownloadSearchShowIt() throws Exception {
        String tbNo = append("春季促销", 0);
        // The number is SP followed by nine digits, checked as a group of six and a group of
        // three.
        assertTrue(tbNo.matches("SP\\d{6}\\d{3}"), tbNo);
        DataSet ds = call("Download", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals("春季促销", ds.head().getString("Subject_"));
        assertEquals(0, ds.head().getInt("Status_"));
        assertEquals(2, ds.size());
        assertEquals("促销杯", ds.getString("Desc_"));
        // Lines are numbered in the order they were sent, so the second one gets It_ 2.
        assertEquals(2, ds.records().get(1).getInt("It_"));

        ds = call("Search", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":-2}}");
        assertEquals(1, ds.size());
        assertEquals("M-春季促销", ds.getString("ManageNo_"));
        // Append leaves two mall_push rows for SalesPromotionB, matching the two lines, each with
        // the pack number in Data_.
        assertEquals(2, rows("select * from mall_push where Table_='SalesPromotionB' and Data_ like ?", "%" + tbNo + "%").size());

        // Appending with a number that already exists is refused.
        assertTrue(call("Append", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message().contains("已存在，请勿重复添加"));
        assertEquals("调用错误，促销包单号不允许为空", call("Download", "{\"head\":{}}").message());
        assertEquals("单据编号 SPX 不存在！", call("Download", "{\"head\":{\"TBNo_\":\"SPX\"}}").message());
    }

    @Test
    void modifyReplacesTheLinesAndGuardsThePriceType() throws Exception {
        String tbNo = append("改包", 6);
        DataSet ds = call("Modify", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Subject_\":\"改后\",\"PriceType_\":2,\"EndDate_\":\""
                + END + "\"},\"body\":[{\"It_\":2,\"PartCode_\":\"SPP-2\",\"OriUP_\":4.5,\"Num_\":3},{\"It_\":9,\"PartCode_\":\"SPP-M\",\"OriUP_\":1,\"Num_\":1}]}");
        assertTrue(ds.isOk(), ds.toString());
        List<Map<String, Object>> lines = rows("select * from SalesPromotionB where TBNo_=? order by It_", tbNo);
        assertEquals(2, lines.size());
        assertEquals("SPP-2", lines.get(0).get("PartCode_"));
        assertEquals(4.5, ((Number) lines.get(0).get("OriUP_")).doubleValue());
        assertEquals("SPP-M", lines.get(1).get("PartCode_"));
        assertEquals("改后", rows("select * from SalesPromotionH where TBNo_=?", tbNo).get(0).get("Subject_"));

        // Once the pack has lines, PriceType_ cannot change from 2 to 0.
        assertEquals("当前促销包存在商品信息，不允许变更售价类别！",
                call("Modify", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Subject_\":\"x\",\"PriceType_\":0}}").message());
        // Subject_ is required on modify.
        assertEquals("促销说明不允许为空，请输入！", call("Modify", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"PriceType_\":2}}").message());
        assertEquals("单据编号 SPX 不存在", call("Modify", "{\"head\":{\"TBNo_\":\"SPX\"}}").message());
    }

    @Test
    void statusGoesFromDraftToFinalBackAndToVoid() throws Exception {
        String tbNo = append("状态", 0);
        assertEquals("序2, 单价不允许为0！", call("Update_All_Status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());
        assertEquals(0, rows("select * from SalesPromotionH where TBNo_=?", tbNo).get(0).get("Status_"), "rolled back");

        tbNo = append("状态2", 3);
        String head = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":";
        // update_status takes the new status in the head: 1 confirms, 0 cancels back to draft and
        // -1 voids.
        assertTrue(call("update_status", head + "1}}").isOk());
        Map<String, Object> row = rows("select * from SalesPromotionH where TBNo_=?", tbNo).get(0);
        assertEquals(1, row.get("Status_"));
        assertEquals(true, row.get("Final_"));
        // Confirming sets Final_ on the head and on both lines, and writes one history_log entry
        // that ends with the pack number.
        assertEquals(2, rows("select * from SalesPromotionB where TBNo_=? and Final_=1", tbNo).size());
        assertEquals(1, rows("select * from history_log where Log_ like ?", "%确认了草稿状态的促销包 " + tbNo).size());
        assertEquals("不可以重复生效单据！", call("update_status", head + "1}}").message());
        // A confirmed pack cannot be voided directly; it must first be cancelled, which clears the
        // lines' Final_ again.
        assertEquals("您不可以直接作废已生效的单据！", call("update_status", head + "-1}}").message());

        assertTrue(call("update_status", head + "0}}").isOk());
        assertEquals(0, rows("select * from SalesPromotionB where TBNo_=? and Final_=1", tbNo).size());
        assertEquals("不可以重复撤消单据！", call("update_status", head + "0}}").message());
        assertTrue(call("update_status", head + "-1}}").isOk());
        // After a void, neither confirm nor cancel is allowed, and status 5 is refused as a wrong
        // call naming its value.
        assertEquals("不可以确认已作废单据！", call("update_status", head + "1}}").message());
        assertEquals("不可以撤消已作废单据！", call("update_status", head + "0}}").message());
        assertEquals("错误的调用方式，NewStatus = 5", call("update_status", head + "5}}").message());
    }

    @Test
    void packsInForceAnswerCustomersSuppliersAndScans() throws Exception {
        String tbNo = append("生效包", 4);
        // Update_All_Status confirms the pack in one call, and it succeeds here because both
        // prices are nonzero.
        assertTrue(call("Update_All_Status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").isOk());

        DataSet ds = call("GetSPPart", "{\"head\":{\"CusCode_\":\"SP-C1\",\"PartCode_\":\"SPP-1\"}}");
        assertTrue(ds.locate("TBNo_", tbNo), ds.toString());
        // An empty PartCode_ finds no packs.
        assertEquals(0, call("GetSPPart", "{\"head\":{\"CusCode_\":\"SP-C1\",\"PartCode_\":\"\"}}").size());

        ds = call("GetSPDetail", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals("生效包", ds.head().getString("Subject_"));
        assertEquals(2, ds.size());
        // The first line is SPP-1, whose PartStock row holds 3.
        assertEquals(3, ds.getDouble("Stock_"));
        assertEquals("该单 SPX 不存在！", call("GetSPDetail", "{\"head\":{\"TBNo_\":\"SPX\"}}").message());

        ds = call("GetSPPartScanBarcode", "{\"head\":{\"CusCode_\":\"SP-C1\",\"PartCode_\":\"SPP-2\"}}");
        assertTrue(ds.locate("TBNo_", tbNo) && ds.getDouble("OriUP_") == 4, ds.toString());

        ds = call("searchPartDetail", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"SearchText_\":\"促销盖\"}}");
        assertEquals(1, ds.size());
        assertEquals("SPP-2", ds.getString("PartCode_"));

        // The pack number used as search text returns both lines, the first at SPP-1's OriUP_ 8.
        ds = call("searchSP", "{\"head\":{\"CusCode_\":\"SP-C1\",\"SearchText_\":\"" + tbNo + "\"}}");
        assertEquals(2, ds.size());
        assertEquals(8, ds.getDouble("OriUP_"));
        assertEquals("客户代码不允许为空！", call("searchSP", "{\"head\":{}}").message());
        assertEquals("客户代码 SP-X 不存在！", call("searchSP", "{\"head\":{\"CusCode_\":\"SP-X\"}}").message());

        // The supplier-side lookups take the customer's company code 922001 instead of a customer
        // code.
        ds = call("GetSupSPPart", "{\"head\":{\"CusCorpNo_\":\"922001\",\"PartCode_\":\"SPP-1\"}}");
        assertTrue(ds.locate("TBNo_", tbNo), ds.toString());
        assertEquals("CusCorpNo_ 不允许为空", call("GetSupSPPart", "{\"head\":{}}").message());
        ds = call("GetSupSPDetail", "{\"head\":{\"CusCorpNo_\":\"922001\",\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals(2, ds.size());
        assertEquals("TBNo_ 不允许为空", call("GetSupSPDetail", "{\"head\":{\"CusCorpNo_\":\"922001\"}}").message());
    }
}
