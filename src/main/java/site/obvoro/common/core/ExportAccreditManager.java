package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;

/**
 * Who may export a form's data. A form's manager is the class named after it with
 * "ExportAccredit" added, in its package (TFrmPriceChange: TFrmPriceChangeExportAccredit); a form
 * without one exports freely.
 */
public abstract class ExportAccreditManager {

    public abstract boolean isPass(IHandle handle);

    /** Stops the export when the form's manager does not pass the user. */
    public static void check(IHandle handle, Class<?> formClass) throws WorkingException {
        Class<?> clazz;
        try {
            clazz = Class.forName(formClass.getName() + "ExportAccredit");
        } catch (ClassNotFoundException e) {
            return;
        }
        ExportAccreditManager manager;
        try {
            manager = (ExportAccreditManager) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        if (!manager.isPass(handle))
            throw new WorkingException("您没有导出此数据的权限！");
    }
}
