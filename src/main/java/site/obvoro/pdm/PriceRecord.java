/*
 * Keeps an old and a new price plus a read-only flag that, together with a zero check, guards
 * changes to the new price.
 */
package site.obvoro.pdm;

public class PriceRecord {
    private double oldPrice = 0;
    private double newPrice = 0;
    private boolean readOnly = false;

    public double getOldPrice() {
        return oldPrice;
    }

    /**
     * Copies the price into newPrice directly, so this path skips both the read-only flag and the
     * zero check that setNewPrice applies.
     */
    public void setOldPrice(double price) {
        this.oldPrice = price;
        this.newPrice = oldPrice;
    }

    public void clean() {
        this.setOldPrice(0);
        this.setNewPrice(0);
    }

    public double getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(double newPrice) {
        if (!readOnly && newPrice != 0) {
            this.newPrice = newPrice;
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public PriceRecord setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }
}
