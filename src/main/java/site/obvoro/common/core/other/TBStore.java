package site.obvoro.common.core.other;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The records of one document of a kind (a bean per kind, named Tran + kind + Store): its head and
 * body queries, opened by number, changed by its save and status operations and written by save.
 */
public abstract class TBStore extends Handle {
    private final List<MysqlQuery> queries = new ArrayList<>();

    public TBStore() {
        super(null);
    }

    /** Opens the document of the number; gives the count of its head records (0: none). */
    public abstract int open(String tbNo);

    /** Writes the document's queries. */
    public abstract void save() throws DataValidateException;

    public abstract TBSaveOperate getSaveOperate(CustomService owner);

    public abstract TBStatusOperate getStatusOperate();

    public TBStore addQuery(MysqlQuery query) {
        queries.add(query);
        return this;
    }

    /** The query of the index: 0 the head, 1 the body. */
    public MysqlQuery getQuery(int index) {
        return queries.get(index);
    }

    /** The name of the document kind (its @Description). */
    public String getName() {
        Description description = getClass().getAnnotation(Description.class);
        return description == null ? getClass().getSimpleName() : description.value();
    }
}
