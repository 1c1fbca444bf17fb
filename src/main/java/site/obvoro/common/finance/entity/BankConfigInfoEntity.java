/*
 * Maps a row of scmbankconfig, keyed by company and the account's short name Name_. The row holds
 * the name of a configuration class and its settings as text. Only setters are given, so the class
 * fills rows and reads none back.
 */
package site.obvoro.common.finance.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** How the program links to a bank account: the class that talks to the bank and its settings. */
@Entity
@Table(name = "scmbankconfig")
@EntityKey(fields = { "CorpNo_", "Name_" }, corpNo = true)
public class BankConfigInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "帐户简称")
    private String Name_;
    // ConfigClass_ is plain text; nothing here checks that it names a loadable class.
    @Column(name = "配置类")
    private String ConfigClass_;
    @Column(name = "配置内容")
    private String ConfigContent_;

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setConfigClass_(String ConfigClass_) {
        this.ConfigClass_ = ConfigClass_;
    }

    public void setConfigContent_(String ConfigContent_) {
        this.ConfigContent_ = ConfigContent_;
    }
}
