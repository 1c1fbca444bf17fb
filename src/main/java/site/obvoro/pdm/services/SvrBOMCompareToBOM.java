/*
 * Compares the bill of materials lines of two parts in the current corporation and returns one
 * merged DataSet with a verdict per item. Both BOMs are read with the same join of BOMB, BOML1 and
 * BOMH, and rows are merged on part code plus process code. setPartInfo then adds part and process
 * details from batch caches to each row. When the expansion level is 2, setPartInfo also replaces
 * sub-assemblies with their Final_ children, calling itself for each child. A last pass sets
 * Result_ from SrcPart_, drops rows excluded by the display mode, and sorts the rest.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;

@Component
@Description("BOM表对比")
public class SvrBOMCompareToBOM
        extends CustomEntityService<SvrBOMCompareToBOM.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * Request head holding the two part codes, the expansion level, the flag for dropping
     * identical rows, and the display mode. Only level 2 triggers expansion, and a null
     * filterTheSame counts as false.
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /** 料号A **/
        @Column(name = "料号A", nullable = false)
        String partCode1;
        /** 料号B **/
        @Column(name = "料号B", nullable = false)
        String partCode2;
        /** 展开阶次 **/
        @Column(name = "展开阶次", nullable = true)
        Integer type;
        /** 过滤相同结果 **/
        @Column(name = "过滤相同结果", nullable = true)
        Boolean filterTheSame;
        /**
         * 显示方式（0:所有料品, 1:仅包含A料品, 2:仅包含B料品, 3:包含A料品, 4:包含B料品）
         */
        @Column(name = "显示方式", nullable = false)
        Integer searchTab;
    }
    
    /**
     * Verdict written to Result_, named for the side that lacks the item, so a row found only in A
     * gets B料品无此项.
     */
    public enum ResultType {
        无差异, 用量不同, A料品无此项, B料品无此项
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // Reads part A's BOM lines from headers with Status_ 0, 1 or 2 and a blank CusCode_.
        // AssNum_ is aliased to AssNum1_ so that A and B quantities sit in separate columns of one
        // merged row.
        BuildQuery query1 = new BuildQuery(handle);
        query1.byField("a.CorpNo_", handle.getCorpNo());
        query1.byField("a.PartCode_", headIn.partCode1);
        query1.byRange("h.Status_", 0, 1, 2);
        query1.byParam("ltrim(rtrim(h.CusCode_))=''");
        query1.add("select b.ProcCode_,b.PartCode_,b.AssNum_ as AssNum1_");
        query1.add("from %s a", "BOMB");
        query1.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        query1.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        DataSet cdsBOM1 = query1.openReadonly();

        BuildQuery query2 = new BuildQuery(handle);
        query2.byField("a.CorpNo_", handle.getCorpNo());
        query2.byField("a.PartCode_", headIn.partCode2);
        query2.byRange("h.Status_", 0, 1, 2);
        query2.byParam("ltrim(rtrim(h.CusCode_))=''");
        query2.add("select b.ProcCode_,b.PartCode_,b.AssNum_ as AssNum2_");
        query2.add("from %s a", "BOMB");
        query2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        query2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        DataSet cdsBOM2 = query2.openReadonly();

        // Both caches are shared by the two loops and every recursive setPartInfo call, so each
        // part or process is fetched through the same cache.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        DataSet dataOut = new DataSet();
        // Each A line is appended with SrcPart_ 1. setPartInfo may delete that row and append its
        // expanded children in its place.
        while (cdsBOM1.fetch()) {
            dataOut.append().copyRecord(cdsBOM1.current());
            dataOut.setValue("SrcPart_", 1);
            setPartInfo(handle, partList, processList, dataOut, headIn);
        }
        while (cdsBOM2.fetch()) {
            // Rows match on part plus process. A B item already listed adds to AssNum2_ on
            // the same row instead of adding a second row.
            if (dataOut.locate("PartCode_;ProcCode_", cdsBOM2.getString("PartCode_"), cdsBOM2.getString("ProcCode_"))) {
                // 在A料品里存在此项
                dataOut.setValue("AssNum2_", dataOut.getDouble("AssNum2_") + cdsBOM2.getDouble("AssNum2_"));
                // A row that so far came only from B keeps "2" when a duplicate B line is merged
                // into it. For example, an A row "1" matched by a B line becomes "1,2".
                if (!dataOut.getString("SrcPart_").equals("2")) {
                    dataOut.setValue("SrcPart_", "1,2");
                }
            } else {
                dataOut.append().copyRecord(cdsBOM2.current());
                dataOut.setValue("SrcPart_", 2);
                setPartInfo(handle, partList, processList, dataOut, headIn);
            }
        }
        dataOut.first();
        // Classifies every merged row by where it came from, then removes the rows the display
        // mode excludes.
        while (dataOut.fetch()) {
            switch (dataOut.getString("SrcPart_")) {
            case "1":
                // 仅A料品有此项
                dataOut.setValue("Result_", ResultType.B料品无此项);
                break;
            case "2":
                // 仅B料品有此项
                dataOut.setValue("Result_", ResultType.A料品无此项);
                break;
            case "1,2":
                // Quantities are compared exactly: 2 against 2 gives 无差异, and 2 against 3 gives
                // 用量不同.
                if (dataOut.getDouble("AssNum1_") != dataOut.getDouble("AssNum2_")) {
                    // 用量不同
                    dataOut.setValue("Result_", ResultType.用量不同);
                } else {
                    dataOut.setValue("Result_", ResultType.无差异);
                }
                break;
            }
            String srcPart = dataOut.getString("SrcPart_");
            ResultType result = dataOut.getEnum("Result_", ResultType.class);
            // && binds tighter than ||. Mode 0 removes identical rows only when filterTheSame is
            // set. Mode 1 keeps only rows B lacks, and mode 2 keeps only rows A lacks. Mode 3
            // keeps rows whose SrcPart_ contains 1, meaning "1" or "1,2", and mode 4 keeps rows
            // whose SrcPart_ contains 2.
            if (headIn.searchTab == 0 && Optional.ofNullable(headIn.filterTheSame).orElse(false)
                    && result == ResultType.无差异
                    || headIn.searchTab == 1 && result != ResultType.B料品无此项
                    || headIn.searchTab == 2 && result != ResultType.A料品无此项
                    || headIn.searchTab == 3 && !srcPart.contains("1")
                    || headIn.searchTab == 4 && !srcPart.contains("2")) {
                dataOut.delete();
            }
        }
        // Sorts by the three part classes, then description, spec and process.
        dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "ProcCode_");
        return dataOut.setOk();
    }

    /**
     * Fills the current dataOut row from the part cache and throws DataQueryException when the
     * part code is unknown. For level 2 and a part with BomLevel_ above zero, it replaces the row
     * with the part's Final_ child lines.
     */
    private void setPartInfo(IHandle handle, BatchCache<PartinfoEntity> partList, BatchCache<BomProcessEntity> processList, DataSet dataOut, HeadInEntity headIn) throws DataException {
        String partCode = dataOut.getString("PartCode_");
        PartinfoEntity partInfo = partList.get(partCode).orElseThrow(() -> new DataQueryException("找不到商品编号：%s", partCode));
        dataOut.setValue("Desc_", partInfo.getDesc_());
        dataOut.setValue("Spec_", partInfo.getSpec_());
        dataOut.setValue("Unit_", partInfo.getUnit_());
        dataOut.setValue("PartSource_", partInfo.getPartSource_());
        dataOut.setValue("BomLevel_", partInfo.getBomLevel_());
        dataOut.setValue("Class1_", partInfo.getClass1_());
        dataOut.setValue("Class2_", partInfo.getClass2_());
        dataOut.setValue("Class3_", partInfo.getClass3_());
        String procCode = dataOut.getString("ProcCode_");
        dataOut.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
        // 展开到末阶：以子件替换当前半成品，用量按母件用量累乘
        if (headIn.type != null && headIn.type == 2 && partInfo.getBomLevel_() > 0) {
            String srcPart = dataOut.getString("SrcPart_");
            // The row was just appended, so SrcPart_ is "1" or "2", and only that side's quantity
            // column is carried. For example, an A row with AssNum1_ 2 gives an assNum of 2.
            String assNumField = srcPart.equals("1") ? "AssNum1_" : "AssNum2_";
            double assNum = dataOut.getDouble(assNumField);
            // The sub-assembly row is removed before its children are added, so only the expanded
            // parts stay in the result.
            dataOut.delete();

            BuildQuery query = new BuildQuery(handle);
            query.byField("a.CorpNo_", handle.getCorpNo());
            query.byField("a.PartCode_", partCode);
            query.byField("b.Final_", true);
            query.byParam("ltrim(rtrim(h.CusCode_))=''");
            query.add("select b.ProcCode_,b.PartCode_,b.AssNum_ as %s", assNumField);
            query.add("from %s a", "BOMB");
            query.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
            query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
            DataSet cdsBOM = query.openReadonly();
            while (cdsBOM.fetch()) {
                if (dataOut.locate("PartCode_;ProcCode_", cdsBOM.getString("PartCode_"), cdsBOM.getString("ProcCode_"))) {
                    // A child already listed adds the parent quantity times its own. With parent 2
                    // and child 3, 6 is added to the existing amount.
                    dataOut.setValue(assNumField, dataOut.getDouble(assNumField) + assNum * cdsBOM.getDouble(assNumField));
                    // A match against a row from the other side means both BOMs now hold this
                    // item.
                    if (!dataOut.getString("SrcPart_").equals(srcPart)) {
                        dataOut.setValue("SrcPart_", "1,2");
                    }
                } else {
                    dataOut.append().copyRecord(cdsBOM.current());
                    dataOut.setValue(assNumField, assNum * cdsBOM.getDouble(assNumField));
                    dataOut.setValue("SrcPart_", srcPart);
                    // The recursive call lets a child that is itself a sub-assembly expand again,
                    // using the already multiplied quantity. For example, 2 × 3 = 6, and a
                    // grandchild with 4 then gets 24.
                    setPartInfo(handle, partList, processList, dataOut, headIn);
                }
            }
        }
    }

}
