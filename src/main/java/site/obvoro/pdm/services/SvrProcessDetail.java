/*
 * Maintains the cost item lines of a BOM process, stored as ProcessDetailEntity rows keyed by
 * document number, process code and item number it_. download returns one process's lines sorted
 * by it_, and getBOMCostItem returns all lines of a document across its processes. modify replaces
 * a process's lines with the input and rolls their unit prices up into the matching BomL2Entity
 * row. modify runs inside one transaction, so a failure at any step leaves both the stored lines
 * and the BOM row unchanged.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.BomL2Entity;
import site.obvoro.common.core.entity.ProcessDetailEntity;

@Component
public class SvrProcessDetail implements IService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrProcessDetail.class);
    }

    /**
     * 用于打开单据数据
     */
    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "proc_code_", name = "制程代码")})
    public DataSet download(IHandle handle, DataRow headIn) {
        EntityMany<ProcessDetailEntity> many = EntityMany.open(
                handle, ProcessDetailEntity.class,
                headIn.getString("tb_no_"),
                headIn.getString("proc_code_"));
        many.setSort("it_");
        // The dataset is detached from storage and receives the request head, so the caller sees
        // its own tb_no_ and proc_code_ alongside the lines.
        DataSet dataOut = many.dataSet().disableStorage();
        dataOut.head().copyValues(headIn);
        return dataOut.setOk();
    }

    /**
     * 用于储存单据数据
     */
    @DataValidates({@DataValidate(value = "tb_no_", name = "单据编号"),
            @DataValidate(value = "proc_code_", name = "制程代码")})
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        String procCode = headIn.getString("proc_code_");

        try (Transaction tx = new Transaction(handle)) {
            EntityMany<ProcessDetailEntity> many = EntityMany.open(handle, ProcessDetailEntity.class,
                    tbNo, procCode);
            many.setSort("it_");
            // 清除旧有数据
            many.deleteIf(item -> !dataIn.locate("it_", item.getIt_()));
            LinkedHashMap<Integer, ProcessDetailEntity> map = many.map(ProcessDetailEntity::getIt_);
            SqlQuery dataSet = many.dataSet();

            // 更新或添加
            double sumProcUP = 0.0, sumMakeUP = 0.0;
            while (dataIn.fetch()) {
                int it = dataIn.getInt("it_");

                ProcessDetailEntity entity;
                // An input row whose it_ is not yet stored becomes a new entity carrying the
                // document and process keys; any other row updates the stored entity in place.
                if (!map.containsKey(it)) {
                    entity = many.newEntity();
                    entity.setTb_no_(tbNo);
                    entity.setProc_code_(procCode);
                    entity.setIt_(dataIn.getInt("it_"));
                } else {
                    entity = map.get(it);
                }

                String name = dataIn.getString("name_");
                // A name already held by a row with a different it_ is rejected, keeping cost item
                // names unique within the process.
                if (dataSet.locate("name_", name) && it != dataSet.getInt("it_")) {
                    throw new DataQueryException("成本项目 %s 已存在", name);
                }
                entity.setName_(dataIn.getString("name_"));
                entity.setType_(dataIn.getEnum("type_", ProcessDetailEntity.ProcessDetailType.class));
                entity.setOri_up_(dataIn.getDouble("ori_up_"));
                entity.setRemark_(dataIn.getString("remark_"));
                many.post(entity);

                // Lines of type 加工单价 add to the processing unit price, and every other type adds
                // to the making unit price. For example, 2.5 of 加工单价 plus 1.0 and 0.5 of other
                // types give ProcUP_ 2.5 and MakeUP_ 1.5.
                if (entity.getType_() == ProcessDetailEntity.ProcessDetailType.加工单价) {
                    sumProcUP += entity.getOri_up_();
                } else {
                    sumMakeUP += entity.getOri_up_();
                }
            }

            // 把所有的明细项目汇总到bomL2表中
            EntityOne<BomL2Entity> one = EntityOne.open(handle, BomL2Entity.class, (Consumer<SqlWhere>) (c) -> {
                c.eq("TBNo_", tbNo).eq("ProcCode_", procCode);
            }).isEmptyThrow(() -> new DataQueryException("找不到单号 %s 制程 %s 的记录", tbNo, procCode));

            BomL2Entity bomL2Entity = one.get();
            // A finalized BOM row cannot take new totals. Throwing here, before the commit, also
            // discards the line changes made above.
            if (bomL2Entity.getFinal_()) {
                throw new DataQueryException("BOM表已经生效，禁止修改");
            }
            bomL2Entity.setProcUP_(sumProcUP);
            bomL2Entity.setMakeUP_(sumMakeUP);
            one.post(bomL2Entity);

            // 重新安排项次
            many.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return new DataSet().setOk();
    }


    /**
     * 用于获取BOM成本项目明细
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public DataSet getBOMCostItem(IHandle handle, DataRow headIn) {
        // The filter is on tb_no_ only, so the lines of every process in the document are returned
        // together.
        return EntityQuery.findDataSet(handle, ProcessDetailEntity.class, (c) -> {
            c.eq("tb_no_", headIn.getString("tb_no_"));
        }).setOk();
    }

}
