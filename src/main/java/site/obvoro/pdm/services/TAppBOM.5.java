package site.obvoro.pdm.services;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.BomL2Entity;
import site.obvoro.common.trade.TBChangeLog;

/**
 * Service for BOM (bill of materials) records.
 */
@Component
@Scope("prototype")
@LastModified(main = "Alex Doe", name = "Alex Doe", date = "2024-04-02")
public class TAppBOM extends CustomService {

    public boolean DeleteBOMPartList(IHandle handle, DataSet dataIn) throws DataQueryException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail("您没有BOM表修改权限，无法修改材料清单！");

        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");

            EntityOne<BomL1Entity> boml1 = EntityOne.open(this, BomL1Entity.class, new String[]{tbNo, String.valueOf(it)})
                    .isEmptyThrow(() -> new DataQueryException(String.format("单据编号 %s 不存在！", tbNo)));
            String procCode_ = boml1.get().getProcCode_();
            try (Transaction tx = new Transaction(this)) {

                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.OM.name());
                changeLog.setTbNo(tbNo);
                changeLog.setIt(it);
                changeLog.setLog("删除BOM使用材料");
                changeLog.setField("PartCode_");
                changeLog.setFieldName("商品编号");
                changeLog.setOldValue(boml1.get().getPartCode_());
                changeLog.setNewValue("");
                changeLog.save(this);

                boml1.delete();

                boolean result = EntityMany.open(this, BomL1Entity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("TBNo_", tbNo);
                    where.eq("ProcCode_", procCode_);
                }).isEmpty();

                // 该工序已无材料时，一并删除工序记录
                if (result) {
                    EntityOne<BomL2Entity> boml2 = EntityOne.open(this, BomL2Entity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", tbNo);
                        where.eq("ProcCode_", procCode_);
                    });
                    boml2.delete();
                }
                tx.commit();
            }
        }
        return true;
    }

    public boolean SearchBOMB() throws DataQueryException {
        String TBNo = dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.It_,b.PartCode_,b.AppUser_,b.AppDate_,b.UpdateUser_,b.UpdateDate_,pi.Desc_,pi.Spec_");
        cdsTmp.add("from %s b", "BOMB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            boolean Result = true;
            return Result;
        } else
            throw new DataQueryException(String.format("单据编号为 %s 的BOM不存在适用产品信息！", TBNo));
    }

    public boolean SearchBOML1() {
        String TBNo = dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l1.CorpNo_,l1.It_,l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.Unit_,");
        cdsTmp.add("l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,bp.Name_ as ProcName_,pi.Desc_,pi.Spec_");
        cdsTmp.add("from %s l1", "BOML1");
        cdsTmp.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    public boolean SearchBOML2() {
        String TBNo = dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l2.It_,l2.ProcCode_,l2.ProcUP_,l2.MakeUP_,l2.Remark_,bp.Name_ as ProcName_");
        cdsTmp.add("from %s l2", "BOML2");
        cdsTmp.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    public boolean AppendBOM() throws DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery srcHead = new BuildQuery(this);
            BuildQuery newHead = new BuildQuery(this);

            BuildQuery srcPart = new BuildQuery(this);
            BuildQuery newPart = new BuildQuery(this);

            BuildQuery srcL1 = new BuildQuery(this);
            BuildQuery newL1 = new BuildQuery(this);

            BuildQuery srcL2 = new BuildQuery(this);
            BuildQuery newL2 = new BuildQuery(this);

            String TBNo = dataIn().head().getString("TBNo_");
            String partCode = dataIn().head().getString("PartCode_");

            // 复制主档
            srcHead.byField("CorpNo_", getCorpNo());
            srcHead.byField("TBNo_", TBNo);
            srcHead.setMaximum(1);
            srcHead.add("select * ");
            srcHead.add("from %s ", "BOMH");
            srcHead.open();
            if (srcHead.dataSet().eof())
                throw new DataQueryException(String.format("不存在单据编号为 %s 的历史BOM，无法复制！", TBNo));

            newHead.setMaximum(0);
            newHead.add("select * ");
            newHead.add("from %s", "BOMH");
            newHead.open();

            newHead.dataSet().append();
            newHead.dataSet().copyRecord(srcHead.dataSet().current(), "CorpNo_", "TB_",
                    "CusCode_", "ManageNo_", "Remark_", "PartCode_");
            newHead.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM));
            newHead.dataSet().setValue("TBDate_", new FastDate());
            newHead.dataSet().setValue("Ver_", 0);
            newHead.dataSet().setValue("Status_", 0);
            newHead.dataSet().setValue("Final_", false);
            newHead.dataSet().setValue("UpdatePartLevel_", true);
            newHead.dataSet().setValue("AppUser_", getUserCode());
            newHead.dataSet().setValue("AppDate_", new Datetime());
            newHead.dataSet().setValue("UpdateUser_", getUserCode());
            newHead.dataSet().setValue("UpdateDate_", new Datetime());
            newHead.dataSet().post();

            dataOut().head().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));

            // 复制单身
            if (Utils.isEmpty(partCode)) {
                srcPart.byField("CorpNo_", getCorpNo());
                srcPart.byField("TBNo_", TBNo);
                srcPart.add("select * from %s ", "BOMB");
                srcPart.open();
            } else {
                srcPart.dataSet().disableStorage().append().setValue("CorpNo_", getCorpNo());
                srcPart.dataSet().setValue("It_", "1").setValue("PartCode_", partCode);
            }

            if (srcPart.dataSet().eof())
                throw new DataQueryException(String.format("单据编号为 %s 的BOM不存在单身信息，无法复制！", TBNo));

            newPart.setMaximum(0);
            newPart.add("select * ");
            newPart.add("from %s", "BOMB");
            newPart.open();

            while (!srcPart.dataSet().eof()) {
                newPart.dataSet().append();
                newPart.dataSet().copyRecord(srcPart.dataSet().current(), "CorpNo_", "It_", "PartCode_");
                newPart.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                newPart.dataSet().setValue("Final_", false);
                newPart.dataSet().setValue("AppUser_", getUserCode());
                newPart.dataSet().setValue("AppDate_", new Datetime());
                newPart.dataSet().setValue("UpdateUser_", getUserCode());
                newPart.dataSet().setValue("UpdateDate_", new Datetime());
                newPart.dataSet().post();

                srcPart.dataSet().next();
            }

            // 复制L1
            srcL1.byField("CorpNo_", getCorpNo());
            srcL1.byField("TBNo_", TBNo);
            srcL1.add("select * from %s ", "BOML1");
            srcL1.open();
            if (!srcL1.dataSet().eof()) {
                newL1.setMaximum(0);
                newL1.add("select * ");
                newL1.add("from %s", "BOML1");
                newL1.open();

                while (!srcL1.dataSet().eof()) {

                    newL1.dataSet().append();
                    newL1.dataSet().copyRecord(srcL1.dataSet().current(),
                            "CorpNo_", "It_", "ProcCode_", "PartCode_", "AssNum_", "BaseNum_", "Unit_",
                            "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_", "Genre_", "Select_",
                            "AtCost_");
                    newL1.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL1.dataSet().setValue("Final_", false);
                    newL1.dataSet().setValue("AppUser_", getUserCode());
                    newL1.dataSet().setValue("AppDate_", new Datetime());
                    newL1.dataSet().setValue("UpdateUser_", getUserCode());
                    newL1.dataSet().setValue("UpdateDate_", new Datetime());
                    newL1.dataSet().post();

                    srcL1.dataSet().next();
                }
            }

            // 复制L2
            srcL2.byField("CorpNo_", getCorpNo());
            srcL2.byField("TBNo_", TBNo);
            srcL2.add("select * from %s ", "BOML2");
            srcL2.open();

            if (!srcL2.dataSet().eof()) {
                newL2.setMaximum(0);
                newL2.add("select * ");
                newL2.add("from %s", "BOML2");
                newL2.open();

                while (!srcL2.dataSet().eof()) {

                    newL2.dataSet().append();
                    newL2.dataSet().copyRecord(srcL2.dataSet().current(),
                            "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_");
                    newL2.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL2.dataSet().setValue("Final_", false);
                    newL2.dataSet().setValue("AppUser_", getUserCode());
                    newL2.dataSet().setValue("AppDate_", new Datetime());
                    newL2.dataSet().setValue("UpdateUser_", getUserCode());
                    newL2.dataSet().setValue("UpdateDate_", new Datetime());
                    newL2.dataSet().post();

                    srcL2.dataSet().next();
                }
            }
            tx.commit();
            return true;
        }
    }

    public boolean ReplaceBOML1() {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery partQuery = new BuildQuery(this);

            String Spec = "";
            dataIn().first();
            while (!dataIn().eof()) {
                if ("".equals(Spec))
                    Spec = String.format("'%s'", Utils.safeString(dataIn().getString("ParentSpec")));
                else
                    Spec += String.format(",'%s'", Utils.safeString(dataIn().getString("ParentSpec")));
                dataIn().next();
            }

            // 查询所有零件信息
            partQuery.byField("CorpNo_", getCorpNo());
            partQuery.byField("Desc_", dataIn().head().getString("Desc_"));
            partQuery.byParam(String.format("Spec_ in (%s)", Spec));
            partQuery.add("select Code_, Desc_, Spec_, Unit_ from %s", "PartInfo");
            partQuery.open();
            if (partQuery.dataSet().size() > 0) {
                dataIn().first();
                while (!dataIn().eof()) {
                    if (partQuery.dataSet().locate("Spec_", dataIn().getString("ParentSpec"))) {
                        dataOut().append();
                        dataOut().setValue("ParentCode_", dataIn().getString("ParentCode_"));
                        dataOut().setValue("ParentSpec", dataIn().getString("ParentSpec"));
                        dataOut().setValue("PartCode_", partQuery.dataSet().getString("Code_"));
                        dataOut().setValue("Desc_", partQuery.dataSet().getString("Desc_"));
                        dataOut().setValue("Spec_", partQuery.dataSet().getString("Spec_"));
                        dataOut().setValue("Unit_", partQuery.dataSet().getString("Unit_"));
                    }
                    dataIn().next();
                }
            }
            tx.commit();
            return true;
        }
    }

    public boolean EasyAppendBOM() throws DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery srcHead = new BuildQuery(this);
            BuildQuery newHead = new BuildQuery(this);

            BuildQuery srcPart = new BuildQuery(this);
            BuildQuery newPart = new BuildQuery(this);

            BuildQuery newL1 = new BuildQuery(this);

            BuildQuery srcL2 = new BuildQuery(this);
            BuildQuery newL2 = new BuildQuery(this);

            String TBNo = dataIn().head().getString("TBNo_");
            String PartCode = dataIn().head().getString("PartCode_");

            // 复制主档
            srcHead.byField("CorpNo_", getCorpNo());
            srcHead.byField("TBNo_", TBNo);
            srcHead.setMaximum(1);
            srcHead.add("select * ");
            srcHead.add("from %s ", "BOMH");
            srcHead.open();
            if (srcHead.dataSet().eof())
                throw new DataQueryException(String.format("不存在单据编号为 %s 的历史BOM，无法复制！", TBNo));

            newHead.setMaximum(0);
            newHead.add("select * ");
            newHead.add("from %s", "BOMH");
            newHead.open();

            newHead.dataSet().append();
            newHead.dataSet().copyRecord(srcHead.dataSet().current(), "CorpNo_", "TB_",
                    "CusCode_", "ManageNo_", "Remark_");
            newHead.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM));
            newHead.dataSet().setValue("PartCode_", PartCode);
            newHead.dataSet().setValue("TBDate_", new FastDate());
            newHead.dataSet().setValue("Ver_", 0);
            newHead.dataSet().setValue("Status_", 0);
            newHead.dataSet().setValue("Final_", false);
            newHead.dataSet().setValue("AppUser_", getUserCode());
            newHead.dataSet().setValue("AppDate_", new Datetime());
            newHead.dataSet().setValue("UpdateUser_", getUserCode());
            newHead.dataSet().setValue("UpdateDate_", new Datetime());
            newHead.dataSet().post();

            dataOut().head().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));

            srcPart.byField("CorpNo_", getCorpNo());
            srcPart.byField("TBNo_", TBNo);
            srcPart.add("select * from %s ", "BOMB");
            srcPart.open();

            if (srcPart.dataSet().eof())
                throw new DataQueryException(String.format("单据编号为 %s 的BOM不存在单身信息，无法复制！", TBNo));

            newPart.setMaximum(0);
            newPart.add("select * ");
            newPart.add("from %s", "BOMB");
            newPart.open();

            while (!srcPart.dataSet().eof()) {
                newPart.dataSet().append();
                newPart.dataSet().copyRecord(srcPart.dataSet().current(), "CorpNo_", "It_");
                newPart.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                newPart.dataSet().setValue("PartCode_", PartCode);
                newPart.dataSet().setValue("Final_", false);
                newPart.dataSet().setValue("AppUser_", getUserCode());
                newPart.dataSet().setValue("AppDate_", new Datetime());
                newPart.dataSet().setValue("UpdateUser_", getUserCode());
                newPart.dataSet().setValue("UpdateDate_", new Datetime());
                newPart.dataSet().post();

                srcPart.dataSet().next();
            }


            if (!dataIn().eof()) {
                newL1.setMaximum(0);
                newL1.add("select * ");
                newL1.add("from %s", "BOML1");
                newL1.open();

                dataIn().first();
                while (!dataIn().eof()) {

                    newL1.dataSet().append();
                    newL1.dataSet().copyRecord(dataIn().current(),
                            "CorpNo_", "It_", "ProcCode_", "PartCode_", "AssNum_", "BaseNum_", "Unit_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_");
                    newL1.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL1.dataSet().setValue("Final_", false);
                    newL1.dataSet().setValue("AppUser_", getUserCode());
                    newL1.dataSet().setValue("AppDate_", new Datetime());
                    newL1.dataSet().setValue("UpdateUser_", getUserCode());
                    newL1.dataSet().setValue("UpdateDate_", new Datetime());
                    newL1.dataSet().post();

                    dataIn().next();
                }
            }
            // 复制L2
            srcL2.byField("CorpNo_", getCorpNo());
            srcL2.byField("TBNo_", TBNo);
            srcL2.add("select * from %s ", "BOML2");
            srcL2.open();

            if (!srcL2.dataSet().eof()) {
                newL2.setMaximum(0);
                newL2.add("select * ");
                newL2.add("from %s", "BOML2");
                newL2.open();

                while (!srcL2.dataSet().eof()) {

                    newL2.dataSet().append();
                    newL2.dataSet().copyRecord(srcL2.dataSet().current(),
                            "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_");
                    newL2.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL2.dataSet().setValue("Final_", false);
                    newL2.dataSet().setValue("AppUser_", getUserCode());
                    newL2.dataSet().setValue("AppDate_", new Datetime());
                    newL2.dataSet().setValue("UpdateUser_", getUserCode());
                    newL2.dataSet().setValue("UpdateDate_", new Datetime());
                    newL2.dataSet().post();

                    srcL2.dataSet().next();
                }
            }
            tx.commit();
            return true;
        }
    }

    public boolean ExpandBOM() {
        String PartCode = dataIn().head().getString("PartCode_");

        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        ExpandBOMDetail(PartCode, "", showInUP);

        return true;
    }
}
