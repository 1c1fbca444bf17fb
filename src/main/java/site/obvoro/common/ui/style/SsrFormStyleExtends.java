package site.obvoro.common.ui.style;

import cn.cerc.ui.ssr.form.FormSearchTextButton;
import cn.cerc.ui.ssr.form.FormStringField;

/** Search form items of the program beyond the framework's own. */
public class SsrFormStyleExtends {

    /** The search box of the text field, with its button and the field of the number of records to load. */
    public FormSearchTextButton getCustomSearchButton(FormStringField field, String maxRecord) {
        return new FormSearchTextButton().field(field.field()).maxRecord(maxRecord).autofocus(field.autofocus());
    }

    /** The search box of the text field, with its button. */
    public FormSearchTextButton getCustomSearchButton(FormStringField field) {
        return getCustomSearchButton(field, null);
    }
}
