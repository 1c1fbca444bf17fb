package site.obvoro.common.core.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportResult;

/** A form that imports the rows of an Excel sheet: before, one call a row, after. */
public interface IimportExcel {

    /** The import page of the form. */
    IPage importExcel() throws Exception;

    void importBefore(IHandle handle);

    ImportResult importExecute(IHandle handle, DataRow current);

    void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage);
}
