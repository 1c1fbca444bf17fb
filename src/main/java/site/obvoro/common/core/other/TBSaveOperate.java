package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.WorkingException;

/** The saves of a document kind: a new document from the service's head, and the change of one. */
public interface TBSaveOperate {

    boolean append() throws WorkingException, DataValidateException;

    boolean modify() throws DataValidateException;
}
