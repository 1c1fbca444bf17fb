package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.mis.other.HistoryLevel;

/** The history of a user (history_log), newest first; asked of the center, which holds every company's. */
@Description("用户操作日志")
@Component
@Scope("prototype")
public class SvrUserLogs implements cn.cerc.mis.core.IService {

    /**
     * The lines of the signed-in user (a user code names one user of one company): Level_ names the level by the months its lines are kept (3, 12, 36),
     * SearchText_ a text the line holds, DateFrom_ the earliest time, MaxRecord_ how many at most.
     */
    public DataSet Search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AppDate_,UserCode_,Level_,Log_ from %s", "history_log");
        SqlWhere where = query.addWhere().eq("UserCode_", handle.getUserCode());
        if (headIn.hasValue("Level_")) {
            int level = -1;
            for (HistoryLevel item : HistoryLevel.values())
                if (item.getMonth() == headIn.getInt("Level_"))
                    level = item.ordinal();
            where.eq("Level_", level);
        }
        if (headIn.hasValue("SearchText_"))
            where.like("Log_", headIn.getString("SearchText_"));
        if (headIn.hasValue("DateFrom_"))
            where.gte("AppDate_", headIn.getDatetime("DateFrom_").toString());
        where.build();
        query.add("order by AppDate_ desc,UID_ desc");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        return query.setOk();
    }
}
