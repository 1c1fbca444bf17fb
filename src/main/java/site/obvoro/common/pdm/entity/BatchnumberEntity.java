/*
 * Maps one production batch row of the BatchNumber table for writing: callers fill it through
 * setters only, and the entity key pairs the company with the batch number, so a batch number
 * names one batch within a company.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A production batch of a part, whose serial numbers stand in PartUnique. */
@Entity
@Table(name = "BatchNumber")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
public class BatchnumberEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "生产批号")
    private String TBNo_;
    @Column(name = "商品编号")
    private String PartCode_;
    @Column(name = "生产日期")
    private Datetime ProduceDate_;
    // Num_ is an Integer wrapper, so an unset quantity stays null rather than 0.
    @Column(name = "生产数量")
    private Integer Num_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setTBNo_(String tBNo_) {
        TBNo_ = tBNo_;
    }

    public void setPartCode_(String partCode_) {
        PartCode_ = partCode_;
    }

    public void setProduceDate_(Datetime produceDate_) {
        ProduceDate_ = produceDate_;
    }

    public void setNum_(Integer num_) {
        Num_ = num_;
    }
}
