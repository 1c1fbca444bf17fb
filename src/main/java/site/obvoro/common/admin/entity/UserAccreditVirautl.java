package site.obvoro.common.admin.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;

/** The object categories granted to a user, as kept in the memory buffer. */
public class UserAccreditVirautl {

    /** Drops what the buffer keeps of the user's grants, so the next read takes them from the table. */
    public static void delCache(IHandle handle, String userCode) {
        MemoryBuffer.delete(BufferType.getUserAccredit, handle.getCorpNo(), userCode);
    }
}
