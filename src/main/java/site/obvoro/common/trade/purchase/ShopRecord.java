package site.obvoro.common.trade.purchase;

/** A part picked to go into a document: its code, quantity and whether it is given free. */
public class ShopRecord {
    private final String partCode;
    private final double num;
    private final boolean spare;

    public ShopRecord(String partCode, double num, boolean spare) {
        this.partCode = partCode;
        this.num = num;
        this.spare = spare;
    }

    public String getPartCode() {
        return partCode;
    }

    public double getNum() {
        return num;
    }

    public boolean isSpare() {
        return spare;
    }
}
