/*
 * Builds a product summary page for the product code in the request's "code" parameter, plus a
 * separate forecast detail page. execute loads the product through a stock service and stops with
 * a message if the call fails or does not return exactly one row. It then appends cards in this
 * order: basic data, this month's sales and purchase figures (each shown only if the operator
 * passes its permission check), prices, balance quantities from a trade service, and the first
 * main image from a Mongo collection. getBomNo, getOrdInfo and getPurInfo are helpers for execute,
 * and forecastDetail is opened from a link built in the balance card.
 */
package site.obvoro.pdm.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetCard;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so request-bound state such
 * as getRequest() is never shared between instances.
 */
@Webform(module = "my", name = "商品基本资料", group = MenuGroupEnum.其它工具)
@Permission(value = "users")
@Scope(value = "prototype")
@Component
public class PartInfo extends CustomForm {

    /**
     * Each card is attached to the document content when it is constructed, so the order of the
     * blocks below is the order shown on the page.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/sheetCard.css");
        UIHeader header = jspPage.getHeader();
        // The back link is added only for phone clients; other clients get no left menu here
        // unless the modify permission below adds one.
        if (getClient().isPhone()) {
            header.addLeftMenu("javascript: history.go(-1);", "返回");
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        String httpRef = getRequest().getHeader("referer");
        if (httpRef == null || "".equals(httpRef)) {
            httpRef = "WebDefault";
        }
        header.setPageTitle("商品基本资料");
        jspPage.addCssFile("css/sheetCard.css");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击商品资料每个模块的相关链接进行查看");
        // A missing or empty code returns the page with only the message, before any service is
        // called.
        String partCode = getRequest().getParameter("code");
        if (partCode == null || "".equals(partCode)) {
            jspPage.setMessage("找不到您的商品编号，请重新查询！");
            return jspPage;
        }
        // The result is expected to hold the product fields in its current row and the price
        // visibility flags in its head, which the price card reads later.
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this,
                DataRow.of("Code_", partCode, "operate", "partInfo", "searchAll", true));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // Zero rows and several rows are both reported as "not found", so every later read of
        // dataOut can assume one row.
        if (dataOut.size() != 1) {
            jspPage.setMessage(String.format("没有找到编号为 %s 的商品！", partCode));
            return jspPage;
        }

        // 是否为托管商品
        boolean isEntrust = dataOut.current().hasValue("EntrustCode_");

        // Set only when a final BOM number exists; the price card uses it to decide whether to
        // offer the cost estimate link.
        boolean hasBOM = false;
        {// 基本资料
            UISheetCard section1 = new UISheetCard(jspPage.getDocument().getContent());
            section1.setCaption("基本资料");
            // Without update permission there is neither a modify link on the card nor a
            // maintenance entry in the header. For an entrusted product both point to the customer
            // product form and carry EntrustCode_.
            boolean allowModify = SecurityPolice.check(this, "base.product.manage", "update");
            if (allowModify) {
                var url = new UrlRecord();
                if (isEntrust) {
                    header.addLeftMenu("FrmCusPartInfo", "客户的商品维护");
                    url.setSite("FrmCusPartInfo.modify").putParam("partCode", partCode).putParam("EntrustCode_",
                            dataOut.getString("EntrustCode_"));
                } else {
                    header.addLeftMenu("TFrmPartInfo", "商品资料维护");
                    url.setSite("TFrmPartInfo.modify").putParam("partCode", partCode);
                }

                section1.getUrl().setName("修改").setUrl(url.getUrl());

            }
            // 托管客户
            if (isEntrust) {
                var estName = dataOut.getString("EntrustName_");
                new UIText(section1).setText(String.format("托管客户：%s", estName));
            }
            // 商品编号
            new UIText(section1).setText(String.format("商品编号：%s", partCode));

            // The spec is appended after a full-width comma only when it is non-empty, so Desc_
            // "Bolt" with Spec_ "M6" gives "Bolt，M6", and with an empty spec just "Bolt". The
            // English name below follows the same rule.
            var descSpec = dataOut.getString("Desc_");
            if (!"".equals(dataOut.getString("Spec_"))) {
                descSpec += "，" + dataOut.getString("Spec_");
            }
            new UIText(section1).setText(String.format("品名规格：%s", descSpec));

            // 英文品名
            var enDescSpec = dataOut.getString("EnDesc_");
            if (!"".equals(dataOut.getString("EnSpec_"))) {
                enDescSpec += "，" + dataOut.getString("EnSpec_");
            }
            new UIText(section1).setText(String.format("英文品名规格：%s", enDescSpec));

            new UIText(section1)
                    .setText(String.format("计量单位：%s，当前库存：%s", dataOut.getString("Unit_"), dataOut.getDouble("Stock_")));

            // 该帐套显示订单模板链接
            if ("184009".equals(this.getCorpNo())) {
                // Runs only when the current corp number equals this fixed value. A failing call
                // aborts the whole page and returns it with the message, so the cards after this
                // one are not built.
                ServiceSign svr1 = CustomServices.Svr184009Template.search.callLocal(this,
                        DataRow.of("PartCode_", partCode));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataSet = svr1.dataOut();
                if (!dataSet.eof()) {
                    // Types 1 and 2 pick their own template forms; any other value, including 0,
                    // falls through to the third form.
                    int type = dataSet.getInt("TemplateType_");
                    UrlRecord url = new UrlRecord();
                    if (type == 1) {
                        url.setSite("Frm184009DripTemplate.modify");
                        url.setName("水滴轮模板");
                    } else if (type == 2) {
                        url.setSite("Frm184009SpinTemplate.modify");
                        url.setName("纺车轮模板");
                    } else {
                        url.setSite("Frm184009OxyTemplate.modify");
                        url.setName("氧气泵模板");
                    }
                    url.putParam("uid", dataSet.getString("UID_"));
                    // The link is written as raw HTML text inside the UIText, and the same pattern
                    // is used for every link below.
                    new UIText(section1).setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                            url.getName()));
                }
            }

            // BOM links need both a positive BomLevel_ and a final BOM record; an empty number
            // from getBomNo leaves hasBOM false.
            if (dataOut.getInt("BomLevel_") > 0) {
                String bomNo = getBomNo(partCode);
                if (!"".equals(bomNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setName("产品BOM表");
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", bomNo);
                    new UIText(section1)
                            .setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                    url.getName()));

                    UrlRecord ur2 = new UrlRecord();
                    ur2.setName("用料明细");
                    ur2.setSite("TFrmBOM.searchBooms");
                    ur2.putParam("PartCode_", partCode);
                    ur2.putParam("submit", "true");

                    new UIText(section1)
                            .setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", ur2.getUrl(),
                                    ur2.getName()));

                    hasBOM = true;
                }
            }
        }

        // The sales card depends on the acc.ar.manage permission. If getOrdInfo gets no usable
        // data, the card still appears with whatever values a new record holds.
        boolean allowModify = SecurityPolice.check(this, new OperatorData("acc.ar.manage"));
        if (allowModify) {
            PartOrdRecord itemOrd = getOrdInfo(jspPage, partCode);
            UISheetCard section2 = new UISheetCard(jspPage.getDocument().getContent());
            section2.setCaption("销货记录");
            UrlRecord url = new UrlRecord();
            url.setSite("TSchProductAnalysis").putParam("SearchText_", partCode).putParam("submit", "true");
            section2.getUrl().setName("单品销售分析").setUrl(url.getUrl());
            new UIText(section2)
                    .setText(String.format("本月销售量：%s，金额：%s", itemOrd.getTbcNum(), itemOrd.getTbcOriAmount()));
            new UIText(section2)
                    .setText(String.format("本月销售退货量：%s，金额：%s", itemOrd.getTagNum(), itemOrd.getTagOriAmount()));
            new UIText(section2)
                    .setText(String.format("本月零售量：%s，金额：%s", itemOrd.getTbeNum(), itemOrd.getTbeOriAmount()));
            new UIText(section2)
                    .setText(String.format("本月零售退货量：%s，金额：%s", itemOrd.getTaiNum(), itemOrd.getTaiOriAmount()));
        }

        // allowModify is reused for the purchase permission, so it no longer holds the result of
        // the sales check.
        allowModify = SecurityPolice.check(this, new OperatorData("acc.ap.manage"));
        if (allowModify) {
            PartPurRecord itemPur = getPurInfo(jspPage, partCode);
            UISheetCard section2 = new UISheetCard(jspPage.getDocument().getContent());
            section2.setCaption("进货记录");
            new UIText(section2)
                    .setText(String.format("本月进货量：%s，金额：%s", itemPur.getTinNum(), itemPur.getTinOriAmount()));
            new UIText(section2)
                    .setText(String.format("本月退货量：%s，金额：%s", itemPur.getToutNum(), itemPur.getToutOriAmount()));
            new UIText(section2)
                    .setText(String.format("本月盘亏量：%s，金额：%s", itemPur.getTaeNum(), itemPur.getTaeOriAmount()));
            // For this one corp number, the operator's saved search for the stock in/out form is
            // prefilled with the part code and the current month's first and last dates. The
            // linked page can then open already filtered. The values are written before
            // try-with-resources closes the buffer.
            if ("224005".equals(this.getCorpNo())) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchScmStockInOut")) {
                    buff.setValue("SearchText_", partCode);
                    buff.setValue("TBDate_From", new FastDate().toMonthBof().getDate());
                    buff.setValue("TBDate_To", new FastDate().toMonthEof().getDate());
                }

                UrlRecord url = new UrlRecord();
                url.setName("进出库查询");
                url.setSite("TSchScmStockInOut");
                new UIText(section2)
                        .setText(String.format("<a href=\"%s\" target=\"_blank\">%s</a>", url.getUrl(),
                                url.getName()));
            }
        }

        {
            // 价格资料
            UISheetCard section4 = new UISheetCard(jspPage.getDocument().getContent());
            section4.setCaption("价格资料");
            UrlMenu url = section4.getUrl();
            url.setName("单价变更历史");
            var urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmPriceChange").putParam("searchText", partCode);
            url.setUrl(urlRecord.getUrl());

            // Price visibility comes only from boolean flags in the head of the stock service
            // result; this page does no permission check of its own for prices.
            DataRow headOut = dataOut.head();
            boolean showInUP = headOut.getBoolean("showInUP");
            if (showInUP) {
                // 进货价
                new UIText(section4).setText(String.format("进货价：%s", dataOut.getString("InUP_")));
            }
            boolean showBottomUP = headOut.getBoolean("showBottomUP");
            if (showBottomUP) {
                // 出厂价
                new UIText(section4).setText(String.format("出厂价：%s", dataOut.getString("OutUP_")));
            }
            // 批发价
            boolean showWholesaleUP = headOut.getBoolean("showWholesaleUP");
            if (showWholesaleUP) {
                new UIText(section4).setText(String.format("批发价：%s", dataOut.getString("OutUP2_")));
            }
            boolean showOutUP = headOut.getBoolean("showOutUP");
            if (showOutUP) {
                // 零售价
                new UIText(section4).setText(String.format("零售价：%s", dataOut.getString("ListUP_")));
                // 会员价
                new UIText(section4).setText(String.format("会员价：%s", dataOut.getString("VipUP_")));
            }
            // The standard cost link needs only a positive BomLevel_, but the cost estimate link
            // also needs hasBOM, meaning a final BOM was found earlier.
            if (dataOut.getInt("BomLevel_") > 0) {
                var url2 = new UrlRecord();
                url2.setSite("TWebStandardCost.expandBOM");
                url2.putParam("partCode", partCode);
                new UIText(section4)
                        .setText(String.format("<a href=\"%s\">标准成本</a>（按商品资料进货价计算材料成本）", url2.getUrl()));
                if (hasBOM) {
                    new UIText(section4)
                            .setText(String.format(
                                    "<a href=\"FrmTranCO.appendHead?part_code_=%s&opera=append&redirectPage=FrmTranCO.importBOM\">成本估价</a>（取对应材料供应商的报价，没有则取最新采购单价）",
                                    partCode));
                }
            }
        }


        {
            // 平衡量资料
            var svr2 = TradeServices.TAppODToBOMDA.getBalanceNumDetail.callLocal(this,
                    DataRow.of("PartCode_", partCode));

            // A failure here returns the page with the cards already built and skips both the
            // balance and image cards.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut2 = svr2.dataOut();
            // The balance card appears only if the service returns at least one row, and all
            // figures are read from its current row.
            if (!dataOut2.eof()) {
                UISheetCard section5 = new UISheetCard(jspPage.getDocument().getContent());
                section5.setCaption("平衡量明细");
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfoMRP").putParam("code", partCode);
                section5.getUrl().setName("明细").setUrl(url.getUrl());
                // 当前库存
                new UIText(section5)
                        .setText(String.format("当前库存：%s，可用库存：%s", dataOut2.getDouble("Stock_"),
                                dataOut2.getDouble("AvaiStock_")));
                // 待进货与待生产
                new UIText(section5)
                        .setText(String.format("待进货量：%s，待生产量：%s；", dataOut2.getDouble("PurNum_"),
                                dataOut2.getDouble("MakeNum_")));
                // 出货量
                new UIText(section5)
                        .setText(String.format("待出货量：%s：待领料量：%s", dataOut2.getDouble("OrdNum_"), dataOut2.getDouble("PlanNum_")));
                // 平衡量
                new UIText(section5).setText(String.format("平衡量：%s", dataOut2.getDouble("BalanceNum_")));

                new UIText(section5)
                        .setText(String.format("销售单草稿：%s，领料单草稿：%s", dataOut2.getDouble("BCNum"),
                                dataOut2.getDouble("BANum")));

                // The forecast link depends on the product's ForecastCountMRP_ flag from the first
                // service call. The forecastDetail method of this form serves it, and forecast
                // team mode adds a link to the availability change log.
                if (dataOut.getBoolean("ForecastCountMRP_")) {
                    var url2 = new UrlRecord();
                    url2.setSite("PartInfo.forecastDetail").putParam("code", partCode);

                    var forecastTeam = EnableForecastTeamMode.isOn(this);
                    if (forecastTeam) {
                        UrlRecord url3 = new UrlRecord();
                        url3.setSite("FrmSaleForecast.forecastNumLog").putParam("partCode", partCode);

                        new UIText(section5)
                                .setText(String.format("<a href=\"%s\">预售明细</a> | <a href=\"%s\">可用量变更日志</a>",
                                        url2.getUrl(), url3.getUrl()));
                    } else {
                        new UIText(section5)
                                .setText(String.format("<a href=\"%s\">预售明细</a>", url2.getUrl()));
                    }
                }

                // The stock change log link is added whenever the balance card is shown, whatever
                // the forecast flag.
                url = new UrlRecord();
                url.setSite("TFrmPartStock.stockNumLog").putParam("partCode", partCode);
                new UIText(section5).setText(String.format("<a href=\"%s\">库存修改日志</a>", url.getUrl()));
            }
        }

        {
            // 商品图片,使用商品厂牌编号来查询图片
            UISheetCard section6 = new UISheetCard(jspPage.getDocument().getContent());
            section6.setCaption("商品图片");
            // From here on partCode holds the brand code whenever Marque_ is non-empty, so both
            // the image management link and the Mongo lookup use it. For example, code "P001" with
            // Marque_ "M-9" queries images for "M-9".
            if (!"".equals(dataOut.getString("Marque_"))) {
                partCode = dataOut.getString("Marque_");
            }

            // 转向图片管理
            {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmPartImage.listPartImages").putParam("partCode", partCode);
                section6.getUrl().setName("图片管理").setUrl(url.getUrl());
            }
            // 图片尺寸
            String style = "style=\"max-width:90%;max-height:10em\"";

            String imgUrl = "";
            // The query is narrowed to the current corp and the code chosen above, and only the
            // first matching document's mainImages_ list is read.
            var mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s'", this.getCorpNo());
            mongo.add("and partCode_='%s'", partCode);
            mongo.open();
            if (!mongo.eof()) {
                var files = mongo.assignList("mainImages_");
                if (files != null && files.size() > 0) {
                    // 只取第一张主图
                    for (var fileUrl : files) {
                        imgUrl = (String) fileUrl;
                        if (imgUrl.startsWith("http://")) {
                            imgUrl = imgUrl.substring(7);
                            imgUrl = "https://" + imgUrl;
                        }
                        break;
                    }
                }
            }
            if (!"".equals(imgUrl)) {
                // replaceAll takes a regex, hence the escaped plus; every literal plus is
                // percent-encoded, so "a+b.jpg" becomes "a%2Bb.jpg".
                if (imgUrl.contains("+")) {
                    imgUrl = imgUrl.replaceAll("\\+", "%2B");
                }
                new UIText(section6).setText(String.format("<img src=\"%s\" %s/>", imgUrl, style));
            }
        }
        return jspPage;
    }


    /**
     * Returns at most one TBNo_ from BOMB for the current corp and part where Final_ is 1. It
     * returns an empty string when nothing matches, which execute treats as having no BOM.
     */
    private String getBomNo(String partCode) {
        var ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select TBNo_ from %s", "BOMB");
        ds.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", escapeSqlString(this.getCorpNo()),
                escapeSqlString(partCode));
        ds.open();
        return ds.eof() ? "" : ds.getString("TBNo_");
    }

    /**
     * A null value becomes an empty string. Backslashes are doubled before quotes are escaped, so
     * the backslash added in front of a quote is not doubled again; "a'b" becomes "a\'b".
     */
    private static String escapeSqlString(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The date range runs from the first to the last day of the current month. On a failed call
     * the message is put on the page, yet the record is still returned so execute can render the
     * sales card.
     */
    private PartOrdRecord getOrdInfo(AbstractPage jspPage, String partCode) {
        PartOrdRecord itemOrd = new PartOrdRecord();
        String TBDate_From = new Datetime().toMonthBof().toString();
        String TBDate_To = new Datetime().toMonthEof().toString();
        ServiceSign svr = PdmServices.TAppPartInfo.getOrdInfo.callLocal(this,
                DataRow.of("Code_", partCode, "TBDate_From", TBDate_From, "TBDate_To", TBDate_To));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return itemOrd;
        }
        DataSet dataOut = svr.dataOut();
        // Any result other than exactly one row leaves the record as it was created.
        if (dataOut.size() != 1)
            return itemOrd;

        // The four pairs fill the sales, sales return, retail and retail return lines that execute
        // prints, in that order.
        itemOrd.setTbcNum(dataOut.getDouble("TBCNum_"));
        itemOrd.setTbcOriAmount(dataOut.getDouble("TBCOriAmount_"));
        itemOrd.setTagNum(dataOut.getDouble("TAGNum_"));
        itemOrd.setTagOriAmount(dataOut.getDouble("TAGOriAmount_"));
        itemOrd.setTbeNum(dataOut.getDouble("TBENum_"));
        itemOrd.setTbeOriAmount(dataOut.getDouble("TBEOriAmount_"));
        itemOrd.setTaiNum(dataOut.getDouble("TAINum_"));
        itemOrd.setTaiOriAmount(dataOut.getDouble("TAIOriAmount_"));
        return itemOrd;
    }

    /**
     * Follows the same pattern as getOrdInfo, with the same month range and the same failure
     * handling, but calls the purchase service.
     */
    private PartPurRecord getPurInfo(AbstractPage jspPage, String partCode) {
        PartPurRecord itemPur = new PartPurRecord();
        String TBDate_From = new Datetime().toMonthBof().toString();
        String TBDate_To = new Datetime().toMonthEof().toString();
        ServiceSign svr = PdmServices.TAppPartInfo.getPurInfo.callLocal(this,
                DataRow.of("Code_", partCode, "TBDate_From", TBDate_From, "TBDate_To", TBDate_To));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return itemPur;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.size() != 1)
            return itemPur;

        // The three pairs fill the purchase, purchase return and stock loss lines of the purchase
        // card.
        itemPur.setTinNum(dataOut.getDouble("TInNum_"));
        itemPur.setTinOriAmount(dataOut.getDouble("TInOriAmount_"));
        itemPur.setToutNum(dataOut.getDouble("TOutNum_"));
        itemPur.setToutOriAmount(dataOut.getDouble("TOutOriAmount_"));
        itemPur.setTaeNum(dataOut.getDouble("TAENum_"));
        itemPur.setTaeOriAmount(dataOut.getDouble("TAEOriAmount_"));
        return itemPur;
    }

    // 预售明细
    public IPage forecastDetail() {
        // Reads the same "code" parameter as execute, and the header link leads back to the
        // product page for that code.
        var partCode = this.getRequest().getParameter("code");
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu(String.format("PartInfo?code=%s", partCode), "商品基本资料");
        header.setPageTitle("预售明细");

        // The forecast team mode setting decides the help text, the grid's second to sixth columns
        // and which totals appear in the summary.
        boolean forecastTeam = EnableForecastTeamMode.isOn(this);
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        if (forecastTeam) {
            section.addLine("查询该商品各成本中心预售量及当前剩余可用量");
        } else {
            section.addLine("查询该商品各业务员当月的预售情况");
            section.addLine("当期预售 = 当月预售量 + 当月借调预售量");
        }

        // 获取商品预售数据
        var svr = TradeServices.TAppSaleForecast.searchSale
                .callLocal(this, DataRow.of("PartCode_", partCode,
                        "YM_", new Datetime().getYearMonth(), "showOther", true));
        // On failure only the header and help lines are shown, with the message.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var dataOut = svr.dataOut();

        // 生成预售合计
        var sum = new SumRecord(dataOut);
        // Totals these four fields over every row of dataOut. The summary items at the end read
        // the totals by field name.
        sum.addField("CurForecastNum", "OutNum_", "AvaiNum_", "CurrentNum");
        sum.run();

        // 创建清单
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new DescSpecField(grid, "品名规格", "PartCode_");
        col1.setShortName("");
        // col6 is assigned only when forecast team mode is off.
        DoubleField col6 = null;
        AbstractField col2;
        DoubleField col3;
        DoubleField col4;
        DoubleField col5;
        // Without team mode, rows are per salesperson with current period and loan fields. With
        // team mode, rows are per cost centre with an available quantity instead.
        if (!forecastTeam) {
            col2 = new UserField(grid, "业务人员", "SalesCode_", "SalesName_");
            col3 = new DoubleField(grid, "当月预售量", "CurrentNum");
            col4 = new DoubleField(grid, "借调预售量", "AdjustNum_");
            col5 = new DoubleField(grid, "当月出货量", "OutNum_");
            col6 = new DoubleField(grid, "当期预售", "CurForecastNum");
        } else {
            col2 = new StringField(grid, "成本中心", "CostTypeName", 4);
            col3 = new DoubleField(grid, "当月预售量", "CurrentNum");
            col4 = new DoubleField(grid, "当月可用量", "AvaiNum_");
            col5 = new DoubleField(grid, "当月出货量", "OutNum_");
        }
        var col7 = new DoubleField(grid, "当前库存", "Stock_");

        // The explicit four-line layout is built only for phone clients.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col7).setTable(true);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col5, col6).setTable(true);
        }

        var section2 = new UISheetLine(toolbar);
        var line1 = new UIComponent(section2);
        var line2 = new UIComponent(section2);

        // The summary shows the totals that match the active mode: current period forecast and
        // shipped quantity, or forecast total and available total.
        if (!forecastTeam) {
            new StrongItem(line1).setName("当期预售").setValue(sum.getDouble("CurForecastNum"));
            new StrongItem(line2).setName("当月出货量").setValue(sum.getDouble("OutNum_"));
        } else {
            new StrongItem(line1).setName("预售汇总").setValue(sum.getDouble("CurrentNum"));
            new StrongItem(line2).setName("可用量汇总").setValue(sum.getDouble("AvaiNum_"));
        }

        return jspPage;
    }

    /**
     * Passes the function id unchanged to the parent's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
