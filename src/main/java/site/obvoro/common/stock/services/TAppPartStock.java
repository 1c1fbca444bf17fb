package site.obvoro.common.stock.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityHelper;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IService;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/** The part master service: parts (PartInfo) with their stock totals (PartStock). */
@Component
public class TAppPartStock implements IService {
    /** Fields of a part that the callers never change through modify. */
    private static final Set<String> KEEP = Set.of("uid_", "corpno_", "code_", "appuser_", "appdate_", "updatekey_");

    /** Reads one part by Code_ (a missing one fails the call), or the parts that the search fields of the head select. */
    @Description("查询商品资料")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        // The price a part is picked at into a document or the cart (OriUP_) is its retail price
        query.add("select pi.*,pi.ListUP_ as OriUP_,ps.Stock_,ps.AvaiStock_,ps.InitStock_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        SqlWhere where = query.addWhere();
        where.eq("pi.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("Code_")) {
            where.eq("pi.Code_", headIn.getString("Code_"));
            where.build();
            query.openReadonly();
            if (query.eof())
                throw new WorkingException(String.format("找不到商品编号：%s", headIn.getString("Code_")));
            query.current().setValue("AppName_", UserList.getName(query.getString("AppUser_")));
            query.current().setValue("UpdateName_", UserList.getName(query.getString("UpdateUser_")));
            // The part's card page shows only the prices the user may see
            if ("partInfo".equals(headIn.getString("operate"))) {
                int hide = TUserUPControl.upHide.ordinal();
                query.head().setValue("showInUP", ShowInUP.val(handle) != hide);
                query.head().setValue("showBottomUP", ShowBottomUP.val(handle) != hide);
                query.head().setValue("showWholesaleUP", ShowWholesaleUP.val(handle) != hide);
                query.head().setValue("showOutUP", ShowOutUP.val(handle) != hide);
            }
            return query.setOk();
        }
        // Stopped parts (Used_ 2) are listed only when asked for
        if (headIn.hasValue("Used_"))
            where.eq("pi.Used_", headIn.getInt("Used_"));
        else if (!headIn.getBoolean("searchAll"))
            where.neq("pi.Used_", 2);
        if (headIn.getString("ObjType_").length() > 4)
            where.like("pi.ObjType_", headIn.getString("ObjType_"), SqlWhere.LinkOptionEnum.Right);
        if (headIn.hasValue("SearchText_"))
            searchText(where.AND(), "pi", headIn.getString("SearchText_").trim());
        if (headIn.hasValue("Desc_"))
            where.like("pi.Desc_", headIn.getString("Desc_").trim(), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("pi.Spec_", headIn.getString("Spec_").trim(), SqlWhere.LinkOptionEnum.All);
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "SupCode_", "Marque_" }) {
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        }
        if (headIn.hasValue("WHCode_"))
            where.eq("pi.CWCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("CWCode_"))
            where.eq("ps.CWCode_", headIn.getString("CWCode_"));
        for (String field : new String[] { "PushMonth_", "SalesStatus_", "PartSource_", "AllowDiscount_" }) {
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getInt(field));
        }
        if (headIn.hasValue("Assortment"))
            where.eq("pi.Classify_", headIn.getInt("Assortment"));
        // Classify_ lists the ordinary parts (0) with the parts of that kind (1 models, 2 model subitems); -1 every kind
        if (headIn.hasValue("Classify_") && headIn.getInt("Classify_") >= 0)
            where.in("pi.Classify_", new java.util.HashSet<>(List.of(0, headIn.getInt("Classify_"))));
        if (headIn.hasValue("DefaultCW_"))
            where.eq("pi.DefaultCW_", headIn.getString("DefaultCW_"));
        if (headIn.hasValue("InUP_"))
            where.eq("pi.InUP_", headIn.getDouble("InUP_"));
        if (headIn.hasValue("ListUP_From"))
            where.between("pi.ListUP_", headIn.getDouble("ListUP_From"), headIn.getDouble("ListUP_To"));
        if (headIn.hasValue("OutUP2_From"))
            where.between("pi.OutUP2_", headIn.getDouble("OutUP2_From"), headIn.getDouble("OutUP2_To"));
        if (headIn.hasValue("Stock_From"))
            where.between("ifnull(ps.Stock_,0)", headIn.getDouble("Stock_From"), headIn.getDouble("Stock_To"));
        // Stock_ given asks for the parts whose stock is not that value (the page sends 0)
        if (headIn.has("Stock_"))
            where.neq("ifnull(ps.Stock_,0)", headIn.getDouble("Stock_"));
        if (headIn.getBoolean("LowerShelf_"))
            where.eq("pi.LowerShelf_", true);
        if (headIn.hasValue("FileNum_")) {
            if (headIn.getInt("FileNum_") == 0)
                where.eq("pi.FileNum_", 0);
            else
                where.gt("pi.FileNum_", 0);
        }
        if (headIn.hasValue("AppDateFrom_"))
            where.gte("pi.AppDate_", headIn.getString("AppDateFrom_"));
        if (headIn.hasValue("AppDateTo_"))
            where.lt("pi.AppDate_", headIn.getString("AppDateTo_") + " 23:59:59.999");
        if (headIn.hasValue("UpdateDateFrom_"))
            where.gte("pi.UpdateDate_", headIn.getString("UpdateDateFrom_"));
        if (headIn.hasValue("UpdateDateTo_"))
            where.lt("pi.UpdateDate_", headIn.getString("UpdateDateTo_") + " 23:59:59.999");
        where.build();
        // A first visit (PartViewTop_) shows the parts set to be on top first, then the newest
        if (headIn.getBoolean("isCodeOrder"))
            query.add("order by pi.Code_");
        else if (headIn.getBoolean("PartViewTop_"))
            query.add("order by pi.PartViewTop_ desc,pi.UpdateDate_ desc,pi.Code_");
        else
            query.add("order by pi.UpdateDate_ desc,pi.Code_");
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        appendSubTypes(handle, headIn.getString("ObjType_"), query);
        return query.setOk();
    }

    /** The categories right under the part category asked for, as records marked IsType_ after the parts. */
    private static void appendSubTypes(IHandle handle, String objType, DataSet dataSet) {
        if (Utils.isEmpty(objType))
            return;
        MysqlQuery types = new MysqlQuery(handle);
        types.add("select Code_,Name_ from ObjType");
        types.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PCode_", objType).build();
        types.add("order by Code_");
        types.openReadonly();
        for (DataRow type : types) {
            dataSet.append();
            dataSet.setValue("IsType_", true);
            dataSet.setValue("Code_", type.getString("Code_"));
            dataSet.setValue("Desc_", type.getString("Name_"));
            dataSet.setValue("Spec_", "");
        }
        dataSet.first();
    }

    /**
     * The parts in use (not stopped) to pick from: the one of PartCode_, or those the search
     * fields select (BomLevel_ leaves out the made parts). GoodUP_ is the price of PriceType_:
     * 0 the factory price, 1 the wholesale price, else the retail price; undiscounted (Discount_ 1),
     * it is also the price OriUP_.
     */
    @Description("选择商品")
    public DataSet SelectProduct(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.*,ps.Stock_,ps.AvaiStock_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        SqlWhere where = query.addWhere();
        where.eq("pi.CorpNo_", handle.getCorpNo()).neq("pi.Used_", 2);
        if (headIn.hasValue("PartCode_"))
            where.eq("pi.Code_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            searchText(where.AND(), "pi", headIn.getString("SearchText_").trim());
        for (String field : new String[] { "Desc_", "Spec_" })
            if (headIn.hasValue(field))
                where.like("pi." + field, headIn.getString(field).trim(), SqlWhere.LinkOptionEnum.All);
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        if (headIn.getBoolean("BomLevel_"))
            where.eq("pi.BomLevel_", 0);
        where.build();
        query.add("order by pi.Code_");
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        String price = switch (headIn.getString("PriceType_")) {
        case "0" -> "OutUP_";
        case "1" -> "OutUP2_";
        default -> "ListUP_";
        };
        for (DataRow row : query) {
            row.setValue("GoodUP_", row.getDouble(price));
            row.setValue("Discount_", 1);
            row.setValue("OriUP_", row.getDouble(price));
        }
        query.first();
        return query.setOk();
    }

    /** The parts in use of a brand (Brand_ is required), of its classes or search text, by code. */
    @Description("查询品牌的商品")
    public DataSet download_PartInfoForBrand(IHandle handle, DataRow headIn) throws WorkingException {
        if (Utils.isEmpty(headIn.getString("Brand_")))
            throw new WorkingException("商品品牌不允许为空！");
        DataRow head = new DataRow().copyValues(headIn, "Brand_", "Class1_", "Class2_", "Class3_", "SearchText_");
        head.setValue("isCodeOrder", true);
        return download(handle, head);
    }

    /**
     * The parts with the number of their images (FileNum_), counted in the Mongo part records:
     * FileNum_ 1 keeps the parts with images, 2 those without; Classify_ and the class levels narrow
     * the list; at most MaxRecord_ parts.
     */
    @Description("查询商品图片数量")
    public DataSet searchPartImageTOSS(IHandle handle, DataRow headIn) {
        Map<String, Integer> images = new HashMap<>();
        MongoCollection<Document> collection = MongoConfig.database().getCollection(MongoTable.getPartInfo());
        for (Document doc : collection.find(Filters.eq("corpNo_", handle.getCorpNo()))) {
            int size = 0;
            for (String field : new String[] { "mainImages_", "otherImages_" })
                if (doc.get(field) instanceof List<?> list)
                    size += list.size();
            images.put(doc.getString("partCode_"), size);
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Desc_,Spec_,Unit_,Classify_ from %s", "PartInfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).neq("Used_", 2);
        if (headIn.hasValue("SearchText_"))
            searchText(where.AND(), "PartInfo", headIn.getString("SearchText_").trim());
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq(field, headIn.getString(field));
        if (headIn.hasValue("Classify_"))
            where.eq("Classify_", headIn.getInt("Classify_"));
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        int fileNum = headIn.getInt("FileNum_");
        int maxRecord = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500;
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            int size = images.getOrDefault(row.getString("Code_"), 0);
            if ((fileNum == 1 && size == 0) || (fileNum == 2 && size > 0))
                continue;
            if (dataOut.size() >= maxRecord)
                break;
            dataOut.append().current().copyValues(row);
            dataOut.setValue("FileNum_", size);
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** Reads one part by Code_; a missing part fails the call. */
    @Description("查询单个商品资料")
    public DataSet SearchPart(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        if (Utils.isEmpty(code))
            throw new WorkingException("商品编号不允许为空！");
        return download(handle, DataRow.of("Code_", code));
    }

    /** The sales areas a part is allowed or barred in, with the customer of each. */
    @Description("查询商品专卖区域")
    public DataSet SearchPartArea(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartArea");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", headIn.getString("PartCode_")).build();
        query.add("order by AreaCode_,CusCode_");
        query.openReadonly();
        return query.setOk();
    }

    /**
     * Adds a part with its stock record. Without Code_ the next free number is given. Brand_,
     * Class1_ and Desc_ are required; a code that stands already is refused.
     */
    @Description("新增商品资料")
    public DataSet Append(IHandle handle, DataRow headIn) throws WorkingException {
        if (Utils.isEmpty(headIn.getString("Brand_")))
            throw new WorkingException("商品品牌不允许为空！");
        if (Utils.isEmpty(headIn.getString("Class1_")))
            throw new WorkingException("商品大类不允许为空！");
        if (Utils.isEmpty(headIn.getString("Desc_")))
            throw new WorkingException("商品品名不允许为空！");
        String code = headIn.getString("Code_").trim();
        try (Transaction tx = new Transaction(handle)) {
            if (code.isEmpty())
                code = PdmTools.createPartCode(handle);
            String partCode = code;
            DataRow row = new DataRow();
            for (String field : headIn.fields())
                if (!KEEP.contains(field.toLowerCase()) && headIn.getValue(field) != null)
                    row.setValue(field, headIn.getValue(field));
            PartinfoEntity part = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isPresentThrow(() -> new WorkingException(String.format("商品编号 %s 已存在，不允许重复增加！", partCode)))
                    .orElseInsert(item -> {
                        EntityHelper<PartinfoEntity> helper = EntityHelper.of(PartinfoEntity.class);
                        for (String field : row.fields())
                            if (helper.fields().containsKey(field))
                                helper.set(item, field, row.getValue(field));
                        item.setCode_(partCode);
                        item.setStatus_(1);
                        if (item.getPartSource_() == null)
                            item.setPartSource_(PartinfoEntity.PartSourceEnum.外购件);
                        if (Utils.isEmpty(item.getUnit_()))
                            item.setUnit_("PCS");
                    });
            // The fields of the table that the entity doesn't hold
            DataRow extra = new DataRow();
            for (String field : row.fields())
                if (!EntityHelper.of(PartinfoEntity.class).fields().containsKey(field))
                    extra.setValue(field, row.getValue(field));
            MysqlQuery query = openPart(handle, partCode);
            query.edit();
            copyFields(handle, extra, query, "PartInfo");
            query.post();

            MysqlQuery stock = openStock(handle, partCode);
            if (stock.eof()) {
                double initStock = headIn.getDouble("InitStock_");
                stock.append();
                stock.setValue("CorpNo_", handle.getCorpNo());
                stock.setValue("Code_", partCode);
                stock.setValue("CWCode_", part.getCWCode_());
                stock.setValue("InitStock_", initStock);
                stock.setValue("Stock_", initStock);
                stock.setValue("AvaiStock_", initStock);
                stock.setValue("AppDate_", now());
                stock.setValue("UpdateDate_", now());
                stock.post();
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("Code_", partCode);
            dataOut.head().setValue("UID_", part.getUID_());
            dataOut.append();
            dataOut.setValue("Code_", partCode);
            dataOut.setValue("UID_", part.getUID_());
            return dataOut.setOk();
        }
    }

    /** Saves the fields given (the first record of dataIn, else its head) to the part Code_. */
    @Description("修改商品资料")
    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        DataRow row = dataIn.size() > 0 ? dataIn.records().get(0) : dataIn.head();
        String code = row.getString("Code_");
        if (Utils.isEmpty(code))
            throw new WorkingException("商品编号不允许为空！");
        if (row.has("Desc_") && Utils.isEmpty(row.getString("Desc_")))
            throw new WorkingException("商品品名不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            updatePart(handle, code, row);
            if (row.hasValue("InitStock_")) {
                MysqlQuery stock = openStock(handle, code);
                if (!stock.eof()) {
                    // The stock moves by the change of the opening stock
                    double diff = row.getDouble("InitStock_") - stock.getDouble("InitStock_");
                    stock.edit();
                    stock.setValue("InitStock_", row.getDouble("InitStock_"));
                    stock.setValue("Stock_", stock.getDouble("Stock_") + diff);
                    stock.setValue("AvaiStock_", stock.getDouble("AvaiStock_") + diff);
                    stock.setValue("UpdateDate_", now());
                    stock.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Deletes a part that was never used (Used_ 0) and has no stock. */
    @Description("删除商品资料")
    public boolean delete(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery query = openPart(handle, code);
            if (query.eof())
                throw new WorkingException(String.format("找不到商品编号：%s", code));
            if (query.getInt("Used_") != 0)
                throw new WorkingException(String.format("商品 %s 已被使用，不允许删除！", code));
            MysqlQuery stock = openStock(handle, code);
            if (!stock.eof() && stock.getDouble("Stock_") != 0)
                throw new WorkingException(String.format("商品 %s 还有库存，不允许删除！", code));
            if (!stock.eof())
                stock.delete();
            query.delete();
            tx.commit();
        }
        return true;
    }

    /** Sets the storage place (DefaultCW_) of each record's part. */
    @Description("批次设置商品储位")
    public boolean updatePartDefaultCW(IHandle handle, DataSet dataIn) throws WorkingException {
        if (dataIn.size() == 0)
            throw new WorkingException("商品编号不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn)
                updatePart(handle, row.getString("PartCode_"), DataRow.of("DefaultCW_", row.getString("DefaultCW_")));
            tx.commit();
        }
        return true;
    }

    /** Sets Used_ (2 stops a part, 1 uses it again) of each record's part. */
    @Description("商品启用或停用")
    public boolean Update_Used(IHandle handle, DataSet dataIn) throws WorkingException {
        if (dataIn.size() == 0)
            throw new WorkingException("商品编号不允许为空！");
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                int used = row.getInt("Used_");
                if (used != 1 && used != 2)
                    throw new WorkingException(String.format("商品状态 %s 不正确！", row.getString("Used_")));
                updatePart(handle, row.getString("Code_"), DataRow.of("Used_", used));
            }
            tx.commit();
        }
        return true;
    }

    /** Saves the part fields of each record (a sheet of the batch maintenance) to its Code_. */
    @Description("商品资料批次维护")
    public boolean Update_Price(IHandle handle, DataSet dataIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn)
                updatePart(handle, row.getString("Code_"), row);
            tx.commit();
        }
        return true;
    }

    /** Saves the unit volume and weight of each record's part (PartCode_). */
    @Description("更新商品属性")
    public boolean updateAttribute(IHandle handle, DataSet dataIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                DataRow values = new DataRow();
                if (row.hasValue("Volume_"))
                    values.setValue("Volume_", row.getDouble("Volume_"));
                if (row.hasValue("Weight_"))
                    values.setValue("Weight_", row.getDouble("Weight_"));
                updatePart(handle, row.getString("PartCode_"), values);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Run as a cloud warehouse: marks the parts of the sending company (head net_corp_) that the
     * warehouse holds already (syncPart 是 or 否), and keeps those the head's synced asks for: "1" the held
     * ones, "2" the others, else all.
     */
    @Description("检查商品是否已同步至云仓")
    public DataSet checkSyncPart(IHandle handle, DataSet dataIn) {
        String netCorpNo = dataIn.head().getString("net_corp_");
        String synced = dataIn.head().getString("synced");
        MysqlQuery held = new MysqlQuery(handle);
        held.add("select code_ from %s", "t_csm_sync_part");
        held.addWhere().eq("corp_no_", handle.getCorpNo()).eq("net_corp_no_", netCorpNo).build();
        held.openReadonly();
        Set<String> codes = new java.util.HashSet<>();
        for (DataRow row : held)
            codes.add(row.getString("code_"));
        DataSet dataOut = new DataSet();
        for (DataRow row : dataIn) {
            boolean isSynced = codes.contains(row.getString("Code_"));
            if (("1".equals(synced) && !isSynced) || ("2".equals(synced) && isSynced))
                continue;
            dataOut.append().current().copyValues(row);
            dataOut.setValue("syncPart", isSynced ? "是" : "否");
        }
        return dataOut.setOk();
    }

    /** The parts of the codes (Code_, a comma list) whose labels are printed, in that order. */
    @Description("打印商品条码")
    public DataSet printBarCodePDF(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = new DataSet();
        for (String code : headIn.getString("Code_").split(",")) {
            if (code.isBlank())
                continue;
            DataSet part = download(handle, DataRow.of("Code_", code.trim()));
            dataOut.append().current().copyValues(part.current());
            // The label pages match their per-part values by PartCode_
            dataOut.setValue("PartCode_", code.trim());
        }
        if (dataOut.size() == 0)
            throw new WorkingException("请先选择需要打印的商品！");
        dataOut.head().setValue("Type_", headIn.getString("Type_"));
        dataOut.first();
        return dataOut.setOk();
    }

    /** The fields a search text looks in. */
    private static final String[] SEARCH_FIELDS = { "Code_", "Desc_", "Spec_", "Barcode_", "OldBarcode_", "PYCode_",
            "OldCode_" };

    /** The search text as a condition with parameters: any of the search fields holds it. */
    private static void searchText(SqlWhere where, String alias, String text) {
        where.or();
        for (String field : SEARCH_FIELDS)
            where.like(alias + "." + field, text, SqlWhere.LinkOptionEnum.All);
    }

    /**
     * A search condition on the code, names, spec, barcodes and spelling code of the parts under
     * the alias, with the text quoted for SQL.
     */
    public static String AddSearch(String alias, String text) {
        String value = text.replace("\\", "\\\\").replace("'", "''").replace("%", "\\%").replace("_", "\\_");
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < SEARCH_FIELDS.length; i++)
            sb.append(i == 0 ? "" : " or ").append(String.format("%s.%s like '%%%s%%'", alias, SEARCH_FIELDS[i], value));
        return sb.append(")").toString();
    }

    /** Gives a model (Marque_) the lowest prices of its subitems. */
    public static void updateMarqueRangePrice(IHandle handle, String marque) {
        MysqlQuery items = new MysqlQuery(handle);
        items.add("select min(InUP_) as InUP_,min(OutUP_) as OutUP_,min(OutUP2_) as OutUP2_,");
        items.add("min(ListUP_) as ListUP_,min(VipUP_) as VipUP_,count(*) as Count_ from %s", "PartInfo");
        items.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Marque_", marque).eq("Classify_", 2).build();
        items.openReadonly();
        if (items.getInt("Count_") == 0)
            return;
        MysqlQuery query = openPart(handle, marque);
        if (query.eof())
            return;
        query.edit();
        for (String field : new String[] { "InUP_", "OutUP_", "OutUP2_", "ListUP_", "VipUP_" })
            query.setValue(field, items.getDouble(field));
        query.post();
    }

    private static MysqlQuery openPart(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        return query;
    }

    private static MysqlQuery openStock(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartStock");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        return query;
    }

    /** Writes the fields of the row that are columns of the part (bar its keys) to the part. */
    private static void updatePart(IHandle handle, String code, DataRow row) throws WorkingException {
        if (Utils.isEmpty(code))
            throw new WorkingException("商品编号不允许为空！");
        MysqlQuery query = openPart(handle, code);
        if (query.eof())
            throw new WorkingException(String.format("找不到商品编号：%s", code));
        query.edit();
        copyFields(handle, row, query, "PartInfo");
        query.setValue("UpdateUser_", handle.getUserCode());
        query.setValue("UpdateDate_", now());
        query.post();
    }

    /**
     * Copies the fields of the row that are columns of the table (bar the keys) into the query's
     * record, under the column's own spelling. A field left out (null) is not copied; an empty one
     * is zero for a number or a flag.
     */
    private static void copyFields(IHandle handle, DataRow row, MysqlQuery query, String table) {
        Set<String> columns;
        try {
            columns = MysqlServer.columns(handle.getSession().getConnection(), table);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        for (String field : row.fields()) {
            String name = field.toLowerCase();
            Object value = row.getValue(field);
            if (!columns.contains(name) || KEEP.contains(name) || value == null)
                continue;
            String column = field;
            for (String item : query.fields())
                if (item.equalsIgnoreCase(field))
                    column = item;
            Object old = query.getValue(column);
            if ("".equals(value) && (old instanceof Number || old instanceof Boolean))
                value = 0;
            query.setValue(column, value);
        }
    }

    private static String now() {
        return new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
    }


    /**
     * Keeps the brand and class levels of a part in the company's class tree (Mongo collection
     * MongoTable.getPartClass()): one document a brand, level 1 and level 2, in the order they came,
     * with the list of its level-3 names (class3_), each once.
     */
    public static void updateMongoPartClass(IHandle handle, String brand, String class1, String class2,
            String class3) {
        MongoCollection<Document> collection = MongoConfig.database().getCollection(MongoTable.getPartClass());
        Bson filter = Filters.and(Filters.eq("corpNo_", handle.getCorpNo()), Filters.eq("brand_", brand),
                Filters.eq("class1_", class1), Filters.eq("class2_", class2));
        if (collection.find(filter).first() != null) {
            collection.updateOne(filter, Updates.addToSet("class3_", class3));
            return;
        }
        long it = collection.countDocuments(Filters.eq("corpNo_", handle.getCorpNo())) + 1;
        collection.insertOne(new Document("corpNo_", handle.getCorpNo()).append("brand_", brand).append("class1_", class1)
                .append("class2_", class2).append("class3_", java.util.Arrays.asList(class3)).append("it_", it));
    }

    /** Sets the sales status of the part in the sales order list (partsalessort); a new part goes last. */
    public static void updatePartSalesSort(IHandle handle, String partCode, int salesStatus) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from partsalessort");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).build();
        query.open();
        if (query.eof()) {
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select ifnull(max(It_),0) as It_ from partsalessort");
            max.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
            int it = max.openReadonly().getInt("It_") + 1;
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("PartCode_", partCode);
            query.setValue("It_", it);
        } else
            query.edit();
        query.setValue("SalesStatus_", salesStatus);
        query.post();
    }
}
