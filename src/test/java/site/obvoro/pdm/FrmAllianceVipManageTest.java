/*
 * Checks the page and service that list the downstream customers reached through link cards and
 * the member cards of those customers. Red cards (Red_ 1) decide what is visible. The member list
 * drops cancelled cards (Status_ 2) and can be filtered by an age range. Each test inserts its own
 * rows. The second test uses a company with no card at all, to show that its members are refused.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

class FrmAllianceVipManageTest {

    @Test
    void listsTheCustomersOfRedCardsAndTheirMembers() throws Exception {
        execute("insert into ourinfo (CorpNo_,ShortName_) values ('933201','联盟店')");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,Contact_,Mobile_) values "
                + "('911001','AV-1','联盟客户','赵六','135'),('911001','AV-2','普通客户','','')");
        // Only AV-C1 is red. It links customer company 933201 to downstream customer AV-1, while
        // AV-2 sits on the non-red card.
        execute("insert into link_card (CardNo_,SupCode_,CusCode_,DownCusCode_,Red_,Check_) values "
                + "('AV-C1','911001','933201','AV-1',1,1),('AV-C2','911001','933202','AV-2',0,1)");
        // Birthdays are set relative to today, so the ages stay at 25, 45 and 30. V3 has Status_
        // 2.
        execute("insert into vipcard (CorpNo_,Code_,Name_,Phone_,BirthDay_,Status_,Address_) values "
                + "('933201','V1','会员甲','150',date_sub(curdate(), interval 25 year),0,'地址一'),"
                + "('933201','V2','会员乙','151',date_sub(curdate(), interval 45 year),1,''),"
                + "('933201','V3','注销会员','152',date_sub(curdate(), interval 30 year),2,'')");

        String html = get("/forms/FrmAllianceVipManage?submit=search&SearchText_=AV-&CusCode_=");
        assertTrue(html.contains("<td>933201</td><td>联盟店</td><td>AV-1</td><td>联盟客户</td><td>赵六</td><td>135</td>"), html);
        // AV-2 is reached only through the non-red card, so it must not appear.
        assertFalse(html.contains("AV-2"));
        assertTrue(html.contains("FrmAllianceVipManage.vipDetail?cusCorpNo=933201"));
        // Filtering on a CusCode_ with no card leaves the customer out.
        assertFalse(get("/forms/FrmAllianceVipManage?submit=search&CusCode_=933299").contains("联盟客户"));

        html = get("/forms/FrmAllianceVipManage.vipDetail?cusCorpNo=933201");
        // V1 and V2 are counted and V3 is left out, so both counts are 2.
        assertTrue(html.contains("已为您查询出 2 笔会员资料，共有 2 笔会员资料") && html.contains("会员乙")
                && html.contains("地址一") && !html.contains("注销会员"), html);
        // This request has no cusCorpNo, yet the counts still refer to 933201's members. The range
        // 20 - 30 keeps V1 (25) and drops V2 (45), which gives 1 of 2.
        html = get("/forms/FrmAllianceVipManage.vipDetail?submit=search&SearchText_=&BirthDay_=20%20-%2030");
        assertTrue(html.contains("已为您查询出 1 笔会员资料，共有 2 笔会员资料") && html.contains("会员甲"), html);
        // An empty request to the service is refused for the missing downstream customer code.
        assertTrue(service("SvrAllianceVipManage.searchVipDetail", "{}").contains("下游客户代码不允许为空！"));
    }

    @Test
    void membersOfACompanyWithoutARedCardStayHidden() throws Exception {
        // 933203 has members but no link card, so the detail page must refuse to show them.
        execute("insert into vipcard (CorpNo_,Code_,Name_,Phone_,Status_) values ('933203','V1','他家会员','160',0)");
        String html = get("/forms/FrmAllianceVipManage.vipDetail?cusCorpNo=933203");
        assertTrue(html.contains("该客户不是您的下游客户！") && !html.contains("他家会员"), html);
    }
}
