/*
 * Tests the Excel import page, which takes two uploads. importFile1 adds model parts with
 * Classify_ 1. importFile2 adds sub-items with Classify_ 2, tied to a model by Marque_, and parses
 * their spec text into attribute choices. Upload sheets are built with the xls helper, and results
 * are read back from PartInfo and from result sheets opened with jxl.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.bytes;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;

class FrmImpMarqueClassifyTest {
    /**
     * Header rows in column order; the sub-item sheet has an extra leading column for the model
     * code.
     */
    private static final String[] MODEL = { "商品编号", "品牌", "大类", "品名", "规格" };
    private static final String[] ITEM = { "型号料号", "商品编号", "品牌", "大类", "品名", "规格" };

    /**
     * Fetches a path and opens sheet 0 of the returned .xls workbook.
     */
    private static Sheet sheet(String path) throws Exception {
        return Workbook.getWorkbook(new ByteArrayInputStream(bytes(path).body())).getSheet(0);
    }

    private static Map<String, Object> part(String code) throws Exception {
        return rows("select * from PartInfo where Code_=?", code).get(0);
    }

    @Test
    void thePageOffersBothUploadsAndTheirTemplates() throws Exception {
        String html = get("/forms/FrmImpMarqueClassify");
        assertTrue(html.contains("enctype=\"multipart/form-data\"") && html.contains("name=\"importFile1\"")
                && html.contains("name=\"importFile2\""), html);
        // jxl's getCell takes column then row, so (0,0) is the first header cell of each template.
        assertEquals("商品编号", sheet("/forms/FrmImpMarqueClassify?exportTemplate1=true").getCell(0, 0).getContents());
        assertEquals("型号料号", sheet("/forms/FrmImpMarqueClassify?exportTemplate2=true").getCell(0, 0).getContents());
    }

    @Test
    void modelsAreAddedAndARepeatIsIgnored() throws Exception {
        byte[] file = xls(new String[][] { MODEL, { "IMQ-1", "BR", "CL", "衬衫", "" }, { "IMQ-2", "BR", "CL", "裤子", "" } });
        String html = upload("/forms/FrmImpMarqueClassify", "file1", file, "importFile1", "true").body();
        // Each imported row is reported as [code,name,spec] followed by the success text.
        assertTrue(html.contains("[IMQ-1,衬衫,]导入成功！\n[IMQ-2,裤子,]导入成功！"), html);
        assertEquals(1, part("IMQ-1").get("Classify_"));

        file = xls(new String[][] { MODEL, { "IMQ-1", "BR", "CL", "衬衫", "" } });
        html = upload("/forms/FrmImpMarqueClassify", "file1", file, "importFile1", "true").body();
        assertTrue(html.contains("商品编号 IMQ-1 已存在，不允许重复增加！"), html);
        // The ignore export for classify 1 holds a header row plus the repeated IMQ-1, hence two
        // rows.
        Sheet ignored = sheet("/forms/FrmImpMarqueClassify.resultExport?type=ignore&classify=1");
        assertEquals("IMQ-1", ignored.getCell(0, 1).getContents());
        assertEquals(2, ignored.getRows());

        // An empty file is refused before anything is parsed.
        html = upload("/forms/FrmImpMarqueClassify", "file1", new byte[0], "importFile1", "true").body();
        assertTrue(html.contains("请先选择需要导入的文件！"), html);
    }

    @Test
    void subitemsAreAddedWithTheirChoicesAndTheModelGathersThem() throws Exception {
        upload("/forms/FrmImpMarqueClassify", "file1", xls(new String[][] { MODEL, { "IMQ-3", "BR", "CL", "外套", "" } }),
                "importFile1", "true");
        // Spec text splits on the full-width comma into name：value pairs, so IMQ-3A gets 颜色 红 and
        // 尺码 L.
        byte[] file = xls(new String[][] { ITEM, { "IMQ-3", "IMQ-3A", "BR", "CL", "外套", "颜色：红，尺码：L" },
                { "IMQ-3", "IMQ-3B", "BR", "CL", "外套", "颜色：蓝" } });
        String html = upload("/forms/FrmImpMarqueClassify", "file2", file, "importFile2", "true").body();
        assertTrue(html.contains("[IMQ-3A,外套,颜色：红，尺码：L]导入成功！"), html);
        Map<String, Object> item = part("IMQ-3B");
        assertEquals("IMQ-3", item.get("Marque_"));
        assertEquals(2, item.get("Classify_"));
        // A sub-item's Option_ holds one Value_ per attribute it names.
        assertTrue(item.get("Option_").toString().contains("{\"Name_\":\"颜色\",\"Value_\":\"蓝\"}"));
        // The model gathers its sub-items' values in import order: 颜色 becomes 红,蓝 and 尺码 becomes
        // L, with an empty Default_.
        String option = part("IMQ-3").get("Option_").toString();
        assertTrue(option.contains("\"Name_\":\"颜色\",\"Default_\":\"\",\"Option_\":\"红,蓝\"")
                && option.contains("\"Option_\":\"L\""), option);
        // Cell (1,1) is the 商品编号 column of the first data row of the success export.
        assertEquals("IMQ-3A", sheet("/forms/FrmImpMarqueClassify.resultExport?type=success&classify=2").getCell(1, 1)
                .getContents());

        // A spec without the full-width colon is refused. A row with an empty model code is
        // refused with the message shown.
        file = xls(new String[][] { ITEM, { "IMQ-3", "IMQ-3C", "BR", "CL", "外套", "颜色红" } });
        html = upload("/forms/FrmImpMarqueClassify", "file2", file, "importFile2", "true").body();
        assertTrue(html.contains("子项商品 [外套 颜色红] 规格填写不规范，请检查！"), html);
        file = xls(new String[][] { ITEM, { "", "IMQ-3D", "BR", "CL", "外套", "颜色：红" } });
        html = upload("/forms/FrmImpMarqueClassify", "file2", file, "importFile2", "true").body();
        assertTrue(html.contains("导入子项商品时，型号料号不允许为空！1"), html);
        // Neither refused row reaches PartInfo.
        assertTrue(rows("select * from PartInfo where Code_ in ('IMQ-3C','IMQ-3D')").isEmpty());
    }
}
