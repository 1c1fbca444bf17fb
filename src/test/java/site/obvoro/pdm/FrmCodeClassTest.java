/*
 * Covers three forms. FrmCodeClass keeps code classes and their material lists in
 * code_class_inventory. FrmPartSpec keeps spec codes whose children must match a set length.
 * FrmPartPrinciple builds a part code from a class and the chosen specs and saves it as a new
 * PartInfo row. Many steps rely on the server remembering the class, line or spec opened last: one
 * call passes ?code= or ?it= and later calls leave it out.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 编码类别维护, 规格代码定义 and 编码原则设置: classes with their material lists, spec codes, and part codes made by a principle. */
class FrmCodeClassTest {

    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','CC-P1','钢板','1mm','张'),"
                + "('911001','CC-P2','铆钉','M2','个')");
    }

    private static List<Map<String, Object>> lines(String code) throws Exception {
        return rows("select It_,PartCode_,AssNum_,Remark_ from code_class_inventory where Code_=? order by It_", code);
    }

    @Test
    void aClassIsAddedChangedConfirmedAndKeptWhileItHasMaterials() throws Exception {
        // A new class saved with opera=1 redirects to its modify page.
        assertTrue(post("/forms/FrmCodeClass.append", "Code_", "CC1", "Name_", "板材", "MaxLength_", "8", "FlowLen_", "3",
                "opera", "1").headers().firstValue("Location").orElse("").endsWith("FrmCodeClass.modify?code=CC1"));
        // A repeated code is refused in the same response body, with no redirect.
        assertTrue(post("/forms/FrmCodeClass.append", "Code_", "CC1", "Name_", "x", "opera", "1").body()
                .contains("大类代码CC1已存在"));
        // Saves the new name and lengths into the class named in the query.
        post("/forms/FrmCodeClass.modify?code=CC1", "Name_", "板材类", "MaxLength_", "9", "FlowLen_", "4", "opera", "save");
        assertEquals("板材类", rows("select Name_ from codeclass where Code_='CC1'").get(0).get("Name_"));
        assertTrue(post("/forms/FrmCodeClass", "submit", "search", "SearchText_", "CC1").body().contains("<td>板材类</td>"));

        // fnl=true sets Final_ on the class, and the modify page then shows the confirmation
        // message.
        post("/forms/FrmCodeClass.updateFinal?code=CC1&fnl=true");
        assertTrue(get("/forms/FrmCodeClass.modify").contains("大类代码CC1已确认！"));
        assertEquals(true, rows("select Final_ from codeclass where Code_='CC1'").get(0).get("Final_"));

        // A class with no materials is deleted outright.
        post("/forms/FrmCodeClass.delete?code=CC1");
        assertTrue(get("/forms/FrmCodeClass").contains("大类代码CC1已删除！"));
        assertTrue(rows("select * from codeclass where Code_='CC1'").isEmpty());
    }

    @Test
    void materialsArePickedEditedSavedFromTheGridAndDeleted() throws Exception {
        post("/forms/FrmCodeClass.append", "Code_", "CC2", "Name_", "铆接", "MaxLength_", "8", "opera", "1");
        get("/forms/FrmCodeClass.downloadCodeClassList?code=CC2");
        get("/forms/FrmCodeClass.selectProduct?selectTag=add");
        // The two GETs before this make CC2 the current class and open the selector in add mode.
        // Each chkPartCode is then added with its num_<code> field as the quantity.
        String html = post("/forms/FrmCodeClass.selectProduct", "opera", "append", "chkPartCode", "CC-P1", "num_CC-P1",
                "2", "chkPartCode", "CC-P2", "num_CC-P2", "3").body();
        assertTrue(html.contains("添加成功！"), html);
        assertEquals(2, lines("CC2").size());
        // a line's process is picked from its process cell
        assertTrue(get("/forms/FrmCodeClass.downloadCodeClassList").contains(
                "name=\"ProcName_\" value=\"\" data-rec=\"1\" onclick=\"selectProcess(this,&#39;ProcCode_&#39;)\""));
        // A part already on the list is refused by its code.
        html = post("/forms/FrmCodeClass.selectProduct", "opera", "append", "chkPartCode", "CC-P1").body();
        assertTrue(html.contains("商品编号 CC-P1 已存在"), html);

        post("/forms/FrmCodeClass.modifyCodeClassList?code=CC2&it=1");
        post("/forms/FrmCodeClass.modifyCodeClassList", "AssNum_", "5", "BaseNum_", "1", "LoseRate_", "0",
                "Remark_", "r1", "opera", "save");
        assertEquals("r1", lines("CC2").get(0).get("Remark_"));
        // saveData takes JSON rows keyed by It_ and changes only the fields each row gives.
        assertTrue(post("/forms/FrmCodeClass.saveData", "data", "{\"body\":[{\"It_\":2,\"AssNum_\":7}]}").body()
                .contains("保存成功！"));
        assertEquals(7, ((Number) lines("CC2").get(1).get("AssNum_")).intValue());
        // Loss rates of 0.05 and 0.1 add up to the 0.15 total shown on the list page.
        post("/forms/FrmCodeClass.saveData", "data", "{\"body\":[{\"It_\":1,\"LoseRate_\":0.05},{\"It_\":2,\"LoseRate_\":0.1}]}");
        assertTrue(get("/forms/FrmCodeClass.downloadCodeClassList").contains("<strong id=\"totalLoseRate\">0.15</strong>"));
        // An It_ with no line is refused with a message naming the number.
        assertTrue(post("/forms/FrmCodeClass.saveData", "data", "{\"body\":[{\"It_\":9}]}").body()
                .contains("找不到序号为 9 的记录"));

        // CC2 still has materials, so deleting it is refused.
        post("/forms/FrmCodeClass.delete?code=CC2");
        assertTrue(get("/forms/FrmCodeClass.modify").contains("材料清单不为空，不允许删除！"));
        assertTrue(get("/forms/FrmCodeClass.deleteListBody?it=1").contains("删除成功！"));
        var left = lines("CC2");
        assertEquals(1, left.size());
        assertEquals("CC-P2", left.get(0).get("PartCode_"));
        assertEquals(1, left.get(0).get("It_"));
    }

    @Test
    void sortingByClassRenumbersTheMaterials() throws Exception {
        // CC-S1 is in class 乙 and CC-S2 in 甲. Sorting by class puts CC-S2 first even though it was
        // added second.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,Class1_) values ('911001','CC-S1','轴','根','乙'),"
                + "('911001','CC-S2','轮','个','甲')");
        post("/forms/FrmCodeClass.append", "Code_", "CC4", "Name_", "排序", "MaxLength_", "8", "opera", "1");
        get("/forms/FrmCodeClass.downloadCodeClassList?code=CC4");
        get("/forms/FrmCodeClass.selectProduct?selectTag=add");
        post("/forms/FrmCodeClass.selectProduct", "opera", "append", "chkPartCode", "CC-S1", "chkPartCode", "CC-S2");
        get("/forms/FrmCodeClass.setSortByClass");
        assertTrue(get("/forms/FrmCodeClass.downloadCodeClassList").contains("按类别及品名规格排序成功！"));
        assertEquals("CC-S2", lines("CC4").get(0).get("PartCode_"));
        assertEquals("CC-S1", lines("CC4").get(1).get("PartCode_"));
    }

    @Test
    void specCodesTakeOnlyChildrenOfTheirLength() throws Exception {
        // CodeLen_ 2 fixes the length of every child spec code.
        assertTrue(post("/forms/FrmPartSpec.append", "Code_", "SP1", "Name_", "长度", "CodeLen_", "2", "opera", "append")
                .headers().firstValue("Location").orElse("").endsWith("FrmPartSpec.modify?code=SP1"));
        get("/forms/FrmPartSpec.modify?code=SP1");
        // "10" has two characters and is kept. "123" has three and is refused with the length
        // message, leaving one child.
        post("/forms/FrmPartSpec.saveBody", "specCode", "10", "description", "10mm", "remark", "");
        post("/forms/FrmPartSpec.saveBody", "specCode", "123", "description", "bad", "remark", "");
        assertTrue(get("/forms/FrmPartSpec.modify").contains("不符合编码长度要求！"));
        var children = rows("select SpecCode_,Description_ from partspecb where Code_='SP1'");
        assertEquals(1, children.size());
        assertEquals("10mm", children.get(0).get("Description_"));
        assertTrue(post("/forms/FrmPartSpec", "submit", "search", "SearchText_", "SP1").body().contains("<td>长度</td>"));
    }

    @Test
    void aPrincipleMakesThePartCodeFromTheChosenSpecs() throws Exception {
        // Class CC3 has MaxLength_ 2 and FlowLen_ 0.
        post("/forms/FrmCodeClass.append", "Code_", "CC3", "Name_", "短码", "MaxLength_", "2", "FlowLen_", "0", "opera", "1");
        post("/forms/FrmPartSpec.append", "Code_", "SP3", "Name_", "尺寸", "CodeLen_", "2", "opera", "append");
        get("/forms/FrmPartSpec.modify?code=SP3");
        post("/forms/FrmPartSpec.saveBody", "specCode", "30", "description", "30mm", "remark", "");

        // classCode joins CC3 with the 2 and 0 given to it as MaxLength_ and FlowLen_, separated
        // by backticks.
        String html = post("/forms/FrmPartPrinciple.append", "classCode", "CC3`2`0", "Code_", "PR3", "Name_", "短码原则",
                "Rule_", "A", "Brand_", "BR", "Class1_", "五金", "PartSource_", "0", "opera", "append").body();
        // The same request with an empty Class1_ is refused; the first response is passed only as
        // the failure text.
        assertTrue(post("/forms/FrmPartPrinciple.append", "classCode", "CC3`2`0", "Code_", "PR4", "Rule_", "A",
                "Brand_", "BR", "Class1_", "", "opera", "append").body().contains("大类不允许为空！"), html);
        get("/forms/FrmPartPrinciple.modify?code=PR3");
        // Adds spec SP3 of size 2 as the one line of principle PR3.
        post("/forms/FrmPartPrinciple.appendBody", "Type_", "0", "specCode", "SP3", "specName", "尺寸", "specSize", "2");
        assertEquals(1, rows("select * from codeprincipleb where Code_='PR3'").size());

        get("/forms/FrmPartPrinciple.createPart?code=PR3&isBuff=false");
        // The first call opens PR3 without the buffer. Picking child 30 of SP3 then fills
        // PartCode_ with just "30": one spec of size 2 and a flow length of 0 leave nothing else
        // in the code.
        html = get("/forms/FrmPartPrinciple.createPart?childCode=30&childName=30mm&specCode=SP3&isBuff=true");
        assertTrue(html.contains("id=\"PartCode_\" name=\"PartCode_\" value=\"30\""), html);
        // submit=true saves the built code as a new part, and the reply links to that part's page.
        html = post("/forms/FrmPartPrinciple.createPart", "isBuff", "true", "submit", "true", "PartCode_", "30",
                "Desc_", "垫片", "Spec_", "30mm", "Brand_", "BR", "Class1_", "五金", "Unit_", "个", "PartSource_", "0").body();
        assertTrue(html.contains("已存入商品资料！料号：<a href=\"TFrmPartInfo.modify?partCode=30\" target=\"_blank\">30</a>"), html);
        assertEquals("垫片", rows("select Desc_ from PartInfo where Code_='30'").get(0).get("Desc_"));
    }
}
