/*
 * A product catalogue page for PC and phone clients that also keeps a shopping cart. A search
 * form's values go into a criteria row, which is sent to the stock download service. The product
 * rows that come back are given their first main image from MongoDB and then shown as cards or
 * blocks. Chosen products reach appendBody, which merges them into the cart rows and saves them
 * through the catalogue modify service. detail and detail_phone then list the cart, and saveData
 * writes the edits back. Each page keeps its criteria and a one-shot "msg" in a per-user
 * MemoryBuffer, and ends by writing the cart's row count for cart PC0000 to ShoppingImpl.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.MutiGrid;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block105;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block130;
import cn.cerc.ui.phone.Block401;
import cn.cerc.ui.phone.Block402;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.entity.EasyDetail_Recoder;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.Block308;
import site.obvoro.common.ui.Block903;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the per-request state this
 * form reads through getRequest is not shared between calls. The class also implements
 * ShoppingForm, so a selection page can call appendBody on it.
 */
@Webform(module = "Pdm", name = "商品目录查询", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2023-03-06")
public class TFrmPartCatalog extends CustomForm implements ShoppingForm {

    // Pc端处理类
    public IPage execute() {
        // 初始化
        UICustomPage jspPage = new UICustomPage(this);
        // The PC page works in this order: build the search form, read the submitted criteria into
        // a row, call the stock download service, drop the IsType_ rows, map the current page into
        // records, replace each image with the first MongoDB main image, then render one card per
        // record plus the footer, toolbar and cart count.
        jspPage.addCssFile("css/TFrmPartCatalog.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");

        // Clicks on a card's checkbox stop propagating, so the card-level handler does not toggle
        // the box a second time. A click anywhere else on the card flips the checkbox. Pressing
        // submit sets role true on #rollingLoad before the form posts.
        jspPage.addScriptCode(html -> {
            html.println("$(document).on('click', '.shopCard input', function(e){");
            html.println("e.stopPropagation();");
            html.println("});");
            html.println("$(document).on('click', '.shopCard', function(){");
            html.println("$(this).find('input').prop('checked')?$(this).find('input').removeAttr('checked'):$(this).find('input').prop('checked', 'checked');");
            html.println("});");
            html.println("page_init();");
            html.println("$(document).on('click', '#form1 button[name=\"submit\"]', function(){");
            html.println("$('#rollingLoad').attr('role', 'true');");
            html.println("});");
        });
        // Any exception in the body is caught and its message is shown, and the page is still
        // returned, so a failed service or Mongo call gives a page with a message rather than an
        // error response.
        try {
            // The buffer is keyed by user code plus this method's name, so search values
            // remembered here are separate from those of execute_phone and detail.
            // Try-with-resources closes the buffer even on the early return after a failed
            // download.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCatalog.execute")) {
                // Stored values expire after 21600 units of the buffer's own expiry setting. Until
                // then, a return visit finds the last criteria and the page number.
                buff.setExpires(21600);
                // 取得 url 中的 pageno，没有则默认为1
                buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
                // The search form is built from the same buffer, so its fields can be pre-filled
                // from, and saved back to, the remembered values.
                UIFormHorizontal search = jspPage.createSearch(buff);
                search.setBuffer(buff);
                search.setAction("TFrmPartCatalog");

                // 商品品牌
                StringField fdBrand = new StringField(search, "商品品牌", "brand");
                fdBrand.setDialog(DialogConfig.showBrandDialog());
                fdBrand.setPlaceholder("请点击获取品牌");
                // "*" is the default brand. Later the criteria step skips both "" and "*", so the
                // default means no brand filter.
                search.current().setValue(fdBrand.getField(), "*");

                // 商品类别
                StringField fdPartClass = new StringField(search, "商品类别", "partClass");
                fdPartClass.setPlaceholder("请点击选择大类");
                // The category field is read-only and is filled by the class dialog as a path such
                // as "A->B->C", which is split on "->" below.
                fdPartClass.setReadonly(true);
                fdPartClass.setDialog("showProductClassDialog");

                // 商品搜索
                StringField fdSearchText = new StringField(search, "商品搜索", "searchText");
                fdSearchText.setAutofocus(true);
                // 仓别
                OptionField fdCWCode = new OptionField(search, "仓别查询", "CWCode");
                // getAllCW("") on a PC client starts with an entry whose code is empty, labelled
                // 所有仓别. Choosing it yields cwCode "", which the criteria step treats as no
                // warehouse filter.
                List<CWCode_Recoder> CWCode_list = this.getAllCW("");
                for (CWCode_Recoder list : CWCode_list) {
                    fdCWCode.put(list.getCode(), list.getName());
                }

                // 商品进价
                StringField fdInUP = new StringField(search, "商品进价", "inUP");
                // 售价范围
                StringField fdListUP = new StringField(search, "售价范围", "listUP");
                fdListUP.setPlaceholder("起始售价 - 截止售价");

                // 载入笔数
                StringField fdMaxRecord = new StringField(search, "载入笔数", "maxRecord");
                // The default of 500 is set on the current row before readAll. getInt(500) below
                // falls back to the same number when the submitted text is not an integer.
                search.current().setValue(fdMaxRecord.getField(), 500);
                // 库存不等于零
                BooleanField fdStock = new BooleanField(search, "库存不等于零", "stock");

                // 查询按钮
                new ButtonField(search.getButtons(), "查询", "submit", "search");
                // The search form is placed on the request as "search" so the page template can
                // render it.
                getRequest().setAttribute("search", search);
                // readAll must run after every field is created and before any getString call.
                // Otherwise the getters below would not see the submitted or buffered values.
                search.readAll();

                // 查询参数
                String brand = fdBrand.getString();
                // A path "Tools->Hand->Saw" splits into three parts for Class1_, Class2_ and
                // Class3_. An empty field still splits into one empty element, so Class1_ is then
                // set to "".
                String[] partClass = fdPartClass.getString().split("->");
                String searchText = fdSearchText.getString();
                String cwCode = fdCWCode.getString();
                String inUP = fdInUP.getString();

                // maxRecord goes into the request row unconditionally as MaxRecord_, whether or
                // not the form was submitted.
                int maxRecord = fdMaxRecord.getInt(500);
                String stock = fdStock.getString();

                // submit is present only when the search button posted the form, and pageno only
                // when paging. Either one switches from the default top-products view to the
                // filtered query.
                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");

                // head is the single criteria row passed to TAppPartStock.download. Only the keys
                // set on it constrain the query.
                DataRow head = new DataRow();
                head.setValue("MaxRecord_", maxRecord);
                // 查询型号
                head.setValue("Classify_", 1);
                // 样式
                jspPage.getValue(buff, "pattern");
                // 销售状态
                jspPage.getValue(buff, "salesStatus");
                // 品牌
                jspPage.getValue(buff, "brand");
                // 搜索条件
                jspPage.getValue(buff, "searchBox");
                // 商品类别
                jspPage.getValue(buff, "partClass");

                // Both parameters count only when non-null and non-empty. A request with neither
                // one sets PartViewTop_ in the else branch instead.
                if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                    // 品牌
                    if (!"".equals(brand) && !"*".equals(brand)) {
                        head.setValue("Brand_", brand);
                    }
                    // 商品大类
                    if (partClass.length > 0)
                        head.setValue("Class1_", partClass[0]);
                    // The array length decides the depth. For example, "A->B" has length 2, so
                    // Class1_ and Class2_ are set and Class3_ is left out.
                    if (partClass.length > 1)
                        head.setValue("Class2_", partClass[1]);
                    if (partClass.length > 2)
                        head.setValue("Class3_", partClass[2]);
                    // 仓别
                    if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                        // As with the brand, an empty code or "*" leaves CWCode_ unset, so every
                        // warehouse is searched.
                        head.setValue("CWCode_", cwCode);
                    }
                    // 商品搜索
                    if (!"".equals(searchText))
                        head.setValue("SearchText_", searchText);
                    // 商品进价
                    if (!"".equals(inUP))
                        head.setValue("InUP_", inUP);
                    // 售价范围
                    String[] list = fdListUP.getString().trim().split("-");
                    // Given "10 - 20", trimming and splitting on "-" gives "10 " and " 20", sent
                    // as From "10" and To "20". Text such as "10" or "10-" yields one element,
                    // because split drops trailing empties, so no range is sent.
                    if (list != null && list.length > 1) {
                        head.setValue("ListUP_From", list[0].trim());
                        head.setValue("ListUP_To", list[1].trim());
                    }
                    // 库存不等于零
                    if (!"".equals(stock)) {
                        // A non-empty value means the checkbox was ticked. Stock_ is then sent as
                        // 0 to request the stock-not-zero filter.
                        head.setValue("Stock_", 0);
                    }
                    // "msg" is a one-shot notice. It is shown at the end of this method and then
                    // cleared in the buffer, so it appears only on the page that follows a search.
                    buff.setValue("msg", "查询成功");
                } else {
                    // A plain first visit asks the service for its top-product view in place of
                    // any user criteria.
                    head.setValue("PartViewTop_", true);
                }
                // If the download fails, the page returns at once with the service message. No
                // cards, footer or cart count are built in that case.
                ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // 移除 IsType_ 为真的记录
                while (dataOut.fetch()) {
                    // Rows flagged IsType_ are deleted as the fetch loop passes them, so they
                    // never reach the grid mapping below.
                    if (dataOut.getBoolean("IsType_")) {
                        dataOut.delete();
                    }
                }
                // first() rewinds the cursor after the deleting loop. head() carries set-level
                // values such as OutUPLevel_ and a service message, not product data.
                dataOut.first();
                DataRow firstRecord = dataOut.head();
                EasyDetail_Recoder headItem = new EasyDetail_Recoder();
                // The price level from the head is kept on a separate record placed on the request
                // as "item1" for the template.
                headItem.setOutUpLevel(firstRecord.getInt("OutUPLevel_"));
                getRequest().setAttribute("item1", headItem);
                jspPage.setMessage(firstRecord.getString("message"));

                // MutiGrid pages the data set using the request's paging parameters. map fills one
                // EasyDetail_Recoder per row of the current page, and a zero result is treated as
                // no match.
                MutiGrid<EasyDetail_Recoder> items = new MutiGrid<>(dataOut);
                if (items.map(getRequest(), EasyDetail_Recoder.class, (obj, row) -> {
                    EasyDetail_Recoder item = (EasyDetail_Recoder) obj;
                    item.setPartCode((row.getString("Code_")));
                    item.setDesc(row.getString("Desc_"));
                    item.setSpec(row.getString("Spec_"));
                    item.setOriup(row.getString("OriUP_"));
                    // GoodUP is set to the literal 未授权, the same marker the card code tests before
                    // it shows a 进货价 span.
                    item.setGoodUP("未授权");
                    item.setOutup2((row.getString("OutUP2_")));
                    item.setListup(row.getString("ListUP_"));
                    item.setStock((row.getString("Stock_")));
                    item.setBrand(row.getString("Brand_"));
                    item.setClass1(row.getString("Class1_"));
                    item.setClass2(row.getString("Class2_"));
                    item.setClass3(row.getString("Class3_"));
                    item.setUnit(row.getString("Unit_"));
                    item.setUnit1(row.getString("Unit1_"));
                    item.setBoxNum(row.getString("Rate1_"));
                    item.setImgUrl(row.getString("ImgUrl_"));
                    item.setReadmeurl(row.getString("ReadmeUrl_"));
                    // SalesStatus_ codes 1 to 4 set the new, hot, special and classic flags. A row
                    // with 0 or any other code sets none of them.
                    item.setNewProductImg(row.getInt("SalesStatus_") == 1);
                    item.setHeatSale(row.getInt("SalesStatus_") == 2);
                    item.setSpecialOffer(row.getInt("SalesStatus_") == 3);
                    item.setClassic(row.getInt("SalesStatus_") == 4);
                    // A row counts as a promotion when its TBNo_ is non-empty.
                    item.setPromotion(!"".equals(row.getString("TBNo_")));
                    item.setClassify((row.getInt("Classify_")));
                }, true) == 0) {
                    // The no-results message is shown only after a search submit, not when an
                    // empty page comes from paging or a first visit.
                    if (submit != null) {
                        jspPage.setMessage("暂无该种类商品，请重新选择条件进行搜索！");
                    }
                }

                // 数据装载
                for (EasyDetail_Recoder item : items.getList()) {
                    // One MongoDB query runs per item on the current page, looking up the
                    // part-info document by company number and part code.
                    MongoQuery mongo = new MongoQuery(this);

                    mongo.add("select * from %s", MongoTable.getPartInfo());
                    mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), item.getPartCode());
                    mongo.open();
                    // When no document or no mainImages_ list exists, the item keeps the ImgUrl_
                    // value that came from the stock row.
                    if (!mongo.eof()) {
                        List<Object> mainImages = mongo.assignList("mainImages_");
                        String filename = "";
                        if (mainImages != null && mainImages.size() > 0) {
                            // 取第一张主图
                            for (Object fileUrl : mainImages) {
                                filename = (String) fileUrl;
                                break;
                            }
                            if (filename.startsWith("http://")) {
                                filename = "https://" + filename.substring(7);
                            }
                            item.setImgUrl(filename);
                        }
                    }
                }

                // 生成页面
                UIDiv scrollArea = new UIDiv(jspPage.getContent());
                scrollArea.setCssClass("scrollArea");
                UIInput pageNo = new UIInput(scrollArea);
                pageNo.setInputType("hidden");
                pageNo.setName("pageno").setValue("1");
                // 总框
                UIDiv shopCardList = new UIDiv(scrollArea);
                shopCardList.setCssClass("shopCardList");
                // Each card has a linked image on the left and three text lines on the right:
                // labels and name, prices and checkbox, then icons and stock.
                for (EasyDetail_Recoder item : items.getList()) {
                    // 单个框
                    UIDiv shopCard = new UIDiv(shopCardList);
                    shopCard.setCssClass("shopCard");
                    // 左图A
                    UIUrl shopCardImageA = new UIUrl(shopCard);
                    shopCardImageA.setCssClass("shopCardImageA");
                    // The product-detail link carries the part code and the PC channel name, and
                    // opens in the window named PartInfo.
                    shopCardImageA.setHref(String.format("TFrmTranSP.productDetail?partCode=%s&tb=%s", item.getPartCode(), TBType.PC.name()));
                    shopCardImageA.setTarget("PartInfo");
                    // 左图
                    UIImage shopCardImage = new UIImage(shopCardImageA);
                    // An empty image URL, after the Mongo step, falls back to the BLOCK301_LEFT
                    // placeholder from ImageConfig.
                    if (item.getImgUrl().isEmpty()) {
                        shopCardImage.setSrc(ImageConfig.BLOCK301_LEFT());
                    } else {
                        shopCardImage.setSrc(item.getImgUrl());
                    }
                    // 右文字
                    UIDiv shopCardText = new UIDiv(shopCard);
                    // 第一行
                    UIDiv line1 = new UIDiv(shopCardText);
                    // 显示销售类型标签
                    if (item.isNewProductImg()) {
                        // Each flag set during mapping adds a bordered label. An item can carry
                        // several labels, in a fixed order.
                        new UISpan(line1).setText("新品").setCssClass("spanBorder");
                    }
                    if (item.isSpecialOffer()) {
                        new UISpan(line1).setText("特价").setCssClass("spanBorder");
                    }
                    if (item.isHeatSale()) {
                        new UISpan(line1).setText("热销").setCssClass("spanBorder");
                    }
                    if (item.isClassic()) {
                        new UISpan(line1).setText("经典").setCssClass("spanBorder");
                    }
                    // 商品下架
                    if (item.isLowerShelf()) {
                        new UISpan(line1).setText("下架").setCssClass("spanBorder");
                    }
                    // 如果型号商品
                    if (item.getClassify() == 1) {
                        // Classify_ 1 marks a model item. Such an item gets the 型号 label and no
                        // purchase checkbox.
                        new UISpan(line1).setText("型号").setCssClass("spanBorder");
                    }
                    // 品名规格
                    new UISpan(line1).setText("%s,%s", escapeHtml(item.getDesc()), escapeHtml(item.getSpec())).setUrl(String.format("PartInfo?code=%s", item.getPartCode()));
                    // 第二行
                    UIDiv line2 = new UIDiv(shopCardText);
                    // 进货价
                    if (!"未授权".equals(item.getGoodUP())) {
                        new UISpan(line2).setText("进货价：%s ", item.getOriup());
                    }
                    // 零售价
                    new UISpan(line2).setText("零售价：%s<br>", item.getListup());
                    // 如果非型号， 并且单价不等于0.0
                    if (item.getClassify() == 0 && !"0.0".equals(item.getOriup()) && !"0".equals(item.getOriup())) {
                        // 添加input框
                        UIInput input2 = new UIInput(line2);
                        // Only non-model items (Classify 0) whose OriUP text is neither "0.0" nor
                        // "0" get a checkbox. Each checkbox is named chkPartCode, which the
                        // footer's check-all and postPartCode use, and its id is the part code.
                        input2.setName("chkPartCode").setId(item.getPartCode());
                        // role holds "it" plus the item's zero-based position in the page list;
                        // for example, the third card gets "it2".
                        input2.setValue(item.getPartCode()).setCssProperty("role", "it" + items.getList().indexOf(item));
                        input2.setInputType("checkbox");
                        // 进价为0不可选
                        if ("0".equals(item.getOriup())) {
                            input2.setCssProperty("disabled", "disabled");
                        }
                    }
                    // 第三行
                    UIDiv line3 = new UIDiv(shopCardText);
                    // 淘宝
                    if (!item.getReadmeurl().isEmpty()) {
                        UIUrl taobaoHrf = new UIUrl(line3);
                        // The URL passes through escapeJs before going inside openIE("..."), so
                        // quotes or angle brackets in it cannot close the string or the attribute.
                        taobaoHrf.setHref("javascript:void(0)").setOnclick(String.format("openIE(\"%s\")", escapeJs(item.getReadmeurl())));
                        new UIImage(taobaoHrf).setSrc(ImageConfig.TAOBAO()).setCssClass("Icon").setCssProperty("title", "网店商品地址");
                    }
                    // 促销类商品
                    if (item.isSales()) {
                        // The promotion icon depends on isSales and the link icon on getCollate.
                        // Neither flag is set by the row mapping above.
                        new UIImage(line3).setSrc("jui/phone/block401_003.png").setCssClass("Icon").setCssProperty("title", "促销");
                    }

                    // 已完成对照
                    if (item.getCollate()) {
                        new UIImage(line3).setSrc(ImageConfig.PART_LINK()).setCssClass("Icon").setCssProperty("title", "完成对照");
                    }
                    // 库存
                    if (!item.getStock().isEmpty()) {
                        // Non-model items show quantity and unit. Model items show only the unit,
                        // because their stock figure is not a count of one part.
                        if (item.getClassify() != 1) {
                            new UISpan(line3).setText("库存量：%s，%s", item.getStock(), item.getUnit());
                        } else {
                            // 型号
                            new UISpan(line3).setText("单位：%s", item.getUnit());
                        }
                    }
                }
                // 页脚
                UIFooter footer = jspPage.getFooter();
                // The check-all target, quantity box and 添加 button are added only when the page
                // has at least one item.
                if (items.getList().size() > 0) {
                    footer.setCheckAllTargetId("chkPartCode");
                    new UIText(footer).setText("&nbsp;数量:&nbsp;");
                    // The quantity box defaults to 1. postPartCode reads it when posting the
                    // checked part codes for the PC channel.
                    new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
                    footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", TBType.PC.name()));
                }
                // 页面菜单栏
                UIToolbar toolbar = jspPage.getToolBar();
                // The toolbar gets a help line and is added to the page under "rightSide".
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine("商品目录");
                jspPage.add("rightSide", toolbar);


                // 上方购物栏数量
                ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                // A failure here shows the message but does not stop the page. The count written
                // below then comes from that call's dataOut.
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                }
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // The cart badge for channel PC and cart PC0000 is set to the number of rows in
                // the cart detail.
                shop.write(TBType.PC, "PC0000", svr1.dataOut().size());
                // 输出信息
                String msg = jspPage.getValue(buff, "msg");
                // A stored one-shot message replaces any earlier page message and is then cleared
                // so it is not shown again.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } catch (Exception e) {
            // The exception text becomes the page message, and the partly built page is returned.
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    /**
     * The phone page keeps the same criteria-then-download flow in three tabs (brand, category,
     * other). Only the active tab's inputs constrain the query, and the results are rendered by
     * showProduct. WorkingException from getBrands or getAllCW propagates to the caller instead of
     * becoming a message.
     */
    public IPage execute_phone() throws WorkingException {
        // 动态页面初始化
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品目录");
        //通过body构造一个数据缓存器
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartCatalog.execute_phone")) {
            // This uses the same expiry as the PC page, with a separate buffer key for the phone
            // method.
            buff.setExpires(21600);
            // 取得 url 中的 pageno，没有则默认为1
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            //引用样式与脚本档
            jspPage.addScriptFile("js/base/product/TFrmPartCatalog-2.js");
            jspPage.addScriptFile("js/jquery.tabs.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
            jspPage.addCssFile("css/TFrmPartCatalog.css");
            jspPage.addScriptCode(html -> {
                // page_init runs first, and then the .tab_menu minimum height is overridden for
                // this layout.
                html.println("page_init();");
                // 覆盖css样式
                html.print("$('.tab_menu').css('min-height','auto');");
            });
            // 查询条件变量
            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");

            // 表单检索条件
            if ((submit != null && !"".equals(submit))) {
                // 搜索时作废上一页的页码
                pageno = "1";
                // An unchecked box sends no "stock" parameter. Storing "false" on submit clears
                // the remembered tick, which would otherwise persist from an earlier search.
                if (getRequest().getParameter("stock") == null) {
                    buff.setValue("stock", "false");
                }
            }
            // 搜索条件
            String searchText = jspPage.getValue(buff, "searchBox");
            // 品牌
            String brand = jspPage.getValue(buff, "brand");
            // 大类
            String class1 = jspPage.getValue(buff, "class1");
            // 中类
            String class2 = jspPage.getValue(buff, "class2");
            // 小类
            String class3 = jspPage.getValue(buff, "class3");
            // 样式
            String pattern = jspPage.getValue(buff, "pattern");
            // 仓别
            String cwCode = jspPage.getValue(buff, "cwCode");
            // 商品进价
            String inUP = jspPage.getValue(buff, "inUP");
            // 售价范围
            String[] list = jspPage.getValue(buff, "list").trim().split("-");
            // 库存不等于零
            boolean stock = Boolean.parseBoolean(jspPage.getValue(buff, "stock"));
            // 创建引用表单
            UIForm form1 = new UIForm(jspPage.getContent());
            // The form posts back to this page. Hidden fields carry the active tab, the category
            // levels and the page number, so paging keeps the same criteria.
            form1.setAction("TFrmPartCatalog");
            form1.addHidden("pattern", pattern);
            form1.addHidden("class1", class1);
            form1.addHidden("class2", class2);
            form1.addHidden("class3", class3);
            // A null pageno is posted as "1". After a submit, pageno has already been reset to "1"
            // above.
            form1.addHidden("pageno", pageno == null ? "1" : pageno);
            Block308 block308 = new Block308(form1);
            // The three sheet titles are also the values of pattern that choose which criteria are
            // applied below.
            block308.addSheet(new String[]{"品牌", "类别", "其他"});
            if ("".equals(pattern)) {
                // With no remembered tab, the first sheet, 品牌, becomes the default.
                pattern = block308.getSheetTitle(0);
            }
            block308.setDefaultChoice(pattern);
            jspPage.addScriptCode(html -> {
                // The tab script opens the sheet chosen as default, so the active tab matches the
                // pattern used for the query.
                html.println("tabs_init('%s');", block308.getDefaultChoice());
                html.println("block903_init();");
            });
            // 品牌
            Block903 block2 = new Block903(block308.getSheet("品牌"));
            // Block903 reads a data set whose head "id" names the input to fill. Each row holds
            // Name, Value and current.
            DataSet brands = new DataSet();
            brands.head().setValue("id", "brand");
            List<String> brandList = getBrands();
            for (String brarnd : brandList) {
                // Name, Value and current all hold the brand name, so the chosen brand is posted
                // as plain text.
                brands.append().setValue("Name", brarnd);
                brands.setValue("Value", brarnd);
                brands.setValue("current", brarnd);
            }
            block2.getInput().setName("brand");
            block2.getInput().setValue(brand);
            block2.getInput().setPlaceholder("请选择品牌");
            block2.setData(brands);
            // 品牌搜索框
            Block104 block104_1 = new Block104(block308.getSheet("品牌"));
            block104_1.getInput().setName("searchBox");
            block104_1.getInput().setValue(searchText);
            block104_1.getInput().setAutofocus(true);
            block104_1.getInput().setPlaceholder("请输入品名或规格进行搜索");
            block104_1.getSubmit().setName("submit");
            block104_1.getSubmit().setValue("search");
            // 类别
            String brandField = "";
            for (String b : brandList) {
                brandField += String.format("%s,", b);
            }
            if (brandList.size() > 0) {
                brandField = brandField.substring(0, brandField.length() - 1);
            }

            // Category documents are read from MongoDB for this company, limited to the brands
            // returned by getBrands, and sorted by it_ ascending.
            MongoCollection<Document> collection = MongoConfig.getDatabase().getCollection(MongoTable.getPartClass());
            Bson filter = Filters.and(Filters.eq("corpNo_", getCorpNo()), Filters.in("brand_", brandList));
            ArrayList<Document> mongo = collection.find(filter).sort(Sorts.ascending("it_")).into(new ArrayList<>());

            Block903 block903 = new Block903(block308.getSheet("类别"));
            DataSet partClass = new DataSet();
            partClass.head().setValue("id", "class1,class2,class3");
            // The input shows the deepest level that is filled: "c1->c2->c3", "c1->c2", or just
            // class1.
            if (class3 != null && !"".equals(class3)) {
                block903.getInput().setValue(String.format("%s->%s->%s", class1, class2, class3));
            } else if (class2 != null && !"".equals(class2)) {
                block903.getInput().setValue(String.format("%s->%s", class1, class2));
            } else {
                block903.getInput().setValue(class1);
            }
            block903.getInput().setPlaceholder("请选择商品大类");
            // 处理mongodb数据
            if (mongo.size() > 0) {
                // First pass: one row per distinct class1_, with locate used to skip names already
                // added.
                for (Document item : mongo) {
                    if (!partClass.locate("Name", item.getString("class1_"))) {
                        partClass.append();
                        partClass.setValue("Name", item.getString("class1_"));
                        partClass.setValue("current", item.getString("class1_"));
                        partClass.setValue("Value", item.getString("class1_"));
                    }
                }

                partClass.first();
                // Second pass: for each top-level row, every Mongo document with the same class1_
                // adds its class2_ as a child. The children are kept as JSON in the Children
                // field.
                while (partClass.fetch()) {
                    String c1 = partClass.getString("Name");
                    for (Document item : mongo) {
                        if (item.getString("class1_").equals(c1)) {
                            String c2 = item.getString("class2_");
                            if (!"(空)".equals(c2) && !"".equals(c2)) {
                                DataSet classList2 = new DataSet();
                                // Children already stored on this row are loaded first, so class2
                                // entries from several documents are merged into one list instead
                                // of overwriting each other.
                                if (partClass.current().hasValue("Children")) {
                                    classList2.setJson(partClass.getString("Children"));
                                }
                                // A class2 name already present is not added again. Its class3
                                // list is therefore taken from the first document that names it.
                                if (!classList2.locate("Name", c2)) {
                                    classList2.append().setValue("Value", c2);
                                    classList2.setValue("Name", c2);
                                    classList2.setValue("current", String.format("%s->%s", c1, c2));

                                    // 小类处理
                                    Set<Object> c3 = (new LinkedHashSet(item.getList("class3_", Object.class)));
                                    if (c3.size() > 0) {
                                        DataSet classList3 = new DataSet();
                                        for (Object obj : c3) {
                                            // The placeholder "(空)" and empty names are skipped at
                                            // this level too, and each child's current value holds
                                            // the full "c1->c2->c3" path.
                                            if (!"(空)".equals(obj) && !"".equals(obj)) {
                                                classList3.append().setValue("Value", obj);
                                                classList3.setValue("Name", obj);
                                                classList3.setValue("current", String.format("%s->%s->%s", c1, c2, obj));
                                            }
                                        }
                                        classList2.setValue("Children", classList3.json());
                                    }
                                }
                                // The merged child list is written back to the class1 row even
                                // when this document added nothing new.
                                partClass.setValue("Children", classList2.json());
                            }
                        }
                    }
                }
            }
            block903.setData(partClass);
            // 类别搜索框
            Block104 block104_2 = new Block104(block308.getSheet("类别"));
            // Each tab has its own search box, all named searchBox, so the text is submitted from
            // whichever tab is open.
            block104_2.getInput().setName("searchBox");
            block104_2.getInput().setValue(searchText);
            block104_2.getInput().setAutofocus(true);
            block104_2.getInput().setPlaceholder("请输入品名或规格进行搜索");
            block104_2.getSubmit().setName("submit");
            block104_2.getSubmit().setValue("search");
            // 仓别
            Block903 block3 = new Block903(block308.getSheet("其他"));
            DataSet wcDs = new DataSet();
            wcDs.head().setValue("id", "cwCode");
            // On a phone, getAllCW adds no "all warehouses" entry. The list holds only the
            // service's warehouses, with name and code both equal to CWCode_.
            List<CWCode_Recoder> CWCode_list = this.getAllCW("");
            for (CWCode_Recoder item : CWCode_list) {
                wcDs.append().setValue("Name", item.getName());
                wcDs.setValue("Value", item.getName());
                wcDs.setValue("current", item.getName());
            }
            block3.getInput().setName("cwCode");
            block3.getInput().setValue(cwCode);
            block3.getInput().setPlaceholder("请选择仓别");
            block3.setData(wcDs);
            // 进货价
            Block108 block1 = new Block108(block308.getSheet("其他"));
            block1.getLabel().setText("商品进价：");
            block1.getInput().setValue(inUP);
            block1.getInput().setName("inUP");
            // 售价范围
            Block108 block5 = new Block108(block308.getSheet("其他"));
            block5.getLabel().setText("售价范围：");
            // The raw range text, such as "10 - 20", is shown again so the user can edit it.
            block5.getInput().setValue(jspPage.getValue(buff, "list"));
            block5.getInput().setPlaceholder("起始售价 - 截止售价");
            block5.getInput().setName("list");
            // 库存不等于零
            Block130 block7 = new Block130(block308.getSheet("其他"));
            block7.getLabel().setText("库存不等于零");
            // The checkbox posts "true" when ticked, which Boolean.parseBoolean above turns back
            // into the stock flag.
            block7.getCheckBox().setValue("true");
            block7.getCheckBox().setName("stock");
            block7.getCheckBox().setChecked(stock);
            // 搜索框页面-其他
            Block104 block104_3 = new Block104(block308.getSheet("其他"));
            block104_3.getInput().setName("searchBox");
            block104_3.getInput().setValue(searchText);
            block104_3.getInput().setAutofocus(true);
            block104_3.getInput().setPlaceholder("请输入品名或规格进行搜索");
            block104_3.getSubmit().setName("submit");
            block104_3.getSubmit().setValue("search");
            // 构造检索条件
            DataRow head = new DataRow();
            // 查询型号
            head.setValue("Classify_", 1);
            // Search text applies on any tab. The other criteria depend on which tab was active
            // when the form was posted.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 商品搜索
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }

                // For example, with pattern 类别 a remembered brand is ignored, and only Class1_ to
                // Class3_ and the search text constrain the download.
                if ("品牌".equals(pattern)) {
                    // 品牌
                    if (!"".equals(brand) && !"*".equals(brand)) {
                        head.setValue("Brand_", brand);
                    }
                }
                // 类别
                else if ("类别".equals(pattern)) {
                    if (!"".equals(class1)) head.setValue("Class1_", class1);
                    if (!"".equals(class2)) head.setValue("Class2_", class2);
                    if (!"".equals(class3)) head.setValue("Class3_", class3);
                }
                // 其他
                else if ("其他".equals(pattern)) {
                    // 仓别
                    if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                        head.setValue("CWCode_", cwCode);
                    }
                    // 商品进价
                    if (!"".equals(inUP)) {
                        head.setValue("InUP_", inUP);
                    }
                    // 售价范围
                    if (list != null && list.length > 1) {
                        // The same split rule as the PC page applies, so "10 - 20" becomes From
                        // "10" and To "20", and a single number sends no range.
                        head.setValue("ListUP_From", list[0].trim());
                        head.setValue("ListUP_To", list[1].trim());
                    }
                    // 库存不等于零
                    if (stock) {
                        head.setValue("Stock_", 0);
                    }
                }
            } else {
                // With neither submit nor pageno, the service returns its top-product view.
                head.setValue("PartViewTop_", true);
            }
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Rendering is done in showProduct, which also sets the no-results message. The head
            // message below, if present, replaces it.
            this.showProduct(jspPage, dataOut);
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            // This adds the help content registered for TFrmPartInfo to the phone toolbar.
            PageHelp.get(toolbar, "TFrmPartInfo");
            // 上方购物栏数量
            ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
            // As on the PC page, a failed cart lookup is reported, and the count is still written
            // from that call's dataOut.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
            }
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.PC, "PC0000", svr1.dataOut().size());
        }
        // 返回jspPage
        return jspPage;
    }

    /**
     * Returns the brand names from the SCM brand search in service order. Any service failure is
     * raised as WorkingException, so callers get no partial list.
     */
    private List<String> getBrands() throws WorkingException {
        List<String> items = new ArrayList<>();
        ServiceSign svr = ScmServices.TAppSCMBrand.Search_Brand.callLocal(this, DataRow.of("i", 0));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            items.add(ds.getString("Brand_"));
        }
        return items;
    }

    /**
     * Maps the current page of rows into DataRow copies and fills in images. It then builds one
     * Block401 per product inside the Board1 group box, with labels, links, stock, price and an
     * add-to-cart button.
     */
    private void showProduct(UICustomPage jspPage, DataSet dataOut) {
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        // copyValues copies each source row into a fresh DataRow, so the image changes below do
        // not touch dataOut.
        if (items.map(getRequest(), DataRow.class, (obj, row) -> {
            DataRow item = (DataRow) obj;
            item.copyValues(row);
        }, true) == 0) {
            jspPage.setMessage("暂无该种类商品，请重新选择条件进行搜索！");
        }

        jspPage.addScriptFunction(html -> {
            // The page size goes to the script as pageSize, for its paging logic.
            html.println("var pageSize=%d;", items.getPages().getPageSize());
        });

        // The company's book image, or the BLOCK301_LEFT fallback, is the default picture for
        // every product without a Mongo main image.
        String bookImg = AdminTools.getBookImage(this, getCorpNo(), ImageConfig.BLOCK301_LEFT());
        // 图片赋予
        for (DataRow item : items.getList()) {
            // The default is set first. The Mongo lookup below overrides it only when the document
            // has at least one main image.
            item.setValue("ImgUrl_", bookImg);

            MongoQuery mongo = new MongoQuery(this);

            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), item.getString("Code_"));
            mongo.open();
            if (!mongo.eof()) {
                List<Object> mainImages = mongo.assignList("mainImages_");
                String filename = "";
                if (mainImages != null && mainImages.size() > 0) {
                    // 取第一张主图
                    for (Object fileUrl : mainImages) {
                        filename = (String) fileUrl;
                        break;
                    }
                    if (filename.startsWith("http://")) {
                        filename = "https://" + filename.substring(7);
                    }
                    item.setValue("ImgUrl_", filename);
                }
            }
        }
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setId("Board1");
        for (DataRow item : items.getList()) {
            Block401 bk102 = new Block401(box);
            // 销售状态
            UISpan img = null;
            int sales = item.getInt("SalesStatus_");
            // A status above 0 creates a sales label. A code above 4 creates the span without any
            // text.
            if (sales > 0) {
                img = new UISpan();
                img.setRole("sales");
                if (sales == 1)
                    img.setText("新品");
                else if (sales == 2)
                    img.setText("热销");
                else if (sales == 3)
                    img.setText("特价");
                else if (sales == 4)
                    img.setText("经典");
            }
            // 型号
            UISpan classify = null;
            if (item.getInt("Classify_") == 1) {
                classify = new UISpan();
                classify.setRole("sales");
                classify.setText("型号");
            }
            if (item.hasValue("ImgUrl_"))
                bk102.getProduct().setSrc(item.getString("ImgUrl_"));

            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", item.getString("Code_"));
            url.putParam("tb", TBType.PC.name());
            // Tapping the image goes through pageControl.saveHistory with the product-detail URL,
            // so the catalogue can be returned to.
            bk102.getProduct().setOnclick("pageControl.saveHistory(\""+url.getUrl()+"\")");
            String linkurl = "";
            // A non-empty ReadmeUrl_ adds a store icon linking to that URL in a new window. The
            // URL is HTML-escaped for the href attribute.
            if (!"".equals(item.getString("ReadmeUrl_"))) {
                UIImage linkImg = new UIImage();
                linkImg.setSrc(ImageConfig.TAOBAO());
                UrlRecord url1 = new UrlRecord();
                url1.setSite(item.getString("ReadmeUrl_"));
                linkurl = String.format("<a href=\"%s\" target=\"_blank\">%s</a>", escapeHtml(url1.getUrl()), linkImg);
            }
            // The title joins the optional sales and model labels, the store link, and an escaped
            // PartInfo link whose text is "desc,spec".
            bk102.setTitle("%s%s %s<a href=\"PartInfo?code=%s\">%s,%s</a>", img != null ? img.toString() : "", classify != null ? classify.toString() : "", linkurl, escapeHtml(item.getString("Code_")), escapeHtml(item.getString("Desc_")), escapeHtml(item.getString("Spec_")));

            // An empty Stock_ is shown as 0 followed by the unit.
            if (!"".equals(item.getString("Stock_"))) {
                bk102.getDescribe().setText(String.format("库存量: %s %s", item.getString("Stock_"), item.getString("Unit_")));
            } else {
                bk102.getDescribe().setText(String.format("库存量: 0 %s", item.getString("Unit_")));
            }
            // 售价，型号商品按原文显示
            if (!(item.getInt("Classify_") != 1)) {
                // Model items show ListUP_ as raw text. Other items show it as a number through
                // getDouble with the -2 argument.
                bk102.getRemark().setText(String.format("售价：<i>%s</i>", item.getString("ListUP_")));
            } else {
                bk102.getRemark().setText(String.format("售价：<i>%s</i>", item.getDouble("ListUP_", -2)));
            }
            // 进货为 0 或型号商品隐藏
            if (!(item.getDouble("OriUP_") == 0 || item.getInt("Classify_") != 0)) {
                // The button reads 加入购物车 only for non-model items with a non-zero OriUP_.
                // Otherwise it gets the hiddenButton role.
                bk102.getButton().setText("加入购物车");
            } else {
                bk102.getButton().setRole("hiddenButton");
            }
            // The onclick and value are set in both cases. The part code passes through escapeJs
            // because it sits inside a quoted JavaScript argument.
            bk102.getButton().setOnclick(String.format("addPartCode('%s', false, '%s')", escapeJs(item.getString("Code_")), TBType.PC.name()));
            bk102.getButton().setValue(item.getString("Code_"));
        }
    }

    /**
     * Builds the warehouse list for the search inputs. On non-phone clients it starts with an
     * empty-code "all" entry, and a failed service call throws WorkingException.
     */
    public List<CWCode_Recoder> getAllCW(String cwCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = null;
        if (!getClient().isPhone()) {
            item = new CWCode_Recoder("", "所有仓别");
            items.add(item);
        }
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // Code and display name are both the CWCode_ value.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // Only the entry whose code equals cwCode is marked selected. The empty argument used
            // in this file selects none of the service rows.
            if (ds.getString("CWCode_").equals(cwCode)) {
                item.setSelected(item.getCode().equals(cwCode));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Builds the top-level class list with a leading "*" entry, 所有大类, followed by one entry per
     * name from the central class service. Both code and name are that name.
     */
    public static List<Class1Record> getClass1(IHandle handle, String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        Class1Record item = new Class1Record("*", "所有大类");
        items.add(item);

        // This call is remote and uses a CenterToken made from the given handle, unlike the local
        // service calls elsewhere in this form.
        ServiceSign svr = AdminServices.SvrPartClass.GetNameList.callRemote(new CenterToken(handle));
        if (svr.isFail()) {
            // On failure, the message comes from the service's dataOut and is raised as
            // WorkingException.
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new Class1Record(ds.getString("Name_"), ds.getString("Name_"));
            if (ds.getString("Name_").equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * 自定义列表
     */
    public IPage setCustomGrid() {
        // The custom-grid setup is handed to CustomGridPage and tied to the TFrmPartInfo page and
        // its setCustomGrid action.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPartInfo", "商品资料维护");
        page.setOwnerPage("TFrmPartInfo");
        page.setAction("TFrmPartInfo.setCustomGrid");
        page.call();
        return page;
    }

    // 商品详情页加入购物车的商品，经选择页交给 appendBody；返回单据带上购物车单号（手机版 detail_phone 要它）
    public IPage selectProduct() {
        SelectPage gather = SelectPageFactory.get(this, "TFrmPartCatalog.selectProduct");
        // After a selection, the page returns to the PC cart detail with tbNo PC0000.
        gather.setOwnerPage("TFrmPartCatalog.detail?tbNo=PC0000");
        return gather.execute();
    }

    // 更新购物车中单据信息
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        // 取出购物车商品明细
        ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
        // The cart rows are loaded first. Each chosen product is then downloaded, merged into or
        // appended to the cart, and the whole set is saved with one modify call. Any failure adds
        // a message and returns before that save, so no changes are written.
        if (svr1.isFail()) {
            sh.addMessage(svr1.message());
            return;
        }
        DataSet shop = svr1.dataOut();
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean spareStatus = item.isSpare();
            // 根据商品代号取出商品信息，并追加至购物车商品明细中
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            // A failed lookup for any one part code stops the whole batch, including parts already
            // merged in memory.
            if (svr.isFail()) {
                sh.addMessage(String.format("商品料号 %s 查询不到", partCode));
                return;
            }
            DataSet dataOut = svr.dataOut();
            // For example, with BoxSales_ true and BoxNum_ 12, a request for 2 becomes a quantity
            // of 24.
            double rate1 = dataOut.getDouble("BoxNum_");
            if (dataOut.getBoolean("BoxSales_")) {
                // 整箱销售判断，按整箱出货时，商品数量按箱数*包装量计算
                num *= rate1;
            }
            // 一张订单不能存在相同的商品货号，若发现相同的则直接增加数量实现合并
            if (shop.locate("PartCode_;IsFree_", partCode, spareStatus)) {
                // 根据前面是否赠品status
                shop.setValue("Num_", shop.getDouble("Num_") + num);
                // A row matching both part code and free-item status gains the new quantity. For
                // example, 5 plus 3 gives 8, and for a free row SpareNum_ follows the new total.
                shop.setValue("SpareNum_", spareStatus ? shop.getDouble("Num_") : 0);
            } else {
                // 追加新的商品货号
                shop.append();
                // The listed fields are copied from the downloaded row. The prices are then set
                // separately, with the list price stored as GoodUP_ and the discount starting at
                // 1.
                shop.copyRecord(dataOut.current(), new String[]{"UID_", "Desc_", "Spec_", "Unit_", "Unit1_", "UPControl_", "BoxSales_", "CWCode_"});
                shop.setValue("GoodUP_", dataOut.getDouble("ListUP_"));
                shop.setValue("OriUP_", dataOut.getDouble("OriUP_"));
                shop.setValue("Discount_", 1);
                shop.setValue("Num_", num);
                shop.setValue("Rate1_", dataOut.getDouble("BoxNum_"));
                shop.setValue("SpareNum_", spareStatus ? shop.getDouble("Num_") : 0);
                // IsFree_ is derived from SpareNum_, so a free row with quantity 0 would be stored
                // as not free.
                shop.setValue("IsFree_", shop.getDouble("SpareNum_") > 0);
                shop.setValue("PartCode_", partCode);
                shop.setValue("CurStock_", dataOut.getDouble("Stock_"));
            }
            // 最后更新改行的其它信息
            if (shop.getBoolean("IsFree_")) {
                // Free rows have no amount. Other rows get the purchase price times the row's
                // total quantity, for example 2.5 × 8 = 20.
                shop.setValue("OriAmount_", 0);
            } else {
                shop.setValue("OriAmount_", dataOut.getDouble("OriUP_") * shop.getDouble("Num_"));
            }
            if (shop.getDouble("Rate1_") == 0) {
                // A zero pack size is replaced by 1 before the division below, so Num1_ never
                // divides by zero.
                shop.setValue("Rate1_", 1);
            }
            // Num1_ is the number of packs; for example, Num_ 24 with Rate1_ 12 gives 2.
            shop.setValue("Num1_", shop.getDouble("Num_") / shop.getDouble("Rate1_"));
        }
        // 更新购物车信息
        ServiceSign svr2 = PdmServices.TAppPartCatalog.modify.callLocal(this, shop);
        // The whole cart data set, including the merged and appended rows, is saved in one call.
        if (svr2.isFail()) {
            sh.addMessage(svr2.message());
            return;
        }
        // 写出结果
        sh.addMessage(String.format("已添加商品至订单 %s", "PC0000"));
        // Success sets the result and the row count on the handle, and then updates the cart badge
        // with the same count.
        sh.setResult(true);
        sh.setNum(shop.size());

        // 修改购物车数量
        ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
        shopping.write(TBType.PC, "PC0000", shop.size());
    }

    /**
     * Pc方的商品明细
     */
    public IPage detail() {
        // The PC cart page lists every cart row in an editable grid with totals in the sidebar. 保存
        // posts the grid to saveData, and 生成单据 runs selectTran.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartCatalog", "商品目录");
        header.setPageTitle("购物车明细");
        // 页脚栏位
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:updateData('TFrmPartCatalog.saveData')");
        footer.addButton("生成单据", "javascript:selectTran()");

        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/base/product/TFrmPartCatalog-2.js");
        jspPage.addCssFile("css/product-li-phone.css");

        // This buffer key is also used by detail_phone, so a one-shot msg stored under it shows on
        // whichever of the two pages opens next.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartCatalog.detail")) {
            LocalService svr1 = new LocalService(this, PdmServices.TAppPartCatalog.getShoppingDetail.id());
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // 汇总栏
            SumRecord sum = new SumRecord(dataOut);
            // Sums of Num_ and OriAmount_ over all cart rows feed the 总数量 and 总金额 items in the
            // toolbar.
            sum.addField("Num_", "OriAmount_");
            sum.run();

            // 获取商品图片
            for (DataRow item : dataOut) {
                // One MongoDB lookup per cart row replaces ImgUrl_ with the first main image,
                // upgraded from http to https. Rows without one keep what the service returned.
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getPartInfo());
                mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), item.getString("PartCode_"));
                mongo.open();

                if (!mongo.eof()) {
                    String imgUrl = "";
                    List<Object> mainImages = mongo.assignList("mainImages_");
                    if (mainImages != null && mainImages.size() > 0) {
                        // 取第一张主图
                        for (Object fileUrl : mainImages) {
                            imgUrl = (String) fileUrl;
                            break;
                        }
                        if (imgUrl.startsWith("http://")) {
                            imgUrl = "https://" + imgUrl.substring(7, imgUrl.length());
                        }
                        item.setValue("ImgUrl_", imgUrl);
                    }
                }
            }
            // The cursor is rewound after the image loop before the grid reads the set.
            dataOut.first();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the whole cart on one grid page.
            grid.getPages().setPageSize(10000);
            // 序号
            new ItField(grid);
            new StringField(grid, "", "UID_", 0);
            // 商品图片
            StringField col17 = new StringField(grid, "商品图片", "ImgUrl_", 5);
            col17.createText((record, html) -> {
                String url = record.getString("ImgUrl_");
                if (!"".equals(url)) {
                    UIImage image = new UIImage();
                    image.setSrc(url);
                    image.setWidth("100");
                    image.setHeight("100");
                    image.output(html);
                } else {
                    html.print("");
                }
            });
            // 商品代号
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            // 仓别
            StringField col2 = new StringField(grid, "仓别", "CWCode_", 4);
            col2.setOnclick("selectCWCode(this)");
            // PartCode_ is added to the warehouse editor's data fields, so selectCWCode can tell
            // which part the chosen warehouse belongs to.
            col2.getEditor().getDataField().add("PartCode_");
            // 包装量
            new DoubleField(grid, "包装量", "Rate1_", 3);
            // 件数
            DoubleField col3 = new DoubleField(grid, "件数", "Num1_", 3);
            // Editing packs, quantity or the free flag calls onGridEdit, so the page can recompute
            // before saving.
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(false);
            // 数量
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 3);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(false);
            // 标准价
            new DoubleField(grid, "标准价", "GoodUP_", 3);
            // 折数
            new DoubleField(grid, "折数", "Discount_", 3);
            // 单价
            new DoubleField(grid, "单价", "OriUP_", 3);
            // 金 额
            new DoubleField(grid, "金额", "OriAmount_", 3);
            // 赠 品
            BooleanField col5 = new BooleanField(grid, "赠品", "IsFree_", 3);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(false);
            jspPage.add("grid", grid);

            // 右侧帮助
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            // The help text states the rule saveData applies: a row saved with quantity 0 is
            // deleted.
            section1.addLine("若购物车商品数量为0，表示您不需要该商品，系统会自动删除数量为0的商品");
            // 相关操作
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("相关操作");
            section2.addUrl().setName("商品目录").setSite("TFrmPartCatalog");
            // 汇总栏
            UISheetLine section3 = new UISheetLine(toolbar);
            section3.setCaption("数据合计");
            // The totals get the ids totalNum and totalAmount so scripts can refresh them after
            // edits.
            new StrongItem(section3).setName("总数量").setValue(sum.getDouble("Num_", -2)).setId("totalNum");
            new StrongItem(section3).setName("总金额").setValue(sum.getDouble("OriAmount_", -2)).setId("totalAmount");
            String msg = jspPage.getValue(buff, "msg");
            // The stored message is shown once and then cleared.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 修改购物车数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The cart badge is set to the number of cart rows shown.
            shop.write(TBType.PC, "PC0000", dataOut.size());
        }
        // 返回jspPage
        return jspPage;
    }

    /**
     * M的商品明细
     */
    public IPage detail_phone() {
        // The phone cart page lists each row as a Block402 with plus and minus quantity controls.
        // It needs a tbNo in the buffer and stops with a message when that is missing.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartCatalog", "商品目录");
        header.setPageTitle("购物车明细");
        // 页脚栏位
        UIFooter footer = jspPage.getFooter();
        // On the phone, 保存 calls saveShopping instead of posting the grid to saveData.
        footer.addButton("保存", "javascript:saveShopping()");
        footer.addButton("生成单据", "javascript:selectTran()");

        jspPage.addScriptFile("js/pur/de/TFrmPartCatalog.js");
        jspPage.addScriptFile("js/base/product/TFrmPartCatalog-2.js");
        jspPage.addCssFile("css/product-li-phone.css");
        // 右侧帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("若购物车商品数量为0，表示您不需要该商品，系统会自动删除数量为0的商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartCatalog.detail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty tbNo means the buffer holds no cart number, so the page stops before
            // loading the cart.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的在线采购单单号！");
                return jspPage;
            }
            LocalService svr1 = new LocalService(this, PdmServices.TAppPartCatalog.getShoppingDetail.id());
            if (!svr1.exec()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            // 汇总栏
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            // 图片赋予
            String bookImg = AdminTools.getBookImage(this, getCorpNo(), ImageConfig.BLOCK301_LEFT());
            for (DataRow item : dataOut) {
                item.setValue("ImgUrl_", bookImg);

                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getPartInfo());
                mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), item.getString("PartCode_"));
                mongo.open();

                if (!mongo.eof()) {
                    String imgUrl = "";
                    List<Object> mainImages = mongo.assignList("mainImages_");
                    if (mainImages != null && mainImages.size() > 0) {
                        // 取第一张主图
                        for (Object fileUrl : mainImages) {
                            imgUrl = (String) fileUrl;
                            break;
                        }
                        if (imgUrl.startsWith("http://")) {
                            imgUrl = "https://" + imgUrl.substring(7, imgUrl.length());
                        }
                        item.setValue("ImgUrl_", imgUrl);
                    }
                }
            }
            // 返回view
            jspPage.add("dataset", dataOut);
            // The data set and tbNo are also passed to the view by name, besides the blocks built
            // below.
            jspPage.add("tbNo", tbNo);
            // The totals text is shown in a Block105 title with id totalNum, which the script
            // fixes at the top of the page.
            String totalText = String.format("总数量：%s　总金额：%s", sum.getDouble("Num_", -2), sum.getDouble("OriAmount_", -2));
            Block105 bk106 = new Block105(jspPage.getContent());
            bk106.getTitle().setText(totalText);
            bk106.getTitle().setId("totalNum");
            UIInputText input = new UIInputText();
            // A hidden input with id tbNo passes the cart number to the page scripts.
            input.setStyle("display: none;").setValue(tbNo).setId("tbNo");
            jspPage.getContent().addComponent(input);
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            box.setId("Board1");
            jspPage.addScriptCode(html -> {
                // The summary bar is pinned above the list, and the list gets a 3em top margin so
                // the bar does not cover its first row.
                html.println("$('.block105').css({'position':'fixed','width':'100%',");
                html.println("'z-index':'110','margin-top':'-3em'});");
                html.println("$('#%s').css({'margin-top':'3em'});", box.getId());
            });

            // An empty cart shows a hint with a link back to the catalogue. A non-empty cart gets
            // a 返回 footer button.
            if (dataOut.eof()) {
                Block901 block = new Block901(box);
                block.addLine("当前单据购物车为空。");
                block.addLine("您可以点击 <a href='TFrmPartCatalog'>商品目录</a> 前往进行选购！");
            } else {
                footer.addButton("返回", "TFrmPartCatalog");
            }

            dataOut.first();
            for (Iterator<DataRow> iterator = dataOut.iterator(); iterator.hasNext(); ) {
                DataRow record = iterator.next();
                String partCode = record.getString("PartCode_");
                Block402 block402 = new Block402(box);
                String flag = "";

                // 优先显示促销
                if (!"".equals(record.getString("SPNo_"))) {
                    // A promotion number takes priority: the block's role becomes the SPNo_ value
                    // and it gets a 促销 label. A box-sale flag on the same row is then ignored.
                    String spNo = record.getString("SPNo_");
                    block402.setRole(spNo);
                    block402.setDataName("sales");
                    UISpan spImg = null;
                    spImg = new UISpan();
                    spImg.setRole("sales");
                    spImg.setText("促销");
                    flag = spImg.toString();
                } else if (record.getBoolean("BoxSales_")) {
                    // Box-sale rows pass their pack size as JSON, so the quantity script can work
                    // in whole packs.
                    block402.setRole("boxSales");
                    block402.setDataName("boxsales");
                    block402.setDataJson(String.format("{\"rate1\":\"%s\"}", record.getDouble("Rate1_")));
                }

                // 赠品部分
                if (record.getDouble("SpareNum_") > 0) {
                    // A row with a positive SpareNum_ gets an extra 赠 label after any promotion
                    // label.
                    UISpan img = null;
                    img = new UISpan();
                    img.setRole("spare");
                    img.setText("赠");
                    flag += img.toString();
                }

                block402.setTitle(String.format("%s %s,%s", flag, escapeHtml(record.getString("Desc_")), escapeHtml(record.getString("Spec_"))));
                if (record.hasValue("ImgUrl_"))
                    block402.getProduct().setSrc(record.getString("ImgUrl_"));

                UrlRecord spUrl = new UrlRecord();
                spUrl.setSite("TFrmTranSP.productDetail");
                spUrl.putParam("partCode", partCode);
                spUrl.putParam("tb", TBType.PC.name());
                // The product-detail URL is JavaScript-escaped because it sits inside a
                // single-quoted location.href string.
                block402.getProduct().setOnclick("location.href='" + escapeJs(spUrl.getUrl()) + "'");
                block402.getInput().setName("num");
                block402.getInput().setValue(record.getString("Num_"));
                // The quantity input's id is the row's UID_. count(this, 1) and count(this, -1)
                // step the quantity, and typing calls count(this).
                block402.getInput().setOninput("count(this)");
                block402.getInput().setId(record.getString("UID_"));
                block402.getAdd().setOnclick("count(this,1)");
                block402.getDiff().setOnclick("count(this,-1)");
                block402.getDescribe().setText(String.format("库存: %s", record.getDouble("Stock_", -2)));

                // The purchase price and amount sit in spans with ids goodUP and oriAmount, which
                // the count script can update.
                block402.getRemark().setText(String.format("售价：%s&nbsp;进价：<span id='goodUP'>%s</span>&nbsp;金额：<span id='oriAmount'>%s</span>", record.getDouble("GoodUP_", -2), record.getDouble("OriUP_", -2), record.getDouble("OriAmount_", -2)));
            }

            // The one-shot message is shown and cleared, as on the PC cart page.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 修改购物车数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // The badge count uses the rows loaded here, even though the page itself works with
            // the tbNo read from the buffer.
            shop.write(TBType.PC, "PC0000", dataOut.size());
        }
        // 返回jspPage
        return jspPage;
    }

    /**
     * Pc方商品明细的保存
     *
     * @throws IOException
     */
    public String saveData() throws IOException {
        // Writes a ResultMessage straight to the response and returns null, so no page is
        // rendered.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The "data" parameter holds the edited grid rows as JSON, each identified by its UID_.
        dataSet.setJson(val);
        // 取得购物车中的数据
        LocalService svr1 = new LocalService(this, PdmServices.TAppPartCatalog.getShoppingDetail.id());
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // 数据覆盖
        FieldDefs defs = new FieldDefs();
        // Only these six fields are copied from the posted rows. Prices, part codes and other cart
        // values stay as the service returned them.
        for (String code : Arrays.asList("UID_", "Num_", "OriAmount_", "IsFree_", "Rate1_", "Remark_")) {
            defs.add(code);
        }
        dataSet.first();
        while (dataSet.fetch()) {
            // An unknown UID_ aborts the whole save with a message, and nothing is sent to the
            // modify service.
            if (!dataOut.locate("UID_", dataSet.getInt("UID_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("UID_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            if (dataSet.getDouble("Num_") == 0) {
                // A posted quantity of 0 deletes the matching cart row, which is the rule given in
                // the page help.
                dataOut.delete();
                continue;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            if (dataOut.getDouble("Rate1_") == 0) {
                // A pack size of 0 is replaced by 1, so the Num1_ division below cannot divide by
                // zero.
                dataOut.setValue("Rate1_", 1);
            }
            dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
            // Free rows keep their full quantity as SpareNum_ and an amount of 0. For paid rows,
            // the amount is recomputed as Num_ × OriUP_ through Utils.roundTo with -2, so a posted
            // OriAmount_ is overwritten.
            if (dataOut.getBoolean("IsFree_")) {
                dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                dataOut.setValue("OriAmount_", 0);
            } else {
                dataOut.setValue("SpareNum_", 0);
                dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
            }
        }
        // The changed cart, including deleted rows, is saved in one modify call. Its message
        // becomes the response on failure.
        ServiceSign svr = PdmServices.TAppPartCatalog.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Null becomes "". The five characters special in HTML text and attributes become entities;
     * for example, A&B "x" becomes A&amp;B &quot;x&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The builder starts at the input length, and each entity adds a few characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Every function id is passed straight to callDefault in the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
