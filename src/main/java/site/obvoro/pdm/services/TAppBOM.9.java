/*
 * Imports BOM (bill of materials) data and lists a supplier's BOMs that have not yet been brought
 * into the current account set. searchSupUnDownloadBOM builds a filtered query over the supplier's
 * confirmed BOM headers, skips those whose mapped customer part already has a BOM here, and
 * attaches product lists per document. batchImportBom_204017 reads flat input rows inside one
 * transaction in two passes. The first pass builds one BOM per product plus sub-BOMs for nested
 * components, and the second adds material lines computed from each numbered component's spec.
 * getPartInfo supplies unit data and fails on unknown codes.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.MaterialCalculate;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.services.TAppPartStock;

/**
 * Prototype scope is the Spring rule that gives every lookup a fresh instance, so the
 * dataIn/dataOut state of one call is never shared with another.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * Returns one output row per matching supplier BOM document, with the header fields plus
     * Products_. SupCorpNo_ is required; every other head field is an optional filter.
     */
    public boolean searchSupUnDownloadBOM() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_"); // 供应商帐套
        // stopRun throws when its condition is true, so an empty supplier account set ends the
        // call before any query is built.
        DataValidateException.stopRun("供应商帐套不允许为空！", Utils.isEmpty(supCorpNo));

        // The sub-query is correlated to the outer alias bh. It is built every time but used only
        // when PartCode_ is given.
        BuildQuery subQuery = new BuildQuery(this);
        if (headIn.hasValue("PartCode_")) {
            // Asterisks are stripped from the entered code before TAppPartStock builds the search
            // condition against alias pi.
            String SQLCmd = TAppPartStock.AddSearch("pi",
                    Utils.replace(headIn.getString("PartCode_"), "*", ""));
            subQuery.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }

        subQuery.setMaximum(1);
        subQuery.byField("b.CorpNo_", supCorpNo);
        // This ties each probe to the outer header, so a header passes when any of its body lines
        // matches the part-code search.
        subQuery.byParam("b.TBNo_=bh.TBNo_");
        subQuery.add("select b.TBNo_ ");
        subQuery.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
        subQuery.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");

        BuildQuery mainQuery = new BuildQuery(this);
        mainQuery.byField("bh.CorpNo_", supCorpNo);
        // Only TBDate_From is checked, and TBDate_To is read alongside it as the upper bound of
        // the range.
        if (headIn.hasValue("TBDate_From"))
            mainQuery.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            mainQuery.byField("bh.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("PartCode_"))
            mainQuery.byParam(String.format("exists(%s)", subQuery.getCommandText()));
        if (headIn.hasValue("Class1_"))
            mainQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            mainQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            mainQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Brand_"))
            mainQuery.byField("pi.Brand_", headIn.getString("Brand_"));

        // MaxRecord_ caps the number of rows returned; without it the builder's own default
        // applies.
        if (headIn.hasValue("MaxRecord_"))
            mainQuery.setMaximum(headIn.getInt("MaxRecord_"));

        // Only headers with Status_ 1 are offered.
        mainQuery.byField("bh.Status_", 1);
        // 只取本帐套中尚无对应料号BOM的记录
        mainQuery.byParam("b2.PartCode_ is null");

        // distinct collapses identical joined rows, but one header can still give several rows
        // when its lines map to different CusPart_ values.
        mainQuery.add("select distinct bh.TBDate_,bh.TBNo_,ci.ShortName_ as CusName,bh.ManageNo_,bh.Ver_,pc.CusPart_,b2.PartCode_");
        mainQuery.add("from %s bh", "BOMH");
        mainQuery.add("inner join %s b1 on b1.CorpNo_=bh.CorpNo_ and b1.TBNo_=bh.TBNo_", "BOMB");
        mainQuery.add("inner join %s p on b1.CorpNo_=p.CorpNo_ and b1.PartCode_=p.Code_", "PartInfo");
        mainQuery.add("left join %s ci on bh.CorpNo_=ci.CorpNo_ and bh.CusCode_=ci.Code_", "cusinfo");
        // pc maps each supplier part to the part code the current account set uses for it.
        // Backslashes and quotes in supCorpNo are doubled so the value fits inside the quoted
        // literal.
        mainQuery.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and b1.PartCode_=pc.PartCode_", "part_cus",
                supCorpNo.replace("\\", "\\\\").replace("'", "''"), getCorpNo());
        // b2 looks for a body line in the current account set for that mapped part. A null here is
        // what the filter above keeps.
        mainQuery.add("left join %s b2 on b2.CorpNo_='%s' and b2.PartCode_=pc.CusPart_", "BOMB", getCorpNo());

        mainQuery.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery cdsTmp = mainQuery.openReadonly();
        DataSet dataOut = this.dataOut();
        // Every fetched row is copied into a new output row, and Products_ is then filled for that
        // row's TBNo_.
        while (cdsTmp.fetch()) {
            dataOut.append().current().copyValues(cdsTmp.current());
            dataOut.setValue("Products_", GetBOMProducts(cdsTmp.getString("TBNo_"), false, supCorpNo));
        }
        return true;
    }

    /**
     * Pass one creates a BOM for each distinct PartCode_ and a sub-BOM for every component that
     * has dotted children. Pass two adds cut, band, sticker and paint lines for numbered
     * components. All created document numbers are returned in head field TBNos.
     */
    public boolean batchImportBom_204017() throws DataException {
        // Every createH/createB/createL1/createL2 call runs inside this transaction, and commit is
        // reached only if no exception was thrown before it.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // stream distinct keeps the order of first appearance, so products are processed in
            // input order.
            List<String> partCodes = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
            StringBuilder tbNos = new StringBuilder();
            DataSet dsB = new DataSet();
            DataSet dsL1 = new DataSet();
            DataSet dsL2 = new DataSet();
            // map holds component rows keyed by "product-order", for example "P1-1". bomMap ties a
            // component part code to the sub-BOM made for it and is shared across products and
            // both passes, so each part code gets at most one sub-BOM.
            Map<String, DataRow> map = new HashMap<>();
            Map<String, String> bomMap = new HashMap<>();
            Map<String, SupInfoEntity> sup = new HashMap<>();
            // Only enabled suppliers are loaded. Each one is keyed by both short name and code so
            // SupName_ can hold either; on a clash the later put wins.
            EntityQuery.findMany(this, SupInfoEntity.class, where -> where.eq("Disable_", 0)).forEach(item -> {
                sup.put(item.getShortName_(), item);
                sup.put(item.getCode_(), item);
            });
            for (String partCode : partCodes) {
                // These datasets are reused for every product and cleared here. The process table
                // always holds just the single process 包装.
                dsB.clear();
                dsB.append();
                dsB.setValue("PartCode_", partCode);
                dsL1.clear();
                dsL2.clear();
                dsL2.append();
                dsL2.setValue("ProcName_", "包装");

                // Rewinds the cursor so each product's scan covers the whole input again.
                dataIn.first();
                DataSet dsChildB = new DataSet();
                DataSet dsChildL1 = new DataSet();
                DataSet dsChildL2 = new DataSet();
                while (dataIn.fetch()) {
                    if (partCode.equals(dataIn.getString("PartCode_"))) {
                        String partOrder = dataIn.getString("LPartOrder_");
                        String lPartCode = dataIn.getString("LPartCode_");
                        // A row with no LPartOrder_ but a part code becomes a direct material
                        // line. locate drops repeats of the same LPartCode_ within one product.
                        if (Utils.isEmpty(partOrder)) {
                            if (!Utils.isEmpty(lPartCode)) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    // copyRecord takes only Unit_ from the input row. The
                                    // remaining fields are fixed defaults, with AssNum_ over a
                                    // BaseNum_ of 1.
                                    dsL1.copyRecord(dataIn.current(), "Unit_");
                                    dsL1.setValue("ProcName_", "包装");
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                            }
                        } else if (!Utils.isEmpty(lPartCode)) {
                            // A letters-only order such as "A" is a top-level component. Pass two
                            // skips it, so it needs no LSpec_.
                            boolean isCharact = partOrder.matches("[a-zA-Z]+");
                            String supName = dataIn.getString("SupName_");
                            if (!Utils.isEmpty(supName)) {
                                // An unknown supplier stops the import. A known one has its code
                                // written back into the input row before saveLPartInfo reads it.
                                DataValidateException.stopRun(String.format("厂商简称或代码 %s 不存在！", supName), !sup.containsKey(supName));
                                dataIn.setValue("SupCode_", sup.get(supName).getCode_());
                            }
                            saveLPartInfo(dataIn.current(), isCharact);
                            // Letter orders and orders without a dot, such as "2", become lines of
                            // the product BOM. They are also registered in map so that "2.x" rows
                            // can find their parent.
                            if (isCharact || !partOrder.contains(".")) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    dsL1.copyRecord(dataIn.current(), "Unit_");
                                    dsL1.setValue("ProcName_", "包装");
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                                map.put(partCode + "-" + partOrder, dataIn.current());
                            } else {
                                // The parent order is everything before the last dot, so "1.2.3"
                                // looks up "1.2". A child whose parent row has not appeared
                                // earlier in the input is passed over with no line created.
                                String newOrder = partOrder.substring(0, partOrder.lastIndexOf("."));
                                if (map.containsKey(partCode + "-" + newOrder)) {
                                    DataRow dataParent = map.get(partCode + "-" + newOrder);
                                    String tbNo;
                                    // A parent part already given a sub-BOM, possibly under
                                    // another product, reuses it. Otherwise a new header, body and
                                    // process set is created once.
                                    if (bomMap.containsKey(dataParent.getString("LPartCode_"))) {
                                        tbNo = bomMap.get(dataParent.getString("LPartCode_"));
                                    } else {
                                        // 主表
                                        dsChildB.clear();
                                        dsChildB.append();
                                        dsChildB.setValue("PartCode_", dataParent.getString("LPartCode_"));
                                        // Process names are split on the full-width comma "，", so
                                        // "开料，封边" gives two processes. locate drops duplicate
                                        // names.
                                        String[] TProcName = dataIn.getString("TProcName_").split("，");
                                        // 工序表
                                        dsChildL2.clear();
                                        for (String procName : TProcName) {
                                            if (!dsChildL2.locate("ProcName_", procName)) {
                                                dsChildL2.append();
                                                dsChildL2.setValue("ProcName_", procName);
                                            }
                                        }
                                        // createH returns the document number that the createB,
                                        // createL2 and createL1 calls then attach their rows to.
                                        tbNo = createH("");
                                        createB(tbNo, dsChildB);
                                        createL2(tbNo, dsChildL2);
                                        bomMap.put(dataParent.getString("LPartCode_"), tbNo);
                                    }

                                    dsChildL1.clear();
                                    dsChildL1.append();
                                    // Here the unit and process name both come from the input row,
                                    // instead of the fixed 包装.
                                    dsChildL1.copyRecord(dataIn.current(), "Unit_", "ProcName_");
                                    dsChildL1.setValue("LPartCode_", lPartCode);
                                    dsChildL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    // The quantity is expressed per parent quantity. For example,
                                    // a parent LAssNum_ of 2 and a child LAssNum_ of 8 give
                                    // AssNum_ 8 over BaseNum_ 2.
                                    dsChildL1.setValue("BaseNum_", dataParent.getDouble("LAssNum_"));
                                    dsChildL1.setValue("LoseRate_", 0);
                                    dsChildL1.setValue("FixedLoss_", 0);
                                    dsChildL1.setValue("MainMaterial_", false);
                                    dsChildL1.setValue("Genre_", "");
                                    createL1(tbNo, dsChildL1, true);

                                    // Registering the child lets deeper orders such as "1.2.1"
                                    // find it as their parent.
                                    map.put(partCode + "-" + partOrder, dataIn.current());
                                }

                            }

                        } else {
                            // A row with an order must also name its component part.
                            throw new DataValidateException("部件顺序不为空、部件料号不允许为空！");
                        }
                    }
                }

                // 主表
                String tbNo = createH("");
                createB(tbNo, dsB);
                // 用料表
                createL1(tbNo, dsL1, false);
                // 工序表
                createL2(tbNo, dsL2);
                // Each number is followed by a comma; the trailing comma is removed when TBNos is
                // set.
                tbNos.append(tbNo).append(",");
            }

            List<String> LPartCodes = dataIn.records().stream().map(item -> item.getString("LPartCode_")).distinct().collect(Collectors.toList());
            for (String lPartCode : LPartCodes) {
                dataIn.first();
                while (dataIn.fetch()) {
                    // Only rows with a non-empty order that is not purely letters are costed here,
                    // for example "1" or "1.2".
                    if (lPartCode.equals(dataIn.getString("LPartCode_")) && !Utils.isEmpty(dataIn.getString("LPartOrder_")) && !dataIn.getString("LPartOrder_").matches("[a-zA-Z]+")) {
                        if (Utils.isEmpty(dataIn.getString("LSpec_")))
                            throw new DataQueryException("部件编号 %s 对应的部件规格不允许为空", dataIn.getString("LPartCode_"));
                        // LSpec_ must have at least three parts separated by "*". For
                        // "600*400*18", length is 600 and width is 400, and all three strings go
                        // to calculateAssNum. A part that is not a number makes parseDouble throw.
                        String[] array = dataIn.getString("LSpec_").split("\\*");
                        if (array.length < 3)
                            throw new DataQueryException("部件编号 %s 对应的部件规格填写有误", dataIn.getString("LPartCode_"));
                        double length = Double.parseDouble(array[0]);
                        double width = Double.parseDouble(array[1]);

                        // 主表
                        dsB.clear();
                        dsB.append();
                        dsB.setValue("PartCode_", dataIn.getString("LPartCode_"));
                        dsL1.clear();
                        if (!Utils.isEmpty(dataIn.getString("LPartCode1_"))) {
                            double assNum;
                            // Rows whose Material contains 纹 compare two orientations, truncated
                            // to whole counts. For 600×400: (2440/600)*(1220/400) ≈ 12.40 gives
                            // 12, and the swapped orientation also gives 12. That yields
                            // (1/12)/0.9 ≈ 0.0926.
                            if (dataIn.getString("Material").contains("纹")) {
                                Double num = (2440.0 / length) * (1220.0 / width);
                                Double num2 = (2440.0 / width) * (1220.0 / length);
                                assNum = num.intValue();
                                if (num.intValue() < num2.intValue()) {
                                    assNum = num2.intValue();
                                }
                                assNum = (1 / assNum) / 0.9;
                            } else {
                                // 2976800 equals 2440×1220, so this branch is the untruncated area
                                // ratio. For 600×400 it is 240000/2976800/0.9 ≈ 0.0896.
                                assNum = length * width / 2976800 / 0.9;
                            }
                            dsL1.append();
                            dsL1.setValue("LPartCode_", dataIn.getString("LPartCode1_"));
                            dsL1.setValue("Unit_", dataIn.getString("LUnit1_"));
                            dsL1.setValue("ProcName_", "开料");
                            dsL1.setValue("AssNum_", assNum);
                            dsL1.setValue("BaseNum_", 1);
                            dsL1.setValue("LoseRate_", 0);
                            dsL1.setValue("FixedLoss_", 0);
                            dsL1.setValue("MainMaterial_", false);
                            dsL1.setValue("Genre_", "");
                        }

                        if (!Utils.isEmpty(dataIn.getString("LBandCode_"))) {
                            // Each optional treatment code requires its matching material part
                            // code, and its quantity comes from the formula that getFormula
                            // returns for that treatment type.
                            if (Utils.isEmpty(dataIn.getString("LPartCode2_"))) throw new DataValidateException("封边带料号不允许为空！");
                            DataSet data = getFormula(dataIn.getString("LBandCode_"), MaterialCalculate.ProductTypeEnum.封边);
                            double num = calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                            // getPartInfo throws when the part is unknown, and the first row found
                            // supplies the line's unit.
                            DataSet partInfo = getPartInfo(dataIn.getString("LPartCode2_"));
                            dsL1.append();
                            dsL1.setValue("LPartCode_", dataIn.getString("LPartCode2_"));
                            dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                            dsL1.setValue("ProcName_", "封边");
                            dsL1.setValue("AssNum_", num);
                            dsL1.setValue("BaseNum_", 1);
                            dsL1.setValue("LoseRate_", 0);
                            dsL1.setValue("FixedLoss_", 0);
                            dsL1.setValue("MainMaterial_", false);
                            dsL1.setValue("Genre_", "");
                        }

                        if (!Utils.isEmpty(dataIn.getString("LStickerCode_"))) {
                            if (Utils.isEmpty(dataIn.getString("LPartCode3_"))) throw new DataValidateException("贴纸料号不允许为空！");
                            DataSet data = getFormula(dataIn.getString("LStickerCode_"), MaterialCalculate.ProductTypeEnum.贴纸);
                            double num = calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                            DataSet partInfo = getPartInfo(dataIn.getString("LPartCode3_"));
                            dsL1.append();
                            dsL1.setValue("LPartCode_", dataIn.getString("LPartCode3_"));
                            dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                            dsL1.setValue("ProcName_", "封边");
                            dsL1.setValue("AssNum_", num);
                            dsL1.setValue("BaseNum_", 1);
                            dsL1.setValue("LoseRate_", 0);
                            dsL1.setValue("FixedLoss_", 0);
                            dsL1.setValue("MainMaterial_", false);
                            dsL1.setValue("Genre_", "");
                        }

                        if (!Utils.isEmpty(dataIn.getString("LSpoutCode_"))) {
                            if (Utils.isEmpty(dataIn.getString("LPartCode4_"))) throw new DataValidateException("油漆料号不允许为空！");
                            DataSet data = getFormula(dataIn.getString("LSpoutCode_"), MaterialCalculate.ProductTypeEnum.喷漆);
                            double num = calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                            String lPartCode4 = dataIn.getString("LPartCode4_");
                            // Looks for a confirmed BOM in the current account set with no
                            // customer code whose body holds the paint part. Only the first row
                            // found is used.
                            MysqlQuery pc4 = new MysqlQuery(this);
                            pc4.add("select b.TBNo_,b.It_ from %s h", "BOMH");
                            pc4.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
                            pc4.add("where h.CorpNo_='%s' and (h.CusCode_ is null or h.CusCode_='')", getCorpNo());
                            pc4.add("and h.Status_=1 and b.PartCode_='%s'", lPartCode4.replace("\\", "\\\\").replace("'", "''"));
                            pc4.openReadonly();
                            if (!pc4.eof()) {
                                // That BOM's material lines are copied and scaled by num, then
                                // stored per 100. For num 0.5, AssNum_ 2 and BaseNum_ 4, the
                                // result is 0.5*(2/4)*100 = 25 per 100, which equals 0.25 per
                                // unit. The values are rounded to four decimals.
                                Set<BomL1Entity> findMany = EntityQuery.findMany(this, BomL1Entity.class, where -> where.eq("TBNo_", pc4.getString("TBNo_")));
                                findMany.forEach(item -> {
                                    dsL1.append().current().loadFromEntity(item);
                                    dsL1.setValue("LPartCode_", dsL1.getString("PartCode_"));
                                    dsL1.setValue("ProcName_", "喷漆");
                                    dsL1.setValue("MainMaterial_", false);
                                    double bn = dsL1.getDouble("BaseNum_");
                                    dsL1.setValue("AssNum_", Utils.roundTo(num * (dsL1.getDouble("AssNum_") / bn) * 100, -4));
                                    dsL1.setValue("LoseRate_", Utils.roundTo(num * dsL1.getDouble("LoseRate_"), -4));
                                    dsL1.setValue("FixedLoss_", Utils.roundTo(num * dsL1.getDouble("FixedLoss_"), -4));
                                    dsL1.setValue("BaseNum_", 100);
                                });
                            } else {
                                // Without such a BOM, the paint part itself becomes one line using
                                // the formula quantity.
                                DataSet partInfo = getPartInfo(dataIn.getString("LPartCode4_"));
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode4_"));
                                dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                dsL1.setValue("ProcName_", "喷漆");
                                dsL1.setValue("AssNum_", num);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                        }

                        // 工序表
                        String tbNo;
                        // A component that already got a sub-BOM in pass one receives these lines
                        // there. Otherwise a new document is created with processes from
                        // TProcName_.
                        if (bomMap.containsKey(dataIn.getString("LPartCode_"))) {
                            tbNo = bomMap.get(dataIn.getString("LPartCode_"));
                        } else {
                            String[] TProcName = dataIn.getString("TProcName_").split("，");
                            dsL2.clear();
                            for (String procName : TProcName) {
                                if (!dsL2.locate("ProcName_", procName)) {
                                    dsL2.append();
                                    dsL2.setValue("ProcName_", procName);
                                }
                            }
                            tbNo = createH("");
                            createB(tbNo, dsB);
                            createL2(tbNo, dsL2);
                        }
                        createL1(tbNo, dsL1, true);
                        tbNos.append(tbNo).append(",");
                    }
                }
            }

            // The comma-joined numbers are returned without the trailing comma, so "A,B," becomes
            // "A,B".
            this.dataOut().head().setValue("TBNos", tbNos.toString().substring(0, tbNos.toString().length() - 1));
            tx.commit();
        }
        return true;
    }

    /**
     * Reads every PartInfo column for the code in the current account set. It returns the open
     * query positioned on its first row, and callers read Unit_ from it.
     */
    private DataSet getPartInfo(String partCode) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("Code_", partCode);
        where.build();
        query.open();
        // An unknown code aborts the caller, which inside the import prevents the commit.
        if (query.eof()) throw new DataQueryException("找不到商品编号：%s", partCode);
        return query;
    }


}
