/*
 * Lists pending link applications fetched from a remote service and lets the user accept each one,
 * drawn as blocks on a phone and as a data grid otherwise. Each accept link is routed by the row's
 * IsSup value: rows holding "true" go to selectCusCode and agreeApplySup, all other rows go to
 * agreeApply. The action methods share state through a per-user MemoryBuffer keyed
 * "FrmLinkApplyList". selectCusCode stores cardNo there, and agreeApplySup reads code and cardNo
 * back from it. Both agree methods leave a result under "msg" and redirect here, and execute shows
 * that message once and then clears it.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TLink", name = "互联申请列表", group = MenuGroupEnum.日常操作)
@Permission("conn.sup.manage")
@Component
@Scope("prototype")
public class FrmLinkApplyList extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("互联申请列表");
        // 读取缓存值
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLinkApplyList");
        // The buffer opened above is closed in the finally block, so the early return on a failed
        // service call still releases it.
        try {
            // 业务逻辑
            ServiceSign svr = AdminServices.SvrApplyLink.getApplyList.callRemote(new CenterToken(this));
            // On failure the page carries only the service message, with no list and no toolbar.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // An empty result still builds an empty list. This message can be replaced further
            // down by a message held in the buffer.
            if (dataOut.size() == 0)
                jspPage.setMessage("当前没有互联申请！");
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("企业编号", "CorpNo_"));
                // The supplier reads dataOut's current row rather than a passed record, so its
                // output follows whichever row dataOut is positioned on when it is called.
                block1.slot2(chunkStyle.getCustomString("", "opera", () -> {
                    UrlRecord url = new UrlRecord();
                    var isSup = dataOut.getString("IsSup");
                    // A string comparison that is safe on null: only the exact text "true" takes
                    // the selection path, and anything else, null included, goes to agreeApply.
                    if ("true".equals(isSup)) {
                        url.setSite("FrmLinkApplyList.selectCusCode");
                        url.putParam("cardNo", dataOut.getString("CardNo_"));
                    } else {
                        url.setSite("FrmLinkApplyList.agreeApply");
                        url.putParam("cardNo", dataOut.getString("CardNo_"));
                    }
                    return String.format("<a href=\"%s\">同意</a>", url.getUrl());
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(
                        blockStyle.getRowNumber("系统版本", "CorpNoType").toList("服务商", "专业版", "标准版", "基础版", "旗舰版", "普及版"));
                block2.slot1(chunkStyle.getCustomRowString("申请类型", "IsSup", () -> {
                    // A true IsSup is shown as 下游 and anything else as 上游, matching the
                    // BooleanField text in the grid.
                    return dataOut.getBoolean("IsSup") ? "下游" : "上游";
                }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(blockStyle.getRowString2("企业简称", "ShortName_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getCustomRowString("备注", "msg", () -> "申请与您进行互联，是否同意？"));

                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // Only rows whose IsSup is "true" get this second link; other rows render an empty
                // string.
                block5.slot0(chunkStyle.getCustomString("", "opera2", () -> {
                    var isSup = dataOut.getString("IsSup");
                    if ("true".equals(isSup)) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmLinkApplyList.agreeApplySup");
                        url.putParam("cardNo", dataOut.getString("CardNo_"));
                        return String.format("<a href=\"%s\">同意并生成客户资料</a>", url.getUrl());
                    }
                    return "";
                }));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "企业编号", "CorpNo_", 4);
                // setBooleanText maps true to 下游 and false to 上游, the same wording as the phone
                // block.
                BooleanField isSupCol = new BooleanField(grid, "申请类型", "IsSup", 4);
                isSupCol.setBooleanText("下游", "上游");
                isSupCol.setShortName("");
                new StringField(grid, "企业简称", "ShortName_", 6);
                AbstractField contactCol = new StringField(grid, "联系人", "Contact_", 6);
                // Contact_ and Tel_ are escaped because print writes raw HTML. For example, "A&B"
                // and "123" render as "A&amp;B/123".
                contactCol.createText(((record, html) -> {
                    html.print(String.format("%s/%s", escapeHtml(record.getString("Contact_")),
                            escapeHtml(record.getString("Tel_"))));
                }));
                RadioField versionCol = new RadioField(grid, "系统版本", "CorpNoType", 4);
                versionCol.add("服务商", "专业版", "标准版", "基础版", "旗舰版", "普及版");
                versionCol.setAlign("center");
                AbstractField msgCol = new StringField(grid, "备注", "msg", 8);
                // The column ignores the msg field and prints the same fixed sentence on every
                // row.
                msgCol.createText(((record, html) -> {
                    html.print("申请与您进行互联，是否同意？");
                }));
                OperaField opera = new OperaField(grid);
                opera.setWidth(3);
                opera.setShortName("");
                opera.setValue("同意");
                // The same routing as the phone's first link: "true" rows go to customer
                // selection, and all others are agreed directly.
                opera.createUrl((record, url) -> {
                    var isSup = record.getString("IsSup");
                    if ("true".equals(isSup)) {
                        url.setSite("FrmLinkApplyList.selectCusCode");
                        url.putParam("cardNo", record.getString("CardNo_"));
                    } else {
                        url.setSite("FrmLinkApplyList.agreeApply");
                        url.putParam("cardNo", record.getString("CardNo_"));
                    }
                });
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setShortName("");
                // opera2 is one field object shared by all rows, and its label is reset here on
                // every row. "true" rows get the full label, and every other row gets an empty
                // one.
                opera2.createUrl((record, url) -> {
                    var isSup = record.getString("IsSup");
                    if ("true".equals(isSup)) {
                        opera2.setValue("同意并生成客户资料");
                        url.setSite("FrmLinkApplyList.agreeApplySup");
                        url.putParam("cardNo", record.getString("CardNo_"));
                    } else {
                        opera2.setValue("");
                    }
                });
            }

            // 设置工具栏按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("互联申请列表");

            // "msg" is written by agreeApply or agreeApplySup before they redirect here. Clearing
            // it after showing it keeps a later reload from repeating the message, and it takes
            // precedence over the empty-list message.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        } finally {
            buff.close();
        }
    }

    /**
     * Two separate buffers are written and closed before the redirect: this form's buffer keeps
     * the chosen cardNo, and the SelectCusInfo buffer names agreeApplySup as the target after
     * selection.
     */
    public IPage selectCusCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLinkApplyList")) {
            buff.setValue("cardNo", this.getRequest().getParameter("cardNo"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("selectTarget", "FrmLinkApplyList.agreeApplySup");
            buff.setValue("proirPage", "FrmLinkApplyList");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * cardNo comes straight from the request and is passed unchanged, even if null. The outcome is
     * reported through the buffer's "msg" rather than on a page of its own.
     */
    public IPage agreeApply() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLinkApplyList")) {
            var cardNo = this.getRequest().getParameter("cardNo");
            ServiceSign svr = AdminServices.SvrApplyLink.agreeApply.callLocal(this,
                    DataRow.of("CardNo_", cardNo));
            // On success ShortName_ is read from dataOut's current row, whereas agreeApplySup
            // reads it from head().
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", String.format("您已同意【%s】的互联申请！", svr.dataOut().getString("ShortName_")));

            return new RedirectPage(this, "FrmLinkApplyList");
        }
    }

    /**
     * Takes both values from the buffer rather than the request: cardNo as stored by
     * selectCusCode, and "code" as the customer code for DownCusCode_.
     */
    public IPage agreeApplySup() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmLinkApplyList")) {
            // The page is created only to use its getValue for reading buffer entries.
            UICustomPage jspPage = new UICustomPage(this);
            var cusCode = jspPage.getValue(buff, "code");
            var cardNo = jspPage.getValue(buff, "cardNo");

            ServiceSign svr = AdminServices.SvrApplyLink.agreeApplySup.callLocal(this,
                    DataRow.of("DownCusCode_", cusCode, "CardNo_", cardNo));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", String.format("您已同意【%s】的互联申请！", svr.dataOut().head().getString("ShortName_")));

            return new RedirectPage(this, "FrmLinkApplyList");
        }
    }

    /**
     * Null passes through as null. The characters & < > " ' become entities, for example "<a>"
     * becomes "&lt;a&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Passes dispatch by funcId to the base class's callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
