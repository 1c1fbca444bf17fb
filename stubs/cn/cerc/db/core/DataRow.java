// Stand-in for the framework: one record of named values.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one record as an ordered map of field values, together with a field list, an optional
 * owning DataSet and a save state. Every setValue adds its field to the field list and stores a
 * BigDecimal as a double. The typed getters convert on read whatever value is stored, whether
 * number, boolean, enum or text, and an empty or missing value gives 0, false or "". While the
 * state is Update, setValue records each field's first earlier value in delta, which getOldValue
 * reads. setState clears delta when the state moves into Update from another state, and again on
 * None.
 */
public class DataRow {
    private final Map<String, Object> items = new LinkedHashMap<>();
    private final Map<String, Object> delta = new HashMap<>();
    private final FieldDefs fields;
    private DataSet dataSet;
    private DataRowState state = DataRowState.None;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    /** A record of those fields, all empty. */
    public DataRow(FieldDefs fields) {
        this.fields = new FieldDefs();
        for (String field : fields)
            this.fields.add(field);
    }

    public DataRow(DataSet dataSet) {
        this.dataSet = dataSet;
        this.fields = dataSet.fields();
    }

    public static DataRow of(Object... args) {
        if (args.length % 2 != 0)
            throw new IllegalArgumentException("DataRow.of takes field and value pairs");
        DataRow row = new DataRow();
        for (int i = 0; i < args.length; i += 2)
            row.setValue((String) args[i], args[i + 1]);
        return row;
    }

    public DataRow setValue(String field, Object value) {
        if (field == null || field.isEmpty())
            throw new IllegalArgumentException("field is empty");
        if (value instanceof BigDecimal)
            value = ((BigDecimal) value).doubleValue();
        fields.add(field);
        if (state == DataRowState.Update && !delta.containsKey(field))
            delta.put(field, items.get(field));
        items.put(field, value);
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public String getString(String field) {
        Object value = items.get(field);
        if (value == null)
            return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return String.valueOf((long) d);
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean)
            return (Boolean) value ? "true" : "false";
        return value.toString();
    }

    public int getInt(String field) {
        return (int) getLong(field);
    }

    public long getLong(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof Enum)
            return ((Enum<?>) value).ordinal();
        String text = getString(field).trim();
        if (text.isEmpty())
            return 0;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(text);
        }
    }

    public java.math.BigDecimal getBigDecimal(String field) {
        return java.math.BigDecimal.valueOf(getDouble(field)).stripTrailingZeros();
    }

    public java.math.BigInteger getBigInteger(String field) {
        return java.math.BigInteger.valueOf(getLong(field));
    }

    /** The value rounded as Utils.roundTo does with the scale (-2: two decimals). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public double getDouble(String field) {
        Object value = items.get(field);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        String text = getString(field).trim();
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        String text = getString(field).trim().toLowerCase();
        return "true".equals(text) || "1".equals(text) || "on".equals(text) || "yes".equals(text);
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        return value instanceof Datetime item ? item : new Datetime(getString(field));
    }

    public FastDate getFastDate(String field) {
        return getDatetime(field).toFastDate();
    }

    /** The enum constant of the field: by its ordinal when a number, else by its name; null when empty. */
    public <E extends Enum<E>> E getEnum(String field, Class<E> clazz) {
        if (!hasValue(field))
            return null;
        String text = getString(field);
        if (text.matches("\\d+"))
            return clazz.getEnumConstants()[Integer.parseInt(text)];
        return Enum.valueOf(clazz, text);
    }

    /** The field stands and holds a value that is not empty. */
    public boolean hasValue(String field) {
        Object value = items.get(field);
        return value != null && !"".equals(value.toString());
    }

    public boolean has(String field) {
        return items.containsKey(field);
    }

    public boolean exists(String field) {
        return fields.exists(field);
    }

    public FieldDefs fields() {
        return fields;
    }

    public int size() {
        return items.size();
    }

    public Map<String, Object> items() {
        return items;
    }

    /** Sets the fields of the entity into the record. */
    public DataRow loadFromEntity(Object entity) {
        cn.cerc.mis.ado.EntityHelper.of(entity.getClass()).toDataRow(entity, this);
        return this;
    }

    public DataRow copyValues(DataRow source) {
        for (var entry : source.items.entrySet())
            setValue(entry.getKey(), entry.getValue());
        return this;
    }

    /** Copies the values of those fields (empty where the source has none). */
    public DataRow copyValues(DataRow source, FieldDefs defs) {
        return copyValues(source, defs.names().toArray(new String[0]));
    }

    /** A new entity of the class with the values of this record, tied to no table record. */
    public <T> T asEntity(Class<T> clazz) {
        return cn.cerc.mis.ado.EntityHelper.of(clazz).asEntity(this);
    }

    public DataRow copyValues(DataRow source, String... fieldNames) {
        for (String field : fieldNames)
            setValue(field, source.getValue(field));
        return this;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public DataRowState state() {
        return state;
    }

    public DataRow setState(DataRowState state) {
        if (state == DataRowState.Update && this.state != DataRowState.Update)
            delta.clear();
        this.state = state;
        if (state == DataRowState.None)
            delta.clear();
        return this;
    }

    /** The values the fields held before this row was edited. */
    public Map<String, Object> delta() {
        return delta;
    }

    public Object getOldValue(String field) {
        return delta.containsKey(field) ? delta.get(field) : items.get(field);
    }

    public String json() {
        return DataSet.gson().toJson(items);
    }

    @Override
    public String toString() {
        return json();
    }

    /** Empties the record: no fields, no changes. */
    public DataRow clear() {
        items.clear();
        delta.clear();
        return this;
    }
}
