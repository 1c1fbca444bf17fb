package site.obvoro.common.pdm.bo;

/**
 * The virtual parts every company has ({01} 代币 ... {09} 优惠卷): not goods, but the amounts a
 * document carries. IsVirtual tells one and gives its price control and unit price.
 */
public class TVirtualProduct {
    private static final Object[][] ITEMS = { { "{01}", -1, 1.0 }, { "{02}", -2, 0.01 }, { "{03}", -3, -1.0 },
            { "{04}", -4, -1.0 }, { "{05}", -5, 1.0 }, { "{09}", -9, -1.0 } };
    public int UPControl;
    public double UnitPrice;

    public boolean IsVirtual(String partCode) {
        for (Object[] item : ITEMS) {
            if (item[0].equals(partCode)) {
                UPControl = (Integer) item[1];
                UnitPrice = (Double) item[2];
                return true;
            }
        }
        return false;
    }
}
