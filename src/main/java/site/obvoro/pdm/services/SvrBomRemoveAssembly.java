/*
 * Deletes the level-one BOM rows of one document number whose genre field is not blank, inside a
 * single transaction, and returns an OK result. Rows with a blank genre are kept.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.BomL1Entity;

@Component
@LastModified(main = "张三", name = "张三", date = "2024-03-25")
public class SvrBomRemoveAssembly extends CustomEntityService<SvrBomRemoveAssembly.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static class HeadInEntity extends CustomEntity {
        /**
         * Document number used as the key for opening the BOM rows; it is declared required, with
         * at most 20 characters.
         */
        @Column(name = "单据编号", length = 20, nullable = false)
        private String TBNo_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        try (Transaction tx = new Transaction(handle)) {
            // Loads every level-one row of the document and removes each one whose getGenre_()
            // holds text; null or whitespace-only values count as blank, so those rows survive.
            EntityMany.open(handle, BomL1Entity.class, headIn.TBNo_)
                    .deleteIf(item -> !Utils.isBlank(item.getGenre_()));
            // The deletions are committed together only here; an exception thrown earlier leaves
            // the block before commit.
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
