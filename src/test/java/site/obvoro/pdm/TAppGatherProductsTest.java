/*
 * Tests how TAppGatherProducts.download picks a price, filters products and searches them, and
 * what getInitData lists. @BeforeAll seeds four products, GP-1 to GP-4, of brand GP甲牌 in company
 * 911001, along with their stock, a customer that shares prices with another, quotes, a supplier
 * price, a member card and a warehouse stock row. Every download is filtered to that brand, so
 * rows from other tests stay out. Prices come from the ListUP_, OutUP_, InUP_ and VipUP_ columns,
 * or from final quote lines, depending on TB_ and ObjCode_.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;

class TAppGatherProductsTest {

    @BeforeAll
    static void data() throws Exception {
        // GP-3 has Used_ 2 and GP-4 has Classify_ 1. The tests expect both to be left out of
        // downloads.
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,Desc_,Spec_,Unit_,ListUP_,OutUP_,OutUP2_,InUP_,VipUP_,Used_,"
                + "Classify_,PYCode_) values ('911001','GP-1','GP甲牌','GP杯具','水杯','大号','个',10,8,7,5,9,0,0,'SB'),"
                + "('911001','GP-2','GP甲牌','GP杯具','杯盖','小号','个',20,18,17,15,0,0,0,'BG'),"
                + "('911001','GP-3','GP甲牌','GP杯具','旧杯','','个',1,1,1,1,0,2,0,''),"
                + "('911001','GP-4','GP甲牌','GP杯具','型号杯','','个',1,1,1,1,0,0,1,'')");
        execute("insert into PartStock (CorpNo_,Code_,Stock_,AvaiStock_) values ('911001','GP-1',5,3),('911001','GP-2',0,-1),"
                + "('911001','GP-3',1,1),('911001','GP-4',1,1)");
        // GP-C1 shares prices with GP-C0 through CommonCusCode_.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,OutUPLevel_,CommonCusCode_) values ('911001','GP-C1','客户一',0,'GP-C0')");
        // GPCC3 is not final, so its price of 1.5 must never be picked.
        execute("insert into OrdSupplyH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Final_) values ('911001','CC','GPCC1','2026-01-01','GP-C1',1),"
                + "('911001','CC','GPCC2','2026-02-01','GP-C0',1),('911001','CC','GPCC3','2026-03-01','GP-C1',0)");
        execute("insert into OrdSupplyB (CorpNo_,TBNo_,It_,PartCode_,OriUP_) values ('911001','GPCC1',1,'GP-1',6.5),"
                + "('911001','GPCC2',1,'GP-2',16.5),('911001','GPCC3',1,'GP-1',1.5)");
        execute("insert into PartSupplyH (CorpNo_,TBNo_,TBDate_,SupCode_,Final_) values ('911001','GPCD1','2026-01-01','GP-S1',1)");
        execute("insert into PartSupplyB (CorpNo_,TBNo_,It_,PartCode_,OriUP_) values ('911001','GPCD1',1,'GP-2',15)");
        execute("insert into vipcard (CorpNo_,Code_,Name_) values ('911001','GP-V1','会员')");
        // A stock of -2 in warehouse GPW for the current month, read when a download names that
        // warehouse.
        execute("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values ('911001',?,'GP-2','GPW',-2)",
                new Datetime().getYearMonth());
    }

    /**
     * The head text is appended after the brand filter, so it must be one or more comma-separated
     * JSON pairs. The reply is parsed into a DataSet.
     */
    private static DataSet download(String head) throws Exception {
        return DataSet.fromJson(service("TAppGatherProducts.download", "{\"head\":{\"Brand_\":\"GP甲牌\"," + head + "}}"));
    }

    /**
     * Moves the cursor onto the row with this code, failing with the whole data set in the message
     * if no row has it, then reads its OriUP_.
     */
    private static double price(DataSet dataSet, String code) {
        assertTrue(dataSet.locate("Code_", code), code + " in " + dataSet);
        return dataSet.getDouble("OriUP_");
    }

    @Test
    void customerDocumentsTakeTheQuoteThenTheSharedQuoteThenTheLevelPrice() throws Exception {
        DataSet ds = download("\"TB_\":\"OD\",\"ObjCode_\":\"GP-C1\"");
        assertEquals(2, ds.size(), "parts no longer used and models are left out");
        assertEquals(6.5, price(ds, "GP-1"), "the quote in force, not the draft");
        assertEquals(16.5, price(ds, "GP-2"), "the quote of the customer it shares prices with");
        // DescSpec_ joins the description and spec with a comma. PartClass_ joins three class
        // fields, two of which are empty here.
        assertEquals("水杯,大号", ds.locate("Code_", "GP-1") ? ds.getString("DescSpec_") : "");
        assertEquals("GP杯具,,", ds.getString("PartClass_"));

        ds = download("\"TB_\":\"OD\",\"ObjCode_\":\"NOPE\"");
        assertEquals("客户代码 NOPE 不存在！", ds.message());

        execute("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values ('911001','91100101','ShowOutUP','0')");
        try {
            // The user option ShowOutUP of 0 hides out prices as 0, while the in price of 5 for a
            // supplier document stays.
            assertEquals(0, price(download("\"TB_\":\"BC\",\"ObjCode_\":\"GP-C1\""), "GP-1"), "hidden prices go as 0");
            assertEquals(5, price(download("\"TB_\":\"DA\",\"ObjCode_\":\"GP-S1\""), "GP-1"), "in prices stay shown");
        } finally {
            execute("delete from user_options where Code_='ShowOutUP'");
        }
    }

    @Test
    void supplierAndMemberPrices() throws Exception {
        DataSet ds = download("\"TB_\":\"DA\",\"ObjCode_\":\"GP-S1\"");
        // GP-2 takes 15 from the supplier's final quote. GP-1 has no quote, so it falls back to
        // its InUP_ of 5.
        assertEquals(15, price(ds, "GP-2"));
        assertEquals(5, price(ds, "GP-1"), "no quote: the purchase price");
        ds = download("\"ObjCode_\":\"GP-V1\"");
        // With no TB_, ObjCode_ is read as a member card: GP-1 takes its VipUP_ of 9, and GP-2's
        // VipUP_ of 0 falls back to its ListUP_ of 20.
        assertEquals(9, price(ds, "GP-1"));
        assertEquals(20, price(ds, "GP-2"), "no member price: the list price");
        assertEquals(10, price(download("\"ObjCode_\":\"GP-X\""), "GP-1"), "no member card: the list price");
    }

    @Test
    void stockAndSearchFilters() throws Exception {
        // Without a warehouse, only GP-1 (stock 5) is returned. GP-2 has stock 0, and GP-3 and
        // GP-4 are left out anyway.
        DataSet ds = download("\"Stock_\":true");
        assertEquals(1, ds.size());
        assertEquals(5, ds.getDouble("Stock_"));
        // With warehouse GPW the stock comes from StockNum, so GP-2 with -2 is the only row.
        ds = download("\"Stock_\":true,\"CWCode_\":\"GPW\"");
        assertEquals(1, ds.size());
        assertEquals("GP-2", ds.getString("Code_"));
        assertEquals(-2, ds.getDouble("Stock_"));
        // Words split by a space must each match: 杯 and 大 both match 水杯 大号. The pinyin code BG
        // matches only GP-2.
        assertEquals("GP-1", download("\"SearchText\":\"杯 大\"").getString("Code_"));
        ds = download("\"SearchText\":\"BG\"");
        assertTrue(ds.size() == 1 && ds.getString("Code_").equals("GP-2"), ds.toString());
    }

    @Test
    void initDataListsEnabledBrandsAndTheCenterClasses() throws Exception {
        // A brand entered twice and a disabled brand: the first must appear once and the second
        // not at all.
        execute("insert into SCMSupBrand (CorpNo_,Brand_,Disable_) values ('911001','ID甲',0),('911001','ID甲',0),('911001','ID丙',1)");
        // The same class name in two industries must still appear only once.
        execute("insert into PartClass (Industry_,Code_,Name_) values ('GPA','G1','ID杯具'),('GPB','G1','ID杯具')");
        String json = service("TAppGatherProducts.getInitData", "{}");
        assertTrue(json.contains("\"head\":{\"OriUP_Title\":\"零售价\"}"), json);
        assertTrue(json.contains("{\"Type_\":\"brand\",\"Data_\":\"ID甲\"}") && !json.contains("ID丙"), json);
        assertEquals(json.indexOf("ID杯具"), json.lastIndexOf("ID杯具"), json);
        assertTrue(json.contains("{\"Type_\":\"class1\",\"Data_\":\"ID杯具\"}"), json);
        // Brand entries must come before class entries in the body.
        assertFalse(json.indexOf("ID杯具") < json.indexOf("ID甲"), "brands come first");
    }
}
