// Stand-in for the workflow engine (a service of its own that is not rebuilt here). Documents go
// through it only where the company turns the workflow of a document type on; no flow is set up
// here, so such a document finds none, and the engine keeps no audit records of its own.
package site.obvoro.common.oa.workflow;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.core.TBType;

public class WorkflowConfig {

    /** The bean name of the flow of the document type. */
    public static String getFlowClass(IHandle handle, TBType tb) {
        throw new IllegalStateException(String.format("单据类型 %s 没有设置工作流", tb.name()));
    }

    /**
     * The audit buttons (agree, refuse) of the user's step of the document's flow, posting to the
     * check url; the engine of this program keeps no steps, so there are none to give.
     */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt,
            site.obvoro.common.ui.parts.UIFooter footer, cn.cerc.ui.vcl.UIForm form, String checkUrl) {
    }

    /** Hands the document's new status to the engine; the engine of this program keeps none. */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
    }

    /** Hands the changed document head and body to the engine; the engine of this program keeps none. */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
    }

    /** Tells the users of the flow that the document was confirmed; there is no flow without a workflow. */
    public static void notifyUsers(WorkflowImpl flow, String tbNo, String userCode) {
    }

    /**
     * The buttons of the flow step the user may sign (flowIt) of a document under audit, posting to
     * checkSite; the engine of this program sets up no flow, so there is no step to sign.
     */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt,
            site.obvoro.common.ui.parts.UIFooter footer, Object remark, String checkSite) {
    }

    /** The remark of the latest rejection of the document; the engine of this program keeps none. */
    public static Optional<String> getRejectCheckRemark(IHandle handle, String tbNo) {
        return Optional.empty();
    }
}
