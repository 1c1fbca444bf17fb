/*
 * Shows a product's MRP figures as web pages. execute reads the product code through the page's
 * getValue with a per-user buffer, calls the searchMRP service and lists one row per MRP
 * parameter, and each row links to a detail view. detail takes the product code and a detail type,
 * calls the mrpDetail service, and shows either the underlying documents or a monthly forecast
 * breakdown, with totals in the toolbar. Both actions open a MemoryBuffer keyed by user code and
 * "PartInfoMRP". execute saves description, spec and pack quantity there for detail to redisplay.
 * detail writes a msg value there before redirecting back.
 */
package site.obvoro.pdm.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The users permission gates access, and prototype scope makes Spring create a new form instance
 * each time the bean is requested.
 */
@Webform(module = "my", name = "商品MRP明细", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
public class PartInfoMRP extends CustomForm {

    /**
     * Every failure path here returns this same page with a message rather than redirecting. The
     * finally block closes the buffer on all of those early returns.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品的MRP数据");

        // 上一页面
        var referer = this.getRequest().getHeader("referer");
        if (referer == null || "".equals(referer)) {
            referer = "WebDefault";
        }
        // detail opens a buffer with this same key. That shared key is how description, spec, pack
        // quantity and messages pass between the two actions.
        var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "PartInfoMRP");
        try {
            var partCode = jspPage.getValue(buff, "code");
            // Without a product code there is nothing to query, so the page is returned with only
            // the message and no search block or grid.
            if (partCode == null || "".equals(partCode)) {
                jspPage.setMessage("找不到您的商品编号，请重新查询！");
                return jspPage;
            }
            // 调用服务获取MRP明细
            var svr = PdmServices.TAppPartInfo_searchMRP.execute.callLocal(this,
                    DataRow.of("PartCode_", partCode));
            // 错误提示
            if (svr.isFail()) {
                // The service's own failure message is shown as is, and no grid or help section is
                // built.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 返回数据
            var dataOut = svr.dataOut();
            // 生成搜索块
            var search = jspPage.createSearch(buff);
            // Echoes the product code back as a read-only field at the top of the page.
            new StringField(search, "商品料号", "code").setReadonly(true);
            // Phones get description and spec as two separate read-only fields, while other
            // clients get one combined field.
            if (this.getClient().isPhone()) {
                // 品名
                AbstractField fdDesc = new StringField(search, "商品品名", "desc").setReadonly(true);
                // 规格
                AbstractField fdSpec = new StringField(search, "商品规格", "spec").setReadonly(true);
                // 设置显示值
                search.current().setValue(fdDesc.getField(), dataOut.head().getString("Desc_"));
                search.current().setValue(fdSpec.getField(), dataOut.head().getString("Spec_"));
            } else {
                // 品名规格
                AbstractField fdDescSpec = new StringField(search, "品名规格", "descSpec").setReadonly(true);
                // 拼接品名与规格
                String descSpec = dataOut.head().getString("Desc_");
                // Spec is appended after a comma only when it is not empty. For example, desc Bolt
                // with spec M6 gives "Bolt,M6", and an empty spec leaves just "Bolt".
                if (!"".equals(dataOut.head().getString("Spec_"))) {
                    descSpec += "," + dataOut.head().getString("Spec_");
                }
                search.current().setValue(fdDescSpec.getField(), descSpec);
            }
            // 包装量
            StringField fdBoxNum = new StringField(search, "包装量", "boxNum");
            fdBoxNum.setReadonly(true);
            search.current().setValue(fdBoxNum.getField(), dataOut.head().getString("BoxNum_"));

            // Saved so that detail can rebuild the same product header from the buffer without
            // calling searchMRP again.
            buff.setValue("desc", dataOut.head().getString("Desc_"));
            buff.setValue("spec", dataOut.head().getString("Spec_"));
            buff.setValue("boxNum", dataOut.head().getString("BoxNum_"));
            search.getButtons();
            search.readAll();

            // 创建表体
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 创建序号列
            var it = new ItField(grid);
            // Each grid row is one MRP parameter returned by the service: its Name, Value and
            // Remark. The row's Code column drives the detail link built below.
            StringField col1 = new StringField(grid, "参数", "Name", 5);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "值", "Value", 4);
            col2.setShortName("");
            new StringField(grid, "备注", "Remark", 15);

            // 操作列
            var opera = new OperaField(grid).setValue("明细").setShortName("");
            // Builds each row's link from its Code. Stock_ goes to the stock adjustment page with
            // adjustTag 2, and the five quantity codes go to detail with a matching type. Any
            // other code gets no site set.
            opera.createUrl((record3, url) -> {
                if ("Stock_".equals(record3.getString("Code"))) {
                    url.setSite("TFrmTranHA.adjustProductCW");
                    url.putParam("partCode", partCode);
                    url.putParam("adjustTag", "2");
                } else if ("OrdNum_".equals(record3.getString("Code"))) {
                    // The row's Name is forwarded so detail can use it as its page title, e.g. a
                    // row named X yields the title "[X] 明细".
                    url.setSite("PartInfoMRP.detail");
                    url.putParam("partCode", partCode);
                    // This type string is passed to mrpDetail. detail itself branches only on
                    // planNum and forecastNum, so ordNum, sumMakeNum and purNum share the
                    // document-list layout.
                    url.putParam("type", "ordNum");
                    url.putParam("name", record3.getString("Name"));
                } else if ("PlanNum_".equals(record3.getString("Code"))) {
                    url.setSite("PartInfoMRP.detail");
                    url.putParam("partCode", partCode);
                    url.putParam("type", "planNum");
                    url.putParam("name", record3.getString("Name"));
                } else if ("SumMakeNum_".equals(record3.getString("Code"))) {
                    url.setSite("PartInfoMRP.detail");
                    url.putParam("partCode", partCode);
                    url.putParam("type", "sumMakeNum");
                    url.putParam("name", record3.getString("Name"));
                } else if ("PurNum_".equals(record3.getString("Code"))) {
                    url.setSite("PartInfoMRP.detail");
                    url.putParam("partCode", partCode);
                    url.putParam("type", "purNum");
                    url.putParam("name", record3.getString("Name"));
                } else if ("ForecastNum_".equals(record3.getString("Code"))) {
                    url.setSite("PartInfoMRP.detail");
                    url.putParam("partCode", partCode);
                    url.putParam("type", "forecastNum");
                    url.putParam("name", record3.getString("Name"));
                }
            });

            // On phones each row is one explicit line of sequence number, name, value and link.
            // The Remark column is not placed in that line.
            if (this.getClient().isPhone()) {
                /**
                 * 参数行
                 */
                grid.addLine().addItem(it, col1, col2, opera);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("需求量：待出货量 + 待领料量");
            section.addLine("供应量：待进货量 + 待生产量");
            // The balance formula shown adds the presale quantity only when the service's head row
            // reports ForecastCountMRP_ as true.
            if (dataOut.head().getBoolean("ForecastCountMRP_")) {
                section.addLine("平衡量：(当前库存 + 供应量) - (最低安全库存 + 需求量 + 预售量)");
            } else {
                section.addLine("平衡量：(当前库存 + 供应量) - (最低安全库存 + 需求量 )");
            }

        } finally {
            // Closing in finally releases the buffer on the early returns as well as on the normal
            // path.
            buff.close();
        }
        return jspPage;
    }

    /**
     * Shows the records behind one MRP figure. Validation and service failures store their message
     * under msg in the shared buffer and redirect to PartInfoMRP instead of rendering an error
     * here.
     */
    public IPage detail() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        // Gives a way back to the summary page from the header.
        header.addLeftMenu("PartInfoMRP", "商品的MRP数据");
        var toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "PartInfoMRP");
        // try-with-resources closes the buffer on every return, including the three redirects.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "PartInfoMRP")) {
            var partCode = jspPage.getValue(buff, "partCode");
            var name = jspPage.getValue(buff, "name");
            // The title is set before validation. If name is null, String.format renders it as
            // "[null] 明细".
            header.setPageTitle(String.format("[%s] 明细", name));
            if (partCode == null || "".equals(partCode)) {
                buff.setValue("msg", "找不到您的商品编号，请重新查询！");
                return new RedirectPage(this, "PartInfoMRP");
            }
            var type = jspPage.getValue(buff, "type");
            // Without a type, mrpDetail has nothing to select, so the user is sent back to the
            // summary.
            if (type == null || "".equals(type)) {
                buff.setValue("msg", "找不到您的明细类型");
                return new RedirectPage(this, "PartInfoMRP");
            }

            // 调用服务获取明细记录
            var svr = PdmServices.TAppPartInfo_mrpDetail.execute.callLocal(this,
                    DataRow.of("PartCode_", partCode, "Type", type));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "PartInfoMRP");
            }

            // 返回数据
            var dataOut = svr.dataOut();

            // 生成搜索块
            var search = jspPage.createSearch(buff);
            new StringField(search, "商品料号", "code").setReadonly(true);
            // The product header here comes from the desc and spec values that execute saved in
            // the buffer, not from mrpDetail's output.
            if (this.getClient().isPhone()) {
                // 品名
                AbstractField fdDesc = new StringField(search, "商品品名", "desc").setReadonly(true);
                // 规格
                AbstractField fdSpec = new StringField(search, "商品规格", "spec").setReadonly(true);
                // 设置显示值
                search.current().setValue(fdDesc.getField(), buff.getString("desc"));
                search.current().setValue(fdSpec.getField(), buff.getString("spec"));
            } else {
                // 品名规格
                AbstractField fdDescSpec = new StringField(search, "品名规格", "descSpec").setReadonly(true);
                // 拼接品名与规格
                String descSpec = buff.getString("desc");
                if (!"".equals(buff.getString("spec"))) {
                    descSpec += "," + buff.getString("spec");
                }
                search.current().setValue(fdDescSpec.getField(), descSpec);
            }
            search.getButtons();
            search.readAll();

            // 创建表体
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 创建序号列
            var it = new ItField(grid);
            // col6 and col7 start as null because not every branch assigns them. In the document
            // layout, col7 is set only for corporation 214007 with type planNum.
            AbstractField col1, col2, col3, col4, col5, col6 = null, col7 = null;
            // Every type except forecastNum shows a document list of number, document type,
            // quantity and update info. forecastNum shows monthly presale, order, shipped,
            // borrowed and remaining quantities per salesperson.
            if (!"forecastNum".equals(type)) {
                col1 = new TBLinkField(grid, "单据编号", "TBNo_");
                col1.setShortName("");
                col6 = new StringField(grid, "管理编号", "ManageNo_", 6);

                if ("planNum".equals(type)) {
                    // For corporation 214007 with planNum, a second grid line holds a blank cell
                    // and a description/spec field for PartCode_. That line's cell at index 1 is
                    // widened to span six columns.
                    if ("214007".equals(this.getCorpNo())) {
                        var line = grid.getLine(1);
                        new StringField(line, "", "_blank");
                        col7 = new DescSpecField(line, "品名规格", "PartCode_");
                        line.getCell(1).setColSpan(6);
                    }
                }

                col2 = new StringField(grid, "单别", "TB_", 3).setShortName("");
                col3 = new DoubleField(grid, "数量", "Num_", 3);
                col4 = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
                col5 = new StringField(grid, "更新时间", "UpdateDate_", 6);

                // Sums Num_ over all returned rows and shows it in the toolbar as the total
                // quantity.
                var sum = new SumRecord(dataOut);
                sum.addField("Num_");
                sum.run();
                var section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                new StrongItem(section).setName("总数量").setValue(sum.getDouble("Num_"));
            } else {
                col1 = new StringField(grid, "主责业务", "SalesCode_", 6);
                // Renders the sales code as a link to UserInfo for that code, using
                // UserList.getName for the link text.
                col1.createText((record2, html) -> {
                    String salesCode = record2.getString("SalesCode_");
                    html.print("<a href=\"UserInfo?code=%s\">%s</a>",
                            salesCode, UserList.getName(salesCode));
                });
                col2 = new StringField(grid, "年月", "YM_", 5).setAlign("center");
                col3 = new DoubleField(grid, "预售量", "CurrentMonth_", 4);
                col4 = new DoubleField(grid, "订单量", "OrdNum_", 3);
                col5 = new DoubleField(grid, "出货量", "OutNum_", 3);
                col6 = new DoubleField(grid, "借调量", "AdjustNum_", 3);
                col7 = new DoubleField(grid, "剩余出货量", "RemainNum_", 4);

                // Sums the five quantity columns over all returned rows. The totals shown below
                // each sit on their own line in the toolbar section.
                var sum = new SumRecord(dataOut);
                sum.addField("CurrentMonth_", "OrdNum_", "OutNum_", "AdjustNum_", "RemainNum_");
                sum.run();
                var section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                // 数量合计
                var line1 = new UIComponent(section);
                new StrongItem(line1).setName("预售合计").setValue(sum.getDouble("CurrentMonth_"));

                // 数量合计
                var line2 = new UIComponent(section);
                new StrongItem(line2).setName("订单合计").setValue(sum.getDouble("OrdNum_"));

                // 数量合计
                var line3 = new UIComponent(section);
                new StrongItem(line3).setName("出货合计").setValue(sum.getDouble("OutNum_"));

                // 数量合计
                var line4 = new UIComponent(section);
                new StrongItem(line4).setName("借调合计").setValue(sum.getDouble("AdjustNum_"));
            }

            // Phones stack the columns over four lines: sequence, col1 and col2 first, then col3
            // with col4 and col5 with col6 as table rows, then col7.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7);
            } else {
                if ("planNum".equals(type)) {
                    if ("214007".equals(this.getCorpNo())) {
                        // On desktop for 214007 planNum, a row is hidden before output when the
                        // current record's Desc_ is empty.
                        grid.setBeforeOutput(beforeOutput -> {
                            beforeOutput.setVisible(!"".equals(beforeOutput.dataSet().getString("Desc_")));
                        });

                    }
                }
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Every function code is delegated to the base class's callDefault.
        return super.callDefault(funcCode);
    }
}
