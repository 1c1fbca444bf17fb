/*
 * Tests the per-part points page. A GET shows the part's name and spec and the class passed in the
 * URL. A valid save redirects, and the next GET shows the saved values with a one-time message. An
 * invalid save stays on the page, and delete removes the points and redirects back to the part.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class FrmSetPartPointTest {

    @Test
    void executeShowsThePartAndSavesItsPoints() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_) values ('911001','PD-2','积分杯','500ml')");
        execute("insert into PartStock (CorpNo_,Code_) values ('911001','PD-2')");
        // class1 is 杯子, URL-encoded as UTF-8, and the page shows it as the part's class.
        String html = get("/forms/FrmSetPartPoint?partCode=PD-2&class1=%E6%9D%AF%E5%AD%90");
        assertTrue(html.contains("商品大类：杯子") && html.contains("商品品名：积分杯") && html.contains("商品规格：500ml"), html);
        HttpResponse<String> response = post("/forms/FrmSetPartPoint", "partCode", "PD-2", "opera", "append",
                "Integral_", "50", "Remark_", "春节");
        assertEquals(302, response.statusCode());
        html = get("/forms/FrmSetPartPoint?partCode=PD-2");
        assertTrue(html.contains("保存成功！") && html.contains("value=\"50\"") && html.contains("value=\"春节\""), html);
        // the message is shown once
        assertTrue(!get("/forms/FrmSetPartPoint?partCode=PD-2").contains("保存成功！"));
    }

    @Test
    void saveWithoutPointsStaysOnThePageWithTheReason() throws Exception {
        // An empty Integral_ is answered with 200 and the reason rather than with a redirect.
        HttpResponse<String> response = post("/forms/FrmSetPartPoint", "partCode", "PD-2", "opera", "append", "Integral_", "");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("兑换积分不能为空"), response.body());
    }

    @Test
    void deleteClearsThePointsAndGoesBackToThePart() throws Exception {
        // The points for PD-1 are written through the SvrSetPartPoint.save service directly, so no
        // page visit is needed before deleting them. The delete also leaves one mall_push delete
        // row.
        service("SvrSetPartPoint.save", "{\"head\":{\"PartCode_\":\"PD-1\",\"Integral_\":\"30\"}}");
        HttpResponse<String> response = post("/forms/FrmSetPartPoint.delete", "partCode", "PD-1");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/FrmSetPartPoint?partCode=PD-1"));
        assertEquals(0, rows("select * from t_part_point where PartCode_='PD-1'").size());
        assertEquals(1, rows("select * from mall_push where Table_='t_part_point' and Action_='delete' and Data_ like '%PD-1%'").size());
    }
}
