package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.SafetyStockSynPartStock;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.pdm.entity.PartInfoRecord;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈华", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    public interface TFrmPartInfo_modifyImpl extends PluginsImpl {
        void modify_row(DataRow row, PartInfoRecord part);

        void modify_attachColumn(IForm form, VuiForm ssrForm);

        void modify_attachRow(DataRow row, PartInfoRecord part);

        void modify_attachHeadIn(DataSet headIn, IForm form);
    }

    public IPage modify() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + this.getPage(), "商品资料维护");
        List<TFrmPartInfo_modifyImpl> pluginList = PluginsFactory.getPluginsList(this,
                TFrmPartInfo_modifyImpl.class);

        // 判断操作内容
        String submit = this.getRequest().getParameter("opera");
        ReportOptions reportOptions = new ReportOptions(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            // 读取Buffer内容
            String partCode = jspPage.getValue(buff, "partCode");

            // 权限：进、销、批、零价格仅在可读写时允许修改
            boolean showInUP = reportOptions.getShowInUP() == TUserUPControl.upReadWrite;
            boolean showOutUP = reportOptions.getShowOutUP() == TUserUPControl.upReadWrite;
            boolean showWholesaleUP = reportOptions.getShowWholesaleUP() == TUserUPControl.upReadWrite;
            boolean showBottomUP = reportOptions.getShowBottomUP() == TUserUPControl.upReadWrite;

            String str = "";
            if (!showInUP) {
                str += "进货价 ";
            }
            if (!showOutUP) {
                str += "零售价(会员价) ";
            }
            if (!showWholesaleUP) {
                str += "批发价 ";
            }
            if (!showBottomUP) {
                str += "出厂价";
            }
            if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP) {
                jspPage.setMessage(String.format("您没有修改 %s 的权限，无法对其进行修改！", str));
            }

            // 明细安全库存
            boolean enableDetailSafeStock = SafetyStockSynPartStock.isOn(this);

            boolean isForecast = CusMenus.isOrderMenu(this, "FrmSaleForecast");

            // 保存信息
            if (submit != null) {
                String desc = this.getRequest().getParameter("desc");
                if (desc == null || "".equals(desc)) {
                    jspPage.setMessage("商品品名不允许为空！");

                } else {
                    DataSet ds3 = new DataSet();
                    ds3.append();
                    ds3.setValue("CorpNo_", this.getCorpNo());
                    ds3.setValue("Brand_", this.getRequest().getParameter("brand")); // 品牌
                    ds3.setValue("Code_", partCode); // 商品编码
                    ds3.setValue("Class1_", this.getRequest().getParameter("class1")); // 大类
                    ds3.setValue("Class2_", this.getRequest().getParameter("class2")); // 中类
                    ds3.setValue("Class3_", this.getRequest().getParameter("class3")); // 系列
                    ds3.setValue("Desc_", desc); // 品名
                    ds3.setValue("Spec_", this.getRequest().getParameter("spec")); // 规格
                    ds3.setValue("EnDesc_", this.getRequest().getParameter("enDesc")); // 英文品名
                    ds3.setValue("EnSpec_", this.getRequest().getParameter("enSpec")); // 英文规格
                    ds3.setValue("EShopDesc_", this.getRequest().getParameter("eShopDesc")); // 商品电商名称
                    ds3.setValue("Unit_", this.getRequest().getParameter("unit")); // 单位
                    ds3.setValue("InUP_", this.getRequest().getParameter("inUP")); // 进价
                    ds3.setValue("OutUP_", this.getRequest().getParameter("outUP")); // 零售价
                    ds3.setValue("OutUP2_", this.getRequest().getParameter("outUP2"));
                    ds3.setValue("ListUP_", this.getRequest().getParameter("listUP")); // 牌价
                    ds3.setValue("VipUP_", this.getRequest().getParameter("vipUP")); // 会员价
                    ds3.setValue("Used_", this.getRequest().getParameter("used")); // 编码状态
                    ds3.setValue("InitStock_", this.getRequest().getParameter("initStock")); // 期初库存
                    ds3.setValue("DeliveryCycle_", this.getRequest().getParameter("deliveryCycle")); // 发货周期
                    ds3.setValue("VirtualStock_", this.getRequest().getParameter("virtualStock")); // 虚拟库存
                    ds3.setValue("OverScale_", this.getRequest().getParameter("overScale")); // 超收比例
                    if (!enableDetailSafeStock) {
                        ds3.setValue("WarnNum_", this.getRequest().getParameter("warnNum")); // 安全库存下限
                        ds3.setValue("MaxStock_", this.getRequest().getParameter("maxStock")); // 安全库存上限
                    }
                    ds3.setValue("DullStock_", this.getRequest().getParameter("dullStock")); // 呆滞库存
                    ds3.setValue("ShareRate_", this.getRequest().getParameter("shareRate")); // 库存分享值
                    ds3.setValue("Barcode_", this.getRequest().getParameter("barCode")); // 商品条码
                    ds3.setValue("OldBarcode_", this.getRequest().getParameter("oldBarCode")); // 旧条码
                    ds3.setValue("PartType_", this.getRequest().getParameter("partType")); // 商品类型
                    ds3.setValue("AllowDiscount_", this.getRequest().getParameter("allowDiscount")); // 是否允许打折
                    ds3.setValue("ReadmeUrl_", this.getRequest().getParameter("readMeUrl")); // 网店地址
                    ds3.setValue("Remark_", this.getRequest().getParameter("remark")); // 备注信息
                    ds3.setValue("BoxUnit_", this.getRequest().getParameter("boxUnit")); // 包装单位
                    ds3.setValue("CWCode_", this.getRequest().getParameter("CWCode")); // 默认仓别
                    ds3.setValue("DefaultCW_", this.getRequest().getParameter("defaultCW")); // 默认储位
                    ds3.setValue("BoxNum_", this.getRequest().getParameter("boxNum")); // 单位包装量
                    ds3.setValue("BomLevel_", this.getRequest().getParameter("bomLevel")); // 料品类别
                    ds3.setValue("PartViewTop_", this.getRequest().getParameter("partViewTop")); // 置顶显示
                    ds3.setValue("Weight_", this.getRequest().getParameter("weight"));// 单位重量
                    ds3.setValue("Volume_", this.getRequest().getParameter("volume"));// 单位体积
                    ds3.setValue("PushMonth_", this.getRequest().getParameter("pushMonth"));// 上市年月
                    ds3.setValue("SalesStatus_", this.getRequest().getParameter("salesStatus"));// 销售类别
                    ds3.setValue("sales_", this.getRequest().getParameter("sales"));// 促销设置
                    ds3.setValue("BoxSales_", this.getRequest().getParameter("boxSales") != null);
                    ds3.setValue("BoxPurchase_", this.getRequest().getParameter("boxPurchase") != null);
                    ds3.setValue("LowerShelf_", this.getRequest().getParameter("lowerShelf") != null);
                    ds3.setValue("ForbidPur_", this.getRequest().getParameter("forbidPur") != null);
                    ds3.setValue("PurFrontDay_", this.getRequest().getParameter("purFrontDay"));
                    ds3.setValue("SupCode_", this.getRequest().getParameter("supCode"));
                    ds3.setValue("OldCode_", this.getRequest().getParameter("oldCode"));
                    ds3.setValue("Classify_", this.getRequest().getParameter("classify"));
                    ds3.setValue("PartSource_", this.getRequest().getParameter("partSource"));
                    ds3.setValue("OnlineSale_", this.getRequest().getParameter("onlineSale"));
                    ds3.setValue("DeptCode_", this.getRequest().getParameter("deptCode"));
                    ds3.setValue("WarrantyDay_", this.getRequest().getParameter("WarrantyDay_"));
                    ds3.setValue("LogisticsNo_", this.getRequest().getParameter("logisticsNo"));
                    ds3.setValue("Exchange_", this.getRequest().getParameter("exchange") != null);
                    ds3.setValue("UseLotNumber_", this.getRequest().getParameter("useLotNumber") != null);
                    ds3.setValue("GoodsValue_", this.getRequest().getParameter("goodsValue"));

                    pluginList.forEach(items -> items.modify_attachHeadIn(ds3, this));

                    // 总预售量计算月份、参与MRP计算属性
                    if (isForecast) {
                        ds3.setValue("ForecastCountMonth_", this.getRequest().getParameter("forecastCountMonth"));
                        ds3.setValue("ForecastCountMRP_", this.getRequest().getParameter("forecastCountMRP") != null);
                    }

                    // 如果是子项商品，则保存子项属性
                    if ("2".equals(ds3.getString("Classify_"))) {
                        String[] property = this.getRequest().getParameterValues("property");

                        StringBuilder op = new StringBuilder();
                        DataSet option = new DataSet();
                        for (String item : property) {
                            if (!item.isEmpty()) {
                                option.append();
                                option.setValue("Name_", item.split("`")[0]);
                                option.setValue("Value_", item.split("`")[1]);

                                if ("184021".equals(this.getCorpNo())) {
                                    if ("规格".equals(item.split("`")[0]) || "色号".equals(item.split("`")[0])) {
                                        op.append(item.split("`")[1]).append("，");
                                    }
                                } else {
                                    op.append(item.replace("`", "：")).append("，");
                                }
                            }
                        }

                        // 设置规格
                        String spec = op.toString();
                        if (spec.length() > 0) {
                            ds3.setValue("Spec_", spec.substring(0, spec.length() - 1));
                        }

                        // 设置子项属性
                        ds3.setValue("Option_", option.json());
                    }

                    ServiceSign svr2 = StockServices.TAppPartStock.modify.callLocal(this, ds3);
                    if (svr2.isFail()) {
                        jspPage.setMessage("保存信息失败，原因为：" + svr2.message());
                    } else {
                        jspPage.setMessage("保存信息成功！");
                    }
                }
            }

            // 判断权限
            boolean modifyCompetence = true;
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                jspPage.setMessage("您没有修改权限，若要修改，请您与管理员联系！");
                modifyCompetence = false;
            }

            // 读取商品资料
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode, "operate", "modify"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();

            if (ds1.eof()) {
                header.setPageTitle("修改商品资料");
                jspPage.setMessage(String.format("未找到料号 %s 的相关信息", partCode));
                return jspPage;
            }

            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

            PartInfoRecord item = new PartInfoRecord();
            item.init(ds1.current());

            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                    .map(ObjectTypeEntity::getName_)
                    .orElse(item.getObjType());
            item.setObjType(objectName);

            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), partCode);
            mongo.open();
            if (!mongo.eof()) {
                item.setSales(mongo.getInt("sales_"));
            }

            // 将 modifyCompetence 变量复制一份，因为在 lambda 表达式中使用了这个变量，所以需要声明为 final 型
            Boolean modifyC = modifyCompetence;
            // 脚本文件
            jspPage.addScriptFile("js/TFrmPartInfo_extend.js");
            // 脚本代码
            jspPage.addScriptCode(html -> {
                html.println("if (!%s || '%s' == '2') {", modifyC, item.getUsed());
                html.println("    $('content input').attr('readonly', true);");
                html.println("    $('content select').attr('disabled', true);");
                html.println("    $(\"content input[type='checkbox']\").prop('disabled', true);");
                html.println("    $('content button').hide();");
                html.println("}");

                // 是子项商品不允许修改品牌和商品大类
                html.println("if ('%s' == '2') {", item.getClassify());
                html.println("    $('#brand').hide().next().hide();");
                html.println(
                        "    $('#brand').after($('<input/>').attr({'value': $('#brand').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class1').hide().next().hide();");
                html.println(
                        "    $('#class1').after($('<input/>').attr({'value': $('#class1').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class2, #class3').attr('readonly', true);");
                html.println("}");
            });

            // 脚本函数
            jspPage.addScriptFunction(html -> {
                // 启用批号流水账时，同时勾选启用批号管理
                html.println("function autoOpen(){");
                html.println("if ($('#enable_linked_lotno_').prop('checked')) {");
                html.println("   $('#useLotNumber').prop('checked', true);");
                html.println("}");
                html.println("}");

                // 取消批号管理时，同时取消批号流水账
                html.println("function autoClose(){");
                html.println("if (!$('#useLotNumber').prop('checked')) {");
                html.println("   $('#enable_linked_lotno_').prop('checked', false);");
                html.println("}");
                html.println("}");
            });

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);

            section1.setCaption("基本资料");

            section1.addLine("商品编号：" + partCode);
            section1.addLine("商品分类：" + item.getObjType());
            section1.addLine("内部条码：" + item.getIdCode());
            section1.addLine("外箱条码：" + item.getBoxCode());
            section1.addLine("建档人员：" + String.format("<a href='UserInfo?code=%s'>%s</a>", ds1.getString("AppUser_"),
                    ds1.getString("AppName_")));
            section1.addLine("建档日期：" + ds1.getString("AppDate_"));
            section1.addLine("更新人员：" + String.format("<a href='UserInfo?code=%s'>%s</a>", ds1.getString("UpdateUser_"),
                    ds1.getString("UpdateName_")));
            section1.addLine("更新日期：" + ds1.getString("UpdateDate_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("TFrmPartInfo.showMonopolySet").setName("查看专卖设置")
                    .putParam("partCode", partCode);

            section2.addUrl().setSite("TFrmPartImage.listPartImages").setName("查看商品图片").putParam("partCode", partCode);
            section2.addUrl().setSite("TWebStandardCost.expandBOM").setName("标准成本").putParam("partCode", partCode);
            section2.addUrl().setSite("TFrmPriceChange").setName("单价变更历史").putParam("searchText", partCode);
            section2.addUrl().setSite("TFrmPartInfo.enableOrStop").setName("停用此商品").putParam("partCode", partCode)
                    .putParam("used", "2");

            // 网店链接
            if (!item.getReadMeUrl().isEmpty()) {
                section2.addUrl().setSite(item.getReadMeUrl()).setName("网店链接").setTarget("_blank");
            }

            section2.addUrl().setSite("FrmBatchNumber").setName("商品标识码登记").putParam("partCode", partCode);

            // 普通商品才能设置为子项商品
            if (item.getClassify() == 0) {
                section2.addUrl().setSite("FrmMarque.selectMarque").setName("设置为子项商品").putParam("partCode", partCode);
                section2.addUrl().setSite("TFrmPartInfo.copyPart").setName("复制").putParam("partCode", partCode);
            }
            // 商品型号才能设置子项商品
            if (item.getClassify() == 1) {
                section2.addUrl().setSite("FrmMarque.setMarque").setName("商品型号设置").putParam("marque", partCode);
            }
            // 子项商品才能取消
            if (item.getClassify() == 2) {
                section2.addUrl().setSite("FrmMarque.updateMarque").setName("设置为普通商品")
                        .putParam("partCode", partCode).putParam("classify", "0");
            }

            section2.addUrl().setSite("FrmPartAttr").setName("商品属性设置").putParam("partCode", partCode)
                    .putParam("class1", item.getClass1()).setTarget("_blank");
            section2.addUrl().setSite("TFrmPartInfo.channel").setName("电商平台链接维护")
                    .putParam("partCode", partCode).setTarget("_blank");
            section2.addUrl().setSite("FrmSetPartBind").setName("设置捆绑商品").putParam("partCode", partCode)
                    .setTarget("_blank");
            section2.addUrl().setSite("FrmSetPartPoint").setName("设置商品兑换积分").putParam("partCode", partCode)
                    .putParam("class1", item.getClass1()).setTarget("_blank");
            section2.addUrl().setName("生成组件").setSite("FrmPartAssembly.appendHead").putParam("partCode", partCode);

            UIDiv scrollArea = new UIDiv(jspPage.getContent());
            scrollArea.setCssClass("scrollArea");

            VuiForm ssrForm = new VuiForm(scrollArea, TFrmPartInfo.class, "modify");
            DataRow row = new DataRow();

            final boolean is224023 = "224023".equals(getCorpNo());
            row.setValue("is224023", is224023);
            pluginList.forEach(plugin -> plugin.modify_row(row, item));
            row //
                    .setValue("used", String.valueOf(item.getUsed())) //
                    .setValue("partCode", item.getPartCode()) //
                    .setValue("deptCode", item.getDeptCode()) //
                    .setValue("supCode", item.getSupCode()) //
                    .setValue("classify", String.valueOf(item.getClassify())) //
                    .setValue("search_icon", ImageConfig.SEARCH_ICON()) //
                    .setValue("expand_icon", ImageConfig.EXPAND_ICON()) //
                    .setValue("is214009", "214009".equals(this.getCorpNo())) //
                    .setValue("showInUP", showInUP) //
                    .setValue("showBottomUP", showBottomUP) //
                    .setValue("showWholesaleUP", showWholesaleUP) //
                    .setValue("showOutUP", showOutUP) //
                    .setValue("enableDetailSafeStock", enableDetailSafeStock)
                    .setValue("EnableSyncERP", EnableSyncERP.isOn(this))
                    .setValue("isOrderMenu", CusMenus.isOrderMenu(this, "FrmSaleForecast"));

            row //
                    .setValue("classifyName", TypeSet.getClassify().get(String.valueOf(item.getClassify()))) //
                    .setValue("oldCode", item.getOldCode()) //
                    .setValue("class2", item.getClass2()) //
                    .setValue("class3", item.getClass3()) //
                    .setValue("partCode", item.getPartCode()) //
                    .setValue("desc", item.getDesc()) //
                    .setValue("spec", item.getSpec()) //
                    .setValue("unit", item.getUnit()) //
                    .setValue("enDesc", item.getEnDesc()) //
                    .setValue("enSpec", item.getEnSpec()) //
                    .setValue("CWCode", item.getCwCode()) //
                    .setValue("weight", item.getWeight()) //
                    .setValue("volume", String.valueOf(item.getVolume())) //
                    .setValue("eShopDesc", item.geteShopDesc()) //
                    .setValue("used_name", item.getUsed_name()) //
                    .setValue("deliveryCycle", String.valueOf(item.getDeliveryCycle())) //
                    .setValue("pushMonth", String.valueOf(item.getPushMonth())) //
                    .setValue("virtualStock", String.valueOf(item.getVirtualStock())) //
                    .setValue("overScale", String.valueOf(item.getOverScale())) //
                    .setValue("goodsValue", String.valueOf(item.getGoodsValue())); //

            row //
                    .setValue("inUP", String.valueOf(item.getInUP())) //
                    .setValue("outUP", String.valueOf(item.getOutUP())) //
                    .setValue("outUP2", String.valueOf(item.getOutUP2())) //
                    .setValue("listUP", String.valueOf(item.getListUP())) //
                    .setValue("vipUP", String.valueOf(item.getVipUP())) //
                    .setValue("initStock", String.valueOf(item.getInitStock())) //
                    .setValue("barCode", item.getBarCode()) //
                    .setValue("oldBarCode", item.getOldBarCode()) //
                    .setValue("boxCode", item.getBoxCode()) //
                    .setValue("partType", item.getPartType()) //
                    .setValue("allowDiscount", item.getAllowDiscount());
            row //
                    .setValue("boxUnit", item.getBoxUnit()) //
                    .setValue("boxNum", String.valueOf(item.getBoxNum())) //
                    .setValue("defaultCW", item.getDefaultCW()) //
                    .setValue("remark", item.getRemark()) //
                    .setValue("deptName", ds1.getString("DeptName_")) //
                    .setValue("supName", sl.getOrDefault(SupInfoEntity::getShortName_, item.getSupCode())) //
                    .setValue("partSource", item.getPartSource())
                    .setValue("WarrantyDay_", item.warrantyDay()) //
                    .setValue("useLotNumber", item.isUseLotNumber());

            row //
                    .setValue("warnNum", String.valueOf(item.getWarnNum())) //
                    .setValue("maxStock", String.valueOf(item.getMaxStock())) //
                    .setValue("dullStock", String.valueOf(item.getDullStock())) //
                    .setValue("shareRate", String.valueOf(item.getShareRate()))//
                    .setValue("readMeUrl", item.getReadMeUrl()) //
                    .setValue("pyCode", item.getPyCode()) //
                    .setValue("sales", item.getSales()) //
                    .setValue("partViewTop", item.getPartViewTop()) //
                    .setValue("purFrontDay", item.getPurFrontDay()) //
                    .setValue("lastSupCode",
                            sl.getOrDefault(SupInfoEntity::getShortName_, ds1.getString("LastSupCode_"))) //
                    .setValue("logisticsNo", item.getLogisticsNo()) //
                    .setValue("boxSales", item.getBoxSales()) //
                    .setValue("boxPurchase", item.getBoxPurchase()) //
                    .setValue("lowerShelf", item.isLowerShelf()) //
                    .setValue("forbidPur", item.isForbidPur()) //
                    .setValue("forecastCountMonth", String.valueOf(item.getForecastCountMonth())) //
                    .setValue("forecastCountMRP", item.isForecastCountMRP()) //
                    .setValue("exchange", item.isExchange())//
                    .setValue("bomLevel", item.getBomLevel()) //
                    .setValue("salesStatus", item.getSalesStatus()) //
                    .setValue("onlineSale", item.getOnlineSale()) //
            ;

            pluginList.forEach(items -> items.modify_attachRow(row, item));
            ssrForm.dataRow(row);

            // 获取品牌信息
            List<Brand_Recoder> brand_list = this.getBrand_List(item.getBrand());
            Map<String, String> barndMap = new LinkedHashMap<>();
            String brandSelect = "";
            for (Brand_Recoder brandItem : brand_list) {
                barndMap.put(brandItem.getCode(), brandItem.getName());
                if (brandItem.getSelected_name() != null) {
                    brandSelect = brandItem.getName();
                }
            }
            row.setValue("brandSelect", brandSelect);
            ssrForm.onGetHtml("商品品牌", (ssr) -> {
                ssr.toMap(barndMap);
            });

            // 取商品大类 ((224023不得修改大类))
            if (!is224023) {
                List<Class1Record> class1_list = this.getClass1_List(item.getClass1());
                Map<String, String> class1Map = new LinkedHashMap<>();
                String class1Select = "";
                for (Class1Record class1Item : class1_list) {
                    class1Map.put(class1Item.getCode(), class1Item.getName());
                    if (class1Item.getSelected_name() != null) {
                        class1Select = class1Item.getName();
                    }
                }
                row.setValue("class1Checked", class1Select);
                ssrForm.onGetHtml("商品大类", (ssr) -> {
                    ssr.toMap(class1Map);
                });
            }

            // 取是否允许打折字典
            ssrForm.onGetHtml("是否允许打折", (ssr) -> {
                ssr.toMap(Map.of("0", "不允许打折", "1", "允许打折"));
            });

            // 取料品类别字典
            ssrForm.onGetHtml("料品类别", (ssr) -> {
                Map<String, String> bomLevelMap = new LinkedHashMap<>();
                bomLevelMap.put("0", "非制成品");
                bomLevelMap.put("1", "1阶制成品");
                bomLevelMap.put("2", "2阶制成品");
                bomLevelMap.put("3", "3阶制成品");
                bomLevelMap.put("4", "4阶制成品");
                bomLevelMap.put("5", "5阶制成品");
                bomLevelMap.put("6", "6阶制成品");
                bomLevelMap.put("7", "7阶制成品");
                bomLevelMap.put("8", "8阶制成品");
                bomLevelMap.put("9", "9阶制成品");
                bomLevelMap.put("10", "阶次异常");
                ssr.toMap(bomLevelMap);
            });

            // 取销售类型字典
            ssrForm.onGetHtml("销售类型", (ssr) -> {
                ssr.toMap(Map.of("0", "普通", "1", "新品", "2", "热销", "3", "特价", "4", "经典"));
            });

            // 商品来源
            ssrForm.onGetHtml("商品来源", (ssr) -> {
                ssr.toMap(Map.of("0", "外购件", "1", "自制件", "2", "委外件", "3", "客供件"));
            });

            // 上架对象
            ssrForm.onGetHtml("上架对象", (ssr) -> {
                ssr.toMap(Map.of("0", "批发客户", "1", "批发与零售", "2", "内部使用"));
            });

            ssrForm.addColumn("商品信息_开始", "商品类别", "旧料号", "商品品牌", "商品大类", "商品中类", "商品系列", "商品品名");

            // 如果是子项商品(商品型号的子项)，读取子项属性
            if (item.getClassify() == 2) {
                LocalService svr2 = new LocalService(this, StockServices.TAppPartStock.download.id());
                if (!svr2.exec(new Object[] { "Code_", ds1.getString("Marque_") })) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // 拿默认值
                DataSet ds3 = new DataSet();
                ds3.setJson(svr1.dataOut().getString("Option_"));

                DataSet ds2 = new DataSet();
                ds2.setJson(svr2.dataOut().getString("Option_"));

                for (DataRow r : ds2) {
                    r.setValue("Option_", r.getString("Option_").split(","));
                    if (ds3.locate("Name_", r.getString("Name_"))) {
                        r.setValue("Default_", ds3.getString("Value_"));
                    } else {
                        r.setValue("Default_", "");
                    }
                }
                jspPage.add("option", ds2);

                SsrBlock block = (SsrBlock) ssrForm.template().get("商品子项").get();

                ds2.first();
                while (ds2.fetch()) {
                    String name = ds2.getString("Name_");
                    if (Utils.isEmpty(name)) {
                        continue;
                    }

                    Map<String, String> selectDS2Map = new LinkedHashMap<>();
                    selectDS2Map.put("", "请选择");
                    String selectDS2Select = "";
                    for (String option : (String[]) ds2.getValue("Option_")) {
                        selectDS2Map.put(name + "`" + option, option);
                        if (ds2.getString("Default_").equals(option)) {
                            selectDS2Select = name + "`" + option;
                        }
                    }

                    ssrForm.addColumn(name);
                    block.option("name", name);
                    SsrBlock template2 = new SsrBlock(block.html());
                    ssrForm.template().items().put(name, template2);
                    template2.option("selectDS2Select", selectDS2Select);

                    ssrForm.onGetHtml(name, (ssr) -> {
                        ssr.toMap(selectDS2Map);
                    });
                }
            }

            header.setPageTitle("修改商品资料");
            ssrForm.addColumn("商品规格", "英文品名", "英文规格", "电商名称", "商品类型", "编码状态", "商品条码", "旧条码", "默认仓别", "商品单位");

            ssrForm.addColumn("上市年月", "单位体积", "单位重量", "发货周期（天）", "虚拟存量", "超收比例", "货物价值");
            ssrForm.addColumn("商品信息_结束");

            ssrForm.addColumn("价格明细_开始", "是否允许打折", "进货价", "出厂价", "批发价", "零售价", "会员价");
            ssrForm.addColumn("价格明细_结束");

            ssrForm.addColumn("其他内容_开始", "期初库存", "安全库存下限", "安全库存上限", "呆滞库存", "库存分享值", "网店地址", //
                    "包装单位", "单位包装量", "默认储位", "备注信息", "拼音速查", "料品类别", "销售类型", "促销", "置顶显示", "采购前置天数", "主供应商", //
                    "最近采购供应商", "生产单位", "运费模板", "总预售量计算月份", "商品来源", "上架对象", "保质期(天)");

            ssrForm.addColumn("按单位包装量倍数销售", "按单位包装量倍数采购", "标识为<下架>", "禁止采购", "总预售量参与MRP计算", "积分兑换", "启用批号管理");

            pluginList.forEach(items -> items.modify_attachColumn(this, ssrForm));
            ssrForm.addColumn("其他内容_结束");

            String used = ds1.getString("Used_");

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            if (!"".equals(used) && "2".equals(used)) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmPartInfo.enableOrStop").putParam("partCode", partCode).putParam("used", "1");
                footer.addButton("启用", url.getUrl());
            } else if (modifyCompetence) {
                footer.addButton("保存", "javascript:submitForm('form1','submit')");
            }

            // 如果不是普通商品，添加子项列表按钮
            if (ds1.getInt("Classify_") != 0 && ("".equals(used) || !"2".equals(used))) {
                footer.addButton("子项列表", String.format("FrmMarque.subitemList?marque=%s", ds1.getString("Marque_")));
            }

            // 显示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
