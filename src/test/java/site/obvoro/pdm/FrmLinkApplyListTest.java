/*
 * Tests the page of pending link applications, stored as link_card rows inserted directly by
 * apply. The list shows cards that name 911001 as supplier or customer and were made by the other
 * side. agreeApply checks a card. A card where 911001 is the supplier first goes through
 * selectCusCode and the SelectCusInfo picker, and agreeApplySup then ties the chosen cusinfo
 * record to the applicant.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.visit;

import org.junit.jupiter.api.Test;

class FrmLinkApplyListTest {

    /**
     * Inserts an unchecked card with its number, supplier, customer and applicant.
     */
    private static void apply(String cardNo, String supCode, String cusCode, String applyCorp) throws Exception {
        execute("insert into link_card (CardNo_,SupCode_,CusCode_,ApplyCorp_) values (?,?,?,?)", cardNo, supCode,
                cusCode, applyCorp);
    }

    @Test
    void listsTheApplicationsWaitingForThisCompany() throws Exception {
        // These ourinfo rows supply the short name, contact and phone shown for each applicant.
        execute("insert into ourinfo (CorpNo_,ShortName_,Contact_,Tel_,CorpNoType_) values "
                + "('933101','下游一','李四','139',2),('922101','上游一','王五','137',3)");
        // LA-1 names 911001 as supplier and was made by its customer 933101, so it shows as 下游
        // with the customer-picking links. LA-2 is made by the supplier 922101 and shows as 上游
        // with a plain agree link.
        apply("LA-1", "911001", "933101", "933101");
        apply("LA-2", "922101", "911001", "922101");
        apply("LA-3", "911001", "933102", "911001");
        apply("LA-4", "922102", "933103", "922102");
        String html = get("/forms/FrmLinkApplyList");
        assertTrue(html.contains("<td>933101</td><td>下游</td><td>下游一</td><td>李四/139</td><td>标准版</td>"), html);
        assertTrue(html.contains("FrmLinkApplyList.selectCusCode?cardNo=LA-1")
                && html.contains("FrmLinkApplyList.agreeApplySup?cardNo=LA-1"));
        assertTrue(html.contains("<td>922101</td><td>上游</td><td>上游一</td>")
                && html.contains("FrmLinkApplyList.agreeApply?cardNo=LA-2"));
        // Its own application and those of other companies are not its to agree
        assertTrue(!html.contains("LA-3") && !html.contains("LA-4"));
        // The phone layout renders the same list as chunks, with the agree-and-create-customer
        // button.
        String phone = getPhone("/forms/FrmLinkApplyList");
        assertTrue(phone.contains("class=\"chunk\"") && phone.contains("同意并生成客户资料"), phone);
    }

    @Test
    void agreeLinksTheApplicant() throws Exception {
        apply("LA-5", "922105", "911001", "922105");
        // Agreeing redirects and sets Check_. A second agree on the same card finds nothing
        // pending.
        assertEquals(302, visit("/forms/FrmLinkApplyList.agreeApply?cardNo=LA-5").statusCode());
        assertTrue(get("/forms/FrmLinkApplyList").contains("您已同意【922105】的互联申请！"));
        assertEquals(true, rows("select Check_ from link_card where CardNo_='LA-5'").get(0).get("Check_"));
        visit("/forms/FrmLinkApplyList.agreeApply?cardNo=LA-5");
        assertTrue(get("/forms/FrmLinkApplyList").contains("找不到待审核的互联申请：LA-5"));
    }

    @Test
    void agreeOfACustomerPicksItsCustomerRecord() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_) values ('911001','LA-C1','要连的客户')");
        apply("LA-6", "911001", "933106", "933106");
        // selectCusCode remembers the card and redirects to the customer picker, whose rows link
        // back to agreeApplySup with their code.
        var response = visit("/forms/FrmLinkApplyList.selectCusCode?cardNo=LA-6");
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/SelectCusInfo"));
        String html = get("/forms/SelectCusInfo?submit=search&SearchText_=LA-C");
        assertTrue(html.contains("<h1>选择客户</h1>") && html.contains("FrmLinkApplyList.agreeApplySup?code=LA-C1"), html);

        // An unknown customer code is refused. A known one checks the card, stores the code as
        // DownCusCode_, and sets the customer's VineCorp_ to the applicant.
        visit("/forms/FrmLinkApplyList.agreeApplySup?code=NOPE");
        assertTrue(get("/forms/FrmLinkApplyList").contains("找不到客户：NOPE"));
        visit("/forms/FrmLinkApplyList.agreeApplySup?code=LA-C1");
        assertTrue(get("/forms/FrmLinkApplyList").contains("您已同意【933106】的互联申请！"));
        var card = rows("select * from link_card where CardNo_='LA-6'").get(0);
        assertEquals("LA-C1", card.get("DownCusCode_"));
        assertEquals(true, card.get("Check_"));
        assertEquals("933106", rows("select VineCorp_ from cusinfo where Code_='LA-C1'").get(0).get("VineCorp_"));
    }
}
