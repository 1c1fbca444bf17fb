package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.PartinfoExtendEntity;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Maintenance form for product records. The page shown here lists products with their sync status
 * so selected ones can be pushed to a cloud-warehouse company.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "陈晨", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * Escapes the five HTML-special characters so record text can go into element content and into
     * both double- and single-quoted attributes. Null becomes an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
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

    /*
     * 商品同步至云仓
     * */
    public IPage csmSyncPart() throws WorkingException, DataQueryException {
        // 新建一个表单
        UICustomPage jspPage = new UICustomPage(this);

        // 表头设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("同步选中商品至云仓");

        // 页底设置
        UIFooter footer = jspPage.getFooter();
        // Both buttons submit form2. That id must stay in step with the form created below.
        footer.addButton("同步商品",
                "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        footer.addButton("修改商品",
                "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        // 设置全选按钮
        footer.setCheckAllTargetId("checkBoxName");

        // 当前登陆客户的配置
        int hide = TUserUPControl.upHide.ordinal();
        // A price group is shown unless the user's option equals the hidden setting. Each flag
        // decides whether its grid columns are created at all.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;

        // 定义缓存map: formId + cacheId
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // 缓存分页信息
            buff.setValue("partInfoPage", Utils.strToIntDef(this.getRequest().getParameter("pageno"), 1));

            // 页头基本设置
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                // These scripts run on load to set up row checking, row position and focus on the
                // search inputs.
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });

            UIFormHorizontal search = jspPage.createSearch(buff);
            // Classify_=1 is carried on every search submit.
            search.setAction("TFrmPartInfo.csmSyncPart?Classify_=1");

            // 云仓企业
            CodeNameField fdCsm = new CodeNameField(search, "云仓企业", "csmCorpNo");
            fdCsm.setPlaceholder("请点击选择云仓企业");
            fdCsm.setReadonly(true).setShowStar(true);
            fdCsm.setDialog("showCsmCorpNoDialog");

            // 商品搜索
            StringField fdSearchText = new StringField(search, "商品搜索", "searchText");
            fdSearchText.setAutofocus(true);
            StringField fdDesc = new StringField(search, "品名搜索", "desc");
            StringField fdSpec = new StringField(search, "规格搜索", "spec");
            // 品牌选择
            StringField fdBrand = new StringField(search, "商品品牌", "brand");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");

            // 商品大类
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 盘点仓
            OptionField fdCWCode = new OptionField(search, "分仓查询", "CWCode");
            // The same warehouse list fills both the stock-warehouse and the default-warehouse
            // options.
            List<CWCode_Recoder> stockCWList = getAllCW("");
            stockCWList.forEach(item -> {
                fdCWCode.put(item.getCode(), item.getName());
            });

            // 默认仓
            OptionField fdWHCode = new OptionField(search, "默认仓别", "WHCode");
            stockCWList.forEach(item -> {
                fdWHCode.put(item.getCode(), item.getName());
            });

            StringField fdInUP = new StringField(search, "商品进价", "inUP");
            // 售价范围
            StringField fdListUP = new StringField(search, "售价范围", "listUP");
            fdListUP.setPlaceholder("起始售价 - 截止售价");

            OptionField fdFileNum = new OptionField(search, "商品图片", "fileNum");
            fdFileNum.put("", "所有商品");
            fdFileNum.put("0", "无图片");
            fdFileNum.put("1", "有图片");

            OptionField fdAssortment = new OptionField(search, "型号类别", "Assortment");
            fdAssortment.put("", "请选择");
            fdAssortment.put("0", "普通");
            fdAssortment.put("1", "型号");

            OptionField fdSalesStatus = new OptionField(search, "销售类别", "SalesStatus");
            fdSalesStatus.put("", "所有类别");
            fdSalesStatus.put("0", "普通");
            fdSalesStatus.put("1", "新品");
            fdSalesStatus.put("2", "热销");
            fdSalesStatus.put("3", "特价");
            fdSalesStatus.put("4", "经典");

            StringField fdMaxRecord = new StringField(search, "载入笔数", "maxRecord");
            // Defaults the load size to 500. getInt(500) below falls back to the same value when
            // the input is empty.
            search.current().setValue(fdMaxRecord.getField(), 500);

            OptionField fdSynced = new OptionField(search, "同步状态", "Synced");
            fdSynced.put("", "全部");
            fdSynced.put("1", "已同步");
            fdSynced.put("2", "未同步");
            // Defaults to showing only products not yet synced.
            search.current().setValue(fdSynced.getField(), "2");

            BooleanField fdStock = new BooleanField(search, "库存不等于零", "stock");

            new ExpendField(search, "其他条件", "other");
            OptionField fdUsed = new OptionField(search.getExpender(), "商品状态", "used");
            fdUsed.put("", "未停用");
            fdUsed.put("2", "已停用");

            // 商品下架
            BooleanField fdLowerShelf = new BooleanField(search.getExpender(), "商品下架", "lowerShelf");

            // 上市年月
            StringField fdPushMonth = new StringField(search.getExpender(), "上市年月", "pushMonth");
            fdPushMonth.setPlaceholder("yyyyMM");
            // Year and month must be six digits, for example 202403.
            fdPushMonth.setPattern("\\d{4}\\d{2}");
            fdPushMonth.setDialog(DialogConfig.showYMDialog());

            // 查询账面库存范围
            StringField fdRangeStock = new StringField(search.getExpender(), "账面库存", "rangeStock");
            fdRangeStock.setPlaceholder("起始库存 ~ 截止库存");

            // 查询批发价范围
            StringField fdOutUP2 = new StringField(search.getExpender(), "批发范围", "outUP2");
            fdOutUP2.setPlaceholder("起始批发 ~ 截止批发");

            // 增加商品分类查询条件
            StringField fdObjType = new StringField(search, "商品分类", "objType");

            fdObjType.setHidden(true);

            String objType_re = this.getRequest().getParameter(fdObjType.getField());
            if (objType_re == null || "".equals(objType_re.trim())) {
                // 赋默认值
                search.current().setValue(fdObjType.getField(), "1003");
            } else {
                search.current().setValue(fdObjType.getField(), objType_re);
                search.getBuffer().setValue(fdObjType.getField(), objType_re);
            }

            // 建档日期区间
            StringField fdAppDateFrom = new StringField(search.getExpender(), "建档起始", "appDateFrom");
            fdAppDateFrom.setPlaceholder("yyyy-MM-dd");
            // The date inputs expect the yyyy-MM-dd form.
            fdAppDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateFrom.setDialog(DialogConfig.showDateDialog());

            StringField fdAppDateTo = new StringField(search.getExpender(), "建档截止", "appDateTo");
            fdAppDateTo.setPlaceholder("yyyy-MM-dd");
            fdAppDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateTo.setDialog(DialogConfig.showDateDialog());
            // 更新日期区间
            StringField fdUpdateDateFrom = new StringField(search.getExpender(), "更新起始", "updateDateFrom");
            fdUpdateDateFrom.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateFrom.setDialog(DialogConfig.showDateDialog());

            StringField fdUpdateDateTo = new StringField(search.getExpender(), "更新截止", "updateDateTo");
            fdUpdateDateTo.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateTo.setDialog(DialogConfig.showDateDialog());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 读取输入参数
            search.readAll();

            // 输出参数及默认值
            String desc = fdDesc.getString();   //品名搜索
            String spec = fdSpec.getString();   //规格搜索
            String brand = fdBrand.getString(); //商品品牌
            String[] partClass = fdPartClass.getString().split("->"); //商品大类
            String searchText = fdSearchText.getString();  //商品关键字搜索
            String cwCode = fdCWCode.getString();  //盘点仓库分仓
            String whCode = fdWHCode.getString(); //默认仓别
            String inUP = fdInUP.getString();  //商品进价
            int maxRecord = fdMaxRecord.getInt(500);    //搜索笔数
            String stock = fdStock.getString(); //库存筛选标记
            String used = fdUsed.getString(); //是否停用
            String pushMonth = fdPushMonth.getString(); //上市年月
            String objType = fdObjType.getString();//商品分类
            String appDateFrom = fdAppDateFrom.getString();
            String appDateTo = fdAppDateTo.getString();
            String updateDateFrom = fdUpdateDateFrom.getString();
            String updateDateTo = fdUpdateDateTo.getString();
            // The cloud-warehouse company is sent only when one was chosen, and it decides below
            // whether the remote check runs.
            String csmCorpNo = Objects.nonNull(fdCsm) ? fdCsm.getString() : "";
            // 同步状态
            String synced = fdSynced.getString();

            UrlMenu urlParent = null;

            // A category code longer than four characters gets a "back" link to the code without
            // its last four characters. For example, objType "10031001" links back to "1003". A
            // code of four characters or fewer has no parent link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff",
                        objType.substring(0, objType.length() - 4)));
            }

            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");

            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);

            // 未提交查询且未翻页时，只载入置顶数据
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                head.setValue("PartViewTop_", true);
            } else {
                // The category link submits "updateBuff", which stores the chosen category in the
                // user buffer.
                if ("updateBuff".equals(submit)) {
                    buff.setValue(fdObjType.getField(), objType);
                }

                head.setValue("Desc_", desc);
                head.setValue("Spec_", spec);

                // 是否停用
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // 品牌
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                // Splitting an empty class on "->" still yields one empty element, so Class1_ is
                // sent as an empty string. "A->B->C" fills all three levels. Anything past the
                // third level is ignored.
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                // 判断仓库，若查询全部则CW为空
                if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                    head.setValue("CWCode_", cwCode);
                }
                // 查询默认仓别
                if (!"".equals(whCode) && !"*".equals(whCode)) {
                    head.setValue("WHCode_", whCode);
                }
                // 上市年月
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }

                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }

                // 价格区间
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }
                // 售价范围
                String listUP = fdListUP.getString().trim();
                // The sale-price range is separated by "-", and only the first two parts are used.
                // For example, "10 - 20" sends From "10" and To "20". A single value with no
                // separator adds no price filter.
                String[] list = listUP.split("-");
                if (list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // 账面库存
                String rangeStock = fdRangeStock.getString().trim();
                // The stock and wholesale ranges use "~", not the "-" used for sale price, so the
                // separator must match each field's placeholder.
                String[] Stocks = rangeStock.split("~");
                if (Stocks.length > 1) {
                    head.setValue("Stock_From", Stocks[0].trim());
                    head.setValue("Stock_To", Stocks[1].trim());
                }
                // 批发范围
                String outUP2 = fdOutUP2.getString().trim();
                String[] outUP2s = outUP2.split("~");
                if (outUP2s.length > 1) {
                    head.setValue("OutUP2_From", outUP2s[0].trim());
                    head.setValue("OutUP2_To", outUP2s[1].trim());
                }

                // 库存不等于零
                if (!"".equals(stock)) {
                    // Any non-empty checkbox value sends Stock_ as 0. Only the key's presence
                    // carries the filter.
                    head.setValue("Stock_", 0);
                }

                if (!"".equals(appDateFrom)) {
                    head.setValue("AppDateFrom_", appDateFrom);
                }

                if (!"".equals(appDateTo)) {
                    head.setValue("AppDateTo_", appDateTo);
                }

                if (!"".equals(updateDateFrom)) {
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                }

                if (!"".equals(updateDateTo)) {
                    head.setValue("UpdateDateTo_", updateDateTo);
                }

                // 商品下架
                if (fdLowerShelf.getBoolean()) {
                    head.setValue("LowerShelf_", fdLowerShelf.getBoolean());
                }

                if (!"".equals(fdFileNum.getString())) {
                    head.setValue("FileNum_", fdFileNum.getString());
                }

                if (!"".equals(fdSalesStatus.getString())) {
                    head.setValue("SalesStatus_", fdSalesStatus.getString());
                }

                if (!"".equals(fdAssortment.getString())) {
                    head.setValue("Assortment", fdAssortment.getString());
                }

                // 云仓筛选
                if (!"".equals(csmCorpNo)) {
                    head.setValue("csmCorpNo", csmCorpNo);
                }
            }

            // Products are first loaded locally. A failure ends the page here with the service's
            // message, and no cloud-warehouse call is made.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 调用云仓快照接口
            if (!Utils.isBlank(head.getString("csmCorpNo"))) {
                // 获取云仓配置信息
                CsmAccessEntity csmAcc = EntityOne.open(this, CsmAccessEntity.class, where -> {
                            where.eq("csm_corp_no_", head.getString("csmCorpNo"));
                            where.eq("status_", CsmAccessEntity.AccessStatus.通过.ordinal());
                        })
                        .isEmptyThrow(() -> new DataQueryException("您当前未接入云仓，请联系相关人员"))
                        .get();

                RemoteToken config = new RemoteToken(this, csmAcc.getCsm_corp_no_());
                // 添加查询状态参数到output中
                svr.dataOut().head().setValue("synced", synced);
                svr.dataOut().head().setValue("net_corp_", getCorpNo());
                svr = StockServices.TAppPartStock.checkSyncPart.callRemote(config, svr.dataOut());
            } else {
                // Clearing keeps the grid and the loops below working on an empty set rather than
                // on unfiltered local rows.
                svr.dataOut().clear();
                jspPage.setMessage("请先选择云仓企业！");
            }

            DataSet dataOut = svr.dataOut();

            BatchCache<PartinfoExtendEntity> extend = EntityQuery.findBatch(this, PartinfoExtendEntity.class);

            // The category box collects the drill-down links built from the category rows.
            UIGroupBox levels = new UIGroupBox(jspPage);
            levels.setId("category");
            search.setLevelSide(levels);

            while (dataOut.fetch()) {
                // 单独为131001提供的功能
                if ("131001".equals(getCorpNo())) {
                    String code = dataOut.getString("Code_");
                    // 扩展资料中 I_id_ 为空的商品不显示
                    Optional<PartinfoExtendEntity> val = extend.get(code);
                    // Only rows that have an extend entry with an empty I_id_ are removed. A
                    // product with no extend entry at all passes the filter and stays in the list.
                    if (val.filter(i -> Utils.isEmpty(i.getI_id_())).isPresent()) {
                        dataOut.delete();
                        continue;
                    }
                }

                // Rows flagged IsType_ are category nodes, not products. Each becomes a drill-down
                // link in the category box and is then deleted, so the grid only lists products.
                boolean isType = dataOut.getBoolean("IsType_");
                if (isType) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff",
                            dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }

            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // The fetch loop above leaves the cursor past the last row, so it is moved back to the
            // first row before the grid renders the remaining records.
            dataOut.first();

            // 增加表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("PCode", "1003");
            form2.addHidden("categoryTag", "part");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service","");
            form2.addHidden("exportKey", "");

            // 商品输出内容表格
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 选择框
            AbstractField select = null;
            // Each checkbox carries the product code, which is what the sync buttons submit.
            select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(rs.getString("Code_")));
            });

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);

            // 放大分类内容
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                // The class levels are joined with "-", and empty second or third levels are
                // skipped.
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }
                html.print(escapeHtml(partClass1));
            });
            col2.setRole("partClass");

            StringField col11 = new StringField(grid, "商品编号", "Code_", 6);

            // 品名规格
            StringField col3 = new StringField(grid, "品名规格", "descSpec", 12);
            col3.setShortName("");
            col3.createText((record, html) -> {
                String descSpec = escapeHtml(record.getString("Desc_"));
                String partCode = record.getString("Code_");
                String spec_ = record.getString("Spec_");
                if (!"".equals(spec_)) {
                    spec_ = String.format("<font style=\"color: #666666;\">%s</font>", escapeHtml(spec_));
                }
                // 颜色标识
                // 获取当前记录的建档日期
                Datetime appdate = dataOut.getDatetime("AppDate_");
                // 获取当前系统时间
                FastDate now = new FastDate();
                // 计算两个时间的差值，并以相应的单元格格式显示
                int days = now.subtract(Datetime.DateType.Day, appdate);
                String colorCss = "oneMonth";
                String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                // Age bands by days since creation: up to 30 is oneMonth, 31 to 89 is threeMonth,
                // 90 to 364 is overThreeMonth, and 365 or more is overOneYear. For example, 30
                // days still counts as oneMonth.
                if (days > 30 && days < 90) {
                    colorCss = "threeMonth";
                    title = String.format("建档日期一至三个月(%s)", appdate);
                }
                if (days >= 90 && days < 365) {
                    colorCss = "overThreeMonth";
                    title = String.format("建档日期三个月至1年(%s)", appdate);
                }
                if (days >= 365) {
                    colorCss = "overOneYear";
                    title = String.format("建档日期大于1年(%s)", appdate);

                }
                html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);

                // 关联淘宝
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    // A product with a description link gets an icon that links out to it.
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                }

                // 商品下架标记
                UISpan lowerImg = null;
                // Products taken off the shelf get a "下架" badge in front of the name.
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    lowerImg = new UISpan();
                    lowerImg.setRole("salesStatus");
                    lowerImg.setText("下架");
                }

                // 销售状态
                int salesStatus = record.getInt("SalesStatus_");
                UISpan img = null;

                // Status codes 1 to 4 match the sales-status search options. Zero shows no badge.
                if (salesStatus > 0) {
                    img = new UISpan();
                    img.setRole("salesStatus");
                    if (salesStatus == 1) {
                        img.setText("新品");
                    } else if (salesStatus == 2) {
                        img.setText("热销");
                    } else if (salesStatus == 3) {
                        img.setText("特价");
                    } else if (salesStatus == 4) {
                        img.setText("经典");
                    }
                }
                // 型号标识
                UISpan classify = null;
                if (record.getInt("Classify_") > 0) {
                    classify = new UISpan();
                    classify.setRole("salesStatus");
                    // Classify_ 1 is labeled "型号" and 2 is labeled "子项". Other positive values
                    // create an empty badge.
                    if (record.getInt("Classify_") == 1) {
                        classify.setText("型号");
                    } else if (record.getInt("Classify_") == 2) {
                        classify.setText("子项");
                    }
                }

                UrlRecord url = new UrlRecord();
                // The product name link opens in a new window. The name itself was escaped above.
                url.setSite("PartInfo");
                url.setName(descSpec);
                url.putParam("code", partCode);
                url.setTarget("_blank");

                html.print("<a href=\"%s\" target=\"%s\">%s%s%s%s</a> %s",
                        url.getUrl(),
                        url.getTarget(),
                        lowerImg != null ? lowerImg.toString() : "",
                        img != null ? img.toString() : "",
                        classify != null ? classify.toString() : "",
                        url.getName(),
                        spec_);
            });

            StringField col4 = new StringField(grid, "单位", "Unit_", 2);
            col4.setAlign("center");

            // 增加英文列
            StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
            col13.createText((record, html) -> {
                // The English spec is appended after a full-width comma only when it is present.
                if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                    html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                } else {
                    html.print(escapeHtml(record.getString("EnDesc_")));
                }
            });

            AbstractField col5 = null;
            AbstractField col6 = null;
            if (showBottomUP) {
                col5 = new StringField(grid, "出厂价", "OutUP_", 3).setAlign("right");
                col5.createText((record, html) -> {
                    // Model rows (Classify_ 1) print the raw stored text. Other rows are formatted
                    // with at most four decimals and no trailing zeros, so 12.50 shows as 12.5.
                    if (record.getInt("Classify_") == 1) {
                        html.print(record.getString("OutUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("OutUP_")));
                    }
                });
            }
            if (showWholesaleUP) {
                col6 = new StringField(grid, "批发价", "OutUP2_", 3).setAlign("right");
                col6.createText((record, html) -> {
                    if (record.getInt("Classify_") == 1) {
                        html.print(record.getString("OutUP2_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("OutUP2_")));
                    }
                });
            }
            AbstractField col7 = null;
            AbstractField col8 = null;
            if (showOutUP) {
                col7 = new DoubleField(grid, "零售价", "ListUP_", 3);
                col7.createText((record, html) -> {
                    if (record.getInt("Classify_") == 1) {
                        html.print(record.getString("ListUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("ListUP_")));
                    }
                });
                col8 = new DoubleField(grid, "会员价", "VipUP_", 3);
                col8.createText((record, html) -> {
                    if (record.getInt("Classify_") == 1) {
                        html.print(record.getString("VipUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record.getDouble("VipUP_")));
                    }
                });
            }

            // 默认仓别
            StringField col9 = new StringField(grid, "默认仓别", "CWCode_", 4);

            // 增加默认储位
            StringField col12 = new StringField(grid, "储位", "DefaultCW_", 4);

            new DoubleField(grid, "当前库存", "Stock_", 3);
            // Available stock is one of the columns the column manager can show or hide.
            DoubleField col10 = new DoubleField(grid, "可用库存", "AvaiStock_");

            new StringField(grid, "同步否", "syncPart", 3);

            AbstractField opera1 = new OperaField(grid).setShortName("");
            opera1.setValue("内容");
            opera1.setField("opera1");

            /*连接控制*/
            opera1.createUrl((record, url) -> {
                // The row link opens the modify page with the product code as partCode.
                url.setSite("TFrmPartInfo.modify");
                url.putParam("partCode", record.getString("Code_"));
            });

            AbstractGridLine line1 = grid.getLine(1);
            // The blank cell pushes the remark under the data columns.
            new StringField(line1, "", "blank");

            new StringField(line1, "备注", "Remark_");

            // Phones get a fixed stacked layout. Desktop columns go through the saved column
            // settings instead.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3, opera1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col1).setTable(true);
            } else {
                // These are the columns handed to the column manager for the saved layout.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartInfo", items, true);

                grid.setBeforeOutput(line -> {
                    // Only the line holding Remark_ is affected. It is hidden for records whose
                    // remark is empty.
                    if (!line.getFields().toString().contains("Remark_"))
                        return;
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

                // The remark line starts with a one-column blank cell, so the remark cell spans
                // every other column of the master line. For example, 10 master fields give a span
                // of 9.
                int size = grid.getMasterLine().getFields().size() - 1;
                line1.getCell(1).setColSpan(size);
            }

            // 增加帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            // The help text explains the two footer buttons.
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("同步商品按钮可将商品同步至云仓");
            help.addLine("修改商品按钮则将商品资料信息更新至云仓");

            // A message returned in the dataset head is shown on the page.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // The buffered message is shown once and then cleared, so it does not reappear on the
            // next request.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }
}
