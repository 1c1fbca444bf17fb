/*
 * Returns the child categories of the category code given in the head. A missing code is treated
 * as an empty string, which selects the rows stored with an empty parent_code_, the top-level
 * categories as the append service saves them.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.entity.PartCategoryEntity;

@LastModified(name = "张三", date = "2023-10-12")
@Component
public class SvrPartCategoryDialog
        extends CustomEntityService<SvrPartCategoryDialog.HeadInEntity, EmptyEntity, EmptyEntity, PartCategoryEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编码", length = 10)
        String code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        String code = headIn.code_ == null ? "" : headIn.code_;
        return EntityQuery.findDataSet(handle, PartCategoryEntity.class, where -> {
            where.eq("parent_code_", code);
        }).setOk();
    }

}
