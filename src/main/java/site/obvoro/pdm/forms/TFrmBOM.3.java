package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * This is the product BOM maintenance form. It is a prototype bean, so each lookup gets a fresh
 * instance.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
                // The head status is passed to the page script so the client side can match the
                // editable state. initTran receives the auto-save interval.
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal form) {
                StringField fdStatus = new StringField(form, "单据状态", "Status_");
                fdStatus.setHidden(true);

                StringField fdTBNo = new StringField(form, "单据编号", "TBNo_");
                fdTBNo.setReadonly(true);

                DateField fdTBDate = new DateField(form, "单据日期", "TBDate_");
                fdTBDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

                CodeNameField fdCusCode = new CodeNameField(form, "适用对象", "CusCode_");
                fdCusCode.setNameField("CusName");
                fdCusCode.setReadonly(true);
                fdCusCode.setDialog("showBOMObjDialog");
                fdCusCode.setPlaceholder("点击选择获取对象");

                // 管理编号:文本框录入
                StringField fdManageNo = new StringField(form, "管理编号", "ManageNo_");

                StringField fdVer = new StringField(form, "版本编号", "Ver_");
                fdVer.setReadonly(true);

                StringField fdRemark = new StringField(form, "备注", "Remark_");

                // 更新人员
                UserField fdUpdateUser = new UserField(form, "更新人员", "UpdateUser_", "UpdateName");
                fdUpdateUser.setReadonly(true);

                // 建档人员
                UserField fdAppUser = new UserField(form, "建档人员", "AppUser_", "AppName");
                fdAppUser.setReadonly(true);

                // 更新商品基本档料品类别为制成品
                BooleanField fdUpdatePartLevel = new BooleanField(form, "更新商品基本档料品类别为制成品",
                        "UpdatePartLevel_");
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField fdIt = new StringField(grid, "序", "It_", 2);
                fdIt.setAlign("center");
                fdIt.setShortName("");

                StringField fdPartCode = new StringField(grid, "产品编码", "PartCode_", 5);
                DescSpecField fdName = new DescSpecField(grid, "品名规格", "PartCode_");
                fdName.setShortName("");

                // Rows can be deleted only in status 0; the footer's add button follows the same
                // rule.
                if (status == 0) {
                    grid.addComponent(fdDelete);

                    // Phones get an extra compact line. Sequence, code and delete appear only when
                    // editable.
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(fdIt, fdPartCode, fdDelete);
                    }

                    // The delete link passes the row's It_ and calls deleteBody_BOM, which finds
                    // the row again by that value.
                    fdDelete.createUrl((dataRow, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('%s.deleteBody_BOM',%s)", getFormId(),
                                dataRow.getInt("It_")));
                    });
                } else {
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(fdIt, fdPartCode);
                    }
                }

                if (TFrmBOM.this.getClient().isPhone()) {
                    grid.addLine().addItem(fdName).setTable(true);
                }

                // The delete field is added to the grid directly, so null is returned.
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                String flowIt = getRequest().getParameter("flowIt");
                String TBNo = dataOut().head().getString("TBNo_");
                if (status == 0) {
                    String url = "TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + TBNo;
                    footer.addButton("增加", url);
                }
                if (status == 2) {
                    // Status 2 shows the workflow button, which submits to TFrmBOM.check, the same
                    // target as the remark dialog appended below.
                    WorkflowConfig.addWorkflowButton(this, TBNo, flowIt, footer, null, "TFrmBOM.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar bar, DataSet dataOut) {
                UISheetHelp help = new UISheetHelp(bar);
                help.addLine("维护产品BOM表");
            }

            @Override
            public void initDataTotal(UISheetLine module, DataSet dataOut) {
                // 商品合计
                new StrongItem(module).setName("商品合计").setValue((double) dataOut.size());
            }

            @Override
			public void initLinkOpera(UIToolbar bar, DataSet dataOut, MemoryBuffer buff) {
                String TBNo = dataOut.head().getString("TBNo_");
                UISheetUrl sheet = new UISheetUrl(bar);

                UrlRecord url1 = sheet.addUrl();
                url1.setName("复制此BOM表为新BOM表");
                url1.setSite("javascript:copyBOM('%s')", TBNo);

                UrlRecord url4 = sheet.addUrl();
                url4.setName("复制BOM产生多个新的BOM");
                url4.setSite("TFrmBOM.multipleBOM");
                url4.putParam("bomNo", dataOut.head().getString("TBNo_"));

                UrlRecord url2 = sheet.addUrl();
                url2.setName("材料使用清单");
                url2.setSite("TFrmBOM.downloadBOMHL1");
                url2.putParam("tbNo", TBNo);

                UrlRecord url3 = sheet.addUrl();
                url3.setName("生产制程清单");
                url3.setSite("TFrmBOM.downloadBOMHL2");
                url3.putParam("tbNo", TBNo);

                int status = dataOut.head().getInt("Status_");
                // The sign-off record link appears only in status 2.
                if (status == 2) {
                    sheet.addUrl().setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", TBNo));
                }
			}

            @Override
            public void initExportFile(UISheetExportUrl urls, DataRow headRow, String current_id, ExportFile statistics) {
                UrlRecord url = urls.addUrl();
                url.setName("导出BOM表");
                url.setSite("TFrmBOM.exportDetail").putParam("tbNo", current_id);
            }

            @Override
            public void initPrintReport(UISheetUrl pdf, DataRow headRow, String current_id, ExportFile statistics) {
                String status = headRow.getString("Status_");
                PassportRecord passport = new PassportRecord(this, "make.base.data");
                // Print links appear only for status "1" or when the make.base.data passport
                // reports finish; plugins add their links under the same condition.
                if ("1".equals(status) || passport.isFinish()) {
                    // 输出为pdf格式
                    UrlRecord url = pdf.addUrl();
                    url.setName("打印BOM表");
                    url.setSite("TFrmBOM.exportPdf");
                    url.putParam("tbNo", current_id);
                    url.setTarget("_blank");

                    pdf.addUrl().setSite("TFrmBOM.sendPrint2").setName("打印单据").putParam("service", getServiceDownload())
                            .putParam("key", getServiceDownloadExportKey()).putParam("tbNo", current_id)
                            .putParam("status", String.valueOf(status)).putParam("class", "TExportTranOM")
                            .putParam("printClassName", "TRptTranBOM3");

                    // The plugin is optional; with no implementation present, no extra link is
                    // added.
                    PluginsFactory.getPluginsOne(this, TFrmBOM_modifyImpl.class)
                            .ifPresent(item -> item.modify_addSheetUrl(this, pdf));
                }
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // Only status 0 keeps a shopping entry, sized by the number of body lines; any
                // other status drops the entry for this document.
                if (status == 0) {
                    shop.write(TBType.OM, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OM, tbNo);
                }
            }
        };
        // The form id and service names must be set before execute, which uses them to load, save
        // and change status.
        build.setFormId("TFrmBOM");
        build.setFormName("产品BOM表");
        build.setServiceDownload("TAppBOM.DownloadBOMH_B");
        build.setServiceModify("TAppBOM.ModifyBOMH_B");
        build.setServiceUpdateStatus("TAppBOM.update_status");
        build.setServiceWorkFlowStatus("TAppBOM.updateFlowH_B");
        build.execute();
        // This is a hidden sign-off remark dialog, added after the document is built. The check
        // button posts the remark to TFrmBOM.check.
        jspPage.appendContent(childPage -> {
            childPage.println("<div id='checkRemarkHtml' style='display: none;'>");
            childPage.println("<div style='margin-top: 2em;'>");
            childPage.println("签核备注：<input id='checkRemark' name='checkRemark'");
            childPage.println("placeholder='在此输入签核备注' />");
            childPage.println("</div>");
            childPage.println("<div style='margin: 1.5em;'>");
            childPage.println("<p style='color:red;' id='checkMsg'></p>");
            childPage.println("<button onclick='submitCheck(\"TFrmBOM.check\")'>确认</button>");
            childPage.println("</div>");
            childPage.println("</div>");
        });
        return jspPage;
    }

    // 删除其中一行
    public IPage deleteBody_BOM() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        // This buffer is keyed to the same form as modify and copyBOM; tbNo is read from it rather
        // than from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // 调用查询服务
            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // If no row has this It_, nothing is removed, but the rows are still renumbered and
            // saved.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }

            // Renumber the remaining rows so It_ runs 1..n with no gap; the delete links build
            // their row number from It_, so the next delete still finds the right row. Example:
            // deleting row 2 of 4 turns 1,3,4 into 1,2,3.
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            // 调用修改服务
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setMessage("删除成功！");
            }
        }

        // The result is sent as true whether or not the modify call succeeded; the reply tells the
        // two cases apart only by its message.
        rm.setResult(true);
        getResponse().getWriter().print(rm);

        return null;
    }

    // 复制此BOM表为新BOM表
    public IPage copyBOM() {
        final String copyTBNo = getRequest().getParameter("copyTBNo");
        final String partCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            ServiceSign sign = PdmServices.TAppBOM.AppendBOM.callLocal(this,
                    DataRow.of("TBNo_", copyTBNo, "PartCode_", partCode));
            // On failure, go back to modify without a tbNo; the error reaches the page through the
            // buffer's msg value.
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.modify");
            }
            String newTBNo = sign.dataOut().head().getString("TBNo_");
            buff.setValue("msg", String.format("新BOM表 %s 复制完成！", newTBNo));
            // On success, open the new copy; its number comes from the AppendBOM result head.
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + newTBNo);
        }
    }

    /**
     * This is the extension point for adding print or export links to the BOM sheet.
     */
    public interface TFrmBOM_modifyImpl extends PluginsImpl {
        void modify_addSheetUrl(IHandle ih, UISheetUrl sheet);
    }
}
