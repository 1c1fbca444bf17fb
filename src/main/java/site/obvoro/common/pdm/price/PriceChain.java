package site.obvoro.common.pdm.price;

/** A price looked up from one source after another: the first source that has one gives it. */
public class PriceChain<T extends PriceChain<T>> {
    protected final String partCode;
    protected Double value;

    public PriceChain(String partCode) {
        this.partCode = partCode;
    }

    @SuppressWarnings("unchecked")
    protected T or(Double price) {
        if (value == null && price != null && price > 0)
            value = price;
        return (T) this;
    }

    /** The price found; 0 when no source had one. */
    public double get() {
        return orElse(0);
    }

    public double orElse(double other) {
        return value != null ? value : other;
    }
}
