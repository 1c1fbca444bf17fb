package site.obvoro.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** The status of a document (Status_): by its number. */
public enum TBStatusEnum {
    未生效, 已生效, 已送签, 已作废;

    /** The statuses a search offers: -2 stands for all but 已作废, an empty value for all. */
    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        statusMap.put("", "全部");
        statusMap.put("-2", "未作废");
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
