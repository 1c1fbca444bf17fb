package site.obvoro.common.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.TBType;

/**
 * The user's shopping cart: per document type, the draft document that picked parts go into and
 * its count of lines (shopping_cart).
 */
@Component
@Scope("prototype")
public class ShoppingImpl implements IHandle {
    private ISession session;

    private MysqlQuery open(TBType tb) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "shopping_cart");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).eq("TB_", tb.name()).build();
        query.open();
        return query;
    }

    /** The document of the type that the user's picked parts go into; null when none. */
    public String read(TBType tb) {
        MysqlQuery query = open(tb);
        return query.eof() ? null : query.getString("TBNo_");
    }

    /** Makes the document the one of its type in the cart, with its count of lines. */
    public void write(TBType tb, String tbNo, int num) {
        MysqlQuery query = open(tb);
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("UserCode_", getUserCode());
            query.setValue("TB_", tb.name());
        } else
            query.edit();
        query.setValue("TBNo_", tbNo);
        query.setValue("Num_", num);
        query.post();
    }

    /** Takes the document out of the cart. */
    public void delete(TBType tb, String tbNo) {
        MysqlQuery query = open(tb);
        if (!query.eof() && query.getString("TBNo_").equals(tbNo))
            query.delete();
    }

    /** Empties the cart of the type: the next parts picked start a new document. */
    public void delete(TBType tb) {
        MysqlQuery query = open(tb);
        if (!query.eof())
            query.delete();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }
}
