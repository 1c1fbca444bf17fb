// Stand-in for the framework: makes the items of a search form.
package cn.cerc.ui.ssr.form;

public class SsrFormStyleDefault {

    public FormSearchTextButton getSearchTextButton() {
        return new FormSearchTextButton();
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }
}
