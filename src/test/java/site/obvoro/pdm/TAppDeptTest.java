/*
 * Tests TAppDept against company DP. Its departments are set up once in @BeforeAll and shared by
 * every test. Because the tests run in no fixed order, each test that adds departments uses names
 * of its own and checks only codes that the others leave alone: no test adds a child under
 * 10050002, for example. The tests cover code numbering under a parent, downloads with search,
 * repair, grants and levels, the staff searches built on the s_userinfo and p_hr rows, department
 * accounts and position lists.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Company DP: 生产部 10050001 (the signed-in user's), 一车间 100500011001 below it, 销售部 10050002. */
class TAppDeptTest {

    /**
     * Works like the bank test's helper, but always for company DP.
     */
    private static String call(String method, String head) throws Exception {
        return service("DP", "TAppDept." + method, "{\"head\":" + head + "}");
    }

    private static Object value(String sql, Object... params) throws Exception {
        return rows(sql, params).get(0).values().iterator().next();
    }

    @BeforeAll
    static void departments() throws Exception {
        // The order sets the codes: 生产部 gets 10050001 and 销售部 gets 10050002. 一车间 then gets
        // 100500011001, the parent's code followed by 1001.
        call("Append", "{\"Name_\":\"生产部\",\"Assignee_\":\"DP01\"}");
        call("Append", "{\"Name_\":\"销售部\"}");
        call("Append", "{\"Name_\":\"一车间\",\"PCode_\":\"10050001\"}");
        // Clears any earlier rows with these user codes so that each user exists only once after
        // the insert below.
        execute("delete from s_userinfo where Code_ in ('91100101','DP01','DP02')");
        // The signed-in user 91100101 sits in 生产部 with person code P1. DP01, the assignee of 生产部,
        // works in 一车间, and DP02 works in 生产部 itself.
        execute("insert into s_userinfo (CorpNo_,Code_,Name_,DeptCode_,PersonCode_) values ('DP','91100101','admin','10050001','P1'),"
                + "('DP','DP01','张工','100500011001',''),('DP','DP02','李工','10050001','')");
    }

    @Test
    void appendNumbersUnderTheParentAndRefusesADuplicate() throws Exception {
        // 100500011001 is already taken under 10050001, so the next child is 100500011002.
        assertTrue(call("Append", "{\"Name_\":\"二车间\",\"PCode_\":\"10050001\",\"Depute_\":true}").contains("\"Code_\":\"100500011002\""));
        assertEquals("主管,员工", value("select Positions_ from dept where CorpNo_='DP' and Name_='二车间'"));
        assertEquals("二车间", value("select name_ from accounting_obj where corp_no_='DP' and code_='100500011002'"));
        // The new department's ObjCode_ is the same as its Code_.
        assertEquals("100500011002", value("select ObjCode_ from dept where CorpNo_='DP' and Code_='100500011002'"));
        assertTrue(call("Append", "{\"Name_\":\"销售部\"}").contains("部门名称已经存在！"));
        assertTrue(call("Append", "{\"Name_\":\"\"}").contains("部门名称不允许为空！"));
    }

    @Test
    void downloadGivesNamesOfParentsAndRepairsAnUnnamedDepartment() throws Exception {
        // ACode_ limits the result to the departments below 10050001: the workshop appears with
        // its parent's name, and 销售部 does not.
        String json = call("Download", "{\"ACode_\":\"10050001\"}");
        assertTrue(json.contains("\"Code_\":\"100500011001\"") && json.contains("\"ParentName\":\"生产部\"")
                && !json.contains("销售部"), json);
        // Assignee_name resolves the assignee DP01 to that user's name.
        assertTrue(call("Download", "{\"Code_\":\"10050001\"}").contains("\"Assignee_name\":\"张工\""));
        // A department whose Code_ holds its name and whose Name_ is empty. A search then gives it
        // that name and a new code starting with 1005, and the TranD2H document that points at it
        // is rewritten to the new code.
        execute("insert into dept (CorpNo_,Code_,Name_) values ('DP','质检部','')");
        execute("insert into TranD2H (CorpNo_,TBNo_,DeptCode_) values ('DP','D1','质检部')");
        json = call("Download", "{\"SearchText_\":\"质检\"}");
        String code = (String) value("select Code_ from dept where CorpNo_='DP' and Name_='质检部'");
        assertTrue(code.startsWith("1005") && json.contains("\"Code_\":\"" + code + "\""), json);
        assertEquals(code, value("select DeptCode_ from TranD2H where CorpNo_='DP' and TBNo_='D1'"));
    }

    @Test
    void downloadKeepsToTheGrantedDepartments() throws Exception {
        // Turns on user grants and grants the user only 10050001. The finally block removes both
        // rows so that the other tests see every department again.
        execute("insert into corp_options (CorpNo_,Code_,Value_) values ('DP','EnableUserAccredit','1')");
        execute("insert into UserAccredit (CorpNo_,UserCode_,ObjCode_) values ('DP','91100101','10050001')");
        try {
            // At DeptLevel_ 12 the twelve-digit workshop under the granted department is listed,
            // and the ungranted 10050002 is not.
            String json = call("Download", "{\"DeptLevel_\":12}");
            assertTrue(json.contains("\"Code_\":\"100500011001\"") && !json.contains("\"Code_\":\"10050002\""), json);
            assertTrue(!call("Download", "{}").contains("销售部"));
        } finally {
            execute("delete from corp_options where CorpNo_='DP'");
            execute("delete from UserAccredit where CorpNo_='DP'");
        }
    }

    @Test
    void modifyRenamesTheDepartmentAndItsAccountingObject() throws Exception {
        call("Append", "{\"Name_\":\"仓储部\"}");
        String code = (String) value("select Code_ from dept where CorpNo_='DP' and Name_='仓储部'");
        assertTrue(call("Modify", "{\"Code_\":\"" + code + "\",\"Name_\":\"物流部\",\"Disable_\":true}").contains("\"state\":1"));
        assertEquals(true, value("select Disable_ from dept where CorpNo_='DP' and Code_=?", code));
        assertEquals("物流部", value("select name_ from accounting_obj where corp_no_='DP' and code_=?", code));
        // The expected message has two spaces before the code, exactly as the service writes it.
        assertTrue(call("Modify", "{\"Code_\":\"9999\",\"Name_\":\"x\"}").contains("部门代码  9999 不存在！"));
        assertTrue(call("Modify", "{\"Name_\":\"x\"}").contains("部门代码不允许为空！"));
    }

    @Test
    void getDeptCodeFindsOrAddsByName() throws Exception {
        // An existing name returns its code, and an unknown name adds a department, as the next
        // line checks.
        assertTrue(call("GetDeptCode", "{\"deptName\":\"销售部\"}").contains("\"result\":\"10050002\""));
        call("GetDeptCode", "{\"deptName\":\"采购部\"}");
        assertEquals(1, rows("select * from dept where CorpNo_='DP' and Name_='采购部'").size());
        assertTrue(call("GetDeptCode", "{\"deptName\":\"\"}").contains("部门名称不允许为空！"));
    }

    @Test
    void getNewDeptCodeFollowsTheLargestChild() throws Exception {
        // 10050002 has no children, so its first child is the parent's code followed by 1001. A
        // 28-digit parent would give a 32-digit child, which is past the limit.
        assertTrue(call("GetNewDeptCode", "{\"pCode\":\"10050002\"}").contains("\"result\":\"100500021001\""));
        assertTrue(call("GetNewDeptCode", "{\"pCode\":\"1005000110011001100110011001\"}").contains("部门编码长度超过28位"));
    }

    @Test
    void searchDeptGivesChildrenAndTheStaffOfTheDepartment() throws Exception {
        String json = call("searchDept", "{\"DeptCode_\":\"10050001\"}");
        // Child departments come back with type true and staff with type false. DP01 works in the
        // workshop, not in 10050001 itself, so DP01 is not listed.
        assertTrue(json.contains("{\"Name_\":\"一车间\",\"Code_\":\"100500011001\",\"type\":true}"), json);
        assertTrue(json.contains("\"Code_\":\"DP02\"") && json.contains("\"type\":false") && !json.contains("DP01"), json);
    }

    @Test
    void searchStaffShowsTheWayToEachDepartment() throws Exception {
        String json = call("searchStaff", "{\"DeptCode_\":\"10050001\"}");
        assertTrue(json.contains("\"DeptName_\":\"总公司\\u003e生产部\\u003e一车间\"") && json.contains("DP02"), json);
    }

    @Test
    void searchSubordinateGivesTheStaffBelowTheUser() throws Exception {
        // The staff listed, DP01 and DP02, work in 生产部 and its workshop, where the user sits, and
        // not in 10050002. The user is left out.
        String json = call("searchSubordinate", "{\"DeptCode_\":\"10050002\"}");
        assertTrue(json.contains("DP01") && json.contains("DP02") && !json.contains("\"Code_\":\"91100101\""), json);
    }

    @Test
    void getDeptAndHRListListsDepartmentsWithWorkingStaff() throws Exception {
        // Only P1 has WorkStatus_ 1, so only 10050002 is listed. getMyDept returns 10050002, the
        // department of the user's person code P1 in p_hr, even though s_userinfo places the user
        // in 10050001.
        execute("insert into p_hr (CorpNo_,Code_,DeptCode_,WorkStatus_) values ('DP','P1','10050002',1),('DP','P2','10050001',0)");
        String json = call("getDeptAndHRList", "{}");
        assertTrue(json.contains("\"body\":[{\"DeptCode_\":\"10050002\",\"Name_\":\"销售部\"}]"), json);
        assertTrue(call("getMyDept", "{}").contains("\"Code_\":\"10050002\""));
    }

    @Test
    void downloadSingleGivesTheHead() throws Exception {
        assertTrue(call("downloadSingle", "{\"Code_\":\"10050002\"}").contains("\"head\":{\"UID_\""));
        // Code 0 matches no department, so the single download reports it missing.
        assertTrue(call("downloadSingle", "{\"Code_\":\"0\"}").contains("部门基本资料不存在"));
    }

    @Test
    void getFleetsListsTheDepartmentsInUse() throws Exception {
        // The search text 车间 matches the workshop, which is still in use.
        assertTrue(call("getFleets", "{\"SearchText_\":\"车间\"}").contains("\"Code_\":\"100500011001\",\"Name_\":\"一车间\""));
    }

    @Test
    void deptAccountsAreMadeOnDownloadAndNamedAfterTheAccounts() throws Exception {
        // Seeds ledger 6601 so that the department account can show its name after dr_acc_code_ is
        // set.
        execute("insert into AccType2 (CorpNo_,Code_,Name_) values ('DP','6601','管理费用')");
        assertTrue(call("deptAccDownload", "{\"code_\":\"10050002\"}").contains("\"name_\":\"销售部\""));
        assertTrue(call("deptAccModify", "{\"code_\":\"10050002\",\"dr_acc_code_\":\"6601\"}").contains("\"state\":1"));
        assertTrue(call("deptAccDownload", "{\"code_\":\"10050002\"}").contains("\"dr_acc_name_\":\"管理费用\""));
        assertTrue(call("deptAccModify", "{\"code_\":\"x1\"}").contains("部门代码：x1不存在，无法修改！"));
        assertTrue(call("deptAccDownload", "{}").contains("部门代码不允许为空"));
    }

    @Test
    void positionsAreAddedOnceAndDeleted() throws Exception {
        call("Append", "{\"Name_\":\"财务部\"}");
        String code = (String) value("select Code_ from dept where CorpNo_='DP' and Name_='财务部'");
        // Each appended position ends with a comma, and a repeated position is refused.
        assertTrue(call("appendPosition", "{\"Code_\":\"" + code + "\",\"Position_\":\"出纳\"}").contains("主管,员工,出纳,"));
        assertTrue(call("appendPosition", "{\"Code_\":\"" + code + "\",\"Position_\":\"出纳\"}").contains("部门已存在该职位"));
        assertTrue(call("deletePosition", "{\"Code_\":\"" + code + "\",\"Position_\":\"主管\"}").contains("\"Positions_\":\"员工,出纳,\""));
        // Deleting a position writes a history log whose text ends with department-position, here
        // 财务部-主管.
        assertTrue(value("select Log_ from history_log where CorpNo_='DP' order by UID_ desc").toString().endsWith("财务部-主管"));
        assertTrue(call("deletePosition", "{\"Code_\":\"0\"}").contains("未查询到此部门"));
    }
}
