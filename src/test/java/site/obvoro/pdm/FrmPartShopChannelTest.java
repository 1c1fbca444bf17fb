/*
 * Tests the form that keeps one shop link per platform for each part, checking the pages it
 * returns and the rows in part_eshop. Each test uses its own part code, so the tests do not share
 * rows. append() adds a link, modify changes its URL and status, and the list page requires a part
 * code.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FrmPartShopChannelTest {

    /**
     * Posts one link for a part and platform code and returns the whole page body.
     */
    private static String append(String part, String shop, String url) throws Exception {
        return post("/forms/FrmPartShopChannel.append", "partCode", part, "shopCode", shop, "shopUrl", url, "opera",
                "append").body();
    }

    @Test
    void appendListsEachPlatformOnceAndRefusesADuplicate() throws Exception {
        // The add page offers the platforms as numbered options. The messages below name 1 as 天猫
        // and 2 as 京东.
        String html = get("/forms/FrmPartShopChannel.append?partCode=SC-1");
        assertTrue(html.contains("<option value=\"0\">淘宝</option>") && html.contains("<option value=\"3\">拼多多</option>"),
                html);
        assertTrue(append("SC-1", "1", "http://tmall.example/1").contains("添加成功，您可以继续添加或返回！"));
        assertTrue(append("SC-1", "2", "http://jd.example/1").contains("添加成功"));
        // A second link for platform 1 on the same part is refused, and the message names the
        // platform. An empty URL is refused before anything is stored.
        assertTrue(append("SC-1", "1", "http://tmall.example/2").contains("电商平台【天猫】链接已经存在，请勿重复添加"));
        assertTrue(append("SC-1", "0", "").contains("链接地址不允许为空"));

        // Ordered by EshopType_, the 天猫 row comes first. It is stored with the platform name,
        // Status_ 1, and AppUser_ 91100101, none of which were posted.
        List<Map<String, Object>> saved = rows("select * from part_eshop where PartCode_=? order by EshopType_", "SC-1");
        assertEquals(2, saved.size());
        assertEquals("天猫", saved.get(0).get("EshopName_"));
        assertEquals("http://tmall.example/1", saved.get(0).get("EshopPartUrl_"));
        assertEquals(1, saved.get(0).get("Status_"));
        assertEquals("91100101", saved.get(0).get("AppUser_"));

        html = get("/forms/FrmPartShopChannel?partCode=SC-1");
        assertTrue(html.contains("<td>天猫</td><td>http://tmall.example/1</td><td>使用中</td>"), html);
        // Each row's edit link is keyed by the part code and the platform number.
        assertTrue(html.contains("<td>京东</td>") && html.contains("FrmPartShopChannel.modify?partCode=SC-1&amp;shopType=2"));
    }

    @Test
    void modifyChangesUrlAndStatus() throws Exception {
        append("SC-2", "3", "http://pdd.example/1");
        String html = get("/forms/FrmPartShopChannel.modify?partCode=SC-2&shopType=3");
        // The edit page shows the URL inside a textarea and preselects the platform.
        assertTrue(html.contains(">http://pdd.example/1</textarea>") && html.contains("<option value=\"3\" selected>"), html);

        // Saving status 0 stores Status_ 0, and the list then shows the link as 已停用. The edit is
        // posted with opera append, as the add form is.
        html = post("/forms/FrmPartShopChannel.modify", "partCode", "SC-2", "shopType", "3", "shopUrl",
                "http://pdd.example/2", "status", "0", "opera", "append").body();
        assertTrue(html.contains("保存成功！"), html);
        Map<String, Object> row = rows("select * from part_eshop where PartCode_=?", "SC-2").get(0);
        assertEquals("http://pdd.example/2", row.get("EshopPartUrl_"));
        assertEquals(0, row.get("Status_"));
        assertTrue(get("/forms/FrmPartShopChannel?partCode=SC-2").contains("<td>已停用</td>"));

        html = post("/forms/FrmPartShopChannel.modify", "partCode", "SC-2", "shopType", "3", "shopUrl", "", "status",
                "1", "opera", "append").body();
        assertTrue(html.contains("链接地址不允许为空"));
        // Opening the edit page for a platform the part has no link on reports that the link does
        // not exist.
        assertTrue(get("/forms/FrmPartShopChannel.modify?partCode=SC-2&shopType=0").contains("电商平台链接不存在"));
    }

    @Test
    void listNeedsAPartCode() throws Exception {
        // With an empty part code the list shows only the message and draws no table.
        String html = post("/forms/FrmPartShopChannel", "partCode", "").body();
        assertTrue(html.contains("商品编号为空，请重新进入此页面"), html);
        assertTrue(!html.contains("<table"));
    }
}
