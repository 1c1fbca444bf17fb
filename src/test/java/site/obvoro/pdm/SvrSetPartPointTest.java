/*
 * Saves, reads and deletes the exchange points of one part through SvrSetPartPoint. Each stored
 * change must also write a row for t_part_point to mall_push.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SvrSetPartPointTest {

    @Test
    void saveDownloadAndDeleteThePointsAndTellTheMall() throws Exception {
        // A second save of the same part code updates the row, so download shows 120 and r2. The
        // points go in as text and come back as a number.
        assertTrue(service("SvrSetPartPoint.save", "{\"head\":{\"PartCode_\":\"PT-1\",\"Integral_\":\"100\",\"Remark_\":\"r1\"}}")
                .contains("\"state\":1"));
        assertTrue(service("SvrSetPartPoint.save", "{\"head\":{\"PartCode_\":\"PT-1\",\"Integral_\":\"120\",\"Remark_\":\"r2\"}}")
                .contains("\"state\":1"));
        String json = service("SvrSetPartPoint.download", "{\"head\":{\"PartCode_\":\"PT-1\"}}");
        assertTrue(json.contains("\"Integral_\":120.0") && json.contains("\"Remark_\":\"r2\""), json);
        assertTrue(service("SvrSetPartPoint.save", "{\"head\":{\"PartCode_\":\"PT-1\",\"Integral_\":\"\"}}").contains("兑换积分不能为空"));
        assertTrue(service("SvrSetPartPoint.save", "{\"head\":{\"Integral_\":\"5\"}}").contains("商品编号不能为空"));

        assertTrue(service("SvrSetPartPoint.delete", "{\"head\":{\"PartCode_\":\"PT-1\"}}").contains("\"state\":1"));
        assertEquals(0, rows("select * from t_part_point where PartCode_='PT-1'").size());
        // Deleting an entry that is already gone answers with a message.
        assertTrue(service("SvrSetPartPoint.delete", "{\"head\":{\"PartCode_\":\"PT-1\"}}").contains("当前商品积分已经清空"));

        List<Map<String, Object>> pushed = rows("select * from mall_push where Table_='t_part_point' and Data_ like ? order by UID_",
                "%PT-1%");
        // Exactly three pushes: the refused save of PT-1 and the second delete add none.
        assertEquals(List.of("append", "update", "delete"), pushed.stream().map(row -> row.get("Action_")).toList());
    }
}
