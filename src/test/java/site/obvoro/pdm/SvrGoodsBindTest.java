/*
 * Tests the SvrGoodsBind services for bundles. Each bundle is a head row in s_link_goods_bind_head
 * keyed by bind_sn_, plus item rows in s_link_goods_bind_body keyed by bind_sn_ and item_code_.
 * Setup adds part GB-1 at list price 10 and GB-2 at 2, using insert ignore so that an existing row
 * does not stop the run. Each test uses its own bundle numbers and reads results from the reply
 * text and the two tables.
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

class SvrGoodsBindTest {

    @BeforeAll
    static void parts() throws Exception {
        execute("insert ignore into PartInfo (CorpNo_,Code_,Desc_,Spec_,ListUP_) values ('911001','GB-1','杯子','大',10),"
                + "('911001','GB-2','盖子','小',2)");
    }

    /**
     * Prefixes the method with the service name and returns the reply text.
     */
    private static String call(String method, String json) throws Exception {
        return service("SvrGoodsBind." + method, json);
    }

    /**
     * Creates bundle sn with weight 1.5 and adds GB-1 and GB-2 through drop; replies are not
     * checked here.
     */
    private static void bundle(String sn, String name) throws Exception {
        call("append", "{\"head\":{\"bind_sn_\":\"" + sn + "\",\"bind_name_\":\"" + name + "\",\"bind_weight_\":1.5}}");
        call("drop", "{\"head\":{\"bind_sn_\":\"" + sn + "\",\"item_code_\":\"GB-1\"}}");
        call("drop", "{\"head\":{\"bind_sn_\":\"" + sn + "\",\"item_code_\":\"GB-2\"}}");
    }

    @Test
    void appendRefusesATakenNumberAndAMissingWeight() throws Exception {
        String json = call("append", "{\"head\":{\"bind_sn_\":\"A1\",\"bind_name_\":\"套装A\",\"bind_weight_\":1.5}}");
        assertTrue(json.contains("\"state\":1") && json.contains("\"bind_sn_\":\"A1\""), json);
        // bind_weight_ is read as any Number and compared as a double, so the column's numeric
        // type does not matter for 1.5.
        assertEquals(1.5, ((Number) rows("select * from s_link_goods_bind_head where bind_sn_='A1'").get(0)
                .get("bind_weight_")).doubleValue());
        // Reusing A1 is refused, with the bundle name 套装A as the message text.
        assertTrue(call("append", "{\"head\":{\"bind_sn_\":\"A1\",\"bind_name_\":\"套装A\",\"bind_weight_\":2}}")
                .contains("\"message\":\"套装A\""));
        // A head without bind_weight_ is refused.
        assertTrue(call("append", "{\"head\":{\"bind_sn_\":\"A2\",\"bind_name_\":\"x\"}}").contains("组合商品重量不允许为空"));
    }

    @Test
    void aBundleIsFoundByTheDayItWasMade() throws Exception {
        call("append", "{\"head\":{\"bind_sn_\":\"T1\",\"bind_name_\":\"今日套装\",\"bind_weight_\":1}}");
        // Today's date from cn.cerc.db's Datetime bounds the search, so a bundle made in this run
        // falls inside the range.
        String today = new cn.cerc.db.core.Datetime().getDate();
        String json = call("search", "{\"head\":{\"TBDate_From\":\"" + today + "\",\"TBDate_To\":\"" + today + "\"}}");
        assertTrue(json.contains("\"bind_sn_\":\"T1\""), json);
        call("modify", "{\"head\":{\"bind_sn_\":\"T1\",\"bind_name_\":\"改名套装\",\"bind_weight_\":2}}");
        // Only checks that update_date_ is set after a modify, not its value.
        assertTrue(rows("select * from s_link_goods_bind_head where bind_sn_='T1'").get(0).get("update_date_") != null);
    }

    @Test
    void dropAddsItemsOnceAndDownloadShowsThem() throws Exception {
        bundle("D1", "套装D");
        // A second drop of the same item is refused, so drop adds an item only once.
        assertTrue(call("drop", "{\"head\":{\"bind_sn_\":\"D1\",\"item_code_\":\"GB-1\"}}").contains("当前组合商品货号已存在"));
        String json = call("download", "{\"head\":{\"bind_sn_\":\"D1\"}}");
        assertTrue(json.contains("\"bind_name_\":\"套装D\""), json);
        // Quantity 1 and is_gift_ false are what drop gave GB-1; Desc_ 盖子 comes from GB-2's
        // PartInfo row.
        assertTrue(json.contains("\"item_code_\":\"GB-1\",\"item_quantity_\":1,\"is_gift_\":false") && json.contains("\"Desc_\":\"盖子\""),
                json);
        assertTrue(call("download", "{\"head\":{\"bind_sn_\":\"NONE\"}}").contains("当前组合商品货号不存在"));
    }

    @Test
    void saveModifyAndDeleteChangeTheBundle() throws Exception {
        bundle("S1", "套装S");
        // save updates the existing GB-2 item, matched by bind_sn_ and item_code_, to quantity 3
        // and a gift.
        assertTrue(call("save", "{\"body\":[{\"bind_sn_\":\"S1\",\"item_code_\":\"GB-2\",\"item_quantity_\":3,\"is_gift_\":true}]}")
                .contains("\"state\":1"));
        Map<String, Object> item = rows("select * from s_link_goods_bind_body where bind_sn_='S1' and item_code_='GB-2'").get(0);
        assertEquals(3, item.get("item_quantity_"));
        assertEquals(true, item.get("is_gift_"));
        // Quantity 0 is refused because a quantity must be at least 1.
        assertTrue(call("save", "{\"body\":[{\"bind_sn_\":\"S1\",\"item_code_\":\"GB-2\",\"item_quantity_\":0}]}")
                .contains("商品数量不允许小于1"));

        assertTrue(call("modify", "{\"head\":{\"bind_sn_\":\"S1\",\"bind_name_\":\"新套装\",\"bind_weight_\":2}}").contains("\"state\":1"));
        assertEquals("新套装", rows("select * from s_link_goods_bind_head where bind_sn_='S1'").get(0).get("bind_name_"));
        assertTrue(call("modify", "{\"head\":{\"bind_sn_\":\"S9\",\"bind_name_\":\"n\",\"bind_weight_\":2}}").contains("当前组合商品货号不存在"));

        // Deleting GB-1 leaves GB-2 alone; deleting GB-1 again is refused as not found.
        assertTrue(call("delete", "{\"head\":{\"bind_sn_\":\"S1\",\"item_code_\":\"GB-1\"}}").contains("\"state\":1"));
        assertEquals(1, rows("select * from s_link_goods_bind_body where bind_sn_='S1'").size());
        assertTrue(call("delete", "{\"head\":{\"bind_sn_\":\"S1\",\"item_code_\":\"GB-1\"}}").contains("当前组合商品货号不存在"));

        // deleteBind removes the bundle's items too, and a second call finds no bundle.
        assertTrue(call("deleteBind", "{\"head\":{\"bind_sn_\":\"S1\"}}").contains("\"state\":1"));
        assertEquals(0, rows("select * from s_link_goods_bind_body where bind_sn_='S1'").size());
        assertTrue(call("deleteBind", "{\"head\":{\"bind_sn_\":\"S1\"}}").contains("组合商品不存在，无法删除"));
    }

    @Test
    void importMergesItemsAndRefusesUnknownParts() throws Exception {
        String body = "\"body\":[{\"item_code_\":\"GB-1\",\"item_quantity_\":2,\"is_gift_\":false},"
                + "{\"item_code_\":\"GB-2\",\"item_quantity_\":1,\"is_gift_\":true}]";
        assertTrue(call("importRecordByExcel", "{\"head\":{\"bind_sn_\":\"I1\",\"bind_name_\":\"导入套装\",\"bind_weight_\":4}," + body + "}")
                .contains("\"state\":1"));
        // A second import of I1 overwrites the head name and GB-1's quantity (7) while keeping
        // GB-2, leaving two items ordered GB-1 then GB-2.
        call("importRecordByExcel", "{\"head\":{\"bind_sn_\":\"I1\",\"bind_name_\":\"导入套装2\",\"bind_weight_\":5},"
                + "\"body\":[{\"item_code_\":\"GB-1\",\"item_quantity_\":7}]}");
        List<Map<String, Object>> items = rows("select * from s_link_goods_bind_body where bind_sn_='I1' order by item_code_");
        assertEquals(2, items.size());
        assertEquals(7, items.get(0).get("item_quantity_"));
        assertEquals("导入套装2", rows("select * from s_link_goods_bind_head where bind_sn_='I1'").get(0).get("bind_name_"));
        // An item code absent from PartInfo fails the import and is named in the message.
        assertTrue(call("importRecordByExcel", "{\"head\":{\"bind_sn_\":\"I2\",\"bind_name_\":\"x\"},\"body\":[{\"item_code_\":\"ZZ\"}]}")
                .contains("商品编号 ZZ 在系统中不存在，请确认！"));

        // an imported bundle has its date, so the date search finds it
        String json = call("search", "{\"head\":{\"TBDate_From\":\"2000-01-01\",\"TBDate_To\":\"2999-12-31\",\"SearchText_\":\"导入\"}}");
        assertTrue(json.contains("\"bind_sn_\":\"I1\""), json);
        // A search text matching no bundle returns no bind_sn_ at all.
        assertTrue(!call("search", "{\"head\":{\"SearchText_\":\"没有\"}}").contains("bind_sn_"));
    }

    @Test
    void exportListsEachItemAndNamesTheBundleOnce() throws Exception {
        bundle("E1", "导出套装");
        // getDataExport gives one row per item. Only the first row of a bundle carries bind_sn_
        // and bind_name_; the next row has both empty.
        String json = call("getDataExport", "{\"head\":{\"SearchText_\":\"E1\"}}");
        assertTrue(json.contains("\"bind_sn_\":\"E1\",\"bind_name_\":\"导出套装\""), json);
        // bind_brand_ is company 911001 joined to 组合, and item_price_ 10.0 is GB-1's ListUP_.
        assertTrue(json.contains("\"bind_brand_\":\"911001-组合\"") && json.contains("\"item_price_\":10.0"), json);
        assertTrue(json.contains("\"bind_sn_\":\"\",\"bind_name_\":\"\""), json);
    }
}
