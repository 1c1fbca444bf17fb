/*
 * Covers the part-attribute form: a part's class selects attribute definitions from class_attr,
 * values are saved to part_attr, exported as a spreadsheet and imported in batches. setUp sets the
 * company's industry to 服饰. Each class name then exists under that industry and under 五金 with a
 * different code, and only the 服饰 code has 颜色 and 尺码, while the X code has 材质. The page hiding 材质
 * therefore shows that attributes are chosen through the company's industry. Saves also queue rows
 * in mall_push.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;
import site.obvoro.TestServer;

class FrmPartAttrTest {

    /** A class of the company's industry, with two attributes, and two parts of it. */
    @BeforeAll
    static void setUp() throws Exception {
        // The upsert sets the industry even when the company row already exists.
        execute("insert into ourinfo (CorpNo_,ShortName_,Industry_) values ('911001','我司','服饰') "
                + "on duplicate key update ShortName_='我司',Industry_='服饰'");
        for (String class1 : new String[] { "衬衫", "裤子", "鞋" }) {
            // Maps 衬衫, 裤子 and 鞋 to S1, S2 and S3; the class under 五金 gets the same code with X
            // appended.
            String code = class1.equals("衬衫") ? "S1" : class1.equals("裤子") ? "S2" : "S3";
            execute("insert into PartClass (Industry_,Code_,Name_) values ('服饰',?,?),('五金',?,?)", code, class1, code + "X", class1);
            execute("insert into class_attr (ClassCode_,Code_,Name_) values (?,?,'颜色'),(?,?,'尺码'),(?,?,'材质')", code,
                    code + "00001", code, code + "00002", code + "X", code + "X0001");
            // Two parts per class, such as S1-P1 and S1-P2. Class1_ holds the class name rather
            // than its code, and page passes that name as class1.
            for (int i = 1; i <= 2; i++)
                execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Class1_) values ('911001',?,?,'SP',?)",
                        code + "-P" + i, class1 + i, class1);
        }
    }

    private static String page(String partCode, String class1) throws Exception {
        // The class name is URL-encoded because it is not ASCII.
        return get("/forms/FrmPartAttr?partCode=" + partCode + "&class1=" + URLEncoder.encode(class1, StandardCharsets.UTF_8));
    }

    @Test
    void executeShowsTheAttributesOfTheClassAndSavesThem() throws Exception {
        String html = page("S1-P1", "衬衫");
        assertTrue(html.contains("<label for=\"S100001\">颜色</label>") && html.contains("name=\"S100002\""), html);
        assertFalse(html.contains("材质"));
        // Each attribute value is posted under its attribute code, so S100001 carries 颜色 and
        // S100002 carries 尺码.
        var response = post("/forms/FrmPartAttr", "partCode", "S1-P1", "class1", "衬衫", "S100001", "红", "S100002", "XL",
                "opera", "append");
        assertEquals(302, response.statusCode());
        html = page("S1-P1", "衬衫");
        assertTrue(html.contains("保存成功！") && html.contains("value=\"红\"") && html.contains("value=\"XL\""), html);
        // The success message appears on the first page after the redirect and not on the next
        // one.
        assertFalse(page("S1-P1", "衬衫").contains("保存成功！"));
        assertTrue(page("S1-P1", "没有的类").contains("该类别暂无可设置属性"));

        // An empty value takes the attribute off the part
        post("/forms/FrmPartAttr", "partCode", "S1-P1", "class1", "衬衫", "S100001", "蓝", "S100002", "", "opera", "append");
        // With S100002 posted empty, that attribute's row is removed, and 颜色 is overwritten with
        // 蓝, leaving one row.
        assertEquals(1, rows("select * from part_attr where PartCode_='S1-P1'").size());
        assertEquals("蓝", rows("select Value_ from part_attr where PartCode_='S1-P1'").get(0).get("Value_"));
        // Rows from both saves accumulate in mall_push; together they come to three for this part.
        assertEquals(3, rows("select * from mall_push where Table_='part_attr' and Data_ like '%S1-P1%'").size());

    }

    @Test
    void aCompanyWithoutItsRecordIsRefused() throws Exception {
        // The X-Corp-No header names a company that has no record, and the service refuses the
        // call before searching.
        String json = TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/services/SvrPartAttr.search"))
                .header("X-Corp-No", "NOCORP").POST(HttpRequest.BodyPublishers.ofString("{\"head\":{}}"))).body();
        assertTrue(json.contains("帐套 NOCORP 不存在！"), json);
    }

    @Test
    void exportWritesThePartsOfTheClassWithTheirAttributes() throws Exception {
        execute("insert into part_attr (CorpNo_,PartCode_,AttrCode_,Value_) values ('911001','S2-P2','S200002','32')");
        // The export answers with JSON rather than a page, and refuses a missing class1.
        assertTrue(get("/forms/FrmPartAttr.export").contains("\"result\":false,\"message\":\"class1 不允许为空\""));
        String json = get("/forms/FrmPartAttr.export?class1=" + URLEncoder.encode("裤子", StandardCharsets.UTF_8));
        assertTrue(json.contains("\"result\":true"), json);
        byte[] file = ExcelExports.exported(json);
        // The header has the code, name and spec columns followed by the class's attributes in
        // this order. A part without a value gets empty cells, while S2-P2 shows the 32 inserted
        // above under 尺码.
        assertEquals("商品编号|品名|规格|尺码|颜色", ExcelExports.line(file, 0));
        assertEquals("S2-P1|裤子1|SP||", ExcelExports.line(file, 1));
        assertEquals("S2-P2|裤子2|SP|32|", ExcelExports.line(file, 2));
    }

    private static byte[] xls(String[][] lines) throws Exception {
        return TestServer.xls(lines);
    }

    private static HttpResponse<String> upload(String class1, byte[] file) throws Exception {
        // partCode selects the page the import redirects back to. importBatchAttrFile marks the
        // upload as a batch import.
        return TestServer.upload("/forms/FrmPartAttr.importExcel", "file", file, "partCode", "S3-P1", "class1", class1,
                "importBatchAttrFile", "true");
    }

    @Test
    void importExcelSetsTheAttributesOfEachLine() throws Exception {
        // Starts S3-P1 with 黑 as 颜色. The row's empty 颜色 below removes it, and 42 adds 尺码, leaving
        // one row; S3-P2 gets both values, leaving two.
        execute("insert into part_attr (CorpNo_,PartCode_,AttrCode_,Value_) values ('911001','S3-P1','S300001','黑')");
        var response = upload("鞋", xls(new String[][] { { "商品编号", "品名", "颜色", "尺码" }, { "S3-P1", "鞋1", "", "42" },
                { "S3-P2", "鞋2", "白", "40" } }));
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").contains("partCode=S3-P1"));
        String html = page("S3-P1", "鞋");
        assertTrue(html.contains("商品属性批次维护完成！") && html.contains("value=\"42\""), html);
        assertEquals(1, rows("select * from part_attr where PartCode_='S3-P1'").size());
        assertEquals(2, rows("select * from part_attr where PartCode_='S3-P2'").size());

        upload("鞋", xls(new String[][] { { "商品编号", "颜色" }, { "S3-P2", "红" }, { "", "绿" } }));
        // Row 3 of the sheet, counting the header as row 1, has an empty part code, and the error
        // names its row and column.
        assertTrue(page("S3-P1", "鞋").contains("第3行第1列：商品编号 不允许为空"));
        // S3-P2 keeps 白 even though row 2 was valid, so the error on row 3 kept the whole file
        // from being applied.
        assertEquals("白", rows("select Value_ from part_attr where PartCode_='S3-P2' and AttrCode_='S300001'").get(0).get("Value_"));
    }
}
