package site.obvoro.common.scm;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.pdm.price.PriceChain;
import site.obvoro.common.pdm.price.QuotePrices;

/**
 * The price of a part from a supplier: its purchase quote (CD, PartSupplyH/B), or the part's purchase
 * price (InUP_). Parts prepared first are read in one go.
 */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    private final Set<String> codes = new LinkedHashSet<>();
    private QuotePrices quotes;
    private Map<String, Double> basePrices;

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    public void prepare(String partCode) {
        codes.add(partCode);
    }

    public SupPrice of(String partCode) {
        if (!codes.contains(partCode) || quotes == null) {
            codes.add(partCode);
            quotes = new QuotePrices(handle, "PartSupplyH", "PartSupplyB", "SupCode_", supCode, codes);
            basePrices = new HashMap<>();
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,InUP_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", codes).build();
            for (DataRow row : query.openReadonly())
                basePrices.put(row.getString("Code_"), row.getDouble("InUP_"));
        }
        return new SupPrice(partCode);
    }

    public class SupPrice extends PriceChain<SupPrice> {

        SupPrice(String partCode) {
            super(partCode);
        }

        /** The supplier's quote, for the quantity (0: any). */
        public SupPrice orGetCDPrice(double num) {
            return or(quotes.get(partCode, num));
        }

        /** The supplier's quote in the currency (empty: any), for the quantity (0: any). */
        public SupPrice orGetCDPrice(String currency, double num) {
            return or(quotes.get(partCode, num, currency == null || currency.isEmpty() ? null : currency));
        }

        /** The part's purchase price. */
        public SupPrice orGetBasePrice() {
            return or(basePrices.get(partCode));
        }
    }
}
