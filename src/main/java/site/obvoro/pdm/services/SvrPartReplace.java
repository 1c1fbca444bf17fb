/*
 * Maintains pairs of a main part and a substitute part for each company, reports on those pairs
 * and on past substitutions, and applies a substitution either to an order's purchase plan or to a
 * draft picking list. The lookup methods build joined MysqlQuery reads. Each read is fixed to the
 * caller's company and can be narrowed by text, class, date and stock conditions. The pair-writing
 * methods check that both parts exist, that the codes differ and that the pair is new before
 * inserting or updating t_part_replace rows. replacePart and replacePartBA each run inside one
 * Transaction: they add the substitute quantities, copy the main part's secondary attributes, log
 * each substitution and queue MRP planned quantities on an UpdateManager, then reduce the main
 * part, execute the MRP entries and commit last.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMakelistbByIt;
import site.obvoro.common.core.entity.Makelistb;
import site.obvoro.common.core.entity.Partstock;
import site.obvoro.common.core.entity.Stocknum;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.entity.PartreplaceEntity;
import site.obvoro.common.pdm.entity.PartreplaceLogEntity;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.trade.entity.MakeListBSecondaryEntity;

/**
 * Spring component with no fields; every method takes the caller's IHandle, which supplies the
 * company number, user code and database access, so nothing is kept between calls.
 */
@Component
@LastModified(name = "王明", date = "2024-01-26")
public class SvrPartReplace implements IService {
    /**
     * Lists the company's main/substitute pairs with descriptive fields of both parts and the
     * substitute's stock. The inner joins drop any pair whose main part, substitute part or
     * substitute PartStock row is missing. When CWCode_ is given, Stock_ is replaced by the
     * substitute's stock for the current month in that warehouse.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add(
                "select pr.PartCode_,pr.RePartCode_,p1.Unit_,p1.Desc_,p1.Spec_,p2.Desc_ as ReDesc_,p2.Spec_ as ReSpec_");
        ds.add(",p2.Unit_ as ReUnit_,p2.Brand_,p2.Class1_,p2.Class2_,p2.Class3_,pr.Disable_,ps.Stock_");
        ds.add("from %s pr", "t_part_replace");
        ds.add("inner join %s p1 on pr.CorpNo_=p1.CorpNo_ and pr.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on pr.CorpNo_=p2.CorpNo_ and pr.RePartCode_=p2.Code_", "PartInfo");
        ds.add("inner join %s ps on pr.CorpNo_=ps.CorpNo_ and pr.RePartCode_=ps.Code_", "PartStock");
        // The company filter always comes from the handle, so rows of other companies never
        // appear, whatever headIn holds.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("pr.CorpNo_", handle.getCorpNo()).eq("pr.PartCode_");
        // Disable_ is filtered only when it is supplied, so leaving it out returns both enabled
        // and disabled pairs.
        if (headIn.hasValue("Disable_")) {
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        }
        // The text filters go into a separate AND group whose likes are ORed, so one text can
        // match the code, description or specification of the main part.
        SqlWhere search = where.AND();
        if (headIn.hasValue("PartCodeText_")) {
            search.like("p1.Code_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p1.Desc_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p1.Spec_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        // The substitute text opens a further AND group. When both texts are given, a row must
        // match each of them; when only this one is given, a match on any of the three substitute
        // fields is enough.
        if (headIn.hasValue("RePartCodeText_")) {
            search.AND().like("p2.Code_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p2.Desc_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p2.Spec_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by pr.PartCode_");
        ds.openReadonly();

        // Warehouse stock comes from Stocknum rows for the current year-month, keyed by part code.
        // Collectors.toMap throws if the query returns two rows for the same part code.
        if (headIn.hasValue("CWCode_")) {
            Set<String> partCodes = ds.records().stream().map(item -> item.getString("RePartCode_")).collect(
                    Collectors.toSet());
            // An empty result gives an empty code set, so the Stocknum lookup is skipped and
            // Stock_ keeps the PartStock value.
            if (!Utils.isEmpty(partCodes)) {
                Map<String, Double> map = EntityQuery
                        .findMany(handle, Stocknum.class, sqlWhere -> sqlWhere
                                .eq("YM_", new Datetime().getYearMonth())
                                .in("PartCode_", partCodes)
                                .eq("CWCode_", headIn.getString("CWCode_")))

                        .stream()
                        .collect(Collectors.toMap(Stocknum::getPartCode_, Stocknum::getStock_));

                // If no Stocknum row matched, the map is empty, the loop is never entered and the
                // PartStock totals stay. Otherwise each row's Stock_ is overwritten, and a
                // substitute with no row in that warehouse gets 0. Example: map {A=5.0} with rows
                // A and B gives Stock_ 5.0 and 0.0.
                while (!map.isEmpty() && ds.fetch()) {
                    String partCode = ds.getString("RePartCode_");
                    ds.setValue("Stock_", map.getOrDefault(partCode, 0D));
                }
            }
        }

        return ds.setState(1).disableStorage();
    }

    /**
     * Reports past substitutions from t_part_replace_log, joined to both parts and to the OrdB
     * line the substitution was applied to. A log row with no matching order line is not returned.
     * Each returned row gains partClass and rePartClass, the class path of each part.
     */
    public DataSet logSearch(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pr.PartCode_,pr.RePartCode_,p1.Desc_,p1.Spec_,p2.Desc_ as ReDesc_,p2.Spec_ as ReSpec_,");
        ds.add("p1.Class1_,p1.Class2_,p1.Class3_,pr.ReplaceDate_,pr.OrdNo_,pr.OrdIt_,");
        ds.add("p2.Class1_ as ReClass1_,p2.Class2_ as ReClass2_,p2.Class3_ as ReClass3_,");
        ds.add("b.PartCode_ as FinalPartCode,b.Desc_ as FinalPartDesc,b.Spec_ as FinalPartSpec");
        ds.add("from %s pr", "t_part_replace_log");
        ds.add("inner join %s p1 on pr.CorpNo_=p1.CorpNo_ and pr.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on pr.CorpNo_=p2.CorpNo_ and pr.RePartCode_=p2.Code_", "PartInfo");
        ds.add("inner join %s b on pr.CorpNo_=b.CorpNo_ and pr.OrdNo_=b.TBNo_ and pr.OrdIt_=b.It_",
                "OrdB");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("pr.CorpNo_", handle.getCorpNo()).eq("pr.PartCode_");
        // The range runs from start_date_time_ to the end of the day of end_date_time_, so a
        // one-day range covers that whole day. end_date_time_ is read whenever start_date_time_ is
        // present.
        if (headIn.hasValue("start_date_time_")) {
            where.between("pr.ReplaceDate_", headIn.getDatetime("start_date_time_"),
                    (headIn.getDatetime("end_date_time_")).toDayEnd());
        }
        // The final-product text matches the part code, description or specification of the joined
        // order line, not of the main or substitute part.
        if (headIn.hasValue("FinalPartCodeText_")) {
            where = where.AND().like("b.PartCode_", headIn.getString("FinalPartCodeText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Desc_", headIn.getString("FinalPartCodeText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Spec_", headIn.getString("FinalPartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("PartCodeText_")) {
            where = where.AND().like("p1.Code_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p1.Desc_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p1.Spec_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("RePartCodeText_")) {
            where.AND().like("p2.Code_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p2.Desc_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p2.Spec_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        ds.add("order by pr.PartCode_");
        ds.openReadonly();
        // The class path joins the levels up to the deepest non-empty one. Class1_=X, Class2_=Y
        // and an empty Class3_ give X-Y. Class3_=Z gives X-Y-Z, and gives X--Z when Class2_ is
        // empty. With only Class1_ filled, the path is Class1_ alone.
        ds.forEach(item -> {
            String partClass = "";
            if (!Utils.isEmpty(item.getString("Class3_"))) {
                partClass = String.format("%s-%s-%s", item.getString("Class1_"), item.getString("Class2_"),
                        item.getString("Class3_"));
            } else if (!Utils.isEmpty(item.getString("Class2_"))) {
                partClass = String.format("%s-%s", item.getString("Class1_"), item.getString("Class2_"));
            } else {
                partClass = item.getString("Class1_");
            }
            item.setValue("partClass", partClass);
            // The substitute's path follows the same rule, using its ReClass fields.
            String rePartClass = "";
            if (!Utils.isEmpty(item.getString("ReClass3_"))) {
                rePartClass = String.format("%s-%s-%s", item.getString("ReClass1_"), item.getString("ReClass2_"),
                        item.getString("ReClass3_"));
            } else if (!Utils.isEmpty(item.getString("ReClass2_"))) {
                rePartClass = String.format("%s-%s", item.getString("ReClass1_"), item.getString("ReClass2_"));
            } else {
                rePartClass = item.getString("ReClass1_");
            }
            item.setValue("rePartClass", rePartClass);

        });

        return ds.setState(1).disableStorage();
    }

    /**
     * Registers one new pair from a single row. The annotations require both codes, and they must
     * differ. The pair must not exist yet, and both codes must be existing parts. The new pair is
     * inserted with Disable_ true, and its data set is returned.
     */
    @DataValidates({
            @DataValidate(value = "PartCode_", name = "主商品编号", message = "主商品编号不能为空"),
            @DataValidate(value = "RePartCode_", name = "替换商品编号", message = "替换商品编号不能为空")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {

        String partcode = headIn.getString("PartCode_");
        String repartcode = headIn.getString("RePartCode_");
        String remark = headIn.getString("Remark_");

        // Codes are compared with String.equals, so this check is exact and case-sensitive.
        if (partcode.equals(repartcode)) {
            throw new DataValidateException("主商品编号和替换商品编号不能相同");
        }

        // Opening by the composite key both rejects a duplicate and keeps the handle that
        // orElseInsert uses below, so the insert runs only on this empty result.
        EntityOne<PartreplaceEntity> entity = EntityOne.open(handle, PartreplaceEntity.class, new String[]{partcode, repartcode})
                .isPresentThrow(() -> new DataQueryException("该商品替换料维护信息已经存在，不允许重复登记"));

        EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                .isEmptyThrow(() -> new DataQueryException("该主商品不存在，请重新输入"));

        EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                .isEmptyThrow(() -> new DataQueryException("该替换商品不存在，请重新输入"));

        // Only the codes and remark come from input; Disable_ is set to true, as in
        // appendReplacePartCode and importExcel.
        entity.orElseInsert(
                item -> {
                    item.setPartCode_(partcode);
                    item.setRePartCode_(repartcode);
                    item.setRemark_(remark);
                    item.setDisable_(true);
                }
        );

        return entity.dataSet().setState(1);
    }

    /**
     * Registers several substitutes for one main part: the head holds PartCode_ and each row holds
     * one RePartCode_. All inserts share one Transaction. commit is reached only after every row
     * has passed its checks, so an exception on any row leaves through try-with-resources before
     * commit.
     */
    public DataSet appendReplacePartCode(IHandle handle, DataSet headIn) throws DataValidateException, DataQueryException {
        try (Transaction tx = new Transaction(handle)) {
            String partcode = headIn.head().getString("PartCode_");
            if (Utils.isEmpty(partcode)) {
                throw new DataValidateException("主商品编号不能为空");
            }

            // The main part is checked once before the loop, because it is the same for every row.
            EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                    .isEmptyThrow(() -> new DataQueryException(String.format("主商品%s不存在，无法替换", partcode)));

            while (headIn.fetch()) {
                String repartcode = headIn.getString("RePartCode_");

                if (Utils.isEmpty(repartcode)) {
                    throw new DataValidateException("替换商品编号不能为空");
                }

                if (partcode.equals(repartcode)) {
                    throw new DataValidateException("主商品编号和替换商品编号不能相同");
                }

                EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                        .isEmptyThrow(() -> new DataQueryException(String.format("替换商品%s不存在，请重新选择", repartcode)));

                // The duplicate check and the insert use a raw query on t_part_replace rather than
                // the entity. For that reason the audit fields UpdateUser_, UpdateDate_, AppUser_
                // and AppDate_ are filled by hand below from the handle and the current time.
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select *");
                ds.add("from %s", "t_part_replace");
                SqlWhere where = ds.addWhere();
                where.eq("CorpNo_", handle.getCorpNo());
                where.eq("PartCode_", partcode);
                where.eq("RePartCode_", repartcode);
                where.build();
                ds.open();
                // A non-empty result means the pair already exists, and the whole batch fails.
                if (!ds.eof()) {
                    throw new DataQueryException(String.format("主料号%s已存在替换料号%s", partcode, repartcode));
                }
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("PartCode_", partcode);
                ds.setValue("RePartCode_", repartcode);
                ds.setValue("Disable_", true);
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", handle.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();

            }
            tx.commit();
            // The returned set carries only the state, not the inserted rows.
            return new DataSet().setState(1);
        }
    }

    /**
     * Returns one pair with the unit, description and specification of both parts. stopRun throws
     * when no row matches the company, main code and substitute code.
     */
    @DataValidates({
            @DataValidate(value = "PartCode_", name = "主商品编号", message = "主商品编号不能为空"),
            @DataValidate(value = "RePartCode_", name = "替换商品编号", message = "替换商品编号不能为空")
    })
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String partcode = headIn.getString("PartCode_");
        String repartcode = headIn.getString("RePartCode_");

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pr.*,p1.Unit_,p1.Desc_,p1.Spec_,p2.Unit_ as ReUnit_,p2.Desc_ as ReDesc_,p2.Spec_ as ReSpec_");
        ds.add("from %s pr", "t_part_replace");
        ds.add("inner join %s p1 on pr.CorpNo_=p1.CorpNo_ and pr.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on pr.CorpNo_=p2.CorpNo_ and pr.RePartCode_=p2.Code_", "PartInfo");

        SqlWhere where = ds.addWhere();
        where.eq("pr.CorpNo_", handle.getCorpNo());
        where.eq("pr.PartCode_", partcode);
        where.eq("pr.RePartCode_", repartcode);
        where.build();

        ds.openReadonly();
        DataValidateException.stopRun("该商品替换料维护信息不存在", ds.eof());

        return ds.setState(1);
    }

    /**
     * Looks up parts to choose as main or substitute, together with their stock. Rows with Used_ 2
     * or Classify_ 1 are always excluded, and the inner join with PartStock drops parts that have
     * no stock row.
     */
    public DataSet searchPartinfo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Unit_,p.Desc_,p.Spec_,p.Brand_,p.Code_ as PartCode_,p.Class1_,p.Class2_,p.Class3_,ps.Stock_");
        ds.add("from %s p", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_", "PartStock");

        SqlWhere where = ds.addWhere();
        where.eq("p.CorpNo_", handle.getCorpNo());
        where.neq("p.Used_", 2);
        where.neq("p.Classify_", 1);

        SqlWhere search = where.AND();

        // SearchText_ matches code, description or specification through the ORed group. Desc_,
        // Spec_ and Brand_ each add their own like condition on the main where, and all of these
        // must hold.
        if (headIn.hasValue("SearchText_")) {
            search.like("p.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("Desc_")) {
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("Spec_")) {
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }

        if (headIn.hasValue("Brand_")) {
            where.like("p.Brand_", headIn.getString("Brand_"), SqlWhere.LinkOptionEnum.All);
        }

        // PartClass_ is a path whose levels are separated by ->, and each level narrows by one
        // class column. "A->B" filters Class1_=A and Class2_=B. A fourth level is ignored.
        if (headIn.hasValue("PartClass_")) {
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }

        // Any value of stock, once present, limits the list to parts with positive stock.
        if (headIn.hasValue("stock")) {
            where.gt("ps.Stock_", 0);
        }

        // maxRecord caps how many rows are read.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }

        where.build();
        ds.openReadonly();

        return ds.setState(1);
    }

    /**
     * Updates the pair identified by UID_; the codes, remark and Disable_ can all change. Equal
     * codes and unknown parts are rejected. The duplicate check runs only when one of the two
     * codes differs from the stored row, so saving a pair unchanged does not collide with itself.
     */
    @DataValidates({
            @DataValidate(value = "PartCode_", name = "主商品编号", message = "主商品编号不能为空"),
            @DataValidate(value = "RePartCode_", name = "替换商品编号", message = "替换商品编号不能为空")
    })
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {

        String uid = headIn.getString("UID_");
        String partcode = headIn.getString("PartCode_");
        String repartcode = headIn.getString("RePartCode_");
        String remark = headIn.getString("Remark_");
        boolean disable = headIn.getBoolean("Disable_");

        if (partcode.equals(repartcode)) {
            throw new DataValidateException("主商品编号和替换商品编号不能相同");
        }

        EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                .isEmptyThrow(() -> new DataQueryException("该主商品不存在，请重新输入"));
        EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                .isEmptyThrow(() -> new DataQueryException("该替换商品不存在，请重新输入"));

        // entity is the handle that gets updated. The second open below reads the stored codes for
        // comparison before the update changes them.
        EntityOne<PartreplaceEntity> entity = EntityOne.open(handle, PartreplaceEntity.class, (SqlWhere where) -> where.eq("UID_", uid));

        //参数变动的情况下进行已存在验证
        PartreplaceEntity configEntity = EntityOne.open(handle, PartreplaceEntity.class,
                (SqlWhere where) -> where.eq("UID_", uid)
        ).get();
        if (!configEntity.getPartCode_().equals(partcode) || !configEntity.getRePartCode_().equals(repartcode)) {
            EntityOne.open(handle, PartreplaceEntity.class, new String[]{partcode, repartcode})
                    .isPresentThrow(() -> new DataQueryException("该商品替换料维护信息已经存在，不允许重复登记"));
        }

        // Unlike the insert paths, Disable_ here is taken from the caller's input.
        entity.update(item -> {
            item.setPartCode_(partcode);
            item.setRePartCode_(repartcode);
            item.setRemark_(remark);
            item.setDisable_(disable);
        });

        return entity.dataSet().setState(1);
    }

    /**
     * Imports pairs row by row from a spreadsheet data set, and rejects an empty set up front.
     * Each row needs both codes, both parts must exist and the pair must be new; it is then
     * inserted with Disable_ true. No Transaction wraps this loop, unlike appendReplacePartCode.
     */
    public DataSet importExcel(IHandle handle, DataSet headIn) throws DataValidateException, DataQueryException {
        DataValidateException.stopRun("导入数据为空，无法执行！", headIn.eof());

        headIn.first();
        while (headIn.fetch()) {
            String partcode = headIn.getString("PartCode_");
            String repartcode = headIn.getString("RePartCode_");
            String remark = headIn.getString("Remark_");

            DataValidateException.stopRun("导入的主商品编号为空，无法执行！", Utils.isEmpty(partcode));
            DataValidateException.stopRun("导入替换商品编号为空，无法执行！", Utils.isEmpty(repartcode));
            EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                    .isEmptyThrow(() -> new DataQueryException("导入的主商品有不存在的，请重新导入"));
            EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                    .isEmptyThrow(() -> new DataQueryException("导入的替换商品有不存在的，请重新导入"));

            // isPresentThrow stops the import with an error at the first pair that is already
            // registered.
            EntityOne<PartreplaceEntity> entity = EntityOne.open(handle, PartreplaceEntity.class, new String[]{partcode, repartcode})
                    .isPresentThrow(() -> new DataQueryException("导入的数据中有商品替换料维护信息已经存在，不允许重复登记"));
            entity.orElseInsert(
                    item -> {
                        item.setPartCode_(partcode);
                        item.setRePartCode_(repartcode);
                        item.setRemark_(remark);
                        item.setDisable_(true);
                    }
            );
        }
        // The returned set carries only the state.
        return new DataSet().setState(1);
    }

    /**
     * Substitutes parts in an order's purchase plan (Makelistb) for one order line. The head gives
     * OrdNo_, OrdIt_, PartCode_ and ReplaceNum_, the quantity taken off the main part. Each row
     * gives a RePartCode_ and the ReplaceNum_ added for it. Head and row quantities are separate:
     * a head of 10 with rows of 6 and 4 moves 10 units of demand onto two substitutes. Everything,
     * including the MRP booking, happens in one Transaction.
     */
    @DataValidates({
            @DataValidate(value = "OrdNo_", message = "订单单号不允许为空！"),
            @DataValidate(value = "PartCode_", message = "主商品编号不允许为空！")
    })
    public DataSet replacePart(IHandle handle, DataSet dataIn)
            throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String ordNo = dataIn.head().getString("OrdNo_");
            String partCode = dataIn.head().getString("PartCode_");
            String ordIt = dataIn.head().getString("OrdIt_");
            // EnableMakelistbByIt decides whether secondary attribute rows are matched per order
            // line (it_) or per whole order.
            boolean isBYIt = EnableMakelistbByIt.isOn(handle);

            // 查询采购计划数据
            EntityMany<Makelistb> makeB = EntityMany
                    .open(handle, Makelistb.class, new String[]{ordNo, ordIt})
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format("订单 %s 没有对应的采购计划！无法替换！", ordNo))
                    );
            // This only ensures that the plan loaded for the order line contains the main part;
            // otherwise there is no demand to move.
            if (!makeB.dataSet().locate("PartCode_", partCode)) {
                throw new DataQueryException(
                        String.format("订单 %s 不存在材料 %s，无法替换！", ordNo, partCode)
                );
            }
            // 查备选属性
            EntityMany<MakeListBSecondaryEntity> makeSD = EntityMany.open(handle,
                    MakeListBSecondaryEntity.class,
                    (SqlWhere where) -> {
                        where.eq("tb_no_", ordNo);
                        if (isBYIt) {
                            where.eq("it_", ordIt);
                        }
                    });
            // In per-line mode, when this line has no secondary rows, the secondary attributes of
            // the whole order are used instead.
            if (isBYIt && makeSD.isEmpty()) {
                makeSD = EntityMany.open(handle,
                        MakeListBSecondaryEntity.class, new String[]{ordNo});
            }
            // The head quantity may not exceed what is still unpicked for the main part. The
            // difference is rounded to 4 decimals before comparing: NeedNum_ 10 and TakeNum_ 3
            // leave 7, so a ReplaceNum_ of 8 is rejected.
            for (Makelistb item : makeB) {
                // 替换数量大于需求数量
                if (partCode.equals(item.getPartCode_()) &&
                        Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4)
                                < dataIn.head().getDouble("ReplaceNum_")) {
                    throw new DataValidateException(
                            String.format("替换数量大于主商品 %s 的需求数量，无法替换！", partCode));
                }
            }
            // mrp 数据处理
            String cwCode = DefaultCWCode.getString(handle);
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // Plan rows added for substitutes reuse the date of the first loaded plan row.
            Datetime tbDate = makeB.get(0).getTBDate_();
            while (dataIn.fetch()) {
                String rePartCode = dataIn.getString("RePartCode_");
                double replaceNum = dataIn.getDouble("ReplaceNum_");
                // Each substitute quantity must be positive. The substitute must have a Partstock
                // row, and its stock is copied into any new plan row.
                DataValidateException.stopRun("替换材料数量不能小于或等于0！", replaceNum <= 0);
                EntityOne<Partstock> stock = EntityOne.open(handle, Partstock.class,
                                new String[]{rePartCode})
                        .isEmptyThrow(() -> new DataQueryException(
                                String.format("料号 %s 不存在！无法替换！", rePartCode))
                        );
                // If the substitute is already on this order line, its demand grows instead of a
                // row being added. updateAll adds replaceNum to each loaded plan row with that
                // part code, so an existing NeedNum_ of 2 and a replaceNum of 3 give 5.
                if (makeB.dataSet().locate("PartCode_;OrdIt_", rePartCode, ordIt)) {
                    // 相同商品编号合并
                    makeB.updateAll(item -> {
                        if (rePartCode.equals(item.getPartCode_())) {
                            item.setNeedNum_(item.getNeedNum_() + replaceNum);
                        }
                    });
                } else {
                    // 无法定位就插入数据
                    List<Makelistb> list = new ArrayList<>();
                    // Otherwise a new plan row starts with the substitute quantity as its demand
                    // and nothing taken or requested.
                    Makelistb makeEntity = makeB.newEntity();
                    makeEntity.setTBDate_(tbDate);
                    makeEntity.setOrdNo_(ordNo);
                    makeEntity.setOrdIt_(Integer.valueOf(ordIt));
                    makeEntity.setPartCode_(rePartCode);
                    makeEntity.setNeedNum_(replaceNum);
                    makeEntity.setTakeNum_(0D);
                    makeEntity.setReqNum_(0D);
                    makeEntity.setCurStock_(stock.get().getStock_());
                    makeEntity.setRemark_("");
                    list.add(makeEntity);
                    makeB.insert(list);
                }
                // 记录替换表
                EntityMany.open(handle, PartreplaceLogEntity.class)
                        .insert(item -> {
                            item.setOrdNo_(ordNo);
                            item.setReplaceType_(PartreplaceLogEntity.ReplaceType.采购);
                            item.setOrdIt_(Integer.valueOf(ordIt));
                            item.setPartCode_(partCode);
                            item.setRePartCode_(rePartCode);
                            item.setNum_(replaceNum);
                        });
                // 备选属性维护
                for (MakeListBSecondaryEntity item : makeSD) {
                    if (!partCode.equals(item.getPart_code_()) || makeSD.dataSet()
                            .locate("tb_no_;it_;part_code_;proc_code_",
                                    ordNo, item.getIt_(), rePartCode,
                                    item.getProc_code_())) { // 备选属性里存在要替换的商品属性就不添加
                        continue;
                    }
                    makeSD.insert(item1 -> {
                        item1.setTb_no_(ordNo);
                        item1.setIt_(item.getIt_());
                        item1.setPart_code_(rePartCode);
                        item1.setProc_code_(item.getProc_code_());
                        item1.setAss_num_(item.getAss_num_());
                        item1.setBase_num_(item.getBase_num_());
                        item1.setLose_rate_(item.getLose_rate_());
                        item1.setFixed_loss_(item.getFixed_loss_());
                    });
                }

                // mrp
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(rePartCode);
                data.setCwCode(cwCode);
                data.setPlanNum(replaceNum);

            }
            // 扣除主材料的需求数量
            for (Makelistb item : makeB) {
                if (partCode.equals(item.getPartCode_())) {
                    double num = Utils.roundTo(
                            item.getNeedNum_() - dataIn.head().getDouble("ReplaceNum_"), -4
                    );
                    item.setNeedNum_(num < 0 ? 0 : num);
                    item.post();
                    // When IsDelete_ is present and the main part's demand has reached exactly 0,
                    // deleteMakeList is called with the head row inside the same transaction.
                    if (dataIn.head().hasValue("IsDelete_") && item.getNeedNum_() == 0) {
                        ManufactureServices.TAppMakePlan.deleteMakeList.callLocal(handle, dataIn.head());
                    }
                }
            }

            // The main part's MRP planned quantity falls by the head quantity, mirroring the
            // additions made for the substitutes.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);
            data.setPlanNum(-dataIn.head().getDouble("ReplaceNum_"));

            // The pending MRP entries are applied before commit, so they belong to the same
            // transaction as the plan changes.
            um.execute();

            tx.commit();
            // The returned set carries only the state.
            return new DataSet().setState(1);
        }
    }

    /**
     * Substitutes parts on one line of a picking list (Tranc2h/Tranc2b) whose header status is 0,
     * and mirrors the change in the related order's purchase plan. The head names the list TBNo_,
     * the line It_ and ReplaceNum_; rows give RePartCode_ and a quantity. The located line
     * supplies the main part, order, order line, warehouse, process and remark for everything that
     * follows.
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", message = "领料单号不允许为空！"),
            @DataValidate(value = "It_", message = "领料单序不允许为空！")
    })
    public DataSet replacePartBA(IHandle handle, DataSet dataIn)
            throws ServiceException, DataException {
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            String it = dataIn.head().getString("It_");

            boolean isBYIt = EnableMakelistbByIt.isOn(handle);
            // 领料主表
            EntityOne<Tranc2hEntity> dsH = EntityOne.open(handle, Tranc2hEntity.class, new String[]{tbNo})
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // Only a list whose header status is 0 can be changed; any other status stops the
            // substitution.
            if (dsH.get().getStatus_() != 0) {
                throw new DataQueryException(
                        String.format("当前领料单 %s 不是草稿状态，不允许进行替换！", tbNo));
            }

            // 领料单身
            EntityMany<Tranc2bEntity> dsB = EntityMany.open(handle, Tranc2bEntity.class, new String[]{tbNo})
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format("领料单 %s 不存在领料明细，无法替换！", tbNo))
                    );
            DataSet dataB = dsB.dataSet();

            // locate leaves dataB's cursor on the main line, and the reads that follow depend on
            // it. The quantity check and every value copied from the line come from this row.
            if (!dataB.locate("It_", it)) {
                throw new DataQueryException(
                        String.format("领料单明细 %s-%s 不存在，无法替换！" ,tbNo, it));
            }
            // The head quantity may not exceed the line's Num_; for example, Num_ 5 with
            // ReplaceNum_ 6 is rejected.
            if (dataB.getDouble("Num_") < dataIn.head().getDouble("ReplaceNum_")) {
                throw new DataQueryException(
                        String.format("替换数量大于主商品 %s 的需求数量，无法替换！" , dataB.getString("PartCode_")));
            }

            String wkNo = dataB.getString("WKNo_");
            String remark = dataB.getString("Remark_");
            // This cwCode is the line's warehouse. It is used for new lines and for the MRP
            // entries here, whereas replacePart uses the default warehouse.
            String cwCode = dataB.getString("CWCode_");
            String procCode = dataB.getString("ProcCode_");
            String partCode = dataB.getString("PartCode_");
            String ordNo = dataB.getString("OrdNo_");
            int ordIt = dataB.getInt("OrdIt_");
            int mainIt = dataB.getInt("It_");
            // 采购计划数据
            EntityMany<Makelistb> makeB = EntityMany.open(handle, Makelistb.class, (SqlWhere where) -> {
                        where.eq("OrdNo_", ordNo);
                        if (isBYIt) {
                            where.eq("OrdIt_", ordIt);
                        }
                    });
            if (isBYIt && makeB.isEmpty()) {
                // 按项次查不到，按单号再查一遍
                makeB = EntityMany.open(handle, Makelistb.class, new String[]{ordNo})
                        .isEmptyThrow(() -> new DataQueryException(
                                String.format("订单 %s 没有对应的采购计划！无法替换！", ordNo))
                        );
            } else {
                makeB.isEmptyThrow(() -> new DataQueryException(
                        String.format("订单 %s 没有对应的采购计划！无法替换！", ordNo)));
            }
            // The main part must appear in the plan, otherwise there is no demand to move.
            if (!makeB.dataSet().locate("PartCode_", partCode)) {
                throw new DataQueryException(
                        String.format("订单 %s 不存在材料 %s，无法替换！", ordNo, partCode)
                );
            }
            // 查备选属性
            EntityMany<MakeListBSecondaryEntity> makeSD = EntityMany.open(handle,
                    MakeListBSecondaryEntity.class,
                    (SqlWhere where) -> {
                        where.eq("tb_no_", ordNo);
                        if (isBYIt) {
                            where.eq("it_", ordIt);
                        }
                    });
            if (isBYIt && makeSD.isEmpty()) {
                makeSD = EntityMany.open(handle,
                        MakeListBSecondaryEntity.class, new String[]{ordNo});
            }

            // Plan rows added for substitutes reuse the first plan row's date.
            Datetime tbDate = makeB.get(0).getTBDate_();
            // mrp 数据库处理
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            while (dataIn.fetch()) {
                // it2 is recomputed for each row from the current line count, so each inserted
                // line gets the next number: with 3 lines, the first new line is 4 and the next is
                // 5.
                int it2 = dsB.size() + 1;
                String rePartCode = dataIn.getString("RePartCode_");
                double replaceNum = dataIn.getDouble("ReplaceNum_");
                DataValidateException.stopRun("替换材料数量不能小于或等于0！", replaceNum <= 0);
                EntityOne<Partstock> stock = EntityOne.open(handle, Partstock.class,
                                new String[]{rePartCode})
                        .isEmptyThrow(() -> new DataQueryException(
                                String.format("料号 %s 不存在！无法替换！", rePartCode))
                        );

                // A substitute already on this list for the same order and order line is merged
                // into that line. Num_ grows, and Num1_ becomes Num_ divided by Rate1_ to 4
                // decimals, or Num_ itself when Rate1_ is 0. OriAmount_ becomes OriUP_ times Num_
                // to 2 decimals. Example: Num_ 5 plus 3 is 8, Rate1_ 4 gives Num1_ 2, and OriUP_
                // 1.5 gives 12.00.
                if (dsB.dataSet().locate("PartCode_;OrdNo_;OrdIt_",
                        rePartCode, ordNo, ordIt)) {
                    // 如果子表里有一样的，就直接把数据叠加
                    dsB.updateAll(item -> {
                        if (rePartCode.equals(item.getPartCode_())
                                && ordNo.equals(item.getOrdNo_())
                                && ordIt == item.getOrdIt_()) {
                            // 存在就累加数量并重算金额
                            item.setNum_(item.getNum_() + replaceNum);
                            item.setNum1_(
                                    item.getRate1_() == 0
                                            ? item.getNum_()
                                            : Utils.roundTo(
                                                    item.getNum_() / item.getRate1_(), -4)
                            );
                            item.setOriAmount_(Utils.roundTo(item.getOriUP_() * item.getNum_(), -2));
                        }
                    });
                } else {
                    // 替换数量大于库存
                    if (replaceNum > stock.get().getStock_()) {
                        // The stock check applies only when a new line is created; merging into an
                        // existing line skips it.
                        throw new DataQueryException(
                                String.format("替换材料 %s 的库存不足，无法替换！", rePartCode));
                    }
                    // 新增数据
                    EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, new String[]{rePartCode})
                            .isEmptyThrow(() -> new DataQueryException(
                                    String.format("不存在商品料号为 %s，无法替换！", rePartCode)));
                    // 新增一条数据
                    List<Tranc2bEntity> list = new ArrayList<>();
                    // The new line takes its description, specification, unit and prices from the
                    // part record. Rate1_ is the part's BoxNum_, or 1 when that is 0, so Num1_
                    // never divides by zero. Example: replaceNum 10 and BoxNum_ 4 give Num1_ 2.5.
                    // OriAmount_ here is rounded to 4 decimals.
                    Tranc2bEntity tranc2b = dsB.newEntity();
                    tranc2b.setTBNo_(tbNo);
                    tranc2b.setIt_(it2);
                    tranc2b.setPartCode_(rePartCode);
                    tranc2b.setDesc_(part.get().getDesc_());
                    tranc2b.setSpec_(part.get().getSpec_());
                    tranc2b.setUnit_(part.get().getUnit_());
                    tranc2b.setRate1_(part.get().getBoxNum_() == 0 ? 1 : part.get().getBoxNum_());
                    tranc2b.setNum_(replaceNum);
                    tranc2b.setNum1_(Utils.roundTo(replaceNum / tranc2b.getRate1_(), -4));
                    tranc2b.setOrdNo_(ordNo);
                    tranc2b.setOrdIt_(Integer.valueOf(ordIt));
                    tranc2b.setSpareNum_(0D);
                    tranc2b.setOriUP_(part.get().getInUP_());
                    tranc2b.setOriAmount_(Utils.roundTo(tranc2b.getOriUP_() * replaceNum, -4));
                    tranc2b.setCostUP_(part.get().getCostUP_());
                    tranc2b.setRemark_(remark);
                    tranc2b.setCWCode_(cwCode);
                    tranc2b.setFinal_(false);
                    tranc2b.setCurStock_(stock.get().getStock_());
                    tranc2b.setWKNo_(wkNo);
                    tranc2b.setProcCode_(procCode);
                    list.add(tranc2b);
                    dsB.insert(list);
                }

                // The plan match uses order line and part in per-line mode, and part alone
                // otherwise. A match raises the demand of each loaded plan row with that part; no
                // match adds a plan row holding the substitute quantity.
                boolean isMakeB = isBYIt
                        ? makeB.dataSet().locate("OrdIt_;PartCode_", ordIt, rePartCode)
                        : makeB.dataSet().locate("PartCode_", rePartCode);
                if (isMakeB) {
                    // 相同商品编号合并
                    makeB.updateAll(item -> {
                        if (rePartCode.equals(item.getPartCode_())) {
                            item.setNeedNum_(item.getNeedNum_() + replaceNum);
                        }
                    });
                } else {
                    // 无法定位就插入数据
                    makeB.insert(item -> {
                        item.setTBDate_(tbDate);
                        item.setOrdNo_(ordNo);
                        item.setOrdIt_(Integer.valueOf(ordIt));
                        item.setPartCode_(rePartCode);
                        item.setNeedNum_(replaceNum);
                        item.setTakeNum_(0D);
                        item.setReqNum_(0D);
                        item.setCurStock_(stock.get().getStock_());
                        item.setRemark_("");
                    });
                }
                // 备选属性维护
                for (MakeListBSecondaryEntity item : makeSD) {
                    if (!partCode.equals(item.getPart_code_()) || makeSD.dataSet()
                            .locate("tb_no_;it_;part_code_;proc_code_",
                                    ordNo, item.getIt_(), rePartCode,
                                    item.getProc_code_())) { // 备选属性里存在要替换的商品属性就不添加
                        continue;
                    }
                    makeSD.insert(item1 -> {
                        item1.setTb_no_(ordNo);
                        item1.setIt_(item.getIt_());
                        item1.setPart_code_(rePartCode);
                        item1.setProc_code_(item.getProc_code_());
                        item1.setAss_num_(item.getAss_num_());
                        item1.setBase_num_(item.getBase_num_());
                        item1.setLose_rate_(item.getLose_rate_());
                        item1.setFixed_loss_(item.getFixed_loss_());
                    });
                }

                // MRP 出入库数量维护
                MrpNumStockData data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(rePartCode);
                data.setCwCode(cwCode);
                data.setPlanNum(replaceNum);
                // 记录替换表
                EntityMany.open(handle, PartreplaceLogEntity.class)
                        .insert(item -> {
                            item.setOrdNo_(ordNo);
                            item.setReplaceType_(PartreplaceLogEntity.ReplaceType.领料);
                            item.setOrdIt_(Integer.valueOf(ordIt));
                            item.setPartCode_(partCode);
                            item.setRePartCode_(rePartCode);
                            item.setNum_(replaceNum);
                        });
            }

            boolean reSort = false;
            // 扣除主料的出库数量
            List<Tranc2bEntity> lists = new ArrayList<>();
            // Only the line of the main part located by It_ is adjusted.
            for (Tranc2bEntity item : dsB) {
                // The main line is removed when its Num_ equals the head quantity exactly.
                // Otherwise Num_, Num1_ and OriAmount_ are reduced and recomputed. Example: Num_
                // 10, ReplaceNum_ 4 and Rate1_ 2 give Num_ 6 and Num1_ 3.
                if (partCode.equals(item.getPartCode_()) && ordNo.equals(item.getOrdNo_())
                        && item.getIt_() == mainIt) {
                    // 如果要领的数量和计划的数量一致，就删除掉
                    if (item.getNum_() == dataIn.head().getDouble("ReplaceNum_")) {
                        reSort = true;
                        lists.add(item);
                    } else {
                        // 不一致就递减数量和金额
                        item.setNum_(item.getNum_() - dataIn.head().getDouble("ReplaceNum_"));
                        item.setNum1_(
                                item.getRate1_() == 0
                                        ? item.getNum_()
                                        : Utils.roundTo(
                                                item.getNum_() / item.getRate1_(), -4)
                        );
                        item.setOriAmount_(Utils.roundTo(item.getOriUP_() * item.getNum_(), -4));
                        item.post();
                    }
                }
            }
            // Deletion happens after the loop, outside the iteration over dsB; reSort records that
            // a line went away.
            dsB.deleteAll(lists);

            // 扣除主材料的需求数量
            for (Makelistb item : makeB) {
                if (partCode.equals(item.getPartCode_())) {
                    double num = Utils.roundTo(
                            item.getNeedNum_() - dataIn.head().getDouble("ReplaceNum_"), -4
                    );
                    item.setNeedNum_(num < 0 ? 0 : num);
                    item.post();
                }
            }

            // The main part's MRP planned quantity falls by the head quantity in the line's
            // warehouse. um.execute then applies all pending entries before the renumbering and
            // commit.
            MrpNumStockData data = um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);
            data.setPlanNum(-dataIn.head().getDouble("ReplaceNum_"));

            um.execute();
            // 有明细被删除时，按记录位置重排 It_
            if (reSort) {
                // After a deletion, each remaining line's It_ is set from its record number,
                // closing the gap the removed line left.
                dsB.updateAll(item -> item.setIt_(item.findRecNo()));
            }

            tx.commit();
            // The returned set carries only the state.
            return new DataSet().setState(1);
        }
    }
}
