/*
 * Maps a row of AccType2, one account keyed by company and account code, of which only the name
 * can be read. TAppAccType2.Delete works on the same table through a query rather than through
 * this class.
 */
package site.obvoro.common.finance.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** An account of the chart of accounts. */
@Entity
@Table(name = "AccType2")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class Acctype2Entity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "科目代码")
    private String Code_;
    @Column(name = "科目名称")
    private String Name_;

    public String getName_() {
        return Name_;
    }
}
