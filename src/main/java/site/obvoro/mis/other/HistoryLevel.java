package site.obvoro.mis.other;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** How long a line of the user's history (history_log) is kept. */
public enum HistoryLevel {
    Month3(3), Year1(12), Year3(36);

    private final int month;

    HistoryLevel(int month) {
        this.month = month;
    }

    /** How many months a line of this level is kept. */
    public int getMonth() {
        return month;
    }

    /** Writes the line to the history of the signed-in user's company, with this level. */
    public void append(IHandle handle, String log) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", "history_log");
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("UserCode_", handle.getUserCode());
        query.setValue("Level_", ordinal());
        query.setValue("Log_", log);
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
