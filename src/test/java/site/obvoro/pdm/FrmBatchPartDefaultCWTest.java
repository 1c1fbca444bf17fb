/*
 * Drives the batch form that sets parts' default storage place (DefaultCW_) through HTTP calls to
 * the test server, then checks the rendered HTML and the database rows. setUp seeds one two-level
 * category, three parts and two warehouses once for the whole class. The tests share these rows,
 * and updatePartDefaultCW changes DefaultCW_ of CW-1 and CW-2. Further tests cover the column
 * chooser, whose saved choices live in MongoDB, and the static getClass1 list.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.mis.core.AppSession;
import com.mongodb.client.model.Filters;
import site.obvoro.TestServer;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.pdm.forms.FrmBatchPartDefaultCW;
import site.obvoro.pdm.forms.TFrmBatchPartSales;

class FrmBatchPartDefaultCWTest {
    /**
     * Listing page for the top category seeded in setUp. Messages left by other calls are read
     * back through a fresh GET of it.
     */
    private static final String PAGE = "/forms/FrmBatchPartDefaultCW?objType=10039801&submit=updateBuff";

    /** Three parts of a category of their own, one of them under a sub-category, in two warehouses. */
    @BeforeAll
    static void setUp() throws Exception {
        // The sub-category has PCode_ 10039801, so it shows as a link on the parent page. The
        // parent's own PCode_ 1003 becomes the target of the back link checked below.
        execute("insert into ObjType (CorpNo_,Code_,PCode_,Level_,Name_) values ('911001','10039801','1003',1,'储位类'),"
                + "('911001','100398010001','10039801',2,'储位子类')");
        // CW-2 has an empty DefaultCW_, so the search for A-01 must leave it out. CW-3 belongs to
        // the sub-category yet is still expected in the parent's listing.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Class1_,ObjType_,CWCode_,DefaultCW_,AppDate_,UpdateDate_) values "
                + "('911001','CW-1','螺丝','M3','紧固件','10039801','W1','A-01',now(),now()),"
                + "('911001','CW-2','螺母','M3','紧固件','10039801','W1','',now(),now()),"
                + "('911001','CW-3','垫片','M3','紧固件','100398010001','W2','B-01',now(),now())");
        // insert ignore skips rows that would duplicate a key, so existing warehouse rows don't
        // stop the setup. W2 must then appear as an option of the warehouse select.
        execute("insert ignore into stockcwlist (CorpNo_,CWCode_) values ('911001','W1'),('911001','W2')");
    }

    @Test
    void executeListsThePartsOfTheCategoryWithTheirPlace() throws Exception {
        String html = get(PAGE);
        // Each part's code appears as a checkbox value and its place as a plain cell.
        assertTrue(html.contains("value=\"CW-1\"") && html.contains("<td>A-01</td>") && html.contains("value=\"CW-3\""), html);
        // The back link carries objType 1003, the parent's PCode_, and the & comes out
        // HTML-escaped as &amp;.
        assertTrue(html.contains(">储位子类</a>") && html.contains("objType=1003&amp;submit=updateBuff\">返回上级"), html);
        assertTrue(html.contains("<option value=\"W2\">W2</option>"), html);
        // Searching on DefaultCW_ A-01 keeps only parts holding that place, so CW-2, whose place
        // is empty, drops out.
        html = post("/forms/FrmBatchPartDefaultCW", "submit", "search", "objType", "10039801", "DefaultCW_", "A-01").body();
        assertTrue(html.contains("value=\"CW-1\"") && !html.contains("value=\"CW-2\""), html);
    }

    @Test
    void updatePartDefaultCWSetsThePlaceOfTheTickedParts() throws Exception {
        // The two ticked parts arrive as a repeated checkBoxName field. pageno is carried into the
        // redirect so the user lands on the same page.
        var response = post("/forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "checkBoxName", "CW-1", "checkBoxName", "CW-2",
                "defaultCW", "C-09", "submit", "null", "pageno", "3");
        // The Location header may be absolute, so scheme and host are stripped before comparing.
        assertEquals("/forms/FrmBatchPartDefaultCW?pageno=3", response.headers().firstValue("Location").get()
                .replaceFirst("^http://[^/]+", ""));
        assertTrue(get(PAGE).contains("批次设置商品储位成功！"));
        assertEquals(2, rows("select * from PartInfo where Code_ like 'CW-%' and DefaultCW_='C-09'").size());

        // Each of the three failing posts leaves its message for the next page load: an empty
        // place, no ticked part, and an unknown code.
        post("/forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "checkBoxName", "CW-1", "defaultCW", "");
        assertTrue(get(PAGE).contains("商品储位不允许为空！"));
        post("/forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "defaultCW", "C-10");
        assertTrue(get(PAGE).contains("请选择要修改储位的商品！"));
        post("/forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "checkBoxName", "CW-2", "checkBoxName", "CW-X", "defaultCW", "C-10");
        assertTrue(get(PAGE).contains("找不到商品编号：CW-X"));
        // CW-2 still holds C-09 after the post that also named CW-X, so one unknown code stops the
        // whole batch.
        assertEquals("C-09", rows("select DefaultCW_ from PartInfo where Code_='CW-2'").get(0).get("DefaultCW_"));
    }

    @Test
    void setCustomGridChoosesTheColumnsOfThePage() throws Exception {
        // Removes any saved column choice for this page so the default grid shows. The same delete
        // at the end leaves the default in place again.
        MongoConfig.database().getCollection("gridColumns").deleteMany(Filters.eq("page_", "FrmBatchPartDefaultCW"));
        String html = get(PAGE);
        assertTrue(html.contains("<th>储位</th>") && !html.contains("<th>默认仓别</th>"), html);
        html = get("/forms/FrmBatchPartDefaultCW.setCustomGrid");
        assertTrue(html.contains("value=\"默认仓别\"> 默认仓别") && html.contains("value=\"储位\" checked"), html);
        // Saving two fields makes the grid show exactly those columns, in the order they were
        // posted.
        html = post("/forms/FrmBatchPartDefaultCW.setCustomGrid", "opera", "save", "field", "品名规格", "field", "默认仓别").body();
        assertTrue(html.contains("表格设置已保存！"));
        html = get(PAGE);
        assertTrue(html.contains("<tr>\n<th>品名规格</th><th>默认仓别</th></tr>"), html);
        MongoConfig.database().getCollection("gridColumns").deleteMany(Filters.eq("page_", "FrmBatchPartDefaultCW"));
    }

    @Test
    void getClass1ListsTheClassesOfTheCenter() throws Exception {
        TestServer.base();
        // Two classes under different Industry_ values.
        execute("insert into PartClass (Industry_,Code_,Name_) values ('X','K1','K类一'),('Y','K2','K类二')");
        try (AppSession session = AppSession.signIn(null)) {
            // The list starts with a "*" entry. Only the entry named by the second argument gets a
            // non-null selected_name.
            List<Class1Record> items = FrmBatchPartDefaultCW.getClass1(new Handle(session), "K类二");
            assertEquals("*", items.get(0).getCode());
            assertTrue(items.stream().anyMatch(item -> item.getCode().equals("K类二") && item.getSelected_name() != null));
            assertFalse(items.stream().anyMatch(item -> item.getCode().equals("K类一") && item.getSelected_name() != null));
            // The sales form's getClass1, called with no selection, returns a list of the same
            // length.
            assertEquals(items.size(), TFrmBatchPartSales.getClass1(new Handle(session), "").size());
        }
    }
}
