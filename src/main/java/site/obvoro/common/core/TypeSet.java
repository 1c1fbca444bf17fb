package site.obvoro.common.core;

import java.util.LinkedHashMap;
import java.util.Map;

/** The names of the codes the program uses. */
public class TypeSet {

    /** The kinds of a part (Classify_): a plain part, a model, a subitem of a model. */
    public static Map<String, String> getClassify() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "普通商品");
        items.put("1", "商品型号");
        items.put("2", "型号子项");
        return items;
    }
}
