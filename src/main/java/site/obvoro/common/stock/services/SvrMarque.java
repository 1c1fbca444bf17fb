/*
 * Manages models and their subitems stored in PartInfo: attributes and choices live as JSON in
 * each row's Option_, are read with options and are written back with saveOptions, which also
 * stamps the user and date. Each changing method opens a Transaction, checks the part through
 * openPart or openModel, then edits, and calls commit only after every check has passed, so a
 * WorkingException thrown on the way skips the commit. modifyMarque carries renames from the model
 * on to its subitems, and updateOption goes the other way, gathering the values subitems chose
 * into the model's choices.
 */
package site.obvoro.common.stock.services;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.WorkingException;

/**
 * Models (型号, PartInfo.Classify_ 1) and their subitems (Classify_ 2, Marque_ = the model's code).
 * A model's Option_ holds its attributes (Name_, Option_ as choices joined by ",", Default_); a
 * subitem's Option_ holds its own choice of each (Name_, Value_), and its Spec_ reads
 * "name：value，name：value".
 */
@Component
public class SvrMarque implements IService {

    /** The part Code_ of the company, open for change; a missing part stops the call. */
    private static MysqlQuery openPart(IHandle handle, String code) throws WorkingException {
        // Opened for writing, not read-only, so callers can edit and post the returned row.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        if (query.eof())
            throw new WorkingException(String.format("找不到商品编号：%s", code));
        return query;
    }

    private static MysqlQuery openModel(IHandle handle, String code) throws WorkingException {
        MysqlQuery query = openPart(handle, code);
        if (query.getInt("Classify_") != 1)
            throw new WorkingException(String.format("商品 %s 不是型号商品！", code));
        return query;
    }

    /**
     * Only rows with Classify_ 2 count as subitems; a part given another Classify_ by updateMarque
     * is not returned here.
     */
    private static MysqlQuery openSubItems(IHandle handle, String marque) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Marque_", marque).eq("Classify_", 2).build();
        query.add("order by Code_");
        query.open();
        return query;
    }

    private static DataSet options(MysqlQuery part) {
        return new DataSet().setJson(part.getString("Option_"));
    }

    /**
     * Works on whichever row is current in part, so callers use it for a model as well as for each
     * fetched subitem.
     */
    private static void saveOptions(IHandle handle, MysqlQuery part, DataSet options) {
        part.edit();
        part.setValue("Option_", options.json());
        part.setValue("UpdateUser_", handle.getUserCode());
        part.setValue("UpdateDate_", new Datetime().toString());
        part.post();
    }

    /** The subitem spec built from its choices: "name：value" joined by "，". */
    private static String specOf(DataSet choices) {
        // For choices (Color, Red) and (Size, L) the result is "Color：Red，Size：L", with a
        // full-width colon and comma.
        List<String> items = new ArrayList<>();
        for (DataRow row : choices)
            items.add(row.getString("Name_") + "：" + row.getString("Value_"));
        return String.join("，", items);
    }

    @Description("增加型号属性")
    public DataSet appendMarque(IHandle handle, DataRow headIn) throws WorkingException {
        // Name_ and Option_ are trimmed, but Default_ is stored as given and is not checked
        // against the choices.
        String name = headIn.getString("Name_").trim();
        if (name.isEmpty())
            throw new WorkingException("属性名称不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery model = openModel(handle, headIn.getString("PartCode_"));
            DataSet options = options(model);
            if (options.locate("Name_", name))
                throw new WorkingException(String.format("属性【%s】已存在，不允许重复增加！", name));
            // The new attribute goes at the end of the list; existing subitems are left unchanged.
            options.append();
            options.setValue("Name_", name);
            options.setValue("Option_", headIn.getString("Option_").trim());
            options.setValue("Default_", headIn.getString("Default_"));
            saveOptions(handle, model, options);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Changes an attribute (found by OldName_): its name, its default, one choice to delete
     * (DeleteOption) and one choice to rename ("旧；新", ModifyOption). Names and choices changed
     * here are changed in the subitems too.
     */
    @Description("修改型号属性")
    public DataSet modifyMarque(IHandle handle, DataRow headIn) throws WorkingException {
        String oldName = headIn.getString("OldName_");
        String name = headIn.getString("Name_").trim();
        if (name.isEmpty())
            throw new WorkingException("属性名称不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery model = openModel(handle, headIn.getString("PartCode_"));
            DataSet options = options(model);
            if (!name.equals(oldName) && options.locate("Name_", name))
                throw new WorkingException(String.format("属性【%s】已存在！", name));
            // This lookup must come after the rename check so that it is the one leaving oldName's
            // row current for the edits below.
            if (!options.locate("Name_", oldName))
                throw new WorkingException(String.format("没有找到属性为【%s】的记录，请核查！", oldName));
            // Blank entries from doubled or leading commas are dropped, e.g. ",A,,B" becomes [A,
            // B].
            List<String> choices = new ArrayList<>(List.of(options.getString("Option_").split(",")));
            choices.removeIf(String::isEmpty);
            String deleteOption = headIn.getString("DeleteOption").trim();
            // Only the first equal entry is removed.
            if (!deleteOption.isEmpty() && !choices.remove(deleteOption))
                throw new WorkingException(String.format("可选项【%s】不存在！", deleteOption));
            String oldValue = null;
            String newValue = null;
            String modifyOption = headIn.getString("ModifyOption").trim();
            if (!modifyOption.isEmpty()) {
                // The separator is the full-width semicolon: choices [S, M, L] with "M；Medium"
                // become [S, Medium, L]. The lookup runs after the deletion, so a choice deleted
                // in the same call cannot also be renamed.
                String[] pair = modifyOption.split("；");
                if (pair.length != 2 || pair[1].isEmpty())
                    throw new WorkingException("修改选项格式为：旧可选项；新可选项");
                int index = choices.indexOf(pair[0]);
                if (index < 0)
                    throw new WorkingException(String.format("可选项【%s】不存在！", pair[0]));
                choices.set(index, pair[1]);
                oldValue = pair[0];
                newValue = pair[1];
            }
            // The incoming Default_ follows the changes: it is cleared when it names the deleted
            // choice and set to the new text when it names the renamed one.
            String defaultValue = headIn.getString("Default_");
            if (defaultValue.equals(deleteOption))
                defaultValue = "";
            else if (defaultValue.equals(oldValue))
                defaultValue = newValue;
            options.setValue("Name_", name);
            options.setValue("Option_", String.join(",", choices));
            options.setValue("Default_", defaultValue);
            saveOptions(handle, model, options);

            // Subitems are touched only on a rename of the attribute or of a choice; each matching
            // one gets the new name, a new value if it had chosen the old one, and a rebuilt
            // Spec_.
            if (!name.equals(oldName) || oldValue != null) {
                MysqlQuery items = openSubItems(handle, model.getString("Code_"));
                while (items.fetch()) {
                    DataSet chosen = options(items);
                    if (!chosen.locate("Name_", oldName))
                        continue;
                    chosen.setValue("Name_", name);
                    if (oldValue != null && oldValue.equals(chosen.getString("Value_")))
                        chosen.setValue("Value_", newValue);
                    items.edit();
                    items.setValue("Spec_", specOf(chosen));
                    saveOptions(handle, items, chosen);
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    @Description("删除型号属性")
    public DataSet deleteMarque(IHandle handle, DataRow headIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery model = openModel(handle, headIn.getString("PartCode_"));
            DataSet options = options(model);
            if (!options.locate("Name_", headIn.getString("Name_")))
                throw new WorkingException(String.format("没有找到属性为【%s】的记录，请核查！", headIn.getString("Name_")));
            // Only the model loses the attribute; subitems keep their own chosen rows for it.
            options.delete();
            saveOptions(handle, model, options);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** The attributes of a model gathered from its subitems: every value chosen becomes a choice. */
    @Description("更新型号属性")
    public DataSet updateOption(IHandle handle, DataRow headIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery model = openModel(handle, headIn.getString("Code_"));
            DataSet options = options(model);
            MysqlQuery items = openSubItems(handle, model.getString("Code_"));
            while (items.fetch()) {
                // Empty names or values are skipped; a name the model lacks is added with an empty
                // Default_.
                for (DataRow chosen : options(items)) {
                    String name = chosen.getString("Name_");
                    String value = chosen.getString("Value_");
                    if (name.isEmpty() || value.isEmpty())
                        continue;
                    if (!options.locate("Name_", name)) {
                        options.append();
                        options.setValue("Name_", name);
                        options.setValue("Default_", "");
                    }
                    // The LinkedHashSet keeps existing choices in order, appends new values and
                    // ignores repeats: "S,M" with values L then M gives "S,M,L". Choices are only
                    // added here, never removed.
                    Set<String> choices = new LinkedHashSet<>(List.of(options.getString("Option_").split(",")));
                    choices.remove("");
                    choices.add(value);
                    options.setValue("Option_", String.join(",", choices));
                }
            }
            saveOptions(handle, model, options);
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** The model (head: Code_, Desc_) and its subitems. */
    @Description("型号子项列表")
    public DataSet getSubItem(IHandle handle, DataRow headIn) throws WorkingException {
        // The model code comes in as Marque_; a code that is not a model stops the call.
        MysqlQuery model = openModel(handle, headIn.getString("Marque_"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Code_", model.getString("Code_"));
        dataOut.head().setValue("Desc_", model.getString("Desc_"));
        // Copies just Code_, Desc_, Spec_ and Used_ of each subitem, in Code_ order.
        for (DataRow row : openSubItems(handle, model.getString("Code_")))
            dataOut.append().current().copyValues(row, "Code_", "Desc_", "Spec_", "Used_");
        return dataOut.setOk();
    }

    /** The models a part (not a model itself) can be made a subitem of: every model of the company in use. */
    @Description("查询可选型号")
    public DataSet searchPartCode(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery part = openPart(handle, headIn.getString("PartCode_"));
        if (part.getInt("Classify_") == 1)
            throw new WorkingException(String.format("商品 %s 是型号商品，不可再选择型号！", part.getString("Code_")));
        // The list does not depend on the part: it holds every model of the company with Used_
        // below 2, and Marque_ repeats Code_ for the caller to pass on.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Code_ as Marque_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Classify_", 1).lt("Used_", 2).build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }

    /** Makes a part a subitem of the model Marque_, with the name, spec and choices given. */
    @Description("设置型号子项")
    public DataSet updateMarque(IHandle handle, DataRow headIn) throws WorkingException {
        String marque = headIn.getString("Marque_");
        if (Utils.isEmpty(marque))
            throw new WorkingException("型号不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            // Called only to check that Marque_ is an existing model; that row is not changed.
            openModel(handle, marque);
            MysqlQuery part = openPart(handle, headIn.getString("PartCode_"));
            if (part.getInt("Classify_") == 1)
                throw new WorkingException(String.format("商品 %s 是型号商品，不可设为子项！", part.getString("Code_")));
            part.edit();
            part.setValue("Marque_", marque);
            // Classify_ is taken from headIn as given, not forced to 2.
            part.setValue("Classify_", headIn.getInt("Classify_"));
            // Fields missing from headIn keep their stored values.
            for (String field : new String[] { "Desc_", "Spec_", "Option_" })
                if (headIn.exists(field))
                    part.setValue(field, headIn.getString(field));
            part.setValue("UpdateUser_", handle.getUserCode());
            part.setValue("UpdateDate_", new Datetime().toString());
            part.post();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Makes the part a subitem (Classify_ 2) of the model, and gives the model the lowest prices of its subitems. */
    @Description("设置商品为型号子项")
    public DataSet updateClassifyToMarque(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = updateMarque(handle,
                DataRow.of("Marque_", headIn.getString("Marque_"), "PartCode_", headIn.getString("PartCode_"), "Classify_", 2));
        // Runs after updateMarque has committed its own transaction, so the subitem change is
        // already saved when the prices are set.
        TAppPartStock.updateMarqueRangePrice(handle, headIn.getString("Marque_"));
        return dataOut;
    }
}
