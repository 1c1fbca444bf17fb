package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.pdm.bo.PartClassList;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    public IPage copyPart() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo");
             MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), "TFrmPartInfo.copyPart");) {
            String partCode = getRequest().getParameter("partCode");
            // The copied part code is stored under "code" for appendBySelf, which is opened with
            // paste=true.
            buffCopy.setValue("code", partCode);
            //跳转新增页面
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmPartInfo.appendBySelf?classify=0&paste=true");
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * 删除商品资料
     */
    public IPage deleteProduct() {
        JspPageDialog jspPage = new JspPageDialog(this);
        String partCode = getRequest().getParameter("partCode");
        DataSet partInfo = new DataSet();
        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo.append");) {
            // 删除商品信息
            ServiceSign svr = StockServices.TAppPartStock.delete.callLocal(this,
                    DataRow.of("Code_", partCode));
            if (svr.isFail()) {
                // The message goes into the buffer because the page after the redirect shows it.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
            }
            buff.setValue("msg", String.format("商品料号%s已删除！", partCode));
            // 更新商品缓存
            partInfo.setJson(jspPage.getValue(buff, "partInfo"));

            if (partInfo.locate("Code_", partCode))
                partInfo.delete();
            buff.setValue("partInfo", partInfo.json());
        }
        return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
    }

    /**
     * 商品启用或停用
     */
    public IPage enableOrStop() throws DataValidateException {
        // 获取前端参数
        String used = getRequest().getParameter("used");
        String partCode = getRequest().getParameter("partCode");
        // 数据校验
        DataValidateException.stopRun("商品编号不允许为空！", null, partCode);
        DataValidateException.stopRun("商品编号不允许为空！", "", partCode);

        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo")) {
            DataSet ds = new DataSet();
            ds.append();
            ds.setValue("Used_", used);
            ds.setValue("Code_", partCode);

            // 更新商品信息
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.modify");
            }

            // Only "1" counts as enabling; any other value gives the stop message.
            buff.setValue("msg", String.format("1".equals(used) ? "商品料号%s已成功启用！" : "商品料号%s已成功停用！", partCode));
        }
        return new RedirectPage(this, "TFrmPartInfo.modify");
    }

    /**
     * 批量启用或停用商品
     */
    public IPage batchUpdatePartUsed() {
        String used = getRequest().getParameter("used");
        String[] partCodes = getRequest().getParameterValues("checkBoxName");

        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo")) {

            // 数据校验
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", "请选择停用的商品！");
                return new RedirectPage(this, "TFrmPartInfo");
            }
            // A used value of "0" is sent as "1", so only "2" gives the stop message below.
            if ("0".equals(used))
                used = "1";

            DataSet ds = new DataSet();
            // All selected parts go to one Update_Used call, one row per code, all with the same
            // Used_ value.
            for (String partCode : partCodes) {
                ds.append();
                ds.setValue("Used_", used);
                ds.setValue("Code_", partCode);
            }

            // 更新商品信息
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            buff.setValue("msg", "2".equals(used) ? "批次停用成功！" : "批次启用成功！");
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * 显示商品的专卖设置
     */
    public IPage showMonopolySet() {
        UICustomPage jspPage = new UICustomPage(this);
        // 导航菜单
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmPartInfo" + getPage(), "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.setPageTitle("查看专卖设置");

        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看专卖设置");

        // 获取商品信息
        String partCode = getRequest().getParameter("partCode");
        ServiceSign svr1 = StockServices.TAppPartStock.SearchPart.callLocal(this, DataRow.of("Code_", partCode));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet ds1 = svr1.dataOut();

        ServiceSign svr2 = StockServices.TAppPartStock.SearchPartArea.callLocal(this, DataRow.of("PartCode_", partCode));
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet ds2 = svr2.dataOut();

        // 商品信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品料号：%s", partCode);
        section.addLine("商品品牌：%s", ds1.getString("Brand_"));
        // When Class2_ is empty, Class3_ takes its place in the category line.
        if (!"".equals(ds1.getString("Class2_"))) {
            section.addLine("商品类别：%s-%s", ds1.getString("Class1_"), ds1.getString("Class2_"));
        } else {
            section.addLine("商品类别：%s-%s", ds1.getString("Class1_"), ds1.getString("Class3_"));
        }
        section.addLine("品名规格：%s，%s", ds1.getString("Desc_"), ds1.getString("Spec_"));

        // 专卖区域配置信息
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds2);

        ItField it = new ItField(grid);

        StringField col1 = new StringField(grid, "授权区域",
                "AreaCode_", 4);

        StringField col2 = new StringField(grid, "客户代码",
                "CusCode_", 4);

        StringField col3 = new StringField(grid, "客户简称",
                "CusName_", 4);
        col3.setValue(ds2.getString("CusName_"));
        col3.setShortName("");
        col3.createUrl((record, url) -> {
            url.setSite("CusInfo.modify");
            url.putParam("code", record.getString("CusCode_"));
        });

        // The column is bound to AreaCode_, but its text comes only from Control_.
        StringField col4 = new StringField(grid, "区域控制",
                "AreaCode_", 4);
        col4.createText((reocrd, html) -> {
            if (reocrd.getBoolean("Control_")) {
                html.print("允许销售");
            } else {
                html.print("不允许销售");
            }
        });

        new UserField(grid, "更新人员", "AppUser_", "AppUser_");
        new StringField(grid, "更新日期", "AppDate_", 4);
        // On phones the grid is arranged in two lines. Elsewhere the columns follow the order in
        // which they were created.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col3, col2);
            grid.addLine().addItem(col1, col4).setTable(true);
        }

        return jspPage;
    }

    /**
     * Plugin hook for the class-change page. Its presence also turns off the built-in class update
     * in modifyPartClassify.
     */
    public interface TFrmPartInfo_modifyPartClassifyImpl extends PluginsImpl {

        void modifyPartClassify_hidden(AbstractField... fields);

    }

    /**
     * <p>
     * 修改商品分类
     * </p>
     */
    public IPage modifyPartClassify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        // 导航菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), "商品资料维护");
        header.setPageTitle("修改商品分类");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 提示说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：请您在修改商品类别的时候，先勾选上需要修改的商品类别，谢谢！");

        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo")) {
            // 获取前端参数
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // 缓存所选商品料号
            if (partCodes != null) {
                // The form post does not resend the selection, so the codes are stored as
                // code0..codeN-1 with their count for the later save request.
                buff.setValue("partCodesLength", partCodes.length);
                for (int i = 0; i < partCodes.length; i++) {
                    // Only the text before the first "=" is kept as the part code; for example
                    // "A001=2" stores "A001".
                    String[] arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }
            // 数据校验
            if (partCodes == null && getRequest().getParameter("opera") == null) {
                buff.setValue("msg", "请您先选择您需要修改类别的商品！");
                return new RedirectPage(this, "TFrmPartInfo");
            }

            // 样式表
            jspPage.addCssFile("css/TFrmPartInfo_modifyPartClassify.css");
            jspPage.addScriptCode(html -> {
                // The checkbox elements take the ids class1..class3 and their labels are hidden.
                html.print("$('#class1Chk').attr('id', 'class1');");
                html.print("$('#class2Chk').attr('id', 'class2');");
                html.print("$('#class3Chk').attr('id', 'class3');");

                html.print("$(\"label[for='class1Chk']\").hide();");
                html.print("$(\"label[for='class2Chk']\").hide();");
                html.print("$(\"label[for='class3Chk']\").hide();");
            });
            // 主干
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.modifyPartClassify");
            form.setId("myForm");
            form.setRole("modify");

            // 定义四个边框
            UIGroupBox box1 = new UIGroupBox(form);
            UIGroupBox box2 = new UIGroupBox(form);
            UIGroupBox box3 = new UIGroupBox(form);
            UIGroupBox box4 = new UIGroupBox(form);

            // 品牌
            StringField fdBrand = new StringField(box1, "新的品牌", "brand");
            fdBrand.setPlaceholder("请点击获取品牌");
            fdBrand.setDialog(DialogConfig.showBrandDialog());

            // 大类
            BooleanField fdClass1Chk = new BooleanField(box2, "属性", "class1Chk");
            OptionField fdClass1 = new OptionField(box2, "新的大类", "class1");
            for (Class1Record item : PartClassList.getClass1(this, this.getCorpNo())) {
                fdClass1.put(item.getCode(), item.getName());
            }

            // 中类
            BooleanField fdClass2Chk = new BooleanField(box3, "属性", "class2Chk");
            StringField fdClass2 = new StringField(box3, "新的中类", "class2");

            // 系列
            BooleanField fdClass3Chk = new BooleanField(box4, "属性", "class3Chk");
            StringField fdClass3 = new StringField(box4, "新的系列", "class3");

            // 结合插件
            Optional<TFrmPartInfo_modifyPartClassifyImpl> plugins = PluginsFactory.getPluginsOne(this, TFrmPartInfo_modifyPartClassifyImpl.class);
            // With a plugin present, it gets all six class fields, and the class update in the
            // loop below is skipped; only the brand is changed here.
            plugins.ifPresent(t -> t.modifyPartClassify_hidden(fdClass1Chk, fdClass2Chk, fdClass3Chk, fdClass1, fdClass2, fdClass3));

            // 页脚按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            // 商品分类处理
            if (getRequest().getParameter("opera") == null)
                return jspPage;

            String brand = getRequest().getParameter("brand");
            String class1 = getRequest().getParameter("class1");
            String class2 = getRequest().getParameter("class2");
            String class3 = getRequest().getParameter("class3");
            String class1Chk = getRequest().getParameter("class1Chk");
            String class2Chk = getRequest().getParameter("class2Chk");
            String class3Chk = getRequest().getParameter("class3Chk");

            // Part codes come from the buffer, not this request, so a save post works on the
            // selection stored when the page was opened. The loop stops at the first failing
            // service call, and parts already handled keep their changes.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "partCodesLength")); i++) {
                // 修改商品品牌
                if (!"".equals(brand) && !"*".equals(brand)) {
                    ServiceSign svr1 = PdmServices.TAppPartBrand.UpdateBrand.callLocal(this, DataRow.of(
                            "PartCode_", jspPage.getValue(buff, "code" + i),
                            "Brand_", brand));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                }

                if (plugins.isEmpty()) {
                    // 更新所选商品资料分类
                    DataRow head = new DataRow();
                    head.setValue("PartCode_", jspPage.getValue(buff, "code" + i));
                    // Class1 is only written when its checkbox is set and the value is neither
                    // empty nor "*".
                    if (!"".equals(class1) && !"*".equals(class1)
                            && class1Chk != null && !"".equals(class1Chk))
                        head.setValue("Class1_", class1);
                    // Class2 and Class3 depend only on their checkboxes, so an empty value is sent
                    // as given.
                    if (class2Chk != null && !"".equals(class2Chk))
                        head.setValue("Class2_", class2);
                    if (class3Chk != null && !"".equals(class3Chk))
                        head.setValue("Class3_", class3);

                    ServiceSign svr2 = PdmServices.TAppPartClass.UpdatePartClass.callLocal(this, head);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                }
            }

            // The count is the number of selected codes, including parts whose brand and class
            // were left unchanged.
            buff.setValue("msg", String.format("已变更了共计%s个商品料号的品牌或类别归属！",
                    jspPage.getValue(buff, "partCodesLength")));
        }

        return new RedirectPage(this, "TFrmPartInfo");
    }
}
