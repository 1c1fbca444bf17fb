/*
 * Links this corp in both directions with downstream corp 922001, which shares brand BRX, and adds
 * a customer KC2 that shares nothing. It then walks the downstream sync pages: the customer list,
 * the brand counts for one customer, and appendMyStock, which copies the brand's parts into this
 * corp. The chosen customer stays in the session, so later calls omit it.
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

/** 下游商品同步: the parts of the brands a downstream company shares, taken into my parts. */
class FrmSynchronizCusPartInfoTest {

    @BeforeAll
    static void data() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,Contact_) values ('911001','KC1','下游一','下游一公司','922001','王五'),"
                + "('911001','KC2','下游二','下游二公司','933001','')");
        // The reverse customer row and the CusShareBrand row make 922001 share BRX with 911001.
        // KC2's corp 933001 has neither, hence its refusal message.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('922001','C911','上家','911001')");
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_) values ('922001','911001','BRX')");
        // SX3 has Classify_ 1 and is neither counted nor copied: the brand row reads 0 and 2
        // before syncing and 2 and 0 after.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,OutUP_,Classify_) values ('922001','SX1','下游件','一','个','BRX',12,0),"
                + "('922001','SX2','下游件','二','个','BRX',13,0),('922001','SX3','下游型号','','个','BRX',0,1)");
    }

    private static String message(String html) {
        int at = html.indexOf("id=\"message\">");
        // 13 is the length of id="message">, so the substring starts just after it and stops at
        // the next </div>.
        return at < 0 ? "" : html.substring(at + 13, html.indexOf("</div>", at));
    }

    @Test
    void customersBrandsAndTakingThePartsOver() throws Exception {
        String html = get("/forms/FrmSynchronizCusPartInfo");
        assertTrue(html.contains("FrmSynchronizCusPartInfo.syncCusPart?cuscode=KC1&amp;cuscorpno=922001")
                || html.contains("cusCode=KC1&amp;cusCorpNo=922001"), html);
        assertTrue(html.contains("王五"), html);

        html = get("/forms/FrmSynchronizCusPartInfo.syncCusPart?cusCode=KC2&cusCorpNo=933001");
        assertEquals("该下游还未授权任何品牌，无法进行下游商品同步！", message(html));
        html = get("/forms/FrmSynchronizCusPartInfo.syncCusPart?cusCode=KC1&cusCorpNo=922001");
        assertTrue(html.contains("当前下游客户：下游一(KC1)") && html.contains("value=\"BRX\""), html);
        assertTrue(html.contains("<td>BRX</td><td>0</td><td>2</td>"), html);

        assertEquals(302, post("/forms/FrmSynchronizCusPartInfo.appendMyStock").statusCode());
        assertEquals("请先选择需要同步的品牌！", message(get("/forms/FrmSynchronizCusPartInfo.syncCusPart")));
        assertEquals(302, post("/forms/FrmSynchronizCusPartInfo.appendMyStock", "checkBoxName", "BRX").statusCode());
        // The copy finishes after the redirect, so this polls part_cus up to 50 times at 100 ms.
        for (int i = 0; i < 50 && rows("select * from part_cus where CorpNo_='922001'").size() < 2; i++)
            Thread.sleep(100);
        html = get("/forms/FrmSynchronizCusPartInfo.syncCusPart");
        assertTrue(message(html).contains("您的同步申请已发送成功"), html);
        assertTrue(html.contains("<td>BRX</td><td>2</td><td>0</td>"), html);
        var part = rows("select * from PartInfo where CorpNo_='911001' and Code_='SX2'").get(0);
        assertEquals("下游件", part.get("Desc_"));
        // The copied part's InUP_ equals SX2's OutUP_ of 13. compareTo ignores the decimal scale,
        // which equals would compare.
        assertEquals(0, ((java.math.BigDecimal) part.get("InUP_")).compareTo(new java.math.BigDecimal(13)));
        assertTrue(rows("select * from PartInfo where CorpNo_='911001' and Code_='SX3'").isEmpty());
    }
}
