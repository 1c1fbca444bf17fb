/*
 * Looks up one category by its code and copies all of its fields into the head of the returned
 * data set. An unknown code raises WorkingException, and an empty code is rejected in
 * validateHeadIn.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.PartCategoryEntity;

@LastModified(name = "张三", date = "2023-09-04")
@Component
public class SvrPartCategoryDownload
        extends CustomEntityService<SvrPartCategoryDownload.HeadInEntity, EmptyEntity, EmptyEntity, PartCategoryEntity> {

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编码", length = 10)
        String code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 查询编码是否存在
        Optional<PartCategoryEntity> partCategory = EntityQuery.findOne(handle, PartCategoryEntity.class,
                headIn.code_);
        if (partCategory.isEmpty())
            throw new WorkingException("存货分类： %s 不存在！", headIn.code_);
        DataSet dataSet = new DataSet();
        // loadFromEntity copies the entity's fields into head fields of the same names, so callers
        // read code_, name_ and the other fields from the head.
        dataSet.head().loadFromEntity(partCategory.get());
        return dataSet.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        DataValidateException.stopRun("分类编码不允许为空！", Utils.isEmpty(head.code_));
    }
}
