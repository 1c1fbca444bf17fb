/*
 * Serves the per-corporation unit dictionary, where each entry is keyed by its unit text and
 * carries a decimal_reserve_ count, an enable_ flag and a remark. The methods receive the caller
 * handle and request head directly: search filters with a query, while append, download and modify
 * each address a single UnitDictionaryEntity by unit. append rejects a duplicate unit, and
 * download and modify reject a missing one, with WorkingException.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.UnitDictionaryEntity;

@Component
@LastModified(name = "王五", date = "2024-04-02")
public class SvrUnitDictionary implements IService {

    /**
     * Runs ServiceSign.buildSourceCode for this class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrUnitDictionary.class);
    }

    /**
     * 查询单位字典信息
     */
    @Description(value = "查询单位字典信息")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "unit_dictionary");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        // unit_ and SearchText_ each add their own like condition on the unit_ column, so both can
        // apply in one search, while enable_ is matched exactly.
        if (headIn.hasValue("unit_")) {
            where.like("unit_", headIn.getString("unit_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("enable_")) {
            where.eq("enable_", headIn.getBoolean("enable_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.like("unit_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // Opened read-only because the rows are only returned, never changed.
        query.openReadonly();
        return query.setOk();
    }

    /**
     * 新增单位字典信息
     */
    @Description(value = "新增单位字典信息")
    public boolean append(IHandle handle, DataRow headIn) throws WorkingException {
        // The key is trimmed here, but download and modify use unit_ as sent, so a key with
        // surrounding spaces is found there only if it was stored that way.
        var unit = headIn.getString("unit_").trim();
        //校验数据
        EntityOne.open(handle, UnitDictionaryEntity.class, unit)
                .isPresentThrow(() -> new WorkingException("该单位字典已登记，请勿重复添加"))
                .orElseInsert(item -> {
                    item.setUnit_(unit);
                    item.setDecimal_reserve_(headIn.getInt("decimal_reserve_"));
                    item.setEnable_(headIn.getBoolean("enable_"));
                    item.setRemark_(headIn.getString("remark_"));
                });
        return true;
    }

    /**
     * 根据单位字典代码下载单位信息
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String unit = headIn.getString("unit_");
        var dataSet = EntityOne.open(handle, UnitDictionaryEntity.class, unit)
                .isEmptyThrow(() -> new WorkingException("该单位信息不存在"))
                .dataSet();
        return dataSet.setOk();
    }

    /**
     * 修改单位字典信息
     */
    @Description("修改单位字典信息")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        var unit = headIn.getString("unit_");
        // The unit key itself is never changed here; only decimal_reserve_, enable_ and remark_
        // are overwritten.
        EntityOne.open(handle, UnitDictionaryEntity.class, unit)
                .isEmptyThrow(() -> new WorkingException("该单位信息不存在"))
                .update(item -> {
                    item.setDecimal_reserve_(headIn.getInt("decimal_reserve_"));
                    item.setEnable_(headIn.getBoolean("enable_"));
                    item.setRemark_(headIn.getString("remark_"));
                });
        return true;
    }
}
