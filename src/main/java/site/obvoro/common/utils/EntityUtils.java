package site.obvoro.common.utils;

import java.util.Optional;

import javax.persistence.Column;

/** What the entities declare of their fields. */
public class EntityUtils {

    /** The length the entity declares for the field (@Column length), when it declares one. */
    public static Optional<Integer> getEntityFieldLength(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Column column = c.getDeclaredField(fieldName).getAnnotation(Column.class);
                // 255 is the length a column takes when it declares none
                return column == null || column.length() == 255 ? Optional.empty() : Optional.of(column.length());
            } catch (NoSuchFieldException e) {
                // the field stands in a parent class
            }
        }
        return Optional.empty();
    }
}
