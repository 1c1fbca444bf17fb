/*
 * Moves the parts ticked on the part list into one category, and lets the user add or remove
 * categories, over several requests that share one user buffer. execute stores the posted part
 * codes and root (PCode, default "1003"). It then either moves the parts, when a category is
 * chosen, or draws the choice page. appendCusObject and deleteCusObject call the TAppObjType
 * services and redirect back here. Every outcome message passes through the buffer and is shown
 * once by page.
 */
package site.obvoro.common.core.forms;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 分类授权管控: moves the parts ticked on the part list into one of the company's categories
 * (ObjType under the part root the list posts as PCode), and adds or deletes the categories the
 * company made itself. The list's page calls it; it answers with the page or a redirect.
 */
@Component
@Scope("prototype")
public class TFrmMoveCategory extends CustomForm {
    /**
     * The target of the choice form and of every redirect back, so state between requests comes
     * from the buffer, not from the request.
     */
    private static final String BACK = "TFrmPartInfo.moveCategory";

    /**
     * Keyed by user and by this class's name, and shared by all three entry points; it holds
     * codes, pcode and msg.
     */
    private MemoryBuffer buffer() {
        return new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmMoveCategory.class.getSimpleName());
    }

    @Override
    public IPage execute() {
        try (MemoryBuffer buff = buffer()) {
            String[] codes = getRequest().getParameterValues("checkBoxName");
            // Only the post from the list carries ticked codes; later requests reuse the codes and
            // root already in the buffer.
            if (codes != null && codes.length > 0) {
                buff.setValue("codes", String.join(",", codes));
                String pcode = getRequest().getParameter("PCode");
                buff.setValue("pcode", Utils.isEmpty(pcode) ? "1003" : pcode);
            }
            // Empty pieces are dropped, so "A,B" gives [A, B] and an empty value gives no parts at
            // all.
            List<String> parts = Arrays.stream(buff.getString("codes").split(",")).filter(s -> !s.isEmpty()).toList();
            String pcode = buff.getString("pcode");
            if (parts.isEmpty()) {
                // The message is left in the list's own buffer, for the list page to show.
                try (MemoryBuffer listBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
                    listBuff.setValue("msg", "请先选择需要转移分类的商品！");
                }
                return new RedirectPage(this, "TFrmPartInfo");
            }
            String target = getRequest().getParameter("objType");
            // A move needs both opera and a chosen category; without them the choice page is
            // drawn.
            if (!Utils.isEmpty(getRequest().getParameter("opera")) && !Utils.isEmpty(target)) {
                // A prefix test: with root 1003, 100301 passes and 1004 is refused.
                if (!target.startsWith(pcode)) {
                    buff.setValue("msg", String.format("分类 %s 不在 %s 之下！", target, pcode));
                    return new RedirectPage(this, BACK);
                }
                int count = move(parts, target);
                // Cleared so that a later visit without new ticks goes back to the list instead of
                // repeating the move.
                buff.setValue("codes", "");
                try (MemoryBuffer listBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
                    listBuff.setValue("msg", String.format("已将 %d 个商品转移至分类 %s", count, target));
                }
                return new RedirectPage(this, "TFrmPartInfo?submit=updateBuff&objType=" + target);
            }
            return page(buff, parts, pcode);
        }
    }

    /** Sets the category of the parts; gives how many were changed. */
    private int move(List<String> parts, String target) {
        // All rows are posted in one transaction; if a post throws, commit is never reached.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "PartInfo");
            // Only the company's own parts among the codes are found and changed, so the count can
            // be lower: three codes with one unknown give 2.
            query.addWhere().eq("CorpNo_", getCorpNo()).in("Code_", parts).build();
            query.open();
            for (query.first(); !query.eof(); query.next()) {
                query.edit();
                query.setValue("ObjType_", target);
                query.post();
            }
            tx.commit();
            return query.size();
        }
    }

    private IPage page(MemoryBuffer buff, List<String> parts, String pcode) {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().addLeftMenu("TFrmPartInfo", "商品资料维护");
        page.getHeader().setPageTitle("分类授权管控");
        UISheetHelp help = new UISheetHelp(page.getToolBar(this));
        help.addLine("选择一个分类，将所选的 %d 个商品转移至此分类", parts.size());
        MysqlQuery types = new MysqlQuery(this);
        types.add("select Code_,Name_ from %s", "ObjType");
        // A right-hand like matches every code that starts with the root, the root itself
        // included, listed in code order.
        types.addWhere().eq("CorpNo_", getCorpNo()).like("Code_", pcode, cn.cerc.db.core.SqlWhere.LinkOptionEnum.Right).build();
        types.add("order by Code_");
        types.openReadonly();
        DataSet list = types;
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<form id=\"form1\" method=\"post\" action=\"%s\">", BACK);
                for (var row : list) {
                    String code = row.getString("Code_");
                    html.print("<div class=\"field\"><label><input type=\"radio\" name=\"objType\" value=\"%s\">%s %s</label>",
                            HtmlWriter.escape(code), HtmlWriter.escape(code), HtmlWriter.escape(row.getString("Name_")));
                    // Codes of 4 characters or fewer get no delete link.
                    if (code.length() > 4)
                        html.print(" <a href=\"TFrmPartInfo.deleteCusObject?code=%s\">删除</a>", HtmlWriter.escape(code));
                    html.println("</div>");
                }
                html.println("</form>");
                html.print("<form id=\"form2\" method=\"post\" action=\"TFrmPartInfo.appendCusObject\">");
                html.println("<label for=\"name\">新增分类</label> <input type=\"text\" id=\"name\" name=\"name\"> "
                        + "<button type=\"submit\">增加</button></form>");
            }
        };
        page.getFooter().addButton("转移", "javascript:submitForm('form1','move')");
        String msg = buff.getString("msg");
        // The message is shown once and then cleared, so a reload does not repeat it.
        if (!msg.isEmpty()) {
            page.setMessage(msg);
            buff.setValue("msg", "");
        }
        return page;
    }

    /** 新增用户自定义: a category of the company's own, under the part root of the move. */
    public IPage appendCusObject() {
        try (MemoryBuffer buff = buffer()) {
            // Falls back to 1003, as execute does, when no move has been started.
            String pcode = Utils.isEmpty(buff.getString("pcode")) ? "1003" : buff.getString("pcode");
            LocalService svr = new LocalService(this, "TAppObjType.Append");
            // On success, the new category's code is read from the head of the service's output.
            if (!svr.exec("PCode_", pcode, "Name_", getRequest().getParameter("name")))
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", String.format("分类 %s 已增加", svr.dataOut().head().getString("Code_")));
        }
        return new RedirectPage(this, BACK);
    }

    /** 删除用户自定义: a category of the company's own that no part uses. */
    public IPage deleteCusObject() {
        try (MemoryBuffer buff = buffer()) {
            String code = getRequest().getParameter("code");
            LocalService svr = new LocalService(this, "TAppObjType.Delete");
            // Either outcome is stored as msg, and the redirect back shows it on the rebuilt page.
            buff.setValue("msg", svr.exec("Code_", code) ? String.format("分类 %s 已删除", code) : svr.message());
        }
        return new RedirectPage(this, BACK);
    }
}
