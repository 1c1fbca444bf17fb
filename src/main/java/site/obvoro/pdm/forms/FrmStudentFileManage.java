/*
 * A web form for managing student records. execute shows a search form, runs the student search
 * service and lists the results in a grid. It also offers an Excel export of the result. Each row
 * links to modify, which loads one record, shows it read-only with an editable remark, and sends
 * save, approve or revoke requests to the service. getImages opens the attachment gallery for the
 * record. The three page methods share a per-user MemoryBuffer keyed by the form name. modify
 * reads "uid" through it, and so does getImages later. modify also leaves a one-time "msg" there
 * that execute shows after the redirect.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.BookHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.ImageGather;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance of the form for each lookup, so per-request
 * state on this object is not shared.
 */
@Description("用于上游查询下游登记的学生会员信息")
@Webform(module = "TLink", name = "学生档案管理", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmStudentFileManage extends CustomForm {

    /**
     * Builds the search page, calls the search service with the filter row and renders the
     * matching records. If the service fails, only its message is returned.
     */
    @Override
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("学生档案管理");
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section = new UISheetHelp(toolbar);
        section.addLine("查询所有互联卡为红卡的下游客户登记的学生信息，点击内容可对该学生信息进行审核");
        section.addLine("注：按生日查询时，开始日期与结束日期不允许跨年！");

        // The buffer is keyed by user code and form name. It keeps this user's filter values
        // between requests and shares "uid" and "msg" with modify and getImages.
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStudentFileManage")) {
            // 生成查询界面
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.action("FrmStudentFileManage");

            // 手机与电脑采用不同的模板
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 默认风格
            SsrFormStyleDefault style = search.defaultStyle();
            SsrFormStyleExtends style2 = new SsrFormStyleExtends();
            search.addBlock(style2.getCustomSearchButton(style.getString("学生搜索", "SearchText_").autofocus(true)));
            // The empty key means all grades. It is followed by the codes "0" to "19" from
            // getGrades, in insertion order.
            search.addBlock(style.getString("年级", "Grade_").toMap("", "所有年级").toMap(this.getGrades()))
                    .display(display);
            // The pattern only checks the yyyy-MM-dd shape. The help text forbids ranges that
            // cross a year, but nothing here enforces that.
            search.addBlock(style.getDateRange("生日起止", "BeginDate_", "EndDate_").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            // Final_ is sent as the string "", "true" or "false", and the empty string means no
            // approval filter.
            search.addBlock(style.getString("审核状态", "Final_").toMap("", "所有状态").toMap("true", "已审核")
                    .toMap("false", "未审核")).display(display);
            search.addBlock(style
                    .getDateRange("建档起止", "DateFrom", "DateTo").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            // The saved configuration is loaded before readAll, so values from the request can
            // then apply on top of it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 开始查询学生档案
            ServiceSign svr = PdmServices.SvrStudentFileManage.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            // 显示系列号码
            ItField it = new ItField(grid);
            CusField col0 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            col0.setShortName("");
            StringField col1 = new StringField(grid, "学生姓名", "StudentName_", 4);
            // The labels are listed in the order of the Sex_ codes 0, 1 and 2 that modify also
            // uses.
            RadioField col2 = new RadioField(grid, "性别", "Sex_", 3);
            col2.add("未知", "男", "女");
            DateField col3 = new DateField(grid, "学生生日", "BirthDay_");
            col3.setWidth(4);
            // Twenty labels in the order of getGrades codes 0 to 19. The primary grades use
            // shorter names, so Grade_ "4" appears as 一年级 here but as 小学一年级 in modify.
            RadioField col4 = new RadioField(grid, "注册年级", "Grade_", 4);
            col4.add("未入学", "幼儿小班", "幼儿中班", "幼儿大班", "一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "初一",
                    "初二", "初三", "高一", "高二", "高三", "大一", "大二", "大三", "大四");
            StringField col5 = new StringField(grid, "身份证号", "IDNumber_", 5);
            StringField col6 = new StringField(grid, "家长姓名", "ParentName_", 4);
            StringField col7 = new StringField(grid, "联系方式", "Mobile_", 3);
            AbstractField opera = new OperaField(grid).setShortName("");
            // Each row's operate link opens modify and passes the row's UID_ as the "uid"
            // parameter.
            opera.createUrl((record, link) -> {
                link.setSite("FrmStudentFileManage.modify");
                link.putParam("uid", record.getString("UID_"));
            });

            // The second grid line shows a blank cell, the school and the address. Its cells 1 and
            // 2 span 4 and 5 columns.
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, "就读学校", "School_", 4);
            new StringField(line, "详细地址", "Address_", 15);
            line.getCell(1).setColSpan(4);
            line.getCell(2).setColSpan(5);

            // 手机显示时，独立行
            if (this.getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col0, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col5);
            }

            // 加入导出Excel按钮
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            UrlRecord url = exportSection.addUrl();
            url.setSite("FrmStudentFileManage.export").setName("导出到Excel");
            // The export link carries the search service id and its export key, so the export can
            // reproduce this result set.
            url.putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // The message is cleared right after it is shown, so an approve or revoke result
            // stored by modify appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export off to ExportExcelQueue, passing the form name and the export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmStudentFileManage", "FrmStudentFileManage.export");
    }

    /**
     * Shows one record and handles its submission. Without an "opera" parameter it only displays
     * the record. Otherwise it calls save or updateFinal and then stays on the page or redirects
     * back to the list.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStudentFileManage", "学生档案管理");
        header.setPageTitle("档案详情");
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("审核学生信息");

        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmStudentFileManage.modify");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStudentFileManage")) {
            // The uid is resolved through the shared buffer, so getImages can later find the same
            // record.
            String uid = jspPage.getValue(buff, "uid");

            ServiceSign svrDownload = PdmServices.SvrStudentFileManage.download.callLocal(this, DataRow.of("UID_", uid));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            // Only the head row of the download result is used as the form record.
            DataRow ds = svrDownload.dataOut().head();

            form.setRecord(ds);

            UIFooter footer = jspPage.getFooter();
            // An approved record offers only revoke. An unapproved one offers save and approve.
            // These operation names match the values compared with "opera" below.
            if (ds.getBoolean("Final_")) {
                footer.addButton("撤销", String.format("javascript:submitForm('%s','revoke')", form.getId()));
            } else {
                footer.addButton("保存", String.format("javascript:submitForm('%s', 'save')", form.getId()));
                footer.addButton("审核", String.format("javascript:submitForm('%s','final')", form.getId()));
            }
            //联动附件图片
            footer.addButton("附件", String.format("FrmStudentFileManage.getImages?source=%s&cusCorpNo=%s",
                    ds.getString("BENo_"), ds.getString("CusCorpNo_")));

            StringField fdStudentName = new StringField(form, "学生姓名", "StudentName_");
            fdStudentName.setReadonly(true);
            StringField fdSex = new StringField(form, "性别", "Sex");
            // Sex_ codes 0, 1 and 2 print their labels, and any other code prints nothing.
            fdSex.createText((record, html) -> {
                if (record.getInt("Sex_") == 0) {
                    html.print("未知");
                } else if (record.getInt("Sex_") == 1) {
                    html.print("男");
                } else if (record.getInt("Sex_") == 2) {
                    html.print("女");
                }
            });
            fdSex.setReadonly(true);

            StringField fdBirthDay = new StringField(form, "学生生日", "BirthDay_");
            fdBirthDay.setReadonly(true);
            StringField fdSchool = new StringField(form, "就读学校", "School_");
            fdSchool.setReadonly(true);
            StringField fdGrade = new StringField(form, "年级", "Grade_", 4);
            fdGrade.setReadonly(true);
            // The grade code is replaced by its name from getGrades. An unknown code gives null
            // from Map.get.
            form.current().setValue(fdGrade.getField(),
                    getGrades().get(ds.getString("Grade_")));
            StringField fdIDNumber = new StringField(form, "身份证号", "IDNumber_");
            fdIDNumber.setReadonly(true);
            StringField fdParentName = new StringField(form, "家长姓名", "ParentName_");
            fdParentName.setReadonly(true);
            StringField fdMobile = new StringField(form, "联系方式", "Mobile_");
            fdMobile.setReadonly(true);
            StringField fdAddress = new StringField(form, "详细地址", "Address_");
            fdAddress.setReadonly(true);
            StringField fdRemark = new StringField(form, "备注", "Remark_");
            // The remark is editable only while the record is not approved. It is the only field
            // whose value is sent on submit.
            fdRemark.setReadonly(ds.getBoolean("Final_"));

            // readAll runs after all fields exist, so the posted remark is read into fdRemark.
            form.readAll();

            String submit = this.getRequest().getParameter("opera");
            if (submit == null) {
                return jspPage;
            }

            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            // Final_ is true only for "final". Both revoke and save send false.
            headIn.setValue("Final_", "final".equals(submit));
            headIn.setValue("Remark_", fdRemark.getString());

            ServiceSign svrSubmit;
            // Only "save" goes to the save service, and any other operation value goes to
            // updateFinal.
            if ("save".equals(submit)) {
                svrSubmit = PdmServices.SvrStudentFileManage.save.callLocal(this, headIn);
            } else {
                svrSubmit = PdmServices.SvrStudentFileManage.updateFinal.callLocal(this, headIn);
            }
            if (svrSubmit.isFail()) {
                jspPage.setMessage(svrSubmit.message());
                return jspPage;
            }

            // A save stays on this page with a message. Approve and revoke store their message in
            // the buffer and redirect, so execute can show it.
            if ("save".equals(submit)) {
                jspPage.setMessage("保存成功！");
                return jspPage;
            } else {
                buff.setValue("msg", "final".equals(submit) ? "审核成功！" : "撤销成功！");
                return new RedirectPage(this, "FrmStudentFileManage");
            }
        }
    }

    /**
     * Loads the record by the buffered uid to get its CusCorpNo_. It then opens the image gallery
     * under that corporation's book session.
     */
    public IPage getImages() throws FileUploadException, IOException {
        String cusCorpNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmStudentFileManage")) {
            UICustomPage jspPage = new UICustomPage(this);
            String uid = jspPage.getValue(buff, "uid");
            ServiceSign svrDownload = PdmServices.SvrStudentFileManage.download.callLocal(this, DataRow.of("UID_", uid));
            if (svrDownload.isFail()) {
                jspPage.setMessage(svrDownload.message());
                return jspPage;
            }
            // The buffer is closed before the gallery runs, and only the corporation number leaves
            // this block.
            cusCorpNo = svrDownload.dataOut().head().getString("CusCorpNo_");
        }
        String ownerPage = "FrmStudentFileManage.getImages";
        // A LinkedHashMap keeps the breadcrumb order: platform, list, then detail.
        Map<String, String> menuPath = new LinkedHashMap<>();
        menuPath.put("TLink", "互联平台");
        menuPath.put("FrmStudentFileManage", "学生档案管理");
        menuPath.put("FrmStudentFileManage.modify", "档案详情");
        var gather = new ImageGather(this, 3, menuPath, ownerPage);
        // The gallery is set not to delete files.
        gather.setDeleteFile(false);
        gather.setSession(new BookHandle(this, cusCorpNo).getSession());
        return gather.exec();
    }

    // 年级
    private Map<String, String> getGrades() {
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", "未入学");
        items.put("1", "幼儿小班");
        items.put("2", "幼儿中班");
        items.put("3", "幼儿大班");
        items.put("4", "小学一年级");
        items.put("5", "小学二年级");
        items.put("6", "小学三年级");
        items.put("7", "小学四年级");
        items.put("8", "小学五年级");
        items.put("9", "小学六年级");
        items.put("10", "初一");
        items.put("11", "初二");
        items.put("12", "初三");
        items.put("13", "高一");
        items.put("14", "高二");
        items.put("15", "高三");
        items.put("16", "大一");
        items.put("17", "大二");
        items.put("18", "大三");
        items.put("19", "大四");
        return items;
    }

    /**
     * Every call is passed to the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
