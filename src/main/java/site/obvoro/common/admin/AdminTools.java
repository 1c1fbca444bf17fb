package site.obvoro.common.admin;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.client.ServiceExecuteException;
import site.obvoro.pdm.services.TAppObjType;

/** Helpers of the administration module. */
public class AdminTools {

    /**
     * The code of the company's department of that name; when there is none, a new code: the object
     * category of that name under 1005 (all departments), made when missing.
     */
    public static String getDeptCodeByName(IHandle handle, String deptName) throws ServiceExecuteException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from dept");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Name_", deptName).build();
        query.openReadonly();
        if (!query.eof())
            return query.getString("Code_");
        TAppObjType app = Application.getBean(handle, TAppObjType.class);
        DataRow headIn = app.dataIn().head();
        headIn.setValue("PCode_", "1005");
        headIn.setValue("Name_", deptName);
        headIn.setValue("IgnoreError", true);
        try {
            if (!app.Append())
                throw new ServiceExecuteException(app.dataOut().message());
        } catch (DataValidateException e) {
            throw new ServiceExecuteException(e.getMessage());
        }
        return app.dataOut().head().getString("Code_");
    }

    /** The picture of the company's book (ourinfo.BookImage_); the default when it has none. */
    public static String getBookImage(IHandle handle, String corpNo, String defaultImage) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select BookImage_ from ourinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.openReadonly();
        return query.getString("BookImage_").isEmpty() ? defaultImage : query.getString("BookImage_");
    }
}
