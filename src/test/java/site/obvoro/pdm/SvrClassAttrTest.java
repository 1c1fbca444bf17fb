/*
 * Checks the SvrClassAttr services that keep named attributes of a class in class_attr: append,
 * search, download, modify and delete. Each test uses its own class code. The expected Code_
 * values show each class's attributes numbered in append order, with the class code as prefix and
 * zero-padding to seven characters. For example, B gives B000002 and SRC gives SRC0001.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

class SvrClassAttrTest {

    /**
     * Appends one attribute whose Remark_ is "r-" plus the name, which the search and download
     * checks rely on.
     */
    private static String append(String classCode, String name) throws Exception {
        return service("SvrClassAttr.append",
                "{\"head\":{\"ClassCode_\":\"" + classCode + "\",\"Name_\":\"" + name + "\",\"Remark_\":\"r-" + name + "\"}}");
    }

    @Test
    void appendNumbersTheAttributesOfAClassAndRefusesADuplicate() throws Exception {
        assertTrue(append("B", "颜色").contains("\"state\":1"));
        assertTrue(append("B", "尺寸").contains("\"state\":1"));
        assertEquals("B000002", rows("select Code_ from class_attr where ClassCode_='B' and Name_='尺寸'").get(0).get("Code_"));
        assertEquals("r-颜色", rows("select Remark_ from class_attr where Code_='B000001'").get(0).get("Remark_"));
        // The same class and name again is refused, and an empty class code is refused.
        assertTrue(append("B", "颜色").contains("属性已经存在，不允许重复新增"));
        assertTrue(append("", "颜色").contains("大类代码不允许为空"));
    }

    @Test
    void searchMatchesNameOrRemarkWithinTheClass() throws Exception {
        append("SRC", "长度");
        append("SRC", "宽度");
        // The same name under another class, SRC2, must not appear in a search scoped to SRC.
        append("SRC2", "长度");
        // The search text has spaces on both sides and matches only the remark r-长度, so it is
        // expected to be trimmed and compared against the remark as well as the name.
        String json = service("SvrClassAttr.search", "{\"head\":{\"ClassCode_\":\"SRC\",\"SearchText_\":\" r-长 \"}}");
        assertTrue(json.contains("\"Code_\":\"SRC0001\"") && json.contains("\"AppName_\":\""), json);
        // SRC20001 is the code SRC2's first attribute gets under the seven-character numbering.
        assertTrue(!json.contains("宽度") && !json.contains("SRC20001"), json);
        assertTrue(service("SvrClassAttr.search", "{\"head\":{}}").contains("大类代码不允许为空"));
    }

    @Test
    void downloadGivesNameAndRemark() throws Exception {
        append("DL", "重量");
        assertTrue(service("SvrClassAttr.download", "{\"head\":{\"Code_\":\"DL00001\"}}")
                .contains("\"head\":{\"Name_\":\"重量\",\"Remark_\":\"r-重量\"}"));
        assertTrue(service("SvrClassAttr.download", "{\"head\":{\"Code_\":\"NONE\"}}").contains("属性不存在"));
    }

    @Test
    void modifyChangesNameAndRemark() throws Exception {
        append("MD", "产地");
        assertTrue(service("SvrClassAttr.modify", "{\"head\":{\"Code_\":\"MD00001\",\"Name_\":\"原产地\",\"Remark_\":\"o\"}}")
                .contains("\"state\":1"));
        assertEquals("原产地", rows("select Name_ from class_attr where Code_='MD00001'").get(0).get("Name_"));
        assertTrue(service("SvrClassAttr.modify", "{\"head\":{\"Code_\":\"MD00001\"}}").contains("属性名称不允许为空"));
    }

    @Test
    void deleteRefusesAnAttributeInUse() throws Exception {
        append("DE", "材质");
        append("DE", "等级");
        // A part_attr row referring to DE00001 marks it as used, so only DE00002 can be deleted,
        // leaving one attribute in class DE.
        execute("insert into part_attr (CorpNo_,PartCode_,AttrCode_,Value_) values ('911001','DP1','DE00001','铁')");
        assertTrue(service("SvrClassAttr.delete", "{\"head\":{\"Code_\":\"DE00001\"}}").contains("当前属性已经被使用过，不允许删除"));
        assertTrue(service("SvrClassAttr.delete", "{\"head\":{\"Code_\":\"DE00002\"}}").contains("\"state\":1"));
        assertEquals(1, rows("select * from class_attr where ClassCode_='DE'").size());
    }
}
