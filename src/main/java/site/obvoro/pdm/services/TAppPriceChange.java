/*
 * Builds a price-change history for parts by joining PriceChange to PartInfo on corporation and
 * part code. Optional head fields add filters, and the result is sorted by part and then by update
 * time. When user authorization is enabled, a subquery drops parts the current user is not
 * granted. Each fetched row then gets three derived display columns, DescSpec, PartClass and
 * UpdateName_, before the query is returned.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.pdm.PdmTools;

@Component
@Scope("prototype")
public class TAppPriceChange extends CustomService {

    //以料品为主，显示出所有料品的调价履历
    public DataSet download(IHandle handle, DataRow headIn) {
        BuildQuery bq = new BuildQuery(this);
        bq.byField("pc.CorpNo_", getCorpNo());

        if (headIn.hasValue("SearchText_")) {
            bq.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                    "pi.PYCode_", "pi.Spec_", "pi.Barcode_", "pi.IDCode_", "pi.BoxCode_", "pi.OldBarcode_",}, headIn.getString("SearchText_"));
        }
        // Only dateFrom decides whether the date range applies; dateTo is read whenever dateFrom
        // has a value.
        if (headIn.hasValue("dateFrom")) {
            bq.byBetween("pc.UpdateDate_", headIn.getString("dateFrom"), headIn.getString("dateTo"));
        }
        if (headIn.hasValue("Brand_")) {
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            bq.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("PushMonth_")) {
            bq.byField("pi.PushMonth_", headIn.getInt("PushMonth_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        }
        //启用用户授权时，只显示当前用户有权限的料品
        if (PdmTools.enableUserAccredit(this)) {
            // A part is kept only if UserAccredit has a row for this corporation and user whose
            // ObjCode_ is a prefix of pi.ObjType_. For example, ObjCode_ "01" admits ObjType_
            // "0103".
            bq.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        //查询料品
        bq.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        bq.add("pc.PartCode_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,pi.Barcode_,pc.OldInUP_,pc.NewInUP_,");
        bq.add("pc.OldOutUP_,pc.NewOutUP_,pc.OldOutUP2_,pc.NewOutUP2_,pc.OldListUP_,");
        bq.add("pc.NewListUP_,pc.CorpNo_,pc.UpdateUser_,pc.UpdateDate_");

        bq.add("from %s pc ", "PriceChange");
        bq.add("inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_ ",
                "PartInfo");

        // Sorting by part code first groups each part's price changes together, ordered oldest to
        // newest.
        bq.setOrderText("order by pc.PartCode_,pc.UpdateDate_");

        MysqlQuery query = bq.openReadonly();

        //将料品名字及品名变成一个字段的方式
        while (query.fetch()) {
            // Desc_ "Bolt" with Spec_ "M6" gives "Bolt, M6"; with an empty Spec_ the result is
            // just "Bolt".
            if (!"".equals(query.getString("Spec_")))
                query.setValue("DescSpec", String.format("%s, %s", query.getString("Desc_"), query.getString("Spec_")));
            else
                query.setValue("DescSpec", query.getString("Desc_"));

            // Only Class3_ and Class2_ are tested here. A Class3_ value yields all three levels
            // even when Class2_ is empty, for example "A--C". Otherwise a Class2_ value yields
            // "A-B", and if neither is set the result is Class1_ alone.
            if (!"".equals(query.getString("Class3_")))
                query.setValue("PartClass", String.format("%s-%s-%s", query.getString("Class1_"), query.getString("Class2_"), query.getString("Class3_")));
            else if (!"".equals(query.getString("Class2_")))
                query.setValue("PartClass", String.format("%s-%s", query.getString("Class1_"), query.getString("Class2_")));
            else
                query.setValue("PartClass", query.getString("Class1_"));

            String updateUser = query.getString("UpdateUser_");
            query.setValue("UpdateName_", UserList.getName(updateUser));
        }
        return query.setState(1).disableStorage();
    }
}
