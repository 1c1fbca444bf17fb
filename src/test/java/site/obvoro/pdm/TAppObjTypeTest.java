/*
 * Tests the TAppObjType category tree, with each test working as its own company, OT1 to OT7.
 * Requests go out as raw HTTP posts that carry the company in the X-Corp-No header. The first
 * GetTypeList for a company creates five level-0 roots, 1001 to 1005, and each level below adds
 * four digits to the parent's code. The tests check that numbering, the per-company separation,
 * the Children_ counts, the duplicate and parent checks, the rules that stop a delete, and
 * filtering by parent and level.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import site.obvoro.TestServer;

/** Each test works as a company of its own, so the categories of one don't touch the other. */
class TAppObjTypeTest {

    /**
     * Posts {"head":...} as UTF-8 to /services/TAppObjType.<name> on the test server and returns
     * the reply body as text.
     */
    private static String call(String corpNo, String name, String head) throws Exception {
        return TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/services/TAppObjType." + name))
                .header("X-Corp-No", corpNo)
                .POST(HttpRequest.BodyPublishers.ofString("{\"head\":" + head + "}", StandardCharsets.UTF_8))).body();
    }

    /**
     * Reads the Children_ count of one category. It fails if the category row does not exist.
     */
    private static int children(String corpNo, String code) throws Exception {
        return ((Number) rows("select Children_ from ObjType where CorpNo_=? and Code_=?", corpNo, code).get(0)
                .get("Children_")).intValue();
    }

    @Test
    void getTypeListMakesTheFirstLevelOnce() throws Exception {
        String json = call("OT1", "GetTypeList", "{}");
        assertTrue(json.contains("\"Name_\":\"所有客户\"") && json.contains("\"Name_\":\"所有部门\""), json);
        // The first call creates five roots, and a second call leaves the row count at 5.
        assertEquals(5, rows("select * from ObjType where CorpNo_='OT1' and Level_=0").size());
        call("OT1", "GetTypeList", "{}");
        assertEquals(5, rows("select * from ObjType where CorpNo_='OT1'").size());
        call("OT1", "Append", "{\"PCode_\":\"1003\",\"Name_\":\"成品\"}");
        // With PCode_ set, only the children of 1003 are listed, not the roots.
        json = call("OT1", "GetTypeList", "{\"PCode_\":\"1003\"}");
        assertTrue(json.contains("\"Code_\":\"10030001\"") && !json.contains("所有客户"), json);
    }

    @Test
    void getTypeListOfANewCompanyShowsNoOtherCompanysCategories() throws Exception {
        // A category appended for OT6 must not show in OT7's first list.
        call("OT6", "Append", "{\"PCode_\":\"1001\",\"Name_\":\"他家分类\"}");
        String json = call("OT7", "GetTypeList", "{}");
        assertTrue(json.contains("\"Name_\":\"所有客户\"") && !json.contains("他家分类"), json);
    }

    @Test
    void appendNumbersUnderTheParentAndCountsItsChildren() throws Exception {
        call("OT2", "GetTypeList", "{}");
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"1001\",\"Name_\":\"批发\",\"Remark_\":\"w\"}")
                .contains("\"Code_\":\"10010001\""));
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"1001\",\"Name_\":\"零售\"}").contains("\"Code_\":\"10010002\""));
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"10010002\",\"Name_\":\"门店\"}")
                .contains("\"Code_\":\"100100020001\""));
        // Children_ counts only direct children: 1001 has 2, although it has three descendants.
        assertEquals(2, children("OT2", "1001"));
        assertEquals(1, children("OT2", "10010002"));
        assertEquals(2, ((Number) rows("select Level_ from ObjType where CorpNo_='OT2' and Code_='100100020001'").get(0)
                .get("Level_")).intValue());
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"1001\",\"Name_\":\"零售\"}").contains("此类别 零售 已经存在，不允许重复建立！"));
        // With IgnoreError, a duplicate returns the existing code instead of an error.
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"1001\",\"Name_\":\"零售\",\"IgnoreError\":true}")
                .contains("\"Code_\":\"10010002\""));
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"\",\"Name_\":\"顶级\"}").contains("不允许增加一级类别！"));
        assertTrue(call("OT2", "Append", "{\"PCode_\":\"2001\",\"Name_\":\"无\"}").contains("没有找到父分类: 2001"));
    }

    @Test
    void deleteRefusesCategoriesInUseAndMovesStoppedCustomersUp() throws Exception {
        String corp = "OT3";
        call(corp, "GetTypeList", "{}");
        // Adds one child under each root, giving 10010001 to 10050001.
        for (String pcode : new String[] { "1001", "1002", "1003", "1004", "1005" })
            call(corp, "Append", "{\"PCode_\":\"" + pcode + "\",\"Name_\":\"子类\"}");
        assertTrue(call(corp, "Delete", "{\"Code_\":\"1001\"}").contains("不允许删除基础的类别！"));

        // C1 is active and C2 is stopped, and one active customer is enough to block the delete.
        // Once both are stopped the delete succeeds, both customers move to the parent 1001, and
        // its Children_ count drops to 0.
        execute("insert into cusinfo (CorpNo_,Code_,ObjType_,Disable_) values (?,'C1','10010001',0),(?,'C2','10010001',1)", corp, corp);
        assertTrue(call(corp, "Delete", "{\"Code_\":\"10010001\"}").contains("对象代码 10010001 下存在客户资料，不允许删除！"));
        execute("update cusinfo set Disable_=1 where CorpNo_=?", corp);
        assertTrue(call(corp, "Delete", "{\"Code_\":\"10010001\"}").contains("\"state\":1"));
        assertEquals(2, rows("select * from cusinfo where CorpNo_=? and ObjType_='1001'", corp).size());
        assertEquals(0, children(corp, "1001"));

        // 10020001 and 10040001 hold no data and are deleted. A product under 10030001 and a
        // department under 10050001 block their deletes, and root 2001 is not a supported
        // category.
        assertTrue(call(corp, "Delete", "{\"Code_\":\"10020001\"}").contains("\"state\":1"));
        execute("insert into PartInfo (CorpNo_,Code_,ObjType_) values (?,'P1','10030001')", corp);
        assertTrue(call(corp, "Delete", "{\"Code_\":\"10030001\"}").contains("下存在商品资料，不允许删除！"));
        assertTrue(call(corp, "Delete", "{\"Code_\":\"10040001\"}").contains("\"state\":1"));
        execute("insert into dept (CorpNo_,Code_,Name_) values (?,'10050001','d')", corp);
        assertTrue(call(corp, "Delete", "{\"Code_\":\"10050001\"}").contains("下存在部门资料，不允许删除！"));
        assertTrue(call(corp, "Delete", "{\"Code_\":\"20010001\"}").contains("不支持的对象类别： 2001"));
        // Only 10030001 and 10050001 remain at level 1.
        assertEquals(2, rows("select * from ObjType where CorpNo_=? and Level_=1", corp).size());
    }

    @Test
    void deleteRefusesACategoryWithChildren() throws Exception {
        call("OT4", "Append", "{\"PCode_\":\"1002\",\"Name_\":\"原料\"}");
        call("OT4", "Append", "{\"PCode_\":\"10020001\",\"Name_\":\"钢材\"}");
        assertTrue(call("OT4", "Delete", "{\"Code_\":\"10020001\"}").contains("此类别下存在子类别，不允许删除！"));
    }

    @Test
    void downloadFiltersByParentAndLevel() throws Exception {
        call("OT5", "Append", "{\"PCode_\":\"1004\",\"Name_\":\"银行\"}");
        call("OT5", "Append", "{\"PCode_\":\"1004\",\"Name_\":\"现金\"}");
        // Both children of 1004 are listed, and the root 所有帐户 is not.
        String json = call("OT5", "Download", "{\"PCode_\":\"1004\",\"Level_\":1}");
        assertTrue(json.contains("\"Name_\":\"银行\"") && json.contains("\"Name_\":\"现金\""), json);
        assertTrue(!json.contains("所有帐户"), json);
    }
}
