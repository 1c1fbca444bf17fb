/*
 * Exercises the part-binding pages. The append page searches candidate parts for a main part kept
 * in the session, bind stores partbind rows for the ticked parts, the list page shows them, and
 * cancel removes them. bind and cancel answer with a redirect and leave a message that the next
 * GET shows only once. Each bind or cancel also leaves mall_push rows, which the tests count.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrmSetPartBindTest {

    @BeforeAll
    static void parts() throws Exception {
        // BD-4, the only part with a nonzero Used_, is expected to be left out of the candidates.
        // BD-1 is the only part with a Class2_, so it shows as "BD配件-鼠标".
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Unit_,Used_) values "
                + "('911001','BD-M','主机','X1','BD华硕','电脑','','台',0),('911001','BD-1','鼠标','无线','BD罗技','BD配件','鼠标','个',0),"
                + "('911001','BD-2','键盘','机械','BD罗技','BD配件','','个',0),('911001','BD-3','耳机','','BD索尼','BD配件','','副',0),"
                + "('911001','BD-4','旧鼠标','','BD罗技','BD配件','鼠标','个',2)");
    }

    private static String search(String... pairs) throws Exception {
        // Prepends submit=search to the field pairs, so search("Brand_", "X") posts submit,
        // search, Brand_, X. The main part comes from the session, set by an earlier append
        // request.
        String[] all = new String[pairs.length + 2];
        all[0] = "submit";
        all[1] = "search";
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return post("/forms/FrmSetPartBind.append", all).body();
    }

    private static List<String> bound(String main) throws Exception {
        return rows("select BindCode_ from partbind where MainCode_=? order by BindCode_", main).stream()
                .map(row -> (String) row.get("BindCode_")).toList();
    }

    @Test
    void appendFindsCandidatesAndBindsTheTickedOnes() throws Exception {
        String html = get("/forms/FrmSetPartBind.append?partCode=BD-M");
        // Opening with partCode stores BD-M as the main part, and no result grid appears before a
        // search.
        assertTrue(html.contains("当前主商品料号：BD-M") && html.contains("value=\"500\""), html);
        assertFalse(html.contains("class=\"dbgrid\""));

        html = search("SearchText_", "", "Brand_", "BD罗技", "partClass", "");
        assertTrue(html.contains("value=\"BD-1\"/>") && html.contains("value=\"BD-2\"/>"), html);
        assertTrue(html.contains("<td>BD配件-鼠标</td>") && html.contains("键盘 机械"));
        assertFalse(html.contains("value=\"BD-4\"/>"), "a part no longer used is no candidate");

        // BD-1 is ticked twice, yet it is bound once, and only two mall_push append rows mention
        // BD-M, one for each distinct part.
        HttpResponse<String> response = post("/forms/FrmSetPartBind.bind", "partCode", "BD-M", "checkBoxName", "BD-1",
                "checkBoxName", "BD-3", "checkBoxName", "BD-1");
        assertEquals(302, response.statusCode());
        assertEquals(List.of("BD-1", "BD-3"), bound("BD-M"));
        assertEquals(2, rows("select * from mall_push where Table_='partbind' and Action_='append' and Data_ like '%BD-M%'").size());
        // After the redirect the message appears, and BD-1, now bound, drops out of the candidates
        // while BD-2 stays.
        html = get("/forms/FrmSetPartBind.append?submit=true");
        assertTrue(html.contains("绑定成功！") && html.contains("value=\"BD-2\"/>"), html);
        assertFalse(html.contains("value=\"BD-1\"/>"), "a bound part is no candidate");

        // An empty selection and an empty main code are each rejected, and the reason shows on the
        // next page.
        post("/forms/FrmSetPartBind.bind", "partCode", "BD-M");
        assertTrue(get("/forms/FrmSetPartBind.append?submit=true").contains("请先选择需要绑定的商品"));
        post("/forms/FrmSetPartBind.bind", "partCode", "", "checkBoxName", "BD-2");
        assertTrue(get("/forms/FrmSetPartBind.append?submit=true").contains("主商品编号不允许为空！"));
    }

    @Test
    void searchByClassAndByCodeList() throws Exception {
        get("/forms/FrmSetPartBind.append?partCode=BD-3");
        // The class path 鼠标 under BD配件 matches BD-1 but not BD-2, whose Class2_ is empty.
        String html = search("Brand_", "", "SearchText_", "", "partClass", "BD配件->鼠标");
        assertTrue(html.contains("value=\"BD-1\"/>"), html);
        assertFalse(html.contains("value=\"BD-2\"/>"));

        // SearchText_ also takes a comma-separated list of codes. BD-3, set as the main part
        // above, is dropped while BD-M is kept.
        html = search("Brand_", "", "partClass", "", "SearchText_", "BD-2,BD-3,BD-M");
        assertTrue(html.contains("value=\"BD-2\"/>") && html.contains("value=\"BD-M\"/>"), html);
        assertFalse(html.contains("value=\"BD-3\"/>"), "the main part is no candidate");

        // Only BD-3 has 耳 in its name, and it is the main part, so the grid has no rows at all.
        html = search("SearchText_", "耳", "partClass", "");
        assertFalse(html.contains("<td><input"), html);
        html = search("SearchText_", "", "Desc_", "键", "Spec_", "机");
        assertTrue(html.contains("value=\"BD-2\"/>") && !html.contains("value=\"BD-1\"/>"), html);
    }

    @Test
    void listShowsTheBoundPartsAndCancelRemovesTheTicked() throws Exception {
        post("/forms/FrmSetPartBind.append", "partCode", "BD-2");
        post("/forms/FrmSetPartBind.bind", "partCode", "BD-2", "checkBoxName", "BD-1", "checkBoxName", "BD-3");
        String html = get("/forms/FrmSetPartBind?partCode=BD-2");
        assertTrue(html.contains("<td>BD-1</td><td>BD罗技</td><td>BD配件-鼠标</td>") && html.contains("<td>BD-3</td>"), html);
        assertTrue(html.contains("action=\"FrmSetPartBind.cancel\"") && html.contains("name=\"mainCode\" value=\"BD-2\""));

        // Cancelling BD-1 leaves BD-3 bound, shows the message on the next list page only, and
        // adds one mall_push delete row.
        assertEquals(302, post("/forms/FrmSetPartBind.cancel", "mainCode", "BD-2", "checkBoxName", "BD-1").statusCode());
        assertEquals(List.of("BD-3"), bound("BD-2"));
        html = get("/forms/FrmSetPartBind");
        assertTrue(html.contains("取消绑定成功！") && !html.contains("<td>BD-1</td>"), html);
        assertFalse(get("/forms/FrmSetPartBind").contains("取消绑定成功！"), "the message shows once");
        assertEquals(1, rows("select * from mall_push where Table_='partbind' and Action_='delete' and Data_ like '%BD-1%'").size());

        post("/forms/FrmSetPartBind.cancel", "mainCode", "BD-2");
        assertTrue(get("/forms/FrmSetPartBind").contains("请先选择需要取消绑定的商品"));
        post("/forms/FrmSetPartBind.cancel", "checkBoxName", "BD-3");
        assertTrue(get("/forms/FrmSetPartBind").contains("主商品编号不允许为空！"));
        // With an empty partCode, the reason comes back in the body of the post itself.
        assertTrue(post("/forms/FrmSetPartBind", "partCode", "").body().contains("商品编号为空，请重新进入此页面"));
    }
}
