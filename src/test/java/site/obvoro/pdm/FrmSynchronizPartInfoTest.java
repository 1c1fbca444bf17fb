/*
 * Links this corp to upstream corp 944001 through supplier SU1, which shares brand BRU, then
 * checks the upstream sync actions. appendMyStock copies the brand's parts and records part_sup
 * links, and syncMarque, updateProperty, syncCWCode and syncSupImage copy models, attributes,
 * default locations and images. These actions redirect before their data is in place, so waitFor
 * polls the tables. The chosen supplier stays in the session, and an outcome also reaches the user
 * as an s_message row.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 上游商品同步: the parts of the brands an upstream supplier shares, their images, models, properties and locations. */
class FrmSynchronizPartInfoTest {

    @BeforeAll
    static void data() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values ('911001','SU1','上游一','上游一公司','944001'),"
                + "('911001','SU2','上游二','上游二公司','955001')");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('944001','M911','下家','911001')");
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_) values ('944001','911001','BRU')");
        // UP1 carries location A-01 and a COLOR attribute, UP2 points at model UM1 through
        // Marque_, and UM1 is the model with Classify_ 1. Each later step checks one of these.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,OutUP_,Classify_,Marque_,DefaultCW_) values "
                + "('944001','UP1','上游件','一','个','BRU',10,0,'','A-01'),('944001','UP2','上游件','二','个','BRU',11,2,'UM1',''),"
                + "('944001','UM1','上游型号','','个','BRU',0,1,'','')");
        execute("insert into part_attr (CorpNo_,PartCode_,AttrCode_,Value_) values ('944001','UP1','COLOR','红')");
        execute("insert into corp_options (CorpNo_,Code_,Value_) values ('911001','EnableSyncSupClassify','1')");
    }

    private static String message(String html) {
        int at = html.indexOf("id=\"message\">");
        return at < 0 ? "" : html.substring(at + 13, html.indexOf("</div>", at));
    }

    /**
     * Polls up to 50 times at 100 ms until the query has at least size rows. It returns the last
     * result even if it is short, so the caller's assertion reports the shortfall.
     */
    private static List<Map<String, Object>> waitFor(String sql, int size) throws Exception {
        List<Map<String, Object>> result = rows(sql);
        for (int i = 0; i < 50 && result.size() < size; i++) {
            Thread.sleep(100);
            result = rows(sql);
        }
        return result;
    }

    @Test
    void suppliersBrandsAndTakingThePartsOver() throws Exception {
        String html = get("/forms/FrmSynchronizPartInfo");
        // && binds tighter than ||, so this passes when the page shows 上游一 together with
        // supCode=SU1, or shows supcode=SU1 alone.
        assertTrue(html.contains("上游一") && html.contains("supCode=SU1") || html.contains("supcode=SU1"), html);
        html = get("/forms/FrmSynchronizPartInfo.syncSupPart?supCode=SU2");
        assertEquals("该上游还未授权任何品牌，无法进行上游商品同步！", message(html));
        html = get("/forms/FrmSynchronizPartInfo.syncSupPart?supCode=SU1");
        assertTrue(html.contains("当前上游供应商：上游一(SU1)") && html.contains("同步型号商品"), html);
        // Two of the three BRU parts are counted and UM1 is not; after syncing, the counts read 2
        // and 0.
        assertTrue(html.contains("<td>BRU</td><td>0</td><td>2</td>"), html);

        post("/forms/FrmSynchronizPartInfo.appendMyStock");
        assertEquals("请先选择需要同步的品牌！", message(get("/forms/FrmSynchronizPartInfo.syncSupPart")));
        assertEquals(302, post("/forms/FrmSynchronizPartInfo.appendMyStock", "checkBoxName", "BRU").statusCode());
        // Each link records the upstream part code and the supplier code SU1, and the copied UP2
        // keeps its model reference UM1.
        List<Map<String, Object>> links = waitFor("select * from part_sup where CorpNo_='911001' and SupCorpNo_='944001' and PartCode_ in ('UP1','UP2') order by PartCode_", 2);
        assertEquals("UP1", links.get(0).get("SupPart_"));
        assertEquals("SU1", links.get(0).get("SupCode_"));
        assertEquals("UM1", rows("select Marque_ from PartInfo where CorpNo_='911001' and Code_='UP2'").get(0).get("Marque_"));
        html = get("/forms/FrmSynchronizPartInfo.syncSupPart");
        assertTrue(message(html).contains("您的同步申请已发送成功") && html.contains("<td>BRU</td><td>2</td><td>0</td>"), html);

        // syncMarque brings the model UM1 over as a part with Classify_ 1.
        assertEquals(302, post("/forms/FrmSynchronizPartInfo.syncMarque", "checkBoxName", "BRU").statusCode());
        assertEquals(1, waitFor("select * from PartInfo where CorpNo_='911001' and Code_='UM1' and Classify_=1", 1).size());
        assertEquals(302, post("/forms/FrmSynchronizPartInfo.updateProperty", "checkBoxName", "BRU").statusCode());
        assertEquals("红", waitFor("select * from part_attr where CorpNo_='911001' and PartCode_='UP1'", 1).get(0).get("Value_"));
        // syncCWCode is posted with no brand and still copies UP1's location A-01.
        assertEquals(302, post("/forms/FrmSynchronizPartInfo.syncCWCode").statusCode());
        assertEquals(1, waitFor("select * from PartInfo where CorpNo_='911001' and Code_='UP1' and DefaultCW_='A-01'", 1).size());
        assertEquals(302, post("/forms/FrmSynchronizPartInfo.syncSupImage", "checkBoxName", "BRU").statusCode());
        assertTrue(message(get("/forms/FrmSynchronizPartInfo.syncSupPart")).contains("您的同步申请已发送成功"));
    }

    @Test
    void theOutcomeOfAQueuedSyncReachesTheUserAsAMessage() throws Exception {
        // Clears earlier messages because suppliersBrandsAndTakingThePartsOver also runs
        // syncMarque and test order is not fixed. The page visit then sets SU1 in the session.
        execute("delete from s_message where Subject_='同步上游型号'");
        get("/forms/FrmSynchronizPartInfo.syncSupPart?supCode=SU1");
        assertEquals(302, post("/forms/FrmSynchronizPartInfo.syncMarque", "checkBoxName", "BRU").statusCode());
        Map<String, Object> message = waitFor("select * from s_message where Subject_='同步上游型号'", 1).get(0);
        // The message is addressed to user 91100101 and begins with the outcome text.
        assertEquals("91100101", message.get("UserCode_"));
        assertTrue(message.get("Content_").toString().startsWith("处理完成：同步型号商品完成"), message.toString());
    }

    @Test
    void thePageListsTheBrandsTheLinkServicesList() throws Exception {
        assertTrue(get("/forms/FrmSynchronizPartInfo.syncSupPart?supCode=SU1").contains("<td>BRU</td>"));
        // Calls the link service as corp 944001 for customer M911, then the brand-sale service
        // without a corp; both list BRU.
        assertTrue(service("944001", "TAppVineLink.search_cusBrandShare", "{\"head\":{\"CusCode_\":\"M911\"}}")
                .contains("{\"Brand_\":\"BRU\"}"));
        assertTrue(service("TAppVineLink.Search_MgrBrandSale", "{\"head\":{}}").contains("{\"Brand_\":\"BRU\"}"));
    }

    @Test
    void historySalesOfTheSupplierWithTheirLinks() throws Exception {
        // SBC1 has Status_ 1 and is listed, while SBC2 has 0 and is not. Before the push, the line
        // for UP9 shows a red 未对照.
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values ('944001','BC','SBC1',curdate(),'M911',1),"
                + "('944001','BC','SBC2',curdate(),'M911',0)");
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Num_,OriUP_,OriAmount_) values "
                + "('944001','SBC1',1,'UP9','历史件','',2,5,10),('944001','SBC2',1,'UP8','草稿件','',1,1,1)");
        String html = get("/forms/FrmSynchronizPartInfo.syncHistoryShop?supCode=SU1");
        assertTrue(html.contains("<td>SBC1</td>") && html.contains("历史件") && html.contains("red\">未对照") && !html.contains("SBC2"), html);
        // The upstream part UP9 is added before pushToCW, whose backtick-separated supPart value
        // names UP9 and SBC1. After the push, the line shows 已对照.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_,OutUP_) values ('944001','UP9','历史件','BRH',5)");
        var response = post("/forms/FrmSynchronizPartInfo.syncHistoryShop", "opera", "pushToCW", "supPart", "UP9``SBC1`1");
        assertEquals(302, response.statusCode(), message(response.body()));
        html = get("/forms/FrmSynchronizPartInfo.syncHistoryShop");
        assertEquals("上游商品资料已成功导入！", message(html));
        assertTrue(html.contains("<td>已对照</td>") && !html.contains("red\">未对照"), html);
    }
}
