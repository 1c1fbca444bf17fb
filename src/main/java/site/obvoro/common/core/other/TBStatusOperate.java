package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataValidateException;

/** The status changes of an open document: back to draft (0), in effect (1), void (3). */
public interface TBStatusOperate {

    void updateTo0() throws DataValidateException;

    void updateTo1() throws DataValidateException;

    void updateTo3() throws DataValidateException;
}
