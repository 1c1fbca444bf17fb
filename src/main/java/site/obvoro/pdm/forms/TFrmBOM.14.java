package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.pdm.services.SvrBOMCompareToBOM;

/**
 * Web form for BOM replacement-material maintenance, batch unit update and BOM comparison. Each
 * page keeps its state in a MemoryBuffer keyed by the user code and a page name, so values survive
 * redirects that drop them from the query string.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 替換料維護
    public IPage materialReplace() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("替换料维护");
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", "查看材料使用清单");
        UIFooter footer = jspPage.getFooter();

        // tbNo is looked up through this buffer, so the link back from appendStep1, which carries
        // no tbNo, still works once the page has been opened with one.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.materialReplace"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }
            // The bill number goes into the query string because appendStep1 reads it under its
            // own buffer key, not this one.
            footer.addButton("增加",
                    String.format("TFrmBOM.appendStep1?tbNo=%s", tbNo));

            ServiceSign calls = PdmServices.SvrMaterialReplace.search.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (calls.isFail()) {
                return jspPage.setMessage(calls.message());
            }
            DataSet dataOut = calls.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField itField = new ItField(grid);
                StringField col1 = new StringField(grid, "材料料号", "part_code_", 6);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "part_code_");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);

                StringField col3 = new StringField(grid, "替换材料料号", "repart_code_", 6);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "reDescSpec", "repart_code_");
                col4.setDescField("ReDesc_");
                col4.setSpecField("ReSpec_");
                StringField col6 = new StringField(grid, "单位", "ReUnit_", 3);
                StringField col7 = new StringField(grid, "备注", "remark_", 8);

                BooleanField col8 = new BooleanField(grid, "状态", "enable_", 2);
                col8.setBooleanText("启用", "停用");
                AbstractField col9 = new OperaField(grid).setShortName("").setValue("内容").createUrl((ds, url) -> {
                    url.setSite("TFrmBOM.modifyMaterialReplace").putParam("uid", ds.getString("UID_"));
                });

                // The message is shown once and then blanked, so a reload does not show it again.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // Only the phone layout is arranged into lines here; otherwise the columns keep
                // the order they were created in.
                if (isPhone()) {
                    grid.addLine().addItem(itField, col9).setTable(true);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col3).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }
        }
        return jspPage;
    }

    // 添加替換料
    public IPage appendStep1() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择BOM表材料");
        header.addLeftMenu("TFrmBOM.materialReplace", "替换料维护");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.appendStep1"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "商品搜索", "PartCode_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign calls = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "PartCode_", search.current().getString("PartCode_")));
            if (calls.isFail()) {
                return jspPage.setMessage(calls.message());
            }
            DataSet dataOut = calls.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField itField = new ItField(grid);
                StringField col1 = new StringField(grid, "商品料号", "PartCode_", 6);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                DoubleField col4 = new DoubleField(grid, "库存量", "CurStock_");
                // The chosen material code and the bill number go to appendStep2 as query
                // parameters, not through a buffer.
                AbstractField col3 = new OperaField(grid).setShortName("").setValue("选择").createUrl((ds, url) -> {
                    url.setSite("TFrmBOM.appendStep2").putParam("tbNo", tbNo).putParam("code",
                            ds.getString("PartCode_"));
                });
                if (isPhone()) {
                    grid.addLine().addItem(itField, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }
        }
        return jspPage;
    }

    // 選擇替換料
    public IPage appendStep2() {
        // Sets the select target, title and return page under the key of the product selection
        // page before redirecting to it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "SelectProduct_byPage"})) {
            buff.setValue("selectTarget", "TFrmBOM.appendMaterialReplace");
            buff.setValue("selectTitle", "选择替换商品");
            buff.setValue("proirPage", "TFrmBOM.appendStep1");
        }
        // tbNo and the BOM material code are stored under appendMaterialReplace's key, where that
        // method reads them later. The replacement code comes only from its own request parameter
        // partCode.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.appendMaterialReplace"})) {
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("code", getRequest().getParameter("code"));
        }

        return new RedirectPage(this, "SelectProduct_byPage");
    }

    // 添加替換料
    public IPage appendMaterialReplace() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.appendMaterialReplace"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "SelectProduct_byPage"});
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmBOM.modifyMaterialReplace"})) {
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("code");
            // Of the three codes, only the replacement code comes from the request. The other two
            // depend on appendStep2 having run first in this session.
            String rePartCode = getRequest().getParameter("partCode");

            ServiceSign calls = PdmServices.SvrMaterialReplace.append.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "part_code_", partCode, "repart_code_", rePartCode));
            // On failure the message goes to the selection page's buffer and the user returns
            // there. That buffer is not cleared, so its select target is still set for another
            // try.
            if (calls.isFail()) {
                buff2.setValue("msg", calls.message());
                return new RedirectPage(this, "SelectProduct_byPage");
            }
            DataRow headOut = calls.dataOut().head();
            // The success message is written under the modify page's key so that it appears once
            // on the page this method redirects to.
            buff3.setValue("msg", "新增成功");
            // Cleared only on success. The failure path above returns before this line.
            buff2.clear();// 清除會話緩存
            return new RedirectPage(this,
                    String.format("TFrmBOM.modifyMaterialReplace?uid=%s", headOut.getString("UID_")));
        }
    }

    // 修改替換料
    public IPage modifyMaterialReplace() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        header.addLeftMenu("TFrmBOM.materialReplace", "替换料维护");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.modifyMaterialReplace"})) {
            String uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                return jspPage.setMessage("缓存出错，找不到uid");
            }

            ServiceSign calls = PdmServices.SvrMaterialReplace.download.callLocal(this, DataRow.of("UID_", uid));
            if (calls.isFail()) {
                return jspPage.setMessage(calls.message());
            }
            DataRow headOut = calls.dataOut().head();
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("建档人员：%s", headOut.getString("create_name_"));
            section.addLine("建档日期：%s", headOut.getString("create_time_"));
            section.addLine("更新人员：%s", headOut.getString("update_name_"));
            section.addLine("更新日期：%s", headOut.getString("update_time_"));

            UIFormVertical form = jspPage.createForm();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setRecord(headOut);
            {
                // This hidden UID_ field sends the record key back with the submitted form; modify
                // receives form.current() and nothing else.
                new StringField(form, "", "UID_").setHidden(true);
                new StringField(form, "单据编号", "tb_no_").setReadonly(true);

                CodeNameField fdPartCode = new CodeNameField(form, "材料名称", "part_code_");
                fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
                fdPartCode.setNameField("part_name_");

                CodeNameField fdRePartCode = new CodeNameField(form, "替换材料名称", "repart_code_");
                fdRePartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
                fdRePartCode.setNameField("repart_name_");
                new StringField(form, "备注", "remark_");
                new BooleanField(form, "启用否", "enable_");

                // A non-empty readAll result means the form was submitted, so the save runs.
                // Otherwise the page only shows the record.
                if (!Utils.isEmpty(form.readAll())) {
                    ServiceSign calls2 = PdmServices.SvrMaterialReplace.modify.callLocal(this, form.current());
                    if (calls2.isFail()) {
                        return jspPage.setMessage(calls2.message());
                    }
                    buff.setValue("msg", "修改成功");
                    // The redirect has no uid, so the reload depends on the uid kept in this
                    // page's buffer. If none is found, the page shows the cache error.
                    return new RedirectPage(this, "TFrmBOM.modifyMaterialReplace");
                }

                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 批量修改单位
    public IPage batchUpdateUnit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.batchUpdateBOMPartList"})) {
            // Each checked value holds a bill number and a line number joined by a backtick. For
            // example, "BM001`3" becomes TBNo_=BM001 and It_=3.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                // The message is written under the list page's buffer key, not a key of this
                // method, because it is shown after the redirect.
                buff.setValue("msg", "请先选择需要批次更新的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
            }

            DataSet dataSet = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }
            ServiceSign calls = PdmServices.TAppBOM.batchUpdateUnit.callLocal(this, dataSet);
            if (calls.isFail()) {
                buff.setValue("msg", calls.message());
            } else {
                buff.setValue("msg", "更新成功！");
            }
        }
        // Every path, including a service failure, returns to the list with submit=true. The
        // outcome is reported only through the buffered message.
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    // A-BOM對比到B-BOM
    public IPage compareToBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("BOM表对比");
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.compareToBOM"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("0", "BOM差异对比表");
            map.put("1", "B料品无此项");
            map.put("2", "A料品无此项");
            map.put("3", "料品A-BOM展开");
            map.put("4", "料品B-BOM展开");
            search.addTabs(map);
            // 頁簽綁定
            String typeValue = jspPage.getValue(buff, "searchTab");
            search.current().setValue("searchTab", Utils.isEmpty(typeValue) ? "0" : typeValue);
            int type = search.current().getInt("searchTab");

            CodeNameField fdPartCode1 = new CodeNameField(search, "商品A", "partCode1");
            fdPartCode1.setDialog(DialogConfig.showProductDialog());
            CodeNameField fdPartCode2 = new CodeNameField(search, "商品B", "partCode2");
            fdPartCode2.setDialog(DialogConfig.showProductDialog());
            new OptionField(search, "展开阶次", "type").put("1", "仅展开到下阶").put("2", "对比到底阶");
            new BooleanField(search, "过滤相同结果", "filterTheSame");
            // Preset before readAll is called.
            search.current().setValue("filterTheSame", true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            ButtonField submit = search.readAll();
            // Until a search is submitted, the grid is bound to an empty DataSet, and the
            // comparison service is not called.
            DataSet dataOut = new DataSet();
            if (submit != null) {
                ServiceSign calls = PdmServices.TAppBOM.compareToBOM.callLocal(this, search.current());
                if (calls.isFail()) {
                    return jspPage.setMessage(calls.message());
                }
                dataOut = calls.dataOut();
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField itField = new ItField(grid);
                // Only the difference table shows both quantities and the compare result. The
                // other tabs show a single quantity column.
                if (type == 0) {
                    StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                    DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    StringField col3 = new StringField(grid, "制程", "ProcName_", 5);
                    StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                    DoubleField col5 = new DoubleField(grid, "A产品用量", "AssNum1_");
                    DoubleField col6 = new DoubleField(grid, "B产品用量", "AssNum2_");
                    RadioField col7 = new RadioField(grid, "比较结果", "Result_", 5);
                    col7.add(SvrBOMCompareToBOM.ResultType.values());
                    RadioField col8 = new RadioField(grid, "商品来源", "PartSource_", 4);
                    col8.add(PartinfoEntity.PartSourceEnum.values());
                    if (isPhone()) {
                        grid.addLine().addItem(itField, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8).setTable(true);
                    }
                } else {
                    StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                    DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    StringField col3 = new StringField(grid, "制程", "ProcName_", 5);
                    StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                    DoubleField col5 = new DoubleField(grid, "产品用量",
                            type == 1 || type == 3 ? "AssNum1_" : "AssNum2_");
                    RadioField col6 = new RadioField(grid, "商品来源", "PartSource_", 4);
                    col6.add(PartinfoEntity.PartSourceEnum.values());
                    if (isPhone()) {
                        grid.addLine().addItem(itField, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6).setTable(true);
                    }
                }
            }
            // The codes of the two products compared are shown only after a search has been
            // submitted.
            if (submit != null) {
                UISheetHelp section = new UISheetHelp(toolBar);
                section.setCaption("操作说明");
                section.addLine("A料号：%s", search.current().getString("partCode1"));
                section.addLine("B料号：%s", search.current().getString("partCode2"));
            }
        }
        return jspPage;
    }

}
