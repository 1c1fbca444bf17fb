package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The purchase receipt line (TBNo_, It_) a security code of a part came in with. */
@Entity
@Table(name = "partbarcode")
@EntityKey(fields = { "CorpNo_", "Barcode_" }, corpNo = true)
public class Partbarcode extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "条码")
    private String Barcode_;
    @Column(name = "单号")
    private String TBNo_;
    @Column(name = "单序")
    private Integer It_;

    public void setIt_(Integer it_) {
        It_ = it_;
    }
}
