package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.visit;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TFrmBOMTest {

    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values ('911001','FP-1','桌子','大','张','家具'),"
                + "('911001','FP-2','椅子','小','把','家具'),('911001','FM-1','木板','2cm','块','木料'),('911001','FM-2','铁钉','5cm','个','五金')");
        execute("insert into BOMProcess (CorpNo_,Code_,Name_,ProcUP_,MakeUP_) values ('911001','FC1','锯木',2,1),('911001','FC2','上漆',3,1)");
    }

    /** A new BOM opened in its page, with the product given; gives its number. */
    static String newBom(String product) throws Exception {
        String location = visit("/forms/TFrmBOM.appendHead").headers().firstValue("Location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        get("/forms/TFrmBOM.modify?tbNo=" + tbNo);
        get("/forms/TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + tbNo);
        assertTrue(post("/forms/TFrmBOM.selectProduct", "opera", "append", "chkPartCode", product, "num_" + product, "1")
                .body().contains("添加成功"));
        return tbNo;
    }

    /** Adds materials to the BOM last opened. */
    static void materials(String... codes) throws Exception {
        get("/forms/TFrmBOM.selectProduct?selectTag=BOMHL1");
        String[] pairs = new String[2 + codes.length * 4];
        pairs[0] = "opera";
        pairs[1] = "append";
        for (int i = 0; i < codes.length; i++) {
            pairs[2 + i * 4] = "chkPartCode";
            pairs[3 + i * 4] = codes[i];
            pairs[4 + i * 4] = "num_" + codes[i];
            pairs[5 + i * 4] = String.valueOf(i + 2);
        }
        assertTrue(post("/forms/TFrmBOM.selectProduct", pairs).body().contains("添加成功"));
    }

    static List<Map<String, Object>> lines(String table, String tbNo) throws Exception {
        return rows("select * from " + table + " where TBNo_=? order by It_", tbNo);
    }

    @Test
    void appendHeadModifyAndListABom() throws Exception {
        String tbNo = newBom("FP-1");
        assertEquals("FP-1", lines("BOMB", tbNo).get(0).get("PartCode_"));
        String html = get("/forms/TFrmBOM.modify?tbNo=" + tbNo);
        assertTrue(html.contains("value=\"" + tbNo + "\" readonly") && html.contains("桌子"), html);

        html = post("/forms/TFrmBOM.modify", "opera", "save", "TBDate_", "2026-12-05", "ManageNo_", "M-1", "Remark_",
                "第一版").body();
        assertTrue(html.contains("保存成功！"), html);
        Map<String, Object> head = rows("select * from BOMH where TBNo_=?", tbNo).get(0);
        assertEquals("M-1", head.get("ManageNo_"));
        assertEquals("FP-1;", head.get("PartCode_"));

        html = post("/forms/TFrmBOM", "submit", "search", "TBNo_", tbNo, "TBDate_From", "2026-12-01", "TBDate_To",
                "2026-12-31", "Status_", "-2").body();
        assertTrue(html.contains(tbNo) && html.contains("桌子</a> 大") && html.contains("<td>M-1</td>"), html);

        get("/forms/TFrmBOM.deleteBody_BOM?it=1");
        assertEquals(0, lines("BOMB", tbNo).size());
    }
}
