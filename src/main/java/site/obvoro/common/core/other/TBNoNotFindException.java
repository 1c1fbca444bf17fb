package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;

/** A document number that no document has. */
public class TBNoNotFindException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String tbNo) {
        super(String.format("单据编号 %s 不存在", tbNo));
    }
}
