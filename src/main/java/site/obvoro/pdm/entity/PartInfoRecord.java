/*
 * Holds one part master record for the product pages, with fields for codes, classes, prices,
 * stock figures, packing, storage bins and purchase settings. An instance is filled either by
 * init, which copies each column of a DataRow such as Code_ or Desc_ into the matching field, or
 * by the individual setters. The three-argument constructor also binds a request, a target DataRow
 * and a JspPageDialog, and setField then copies one request parameter into both the row and the
 * dialog. That path needs the three-argument constructor, since the no-argument one leaves all
 * three null. A few values are derived rather than stored as given: setUsed and setPushMonth fill
 * their name fields, and getDescSpec, getPartClass and getWeight build text when read.
 */
package site.obvoro.pdm.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;

import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.ui.page.JspPageDialog;

@LastModified(name = "王明", date = "2023-12-19")
public class PartInfoRecord {
    private String brand; // 品牌
    /**
     * init reads this from column Code_, not from a column named after the field.
     */
    private String partCode;// 货品代码
    private String partType; // 货品属性(图纸)
    /**
     * class1 to class3 are joined by getPartClass, which treats only the empty string as a missing
     * lower level.
     */
    private String class1; // 货品类别
    private String class2; // 货品子类
    private String class3; // 货品细类
    private String objType; // 供应属性
    private String desc; // 品名
    private String enDesc;
    /**
     * getDescSpec calls trim on this, so it must be non-null before that getter is used; init
     * fills it from Spec_.
     */
    private String spec; // 规格
    private String enSpec;
    private String unit; // 单位
    private double inUP; // 进货单价
    private double outUP; // 出货单价
    private double outUP2; // 出货单价2
    private double listUP; // 牌价
    private double vipUP; // VIP价
    /**
     * init reads this from column ReadmeUrl_, spelled with a lower-case m.
     */
    private String readMeUrl; // 关联网址
    private String remark; // 备注/明细（做为BOM时）
    /**
     * init reads this from column PYCode_.
     */
    private String pyCode;// 品名快码
    private double shareRate; // 可共用BOM比例
    private double stock; // 库存量
    private int deliveryCycle; // 出货天数
    private double virtualStock;// 虚拟库存
    private double overScale; // 溢额比例
    private double surplus; // 剩余量
    private double avaiStock; // 即时库存
    private double initStock; // 基础计划库存
    private double dullStock; // 呆滞库存
    private double warnNum; // 安全存量
    private double maxStock; // 最大可备库存  最大库存量
    private double ordNum; // 采购单已收待检数
    private double purNum;// 采购在途量
    private String barCode; // 条码（一维码）
    private String oldBarCode;// 原条码
    private String idCode; // ID码（二维码）
    private String boxCode; // 装箱代码
    private double boxNum; // 每箱数量
    private String boxUnit; // 装箱单位
    private String cwCode; // 存放储位
    private String defaultCW; // 备选储位
    private int allowDiscount; // 可否议价
    private int upControl; // 价格控制0/1
    private int pushMonth; // 预留期限（月）
    /**
     * setUsed keeps used_name in step with this value.
     */
    private int used; // 使用状态:0、1使用中,2已禁用
    /**
     * Overwritten on every setUsed call, so a value given through setUsed_name lasts only until
     * the next setUsed; init always calls setUsed.
     */
    private String used_name; // 使用状态名称
    /**
     * Filled by setPushMonth from pushMonth, and overwritten the same way on each call.
     */
    private String pushMonth_name;
    /**
     * areaCode and the customer, application, enable and disable fields after it are not read by
     * init; they only change through their own setters.
     */
    private String areaCode;
    private String cusCode; // 客户代码
    private String cusName; // 客户名称
    private Datetime appDate; // 申请日期
    private String appUser; // 申请人员
    private String enableCode; // 启用单号
    private String disableCode; // 停用单号
    private int bomLevel; // 层次限定
    private int partViewTop; // 产品目录
    /**
     * Stored as a double but returned by getWeight as formatted text.
     */
    private double weight;// 重量
    private double volume;// 体积
    /**
     * init fills this from SalesStatus_, while sales below is never set by init and only changes
     * through setSales.
     */
    private int salesStatus;// 成品销售
    private int sales;// 成品销售
    private boolean boxSales; // 按整箱出货
    private boolean boxPurchase;// 按整箱进货
    private boolean lowerShelf; // 下架
    private boolean forbidPur; // 禁购
    private int purFrontDay; // 执行提前天数
    private String supCode; // 供应商
    private String oldCode; // 旧货品代码
    private int classify; // 采购类别
    private boolean forecastCountMRP;// 自动计算预估销量
    private int forecastCountMonth;// 自动计算预估销量月份
    private boolean exchange;// 该商品是否能跟同类商品换货
    private String deptCode; // 采购部门
    private int partSource; // 货品来源
    private int onlineSale; // 使用状态
    private String eShopDesc; // 商城商品描述
    private String logisticsNo; // 物流单号
    private boolean useLotNumber; // 使用批次号
    private int warrantyDay; // 保质期（天）
    /**
     * init reads this field and the three after it from lower-case columns of the same names,
     * unlike the capitalised column names used for most other fields.
     */
    private boolean enable_linked_lotno_; // 启用配件表绑定批次号
    private String i_id_;// UUID
    private String labels_;// 产品标签：多个分隔符，隔离
    private String vc_name_;// 供应商
    private double goodsValue; // 货品价值

    /**
     * Set only by the three-argument constructor and used only by setField; null on an instance
     * built with the no-argument constructor.
     */
    private HttpServletRequest req;
    private DataRow record;
    private JspPageDialog view;

    /**
     * Leaves req, record and view null, so an instance built this way is filled through init or
     * the setters and must not call setField.
     */
    public PartInfoRecord() {
    }

    /**
     * Keeps references to the caller's request, row and dialog, so each setField call changes
     * those objects directly.
     */
    public PartInfoRecord(HttpServletRequest req, DataRow record, JspPageDialog view) {
        this.req = req;
        this.record = record;
        this.view = view;
    }

    /**
     * Copies the request parameter named param into record under the column name field, and adds
     * the same value to view under param. For example, setField with Desc_ and desc takes the
     * request value of desc and writes it to column Desc_. If the request has no such parameter,
     * getParameter returns null and null is written to both. None of this object's own fields
     * change here, so a value set this way is not seen by the getters.
     */
    public void setField(String field, String param) {
        String val = req.getParameter(param);
        record.setValue(field, val);
        view.add(param, val);
    }

    /**
     * Copies one row into the fields by column name, going through the setters so that used_name
     * and pushMonth_name are derived as well. It never touches req, record or view, so it works on
     * an instance from either constructor. Fields it does not read, such as cusCode or appDate,
     * keep whatever value they already had.
     */
    public void init(DataRow ds) {
        setBrand(ds.getString("Brand_"));
        setWarrantyDay(ds.getInt("WarrantyDay_"));
        setPartCode(ds.getString("Code_"));
        setPartType(ds.getString("PartType_"));
        setClass1(ds.getString("Class1_"));
        setClass2(ds.getString("Class2_"));
        setClass3(ds.getString("Class3_"));
        setObjType(ds.getString("ObjType_"));
        setDesc(ds.getString("Desc_"));
        setEnDesc(ds.getString("EnDesc_"));
        setEnSpec(ds.getString("EnSpec_"));
        setSpec(ds.getString("Spec_"));
        setUnit(ds.getString("Unit_"));
        setInUP(ds.getDouble("InUP_"));
        setOutUP(ds.getDouble("OutUP_"));
        setOutUP2(ds.getDouble("OutUP2_"));
        setListUP(ds.getDouble("ListUP_"));
        setVipUP(ds.getDouble("VipUP_"));
        setReadMeUrl(ds.getString("ReadmeUrl_"));
        setRemark(ds.getString("Remark_"));
        setPyCode(ds.getString("PYCode_"));
        setShareRate(ds.getDouble("ShareRate_"));
        setStock(ds.getDouble("Stock_"));
        setDeliveryCycle(ds.getInt("DeliveryCycle_"));
        setVirtualStock(ds.getDouble("VirtualStock_"));
        setOverScale(ds.getDouble("OverScale_"));
        setSurplus(ds.getDouble("Surplus_"));
        setAvaiStock(ds.getDouble("AvaiStock_"));
        setInitStock(ds.getDouble("InitStock_"));
        setMaxStock(ds.getDouble("MaxStock_"));
        setDullStock(ds.getDouble("DullStock_"));
        setWarnNum(ds.getDouble("WarnNum_"));
        setOrdNum(ds.getDouble("OrdNum_"));
        setPurNum(ds.getDouble("PurNum_"));
        setBarCode(ds.getString("Barcode_"));
        setOldBarCode(ds.getString("OldBarcode_"));
        setIdCode(ds.getString("IDCode_"));
        setBoxCode(ds.getString("BoxCode_"));
        setBoxNum(ds.getDouble("BoxNum_"));
        setBoxUnit(ds.getString("BoxUnit_"));
        setCwCode(ds.getString("CWCode_"));
        setDefaultCW(ds.getString("DefaultCW_"));
        setAllowDiscount(ds.getInt("AllowDiscount_"));
        setUpControl(ds.getInt("UPControl_"));
        setPushMonth(ds.getInt("PushMonth_"));
        setUsed(ds.getInt("Used_"));
        setBomLevel(ds.getInt("BomLevel_"));
        setPartViewTop(ds.getInt("PartViewTop_"));
        // Weight_ and SalesStatus_ are read as text and converted with a default of 0, and only
        // when ds.hasValue reports a value; otherwise weight and salesStatus keep their previous
        // value, which is 0 on a new object. Volume_ is read with getDouble without that check.
        if (ds.hasValue("Weight_"))
            setWeight(Utils.strToDoubleDef(ds.getString("Weight_"), 0));
        setVolume(ds.getDouble("Volume_"));
        if (ds.hasValue("SalesStatus_"))
            setSalesStatus(Utils.strToIntDef(ds.getString("SalesStatus_"), 0));
        setBoxSales(ds.getBoolean("BoxSales_")); // 按箱销售
        setBoxPurchase(ds.getBoolean("BoxPurchase_")); // 按箱采购
        setLowerShelf(ds.getBoolean("LowerShelf_")); // 下架
        setPurFrontDay(ds.getInt("PurFrontDay_")); // 执行提前天数
        setSupCode(ds.getString("SupCode_")); // 供应商
        setOldCode(ds.getString("OldCode_")); // 旧货品代码
        setForbidPur(ds.getBoolean("ForbidPur_")); // 禁购
        setClassify(ds.getInt("Classify_")); // 采购类别
        setForecastCountMRP(ds.getBoolean("ForecastCountMRP_"));// 自动计算预估销量
        setForecastCountMonth(ds.getInt("ForecastCountMonth_")); // 自动计算预估销量月份
        setPartSource(ds.getInt("PartSource_")); // 货品来源
        setDeptCode(ds.getString("DeptCode_")); // 采购部门
        setOnlineSale(ds.getInt("OnlineSale_"));
        seteShopDesc(ds.getString("EShopDesc_")); // 商城商品描述
        setLogisticsNo(ds.getString("LogisticsNo_")); // 物流单号
        setExchange(ds.getBoolean("Exchange_")); // 该商品是否能跟同类商品换货
        setUseLotNumber(ds.getBoolean("UseLotNumber_")); // 使用批次号
        setEnable_linked_lotno_(ds.getBoolean("enable_linked_lotno_")); // 启用配件表绑定批次号
        setLabels_(ds.getString("labels_")); // 产品标签
        setVc_name_(ds.getString("vc_name_")); // 供应商
        setI_id_(ds.getString("i_id_")); // UUID
        setGoodsValue(ds.getDouble("GoodsValue_")); // 货品价值
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public String getClass1() {
        return class1;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    public String getClass2() {
        return class2;
    }

    public void setClass2(String class2) {
        this.class2 = class2;
    }

    public String getClass3() {
        return class3;
    }

    public void setClass3(String class3) {
        this.class3 = class3;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    /**
     * Returns desc alone when spec is blank after trimming, otherwise desc and spec joined by a
     * full-width comma. For example, desc Bolt with spec M6 gives Bolt，M6, while a spec of two
     * spaces gives just Bolt.
     */
    public String getDescSpec() {
        return spec.trim().isEmpty() ? desc : desc + "，" + spec;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getInUP() {
        return inUP;
    }

    public void setInUP(double inUP) {
        this.inUP = inUP;
    }

    public double getOutUP() {
        return outUP;
    }

    public void setOutUP(double outUP) {
        this.outUP = outUP;
    }

    public double getOutUP2() {
        return outUP2;
    }

    public void setOutUP2(double outUP2) {
        this.outUP2 = outUP2;
    }

    public double getListUP() {
        return listUP;
    }

    public void setListUP(double listUP) {
        this.listUP = listUP;
    }

    public String getReadMeUrl() {
        return readMeUrl;
    }

    public void setReadMeUrl(String readMeUrl) {
        this.readMeUrl = readMeUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPyCode() {
        return pyCode;
    }

    public void setPyCode(String pyCode) {
        this.pyCode = pyCode;
    }

    public double getShareRate() {
        return shareRate;
    }

    public void setShareRate(double shareRate) {
        this.shareRate = shareRate;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public int getDeliveryCycle() {
        return deliveryCycle;
    }

    public void setDeliveryCycle(int deliveryCycle) {
        this.deliveryCycle = deliveryCycle;
    }

    public double getVirtualStock() {
        return virtualStock;
    }

    public void setVirtualStock(double virtualStock) {
        this.virtualStock = virtualStock;
    }

    public double getOverScale() {
        return overScale;
    }

    public void setOverScale(double overScale) {
        this.overScale = overScale;
    }

    public double getSurplus() {
        return surplus;
    }

    public void setSurplus(double surplus) {
        this.surplus = surplus;
    }

    public double getAvaiStock() {
        return avaiStock;
    }

    public void setAvaiStock(double avaiStock) {
        this.avaiStock = avaiStock;
    }

    public double getInitStock() {
        return initStock;
    }

    public void setInitStock(double initStock) {
        this.initStock = initStock;
    }

    public double getMaxStock() {
        return maxStock;
    }

    public void setMaxStock(double maxStock) {
        this.maxStock = maxStock;
    }

    public double getDullStock() {
        return dullStock;
    }

    public void setDullStock(double dullStock) {
        this.dullStock = dullStock;
    }

    public double getWarnNum() {
        return warnNum;
    }

    public void setWarnNum(double warnNum) {
        this.warnNum = warnNum;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getOldBarCode() {
        return oldBarCode;
    }

    public void setOldBarCode(String oldBarCode) {
        this.oldBarCode = oldBarCode;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getBoxCode() {
        return boxCode;
    }

    public void setBoxCode(String boxCode) {
        this.boxCode = boxCode;
    }

    public double getBoxNum() {
        return boxNum;
    }

    public void setBoxNum(double boxNum) {
        this.boxNum = boxNum;
    }

    public String getBoxUnit() {
        return boxUnit;
    }

    public void setBoxUnit(String boxUnit) {
        this.boxUnit = boxUnit;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public String getDefaultCW() {
        return defaultCW;
    }

    public void setDefaultCW(String defaultCW) {
        this.defaultCW = defaultCW;
    }

    public int getAllowDiscount() {
        return allowDiscount;
    }

    public void setAllowDiscount(int allowDiscount) {
        this.allowDiscount = allowDiscount;
    }

    public int getUpControl() {
        return upControl;
    }

    public void setUpControl(int upControl) {
        this.upControl = upControl;
    }

    public int getPushMonth() {
        return pushMonth;
    }

    /**
     * Derives pushMonth_name before storing the value: 0 becomes 未知 and any other number becomes
     * its decimal text, so 6 gives 6 and -1 gives -1.
     */
    public void setPushMonth(int pushMonth) {
        if (pushMonth == 0)
            this.pushMonth_name = "未知";
        else
            this.pushMonth_name = "" + pushMonth;
        this.pushMonth = pushMonth;
    }

    public String getPushMonth_name() {
        return pushMonth_name;
    }

    /**
     * A name set here is replaced by the next setPushMonth call, including the one that init
     * makes.
     */
    public void setPushMonth_name(String pushMonth_name) {
        this.pushMonth_name = pushMonth_name;
    }

    public int getUsed() {
        return used;
    }

    /**
     * Derives used_name from the code: 0 and 1 both give 使用中, 2 gives 已禁用, and any other value is
     * shown as its own number, so 5 gives 5. A custom name given through setUsed_name lasts only
     * if it is set after setUsed.
     */
    public void setUsed(int used) {
        switch (used) {
            case 0:
            case 1:
                this.used_name = "使用中";
                break;
            case 2:
                this.used_name = "已禁用";
                break;
            default:
                this.used_name = "" + used;
        }
        this.used = used;
    }

    public String getUsed_name() {
        return used_name;
    }

    public void setUsed_name(String used_name) {
        this.used_name = used_name;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public void setOrdNum(double ordNum) {
        this.ordNum = ordNum;
    }

    public double getPurNum() {
        return purNum;
    }

    public void setPurNum(double purNum) {
        this.purNum = purNum;
    }

    public String getCusCode() {
        return cusCode;
    }

    public void setCusCode(String cusCode) {
        this.cusCode = cusCode;
    }

    public String getCusName() {
        return cusName;
    }

    public void setCusName(String cusName) {
        this.cusName = cusName;
    }

    public Datetime getAppDate() {
        return appDate;
    }

    public void setAppDate(Datetime appDate) {
        this.appDate = appDate;
    }

    public String getAppUser() {
        return appUser;
    }

    public void setAppUser(String appUser) {
        this.appUser = appUser;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * Joins the class levels with hyphens up to the deepest non-empty level. With class1 A, class2
     * B and class3 empty the result is A-B, and with class3 C it is A-B-C. Each later test
     * rebuilds the whole string from class1, so class2 empty with class3 C gives A--C.
     */
    public String getPartClass() {
        String partClass = class1;
        if (!"".equals(class2))
            partClass = class1 + "-" + class2;
        if (!"".equals(class3))
            partClass = class1 + "-" + class2 + "-" + class3;
        return partClass;
    }

    public String getEnableCode() {
        return enableCode;
    }

    public void setEnableCode(String enableCode) {
        this.enableCode = enableCode;
    }

    public String getDisableCode() {
        return disableCode;
    }

    public void setDisableCode(String disableCode) {
        this.disableCode = disableCode;
    }

    public int getBomLevel() {
        return bomLevel;
    }

    public void setBomLevel(int bomLevel) {
        this.bomLevel = bomLevel;
    }

    public int getPartViewTop() {
        return partViewTop;
    }

    public void setPartViewTop(int partViewTop) {
        this.partViewTop = partViewTop;
    }

    public double getVipUP() {
        return vipUP;
    }

    public void setVipUP(double vipUP) {
        this.vipUP = vipUP;
    }

    /**
     * Returns text rather than a double, built by Utils.formatFloat with the pattern 0.######.
     * Code that needs the number itself has to keep the value passed to setWeight or parse this
     * text.
     */
    public String getWeight() {
        return Utils.formatFloat("0.######", this.weight);
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getSalesStatus() {
        return salesStatus;
    }

    public void setSalesStatus(int salesStatus) {
        this.salesStatus = salesStatus;
    }

    public int getSales() {
        return sales;
    }

    public void setSales(int sales) {
        this.sales = sales;
    }

    public boolean getBoxSales() {
        return boxSales;
    }

    public void setBoxSales(boolean boxSales) {
        this.boxSales = boxSales;
    }

    public boolean getBoxPurchase() {
        return boxPurchase;
    }

    public void setBoxPurchase(boolean boxPurchase) {
        this.boxPurchase = boxPurchase;
    }

    public boolean isLowerShelf() {
        return lowerShelf;
    }

    public void setLowerShelf(boolean lowerShelf) {
        this.lowerShelf = lowerShelf;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public int getPurFrontDay() {
        return purFrontDay;
    }

    public void setPurFrontDay(int purFrontDay) {
        this.purFrontDay = purFrontDay;
    }

    public String getSupCode() {
        return supCode;
    }

    public void setSupCode(String supCode) {
        this.supCode = supCode;
    }

    public String getOldCode() {
        return oldCode;
    }

    public void setOldCode(String oldCode) {
        this.oldCode = oldCode;
    }

    public boolean isForbidPur() {
        return forbidPur;
    }

    public void setForbidPur(boolean forbidPur) {
        this.forbidPur = forbidPur;
    }

    public int getClassify() {
        return classify;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public boolean isForecastCountMRP() {
        return forecastCountMRP;
    }

    public void setForecastCountMRP(boolean forecastCountMRP) {
        this.forecastCountMRP = forecastCountMRP;
    }

    public int getForecastCountMonth() {
        return forecastCountMonth;
    }

    public void setForecastCountMonth(int forecastCountMonth) {
        this.forecastCountMonth = forecastCountMonth;
    }

    public String getDeptCode() {
        return deptCode;
    }

    public void setDeptCode(String deptCode) {
        this.deptCode = deptCode;
    }

    public int getOnlineSale() {
        return onlineSale;
    }

    public void setOnlineSale(int onlineSale) {
        this.onlineSale = onlineSale;
    }

    /**
     * The accessor pair keeps the lower-case e of the field name, and init calls seteShopDesc with
     * the value of column EShopDesc_.
     */
    public String geteShopDesc() {
        return eShopDesc;
    }

    public void seteShopDesc(String eShopDesc) {
        this.eShopDesc = eShopDesc;
    }

    public String getLogisticsNo() {
        return logisticsNo;
    }

    public void setLogisticsNo(String logisticsNo) {
        this.logisticsNo = logisticsNo;
    }

    public boolean isExchange() {
        return exchange;
    }

    public void setExchange(boolean exchange) {
        this.exchange = exchange;
    }

    public int getPartSource() {
        return partSource;
    }

    public void setPartSource(int partSource) {
        this.partSource = partSource;
    }

    public String getEnDesc() {
        return enDesc;
    }

    public void setEnDesc(String enDesc) {
        this.enDesc = enDesc;
    }

    public String getEnSpec() {
        return enSpec;
    }

    public void setEnSpec(String enSpec) {
        this.enSpec = enSpec;
    }

    public boolean isUseLotNumber() {
        return useLotNumber;
    }

    public void setUseLotNumber(boolean useLotNumber) {
        this.useLotNumber = useLotNumber;
    }

    /**
     * Read accessor for warrantyDay, which init fills from WarrantyDay_; it has no get prefix,
     * unlike the other accessors here.
     */
    public int warrantyDay() {
        return warrantyDay;
    }

    public void setWarrantyDay(int warrantyDay) {
        this.warrantyDay = warrantyDay;
    }

    public boolean isEnable_linked_lotno_() {
        return enable_linked_lotno_;
    }

    public void setEnable_linked_lotno_(boolean enable_linked_lotno_) {
        this.enable_linked_lotno_ = enable_linked_lotno_;
    }

    public String getI_id_() {
        return i_id_;
    }

    public void setI_id_(String i_id_) {
        this.i_id_ = i_id_;
    }

    public String getLabels_() {
        return labels_;
    }

    public void setLabels_(String labels_) {
        this.labels_ = labels_;
    }

    public String getVc_name_() {
        return vc_name_;
    }

    public void setVc_name_(String vc_name_) {
        this.vc_name_ = vc_name_;
    }

    public double getGoodsValue() {
        return goodsValue;
    }

    public void setGoodsValue(double goodsValue) {
        this.goodsValue = goodsValue;
    }
}
