/*
 * Tests the quantity unit precision dictionary (数量单位精确度维护) through its menu entry, list, append
 * and modify pages, and its JSON services. The tests post forms and then check both the returned
 * page and the unit_dictionary rows. The list keeps its search criteria in the session between
 * visits, and the modify page shows a save message once after its redirect. Both the append and
 * modify pages treat a missing enable_ field as false.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FrmUnitDictionaryTest {

    /**
     * With enable true, the posted form has enable_=1 and a remark r-<unit>. Otherwise it sends
     * neither, so the unit is stored as disabled.
     */
    private static void append(String unit, String decimal, boolean enable) throws Exception {
        if (enable)
            post("/forms/FrmUnitDictionary.append", "unit_", unit, "decimal_reserve_", decimal, "enable_", "1",
                    "remark_", "r-" + unit, "opera", "append");
        else
            post("/forms/FrmUnitDictionary.append", "unit_", unit, "decimal_reserve_", decimal, "opera", "append");
    }

    @Test
    void menuListsTheForm() throws Exception {
        String html = get("/");
        assertTrue(html.contains("数量单位精确度维护"));
        assertTrue(html.contains("forms/FrmUnitDictionary"));
    }

    @Test
    void appendSavesAndRefusesADuplicate() throws Exception {
        String html = post("/forms/FrmUnitDictionary.append", "unit_", "盒", "decimal_reserve_", "2", "enable_", "1",
                "remark_", "box", "opera", "append").body();
        assertTrue(html.contains("单位 盒 新增成功"), html);
        List<Map<String, Object>> saved = rows("select * from unit_dictionary where unit_=?", "盒");
        assertEquals(1, saved.size());
        assertEquals(2, ((Number) saved.get(0).get("decimal_reserve_")).intValue());
        // The row is stored under the session's company 911001.
        assertEquals("911001", saved.get(0).get("corp_no_"));
        assertEquals(true, saved.get(0).get("enable_"));

        // A second append of the same unit is refused, and the stored precision stays 2 rather
        // than becoming 4.
        html = post("/forms/FrmUnitDictionary.append", "unit_", "盒", "decimal_reserve_", "4", "opera", "append").body();
        assertTrue(html.contains("该单位字典已登记，请勿重复添加"), html);
        assertEquals(2, ((Number) rows("select * from unit_dictionary where unit_=?", "盒").get(0)
                .get("decimal_reserve_")).intValue());
    }

    @Test
    void listFiltersBySearchTextUnitAndEnabled() throws Exception {
        append("KG-A", "3", true);
        append("KG-B", "1", false);
        append("LTR", "2", true);
        // The search text KG- matches KG-A and KG-B but not LTR. Empty unit_ and enable_ values do
        // not narrow the list.
        String html = post("/forms/FrmUnitDictionary", "opera", "search", "SearchText_", "KG-", "unit_", "",
                "enable_", "").body();
        assertTrue(html.contains("<td>KG-A</td>") && html.contains("<td>KG-B</td>"), html);
        assertFalse(html.contains("<td>LTR</td>"));

        // enable_=1 keeps only the enabled units, so KG-B is dropped.
        html = post("/forms/FrmUnitDictionary", "opera", "search", "SearchText_", "KG-", "enable_", "1").body();
        assertTrue(html.contains("<td>KG-A</td>"));
        assertFalse(html.contains("<td>KG-B</td>"));

        // The criteria are kept between visits
        html = get("/forms/FrmUnitDictionary");
        assertTrue(html.contains("<td>KG-A</td>"));
        assertFalse(html.contains("<td>KG-B</td>"));

        // The phone layout renders each unit as a chunk instead of a table row.
        html = getPhone("/forms/FrmUnitDictionary");
        assertTrue(html.contains("class=\"chunk\"") && html.contains("单位: KG-A"), html);
        assertFalse(html.contains("<table"));
    }

    @Test
    void modifySavesAndShowsTheMessageOnce() throws Exception {
        append("罐", "1", true);
        // %E7%BD%90 is the URL encoding of 罐. The unit field is shown read-only, so the key cannot
        // be edited.
        String html = get("/forms/FrmUnitDictionary.modify?unit_=%E7%BD%90");
        assertTrue(html.contains("value=\"罐\" readonly"), html);

        // No unit_ is posted, so the change applies to the unit loaded by the previous get.
        var response = post("/forms/FrmUnitDictionary.modify", "decimal_reserve_", "5", "remark_", "changed",
                "opera", "modify");
        assertEquals(302, response.statusCode());
        Map<String, Object> row = rows("select * from unit_dictionary where unit_=?", "罐").get(0);
        assertEquals(5, ((Number) row.get("decimal_reserve_")).intValue());
        assertEquals("changed", row.get("remark_"));
        // enable_ is absent from the post, so it is saved as false.
        assertEquals(false, row.get("enable_"));

        // The message appears on the first view after the redirect and is gone on the next.
        assertTrue(get("/forms/FrmUnitDictionary.modify").contains("修改成功"));
        assertFalse(get("/forms/FrmUnitDictionary.modify").contains("修改成功"));

        assertTrue(get("/forms/FrmUnitDictionary.modify?unit_=NOPE").contains("该单位信息不存在"));
    }

    @Test
    void servicesAnswerAsJson() throws Exception {
        // append, search, modify and download answer with state 1 and their rows. Modifying an
        // unknown unit answers with state 0 and a not-found message.
        assertTrue(service("SvrUnitDictionary.append", "{\"head\":{\"unit_\":\"SVC\",\"decimal_reserve_\":2}}")
                .contains("\"state\":1"));
        String json = service("SvrUnitDictionary.search", "{\"head\":{\"unit_\":\"SVC\"}}");
        assertTrue(json.contains("\"unit_\":\"SVC\""), json);
        assertTrue(service("SvrUnitDictionary.modify", "{\"head\":{\"unit_\":\"SVC\",\"decimal_reserve_\":4,\"enable_\":true}}")
                .contains("\"state\":1"));
        json = service("SvrUnitDictionary.download", "{\"head\":{\"unit_\":\"SVC\"}}");
        assertTrue(json.contains("\"decimal_reserve_\":4"), json);
        json = service("SvrUnitDictionary.modify", "{\"head\":{\"unit_\":\"NONE\"}}");
        assertTrue(json.contains("\"state\":0") && json.contains("该单位信息不存在"), json);
    }
}
