package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-02")
public class TAppBOM extends CustomService {

    public boolean ModifyBOMH_B() throws DataException {
        String subChange = "make.base.data";
        if (!SecurityPolice.check(this, subChange, "update")) {
            return this.fail("您没有BOM表修改权限，无法修改！");
        }
        DataValidateException.stopRun("单据日期不允许为空！", !dataIn().head().hasValue("TBDate_"));
        try (Transaction tx = new Transaction(this)) {
            BuildQuery headQuery = new BuildQuery(this);
            BuildQuery lineQuery = new BuildQuery(this);
            StringBuilder APartCode = new StringBuilder();

            // 检查单号
            String TBNo = dataIn().head().getString("TBNo_");
            if ("".equals(TBNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }
            // 检查是否已生效
            if (dataIn().head().getBoolean("Final_")) {
                throw new DataValidateException("不能保存已生效的单据！");
            }

            // 找出旧的数据
            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", TBNo);
            headQuery.setMaximum(1);
            headQuery.add("select * ");
            headQuery.add("from %s", "BOMH");
            headQuery.open();
            // 判断单据是否存在
            if (headQuery.dataSet().eof()) {
                throw new DataQueryException("找不到单据编号：%s", TBNo);
            }
            // 更新单头的数据
            headQuery.dataSet().edit();
            headQuery.dataSet().copyRecord(dataIn().head(), headQuery.dataSet().fields());
            // 单头只记录前3个商品编号
            int i = 0;
            dataIn().first();
            while (!dataIn().eof()) {
                APartCode.append(dataIn().getString("PartCode_")).append(";");
                i++;
                if (i == 3) {
                    break;
                }
                dataIn().next();
            }
            if (i == 3) {
                headQuery.dataSet().setValue("PartCode_", APartCode + "...");
            } else {
                headQuery.dataSet().setValue("PartCode_", (APartCode).toString());
            }
            headQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
            headQuery.dataSet().setValue("UpdateDate_", new Datetime());
            if (dataIn().head().exists("UpdatePartLevel_")) {
                headQuery.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
            } else {
                headQuery.dataSet().setValue("UpDatePartLevel_", false);
            }
            headQuery.dataSet().post();
            // 修改明细资料
            lineQuery.byField("CorpNo_", this.getCorpNo());
            lineQuery.byField("TBNo_", TBNo);
            lineQuery.add("select * from %s", "BOMB");
            lineQuery.open();
            // 删除旧资料
            lineQuery.dataSet().first();
            while (!lineQuery.dataSet().eof()) {
                lineQuery.dataSet().delete();
            }
            // 添加新资料
            dataIn().first();
            while (!dataIn().eof()) {
                lineQuery.dataSet().append();
                lineQuery.dataSet().copyRecord(dataIn().current(), lineQuery.dataSet().fields());
                lineQuery.dataSet().setValue("TBNo_", TBNo);
                lineQuery.dataSet().setValue("AppUser_", this.getUserCode());
                lineQuery.dataSet().setValue("AppDate_", new Datetime());
                lineQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
                lineQuery.dataSet().setValue("UpdateDate_", new Datetime());
                lineQuery.dataSet().post();
                dataIn().next();
            }
            tx.commit();
        }
        return true;
    }


    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataException {
        String partCode = headIn.getString("PartCode_");
        boolean isPhone = headIn.getBoolean("IsPhone_");

        // 校验参数
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new DataQueryException("该商品编号不存在"));

        DataSet dataSet = new DataSet();
        openBomList(handle, partCode, dataSet, isPhone);
        return dataSet.setState(1);
    }

    /**
     * 在BOM中查询指定商品编号的下级商品，
     * 手机端会递归查询所有下级商品，否则只查询一级下级商品，并标记仍有下级BOM的商品。
     *
     * @param handle    一个实现 IHandle 接口的对象
     * @param partCode  指定的商品编号
     * @param dataSet   一个DataSet对象，用于存储查询到的下级商品
     * @param isPhone   是否为手机端调用，为true时展开多级BOM，为false取一级BOM
     * @return 始终返回true
     */
    private boolean openBomList(IHandle handle, String partCode, DataSet dataSet, boolean isPhone) {
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        openBomListLower(handle, cdsBomlist, partCode);
        if (!cdsBomlist.eof()) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("PartCode_");
                dataSet.append();
                dataSet.copyRecord(cdsBomlist.current());
                String supName = supList.getOrDefault(SupInfoEntity::getShortName_, cdsBomlist.getString("SupCode_"));
                dataSet.setValue("SupName_", supName);
                // 增加工序名称
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, cdsBomlist.getString("ProcCode_"));
                dataSet.setValue("ProcName_", procName);
                // 成本单价为0时取进价
                double costUp = cdsBomlist.getDouble("CostUP_") == 0.0 ? cdsBomlist.getDouble("InUP_")
                        : cdsBomlist.getDouble("CostUP_");
                dataSet.setValue("CostUP_", costUp);
                //非手机端不嵌套展开，只标记是否有下级BOM
                if (!isPhone) {
                    boolean exist = existBomListLower(handle, partCodeBom);
                    if (exist) {
                        dataSet.setValue("IsPartCode_", partCodeBom);
                    }
                }
                //手机端嵌套展开
                if (isPhone) {
                    openBomList(handle, partCodeBom, dataSet, isPhone);
                }
            }
        }
        return true;
    }

    /**
     * 在BOMB表中，查询指定商品编号是否存在一级子级商品编号
     *
     * @param handle   一个实现 IHandle 接口的对象
     * @param partCode 指定的商品编号
     * @return 一个boolean类型的值，表示在BOMB表中是否存在一级子级商品编号
     */
    private boolean existBomListLower(IHandle handle, String partCode) {
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select TBNo_ from %s", "BOMB");
        cdsListLower.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", handle.getCorpNo(), partCode);
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    /**
     * 在BOM层级关系表中，查询指定商品编号的下级商品编号，并且层级只能一级。
     *
     * @param handle 一个实现 IHandle 接口的对象
     * @param cdsBomlist 一个MysqlQuery对象，用于存储查询结果，查询结果将存储在此对象中
     * @param partCode 指定的商品编号
     */
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, String partCode) {
        cdsBomlist.clear();
        cdsBomlist.add("select l1.*,pi.Desc_,pi.Spec_,pi.SupCode_,pi.InUP_,pi.CostUP_");
        cdsBomlist.add("from %s b", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsBomlist.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 ", handle.getCorpNo(), partCode);
        cdsBomlist.openReadonly();
    }

    /**
     * 查询当前请求所关联的BOM表头及一阶明细的详细信息，包括商品、供应商、库存等
     *
     * @throws DataQueryException 单据不存在时抛出该异常
     *
     * @return 查询成功返回true，结果写入dataOut
     */
    @DataValidate("TBNo_")
    public boolean DownloadBOMH_L1() throws DataQueryException {
        BuildQuery headQuery = new BuildQuery(this);
        BuildQuery lineQuery = new BuildQuery(this);
        // 查询表头
        String TBNo = dataIn().head().getString("TBNo_");
        headQuery.byField("bh.CorpNo_", this.getCorpNo());
        headQuery.byField("bh.TBNo_", TBNo);
        headQuery.setMaximum(1);
        headQuery.add("select ");
        headQuery.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        headQuery.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        headQuery.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        headQuery.add("from %s bh ", "BOMH");
        headQuery.open();
        // 检查单据是否存在
        if (headQuery.dataSet().eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", TBNo));
        }

        dataOut().head().copyValues(headQuery.dataSet().current());
        // 客户信息
        String cusCode = headQuery.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataOut().head().setValue("CusName",
                    supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut().head().setValue("CusName",
                    cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }

        String appUser = headQuery.dataSet().getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = headQuery.dataSet().getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        dataOut().head().setValue("Products_", GetBOMProducts(headQuery.dataSet().getString("TBNo_"), true));

        //查询BOML1明细
        lineQuery.byField("bl1.CorpNo_", this.getCorpNo());
        lineQuery.byField("bl1.TBNo_", TBNo);
        if (dataIn().head().hasValue("PartCode_")) {
            lineQuery.byLink(new String[]{"bl1.PartCode_", "p.Desc_", "p.Spec_"}, dataIn().head().getString("PartCode_"));
        }
        lineQuery.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,p.PartSource_,");
        lineQuery.add("bl1.CorpNo_,bl1.TBNo_,p.BomLevel_,bl1.It_,bl1.ProcCode_,");
        lineQuery.add("bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,");
        lineQuery.add("bl1.Remark_,bl1.Final_,bl1.MainMaterial_,bl1.AppUser_,bl1.AppDate_,");
        lineQuery.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_,bl1.Select_,p.FileNum_,bl1.AtCost_");
        lineQuery.add("from %s bl1 ", "BOML1");
        lineQuery.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ",
                "PartInfo");
        lineQuery.setOrderText("order by bl1.It_");
        lineQuery.open();
        DataSet dataOut = dataOut().appendDataSet(lineQuery.dataSet());
        List<String> partCodes = dataOut.records().stream().map(item -> item.getString("PartCode_")).toList();
        PartInfoImage partInfoImage = new PartInfoImage(this, partCodes);
        PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
        boolean isExecute = ps.isExecute();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(this, PartAssemblyHEntity.class);
        for (dataOut.first(); dataOut.fetch(); ) {
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(bodyUpdateUser));
            //供应商信息
            dataOut.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);
            // 无采购管理权限时不显示供应商名称
            if (!isExecute) {
                dataOut.setValue("SupName_", "");
            }
            //标准件名称
            String genre = dataOut.getString("Genre_");
            dataOut.setValue("GenreName_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genre));
            //当前库存
            String partCode = dataOut.getString("PartCode_");
            dataOut.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), partCode));
            //图片地址
            dataOut.setValue("ImgUrl_", partInfoImage.getPartImage(partCode));
        }
        // 按需统计配件数量
        if (dataIn().head().getBoolean("ShowAccessoryNum")) {
            String partCodeList = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .collect(Collectors.joining("','"));
            MongoQuery fileDs = new MongoQuery(this);
            fileDs.add("select partCode_ from %s", MongoTable.getTemplate());
            fileDs.add("where corpNo_='%s'", this.getCorpNo());
            fileDs.add("and partCode_ in ('" + partCodeList + "')");
            fileDs.open();
            Map<String, Long> partCount = fileDs.records().stream().collect(Collectors
                    .groupingBy(item -> item.getString("partCode_"), Collectors.counting()));
            dataOut.forEach(item -> item.setValue("PartAccessoryNum", partCount.getOrDefault(item.getString("PartCode_"), 0L)));
        }
        return true;
    }
}
