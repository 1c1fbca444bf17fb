/*
 * Serves the calling company's online shops from t_link_shop_info. One call lists the shops,
 * optionally narrowed by part of a shop name. The other returns one shop by its code and fails
 * when no such shop exists. Both take the company from the handle.
 */
package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.WorkingException;

/** The online shops of the company (t_link_shop_info). */
@Component
public class SvrLinkShop implements IService {

    @Description("查询店铺")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_link_shop_info");
        // Only rows of the handle's company match, since the head carries no company code.
        SqlWhere where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        // Without shop_name_ every shop of the company is listed; with it, the text may stand
        // anywhere in the name.
        if (headIn.hasValue("shop_name_"))
            where.like("shop_name_", headIn.getString("shop_name_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by shop_code_");
        query.openReadonly();
        return query.setOk();
    }

    /** One shop by its code; a code that stands for no shop fails the call. */
    @Description("下载店铺")
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String shopCode = headIn.getString("shop_code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_link_shop_info");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("shop_code_", shopCode).build();
        query.openReadonly();
        // An empty result is raised as an error naming the code rather than returned as an empty
        // set.
        if (query.eof())
            throw new WorkingException(String.format("找不到店铺 %s", shopCode));
        return query.setOk();
    }
}
