/*
 * Exercises the SvrSupBank and SvrSupContact services of company SP against four suppliers
 * inserted once before all tests. Each test works on its own supplier (S1 to S4), so the tests can
 * run in any order. Every call wraps its fields as the request head. Each check reads either the
 * returned JSON text or the rows left in supinfo, sup_bank_info, supcontact and history_log.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The banks (SvrSupBank) and contacts (SvrSupContact) of the suppliers of company SP; the first one is copied to the supplier. */
class SupplierBankAndContactTest {

    /**
     * Sends the head JSON to the named service as company SP and returns the raw reply, which the
     * tests search with contains rather than parse.
     */
    private static String call(String service, String head) throws Exception {
        return service("SP", service, "{\"head\":" + head + "}");
    }

    /**
     * Reads the supplier row that the first bank or contact is copied onto; get(0) throws, failing
     * the test, if no such supplier exists.
     */
    private static Map<String, Object> supplier(String code) throws Exception {
        return rows("select * from supinfo where CorpNo_='SP' and Code_=?", code).get(0);
    }

    @BeforeAll
    static void suppliers() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,ShortName_) values ('SP','S1','甲'),('SP','S2','乙'),('SP','S3','丙'),('SP','S4','丁')");
    }

    @Test
    void bankAppendCopiesTheFirstToTheSupplier() throws Exception {
        // The trailing space in the bank name is expected to be trimmed, since the supplier field
        // is compared with "工行" below.
        call("SvrSupBank.append", "{\"SupCode_\":\"S1\",\"Name_\":\"工行 \",\"AccountBank_\":\"甲\",\"AccountNo_\":\"6222\"}");
        call("SvrSupBank.append", "{\"SupCode_\":\"S1\",\"Name_\":\"农行\",\"AccountBank_\":\"甲\",\"AccountNo_\":\"6228\"}");
        // Only the first bank is copied to the supplier; the second append leaves SupAccountBank_
        // unchanged.
        assertEquals("工行", supplier("S1").get("SupAccountBank_"));
        assertTrue(call("SvrSupBank.download", "{\"SupCode_\":\"S1\",\"It_\":2}").contains("\"Name_\":\"农行\""));
        // A missing AccountNo_ is refused with the message that the bank account must not be
        // empty; a missing SupCode_ is refused next.
        assertTrue(call("SvrSupBank.append", "{\"SupCode_\":\"S1\",\"Name_\":\"x\",\"AccountBank_\":\"y\"}").contains("银行帐号不允许为空"));
        assertTrue(call("SvrSupBank.append", "{\"Name_\":\"x\"}").contains("供应商代码不允许为空"));
    }

    @Test
    void bankModifyAndDeleteRenumberAndCopyTheNewFirst() throws Exception {
        call("SvrSupBank.append", "{\"SupCode_\":\"S2\",\"Name_\":\"工行\",\"AccountBank_\":\"乙\",\"AccountNo_\":\"1\"}");
        call("SvrSupBank.append", "{\"SupCode_\":\"S2\",\"Name_\":\"农行\",\"AccountBank_\":\"乙\",\"AccountNo_\":\"2\"}");
        // Changing It_ 1 changes the first bank, so its new AccountNo_ 3 reaches the supplier; a
        // modify without It_ is refused just after.
        call("SvrSupBank.modify", "{\"SupCode_\":\"S2\",\"It_\":1,\"Name_\":\"建行\",\"AccountBank_\":\"乙\",\"AccountNo_\":\"3\"}");
        assertEquals("3", supplier("S2").get("SupAccountNo_"));
        assertTrue(call("SvrSupBank.modify", "{\"SupCode_\":\"S2\",\"Name_\":\"x\"}").contains("序不允许为空"));
        // Deleting It_ 1 renumbers the former It_ 2 (农行, account 2) to 1 and copies it to the
        // supplier. The second delete of It_ 1 then removes the last bank and leaves the
        // supplier's bank field empty.
        call("SvrSupBank.delete", "{\"SupCode_\":\"S2\",\"It_\":1}");
        assertEquals("农行", rows("select Name_ from sup_bank_info where CorpNo_='SP' and SupCode_='S2' and It_=1").get(0).get("Name_"));
        assertEquals("2", supplier("S2").get("SupAccountNo_"));
        call("SvrSupBank.delete", "{\"SupCode_\":\"S2\",\"It_\":1}");
        assertEquals("", supplier("S2").get("SupAccountBank_"));
    }

    @Test
    void contactAppendCopiesTheFirstAndKeepsHistory() throws Exception {
        // As with banks, the trailing space of the contact name is expected to be trimmed when it
        // is copied.
        call("SvrSupContact.append", "{\"SupCode_\":\"S3\",\"Contact_\":\"王五 \",\"Mobile_\":\"138\",\"Email_\":\"w@x\"}");
        call("SvrSupContact.append", "{\"SupCode_\":\"S3\",\"Contact_\":\"赵六\",\"Mobile_\":\"139\"}");
        assertEquals("王五", supplier("S3").get("Contact_"));
        assertTrue(call("SvrSupContact.download", "{\"SupCode_\":\"S3\",\"It_\":2}").contains("\"Contact_\":\"赵六\""));
        // Two appends yet exactly one history_log row with this prefix: the test pins that count.
        assertEquals(1, rows("select * from history_log where CorpNo_='SP' and Log_ like '将供应商 S3 联系人%'").size());
        assertTrue(call("SvrSupContact.append", "{}").contains("供应商代码不允许为空"));
        // An unknown supplier code is named in the refusal message.
        assertTrue(call("SvrSupContact.append", "{\"SupCode_\":\"NONE\"}").contains("厂商代码 NONE 不存在！"));
    }

    @Test
    void contactModifyAndDeleteRenumberAndCopyTheNewFirst() throws Exception {
        call("SvrSupContact.append", "{\"SupCode_\":\"S4\",\"Contact_\":\"甲\",\"Mobile_\":\"1\"}");
        call("SvrSupContact.append", "{\"SupCode_\":\"S4\",\"Contact_\":\"乙\",\"Mobile_\":\"2\"}");
        // It_ is sent as a JSON string here, unlike the numeric It_ of the bank tests, and it
        // still selects the first contact.
        call("SvrSupContact.modify", "{\"SupCode_\":\"S4\",\"It_\":\"1\",\"Contact_\":\"甲\",\"Mobile_\":\"5\"}");
        assertEquals("5", supplier("S4").get("Mobile_"));
        // After It_ 1 is deleted, the remaining contact 乙 is renumbered to 1 and copied onto the
        // supplier.
        call("SvrSupContact.delete", "{\"SupCode_\":\"S4\",\"It_\":\"1\"}");
        assertEquals("乙", supplier("S4").get("Contact_"));
        assertEquals(1, rows("select It_ from supcontact where CorpNo_='SP' and SupCode_='S4'").get(0).get("It_"));
        assertTrue(call("SvrSupContact.delete", "{\"SupCode_\":\"S4\"}").contains("序不允许为空"));
    }
}
