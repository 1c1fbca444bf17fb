package site.obvoro.common.ui;

import cn.cerc.ui.ssr.core.SsrBlock;

/** The status choice of a document search: all in force (-2), draft (0), in force (1), voided (-1). */
public class StatusField {

    public static SsrBlock get(String field) {
        return new SsrBlock("单据状态", field).toMap("-2", "所有有效").toMap("0", "草稿").toMap("1", "已生效")
                .toMap("-1", "已作废");
    }
}
