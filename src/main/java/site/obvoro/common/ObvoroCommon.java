package site.obvoro.common;

import java.util.ArrayList;
import java.util.List;

/** Helpers the program's services share. */
public class ObvoroCommon {

    /**
     * The codes of a search text that lists several (split on commas, semicolons or line breaks);
     * an empty list when the text holds one item only.
     */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        if (text == null)
            return items;
        for (String item : text.split("[,，;；\\r\\n]+"))
            if (!item.isBlank())
                items.add(item.trim());
        if (items.size() < 2)
            items.clear();
        return items;
    }
}
