package site.obvoro.common.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;

/** A dashboard card: a service whose records a chart or a table of the dashboard shows. */
public interface IVuiReport {

    /** The fields of the card's output entity and their titles (the name of their @Column), in order. */
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Column column = field.getAnnotation(Column.class);
            items.put(field.getName(), column != null && !column.name().isEmpty() ? column.name() : field.getName());
        }
        return items;
    }
}
