package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/** The section of the tool bar with the export links. */
public class UISheetExportUrl extends UISheetUrl {

    public UISheetExportUrl(UIComponent owner) {
        super(owner);
        setCaption("数据导出");
    }
}
