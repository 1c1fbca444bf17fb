/*
 * Reads and writes attribute values of parts for the current corporation. Attribute definitions
 * come from class_attr, joined to PartClass by the corporation's industry and the class name in
 * Class1_, and stored values sit in part_attr keyed by corporation, part code and attribute code.
 * search returns one part's attributes, and getPartAttrData spreads the values of every part in a
 * class into one column per attribute. save and importExcel insert, update or delete part_attr
 * rows, where an empty value means delete, and only save reports changes through PushMallB2C.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.other.PushMallB2C;

@Description("商品属性设置")
@Component
@Scope("prototype")
public class SvrPartAttr extends CustomService {

    /**
     * Returns every attribute defined for the class named in Class1_ under the corporation's
     * industry, each with this part's stored value, or a null value when none is set. Throws
     * CorpNotFindException when OurInfoList has no entry for the corporation.
     */
    public boolean search() throws CorpNotFindException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String class1 = headIn.getString("Class1_");
        String industry = OurInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()))
                .getIndustry_();

        MysqlQuery attr = new MysqlQuery(this);
        attr.add("select ca.Name_,ca.Code_,pa.Value_ from %s as ca", "class_attr");
        attr.add("inner join %s as pc on pc.Code_=ca.ClassCode_", "PartClass");
        // The part and corporation filters sit in the join condition rather than in WHERE, so
        // attributes without a stored value still come back as rows with a null Value_.
        attr.add("left join %s as pa on pa.AttrCode_=ca.Code_ and pa.PartCode_='%s' and pa.CorpNo_='%s'",
                "part_attr", partCode, this.getCorpNo());
        attr.add("where pc.Industry_='%s' and pc.Name_='%s'", industry, class1);
        attr.open();

        dataOut().appendDataSet(attr);
        return true;
    }

    /**
     * Builds a grid with one output row per part of the class, plus one extra column per attribute
     * code holding that part's value, and a head field "set". For example, with parts P1 and P2,
     * attributes A01 color and A02 size, and only P1/A01=red stored, row P1 gets A01=red and set
     * holds "A01`color" and "A02`size".
     */
    public boolean getPartAttrData() throws CorpNotFindException {

        DataRow headIn = this.dataIn().head();
        String class1 = headIn.getString("Class1_");
        String industry = OurInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()))
                .getIndustry_();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,Desc_,Spec_ from %s", "PartInfo");
        ds.add("where CorpNo_='%s' and Class1_='%s'", this.getCorpNo(), class1);

        ds.open();
        // Keeps the returned output data set so later locate and setValue calls act on the part
        // rows while ds is reused for the second query.
        DataSet dataOut = dataOut().appendDataSet(ds);

        ds.clear();
        ds.add("select ca.Code_,ca.Name_,pa.Value_,pa.PartCode_ from %s ca", "class_attr");
        ds.add("inner join %s pc on pc.Industry_='%s' and pc.Name_='%s' and pc.Code_=ca.ClassCode_", "PartClass",
                industry, class1);
        // part_attr is not limited to this class's parts here, so rows whose PartCode_ is null or
        // matches no output row write no value but still add their attribute to set.
        ds.add("left join %s pa on pa.CorpNo_='%s' and pa.AttrCode_=ca.Code_", "part_attr", this.getCorpNo());
        ds.add("order by pa.PartCode_ desc,ca.Code_");
        ds.open();

        Set<String> set = new LinkedHashSet<>();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String attrCode = ds.getString("Code_");
            String name = ds.getString("Name_");
            // locate moves the output cursor to the part's row, so setValue writes the value into
            // the column named by the attribute code on that row.
            if (dataOut.locate("Code_", partCode))
                dataOut.setValue(attrCode, ds.getString("Value_"));
            // The attribute-plus-name pair repeats once per joined value row, and the
            // LinkedHashSet keeps one copy of each in first-seen query order, with a backtick
            // between code and name.
            if (!Utils.isEmpty(attrCode))
                set.add(attrCode + '`' + name);
        }
        dataOut().head().setValue("set", set);

        return true;
    }

    /**
     * Each dataIn row carries PartCode_, AttrCode_ and Value_, and each runs its own lookup of the
     * matching part_attr row. An empty value deletes the row if one exists, a missing row is
     * inserted with creator and updater stamps, and an existing row gets a new value and updater
     * stamps. Inserts and updates are pushed through PushMallB2C, and deletes push nothing.
     */
    public boolean save() {
        DataSet dataIn = this.dataIn();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            String attrCode = dataIn.getString("AttrCode_");
            String value = dataIn.getString("Value_");

            MysqlQuery ds = new MysqlQuery(this);
            ds.add(
                    "select UID_,CorpNo_,PartCode_,AttrCode_,Value_,AppUser_,AppDate_,UpdateUser_,UpdateDate_ from %s",
                    "part_attr");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and PartCode_='%s'", partCode);
            ds.add("and AttrCode_='%s'", attrCode);
            ds.open();

            // An empty value with no stored row does nothing.
            if (Utils.isEmpty(value)) {
                if (!ds.eof())
                    ds.delete();
                continue;
            }
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("AttrCode_", attrCode);
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("Value_", value);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
                // ds.current() is the record that was just posted, so the push carries the saved
                // values.
                PushMallB2C.appendPartAttr(getSession(), ds.current());
                continue;
            }

            ds.edit();
            ds.setValue("Value_", value);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
            PushMallB2C.updatePartAttr(getSession(), ds.current());
        }
        return true;
    }

    /**
     * Each dataIn row is one part, with Code_ as the part code and one column per attribute code.
     * For every attribute of the Class1_ class, the cell in that column is written to part_attr
     * with the same rule as save, where an empty value deletes. For example, with attributes A01
     * and A02 and the row Code_=P1, A01=red, A02 empty, A01 is upserted to red and any stored A02
     * row is deleted. No PushMallB2C call is made.
     */
    public boolean importExcel() throws CorpNotFindException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        String class1 = headIn.getString("Class1_");
        String industry = OurInfoList.get(this.getCorpNo()).orElseThrow(() -> new CorpNotFindException(getCorpNo()))
                .getIndustry_();

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ca.Code_ from %s ca", "class_attr");
        ds.add("inner join %s pc on pc.Industry_='%s' and pc.Name_='%s' and pc.Code_=ca.ClassCode_", "PartClass",
                industry, class1);
        ds.add("order by ca.Code_");
        ds.open();
        // One query object is reused for every cell lookup and is cleared before each one.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("Code_");
            // The attribute list is rewound for each imported part, so every part walks every
            // attribute.
            ds.first();
            while (ds.fetch()) {
                String attrCode = ds.getString("Code_");
                String value = dataIn.getString(attrCode);

                cdsTmp.clear();
                cdsTmp.add("select * from %s", "part_attr");
                cdsTmp.add("where CorpNo_='%s' and PartCode_='%s' and AttrCode_='%s'", this.getCorpNo(), partCode,
                        attrCode);
                cdsTmp.open();

                if (Utils.isEmpty(value)) {
                    if (!cdsTmp.eof())
                        cdsTmp.delete();
                    continue;
                }

                // New rows get creator stamps, and existing rows keep theirs, then both paths
                // share the value and updater assignments below.
                if (cdsTmp.eof()) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", this.getCorpNo());
                    cdsTmp.setValue("PartCode_", partCode);
                    cdsTmp.setValue("AttrCode_", attrCode);
                    cdsTmp.setValue("AppUser_", this.getUserCode());
                    cdsTmp.setValue("AppDate_", new Datetime());
                } else {
                    cdsTmp.edit();
                }

                cdsTmp.setValue("Value_", value);
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.post();
            }
        }

        return true;
    }
}
