/*
 * Calls the user-accredit and the department-permission services as different corps, each test
 * with its own corp code, and checks both the JSON answers and the rows left in UserAccredit and
 * dept_user_permission. The save calls replace a user's list with exactly the codes they are sent,
 * and the download calls fill in names and default entries.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.Test;

/** The object categories (TAppUserAccredit) and departments (SvrUserDeptSet) a user is granted. */
class UserGrantsTest {

    /**
     * Passes the corp code through to TestServer.service, so each call runs as that corp.
     */
    private static String call(String corpNo, String service, String json) throws Exception {
        return service(corpNo, service, json);
    }

    /**
     * Joins the first value of each row, each followed by a comma, for example "10030002,"; no
     * rows give an empty string, and corpNo is the one SQL parameter.
     */
    private static String codes(String corpNo, String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (var row : rows(sql, corpNo))
            sb.append(row.values().iterator().next()).append(",");
        return sb.toString();
    }

    @Test
    void accreditDownloadGrantsAllObjectsToANewUser() throws Exception {
        // A user with no stored codes gets a single default row, 0000 "所有对象", in the answer.
        assertTrue(call("UA1", "TAppUserAccredit.Download", "{\"head\":{\"UserCode_\":\"U1\"}}")
                .contains("{\"UserCode_\":\"U1\",\"ObjCode_\":\"0000\",\"ObjName_\":\"所有对象\"}"));
        // With Tag 1 that default row is left out, and body is empty.
        assertTrue(call("UA1", "TAppUserAccredit.Download", "{\"head\":{\"UserCode_\":\"U2\",\"Tag\":1}}").contains("\"body\":[]"));
        assertTrue(call("UA1", "TAppUserAccredit.Download", "{\"head\":{}}").contains("用户代码不允许为空！"));
    }

    @Test
    void accreditAppendKeepsExactlyTheListedCodes() throws Exception {
        // Only 10030001 has an ObjType row, so only that code has a name to show.
        execute("insert into ObjType (CorpNo_,Code_,Name_) values ('UA2','10030001','成品')");
        call("UA2", "TAppUserAccredit.Append", "{\"head\":{\"UserCode_\":\"U1\"},\"body\":[{\"ObjCode_\":\"10030001\"},{\"ObjCode_\":\"10030002\"}]}");
        assertTrue(call("UA2", "TAppUserAccredit.Download", "{\"head\":{\"UserCode_\":\"U1\"}}").contains("\"ObjName_\":\"成品\""));
        // Append replaces the user's list: after sending only 10030002, that is the one row left.
        call("UA2", "TAppUserAccredit.Append", "{\"head\":{\"UserCode_\":\"U1\"},\"body\":[{\"ObjCode_\":\"10030002\"}]}");
        assertEquals("10030002,", codes("UA2", "select ObjCode_ from UserAccredit where CorpNo_=?"));
        // With Tag 1, 0000 is stored like any other code.
        call("UA2", "TAppUserAccredit.Append", "{\"head\":{\"UserCode_\":\"U1\",\"Tag\":1},\"body\":[{\"ObjCode_\":\"0000\"},{\"ObjCode_\":\"10030001\"}]}");
        assertEquals("0000,10030001,", codes("UA2", "select ObjCode_ from UserAccredit where CorpNo_=? order by ObjCode_"));
        // Without Tag, a list of only 0000 stores nothing, and it clears the earlier rows.
        call("UA2", "TAppUserAccredit.Append", "{\"head\":{\"UserCode_\":\"U1\"},\"body\":[{\"ObjCode_\":\"0000\"}]}");
        assertEquals("", codes("UA2", "select ObjCode_ from UserAccredit where CorpNo_=?"));
        assertTrue(call("UA2", "TAppUserAccredit.Append", "{\"head\":{}}").contains("用户代码不允许为空！"));
    }

    @Test
    void deptPermissionsAreSavedAndListedBesideTheUsersOwnDepartment() throws Exception {
        execute("delete from s_userinfo where Code_='91100101'");
        // The row for user 91100101 gives department 10050001, in another corp; the downloads
        // below leave that department out.
        execute("insert into s_userinfo (CorpNo_,Code_,Name_,DeptCode_) values ('DP','91100101','admin','10050001')");
        execute("insert into dept (CorpNo_,Code_,Name_) values ('UD','10050001','生产部'),('UD','10050002','销售部'),('UD','10050003','质检部')");
        String body = "[{\"LinkDeptCode_\":\"10050001\"},{\"LinkDeptCode_\":\"10050002\"}]";
        assertTrue(call("UD", "SvrUserDeptSet.saveSelect", "{\"head\":{\"UserCode_\":\"U1\"},\"body\":" + body + "}").contains("\"state\":1"));
        // A second save replaces the first: 10050001 is gone and 10050003 is added.
        call("UD", "SvrUserDeptSet.saveSelect", "{\"head\":{\"UserCode_\":\"U1\"},\"body\":[{\"LinkDeptCode_\":\"10050002\"},{\"LinkDeptCode_\":\"10050003\"}]}");
        assertEquals("10050002,10050003,", codes("UD", "select LinkDeptCode_ from dept_user_permission where CorpNo_=? order by 1"));
        // 10050001 is put back directly, so that the next check shows the download leaving it out
        // even though it is stored.
        execute("insert into dept_user_permission (CorpNo_,UserCode_,LinkDeptCode_) values ('UD','U1','10050001')");
        String json = call("UD", "SvrUserDeptSet.downloadDeptPermission", "{\"head\":{\"UserCode_\":\"U1\"}}");
        assertTrue(json.contains("10050003") && !json.contains("\"10050001\""), json);
        json = call("UD", "SvrUserDeptSet.downloadPermission", "{\"head\":{\"UserCode_\":\"U2\"}}");
        // A user with no grants still gets every other department, with Status_ false, its name
        // and an empty remark.
        assertTrue(json.contains("{\"LinkDeptCode_\":\"10050002\",\"Status_\":false,\"DeptName_\":\"销售部\",\"Remark_\":\"\"}")
                && !json.contains("生产部"), json);
        // Departments the user was granted come back with Status_ true.
        assertTrue(call("UD", "SvrUserDeptSet.downloadPermission", "{\"head\":{\"UserCode_\":\"U1\"}}").contains("\"Status_\":true"));
        assertTrue(call("UD", "SvrUserDeptSet.saveSelect", "{\"head\":{}}").contains("用户代码不允许为空"));
    }
}
