package site.obvoro.common.core.entity;

/** The sizes a material use formula is written with: L for 长, W for 宽 and H for 高. */
public enum FieldTypeEnum {
    长("L"), 宽("W"), 高("H");

    private final String field;

    FieldTypeEnum(String field) {
        this.field = field;
    }

    /** The letter of the size in a formula. */
    public String getField() {
        return field;
    }
}
