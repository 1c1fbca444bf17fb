// Stand-in for the framework: a date item of a search form, of a kind (date, year and month, ...).
package cn.cerc.ui.ssr.form;

public class FormDatetimeField extends FormStringField {
    private DatetimeKindEnum kind = DatetimeKindEnum.Date;

    public FormDatetimeField(String title, String field) {
        super(title, field);
    }

    public FormDatetimeField setKind(DatetimeKindEnum kind) {
        this.kind = kind;
        return this;
    }

    public FormDatetimeField pattern(String pattern) {
        patten(pattern);
        return this;
    }
}
