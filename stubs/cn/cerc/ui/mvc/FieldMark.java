// Stand-in for the framework: a term a field is marked with, whose wording a company may change.
package cn.cerc.ui.mvc;

public record FieldMark(String key) {

    public static FieldMark get(String key) {
        return new FieldMark(key);
    }
}
