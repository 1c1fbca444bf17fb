/*
 * Tests the part image and attachment pages over HTTP, with rows seeded in SQL and image records
 * written straight into Mongo and its file store. Helpers make a part, a small PNG and a Mongo
 * record whose main or other image lists are filled from given paths, and read FileNum_, the
 * part's image count. Each test calls a page, then checks the next page's message, the stored
 * rows, the Mongo lists or the stored files. Clearing, syncing and supplier notices finish after
 * the request, so those checks poll.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.visit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.queue.TaskHandle;
import site.obvoro.TestServer;

class TFrmPartImageTest {

    /**
     * Encodes a blank 4 by 4 RGB image as PNG, giving real image bytes for the upload checks.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Adds a part to company 911001 with spec S- plus its code; Classify_ 1 is what the list
     * labels 型号 and filters on.
     */
    private static void part(String code, String desc, int classify) throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Classify_) values (?,?,?,?,?,?)", "911001",
                code, desc, "S-" + code, "个", classify);
    }

    /** The Mongo record of the part, with its images as given (stored in OSS when stored is true). */
    private static MongoQuery images(String corpNo, String code, boolean stored, String... urls) throws Exception {
        TestServer.base();
        MongoQuery ds = new MongoQuery(new TaskHandle());
        // With no urls nothing is appended, so the opened query just reads what is stored, which
        // the later checks use.
        ds.add("select * from partinfo where corpNo_='%s' and partCode_='%s'", corpNo, code);
        ds.open();
        if (urls.length > 0) {
            ds.append();
            ds.setValue("corpNo_", corpNo).setValue("partCode_", code);
            for (String url : urls) {
                // When stored, a one-byte file is put under the path so the image exists in the
                // file store; otherwise the list names a file that is not stored.
                if (stored)
                    MongoOSS.upload(url, new ByteArrayInputStream(new byte[] { 1 }), null);
                // A path containing other goes to otherImages_, any other to mainImages_; each
                // entry is the store's site, a slash and the path.
                ds.assignList(url.contains("other") ? "otherImages_" : "mainImages_").add(MongoOSS.site() + "/" + url);
            }
            ds.post();
        }
        return ds;
    }

    private static int fileNum(String code) throws Exception {
        return ((Number) rows("select FileNum_ from PartInfo where CorpNo_='911001' and Code_=?", code).get(0)
                .get("FileNum_")).intValue();
    }

    /**
     * Checks up to 150 times, 100 ms apart (about 15 seconds), then one last check decides the
     * result, so a condition met at the final moment still passes.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++)
            Thread.sleep(100);
        return condition.call();
    }

    @Test
    void listCountsImagesAndFiltersByThem() throws Exception {
        // IMG-A has the model classification and two stored images, IMG-B neither.
        part("IMG-A", "有图商品", 1);
        part("IMG-B", "无图商品", 0);
        images("911001", "IMG-A", true, "911001/product/IMG-A/1.jpg", "911001/product/IMG-A/other2.jpg");
        // FileNum_=1 keeps only parts with images, and the count cell shows IMG-A's two.
        String html = get("/forms/TFrmPartImage?submit=search&SearchText_=IMG-&FileNum_=1&Classify_=");
        assertTrue(html.contains("<span role=\"salesStatus\">型号</span>有图商品") && html.contains("<td>2</td>"), html);
        assertFalse(html.contains("无图商品"));
        // A code of IMG-A followed by a quote must match no part, so IMG-A's images must not
        // appear on that page.
        assertFalse(get("/forms/TFrmPartImage.listPartImages?partCode=IMG-A%271").contains("IMG-A/1.jpg"));
        // FileNum_=2 keeps only parts without images.
        html = get("/forms/TFrmPartImage?submit=search&SearchText_=IMG-&FileNum_=2");
        assertTrue(html.contains("无图商品") && !html.contains("有图商品"), html);
        // FileNum_=0 applies no image filter, so Classify_=1 alone drops IMG-B; the phone layout
        // renders rows as chunks.
        html = getPhone("/forms/TFrmPartImage?submit=search&SearchText_=IMG-&FileNum_=0&Classify_=1");
        assertTrue(html.contains("class=\"chunk\"") && html.contains("有图商品") && !html.contains("无图商品"), html);
        assertTrue(html.contains("TFrmPartImage.listPartImages?partCode=IMG-A"));
    }

    @Test
    void imagesPageShowsTheImagesAndNeedsAPart() throws Exception {
        part("IMG-L", "图片页", 0);
        images("911001", "IMG-L", true, "911001/product/IMG-L/m.jpg", "911001/product/IMG-L/other.jpg");
        String html = get("/forms/TFrmPartImage.listPartImages?partCode=IMG-L");
        // The part's name and spec are shown joined by a comma in a read-only field.
        assertTrue(html.contains("value=\"图片页,S-IMG-L\" readonly"), html);
        // Each image gets a delete link naming its list and its index within that list.
        assertTrue(html.contains("/files/911001/product/IMG-L/m.jpg") && html.contains("fileField=otherImages_&amp;fileNo=0"));
        assertEquals(200, visit("/files/911001/product/IMG-L/m.jpg").statusCode());
        // An empty part code is refused with a message.
        assertTrue(get("/forms/TFrmPartImage.listPartImages?partCode=").contains("商品编号不允许为空"));
    }

    @Test
    void uploadStoresImagesAndRefusesOtherFiles() throws Exception {
        part("IMG-U", "上传", 0);
        // pcFile feeds the main list and otherFile the other list; a good upload redirects and the
        // next page shows the result.
        var saved = upload("/forms/TFrmPartImage.uploadsImg", "pcFile", "a.png", png(), "partCode", "IMG-U");
        assertEquals(302, saved.statusCode());
        assertTrue(get("/forms/TFrmPartImage.listPartImages?partCode=IMG-U").contains("图片上传成功！"));
        upload("/forms/TFrmPartImage.uploadsImg", "otherFile", "b.png", png(), "partCode", "IMG-U");
        // Two uploads, one to each list, give FileNum_ 2.
        assertEquals(2, fileNum("IMG-U"));
        MongoQuery ds = images("911001", "IMG-U", false);
        assertEquals(1, ds.assignList("mainImages_").size());
        String url = ds.assignList("otherImages_").get(0).toString();
        // The stored name is replaced by 32 word characters with a .jpg ending, whatever the
        // uploaded name was.
        assertTrue(url.matches(".*/files/911001/product/IMG-U/\\w{32}\\.jpg"), url);
        assertTrue(MongoOSS.findByName(url).isPresent());

        // A non-image is refused in the response body itself, without a redirect.
        var response = upload("/forms/TFrmPartImage.uploadsImg", "pcFile", "a.txt",
                "text".getBytes(StandardCharsets.UTF_8), "partCode", "IMG-U");
        assertTrue(response.body().contains("上传失败,请确认上传的文件存在并且类型是图片!"), response.body());
        // An empty file redirects, and the error appears on the next list page even without a part
        // code.
        response = upload("/forms/TFrmPartImage.uploadsImg", "pcFile", "a.png", new byte[0], "partCode", "IMG-U");
        assertEquals(302, response.statusCode());
        assertTrue(get("/forms/TFrmPartImage.listPartImages").contains("请先选择需要上传的图片，并且后缀为.jpg！"));
    }

    @Test
    void deleteRemovesTheImageAndChecksItsPlace() throws Exception {
        part("IMG-D", "删图", 0);
        // FileNum_ is set to 2 by hand so the decrement on delete can be seen.
        execute("update PartInfo set FileNum_=2 where CorpNo_='911001' and Code_='IMG-D'");
        images("911001", "IMG-D", true, "911001/product/IMG-D/m1.jpg", "911001/product/IMG-D/m2.jpg");
        // Index 5 is past the two main images, so nothing is deleted and the next page says the
        // image cannot be found.
        var response = visit("/forms/TFrmPartImage.delete?partCode=IMG-D&fileField=mainImages_&fileNo=5");
        assertEquals(302, response.statusCode());
        assertTrue(get("/forms/TFrmPartImage.listPartImages?partCode=IMG-D").contains("找不到对应图片，请重试！"));
        // An unknown list name is refused in the body.
        response = visit("/forms/TFrmPartImage.delete?partCode=IMG-D&fileField=nope_");
        assertTrue(response.body().contains("不支持的字段名称：nope_"), response.body());

        // Deleting index 0 removes m1 from the list and the file store, leaves m2 and lowers
        // FileNum_ from 2 to 1.
        assertEquals(302, visit("/forms/TFrmPartImage.delete?partCode=IMG-D&fileField=mainImages_&fileNo=0").statusCode());
        assertTrue(get("/forms/TFrmPartImage.listPartImages?partCode=IMG-D").contains("该图片已删除！"));
        assertEquals(1, fileNum("IMG-D"));
        List<Object> left = images("911001", "IMG-D", false).assignList("mainImages_");
        assertEquals(1, left.size());
        assertTrue(left.get(0).toString().endsWith("/m2.jpg"));
        assertFalse(MongoOSS.findByName("911001/product/IMG-D/m1.jpg").isPresent());
    }

    @Test
    void attachmentsUploadDownloadDeleteAndNotifyTheSupplier() throws Exception {
        // The link card ties supplier company 922009 to company 911001, where it is known as S09;
        // both purchases buy IMG-F but only DA-IMG1 has status 1.
        execute("insert into link_card (CardNo_,SupCode_,CusCode_,DownCusCode_,UpSupCode_,Check_) values (?,?,?,?,?,?)",
                "IMG-C1", "922009", "911001", "K09", "S09", true);
        execute("insert into PurH (CorpNo_,TBNo_,SupCode_,Status_) values ('911001','DA-IMG1','S09',1),"
                + "('911001','DA-IMG2','S09',0)");
        execute("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Finish_) values "
                + "('911001','DA-IMG1',1,'IMG-F','附件品','F1',0),('911001','DA-IMG2',1,'IMG-F','附件品','F1',0)");
        execute("insert into ourinfo (CorpNo_,ShortName_,IndustryCode_) values ('922009','供应商九','ZZ003')");
        execute("insert into s_userinfo (CorpNo_,Code_,Name_) values ('922009','92200901','first')");

        // Note.TXT is then listed lower-cased as note.txt with its size of 5 bytes; the redirect's
        // scheme and host are stripped so only the path is compared.
        var response = upload("/forms/TFrmPartImage.upload", "ARFile", "Note.TXT",
                "hello".getBytes(StandardCharsets.UTF_8), "partCode", "IMG-F");
        assertEquals("/forms/TFrmPartImage.uploadFile?partCode=IMG-F", response.headers().firstValue("Location")
                .orElse("").replaceFirst("^http://[^/]+", ""));
        String html = get("/forms/TFrmPartImage.uploadFile?partCode=IMG-F");
        assertTrue(html.contains("附件上传成功！") && html.contains(">note.txt</a>") && html.contains("<td>5</td>"), html);
        // Downloading by the lower-cased name returns the uploaded text.
        assertEquals("hello", get("/forms/TFrmPartImage.download?partCode=IMG-F&fileName=note.txt"));
        // The open purchase of the linked supplier (status 1) gets a notice, to its first user
        assertTrue(waitFor(() -> rows("select * from s_message where UserCode_='92200901'").size() == 1));
        String content = rows("select Content_ from s_message where UserCode_='92200901'").get(0).get("Content_")
                .toString();
        assertTrue(content.contains("DA-IMG1") && content.contains("附件品 F1") && content.contains("附件发生 新增"),
                content);

        // Deleting removes the stored file, so its URL gives 404, and sends a second notice marked
        // as a deletion.
        visit("/forms/TFrmPartImage.deleteFile?partCode=IMG-F&fileName=note.txt");
        html = get("/forms/TFrmPartImage.uploadFile?partCode=IMG-F");
        assertTrue(html.contains("note.txt已删除！") && !html.contains(">note.txt</a>"), html);
        assertEquals(404, visit("/files/911001/template/IMG-F/note.txt").statusCode());
        assertTrue(waitFor(() -> rows("select * from s_message where UserCode_='92200901' and Content_ like ?",
                "%附件发生 删除%").size() == 1));
        // An empty attachment is refused, and the message appears on the next page.
        upload("/forms/TFrmPartImage.upload", "ARFile", "e.txt", new byte[0], "partCode", "IMG-F");
        assertTrue(get("/forms/TFrmPartImage.uploadFile").contains("请先选择需要上传的附件！"));
    }

    @Test
    void anAttachmentUploadedTwiceIsGoneWhenDeleted() throws Exception {
        // The same name uploaded twice must leave nothing listed after one delete.
        upload("/forms/TFrmPartImage.upload", "ARFile", "twice.txt", new byte[] { 1 }, "partCode", "IMG-T");
        upload("/forms/TFrmPartImage.upload", "ARFile", "twice.txt", new byte[] { 2 }, "partCode", "IMG-T");
        visit("/forms/TFrmPartImage.deleteFile?partCode=IMG-T&fileName=twice.txt");
        String html = get("/forms/TFrmPartImage.uploadFile?partCode=IMG-T");
        assertFalse(html.contains(">twice.txt</a>"), html);
    }

    @Test
    void noticeGoesOnlyToSuppliersOfTheListedIndustriesToTheirSalesperson() throws Exception {
        // Two linked suppliers each have an open purchase of IMG-N but differ in industry code;
        // only 922010 with MY003 is noticed, and its notice goes to the salesperson of its
        // customer row for 911001.
        execute("insert into link_card (CardNo_,SupCode_,CusCode_,UpSupCode_,Check_) values "
                + "('IMG-C2','922010','911001','S10',1),('IMG-C3','922011','911001','S11',1)");
        execute("insert into PurH (CorpNo_,TBNo_,SupCode_,Status_) values ('911001','DA-IMG3','S10',1),"
                + "('911001','DA-IMG4','S11',1)");
        execute("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Finish_) values ('911001','DA-IMG3',1,'IMG-N',0),"
                + "('911001','DA-IMG4',1,'IMG-N',0)");
        execute("insert into ourinfo (CorpNo_,IndustryCode_) values ('922010','MY003'),('922011','XX001')");
        execute("insert into cusinfo (CorpNo_,Code_,VineCorp_,SalesCode_) values ('922010','K10','911001','92201005')");
        execute("insert into s_userinfo (CorpNo_,Code_,Name_) values ('922010','92201005','sales')");
        upload("/forms/TFrmPartImage.upload", "ARFile", "n.txt", new byte[] { 1 }, "partCode", "IMG-N");
        assertTrue(waitFor(() -> rows("select * from s_message where Content_ like ?", "%DA-IMG3%").size() == 1));
        assertEquals("92201005", rows("select UserCode_ from s_message where Content_ like ?", "%DA-IMG3%").get(0)
                .get("UserCode_"));
        // filed under the salesperson's company, not the one that sent it
        assertEquals("922010", rows("select CorpNo_ from s_message where Content_ like ?", "%DA-IMG3%").get(0)
                .get("CorpNo_"));
        assertTrue(rows("select * from s_message where Content_ like ?", "%DA-IMG4%").isEmpty());
    }

    @Test
    void clearImagesDropsTheImagesNoLongerStored() throws Exception {
        part("IMG-X", "清理", 0);
        // kept.jpg is in the file store; gone.jpg is then added to the same Mongo list with no
        // stored file.
        images("911001", "IMG-X", true, "911001/product/IMG-X/kept.jpg");
        MongoQuery ds = images("911001", "IMG-X", false);
        ds.edit();
        ds.assignList("mainImages_").add(MongoOSS.site() + "/911001/product/IMG-X/gone.jpg");
        ds.post();
        // The clear runs after the request, so the list and FileNum_ are polled until only
        // kept.jpg is counted.
        assertEquals(302, visit("/forms/TFrmPartImage.clearImages").statusCode());
        assertTrue(get("/forms/TFrmPartImage").contains("发送清理成功！"));
        assertTrue(waitFor(() -> images("911001", "IMG-X", false).assignList("mainImages_").size() == 1));
        assertTrue(images("911001", "IMG-X", false).assignList("mainImages_").get(0).toString().endsWith("kept.jpg"));
        assertTrue(waitFor(() -> fileNum("IMG-X") == 1));
    }

    @Test
    void syncCopiesImagesToTheShopsOf131001() throws Exception {
        // Under the default sign-in the sync action is not offered.
        assertFalse(get("/forms/TFrmPartImage").contains("同步到个体户"));
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_) values ('131001','IMG-S','新名','新规'),"
                + "('131009','SHOP-S','旧名','')");
        // part_cus ties 131001's IMG-S to the shop part SHOP-S of company 131009, whose name and
        // spec differ from the source.
        execute("insert into part_cus (CorpNo_,PartCode_,CusCorpNo_,CusPart_) values ('131001','IMG-S','131009','SHOP-S')");
        images("131001", "IMG-S", false, "131001/product/IMG-S/1.jpg", "131001/product/IMG-S/other.jpg");
        // Signing in as 131001 shows the sync action; the property is cleared in finally so later
        // requests use the default company again.
        System.setProperty("signin.corpNo", "131001");
        try {
            assertTrue(get("/forms/TFrmPartImage").contains("TFrmPartImage.syncPartImage_131001"));
            assertEquals(302, visit("/forms/TFrmPartImage.syncPartImage_131001").statusCode());
            assertTrue(get("/forms/TFrmPartImage").contains("发送同步成功！"));
        } finally {
            System.clearProperty("signin.corpNo");
        }
        // The shop part ends with both images counted, the source's name copied over and one other
        // image.
        assertTrue(waitFor(() -> ((Number) rows("select FileNum_ from PartInfo where CorpNo_='131009'").get(0)
                .get("FileNum_")).intValue() == 2));
        assertEquals("新名", rows("select Desc_ from PartInfo where CorpNo_='131009'").get(0).get("Desc_"));
        assertEquals(1, images("131009", "SHOP-S", false).assignList("otherImages_").size());
    }
}
