package site.obvoro.common;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Helpers of the link to the cloud warehouse. */
public class CsmCommonTools {

    /** The cloud warehouse's code of a warehouse of the company, when one is set. */
    public static Optional<String> exchangeCWCode(IHandle handle, String cwCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select csm_cw_code_ from %s", "t_csm_cw_map");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cw_code_", cwCode).build();
        query.openReadonly();
        return query.eof() ? Optional.empty() : Optional.of(query.getString("csm_cw_code_"));
    }
}
