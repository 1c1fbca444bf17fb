/*
 * Tests the student-file page. Search lists students by text, final state and a date range that
 * may not cross a year, and the list can be exported to an .xls file. modify opens one student by
 * UID_ and keeps it in the session for the save, final and revoke posts that follow. getImages
 * shows the attachments held by the customer's company.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.ServerConfig;

class FrmStudentFileManageTest {

    @BeforeAll
    static void students() throws Exception {
        // SF-BE1, seeded with Status_ 1 and Final_ 1, holds 学生甲 and 学生乙. SF-BE2, with both set to
        // 0, holds 学生丙, whom the search leaves out. The two enclosure rows for SF-BE1 differ in
        // corp, which getImages tells apart.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_) values ('911001','SF-C','学生客户')");
        execute("insert into TranB2H (CorpNo_,TBNo_,Status_,Final_) values ('933301','SF-BE1',1,1),('933301','SF-BE2',0,0)");
        execute("insert into studentfile (CorpNo_,CusCorpNo_,CusCode_,BENo_,StudentName_,Sex_,BirthDay_,Grade_,School_,"
                + "Mobile_,Address_,AppDate_) values "
                + "('911001','933301','SF-C','SF-BE1','学生甲',1,'2015-03-02',5,'一小','138','路一',now()),"
                + "('911001','933301','SF-C','SF-BE1','学生乙',2,'2012-08-09',8,'二小','139','路二',now()),"
                + "('911001','933301','SF-C','SF-BE2','学生丙',1,'2014-01-01',6,'三小','130','路三',now())");
        execute("insert into enclosure (CorpNo_,SrcType_,Source_,FileUrl_,FileName_,Summary_) values "
                + "('933301',1,'SF-BE1','http://x/card.png','学生证.png','证件'),('911001',1,'SF-BE1','http://x/own.png','本公司.png','')");
    }

    private static String uid(String name) throws Exception {
        return rows("select UID_ from studentfile where StudentName_=?", name).get(0).get("UID_").toString();
    }

    @Test
    void listsTheStudentsOfFinishedDocumentsAndExports() throws Exception {
        String html = get("/forms/FrmStudentFileManage?submit=search&SearchText_=学生&Final_=&BeginDate_=&EndDate_=");
        assertTrue(html.contains("<td>学生客户</td><td>学生甲</td><td>男</td><td>2015-03-02</td>") && html.contains("路二"), html);
        assertFalse(html.contains("学生丙"));
        // All rows share AppDate_ now(), so BirthDay_ is what separates them here: 2015-03-02 lies
        // in the range and 2012-08-09 does not.
        html = get("/forms/FrmStudentFileManage?submit=search&BeginDate_=2015-01-01&EndDate_=2015-04-30");
        assertTrue(html.contains("学生甲") && !html.contains("学生乙"), html);
        assertTrue(get("/forms/FrmStudentFileManage?submit=search&BeginDate_=2015-01-01&EndDate_=2016-01-31")
                .contains("开始日期与结束日期不允许跨年！"));

        html = get("/forms/FrmStudentFileManage?submit=search&BeginDate_=&EndDate_=");
        // The regex keeps only the export href, and &amp; is turned back into & before the link is
        // requested.
        String link = html.replaceAll("(?s).*href=\"(FrmStudentFileManage\\.export[^\"]*)\".*", "$1").replace("&amp;", "&");
        String answer = get("/forms/" + link);
        String file = answer.replaceAll("(?s).*/files/(export/[^\"]*\\.xls).*", "$1");
        Path path = Path.of(ServerConfig.getProperty("files.dir", "data/files")).resolve(file);
        // The file may not exist yet when the answer returns, so this polls up to 150 times at 100
        // ms, about 15 seconds.
        for (int i = 0; i < 150 && !Files.exists(path); i++)
            Thread.sleep(100);
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(path.toFile()).getSheet(0);
        assertEquals("学生姓名", sheet.getCell(2, 0).getContents());
        // The three rows are the header and the two students of SF-BE1.
        assertEquals(3, sheet.getRows());
    }

    @Test
    void modifySavesTheRemarkApprovesAndRevokes() throws Exception {
        String uid = uid("学生甲");
        String html = get("/forms/FrmStudentFileManage.modify?uid=" + uid);
        // The modify page links the images by the student's document and customer corp, SF-BE1 and
        // 933301.
        assertTrue(html.contains("value=\"小学二年级\" readonly") && html.contains("审核")
                && html.contains("FrmStudentFileManage.getImages?source=SF-BE1&amp;cusCorpNo=933301"), html);
        // The session still holds 学生甲, so save, final and revoke need no uid. final redirects, and
        // its message shows on the list page.
        assertTrue(post("/forms/FrmStudentFileManage.modify", "opera", "save", "Remark_", "已核对").body()
                .contains("保存成功！"));
        assertEquals(302, post("/forms/FrmStudentFileManage.modify", "opera", "final").statusCode());
        assertTrue(get("/forms/FrmStudentFileManage").contains("审核成功！"));
        var row = rows("select Final_,Remark_ from studentfile where UID_=?", uid).get(0);
        assertEquals(true, row.get("Final_"));
        assertEquals("已核对", row.get("Remark_"));
        assertTrue(get("/forms/FrmStudentFileManage?submit=search&Final_=true").contains("学生甲"));
        // Once the record is final, the page offers revoke where it offered approve before.
        assertTrue(get("/forms/FrmStudentFileManage.modify").contains("撤销"));
        post("/forms/FrmStudentFileManage.modify", "opera", "revoke");
        assertTrue(get("/forms/FrmStudentFileManage").contains("撤销成功！"));
        assertEquals(false, rows("select Final_ from studentfile where UID_=?", uid).get(0).get("Final_"));
        // An unknown uid shows a not-found message that names it.
        assertTrue(get("/forms/FrmStudentFileManage.modify?uid=0").contains("未找到此纪录：0"));
    }

    @Test
    void imagesAreThoseTheCustomerCompanyKeeps() throws Exception {
        get("/forms/FrmStudentFileManage.modify?uid=" + uid("学生乙"));
        String html = get("/forms/FrmStudentFileManage.getImages?source=SF-BE1&cusCorpNo=933301");
        assertTrue(html.contains("http://x/card.png") && html.contains("证件"), html);
        // Only the 933301 row appears, and the page has no delete or upload controls.
        assertFalse(html.contains("own.png") || html.contains("删除") || html.contains("上传图片"));
    }
}
