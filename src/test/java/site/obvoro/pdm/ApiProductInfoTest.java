/*
 * Seeds one part, AP-1, with rows in two stock tables and a shop sync row. The tests then call the
 * product and sync services through TestServer.service and check the JSON text that comes back.
 * All tests share the seeded data. totalAndList also adds AP-2, so no assertion depends on AP-2
 * being absent except the sync search, and AP-2 never gets a sync row.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;

/** The product services for a shop (ApiProductInfo) and the shop codes of parts (SvrPartSyncInfo). */
class ApiProductInfoTest {

    @BeforeAll
    static void parts() throws Exception {
        // OldCode_ OLD-AP1 is the key that the download test looks the part up by.
        execute("insert into PartInfo (CorpNo_,Code_,OldCode_,Desc_,ListUP_) values ('911001','AP-1','OLD-AP1','茶杯',12)");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','AP-1',4)");
        // The get test expects Stock_ 6.0, which matches this row and not the 4 in PartStock.
        execute("insert into t_entrust_partstock (corp_no_,code_,stock_) values ('911001','AP-1',6)");
        execute("insert into part_sync_info (corp_no_,shop_code_,code_) values ('911001','APS','AP-1')");
    }

    @Test
    void totalAndList() throws Exception {
        // The regex needs Total_ to start with a digit from 1 to 9, so a count of zero fails.
        assertTrue(service("ApiProductInfo.total", "{\"head\":{}}").matches(".*\"Total_\":[1-9].*"));
        execute("insert into PartInfo (CorpNo_,Code_,Desc_) values ('911001','AP-2','茶壶')");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','AP-2',1)");
        String json = service("ApiProductInfo.list", "{\"head\":{\"PageNo_\":0}}");
        // Page 0 must hold the seeded AP-1, with OutUP2_ given as 0.
        assertTrue(json.contains("\"Code_\":\"AP-1\"") && json.contains("\"OutUP2_\":0"), json);
        String next = service("ApiProductInfo.list", "{\"head\":{\"PageNo_\":1}}");
        // Each code found on page 0 must be missing from page 1, so the two pages do not overlap.
        // An empty page 1 also passes.
        for (var code = java.util.regex.Pattern.compile("\"Code_\":\"[^\"]*\"").matcher(json); code.find();)
            assertFalse(next.contains(code.group()), next);
        // Without PageNo_, list answers with its "may not be empty" message instead of rows.
        assertTrue(service("ApiProductInfo.list", "{\"head\":{}}").contains("PageNo_ 不允许为空"));
    }

    @Test
    void getAndDownloadOneProduct() throws Exception {
        String json = service("ApiProductInfo.get", "{\"head\":{\"PartCode_\":\"AP-1\"}}");
        // The "success" text must come back together with the stock value.
        assertTrue(json.contains("\"Stock_\":6.0") && json.contains("success"), json);
        assertTrue(service("ApiProductInfo.download", "{\"head\":{\"OldCode_\":\"OLD-AP1\"}}").contains("\"Code_\":\"AP-1\""));
        // An unknown part code gives failure text rather than an empty result.
        assertTrue(service("ApiProductInfo.get", "{\"head\":{\"PartCode_\":\"AP-X\"}}").contains("failure 商品信息不存在"));
    }

    @Test
    void anUnknownOldCodeAnswersAFailureState() throws Exception {
        // The reply is parsed back into a DataSet, so the test checks its state flag (0) and not
        // the message wording.
        assertEquals(0, DataSet.fromJson(service("ApiProductInfo.download", "{\"head\":{\"OldCode_\":\"OLD-X\"}}")).state());
    }

    @Test
    void syncInfoSearchByShopAndCode() throws Exception {
        assertTrue(service("SvrPartSyncInfo.search", "{\"head\":{\"shop_code_\":\"APS\"}}").contains("\"code_\":\"AP-1\""));
        // AP-2 has no sync row for shop APS, so filtering by both keys gives an empty body.
        assertTrue(service("SvrPartSyncInfo.search", "{\"head\":{\"shop_code_\":\"APS\",\"code_\":\"AP-2\"}}").contains("\"body\":[]"));
    }
}
