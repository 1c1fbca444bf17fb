// Stand-in for the print service (a device service of its own, not rebuilt here): the page that
// sends a print job to the user's printer shows the job that a form left in its buffer.
package site.obvoro.common.print;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.vcl.UIText;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            if (!buff.getString("lastUrl").isEmpty())
                page.getHeader().addLeftMenu(buff.getString("lastUrl"), "返回");
            page.getHeader().setPageTitle("打印");
            if (buff.getString("command").isEmpty())
                return page.setMessage("没有待打印的单据");
            for (String field : new String[] { "command", "printClassName", "tb", "tbNo", "tableName", "codes", "type",
                    "params" })
                if (!buff.getString(field).isEmpty())
                    new UIText(page.getContent()).setText(String.format("<p>%s：%s</p>", field,
                            HtmlWriter.escape(buff.getString(field))));
        }
        return page;
    }
}
