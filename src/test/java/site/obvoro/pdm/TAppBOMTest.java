/*
 * Calls the TAppBOM service methods and checks both their answers and the rows they leave in the
 * BOM tables. One setup seeds parts and two processes for company 911001 for the whole class. bom
 * builds a BOM through three calls: header and products, then materials, then processes. Most
 * tests start from it to confirm, revoke, void, copy, expand or import BOMs. Other tests manage
 * material formulas or read BOMs through sales orders. All tests share the database, so some
 * product codes get BOMs from more than one test.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

class TAppBOMTest {

    /**
     * BP codes are products and BM-1 and BM-2 are the materials bom uses. BOF codes are the
     * products of sales orders. BC1, at 1.5 and 0.5, is the process whose prices later checks read
     * back.
     */
    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','BP-1','成品甲','大','个'),"
                + "('911001','BP-2','成品乙','小','个'),('911001','BP-3','成品丙','中','个'),"
                + "('911001','BP-4','成品丁','中','个'),('911001','BP-7','机芯','小','个'),('911001','BP-8','闹钟','小','个'),"
                + "('911001','BP-5','礼盒','大','个'),('911001','BP-6','礼袋','小','个'),"
                + "('911001','BOF-1','配套甲','','个'),('911001','BOF-2','配套乙','','个'),"
                + "('911001','BM-1','钢板','1mm','KG'),('911001','BM-2','螺丝','M3','PCS')");
        // BBZ, with zero prices, is the process the packaging import puts on its lines.
        execute("insert into BOMProcess (CorpNo_,Code_,Name_,ProcUP_,MakeUP_) values ('911001','BC1','冲压',1.5,0.5),"
                + "('911001','BBZ','包装',0,0)");
    }

    /**
     * Parses the whole answer without throwing, so tests check state and message with isOk and
     * message.
     */
    static DataSet call(String method, String json) throws Exception {
        return DataSet.fromJson(service("TAppBOM." + method, json));
    }

    /** A new BOM of the products given, with two materials and one process; gives its number. */
    static String bom(String... products) throws Exception {
        // Body rows are numbered from 1 in the order given.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < products.length; i++)
            body.append(i == 0 ? "" : ",").append(String.format("{\"CorpNo_\":\"911001\",\"It_\":%d,\"PartCode_\":\"%s\"}", i + 1, products[i]));
        // The append gives out the number that the two calls after it use, so the three calls must
        // run in this order.
        DataSet ds = call("AppendBOMH_B", "{\"head\":{\"CorpNo_\":\"911001\",\"TBDate_\":\"2026-12-01\",\"Remark_\":\"r\"},\"body\":[" + body + "]}");
        assertTrue(ds.isOk(), ds.message());
        String tbNo = ds.head().getString("TBNo_");
        // BM-1 takes 2 KG per 1 in process BC1 and is the main material; BM-2 takes 4 PCS per 2
        // with no process.
        ds = call("ModifyBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":1,\"PartCode_\":\"BM-1\",\"Unit_\":\"KG\","
                + "\"AssNum_\":2,\"BaseNum_\":1,\"ProcCode_\":\"BC1\",\"MainMaterial_\":true},{\"It_\":2,\"PartCode_\":\"BM-2\",\"Unit_\":\"PCS\",\"AssNum_\":4,\"BaseNum_\":2}]}");
        assertTrue(ds.isOk(), ds.message());
        ds = call("ModifyBOMH_L2", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":1,\"ProcCode_\":\"BC1\",\"ProcUP_\":1.5,\"MakeUP_\":0.5}]}");
        assertTrue(ds.isOk(), ds.message());
        return tbNo;
    }

    @Test
    void appendDownloadAndSearchABom() throws Exception {
        String tbNo = bom("BP-1", "BP-2");
        // New numbers are OM followed by nine digits.
        assertTrue(tbNo.matches("OM\\d{9}"), tbNo);
        // The header keeps every product code, each followed by a semicolon.
        assertEquals("BP-1;BP-2;", rows("select PartCode_ from BOMH where TBNo_=?", tbNo).get(0).get("PartCode_"));
        DataSet ds = call("DownloadBOMH_B", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals("r", ds.head().getString("Remark_"));
        assertEquals(2, ds.size());
        assertEquals("成品甲", ds.getString("Desc_"));

        ds = call("SearchBOM", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":-2}}");
        assertEquals(1, ds.size());
        // Products_ begins with the first product's description and spec joined by a comma.
        assertTrue(ds.getString("Products_").startsWith("成品甲,大"), ds.getString("Products_"));

        ds = call("DownloadBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals(2, ds.size());
        // Each material line carries the process name looked up from BOMProcess by ProcCode_.
        assertEquals("冲压", ds.getString("ProcName_"));
        ds = call("DownLoadBOMH_L2", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals(1.5, ds.getDouble("ProcUP_"));

        // Appending with an existing number is refused, as is downloading an unknown one.
        assertEquals("单据编号 " + tbNo + " 已存在，不允许重复添加！",
                call("AppendBOMH_B", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());
        assertEquals("单据编号 OMX 不存在！", call("DownloadBOMH_B", "{\"head\":{\"TBNo_\":\"OMX\"}}").message());
    }

    @Test
    void modifyReplacesTheBodyAndLogsMaterialChanges() throws Exception {
        String tbNo = bom("BP-1");
        // ModifyBOMH_B replaces the product list, so BP-2 becomes the only body row.
        DataSet ds = call("ModifyBOMH_B", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"TBDate_\":\"2026-12-02\",\"Remark_\":\"r2\"},"
                + "\"body\":[{\"CorpNo_\":\"911001\",\"It_\":1,\"PartCode_\":\"BP-2\"}]}");
        assertTrue(ds.isOk(), ds.message());
        assertEquals("BP-2", rows("select PartCode_ from BOMB where TBNo_=?", tbNo).get(0).get("PartCode_"));
        assertEquals("单据日期不允许为空！", call("ModifyBOMH_B", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());

        // Sending only It_ 2 drops BM-1. One line is left, renumbered to It_ 1, and the removal is
        // logged in TBChangeLog.
        ds = call("ModifyBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"It_\":2,\"PartCode_\":\"BM-2\",\"Unit_\":\"PCS\",\"AssNum_\":6,\"BaseNum_\":1}]}");
        assertTrue(ds.isOk(), ds.message());
        var lines = rows("select It_,AssNum_ from BOML1 where TBNo_=?", tbNo);
        assertEquals(1, lines.size());
        assertEquals(1, ((Number) lines.get(0).get("It_")).intValue());
        assertEquals(1, rows("select * from TBChangeLog where TBNo_=? and Log_='删除BOM使用材料'", tbNo).size());
        // Only one line may be flagged as main material; two are refused.
        assertEquals("材料清单中只允许一个材料为主材！", call("ModifyBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":["
                + "{\"It_\":1,\"PartCode_\":\"BM-1\",\"AssNum_\":1,\"BaseNum_\":1,\"MainMaterial_\":true},"
                + "{\"It_\":2,\"PartCode_\":\"BM-2\",\"AssNum_\":1,\"BaseNum_\":1,\"MainMaterial_\":true}]}").message());
        // A base number of 0 is refused, and the message names the line by its It_.
        assertEquals("序 1 的底数不允许等于0！", call("ModifyBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":["
                + "{\"It_\":1,\"PartCode_\":\"BM-1\",\"AssNum_\":1,\"BaseNum_\":0}]}").message());
    }

    @Test
    void confirmRevokeAndVoidFollowTheStatus() throws Exception {
        String tbNo = bom("BP-3");
        // Status 1 confirms: Status_ becomes 1 and Final_ is set on the header and the material
        // lines. After that, saving materials is refused.
        assertTrue(call("update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":1}}").isOk());
        var head = rows("select Status_,Final_ from BOMH where TBNo_=?", tbNo).get(0);
        assertEquals(1, ((Number) head.get("Status_")).intValue());
        assertEquals(true, head.get("Final_"));
        assertEquals(true, rows("select Final_ from BOML1 where TBNo_=?", tbNo).get(0).get("Final_"));
        assertEquals("不能保存已生效的单据！", call("ModifyBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());

        // Status 0 revokes and clears Final_, and revoking a second time is refused. -1 then voids
        // the revoked BOM.
        assertTrue(call("update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":0}}").isOk());
        assertEquals(false, rows("select Final_ from BOMH where TBNo_=?", tbNo).get(0).get("Final_"));
        assertEquals("不可以重复撤消单据！", call("update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":0}}").message());
        assertTrue(call("update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":-1}}").isOk());
        assertEquals(-1, ((Number) rows("select Status_ from BOMH where TBNo_=?", tbNo).get(0).get("Status_")).intValue());

        // A BOM appended with no body rows cannot be confirmed, and status 5 is answered as a
        // wrong call.
        String empty = call("AppendBOMH_B", "{\"head\":{\"CorpNo_\":\"911001\",\"TBDate_\":\"2026-12-01\"}}").head().getString("TBNo_");
        assertEquals("单号 " + empty + " 的单身为空，不允许生效！",
                call("update_status", "{\"head\":{\"TBNo_\":\"" + empty + "\",\"Status_\":1}}").message());
        assertEquals("错误的调用方式，NewStatus = 5", call("update_status", "{\"head\":{\"TBNo_\":\"" + empty + "\",\"Status_\":5}}").message());
    }

    @Test
    void copyABomToAnotherProduct() throws Exception {
        String tbNo = bom("BP-1");
        // AppendBOM copies the whole BOM under a new number for the product given, with both
        // material lines and the process line.
        DataSet ds = call("AppendBOM", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"PartCode_\":\"BP-2\"}}");
        assertTrue(ds.isOk(), ds.message());
        String copy = ds.head().getString("TBNo_");
        assertFalse(copy.equals(tbNo));
        assertEquals("BP-2", rows("select PartCode_ from BOMB where TBNo_=?", copy).get(0).get("PartCode_"));
        assertEquals(2, rows("select * from BOML1 where TBNo_=?", copy).size());
        assertEquals(1, rows("select * from BOML2 where TBNo_=?", copy).size());
    }

    @Test
    void formulasAreCheckedBeforeTheyAreSaved() throws Exception {
        // The formula uses L and W and is stored as given under its name.
        DataSet ds = call("appendFormula", "{\"head\":{\"name_\":\"面积\",\"type_\":1,\"formula_\":\"L*W/2\"}}");
        assertTrue(ds.isOk(), ds.message());
        assertEquals(1, rows("select * from material_calculate where name_='面积' and formula_='L*W/2'").size());
        // An unknown symbol is refused. The message shows the expression with L already put as 1,
        // so known symbols are replaced before the check.
        assertEquals("表达式 1*宽 不正确，请检查！", call("appendFormula", "{\"head\":{\"name_\":\"x\",\"type_\":1,\"formula_\":\"L*宽\"}}").message());
        // A second formula with the same name and type is refused, even with a different
        // expression.
        assertEquals("工艺类型 贴纸 的制造工艺名称 面积 已存在！",
                call("appendFormula", "{\"head\":{\"name_\":\"面积\",\"type_\":1,\"formula_\":\"L\"}}").message());
    }

    @Test
    void formulasAreChangedAndDeleted() throws Exception {
        // Uses its own code and name, so it does not clash with the other formula test's row in
        // the same table.
        DataSet ds = call("appendFormula", "{\"head\":{\"code_\":\"BF1\",\"name_\":\"体积\",\"type_\":1,\"formula_\":\"L*W*H\"}}");
        // UID_ comes from the appended row and keys both the change and the delete.
        long uid = ds.getLong("UID_");
        ds = call("modifyFormula", "{\"head\":{\"UID_\":" + uid + ",\"code_\":\"BF1\",\"name_\":\"体积2\",\"type_\":1,\"formula_\":\"L*2\"}}");
        assertTrue(ds.isOk(), ds.message());
        assertEquals("L*2", rows("select formula_ from material_calculate where code_='BF1'").get(0).get("formula_"));
        // An unknown UID is refused.
        assertEquals("计算公式数据不存在，修改失败！", call("modifyFormula",
                "{\"head\":{\"UID_\":99999,\"code_\":\"BFX\",\"type_\":1,\"formula_\":\"L\"}}").message());
        assertTrue(call("deleteFormula", "{\"head\":{\"UID_\":" + uid + "}}").isOk());
        assertEquals(0, rows("select * from material_calculate where code_='BF1'").size());
        assertEquals("主键UID不允许为空！", call("deleteFormula", "{\"head\":{}}").message());
    }

    @Test
    void bomsInForceAreExpandedAndCopiedForOtherProducts() throws Exception {
        String tbNo = bom("BP-1");
        assertTrue(call("update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":1}}").isOk());
        // Only BOMs in force are expanded. BP-1 also gets unconfirmed BOMs in other tests, and the
        // count of two material rows relies on those being left out.
        DataSet ds = call("ExpandBOM", "{\"head\":{\"PartCode_\":\"BP-1\"}}");
        assertEquals(2, ds.size());
        assertEquals("BP-1", ds.getString("ParentCode_"));
        // getBomByPartCode gives the product's material lines, BM-1 first.
        ds = call("getBomByPartCode", "{\"head\":{\"part_code_\":\"BP-1\"}}");
        assertEquals("BM-1", ds.getString("PartCode_"));

        // multipleBOM copies the BOM for each product in the body and returns each new number on
        // its row.
        ds = call("multipleBOM", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":[{\"PartCode_\":\"BP-2\"}]}");
        assertTrue(ds.isOk(), ds.message());
        String copy = ds.getString("TBNo_");
        assertEquals(2, rows("select * from BOML1 where TBNo_=?", copy).size());
        // The row names no ProcCode_, and the copy's process list has no blank process, so the
        // line is refused with an empty process in the message.
        ds = call("batchAppendBOMPart", "{\"head\":{},\"body\":[{\"TBNo_\":\"" + copy + "\",\"PartCode_\":\"BM-2\",\"AssNum_\":1}]}");
        assertEquals("BOM表 " + copy + " 的制程清单不存在制程 ,请先添加相应制程", ds.message());
    }

    @Test
    void aBomIsExpandedThroughTheMaterialsMadeByABom() throws Exception {
        // BP-7 is made by its own BOM, which gets UpdatePartLevel_ before being confirmed.
        String sub = bom("BP-7");
        execute("update BOMH set UpdatePartLevel_=1 where TBNo_=?", sub);
        assertTrue(call("update_status", "{\"head\":{\"TBNo_\":\"" + sub + "\",\"Status_\":1}}").isOk());
        // BOMX7 is written straight into the tables as already in force: BP-8 uses 2 of BP-7 per
        // 1.
        execute("insert into BOMH (CorpNo_,TBNo_,Status_,Final_) values ('911001','BOMX7',1,1)");
        execute("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('911001','BOMX7',1,'BP-8',1)");
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('911001','BOMX7',1,'BP-7',2,1)");
        // BP-7's material price for the current month is 3.
        execute("insert into ProductCost (CorpNo_,YM_,PartCode_,MaterialUP_) values ('911001',?,'BP-7',3)",
                new cn.cerc.db.core.Datetime().getYearMonth());
        DataSet ds = call("ExpandBOM", "{\"head\":{\"PartCode_\":\"BP-8\"}}");
        // Three rows: BP-8's line for BP-7, then the two materials of BP-7's own BOM.
        assertEquals(3, ds.size(), ds.message());
        // The first row's amount is usage times this month's material price: 2 × 3 = 6.
        assertEquals(6.0, ds.records().get(0).getDouble("Amount_"));
        // The third row belongs to BP-7's BOM, so the expansion went down one level.
        assertEquals("BP-7", ds.records().get(2).getString("ParentCode_"));
    }

    @Test
    void jobsNoPageCallsReadTheBomsInForce() throws Exception {
        String tbNo = bom("BP-4");
        call("update_status", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Status_\":1}}");
        String head = "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}";
        assertEquals("成品丁", call("SearchBOMB", head).getString("Desc_"));
        assertEquals("冲压", call("SearchBOML1", head).getString("ProcName_"));
        assertEquals(0.5, call("SearchBOML2", head).getDouble("MakeUP_"));
        assertEquals("冲压", call("GetProcName", "{\"head\":{\"ProcCode_\":\"BC1\"}}").head().getString("Name_"));
        // getBatchData takes BOM numbers in the body and gives one row per material line, with the
        // material description under LDesc.
        DataSet ds = call("getBatchData", "{\"body\":[{\"TBNo_\":\"" + tbNo + "\"}]}");
        assertEquals(2, ds.size());
        assertEquals("钢板", ds.getString("LDesc"));
        // An empty request is refused.
        assertEquals("导出记录不允许为空！", call("getBatchData", "{}").message());

        // The labour cost of a process is the price of the newest outsourcing in force, else the BOM's.
        assertEquals(1.5, call("LaborCost", "{\"head\":{\"PartCode_\":\"BP-4\"}}").getDouble("ProcAmount_"));
        // A confirmed outsourcing order for BC1 on BP-4 at 2.5 now takes the place of the BOM's
        // 1.5.
        execute("insert into ProcDeputeH (CorpNo_,TBNo_,TBDate_,ProcCode_,Status_,Final_) values ('911001','BPD1','2026-12-01','BC1',1,1)");
        execute("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,OriUP_,Final_) values ('911001','BPD1',1,'BP-4',2.5,1)");
        assertEquals(2.5, call("LaborCost", "{\"head\":{\"PartCode_\":\"BP-4\"}}").getDouble("ProcAmount_"));
        assertEquals(2.5, call("getProcUp", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"ProcCode_\":\"BC1\"}}").getDouble("OriUp_"));

        // EasyAppendBOM copies the BOM for BP-2 with the given material body and copies the
        // process line too.
        ds = call("EasyAppendBOM", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"PartCode_\":\"BP-2\"},"
                + "\"body\":[{\"CorpNo_\":\"911001\",\"It_\":1,\"PartCode_\":\"BM-2\",\"AssNum_\":5,\"BaseNum_\":1}]}");
        String copy = ds.head().getString("TBNo_");
        assertEquals(1, rows("select PartCode_ from BOML1 where TBNo_=? and PartCode_='BM-2'", copy).size());
        assertEquals(1, rows("select * from BOML2 where TBNo_=?", copy).size());
        // The answer names BP-4, the part whose description is given in the head.
        ds = call("ReplaceBOML1", "{\"head\":{\"Desc_\":\"成品丁\"},\"body\":[{\"ParentCode_\":\"BP-1\",\"ParentSpec\":\"中\"}]}");
        assertEquals("BP-4", ds.getString("PartCode_"));
        assertEquals("单据 OMX 记录不存在，无法获取打印数据", call("getBomDetailData", "{\"head\":{\"tbNo\":\"OMX\"}}").message());
    }

    @Test
    void packagingBomsAreImported() throws Exception {
        // Two rows for the same product BP-5 go into one BOM; TBNos lists the new numbers
        // separated by commas.
        DataSet ds = call("batchImportBom_204017", "{\"body\":[{\"PartCode_\":\"BP-5\",\"LPartCode_\":\"BM-1\",\"LAssNum_\":2,"
                + "\"Unit_\":\"KG\"},{\"PartCode_\":\"BP-5\",\"LPartCode_\":\"BM-2\",\"LAssNum_\":6,\"Unit_\":\"PCS\"}]}");
        assertTrue(ds.isOk(), ds.message());
        String tbNo = ds.head().getString("TBNos").split(",")[0];
        var lines = rows("select PartCode_,AssNum_,ProcCode_ from BOML1 where TBNo_=? order by It_", tbNo);
        assertEquals(2, lines.size());
        // The second line gets process BBZ, which is also the BOM's single process line.
        assertEquals("BBZ", lines.get(1).get("ProcCode_"));
        assertEquals("BBZ", rows("select ProcCode_ from BOML2 where TBNo_=?", tbNo).get(0).get("ProcCode_"));
        // A supplier name that matches no supplier's short name or code is refused.
        assertEquals("厂商简称或代码 无此厂 不存在！", call("batchImportBom_204017", "{\"body\":[{\"PartCode_\":\"BP-5\","
                + "\"LPartCode_\":\"BM-1\",\"LPartOrder_\":\"A\",\"SupName_\":\"无此厂\"}]}").message());

        // The _2 variant takes the product from the head and the materials by Code_ from the body.
        ds = call("batchImportBom_204017_2", "{\"head\":{\"PartCode_\":\"BP-6\"},\"body\":[{\"It_\":1,\"Code_\":\"BM-2\",\"LAssNum_\":3}]}");
        assertTrue(ds.isOk(), ds.message());
        assertEquals(3.0, ((Number) rows("select AssNum_ from BOML1 where TBNo_=?", ds.head().getString("TBNos")).get(0)
                .get("AssNum_")).doubleValue());
        // A material given only by an unknown name and spec fails, and the earlier BP-6 BOM stays
        // the only one.
        ds = call("batchImportBom_204017_2", "{\"head\":{\"PartCode_\":\"BP-6\"},\"body\":[{\"It_\":1,\"Name_\":\"无此料\",\"Spec_\":\"X\"}]}");
        assertFalse(ds.isOk());
        assertEquals(1, rows("select * from BOMB where PartCode_='BP-6'").size());
        assertEquals("部件料号不允许为空！", call("batchImportBom_204017_2", "{\"head\":{}}").message());
    }

    @Test
    void importWithUnknownMaterialsAnswersTheirRowsAsAFailure() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values ('911001','BI-1','礼箱','个')");
        // One known and one unknown material make the whole import fail.
        DataSet ds = call("batchImportBom_204017_2", "{\"head\":{\"PartCode_\":\"BI-1\"},\"body\":[{\"It_\":1,\"Code_\":\"BM-2\","
                + "\"LAssNum_\":1},{\"It_\":2,\"Name_\":\"无此料\",\"Spec_\":\"X\"}]}");
        assertEquals(0, ds.state());
        // The failure text comes in the msg column of the rows and names the line and the unknown
        // name and spec.
        assertEquals("序号 2 商品 无此料-X 不存在！", ds.getString("msg"));
        // No BOM is written for BI-1, not even for the valid line.
        assertTrue(rows("select * from BOMB where PartCode_='BI-1'").isEmpty());
    }

    @Test
    void bomLinesOfTheSalesOrdersFoundByTheirHeadColumns() throws Exception {
        // Both BOMs are put in force by setting Final_ on their body rows directly.
        bom("BOF-1");
        bom("BOF-2");
        execute("update BOMB set Final_=1 where PartCode_ in ('BOF-1','BOF-2')");
        execute("insert into cusinfo (CorpNo_,Code_) values ('911001','BDK')");
        // BDC1 carries logistics, a receiver, scan status 1, pay type 0 and nonzero amounts. BDC2
        // has pay type 1 and blanks or zeros. Each filter below therefore picks only one of the
        // two orders.
        execute("insert into TranB1H (CorpNo_,TBNo_,TBDate_,CusCode_,AppUser_,RecCode_,ScanStatus_,Logistics_,PayType_,CashAmount_,"
                + "FastAmount_,BankAmount_) values ('911001','BDC1',curdate(),'BDK','91100101','BDR',1,'德邦',0,5,6,7),"
                + "('911001','BDC2',curdate(),'BDK','91100101','',0,'',1,0,0,0)");
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_) values ('911001','BDC1',1,'BOF-1'),('911001','BDC2',1,'BOF-2')");
        // Each order gives two rows, one per material line of its BOM, both carrying the product
        // code.
        for (String filter : new String[] { "\"SearchText_\":\"德邦\"", "\"PayType_\":0", "\"CashAmount_\":1",
                "\"FastAmount_\":2", "\"BankAmount_\":3", "\"RecCode_\":\"BDR\"", "\"ScanStatus_\":1" })
            assertEquals(List.of("BOF-1", "BOF-1"), bomsOfOrders(filter), filter);
        assertEquals(List.of("BOF-2", "BOF-2"), bomsOfOrders("\"NoPay_\":0"));
    }

    /**
     * Keeps only BOF codes, so lines of other parts that the search may return do not change the
     * list.
     */
    private static List<String> bomsOfOrders(String filter) throws Exception {
        DataSet ds = call("findBOMDetail", "{\"head\":{" + filter + "}}");
        assertTrue(ds.isOk(), ds.message());
        return ds.records().stream().map(row -> row.getString("PartCode_")).filter(code -> code.startsWith("BOF-")).toList();
    }

    @Test
    void accessoryReportAndFlowReturn() throws Exception {
        String tbNo = bom("BP-2");
        // getReportData2 gives the product in the head and its material lines in the body, with
        // BM-2 second.
        DataSet ds = call("getReportData2", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals("成品乙", ds.head().getString("Desc_"));
        assertEquals(2, ds.size());
        assertEquals("螺丝", ds.records().get(1).getString("Desc_"));
        assertEquals("未找到对应的bom表", call("getReportData2", "{\"head\":{\"TBNo_\":\"OMX\"}}").message());

        // updateFlowH_B takes a BOM from Status_ 2 back to 0, but refuses one already confirmed
        // with Status_ 1.
        execute("update BOMH set Status_=2 where TBNo_=?", tbNo);
        assertTrue(call("updateFlowH_B", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").isOk());
        assertEquals(0, ((Number) rows("select Status_ from BOMH where TBNo_=?", tbNo).get(0).get("Status_")).intValue());
        execute("update BOMH set Status_=1 where TBNo_=?", tbNo);
        assertEquals("单据 " + tbNo + " 已生效，不允许撤销，请重新进入此页面！",
                call("updateFlowH_B", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());
    }
}
