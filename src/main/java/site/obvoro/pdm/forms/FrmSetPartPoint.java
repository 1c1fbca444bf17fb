/*
 * Maintains the exchange points and remark set for one product. execute gets partCode and class1
 * through the user's form buffer and confirms the product exists through the part-info download.
 * It loads any saved setting through SvrSetPartPoint.download and shows it in an editable form.
 * When the request carries an opera parameter, it saves the posted values instead and redirects
 * back to itself. delete removes the setting and redirects back in the same way. Both save and
 * delete leave a message in the class-name buffer, which execute shows once and then clears.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Pdm", name = "商品兑换积分设置", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmSetPartPoint extends CustomForm {

    /**
     * 首页数据显示
     *
     * @return IPage
     */
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSetPartPoint.class.getSimpleName())) {
            String partCode = page.getValue(buff, "partCode");
            String class1 = page.getValue(buff, "class1");

            // 发起伺服请求是否有这种商品
            LocalService svrPart = new LocalService(this, PdmServices.TAppPartInfo.download_PartInfo.id());
            // The part-info lookup uses Code_ = partCode; any failure, including an unknown code,
            // stops the page with this message.
            if (!svrPart.exec("Code_", partCode)) {
                page.setMessage(String.format("商品编号 %s不存在", partCode));
                return page;
            }
            DataSet dataOut = svrPart.dataOut();

            UIToolbar toolbar = page.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("设置商品兑换积分");
            section.addLine("当前料号：%s", partCode);
            section.addLine("商品大类：%s", class1);
            // Name and spec come from the part-info lookup's output.
            section.addLine("商品品名：%s", dataOut.getString("Desc_"));
            section.addLine("商品规格：%s", dataOut.getString("Spec_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("操作");
            // The delete link carries partCode so delete knows which setting to remove.
            section2.addUrl().setName("删除自定义积分").setSite(FrmSetPartPoint.class.getSimpleName() + ".delete").putParam("partCode",
                    partCode);

            LocalService svr = new LocalService(this, PdmServices.SvrSetPartPoint.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            // A failed lookup of the saved setting shows the service message instead of the form.
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }
            DataRow record = svr.dataOut().head();

            UIFormVertical form = page.createForm();
            form.setAction(FrmSetPartPoint.class.getSimpleName());
            UIFooter footer = page.getFooter();
            // The save button submits this form back to execute with "append" as its second
            // argument.
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

            new StringField(form, "商品编码", "PartCode_").setHidden(true);
            // The hidden field gets the current part code before any saved values are applied.
            form.current().setValue("PartCode_", partCode);

            new StringField(form, "兑换积分", "Integral_");
            new StringField(form, "备注", "Remark_");

            // Saved values are copied into the form only when the download head has fields;
            // otherwise the points and remark inputs start empty.
            if (record.size() > 0) {
                form.current().setValue("PartCode_", record.getString("PartCode_"));
                form.current().setValue("Integral_", record.getString("Integral_"));
                form.current().setValue("Remark_", record.getString("Remark_"));
            }

            // A present opera parameter switches execute into save mode; the values saved are read
            // from the request parameters, not from the form record.
            String submit = this.getRequest().getParameter("opera");
            if (!Utils.isEmpty(submit)) {
                LocalService saveSvr = new LocalService(this, PdmServices.SvrSetPartPoint.save.id());

                String integral = this.getRequest().getParameter("Integral_");
                String remark = this.getRequest().getParameter("Remark_");

                DataRow headIn2 = saveSvr.dataIn().head();
                headIn2.setValue("PartCode_", partCode);
                headIn2.setValue("Integral_", integral);
                headIn2.setValue("Remark_", remark);
                // A failed save keeps the user on this page with the service message and sets no
                // buffer message.
                if (!saveSvr.exec()) {
                    page.setMessage(saveSvr.message());
                    return page;
                }
                buff.setValue("msg", "保存成功！");
                // Redirecting with partCode reloads the saved values and keeps a reload from
                // saving again.
                return new RedirectPage(this, FrmSetPartPoint.class.getSimpleName()).put("partCode", partCode);
            }

            // Shows a message left by save or delete once, then blanks it.
            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * 删除积分设定
     *
     * @return IPage
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSetPartPoint.class.getSimpleName())) {
            // The part code comes from the delete link's partCode parameter.
            String partCode = this.getRequest().getParameter("partCode");

            LocalService svr = new LocalService(this, PdmServices.SvrSetPartPoint.delete.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            // The success text is replaced by the service message when the delete fails.
            String msg = "删除成功";
            if (!svr.exec()) {
                msg = svr.message();
            }
            buff.setValue("msg", msg);
            // Returns to execute with the same part code, where the stored message is shown.
            return new RedirectPage(this, FrmSetPartPoint.class.getSimpleName()).put("partCode", partCode);
        }
    }

    /**
     * Function dispatch is left to the inherited default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
