// Stand-in for the framework: objects as JSON.
package cn.cerc.local.tool;

import cn.cerc.db.core.DataSet;

public class JsonTool {

    public static String toJson(Object value) {
        return DataSet.gson().toJson(value);
    }
}
