/*
 * Builds the product management dashboard statistics. getData returns three counter cards, while
 * getLineData1 and getPieData1 return top-four-plus-other breakdowns of parts, by first-level
 * class and by brand. Every figure is cached in Redis for five minutes under a key that includes
 * the corporation code, so each corporation sees its own numbers. Each getter reads the cache
 * first and, only on a miss, queries PartInfo or the remote permission service, then writes the
 * fresh value back with setex. Part counts leave out rows whose Used_ is 2.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.ImageConfig;

@Component
@Scope("prototype")
@Description("产品管理MC统计")
@LastModified(name = "王小明", date = "2023-09-25")
public class SvrPdmStatis implements IService {
    /**
     * Expiry, in seconds, of every Redis entry this class writes.
     */
    private static final int TIMEOUT_5_MINUTES = 5 * 60; // 5分钟的秒数

    /**
     * Each card row carries a display label, a stable code_, its number and an icon. The three
     * counters are fetched independently, so one may come from the cache while another is
     * recomputed.
     */
    public DataSet getData(IHandle handle, DataRow headIn) {
        DataSet ds = new DataSet();
        ds.append()
                .setValue("key_", "当前商品总数量")
                .setValue("code_", "all_total_")
                .setValue("value_", getGoodsNum(handle))
                .setValue("icon_", ImageConfig.CardGroup4());
        ds.append()
                .setValue("key_", "产品管理人员数")
                .setValue("code_", "brand_total_")
                .setValue("value_", getManage(handle))
                .setValue("icon_", ImageConfig.CardGroup2());
        ds.append()
                .setValue("key_", "当日新增商品数")
                .setValue("code_", "add_total_")
                .setValue("value_", getAddNum(handle))
                .setValue("icon_", ImageConfig.CardGroup16());
        return ds.setOk();
    }

    @Description("产品管理人员")
    private int getManage(IHandle handle) {
        // A cached value is used only if it is non-empty and numeric; anything else falls through
        // to a fresh count, which then overwrites the key.
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getManage", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.parseInt(num);
            }
        }
        //查询base.product.manage权限
        int num = 0;
        var svr =
                AdminServices.TAppUserAccesss.getUserByAccess.callRemote(new CenterToken(handle),
                        DataRow.of("CorpNo_", handle.getCorpNo(), "ProcCode_", "base.product.manage")
                );
        // A failed remote call leaves num at 0, and that 0 is returned without being cached.
        if (!svr.isOk()) {
            return num;
        }
        // The headcount is the number of rows the remote call returns for users holding
        // base.product.manage in this corporation.
        num = svr.dataOut().size();
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    @Description("当日新增商品数")
    private int getAddNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getAddNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.parseInt(num);
            }
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as addNum from %s", "PartInfo");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)//是否无效商品，不统计
                .gte("AppDate_", new FastDate())
                .build();
        query.openReadonly();

        // count(*) without grouping always returns one row, so addNum is read straight from the
        // query without an empty check.
        int num = query.getInt("addNum");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    @Description("当日产品总数量")
    private int getGoodsNum(IHandle handle) {
        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getGoodsNum", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String num = redis.get(key);
            if (!Utils.isEmpty(num) && Utils.isNumeric(num)) {
                return Integer.parseInt(num);
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as GoodsNum from %s", "PartInfo");
        query.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)//是否无效商品，不统计
                .build();
        query.openReadonly();

        int num = query.getInt("GoodsNum");
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, String.valueOf(num));
        }
        return num;
    }

    @Description("按大类分类统计，显示前4类加其他")
    public DataSet getLineData1(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();

        String key = MemoryBuffer.buildObjectKey(getClass(), String.join(".", "getLineData1", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            // An empty cached dataset is not treated as a hit, so a corporation with no parts is
            // queried again on every call.
            if (!Utils.isEmpty(json) && dataOut.setJson(json).size() > 0) {
                return dataOut.setOk();
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num,Class1_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)//是否无效商品，不统计
                .build();
        query.add("group by Class1_ order by num desc");
        query.openReadonly();
        // The total is summed over all groups before fetching, so the 其他 remainder covers every
        // group after the fourth.
        int total = query.records().stream().mapToInt(item -> item.getInt("num")).sum();
        int i = 0;
        while (query.fetch()) {
            int num = query.getInt("num");
            // recNo is 1-based: the first four groups are emitted as they are, and the fifth
            // triggers a single 其他 row holding the total minus the first four. For example, counts
            // 50, 30, 10, 5, 3, 2 give a total of 100, a first-four sum of 95, and 其他 5. With four
            // groups or fewer, no 其他 row appears.
            if (query.recNo() > 4) {
                dataOut.append().setValue("name_", "其他").setValue("value_", (total - i));
                break;
            } else {
                i += num;
                dataOut.append().setValue("name_", query.getString("Class1_")).setValue("value_", num);
            }
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            // The result is written even when empty, although the read path above ignores an empty
            // entry.
            redis.setex(key, TIMEOUT_5_MINUTES, dataOut.json());
        }
        return dataOut.setOk();
    }

    @Description("统计品牌商品数前4+其他")
    public DataSet getPieData1(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        String key = MemoryBuffer.buildObjectKey(handle.getClass(), String.join(".", "getPieData1", handle.getCorpNo()), 10);
        try (Jedis redis = JedisFactory.getJedis()) {
            String json = redis.get(key);
            if (!Utils.isEmpty(json) && dataOut.setJson(json).size() > 0) {
                return dataOut.setOk();
            }
        }

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select count(*) as num,Brand_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .neq("Used_", 2)
                .build();
        query.add("group by Brand_ order by num desc");
        query.openReadonly();
        // Uses the same top-four-plus-other scheme as getLineData1, grouped on Brand_ instead of
        // Class1_.
        int total = query.records().stream().mapToInt(item -> item.getInt("num")).sum();
        int i = 0;
        while (query.fetch()) {
            int num = query.current().getInt("num");
            if (query.recNo() > 4) {
                dataOut.append().setValue("name_", "其他").setValue("value_", (total - i));
                break;
            } else {
                i += num;
                dataOut.append().setValue("name_", query.getString("Brand_")).setValue("value_", num);
            }
        }

        try (Jedis redis = JedisFactory.getJedis()) {
            redis.setex(key, TIMEOUT_5_MINUTES, dataOut.json());
        }
        return dataOut.setOk();
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPdmStatis.class);
    }
}
