package site.obvoro.common.pdm.entity;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A part (商品资料) of a company. */
@Entity
@Table(name = "PartInfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class PartinfoEntity extends CustomEntity {
    private String CorpNo_;
    private String Code_;
    private String ModelCode_;

    public void setModelCode_(String modelCode_) {
        ModelCode_ = modelCode_;
    }
}
