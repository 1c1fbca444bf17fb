// Stand-in for the framework: a service whose head and body come in as typed entities (mapped
// by field name); it checks them, then runs process. A strict input refuses fields it does not
// declare; a field whose @Column is not nullable must hold a value.
package cn.cerc.mis.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityHelper;

public abstract class CustomEntityService<HI extends CustomEntity, BI extends CustomEntity, HO extends CustomEntity, BO extends CustomEntity>
        extends CustomService {

    /** The call that the service signs point at: "Name.execute". */
    public DataSet execute(IHandle handle, DataSet dataIn) throws ServiceException {
        Type[] types = typeArguments();
        HI headIn = read(types[0], dataIn.head());
        validateHeadIn(headIn);
        List<BI> bodyIn = new ArrayList<>();
        for (DataRow row : dataIn) {
            BI item = read(types[1], row);
            validateBodyIn(item);
            bodyIn.add(item);
        }
        return process(handle, headIn, bodyIn);
    }

    private Type[] typeArguments() {
        Class<?> clazz = getClass();
        while (clazz.getSuperclass() != CustomEntityService.class)
            clazz = clazz.getSuperclass();
        return ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments();
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Type type, DataRow row) throws DataValidateException {
        EntityHelper<T> helper = EntityHelper.of((Class<T>) type);
        Strict strict = helper.clazz().getAnnotation(Strict.class);
        if (strict == null || strict.value()) {
            for (String field : row.items().keySet())
                if (!helper.fields().containsKey(field))
                    throw new DataValidateException(String.format("不支持的字段：%s", field));
        }
        for (var entry : helper.fields().entrySet()) {
            Column column = entry.getValue().getAnnotation(Column.class);
            if (column != null && !column.nullable() && !row.hasValue(entry.getKey()))
                throw new DataValidateException(String.format("%s 不允许为空",
                        column.name().isEmpty() ? entry.getKey() : column.name()));
        }
        return helper.toEntity(row);
    }

    protected abstract DataSet process(IHandle handle, HI headIn, List<BI> bodyIn) throws ServiceException;

    protected void validateHeadIn(HI head) throws DataValidateException {
    }

    protected void validateBodyIn(BI body) throws DataValidateException {
    }
}
