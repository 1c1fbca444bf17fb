// Stand-in for the framework: makes the items of a search form.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public FormSearchTextButton getSearchTextButton() {
        return new FormSearchTextButton();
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
}
