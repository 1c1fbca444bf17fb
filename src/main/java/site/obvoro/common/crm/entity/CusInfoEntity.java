/*
 * Maps one cusinfo row, found within a company by CorpNo_ and Code_. The price level read through
 * getOutUPLevel_ is never null.
 */
package site.obvoro.common.crm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A customer of a company. */
@Entity
@Table(name = "cusinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class CusInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "客户代码")
    private String Code_;
    @Column(name = "客户简称")
    private String ShortName_;
    @Column(name = "客户分类")
    private String ObjType_;
    // SelectCusInfo and the customer lists of TAppCusShareBrand show only rows whose Disable_ is
    // false.
    @Column(name = "停用否")
    private Boolean Disable_;
    @Column(name = "销售价等级")
    private OutUPLevelEnum OutUPLevel_;
    @Column(name = "共用客户代码")
    private String CommonCusCode_;
    // SalesCode_ is the column that ApiCusInfo.getCusSalesCode returns for a linked customer
    // company.
    @Column(name = "主责业务")
    private String SalesCode_;
    @Column(name = "币别")
    private String Currency_;

    /** The price column of the parts (PartInfo) that the customer buys at: 出厂价, 批发价, 零售价, 会员价. */
    public enum OutUPLevelEnum {
        OutUP_, OutUP2_, ListUP_, VipUP_
    }

    public OutUPLevelEnum getOutUPLevel_() {
        // A customer with no level stored is priced at OutUP_, the first constant, so callers need
        // no null check; for example, an empty OutUPLevel_ reads as OutUP_.
        return OutUPLevel_ == null ? OutUPLevelEnum.OutUP_ : OutUPLevel_;
    }

    /** The customer whose prices this one shares; empty when none. */
    public String getCommonCusCode_() {
        return CommonCusCode_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public void setObjType_(String objType_) {
        ObjType_ = objType_;
    }
}
