// Stand-in for the framework: the answer of a call made by a page's script, written as JSON
// {result, message, data}.
package cn.cerc.ui.page;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;

public class ResultMessage {
    private boolean result;
    private String message = "";
    private String data;

    public ResultMessage setResult(boolean result) {
        this.result = result;
        return this;
    }

    public boolean getResult() {
        return result;
    }

    public ResultMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return message;
    }

    /** Data given as JSON text. */
    public ResultMessage setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("result", result);
        map.put("message", message);
        map.put("data", data == null ? null : DataSet.gson().fromJson(data, Object.class));
        return DataSet.gson().toJson(map);
    }
}
