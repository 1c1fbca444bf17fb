package site.obvoro.common.pdm.bo;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The part classes (大类) a company picks from: the names of PartClass, each once, in code order. */
public class PartClassList {

    public static List<Class1Record> getClass1(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Name_ from %s group by Name_ order by min(Code_)", "PartClass");
        query.openReadonly();
        List<Class1Record> items = new ArrayList<>();
        while (query.fetch())
            items.add(new Class1Record(query.getString("Name_"), query.getString("Name_")));
        return items;
    }
}
