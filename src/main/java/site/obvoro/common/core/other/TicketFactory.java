package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;

/** The document a user copied to memory (kept in the user's buffer), and its paste into another. */
public class TicketFactory {

    private static MemoryBuffer buffer(IHandle handle) {
        return new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "CredentialTicket");
    }

    public static CredentialTicket create(String tb) {
        return new CredentialTicket(tb);
    }

    /** Keeps the document in the user's memory. */
    public static void save(IHandle handle, CredentialTicket ticket) {
        try (MemoryBuffer buff = buffer(handle)) {
            buff.setValue("tb", ticket.getTB());
            buff.setValue("tbNo", ticket.getTBNo());
        }
    }

    /** The document in the user's memory; null when none. */
    public static CredentialTicket load(IHandle handle) {
        try (MemoryBuffer buff = buffer(handle)) {
            if (Utils.isEmpty(buff.getString("tbNo")))
                return null;
            return create(buff.getString("tb")).setTBNo(buff.getString("tbNo"));
        }
    }

    /** Copies the lines of the document in memory into the document tbNo of the kind tb, through the service. */
    public static void copyTicket(IHandle handle, String corpNo, String service, String tb, String tbNo)
            throws DataValidateException {
        CredentialTicket ticket = load(handle);
        DataValidateException.stopRun("内存中没有可粘贴的单据！", ticket == null);
        ServiceSign svr = new ServiceSign(service).callLocal(handle, DataRow.of("srcTB", ticket.getTB(), "srcTBNo",
                ticket.getTBNo(), "targetTB", tb, "targetTBNo", tbNo));
        DataValidateException.stopRun(svr.message(), svr.isFail());
    }
}
