/*
 * Lists the current corporation's supplier brand records from SCMSupBrand, narrowed by whichever
 * optional filter fields the input head carries. The caller must hold the product management
 * permission. Each matching row is copied to the output with the creator's and last updater's
 * display names added.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;

@Component
@Scope("prototype")
public class TAppSCMSupBrand extends CustomService {

    public boolean Download() {
        if (!SecurityPolice.check(this, new OperatorData("base.product.manage"))) {
            return fail(String.format("权限不足，您不能执行 %s.%s", this.getClass().getName(),"Download"));
        }

        BuildQuery buildQuery = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        buildQuery.byField("CorpNo_", this.getCorpNo());
        // A ShareMode_ of zero or more filters on that exact value. A negative value, such as -1,
        // instead selects every row whose ShareMode_ is above 0.
        if (headIn.exists("ShareMode_")) {
            if (headIn.getInt("ShareMode_") > -1)
                buildQuery.byField("ShareMode_", headIn.getInt("ShareMode_"));
            else
                buildQuery.byParam("ShareMode_>0");
        }
        if (headIn.exists("Disable_"))
            buildQuery.byField("Disable_", headIn.getBoolean("Disable_"));
        if (headIn.exists("StockShare_"))
            buildQuery.byField("StockShare_", headIn.getBoolean("StockShare_"));
        // SearchText_ is matched against both Brand_ and PYCode_.
        if (headIn.exists("SearchText_"))
            buildQuery.byLink(new String[]{"Brand_", "PYCode_"}, headIn.getString("SearchText_"));
        buildQuery.add("select * from %s", "SCMSupBrand");
        // Converting Brand_ to gbk makes Chinese brand names sort in GBK code order instead of by
        // the column's own collation.
        buildQuery.setOrderText("order by CorpNo_,Disable_,ShareMode_ desc, convert(Brand_ using gbk)");
        buildQuery.open();
        while (!buildQuery.dataSet().eof()) {
            this.dataOut().append().current()
                    .copyValues(buildQuery.dataSet().current());
            String appUser = buildQuery.dataSet().getString("AppUser_");
            // setValue writes to the output row appended just above, because append moves the
            // current position to that new row.
            this.dataOut().setValue("AppUserName_", UserList.getName(appUser));

            String updateUser = buildQuery.dataSet().getString("UpdateUser_");
            this.dataOut().setValue("UpdateUserName_", UserList.getName(updateUser));

            buildQuery.dataSet().next();
        }
        return true;
    }

}
