/*
 * Sales-platform constants whose numeric keys are their ordinal positions, with lookups from a key
 * to a name and to an ordered map of keys to names.
 */
package site.obvoro.pdm.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台常量
 */
public enum MallShopChannel {

    // 主键资料
    淘宝, 天猫, 京东, 拼多多;

    private static final Logger log = LoggerFactory.getLogger(MallShopChannel.class);

    // 测试
    public static void main(String[] args) {
        for (MallShopChannel k : MallShopChannel.values()) {
            log.info("{}-{}", k.ordinal(), k.name());
        }
    }

    // 根据主键得到内容
    public static String getName(int key) {
        // Any key with no matching ordinal, including negatives, returns the empty string.
        String name = "";
        for (MallShopChannel k : MallShopChannel.values()) {
            // Keys are declaration positions, so key 2 gives 京东, and reordering the constants
            // changes every key.
            if (k.ordinal() == key) {
                name = k.name();
                break;
            }
        }
        return name;
    }

    public static Map<Integer, String> getItems() {
        Map<Integer, String> items = new LinkedHashMap<>();
        for (MallShopChannel item : MallShopChannel.values()) {
            items.put(item.ordinal(), item.name());
        }
        return items;
    }
}
