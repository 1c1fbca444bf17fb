/*
 * Tests TAppCoupon as the default company, 911001, signed in as user 91100101, since service is
 * called here without a company code. The first test checks that InputCoupon copies a product, its
 * stock control value and its brand from company 000000 into 911001. The second test checks that
 * the discount-reason list starts with its defaults, takes new subjects and deletes them by UID_.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TAppCouponTest {

    @Test
    void inputCouponCopiesTheGoodsFromTheManageBookOnce() throws Exception {
        // Seeds the source rows in company 000000: a brand, a product that uses it and the stock
        // row of that product.
        execute("insert into SCMSupBrand (CorpNo_,Brand_,Remark_,PYCode_) values ('000000','其它','other','QT')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Unit_,ListUP_) values ('000000','CP-1','可乐','330ml','其它','罐',3.5)");
        execute("insert into PartStock (CorpNo_,Code_,UPControl_) values ('000000','CP-1',2)");
        assertTrue(service("TAppCoupon.InputCoupon", "{\"head\":{\"ProductCode\":\"CP-1\"}}").contains("\"state\":1"));
        // A second identical call still succeeds, and the next assert shows it adds no second
        // product row.
        assertTrue(service("TAppCoupon.InputCoupon", "{\"head\":{\"ProductCode\":\"CP-1\"}}").contains("\"state\":1"));
        List<Map<String, Object>> parts = rows("select * from PartInfo where CorpNo_='911001' and Code_='CP-1'");
        assertEquals(1, parts.size());
        assertEquals("可乐", parts.get(0).get("Desc_"));
        // The copied product records the calling user as AppUser_.
        assertEquals("91100101", parts.get(0).get("AppUser_"));
        assertEquals(2, rows("select * from PartStock where CorpNo_='911001' and Code_='CP-1'").get(0).get("UPControl_"));
        assertEquals(1, rows("select * from SCMSupBrand where CorpNo_='911001' and Brand_='其它'").size());
        // a code the manage book lacks copies nothing
        assertTrue(service("TAppCoupon.InputCoupon", "{\"head\":{\"ProductCode\":\"NOPE\"}}").contains("\"state\":1"));
        // The unknown code leaves no PartInfo row in any company.
        assertEquals(0, rows("select * from PartInfo where Code_='NOPE'").size());
        assertTrue(service("TAppCoupon.GetJifen", "{}").contains("\"state\":1"));
    }

    @Test
    void reasonsStartWithTheDefaultsAndTakeNewOnes() throws Exception {
        String json = service("TAppCoupon.download", "{}");
        assertTrue(json.contains("抹零优惠") && json.contains("友情优惠"), json);
        assertTrue(service("TAppCoupon.append", "{\"head\":{\"Subject_\":\"会员优惠\"}}").contains("\"state\":1"));
        // Without Check, a repeated subject is accepted quietly and no second row is added. With
        // Check set to "1", the same subject is reported as a duplicate.
        assertTrue(service("TAppCoupon.append", "{\"head\":{\"Subject_\":\"会员优惠\"}}").contains("\"state\":1"));
        assertTrue(service("TAppCoupon.append", "{\"head\":{\"Subject_\":\"会员优惠\",\"Check\":\"1\"}}")
                .contains("此优惠原因[会员优惠]已存在！"));
        List<Map<String, Object>> saved = rows("select * from DiscountReason where Subject_='会员优惠'");
        assertEquals(1, saved.size());
        // The newly added reason is the first entry of the body, ahead of the defaults.
        assertTrue(service("TAppCoupon.download", "{}").startsWith("{\"state\":1,\"message\":null,\"head\":{},\"body\":[{\"UID_\":"
                + saved.get(0).get("UID_")));

        assertTrue(service("TAppCoupon.delete", "{\"head\":{\"UID_\":\"" + saved.get(0).get("UID_") + "\"}}").contains("\"state\":1"));
        assertEquals(0, rows("select * from DiscountReason where Subject_='会员优惠'").size());
        // An unknown UID_ and an empty UID_ each give their own error message.
        assertTrue(service("TAppCoupon.delete", "{\"head\":{\"UID_\":\"99999\"}}").contains("未找到此项优惠原因！"));
        assertTrue(service("TAppCoupon.delete", "{\"head\":{\"UID_\":\"\"}}").contains("优惠编号不允许为空"));
    }
}
