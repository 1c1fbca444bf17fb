/*
 * Reads and maintains supplier quotation documents, each a header row in PartSupplyH with detail
 * rows in PartSupplyB, keyed by corp and document number. The query methods build filtered SQL
 * with BuildQuery, append the result to dataOut and fill supplier short names from a batch cache
 * of SupInfoEntity. append and modify check a permission and then run Save. Save, inside one
 * transaction, upserts the header, deletes detail lines missing from the input, upserts the rest
 * with change logs, renumbers the lines and returns the document read back again. update_status
 * dispatches to the draft, confirm or cancel step; each step first opens the document through
 * OpenTranDetail_1 and writes a history line, and the draft and confirm steps also upload the
 * result through SyncERP.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.trade.TBChangeLog;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Spring's prototype scope creates a new instance for each lookup instead of sharing one
 * singleton.
 */
@Component
@Scope("prototype")
public class TAppPartSupply extends CustomService {
    
    /**
     * Returns, for one supplier, the newest confirmed quotation line of each part. Type_ "today"
     * keeps documents dated today, and "unQuote" keeps parts this supplier has no line for on any
     * document dated today. Any other Type_ returns every newest line.
     */
    public boolean searchQuotePartDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // stopRun throws when its second argument is true, so a request without SupCode_ stops
        // before any query runs.
        DataValidateException.stopRun("供应商代码不能为空", !headIn.hasValue("SupCode_"));

        String supCode = headIn.getString("SupCode_");
        String type = headIn.getString("Type_");
        BuildQuery f = new BuildQuery(this);
        f.byField("ph.CorpNo_", getCorpNo());
        f.byField("ph.SupCode_", supCode);
        f.byField("ph.Final_", true);
        // The derived table s holds the highest detail UID_ for each supplier and part, and the
        // join on s.UID_ keeps only that line. Example: if part P appears on confirmed lines with
        // UID_ 10 and 25, only the row with UID_ 25 is returned.
        f.add("select pb.TBNo_,pb.It_,pb.PartCode_,pb.Unit_,ph.SupCode_,pb.Desc_,pb.Spec_,pb.OriUP_ from %s ph", "PartSupplyH");
        f.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyB");
        f.add("inner join (select max(b.UID_) as UID_,h.SupCode_ from %s h", "PartSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PartSupplyB");
        // The derived table is literal text with its own corp and Final_ filters, and it is
        // grouped over every supplier of the corp; the join on SupCode_ ties it back to the
        // requested supplier.
        f.add("where h.CorpNo_='%s' and h.Final_=1 group by h.SupCode_,b.PartCode_) s on s.UID_=pb.UID_ and s.SupCode_=ph.SupCode_", getCorpNo());

        if ("today".equals(type)) {
            f.byField("ph.TBDate_", new FastDate());
        } else if ("unQuote".equals(type)) {
            // The document must not be dated today, and the part code must be absent from every
            // line of this supplier's documents dated today, whether confirmed or not, because the
            // h2 subquery has no Final_ test.
            f.byParam(String.format("ph.TBDate_<>'%s'", new FastDate()));
            f.byParam(String.format("pb.PartCode_ not in (select b2.PartCode_ from %s h2 inner join %s b2 on h2.CorpNo_=b2.CorpNo_ and h2.TBNo_=b2.TBNo_ where h2.CorpNo_='%s' and h2.TBDate_='%s' and h2.SupCode_=ph.SupCode_)", "PartSupplyH", "PartSupplyB", getCorpNo(), new FastDate()));
        }

        // The rows go into dataOut, and the supplier name is then set once on its head rather than
        // on each row.
        DataSet dataOut = dataOut().appendDataSet(f.open());

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // The short name is looked up in the SupInfoEntity batch cache by the supplier code.
        dataOut.head().setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
        return true;
    }

    /**
     * Returns one row per supplier that has confirmed documents, optionally limited to SupCode_,
     * with three part counts. Example: 12 distinct parts ever quoted and 5 quoted today give
     * SumQuotePart_ 12, TodayQuotePart_ 5 and UnQuotePart_ 7.
     */
    public boolean searchQuotePartSum() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.add("select SupCode_ from %s", "PartSupplyH");
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("SupCode_")) {
            f.byField("SupCode_", headIn.getString("SupCode_"));
        }
        f.byField("Final_", true);
        // The group clause is passed as order text so it lands after the where conditions, which
        // collapses the headers to one row per supplier.
        f.setOrderText("group by SupCode_");
        DataSet dataOut = f.open();

        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        // One query object is shared by both count helpers across every supplier, so each helper
        // clears it before adding its SQL.
        MysqlQuery ds = new MysqlQuery(this);
        while (dataOut.fetch()) {
            String supCode = dataOut.getString("SupCode_");
            int sumQuotePart = getSumQuotePart(ds, supCode);
            int todayQuotePart = getTodayQuotePart(ds, supCode); // 今日报价物料数量

            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
            dataOut.setValue("SumQuotePart_", sumQuotePart);
            dataOut.setValue("TodayQuotePart_", todayQuotePart);
            // The difference cannot go below zero. Both counts cover distinct part codes on the
            // same supplier's confirmed documents, and today's count only adds a date filter, so
            // its set is a subset of the total.
            dataOut.setValue("UnQuotePart_", sumQuotePart - todayQuotePart);
        }
        // Names and counts are written into the local result first, then the whole set is copied
        // into dataOut.
        dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * Counts the distinct part codes on the supplier's confirmed documents dated today. An
     * aggregate count returns a single row, so the result is 0 when nothing matches.
     */
    private int getTodayQuotePart(MysqlQuery ds, String supCode) {
        ds.clear();
        ds.add("select count(distinct PartCode_) as PartNum_ from %s ph", "PartSupplyH");
        ds.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyB");
        ds.add("where ph.CorpNo_='%s'", getCorpNo());
        ds.add("and ph.SupCode_='%s'", supCode);
        ds.add("and ph.Final_=1");
        ds.add("and ph.TBDate_='%s'", new FastDate());
        ds.open();
        return ds.getInt("PartNum_");
    }

    /**
     * Same count as getTodayQuotePart but without the date filter, so it covers every confirmed
     * document of the supplier.
     */
    private int getSumQuotePart(MysqlQuery ds, String supCode) {
        ds.clear();
        ds.add("select count(distinct PartCode_) as PartNum_ from %s ph", "PartSupplyH");
        ds.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyB");
        ds.add("where ph.CorpNo_='%s'", getCorpNo());
        ds.add("and ph.SupCode_='%s'", supCode);
        ds.add("and ph.Final_=1");
        ds.open();
        return ds.getInt("PartNum_");
    }

    /**
     * Creates or updates one quotation document from dataIn, with the head as the header and the
     * rows as detail lines. Whether it creates or updates depends on TBNo_ and on what is stored,
     * not on whether append or modify called it.
     */
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            DataRow headIn = dataIn().head();
            // The input head may not ask to be saved as final. A second check below rejects the
            // save when the stored header is already final.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            // 判断供应商是否存在
            MysqlQuery cdsSup = new MysqlQuery(this);
            // The supplier must exist for the current corp; an empty result aborts the save.
            cdsSup.add("select Code_ from %s where CorpNo_='%s' and Code_='%s'", "supinfo", getCorpNo(),
                    headIn.getString("SupCode_"));
            cdsSup.open();
            if (cdsSup.eof()) {
                throw new DataValidateException("供应商不存在，请检查您的输入或退出系统再试一次！");
            }

            // 获取单据号
            TBType tb = TBType.ofElse(dataIn().head().getString("TB_"), TBType.CD);
            String tbNo = dataIn().head().getString("TBNo_");
            // A number is generated only when TBNo_ is empty. A given number updates the stored
            // document, or creates a header under that number if none exists.
            if ("".equals(tbNo)){
                tbNo = BuildTBNo.CreateOfTB(this, tb);
            }
            // Loads the stored header and lines with every column so they can be edited in place;
            // both are empty for a new document.
            OpenTranDetail_1(cdsTranH, cdsTranB, tbNo);

            // Head
            if (cdsTranH.eof()) {
                // Creator fields are set only when the header is new, so edits keep the original
                // creator and creation time.
                cdsTranH.append();
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                if (cdsTranH.getBoolean("Final_")) {
                    throw new DataValidateException("调用错误，不能保存已生效的数据！");
                }
                cdsTranH.edit();
            }
            cdsTranH.setValue("CorpNo_", getCorpNo());
            // Final_ is copied from the input too; the check above has already ensured it is
            // false.
            cdsTranH.copyRecord(headIn, "TBDate_,ManageNo_,SupCode_,Remark_,Status_,Final_".split(","));
            cdsTranH.setValue("TB_", tb.name());
            cdsTranH.setValue("TBNo_", tbNo);

            // Optional header fields are written only when present, so an edit that leaves them
            // out keeps the stored values.
            if (headIn.hasValue("TaxType_")) {
                cdsTranH.setValue("TaxType_", headIn.getInt("TaxType_"));
            }
            if (headIn.hasValue("TaxRate_")) {
                cdsTranH.setValue("TaxRate_", headIn.getDouble("TaxRate_"));
            }
            if (headIn.hasValue("CurrencyCode_")) {
                cdsTranH.setValue("CurrencyCode_", headIn.getString("CurrencyCode_"));
            }
            if (headIn.hasValue("EndDate_")) {
                cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            }
            if (headIn.hasValue("CurrencyRate_")) {
                cdsTranH.setValue("CurrencyRate_", headIn.getDouble("CurrencyRate_"));
            }

            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // The header is posted before the detail size check, and both run inside the
            // transaction opened above.
            cdsTranH.post();

            // 单身限制记录数小于1000
            if (dataIn().size() >= 1000 && !headIn.getBoolean("isAsync")) {
                throw new DataValidateException("单身记录超过1000笔，不允许保存，请您分多张单据保存！");
            }

            // Detail
            DataSet dataIn = dataIn();
            // Deletion pass: each stored line whose It_ is missing from the input is logged with
            // its old ExUP_ and a new value of 0, then deleted. next is called only for kept
            // lines, so the loop relies on delete leaving the cursor on the following row.
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                // 如果存在记录
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                // 记录删除日志
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(tb.name());
                obj.setTbNo(tbNo);
                obj.setIt(cdsTranB.getInt("It_"));
                obj.setLog("采购报价单删除商品`" + cdsTranB.getString("PartCode_"));
                obj.setField("ExUP_");
                obj.setFieldName("原币报价");
                obj.setOldValue(cdsTranB.getString("ExUP_"));
                obj.setNewValue("0");
                obj.save(this);
                cdsTranB.delete();
            }

            // The rate is read from the posted header, so it is the new CurrencyRate_ when one was
            // sent and the stored one otherwise. It converts prices to the base currency when the
            // input lacks them.
            double currencyRate = cdsTranH.getDouble("CurrencyRate_");
            // Rewinds dataIn because the locate calls in the deletion pass moved its cursor.
            dataIn.first();
            while (dataIn.fetch()) {
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(tb.name());
                obj.setTbNo(tbNo);
                obj.setField("ExUP_");
                obj.setFieldName("原币报价");
                obj.setNewValue(dataIn.getString("ExUP_"));
                // For an existing line only the price, remark, tax and quantity fields below are
                // rewritten; PartCode_, Desc_, Spec_ and the unit fields keep their stored values.
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                    // 只有在原单价跟之前保存的单价发生改变时才记录
                    if (cdsTranB.getDouble("ExUP_") != dataIn.getDouble("ExUP_")) {
                        obj.setIt(cdsTranB.getInt("It_"));
                        obj.setOldValue(cdsTranB.getString("ExUP_"));
                        obj.setLog("采购报价单修改商品报价`" + dataIn.getString("PartCode_"));
                        obj.save(this);
                    }
                } else {
                    // A new line takes every descriptive field from the input and starts
                    // non-final, and its log records an old value of 0.
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", dataIn.getInt("It_"));
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                    cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                    cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                    cdsTranB.setValue("BoxUnit_", dataIn.getString("BoxUnit_"));
                    cdsTranB.setValue("BoxNum_", dataIn.getDouble("BoxNum_"));
                    cdsTranB.setValue("Final_", false);
                    obj.setOldValue("0");
                    obj.setIt(dataIn.getInt("It_"));
                    obj.setLog("采购报价单新增商品`" + dataIn.getString("PartCode_"));
                    obj.save(this);
                }
                // Prices are set here for both the edit and the append branch.
                double exUP = dataIn.getDouble("ExUP_");
                double boxExUP = dataIn.getDouble("BoxExUP_");
                cdsTranB.setValue("ExUP_", exUP);
                cdsTranB.setValue("BoxExUP_", boxExUP);

                // 入本位币
                if (!dataIn.current().hasValue("OriUP_")) {
                    cdsTranB.setValue("OriUP_", exUP * currencyRate);
                } else {
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                }
                // The box price follows the same rule: BoxExUP_ times the header rate unless
                // BoxOriUP_ is sent.
                if (!dataIn.current().hasValue("BoxOriUP_")) {
                    cdsTranB.setValue("BoxOriUP_", boxExUP * currencyRate);
                } else {
                    cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
                }
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                // TaxUP_ and Remark_ are always overwritten from the input, with no derivation.
                cdsTranB.setValue("TaxUP_", dataIn.getDouble("TaxUP_"));

                // MinNum_ and MaxNum_ keep their stored values when absent; the confirm step
                // compares them when the grade option is on.
                if (dataIn.current().hasValue("MinNum_")) {
                    cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
                }
                if (dataIn.current().hasValue("MaxNum_")) {
                    cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
                }
                cdsTranB.post();
            }
            // 重新计算It
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }

            // Re-reads the document through the supplier join so the reply carries ShortName_ and
            // the final line values; it throws if the header cannot be found by that join.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // The commit is reached only after the reply is built, so any exception earlier in the
            // method skips it.
            tx.commit();
        }
        return true;
    }

    /**
     * Opens a header joined to its supplier plus all its lines. An inner join with no supplier
     * match yields no header row, which is reported as a missing document number.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException {
        // head
        cdsTranH.clear();
        cdsTranH.add("select si.ShortName_,psh.CorpNo_,psh.TB_,psh.TBNo_,psh.TBDate_,psh.SupCode_,psh.EndDate_,");
        cdsTranH.add("psh.ManageNo_,psh.Remark_,psh.Final_,psh.UpdateUser_,psh.UpdateDate_,psh.CurrencyCode_,");
        cdsTranH.add("psh.AppUser_,psh.AppDate_,psh.Status_,psh.TaxType_,psh.TaxRate_,psh.CurrencyRate_");
        cdsTranH.add("from %s psh", "PartSupplyH");
        cdsTranH.add("inner join %s si on psh.CorpNo_=si.CorpNo_ and psh.SupCode_=si.Code_", "supinfo");
        cdsTranH.add("where psh.CorpNo_=N'%s' and psh.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // detail
        cdsTranB.clear();
        cdsTranB.add("select * from %s", "PartSupplyB");
        cdsTranB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * Opens the raw header and lines with every column and does not throw when nothing is found;
     * Save treats an empty header as a new document.
     */
    private void OpenTranDetail_1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'",
                "PartSupplyH", getCorpNo(), ATBNo);
        cdsTranH.open();

        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "PartSupplyB", getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    /**
     * Lists quotation headers with supplier names, filtered by the optional head fields.
     */
    public boolean Search_PartSupply() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 matches that exact status; -2 or lower selects every header with
            // status above -1.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        // With ShowAllCus on, the filter uses the AppUser_ sent by the caller; otherwise the list
        // is limited to documents created by the current user.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", getUserCode());
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is trimmed and matched against both the document number and the supplier
            // short name.
            f.byLink(new String[]{"h.TBNo_", "si.ShortName_"}, headIn.getString("SearchText_").trim());
        }
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.SupCode_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.UpdateUser_,h.UpdateDate_,");
        f.add("h.AppUser_,h.AppDate_,si.ShortName_ as SupName_ from %s h ", "PartSupplyH");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_ ", "supinfo");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 新增单据使用 TB类型
    public boolean append() throws TBNoNotFindException, DataValidateException {
        // fail returns false with the message, so Save runs only when the insert permission on
        // this key is granted.
        if (!SecurityPolice.check(this, "make.stdcost.material", "insert")) {
            return fail("权限不足，您没有报价单新增权限");
        }
        return Save();
    }

    public boolean modify() throws TBNoNotFindException, DataValidateException {
        // Same gate as append but for the update action; both paths share Save.
        if (!SecurityPolice.check(this, "make.stdcost.material", "update")) {
            return fail("权限不足，您没有报价单修改权限");
        }
        return Save();
    }

    // 下拉单据使用 TBNo
    public boolean download() throws TBNoNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String ATBNo = dataIn().head().getString("TBNo_");
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);
        dataOut().head().copyValues(cdsTranH.current());
        // 读取单据建档人名称
        String appUser = cdsTranH.getString("AppUser_");
        // The creator and last-updater codes are resolved to display names through UserList.
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        // 读取单据最后更新人名称
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Status_ chooses the transition: -1 cancels, 0 reverts to draft, 1 confirms, and any other
     * value throws. The chosen step runs in one transaction, committed only when it returns
     * normally.
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            Integer Status = dataIn().head().getInt("Status_");
            String TBNo = dataIn().head().getString("TBNo_");
            switch (Status) {
            case -1:
                UpdateStatus3(cdsTranH, cdsTranB, TBNo);
                break;
            case 0:
                UpdateStatus0(cdsTranH, cdsTranB, TBNo);
                break;
            case 1:
                UpdateStatus1(cdsTranH, cdsTranB, TBNo);
                break;
            default:
                throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
            }

            tx.commit();
        }
        return true;
    }

    /**
     * Reverts a document to draft after a permission check, a cloud-warehouse check and status
     * checks. It then clears Final_ on the header and every line, uploads the document and writes
     * history.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException {
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(String.format("您没有%s报价单撤销权限，不允许撤销！", ATBNo.startsWith(TBType.CD.name()) ? "采购" : "委外"),
                !ps.isCancel());

        // 判断是否是云仓单据的推单，云仓推单不允许手工撤销
        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && cdsTranH.getString("ManageNo_").startsWith(TBType.CD.name())
                && cdsTranH.getString("ManageNo_").contains("_")) {
            // The warehouse code is the second underscore segment of ManageNo_. Example: a
            // ManageNo_ of CDX_W01 gives W01. This runs only when ManageNo_ starts with CD and
            // contains an underscore.
            String whCode = cdsTranH.getString("ManageNo_").split("_")[1];
            // Looks up an approved access record for that warehouse. Only when one exists is the
            // remote service asked about this document.
            CsmAccessEntity csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> {
                where.eq("corp_no_", getCorpNo())
                        .eq("status_", CsmAccessEntity.AccessStatus.通过)
                        .eq("wh_code_", whCode);
            }).get();
            if (csmEntity != null) {
                // checkCsmCDNo
                RemoteToken config = new RemoteToken(this, csmEntity.getCsm_corp_no_());
                DataSet dataOut = CsmServices.SvrTranCD.checkCsmCDNo.callRemote(config, DataRow.of("cdNo", ATBNo))
                        .dataOut();
                // A non-empty reply blocks a manual revert, but an isAsync request may proceed.
                if (!dataOut.eof() && !dataIn().head().getBoolean("isAsync")) {
                    throw new DataValidateException(String.format("此单据 %s 为云仓单据抛转，不允许手动撤销!", ATBNo));
                }
            }
        }

        // These status checks run after the remote lookup. A cancelled document's message names
        // who cancelled it and when, taken from the update fields.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // Lines are set non-final to match the header, so Save can edit them again.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }

        // 同步单据至ERP
        SyncERP sync = new SyncERP(this);
        // The upload payload carries the header as the head and the lines as rows, sent as TranCD
        // together with the original request.
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranCD", ds);

        // The document label is chosen by whether the number starts with CD; every other prefix
        // gets the second label.
        String tempStr = String.format("%s 撤销了确认状态的%s报价单 %s",
                getSession().getUserName(),
                ATBNo.startsWith(TBType.CD.name()) ? "采购" : "委外",
                ATBNo);
        // 写入历史记录
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * Confirms a draft: it checks the permission and, for CB numbers, that the supplier exists and
     * has Depute_ set. It then rejects a repeat confirm or empty lines, marks the header and every
     * line final, uploads the document and writes history.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException {
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(String.format("您没有%s报价单生效权限，不允许生效！", ATBNo.startsWith(TBType.CD.name()) ? "采购" : "委外"),
                !ps.isFinish());

        // 如果是委外单据判断是否为委外工厂
        if (ATBNo.startsWith(TBType.CB.name())) {
            EntityOne<SupInfoEntity> entity = EntityOne
                    .open(this, SupInfoEntity.class, cdsTranH.getString("SupCode_"))
                    .isEmptyThrow(() -> new DataValidateException("供应商不存在！"));
            if (entity.get().getDepute_() == false) {
                throw new DataValidateException("供应商不是委外供应商！");
            }
        }

        DataValidateException.stopRun("不可以重复确认单据！", cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", cdsTranB.eof());
        // The header is edited before the lines are validated. update_status commits only after
        // this method returns, so a failure in the loop below leaves the change uncommitted.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // With the SupplyQuotationGrade option on, every part, MinNum_ and MaxNum_ triple must be
        // unique among the lines. verification collects a copy of each line it has seen.
        boolean supply = SupplyQuotationGrade.isOn(this);
        DataSet verification = new DataSet();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // 单身记录判断单价是否为0
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new DataValidateException(String.format("序 %d 单身价格为0，不允许生效！", cdsTranB.getInt("It_")));
            }

            // 开启了供应商报价等级功能，则判断最小批次与最大批次是否重复
            if (supply) {
                String partCode = cdsTranB.getString("PartCode_");
                double minNum = cdsTranB.getDouble("MinNum_");
                double maxNum = cdsTranB.getDouble("MaxNum_");
                if (verification.locate("PartCode_;MinNum_;MaxNum_", partCode, minNum, maxNum)) {
                    throw new DataValidateException(String.format("序 %d 和序 %d 最小批次及最大批次相同，不允许生效！", cdsTranB.getInt("It_"),
                            verification.getInt("It_")));
                } else {
                    verification.append().copyRecord(cdsTranB.current());
                }
            }

            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }

        // 同步单据至ERP
        SyncERP sync = new SyncERP(this);
        DataSet ds = new DataSet();
        ds.head().copyValues(cdsTranH.current());
        ds.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranCD", ds);

        String tempStr = String.format("%s 确认了草稿状态的%s报价单 %s",
                getSession().getUserName(),
                ATBNo.startsWith(TBType.CD.name()) ? "采购" : "委外",
                ATBNo);
        // 写入历史记录
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Cancels a draft. It needs the recycle permission and rejects headers that are already
     * cancelled or final, so a confirmed document must be reverted to draft first. Final_ is left
     * unchanged.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
        OpenTranDetail_1(cdsTranH, cdsTranB, ATBNo);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        DataValidateException.stopRun(String.format("您没有%s报价单作废权限，不允许作废！", ATBNo.startsWith(TBType.CD.name()) ? "采购" : "委外"),
                !ps.isRecycle());
        DataValidateException.stopRun("不可以重复作废单据！", cdsTranH.getInt("Status_") == -1);
        DataValidateException.stopRun("您不可以直接作废已生效的单据！", cdsTranH.getBoolean("Final_"));
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 逐笔调用 clearObj 处理单身
        while (cdsTranB.fetch()) {
            String tbNo = cdsTranB.getString("TBNo_");
            int it = cdsTranB.getInt("It_");
            PdmServices.SvrTranCO.clearObj.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it)
            ).isOkElseThrow();
        }

        String tempStr = String.format("%s 作废了草稿状态的%s报价单 %s",
                getSession().getUserName(),
                ATBNo.startsWith(TBType.CD.name()) ? "采购" : "委外",
                ATBNo);
        // 写入历史记录
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }
    
    /**
     * Lists quotation lines with header currency fields and supplier names. total counts the
     * narrowing filters, excluding corp and TB_, to decide the row cap.
     */
    public boolean Search_PartSupplyBDetail() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        int total = 0;
        
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        if (headIn.hasValue("Status_")) {
            // Unlike the header search, only exactly -2 means status above -1, and any other value
            // is matched exactly.
            if (headIn.getInt("Status_") != -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
            total++;
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));  
            total++;
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),headIn.getFastDate("TBDate_To"));
            total++;
        }
        if (headIn.hasValue("PartCode_")) {
            // PartCode_ is matched against description, spec and part code together.
            f.byLink(new String[] { "b.Desc_", "b.Spec_", "b.PartCode_" }, headIn.getString("PartCode_"));
            total++;
        }
        if (total > 0) {
            if (headIn.hasValue("MaxRecord_")) {
                f.setMaximum(headIn.getInt("MaxRecord_"));
            }
        } else {
            // With no narrowing filter the result is capped at 100 rows. Example: a request with
            // only TB_ leaves total at 0 and gets at most 100 lines. With filters, MaxRecord_
            // applies only when given.
            f.setMaximum(100);
        }
        f.add("select b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.ExUP_,b.Remark_,b.Final_,b.BoxOriUP_,b.BoxExUP_,b.BoxNum_,");
        f.add("b.Desc_,b.Spec_,b.Unit_,h.SupCode_,h.CurrencyCode_,h.CurrencyRate_,b.MaxNum_,b.MinNum_,b.BoxUnit_");
        f.add("from %s h ", "PartSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_","PartSupplyB");
        
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        // The lines already sit in dataOut, so SupName_ is written into each row in place, looked
        // up by that row's supplier code.
        dataOut.first();
        
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (dataOut.fetch()) {
            String supCode = dataOut.getString("SupCode_");
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, supCode));
        }
        return true;
    }
}
