package site.obvoro.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.oa.workflow.WorkflowConfig;

/** Helpers the program's services share. */
public class ObvoroCommon {

    /** The items of a value that holds a list (or one item), each cast to the class. */
    public static <T> List<T> castList(Object value, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        if (value instanceof java.util.Collection<?> list) {
            for (Object item : list)
                items.add(clazz.cast(item));
        } else if (value instanceof Object[] array) {
            for (Object item : array)
                items.add(clazz.cast(item));
        } else if (value != null)
            items.add(clazz.cast(value));
        return items;
    }

    /** The remark of the latest rejection of the document in its workflow, when there is one. */
    public static Optional<String> getRejectCheckRemark(IHandle handle, String tbNo) {
        return WorkflowConfig.getRejectCheckRemark(handle, tbNo);
    }

    /**
     * After an audit was given on a document's page (work_flow_ left in the page's buffer), the page
     * tells so once; gives the page to show instead, none here.
     */
    public static site.obvoro.common.ui.UICustomPage workFlowAltert(site.obvoro.common.ui.UICustomPage page,
            cn.cerc.mis.other.MemoryBuffer buff) {
        if (buff.getBoolean("work_flow_")) {
            buff.setValue("work_flow_", null);
            page.setMessage("签核成功！");
        }
        return null;
    }

    /**
     * The codes of a search text that lists several (split on commas, semicolons or line breaks);
     * an empty list when the text holds one item only.
     */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        if (text == null)
            return items;
        for (String item : text.split("[,，;；\\r\\n]+"))
            if (!item.isBlank())
                items.add(item.trim());
        if (items.size() < 2)
            items.clear();
        return items;
    }

    /** The company reaches a cloud warehouse: an access of it stands approved. */
    public static boolean checkCsmVerify(cn.cerc.db.core.IHandle handle) {
        cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(handle);
        query.add("select UID_ from %s", "t_csm_access");
        query.addWhere().eq("corp_no_", handle.getCorpNo())
                .eq("status_", site.obvoro.common.csm.entity.CsmAccessEntity.AccessStatus.通过.ordinal()).build();
        query.setMaximum(1);
        return !query.openReadonly().eof();
    }
}
