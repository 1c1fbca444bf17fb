/*
 * Reads and updates the cussales rows that link customers to salespeople. download takes the
 * customer code from the service input head and loads that customer's rows for the caller's
 * corporation, ordered by Level_ then Source_. It fills in display names from UserList and appends
 * the rows to the service output. getCusSalesMaxLevel and getCusBySalesCode take a handle and an
 * input row and return read-only datasets filtered by salesperson. updateCusSalesStatus sets every
 * row matching a salesperson and source to the CusSalesStatus.已停用 value.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.Cussales;

@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-01")
public class SvrCusSales extends CustomService {

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode");
        // Stops the call with a validation error when the code is an empty string, before any
        // query is built.
        DataValidateException.stopRun("客户代码不允许为空", "".equals(cusCode));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "cussales");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode).build();
        cdsTmp.add("order by Level_,Source_");
        cdsTmp.open();

        // Each fetch makes the next row current, so setValue writes onto that row: it adds AppName
        // and UpdateName and replaces SalesName_ with the name looked up from SalesCode_.
        while (cdsTmp.fetch()) {
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", UserList.getName(salesCode));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    @DataValidate(value = "SalesCode_", message = "主责业务代码不允许为空")
    public DataSet getCusSalesMaxLevel(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select * from %s", "cussales");
        var where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo())
                .eq("SalesCode_", headIn.getString("SalesCode_"))
                .build();
        // Grouping by customer returns one row per customer for this salesperson, even when the
        // customer has several cussales rows.
        query.add("group by CusCode_");
        query.openReadonly();
        return query.setOk();
    }

    public DataSet getCusBySalesCode(IHandle handle, DataRow headIn) {
        var query = new MysqlQuery(handle);
        query.add("select o.cus_code_, o.owner_name_, o.owner_user_code_,cs.Status_,cs.Source_");
        query.add("from %s cs", "cussales");
        query.add("inner join %s o on cs.CorpNo_ = o.corp_no_ and cs.CusCode_ = o.cus_code_", "p_owner_info");
        var where = query.addWhere();
        where.eq("cs.CorpNo_", handle.getCorpNo())
                .eq("cs.SalesCode_", headIn.getString("SalesCode_"));

        // The status filter is optional and is added only when the input carries Status_, so
        // without it rows of every status are returned.
        if (headIn.hasValue("Status_")) {
            where.eq("cs.Status_", headIn.getInt("Status_"));
        }
        where.build();
        query.openReadonly();
        return query.setOk();
    }

    @Description("修改客户主责业务授权状态")
    @DataValidates(value = {@DataValidate(value = "SalesCode_", message = "主责业务代码不允许为空"),
            @DataValidate(value = "Source_", message = "来源不允许为空")})
    public boolean updateCusSalesStatus(IHandle handle, DataRow headIn) {
        // updateAll applies the lambda to every row loaded by this where; if no rows match,
        // nothing changes and the method still returns true.
        EntityMany.open(handle, Cussales.class, where -> {
            where.eq("SalesCode_", headIn.getString("SalesCode_"))
                    .eq("Source_", headIn.getEnum("Source_", Cussales.CusSalesSource.class));
        }).updateAll(item -> {
            item.setStatus_(Cussales.CusSalesStatus.已停用);
        });
        return true;
    }
}
