package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;

/** The head of a sales order. */
@Entity
@Table(name = "OrdH")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
public class Ordh extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "订单编号")
    private String TBNo_;
    @Column(name = "客户代码")
    private String CusCode_;

    public String getCusCode_() {
        return CusCode_;
    }

    /**
     * The BOM (its TBNo_) the product is made by for the customer: the customer's own last version
     * when there is one, else the standard (no customer) last version; empty when none stands.
     * Its first-level materials (BOML1, each with the TBNo_) come back when it has any.
     */
    public static DataSet getBOML1(IHandle handle, String cusCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.CusCode_ from %s h", "BOMH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        var where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.Final_", 1);
        where.AND().or().eq("h.CusCode_", cusCode).eq("h.CusCode_", "");
        where.build();
        query.add("order by h.CusCode_ desc");
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            return query;
        MysqlQuery lines = new MysqlQuery(handle);
        lines.add("select * from %s", "BOML1");
        lines.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", query.getString("TBNo_")).build();
        lines.add("order by It_");
        lines.openReadonly();
        return lines.eof() ? query : lines;
    }
}
