/*
 * Exercises the TAppPartInfo services, plus one TAppTaskBOM repair service, against data inserted
 * once for the whole class. The @BeforeAll method adds parts TPI-1 to TPI-4, three in company
 * 911001 and TPI-4 in 922001, which share IDCode_ values across the two companies. It then calls
 * supplier, which adds a supplier company 933001 linked to 911001 in both directions. Each test
 * sends a JSON request through service and checks substrings of the reply, or reads the tables
 * afterwards with rows.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The part services that no page here calls (/services/TAppPartInfo.*). */
class TAppPartInfoTest {

    @BeforeAll
    static void parts() throws Exception {
        // TPI-1, TPI-2 and TPI-4 share IDCode_ TPID9, but TPI-4 belongs to 922001; only TPI-1 has
        // an OldBarcode_ and a second class level, and TPI-3 is the only TPC part.
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,Class2_,Desc_,Spec_,IDCode_,OldBarcode_) values"
                + " ('911001','TPI-1','TPB','灯','吊灯','甲','S1','TPID9','TPOLD1'),('911001','TPI-2','TPB','灯','','乙','S2','TPID9',''),"
                + " ('911001','TPI-3','TPC','','','丙','S3','TPID8',''),('922001','TPI-4','TPB','','','丁','S4','TPID9','')");
        supplier();
    }

    @Test
    void appendDefaultAddsTheVirtualPartsOnce() throws Exception {
        // The service is called twice, and the count of six virtual parts afterwards shows the
        // second call added none.
        assertTrue(service("TAppPartInfo.appendDefault", "{\"head\":{}}").contains("\"state\":1"));
        service("TAppPartInfo.appendDefault", "{\"head\":{}}");
        assertEquals(6, rows("select * from PartInfo where CorpNo_='911001' and Class1_='虚拟商品'").size());
        // Two of the added parts are checked by code: {02} gets InUP_ 0.01 and the stock row of
        // {03} gets UPControl_ -3; the brand 其它 is added once to SCMSupBrand.
        assertEquals(0.01, ((Number) rows("select InUP_ from PartInfo where Code_='{02}'").get(0).get("InUP_")).doubleValue());
        assertEquals(-3, ((Number) rows("select UPControl_ from PartStock where Code_='{03}'").get(0).get("UPControl_")).intValue());
        assertEquals(1, rows("select * from SCMSupBrand where CorpNo_='911001' and Brand_='其它'").size());
    }

    @Test
    void getAllRepeatBarcodeCountsTheCodesSharedByParts() throws Exception {
        // Company 911001 holds two TPID9 parts (TPI-1 and TPI-2), giving count_ 2; company 922001
        // holds one and must not appear.
        String json = service("TAppPartInfo.getAllRepeatBarcode", "{\"head\":{\"IDCode_\":\"TPID9\"}}");
        assertTrue(json.contains("{\"CorpNo_\":\"911001\",\"IDCode_\":\"TPID9\",\"count_\":2}") && !json.contains("922001"), json);
    }

    @Test
    void getCorpBarcodeListsTheCompanysPartsOfTheCode() throws Exception {
        // The company comes from CorpNo_ in the request, so asking for 922001 gives TPI-4 and not
        // the 911001 parts with the same code.
        String json = service("TAppPartInfo.getCorpBarcode", "{\"head\":{\"CorpNo_\":\"922001\",\"IDCode_\":\"TPID9\"}}");
        assertTrue(json.contains("TPI-4") && !json.contains("TPI-1"), json);
    }

    @Test
    void getAllBarcodeListsThePartsOfTheCodeAndBrandInEveryCompany() throws Exception {
        // TPB parts with TPID9 from both companies come back in the order TPI-1, TPI-2, TPI-4,
        // which indexOf checks.
        String json = service("TAppPartInfo.getAllBarcode", "{\"head\":{\"Brand_\":\"TPB\",\"IDCode_\":\"TPID9\"}}");
        assertTrue(json.indexOf("TPI-1") < json.indexOf("TPI-2") && json.indexOf("TPI-2") < json.indexOf("TPI-4"), json);
    }

    @Test
    void existsPartInfoGivesTheCodeOfTheBrandDescAndSpec() throws Exception {
        // The spec is filled into the template, so one head serves both the found case and the
        // not-found case.
        String head = "{\"head\":{\"Brand_\":\"TPB\",\"Desc_\":\"甲\",\"Spec_\":\"%s\"}}";
        assertTrue(service("TAppPartInfo.existsPartInfo", String.format(head, "S1")).contains("\"head\":{\"Code_\":\"TPI-1\"}"));
        assertTrue(service("TAppPartInfo.existsPartInfo", String.format(head, "S9")).contains("商品[TPB,甲,S9]不存在"));
        // A head without Desc_ is refused with the empty-name message.
        assertTrue(service("TAppPartInfo.existsPartInfo", "{\"head\":{\"Brand_\":\"TPB\"}}").contains("品名不允许为空"));
    }

    @Test
    void searchByCodesGivesTheCompanysPartsOfTheCodes() throws Exception {
        // TPI-4 belongs to 922001, so only TPI-1 is found for the calling company; the codes are
        // read from the lowercase code_ field.
        String json = service("TAppPartInfo.searchByCodes", "{\"head\":{},\"body\":[{\"code_\":\"TPI-1\"},{\"code_\":\"TPI-4\"}]}");
        assertTrue(json.contains("\"Code_\":\"TPI-1\"") && !json.contains("TPI-4"), json);
    }

    @Test
    void searchByOldBarCodeOrCodesFindsByEither() throws Exception {
        // TPOLD1 is TPI-1's old barcode and TPI-3 is a part code, so one list matches on both
        // fields, while TPI-2 matches neither.
        String json = service("TAppPartInfo.searchByOldBarCodeOrCodes",
                "{\"head\":{},\"body\":[{\"PartCode_\":\"TPOLD1\"},{\"PartCode_\":\"TPI-3\"}]}");
        assertTrue(json.contains("\"Code_\":\"TPI-1\"") && json.contains("\"Code_\":\"TPI-3\"") && !json.contains("TPI-2"), json);
    }

    @Test
    void updateDefaultCWSetsTheStorageOfAPart() throws Exception {
        assertTrue(service("TAppPartInfo.updateDefaultCW", "{\"head\":{\"Code_\":\"TPI-3\",\"DefaultCW_\":\"A-01\"}}")
                .contains("\"state\":1"));
        assertEquals("A-01", rows("select DefaultCW_ from PartInfo where Code_='TPI-3'").get(0).get("DefaultCW_"));
        // An unknown code and a missing DefaultCW_ each get their own message.
        assertTrue(service("TAppPartInfo.updateDefaultCW", "{\"head\":{\"Code_\":\"TPI-9\",\"DefaultCW_\":\"A\"}}")
                .contains("商品编号 TPI-9 不存在"));
        assertTrue(service("TAppPartInfo.updateDefaultCW", "{\"head\":{\"Code_\":\"TPI-3\"}}").contains("默认储位不允许为空！"));
    }

    @Test
    void getPartInfoDetailListsThePartsWithTheirSupplierCodes() throws Exception {
        // Links TPI-1 to supplier part TPI-4 of company 922001, which the detail query is expected
        // to return.
        execute("insert into part_sup (CorpNo_,SupCode_,SupCorpNo_,PartCode_,SupPart_) values ('911001','S922','922001','TPI-1','TPI-4')");
        String json = service("TAppPartInfo.GetPartInfoDetail", "{\"head\":{\"SupCorpNo_\":\"922001\",\"Brand_\":\"TPB\"}}");
        // DescSpec joins Desc_ and Spec_ with a comma and space ("甲, S1"), and PartClass joins
        // Class1_ and Class2_ with a dash ("灯-吊灯"); TPI-3 is a TPC part and is left out.
        assertTrue(json.contains("\"PartCode_\":\"TPI-1\"") && json.contains("\"SupPart_\":\"TPI-4\"")
                && json.contains("\"DescSpec\":\"甲, S1\"") && json.contains("\"PartClass\":\"灯-吊灯\"") && !json.contains("TPI-3"), json);
        // A head without SupCorpNo_ is refused.
        assertTrue(service("TAppPartInfo.GetPartInfoDetail", "{\"head\":{}}").contains("上游帐套代码不允许为空"));
    }

    @Test
    void downloadDuplicateProductListsTodaysMerges() throws Exception {
        // The merge row is dated now(), so it falls on today; for AppUser_ 91100101 the reply
        // gives AppName admin.
        execute("insert into DuplicateProduct (CorpNo_,DisablePartCode_,PartCode_,AppUser_,AppDate_) values ('911001','TPI-2','TPI-1','91100101',now())");
        String json = service("TAppPartInfo.download_DuplicateProduct", "{\"head\":{}}");
        assertTrue(json.contains("\"DisablePartCode_\":\"TPI-2\"") && json.contains("\"AppName\":\"admin\""), json);
    }

    /** A supplier company 933001 (supplier S933 here) that has this company as its customer, pricing it by level 1. */
    private static void supplier() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,VineCorp_) values ('911001','S933','933001')");
        execute("insert into cusinfo (CorpNo_,Code_,VineCorp_,OutUPLevel_) values ('933001','C911','911001',1)");
        // SP-1 and SP-2 are active 933001 parts with OutUP_ 6, OutUP2_ 8 and ListUP_ 12; SP-3 has
        // Used_ 2; TPI-5 in 911001 has the same brand, name and spec as SP-2.
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,Desc_,Spec_,Unit_,OutUP_,OutUP2_,ListUP_,Used_) values"
                + " ('933001','SP-1','SPB','灯','上游灯','L1','PCS',6,8,12,0),('933001','SP-2','SPB','灯','上游灯','L2','PCS',6,8,12,0),"
                + " ('933001','SP-3','SPB','灯','停用灯','L3','PCS',6,8,12,2),('911001','TPI-5','SPB','灯','上游灯','L2','PCS',1,1,1,0)");
    }

    @Test
    void appendFromSupTakesTheSuppliersPartsAtThePriceOfTheLevel() throws Exception {
        // Supplier S933 leads through its VineCorp_ to company 933001, whose parts SP-1 and SP-2
        // are taken.
        String json = service("TAppPartInfo.AppendFromSup", "{\"head\":{\"SupCode_\":\"S933\"},\"body\":[{\"Code_\":\"SP-1\"},{\"Code_\":\"SP-2\"}]}");
        assertTrue(json.contains("\"state\":1"), json);
        // The new code is not predicted; it is found through the part_sup link.
        String code = (String) rows("select PartCode_ from part_sup where SupCorpNo_='933001' and SupPart_='SP-1'").get(0).get("PartCode_");
        var part = rows("select * from PartInfo where CorpNo_='911001' and Code_=?", code).get(0);
        assertEquals("上游灯", part.get("Desc_"));
        // InUP_ 8 equals SP-1's OutUP2_, not OutUP_ 6 or ListUP_ 12, and this matches OutUPLevel_
        // 1 of customer C911.
        assertEquals(8.0, ((Number) part.get("InUP_")).doubleValue());
        assertEquals(1, rows("select * from PartStock where CorpNo_='911001' and Code_=?", code).size());
        // The supplier side records the new code as its customer part, so the link exists in both
        // directions.
        assertEquals(code, rows("select CusPart_ from part_cus where CorpNo_='933001' and PartCode_='SP-1'").get(0).get("CusPart_"));
        // a part of the same brand, name and spec is linked, not added
        assertEquals("TPI-5", rows("select PartCode_ from part_sup where SupPart_='SP-2'").get(0).get("PartCode_"));
        // A head without SupCode_ is refused.
        assertTrue(service("TAppPartInfo.AppendFromSup", "{\"head\":{}}").contains("供应商代码不允许为空！"));
    }

    @Test
    void importSupPartRefusesAStoppedPartOrAMissingLevel() throws Exception {
        // upLevel is placed in the JSON unquoted, as a number.
        String head = "{\"head\":{\"supCorpNo\":\"933001\",\"supPartCode\":\"%s\",\"upLevel\":%s}}";
        // SP-3 has Used_ 2 and is refused as stopped, SP-9 does not exist, and a head without
        // upLevel is refused too.
        assertTrue(service("TAppPartInfo.importSupPart", String.format(head, "SP-3", "1")).contains("的资料已停用！"));
        assertTrue(service("TAppPartInfo.importSupPart", String.format(head, "SP-9", "1")).contains("没有找到商品代码为 SP-9 的资料"));
        assertTrue(service("TAppPartInfo.importSupPart", "{\"head\":{\"supCorpNo\":\"933001\",\"supPartCode\":\"SP-1\"}}")
                .contains("upLevel 不允许为空"));
    }

    @Test
    void repairPartInfoBomLevelPutsAProductOverItsMaterials() throws Exception {
        // The product TPI-P starts at level 0 and its material TPI-M at level 2.
        execute("insert into PartInfo (CorpNo_,Code_,BomLevel_) values ('911001','TPI-P',0),('911001','TPI-M',2)");
        execute("insert into BOMB (CorpNo_,TBNo_,PartCode_,Final_) values ('911001','TPIOM1','TPI-P',1)");
        execute("insert into BOML1 (CorpNo_,TBNo_,PartCode_) values ('911001','TPIOM1','TPI-M')");
        // With the BOM final, the product gets level 3, one above its material's 2.
        service("TAppTaskBOM.repairPartInfoBomLevel", "{\"head\":{\"PartCode_\":\"TPI-P\"}}");
        assertEquals(3, ((Number) rows("select BomLevel_ from PartInfo where Code_='TPI-P'").get(0).get("BomLevel_")).intValue());
        // Once the BOM is no longer final, the repair sets the product back to 0, so only a final
        // BOM raises the level.
        execute("update BOMB set Final_=0 where TBNo_='TPIOM1'");
        service("TAppTaskBOM.repairPartInfoBomLevel", "{\"head\":{\"PartCode_\":\"TPI-P\"}}");
        assertEquals(0, ((Number) rows("select BomLevel_ from PartInfo where Code_='TPI-P'").get(0).get("BomLevel_")).intValue());
    }
}
