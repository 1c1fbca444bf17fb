/*
 * Adds one part category to t_part_category. A top-level category uses its two-digit code from
 * input as given. A child's code is the parent code plus a two-digit suffix, either given or one
 * past the highest sibling code, and the parent must exist with a zero last_code_. The row is
 * inserted only when the lookup for an existing code or name finds nothing, and the computed code
 * is returned in the head field code_.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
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

@LastModified(name = "张三", date = "2023-09-04")
@Component
public class SvrPartCategoryAppend
        extends CustomEntityService<SvrPartCategoryAppend.HeadInEntity, EmptyEntity, EmptyEntity, PartCategoryEntity> {

    /**
     * validateHeadIn limits these fields: code_ is exactly two characters when present,
     * parent_code is at most four, name_ is required, and serial_no_length_ is at least 1.
     */
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编号", length = 10)
        private String code_;
        @Column(name = "上级分类编号", length = 10)
        private String parent_code;
        @Column(name = "分类名称", length = 30)
        private String name_;
        @Column(name = "流水号长度", length = 11)
        private Integer serial_no_length_;
        @Column(name = "备注", length = 100)
        private String remark_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws ServiceException {
        // 编号计算
        String code = headIn.code_;
        // A null parent becomes an empty string, so the concatenations and queries below never see
        // null, and top-level rows are stored with an empty parent_code_.
        String parentCode = headIn.parent_code == null ? "" : headIn.parent_code;
        if (!Utils.isEmpty(parentCode)) {
            code = parentCode;
            // 上级分类是否可用
            EntityOne<PartCategoryEntity> parentCategory = EntityOne.open(handle, PartCategoryEntity.class,
                    parentCode);
            Integer lastCode = parentCategory
                    .getElseThrow(() -> new WorkingException("分类编码： %s 不存在！", parentCode))
                    .getLast_code_();
            // A parent with a non-zero last_code_ cannot take new child categories.
            if (lastCode != 0)
                throw new WorkingException("上级分类： %s 已经被使用，不允许增加分类！", parentCode);
            // 查询同级分类编码最大值
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select max(code_) as code_ from %s", "t_part_category");
            query.add("where corp_no_='%s' and parent_code_='%s'", handle.getCorpNo(), parentCode);
            query.openReadonly();
            String maxCode = query.getString("code_");
            // A given code_ overrides the sequence, for example parent 01 with code_ 05 gives
            // 0105.
            if (!Utils.isEmpty(headIn.code_)) {
                code = parentCode.concat(headIn.code_);
            } else if (Utils.isEmpty(maxCode)) {
                // 默认第一个分类编号
                code = parentCode.concat("01");
            } else {
                // Takes the last two characters of the highest sibling code and adds one, for
                // example parent 01 with maximum 0107 gives 08 and code 0108. After 0199 the
                // result would be 100, which is rejected.
                int i = Integer.parseInt(maxCode.substring(maxCode.length() - 2)) + 1;
                if (i > 99)
                    throw new WorkingException("分类编码超过最大长度！");
                code = parentCode.concat(String.format("%02d", i));
            }
        }

        // 分类编码或名称存在性校验与新增
        String code_ = code;
        String name = headIn.name_;
        // The lookup matches code_, or parent_code_ and name_, as chained here. A hit throws
        // through isPresentThrow, and otherwise orElseInsert fills and saves a new entity.
        var open = EntityOne.open(handle, PartCategoryEntity.class, where -> {
            where.eq("code_", code_).or().eq("parent_code_", parentCode).and().eq("name_", name);
        });
        open.isPresentThrow(() -> new WorkingException("分类 %s ： %s 编码或名称已存在！", name, code_))
                .orElseInsert(item -> {
                    item.setCode_(code_);
                    item.setName_(headIn.name_);
                    item.setSerial_no_length_(headIn.serial_no_length_);
                    // A new category starts with last_code_ 0, which the parent check above
                    // requires before children can be added under it.
                    item.setLast_code_(0);
                    item.setParent_code_(parentCode);
                    item.setRemark_(headIn.remark_);
                });

        // 返回数据
        DataSet dataSet = new DataSet();
        dataSet.head().setValue("code_", code);
        return dataSet.setOk();
    }

    /**
     * Rejects input with neither a code nor a parent, a code that is not two characters, a parent
     * code longer than four characters, an empty name, or a serial number length that is missing
     * or below 1.
     */
    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        DataValidateException.stopRun("分类编号不能为空！",
                Utils.isEmpty(head.code_) && Utils.isEmpty(head.parent_code));
        DataValidateException.stopRun("分类编号必须等于2位数！",
                !Utils.isEmpty(head.code_) && head.code_.length() != 2);
        DataValidateException.stopRun("上级分类编号长度异常！",
                !Utils.isEmpty(head.parent_code) && head.parent_code.length() > 4);
        DataValidateException.stopRun("分类名称不能为空！", Utils.isEmpty(head.name_));
        DataValidateException.stopRun("流水号长度不能为空和不能小于1！",
                head.serial_no_length_ == null || head.serial_no_length_ < 1);
    }
}
