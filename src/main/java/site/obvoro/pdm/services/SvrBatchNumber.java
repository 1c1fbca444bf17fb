/*
 * Manages production batch numbers for parts and the serial numbers issued under them. Creating a
 * batch with a quantity writes that many random 13-character serials to PartUnique in the same
 * transaction, and deleting a batch removes its serials too. At shipping, a scanned serial is
 * checked against an open sales order. The order's per-part quantity caps how many serials may
 * point at it, and the serial gets Status_ 1 and an OutObject_ text that starts with the order
 * number and a comma. Later lookups find an order's serials by that prefix, and a shared helper
 * builds the part's description-and-spec text for display.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.BatchnumberEntity;

/**
 * Prototype scope makes Spring hand out a new instance for each request of this bean, so the
 * per-call dataIn and dataOut are not shared.
 */
@Description("商品标识")
@Component
@Scope("prototype")
public class SvrBatchNumber extends CustomService {

    /**
     * 下载
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     */
    public boolean download() throws DataValidateException {
        DataRow head = this.dataIn().head();
        // PartCode_ is required, while TBNo_ is optional and only narrows the result below.
        DataValidateException.stopRun("商品编号不允许为空！", !head.hasValue("PartCode_"));
        // 商品编号
        String partCode = head.getString("PartCode_");
        // 生产批号
        BuildQuery f1 = new BuildQuery(this);
        // Rows are always limited to the caller's corporation and the given part, and to one batch
        // when TBNo_ is supplied.
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("PartCode_", partCode);
        if (head.hasValue("TBNo_"))
            f1.byField("TBNo_", head.getString("TBNo_"));
        f1.add("select * from %s", "BatchNumber");
        this.dataOut().appendDataSet(f1.open());
        // DescSpec is written once on the output head rather than on each row, since every
        // returned row belongs to the same part.
        this.dataOut().head().setValue("DescSpec", this.getDescSpec(partCode));
        return true;
    }

    /**
     * 新增
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      业务异常
     */
    public boolean append() throws DataValidateException, WorkingException {
        // Batch insert and serial generation share one transaction, and commit is reached only
        // when both finish, so an error from createPartUnique leaves neither committed.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            // All four head fields must be present before anything is written.
            DataValidateException.stopRun("商品料号不允许为空！", !head.hasValue("PartCode_"));
            DataValidateException.stopRun("生产日期不允许为空！", !head.hasValue("ProduceDate_"));
            DataValidateException.stopRun("生产批号不允许为空！", !head.hasValue("TBNo_"));
            DataValidateException.stopRun("生产数量不允许为空！", !head.hasValue("Num_"));
            // 生产批号
            String tbNo = head.getString("TBNo_");
            // 是否已存在
            EntityOne.open(this, BatchnumberEntity.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo))
                    .isPresentThrow(() -> new WorkingException(String.format("%s 生产批号重复请核查！", tbNo)))
                    .orElseInsert(item -> {
                        // Reached only when no batch with this TBNo_ exists; otherwise a
                        // WorkingException naming the number is thrown and nothing is inserted.
                        item.setCorpNo_(getCorpNo());
                        item.setPartCode_(head.getString("PartCode_"));
                        item.setProduceDate_(head.getDatetime("ProduceDate_"));
                        item.setTBNo_(tbNo);
                        item.setNum_(head.getInt("Num_"));
                    });

            // 保存PartUnique
            this.createPartUnique(tbNo, head.getInt("Num_"));
            // Num_ sets both the stored batch quantity and the count of generated serials, e.g.
            // Num_ 50 yields 50 PartUnique rows for this TBNo_.
            tx.commit();
            return true;
        }
    }

    /**
     * 修改
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      业务异常
     */
    public boolean modify() throws DataValidateException, WorkingException {
        // Runs without a transaction and changes only ProduceDate_ and Num_ of an existing batch.
        // The batch's PartUnique rows are not touched, so a changed Num_ adds or removes no
        // serials.
        DataRow head = this.dataIn().head();
        DataValidateException.stopRun("生产日期不允许为空！", !head.hasValue("ProduceDate_"));
        DataValidateException.stopRun("生产批号不允许为空！", !head.hasValue("TBNo_"));
        DataValidateException.stopRun("生产数量不允许为空！", !head.hasValue("Num_"));
        // 生产批号
        String tbNo = head.getString("TBNo_");
        // 是否已存在
        EntityOne.open(this, BatchnumberEntity.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo))
                .isEmptyThrow(() -> new WorkingException(String.format("没有找到【%s】的生产批号，请核查！", tbNo)))
                .update(item -> {
                    item.setProduceDate_(head.getDatetime("ProduceDate_"));
                    item.setNum_(head.getInt("Num_"));
                });
        return true;
    }

    /**
     * 删除
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     * @throws WorkingException      业务异常
     */
    public boolean delete() throws DataValidateException, WorkingException {
        // Batch removal and serial removal share one transaction so the commit covers both.
        try (Transaction tx = new Transaction(this)) {
            DataRow head = this.dataIn().head();
            DataValidateException.stopRun("生产批号不允许为空！", !head.hasValue("TBNo_"));
            // 生产批号
            String tbNo = head.getString("TBNo_");
            // A missing batch aborts here, before any PartUnique row is touched.
            EntityOne.open(this, BatchnumberEntity.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo))
                    .isEmptyThrow(() -> new WorkingException(String.format("没有找到【%s】的生产批号，请核查！", tbNo)))
                    .delete();

            // Every serial of this corporation and batch is deleted row by row, whatever its
            // Status_.
            MysqlQuery cdsUn = new MysqlQuery(this);
            cdsUn.add("select * from %s", "PartUnique");
            cdsUn.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsUn.open();
            while (cdsUn.fetch()) {
                cdsUn.delete();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * 序列号管理-点击序列号后明细 关联生产批号
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     */
    public boolean serialNumber() throws DataValidateException {
        DataRow head = this.dataIn().head();
        DataValidateException.stopRun("生产批号不允许为空！", !head.hasValue("TBNo_"));
        // 生产批号
        String tbNo = head.getString("TBNo_");

        // Lists the batch's serials first, then annotates each with scan counts taken from
        // scanrecord.
        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select * from %s", "PartUnique");
        cdsUn.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        this.dataOut().appendDataSet(cdsUn.open());

        // Skipped when the batch has no serials, so no range filter is built from an empty list.
        if (dataOut().size() > 0) {
            List<String> list = new ArrayList<>();
            while (this.dataOut().fetch())
                list.add(dataOut().getString("SerialNumber_"));
            // One grouped query counts scans per serial and Type_ for all listed serials at once.
            // Each output row is then matched by locate on serial plus type, with Type_ 1 feeding
            // SupNum and Type_ 2 feeding CusNum. A serial with no scans of a type gets no value in
            // that column.
            BuildQuery f2 = new BuildQuery(this);
            f2.byRange("SerialNumber_", list.toArray(new String[0]));
            f2.add("select SerialNumber_,Type_,count(*) Num from %s", "scanrecord");
            f2.setOrderText("group by SerialNumber_,Type_");
            MysqlQuery ds = f2.open();
            // Moves back to the start of the output so the second loop walks the same rows again.
            this.dataOut().first();
            while (dataOut().fetch()) {
                // 供应商扫描次数
                if (ds.locate("SerialNumber_;Type_", dataOut().getString("SerialNumber_"), 1))
                    this.dataOut().setValue("SupNum", ds.getDouble("Num"));
                // 出货客户扫描次数
                if (ds.locate("SerialNumber_;Type_", dataOut().getString("SerialNumber_"), 2))
                    this.dataOut().setValue("CusNum", ds.getDouble("Num"));
            }
        }
        return true;
    }

    /**
     * 取消序列号
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     */
    public boolean cancelSerialNumber() throws DataValidateException {
        // Sets one serial to Status_ 2, the value scanSerialNumber rejects as voided; the row is
        // matched by corporation, batch and serial together.
        DataRow head = this.dataIn().head();
        DataValidateException.stopRun("生产批号不允许为空！", !head.hasValue("TBNo_"));
        DataValidateException.stopRun("序列号不允许为空！", !head.hasValue("SerialNumber_"));
        // 生产批号
        String tbNo = head.getString("TBNo_");
        // 序列号
        String serialNumber = head.getString("SerialNumber_");

        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select * from %s", "PartUnique");
        cdsUn.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("TBNo_", tbNo)
                .eq("SerialNumber_", serialNumber)
                .build();
        cdsUn.open();
        cdsUn.edit();
        cdsUn.setValue("Status_", 2);
        cdsUn.setValue("UpdateUser_", this.getUserCode());
        cdsUn.setValue("UpdateDate_", new Datetime());
        cdsUn.post();
        return true;
    }

    /**
     * 出货扫描序列号
     * tbNo  销售单号
     * serialNumber 序列号
     *
     * @return 成功
     * @throws DataValidateException 数据验证异常
     */
    public boolean scanSerialNumber() throws DataValidateException {
        // Here TBNo_ is a sales order number, not a batch number.
        DataRow head = this.dataIn().head();
        DataValidateException.stopRun("销售单号不允许为空！", !head.hasValue("TBNo_"));
        DataValidateException.stopRun("序列号不允许为空！", !head.hasValue("SerialNumber_"));
        // 销售单号
        String tbNo = head.getString("TBNo_");
        // Only an order with Status_ 1 in TranB1H qualifies; its CusCode_ and TBDate_ are used
        // later to stamp the serial.
        MysqlQuery cdsBC = new MysqlQuery(this);
        cdsBC.add("select * from %s", "TranB1H");
        cdsBC.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("Status_", 1).build();
        cdsBC.open();
        String msg = String.format("没有找到【%s】销售单，请核查！", tbNo);
        DataValidateException.stopRun(msg, cdsBC.eof());

        // 序列号
        String serialNumber = head.getString("SerialNumber_");
        // The serial is looked up by its number alone and joined to BatchNumber to learn its part
        // code.
        BuildQuery f = new BuildQuery(this);
        f.byField("pu.SerialNumber_", serialNumber);
        f.add("select pu.*,bn.PartCode_ from %s pu", "PartUnique");
        f.add("inner join %s bn", "BatchNumber");
        f.add(" on bn.CorpNo_=pu.CorpNo_ and bn.TBNo_=pu.TBNo_");
        MysqlQuery cdsUn = f.open();
        DataValidateException.stopRun(String.format("序列号【%s】没有找到，请核查！", serialNumber), cdsUn.eof());
        // 获取商品描述和规格
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s", "PartInfo");
        cdsPartInfo.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", cdsUn.getString("PartCode_")).build();
        cdsPartInfo.open();
        // Builds the same Desc,Spec text as getDescSpec, inline, from the part found through the
        // serial's batch.
        String descSpec = "";
        if (!cdsPartInfo.eof()) {
            descSpec = cdsPartInfo.getString("Desc_");
            if (!"".equals(cdsPartInfo.getString("Spec_")))
                descSpec += "," + cdsPartInfo.getString("Spec_");
        }

        // 检查序列号数量是否大于销售单
        checkBCNum(tbNo, cdsUn.getString("PartCode_"), descSpec);

        // The capacity check above runs before these status checks, so on a full order even an
        // already sold or voided serial reports the capacity message.
        msg = String.format("序列号【%s】已销售不允许重复扫描！", serialNumber);
        // Status_ 1 means already shipped and 2 means voided by cancelSerialNumber; any other
        // value may be scanned.
        DataValidateException.stopRun(msg, cdsUn.getInt("Status_") == 1);

        msg = String.format("序列号【%s】已作废不允许扫描！", serialNumber);
        DataValidateException.stopRun(msg, cdsUn.getInt("Status_") == 2);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 出库对象
        String cusCode = cdsBC.getString("CusCode_");
        // OutObject_ joins order number, customer code and customer short name with commas,
        // reusing the code when no short name is found, e.g. S100,C01 followed by the name. The
        // leading "S100," is what checkBCNum and scannedNumber match on.
        String outObject = String.format("%s,%s,%s", tbNo, cusCode, cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));

        cdsUn.edit();
        cdsUn.setValue("Status_", 1);
        // The shipping date comes from the order's TBDate_, not from the current time.
        cdsUn.setValue("OutDate_", cdsBC.getString("TBDate_"));
        cdsUn.setValue("OutObject_", outObject);
        cdsUn.setValue("UpdateUser_", this.getUserCode());
        cdsUn.setValue("UpdateDate_", new Datetime());
        cdsUn.post();

        // The updated serial row is returned, with DescSpec set on its current record rather than
        // on the head.
        this.dataOut().appendDataSet(cdsUn);
        this.dataOut().setValue("DescSpec", descSpec);
        return true;
    }

    /**
     * 序列号明细扫描
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     */
    public boolean scanDetail() throws DataValidateException {
        DataRow head = this.dataIn().head();
        DataValidateException.stopRun("序列号不允许为空！", !head.hasValue("SerialNumber_"));
        DataValidateException.stopRun("扫描类型不允许为空！", !head.hasValue("Type_"));
        DataValidateException.stopRun("商品编号不允许为空！", !head.hasValue("PartCode_"));
        String serialNumber = head.getString("SerialNumber_");
        String type = head.getString("Type_");
        String partCode = head.getString("PartCode_");

        // The output head echoes the part and serial along with the part's Desc,Spec text.
        this.dataOut().head().setValue("DescSpec", this.getDescSpec(partCode));
        this.dataOut().head().setValue("PartCode_", partCode);
        this.dataOut().head().setValue("SerialNumber_", serialNumber);
        BuildQuery f = new BuildQuery(this);
        f.byField("Type_", type);
        f.byField("SerialNumber_", serialNumber);
        // MaxRecord_ is optional and caps the rows returned; the newest scans come first.
        if (head.hasValue("MaxRecord_"))
            f.setMaximum(head.getInt("MaxRecord_"));
        f.add("select * from %s", "scanrecord");
        f.setOrderText("order by AppDate_ desc");
        MysqlQuery ds = f.open();
        // Each scan row gets the display name of its AppUser_ before the set is copied to the
        // output.
        while (ds.fetch())
            ds.setValue("AppName_", UserList.getName(ds.getString("AppUser_")));
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 已扫码序列号(客户端)
     *
     * @return true
     * @throws DataValidateException 数据验证异常
     */
    public boolean scannedNumber() throws DataValidateException {
        // Finds every serial shipped against the given sales order by matching the OutObject_
        // prefix written in scanSerialNumber.
        DataRow head = this.dataIn().head();
        DataValidateException.stopRun("销售单号不允许为空！", !head.hasValue("TBNo_"));
        // 销售单号
        String tbNo = head.getString("TBNo_");

        MysqlQuery cdsUn = new MysqlQuery(this);
        cdsUn.add("select pu.*,bn.PartCode_ from %s pu ", "PartUnique");
        cdsUn.add("inner join %s bn on bn.CorpNo_=pu.CorpNo_ and pu.TBNo_=bn.TBNo_", "BatchNumber");
        // The left() length is the order number plus its comma, e.g. TBNo_ S100 compares
        // left(pu.OutObject_,5) with "S100,", so serials of order S1000 do not match.
        cdsUn.addWhere()
                .eq("pu.CorpNo_", this.getCorpNo())
                .eq("left(pu.OutObject_," + (tbNo.length() + 1) + ")", tbNo + ",")
                .build();
        cdsUn.open();
        while (cdsUn.fetch()) {
            String partCode = cdsUn.getString("PartCode_");
            // DescSpec is looked up per row, one PartInfo query for each serial.
            cdsUn.setValue("DescSpec", this.getDescSpec(partCode));
        }
        this.dataOut().appendDataSet(cdsUn);
        return true;
    }

    /**
     * 检查销售单
     *
     * @param tbNo     销售单号
     * @param partCode 商品编号
     * @param descSpec 规格
     * @throws DataValidateException 数据验证异常
     */
    private void checkBCNum(String tbNo, String partCode, String descSpec) throws DataValidateException {
        // 销售单
        MysqlQuery cdsBCB = new MysqlQuery(this);
        // TotalNum is the ordered quantity of this part, summed over all lines of the order.
        cdsBCB.add("select sum(Num_) as TotalNum from %s", "TranB1B");
        cdsBCB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
        cdsBCB.open();
        double totalNum = cdsBCB.getDouble("TotalNum");
        // 已出库序列号数量
        MysqlQuery cdsUn = new MysqlQuery(this);
        // SerialNum counts every serial already stamped with this order, using the same prefix
        // match as scannedNumber; the part code is not in this filter.
        cdsUn.add("select count(*) as SerialNum from %s", "PartUnique");
        cdsUn.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("left(OutObject_," + (tbNo.length() + 1) + ")", tbNo + ",")
                .build();
        cdsUn.open();
        double serialNum = cdsUn.getDouble("SerialNum");

        // 如果序列号数量大于等于销售单数量则报错
        String msg = String.format("商品【%s】扫描的序列号已到达最大销售数量，不允许继续扫描！", descSpec);
        // Scanning stops once stamped serials reach the ordered total. With TotalNum 10, SerialNum
        // 10 fails, while SerialNum 9 passes and the scan makes it 10.
        DataValidateException.stopRun(msg, totalNum <= serialNum);
    }

    /**
     * 生成序列号
     *
     * @param tbNo 批号
     * @param num  生成数量
     * @throws DataValidateException 数据验证异常
     */
    private void createPartUnique(String tbNo, int num) throws DataValidateException {
        // i counts inserted serials; protection counts database lookups, including those that
        // found an existing serial.
        int i = 0;
        int protection = 0;
        while (i < num) {
            // 序列号
            String serialNumber = "0" + Utils.formatFloat("#", Math.random() * 999999995904.0);
            if (serialNumber.length() != 13)
                continue;

            // 是否存在
            MysqlQuery cdsUn = new MysqlQuery(this);
            cdsUn.add("select * from %s", "PartUnique");
            cdsUn.addWhere().eq("SerialNumber_", serialNumber).build();
            cdsUn.open();
            // Uniqueness is checked across all corporations, since the lookup filters on
            // SerialNumber_ alone.
            if (cdsUn.eof()) {
                cdsUn.append();
                cdsUn.setValue("CorpNo_", this.getCorpNo());
                cdsUn.setValue("TBNo_", tbNo);
                cdsUn.setValue("SerialNumber_", serialNumber);
                cdsUn.setValue("AppUser_", this.getUserCode());
                cdsUn.setValue("AppDate_", new Datetime());
                cdsUn.setValue("UpdateUser_", this.getUserCode());
                cdsUn.setValue("UpdateDate_", new Datetime());
                cdsUn.post();
                i++;
            }
            protection++;
            // Aborts when lookups reach twice num. With num 5, all serials must be inserted within
            // 9 lookups, and the 10th raises the error even if it inserted the fifth serial. num 0
            // never enters the loop.
            DataValidateException.stopRun("生成序列号失败！", protection == num * 2);
        }
    }

    /**
     * 获取商品描述和规格
     *
     * @param partCode 商品编号
     * @return 描述和规格
     */
    private String getDescSpec(String partCode) {
        // 获取商品描述和规格
        MysqlQuery cdsPartInfo = new MysqlQuery(this);
        cdsPartInfo.add("select * from %s", "PartInfo");
        cdsPartInfo.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", partCode).build();
        cdsPartInfo.open();
        // Returns Desc_ alone when Spec_ is empty and Desc_,Spec_ otherwise (e.g. Bolt and M6 give
        // Bolt,M6), or an empty string when the part code is not found.
        String descSpec = "";
        if (!cdsPartInfo.eof()) {
            descSpec = cdsPartInfo.getString("Desc_");
            if (!"".equals(cdsPartInfo.getString("Spec_")))
                descSpec += "," + cdsPartInfo.getString("Spec_");
        }
        return descSpec;
    }
}
