package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TBChangeLog;

@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * 保存用户对BOMH表及BOML1表的修改
     */
    public boolean ModifyBOMH_L1() throws DataException {
        if (!SecurityPolice.check(this, "make.base.data", "update")) {
            return this.fail("您没有BOM表修改权限，无法修改材料清单！");
        }
        // 仅修改零件子项
        boolean replacePart = dataIn().head().getBoolean("ReplacePart");

        try (Transaction tx = new Transaction(this)) {
            // 改动BOMH表
            String tbNo = dataIn().head().getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(),
                    tbNo);
            dsH.open();
            if (dsH.eof()) {
                throw new DataQueryException("找不到单据编号：%s", tbNo);
            } else {
                if (dsH.getBoolean("Final_") && !replacePart) {
                    throw new DataValidateException("不能保存已生效的单据！");
                }
            }
            dsH.edit();
            dsH.copyRecord(this.dataIn().head(), new String[0]);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            if (this.dataIn().head().hasValue("UpdatePartLevel_")) {
                dsH.setValue("UpdatePartLevel_", this.dataIn().head().getBoolean("UpdatePartLevel_"));
            }
            dsH.post();
            // 改动BOML1表
            MysqlQuery dsL1 = new MysqlQuery(this);
            dsL1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOML1", this.getCorpNo(),
                    tbNo);
            dsL1.open();
            // 循环，在dataIn中找不到的，删掉
            while (!dsL1.eof()) {
                if (this.dataIn().locate("It_", dsL1.getInt("It_"))) {
                    dsL1.next();
                    continue;
                }
                // 日志
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(dsL1.getInt("It_"));
                obj.setLog("删除BOM使用材料");
                obj.setField("PartCode_");
                obj.setFieldName("商品编号");
                obj.setOldValue(dsL1.getString("PartCode_"));
                obj.setNewValue("");
                obj.save(this);
                // 删除BOM料件
                dsL1.delete();
            }
            // 循环，dataIn与dsL1双向比对后更新
            this.dataIn().first();
            boolean existsMainMaterial = false;
            while (this.dataIn().fetch()) {
                //判断底数是否为整数，不是则提示
               if( !this.dataIn().getString("BaseNum_").matches("[0-9]*")){
                   throw new DataValidateException(String.format("商品【%s】的底数不为整数，请改为整数",this.dataIn().getString("PartCode_") ));
                }
                int it = this.dataIn().getInt("It_");
                // 主材数量统计
                if (existsMainMaterial && this.dataIn().getBoolean("MainMaterial_")) {
                    throw new DataValidateException("材料清单中只允许一个材料为主材！");
                } else if (this.dataIn().getBoolean("MainMaterial_")) {
                    existsMainMaterial = true;
                }

                // 用量要求录入数字
                DataValidateException.stopRun("请输入正确的用量！", Utils.isNotNumeric(this.dataIn().getString("AssNum_")));
                // 底数要求录入数字
                if (!this.dataIn().current().hasValue("BaseNum_") || Utils.isNotNumeric(this.dataIn().getString("BaseNum_"))) {
                    return this.fail(String.format("序 %d 的底数不允许为空！", this.dataIn().getInt("It_")));
                } else if (this.dataIn().getDouble("BaseNum_") == 0.0){
                    return this.fail(String.format("序 %d 的底数不允许等于0！", this.dataIn().getInt("It_")));
                }
                // 损耗率要求录入数字
                if (!this.dataIn().current().hasValue("LoseRate_") || Utils.isNotNumeric(this.dataIn().getString("LoseRate_"))) {
                    this.dataIn().setValue("LoseRate_", 0);
                }
                // 固定损耗要求录入数字
                if (!this.dataIn().current().hasValue("FixedLoss_") || Utils.isNotNumeric(this.dataIn().getString("FixedLoss_"))) {
                    this.dataIn().setValue("FixedLoss_", 0);
                }
                // dsL1中找到并更新
                if (dsL1.locate("It_", it)) {
                    dsL1.edit();
                    if (!dataIn().head().hasValue("ReSort")) {
                        saveChangeLog(tbNo, dsL1, it);
                    }
                } else {
                    // dsL1中找到不到并新增
                    dsL1.append();
                    dsL1.setValue("CorpNo_", this.getCorpNo());
                    dsL1.setValue("TBNo_", tbNo);
                    dsL1.setValue("It_", it);
                    dsL1.setValue("Final_", false);
                    dsL1.setValue("AppUser_", this.getUserCode());
                    dsL1.setValue("AppDate_", new Datetime());
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(it);
                    obj.setLog("新增BOM使用材料");
                    obj.setField("PartCode_");
                    obj.setFieldName("商品编号");
                    obj.setOldValue("");
                    obj.setNewValue(this.dataIn().getString("PartCode_"));
                    obj.save(this);
                }
                // 更新"替换子项"代码（用户不选择则不处理）
                if (this.dataIn().current().hasValue("ReplacePart")) {
                    // 生成日志
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(it);
                    obj.setLog("替换BOM使用材料");
                    obj.setField("PartCode_");
                    obj.setFieldName("商品编号");
                    obj.setOldValue(dsL1.getString("PartCode_"));
                    obj.setNewValue(this.dataIn().getString("PartCode_"));
                    obj.save(this);
                    dsL1.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    dsL1.setValue("Unit_", this.dataIn().getString("Unit_"));
                }
                // 更新同名栏位的值
                dsL1.copyRecord(this.dataIn().current(), new String[]{"ProcCode_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_"});
                // 特殊处理 Genre_
                dsL1.setValue("Genre_", this.dataIn().getString("Genre_").trim());

                String remark = this.dataIn().getString("Remark_");
                dsL1.setValue("Remark_", remark.substring(0, Math.min(remark.length(), 50)));

                dsL1.setValue("AssNum_", this.dataIn().getDouble("AssNum_"));
                dsL1.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                dsL1.setValue("Unit_", this.dataIn().getString("Unit_"));
                dsL1.setValue("MainMaterial_", this.dataIn().getBoolean("MainMaterial_"));
                dsL1.setValue("AtCost_", this.dataIn().getBoolean("AtCost_"));
                dsL1.setValue("Select_", this.dataIn().getBoolean("Select_"));
                dsL1.setValue("UpdateUser_", this.getUserCode());
                dsL1.setValue("UpdateDate_", new Datetime());
                dsL1.post();
            }
            // 重整dsL1序号
            dsL1.first();
            int beseIt = dsL1.size() * 10;
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", beseIt + dsL1.recNo());
                dsL1.post();
            }
            dsL1.first();
            List<String> partL1 = new ArrayList<>();
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", dsL1.recNo());
                dsL1.post();
                partL1.add(dsL1.getString("PartCode_"));
            }
            // 更新BOM层级
            if (replacePart && dsH.getBoolean("Final_") && dsH.getBoolean("UpdatePartLevel_")) {
                List<String> bomB = EntityMany.open(this, Bomb.class, tbNo).stream().map(Bomb::getPartCode_).toList();
                ManufactureTools.updateBomLevel(this, partL1, bomB);
            }
            tx.commit();
            return true;
        }
    }

    private void saveChangeLog(String tbNo, MysqlQuery dsL1, int it) {
        if (!this.dataIn().getString("ProcCode_").equals(dsL1.getString("ProcCode_"))) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料制程");
            obj.setField("ProcCode_");
            obj.setFieldName("制程");
            obj.setOldValue(dsL1.getString("ProcCode_"));
            obj.setNewValue(this.dataIn().getString("ProcCode_"));
            obj.save(this);
        }
        if (this.dataIn().getDouble("AssNum_") != dsL1.getDouble("AssNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料用量");
            obj.setField("AssNum_");
            obj.setFieldName("用量");
            obj.setOldValue(String.valueOf(dsL1.getDouble("AssNum_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("AssNum_")));
            obj.save(this);
        }
        if (this.dataIn().getDouble("BaseNum_") != dsL1.getDouble("BaseNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料底数");
            obj.setField("BaseNum_");
            obj.setFieldName("底数");
            obj.setOldValue(String.valueOf(dsL1.getDouble("BaseNum_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("BaseNum_")));
            obj.save(this);
        }
        if (this.dataIn().getDouble("LoseRate_") != dsL1.getDouble("LoseRate_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料损耗率");
            obj.setField("LoseRate_");
            obj.setFieldName("损耗率");
            obj.setOldValue(String.valueOf(dsL1.getDouble("LoseRate_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("LoseRate_")));
            obj.save(this);
        }
        if (this.dataIn().getDouble("FixedLoss_") != dsL1.getDouble("FixedLoss_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料固定损耗");
            obj.setField("FixedLoss_");
            obj.setFieldName("固定损耗");
            obj.setOldValue(String.valueOf(dsL1.getDouble("FixedLoss_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("FixedLoss_")));
            obj.save(this);
        }
        if (this.dataIn().getBoolean("MainMaterial_") && !dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料主材");
            obj.setField("MainMaterial_");
            obj.setFieldName("主材");
            obj.setOldValue("否");
            obj.setNewValue("是");
            obj.save(this);
        }
        if (!this.dataIn().getBoolean("MainMaterial_") && dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料主材");
            obj.setField("MainMaterial_");
            obj.setFieldName("主材");
            obj.setOldValue("是");
            obj.setNewValue("否");
            obj.save(this);
        }
    }

    /**
     * 下载BOMH表及BOML1表后合并用户的修改，再一并保存
     */
    public boolean ModifyBOMH_L1_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DownloadBOMH_L1();
            DataSet dataIn = this.dataIn();
            DataSet dataOut = this.dataOut();
            // 将用户编辑过的DataIn的数值覆盖DataOut
            dataIn.first();
            while (dataIn.fetch()) {
                if (dataOut.locate("It_", dataIn.getInt("It_"))) {
                    dataOut.copyRecord(dataIn.current(), dataIn.fields());
                } else {
                    // 此时dataIn与dataOut数据不一致
                    throw new DataQueryException(
                            String.format("找不到序号为 %s 的记录", dataIn.getInt("It_")));
                }
            }
            // 将新的datain重新更新
            this.dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            boolean result = ModifyBOMH_L1();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * 下载BOM单头及制程明细
     */
    @DataValidate("TBNo_")
    public boolean DownLoadBOMH_L2() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = this.dataIn().head().getString("TBNo_");
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();
        if (f1.dataSet().eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", TBNo));
        }
        this.dataOut().head().copyValues(f1.dataSet().current());
        // 客户或供应商简称
        String cusCode = f1.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            this.dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            this.dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }

        // 登入名转换：AppUser_,UpdateUser_
        String appUser = f1.dataSet().getString("AppUser_");
        this.dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // 其它数据
        f2.byField("bl2.CorpNo_", this.getCorpNo());
        f2.byField("bl2.TBNo_", TBNo);
        // 关联制程表显示制程名称
        f2.add("select bp.Name_ as ProcName_,");
        f2.add("bl2.CorpNo_,bl2.TBNo_,bl2.It_,bl2.ProcCode_,");
        f2.add("bl2.ProcUP_,bl2.MakeUP_,bl2.Remark_,bl2.Final_,bl2.AppUser_,");
        f2.add("bl2.AppDate_,bl2.UpdateUser_,bl2.UpdateDate_,bl2.EndProcess_ ");
        f2.add("from %s bl2 ", "BOML2");
        f2.add("inner join %s bp on bl2.CorpNo_=bp.CorpNo_ and bl2.ProcCode_=bp.Code_ ", "BOMProcess");
        f2.open();
        //将BOML2的数据追加到dataOut
        DataSet dataOut = this.dataOut().appendDataSet(f2.dataSet());
        // 循环 dataOut的AppUser_, UpdateUser_栏位
        dataOut.first();
        while (dataOut.fetch()) {
            // 登入名转换：AppUser_,UpdateUser_
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(bodyUpdateUser));
        }
        return true;
    }

}
