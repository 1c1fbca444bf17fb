/*
 * Tests model (型号) maintenance on PartInfo rows. A model has Classify_ 1, and its Option_ JSON
 * lists attributes with Name_, comma-separated Option_ choices and Default_. A sub-item has
 * Classify_ 2, Marque_ naming its model, and an Option_ holding one Value_ per attribute; its
 * Spec_ reads name：value. Pages remember the model, part or attribute opened last, so later calls
 * leave out the keys. The part helper inserts rows directly.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.base;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.send;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FrmMarqueTest {
    /**
     * Option_ JSON with one attribute 颜色, choices 红 and 蓝, default 红.
     */
    private static final String COLOR = "{\"body\":[{\"Name_\":\"颜色\",\"Option_\":\"红,蓝\",\"Default_\":\"红\"}]}";

    /**
     * Desc_ is 衬衫 followed by the code, so pages can be matched on it.
     */
    private static void part(String code, int classify, String marque, String option) throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,Desc_,Classify_,Marque_,Option_) values (?,?,?,?,?,?,?,?)",
                "911001", code, "B", "C", "衬衫" + code, classify, marque, option);
    }

    private static Map<String, Object> row(String code) throws Exception {
        return rows("select * from PartInfo where Code_=?", code).get(0);
    }

    /**
     * Asserts a 302 answer, with the body as the failure text, and returns its Location, or ""
     * when there is none.
     */
    private static String location(String path) throws Exception {
        var response = send(HttpRequest.newBuilder(URI.create(base() + path)));
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void executeGivesNoPage() throws Exception {
        // The form's default entry renders an empty body.
        assertEquals("", get("/forms/FrmMarque"));
    }

    @Test
    void setMarqueListsTheAttributesAndAppendAddsOne() throws Exception {
        part("MA1", 1, "", COLOR);
        String html = get("/forms/FrmMarque.setMarque?marque=MA1");
        assertTrue(html.contains("value=\"衬衫MA1\"") && html.contains("<td>颜色</td><td>红,蓝</td><td>红</td>"), html);

        // Adds attribute 尺码 to MA1. The success message appears on the page after the redirect.
        var response = post("/forms/FrmMarque.appendMarque", "opera", "save", "PartCode_", "MA1", "Name_", "尺码",
                "Option_", "S,M,L", "Default_", "M");
        assertEquals(302, response.statusCode());
        html = get("/forms/FrmMarque.setMarque");
        assertTrue(html.contains("新增成功！") && html.contains("<td>尺码</td><td>S,M,L</td><td>M</td>"), html);
        // The same name again is refused
        html = post("/forms/FrmMarque.appendMarque", "opera", "save", "PartCode_", "MA1", "Name_", "尺码").body();
        assertTrue(html.contains("属性【尺码】已存在，不允许重复增加！"), html);
    }

    @Test
    void modifyRenamesAnAttributeAndAChoiceInTheSubitems() throws Exception {
        part("MA2", 1, "", COLOR);
        part("MA2-1", 2, "MA2", "{\"body\":[{\"Name_\":\"颜色\",\"Value_\":\"蓝\"}]}");
        // The name parameter is 颜色, URL-encoded.
        String html = get("/forms/FrmMarque.modifyMarque?partCode=MA2&name=%E9%A2%9C%E8%89%B2");
        assertTrue(html.contains("<option value=\"红\" selected>红</option>"), html);
        // ModifyOption takes old；new with a full-width semicolon, so 蓝 becomes 黑 in the model and
        // in its sub-items. Name_ renames the attribute, giving the model 红,黑 and MA2-1 the Spec_
        // 色：黑.
        var response = post("/forms/FrmMarque.modifyMarque", "opera", "save", "Name_", "色", "ModifyOption", "蓝；黑",
                "DeleteOption", "", "Default_", "红");
        assertEquals(302, response.statusCode(), response.body());
        assertTrue(get("/forms/FrmMarque.modifyMarque").contains("修改成功！"));
        assertTrue(row("MA2").get("Option_").toString().contains("\"Name_\":\"色\",\"Option_\":\"红,黑\""));
        assertEquals("色：黑", row("MA2-1").get("Spec_"));

        // Without the full-width semicolon the change is refused with the format message.
        html = post("/forms/FrmMarque.modifyMarque", "opera", "save", "Name_", "色", "ModifyOption", "黑").body();
        assertTrue(html.contains("修改选项格式为：旧可选项；新可选项"), html);
        // An attribute name the model doesn't have is refused.
        html = get("/forms/FrmMarque.modifyMarque?partCode=MA2&name=NONE");
        assertTrue(html.contains("没有找到属性为【NONE】的记录，请核查！"), html);
    }

    @Test
    void deleteRemovesAnAttribute() throws Exception {
        part("MA3", 1, "", COLOR);
        // Deleting the only attribute leaves an empty body array. A second delete finds no such
        // attribute.
        assertTrue(location("/forms/FrmMarque.deleteMarque?partCode=MA3&name=%E9%A2%9C%E8%89%B2").endsWith("FrmMarque.setMarque"));
        assertTrue(get("/forms/FrmMarque.setMarque?marque=MA3").contains("删除成功！"));
        assertTrue(row("MA3").get("Option_").toString().contains("\"body\":[]"));
        location("/forms/FrmMarque.deleteMarque?partCode=MA3&name=%E9%A2%9C%E8%89%B2");
        assertTrue(get("/forms/FrmMarque.setMarque").contains("没有找到属性为【颜色】的记录，请核查！"));
    }

    @Test
    void subitemsAreListedAndTheirChoicesGathered() throws Exception {
        part("MA4", 1, "", COLOR);
        part("MA4-1", 2, "MA4", "{\"body\":[{\"Name_\":\"颜色\",\"Value_\":\"绿\"},{\"Name_\":\"尺码\",\"Value_\":\"L\"}]}");
        part("MA4-2", 2, "MA4", "{\"body\":[{\"Name_\":\"颜色\",\"Value_\":\"红\"}]}");
        String html = get("/forms/FrmMarque.subitemList?marque=MA4");
        assertTrue(html.contains("<td>MA4-1</td>") && html.contains("<td>MA4-2</td>"), html);

        // updateOption rebuilds the model's choices from its sub-items. 颜色 keeps 红,蓝 and gains 绿
        // at the end, and 尺码 is added with L.
        assertTrue(location("/forms/FrmMarque.updateOption?code=MA4").endsWith("FrmMarque.setMarque"));
        html = get("/forms/FrmMarque.setMarque?marque=MA4");
        assertTrue(html.contains("更新属性完成！") && html.contains("<td>颜色</td><td>红,蓝,绿</td>")
                && html.contains("<td>尺码</td><td>L</td>"), html);

        // A sub-item can't list sub-items of its own.
        assertTrue(get("/forms/FrmMarque.subitemList?marque=MA4-1").contains("商品 MA4-1 不是型号商品！"));
    }

    @Test
    void aPartBecomesASubitemWithTheChoicesMade() throws Exception {
        part("MA5", 1, "", COLOR);
        part("PA5", 0, "", null);
        // Lists models the part can join, each linking to setSpec with the model and part.
        String html = get("/forms/FrmMarque.selectMarque?partCode=PA5");
        assertTrue(html.contains("value=\"衬衫PA5\"") && html.contains("FrmMarque.setSpec?marque=MA5&amp;partCode=PA5"), html);

        html = get("/forms/FrmMarque.setSpec?marque=MA5&partCode=PA5&entrustCode=");
        // Each attribute's default choice, 红, comes preselected; option values are name`value.
        assertTrue(html.contains("<option value=\"颜色`红\" selected>红</option>"), html);
        // Saving joins the part to MA5: it gets Marque_, Classify_ 2, the model's Desc_ and the
        // Spec_ 颜色：蓝, then redirects to the part page.
        var response = post("/forms/FrmMarque.setSpec", "opera", "save", "_property_1", "颜色`蓝");
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("TFrmPartInfo.modify?partCode=PA5"));
        Map<String, Object> part = row("PA5");
        assertEquals("MA5", part.get("Marque_"));
        assertEquals(2, part.get("Classify_"));
        assertEquals("衬衫MA5", part.get("Desc_"));
        assertEquals("颜色：蓝", part.get("Spec_"));
    }

    @Test
    void updateMarqueSetsTheModelAndRefusesAModel() throws Exception {
        part("MA6", 1, "", COLOR);
        part("PA6", 0, "", null);
        // updateMarque sets the model directly from the query.
        assertTrue(location("/forms/FrmMarque.updateMarque?partCode=PA6&marque=MA6&classify=2")
                .endsWith("TFrmPartInfo.modify?partCode=PA6"));
        assertEquals("MA6", row("PA6").get("Marque_"));

        // Setting a model as another model's sub-item is refused, and MA6 keeps Classify_ 1.
        assertTrue(location("/forms/FrmMarque.updateMarque?partCode=MA6&marque=MA6&classify=2")
                .endsWith("FrmMarque.selectMarque"));
        String html = get("/forms/FrmMarque.selectMarque?partCode=PA6");
        assertTrue(html.contains("商品 MA6 是型号商品，不可设为子项！"), html);
        assertEquals(1, row("MA6").get("Classify_"));
    }
}
