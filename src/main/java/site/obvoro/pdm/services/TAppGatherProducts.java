/*
 * Serves a product picking list. download filters PartInfo joined to PartStock by the caller's
 * brand, class, stock, search and access options, then fills each row's price and stock according
 * to the document type in TB_. The document type decides both the PartInfo price column read as
 * the fallback OriUP_ and the source that can override it: customer prices for OD, BC and AG,
 * supplier prices for DA, AB, BG and FA, member prices otherwise. The customer and supplier
 * lookups are primed with prepare for every selected code before the output loop calls of.
 * getInitData separately returns brand and first-level class names for filter lists.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;

/**
 * 商品汇总：采集商品信息
 *
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2023-10-10")
public class TAppGatherProducts extends CustomService {

    /**
     * 下载商品资料及其单价、库存
     * <p>
     * 抬头参数：
     * TB_ 单据类型，决定单价来源
     * ObjCode_ 客户或供应商编号
     * CWCode_ 仓库编号，可空
     * Brand_、Class1_、Class2_、Class3_ 品牌及商品类别过滤
     * Stock_ 是否只取有库存的商品
     * MaxRecord 最大记录数
     * SearchText 查询文字
     */
    public boolean download() throws CusNotFindException, PartNotFindException, SupNotFindException,
            WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        // 声明变量
        BuildQuery f = new BuildQuery(this);
        String tb = headIn.getString("TB_");
        String objCode = headIn.getString("ObjCode_");
        // 报表选项
        ReportOptions report = new ReportOptions(this);
        // 判断是否显示销货价
        boolean showOutUP = ShowOutUP.val(this) != TUserUPControl.upHide.ordinal();
        // 判断是否显示进货价
        boolean showInUP = ShowInUP.val(this) != TUserUPControl.upHide.ordinal();
        //判断是否采用可用库存
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        // 仓库编号，可空
        String cwCode = headIn.getString("CWCode_");
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 获取VIP价格
        GetVipProductPrice priceV = new GetVipProductPrice(this);
        String commonCusCode = "";
        // 判断单据类型
        String UPField;
        // A customer document needs the customer in CusInfoEntity, otherwise CusNotFindException
        // is thrown. The customer's sale-price level then picks the price column by its enum name,
        // and through the report options it can hide sale prices for this user even when ShowOutUP
        // allows them. The common customer code falls back to objCode when it is empty.
        if (TBType.OD.name().equals(tb) || TBType.BC.name().equals(tb) || TBType.AG.name().equals(tb)) {
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity entity = cl.get(objCode).orElseThrow(() -> new CusNotFindException(objCode));
            // 获取客户的销货价等级
            CusInfoEntity.OutUPLevelEnum outUpLevel = entity.getOutUPLevel_();
            // 获取用户级价格权限
            TUserUPControl upControl = report.getUpControl(outUpLevel);
            showOutUP = upControl != TUserUPControl.upHide;
            // 价格字段改用客户销货价等级对应的字段
            UPField = outUpLevel.name();
            // 获取共用客户编号
            commonCusCode = Utils.isEmpty(entity.getCommonCusCode_()) ? objCode : entity.getCommonCusCode_();
        } else if (TBType.DA.name().equals(tb) || TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb)) {
            // Purchase documents read InUP_; FA is not in this test, so it reads ListUP_ here,
            // although it takes supplier prices in the loop below.
            UPField = "InUP_";
        } else
            UPField = "ListUP_";
        // 生成基础SQL语句
        f.byField("pi.CorpNo_", getCorpNo());
        // The Used_ and Classify_ filters apply to every download; each brand or class filter adds
        // an equality only when that head field has a value.
        f.byParam("pi.Used_<2 and pi.Classify_<>1");
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        // With a warehouse, the stock filter tests the StockNum row (alias sn) for any nonzero
        // value, negatives included; without one, it tests the PartStock totals (alias ps) for a
        // positive value. AvaiStock_ replaces Stock_ whenever the available-stock option is on.
        if (headIn.hasValue("CWCode_")) {
            //只取仓库库存不为零的商品，按是否启用可用库存选择字段
            if (headIn.getBoolean("Stock_")) {
                if (avaiStockOption) {
                    f.byParam("sn.AvaiStock_<>0");
                } else {
                    f.byParam("sn.Stock_<>0");
                }
            }
        } else {
            //未指定仓库时，只取总库存为正数的商品
            if (headIn.getBoolean("Stock_")) {
                if (avaiStockOption) {
                    f.byParam("ps.AvaiStock_>0");
                } else {
                    f.byParam("ps.Stock_>0 ");
                }
            }
        }
        // MaxRecord caps how many rows the query returns.
        f.setMaximum(headIn.getInt("MaxRecord"));
        if (headIn.hasValue("SearchText")) {
            String searchText = headIn.getString("SearchText");
            // When a space is found, each space becomes %, so red pen gives the pattern %red%pen%,
            // matched against Desc_ plus Spec_ or PYCode_ plus Spec_; text without a space goes to
            // byLink over the four columns instead.
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(pi.Desc_,pi.Spec_) like '%%%s%%' or concat(pi.PYCode_,pi.Spec_) like '%%%s%%'", Utils.replace(escapeSql(searchText), " ", "%"), Utils.replace(escapeSql(searchText), " ", "%")));
            } else
                f.byLink(new String[]{"pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Code_"}, searchText);
        }
        // With user accreditation on, a product is kept only if one of this user's UserAccredit
        // ObjCode_ values is a prefix of its ObjType_; for example, ObjCode_ A1 admits ObjType_
        // A101.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        f.add("select pi.Code_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,");
        f.add("pi.PYCode_,pi.%s as OriUP_", UPField);
        // Stock columns come from the monthly StockNum row when a warehouse is given, and
        // otherwise from the PartStock totals.
        if (!Utils.isEmpty(cwCode)) {
            f.add(",sn.AvaiStock_,sn.Stock_");
        } else {
            f.add(",ps.AvaiStock_,ps.Stock_");
        }
        f.add("from %s pi", "PartInfo");
        // The inner join drops products that have no PartStock row for this corp.
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        if (!Utils.isEmpty(cwCode)) {
            // The left join keeps products with no StockNum row for the current year-month,
            // leaving their stock empty. With warehouse detail on, it matches each product's own
            // CWCode_; otherwise it matches the requested warehouse, which is escaped because it
            // is spliced in.
            if (cwctrl) {
                f.add("left join %s sn on sn.CorpNo_='%s' and sn.YM_=%s and sn.PartCode_=pi.Code_ and sn.CWCode_=pi.CWCode_", "StockNum", getCorpNo(), new Datetime().getYearMonth());
            } else {
                f.add("left join %s sn on sn.CorpNo_='%s' and sn.YM_=%s and sn.PartCode_=pi.Code_ and sn.CWCode_='%s'", "StockNum", getCorpNo(), new Datetime().getYearMonth(), escapeSql(cwCode));
            }

        }
        // Converting to gbk sorts Chinese brand, class, description and spec text by its GBK
        // encoding.
        f.setOrderText(
                "order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        f.openReadonly();
        // 根据条件获取需要的客户价格信息
        GetCusProductPrice priceC = new GetCusProductPrice(this, objCode, commonCusCode);
        // This guard matches the one in the output loop, so codes are prepared exactly where of is
        // later called; the supplier guard below mirrors it in the same way.
        if ((TBType.OD.name().equals(tb) || TBType.BC.name().equals(tb) || TBType.AG.name().equals(tb)) && showOutUP) {
            // 此处代码的目的在于批量获取价格
            f.dataSet().forEach(row -> priceC.prepare(row.getString("Code_")));
        }
        // 根据条件获取需要的供应商价格信息
        GetSupProductPrice priceS = new GetSupProductPrice(this, objCode);
        if ((TBType.DA.name().equals(tb) || TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb) || TBType.FA.name().equals(tb)) && showInUP) {
            // 此处代码的目的在于批量获取价格
            f.dataSet().forEach(row -> priceS.prepare(row.getString("Code_")));
        }
        // 开始填充输出数据
        DataSet dataOut = dataOut();
        for (DataRow src : f.dataSet()) {
            // Description and spec are joined with a comma, so Pen and 0.5mm give Pen,0.5mm;
            // PartClass_ joins the three class levels the same way.
            String descSpec = src.getString("Desc_") + "," + src.getString("Spec_");
            dataOut.append();
            dataOut.setValue("Code_", src.getString("Code_"));
            dataOut.setValue("Brand_", src.getString("Brand_"));
            dataOut.setValue("DescSpec_", descSpec);
            dataOut.setValue("PartClass_", src.getString("Class1_") + "," + src.getString("Class2_") + "," + src.getString("Class3_"));
            dataOut.setValue("Unit_", src.getString("Unit_"));
            String partCode = src.getString("Code_");
            if (TBType.OD.name().equals(tb) || TBType.BC.name().equals(tb) || TBType.AG.name().equals(tb)) {
                if (showOutUP) {
                    // 返回带有客户等级的价格方案
                    double oriUP = priceC.of(partCode).orGetCCPrice(0.0).orGetCommonCCPrice(0.0).orGetLastPrice().orGetBasePrice().orElse(src.getDouble("OriUP_"));
                    dataOut.setValue("OriUP_", oriUP);
                } else {
                    // A hidden price is sent as zero rather than being left out.
                    dataOut.setValue("OriUP_", 00);
                }
                // The customer and member branches report available stock when that option is on,
                // while the supplier branch always reports Stock_.
                dataOut.setValue("Stock_", avaiStockOption ? src.getDouble("AvaiStock_") : src.getDouble("Stock_"));
            } else if (TBType.DA.name().equals(tb) || TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb) || TBType.FA.name().equals(tb)) {
                if (showInUP) {
                    // 返回供应商价格 由优先级决定 CD->Base->OriUP
                    double oriUP = priceS.of(partCode).orGetCDPrice(0.0).orGetBasePrice().orElse(src.getDouble("OriUP_"));
                    dataOut.setValue("OriUP_", oriUP);
                } else {
                    dataOut.setValue("OriUP_", 00);
                }
                dataOut.setValue("Stock_", src.getDouble("Stock_"));
            } else {
                // Any other type, including an empty TB_, asks GetVipProductPrice for the member
                // price, passing the row's OriUP_ as the fallback, and is gated by the sale-price
                // flag.
                if (showOutUP) {
                    // 返回会员价格
                    double oriUP = priceV.get(objCode, partCode, src.getDouble("OriUP_"));
                    dataOut.setValue("OriUP_", oriUP);
                } else {
                    dataOut.setValue("OriUP_", 00);
                }
                dataOut.setValue("Stock_", avaiStockOption ? src.getDouble("AvaiStock_") : src.getDouble("Stock_"));
            }
        }
        return true;
    }

    // 转义反斜杠与单引号，避免拼入 SQL 字符串常量时被截断
    private static String escapeSql(String value) {
        // Backslashes are doubled because MySQL treats them as escapes, then quotes are doubled,
        // so a\'b becomes a\\''b; null passes through unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 配置初始化参数
     */
    public boolean getInitData() throws WorkingException {
        // The output head carries the price column title, and the rows are tagged by Type_: brand
        // rows come first, then class1 rows.
        DataSet dataOut = dataOut();
        dataOut.head().setValue("OriUP_Title", "零售价");
        // 读取品牌编号
        MysqlQuery ds1 = new MysqlQuery(this);
        // Lists each enabled brand of this corp once, in GBK order of its name.
        ds1.add("select distinct Brand_ from %s where CorpNo_='%s' and Disable_=0 order by convert(Brand_ using gbk)", "SCMSupBrand", getCorpNo());
        ds1.open();
        for (DataRow item : ds1) {
            dataOut.append();
            dataOut.setValue("Type_", "brand");
            dataOut.setValue("Data_", item.getString("Brand_"));
        }
        // First-level class names come from a remote admin service; on failure its message is
        // raised as a WorkingException, and the brand rows already appended are not sent back.
        ServiceSign svr = AdminServices.SvrPartClass.GetNameList.callRemote(new CenterToken(this));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataSet = svr.dataOut();
        for (DataRow item : dataSet) {
            dataOut.append();
            dataOut.setValue("Type_", "class1");
            dataOut.setValue("Data_", item.getString("Name_"));
        }
        return true;
    }
}
