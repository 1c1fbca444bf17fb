/*
 * Exercises the TAppPartClass services end to end. The part helper inserts PartInfo rows for
 * company 911001 with execute, and partRow reads them back with rows. Each test then calls service
 * with a service name and a JSON request and matches substrings of the reply, such as "state":1
 * for success or a message text for a refusal, instead of parsing it. The tests also check the
 * tables the calls change, and for one update the partclass collection in MongoDB. Within a test
 * the steps depend on order: an early call sets up the state that later calls or queries check.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.Map;

import org.junit.jupiter.api.Test;

import cn.cerc.db.mongo.MongoConfig;
import com.mongodb.client.model.Filters;

class TAppPartClassTest {

    /**
     * Inserts one part of company 911001 with spec 'S' and a description of 品 followed by the
     * code, so TC-O1 gets 品TC-O1, which a later test looks for in a reply.
     */
    private static void part(String code, String brand, String class1, String class2, String class3) throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_) values ('911001',?,?,'S',?,?,?,?)",
                code, "品" + code, brand, class1, class2, class3);
    }

    /**
     * Only the first matching row within company 911001 is used.
     */
    private static Map<String, Object> partRow(String code) throws Exception {
        return rows("select * from PartInfo where CorpNo_='911001' and Code_=?", code).get(0);
    }

    @Test
    void deleteItemIsAlwaysRefused() throws Exception {
        // An empty head is enough to draw the refusal message, so this check needs no existing
        // part.
        assertTrue(service("TAppPartClass.DeleteItem", "{\"head\":{}}").contains("商品大类, 不支持删除操作!"));
    }

    @Test
    void updatePartClassChangesOnlyTheGivenLevels() throws Exception {
        // All three levels start filled, so the reads after the update show which levels were
        // kept.
        part("TC-U1", "BU", "鞋", "男鞋", "皮鞋");
        // Only Class2_ is sent; the checks below expect Class1_ to stay as it was and Class2_ to
        // be replaced.
        assertTrue(service("TAppPartClass.UpdatePartClass", "{\"head\":{\"PartCode_\":\"TC-U1\",\"Class2_\":\"童鞋\"}}")
                .contains("\"state\":1"));
        Map<String, Object> row = partRow("TC-U1");
        assertEquals("鞋", row.get("Class1_"));
        assertEquals("童鞋", row.get("Class2_"));
        // The update must also leave exactly one partclass document for brand BU with the new
        // second level, matched on the lowercase fields brand_ and class2_.
        assertEquals(1, MongoConfig.database().getCollection("partclass")
                .countDocuments(Filters.and(Filters.eq("brand_", "BU"), Filters.eq("class2_", "童鞋"))));
        // The change is recorded as one mall_push row for PartInfo with Action_ update whose Data_
        // mentions the code.
        assertEquals(1, rows("select * from mall_push where Table_='PartInfo' and Action_='update' and Data_ like '%TC-U1%'").size());
        // Nothing differs: nothing is written or pushed
        service("TAppPartClass.UpdatePartClass", "{\"head\":{\"PartCode_\":\"TC-U1\",\"Class2_\":\"童鞋\"}}");
        // This query has no Table_ or Action_ filter, so any further push row that mentions TC-U1
        // would raise the count above 1.
        assertEquals(1, rows("select * from mall_push where Data_ like '%TC-U1%'").size());
        // A code that was never inserted gets the not-found message, which names the code.
        assertTrue(service("TAppPartClass.UpdatePartClass", "{\"head\":{\"PartCode_\":\"TC-NONE\"}}")
                .contains("商品编号 TC-NONE 不存在！"));
    }

    @Test
    void updatePartSalesWritesAllOrNothing() throws Exception {
        // Two parts in the same brand and class, so one request can give them different statuses.
        part("TC-S1", "B", "灯", "", "");
        part("TC-S2", "B", "灯", "", "");
        assertTrue(service("TAppPartClass.updatePartSales",
                "{\"body\":[{\"PartCode_\":\"TC-S1\",\"SalesStatus_\":2},{\"PartCode_\":\"TC-S2\",\"SalesStatus_\":1}]}")
                .contains("\"state\":1"));
        // TC-S1's status is read from PartInfo and TC-S2's from partsalessort, so the one request
        // is checked against both tables.
        assertEquals(2, ((Number) partRow("TC-S1").get("SalesStatus_")).intValue());
        assertEquals(1, ((Number) rows("select SalesStatus_ from partsalessort where PartCode_='TC-S2'").get(0)
                .get("SalesStatus_")).intValue());
        // The second batch pairs a valid change of TC-S1 to 4 with the unknown code TC-SX, and the
        // reply names the unknown code.
        assertTrue(service("TAppPartClass.updatePartSales",
                "{\"body\":[{\"PartCode_\":\"TC-S1\",\"SalesStatus_\":4},{\"PartCode_\":\"TC-SX\",\"SalesStatus_\":1}]}")
                .contains("商品编号 TC-SX 不存在！"));
        // TC-S1 still holds 2 and not 4, so the valid line of the refused batch was not kept: the
        // batch is applied whole or not at all.
        assertEquals(2, ((Number) partRow("TC-S1").get("SalesStatus_")).intValue());
        // A request with no body lines gets the empty-code message.
        assertTrue(service("TAppPartClass.updatePartSales", "{\"head\":{}}").contains("商品编号不允许为空！"));
    }

    @Test
    void updateLowerShelfSetsTheFlag() throws Exception {
        part("TC-L1", "B", "灯", "", "");
        // LowerShelf_ is sent as a JSON boolean and read back as Boolean true.
        assertTrue(service("TAppPartClass.updateLowerShelf", "{\"body\":[{\"PartCode_\":\"TC-L1\",\"LowerShelf_\":true}]}")
                .contains("\"state\":1"));
        assertEquals(true, partRow("TC-L1").get("LowerShelf_"));
        // As with updatePartSales, a request without body lines is refused with the empty-code
        // message.
        assertTrue(service("TAppPartClass.updateLowerShelf", "{\"head\":{}}").contains("商品编号不允许为空！"));
    }

    @Test
    void class2AndClass3ListsAreDistinctAndFilteredByBrand() throws Exception {
        // TC-C1 and TC-C2 repeat the same classes under brand BA, and TC-C3 uses brand BB, so one
        // data set shows both removal of duplicates and filtering by brand.
        part("TC-C1", "BA", "椅", "办公", "转椅");
        part("TC-C2", "BA", "椅", "办公", "转椅");
        part("TC-C3", "BB", "椅", "家用", "餐椅");
        // An empty Brand_ covers every brand: the expected body lists 办公 once despite its two
        // parts, then 家用, in exactly that order.
        String json = service("TAppPartClass.GetClass2List", "{\"head\":{\"Brand_\":\"\",\"Class1_\":\"椅\"}}");
        assertTrue(json.contains("\"body\":[{\"Class2_\":\"办公\"},{\"Class2_\":\"家用\"}]"), json);
        // With Brand_ BB only TC-C3's second level is left.
        json = service("TAppPartClass.GetClass2List", "{\"head\":{\"Brand_\":\"BB\",\"Class1_\":\"椅\"}}");
        assertTrue(json.contains("\"body\":[{\"Class2_\":\"家用\"}]"), json);
        // Class2_ carries a comma-separated list, and the third levels under both second levels
        // come back; their order is not checked.
        json = service("TAppPartClass.GetClass3List",
                "{\"head\":{\"Brand_\":\"\",\"Class1_\":\"椅\",\"Class2_\":\"办公,家用\"}}");
        assertTrue(json.contains("{\"Class3_\":\"转椅\"}") && json.contains("{\"Class3_\":\"餐椅\"}"), json);
        // Brand BA has no part under 家用, so the body is an empty array.
        json = service("TAppPartClass.GetClass3List", "{\"head\":{\"Brand_\":\"BA\",\"Class1_\":\"椅\",\"Class2_\":\"家用\"}}");
        assertTrue(json.contains("\"body\":[]"), json);
    }

    @Test
    void salesDocumentsAreListedAndTheirLinesMergedByPart() throws Exception {
        part("TC-D1", "B", "K1", "", "");
        part("TC-D2", "B", "K2", "", "");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_) values ('911001','TC-CUS','客甲')");
        // TCB1 is a January document with status 1; TCB2 and TCB3 are February documents with
        // status 0 in warehouse W2, and only TCB3 has an AppUser_ other than 91100101.
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,WHCode_,Status_,AppUser_,SalesCode_) values "
                + "('911001','BC','TCB1','2026-01-05','TC-CUS','W1',1,'91100101','91100101'),"
                + "('911001','BC','TCB2','2026-02-05','TC-CUS','W2',0,'91100101',''),"
                + "('911001','BC','TCB3','2026-02-05','TC-CUS','W2',0,'someone','')");
        // TC-D2 is in both TCB1 (3) and TCB2 (2); the Download check below expects these merged
        // into one line.
        execute("insert into TranB1B (CorpNo_,TBNo_,PartCode_,Desc_,Unit_,Num_) values ('911001','TCB1','TC-D2','乙','个',3),"
                + "('911001','TCB2','TC-D2','乙','个',2),('911001','TCB2','TC-D1','甲','个',1)");
        // The January date range with type BC picks TCB1 alone, and the customer's ShortName_
        // comes back as CusName.
        String json = service("TAppPartClass.GetFindList",
                "{\"head\":{\"TBDate_From\":\"2026-01-01\",\"TBDate_To\":\"2026-01-31\",\"TB_\":\"BC\"}}");
        assertTrue(json.contains("\"TBNo_\":\"TCB1\"") && json.contains("\"CusName\":\"客甲\"") && !json.contains("TCB2"), json);
        // Without ShowAllCus the user sees his own documents only
        json = service("TAppPartClass.GetFindList", "{\"head\":{\"Status_\":0,\"WHCode_\":\"W2\"}}");
        assertTrue(json.contains("TCB2") && !json.contains("TCB3"), json);
        // The option is deleted right after the call and before the assertion, so it is gone even
        // when the assertion fails.
        execute("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values ('911001','91100101','ShowAllCus','1')");
        json = service("TAppPartClass.GetFindList", "{\"head\":{\"Status_\":0,\"WHCode_\":\"W2\"}}");
        execute("delete from user_options where Code_='ShowAllCus'");
        assertTrue(json.contains("TCB2") && json.contains("TCB3"), json);

        // Lines of both documents are merged by part: the body starts with TC-D1 under class K1,
        // and TC-D2's 3 + 2 gives Num_ 5.0.
        json = service("TAppPartClass.Download", "{\"body\":[{\"TBNo_\":\"TCB1\"},{\"TBNo_\":\"TCB2\"}]}");
        assertTrue(json.contains("\"body\":[{\"Class1_\":\"K1\",\"PartCode_\":\"TC-D1\"") && json.contains("\"Num_\":5.0"), json);
    }

    @Test
    void returnDocumentsAreListedAndTheirLinesMergedByPart() throws Exception {
        part("TC-R1", "B", "丙", "", "");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_) values ('911001','TC-RC','客丙')");
        // TCR1 has status 1 and TCR2 status -1, so the two Status_ filters below can be told
        // apart.
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,AppUser_) values "
                + "('911001','AG','TCR1','2026-03-01','TC-RC',1,'91100101'),('911001','AG','TCR2','2026-03-02','TC-RC',-1,'91100101')");
        // Two lines of the same part in TCR1 (4 and 1) are expected to merge into 5.
        execute("insert into TranB2B (CorpNo_,TBNo_,PartCode_,Desc_,Unit_,Num_) values ('911001','TCR1','TC-R1','丙','个',4),"
                + "('911001','TCR1','TC-R1','丙','个',1)");
        // Status_ -2 lists TCR1 but not the status -1 document, while Status_ -1 lists only TCR2;
        // this list names the customer field CusName_, not CusName as the sales list does.
        String json = service("TAppPartClass.GetFindBEList", "{\"head\":{\"Status_\":-2}}");
        assertTrue(json.contains("\"TBNo_\":\"TCR1\"") && json.contains("\"CusName_\":\"客丙\"") && !json.contains("TCR2"), json);
        json = service("TAppPartClass.GetFindBEList", "{\"head\":{\"Status_\":-1}}");
        assertTrue(json.contains("TCR2") && !json.contains("TCR1"), json);
        json = service("TAppPartClass.BEDownload", "{\"body\":[{\"TBNo_\":\"TCR1\"}]}");
        assertTrue(json.contains("\"PartCode_\":\"TC-R1\"") && json.contains("\"Num_\":5.0"), json);
    }

    @Test
    void salesSortIsListedInItsOrderAndReordered() throws Exception {
        part("TC-O1", "B", "丁", "", "");
        part("TC-O2", "B", "丁", "", "");
        // Both parts are put under status 3 first, so searchPartSales has two rows to order.
        service("TAppPartClass.updatePartSales",
                "{\"body\":[{\"PartCode_\":\"TC-O1\",\"SalesStatus_\":3},{\"PartCode_\":\"TC-O2\",\"SalesStatus_\":3}]}");
        // Moving TC-O2 by It_ -1 must put it before TC-O1, which is checked by position in the
        // reply text.
        assertTrue(service("TAppPartClass.updatePartSalesIt", "{\"head\":{\"PartCode_\":\"TC-O2\",\"It_\":-1}}")
                .contains("\"state\":1"));
        String json = service("TAppPartClass.searchPartSales", "{\"head\":{\"SalesStatus_\":3}}");
        assertTrue(json.indexOf("TC-O2") < json.indexOf("TC-O1") && json.contains("\"Desc_\":\"品TC-O1\""), json);
        // An empty PartCode_ string is refused just like a missing one.
        assertTrue(service("TAppPartClass.updatePartSalesIt", "{\"head\":{\"PartCode_\":\"\"}}").contains("商品编号不允许为空！"));
    }
}
