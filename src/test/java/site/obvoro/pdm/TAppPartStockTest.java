/*
 * Exercises the TAppPartStock services that add, search, change and delete parts, plus
 * TAppCalStock.calStock, which recounts a part's stock from documents. Most tests create their
 * parts through append, which always sends brand SB, class C1 and an opening stock of 5, and lets
 * the caller splice in further JSON fields. When that extra text repeats Brand_, the tests that
 * follow expect the later value to hold. The tests then call other services on the same codes and
 * read PartInfo and PartStock through rows to see the effect.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The part master service that the part pages stand on. */
class TAppPartStockTest {

    /**
     * A non-empty more must begin with a comma, because it is pasted right after the InitStock_
     * value inside the head object.
     */
    static String append(String code, String desc, String more) throws Exception {
        return service("TAppPartStock.Append", String.format("{\"head\":{\"Code_\":\"%s\",\"Brand_\":\"SB\","
                + "\"Class1_\":\"C1\",\"Desc_\":\"%s\",\"InitStock_\":5%s}}", code, desc, more));
    }

    /**
     * The query has no company filter, so it relies on the code alone.
     */
    private static Map<String, Object> part(String code) throws Exception {
        return rows("select * from PartInfo where Code_=?", code).get(0);
    }

    @Test
    void appendSavesThePartAndItsStockAndRefusesADuplicate() throws Exception {
        // Spec_, PartSource_ and OldBarCode_ arrive through the extra fields; reading the part
        // back also shows the defaults Unit_ PCS and AppUser_ 91100101.
        String json = append("ST-A1", "螺丝", ",\"Spec_\":\"M3\",\"PartSource_\":\"1\",\"OldBarCode_\":\"OB1\"");
        assertTrue(json.contains("\"state\":1") && json.contains("ST-A1"), json);
        Map<String, Object> part = part("ST-A1");
        assertEquals("M3", part.get("Spec_"));
        assertEquals(1, ((Number) part.get("PartSource_")).intValue());
        assertEquals("OB1", part.get("OldBarcode_"));
        assertEquals("PCS", part.get("Unit_"));
        assertEquals("91100101", part.get("AppUser_"));
        // The opening stock of 5 becomes the part's Stock_ in PartStock.
        assertEquals(5.0, ((Number) rows("select Stock_ from PartStock where Code_=?", "ST-A1").get(0).get("Stock_"))
                .doubleValue());

        // Adding the same code a second time is refused.
        json = append("ST-A1", "螺丝", "");
        assertTrue(json.contains("不允许重复增加"), json);
        // A head without Desc_ gets the empty-name message.
        json = service("TAppPartStock.Append", "{\"head\":{\"Brand_\":\"SB\",\"Class1_\":\"C1\"}}");
        assertTrue(json.contains("商品品名不允许为空"), json);
    }

    @Test
    void appendWithoutCodeGivesTheNextNumber() throws Exception {
        // Without Code_ the service assigns a code; it is found through the unique description and
        // must appear in the reply.
        String json = service("TAppPartStock.Append", "{\"head\":{\"Brand_\":\"SB\",\"Class1_\":\"C1\",\"Desc_\":\"N1\"}}");
        String first = (String) rows("select Code_ from PartInfo where Desc_='N1'").get(0).get("Code_");
        assertTrue(json.contains(first), json);
        service("TAppPartStock.Append", "{\"head\":{\"Brand_\":\"SB\",\"Class1_\":\"C1\",\"Desc_\":\"N2\"}}");
        String second = (String) rows("select Code_ from PartInfo where Desc_='N2'").get(0).get("Code_");
        // The second code parses as the first plus one, so for example 1000 is followed by 1001.
        assertEquals(Long.parseLong(first) + 1, Long.parseLong(second));
    }

    @Test
    void downloadSearchesByTextBrandAndStopped() throws Exception {
        append("DL-1", "轴承甲", ",\"Brand_\":\"DLB\"");
        append("DL-2", "轴承乙", ",\"Brand_\":\"DLB\"");
        append("DL-3", "齿轮", ",\"Brand_\":\"DLB\"");
        // SearchText_ matches part of the description, so both 轴承 parts are found but not the 齿轮
        // part.
        String json = service("TAppPartStock.download", "{\"head\":{\"SearchText_\":\"轴承\",\"Brand_\":\"DLB\"}}");
        assertTrue(json.contains("DL-1") && json.contains("DL-2") && !json.contains("DL-3"), json);

        // Used_ 2 marks DL-1 as stopped; a plain search then leaves it out, while a search for
        // Used_ 2 shows only the stopped part.
        service("TAppPartStock.Update_Used", "{\"body\":[{\"Code_\":\"DL-1\",\"Used_\":\"2\"}]}");
        json = service("TAppPartStock.download", "{\"head\":{\"Brand_\":\"DLB\"}}");
        assertTrue(!json.contains("DL-1") && json.contains("DL-3"), json);
        json = service("TAppPartStock.download", "{\"head\":{\"Brand_\":\"DLB\",\"Used_\":\"2\"}}");
        assertTrue(json.contains("DL-1") && !json.contains("DL-3"), json);
        // An unknown code in Update_Used gets a message that names the code.
        json = service("TAppPartStock.Update_Used", "{\"body\":[{\"Code_\":\"DL-9\",\"Used_\":\"2\"}]}");
        assertTrue(json.contains("找不到商品编号：DL-9"), json);
    }

    @Test
    void downloadOfOrdinaryPartsListsThem() throws Exception {
        append("DLC-1", "垫片", ",\"Brand_\":\"DLC\"");
        // Classify_ 0 still lists the appended part.
        String json = service("TAppPartStock.download", "{\"head\":{\"Brand_\":\"DLC\",\"Classify_\":0}}");
        assertTrue(json.contains("DLC-1"), json);
    }

    @Test
    void modifyMovesStockByTheOpeningStock() throws Exception {
        append("MD-1", "旧名", "");
        // Fields travel in body lines with numbers as strings, and an empty WarnNum_ is accepted;
        // Stock_ starts at 5 from append and ends at 8.
        String json = service("TAppPartStock.modify", "{\"body\":[{\"Code_\":\"MD-1\",\"Desc_\":\"新名\","
                + "\"InitStock_\":\"8\",\"WarnNum_\":\"\",\"LowerShelf_\":true}]}");
        assertTrue(json.contains("\"state\":1"), json);
        Map<String, Object> part = part("MD-1");
        assertEquals("新名", part.get("Desc_"));
        assertEquals(true, part.get("LowerShelf_"));
        assertEquals(8.0, ((Number) rows("select Stock_ from PartStock where Code_=?", "MD-1").get(0).get("Stock_"))
                .doubleValue());
        // Clearing Desc_ through modify is refused like a missing name at append.
        json = service("TAppPartStock.modify", "{\"body\":[{\"Code_\":\"MD-1\",\"Desc_\":\"\"}]}");
        assertTrue(json.contains("商品品名不允许为空"), json);
    }

    @Test
    void deleteRefusesAPartInUseOrWithStock() throws Exception {
        append("DE-1", "删", "");
        // The refusals come in order: first the stock of 5 blocks the delete; after InitStock_ 0
        // and Used_ 1 the part is refused as in use.
        assertTrue(service("TAppPartStock.delete", "{\"head\":{\"Code_\":\"DE-1\"}}").contains("还有库存"));
        service("TAppPartStock.modify", "{\"body\":[{\"Code_\":\"DE-1\",\"InitStock_\":\"0\"}]}");
        service("TAppPartStock.Update_Used", "{\"body\":[{\"Code_\":\"DE-1\",\"Used_\":\"1\"}]}");
        assertTrue(service("TAppPartStock.delete", "{\"head\":{\"Code_\":\"DE-1\"}}").contains("已被使用"));
        // Used_ is set back to 0 through Update_Price, and only then does the delete succeed and
        // remove both the PartInfo row and the PartStock row.
        service("TAppPartStock.Update_Price", "{\"body\":[{\"Code_\":\"DE-1\",\"Used_\":\"0\"}]}");
        String json = service("TAppPartStock.delete", "{\"head\":{\"Code_\":\"DE-1\"}}");
        assertTrue(json.contains("\"state\":1"), json);
        assertTrue(rows("select * from PartInfo where Code_='DE-1'").isEmpty());
        assertTrue(rows("select * from PartStock where Code_='DE-1'").isEmpty());
    }

    @Test
    void updateAttributeSavesVolumeAndWeight() throws Exception {
        append("AT-1", "体积", "");
        append("AT-2", "重量", "");
        // Volume_ and Weight_ travel as strings; AT-2 sends no Volume_ and reads back 0.
        service("TAppPartStock.updateAttribute", "{\"body\":[{\"PartCode_\":\"AT-1\",\"Volume_\":\"1.5\",\"Weight_\":\"2\"},"
                + "{\"PartCode_\":\"AT-2\",\"Weight_\":\"3\"}]}");
        assertEquals(1.5, ((Number) part("AT-1").get("Volume_")).doubleValue());
        assertEquals(3.0, ((Number) part("AT-2").get("Weight_")).doubleValue());
        assertEquals(0.0, ((Number) part("AT-2").get("Volume_")).doubleValue());
    }

    @Test
    void selectProductLeavesOutStoppedPartsAndGivesThePriceAsked() throws Exception {
        // SP-1 gets OutUP_ 4 and ListUP_ 9 so the two prices can be told apart; SP-2 is then
        // stopped.
        append("SP-1", "选品甲", ",\"OutUP_\":4,\"ListUP_\":9");
        append("SP-2", "选品乙", "");
        service("TAppPartStock.Update_Used", "{\"body\":[{\"Code_\":\"SP-2\",\"Used_\":\"2\"}]}");
        // PriceType_ 0 gives GoodUP_ 4, the OutUP_; the request by PartCode_ without PriceType_
        // below gives 9, the ListUP_.
        String json = service("TAppPartStock.SelectProduct", "{\"head\":{\"SearchText_\":\"选品\",\"PriceType_\":\"0\"}}");
        assertTrue(json.contains("\"Code_\":\"SP-1\"") && json.contains("\"GoodUP_\":4.0") && !json.contains("SP-2"), json);
        json = service("TAppPartStock.SelectProduct", "{\"head\":{\"PartCode_\":\"SP-1\"}}");
        assertTrue(json.contains("\"GoodUP_\":9.0"), json);
    }

    @Test
    void partsOfABrandNeedTheBrand() throws Exception {
        // BR-2 is added before BR-1, so BR-1 coming first in the reply shows it is sorted and not
        // in insertion order; indexOf > 0 also proves BR-1 is present.
        append("BR-2", "品牌件乙", ",\"Brand_\":\"BRX\"");
        append("BR-1", "品牌件甲", ",\"Brand_\":\"BRX\"");
        String json = service("TAppPartStock.download_PartInfoForBrand", "{\"head\":{\"Brand_\":\"BRX\",\"Class1_\":\"C1\"}}");
        assertTrue(json.indexOf("BR-1") < json.indexOf("BR-2") && json.indexOf("BR-1") > 0, json);
        // A head without Brand_ is refused.
        assertTrue(service("TAppPartStock.download_PartInfoForBrand", "{\"head\":{}}").contains("商品品牌不允许为空"));
    }

    /**
     * Writes a header to the table named head plus H and one line with It_ 1 to head plus B, so
     * the prefix TranA2 names both TranA2H and TranA2B; fin sets Final_.
     */
    private static void document(String head, String tb, String no, String date, int fin, String code, double num)
            throws Exception {
        execute("insert into " + head + "H (CorpNo_,TB_,TBNo_,TBDate_,Final_) values ('911001',?,?,?,?)", tb, no, date, fin);
        execute("insert into " + head + "B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001',?,1,?,?)", no, code, num);
    }

    @Test
    void calStockCountsTheApprovedDocumentsFromTheMonthOn() throws Exception {
        append("CS-1", "回算件", "");
        // ym is the current year and month as six digits, so 2026-03-15 becomes 202603.
        String today = java.time.LocalDate.now().toString();
        String ym = today.substring(0, 4) + today.substring(5, 7);
        document("TranA2", "AB", "CS-AB", today, 1, "CS-1", 10);
        document("TranA2", "BG", "CS-BG", today, 1, "CS-1", 1);
        document("TranB1", "BC", "CS-BC", today, 1, "CS-1", 3);
        document("TranB2", "AG", "CS-AG", today, 1, "CS-1", 2);
        document("TranC2", "AD", "CS-AD", today, 1, "CS-1", 4);
        document("TranC2", "BA", "CS-BA", today, 1, "CS-1", 6);
        // CS-AB2 is not final and CS-AB3 is dated in 2000, so their 100 and 50 must stay out of
        // the recount.
        document("TranA2", "AB", "CS-AB2", today, 0, "CS-1", 100);
        document("TranA2", "AB", "CS-AB3", "2000-01-01", 1, "CS-1", 50);
        String json = service("TAppCalStock.calStock", "{\"head\":{\"YM\":\"" + ym + "\",\"PartCode_\":\"CS-1\"}}");
        // Without Excute the recount of 11 is only reported, and PartStock still holds 5 from
        // append.
        assertTrue(json.contains("\"Stock_\":11"), json);
        assertEquals(5.0, ((Number) rows("select Stock_ from PartStock where Code_='CS-1'").get(0).get("Stock_")).doubleValue());
        // With Excute true the recounted 11 is written to both Stock_ and AvaiStock_.
        service("TAppCalStock.calStock", "{\"head\":{\"YM\":\"" + ym + "\",\"Excute\":true,\"PartCode_\":\"CS-1\"}}");
        Map<String, Object> stock = rows("select * from PartStock where Code_='CS-1'").get(0);
        assertEquals(11.0, ((Number) stock.get("Stock_")).doubleValue());
        assertEquals(11.0, ((Number) stock.get("AvaiStock_")).doubleValue());
        // A four-digit YM is refused, and a part with no stock row gets its own message.
        json = service("TAppCalStock.calStock", "{\"head\":{\"YM\":\"2026\",\"PartCode_\":\"CS-1\"}}");
        assertTrue(json.contains("回算年月不正确"), json);
        json = service("TAppCalStock.calStock", "{\"head\":{\"YM\":\"" + ym + "\",\"PartCode_\":\"CS-9\"}}");
        assertTrue(json.contains("商品编号 CS-9 没有库存资料"), json);
    }
}
