/*
 * Updates the name, serial number length and remark of an existing category found by code, and the
 * code itself never changes. An unknown code throws. A category whose last_code_ is non-zero keeps
 * its serial number length, and asking for a different one throws. The updated row is returned as
 * the result data set.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.PartCategoryEntity;

@LastModified(name = "张三", date = "2023-09-01")
@Component
public class SvrPartCategoryModify
        extends CustomEntityService<SvrPartCategoryModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编号", length = 10)
        private String code_;
        @Column(name = "分类名称", length = 30)
        private String name_;
        @Column(name = "流水号长度", length = 11)
        private Integer serial_no_length_;
        @Column(name = "备注", length = 100)
        private String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        String code = headIn.code_;
        // isEmptyThrow stops the service when no category has this code, so get() below always has
        // an entity.
        EntityOne<PartCategoryEntity> entity = EntityOne.open(handle, PartCategoryEntity.class, code)
                .isEmptyThrow(() -> new WorkingException("分类编号： %s 不存在！", code));
        PartCategoryEntity partCategory = entity.get();
        // 分类已被使用时，流水号长度不能修改
        if (partCategory.getSerial_no_length_() != headIn.serial_no_length_
                && partCategory.getLast_code_() != 0)
            throw new WorkingException("分类编号： %s 已经被使用，不允许修改流水号长度！", code);
        // update applies the new field values to the loaded entity and saves them, and its data
        // set becomes the service result.
        return entity.update(item -> {
            item.setName_(headIn.name_);
            item.setSerial_no_length_(headIn.serial_no_length_);
            item.setRemark_(headIn.remark_);
        }).dataSet().disableStorage().setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // A null serial number length is rejected here, so process always receives a value of at
        // least 1.
        DataValidateException.stopRun("分类编号不能为空！", Utils.isEmpty(head.code_));
        DataValidateException.stopRun("流水号长度不能为空和不能小于1！",
                head.serial_no_length_ == null || head.serial_no_length_ < 1);

    }
}
