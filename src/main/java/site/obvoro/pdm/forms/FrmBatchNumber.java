/*
 * Builds the web pages for registering a product's production batch numbers and the serial numbers
 * under each batch. Each page calls one SvrBatchNumber operation through LocalService and renders
 * the returned dataset. The batch list (execute) links to adding a batch, to a read-only batch
 * view with a delete button, and to the serial number page. The serial number page in turn links
 * to scan records and to voiding a serial number. The delete and cancelSerialNumber actions store
 * their result under "msg" in a per-user MemoryBuffer and redirect; the target page shows that
 * text once and clears it. execute and delete share the buffer named "FrmBatchNumber", while the
 * three serial number pages share "FrmBatchNumber.serialNumber".
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 批次
 */
@Webform(module = "Pdm", name = "商品标识码登记", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBatchNumber extends CustomForm {

    /**
     * Lists every batch of one product, taking the part code through getValue with the
     * "FrmBatchNumber" buffer. It shows any message left by delete.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.setPageTitle("商品标识码登记");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber")) {
            String msg = "";
            String partCode = jspPage.getValue(buff, "partCode");
            // The add button carries the part code as PartCode_, so the read-only PartCode_ field
            // on the append form arrives filled in.
            footer.addButton("增加", "FrmBatchNumber.append?PartCode_=" + partCode);
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.download.id());
            // If the download fails, the page returns with the service message and no header or
            // grid.
            if (!svr.exec("PartCode_", partCode)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBatchPartSales");
            search.current().setValue("PartCode_", partCode);
            // The product description comes from the dataset head, while the batches themselves
            // are the dataset rows shown in the grid.
            search.current().setValue("DescSpec", dataSet.head().getString("DescSpec"));
            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            new StringField(search, "品名规格", "DescSpec").setReadonly(true);
            search.getButtons();
            search.readAll();

            // 设置批次
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "生产批号", "TBNo_", 10).setShortName("");
            AbstractField col2 = new DateField(grid, "生产日期", "ProduceDate_");
            AbstractField col3 = new DoubleField(grid, "生产数量", "Num_", 3);
            AbstractField opera1 = new OperaField(grid).setShortName("");
            // Each row links to the read-only batch view, passing that row's TBNo_ and PartCode_
            // under the same names that modify reads.
            opera1.createUrl((record, url) -> {
                url.setSite("FrmBatchNumber.modify");
                url.putParam("TBNo_", record.getString("TBNo_"));
                url.putParam("PartCode_", record.getString("PartCode_"));
            });
            AbstractField opera2 = new OperaField(grid).setShortName("");
            opera2.setShortName("");
            opera2.setValue("序列号");
            // This link uses the lower-case keys tbNo and partCode because serialNumber reads
            // those keys through getValue.
            opera2.createUrl((record, url) -> {
                url.setSite("FrmBatchNumber.serialNumber");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("partCode", record.getString("PartCode_"));
            });

            // On a phone the grid gets explicit lines per record: number, batch code and both
            // links first, then date, then quantity.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品标识码登记");
            section.addLine("为保障系统数据准确性，系统仅提供增加及删除功能！");

            // Shows the result text written by delete, then sets it to an empty string so it
            // appears only once; an empty value shows nothing.
            msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Shows the new-batch form and saves it on submit. The same method serves both the first visit
     * and the post back.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.addLeftMenu("FrmBatchNumber", "商品标识码登记");
        header.setPageTitle("新增生产批号");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The save button submits the form with the 'append' marker, which the opera check below
        // looks for.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
        form.setAction("FrmBatchNumber.append");

        new StringField(form, "商品编号", "PartCode_").setReadonly(true);
        AbstractField col1 = new DateField(form, "生产日期", "ProduceDate_");
        col1.setRequired(true).setPlaceholder("不能为空");

        // Defaults the production date to today; readAll runs after this, so it can fill the
        // fields from the request.
        form.current().setValue(col1.getField(), new FastDate());

        AbstractField col2 = new StringField(form, "生产批号", "TBNo_");
        col2.setRequired(true).setAutofocus(true).setPlaceholder("不能为空");
        AbstractField col3 = new StringField(form, "生产数量", "Num_");
        col3.setRequired(true).setPlaceholder("不能为空");
        form.readAll();

        String submit = getRequest().getParameter("opera");
        // Only a request whose opera parameter equals "append" saves; a plain visit has no opera
        // and just renders the form.
        if ("append".equals(submit)) {
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.append.id());
            // Every form field (PartCode_, ProduceDate_, TBNo_, Num_) goes into the service head
            // as typed.
            svr.dataIn().head().copyValues(form.current());
            // On failure the page keeps the entered values and shows the service message, so the
            // user can correct and resubmit.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // After success the form still holds the submitted values; the page does not redirect
            // back to the list.
            jspPage.setMessage("添加成功！");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请按要求填写数据");
        return jspPage;
    }

    /**
     * Shows one batch read-only, looked up by the TBNo_ and PartCode_ request parameters, with a
     * delete button.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.addLeftMenu("FrmBatchNumber", "商品标识码登记");
        header.setPageTitle("修改生产批号");
        UIFormVertical form = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The delete link renames this request's TBNo_ to tbNo, which is the parameter delete
        // reads.
        footer.addButton("删除", String.format("FrmBatchNumber.delete?tbNo=%s", getRequest().getParameter("TBNo_")));

        form.setAction("FrmBatchNumber.modify");

        new StringField(form, "商品编号", "PartCode_").setReadonly(true);
        new StringField(form, "生产日期", "ProduceDate_").setReadonly(true);
        new StringField(form, "生产批号", "TBNo_").setReadonly(true);
        new StringField(form, "生产数量", "Num_").setReadonly(true);

        String tbNo = getRequest().getParameter("TBNo_");
        String partCode = getRequest().getParameter("PartCode_");

        LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.download.id());
        // The download is filtered by both batch and part code, and the form shows the current
        // record of the result.
        if (!svr.exec("TBNo_", tbNo, "PartCode_", partCode)) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        form.setRecord(svr.dataOut().current());
        form.readAll();

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("为保障系统数据准确性，仅提供删除功能！");
        return jspPage;
    }

    /**
     * Deletes a batch, renders nothing itself and always redirects to the batch list. Only TBNo_
     * is sent to the service.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber")) {
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.delete.id());
            if (!svr.exec("TBNo_", getRequest().getParameter("tbNo"))) {
                // The outcome, success or the service error, is left under "msg" for execute to
                // display after the redirect.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmBatchNumber");
        }
    }

    // 序列号
    public IPage serialNumber() {
        // Shows one batch's details above a grid of its serial numbers. It reads tbNo and partCode
        // through getValue with the "FrmBatchNumber.serialNumber" buffer that cancelSerialNumber
        // and scanDetail also use.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.addLeftMenu("FrmBatchNumber", "商品标识码登记");
        header.setPageTitle("序列号明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber.serialNumber")) {
            String msg;
            String partCode = jspPage.getValue(buff, "partCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            LocalService svr1 = new LocalService(this, PdmServices.SvrBatchNumber.download.id());
            // The first call fetches the batch row, filtered by part and batch, to fill the
            // read-only header fields.
            if (!svr1.exec("PartCode_", partCode, "TBNo_", tbNo)) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBatchPartSales");
            // The batch's current row supplies PartCode_, TBNo_, ProduceDate_ and Num_, while
            // DescSpec comes from the head.
            search.current().copyValues(svr1.dataOut().current());
            search.current().setValue("DescSpec", svr1.dataOut().head().getString("DescSpec"));
            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            new StringField(search, "品名规格", "DescSpec").setReadonly(true);
            new StringField(search, "生产批号", "TBNo_").setReadonly(true);
            new StringField(search, "生产日期", "ProduceDate_").setReadonly(true);
            new StringField(search, "生产数量", "Num_").setReadonly(true);
            search.getButtons();
            search.readAll();

            // The serial numbers are fetched by batch code alone.
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.serialNumber.id());
            if (!svr.exec("TBNo_", tbNo)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "序列号", "SerialNumber_", 8).setAlign("center").setShortName("");
            RadioField col2 = new RadioField(grid, "状态", "Status_", 3);
            // Labels follow the value order, so Status_ 0 shows 未销售, 1 shows 已销售 and 2 shows 已作废.
            col2.add("未销售", "已销售", "已作废").setAlign("center").setShortName("");
            AbstractField col3 = new DoubleField(grid, "经销商扫描", "SupNum");
            col3.createUrl((record, url) -> {
                // The link to scan records appears only when the count is above zero; for example,
                // SupNum 3 links with type "1", and 0 gives plain text.
                if (record.getDouble("SupNum") > 0) {
                    url.setSite("FrmBatchNumber.scanDetail");
                    url.putParam("type", "1");
                    url.putParam("partCode", partCode);
                    url.putParam("serialNumber", record.getString("SerialNumber_"));
                }
            });
            AbstractField col4 = new DoubleField(grid, "顾客扫描", "CusNum", 3);
            col4.createUrl((record, url) -> {
                // Customer scans use type "2", which scanDetail turns into the customer title.
                if (record.getDouble("CusNum") > 0) {
                    url.setSite("FrmBatchNumber.scanDetail");
                    url.putParam("type", "2");
                    url.putParam("partCode", partCode);
                    url.putParam("serialNumber", record.getString("SerialNumber_"));
                }
            });
            AbstractField col7 = new DateField(grid, "出厂日期", "OutDate_");
            AbstractField col8 = new StringField(grid, "出厂对象", "OutObject_", 10);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.createUrl((record, url) -> {
                // The void link is shared by all rows, so its label is set again for every record.
                // Status 0 or 1 gets "作废" and a link, and status 2 (already void) gets a blank
                // label.
                if (record.getInt("Status_") != 2) {
                    opera.setValue("作废");
                    url.setSite("FrmBatchNumber.cancelSerialNumber");
                    url.putParam("tbNo", record.getString("TBNo_"));
                    url.putParam("serialNumber", record.getString("SerialNumber_"));
                } else {
                    opera.setValue("");
                }
            });

            // On a phone each serial number takes four lines: number, status and void link; both
            // scan counts; exit date; exit target.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("商品标识码登记");

            // Shows and clears the result text that cancelSerialNumber stores in this same buffer.
            msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Voids one serial number, identified by tbNo and serialNumber, and always redirects back to
     * the serial number page.
     */
    public IPage cancelSerialNumber() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber.serialNumber")) {
            String tbNo = getRequest().getParameter("tbNo");
            String serialNumber = getRequest().getParameter("serialNumber");

            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.cancelSerialNumber.id());
            if (!svr.exec("TBNo_", tbNo, "SerialNumber_", serialNumber)) {
                // The text goes into the serial number buffer, not the batch list buffer, so
                // serialNumber is the page that shows it.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "作废成功！");
            }
            // The redirect carries no tbNo or partCode; the serial number page looks them up
            // through getValue with this same buffer.
            return new RedirectPage(this, "FrmBatchNumber.serialNumber");
        }
    }

    // 扫描明细
    public IPage scanDetail() {
        // Lists the scan records of one serial number, either dealer scans (type "1") or customer
        // scans (any other value), reading its keys through the shared serial number buffer.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.addLeftMenu("FrmBatchNumber", "商品标识码登记");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchNumber.serialNumber")) {
            String msg;
            String type = jspPage.getValue(buff, "type");
            String partCode = jspPage.getValue(buff, "partCode");
            String serialNumber = jspPage.getValue(buff, "serialNumber");
            // Only "1" gives the dealer title; "2" or a missing type both fall through to the
            // customer title.
            if ("1".equals(type)) {
                header.setPageTitle("经销商扫描记录");
            } else {
                header.setPageTitle("顾客扫描记录");
            }
            LocalService svr = new LocalService(this, PdmServices.SvrBatchNumber.scanDetail.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SerialNumber_", serialNumber);
            // The type, serial number and part code go to the service in the head, not as exec
            // arguments, so that one call carries all three filters.
            headIn.setValue("Type_", type);
            headIn.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBatchPartSales");
            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            new StringField(search, "品名规格", "DescSpec").setReadonly(true);
            new StringField(search, "序列号", "SerialNumber_").setReadonly(true);
            // The header fields take part code, description and serial number from the result
            // head, and the grid shows the result rows.
            search.setRecord(dataOut.head());
            search.getButtons();
            search.readAll();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "扫描人员", "AppName_", 10).setAlign("center").setShortName("");
            AbstractField col2 = new StringField(grid, "扫描时间", "AppDate_", 20);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2);
            }
            jspPage.add("grid", grid);

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            // The help line repeats the page title chosen above, so it matches the scan type.
            section.addLine(header.getPageTitle());

            // This key is the same "msg" that cancelSerialNumber writes, so a void result not yet
            // shown can appear here, and it is then cleared.
            msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Hands the requested function id to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
