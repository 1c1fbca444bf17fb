/*
 * Returns categories whose code, name or remark matches the search text through like, or all
 * categories when the text is empty, sorted by code_.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.entity.PartCategoryEntity;

@LastModified(name = "张三", date = "2023-09-01")
@Component
public class SvrPartCategorySearch
        extends CustomEntityService<SvrPartCategorySearch.HeadInEntity, EmptyEntity, EmptyEntity, PartCategoryEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "查询条件", length = 100)
        String search_text_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        String searchText = headIn.search_text_;
        DataSet dataSet = EntityQuery.findDataSet(handle, PartCategoryEntity.class, where -> {
            // An empty search text adds no condition, so every category is returned.
            if (!Utils.isEmpty(searchText)) {
                where.AND().like("code_", searchText).or().like("name_", searchText).or().like("remark_", searchText);
            }
        });
        // Sorts the loaded rows by code_ in memory, so children follow their parent because each
        // child code starts with its parent's code.
        dataSet.setSort("code_");
        return dataSet.setOk();
    }
}
