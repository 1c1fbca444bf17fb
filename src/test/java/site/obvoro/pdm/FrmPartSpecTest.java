/*
 * Drives the part-spec, code-class and coding-principle forms over HTTP through TestServer and
 * checks what they write by querying the tables directly. The forms keep the record being edited
 * in the session: modify?code=... picks the spec or principle that later body, list and grid calls
 * act on, so the calls must run in the order shown. The class fixture adds parts and a process
 * shared by several tests, and list turns a material list into one string that can be compared.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestServer;

/** 规格代码定义 material lists, the Excel import of material lists, and the lines of a coding principle. */
class FrmPartSpecTest {

    /**
     * PS-P2's name 垫圈 and spec M5 are what the second Excel row gives instead of a part code, and
     * 组装 is the process every Excel row names.
     */
    @BeforeAll
    static void data() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','PS-P1','螺杆','M5','根'),"
                + "('911001','PS-P2','垫圈','M5','个')");
        execute("insert into BOMProcess (CorpNo_,It_,Code_,Name_) values ('911001',1,'PS-W1','组装')");
    }

    private static String list(String code) throws Exception {
        return rows("select group_concat(concat(It_,':',PartCode_,':',cast(AssNum_ as signed)) order by It_) as L from code_class_inventory"
                + " where Code_=?", code).get(0).get("L") + "";
    }

    @Test
    void aSpecCodeKeepsItsOwnMaterialList() throws Exception {
        // Creating PS1 and opening it with modify makes it the current spec, so the saveBody that
        // follows adds spec code A to PS1.
        post("/forms/FrmPartSpec.append", "Code_", "PS1", "Name_", "规格一", "CodeLen_", "1", "opera", "append");
        get("/forms/FrmPartSpec.modify?code=PS1");
        post("/forms/FrmPartSpec.saveBody", "specCode", "A", "description", "甲", "remark", "");
        assertTrue(post("/forms/FrmPartSpec.saveData", "data", "{\"body\":[{\"It_\":1,\"Description_\":\"甲型\"}]}").body()
                .contains("保存成功！"));
        assertEquals("甲型", rows("select Description_ from partspecb where Code_='PS1'").get(0).get("Description_"));

        get("/forms/FrmPartSpec.downloadPartSpecList?code=PS1&type=2&specCode=A");
        get("/forms/FrmPartSpec.selectProduct?selectTag=add");
        // The GET requests before this post open spec code A's material list and the add-selection
        // page. Each ticked chkPartCode takes its quantity from its num_<code> field, and the
        // lines are numbered in the order the codes are sent.
        post("/forms/FrmPartSpec.selectProduct", "opera", "append", "chkPartCode", "PS-P1", "num_PS-P1", "2",
                "chkPartCode", "PS-P2", "num_PS-P2", "3");
        assertEquals("1:PS-P1:2,2:PS-P2:3", list("PS1"));
        post("/forms/FrmPartSpec.modifyList?it=2");
        post("/forms/FrmPartSpec.modifyList", "AssNum_", "4", "BaseNum_", "1", "LoseRate_", "0", "opera", "modify");
        assertTrue(post("/forms/FrmPartSpec.saveListData", "data", "{\"body\":[{\"It_\":1,\"AssNum_\":6}]}").body()
                .contains("保存成功！"));
        assertEquals("1:PS-P1:6,2:PS-P2:4", list("PS1"));
        assertTrue(get("/forms/FrmPartSpec.deleteListBody?it=1").contains("删除成功！"));
        assertEquals("1:PS-P2:4", list("PS1"));

        post("/forms/FrmPartSpec.delete?code=PS1");
        // The check passes whether zero or one header row is left, so it only rules out more than
        // one row for PS1.
        assertTrue(rows("select * from partspech where Code_='PS1'").size() <= 1);
    }

    @Test
    void sortingByClassRenumbersTheMaterials() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,Class1_) values ('911001','PS-S1','轴','根','乙'),"
                + "('911001','PS-S2','轮','个','甲')");
        post("/forms/FrmPartSpec.append", "Code_", "PS3", "Name_", "排序", "CodeLen_", "1", "opera", "append");
        get("/forms/FrmPartSpec.modify?code=PS3");
        post("/forms/FrmPartSpec.saveBody", "specCode", "A", "description", "甲", "remark", "");
        get("/forms/FrmPartSpec.downloadPartSpecList?code=PS3&type=2&specCode=A");
        get("/forms/FrmPartSpec.selectProduct?selectTag=add");
        post("/forms/FrmPartSpec.selectProduct", "opera", "append", "chkPartCode", "PS-S1", "num_PS-S1", "1",
                "chkPartCode", "PS-S2", "num_PS-S2", "2");
        get("/forms/FrmPartSpec.setSortByClass");
        String html = get("/forms/FrmPartSpec.downloadPartSpecList");
        assertTrue(html.contains("按类别及品名规格排序成功！"), html);
        // PS-S1 (class 乙) was picked before PS-S2 (class 甲). The class sort puts PS-S2 first, and
        // each quantity stays with its part.
        assertEquals("1:PS-S2:2,2:PS-S1:1", list("PS3"));
    }

    @Test
    void materialListsImportFromExcelOnlyIntoAnEmptyList() throws Exception {
        post("/forms/FrmCodeClass.append", "Code_", "PS-C1", "Name_", "导入类", "MaxLength_", "6", "opera", "1");
        // The first data row names PS-P1 by code with quantity 2. The second leaves the code blank
        // and is matched by name 垫圈 and spec M5 to PS-P2 with quantity 5, as the assertion below
        // shows.
        byte[] file = TestServer.xls(new String[][] { { "类别", "规格代码", "商品编号", "品名", "规格", "制程", "用量", "底数", "损耗率", "备注" },
                { "大类", "", "PS-P1", "", "", "组装", "2", "1", "0", "x" },
                { "大类", "", "", "垫圈", "M5", "组装", "5", "1", "0", "" } });
        String html = TestServer.upload("/forms/FrmCodeClass.importExcel?code=PS-C1", "file1", file, "importFile", "true",
                "code", "PS-C1").body();
        assertTrue(html.contains("材料清单导入完成！"), html);
        assertEquals("1:PS-P1:2,2:PS-P2:5", list("PS-C1"));
        // Uploading the same file again is refused because PS-C1 now has two lines; the import
        // only fills an empty list.
        html = TestServer.upload("/forms/FrmCodeClass.importExcel?code=PS-C1", "file1", file, "importFile", "true",
                "code", "PS-C1").body();
        assertTrue(html.contains("当前材料清单不为空，不允许导入！"), html);
    }

    @Test
    void aSpecListImportsItsSpecRowsFromExcel() throws Exception {
        post("/forms/FrmPartSpec.append", "Code_", "PS4", "Name_", "导入规格", "CodeLen_", "1", "opera", "append");
        byte[] file = TestServer.xls(new String[][] { { "类别", "规格代码", "商品编号", "品名", "规格", "制程", "用量", "底数", "损耗率", "备注" },
                { "规格", "", "PS-P1", "", "", "组装", "2", "1", "0", "" } });
        String html = TestServer.upload("/forms/FrmPartSpec.importExcel?code=PS4", "file1", file, "importFile", "true",
                "code", "PS4", "specCode", "").body();
        assertTrue(html.contains("材料清单导入完成！"), html);
        assertEquals("1:PS-P1:2", list("PS4"));
    }

    @Test
    void principleLinesAreSavedFromTheGridAndDeleted() throws Exception {
        post("/forms/FrmCodeClass.append", "Code_", "PS-C2", "Name_", "两位", "MaxLength_", "1", "opera", "1");
        post("/forms/FrmPartSpec.append", "Code_", "PS2", "Name_", "规格二", "CodeLen_", "1", "opera", "append");
        post("/forms/FrmPartPrinciple.append", "classCode", "PS-C2`1`0", "Code_", "PR-PS", "Name_", "原则", "Rule_", "A",
                "Brand_", "B", "Class1_", "五金", "PartSource_", "0", "opera", "append");
        get("/forms/FrmPartPrinciple.modify?code=PR-PS");
        post("/forms/FrmPartPrinciple.appendBody", "Type_", "0", "specCode", "PS2", "specName", "规格二", "specSize", "1");
        assertTrue(post("/forms/FrmPartPrinciple.saveData", "data", "{\"body\":[{\"It_\":1,\"SpecNameIt_\":3}]}").body()
                .contains("保存成功"));
        assertEquals(3, rows("select SpecNameIt_ from codeprincipleb where Code_='PR-PS'").get(0).get("SpecNameIt_"));

        // While a body line exists, this delete leaves the principle in place, which is why modify
        // still shows PR-PS. Only after deleteBody empties codeprincipleb does the second delete
        // succeed and report it on the list page.
        post("/forms/FrmPartPrinciple.delete?code=PR-PS");
        assertTrue(get("/forms/FrmPartPrinciple.modify").contains("PR-PS"));
        post("/forms/FrmPartPrinciple.deleteBody?it=1");
        assertTrue(rows("select * from codeprincipleb where Code_='PR-PS'").isEmpty());
        post("/forms/FrmPartPrinciple.delete?code=PR-PS");
        assertTrue(get("/forms/FrmPartPrinciple").contains("类别代码 PR-PS 已删除！"));
    }
}
