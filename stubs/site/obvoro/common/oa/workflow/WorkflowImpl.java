// Stand-in for the workflow engine (a service of its own that is not rebuilt here): the flow of a
// kind of document, which decides whether a document may pass without audit.
package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataRow;

public interface WorkflowImpl {

    /** The document (its head) passes without going through the audit flow. */
    boolean check(DataRow head);
}
