/*
 * Declares support for corporation code 240001 only, and there removes the BOM form's print link
 * that targets TFrmBOM.exportPdf.
 */
package site.obvoro.pdm.custom.book240001;

import cn.cerc.db.core.IHandle;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.pdm.forms.TFrmBOM;

@Component
public class TFrmBOM_240001_new implements TFrmBOM.TFrmBOM_modifyImpl {
    @Override
    public List<String> getSupportCorpList() {
        return List.of("240001");
    }

    @Override
    public void modify_addSheetUrl(IHandle handle, UISheetUrl section) {
        // Both the site and the caption must match, so other links to exportPdf stay.
        section.getUrls().removeIf(item -> item.getSite().equals("TFrmBOM.exportPdf")
                && item.getName().equals("打印BOM表"));
    }
}
