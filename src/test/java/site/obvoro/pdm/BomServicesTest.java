/*
 * Builds two small BOMs, BS-OM1 for fan BS-A and BS-OM2 for BS-B, with shared materials and stock.
 * The tests then check the numbers and messages of the BOM services against them. BS-OM1 has
 * materials BS-M1 (2 per unit) and BS-M2 (4 per unit) plus one process. BS-OM2 has only BS-M1 (3
 * per unit) and no process, which some failure cases rely on. Later tests change BS-M2's unit and
 * add a replacement and an order, so they share this state.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The BOM services of the second BOM issue: stock check, report, export, compare, unit update and replacement materials. */
class BomServicesTest {

    @BeforeAll
    static void boms() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','BS-A','风扇','大','台'),"
                + "('911001','BS-B','风扇','小','台'),('911001','BS-M1','电机','','个'),('911001','BS-M2','叶片','','片')");
        // BS-M1 has 10 in stock and 8 available; BS-M2 has 3 of each. The stock-check ratios are
        // built from these values.
        execute("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values ('911001','BS-M1',10,8),('911001','BS-M2',3,3)");
        execute("insert into BOMProcess (CorpNo_,It_,Code_,Name_) values ('911001',1,'BS-W','装配')");
        // Both heads are set with Status_ 1 and Final_ 1.
        execute("insert into BOMH (CorpNo_,TBNo_,TBDate_,Status_,Final_) values ('911001','BS-OM1','2026-12-01',1,1),"
                + "('911001','BS-OM2','2026-12-01',1,1)");
        execute("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('911001','BS-OM1',1,'BS-A',1),"
                + "('911001','BS-OM2',1,'BS-B',1)");
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,Final_) values "
                + "('911001','BS-OM1',1,'BS-M1','个',2,1,1),('911001','BS-OM1',2,'BS-M2','个',4,1,1),"
                + "('911001','BS-OM2',1,'BS-M1','个',3,1,1)");
        // Only BS-OM1 gets a process line, priced 1.5 and 0.5, so the report of BS-OM2 has no
        // process part.
        execute("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,ProcUP_,MakeUP_) values ('911001','BS-OM1',1,'BS-W',1.5,0.5)");
    }

    @Test
    void stockCheckGivesHowFarTheStockFillsTheMaterials() throws Exception {
        String json = service("TAppBOMDetec.detecEnough", "{\"head\":{\"PartCode_\":\"BS-A\",\"TBNo_\":\"OD1\",\"MakeNum_\":2}}");
        // For BS-M1, 2 per unit times MakeNum_ 2 gives MakeNum_ 4.0. UseNum_ 8.0 matches its
        // AvaiStock_. FulfillRate_ stays at 1 although 8/4 is 2. Rate_ 2.5 equals Stock_ 10 / 4.
        assertTrue(json.contains("\"MakeNum_\":4.0,\"UseNum_\":8.0,\"FulfillRate_\":1,\"Rate_\":2.5"), json);
        // For BS-M2, 4 per unit times 2 gives 8 needed. Only 3 can be used, and 3/8 gives
        // FulfillRate_ 0.375.
        assertTrue(json.contains("\"MakeNum_\":8.0,\"UseNum_\":3.0,\"FulfillRate_\":0.375"), json);
        // A part with no BOM gets a message that names the part code.
        assertTrue(service("TAppBOMDetec.detecEnough", "{\"head\":{\"PartCode_\":\"BS-X\",\"TBNo_\":\"OD1\",\"MakeNum_\":1}}")
                .contains("料号BS-X没有相应的BOM表"));
    }

    @Test
    void reportAndExportOfABom() throws Exception {
        String json = service("TAppRptBomDetail.GetBOMReportDetail", "{\"head\":{\"TBNo_\":\"BS-OM1\"}}");
        // The report comes back as a bare JSON array. It joins the material lines with the process
        // name taken from BOMProcess.
        assertTrue(json.startsWith("[") && json.contains("\"PartCode_\":\"BS-M2\"") && json.contains("\"ProcName_\":\"装配\""), json);
        // BS-OM2 has no BOML2 rows, so the report answers with the "out2 is null" text instead of
        // rows.
        assertTrue(service("TAppRptBomDetail.GetBOMReportDetail", "{\"head\":{\"TBNo_\":\"BS-OM2\"}}").contains("out2 is null"));

        json = service("SvrExportBOM.execute", "{\"head\":{\"product\":\"BS-A\",\"makeNum\":3,\"cusCode\":\"C1\"}}");
        // makeNum 3 scales each line: BS-M1 gives 2 × 3 = 6 and BS-M2 gives 4 × 3 = 12.
        assertTrue(json.contains("\"PartCode_\":\"BS-M1\"") && json.contains("\"Num_\":6.0") && json.contains("\"Num_\":12.0"), json);
    }

    @Test
    void compareAndUnitUpdate() throws Exception {
        String json = service("SvrBOMCompareToBOM.execute", "{\"head\":{\"partCode1\":\"BS-A\",\"partCode2\":\"BS-B\",\"type\":1,"
                + "\"filterTheSame\":false,\"searchTab\":0}}");
        // BS-M1 is used 2 times in A and 3 times in B, so it is marked as a different quantity.
        // BS-M2 exists only in A, so it is marked as missing from B.
        assertTrue(json.contains("\"AssNum2_\":3.0,\"Result_\":\"用量不同\"") && json.contains("\"Result_\":\"B料品无此项\""), json);

        execute("update PartInfo set Unit_='件' where Code_='BS-M2'");
        // It_ is sent as a string. The update copies the part's current unit into the BOM line.
        assertTrue(service("SvrBOMBatchUpdateUnit.execute", "{\"body\":[{\"TBNo_\":\"BS-OM1\",\"It_\":\"2\"}]}").contains("\"state\":1"));
        assertEquals("件", rows("select Unit_ from BOML1 where TBNo_='BS-OM1' and It_=2").get(0).get("Unit_"));
    }

    @Test
    void replacementMaterialsOfABomAndOfAnOrder() throws Exception {
        // A new replacement comes back with its generated UID_.
        String json = service("SvrMaterialReplace.append", "{\"head\":{\"tb_no_\":\"BS-OM1\",\"part_code_\":\"BS-M1\",\"repart_code_\":\"BS-M2\"}}");
        assertTrue(json.contains("\"UID_\""), json);
        // The same BOM, part and replacement a second time is refused as an existing record.
        assertTrue(service("SvrMaterialReplace.append", "{\"head\":{\"tb_no_\":\"BS-OM1\",\"part_code_\":\"BS-M1\",\"repart_code_\":\"BS-M2\"}}")
                .contains("该记录已经存在"));
        // A part cannot be its own replacement.
        assertTrue(service("SvrMaterialReplace.append", "{\"head\":{\"tb_no_\":\"BS-OM1\",\"part_code_\":\"BS-M1\",\"repart_code_\":\"BS-M1\"}}")
                .contains("不能相同"));
        // The UID_ is read from the table so that modify and download can address the row.
        long uid = ((Number) rows("select UID_ from t_material_replace where tb_no_='BS-OM1'").get(0).get("UID_")).longValue();
        assertTrue(service("SvrMaterialReplace.modify", "{\"head\":{\"UID_\":" + uid + ",\"tb_no_\":\"BS-OM1\",\"part_code_\":\"BS-M1\","
                + "\"repart_code_\":\"BS-M2\",\"remark_\":\"备用\",\"enable_\":true}}").contains("\"state\":1"));
        assertTrue(service("SvrMaterialReplace.download", "{\"head\":{\"UID_\":" + uid + "}}").contains("\"remark_\":\"备用\""));
        // The search adds the replacement's name, 叶片, from PartInfo.
        assertTrue(service("SvrMaterialReplace.search", "{\"head\":{\"tb_no_\":\"BS-OM1\"}}").contains("\"ReDesc_\":\"叶片\""));

        execute("insert into OrdH (CorpNo_,TBNo_,CusCode_) values ('911001','BS-OD1','')");
        execute("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_) values ('911001','BS-OD1',1,'BS-A')");
        // The order line is for BS-A, whose BOM uses BS-M1, so the BS-M1 → BS-M2 replacement
        // applies, shown with BS-M2's stock of 3.
        json = service("SvrMaterialReplace.searchReplacePart", "{\"head\":{\"PartCode_\":\"BS-M1\",\"OrdNo_\":\"BS-OD1\",\"OrdIt_\":\"0\"}}");
        assertTrue(json.contains("\"RePartCode_\":\"BS-M2\"") && json.contains("\"Stock_\":3.0"), json);
        // An unknown order number is named in the error message.
        assertTrue(service("SvrMaterialReplace.searchReplacePart", "{\"head\":{\"PartCode_\":\"BS-M1\",\"OrdNo_\":\"BS-NONE\",\"OrdIt_\":\"0\"}}")
                .contains("找不到订单编号：BS-NONE"));
    }
}
