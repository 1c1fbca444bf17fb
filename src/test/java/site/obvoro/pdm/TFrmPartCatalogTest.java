/*
 * Checks the catalog pages for PC and phone and the cart service behind them, reading results from
 * both the pages and the ShoppingCart and shopping_cart rows. cart posts lines to
 * TAppPartCatalog.modify, and uid fetches a line's UID_ so that later calls can name an existing
 * line. The detail, saveData and selectProduct actions then read and change those same cart rows.
 * Cart rows outlive a test, so tests whose totals depend on the whole cart empty it first.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

/** 商品目录查询 (TFrmPartCatalog) and its cart (TAppPartCatalog), as the signed-in user of 911001. */
class TFrmPartCatalogTest {

    /**
     * Wraps the given line objects in a body array under an empty head and returns the service's
     * JSON reply as text.
     */
    private static String cart(String body) throws Exception {
        return service("TAppPartCatalog.modify", "{\"head\":{},\"body\":[" + body + "]}");
    }

    /**
     * Returns UID_ of the first cart line of this part; a part with no line throws
     * IndexOutOfBoundsException.
     */
    private static Object uid(String partCode) throws Exception {
        return rows("select UID_ from ShoppingCart where CorpNo_='911001' and PartCode_=?", partCode).get(0).get("UID_");
    }

    @Test
    void catalogShowsTheModelsSearchedForOnPcAndPhone() throws Exception {
        // CAT1 is a model (Classify_ 1) priced at 99, and CAT2's Desc_ lacks the searched word, so
        // the search leaves it out.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Classify_,ListUP_,SalesStatus_) values "
                + "('911001','CAT1','目录型号','M','目录牌',1,99,1),('911001','CAT2','其它型号','M','目录牌',1,50,0)");
        String html = get("/forms/TFrmPartCatalog?submit=search&searchText=%E7%9B%AE%E5%BD%95&brand=*");
        // The link text is Desc_ and Spec_ joined by a comma, and the price shown is ListUP_.
        assertTrue(html.contains("<a href=\"PartInfo?code=CAT1\">目录型号,M</a>") && html.contains("新品")
                && !html.contains("CAT2") && html.contains("零售价：99"), html);
        assertTrue(html.contains("<option value=\"\" selected>所有仓别</option>"), html);
        // getPhone fetches the phone variant of the page; the search text comes in searchBox,
        // alongside the pattern of the tab.
        String phone = getPhone("/forms/TFrmPartCatalog.execute_phone?submit=search&pattern=%E5%93%81%E7%89%8C&brand=&searchBox=%E7%9B%AE%E5%BD%95");
        assertTrue(phone.contains("block401") && phone.contains("目录型号") && phone.contains("data-title=\"类别\""), phone);
        // A search matching nothing renders no shopCard at all.
        assertTrue(!get("/forms/TFrmPartCatalog?submit=search&searchText=NOTHING").contains("class=\"shopCard\""));

        // Ordinary parts are listed with the models; a model's subitems are not
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Classify_) values ('911001','CAT3','目录散件',0),('911001','CAT4','目录子项',2)");
        html = get("/forms/TFrmPartCatalog?submit=search&searchText=%E7%9B%AE%E5%BD%95&brand=*");
        assertTrue(html.contains("code=CAT3") && html.contains("code=CAT1") && !html.contains("code=CAT4"), html);
    }

    @Test
    void phoneCatalogListsTheClassTreeOfTheBrands() throws Exception {
        // insert ignore lets the brand row already exist without failing.
        execute("insert ignore into SCMSupBrand (CorpNo_,Brand_) values ('911001','树牌')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Brand_,Class1_,Class2_) values "
                + "('911001','TREE1','树件甲','树牌','鞋','男鞋'),('911001','TREE2','树件乙','树牌','鞋','男鞋')");
        // Class3_ is set through the service, and the phone catalog with no parameters then lists
        // both third-level classes as li items.
        service("TAppPartClass.UpdatePartClass", "{\"head\":{\"PartCode_\":\"TREE1\",\"Class3_\":\"皮鞋\"}}");
        service("TAppPartClass.UpdatePartClass", "{\"head\":{\"PartCode_\":\"TREE2\",\"Class3_\":\"布鞋\"}}");
        String html = getPhone("/forms/TFrmPartCatalog.execute_phone");
        assertTrue(html.contains(">皮鞋</li>") && html.contains(">布鞋</li>"), html);
    }

    @Test
    void phoneCardsOfPricedPartsHaveTheAddButton() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Classify_,ListUP_) values ('911001','CARD1','卡片件',0,8)");
        String html = getPhone("/forms/TFrmPartCatalog.execute_phone?submit=search&searchBox=%E5%8D%A1%E7%89%87");
        int i = html.indexOf("value=\"CARD1\"");
        // i > 0 rules out indexOf's -1; the substring runs from the card's value to the first
        // </button> after it.
        assertTrue(i > 0 && html.substring(i, html.indexOf("</button>", i)).contains("加入购物车"), html);
        // a model's card has a button of role hiddenButton, which the page's style hides
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Classify_,ListUP_) values ('911001','CARD2','卡片型号',1,8)");
        html = getPhone("/forms/TFrmPartCatalog.execute_phone?submit=search&searchBox=%E5%8D%A1%E7%89%87");
        assertTrue(html.contains("value=\"CARD2\" role=\"hiddenButton\"") && html.contains("button[role=\"hiddenButton\"] { display: none; }"), html);
    }

    @Test
    void phoneSearchTakesTheBoxOfTheTabShown() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Classify_,ListUP_) values ('911001','TAB1','页签件',0,8)");
        // each tab has a search box named searchBox: the tabs' script keeps those of the hidden tabs from the post
        String js = get("/forms/js/base/product/TFrmPartCatalog-2.js");
        // The script picks every searchBox input and disables it, and the parameter names are
        // checked in its source.
        assertTrue(js.contains("input[name=\"searchBox\"]") && js.contains("input.disabled"), js);
        String html = getPhone("/forms/TFrmPartCatalog.execute_phone?submit=search&pattern=%E5%85%B6%E4%BB%96&searchBox=%E9%A1%B5%E7%AD%BE");
        // The tab named in pattern is opened again through tabs_init after the search.
        assertTrue(html.contains("页签件,") && html.contains("tabs_init('其他');"), html);
    }

    @Test
    void anUnknownPartPickedForTheCartIsNamed() throws Exception {
        String html = post("/forms/TFrmPartCatalog.selectProduct", "opera", "append", "chkPartCode", "AP-NONE").body();
        assertTrue(html.contains("商品料号 AP-NONE 查询不到"), html);
    }

    @Test
    void cartKeepsItsLinesAndChecksBoxSales() throws Exception {
        // CB1 is sold only in boxes of 6, so a line of 5 is refused, the box size shown as 6.0.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,BoxSales_,BoxNum_) values ('911001','CB1','整箱件',1,6),('911001','CB2','散件',0,0)");
        assertTrue(cart("{\"PartCode_\":\"CB1\",\"Desc_\":\"整箱件\",\"Num_\":5}").contains("必须为包装量 6.0 的倍数"));
        // 12 is two boxes of 6, so it is accepted along with the CB2 line; lines given a price
        // read back with IsFree_ false.
        assertTrue(cart("{\"PartCode_\":\"CB1\",\"Num_\":12,\"OriUP_\":2},{\"PartCode_\":\"CB2\",\"Num_\":1,\"OriUP_\":3}").contains("\"state\":1"));
        String json = service("TAppPartCatalog.getShoppingDetail", "{\"head\":{}}");
        assertTrue(json.contains("\"PartCode_\":\"CB1\"") && json.contains("\"IsFree_\":false"), json);
        // Posting only the CB2 line, naming its UID_ and with SpareNum_ equal to Num_, leaves the
        // corp one cart row, and that line then reads as free.
        cart("{\"UID_\":" + uid("CB2") + ",\"PartCode_\":\"CB2\",\"Num_\":4,\"SpareNum_\":4}");
        assertEquals(1, rows("select * from ShoppingCart where CorpNo_='911001'").size());
        assertTrue(service("TAppPartCatalog.getShoppingDetail", "{\"head\":{}}").contains("\"IsFree_\":true"));
    }

    @Test
    void detailShowsTheCartAndSaveDataWritesIt() throws Exception {
        // 2 at 10 plus 1 at 5 gives the totals 3 and 25 that the detail page shows.
        cart("{\"PartCode_\":\"DS1\",\"Desc_\":\"明细一\",\"Num_\":2,\"OriUP_\":10,\"OriAmount_\":20},"
                + "{\"PartCode_\":\"DS2\",\"Desc_\":\"明细二\",\"Num_\":1,\"OriUP_\":5,\"OriAmount_\":5}");
        String html = get("/forms/TFrmPartCatalog.detail");
        assertTrue(html.contains("<strong id=\"totalNum\">3</strong>") && html.contains("<strong id=\"totalAmount\">25</strong>"), html);
        // a line's warehouse is picked in its input, which carries the line's part
        assertTrue(html.contains("name=\"CWCode_\" value=\"\" data-rec=\"1\" onclick=\"selectCWCode(this)\" data-partcode_=\"DS1\""), html);
        // DS1 goes to 3 and DS2 to 0; afterwards DS1's amount is 3 × 10 = 30, and the zero line is
        // gone, leaving one row.
        String data = "{\"body\":[{\"UID_\":" + uid("DS1") + ",\"Num_\":3},{\"UID_\":" + uid("DS2") + ",\"Num_\":0}]}";
        assertTrue(post("/forms/TFrmPartCatalog.saveData", "data", data).body().contains("保存成功！"));
        var row = rows("select Num_,OriAmount_,Num1_ from ShoppingCart where CorpNo_='911001'").get(0);
        assertEquals(30.0, ((Number) row.get("OriAmount_")).doubleValue());
        assertEquals(1, rows("select * from ShoppingCart where CorpNo_='911001'").size());
        // Marking the line free sets its OriAmount_ to 0.
        String free = "{\"body\":[{\"UID_\":" + uid("DS1") + ",\"Num_\":3,\"IsFree_\":true}]}";
        post("/forms/TFrmPartCatalog.saveData", "data", free);
        assertEquals(0.0, ((Number) rows("select OriAmount_ from ShoppingCart where CorpNo_='911001'").get(0).get("OriAmount_")).doubleValue());
        // A UID_ with no row is refused, and the message names it.
        assertTrue(post("/forms/TFrmPartCatalog.saveData", "data", "{\"body\":[{\"UID_\":-1}]}").body().contains("找不到序号为 -1 的记录"));
    }

    @Test
    void detailPhoneNeedsTheOrderOfTheCart() throws Exception {
        // One line of 2 at 10; the phone detail shows the totals as 2.0 and 20.0.
        cart("{\"PartCode_\":\"DP1\",\"Desc_\":\"手机件\",\"Num_\":2,\"OriUP_\":10,\"OriAmount_\":20}");
        String html = getPhone("/forms/TFrmPartCatalog.detail_phone?tbNo=PC0000");
        assertTrue(html.contains("总数量：2.0　总金额：20.0") && html.contains("block402") && html.contains("手机件"), html);
        execute("delete from ShoppingCart where CorpNo_='911001'");
        // With the cart emptied, the same page reports an empty cart.
        assertTrue(getPhone("/forms/TFrmPartCatalog.detail_phone").contains("当前单据购物车为空。"));
    }

    @Test
    void theSelectionPageGoesBackToThePhoneCart() throws Exception {
        execute("delete from ShoppingCart where CorpNo_='911001'");
        // An empty tbNo leaves no cart number kept for the selection that follows.
        getPhone("/forms/TFrmPartCatalog.detail_phone?tbNo="); // no cart number kept, as on a program just started
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Classify_,ListUP_) values ('911001','BK1','回购甲',0,4),('911001','BK2','回购乙',0,6)");
        String html = post("/forms/TFrmPartCatalog.selectProduct", "opera", "append", "chkPartCode", "BK1", "chkPartCode", "BK2").body();
        int i = html.indexOf("\">返回单据</a>");
        // The href before the link label is cut out, + 6 skipping the six characters of href=",
        // and &amp; is turned back into &.
        String cart = getPhone(html.substring(html.lastIndexOf("href=\"", i) + 6, i).replace("&amp;", "&"));
        assertTrue(cart.contains("总数量：2.0　总金额：10.0") && cart.contains("回购甲") && cart.contains("回购乙"), cart);
    }

    @Test
    void partsPickedOnTheDetailPageGoToTheCart() throws Exception {
        execute("delete from ShoppingCart where CorpNo_='911001'");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,BoxSales_,BoxNum_,ListUP_) values "
                + "('911001','AP1','整箱选购',1,6,2),('911001','AP2','赠品选购',0,1,3)");
        // num_ and spare_ fields are keyed by part code; AP1 is sold in boxes of 6, and AP2's line
        // has one spare piece.
        String html = post("/forms/TFrmPartCatalog.selectProduct", "opera", "append", "chkPartCode", "AP1", "num_AP1", "2",
                "chkPartCode", "AP2", "num_AP2", "1", "spare_AP2", "1").body();
        assertTrue(html.contains("已添加商品至订单 PC0000"), html);
        // Picking AP1 again adds to its line: 2 + 1 = 3 boxes, Num_ 3 × 6 = 18 and amount 18 × 2 =
        // 36.
        post("/forms/TFrmPartCatalog.selectProduct", "opera", "append", "chkPartCode", "AP1", "num_AP1", "1");
        var row = rows("select * from ShoppingCart where CorpNo_='911001' and PartCode_='AP1'").get(0);
        assertEquals(18.0, ((Number) row.get("Num_")).doubleValue());
        assertEquals(3.0, ((Number) row.get("Num1_")).doubleValue());
        assertEquals(36.0, ((Number) row.get("OriAmount_")).doubleValue());
        row = rows("select * from ShoppingCart where CorpNo_='911001' and PartCode_='AP2'").get(0);
        // AP2's amount is 0 with its one spare piece.
        assertEquals(0.0, ((Number) row.get("OriAmount_")).doubleValue());
        assertEquals(1.0, ((Number) row.get("SpareNum_")).doubleValue());
        // The cart's number PC0000 is kept in shopping_cart under TB_ PC.
        assertEquals("PC0000", rows("select TBNo_ from shopping_cart where TB_='PC'").get(0).get("TBNo_"));
    }

    @Test
    void setCustomGridAsksForThePartPageFirst() throws Exception {
        // Without a part page fetched first in this test, setCustomGrid still answers with the
        // grid customisation page.
        assertTrue(get("/forms/TFrmPartCatalog.setCustomGrid").contains("表格自定义"));
    }
}
