package site.obvoro.common.pdm.price;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import site.obvoro.common.crm.entity.CusInfoEntity;

/**
 * The price of a part for a customer: its sales quote (CC, OrdSupplyH/B), the quote of the customer
 * it shares prices with, the price it last bought at (TranB2H/B), or the part's price at its level.
 * Parts prepared first are read in one go.
 */
public class GetCusProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private final String commonCusCode;
    private final Set<String> codes = new LinkedHashSet<>();
    private QuotePrices quotes;
    private QuotePrices commonQuotes;
    private Map<String, Double> lastPrices;
    private Map<String, Double> basePrices;

    public GetCusProductPrice(IHandle handle, String cusCode, String commonCusCode) {
        this.handle = handle;
        this.cusCode = cusCode;
        this.commonCusCode = commonCusCode;
    }

    public void prepare(String partCode) {
        codes.add(partCode);
    }

    public CusPrice of(String partCode) {
        if (!codes.contains(partCode) || quotes == null) {
            codes.add(partCode);
            load();
        }
        return new CusPrice(partCode);
    }

    private void load() {
        quotes = new QuotePrices(handle, "OrdSupplyH", "OrdSupplyB", "CusCode_", cusCode, codes);
        commonQuotes = commonCusCode.equals(cusCode) ? null
                : new QuotePrices(handle, "OrdSupplyH", "OrdSupplyB", "CusCode_", commonCusCode, codes);
        lastPrices = new HashMap<>();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.PartCode_,b.OriUP_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                "TranB2H", "TranB2B");
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).eq("h.Status_", 1)
                .in("b.PartCode_", codes).build();
        query.add("order by h.TBDate_,h.TBNo_,b.It_");
        for (DataRow row : query.openReadonly())
            lastPrices.put(row.getString("PartCode_"), row.getDouble("OriUP_"));
        String level = EntityOne.open(handle, CusInfoEntity.class, cusCode).getOptional()
                .map(CusInfoEntity::getOutUPLevel_).orElse(CusInfoEntity.OutUPLevelEnum.OutUP_).name();
        basePrices = new HashMap<>();
        query = new MysqlQuery(handle);
        query.add("select Code_,%s as UP_ from %s", level, "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", codes).build();
        for (DataRow row : query.openReadonly())
            basePrices.put(row.getString("Code_"), row.getDouble("UP_"));
    }

    public class CusPrice extends PriceChain<CusPrice> {

        CusPrice(String partCode) {
            super(partCode);
        }

        /** The customer's own quote, for the quantity (0: any). */
        public CusPrice orGetCCPrice(double num) {
            return or(quotes.get(partCode, num));
        }

        /** The quote of the customer whose prices this one shares, for the quantity (0: any). */
        public CusPrice orGetCommonCCPrice(double num) {
            return commonQuotes == null ? this : or(commonQuotes.get(partCode, num));
        }

        /** The price of the customer's last delivery of the part. */
        public CusPrice orGetLastPrice() {
            return or(lastPrices.get(partCode));
        }

        /** The part's price at the customer's level. */
        public CusPrice orGetBasePrice() {
            return or(basePrices.get(partCode));
        }
    }
}
