/*
 * Covers the part-category form, backed by t_part_category. Top-level codes are given as two
 * digits. A child's code is its parent's code plus a two-digit counter: the first child of 41 is
 * 4101 and the next is 4102. Once a category's last_code_ is nonzero, it can take no more children
 * and its serial length is frozen. The modify redirect and the dialog service are also checked.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FrmPartCategoryTest {

    private static String append(String code, String parent, String name, String serialNoLength) throws Exception {
        // The remark is "r-" plus the name, so the list row can be matched whole.
        return post("/forms/FrmPartCategory.append", "code_", code, "parent_code", parent, "name_", name,
                "serial_no_length_", serialNoLength, "remark_", "r-" + name, "opera", "append").body();
    }

    private static Map<String, Object> category(String code) throws Exception {
        return rows("select * from t_part_category where code_=?", code).get(0);
    }

    @Test
    void listFiltersBySearchText() throws Exception {
        append("31", "", "CatAlpha", "4");
        append("32", "", "CatBeta", "4");
        // The search text CatAl matches the name CatAlpha, and CatBeta is left out.
        String html = post("/forms/FrmPartCategory", "submit", "search", "search_text_", "CatAl").body();
        assertTrue(html.contains("<td>31</td><td>CatAlpha</td><td>4</td><td>r-CatAlpha</td>"), html);
        assertTrue(html.contains("FrmPartCategory.modify?code=31"));
        assertFalse(html.contains("CatBeta"));
    }

    @Test
    void appendNumbersChildrenUnderTheirParent() throws Exception {
        assertTrue(append("41", "", "Metal", "4").contains("新增成功"));
        // Opening append with a parent_code fills the parent field in advance.
        assertTrue(get("/forms/FrmPartCategory.append?parent_code=41").contains("name=\"parent_code\" value=\"41\""));
        assertTrue(append("", "41", "Steel", "5").contains("新增成功"));
        assertTrue(append("", "41", "Iron", "5").contains("新增成功"));
        // Steel took 4101, so Iron gets the next counter value, 4102.
        assertEquals("Iron", category("4102").get("name_"));
        assertEquals("41", category("4102").get("parent_code_"));
        assertTrue(append("", "4102", "Bar", "6").contains("新增成功"));
        // Children of a child extend the code again (4102 gives 410201). Each child keeps its own
        // serial length rather than its parent's.
        assertEquals(6, category("410201").get("serial_no_length_"));
    }

    @Test
    void appendRefusesBadInput() throws Exception {
        append("42", "", "Wood", "3");
        assertTrue(append("42", "", "Other", "3").contains("编码或名称已存在"));
        // A child may share its parent's name, but a second child named Wood is refused, with the
        // message giving the code 4202 it would have taken.
        assertTrue(append("", "42", "Wood", "3").contains("新增成功"));
        assertTrue(append("", "42", "Wood", "3").contains("分类 Wood ： 4202 编码或名称已存在"));
        // Without a parent, the code must be exactly two digits.
        assertTrue(append("4", "", "Short", "3").contains("分类编号必须等于2位数"));
        assertTrue(append("", "", "NoCode", "3").contains("分类编号不能为空"));
        // A six-digit parent code is refused for its length before any existence check.
        assertTrue(append("", "420101", "Deep", "3").contains("上级分类编号长度异常"));
        assertTrue(append("", "49", "Orphan", "3").contains("分类编码： 49 不存在"));
        assertTrue(append("43", "", "Zero", "0").contains("流水号长度不能为空和不能小于1"));
        // Setting last_code_ marks 42 as used, so it may take no new children.
        execute("update t_part_category set last_code_=7 where code_='42'");
        assertTrue(append("", "42", "Late", "3").contains("上级分类： 42 已经被使用"));
    }

    @Test
    void modifySavesAndKeepsTheSerialLengthOfAUsedCategory() throws Exception {
        append("51", "", "Glass", "4");
        String html = get("/forms/FrmPartCategory.modify?code=51");
        // The code is shown readonly, and the page links to adding a child under it.
        assertTrue(html.contains("value=\"51\" readonly") && html.contains("value=\"Glass\""), html);
        assertTrue(html.contains("FrmPartCategory.append?parent_code=51"));

        html = post("/forms/FrmPartCategory.modify?code=51", "name_", "Glass2", "serial_no_length_", "8",
                "remark_", "new", "opera", "modify").body();
        assertTrue(html.contains("修改成功"), html);
        assertEquals("Glass2", category("51").get("name_"));
        assertEquals(8, category("51").get("serial_no_length_"));

        // Once last_code_ is set, a change of serial length is refused and the stored 8 is kept.
        execute("update t_part_category set last_code_=2 where code_='51'");
        html = post("/forms/FrmPartCategory.modify?code=51", "name_", "Glass3", "serial_no_length_", "9",
                "opera", "modify").body();
        assertTrue(html.contains("分类编号： 51 已经被使用，不允许修改流水号长度"), html);
        assertEquals(8, category("51").get("serial_no_length_"));
    }

    @Test
    void modifyOfAMissingCodeGoesBackToTheListWithTheMessageOnce() throws Exception {
        // Posting modify for a code that is unknown, or with no code, redirects to the list. The
        // reason appears there once, on the next view only.
        assertEquals(302, post("/forms/FrmPartCategory.modify?code=59").statusCode());
        assertTrue(get("/forms/FrmPartCategory").contains("存货分类： 59 不存在"));
        assertFalse(get("/forms/FrmPartCategory").contains("不存在"));
        assertEquals(302, post("/forms/FrmPartCategory.modify").statusCode());
        assertTrue(get("/forms/FrmPartCategory").contains("分类编码不允许为空"));
    }

    @Test
    void dialogListsTheChildrenOfACode() throws Exception {
        append("61", "", "Paper", "4");
        append("", "61", "Card", "4");
        String json = service("SvrPartCategoryDialog.execute", "{\"head\":{\"code_\":\"61\"}}");
        // The dialog lists the children of the given code but not the code itself.
        assertTrue(json.contains("\"code_\":\"6101\"") && !json.contains("\"code_\":\"61\""), json);
    }
}
