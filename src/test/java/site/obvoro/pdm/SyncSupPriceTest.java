/*
 * Runs SyncSupPrice directly in a signed-in session, owned by a TAppPartSupply that carries the
 * request data. It checks how a supplier's prices are copied onto a part by price level.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AppSession;
import site.obvoro.common.core.WorkingException;
import site.obvoro.pdm.services.SyncSupPrice;
import site.obvoro.pdm.services.TAppPartSupply;

class SyncSupPriceTest {

    /**
     * Each call signs in anew, and try-with-resources closes that session after the run.
     */
    private static void sync(DataSet dataIn) throws Exception {
        try (AppSession session = AppSession.signIn(null)) {
            TAppPartSupply owner = new TAppPartSupply();
            owner.setSession(session);
            owner.setDataIn(dataIn);
            new SyncSupPrice(owner).exec();
        }
    }

    @Test
    void execTakesThePricesOfTheLevelAndLogsTheChange() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,ShortName_) values ('911001','SSP-S','同步供应商')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,InUP_,OutUP_,OutUP2_,ListUP_) values ('911001','SSP-1','同步件',1,2,3,4)");
        // The part_gre link with an empty SupCorpNo_ is removed by the sync, as the later check on
        // part_gre shows.
        execute("insert into part_gre (CorpNo_,SupCode_,SupCorpNo_,PartCode_) values ('911001','SSP-S','','SSP-1')");
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("SupCode_", "SSP-S");
        dataIn.append().setValue("Code_", "SSP-1").setValue("InUP_", 5).setValue("OutUP_", 6).setValue("OutUP2_", 7)
                .setValue("ListUP_", 8).setValue("OutUpLevel_", 1);
        sync(dataIn);
        Map<String, Object> part = rows("select * from PartInfo where Code_='SSP-1'").get(0);
        assertEquals(5.0, ((Number) part.get("InUP_")).doubleValue(), "level 1 takes the purchase price");
        assertEquals(8.0, ((Number) part.get("ListUP_")).doubleValue(), "and the retail price");
        assertEquals(2.0, ((Number) part.get("OutUP_")).doubleValue(), "not the factory price");
        // One PriceChange row with the new purchase price 5 records the change.
        assertEquals(1, rows("select * from PriceChange where PartCode_='SSP-1' and NewInUP_=5").size());
        assertTrue(rows("select * from part_gre where PartCode_='SSP-1'").isEmpty());

        // Level 9 is set on the same part row, so the next run is refused with that number in the
        // message.
        dataIn.setValue("OutUpLevel_", 9);
        assertEquals("不支持的取价类别：9", assertThrows(WorkingException.class, () -> sync(dataIn)).getMessage());
        // With OutUp_ also set in the head, level 9 is still on the row and the run still throws.
        dataIn.head().setValue("OutUp_", 1);
        assertThrows(WorkingException.class, () -> sync(dataIn));
    }
}
