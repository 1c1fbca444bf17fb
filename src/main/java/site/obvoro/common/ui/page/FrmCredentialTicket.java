package site.obvoro.common.ui.page;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.ui.CustomForm;

/** Keeps a document (tb, tbNo) in the user's memory, for the pages that paste its lines into another. */
@Component
@Scope("prototype")
public class FrmCredentialTicket extends CustomForm {

    public IPage save() {
        String tb = getRequest().getParameter("tb");
        String tbNo = getRequest().getParameter("tbNo");
        if (Utils.isEmpty(tb) || Utils.isEmpty(tbNo))
            return new JsonPage(this).setResultMessage(false, "单据类型与单据编号不允许为空！");
        TicketFactory.save(this, TicketFactory.create(tb).setTBNo(tbNo));
        return new JsonPage(this).setResultMessage(true, String.format("单据 %s 已复制到内存", tbNo));
    }
}
