// Stand-in for the framework: a DataSet over a Mongo collection, opened by SQL-like text
// ("select * from coll where a='x' and b=1 and c in ('y','z')", a text escaped as Utils.safeString does);
// posted and deleted records are written back.
package cn.cerc.db.mongo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataRowState;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public class MongoQuery extends DataSet {
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHERE = Pattern.compile("\\bwhere\\s+(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*(?:'((?:[^'\\\\]|''|\\\\.)*)'|(-?\\d+(?:\\.\\d+)?))");
    private static final Pattern ESCAPE = Pattern.compile("''|\\\\(.)");
    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
    private final IHandle handle;
    private final StringBuilder text = new StringBuilder();

    public MongoQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public MongoQuery add(String format, Object... args) {
        text.append(args.length == 0 ? format : String.format(format, args)).append(" ");
        return this;
    }

    private MongoCollection<Document> collection() {
        Matcher m = FROM.matcher(text);
        if (!m.find())
            throw new IllegalStateException("no collection in: " + text);
        return MongoConfig.database().getCollection(m.group(1));
    }

    private Document filter() {
        Document filter = new Document();
        Matcher where = WHERE.matcher(text);
        if (where.find()) {
            Matcher m = CONDITION.matcher(where.group(1));
            while (m.find()) {
                if (m.group(2) != null)
                    filter.append(m.group(1), ESCAPE.matcher(m.group(2))
                            .replaceAll(e -> Matcher.quoteReplacement(e.group(1) != null ? e.group(1) : "'")));
                else if (m.group(3).contains("."))
                    filter.append(m.group(1), Double.parseDouble(m.group(3)));
                else
                    filter.append(m.group(1), Long.parseLong(m.group(3)));
            }
            Matcher in = IN.matcher(where.group(1));
            while (in.find()) {
                List<String> values = new ArrayList<>();
                for (String item : in.group(2).split(","))
                    if (!item.isBlank())
                        values.add(item.trim().replaceAll("^'|'$", "").replace("''", "'"));
                filter.append(in.group(1), new Document("$in", values));
            }
        }
        return filter;
    }

    public MongoQuery open() {
        super.clear();
        for (Document doc : collection().find(filter())) {
            append();
            DataRow row = current();
            for (Map.Entry<String, Object> entry : doc.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof ObjectId id)
                    value = id.toHexString();
                row.setValue(entry.getKey(), value instanceof List<?> list ? new ArrayList<Object>(list) : value);
            }
            row.setState(DataRowState.None);
        }
        first();
        return this;
    }

    /** The list that the field of the current record holds, made when it holds none; changes stay in the record. */
    @SuppressWarnings("unchecked")
    public List<Object> assignList(String field) {
        Object value = getValue(field);
        if (value instanceof List<?>)
            return (List<Object>) value;
        List<Object> list = new ArrayList<>();
        setValue(field, list);
        return list;
    }

    private static Document toDocument(DataRow row) {
        Document doc = new Document();
        for (Map.Entry<String, Object> entry : row.items().entrySet()) {
            Object value = entry.getValue();
            if ("_id".equals(entry.getKey()))
                continue;
            if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof List<?> || value instanceof java.util.Date))
                value = value.toString();
            doc.append(entry.getKey(), value);
        }
        return doc;
    }

    @Override
    public void post() {
        DataRow row = current();
        if (row == null)
            return;
        if (row.state() == DataRowState.Insert) {
            Document doc = toDocument(row);
            collection().insertOne(doc);
            row.setValue("_id", doc.getObjectId("_id").toHexString());
        } else if (row.state() == DataRowState.Update)
            collection().replaceOne(Filters.eq("_id", new ObjectId(row.getString("_id"))), toDocument(row));
        row.setState(DataRowState.None);
    }

    @Override
    public void delete() {
        DataRow row = current();
        if (row == null)
            return;
        if (row.hasValue("_id"))
            collection().deleteOne(Filters.eq("_id", new ObjectId(row.getString("_id"))));
        super.delete();
    }
}
