package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UISelect;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultProcCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ProcessDetailEntity;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * 修改制程清单
     *
     * @return 返回执行结果
     */
    public IPage modifyBOMHL2Body() {
        // This builds the edit page for one line of the process list, picked by it, along with the
        // grid of its cost details.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmBOM.class.getSimpleName(), "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL2", "修改生产制程清单");
        header.setPageTitle("修改单身明细");

        UIFooter footer = jspPage.getFooter();

        // This buffer is keyed by user and "TFrmBOM.modify" and is shared by the actions of this
        // form. tbNo, selectTag, procCode and msg pass between requests through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOM.modifyBOMHL2Body");
            search.setId("modifyBOMHL2Body");

            // 先取出 bom表单类 调取接口赋予 form类对象
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();

            // 获取制程清单的状态 当前制程清单为已审核状态时不允许新增和删除单身
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2_body.js");
            // The page script receives the status and uses it to decide whether editing is
            // allowed.
            jspPage.addScriptCode(html -> html.println("page_main(%s);", status));

            // 获取单身项次
            var it = jspPage.getValue(buff, "it");
            // it is required because it picks the line to edit and is also passed in the delete
            // link.
            if (it == null || "".equals(it)) {
                jspPage.setMessage("序不允许为空！");
                return jspPage;
            }

            // Only status 0 gets the save, append, price and delete buttons. The grid columns
            // below are likewise read-only when status is not 0.
            if (status == 0) {
                if (isPhone()) {
                    footer.addButton("保存", "javascript:saveTran_phone('TFrmBOM.saveProcessData',this)");
                } else {
                    // 注意单标点符号的使用
                    footer.addButton("保存", "javascript:saveTran('TFrmBOM.saveProcessData',this)");
                }
                footer.addButton("增加", "TFrmBOM.appendProcessDetail");
                // 获取最新加工单价点击事件
                footer.addButton("取最新报价",
                        String.format("javascript:submitForm('%s','%s')", search.getId(), "getOriUP"));
                // 删除
                footer.addButton("删除", "TFrmBOM.contentDeleteBody_BOMHL2?it=" + it);
            }

            // 定位BOM表表头单身
            dataOut.first();
            // If no line has this It_, the form keeps its default record.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            // UpdatePartLevel_ is held on the head, so it is copied onto the current record for
            // the check box bound to that field.
            search.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));

            StringField col1 = new StringField(search, "制程名称", "ProcName_");
            col1.setReadonly(true);
            StringField col2 = new StringField(search, "次序", "It_");
            col2.setOnclick("this.select()");
            DoubleField col3 = new DoubleField(search, "加工单价", "ProcUP_", 4);
            col3.setOnclick("this.select()");
            col3.setAutofocus(true);

            DoubleField col4 = new DoubleField(search, "制费单价", "MakeUP_", 4);
            col4.setOnclick("this.select()");

            var col5 = new StringField(search, "备注", "Remark_");
            var col10 = new BooleanField(search, "更新商品基本档案品类别为制成品", "UpdatePartLevel_");
            var col6 = new CodeNameField(search, "更新人员", "UpdateUser_");
            col6.setNameField("UpdateName");
            col6.setReadonly(true);
            var col7 = new StringField(search, "更新日期", "UpdateDate_");
            col7.setReadonly(true);
            var col8 = new CodeNameField(search, "建档人员", "AppUser_");
            col8.setNameField("AppName");
            col8.setReadonly(true);
            var col9 = new StringField(search, "建档日期", "AppDate_");
            col9.setReadonly(true);

            // This reads the current row, which is the line located above, and keeps its process
            // code in the buffer for later requests.
            buff.setValue("procCode", dataOut.getString("ProcCode_"));

            search.readAll();

            // 制程明细表
            ServiceSign svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", dataOut.getString("ProcCode_")));

            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut2 = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut2).setPrimaryKey("it_");

            var col = new StringField(grid, "序", "it_", 2).setAlign("center").setShortName("");

            var col11 = new StringField(grid, "成本项目", "name_", 5);
            col11.setReadonly(status != 0);

            var col15 = new StringField(grid, "单价类别", "type_", 5);
            // The price type is rendered as a select built from ProcessDetailType, and each change
            // calls tableOnChanged.
            col15.createText((ds, html) -> {
                var select = new UISelect(null);
                select.setName("type_");
                select.setCssProperty("onChange", "tableOnChanged(this)");
                select.setOptions(ProcessDetailEntity.ProcessDetailType.values());
                select.setSelected(ds.getString("type_"));
                html.print(select.toString());
            });

            var col12 = new DoubleField(grid, "单价", "ori_up_", 5);
            col12.setReadonly(status != 0);
            var col13 = new StringField(grid, "备注", "remark_", 10);
            col13.setReadonly(status != 0);

            AbstractField col14 = null;
            if (status == 0) {
                // 自定义一个删除按钮，删除当前行
                col14 = new OperaField(grid).setValue("删除").setShortName("").createUrl((ds, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBodyProcessDetail',%s)",
                            ds.getInt("it_")));
                });
            }

            // 执行加工单价更新操作
            var submit = getRequest().getParameter("opera");
            // The "取最新报价" button submits the form with opera=getOriUP, which runs this branch on
            // the reloaded page.
            if ("getOriUP".equals(submit)) {
                ServiceSign svr3 = PdmServices.TAppBOM.getProcUp.callLocal(this, DataRow.of("TBNo_", tbNo, "ProcCode_",
                        dataOut.getString("ProcCode_")));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                } else {
                    var dataOut3 = svr3.dataOut();
                    if (!dataOut3.eof()) {
                        // The fetched price goes only into the form record. Nothing is saved here,
                        // so the user still has to press save.
                        if (dataOut.locate("It_", it)) {
                            search.current().setValue(col3.getField(), dataOut3.getDouble("OriUp_"));
                            jspPage.setMessage("加工单价更新成功!");
                        }
                    } else {
                        jspPage.setMessage("没有找到符合条件单价，无法更新！");
                    }
                }
            }

            // On phones the grid columns are grouped into three lines, while desktop keeps the
            // default layout.
            if (isPhone()) {
                grid.addLine().addItem(col, col11, col14);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            }
            // msg is left by redirecting actions such as delete. It is cleared after display so it
            // shows only once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("请依照实际情况填写 ");

            return jspPage;
        }
    }

    /**
     * 删除制程清单单身
     *
     * @return 跳转页面
     */
    public IPage contentDeleteBody_BOMHL2() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 删除制程 调取保存外加重新下载
            String tbNo = jspPage.getValue(buff, "tbNo");
            // The line number comes from the delete link's parameter, not from the buffer.
            String it = getRequest().getParameter("it");
            // 先取出 bom表单类 调取接口赋予 form类对象
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
            }

            DataSet dataOut = svr1.dataOut();

            // If no line matches it, nothing is deleted, but the renumbering and save below still
            // run.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 同时去重新新增 后续数据的项次 重新给项次排序
            dataOut.first();
            dataOut.setSort("It_");
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }

            // 保存BOM明细 提交单头 直接提交
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
    }

    /**
     * 根据selectTag不同 返回产品选择页面
     *
     * @return 产品选择页面
     */
    public IPage selectProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {

            // This is the default picker. BOMHL1 and replace swap it, while BOMHL2 and any other
            // tag keep it.
            SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectProduct");
            String selectTag = getRequest().getParameter("selectTag");
            // A request value wins and is stored, while an empty one falls back to the stored tag.
            // This keeps the mode across the selection page's own round trips.
            if (selectTag == null || "".equals(selectTag)) {
                selectTag = buff.getString("selectTag");
            } else {
                buff.setValue("selectTag", selectTag);
            }
            if ("BOMHL1".equals(selectTag)) {
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", "材料清单");
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
                // Item renumbering and tabs are turned on only for BOMHL1 and not for replace.
                gather.setChangeIt(true);
                gather.setShowTabs(true);
            } else if ("replace".equals(selectTag)) {
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", "材料清单");
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
            } else if ("BOMHL2".equals(selectTag)) {
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL2", "制程清单");
                gather.setOwnerPage("TFrmBOM.downloadBOMHL2");
            }

            var page = (UICustomPage) gather.execute();
            page.getValue(buff, "replacePart");
            return page;
        }
    }

    /**
     * 赋予生产配件组装数据至单身
     *
     * @return 跳转页面
     */
    public IPage assemblyAppendBody() {
        // buff2 carries the error text to the selection page, while buff holds tbNo and the
        // message for the material list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.selectProduct")) {

            String tbNo = buff.getString("tbNo");
            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataRow headOut = svr1.dataOut().head();
            // 取出所有的单身数据
            DataSet dataOut1 = svr1.dataOut();

            ServiceSign svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut2 = svr2.dataOut();

            DataSet dataIn2 = new DataSet();
            var headIn = dataIn2.head();
            // 赋予头数据包含主键的数据
            headIn.copyValues(headOut);

            String msg = "";
            // 默认制程码
            var defProcCode = DefaultProcCode.getSetup(this);

            DataSet notItData = new DataSet();
            String code = getRequest().getParameter("code");
            ServiceSign svr4 = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of("code_", code));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr4.dataOut();

            // Once msg is non-empty every later part is skipped as well, and the redirect below
            // saves nothing, so one conflicting part blocks the whole assembly from being added.
            while (dataOut.fetch()) {
                // The assembled quantity and part code come from each assembly row, and Genre_
                // below takes the assembly head code.
                Double num = dataOut.getDouble("ass_num_");
                String partCode = dataOut.getString("part_code_");

                if (dataOut2.locate("PartCode_", partCode)) {
                    msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>", partCode);
                }

                // 校验相应制程项次中是否包含当前商品
                if (dataOut1.locate("PartCode_;ProcCode_", partCode, defProcCode)) {
                    msg += String.format("商品编号 %s 已存在相应制程 %s，不用重复添加！", partCode, defProcCode);
                }

                if (!"".equals(msg)) {
                    continue;
                }

                // 从商品基础档案中取出当前商品
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", partCode));
                // A failed product lookup abandons the whole add, and nothing is saved.
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
                }
                DataSet data = svr.dataOut();

                // 赋予其它必要字段
                DataRow row = new DataRow();
                row.setValue("CorpNo_", getCorpNo());
                row.setValue("TBNo_", tbNo);
                row.setValue("ProcCode_", defProcCode);
                row.setValue("PartCode_", partCode);
                row.setValue("AssNum_", num);

                row.setValue("Select_", dataOut.getBoolean("select_"));
                row.setValue("BaseNum_", 1);
                row.setValue("LoseRate_", 0);
                row.setValue("FixedLoss_", 0);
                row.setValue("AxleNum_", 0);
                // The unit is read from the first row of the product lookup.
                row.setValue("Unit_", data.getString("Unit_"));
                row.setValue("Final_", false);
                row.setValue("AppUser_", getUserCode());
                row.setValue("AppDate_", new Datetime());
                row.setValue("UpdateUser_", getUserCode());
                row.setValue("UpdateDate_", new Datetime());
                row.setValue("Genre_", dataOut.head().getString("code_"));
                row.setValue("Remark_", dataOut.getString("remark_"));
                row.setValue("newIt_", 0);

                // 增添到新增数据集中
                notItData.append().copyRecord(row);
            }

            // 如果有错误信息 返回
            if (!Utils.isEmpty(msg)) {
                buff2.setValue("msg", msg);
                return new RedirectPage(this, "TFrmBOM.selectProduct");
            }

            // 赋予项次数据 注意赋的项次不能重复
            while (notItData.fetch()) {
                // Each append grows dataOut1, so new items keep counting up. For example, 5
                // existing lines give 6 and 7 to two new parts. They are unique only while
                // existing items already run 1..size.
                int newIt = dataOut1.size() + 1;
                notItData.setValue("It_", newIt);
                dataOut1.append().copyRecord(notItData.current());
            }

            // 保存材料清单单身
            ServiceSign svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);
            buff.setValue("msg", svr3.isFail() ? svr3.message() : "添加成功");
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
        }
    }

    /**
     * This is a callback from the shopping handle. It dispatches on the stored selectTag, and
     * BOMHL2 or an unknown tag does nothing. Any exception becomes a message on the handle instead
     * of propagating.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 通过判断不同的选择标签进行不同的赋值逻辑
            String selectTag = jspPage.getValue(buff, "selectTag");
            String tbNo = jspPage.getValue(buff, "tbNo");

            if ("BOM".equals(selectTag)) {
                bomAppendBody(sh, items, tbNo);
            } else if ("BOMHL1".equals(selectTag)) {
                bomHL1AppendBody(sh, items, tbNo);
            } else if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, tbNo, buff);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }
}
