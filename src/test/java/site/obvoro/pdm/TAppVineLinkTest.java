/*
 * Checks the TAppVineLink queries that read across linked companies, where link_card rows tie
 * 911001 to 926241 upstream and to 936241 and 936242 downstream. One setup inserts the records of
 * each side: shared brand VLB, part VLP1 and its mapping, and a confirmed sale of 936241 with one
 * final line and one non-final line. It also adds purchase orders, a receipt and s_currentuser
 * rows. Each test calls a method through call, which wraps the head fields in JSON with an empty
 * body, and asserts on fragments of the JSON reply, including the exact sums the queries derive.
 * Some tests add rows of their own for the case at hand.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The link services no page here calls: sales of the brands shared with linked customers, linked companies. */
class TAppVineLinkTest {

    @BeforeAll
    static void data() throws Exception {
        // VL-1 is checked and red, VL-2 is checked with 911001 as its customer, and VL-3 is
        // unchecked; the tests expect VL-3 and its customer VLC2 to be left out.
        execute("insert into link_card (CardNo_,SupCode_,CusCode_,Red_,Check_) values "
                + "('VL-1','911001','936241',1,1),('VL-2','926241','911001',0,1),('VL-3','911001','936242',0,0)");
        execute("insert into ourinfo (CorpNo_,ShortName_) values ('926241','上游VL')");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_,Contact_) values "
                + "('911001','VLC1','下游VL','936241','赵六'),('911001','VLC2','未审下游','936242','')");
        // Brand VLB is shared with 936241 over card VL-1 through CusShareBrand.
        execute("insert into SCMSupBrand (CorpNo_,Brand_,ShareMode_) values ('911001','VLB',2)");
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_,LinkCard_) values ('911001','936241','VLB','VL-1')");
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Desc_,Spec_) values ('911001','VLP1','VLB','互联件','V1'),"
                + "('936241','VLP1','VLB','互联件','V1')");
        // part_cus maps 911001's VLP1 to VLP1 at 936241 for customer VLC1.
        execute("insert into part_cus (CorpNo_,PartCode_,CusCorpNo_,CusCode_,CusPart_) values "
                + "('911001','VLP1','936241','VLC1','VLP1')");
        // The sale belongs to 936241 and is both confirmed and final.
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values "
                + "('936241','BC','VLBC1','2026-03-01','X',1,1)");
        execute("update cusinfo set SalesArea_='华南',CusType_='批发' where CorpNo_='911001' and Code_='VLC1'");
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('936241','VLS','上游911','911001'),"
                + "('911001','VLS2','上游VL','926241')");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('926241','VLM','下家911','911001')");
        // Only VLDA1 is final and received, with Achieve_ 80; VLDA2 is the non-final order that
        // the detail query leaves out.
        execute("insert into PurH (CorpNo_,TBNo_,TBDate_,SupCode_,Final_,ReceiveDate_,Achieve_,UpdateDate_) values "
                + "('936241','VLDA1','2026-03-02','VLS',1,'2026-03-05',80,'2026-03-03'),"
                + "('936241','VLDA2','2026-03-02','VLS',0,null,0,null)");
        execute("insert into TranA2H (CorpNo_,TBNo_,TBDate_,SupCode_,Final_) values ('936241','VLAB1','2026-03-06','VLS2',1)");
        // The two identical rows are what Search_MgrLink reports as LoginTimes_ 2.
        execute("insert into s_currentuser (CorpNo_,ParamValue_) values ('926241','936241'),('926241','936241')");
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,Final_) values "
                + "('936241','VLBC1',1,'VLP1',4,2.5,1),('936241','VLBC1',2,'VLP1',1,2.5,0)");
    }

    private static String call(String method, String head) throws Exception {
        // Every call sends an empty body, so methods that read body rows are called through
        // service directly.
        return service("TAppVineLink." + method, "{\"head\":{" + head + "},\"body\":[]}");
    }

    @Test
    void salesOfTheSharedBrandAtTheLinkedCustomers() throws Exception {
        String json = call("SearchCusProductSale", "\"Brand_\":\"VLB\",\"Date_From\":\"2026-01-01\",\"Date_To\":\"2026-12-31\"");
        // DescSpec joins Desc_ and Spec_ with a comma and a space.
        assertTrue(json.contains("{\"PartCode_\":\"VLP1\",\"Brand_\":\"VLB\",\"DescSpec\":\"互联件, V1\"")
                && json.contains("\"Num_\":4.0,\"Amount_\":10.0"), json);
        // A missing brand is refused.
        assertTrue(call("SearchCusProductSale", "").contains("错误的调用方式：品牌不允许为空！"));

        json = call("Search_CusSaleDetail", "\"Brand_\":\"VLB\",\"PartCode_\":\"VLP1\"");
        assertTrue(json.contains("{\"CusCode_\":\"936241\",\"CusName_\":\"下游VL\""), json);
        assertTrue(call("Search_CusSaleDetail", "\"Brand_\":\"VLB\"").contains("错误的调用方式：商品料号不允许为空！"));

        // CorpNo_ names the company whose sales are ranked, here 936241 with its single final
        // line.
        json = call("Search_MgrSaleRankDetail", "\"CorpNo_\":\"936241\",\"Brand_\":\"VLB\"");
        assertTrue(json.contains("\"PartCode_\":\"VLP1\"") && json.contains("\"Num_\":4.0,\"Amount_\":10.0"), json);
        assertTrue(call("Search_MgrSaleRankDetail", "").contains("错误的调用方式：分店帐套不允许为空！"));
    }

    @Test
    void rankDetailGivesEachPartItsOwnRow() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Desc_,Spec_) values ('936243','VLR1','VLR','甲件',''),"
                + "('936243','VLR2','VLR','乙件','')");
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,Final_) values ('936243','BC','VLBR1','2026-03-01','X',1,1)");
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,Final_) values "
                + "('936243','VLBR1',1,'VLR1',2,3,1),('936243','VLBR1',2,'VLR2',5,1,1),('936243','VLBR1',3,'VLR1',1,3,1)");
        String json = call("Search_MgrSaleRankDetail", "\"CorpNo_\":\"936243\",\"Brand_\":\"VLR\"");
        // VLR1 has lines of 2 and 1 at price 3, summed to Num_ 3 and Amount_ 9, and VLR2 has 5 at
        // 1. Splitting on "PartCode_" gives three pieces, which proves there are exactly two rows,
        // one per part.
        assertTrue(json.contains("\"Num_\":5.0,\"Amount_\":5.0") && json.contains("\"Num_\":3.0,\"Amount_\":9.0")
                && json.split("\"PartCode_\"").length == 3, json);
    }

    @Test
    void brandsAndPartsOfALinkedCustomer() throws Exception {
        // VLC1's company 936241 has VLB shared with it, so VLB is listed; an unknown customer code
        // is refused.
        assertTrue(call("search_cusBrandShare", "\"CusCode_\":\"VLC1\"").contains("{\"Brand_\":\"VLB\"}"));
        assertTrue(call("search_cusBrandShare", "\"CusCode_\":\"NOPE\"").contains("客户代码 NOPE 不存在！"));

        String json = call("search_cusSellDetail", "\"CusCode_\":\"VLC1\",\"Brand_\":\"VLB\"");
        assertTrue(json.contains("\"PartCode_\":\"VLP1\",\"CusPart_\":\"VLP1\"") && json.contains("\"Amount_\":10.0"), json);
        // VLC2 has no part_cus mapping, so the query refuses instead of returning an empty list.
        assertTrue(call("search_cusSellDetail", "\"CusCode_\":\"VLC2\"").contains("下游未与您建立任何料号关联！"));
    }

    @Test
    void partsTakenByADownstreamCompanyAreFoundAsItsParts() throws Exception {
        execute("insert into link_card (CardNo_,SupCode_,CusCode_,Red_,Check_) values ('VL-4','911001','936243',0,1)");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('911001','VLC3','下游三','936243')");
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('936243','VLS911','上游911','911001')");
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_,LinkCard_) values ('911001','936243','VLB3','VL-4')");
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Desc_,Spec_) values ('911001','VLP3','VLB3','互联三','V3')");
        // The three-argument service runs the call as company 936243; at this point VLP3 is the
        // only part of brand VLB3 at 911001.
        service("936243", "TAppSyncSup.appendFromSup", "{\"head\":{\"SupCode_\":\"VLS911\"},\"body\":[{\"Brand_\":\"VLB3\"}]}");
        // VLP4 is added after the sync and reaches 936243 only through the code compare, which
        // names it MY4.
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Desc_,Spec_) values ('911001','VLP4','VLB3','互联四','V4')");
        service("936243", "TAppStockCWT.ModifyPartCodeCompare",
                "{\"head\":{\"CorpNo\":\"VLS911\",\"PartCode\":\"VLP4\",\"CusPart\":\"MY4\"}}");
        // Both parts are found as 936243's, VLP3 under its own code and VLP4 under MY4.
        String json = call("SearchCusProductSale", "\"Brand_\":\"VLB3\"");
        assertTrue(json.contains("{\"PartCode_\":\"VLP3\",\"Brand_\":\"VLB3\"") && json.contains("\"PartCode_\":\"VLP4\""), json);
        json = call("search_cusSellDetail", "\"CusCode_\":\"VLC3\",\"Brand_\":\"VLB3\"");
        assertTrue(json.contains("\"PartCode_\":\"VLP3\",\"CusPart_\":\"VLP3\"") && json.contains("\"CusPart_\":\"MY4\""), json);
    }

    @Test
    void linkedCompaniesByTheirCheckedCards() throws Exception {
        String json = call("Search_CusDetail", "\"SearchText_\":\"VL\"");
        // VLC2's card VL-3 is unchecked, so VLC2 is left out of the list.
        assertTrue(json.contains("{\"CusCode_\":\"VLC1\",\"CusName_\":\"下游VL\",\"Contact_\":\"赵六\"") && !json.contains("VLC2"),
                json);
        // Searching for VLC2's short name alone gets the card-type message instead of an empty
        // list.
        assertTrue(call("Search_CusDetail", "\"SearchText_\":\"未审\"").contains("很遗憾，只有互联卡类型为绿卡或者红卡的才能连接！"));

        json = call("GetAllSupCodeAndName", "");
        // The supplier cards of 911001 list VL-2 with SupName_ 上游VL.
        assertTrue(json.contains("\"CardNo_\":\"VL-2\",\"SupCode_\":\"926241\"") && json.contains("\"SupName_\":\"上游VL\""),
                json);
        json = call("GetSaleDetailByBrand", "\"Brand_\":\"VLB\"");
        assertTrue(json.contains("\"CardNo_\":\"VL-1\"") && !json.contains("VL-3"), json);
    }

    @Test
    void purchasesOfTheLinkedCustomersFromTheCompany() throws Exception {
        // Every customer of a red card must be known both ways, the alliance test's one as well
        execute("insert into cusinfo (CorpNo_,Code_,VineCorp_) values ('911001','VLX933','933201')");
        execute("insert into supinfo (CorpNo_,Code_,VineCorp_) values ('933201','VLX911','911001')");
        // Only the final VLDA1 counts, so Num_ is 1 and Achieve_ is 80, joined with the sales area
        // and type set on VLC1.
        String json = call("Search_CusDAComplete", "\"Date_From\":\"2026-03-01\",\"Date_To\":\"2026-03-31\"");
        assertTrue(json.contains("{\"CusCode_\":\"936241\",\"CusName_\":\"下游VL\",\"Num_\":1,\"SalesArea_\":\"华南\","
                + "\"CusType_\":\"批发\",\"Achieve_\":80.0,\"Aiveriage_\":2.0}"), json);
        // The same purchases are queried by SupCode_ 911001, and a missing SupCode_ is refused.
        json = call("Search_MgrDAComplete", "\"SupCode_\":\"911001\",\"SupName_\":\"本公司\"");
        assertTrue(json.contains("\"CusCode_\":\"936241\",\"CusName_\":") && json.contains("\"Average_\":-2.0"), json);
        assertTrue(call("Search_MgrDAComplete", "").contains("错误的调用方式，供应商不允许为空！"));

        json = call("Search_CusDACompleteDetail", "\"CusCode_\":\"936241\"");
        // The detail lists only the final order VLDA1, and a customer with no orders gets the
        // no-documents message.
        assertTrue(json.contains("\"TBNo_\":\"VLDA1\"") && !json.contains("VLDA2"), json);
        assertTrue(call("Search_CusDACompleteDetail", "\"CusCode_\":\"936299\"").contains("下游暂未生成相应的单据，请确认！"));
        json = call("Search_MgrDACompleteDetail", "\"SupCode_\":\"911001\",\"CusCode_\":\"936241\"");
        // Dates come back as full timestamps.
        assertTrue(json.contains("\"TBNo_\":\"VLDA1\",\"TBDate_\":\"2026-03-02 00:00:00\",\"ReceiveDate_\":\"2026-03-05 00:00:00\""),
                json);

        // Until 926241 lists 936241 as a customer and 936241 has a supplier VLS2 pointing at
        // 926241, Open_ and Accept_ are both false.
        json = call("Search_MgrLink", "\"CusCode_\":\"936241\",\"SupCode_\":\"VLS2\"");
        assertTrue(json.contains("\"Open_\":false,\"Accept_\":false"), json);
        execute("insert into cusinfo (CorpNo_,Code_,VineCorp_) values ('926241','VLM2','936241')");
        execute("insert into supinfo (CorpNo_,Code_,VineCorp_) values ('936241','VLS2','926241')");
        json = call("Search_MgrLink", "\"CusCode_\":\"936241\",\"SupCode_\":\"VLS2\"");
        // DANum_ is 0 because neither order of 936241 comes from VLS2, ABNum_ 1 comes from receipt
        // VLAB1, and LoginTimes_ 2 from the two s_currentuser rows.
        assertTrue(json.contains("\"Open_\":true,\"Accept_\":true,\"DANum_\":0,\"ABNum_\":1,\"LoginTimes_\":2"), json);
    }

    @Test
    void brandSalesAtTheCustomerCompaniesAndTheSalesRank() throws Exception {
        // The customer companies are sent as body rows, so this test calls service directly rather
        // than through call.
        String body = "\"body\":[{\"CusCorpNo_\":\"936241\"}]}";
        String json = service("TAppVineLink.Search_MgrProductSale", "{\"head\":{\"Brand_\":\"VLB\"}," + body);
        assertTrue(json.contains("\"PartCode_\":\"VLP1\"") && json.contains("\"Num_\":5.0,\"Amount_\":12.5"), json);
        json = service("TAppVineLink.Search_MgrProductSaleDetail",
                "{\"head\":{\"Brand_\":\"VLB\",\"PartCode_\":\"VLP1\"}," + body);
        // The per-customer detail counts only the final line: Num_ 4 and Amount_ 10.
        assertTrue(json.contains("{\"CusCode_\":\"936241\",\"Num_\":4.0,\"Amount_\":10.0"), json);
        assertTrue(call("Search_MgrProductSaleDetail", "\"Brand_\":\"VLB\"").contains("错误的调用方式：料号不允许为空！"));

        json = call("Search_BrandSaleDetail", "\"Brand_\":\"VLB\"");
        assertTrue(json.contains("\"CusCode_\":\"936241\",\"Amount_\":12.5"), json);
        json = call("GetSaleDetailByBrand", "\"Brand_\":\"VLB\"");
        assertTrue(json.contains("\"CardNo_\":\"VL-1\"") && json.contains("\"Amount_\":12.5"), json);

        // The rank by SalesCode_ VS9 needs this cusinfo row, held by 936241, pointing at itself
        // and carrying that sales code.
        execute("insert into cusinfo (CorpNo_,Code_,VineCorp_,SalesCode_) values ('936241','VLSELF','936241','VS9')");
        json = call("Search_MgrSaleRank", "\"SalesCode_\":\"VS9\",\"Brand_\":\"VLB\"");
        assertTrue(json.contains("{\"CusCode_\":\"936241\",\"SalesCode_\":\"VS9\"") && json.contains("\"Amount_\":12.5"), json);

        // A brand that 926241 shares with 911001 is listed by Search_MgrBrandSale.
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_) values ('926241','911001','VLB2')");
        assertTrue(call("Search_MgrBrandSale", "").contains("{\"Brand_\":\"VLB2\"}"));
    }

    @Test
    void theCompanysPurchasesBySupplier() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,ShortName_) values ('911001','VLS3','供三')");
        execute("insert into PurH (CorpNo_,TBNo_,TBDate_,SupCode_,Final_,TOriAmount_) values "
                + "('911001','VLDA3','2026-04-01','VLS3',1,30),('911001','VLDA0','2026-04-02','VLS0',1,9)"); // VLS0: no supplier record
        execute("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,InNum_,OriAmount_,LastInDate_) values "
                + "('911001','VLDA3',1,'VLP1',10,5,30,'2026-04-05')");
        // Achieve_ and Average_ come back as strings. The 0.5 matches InNum_ 5 over Num_ 10, and
        // the 4 matches the days between the order's TBDate_ and the line's LastInDate_.
        String json = call("Search_MyDAComplete", "\"Date_From\":\"2026-04-01\",\"Date_To\":\"2026-04-30\"");
        assertTrue(json.contains("\"SupCode_\":\"VLS3\",\"SupName_\":\"供三\",\"Num_\":1") && json.contains("\"Achieve_\":\"0.5\"")
                && json.contains("\"Average_\":\"4\""), json);
        // A range with no orders gets the no-suppliers message.
        assertTrue(call("Search_MyDAComplete", "\"Date_From\":\"1990-04-01\",\"Date_To\":\"1990-04-30\"")
                .contains("您暂时未与任何供应商进行交易"));

        json = call("Search_MyDACompleteDetail", "\"SupCode_\":\"VLS3\"");
        // AllNum_ 1 and Amount_ 30 come from the single line of VLDA3.
        assertTrue(json.contains("{\"AllNum_\":1,\"TBNo_\":\"VLDA3\"") && json.contains("\"Amount_\":30.0"), json);
        assertTrue(call("Search_MyDACompleteDetail", "").contains("错误的调用方式：供应商代码不允许为空！"));
    }
}
