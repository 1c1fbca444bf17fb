/*
 * Tests advert images kept in enclosure. The main page holds up to ten pc-source images per corp,
 * each added, changed or deleted by UID_. newExecute holds at most one image for each mall source
 * such as SaleUrl_ or NewProUrl_. Uploads are multipart, and result messages are read on the next
 * GET.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.visit;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FrmLowerAdvertisementTest {
    /**
     * Any non-empty body passes as an image; only its presence is checked.
     */
    private static final byte[] IMAGE = { 1, 2, 3 };

    /**
     * pc-source adverts of the corp in upload order.
     */
    private static List<Map<String, Object>> adverts() throws Exception {
        return rows("select * from enclosure where CorpNo_='911001' and Source_='pc' order by UID_");
    }

    @Test
    void advertsAreUploadedChangedAndDeletedUpToTen() throws Exception {
        String html = get("/forms/FrmLowerAdvertisement");
        assertTrue(html.contains("FrmLowerAdvertisement.append") && html.contains("FrmLowerAdvertisement.newExecute"), html);
        assertTrue(get("/forms/FrmLowerAdvertisement.append").contains("enctype=\"multipart/form-data\""));

        // Sends file 首页.png with a summary and an external link; success answers with a redirect.
        var response = upload("/forms/FrmLowerAdvertisement.append", "file", "首页.png", IMAGE, "Summary_", "首页",
                "ExternalLinks_", "http://shop");
        assertEquals(302, response.statusCode());
        html = get("/forms/FrmLowerAdvertisement");
        assertTrue(html.contains("已上传 1 张图片！") && html.contains("<p>首页.png</p><p>首页</p>"), html);
        Map<String, Object> advert = adverts().get(0);
        // FileType_ comes from the file name's extension.
        assertEquals(".png", advert.get("FileType_"));
        String url = advert.get("FileUrl_").toString();
        // The stored URL, with its host dropped, is served by the test server.
        assertEquals(200, visit(url.replaceFirst("^http://[^/]+", "")).statusCode());

        String uid = advert.get("UID_").toString();
        assertTrue(get("/forms/FrmLowerAdvertisement.modify?uid=" + uid).contains("value=\"首页\""));
        // With no uid in this post, the change goes to the advert opened just before. The file and
        // summary are replaced, and the ExternalLinks_ it leaves out is kept.
        upload("/forms/FrmLowerAdvertisement.modify", "file", "新.jpg", IMAGE, "Summary_", "换了");
        advert = adverts().get(0);
        assertEquals("换了", advert.get("Summary_"));
        assertEquals("新.jpg", advert.get("FileName_"));
        assertEquals("http://shop", advert.get("ExternalLinks_"));

        // Nine more uploads make ten; the eleventh is refused and the count stays at ten.
        for (int i = 0; i < 9; i++)
            upload("/forms/FrmLowerAdvertisement.append", "file", i + ".png", IMAGE);
        upload("/forms/FrmLowerAdvertisement.append", "file", "11.png", IMAGE);
        assertTrue(get("/forms/FrmLowerAdvertisement").contains("最多只能上传 10 张图片！"));
        assertEquals(10, adverts().size());
        // An empty file is refused with its own message.
        upload("/forms/FrmLowerAdvertisement.append", "file", "empty.png", new byte[0]);
        assertTrue(get("/forms/FrmLowerAdvertisement").contains("请先选择需要上传的图片！"));

        // deleteUid on the main page deletes the advert and re-renders the list, leaving nine.
        html = get("/forms/FrmLowerAdvertisement?deleteUid=" + uid);
        assertTrue(html.contains("图片已删除！") && !html.contains("新.jpg"), html);
        assertEquals(9, adverts().size());
    }

    @Test
    void mallAdvertsKeepOneImageASource() throws Exception {
        String html = get("/forms/FrmLowerAdvertisement.newExecute");
        assertTrue(html.contains("<td>特价</td>") && html.contains("FrmLowerAdvertisement.salesAppendUrl?source=SaleUrl_"), html);
        // Opening salesAppendUrl with a source shows it read-only and remembers it, so the next
        // two uploads go to NewProUrl_.
        assertTrue(get("/forms/FrmLowerAdvertisement.salesAppendUrl?source=NewProUrl_").contains("value=\"NewProUrl_\" readonly"));
        upload("/forms/FrmLowerAdvertisement.salesAppendUrl", "file", "new1.png", IMAGE);
        upload("/forms/FrmLowerAdvertisement.salesAppendUrl", "file", "new2.png", IMAGE);
        html = get("/forms/FrmLowerAdvertisement.newExecute");
        // The second upload replaces the first, so one row remains for the source.
        assertTrue(html.contains("<td>新品</td>") && html.contains("<td>new2.png</td>") && !html.contains("new1.png"), html);
        assertEquals(1, rows("select * from enclosure where Source_='NewProUrl_'").size());

        // Deleting redirects; deleting again finds no record.
        assertEquals(302, visit("/forms/FrmLowerAdvertisement.delSalesImageUrl?source=NewProUrl_").statusCode());
        html = get("/forms/FrmLowerAdvertisement.newExecute");
        assertTrue(html.contains("广告图片已删除！") && !html.contains("new2.png"), html);
        visit("/forms/FrmLowerAdvertisement.delSalesImageUrl?source=NewProUrl_");
        assertTrue(get("/forms/FrmLowerAdvertisement.newExecute").contains("找不到要操作的记录！"));
        assertFalse(rows("select * from enclosure where Source_='NewProUrl_'").size() > 0);
    }
}
