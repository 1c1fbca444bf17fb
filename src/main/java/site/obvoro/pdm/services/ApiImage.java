/*
 * Looks up attachment rows in the enclosure table for one account and one image source, with
 * optional source-type and URL-type filters. The search method turns the caller's source label
 * into a stored value through getSource, builds the WHERE clause from it, and returns the rows
 * read-only with state 1.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Permission;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Permission({ "guest" })
public class ApiImage implements IService {

    @Description("按来源查询")
    @DataValidates({@DataValidate(value = "Source_", name = "来源"), @DataValidate(value = "CorpNo_", name = "帐套")})
    public DataSet search(IHandle handle, DataRow headIn) {
        String source = headIn.getString("Source_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "enclosure");
        // Source_ is compared with the translated value, so a label such as 热销 matches rows stored
        // as HotMeltUrl_, while an unknown label is matched exactly as given.
        SqlWhere where = query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_"))
                .eq("Source_", getSource(source));

        if (headIn.hasValue("SrcType_"))
            where.eq("SrcType_", headIn.getString("SrcType_"));
        // UrlType_ is read as a boolean, so the column is compared with true or false rather than
        // with text.
        if (headIn.hasValue("UrlType_"))
            where.eq("UrlType_", headIn.getBoolean("UrlType_"));

        where.build();
        query.openReadonly();
        return query.setState(1);
    }

    // 将来源中文名称转换为对应的字段名，未匹配时原样返回
    private static String getSource(String source) {
        String newSource = switch (source) {
            case "特价": yield "SaleUrl_";
            case "热销": yield "HotMeltUrl_";
            case "新品": yield "NewProUrl_";
            case "经典": yield "ClassicsUrl_";
            case "置顶": yield "ToppingUrl_";
            case "促销": yield "PromotionUrl_";
            default: yield "";
        };

        // Only the default branch yields an empty string, so it marks an unmatched label.
        if (Utils.isEmpty(newSource))
            return source;

        return newSource;
    }


    public static void main(String[] args) {
        ServiceSign.buildSourceCode(ApiImage.class);
    }
}
