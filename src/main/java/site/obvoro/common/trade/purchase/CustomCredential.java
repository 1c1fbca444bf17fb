package site.obvoro.common.trade.purchase;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/** A document of a kind read by number: its head and its body, each written as it is posted. */
public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    private final MysqlQuery head;
    private final MysqlQuery body;
    private String tbNo;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
        this.head = new MysqlQuery(handle);
        this.body = new MysqlQuery(handle);
    }

    /** The head and body tables of the document kinds read here. */
    private String[] tables() {
        if (tb == TBType.CC)
            return new String[] { "OrdSupplyH", "OrdSupplyB" };
        throw new IllegalArgumentException(String.format("不支持的单据类型：%s", tb.name()));
    }

    /** Opens the document of the number; one that does not stand fails when it must. */
    public CustomCredential open(String tbNo, boolean mustExist) throws TBNoNotFindException {
        this.tbNo = tbNo;
        String[] tables = tables();
        head.add("select * from %s", tables[0]);
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        if (mustExist && head.eof())
            throw new TBNoNotFindException(tbNo);
        body.add("select * from %s", tables[1]);
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.open();
        return this;
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
