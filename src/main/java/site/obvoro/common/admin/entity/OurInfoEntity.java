/*
 * Maps the ourinfo table keyed by CorpNo_ alone, so one row stands for one company. It has getters
 * for the short name, full name, industry and industry code, and no setters.
 */
package site.obvoro.common.admin.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A company that uses the program, with the industry its part classes come from. */
@Entity
@Table(name = "ourinfo")
@EntityKey(fields = { "CorpNo_" }, corpNo = true)
public class OurInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "公司简称")
    private String ShortName_;
    @Column(name = "公司名称")
    private String Name_;
    @Column(name = "所属行业")
    private String Industry_;
    // IndustryCode_ is kept next to the Industry_ text, and each has its own getter.
    @Column(name = "行业代码")
    private String IndustryCode_;

    public String getIndustryCode_() {
        return IndustryCode_;
    }

    public String getIndustry_() {
        return Industry_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    public String getName_() {
        return Name_;
    }
}
