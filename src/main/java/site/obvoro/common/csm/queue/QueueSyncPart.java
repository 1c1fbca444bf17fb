/*
 * Upserts parts into t_csm_sync_part under a cloud-warehouse company. Each row of the data set is
 * looked up by the warehouse company, the head's net_corp_no_ and the part code. The row is
 * appended when absent and edited when present. Its descriptive fields and an update time are then
 * written and posted. Each part opens, fills and posts its own query, one part after another.
 */
package site.obvoro.common.csm.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Sends parts to a cloud warehouse: each part is kept (added or changed) among the parts that
 * the warehouse's company holds for the sending company (net_corp_no_ of the head).
 */
public class QueueSyncPart {

    public void pushByType(IHandle handle, String csmCorpNo, DataSet parts, String type) {
        String netCorpNo = parts.head().getString("net_corp_no_");
        for (DataRow part : parts) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_csm_sync_part");
            // The row's Code_ is matched to code_, so two rows of parts with the same code update
            // one table row twice, and the later row's values stay.
            query.addWhere().eq("corp_no_", csmCorpNo).eq("net_corp_no_", netCorpNo).eq("code_", part.getString("Code_"))
                    .build();
            query.open();
            // The key fields are set only on insert; an existing row keeps the ones it has.
            if (query.eof()) {
                query.append();
                query.setValue("corp_no_", csmCorpNo);
                query.setValue("net_corp_no_", netCorpNo);
                query.setValue("code_", part.getString("Code_"));
            } else
                query.edit();
            query.setValue("desc_", part.getString("Desc_"));
            query.setValue("spec_", part.getString("Spec_"));
            query.setValue("unit_", part.getString("Unit_"));
            query.setValue("cw_code_", part.getString("CWCode_"));
            query.setValue("classify_", part.getInt("Classify_"));
            // Timestamp.toString gives the date, then the time with fractional seconds. Cutting it
            // to 19 characters drops the fraction and keeps the time to the second.
            query.setValue("update_time_", new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19));
            query.post();
        }
    }
}
