/*
 * Maintains attributes defined under a class code in the class_attr table: search, append,
 * download, modify and delete. Each public method reads the input head and stops early through
 * DataValidateException when a required key is absent. Rows are looked up by ClassCode_ and Name_
 * on append, and by Code_ on every other single-row call. Append builds the new Code_ from the
 * class code plus a four-digit serial. Delete is refused while part_attr still refers to the code.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;

import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.ClassAttrEntity;

@Component
@Scope("prototype")
public class SvrClassAttr extends CustomService {

    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Every search is limited to one class, so ClassCode_ must be present.
        DataValidateException.stopRun("大类代码不允许为空", !headIn.hasValue("ClassCode_"));
        String code = headIn.getString("ClassCode_");


        BuildQuery f = new BuildQuery(this);
        f.byField("ClassCode_", code);
        f.add("select * from %s", "class_attr");
        if (headIn.hasValue("Property_")) {
            String name = headIn.getString("Property_");
            // Narrows the results by matching Property_ against Name_.
            f.byLink(new String[]{"Name_"}, name);
        }

        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is trimmed and matched against both Name_ and Remark_; it can combine
            // with the Property_ filter.
            f.byLink(new String[]{"Name_", "Remark_"}, headIn.getString("SearchText_").trim());
        }

        DataSet dataSet = f.open();
        // Adds display names for the updating and creating users to each row before the rows are
        // copied to the output.
        while (dataSet.fetch()) {
            String updateUser = dataSet.getString("UpdateUser_");
            dataSet.setValue("UpdateName_", UserList.getName(updateUser));
            String appUser = dataSet.getString("AppUser_");
            dataSet.setValue("AppName_", UserList.getName(appUser));
        }

        this.dataOut().appendDataSet(dataSet);
        return true;
    }

    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("大类代码不允许为空", !headIn.hasValue("ClassCode_"));

        String classCode = headIn.getString("ClassCode_");

        // A class may not hold two attributes with the same name: an existing (ClassCode_, Name_)
        // row raises WorkingException, otherwise a new row is inserted.
        EntityOne.open(this, ClassAttrEntity.class, (Consumer<SqlWhere>) where -> where.eq("ClassCode_", classCode)
                        .eq("Name_", headIn.getString("Name_")))
                .isPresentThrow(() -> new WorkingException("属性已经存在，不允许重复新增"))
                .orElseInsert(item -> {
                    item.setClassCode_(classCode);
                    // The code is computed from the current maximum before this insert, so it
                    // comes out one above the highest serial already stored for the class.
                    item.setCode_(generatorAttrCode(classCode));
                    item.setName_(headIn.getString("Name_"));
                    item.setRemark_(headIn.getString("Remark_"));
                });
        return true;
    }

    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataRow headOut = this.dataOut().head();
        DataValidateException.stopRun("属性编号不允许为空", !headIn.hasValue("Code_"));

        ClassAttrEntity entity = EntityOne.open(this, ClassAttrEntity.class, (Consumer<SqlWhere>) where ->
                        where.eq("Code_", headIn.getString("Code_")))
                .isEmptyThrow(() -> new WorkingException("属性不存在")).get();
        // Only name and remark are returned; the row's other columns are not copied.
        headOut.setValue("Name_", entity.getName_());
        headOut.setValue("Remark_", entity.getRemark_());
        return true;
    }

    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("属性编号不允许为空", !headIn.hasValue("Code_"));
        DataValidateException.stopRun("属性名称不允许为空", !headIn.hasValue("Name_"));

        EntityOne.open(this, ClassAttrEntity.class, (Consumer<SqlWhere>) where ->
                        where.eq("Code_", headIn.getString("Code_")))
                .isEmptyThrow(() -> new WorkingException("属性不存在"))
                .update(item -> {
                    item.setName_(headIn.getString("Name_"));
                    item.setRemark_(headIn.getString("Remark_"));
                });

        return true;
    }

    public boolean delete() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("属性编号不允许为空", !headIn.hasValue("Code_"));

        String code = headIn.getString("Code_");
        EntityOne<ClassAttrEntity> classAttr = EntityOne.open(this, ClassAttrEntity.class, (Consumer<SqlWhere>) where ->
                        where.eq("Code_", code))
                .isEmptyThrow(() -> new WorkingException("属性不存在"));

        // Checks whether any part_attr row references this attribute code; one row is enough to
        // block the delete.
        BuildQuery partAttrQuery = new BuildQuery(this);
        partAttrQuery.byField("AttrCode_", code);
        partAttrQuery.add("select 1 from %s", "part_attr");
        DataSet partAttr = partAttrQuery.open();

        // eof() being false means at least one reference was found.
        DataValidateException.stopRun("当前属性已经被使用过，不允许删除", !partAttr.eof());

        classAttr.delete();
        return true;
    }

    /**
     * Takes the numeric value of the last four characters of the highest Code_ in the class and
     * adds one. Example: class "AB" with highest code "AB00012" gives 12 + 1 = 13, which becomes
     * "AB0" + "0013" = "AB00013". The eof branch gives serial 1. A serial of 9999 or above throws,
     * so 9998 is the last one issued.
     */
    private String generatorAttrCode(String classCode) {
        BuildQuery query = new BuildQuery(this);
        query.byField("ClassCode_", classCode);
        query.add("select max(right(ifnull(Code_,0),4)) as maxCode from %s", "class_attr");
        DataSet ds = query.open();
        int serialNumber;
        if (ds.eof()) {
            serialNumber = 1;
        } else {
            serialNumber = (ds.getInt("maxCode")) + 1;
        }
        if (serialNumber >= 9999) {
            throw new RuntimeException("当前大类属性数量超过9999了，添加失败");
        }
        return fillZero(3, classCode) + String.format("%04d", serialNumber);
    }

    /**
     * Pads a class code shorter than three characters with trailing zeros, so "A" becomes "A00".
     * Codes of three or more characters are returned unchanged, which makes the prefix length vary
     * with them.
     */
    private String fillZero(int length, String classCode) {
        int cLength = classCode.length();
        StringBuilder c = new StringBuilder(classCode);
        if (cLength < length) {
            c.append("0".repeat(Math.max(0, 3 - cLength)));
        }
        return c.toString();
    }
}
