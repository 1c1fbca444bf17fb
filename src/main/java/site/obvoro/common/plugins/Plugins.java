package site.obvoro.common.plugins;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.parts.UISheetUrl;

/** The print entries of a document page: its PDF of the document (the form's printPDF + kind). */
public class Plugins {

    public static void attachPrint(IForm form, UISheetUrl section, String tbNo, String printClass, String status,
            String funcCode) {
        String tb = tbNo.length() >= 2 ? tbNo.substring(0, 2) : tbNo;
        section.addUrl().setName("打印").setSite(String.format("%s.printPDF%s?tbNo=%s", form.getClass().getSimpleName(), tb, tbNo));
    }
}
