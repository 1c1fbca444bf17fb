package site.obvoro.common.core.entity;

/** The sizes a material use formula is written with: 长, 宽 and 高 stand in it as themselves. */
public enum FieldTypeEnum {
    长, 宽, 高;

    /** The text of the size in a formula. */
    public String getField() {
        return name();
    }
}
