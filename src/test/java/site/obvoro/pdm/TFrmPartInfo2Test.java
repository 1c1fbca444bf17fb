/*
 * Tests the shop code import: a shop, a part with Status_ 1 and a one-item bundle are seeded, then
 * a four-row sheet is uploaded. The first two rows link to the shop, while an unknown shop name
 * and an unknown bundle code fail and are named in the result.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import org.junit.jupiter.api.Test;

/** 导入线上店铺商品编码 (new): the codes of online shops, of parts and of single-part bundles. */
class TFrmPartInfo2Test {

    @Test
    void importExcelLinksPartsAndBundlesToShops() throws Exception {
        // insert ignore leaves an existing shop row in place rather than failing.
        execute("insert ignore into t_link_shop_info (corp_no_,shop_code_,shop_name_) values ('911001','P2S','P2店')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Status_) values ('911001','P2-A','甲',1)");
        execute("insert into s_link_goods_bind_head (corp_no_,bind_sn_) values ('911001','P2-B')");
        execute("insert into s_link_goods_bind_body (corp_no_,bind_sn_,item_code_) values ('911001','P2-B','P2-A')");
        assertTrue(get("/forms/TFrmPartInfo2.importExcel").contains("店铺名"));
        String html = upload("/forms/TFrmPartInfo2.importExcel", "file", xls(new String[][] {
                { "店铺名", "编码(商品编码/组合编码)", "组合商品(是/否)" }, { "P2店", "P2-A", "否" }, { "P2店", "P2-B", "是" },
                { "无店", "P2-A", "否" }, { "P2店", "P2-X", "是" } })).body();
        assertTrue(html.contains("导入完成：成功 2 笔，失败 2 笔") && html.contains("找不到对应店铺无店")
                && html.contains("找不到组合商品编码 P2-X"), html);
        // The part gets exactly one link to shop P2S.
        assertEquals(1, rows("select * from part_sync_info where shop_code_='P2S' and code_='P2-A'").size());
    }
}
