/*
 * Tests SvrPartReplace: registering substitute parts, searching parts, and replacing a part in
 * planned demand (MakeListB) or in a requisition (TranC2H/TranC2B). Setup adds three M8 bolts,
 * RA1, RA2 and RA3, with stock 100, 50 and 0. The assertions trace a replacement as it moves need
 * from the main part to the substitute. They also check that StockNum.PlanNum_ shifts by that
 * amount in opposite directions and that a log row is written.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SvrPartReplaceTest {

    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,Class1_) values ('911001','RA1','螺栓','M8','个',0.5,'紧固件'),"
                + "('911001','RA2','螺栓','M8不锈钢','个',0.8,'紧固件'),('911001','RA3','螺栓','M8镀锌','个',0.6,'紧固件')");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','RA1',100),('911001','RA2',50),('911001','RA3',0)");
    }

    /**
     * Returns the first column of the first row as a double, for single-value queries;
     * assertEquals then compares the expected int widened to double.
     */
    private static double num(String sql, Object... params) throws Exception {
        return ((Number) rows(sql, params).get(0).values().iterator().next()).doubleValue();
    }

    @Test
    void appendReplacePartCodeAddsAllOrNone() throws Exception {
        // Both substitutes for RA3 are stored, and the first, RA1, has Disable_ true.
        String json = service("SvrPartReplace.appendReplacePartCode",
                "{\"head\":{\"PartCode_\":\"RA3\"},\"body\":[{\"RePartCode_\":\"RA1\"},{\"RePartCode_\":\"RA2\"}]}");
        assertTrue(json.contains("\"state\":1"), json);
        List<Map<String, Object>> saved = rows("select * from t_part_replace where PartCode_='RA3' order by RePartCode_");
        assertEquals(2, saved.size());
        assertEquals(true, saved.get(0).get("Disable_"));

        // RA2 listed as its own substitute fails the call, so the valid RA1 line is not stored
        // either.
        json = service("SvrPartReplace.appendReplacePartCode",
                "{\"head\":{\"PartCode_\":\"RA2\"},\"body\":[{\"RePartCode_\":\"RA1\"},{\"RePartCode_\":\"RA2\"}]}");
        assertTrue(json.contains("主商品编号和替换商品编号不能相同"), json);
        assertEquals(0, rows("select * from t_part_replace where PartCode_='RA2'").size());
        // The existing pair RA3 and RA1 is refused, with both codes in the message.
        assertTrue(service("SvrPartReplace.appendReplacePartCode",
                "{\"head\":{\"PartCode_\":\"RA3\"},\"body\":[{\"RePartCode_\":\"RA1\"}]}").contains("主料号RA3已存在替换料号RA1"));
    }

    @Test
    void searchPartinfoFiltersByTextClassAndStock() throws Exception {
        // Stock flag 1 keeps RA1 and RA2 and drops RA3, whose stock is 0.
        String json = service("SvrPartReplace.searchPartinfo", "{\"head\":{\"SearchText_\":\"M8\",\"stock\":\"1\"}}");
        assertTrue(json.contains("\"PartCode_\":\"RA1\"") && json.contains("\"PartCode_\":\"RA2\""), json);
        assertTrue(!json.contains("RA3"), json);
        // maxRecord 1 caps the result; counting the PartCode_ keys by split gives one.
        json = service("SvrPartReplace.searchPartinfo", "{\"head\":{\"PartClass_\":\"紧固件\",\"maxRecord\":1}}");
        assertEquals(1, json.split("\"PartCode_\"").length - 1, json);
    }

    @Test
    void replacePartMovesPlannedDemandAndLogsIt() throws Exception {
        execute("insert into MakeListB (CorpNo_,TBDate_,OrdNo_,OrdIt_,PartCode_,NeedNum_,TakeNum_) values ('911001','2026-01-05','RO1',1,'RA1',10,3)");
        // RA1's secondary row, with ass_num_ 2, is expected to be copied to the substitute.
        execute("insert into t_makelistb_secondary (corp_no_,tb_no_,it_,part_code_,proc_code_,ass_num_) values ('911001','RO1',1,'RA1','P1',2)");
        // OrdB gives the finished part FP1 (成品), which logSearch finds by its description.
        execute("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_) values ('911001','RO1',1,'FP1','成品','大')");
        String body = "{\"head\":{\"OrdNo_\":\"RO1\",\"PartCode_\":\"RA1\",\"OrdIt_\":\"1\",\"ReplaceNum_\":%s},"
                + "\"body\":[{\"RePartCode_\":\"RA2\",\"ReplaceNum_\":%s}]}";
        // A replacement of 8 is refused although NeedNum_ is 10 (with 3 taken); 5 is accepted
        // below.
        assertTrue(service("SvrPartReplace.replacePart", String.format(body, 8, 8)).contains("替换数量大于主商品 RA1 的需求数量"));
        // A head quantity of 5 with a substitute quantity of 0 is refused.
        assertTrue(service("SvrPartReplace.replacePart", String.format(body, 5, 0)).contains("替换材料数量不能小于或等于0"));

        // Replacing 5 lowers RA1's need from 10 to 5 and adds an RA2 row of 5 with the same
        // TBDate_. PlanNum_ under CWCode_ 仓库 becomes −5 for RA1 and +5 for RA2.
        assertTrue(service("SvrPartReplace.replacePart", String.format(body, 5, 5)).contains("\"state\":1"));
        assertEquals(5, num("select NeedNum_ from MakeListB where OrdNo_='RO1' and PartCode_='RA1'"));
        assertEquals(5, num("select NeedNum_ from MakeListB where OrdNo_='RO1' and PartCode_='RA2'"));
        assertEquals("2026-01-05", rows("select date(TBDate_) d from MakeListB where OrdNo_='RO1' and PartCode_='RA2'").get(0).get("d").toString());
        assertEquals(2, num("select ass_num_ from t_makelistb_secondary where tb_no_='RO1' and part_code_='RA2'"));
        assertEquals(5, num("select PlanNum_ from StockNum where PartCode_='RA2' and CWCode_='仓库'"));
        assertEquals(-5, num("select PlanNum_ from StockNum where PartCode_='RA1' and CWCode_='仓库'"));

        // The log is found by the finished part's description and reports FP1 and RA2's class.
        String json = service("SvrPartReplace.logSearch", "{\"head\":{\"FinalPartCodeText_\":\"成品\"}}");
        assertTrue(json.contains("\"RePartCode_\":\"RA2\"") && json.contains("\"FinalPartCode\":\"FP1\"")
                && json.contains("\"partClass\":\"紧固件\""), json);
    }

    @Test
    void replacePartBASwapsTheRequisitionLine() throws Exception {
        // RO2 needs 6 of RA1; requisition RB1 is a draft (Status_ 0) and RB2 is not.
        execute("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_) values ('911001','RO2',1,'RA1',6)");
        execute("insert into TranC2H (CorpNo_,TBNo_,Status_) values ('911001','RB1',0),('911001','RB2',1)");
        execute("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,Rate1_,OriUP_,OrdNo_,OrdIt_,CWCode_) values "
                + "('911001','RB1',1,'RA1',6,1,0.5,'RO2',1,'二仓'),('911001','RB1',2,'RA3',1,1,0.6,'RO2',1,'二仓')");
        String body = "{\"head\":{\"TBNo_\":\"%s\",\"It_\":\"1\",\"ReplaceNum_\":%s},\"body\":[{\"RePartCode_\":\"RA2\",\"ReplaceNum_\":%s}]}";
        // RB2 is refused as not a draft, and 60 of RA2 is refused because RA2's stock is 50.
        assertTrue(service("SvrPartReplace.replacePartBA", String.format(body, "RB2", 6, 6)).contains("不是草稿状态"));
        assertTrue(service("SvrPartReplace.replacePartBA", String.format(body, "RB1", 6, 60)).contains("替换材料 RA2 的库存不足"));

        // Replacing all 6 on It_ 1 removes the RA1 line and leaves RA3 first with RA2 as It_ 2.
        // Its OriAmount_ 4.8 equals 6 × 0.8, RA2's InUP_.
        assertTrue(service("SvrPartReplace.replacePartBA", String.format(body, "RB1", 6, 6)).contains("\"state\":1"));
        List<Map<String, Object>> lines = rows("select It_,PartCode_,Num_,OriAmount_ from TranC2B where TBNo_='RB1' order by It_");
        assertEquals(2, lines.size());
        assertEquals("RA3", lines.get(0).get("PartCode_"));
        assertEquals("RA2", lines.get(1).get("PartCode_"));
        assertEquals(2, ((Number) lines.get(1).get("It_")).intValue());
        assertEquals(4.8, ((Number) lines.get(1).get("OriAmount_")).doubleValue());
        // The need of 6 moves from RA1 to RA2, the log row has ReplaceType_ 1, and RA1's PlanNum_
        // in the line's warehouse 二仓 falls by 6.
        assertEquals(0, num("select NeedNum_ from MakeListB where OrdNo_='RO2' and PartCode_='RA1'"));
        assertEquals(6, num("select NeedNum_ from MakeListB where OrdNo_='RO2' and PartCode_='RA2'"));
        assertEquals(1, num("select ReplaceType_ from t_part_replace_log where OrdNo_='RO2'"));
        assertEquals(-6, num("select PlanNum_ from StockNum where PartCode_='RA1' and CWCode_='二仓'"));
    }

    @Test
    void replacePartBATakesTheReplacedNumberOffTheChosenLineOnly() throws Exception {
        // Two RA1 lines for RO3 (4 and 3). Replacing all 4 on It_ 1 must leave the other RA1 line
        // at 3 and put RA2 after it.
        execute("insert into MakeListB (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_) values ('911001','RO3',1,'RA1',4),('911001','RO3',2,'RA1',3)");
        execute("insert into TranC2H (CorpNo_,TBNo_,Status_) values ('911001','RB3',0)");
        execute("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,Rate1_,OriUP_,OrdNo_,OrdIt_,CWCode_) values "
                + "('911001','RB3',1,'RA1',4,1,0.5,'RO3',1,'二仓'),('911001','RB3',2,'RA1',3,1,0.5,'RO3',2,'二仓')");
        assertTrue(service("SvrPartReplace.replacePartBA", "{\"head\":{\"TBNo_\":\"RB3\",\"It_\":\"1\",\"ReplaceNum_\":4},"
                + "\"body\":[{\"RePartCode_\":\"RA2\",\"ReplaceNum_\":4}]}").contains("\"state\":1"));
        List<Map<String, Object>> lines = rows("select PartCode_,Num_ from TranC2B where TBNo_='RB3' order by It_");
        assertEquals(2, lines.size());
        assertEquals("RA1", lines.get(0).get("PartCode_"));
        assertEquals(3, ((Number) lines.get(0).get("Num_")).doubleValue());
        assertEquals("RA2", lines.get(1).get("PartCode_"));
    }
}
