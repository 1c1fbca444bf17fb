/*
 * Carries the purchase-side totals for one part as pairs of quantity and original-currency amount,
 * for stock received, goods returned and purchase receipts. It only stores values, with a plain
 * getter and setter per field. No net figure such as receipts minus returns is computed here, so
 * callers derive it from the separate fields.
 */
package site.obvoro.pdm.entity;

public class PartPurRecord {
    private double tinNum; // 入库量
    private double tinOriAmount; // 原币入库金额
    private double toutNum; // 退货量
    private double toutOriAmount; // 原币退货金额
    private double taeNum; // 采购入库量
    private double taeOriAmount; // 原币采购入库金额

    public double getTinNum() {
        return tinNum;
    }

    public void setTinNum(double tinNum) {
        this.tinNum = tinNum;
    }

    public double getTinOriAmount() {
        return tinOriAmount;
    }

    public void setTinOriAmount(double tinOriAmount) {
        this.tinOriAmount = tinOriAmount;
    }

    public double getToutNum() {
        return toutNum;
    }

    public void setToutNum(double toutNum) {
        this.toutNum = toutNum;
    }

    public double getToutOriAmount() {
        return toutOriAmount;
    }

    public void setToutOriAmount(double toutOriAmount) {
        this.toutOriAmount = toutOriAmount;
    }

    public double getTaeNum() {
        return taeNum;
    }

    public void setTaeNum(double taeNum) {
        this.taeNum = taeNum;
    }

    public double getTaeOriAmount() {
        return taeOriAmount;
    }

    public void setTaeOriAmount(double taeOriAmount) {
        this.taeOriAmount = taeOriAmount;
    }
}
