package site.obvoro.common.ecn.entity;

/** A line of an engineering change (ECN): what the line does to a material list. */
public class ECNChangeBEntity {

    /** What a change line does: the line as it stood, a changed quantity, a material added, deleted or replaced. */
    public enum OperaTypeEnum {
        原始数据, 数据变更, 新增材料, 删除材料, 替换材料
    }
}
