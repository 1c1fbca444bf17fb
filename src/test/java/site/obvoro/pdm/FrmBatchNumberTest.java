/*
 * Covers registering production batches of a part, the serial numbers created for each batch, and
 * the scans of those serials. append posts a batch of part BN-P1, and serial reads back one of its
 * serials in creation order. Each test works on its own batch number. The desktop pages report
 * results through the page that follows the redirect, while the sales-scan and lookup services
 * answer directly. Deleting, cancelling, selling and phone lookups are each checked against the
 * PartUnique, BatchNumber and scanrecord tables.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 商品标识码登记 and 查询商品标识码: batches, their serial numbers and the scans of them. */
class FrmBatchNumberTest {

    @BeforeAll
    static void part() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','BN-P1','灯泡','5W','个')");
    }

    private static String append(String tbNo, String num) throws Exception {
        // Num_ is the number of serials to create. An empty value is refused.
        return post("/forms/FrmBatchNumber.append", "PartCode_", "BN-P1", "ProduceDate_", "2026-12-01", "TBNo_", tbNo,
                "Num_", num, "opera", "append").body();
    }

    private static String serial(String tbNo, int index) throws Exception {
        // Ordering by UID_ makes index 0 the first serial that was created.
        return (String) rows("select SerialNumber_ from PartUnique where TBNo_=? order by UID_", tbNo).get(index)
                .get("SerialNumber_");
    }

    @Test
    void appendMakesTheBatchAndItsSerialNumbers() throws Exception {
        assertTrue(append("BN-L1", "3").contains("添加成功！"));
        var serials = rows("select SerialNumber_ from PartUnique where TBNo_='BN-L1'");
        assertEquals(3, serials.size());
        // Each serial is 13 digits starting with 0.
        assertTrue(serials.stream().allMatch(row -> row.get("SerialNumber_").toString().matches("0\\d{12}")));
        // A batch number that is already used is refused, even for a new quantity.
        assertTrue(append("BN-L1", "1").contains("BN-L1 生产批号重复请核查！"));
        assertTrue(append("BN-L9", "").contains("生产数量不允许为空！"));

        String html = get("/forms/FrmBatchNumber?partCode=BN-P1");
        // The part field shows name and spec joined by a comma.
        assertTrue(html.contains("value=\"灯泡,5W\"") && html.contains("<td>BN-L1</td>"), html);
        html = get("/forms/FrmBatchNumber.modify?TBNo_=BN-L1&PartCode_=BN-P1");
        // In modify, the batch number is read-only and a delete link is offered.
        assertTrue(html.contains("value=\"BN-L1\" readonly") && html.contains("FrmBatchNumber.delete?tbNo=BN-L1"), html);
    }

    @Test
    void deleteRemovesTheBatchAndItsSerialNumbers() throws Exception {
        append("BN-L2", "2");
        // Delete answers with a redirect, and its message appears on the next list page.
        assertEquals(302, get302("/forms/FrmBatchNumber.delete?tbNo=BN-L2"));
        assertTrue(get("/forms/FrmBatchNumber?partCode=BN-P1").contains("删除成功！"));
        assertTrue(rows("select * from PartUnique where TBNo_='BN-L2'").isEmpty());
        // The batch row and all of its serials are removed.
        assertTrue(rows("select * from BatchNumber where TBNo_='BN-L2'").isEmpty());
        get302("/forms/FrmBatchNumber.delete?tbNo=BN-L2");
        // Deleting the same batch again names the missing batch.
        assertTrue(get("/forms/FrmBatchNumber?partCode=BN-P1").contains("没有找到【BN-L2】的生产批号，请核查！"));
    }

    private static int get302(String path) throws Exception {
        // A POST is used, and only the status code is returned, so the redirect is not followed.
        return post(path).statusCode();
    }

    @Test
    void serialNumbersShowTheirScansAndCanBeCancelled() throws Exception {
        append("BN-L3", "2");
        String sn = serial("BN-L3", 0);
        execute("insert into scanrecord (CorpNo_,SerialNumber_,Type_,AppUser_,AppDate_) values "
                + "('911001',?,1,'91100101',now()),('911001',?,1,'91100101',now())", sn, sn);
        String html = get("/forms/FrmBatchNumber.serialNumber?tbNo=BN-L3&partCode=BN-P1");
        // Two scans of type 1 appear as a count of 2 that links to the scan detail.
        assertTrue(html.contains("serialNumber=" + sn + "\">2</a>"), html);

        html = get("/forms/FrmBatchNumber.scanDetail?type=1&partCode=BN-P1&serialNumber=" + sn);
        // The scanning user code is shown as the user name admin.
        assertTrue(html.contains("经销商扫描记录") && html.contains("<td>admin</td>"), html);

        post("/forms/FrmBatchNumber.cancelSerialNumber?tbNo=BN-L3&serialNumber=" + sn);
        html = get("/forms/FrmBatchNumber.serialNumber");
        assertTrue(html.contains("作废成功！") && html.contains("<td>已作废</td>"), html);
        // A cancelled serial gets Status_ 2 and is listed as cancelled.
        assertEquals(2, rows("select Status_ from PartUnique where SerialNumber_=?", sn).get(0).get("Status_"));
    }

    @Test
    void shippingScansSellSerialsUpToTheOrderedQuantity() throws Exception {
        append("BN-L4", "2");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_) values ('911001','BN-C1','灯具客户')");
        execute("insert into TranB1H (CorpNo_,TBNo_,TBDate_,CusCode_,Status_) values ('911001','BC-BN1','2026-12-10','BN-C1',1)");
        // The sales order asks for only one BN-P1.
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001','BC-BN1',1,'BN-P1',1)");
        String sn = serial("BN-L4", 0);
        String json = service("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"BC-BN1\",\"SerialNumber_\":\"" + sn + "\"}}");
        // OutObject_ joins order number, customer code and customer name, and DescSpec joins name
        // and spec.
        assertTrue(json.contains("\"OutObject_\":\"BC-BN1,BN-C1,灯具客户\"") && json.contains("\"DescSpec\":\"灯泡,5W\""), json);
        json = service("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"BC-BN1\",\"SerialNumber_\":\"" + serial("BN-L4", 1) + "\"}}");
        // A second serial would go over the ordered quantity of 1, so it is refused.
        assertTrue(json.contains("已到达最大销售数量"), json);
        json = service("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"BC-NONE\",\"SerialNumber_\":\"" + sn + "\"}}");
        // An unknown sales order is named in the error.
        assertTrue(json.contains("没有找到【BC-NONE】销售单"), json);

        json = service("SvrBatchNumber.scannedNumber", "{\"head\":{\"TBNo_\":\"BC-BN1\"}}");
        // Only the serial that was sold is listed as scanned.
        assertTrue(json.contains(sn) && !json.contains(serial("BN-L4", 1)), json);
    }

    @Test
    void aPhoneLooksUpASerialNumberAndRecordsTheScan() throws Exception {
        append("BN-L5", "1");
        String sn = serial("BN-L5", 0);
        String html = post("/forms/FrmSearchSerialNumber", "submit", "search", "SerialNumber", sn).body();
        // The desktop page refuses the lookup and shows only its use-a-phone message.
        assertFalse(html.contains(sn), "the desktop page only says to use a phone");
        assertTrue(html.contains("查询商品标识码请使用手机版！"));

        html = getPhone("/forms/FrmSearchSerialNumber?submit=search&SerialNumber=" + sn);
        assertTrue(html.contains("品名规格: 灯泡,5W") && html.contains("销售状态: 未销售"), html);
        // A phone lookup stores one scan row for the serial.
        assertEquals(1, rows("select * from scanrecord where SerialNumber_=?", sn).size());
        // 0000 matches no serial.
        html = getPhone("/forms/FrmSearchSerialNumber?submit=search&SerialNumber=0000");
        // The scan history of an unknown number has no part code, and its message is the one shown
        assertTrue(html.contains("商品编号不允许为空！"), html);
    }
}
