/*
 * Hands out the next document number of a type for the handle's company. It keeps one counter row
 * per company and prefix (the type plus today's date) in tbno_serial, so each new day starts a
 * fresh count.
 */
package site.obvoro.common.core;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Gives out document numbers: the type, the date (yyMMdd) and a 3-digit number of the day, per company. */
public class BuildTBNo {

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String prefix = tb.name() + new Datetime().format("yyMMdd");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tbno_serial");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Prefix_", prefix).build();
        // Asks the database to lock the matched counter row until the transaction ends, so
        // concurrent callers read and bump it in turn.
        query.add("for update");
        query.open();
        int serial;
        // A prefix with no row yet starts at 1. A stored 4 becomes 5 and gives the type, the date
        // and "005". Past 999, the number has four digits.
        if (query.eof()) {
            serial = 1;
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("Prefix_", prefix);
        } else {
            serial = query.getInt("Serial_") + 1;
            query.edit();
        }
        query.setValue("Serial_", serial);
        query.post();
        return prefix + String.format("%03d", serial);
    }
}
