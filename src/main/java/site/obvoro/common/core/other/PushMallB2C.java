/*
 * Each public method fixes a table name and an action (append, update or delete), then hands them,
 * with the caller's session and record, to push. Push adds one row to mall_push, stamped with the
 * session's company, the user and the current time. Nothing is read back or checked, so the caller
 * decides when a change is pushed and calls once per change.
 */
package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Hands the changes of the records the B2C mall shows on to the mall: each change is written to
 * the mall's outbox (mall_push), the table, the action and the record as JSON, for the mall to take.
 */
public class PushMallB2C {

    /**
     * The record becomes JSON at this point, so later edits to the same DataRow are not carried
     * into the pushed row.
     */
    private static void push(ISession session, String table, String action, DataRow record) {
        MysqlQuery query = new MysqlQuery(new Handle(session));
        // The where 1=0 opens mall_push with no rows. This gives a dataset with the table's
        // columns to append into, without reading any existing row.
        query.add("select * from %s where 1=0", "mall_push");
        query.open();
        query.append();
        query.setValue("CorpNo_", session.getCorpNo());
        query.setValue("Table_", table);
        query.setValue("Action_", action);
        query.setValue("Data_", record.json());
        query.setValue("AppUser_", session.getUserCode());
        query.setValue("AppDate_", new Datetime());
        // Each call inserts a fresh row, so pushing the same record twice leaves two rows in the
        // outbox.
        query.post();
    }

    public static void appendPartBind(ISession session, DataRow record) {
        push(session, "partbind", "append", record);
    }

    public static void deletePartBind(ISession session, DataRow record) {
        push(session, "partbind", "delete", record);
    }

    public static void appendTPartPoint(ISession session, DataRow record) {
        push(session, "t_part_point", "append", record);
    }

    public static void updateTPartPoint(ISession session, DataRow record) {
        push(session, "t_part_point", "update", record);
    }

    public static void deleteTPartPoint(ISession session, DataRow record) {
        push(session, "t_part_point", "delete", record);
    }

    public static void appendPartAttr(ISession session, DataRow record) {
        push(session, "part_attr", "append", record);
    }

    public static void updatePartAttr(ISession session, DataRow record) {
        push(session, "part_attr", "update", record);
    }

    /**
     * The stock methods push under the table name partstock, not a name built from the method
     * name.
     */
    public static void appendStockTotal(ISession session, DataRow record) {
        push(session, "partstock", "append", record);
    }

    public static void updateStockTotal(ISession session, DataRow record) {
        push(session, "partstock", "update", record);
    }

    public static void updateCusInfo(ISession session, DataRow record) {
        push(session, "cusinfo", "update", record);
    }

    /**
     * Table names are passed exactly as written, case included: PartInfo and SalesPromotionH/B
     * differ in case from the lower-case names.
     */
    public static void updatePartInfo(ISession session, DataRow record) {
        push(session, "PartInfo", "update", record);
    }

    public static void appendSalesPromotionH(ISession session, DataRow record) {
        push(session, "SalesPromotionH", "append", record);
    }

    public static void updateSalesPromotionH(ISession session, DataRow record) {
        push(session, "SalesPromotionH", "update", record);
    }

    public static void appendSalesPromotionB(ISession session, DataRow record) {
        push(session, "SalesPromotionB", "append", record);
    }

    public static void updateSalesPromotionB(ISession session, DataRow record) {
        push(session, "SalesPromotionB", "update", record);
    }

    public static void deleteSalesPromotionB(ISession session, DataRow record) {
        push(session, "SalesPromotionB", "delete", record);
    }
}
