package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.MaterialCalculate;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(main = "李明", name = "李明", date = "2024-03-25")
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 材料用量计算公式增加
    public IPage appendFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.materialCal", "材料用量计算维护（定制）");
        header.setPageTitle("新增材料用量计算公式");
        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("TFrmBOM.appendFormula");
        form.setId("append");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("制造工艺代码是唯一的，请勿填写重复的代码。");
        section.addLine("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。");
        section.addLine("计算公式规则：L代表长，W代表宽，H代表高。");
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        StringField pdField = new StringField(form, "制造工艺代码", "code_");
        pdField.setPlaceholder("若为空，系统将自动生成");

        AbstractField nameField = new StringField(form, "制造工艺名称", "name_")
                .setPlaceholder("制程名称不允许为空");
        nameField.setRequired(true);

        OptionField typeField = new OptionField(form, "制造工艺类型", "type_");
        typeField.setRequired(true);
        typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

        StringField fmField = new StringField(form, "计算公式", "formula_");
        fmField.setRequired(true);
        fmField.setPlaceholder("计算公式不允许为空");

        form.readAll();
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = PdmServices.TAppBOM.appendFormula.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            final DataSet dataOut = svr.dataOut();
            jspPage.setMessage(String.format("计算公式【%s】添加成功！", dataOut.getString("code_")));
            form.current().clear();
        }

        return jspPage;
    }

    /*-------------------------------------修改公式------------------------------------------------------*/

    public IPage modifyFormula() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader forms = jspPage.getHeader();
        forms.addLeftMenu("TFrmBOM", "产品BOM表");
        forms.addLeftMenu("TFrmBOM.materialCal", "材料用量计算维护（定制）");
        forms.setPageTitle("修改材料用量计算公式");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("制造工艺代码是唯一的，请勿填写重复的代码，若不填则系统自动生成");
        section.addLine("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。");
        section.addLine("计算公式规则：L代表长，W代表宽，H代表高。");
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyFormula")) {
            MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal");
            try {
                String uid = jspPage.getValue(buff, "UID_");
                if (Utils.isEmpty(uid)) {
                    buff1.setValue("msg", "缓存失效，请刷新页面！");
                    return new RedirectPage(this, "TFrmBOM.materialCal");
                }
                ServiceSign callLocal = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, DataRow.of("UID_", uid));
                final DataSet dataOut = callLocal.getDataOutElseThrow();
                UIFormVertical form = new UIFormVertical(jspPage.getContent());
                form.setAction("TFrmBOM.modifyFormula");
                form.setId("modify");
                form.current().copyValues(dataOut.current());
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url1 = section1.addUrl();
                url1.setName("删除计算公式");
                url1.setSite("TFrmBOM.deleteFormula");

                StringField pdField = new StringField(form, "制造工艺代码", "code_");
                pdField.setRequired(true);

                new StringField(form, "制造工艺名称", "name_");
                OptionField typeField = new OptionField(form, "制造工艺类型", "type_");
                typeField.setRequired(true);
                typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

                StringField fmField = new StringField(form, "计算公式", "formula_");
                fmField.setRequired(true);
                form.readAll();
                String submit = this.getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    form.current().setValue("UID_", dataOut.getInt("UID_"));
                    ServiceSign svr = PdmServices.TAppBOM.modifyFormula.callLocal(this, form.current());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    final DataSet data = svr.dataOut();
                    buff.setValue("msg", "修改成功");
                    buff.setValue("UID_", data.getString("UID_"));
                    return new RedirectPage(this, "TFrmBOM.modifyFormula");
                }
                final String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } finally {
                buff1.close();
            }
            return jspPage;
        }
    }

    /*-------------------------------------删除公式------------------------------------------------------*/
    public IPage deleteFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyFormula");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal")) {
            String uid = jspPage.getValue(buff, "UID_");

            if (Utils.isEmpty(uid)) {
                jspPage.setMessage("制造工艺代码不允许为空");
                return jspPage;
            }

            ServiceSign callLocal = PdmServices.TAppBOM.deleteFormula.callLocal(this, DataRow.of("UID_", uid));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmBOM.modifyFormula");
            }
            buff1.setValue("msg", "删除成功");
        }
        return new RedirectPage(this, "TFrmBOM.materialCal");
    }

    public IPage sendPrint2() {
        try (MemoryBuffer sendPrint = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer modifyHm = new MemoryBuffer(
                     BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOM.modify?tbNo=%s", tbNo);
            // 检测打印类别是否为空，若为空则转跳页面
            String printClassName = this.getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                modifyHm.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }

            sendPrint.setValue("command", "printFile");
            sendPrint.setValue("tbNo", tbNo);

            // 打印类别
            sendPrint.setValue("printClassName", printClassName);
            // 打印单据
            String tb = TBType.OM.name();
            sendPrint.setValue("tb", tb);
            // 打印表
            String head = "BOMH";
            sendPrint.setValue("tableName", head);
            sendPrint.setValue("lastUrl", url);
            // 打印参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode param = mapper.createObjectNode();
            param.put("service", this.getRequest().getParameter("service"));
            param.put("exportKey", this.getRequest().getParameter("key"));
            param.put(this.getRequest().getParameter("printClassName"), "");
            param.put("tbNo", tbNo);
            param.put("status", status);
            param.put("className", this.getRequest().getParameter("class"));
            sendPrint.setValue("params", param.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage check() {
        try (MemoryBuffer modify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
             MemoryBuffer model = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                modify.setValue("msg", "请输入拒签备注！");
                String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                return new RedirectPage(this, url);
            }
            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                model.setValue("msg", "单据编号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "TFrmBOM");
            }
            // 对单据进行签核
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // 业务数据
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // 启用签名时附加传参
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    modify.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                    return new RedirectPage(this, url);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    modify.setValue("msg", "签名不允许为空！");
                    String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                    return new RedirectPage(this, url);
                }
                // 签名附加信息
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                modify.setValue("msg", callLocal.message());
                String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                return new RedirectPage(this, url);
            }
            modify.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage("调用错误，必须传入单据编号！");
            return page;
        }

        ServiceSign callLocal = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (callLocal.isFail()) {
            page.setMessage(callLocal.message());
            return page;
        }

        final DataRow cdsTranH = callLocal.dataOut().head();

        if (cdsTranH.size() == 0) {
            page.setMessage("暂无签核记录");
            return page;
        }

        UISheetLine sect = new UISheetLine(page.getContent());
        sect.setCaption("签核信息");

        UIComponent sect1 = new UIComponent(sect);
        new UIText(sect1).setText(String.format("单据编号：%s", escapeHtml(tbNo)));
        UIComponent sect2 = new UIComponent(sect);
        new UIText(sect2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent sect3 = new UIComponent(sect);
        new UIText(sect3).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));
        UIComponent sect4 = new UIComponent(sect);
        new UIText(sect4).setText("<hr>签核记录：");
        new UIText(sect4).setText(cdsTranH.getString("Remark"));
        new UIText(sect4).setText("<hr>");
        return page;
    }

    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
