/*
 * Tests the TAppBankInfo service, where each test uses its own company code (BK1 to BK5) so that
 * account rows from one test never reach another. Each test calls a service method through call,
 * which wraps a JSON head. It checks the reply as raw text and reads or seeds tables directly with
 * rows and execute. Together the tests cover the default accounts on a first download, numbering
 * and opening balances on append, the locks on modify, disabling an account and refusing to delete
 * one in use.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.Datetime;

/** Each test keeps the accounts of a company of its own. */
class TAppBankInfoTest {

    /**
     * The head JSON goes inside a head object and the method name gets the TAppBankInfo prefix: a
     * head of {} is sent as {"head":{}}. The reply comes back as text, so the asserts match on
     * substrings.
     */
    private static String call(String corpNo, String method, String head) throws Exception {
        return service(corpNo, "TAppBankInfo." + method, "{\"head\":" + head + "}");
    }

    /**
     * Returns the first column of the first row. It fails if the query returns no rows, because
     * get(0) is called on an empty list. Every query here selects a single column, so the order of
     * the map's columns does not matter.
     */
    private static Object value(String sql, Object... params) throws Exception {
        return rows(sql, params).get(0).values().iterator().next();
    }

    @Test
    void downloadMakesCashAndCollectionAccountsForANewCompany() throws Exception {
        // A null It_ shows that BK1 has no account rows before its first Download.
        assertTrue(call("BK1", "maxIndex", "{}").contains("\"body\":[{\"It_\":null}]"));
        String json = call("BK1", "Download", "{}");
        assertTrue(json.contains("\"Name_\":\"现金\"") && json.contains("\"Name_\":\"代收账户\"") && json.contains("\"Code_\":\"10040001\""), json);
        // With FastBank set, the collection account is left out of the list.
        assertTrue(!call("BK1", "Download", "{\"FastBank\":1}").contains("代收账户"));
        // After three downloads the largest It_ is still 2, so the default accounts were made only
        // once.
        assertTrue(call("BK1", "maxIndex", "{}").contains("\"It_\":2"));
        assertTrue(call("BK1", "getDefBank", "{}").contains("\"head\":{\"Name_\":\"现金\"}"));
    }

    @Test
    void appendNumbersTheAccountAndWritesItsOpeningBalance() throws Exception {
        String head = "{\"Name_\":\"工行\",\"AccountNo_\":\"6222\",\"IsDefault_\":true,\"InitAmount_\":1000}";
        assertTrue(call("BK2", "Append", head).contains("\"Code_\":\"10040001\""));
        // A second account marked IsDefault_ takes the default flag from the first one, as the
        // next three asserts show.
        call("BK2", "Append", "{\"Name_\":\"农行\",\"IsDefault_\":true}");
        // It_ counts up within the company: 工行 got 1, so 农行 gets 2.
        assertEquals(2, value("select It_ from scmbank where CorpNo_='BK2' and Name_='农行'"));
        assertEquals(false, value("select IsDefault_ from scmbank where CorpNo_='BK2' and Name_='工行'"));
        assertTrue(call("BK2", "getDefBank", "{}").contains("\"Name_\":\"农行\""));
        // The InitAmount_ of 1000 becomes the EndAmount_ of the BankAmount row, whose BankCode_
        // holds the account name.
        assertEquals(1000.0, ((Number) value("select EndAmount_ from BankAmount where CorpNo_='BK2' and BankCode_='工行'")).doubleValue());
        assertEquals("银行基本资料录入", value("select remark_ from ac_bank_init where corp_no_='BK2'"));
        assertEquals("工行", value("select name_ from accounting_obj where corp_no_='BK2' and obj_type_=1"));
        // Appending the same head again is refused because the name already exists.
        assertTrue(call("BK2", "Append", head).contains("银行帐户 工行 已经存在，不允许重复建立！"));
        assertTrue(call("BK2", "Append", "{}").contains("银行账户简称不允许为空！"));
        // Codes 10040001 and 10040002 are taken, so the next free code offered for a new name is
        // 10040003.
        assertTrue(call("BK2", "getObjCode", "{\"bankName\":\"招行\"}").contains("\"result\":\"10040003\""));
    }

    @Test
    void modifyKeepsTheEndAmountAndStopsAtAFinalOpeningBalance() throws Exception {
        call("BK3", "Append", "{\"Name_\":\"工行\",\"InitAmount_\":1000}");
        execute("update BankAmount set InAmount_=300 where CorpNo_='BK3'");
        assertTrue(call("BK3", "Modify", "{\"Name_\":\"工行\",\"It_\":5,\"InitAmount_\":2000,\"Currency_\":\"USD\"}").contains("\"state\":1"));
        // The new opening amount of 2000 plus the InAmount_ of 300 seeded above gives an
        // EndAmount_ of 2300.
        assertEquals(2300.0, ((Number) value("select EndAmount_ from BankAmount where CorpNo_='BK3'")).doubleValue());
        assertEquals("USD", value("select Currency_ from scmbank where CorpNo_='BK3'"));
        // Once the opening-balance row is marked final, Modify refuses any change to it.
        execute("update ac_bank_init set final_=1 where corp_no_='BK3'");
        assertTrue(call("BK3", "Modify", "{\"Name_\":\"工行\",\"InitAmount_\":100}").contains("的期初余额已经生效，不允许变更！"));
        assertTrue(call("BK3", "Modify", "{\"Name_\":\"无此\"}").contains("银行帐户 无此 不存在"));
    }

    @Test
    void updateUsedStopsOnlyAnEmptyAccount() throws Exception {
        call("BK4", "Append", "{\"Name_\":\"工行\"}");
        // Seeds a balance of 5 for the current year-month, which is the period that updateUsed
        // checks before it stops an account.
        execute("insert into BankAmount (CorpNo_,YM_,BankCode_,EndAmount_) values ('BK4',?,'工行',5)", new Datetime().getYearMonth());
        assertTrue(call("BK4", "updateUsed", "{\"Name_\":\"工行\",\"Used_\":2}").contains("当前期末余额不为0，不允许停用"));
        execute("update BankAmount set EndAmount_=0 where CorpNo_='BK4'");
        assertTrue(call("BK4", "updateUsed", "{\"Name_\":\"工行\",\"Used_\":2}").contains("\"state\":1"));
        // Download filtered by Used_ 2 now lists the stopped account.
        assertTrue(call("BK4", "Download", "{\"Used_\":2}").contains("\"Name_\":\"工行\""));
        assertTrue(call("BK4", "updateUsed", "{\"Name_\":\"无此\",\"Used_\":1}").contains("银行账户 无此 不存在，无法执行！"));
        assertTrue(call("BK4", "updateUsed", "{\"Used_\":1}").contains("银行名称不允许为空！"));
    }

    @Test
    void deleteRefusesAnAccountInUse() throws Exception {
        call("BK5", "Append", "{\"Name_\":\"工行\"}");
        // A receipt header that names the account blocks the delete.
        execute("insert into ARCashH (CorpNo_,TBNo_,BankName_) values ('BK5','AR1','工行')");
        assertTrue(call("BK5", "Delete", "{\"Name_\":\"工行\"}").contains("该银行帐号已存在收款数据"));
        execute("delete from ARCashH where CorpNo_='BK5'");
        // The account links to ledger code 1002, and a child account 100201 carries the bank's
        // name, so the account counts as used until that child is removed.
        execute("update scmbank set AccCode_='1002' where CorpNo_='BK5'");
        execute("insert into AccType2 (CorpNo_,Code_,Name_) values ('BK5','1002','银行存款'),('BK5','100201','工行')");
        assertTrue(call("BK5", "Delete", "{\"Name_\":\"工行\"}").contains("银行帐户 工行 已被使用，不允许删除！"));
        execute("delete from AccType2 where CorpNo_='BK5' and Code_='100201'");
        assertTrue(call("BK5", "Delete", "{\"Name_\":\"工行\"}").contains("\"state\":1"));
        assertEquals(0, rows("select * from scmbank where CorpNo_='BK5'").size());
        // Deleting the account also removes its category row 10040001.
        assertEquals(0, rows("select * from ObjType where CorpNo_='BK5' and Code_='10040001'").size());
        assertTrue(call("BK5", "Delete", "{\"Name_\":\"工行\"}").contains("银行帐户 工行 不存在"));
    }
}
