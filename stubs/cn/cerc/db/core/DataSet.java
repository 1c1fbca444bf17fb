// Stand-in for the framework: a list of records with a cursor, a head record and a result state.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public class DataSet implements Iterable<DataRow> {
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .registerTypeHierarchyAdapter(Datetime.class, (com.google.gson.JsonSerializer<Datetime>) (value, type,
                    context) -> new com.google.gson.JsonPrimitive(value.toString()))
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final FieldDefs fields = new FieldDefs();
    private final List<DataRow> records = new ArrayList<>();
    private DataRow head;
    private int recNo = 0;
    private boolean fetching;
    private int state = 0;
    private boolean stateSet;
    private String message;
    private boolean readonly;
    private boolean meta;

    public static Gson gson() {
        return GSON;
    }

    public FieldDefs fields() {
        return fields;
    }

    public DataRow head() {
        if (head == null)
            head = new DataRow();
        return head;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean bof() {
        return recNo < 1;
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        return this;
    }

    public boolean first() {
        fetching = false;
        recNo = records.isEmpty() ? 0 : 1;
        return recNo > 0;
    }

    public boolean last() {
        recNo = records.size();
        return recNo > 0;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    /**
     * Moves to the next record; a pass starts from the first one (after first(), or when the last
     * pass came to its end) and gives false at its end.
     */
    public boolean fetch() {
        if (!fetching) {
            fetching = true;
            recNo = 0;
        }
        if (recNo < records.size()) {
            recNo++;
            return true;
        }
        fetching = false;
        return false;
    }

    public DataRow current() {
        return recNo >= 1 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public DataRow currentRow() {
        return current();
    }

    public DataSet append() {
        DataRow row = new DataRow(this);
        row.setState(DataRowState.Insert);
        records.add(row);
        recNo = records.size();
        return this;
    }

    public DataSet append(DataRow row) {
        append();
        current().copyValues(row);
        return this;
    }

    public DataSet edit() {
        DataRow row = current();
        if (row != null && row.state() == DataRowState.None)
            row.setState(DataRowState.Update);
        return this;
    }

    public void post() {
        DataRow row = current();
        if (row != null)
            row.setState(DataRowState.None);
    }

    public void delete() {
        if (current() == null)
            return;
        // Within a pass the cursor goes back one, so that fetch() goes on with the record after the deleted one.
        records.remove(recNo - 1);
        if (fetching)
            recNo--;
        else if (recNo > records.size())
            recNo = records.size();
    }

    public DataSet clear() {
        fetching = false;
        records.clear();
        recNo = 0;
        return this;
    }

    public DataSet setValue(String field, Object value) {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record");
        if (row.state() == DataRowState.None && !readonly)
            row.setState(DataRowState.Update);
        row.setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        DataRow row = current();
        return row == null ? null : row.getValue(field);
    }

    public String getString(String field) {
        DataRow row = current();
        return row == null ? "" : row.getString(field);
    }

    public int getInt(String field) {
        DataRow row = current();
        return row == null ? 0 : row.getInt(field);
    }

    public long getLong(String field) {
        DataRow row = current();
        return row == null ? 0 : row.getLong(field);
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        DataRow row = current();
        return row == null ? java.math.BigDecimal.ZERO : row.getBigDecimal(field);
    }

    public double getDouble(String field) {
        DataRow row = current();
        return row == null ? 0 : row.getDouble(field);
    }

    public boolean getBoolean(String field) {
        DataRow row = current();
        return row != null && row.getBoolean(field);
    }

    public <E extends Enum<E>> E getEnum(String field, Class<E> clazz) {
        DataRow row = current();
        return row == null ? null : row.getEnum(field, clazz);
    }

    public Datetime getDatetime(String field) {
        DataRow row = current();
        return row == null ? new Datetime("") : row.getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        DataRow row = current();
        return row == null ? new FastDate() : row.getFastDate(field);
    }

    public boolean hasValue(String field) {
        DataRow row = current();
        return row != null && row.hasValue(field);
    }

    /** Finds the first record whose fields (separated by ';') equal the values, and moves to it. */
    public boolean locate(String fieldNames, Object... values) {
        String[] names = fieldNames.split(";");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean found = true;
            for (int j = 0; j < names.length && found; j++)
                found = sameValue(row.getValue(names[j]), values[j]);
            if (found) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        if (a == null || b == null)
            return Objects.equals(a == null ? "" : a.toString(), b == null ? "" : b.toString());
        return a.toString().equals(b.toString());
    }

    /** Appends the records; with acceptHead the source's head values are taken up too. */
    public DataSet appendDataSet(DataSet source, boolean acceptHead) {
        if (acceptHead)
            head().copyValues(source.head());
        return appendDataSet(source);
    }

    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().copyValues(row);
        }
        return this;
    }

    /** Copies the values of the row into the current record. */
    public DataSet copyRecord(DataRow source) {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record");
        row.copyValues(source);
        return this;
    }

    /** Copies into the current record the named fields of the row; every field of it when none is named. */
    public DataSet copyRecord(DataRow source, String... fields) {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record");
        if (fields.length == 0)
            row.copyValues(source);
        for (String field : fields)
            if (source.has(field))
                row.setValue(field, source.getValue(field));
        return this;
    }

    /** Appends a record and gives it. */
    public DataRow createDataRow() {
        append();
        return current();
    }

    /** Copies into the current record the values of the row whose fields stand among the given ones. */
    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record");
        for (var entry : source.items().entrySet())
            if (defs.exists(entry.getKey()))
                row.setValue(entry.getKey(), entry.getValue());
        return this;
    }

    /** Copies into the current record the source fields, each under the target field of the same place. */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        DataRow row = current();
        if (row == null)
            throw new IllegalStateException("no current record");
        for (int i = 0; i < sourceFields.length; i++)
            row.setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** Sorts the records by the fields, each compared as numbers when both are numbers, else as text. */
    public DataSet setSort(String... fieldNames) {
        records.sort((a, b) -> {
            for (String item : fieldNames) {
                // "Field DESC" sorts from the largest; numbers written as text compare as numbers
                String[] parts = item.trim().split("\\s+");
                String field = parts[0];
                int sign = parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? -1 : 1;
                Object x = a.getValue(field), y = b.getValue(field);
                String sx = a.getString(field), sy = b.getString(field);
                int result = x instanceof Number && y instanceof Number
                        ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                        : Utils.isNumeric(sx) && Utils.isNumeric(sy)
                                ? Double.compare(Double.parseDouble(sx), Double.parseDouble(sy))
                                : sx.compareTo(sy);
                if (result != 0)
                    return sign * result;
            }
            return 0;
        });
        first();
        return this;
    }

    /** Its records are a finished result: nothing writes them back. */
    public DataSet disableStorage() {
        for (DataRow row : records)
            row.setState(DataRowState.None);
        return this;
    }

    /** In meta mode the fields and their titles go out with the records (json). */
    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    public boolean meta() {
        return meta;
    }

    public DataSet setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean readonly() {
        return readonly;
    }

    public int state() {
        return state;
    }

    /** Whether a state was given (setState, setOk or setError), not left at its start. */
    public boolean stateSet() {
        return stateSet;
    }

    public DataSet setState(int state) {
        this.state = state;
        this.stateSet = true;
        return this;
    }

    public DataSet setOk() {
        return setState(1);
    }

    public DataSet setError() {
        return setState(0);
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return new ArrayList<>(records).iterator();
    }

    /** Writes {state, message, head, body} with body as a list of records. */
    private java.util.function.Function<DataSet, String> jsonWriter;

    /** How the answer of a service call is written, when the service writes its own. */
    public DataSet setJsonWriter(java.util.function.Function<DataSet, String> jsonWriter) {
        this.jsonWriter = jsonWriter;
        return this;
    }

    /** The answer of a service call: what the service writes, else json(). */
    public String answer() {
        return jsonWriter != null ? jsonWriter.apply(this) : json();
    }

    public String json() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("state", state);
        map.put("message", message);
        map.put("head", head == null ? Map.of() : head.items());
        List<Map<String, Object>> body = new ArrayList<>();
        for (DataRow row : records)
            body.add(row.items());
        map.put("body", body);
        if (meta) {
            List<Map<String, Object>> metas = new ArrayList<>();
            for (String field : fields) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("code", field);
                item.put("name", fields.get(field).name());
                metas.add(item);
            }
            map.put("meta", metas);
        }
        return GSON.toJson(map);
    }

    public DataSet setJson(String json) {
        clear();
        if (json == null || json.isBlank())
            return this;
        Map<String, Object> map = GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        if (map.get("state") instanceof Number)
            state = ((Number) map.get("state")).intValue();
        if (map.get("message") != null)
            message = map.get("message").toString();
        if (map.get("head") instanceof Map)
            ((Map<?, ?>) map.get("head")).forEach((k, v) -> head().setValue(k.toString(), v));
        if (map.get("body") instanceof List) {
            for (Object item : (List<?>) map.get("body")) {
                append();
                ((Map<?, ?>) item).forEach((k, v) -> current().setValue(k.toString(), v));
                current().setState(DataRowState.None);
            }
        }
        first();
        return this;
    }

    public static DataSet fromJson(String json) {
        return new DataSet().setJson(json);
    }

    @Override
    public String toString() {
        return json();
    }
}
