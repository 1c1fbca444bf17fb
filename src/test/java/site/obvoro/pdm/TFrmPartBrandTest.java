/*
 * Exercises the brand maintenance form and the brand JSON services through the test server, each
 * test working on brands under names of its own so that tests do not trip over each other's rows.
 * append posts the add form and open loads a brand into the modify page; later posts to modify
 * name no brand and act on the brand last opened, so each is preceded by open. Actions that
 * redirect show their message on the next page fetched, which is where the assertions read it.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;
import static site.obvoro.TestServer.upload;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** 商品品牌维护 (TFrmPartBrand) and the brand services, on brands of their own per test. */
class TFrmPartBrandTest {
    /**
     * Bytes uploaded as the logo file's content; the tests check only the file name the page
     * shows, not the bytes.
     */
    private static final byte[] LOGO = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4zwAAAgEBAKEeXHUAAAAASUVORK5CYII=");

    /**
     * Returns the response body, where refusals such as a duplicate brand are shown; append("乙",
     * "Disable_", "1") posts the 2 extra strings followed by the 8 default ones, 10 in all.
     */
    private static String append(String brand, String... more) throws Exception {
        // the first value of a field counts: the extra ones go before the defaults
        String[] fields = { "opera", "append", "Brand_", brand, "ShareMode_", "0", "Remark_", "" };
        // copyOf lengthens the extras array with nulls, and the arraycopy on the next line
        // overwrites that null tail with the defaults.
        String[] all = java.util.Arrays.copyOf(more, more.length + fields.length);
        System.arraycopy(fields, 0, all, more.length, fields.length);
        return post("/forms/TFrmPartBrand.append", all).body();
    }

    private static String open(String brand) throws Exception {
        // Brand names are Chinese, so they are URL-encoded as UTF-8 for the query string.
        return get("/forms/TFrmPartBrand.modify?brand=" + URLEncoder.encode(brand, StandardCharsets.UTF_8));
    }

    @Test
    void listFiltersByTextAndStateAndExports() throws Exception {
        append("列表甲");
        append("列表乙", "Disable_", "1");
        // With these filters the list shows 列表甲, whose PYCode_ LBJ matches the text, and leaves
        // out 列表乙, the brand added with Disable_ 1.
        String html = get("/forms/TFrmPartBrand?submit=search&SearchText_=LB&Disable_=1");
        assertTrue(html.contains("列表甲") && !html.contains("列表乙") && html.contains("<td>LBJ</td>"), html);
        // (?s) lets .* run across lines, so the whole page is replaced by the captured export
        // href, whose &amp; is then turned back into &.
        String link = html.replaceAll("(?s).*href=\"(TFrmPartBrand.export\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(get("/forms/" + link).contains("TFrmPartBrand.export-"));
        // An export whose key the server does not hold reports that the export conditions have
        // expired.
        assertTrue(get("/forms/TFrmPartBrand.export?service=x").contains("导出条件已失效"));
    }

    @Test
    void appendStoresTheLogoAndOpensTheBrand() throws Exception {
        // A multipart post carrying the logo file; a successful add answers with a 302 redirect.
        var resp = upload("/forms/TFrmPartBrand.append", "BrandLogo_", "logo.png", LOGO, "opera", "append", "Brand_", "图标牌",
                "ShareMode_", "1", "Remark_", "r", "StockShare_", "1");
        assertEquals(302, resp.statusCode());
        // The add stores TBP as the brand's PYCode_.
        assertEquals("TBP", rows("select PYCode_ from SCMSupBrand where Brand_='图标牌'").get(0).get("PYCode_"));
        String html = open("图标牌");
        assertTrue(html.contains("增加品牌成功！") && html.contains("/brandLogo/logo.png") && html.contains("delImageUrl"), html);
        assertTrue(append("图标牌").contains("品牌 图标牌 已经存在，不允许重复增加！"));
        // A brand added as shared (ShareMode_ 1) may not be disabled at the same time.
        assertTrue(append("共享停用", "ShareMode_", "1", "Disable_", "1").contains("已分享于客户的品牌不允许停用！"));
        // A brand of a single space is refused as empty.
        assertTrue(append(" ").contains("商品品牌不能为空！"));
    }

    @Test
    void modifySavesAndChecksTheOrder() throws Exception {
        append("改甲");
        open("改甲");
        // The modify post also carries opera=append.
        assertEquals(302, post("/forms/TFrmPartBrand.modify", "opera", "append", "It_", "7", "Remark_", "新", "ShareMode_", "0").statusCode());
        assertTrue(get("/forms/TFrmPartBrand.modify").contains("商品品牌修改成功！"));
        // The expected 7 is boxed, so It_ must come back as an Integer for the two to be equal.
        assertEquals(7, rows("select It_ from SCMSupBrand where Brand_='改甲'").get(0).get("It_"));
        // A negative display order is refused with a message naming that field.
        post("/forms/TFrmPartBrand.modify", "opera", "append", "It_", "-1", "Remark_", "", "ShareMode_", "0");
        assertTrue(get("/forms/TFrmPartBrand.modify").contains("【显示次序】输入错误"));
        assertTrue(open("无此品牌").contains("找不到品牌：无此品牌"));
    }

    @Test
    void modifyToNotSharedDropsTheCustomersGrants() throws Exception {
        append("分享牌", "ShareMode_", "1");
        // Grants the brand to customer C1 directly, so there is a row for the modify to drop.
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_) values ('911001','C1','分享牌')");
        open("分享牌");
        post("/forms/TFrmPartBrand.modify", "opera", "append", "It_", "1", "Remark_", "", "ShareMode_", "0");
        // Changing ShareMode_ from 1 to 0 deletes every CusShareBrand row of the brand.
        assertEquals(0, rows("select * from CusShareBrand where Brand_='分享牌'").size());
    }

    @Test
    void deleteRefusesABrandInUse() throws Exception {
        append("删甲");
        append("删乙");
        // Part BRD1 uses 删乙, which is why its delete is refused while 删甲's goes through.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_) values ('911001','BRD1','件','删乙')");
        get("/forms/TFrmPartBrand.delete?brand=" + URLEncoder.encode("删乙", StandardCharsets.UTF_8));
        assertTrue(get("/forms/TFrmPartBrand.modify").contains("品牌 删乙 已被商品使用，不允许删除！"));
        get("/forms/TFrmPartBrand.delete?brand=" + URLEncoder.encode("删甲", StandardCharsets.UTF_8));
        // After a successful delete, the message appears on the list page.
        assertTrue(get("/forms/TFrmPartBrand").contains("商品品牌删甲删除成功！"));
        assertEquals(0, rows("select * from SCMSupBrand where Brand_='删甲'").size());
    }

    @Test
    void delImageUrlTakesTheLogoOff() throws Exception {
        upload("/forms/TFrmPartBrand.append", "BrandLogo_", "del.png", LOGO, "opera", "append", "Brand_", "去图", "ShareMode_", "0", "Remark_", "");
        assertTrue(open("去图").contains("del.png"));
        get("/forms/TFrmPartBrand.delImageUrl?brand=" + URLEncoder.encode("去图", StandardCharsets.UTF_8));
        String html = get("/forms/TFrmPartBrand.modify");
        assertTrue(html.contains("【去图】品牌Logo删除成功！") && !html.contains("del.png"), html);
        get("/forms/TFrmPartBrand.delImageUrl?brand=" + URLEncoder.encode("去图", StandardCharsets.UTF_8));
        // A second delete of the logo reports that the brand has none.
        assertTrue(get("/forms/TFrmPartBrand.modify").contains("品牌 去图 没有Logo"));
    }

    @Test
    void exportBarCodeListsTheBrandsParts() throws Exception {
        // BC2 is of another brand, so its barcode 690002 must stay out of the list.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_,Class1_,Class2_,Barcode_,ListUP_) values "
                + "('911001','BC1','条码件','条码牌','数码','手机','690001',5),('911001','BC2','别件','他牌','数码','','690002',6)");
        String html = get("/forms/TFrmPartBrand.exportBarCode?brand=" + URLEncoder.encode("条码牌", StandardCharsets.UTF_8));
        // The two class levels are shown joined by a hyphen.
        assertTrue(html.contains("<td>数码-手机</td>") && html.contains("690001") && !html.contains("690002"), html);
        String link = html.replaceAll("(?s).*href=\"(TFrmPartBrand.export1\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(get("/forms/" + link).contains("TFrmPartBrand.export1-"));
    }

    @Test
    void aPartsNewBrandIsPushedToTheMall() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_) values ('911001','PB-1','件','旧推牌')");
        // Changing a part's brand through the service also writes a row to mall_push whose Data_
        // carries the new brand.
        service("TAppPartBrand.UpdateBrand", "{\"head\":{\"PartCode_\":\"PB-1\",\"Brand_\":\"新推牌\"}}");
        // Adding "" turns Data_ into a String, a null becoming "null", so contains can be checked.
        String pushed = rows("select Data_ from mall_push where Data_ like '%PB-1%'").get(0).get("Data_") + "";
        assertTrue(pushed.contains("\"Brand_\":\"新推牌\""), pushed);
    }

    @Test
    void brandServices() throws Exception {
        assertTrue(service("TAppBrandInfo.Append", "{\"head\":{\"Brand_\":\"服务牌\",\"ShareMode_\":2}}").contains("\"state\":1"));
        // A repeated name is refused, unless the head sets IgnoreError, in which case the call
        // reports state 1.
        assertTrue(service("TAppBrandInfo.Append", "{\"head\":{\"Brand_\":\"服务牌\"}}").contains("此品牌 服务牌 已经存在"));
        assertTrue(service("TAppBrandInfo.Append", "{\"head\":{\"Brand_\":\"服务牌\",\"IgnoreError\":true}}").contains("\"state\":1"));
        // ShareMode_ -1 and the text FWP find 服务牌, and each row carries an AppUserName_.
        String json = service("TAppSCMSupBrand.Download", "{\"head\":{\"ShareMode_\":-1,\"SearchText_\":\"FWP\"}}");
        assertTrue(json.contains("\"Brand_\":\"服务牌\"") && json.contains("\"AppUserName_\""), json);
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_) values ('911001','SB1','件','')");
        assertTrue(service("TAppPartBrand.UpdateBrand", "{\"head\":{\"PartCode_\":\"SB1\",\"Brand_\":\"服务牌\"}}").contains("\"state\":1"));
        assertEquals("服务牌", rows("select Brand_ from PartInfo where Code_='SB1'").get(0).get("Brand_"));
        // A part code with no PartInfo row is named in the error.
        assertTrue(service("TAppPartBrand.UpdateBrand", "{\"head\":{\"PartCode_\":\"NONE\"}}").contains("NONE 不存在"));
    }
}
