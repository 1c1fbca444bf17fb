/*
 * Payload for the attachment-change notice queue: the part that changed and whether an attachment
 * was added or deleted.
 */
package site.obvoro.pdm.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

// 商品更新附件时发送采购消息通知
public class PartAccessoryChangeSendMsgData extends CustomMessageData {
    // 商品编号
    private String partCode;
    // 商品附件操作事件
    private OperateType operateType;

    /**
     * The constant name is shown to users as the operation text in the notice.
     */
    public enum OperateType {
        删除,
        新增
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public OperateType getOperateType() {
        return operateType;
    }

    public void setOperateType(OperateType operateType) {
        this.operateType = operateType;
    }
}
