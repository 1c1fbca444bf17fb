/*
 * Serves bill-of-materials queries and edits for the current company (getCorpNo): per-process
 * labor costs for a part, a process unit price for an order number, and the search and replacement
 * of material codes in BOM level-one lines. Each public method reads its parameters from the
 * dataIn() head and writes rows to dataOut(). LaborCost calls getProcAmount for every process row,
 * reusing one query object. The two search methods enrich each result row with names from batch
 * caches and with the text returned by GetBOMProducts. modifyBOMHL1 edits one level-one line and
 * always writes a history entry.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * Reads PartCode_ and emits one row per final level-two process of that part's final BOM
     * bodies. ProcAmount_ comes from getProcAmount, with the BOM's ProcUP_ as the fallback, and
     * MakeAmount_ is the BOM's MakeUP_.
     */
    public boolean LaborCost() {
        String PartCode = dataIn().head().getString("PartCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byField("b.Final_", true);
        // Keeps only BOM headers whose CusCode_ is null or empty.
        f.byParam("ifnull(h.CusCode_,'')=''");
        f.add("select h.CorpNo_,h.TBNo_,L2.ProcCode_,l2.ProcUP_,l2.MakeUP_,bp.Name_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and", "BOML2");
        f.add("b.TBNo_=l2.TBNo_ and l2.Final_=1");
        f.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        MysqlQuery ds = f.open();

        ReportOptions report = new ReportOptions(this);
        // Only the upHide display level hides prices; every other level keeps the real amounts.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        // One query object serves every loop pass, because getProcAmount clears it before building
        // each statement.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("ProcCode_", ds.getString("ProcCode_"));
            dataOut().setValue("ProcName_", ds.getString("Name_"));
            dataOut().setValue("ProcAmount_", getProcAmount(cdsTmp, PartCode, ds.getString("ProcCode_"), ds.getDouble("ProcUP_")));
            dataOut().setValue("MakeAmount_", ds.getDouble("MakeUP_"));
            // The amounts are written first and then overwritten with 0, so hidden rows keep the
            // same fields.
            if (!showInUP) {
                dataOut().setValue("ProcAmount_", 0);
                dataOut().setValue("MakeAmount_", 0);
            }
        }
        return true;
    }

    /**
     * Tries the newest final ProcDeputeH/ProcDeputeB line for this process and part, then the
     * newest final ProcDayH/ProcDayB line, and otherwise returns def. Example: with no depute
     * line, a day line with OriUP_ 2.5 returns 2.5; with neither, a def of 1.2 returns 1.2.
     */
    private double getProcAmount(MysqlQuery cdsTmp, String partCode, String procCode, double def) {
        cdsTmp.clear();
        // A limit of 1 combined with the descending TBDate_ order reads only the most recent
        // document.
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProcDeputeH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        cdsTmp.addWhere()
                .eq("h.CorpNo_", this.getCorpNo())
                .eq("h.ProcCode_", procCode)
                .eq("h.Final_", 1)
                .eq("b.PartCode_", partCode)
                .build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            return cdsTmp.getDouble("OriUP_");
        }

        // Unlike the first lookup, this one filters company, process and Final_ on the body table
        // b rather than the header.
        cdsTmp.clear();
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProDayH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.ProcCode_", procCode)
                .eq("b.Final_", 1)
                .eq("b.PartCode_", partCode)
                .build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();
        return cdsTmp.eof() ? def : cdsTmp.getDouble("OriUP_");
    }

    // 外协：根据单号及工序查询加工单价
    public boolean getProcUp() throws DataValidateException {
        // exists only checks that the keys are present, so an empty ProcCode_ or TBNo_ still
        // reaches getOriUP.
        var dataIn = dataIn().head();
        if (!dataIn.exists("ProcCode_") || !dataIn.exists("TBNo_")) {
            throw new DataValidateException("调用参数不足，无法执行！");
        }
        // 工序
        String procCode = dataIn.getString("ProcCode_");
        String tbNo = dataIn.getString("TBNo_");
        double oriUP = this.getOriUP(tbNo, procCode);
        // A result of -1 or less adds no output row, yet the call still succeeds.
        if (oriUP > -1) {
            dataOut().append();
            dataOut().setValue("OriUp_", oriUP);
        }
        return true;
    }

    // 统一更换物料编号
    @DataValidate(value = "OldPartCode", message = "被替换的旧料号不允许为空！")
    public boolean searchBOMHL1() {
        // Lists BOM headers with Status_ above -1 that have a level-one line using OldPartCode.
        // SearchText_ matches the description or spec of the BOM body's part.
        var headIn = this.dataIn().head();

        String oldPartCode = headIn.getString("OldPartCode");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,h.Remark_,h.TBDate_,h.ManageNo_,h.Ver_,h.Status_,h.CusCode_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.addWhere().eq("l1.CorpNo_", this.getCorpNo())
                .eq("l1.PartCode_", oldPartCode)
                .build();

        // The search terms are built in a separate SqlWhere and appended as one parenthesised
        // group, so their or does not loosen the company and part filter. The group is only added
        // when it is non-empty.
        SqlWhere where = new SqlWhere();
        if (headIn.hasValue("SearchText_")) {
            where.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            where.or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (where.size() > 0) {
            ds.add("and (%s)", where);
        }
        ds.open();
        DataSet dataOut = dataOut().appendDataSet(ds);
        // A CusCode_ starting with "S" is resolved through the supplier cache; any other value,
        // including empty, goes through the customer cache.
        while (dataOut.fetch()) {
            var cusCode = dataOut.getString("CusCode_");
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                // 供应商
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                dataOut.setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                // 客户
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        return true;
    }

    /**
     * Replaces OldPartCode with NewPartCode, and the unit with NewUnit, on a level-one line of BOM
     * TBNo_. Each of the three keys is rejected when it is an empty string.
     */
    public boolean modifyBOMHL1() throws DataValidateException {
        var headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String oldPartCode = headIn.getString("OldPartCode");
        String newPartCode = headIn.getString("NewPartCode");

        DataValidateException.stopRun("BOM单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("被替换的料号不允许为空！", "".equals(oldPartCode));
        DataValidateException.stopRun("替换料号不允许为空！", "".equals(newPartCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PartCode_", oldPartCode);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s ", "BOML1");
        MysqlQuery ds = f.open();
        // Only the first matching line is edited; any further lines with the same part in that BOM
        // stay unchanged.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("PartCode_", newPartCode);
            ds.setValue("Unit_", headIn.getString("NewUnit"));    // 更新单位
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // The history entry is written even when no line matched, and is stored at the Year1
        // level.
        String tempStr = String.format("%s 将BOM表 %s 的使用材料 %s 替换成了 %s ！", this.getSession().getUserName(), tbNo, oldPartCode, newPartCode);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Builds its query with this service's own context; the handle argument is not used. Alias p
     * is the material's part master, so NewUnit_ is its master unit, and pi is the part master of
     * the BOM body's product.
     */
    public DataSet searchBOMHL1Lsit(IHandle handle, DataRow headIn) {
        boolean unitStatus = headIn.getBoolean("UnitStatus");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,l1.It_,l1.ProcCode_,l1.Remark_,h.TBDate_,p.Desc_,p.Spec_,");
        ds.add("l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,h.Status_,");
        ds.add("l1.Unit_ as OldUnit_,p.Unit_ as NewUnit_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        // 过滤条件
        SqlWhere where = ds.addWhere();
        where.eq("l1.CorpNo_", this.getCorpNo());
        // The SearchText_ alternatives (material desc, spec, exact code) are or-ed inside the
        // sub-clause opened by AND(). The Products_ alternatives get a further sub-clause on the
        // product part.
        SqlWhere search = where.AND();
        if (headIn.hasValue("SearchText_")) {
            search.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("l1.PartCode_", headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Products_")) {
            search.AND().like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("b.PartCode_", headIn.getString("Products_"));
        }
        if (headIn.hasValue("newProcCode")) {
            where.eq("ProcCode_", headIn.getString("newProcCode"));
        }
        where.build();
        // When UnitStatus is given, true keeps lines whose unit equals the master unit and false
        // keeps lines whose unit differs. When it is absent, no unit filter applies. The condition
        // is appended after build(), so it joins with and.
        if (headIn.hasValue("UnitStatus")) {
            if (unitStatus) {
                ds.add("and l1.Unit_=p.Unit_");
            } else {
                ds.add("and l1.Unit_<>p.Unit_");
            }
        }
        // Grouping by order and line number leaves one row per level-one line even when the BOMB
        // join matches several body rows.
        ds.add("group by l1.TBNo_,l1.It_");
        int maxRecord = headIn.getInt("MaxRecord_");
        // Caps the row limit at 50000; for example, a request for 80000 reads 50000 and a request
        // for 200 stays 200.
        maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
        ds.setMaximum(maxRecord);
        ds.openReadonly();
        // 工序
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

        // Each copied row gets procName from the process master cache keyed by its ProcCode_, plus
        // Products_ for its BOM.
        DataSet dataOut = dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("procName", procName);
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        // The result set is returned with state 1 instead of a boolean, since this method is
        // called directly with a header row.
        return dataOut.setState(1);
    }

}
