/*
 * Plain carrier of one planned-quantity change, handed as the data argument to
 * StockTotalBook.update, which reads cwCode, partCode and planNum; the month comes from that
 * method's own yearMonth argument, not from date.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.FastDate;

/** A change of the planned (MRP) quantity of a part in a warehouse. */
public class MrpNumStockData {
    private FastDate date;
    private String partCode;
    private String cwCode;
    /**
     * Added onto the stored PlanNum_, so a negative value lowers it.
     */
    private double planNum;

    public FastDate getDate() {
        return date;
    }

    public void setDate(FastDate date) {
        this.date = date;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public double getPlanNum() {
        return planNum;
    }

    public void setPlanNum(double planNum) {
        this.planNum = planNum;
    }
}
