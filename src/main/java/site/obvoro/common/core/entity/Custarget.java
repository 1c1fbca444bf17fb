/*
 * Maps a customer's sales target for one year, keyed by company, year and customer code, with the
 * responsible salesperson and the target amount. Only SalesCode_ has a setter here.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The sales target of a customer for a year, with the salesperson who answers for it. */
@Entity
@Table(name = "custarget")
@EntityKey(fields = { "CorpNo_", "Year_", "CusCode_" }, corpNo = true)
public class Custarget extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "年份")
    private Integer Year_;
    @Column(name = "客户代码")
    private String CusCode_;
    @Column(name = "业务代码")
    private String SalesCode_;
    @Column(name = "目标金额")
    private Double Target_;

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }
}
