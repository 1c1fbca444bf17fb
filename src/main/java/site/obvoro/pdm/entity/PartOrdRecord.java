/*
 * Carries the sales-order totals for one part as pairs of quantity and original-currency amount.
 * There is one pair each for orders that are approved but open, confirmed but open, finished, and
 * all orders. The class only stores values: every field has its own getter and setter and nothing
 * is computed. So taiNum and taiOriAmount are not summed from the other pairs here, and the code
 * that fills them keeps them consistent.
 */
package site.obvoro.pdm.entity;

public class PartOrdRecord {
    /**
     * Each Num field pairs with the OriAmount field declared after it.
     */
    private double tbcNum; // 已审核未完结的订单数量
    private double tbcOriAmount; // 已审核未完结的原币金额
    private double tagNum; // 已确认未完结的订单数量
    private double tagOriAmount; // 已确认未完结的原币金额
    private double tbeNum; // 已完结的订单订单数量
    private double tbeOriAmount; // 已完结的订单原币金额
    private double taiNum; // 总订单数量
    private double taiOriAmount; // 总订单原币金额

    public double getTbcNum() {
        return tbcNum;
    }

    public void setTbcNum(double tbcNum) {
        this.tbcNum = tbcNum;
    }

    public double getTbcOriAmount() {
        return tbcOriAmount;
    }

    public void setTbcOriAmount(double tbcOriAmount) {
        this.tbcOriAmount = tbcOriAmount;
    }

    public double getTagNum() {
        return tagNum;
    }

    public void setTagNum(double tagNum) {
        this.tagNum = tagNum;
    }

    public double getTagOriAmount() {
        return tagOriAmount;
    }

    public void setTagOriAmount(double tagOriAmount) {
        this.tagOriAmount = tagOriAmount;
    }

    public double getTbeNum() {
        return tbeNum;
    }

    public void setTbeNum(double tbeNum) {
        this.tbeNum = tbeNum;
    }

    public double getTbeOriAmount() {
        return tbeOriAmount;
    }

    public void setTbeOriAmount(double tbeOriAmount) {
        this.tbeOriAmount = tbeOriAmount;
    }

    public double getTaiNum() {
        return taiNum;
    }

    public void setTaiNum(double taiNum) {
        this.taiNum = taiNum;
    }

    public double getTaiOriAmount() {
        return taiOriAmount;
    }

    public void setTaiOriAmount(double taiOriAmount) {
        this.taiOriAmount = taiOriAmount;
    }
}
