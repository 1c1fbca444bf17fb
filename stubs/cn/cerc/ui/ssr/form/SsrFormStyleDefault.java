// Stand-in for the framework: makes the items of a search form.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrFormStyleDefault {

    public FormSearchTextButton getSearchTextButton() {
        return new FormSearchTextButton();
    }

    /** The search button; the form writes it where it stands. */
    public FormSubmitButton getSubmitButton() {
        return new FormSubmitButton();
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    public FormBooleanField getBoolean(String title, String field) {
        return new FormBooleanField(title, field);
    }

    public FormDateRangeField getDateRange(String title, String fieldFrom, String fieldTo) {
        return new FormDateRangeField(title, fieldFrom, fieldTo);
    }

    public FormStringField getCodeName(String title, String field, String dialog) {
        return new FormStringField(title, field).dialog(dialog);
    }

    /** The picker given as its function and the values it takes. */
    public FormStringField getCodeName(String title, String field, String[] dialog) {
        return getCodeName(title, field, String.join(",", dialog));
    }

    public FormStringField getNumber(String title, String field) {
        return new FormStringField(title, field).type("number");
    }

    public FormDateField getDate(String title, String field) {
        return new FormDateField(title, field);
    }

    public FormDatetimeField getDatetime(String title, String field) {
        return new FormDatetimeField(title, field);
    }

    /** A field posted with the form but not shown. */
    public SsrBlock getHiddenField(String title, String field) {
        return new SsrBlock(title, field) {
            @Override
            public void outputForm(HtmlWriter out, DataRow row) {
                out.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(field),
                        HtmlWriter.escape(row == null ? "" : row.getString(field)));
            }
        };
    }
}
