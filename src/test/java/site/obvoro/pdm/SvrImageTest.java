/*
 * Tests the SvrImage and ApiImage services over the enclosure table of company 911001. General
 * uploads send a head plus a body of files, while sales adverts keep one record per Source_.
 * FileType_ is expected to be the file URL's extension with its dot, such as .png from img/a.png.
 * Each test uses its own Source_ values, so saved() sees only that test's rows.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SvrImageTest {

    /**
     * Rows of one source ordered by UID_, so index 0 is the first one saved.
     */
    private static List<Map<String, Object>> saved(String source) throws Exception {
        return rows("select * from enclosure where CorpNo_='911001' and Source_=? order by UID_", source);
    }

    @Test
    void appendSearchDownloadModifyDelete() throws Exception {
        // The head fields Source_, SrcType_, UrlType_ and PartCode_ apply to every body row, as
        // the PartCode_ of the second row shows.
        String json = service("SvrImage.append", "{\"head\":{\"Source_\":\"banner\",\"SrcType_\":3,\"UrlType_\":1,"
                + "\"PartCode_\":\"P1\"},\"body\":[{\"FileUrl_\":\"img/a.png\",\"FileName_\":\"a\",\"Size_\":12},"
                + "{\"FileUrl_\":\"img/b.jpg\",\"FileName_\":\"b\",\"Size_\":3}]}");
        assertTrue(json.contains("\"state\":1"), json);
        List<Map<String, Object>> rows = saved("banner");
        assertEquals(2, rows.size());
        assertEquals(".png", rows.get(0).get("FileType_"));
        assertEquals("P1", rows.get(1).get("PartCode_"));

        json = service("SvrImage.search", "{\"head\":{\"SrcType_\":3,\"Source_\":\"banner\",\"UrlType_\":1}}");
        assertTrue(json.contains("img/a.png") && json.contains("img/b.jpg"), json);
        // Another SrcType_ does not return the banner images, and an empty head is refused for
        // lacking the source type.
        assertFalse(service("SvrImage.search", "{\"head\":{\"SrcType_\":4}}").contains("img/a.png"));
        assertTrue(service("SvrImage.search", "{\"head\":{}}").contains("来源类型不允许为空!"));

        long uid = ((Number) rows.get(0).get("UID_")).longValue();
        json = service("SvrImage.download", "{\"head\":{\"UID_\":" + uid + "}}");
        assertTrue(json.contains("\"head\":{") && json.contains("\"FileName_\":\"a\""), json);
        // modify replaces the record's file with the single body row, so FileType_ becomes .gif.
        // PartCode_ P1, absent from the modify head, is kept.
        json = service("SvrImage.modify", "{\"head\":{\"UID_\":" + uid + ",\"Source_\":\"banner\",\"SrcType_\":3,"
                + "\"Summary_\":\"新\"},\"body\":[{\"FileUrl_\":\"img/c.gif\",\"FileName_\":\"c\",\"Size_\":1}]}");
        assertTrue(json.contains("\"state\":1"), json);
        Map<String, Object> row = saved("banner").get(0);
        assertEquals(".gif", row.get("FileType_"));
        assertEquals("新", row.get("Summary_"));
        assertEquals("P1", row.get("PartCode_"));

        // Deleting by UID_ removes one of the two rows; deleting the same UID_ again reports that
        // no record is found.
        assertTrue(service("SvrImage.delete", "{\"head\":{\"UID_\":" + uid + "}}").contains("\"state\":1"));
        assertEquals(1, saved("banner").size());
        assertTrue(service("SvrImage.delete", "{\"head\":{\"UID_\":" + uid + "}}").contains("找不到要操作的记录！"));
        assertTrue(service("SvrImage.download", "{\"head\":{}}").contains("UID_不允许为空！"));
    }

    @Test
    void appendChecksItsInputAndSavesNothingOnAFailedRow() throws Exception {
        // A head without a body is refused, and so is a body without Source_.
        assertTrue(service("SvrImage.append", "{\"head\":{\"Source_\":\"x\",\"SrcType_\":1}}").contains("上传的文件不允许为空!"));
        assertTrue(service("SvrImage.append", "{\"head\":{\"SrcType_\":1},\"body\":[{\"FileUrl_\":\"a.png\"}]}")
                .contains("来源不允许为空!"));
        // The second file has no extension and nothing is saved for this source, not even ok.png.
        service("SvrImage.append", "{\"head\":{\"Source_\":\"nodot\",\"SrcType_\":1},"
                + "\"body\":[{\"FileUrl_\":\"ok.png\"},{\"FileUrl_\":\"nodot\"}]}");
        assertTrue(saved("nodot").isEmpty());
    }

    @Test
    void salesAdvertsAreOneRecordASource() throws Exception {
        // The URL is carried in the head field named by Source_ (SaleUrl_ here), with %s filled by
        // each call.
        String head = "{\"head\":{\"Source_\":\"SaleUrl_\",\"SrcType_\":2,\"UrlType_\":0,\"SaleUrl_\":\"%s\","
                + "\"FileName_\":\"s\",\"Size_\":5}}";
        assertTrue(service("SvrImage.salesAppendUrl", String.format(head, "img/s1.png")).contains("\"state\":1"));
        // A second append for the same source replaces the first rather than adding a row, leaving
        // img/s2.jpg and .jpg.
        assertTrue(service("SvrImage.salesAppendUrl", String.format(head, "img/s2.jpg")).contains("\"state\":1"));
        List<Map<String, Object>> rows = saved("SaleUrl_");
        assertEquals(1, rows.size());
        assertEquals("img/s2.jpg", rows.get(0).get("SaleUrl_"));
        assertEquals(".jpg", rows.get(0).get("FileType_"));
        service("SvrImage.salesAppendUrl", "{\"head\":{\"Source_\":\"HotMeltUrl_\",\"SrcType_\":2,\"HotMeltUrl_\":\"h.png\"}}");
        // An append for a source that already has a record succeeds without the URL field and
        // keeps h.png, as the later search shows.
        assertTrue(service("SvrImage.salesAppendUrl", "{\"head\":{\"Source_\":\"HotMeltUrl_\",\"SrcType_\":2,\"FileName_\":\"h2\"}}")
                .contains("\"state\":1"));

        String json = service("SvrImage.salesSearch", "{}");
        assertTrue(json.contains("img/s2.jpg") && json.contains("h.png") && !json.contains("\"Source_\":\"banner\""), json);
        // The label 特价 selects the SaleUrl_ record and not h.png; ApiImage.search with 热销 selects
        // h.png.
        json = service("SvrImage.salesSearchBySource", "{\"head\":{\"Source_\":\"特价\"}}");
        assertTrue(json.contains("img/s2.jpg") && !json.contains("h.png"), json);
        assertTrue(service("SvrImage.salesSearchBySource", "{}").contains("Source_不允许为空！"));

        json = service("ApiImage.search", "{\"head\":{\"Source_\":\"热销\",\"CorpNo_\":\"911001\",\"SrcType_\":2}}");
        assertTrue(json.contains("h.png") && !json.contains("img/s2.jpg"), json);
        // ApiImage.search refuses a head without CorpNo_.
        assertTrue(service("ApiImage.search", "{\"head\":{\"Source_\":\"热销\"}}").contains("帐套 不允许为空"));

        // delSalesImageUrl removes the source's record, and a repeat finds nothing to delete.
        assertTrue(service("SvrImage.delSalesImageUrl", "{\"head\":{\"Source_\":\"SaleUrl_\"}}").contains("\"state\":1"));
        assertTrue(saved("SaleUrl_").isEmpty());
        assertTrue(service("SvrImage.delSalesImageUrl", "{\"head\":{\"Source_\":\"SaleUrl_\"}}").contains("找不到要操作的记录！"));
    }
}
