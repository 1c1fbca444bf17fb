/*
 * Serves requests between linked company accounts, reading parameters from the dataIn head (and,
 * for some calls, its body rows) and writing results to dataOut. It covers three areas: parts
 * linked to an upstream supplier with prices worked out from the price level that supplier grants;
 * sales analysis of downstream accounts' TranB1/TranB2 documents by brand, part and customer; and
 * purchase completion statistics over PurH/PurB. Many public methods first fetch link cards from
 * the central link-card service and narrow them with local cusinfo or CusShareBrand rows. They
 * then call private helpers once per account. Each helper runs a grouped query and merges its
 * result into dataOut. The helpers share dataOut as an accumulator, so call order matters: a row
 * must be appended or located before a helper that writes into the current row runs.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;

/**
 * Prototype scope makes the Spring container build a new instance for each lookup, so instance
 * state such as dataIn and dataOut is not shared between lookups.
 */
@LastModified(name = "张三", date = "2023-12-27")
@Component
@Scope("prototype")
public class TAppVineLink extends CustomService {

    /**
     * Picks the source of linked parts from the Discrepant_ flag in the head. When it is true,
     * parts come from part_gre, the price-difference links. Otherwise they come from part_sup, the
     * ordinary supplier links. Both branches leave one dataOut row per matching local part, with
     * the supplier's part details added. Errors surface as exceptions; the method itself only
     * returns true.
     */
    public boolean get_LinkPartInfo() throws SupNotFindException, DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        boolean discrepant = headIn.getBoolean("Discrepant_");
        if (discrepant)
            getGrePartInfo(headIn);
        else
            getLinkPartInfo(headIn);
        return true;
    }

    /**
     * 获取有价格差异的关联料号
     */
    private void getGrePartInfo(DataRow headIn) throws DataValidateException, SupNotFindException, WorkingException {
        //品牌
        String brand = headIn.getString("Brand_");
        // stopRun throws when its condition is true, so an empty brand ends the call before any
        // lookup or remote call is made.
        DataValidateException.stopRun("品牌不允许为空,请确认！", "".equals(brand));
        //获取上游供应商的取价方式
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空！", "".equals(supCode));
        // Turns the local supplier code into the supplier's own account number. This can raise
        // SupNotFindException, which the method passes on.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        // The RemoteToken targets the supplier's account, so the lookup runs there and is keyed by
        // our account number as CusCorpNo_. It returns the price level and discount that account
        // holds for us.
        ServiceSign svr = CrmServices.ApiCusInfo.getOutUpLevelByCorpNo.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("CusCorpNo_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsCusInfo = svr.dataOut();
        // No row means the supplier has no price setting for our account, and nothing can be
        // priced.
        DataValidateException.stopRun(String.format("找不到上游供应商 %s 授予您的取价方式，无法同步！", supCorpNo),
                cdsCusInfo.eof());
        // Two values feed appendSupPartList. The discount multiplies the chosen base price, and
        // outUpLevel chooses which supplier price column becomes InUP_. Only levels 0 to 3 are
        // accepted there.
        double discount = cdsCusInfo.getDouble("Discount_");
        int outUpLevel = cdsCusInfo.getInt("OutUPLevel_");


        // The ge.* conditions keep only price-difference links that belong to our account and to
        // this supplier, matched by both local code and account number.
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byField("pi.Brand_", brand);
        f.byField("ge.CorpNo_", getCorpNo());
        f.byField("ge.SupCode_", supCode);
        f.byField("ge.SupCorpNo_", supCorpNo);
        // Only parts whose Used_ is below 2 are listed.
        f.byParam("pi.Used_<2");
        // SearchText_ is added as a fuzzy match across brand, the three class levels, code,
        // description and spec, and only when that key is present in the head.
        if (headIn.exists("SearchText_"))
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_",
                            "pi.Code_", "pi.Desc_", "pi.Spec_"},
                    headIn.getString("SearchText_"));
        // MaxRecord_ caps the number of rows the query returns.
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Local part columns are aliased with a Cus prefix. PartCode_ carries the supplier's part
        // code from ge.SupPart_, and appendSupPartList later uses it to fetch the supplier's part.
        f.add("select pi.Brand_,pi.Class1_ as CusClass1_,pi.Class2_ as CusClass2_,");
        f.add("pi.Class3_ as CusClass3_,pi.Code_,pi.Desc_ as CusDesc_,pi.Spec_ as CusSpec_,pi.Unit_ as CusUnit_,");
        f.add("pi.InUP_ as CusInUP_,pi.OutUP_ as CusOutUP_,pi.OutUP2_ as CusOutUP2_,pi.ListUP_ as CusListUP_,");
        f.add("ge.SupPart_ as PartCode_ ");
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s ge on ", "part_gre");
        f.add("ge.PartCode_=pi.Code_");
        MysqlQuery cdsTmp = f.open();
        // An empty join ends the call with a message that this brand has no price-difference
        // items.
        DataValidateException.stopRun(String.format("品牌【%s】暂时没有价格差异的商品", brand), cdsTmp.eof());

        // first() resets the cursor, so the fetch loop walks every joined row from the top.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Each joined row appends a new dataOut row. Every setValue below, and
            // appendSupPartList, then writes into that current row, so the append has to come
            // first.
            this.dataOut().append();
            // Copies the named fields as they are. Code_ is set on its own just after, because it
            // is not aliased.
            this.dataOut().current().copyValues(cdsTmp.current(), new String[]{"Brand_", "CusUnit_",
                    "CusOutUP_", "CusInUP_", "CusOutUP2_", "CusListUP_", "PartCode_"});
            this.dataOut().setValue("Code_", cdsTmp.getString("Code_"));

            String desc = cdsTmp.getString("CusDesc_");
            String spec = cdsTmp.getString("CusSpec_");
            // Description and spec are joined with a full-width comma only when a spec exists. For
            // example, "Bolt" and "M8" give "Bolt，M8", while "Bolt" with an empty spec stays
            // "Bolt".
            this.dataOut().setValue("CusDescSpec", "".equals(spec) ? desc : desc + "，" + spec);

            // Empty class levels are skipped when the class path is built. For example, class1
            // "A", class2 "" and class3 "C" give "A-C".
            String partClass = cdsTmp.getString("CusClass1_");
            String class2 = cdsTmp.getString("CusClass2_");
            String class3 = cdsTmp.getString("CusClass3_");
            if (!"".equals(class2))
                partClass = partClass + "-" + class2;
            if (!"".equals(class3))
                partClass = partClass + "-" + class3;
            this.dataOut().setValue("CusPartClass_", partClass);
            String supPartCode = cdsTmp.getString("PartCode_");
            // Adds the supplier's unit, description, class and computed prices to the row just
            // appended.
            appendSupPartList(supCorpNo, supPartCode, outUpLevel, discount);
        }
    }

    /**
     * 获取与供应商关联的料号
     */
    private void getLinkPartInfo(DataRow headIn) throws DataValidateException, SupNotFindException, WorkingException {
        //品牌
        String brand = headIn.getString("Brand_");
        // Checks and loads the price settings exactly as getGrePartInfo does. The difference is
        // that links come from part_sup, filtered by our account and the supplier account only,
        // not by the local supplier code.
        DataValidateException.stopRun("品牌不允许为空,请确认！", "".equals(brand));

        //获取上游供应商的取价方式
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空！", "".equals(supCode));
        // Supplier account resolution and the remote price-level lookup below match getGrePartInfo
        // and fail in the same ways.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        ServiceSign svr = CrmServices.ApiCusInfo.getOutUpLevelByCorpNo.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("CusCorpNo_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsCusInfo = svr.dataOut();
        DataValidateException.stopRun(String.format("找不到上游供应商 %s 授予您的取价方式，无法同步！", supCorpNo), cdsCusInfo.eof());
        double discount = cdsCusInfo.getDouble("Discount_");
        int outUpLevel = cdsCusInfo.getInt("OutUPLevel_");

        // The pi.* filters match the price-difference query: our account, the brand, and Used_
        // below 2.
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byField("pi.Brand_", brand);
        f.byParam("pi.Used_<2");
        if (headIn.exists("SearchText_"))
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_",
                            "pi.Code_", "pi.Desc_", "pi.Spec_"},
                    headIn.getString("SearchText_"));
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select pi.Brand_,pi.Class1_ as CusClass1_,pi.Class2_ as CusClass2_,");
        f.add("pi.Class3_ as CusClass3_,pi.Code_,pi.Desc_ as CusDesc_,pi.Spec_ as CusSpec_,pi.Unit_ as CusUnit_,");
        f.add("pi.InUP_ as CusInUP_,pi.OutUP_ as CusOutUP_,pi.OutUP2_ as CusOutUP2_,pi.ListUP_ as CusListUP_,");
        // Here PartCode_ is the supplier's part code stored in part_sup.SupPart_.
        f.add("cp.SupPart_ as PartCode_ ");
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s cp on ", "part_sup");
        f.add("cp.PartCode_=pi.Code_ ");
        // Limits the part_sup rows to our account and this supplier account.
        f.byField("cp.CorpNo_", getCorpNo());
        f.byField("cp.SupCorpNo_", supCorpNo);
        MysqlQuery cdsTmp = f.open();
        // No linked parts for the brand ends the call with a message that the company has no items
        // of this brand.
        DataValidateException.stopRun(String.format("很遗憾，本公司暂时没有【%s】品牌的商品", brand),
                cdsTmp.eof());
        // The loop builds each row the same way as getGrePartInfo, so the output columns of the
        // two modes match.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().current().copyValues(cdsTmp.current(), new String[]{"Brand_", "CusUnit_",
                    "CusOutUP_", "CusInUP_", "CusOutUP2_", "CusListUP_", "PartCode_"});
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));

            String desc = cdsTmp.getString("CusDesc_");
            String spec = cdsTmp.getString("CusSpec_");
            dataOut().setValue("CusDescSpec", "".equals(spec) ? desc : desc + "，" + spec);

            String partClass = cdsTmp.getString("CusClass1_");
            String class2 = cdsTmp.getString("CusClass2_");
            String class3 = cdsTmp.getString("CusClass3_");
            if (!"".equals(class2)) partClass = partClass + "-" + class2;
            if (!"".equals(class3)) partClass = partClass + "-" + class3;
            dataOut().setValue("CusPartClass_", partClass);
            String supPartCode = cdsTmp.getString("PartCode_");
            // The supplier lookup writes into the row appended at the top of this iteration.
            appendSupPartList(supCorpNo, supPartCode, outUpLevel, discount);
        }
    }

    /**
     * 写入供应商商品信息及按取价方式计算的单价
     */
    private void appendSupPartList(String supCorpNo, String supPartCode, int outUpLevel,
                                   double discount) throws WorkingException {
        // Opens the single supplier part inside the supplier's account, using the supplier part
        // code taken from the link table.
        ServiceSign svr = PdmServices.ApiPartInfo.openSinglePart.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("PartCode_", supPartCode));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsPart = svr.dataOut();
        // When the supplier has no such part, the current row keeps only its local fields. Unit_,
        // DescSpec, PartClass and all supplier prices stay unset, and no error is raised.
        if (cdsPart.eof())
            return;
        //单位
        dataOut().setValue("Unit_", cdsPart.getString("Unit_"));

        //品名规格
        String desc = cdsPart.getString("Desc_");
        String spec = cdsPart.getString("Spec_");
        // Uses the same description and spec rule as the local columns, so local and supplier
        // values can be compared side by side.
        dataOut().setValue("DescSpec", "".equals(spec) ? desc : desc + "，" + spec);

        //供应商商品类别
        String partClass = cdsPart.getString("Class1_");
        // Uses the same empty-level skipping as the local class path, so for example "A", "B", ""
        // gives "A-B".
        String class2 = cdsPart.getString("Class2_");
        String class3 = cdsPart.getString("Class3_");
        if (!"".equals(class2)) partClass = partClass + "-" + class2;
        if (!"".equals(class3)) partClass = partClass + "-" + class3;
        // PartClass holds the supplier's class path, while CusPartClass_ holds the local one.
        dataOut().setValue("PartClass", partClass);

        // Writes the level into the row so the caller can see which column InUP_ came from.
        dataOut().setValue("OutUpLevel_", outUpLevel);
        // Each case sets InUP_ from a different supplier column and then sets OriUP_ to InUP_ ×
        // discount through roundTo. For example, InUP_ 10 with discount 0.85 gives OriUP_ 8.5.
        switch (outUpLevel) {
            // Level 0 takes the supplier's OutUP_ as our InUP_ and also copies OutUP2_, ListUP_
            // and VipUP_.
            case 0:
                dataOut().setValue("InUP_", cdsPart.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsPart.getDouble("OutUP2_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(
                        dataOut().getDouble("InUP_") * discount, -4));
                break;
            // Level 1 takes the supplier's OutUP2_ as InUP_. OutUP2_ itself is not written to the
            // row.
            case 1:
                dataOut().setValue("InUP_", cdsPart.getDouble("OutUP2_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(
                        dataOut().getDouble("InUP_") * discount, -4));
                break;
            // Level 2 takes the supplier's ListUP_ as both InUP_ and ListUP_.
            case 2:
                dataOut().setValue("InUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(
                        dataOut().getDouble("InUP_") * discount, -4));
                break;
            // Level 3 copies the supplier's own InUP_ along with OutUP_, OutUP2_, ListUP_ and
            // VipUP_.
            case 3:
                dataOut().setValue("InUP_", cdsPart.getDouble("InUP_"));
                dataOut().setValue("OutUP_", cdsPart.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsPart.getDouble("OutUP2_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(
                        dataOut().getDouble("InUP_") * discount, -4));
                break;
            // Any other level aborts the whole call, even though the current row was already
            // appended.
            default:
                throw new WorkingException("非法的销售取价类别: " + outUpLevel);
        }

        // Reads the user's price-display option. InUP_ stays visible in every case.
        ReportOptions app = new ReportOptions(this);
        // Prices are shown unless the option equals upHide.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;
        // When prices are hidden, OriUP_ and ListUP_ are set to null rather than removed, so the
        // columns still exist.
        if (!showInUP) {
            dataOut().setValue("OriUP_", null);
            dataOut().setValue("ListUP_", null);
        }
    }

    /**
     * Hands the whole supplier price sync to SyncSupPrice, with this service as its context, and
     * returns that object's result.
     */
    public boolean Syn_SupPriceByCode() throws DataException, SupNotFindException, WorkingException {
        SyncSupPrice ssp = new SyncSupPrice(this);
        return ssp.exec();
    }

    /**
     * For each downstream account linked to us by a red link card, outputs one row with its code
     * and name. It then adds purchase-completion figures from that account's final PurH orders
     * placed with us.
     */
    public boolean Search_CusDAComplete() throws WorkingException {
        // One query object is reused for every account. clear() resets its SQL before each new
        // lookup.
        MysqlQuery cdsLink = new MysqlQuery(this);
        // Fetches the linked accounts with names. That helper throws if there are none, or if any
        // of them has no cusinfo row here.
        DataSet cdsCusCode = this.GetAllCusCodeAndName();
        cdsCusCode.first();
        while (!cdsCusCode.eof()) {
            String cusCode = cdsCusCode.getString("CusCode_");
            cdsLink.clear();
            cdsLink.add("select Code_ from %s", "supinfo");
            // Looks in the downstream account's supinfo for the supplier row that points back to
            // our account. Its Code_ is the code that account uses for us.
            cdsLink.addWhere().eq("CorpNo_", cusCode).eq("VineCorp_", getCorpNo()).build();
            cdsLink.open();
            // A single account without that supplier row fails the whole call, and rows already
            // built are lost with the exception.
            if (cdsLink.eof()) {
                throw new WorkingException("下游客户未建立相应的供应商资料与您建立连接！");
            }
            // The row is appended before the statistics, so an account with no matching orders
            // still appears with just its code and name.
            this.dataOut().append();
            this.dataOut().setValue("CusCode_", cusCode);
            this.dataOut().setValue("CusName_", cdsCusCode.getString("CusName_"));

            BuildQuery f = new BuildQuery(this);
            // Date_From switches on the TBDate_ range. Date_To is then read as the upper bound.
            if (this.dataIn().head().exists("Date_From"))
                f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                        this.dataIn().head().getFastDate("Date_To"));
            if (this.dataIn().head().exists("MaxRecord_")) {
                f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
            }
            f.byField("H.CorpNo_", cusCode);
            // cusinfo rows in our account describe the downstream account. The join on VineCorp_
            // brings in its sales area and customer type.
            f.byField("ci.CorpNo_", getCorpNo());
            f.byField("H.SupCode_", cdsLink.getString("Code_"));
            f.byParam("H.Final_=1");
            f.add("select ci.SalesArea_,ci.CusType_,COUNT(*) as Num_,");
            // MySQL DATEDIFF(a, b) gives a minus b in days, so this averages ReceiveDate_ minus
            // UpdateDate_ per order. For example, orders of 2, 4 and 6 days give 12 / 3 = 4.
            f.add("(sum(DATEDIFF(H.ReceiveDate_, H.UpdateDate_)) / COUNT(*)) as Aiveriage_, ");
            f.add("(sum(H.Achieve_) / COUNT(*)) as Achieve_ ");
            // Joins our cusinfo row for the downstream account so each order carries that
            // customer's sales area and type.
            f.add("from %s H inner join %s ci on ci.VineCorp_=H.CorpNo_ ",
                    "PurH", "cusinfo");
            // setOrderText carries the GROUP BY clause here, giving one row per area and type
            // pair.
            f.setOrderText("group by ci.SalesArea_,ci.CusType_");
            MysqlQuery cdsTmp = f.open();
            // Only the current first result row is read, so just one group's figures reach the
            // output row.
            if (!cdsTmp.eof()) {
                this.dataOut().setValue("Num_", cdsTmp.getInt("Num_"));
                this.dataOut().setValue("SalesArea_", cdsTmp.getString("SalesArea_"));
                this.dataOut().setValue("CusType_", cdsTmp.getString("CusType_"));
                this.dataOut().setValue("Achieve_", cdsTmp.getDouble("Achieve_"));
                this.dataOut().setValue("Aiveriage_", cdsTmp.getDouble("Aiveriage_"));
            }
            cdsCusCode.next();
        }
        return true;
    }

    /**
     * Lists, for one brand, the parts that downstream accounts have mapped in part_cus, together
     * with those accounts' own sales of each part. Only accounts with a green or red link card
     * that the brand is shared to through CusShareBrand are included.
     */
    public boolean SearchCusProductSale() throws WorkingException {
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand))
            throw new WorkingException("错误的调用方式：品牌不允许为空！");

        // Fetches the green and red link cards on which our account is the supplier.
        ServiceSign svr = AdminServices.ApiLinkCard.getGreenAndRedLink.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataSet = svr.dataOut();
        // CusShareBrand lists the link cards this brand is shared to, for our account.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select LinkCard_ from %s", "CusShareBrand");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Brand_", Brand).build();
        ds.open();
        // Drops every card whose CardNo_ is not in that list. The cards left are the ones the
        // brand is shared to.
        while (dataSet.fetch()) {
            if (!ds.locate("LinkCard_", dataSet.getString("CardNo_")))
                dataSet.delete();
        }

        // MaxRecord_ here caps how many of our cusinfo rows are loaded.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        f.byField("CorpNo_", getCorpNo());
        // Only customers linked to an account, with a non-empty VineCorp_, can be matched to a
        // card.
        f.byParam("VineCorp_<>'' and VineCorp_ is not null");
        f.add("select VineCorp_,Code_");
        f.add("from %s", "cusinfo");
        f.open();
        // Collects pairs of local customer code and downstream account for the remaining cards.
        DataSet cdsTmp = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // locate moves f.dataSet() to the matching customer, so the reads just below take that
            // row.
            if (f.dataSet().locate("VineCorp_", dataSet.getString("CusCode_"))) {
                cdsTmp.append();
                cdsTmp.setValue("Code_", f.dataSet().getString("Code_"));
                cdsTmp.setValue("VineCorp_", f.dataSet().getString("VineCorp_"));
            }
        }
        // The loop only runs when at least one card matched a customer.
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                // Each customer adds its parts and sales into the same dataOut, and parts are
                // merged across customers.
                this.GetPartInfoAndCusPart(cdsTmp.getString("Code_"), cdsTmp.getString("VineCorp_"), Brand);
                cdsTmp.next();
            }
        }
        return true;
    }

    /**
     * For one downstream customer, walks the brand's parts mapped in part_cus. It adds a dataOut
     * row for each part not yet listed, then adds that account's sales into the part's row. A part
     * mapped by several customers appears once, and their sales are summed into it.
     */
    private void GetPartInfoAndCusPart(String ACusCode, String ACusVineCorp, String Brand) {
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        // part_cus rows are read from our account and keyed by our local customer code.
        f.byField("cp.CorpNo_", getCorpNo());
        f.byField("cp.CusCode_", ACusCode);
        f.byField("pi.Brand_", Brand);
        f.add("select cp.CusCode_,cp.CusPart_,pi.Code_ as PartCode_,pi.Brand_,pi.Desc_,");
        f.add("pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_ ");
        // Joins our PartInfo on account and code to get each part's brand, description, spec and
        // class levels.
        f.add("from %s cp inner join %s pi on ", "part_cus", "PartInfo");
        f.add("cp.CorpNo_=pi.CorpNo_ and cp.PartCode_=pi.Code_ ");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            String PartCode = cdsTmp.getString("PartCode_");
            // If locate finds the part, dataOut is positioned on the existing row. If not, append
            // makes a new current row. Either way, the GetCusSaleDetail calls below add into the
            // right row.
            if (!this.dataOut().locate("PartCode_", PartCode)) {
                this.dataOut().append();
                this.dataOut().current().copyValues(cdsTmp.current(), new String[]{"PartCode_", "Brand_"});
                // Always uses ", " between description and spec, even when spec is empty. For
                // example, "Bolt" and "" give "Bolt, ".
                this.dataOut().setValue("DescSpec", String.format("%s, %s",
                        cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));
                // A non-empty Class3_ gives all three levels even if Class2_ is empty. For
                // example, "A", "", "C" give "A--C".
                if (!"".equals(cdsTmp.getString("Class3_"))) {
                    this.dataOut().setValue("PartClass", String.format("%s-%s-%s",
                            cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_"), cdsTmp.getString("Class3_")));
                } else if (!"".equals((cdsTmp.getString("Class2_")))) {
                    this.dataOut().setValue("PartClass", String.format("%s-%s",
                            cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_")));
                } else {
                    this.dataOut().setValue("PartClass", cdsTmp.getString("Class1_"));
                }
            }
            // Adds the downstream account's own sales of this part from both document table pairs
            // into the current row.
            this.GetCusSaleDetail("TranB1H", "TranB1B", ACusVineCorp,
                    PartCode, Brand, "");
            this.GetCusSaleDetail("TranB2H", "TranB2B", ACusVineCorp,
                    PartCode, Brand, "");
            cdsTmp.next();
        }
    }

    /**
     * Sums final sales lines of one account from a given head and body table pair, grouped by
     * part. When a part code is given, each result is added to the current dataOut row, which the
     * caller must have positioned. Otherwise results merge into rows matched by PartCode_, and
     * parts not yet present are appended.
     */
    private void GetCusSaleDetail(String Table_Head, String Table_Body, String ACusVineCorp,
                                  String APartCode, String ABrand, String ASalesCode) {
        // When Date_From is present, documents are limited to the TBDate_ range between Date_From
        // and Date_To.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // Only body lines flagged as final are counted.
        f.byField("B.Final_", true);
        f.byField("H.CorpNo_", ACusVineCorp);
        // Empty part code and empty brand each leave out their filter.
        if (!"".equals(APartCode))
            f.byField("pi.Code_", APartCode);
        if (!"".equals(ABrand))
            f.byField("pi.Brand_", ABrand);
        f.add("select B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        // Documents whose TB_ is AG or AI count negatively. For example, a sale of 10 and an AG
        // document of 3 net to Num_ 7.
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_) ");
        f.add("else (B.Num_) end) as Num_,");
        // The amount excludes spare quantity. For example, Num_ 10, SpareNum_ 2 and OriUP_ 5 give
        // 40. An AI line with Num_ 3, spare 0 and price 5 gives −15, so the total is 25.
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ",
                "PartInfo");
        f.setOrderText("group by B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ ");
        f.setOrderText("order by Amount_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            // With a part code, the totals are added straight into the row the caller positioned.
            if (!"".equals(APartCode)) {
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                this.dataOut().setValue("Amount_", this.dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
            } else if (this.dataOut().locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                this.dataOut().setValue("Amount_", this.dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
            } else {
                // A part not yet listed is appended with every column of the grouped row.
                this.dataOut().append().current().copyValues(cdsTmp.current());
            }
            cdsTmp.next();
        }
    }

    /**
     * For one brand and one part, lists each downstream customer the brand is shared to by a green
     * or red link card. Their summed sales quantity and amount of that part come from both
     * document table pairs. The call fails when no customer remains.
     */
    public boolean Search_CusSaleDetail() throws WorkingException, ServiceExecuteException {
        boolean Result = false;
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand))
            throw new WorkingException("错误的调用方式：品牌不允许为空！");
        String PartCode = this.dataIn().head().getString("PartCode_");
        if ("".equals(PartCode))
            throw new WorkingException("错误的调用方式：商品料号不允许为空！");

        // The card filtering below matches SearchCusProductSale: only cards listed in
        // CusShareBrand for this brand are kept.
        ServiceSign svr = AdminServices.ApiLinkCard.getGreenAndRedLink.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataSet = svr.dataOut();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select LinkCard_ from %s", "CusShareBrand");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Brand_", Brand).build();
        ds.open();
        // Removes cards the brand is not shared to.
        while (dataSet.fetch()) {
            if (!ds.locate("LinkCard_", dataSet.getString("CardNo_")))
                dataSet.delete();
        }

        // Loads our customers linked to an account, with short names, so card accounts can be
        // named.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byParam("VineCorp_<>'' and VineCorp_ is not null");
        f.add("select VineCorp_,ShortName_ as CusName_ ");
        f.add("from %s", "cusinfo");
        f.open();
        // Holds each matching card's account as CusCode_, with our short name as CusName_.
        DataSet cdsTmp = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // Only cards whose account matches a linked local customer are kept.
            if (f.dataSet().locate("VineCorp_", dataSet.getString("CusCode_"))) {
                cdsTmp.append().copyRecord(dataSet.current(), new String[]{"CusCode_"});
                cdsTmp.setValue("CusName_", f.dataSet().getString("CusName_"));
            }
        }
        if (!cdsTmp.eof()) {
            // The customer rows go into dataOut before totals are computed, so GetNumAndAmount
            // finds each row by CusCode_ and adds into it instead of appending a new one.
            this.dataOut().appendDataSet(cdsTmp);
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                // Both table pairs add into the same customer row.
                this.GetNumAndAmount("TranB1H", "TranB1B", cdsTmp.getString("CusCode_"),
                        Brand, PartCode);
                this.GetNumAndAmount("TranB2H", "TranB2B", cdsTmp.getString("CusCode_"),
                        Brand, PartCode);
                cdsTmp.next();
            }
            Result = true;
        } else {
            // Nothing matched, so the call ends with a message that no downstream link exists.
            throw new WorkingException("很遗憾，您未与任何下游建立连接，请确认！");
        }
        return Result;
    }

    /**
     * Returns the brands listed in CusShareBrand under our account as CusCode_. An empty list
     * raises an error.
     */
    public boolean Search_MgrBrandSale() throws WorkingException {
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        // Filters on CusCode_ only, not on CorpNo_, so rows from every sharing account are
        // included.
        f.byField("CusCode_", getCorpNo());
        f.add("select Brand_ from %s ", "CusShareBrand");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else {
            throw new WorkingException("上游未分享任何品牌，请确认！");
        }
        return Result;
    }

    /**
     * For one brand, lists the red link cards where we are the supplier. It then adds that brand's
     * sales amount from each linked account's two document table pairs, merged into a single brand
     * row.
     */
    public boolean GetSaleDetailByBrand() throws WorkingException {
        boolean Result = false;
        String ABrand = this.dataIn().head().getString("Brand_");
        if ("".equals(ABrand))
            throw new WorkingException("错误的调用方式：品牌不允许为空！");

        // Only red link cards are used here.
        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        // The card rows are copied into dataOut first. The brand totals are appended after them.
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                String CusCode = cdsTmp.getString("CusCode_");
                // Cards with an empty account are skipped.
                if (!"".equals(CusCode)) {
                    this.GetCusSaleDetailByBrand("TranB1H", "TranB1B", CusCode, ABrand);
                    this.GetCusSaleDetailByBrand("TranB2H", "TranB2B", CusCode, ABrand);
                }
                cdsTmp.next();
            }
            Result = true;
        } else {
            throw new WorkingException("很遗憾，您未与任何下游商家相连！");
        }
        return Result;
    }

    /**
     * Adds one account's final sales amount of one brand from a head and body table pair. The
     * first result is appended as a brand row, and later ones are added to it.
     */
    private void GetCusSaleDetailByBrand(String Table_Head, String Table_Body,
                                         String ACorpNo, String ABrand) {
        // Holds the running total that is written back to the located row.
        double TAmount = 0;
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // Brand and account filters mean the grouped query yields at most one row per call.
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACorpNo);
        // Here finality is taken from the head flag, not from the body line flag.
        f.byParam("H.Final_=1");
        f.add("select pi.Brand_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ",
                "PartInfo");
        // Grouping by brand gives one summed amount per brand.
        f.setOrderText("group by pi.Brand_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            // For example, 100 from TranB1 for one account and −20 from TranB2 for another leave
            // the brand row at 80.
            if (!this.dataOut().locate("Brand_", cdsTmp.getString("Brand_"))) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
            } else {
                // Adds the new amount to the located brand row's existing total.
                TAmount = this.dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_");
                this.dataOut().setValue("Amount_", TAmount);
            }
            cdsTmp.next();
        }
    }

    /**
     * For one brand, adds a row per linked account and per document table pair with that account's
     * sales amount. Only accounts whose own PartInfo contains the brand are included.
     */
    public boolean Search_BrandSaleDetail() throws WorkingException, ServiceExecuteException {
        boolean Result = false;
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand))
            throw new WorkingException("错误的调用方式：品牌不允许为空！");

        // One query object is reused to load each account's brand list.
        MysqlQuery cdsView = new MysqlQuery(this);

        // Fetches the red link cards on which our account is the supplier.
        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                String CusCode = cdsTmp.getString("CusCode_");
                // Cards with an empty account are skipped.
                if (!"".equals(CusCode)) {
                    cdsView.clear();
                    // Loads the distinct brands in the downstream account's PartInfo, then uses
                    // locate to check whether the requested brand is among them.
                    cdsView.add("select distinct Brand_ from %s", "PartInfo");
                    cdsView.addWhere().eq("CorpNo_", CusCode).build();
                    cdsView.open();
                    // Only accounts that carry the brand are queried for sales.
                    if (cdsView.locate("Brand_", Brand)) {
                        this.GetCusSaleDetailByCorpNo("TranB1H", "TranB1B", CusCode, Brand);
                        this.GetCusSaleDetailByCorpNo("TranB2H", "TranB2B", CusCode, Brand);
                    }
                }
                cdsTmp.next();
            }
            Result = true;
        } else {
            throw new WorkingException("很遗憾，您未与任何下游商家相连！");
        }
        return Result;
    }

    /**
     * Appends one row per grouped result, with the account's short name, code and amount. Rows are
     * never merged, so one account can get a row from each table pair.
     */
    private void GetCusSaleDetailByCorpNo(String Table_Head, String Table_Body, String ACorpNo, String ABrand) {
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACorpNo);
        f.byParam("H.Final_=1");
        f.add("select H.CorpNo_ as CusCode_,pi.Brand_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ",
                "PartInfo");
        // Grouping by account and brand, with both filtered, gives at most one row.
        f.setOrderText("group by H.CorpNo_,pi.Brand_ ");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        // cdsTmp.first() followed by the fetch loop visits each grouped row once.
        while (cdsTmp.fetch()) {
            this.dataOut().append();
            // The short name comes from the cached company list, keyed by the account passed in.
            String shortName = OurInfoList.getShortName(ACorpNo);
            this.dataOut().setValue("ShortName_", shortName);
            this.dataOut().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            this.dataOut().setValue("Amount_", cdsTmp.getDouble("Amount_"));
        }
    }

    /**
     * For a given upstream account in SupCode_, lists each red-linked downstream account that has
     * a supplier row pointing to it. Each row carries that account's purchase-completion averages.
     * Unlike Search_CusDAComplete, accounts without the link are skipped instead of failing the
     * call.
     */
    public boolean Search_MgrDAComplete() throws WorkingException, ServiceExecuteException {

        String SupCode = this.dataIn().head().getString("SupCode_");
        if ("".equals(SupCode))
            throw new WorkingException("错误的调用方式，供应商不允许为空！");

        MysqlQuery cdsLink = new MysqlQuery(this);
        // The linked accounts get their names from the short-name cache. The helper throws when
        // there are none.
        DataSet cdsCusCode = this.GetAllMgrCodeAndName();
        cdsCusCode.first();
        while (!cdsCusCode.eof()) {
            String cusCode = cdsCusCode.getString("CusCode_");
            cdsLink.clear();
            cdsLink.add("select Code_ from %s", "supinfo");
            // Matches the supinfo row in the downstream account whose VineCorp_ is the requested
            // upstream account.
            cdsLink.addWhere().eq("CorpNo_", cusCode).eq("VineCorp_", SupCode).build();
            cdsLink.open();
            // Only linked accounts get a row.
            if (!cdsLink.eof()) {
                this.dataOut().append();
                this.dataOut().setValue("SupCode_", SupCode);
                // SupName_ is echoed from the input head and is not looked up.
                this.dataOut().setValue("SupName_", this.dataIn().head().getString("SupName_"));
                this.dataOut().setValue("CusCode_", cusCode);
                this.dataOut().setValue("CusName_", cdsCusCode.getString("CusName_"));

                BuildQuery f = new BuildQuery(this);
                if (this.dataIn().head().exists("Date_From"))
                    f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                            this.dataIn().head().getFastDate("Date_To"));
                if (this.dataIn().head().exists("MaxRecord_")) {
                    f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
                }
                f.byField("H.CorpNo_", cusCode);
                // Uses cusinfo rows held under the upstream account to find the downstream
                // account's sales area and type.
                f.byField("ci.CorpNo_", SupCode);
                f.byField("H.SupCode_", cdsLink.getString("Code_"));
                f.byParam("H.Final_=1");
                f.add("select ci.SalesArea_,ci.CusType_,COUNT(*) as Num_,");
                f.add("(sum(H.Achieve_) / COUNT(*)) as Achieve_,");
                // DATEDIFF here subtracts ReceiveDate_ from UpdateDate_, so orders updated 3 and 5
                // days after receipt average 4.
                f.add("(sum(DATEDIFF(H.UpdateDate_, H.ReceiveDate_)) / COUNT(*)) as Average_ ");
                f.add("from %s H inner join %s ci on ci.VineCorp_=H.CorpNo_ ",
                        "PurH", "cusinfo");
                f.setOrderText("group by ci.SalesArea_,ci.CusType_");
                MysqlQuery cdsTmp = f.open();
                // Only the first group's figures are written to the row.
                if (!cdsTmp.eof()) {
                    this.dataOut().setValue("Num_", cdsTmp.getInt("Num_"));
                    this.dataOut().setValue("SalesArea_", cdsTmp.getString("SalesArea_"));
                    this.dataOut().setValue("CusType_", cdsTmp.getString("CusType_"));
                    this.dataOut().setValue("Achieve_", cdsTmp.getDouble("Achieve_"));
                    this.dataOut().setValue("Average_", cdsTmp.getDouble("Average_"));
                }
            }
            cdsCusCode.next();
        }
        return true;
    }

    /**
     * Walks each dataIn body row and adds that row's CusCorpNo_ account's sales of the brand, from
     * both table pairs, into per-part rows.
     */
    public boolean Search_MgrProductSale() throws WorkingException {
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand))
            throw new WorkingException("错误的调用方式：品牌不允许为空！");
        // Body rows, not the head, carry the accounts. The head carries the brand and optional
        // date range and limit.
        this.dataIn().first();
        while (!this.dataIn().eof()) {
            String CusCorpNo = this.dataIn().getString("CusCorpNo_");
            // This helper takes the body table first and the head table second.
            this.GetCusPartCodeSaleDetail("TranB1B", "TranB1H", CusCorpNo, Brand);
            this.GetCusPartCodeSaleDetail("TranB2B", "TranB2H", CusCorpNo, Brand);
            this.dataIn().next();
        }
        return true;
    }

    /**
     * Sums one account's sales lines of a brand per part. Parts not yet in dataOut are appended,
     * while existing part rows get Num_ and Amount_ added. No final-document filter is applied
     * here.
     */
    private void GetCusPartCodeSaleDetail(String Table_Body, String Table_Head,
                                          String ACusCorpNo, String ABrand) {
        double TAmount = 0;
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        // Adds the TBDate_ range when Date_From is present.
        if (this.dataIn().head().exists("Date_From"))
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACusCorpNo);
        // Uses the same AG/AI sign rule and spare-excluding amount as GetCusSaleDetail.
        f.add("select B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_) ");
        f.add("else (B.Num_) end) as Num_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ",
                "PartInfo");
        // A single order text holds both the grouping and the ordering by amount and quantity.
        f.setOrderText("group by B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ order by Amount_,Num_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            // After either branch, dataOut sits on the row for this part. That is why the
            // description and class written below go to the right row.
            if (!this.dataOut().locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
            } else {
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                TAmount = this.dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_");
                this.dataOut().setValue("Amount_", TAmount);
            }
            // Description and class are written on every merge, so the last account's values
            // remain.
            this.dataOut().setValue("DescSpec", String.format("%s, %s",
                    cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));
            // Applies the same three-level class rule as GetPartInfoAndCusPart, so "A", "", "C"
            // give "A--C".
            if (!"".equals(cdsTmp.getString("Class3_"))) {
                this.dataOut().setValue("PartClass", String.format("%s-%s-%s",
                        cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_"), cdsTmp.getString("Class3_")));
            } else if (!"".equals((cdsTmp.getString("Class2_")))) {
                this.dataOut().setValue("PartClass", String.format("%s-%s",
                        cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_")));
            } else {
                this.dataOut().setValue("PartClass", cdsTmp.getString("Class1_"));
            }
            cdsTmp.next();
        }
    }

    /**
     * For one brand and part, walks the accounts in the dataIn body rows. Each account gets one
     * row with summed quantity and amount from both table pairs.
     */
    public boolean Search_MgrProductSaleDetail() throws WorkingException, ServiceExecuteException {
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand))
            throw new WorkingException("错误的调用方式：品牌不允许为空！");
        String PartCode = this.dataIn().head().getString("PartCode_");
        if ("".equals(PartCode))
            throw new WorkingException("错误的调用方式：料号不允许为空！");

        // Each body row's CusCorpNo_ gives one account.
        this.dataIn().first();
        while (!this.dataIn().eof()) {
            String CorpNo = this.dataIn().getString("CusCorpNo_");
            this.GetNumAndAmount("TranB1H", "TranB1B", CorpNo, Brand, PartCode);
            this.GetNumAndAmount("TranB2H", "TranB2B", CorpNo, Brand, PartCode);
            this.dataIn().next();
        }
        return true;
    }

    /**
     * Sums one account's final lines of one part and brand from a head and body table pair. The
     * result is either appended as a new CusCode_ row, named from the short-name cache, or added
     * to an existing row. For example, TranB1 with Num_ 7 and Amount_ 25 plus TranB2 with 3 and 15
     * give 10 and 40.
     */
    private void GetNumAndAmount(String Table_Head, String Table_Body, String ACusCorpNo,
                                 String ABrand, String APartCode) {
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // Only lines flagged final are counted.
        f.byField("B.Final_", true);
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACusCorpNo);
        f.byField("pi.Code_", APartCode);
        f.add("select H.CorpNo_ as CusCode_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_) ");
        f.add("else (B.Num_) end) as Num_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ",
                "PartInfo");
        // Grouping by the single filtered account gives at most one row.
        f.setOrderText("group by H.CorpNo_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // The account is returned as CusCode_, so the row matches the customer rows written by
            // Search_CusSaleDetail.
            if (!this.dataOut().locate("CusCode_", cdsTmp.getString("CusCode_"))) {
                this.dataOut().append().current().copyValues(cdsTmp.current());
                // New rows take their name from the short-name cache for the account passed in.
                String shortName = OurInfoList.getShortName(ACusCorpNo);
                this.dataOut().setValue("CusName_", shortName);
            } else {
                // Existing rows get both totals added.
                this.dataOut().setValue("Num_", this.dataOut().getDouble("Num_")
                        + cdsTmp.getDouble("Num_"));
                this.dataOut().setValue("Amount_", this.dataOut().getDouble("Amount_")
                        + cdsTmp.getDouble("Amount_"));
            }
        }
    }

    /**
     * For a sales person code, walks red-linked downstream accounts and appends their cusinfo rows
     * held by that sales person. It then adds each account's brand sales amount to the row whose
     * CusCode_ equals that account.
     */
    public boolean Search_MgrSaleRank() throws WorkingException {
        MysqlQuery cdsView = new MysqlQuery(this);
        String salesCode = this.dataIn().head().getString("SalesCode_");
        if ("".equals(salesCode))
            throw new WorkingException("错误的调用方式：责任业务不允许为空！");

        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        // With no red link cards there is nothing to rank, so the call fails.
        if (cdsTmp.eof())
            throw new WorkingException("很遗憾，目前还没有下游和您建立连接！");

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String cusCode = cdsTmp.getString("CusCode_");
            if (!"".equals(cusCode)) {
                cdsView.clear();
                // Selects cusinfo rows inside the downstream account, with VineCorp_ returned as
                // CusCode_.
                cdsView.add("select ci.VineCorp_ as CusCode_,ci.SalesCode_ ");
                cdsView.add("from %s ci", "cusinfo");
                // Keeps only cusinfo rows assigned to the requested sales person.
                cdsView.addWhere().eq("ci.CorpNo_", cusCode).eq("ci.SalesCode_", salesCode).build();
                cdsView.open();
            }
            // Repeats the account check so a result left in cdsView from an earlier card is not
            // reused for an empty account.
            if (!"".equals(cusCode) && !cdsView.eof()) {
                // Appends the sales person's rows, then names rows through the short-name cache
                // keyed by their CusCode_.
                this.dataOut().appendDataSet(cdsView);
                while (this.dataOut().fetch()) {
                    String corpNo = this.dataOut().getString("CusCode_");
                    String shortName = OurInfoList.getShortName(corpNo);
                    this.dataOut().setValue("CusName_", shortName);
                }
                // Amounts are added only to rows whose CusCode_ equals this account.
                this.GetAmountByCorpNo("TranB1H", "TranB1B", cusCode);
                this.GetAmountByCorpNo("TranB2H", "TranB2B", cusCode);
            }
        }
        return true;
    }

    /**
     * Adds one account's final sales amount of the head's Brand_ from a table pair into the
     * dataOut row with a matching CusCode_. When no row matches, the amount is dropped.
     */
    private void GetAmountByCorpNo(String Table_Head, String Table_Body, String ACorpNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", ACorpNo);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // The brand comes straight from the input head, and the filter is added even when it is
        // empty.
        f.byField("pi.Brand_", this.dataIn().head().getString("Brand_"));
        f.byParam("H.Final_=1");
        // Uses the same AG/AI sign rule and spare-excluding amount as the other sales helpers.
        f.add("select H.CorpNo_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=b.PartCode_ ",
                "PartInfo");
        f.setOrderText("group by H.CorpNo_");
        f.open();
        f.dataSet().first();
        while (!f.dataSet().eof()) {
            // Matches on the grouped account number.
            if (this.dataOut().locate("CusCode_", f.dataSet().getString("CorpNo_"))) {
                double val = this.dataOut().getDouble("Amount_") + f.dataSet().getDouble("Amount_");
                this.dataOut().setValue("Amount_", val);
            }
            f.dataSet().next();
        }
    }

    /**
     * Summarises our own final purchase orders per supplier. It gives order count, received line
     * count, amount, ordered and received quantity, achievement ratio and average days to last
     * receipt, sorted by amount. Suppliers whose summed amount is 0 are removed.
     */
    public boolean Search_MyDAComplete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        // Reads our own final purchase headers, optionally within a date range.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select SupCode_,TBNo_,TBDate_ from %s", "PurH");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo());
        // hasValue, not exists, gates the date range, so an empty Date_From adds no range.
        if (headIn.hasValue("Date_From"))
            where.between("TBDate_", headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"));
        Variant ADay = new Variant();
        // When history hiding is on, ADay is filled with a day count and orders older than today
        // minus ADay are dropped. For example, 90 keeps only the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            where.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString());
        }
        where.eq("Final_", 1).build();
        // The limit applies to header rows, so the statistics cover only the orders fetched.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // openReadonly loads the headers for reading only.
        query.openReadonly();
        // Ends the call when we have no final orders.
        DataValidateException.stopRun("您暂时未与任何供应商进行交易", query.eof());
        // Groups the fetched orders by supplier code so each supplier gets one output row.
        Map<String, List<DataRow>> collect =  query.records().stream()
                .collect(Collectors.groupingBy(i -> i.getString("SupCode_")));
        //获取每单的上货进度情况
        MysqlQuery purB = new MysqlQuery(this);
        // Supplier records are looked up by code through a batch cache.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        for (String supCode : collect.keySet()) {
            // A supplier code with no supplier record is skipped and gets no output row.
            SupInfoEntity supinfo = supBatch.get(supCode).orElse(null);
            if (supinfo == null) {
                continue;
            }
            // Maps order number to header row for the line query and the date lookup.
            // Collectors.toMap throws on a duplicate TBNo_.
            Map<String, DataRow> tbs = collect.get(supCode).stream()
                    .collect(Collectors.toMap(i -> i.getString("TBNo_"), i -> i));
            // One row per supplier. The fields below accumulate across that supplier's orders.
            dataOut().append();
            dataOut().setValue("SupCode_", supCode);
            dataOut().setValue("SupName_", supinfo.getShortName_());
            // Reuses the line query object, clearing its SQL before each supplier.
            purB.clear();
            purB.add("select TBNo_,sum(InNum_) as InNum_,sum(Num_) as Num_,sum(OriAmount_) as Amount_,");
            purB.add("count(*) as Count_,Max(LastInDate_) as LastInDate_ from %s", "PurB");
            SqlWhere whereB = purB.addWhere();
            // Limits lines to this supplier's orders.
            whereB.eq("CorpNo_", getCorpNo()).in("TBNo_", tbs.keySet());
            // Only lines with a LastInDate_ count, so lines never received add nothing to the line
            // totals.
            whereB.AND().isNull("LastInDate_", false).neq("LastInDate_", null).build();
            purB.add("group by TBNo_").openReadonly();
            // Num_ counts every order of the supplier, including orders with no received lines.
            dataOut().setValue("Num_", tbs.size());
            while (purB.fetch()) {
                // Each running total is formatted to a string with up to two decimals and read
                // back on the next pass. For example, orders with 3 and 2 received lines give
                // AllNum_ 5.
                dataOut().setValue("AllNum_", Utils.formatFloat("#.##", purB.getInt("Count_") + dataOut().getInt("AllNum_")));
                dataOut().setValue("Amount_", Utils.formatFloat("#.##", purB.getDouble("Amount_") + dataOut().getDouble("Amount_")));
                dataOut().setValue("InNum_", Utils.formatFloat("#.##", purB.getDouble("InNum_") + dataOut().getDouble("InNum_")));
                dataOut().setValue("PurNum_", Utils.formatFloat("#.##", purB.getDouble("Num_") + dataOut().getDouble("PurNum_")));
                //计算周期天数
                FastDate lastInDate = purB.getFastDate("LastInDate_");
                // The order date comes from the header map, found by the grouped line's order
                // number.
                FastDate tbDate = tbs.get(purB.getString("TBNo_")).getFastDate("TBDate_");
                // Takes the day span from subtract, floored at 1, so a same-day receipt counts as
                // one day.
                int subtract = Math.max(1, lastInDate.subtract(Datetime.DateType.Day, tbDate));
                // FinalDay_ sums the per-order spans for the average below.
                dataOut().setValue("FinalDay_", subtract + dataOut().getDouble("FinalDay_"));
            }
            // Stays "0" when nothing was ordered, which avoids dividing by zero.
            String achieve = "0";
            // For example, received 45 out of 60 ordered gives 0.75.
            if (dataOut().getDouble("PurNum_") != 0) {
                achieve = Utils.formatFloat("#.##", dataOut().getDouble("InNum_") / dataOut().getDouble("PurNum_"));
            }
            dataOut().setValue("Achieve_", achieve);
            // Divides the total span by all orders of the supplier. For example, 12 days over 4
            // orders gives 3.
            dataOut().setValue("Average_", tbs.isEmpty() ? 0 : Utils.formatFloat("#.##", dataOut().getDouble("FinalDay_") / tbs.size()));
        }
        // Sorts by amount descending before rows are removed.
        dataOut().setSort(new String[]{"Amount_ DESC"});
        dataOut().first();
        // Deletes every supplier row whose summed amount is 0.
        while (dataOut().fetch()) {
            double amount = dataOut().getDouble("Amount_");
            if (amount == 0)
                dataOut().delete();
        }
        return true;
    }

    /**
     * Asks the upstream account, remotely, for its parts mapped to one of our local part codes.
     * Each part is copied with a combined description/spec and class path.
     */
    public boolean Get_SupPartCodeDetail() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("上游帐套不允许为空", !headIn.hasValue("SupCorpNo_"));
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun("本地料号不允许为空", !headIn.hasValue("PartCode_"));
        String partCode = headIn.getString("PartCode_");

        // Runs in the supplier's account, keyed by our account and our part code sent as CusPart_.
        ServiceSign svr = PdmServices.ApiPartInfo.getSupPart
                .callRemote(new RemoteToken(this, supCorpNo),
                    DataRow.of("CusCorpNo_", this.getCorpNo(), "CusPart_", partCode));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        cdsTmp.first();
        DataSet dataOut = this.dataOut();
        while (!cdsTmp.eof()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current(), new String[]{"Code_", "ShortName_", "PartCode_",
                    "Brand_", "Unit_", "FileNum_", "UpdateUser_", "UpdateDate_", "AppUser_", "AppDate_",
                    "Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});

            //品名规格
            dataOut.setValue("DescSpec", String.format("%s, %s", cdsTmp.getString("Desc_"),
                    cdsTmp.getString("Spec_")));

            //商品类别
            if (!"".equals(cdsTmp.getString("Class3_"))) {
                // Applies the same three-level class rule as the other part listings: a non-empty
                // Class3_ prints all three levels.
                dataOut.setValue("PartClass", String.format("%s-%s-%s",
                        cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_"),
                        cdsTmp.getString("Class3_")));
            } else if (!"".equals((cdsTmp.getString("Class2_")))) {
                dataOut.setValue("PartClass", String.format("%s-%s",
                        cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_")));
            } else {
                dataOut.setValue("PartClass", cdsTmp.getString("Class1_"));
            }
            cdsTmp.next();
        }
        return true;
    }

    /**
     * Lists one downstream account's final sales from both table pairs, grouped by part. The brand
     * filter is applied only when Brand_ is non-empty.
     */
    public boolean Search_MgrSaleRankDetail() throws WorkingException {
        String CusCorpNo = this.dataIn().head().getString("CorpNo_");
        String ABrand = this.dataIn().head().getString("Brand_");
        String ASalesCode = this.dataIn().head().getString("SalesCode_");
        if ("".equals(CusCorpNo))
            throw new WorkingException("错误的调用方式：分店帐套不允许为空！");
        // An empty part code makes the helper merge rows by PartCode_ instead of writing into the
        // current row.
        this.GetCusSaleDetail("TranB1H", "TranB1B", CusCorpNo, "", ABrand, ASalesCode);
        this.GetCusSaleDetail("TranB2H", "TranB2B", CusCorpNo, "", ABrand, ASalesCode);
        return true;
    }

    /**
     * Returns a new DataSet of red link cards on which we are the supplier. Rows with a non-empty
     * account get CusName_ from the short-name cache. Having no card at all is an error.
     */
    private DataSet GetAllMgrCodeAndName() throws WorkingException {
        DataSet dataSet = new DataSet();

        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        // Copies the cards so the remote result itself is not renamed.
        if (!cdsTmp.eof()) {
            dataSet.appendDataSet(cdsTmp);
            dataSet.first();
            while (!dataSet.eof()) {
                String CusCode = dataSet.getString("CusCode_");
                if (!"".equals(CusCode)) {
                    // Cards with an empty account keep no CusName_.
                    String shortName = OurInfoList.getShortName(CusCode);
                    dataSet.setValue("CusName_", shortName);
                }
                dataSet.next();
            }
        } else {
            throw new WorkingException("很遗憾，您目前还未与任何商家建立连接！");
        }
        return dataSet;
    }

    /**
     * Lists the link cards on which our account is the customer, naming each supplier from the
     * short-name cache. Having none is an error.
     */
    public boolean GetAllSupCodeAndName() throws WorkingException {

        // Cards are looked up by CusCode_, which is the opposite side from the red-card calls.
        ServiceSign svr = AdminServices.ApiLinkCard.getLinkByCusCode.callRemote(
                new CenterToken(this), DataRow.of("CusCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            this.dataOut().first();
            while (!this.dataOut().eof()) {
                // Every row is named, including rows with an empty SupCode_.
                String supCode = this.dataOut().getString("SupCode_");
                String shortName = OurInfoList.getShortName(supCode);
                this.dataOut().setValue("SupName_", shortName);
                this.dataOut().next();
            }

        } else {
            throw new WorkingException("很遗憾，目前没有上游供应商与您建立连接！");
        }
        return true;
    }

    /**
     * Lists the final purchase orders of one downstream account placed with the given upstream
     * account. The orders are found through the supplier row in that account whose VineCorp_ is
     * the upstream account.
     */
    public boolean Search_MgrDACompleteDetail() throws WorkingException {
        boolean Result = false;
        String SupCode = this.dataIn().head().getString("SupCode_");
        if ("".equals(SupCode))
            throw new WorkingException("错误的调用方式：上游供应商不允许为空！");
        String CusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(CusCode))
            throw new WorkingException("错误的调用方式：下游商家不允许为空！");

        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From"))
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        if (this.dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        // Orders are read from the downstream account's own PurH.
        f.byField("H.CorpNo_", CusCode);
        // The join on supplier code to supinfo keeps only orders whose supplier row is linked to
        // SupCode_.
        f.byField("si.VineCorp_", SupCode);
        f.byParam("H.Final_=1");
        f.add("select H.TBNo_,H.TBDate_,H.ReceiveDate_,H.Achieve_ ");
        // supinfo rows in the same account resolve each order's supplier code.
        f.add("from %s H inner join %s si on ", "PurH", "supinfo");
        f.add("H.CorpNo_=si.CorpNo_ and H.SupCode_=si.Code_");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else {
            throw new WorkingException("下游暂未生成相应的单据，请确认！");
        }
        return Result;
    }

    /**
     * Lists our own final purchase orders from one supplier code. AllNum_ gives each order's line
     * count.
     */
    public boolean Search_MyDACompleteDetail() throws WorkingException {
        DataRow headIn = this.dataIn().head();

        String SupCode = headIn.getString("SupCode_");
        if ("".equals(SupCode))
            throw new WorkingException("错误的调用方式：供应商代码不允许为空！");

        BuildQuery f = new BuildQuery(this);
        // The header is filtered on our account and the given supplier code.
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("Date_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("Date_From"),
                    headIn.getFastDate("Date_To"));
        }
        f.byField("h.SupCode_", SupCode);
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.byParam("h.Final_=1");
        // count(*) over the inner join with PurB gives lines per order. Orders with no lines do
        // not appear.
        f.add("select count(*) as AllNum_, h.TBNo_,h.TBDate_,h.ReceiveDate_,");
        f.add("h.Achieve_,h.TOriAmount_ as Amount_ ");
        f.add("from %s h inner join %s b on ", "PurH", "PurB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        // Grouping by every header column selected gives one row per order.
        f.setOrderText("group by h.TBNo_,h.TBDate_,h.ReceiveDate_,h.Achieve_,h.TOriAmount_ ");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Builds the red-link account list for our supplier account, naming each account from our
     * cusinfo row whose VineCorp_ is that account. A missing row fails the whole call.
     */
    private DataSet GetAllCusCodeAndName() throws WorkingException {
        DataSet Result = new DataSet();
        MysqlQuery cdsName = new MysqlQuery(this);

        ServiceSign svr = AdminServices.ApiLinkCard.getRedLinkCard.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet cdsTmp = svr.dataOut();
        if (!cdsTmp.eof()) {
            Result.appendDataSet(cdsTmp);
            Result.first();
            while (!Result.eof()) {
                String CusCode = Result.getString("CusCode_");
                cdsName.clear();
                cdsName.add("select ShortName_ from %s", "cusinfo");
                // Names come from our own cusinfo, not from the shared short-name cache.
                cdsName.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", CusCode).build();
                cdsName.open();
                // An account with no local customer row stops the call and names that account in
                // the message.
                if (cdsName.eof())
                    throw new WorkingException(String.format("帐套%s不存在，请确认!", CusCode));
                else
                    Result.setValue("CusName_", cdsName.getString("ShortName_"));
                Result.next();
            }
        } else {
            throw new WorkingException("很遗憾，您目前还未与任何子公司建立连接！");
        }
        return Result;
    }

    /**
     * Lists one downstream account's final purchase orders whose supplier row links to our
     * account.
     */
    public boolean Search_CusDACompleteDetail() throws WorkingException {
        boolean Result = false;
        String CusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(CusCode))
            throw new WorkingException("错误的调用方式：下游商家不允许为空！");

        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From"))
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        if (this.dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        f.byField("H.CorpNo_", CusCode);
        // Keeps only orders from suppliers that the downstream account linked to us.
        f.byField("si.VineCorp_", getCorpNo());
        f.byParam("H.Final_=1");
        f.add("select H.TBNo_,H.TBDate_,H.ReceiveDate_,H.Achieve_ ");
        f.add("from %s H inner join %s si on ", "PurH", "supinfo");
        f.add("H.CorpNo_=si.CorpNo_ and H.SupCode_=si.Code_");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else {
            throw new WorkingException("下游暂未生成相应的单据，请确认！");
        }
        return Result;
    }

    /**
     * Reports how a downstream account and one of our suppliers are linked, as flags in the head:
     * Open_ means the supplier lists the downstream account as a customer, and Accept_ means the
     * downstream account lists the supplier. When both hold, it also reports document counts and
     * login count.
     */
    public boolean Search_MgrLink() throws SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataRow headOut = this.dataOut().head();

        String CusCode = headIn.getString("CusCode_");
        if ("".equals(CusCode))
            throw new DataValidateException("错误调用方式：客户代码不允许为空！");

        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode))
            throw new DataValidateException("错误的调用方式：供应商代码不允许为空！");

        // Resolves our local supplier code to the supplier's account number.
        String SupVine = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);

        // Looks in the supplier's cusinfo for the downstream account.
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", SupVine);
        f1.byField("VineCorp_", CusCode);
        f1.add("select VineCorp_ from %s ", "cusinfo");
        MysqlQuery cds1 = f1.open();
        if (cds1.eof())
            headOut.setValue("Open_", false);
        else
            headOut.setValue("Open_", true);

        // Looks in the downstream account's supinfo for the supplier account.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", CusCode);
        f2.byField("VineCorp_", SupVine);
        f2.add("select VineCorp_ from %s ", "supinfo");
        MysqlQuery cds2 = f2.open();
        if (cds2.eof())
            headOut.setValue("Accept_", false);
        else
            headOut.setValue("Accept_", true);

        // Counts are only gathered when the link exists both ways.
        if (!cds1.eof() && !cds2.eof()) {
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("CorpNo_", CusCode);
            f3.byField("SupCode_", supCode);
            f3.byParam("Final_=1 ");
            // Counts the downstream account's final purchase orders carrying this supplier code.
            f3.add("select Count(*) as DANum_ from %s ", "PurH");
            MysqlQuery cds3 = f3.open();
            if (!cds3.eof())
                headOut.setValue("DANum_", cds3.getInt("DANum_"));

            BuildQuery f4 = new BuildQuery(this);
            f4.byField("CorpNo_", CusCode);
            f4.byField("SupCode_", supCode);
            f4.byParam("Final_=1 ");
            // Counts its final TranA2H documents with the same supplier code.
            f4.add("select Count(*) as ABNum_ from %s ", "TranA2H");
            MysqlQuery cds4 = f4.open();
            if (!cds4.eof())
                headOut.setValue("ABNum_", cds4.getInt("ABNum_"));

            // Counts rows in the table named by getCurrentUser() whose ParamValue_ is the
            // downstream account.
            BuildQuery f5 = new BuildQuery(this);
            f5.byField("ParamValue_", CusCode);
            // The table name is taken from systemTable.getCurrentUser() at run time.
            f5.add("select Count(*) as LoginTimes_ from %s ", systemTable.getCurrentUser());
            MysqlQuery cds5 = f5.open();
            if (!cds5.eof())
                headOut.setValue("LoginTimes_", cds5.getInt("LoginTimes_"));
        } else {
            // Without a two-way link both counts are 0. LoginTimes_ is left unset.
            headOut.setValue("DANum_", 0);
            headOut.setValue("ABNum_", 0);
        }
        return true;
    }

    /**
     * Lists our customers that are linked to an account holding one of our green or red link
     * cards. SearchText_ optionally narrows the list by a fuzzy match across name, contact, phone
     * and code.
     */
    public boolean Search_CusDetail() throws WorkingException {
        DataRow headIn = this.dataIn().head();

        // Fetches the green and red link cards on which our account is the supplier.
        ServiceSign svr = AdminServices.ApiLinkCard.getGreenAndRedLink.callRemote(
                new CenterToken(this), DataRow.of("SupCode_", getCorpNo()));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataSet = svr.dataOut();

        BuildQuery f = new BuildQuery(this);
        f.byField("ci.CorpNo_", getCorpNo());
        // The fuzzy match is added only when SearchText_ has a value.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ci.ShortName_", "ci.Contact_", "ci.Mobile_", "ci.Tel1_", "ci.Code_"},
                    headIn.getString("SearchText_"));
        f.add("select ci.Code_ as CusCode_,ci.ShortName_ as CusName_,ci.Contact_,ci.Mobile_,ci.Tel1_,ci.VineCorp_");
        f.add("from %s ci ", "cusinfo");
        DataSet ds = f.open();
        if (!ds.eof()) {
            while (ds.fetch()) {
                // Only customers whose linked account matches a card account are output.
                if (dataSet.locate("CusCode_", ds.getString("VineCorp_"))) {
                    this.dataOut().append();
                    this.dataOut().copyRecord(ds.current());
                    this.dataOut().post();
                }
            }
            // dataOut stays at end only when no customer matched.
            if (this.dataOut().eof())
                throw new WorkingException("很遗憾，只有互联卡类型为绿卡或者红卡的才能连接！");
        } else {
            throw new WorkingException("很遗憾，目前没有下游与您对接！");
        }
        return true;
    }


    /**
     * Lists the brands a downstream customer can see. These are brands shared to everyone with
     * ShareMode_ 2 and not disabled, plus brands shared to that customer's account alone, without
     * duplicates. An empty result raises an error.
     */
    public boolean search_cusBrandShare() throws CusNotFindException, DataValidateException {
        String cusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(cusCode))
            throw new DataValidateException("错误的调用方式，下游商家不允许为空！");

        // Maps the local customer code to its linked account. This can raise CusNotFindException.
        String cusVine = TAppCusShareBrand.GetCusVineCorp(this, cusCode);

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        // Only brands in share mode 2 are listed as shared to everyone.
        f1.byField("ShareMode_", 2);
        f1.byField("Disable_", false);
        f1.add("select Brand_ from %s", "SCMSupBrand");
        MysqlQuery cdsTmp1 = f1.open();
        DataSet dataOut = this.dataOut();
        // The shared-to-everyone brands go in first, so the dedup check below can see them.
        dataOut.appendDataSet(cdsTmp1);

        //追加单独分享给该下游且尚未列出的品牌
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        // Brand shares are keyed by the customer's account, not its local code.
        f2.byField("CusCode_", cusVine);
        f2.add("select Brand_ from %s ", "CusShareBrand");
        MysqlQuery cdsTmp2 = f2.open();
        while (cdsTmp2.fetch()) {
            // Skips brands already listed by the shared-to-everyone query.
            if (!dataOut.locate("Brand_", cdsTmp2.getString("Brand_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp2.current());
            }
        }
        // dataOut stays at end only when neither query found a brand.
        if (dataOut.eof())
            throw new DataValidateException("您还未给下游分享任何品牌！");
        return true;
    }

    /**
     * For one downstream customer, lists its part_cus mappings. Each row gets our sales of the
     * part to that customer, the customer's own sales of its mapped part, and its stock of that
     * part.
     */
    public boolean search_cusSellDetail() throws CusNotFindException, DataValidateException {
        String brand = "";
        String cusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(cusCode))
            throw new DataValidateException("错误的调用方式：下游客户不允许为空！");
        // Brand_ is optional, but if the key is sent it must not be empty.
        if (this.dataIn().head().exists("Brand_")) {
            brand = this.dataIn().head().getString("Brand_");
            if ("".equals(brand))
                throw new DataValidateException("错误的调用方式：品牌不允许为空！");
        }

        // Fills dataOut with one row per mapping and sets the counters to zero.
        this.search_CusSellPartCode(cusCode, brand);

        // The customer's account is needed to query its own sales and stock.
        String cusVine = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        this.dataOut().first();
        while (!this.dataOut().eof()) {
            // Adds our sales of our part code to this customer into the current row.
            this.serch_CusTranBCDetail(cusCode, this.dataOut().getString("PartCode_"), "TranB1H",
                    "TranB1B");
            this.serch_CusTranBCDetail(cusCode, this.dataOut().getString("PartCode_"), "TranB2H",
                    "TranB2B");
            // A non-empty CusPart_ makes the helper add into the current row, using the customer's
            // own part code.
            this.GetCusSaleDetail("TranB1H", "TranB1B", cusVine,
                    this.dataOut().getString("CusPart_"), "", "");
            this.GetCusSaleDetail("TranB2H", "TranB2B", cusVine,
                    this.dataOut().getString("CusPart_"), "", "");
            // Reads the customer's stock of its own part code through GetStockTotal.
            this.dataOut().setValue("Stock_", GetStockTotal
                    .getStockNum(this, cusVine, this.dataOut().getString("CusPart_")));
            this.dataOut().next();
        }
        return true;
    }

    /**
     * For each brand the supplier account shares to the customer account, counts the supplier's
     * parts the customer has already mapped and those it has not.
     */
    public boolean searchPartCountByBrand() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun("SupCorpNo_不允许为空！", !headIn.hasValue("SupCorpNo_"));
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun("CusCorpNo_不允许为空！", !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = headIn.getString("CusCorpNo_");

        //获取分享品牌信息
        ServiceSign svr = ScmServices.TAppSCMBrand.getShareBrand
                .callRemote(new RemoteToken(this, supCorpNo),
                        DataRow.of("CusCorpNo_", cusCorpNo));
        // A failed remote call is reported with the remote message.
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet brands = svr.dataOut();
        // Each shared brand becomes one dataOut row holding both counts.
        while (brands.fetch()) {
            String brand = brands.getString("Brand_");
            // Both counts are read from local tables under the supplier's account.
            int num1 = getDownloadCount(supCorpNo, cusCorpNo, brand);
            int num2 = getUnDownloadCount(supCorpNo, cusCorpNo, brand);
            dataOut().append();
            dataOut().setValue("Brand_", brand);
            dataOut().setValue("DownloadCount", num1);
            dataOut().setValue("UnDownloadCount", num2);
        }
        return true;
    }

    /**
     * Counts the supplier's brand parts with Used_ below 2, UPControl_ 0 or above and Classify_
     * other than 1, for which the customer has no part_cus row.
     */
    private int getUnDownloadCount(String supCorpNo, String cusCorpNo, String brand) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Starts the count over the supplier's parts, aliased pi.
        cdsTmp.add("select count(*) as Num_ from %s pi ", "PartInfo");
        cdsTmp.addWhere().eq("pi.CorpNo_", supCorpNo).eq("pi.Brand_", brand).build();
        // This raw text extends the WHERE clause that build() has just written, so build() has to
        // come first.
        cdsTmp.add("and pi.Used_<2 and pi.UPControl_>=0 and pi.Classify_<>1");
        // Opens the NOT EXISTS subquery. Its own WHERE is built next and then extended with the
        // correlation to the outer part.
        cdsTmp.add("and not exists(select * from %s", "part_cus");
        cdsTmp.addWhere().eq("CusCorpNo_", cusCorpNo).build();
        cdsTmp.add("and CorpNo_=pi.CorpNo_ and PartCode_=pi.Code_)");
        cdsTmp.open();
        // An empty result counts as 0.
        return cdsTmp.eof() ? 0 : cdsTmp.getInt("Num_");
    }

    /**
     * Counts the customer's part_cus mappings to the supplier's brand parts with Used_ below 2 and
     * Classify_ other than 1. UPControl_ is not checked here, so the two counts need not add up to
     * the supplier's total.
     */
    private int getDownloadCount(String supCorpNo, String cusCorpNo, String brand) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Starts from the customer's part_cus mappings held under the supplier's account.
        cdsTmp.add("select count(*) as Num_ from %s pc ", "part_cus");
        cdsTmp.add("inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_ ",
                "PartInfo");
        cdsTmp.addWhere().eq("pc.CorpNo_", supCorpNo).eq("pc.CusCorpNo_", cusCorpNo).eq("pi.Brand_", brand).build();
        // Appended after build(), this extends the WHERE clause with the status filters.
        cdsTmp.add("and pi.Used_<2 and pi.Classify_<>1");
        cdsTmp.open();
        // An empty result counts as 0.
        return cdsTmp.eof() ? 0 : cdsTmp.getInt("Num_");
    }

    /**
     * The mirror of searchPartCountByBrand. The account in CusCorpNo_ is treated as the supplier
     * and our account as the customer, and both counts are fetched from that account remotely.
     */
    public boolean searchPartCountByCusBrand() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        //cusCorpNo就是supCorpNo
        String cusCorpNo = headIn.getString("CusCorpNo_");
        //获取相关品牌信息
        ServiceSign svr = ScmServices.TAppSCMBrand.getShareBrand
                .callRemote(new RemoteToken(this, cusCorpNo),
                        DataRow.of("CusCorpNo_", this.getCorpNo()));
        // A failed remote call is raised as a validation error carrying the remote message.
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        DataSet brands = svr.dataOut();
        while (brands.fetch()) {
            String brand = brands.getString("Brand_");
            // Each count is a separate remote call to the same account.
            int num1 = getDownloadCusCount(cusCorpNo, brand);
            int num2 = getUnDownloadCusCount(cusCorpNo, brand);
            dataOut().append();
            dataOut().setValue("Brand_", brand);
            dataOut().setValue("DownloadCount", num1);
            dataOut().setValue("UnDownloadCount", num2);
        }
        return true;
    }

    /**
     * Asks that account how many of its brand parts our account has not mapped. The count is read
     * from the head's Num_.
     */
    private int getUnDownloadCusCount(String cusCorpNo, String brand) throws DataValidateException {
        ServiceSign svr = PdmServices.ApiPartInfo.getUnDownloadCusCount
                .callRemote(new RemoteToken(this, cusCorpNo),
                        DataRow.of("SupCorpNo_", this.getCorpNo(), "Brand_", brand));
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        // The count comes from the response head, not from a data row.
        return svr.dataOut().head().getInt("Num_");
    }


    /**
     * Asks that account how many of its brand parts our account has mapped, read from the head's
     * Num_.
     */
    private int getDownloadCusCount(String cusCorpNo, String brand) throws DataValidateException {
        ServiceSign svr = PdmServices.ApiPartInfo.getDownloadCusCount
                .callRemote(new RemoteToken(this, cusCorpNo),
                        DataRow.of("SupCorpNo_", this.getCorpNo(), "Brand_", brand));
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        return svr.dataOut().head().getInt("Num_");
    }

    /**
     * Appends one dataOut row per part_cus mapping of the customer, with our part code and
     * description and the customer's part code. CusStock_, Num_ and OutNum_ start at 0 so later
     * helpers can add to them. Having no mapping is an error.
     */
    private void search_CusSellPartCode(String ACusCode, String ABrand) throws DataValidateException {
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_ ", this.getCorpNo());
        f.byField("cp.CusCode_ ", ACusCode);
        f.byField("pi.Brand_", ABrand);
        // SearchText_ fuzzy-matches our part code, description and spec, and only when it has a
        // value.
        if (this.dataIn().head().hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"},
                    this.dataIn().head().getString("SearchText_"));
        }
        if (this.dataIn().head().exists("MaxRecord_")) {
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        // Returns our part code as PartCode_ alongside the customer's CusPart_.
        f.add("select pi.Desc_,pi.Spec_,pi.Code_ as PartCode_,cp.CusPart_ ");
        f.add("from %s cp inner join %s pi on pi.CorpNo_=cp.CorpNo_ ",
                "part_cus", "PartInfo");
        f.add("and pi.Code_=cp.PartCode_ ");
        f.open();
        // The rows are copied only when at least one mapping matched.
        if (!f.dataSet().eof()) {
            while (!f.dataSet().eof()) {
                this.dataOut().append().current().copyValues(f.dataSet().current());
                // Counters start at zero so the later additions begin from a defined value.
                this.dataOut().setValue("CusStock_", 0.0);
                this.dataOut().setValue("Num_", 0.0);
                this.dataOut().setValue("OutNum_", 0.0);
                f.dataSet().next();
            }
        } else {
            // No mapping ends the call with a validation error.
            throw new DataValidateException("下游未与您建立任何料号关联！");
        }
    }

    /**
     * Adds our final sales of one part to one customer from a table pair into the current dataOut
     * row. It writes the part's list price to OriUp_ and adds quantity and amount.
     */
    private void serch_CusTranBCDetail(String ACusCode, String APartCode, String TableTranH,
                                       String TableTranB) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.CusCode_", ACusCode);
        f.byField("b.PartCode_", APartCode);
        // Only final document headers are counted.
        f.byField("h.Final_", true);
        // Quantity excludes spare units and is negative for AG and AI documents. For example, 10
        // sold with 2 spare gives 8.
        f.add("select pi.OutUP_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_) ");
        f.add("else (B.Num_-B.SpareNum_) end) as OutNum_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as OriAmount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ",
                TableTranB, TableTranH);
        f.add("inner join %s pi on pi.CorpNo_=H.CorpNo_ and pi.Code_=b.PartCode_ ",
                "PartInfo");
        // Groups by the part's OutUP_. The filtered part has one OutUP_, so there is one group.
        f.setOrderText("group by pi.OutUP_");
        f.open();
        // When nothing was sold, the row keeps its existing values.
        if (!f.dataSet().eof()) {
            // The price comes from our part record, not from the document lines.
            this.dataOut().setValue("OriUp_", f.dataSet().getDouble("OutUP_"));
            // Adds to the values already in the row, so both table pairs accumulate.
            this.dataOut().setValue("OutNum_", f.dataSet().getDouble("OutNum_") +
                    this.dataOut().getDouble("OutNum_"));
            this.dataOut().setValue("OriAmount_", f.dataSet().getDouble("OriAmount_") +
                    this.dataOut().getDouble("OriAmount_"));
        }
    }
}
