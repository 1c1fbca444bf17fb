/*
 * Maps the PartInfo table, keyed by company and part code, so a code names one part per company.
 * Text columns start as empty strings and most numbers as zero, so a new part has usable defaults,
 * and the insert and update hooks stamp creator and updater with the session user and a time
 * string cut to whole seconds. Accessors are plain reads and writes of the fields.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** The part master: one record a part (product, model or material) of a company. */
@Entity
@Table(name = "PartInfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class PartinfoEntity extends CustomEntity {

    /** Where a part comes from; stored by its ordinal. */
    public enum PartSourceEnum {
        /**
         * Ordinals run 0 to 3 in the order written, 外购件 being 0; inserting or reordering constants
         * would change what stored numbers mean.
         */
        外购件, 自制件, 委外件, 客供件;
    }

    @Id
    @Column
    private Long UID_;
    // Text fields start as "" so getters return "" rather than null for a fresh part, unless a
    // setter is handed null.
    @Column(name = "帐套代码")
    private String CorpNo_ = "";
    @Column(name = "商品编号")
    private String Code_ = "";
    @Column(name = "品牌")
    private String Brand_ = "";
    @Column(name = "大类")
    private String Class1_ = "";
    @Column(name = "中类")
    private String Class2_ = "";
    @Column(name = "系列")
    private String Class3_ = "";
    @Column(name = "品名")
    private String Desc_ = "";
    @Column(name = "规格")
    private String Spec_ = "";
    @Column(name = "英文品名")
    private String EnDesc_ = "";
    @Column(name = "英文规格")
    private String EnSpec_ = "";
    @Column(name = "电商名称")
    private String EShopDesc_ = "";
    @Column(name = "拼音码")
    private String PYCode_ = "";
    @Column(name = "单位")
    private String Unit_ = "";
    @Column(name = "包装单位")
    private String BoxUnit_ = "";
    // BoxNum_ starts at 1, so a part saved without a packing quantity records one unit per box
    // rather than zero.
    @Column(name = "单位包装量")
    private double BoxNum_ = 1;
    @Column(name = "商品条码")
    private String Barcode_ = "";
    @Column(name = "旧条码")
    private String OldBarcode_ = "";
    @Column(name = "外箱条码")
    private String BoxCode_ = "";
    @Column(name = "内部条码")
    private String IDCode_ = "";
    @Column(name = "旧料号")
    private String OldCode_ = "";
    @Column(name = "商品类型")
    private String PartType_ = "";
    @Column(name = "对象类别")
    private String ObjType_ = "";
    // Classify_ is a plain int, 0 for a new part.
    @Column(name = "型号类别")
    private int Classify_;
    @Column(name = "所属型号")
    private String Marque_ = "";
    @Column(name = "型号代码")
    private String ModelCode_ = "";
    // Option_ has no default, unlike the text fields around it, so it is null until set.
    @Column(name = "型号选项")
    private String Option_;
    // Prices are primitive doubles, 0.0 until set, so unlike the cost-estimate wrappers they never
    // read as null.
    @Column(name = "进货价")
    private double InUP_;
    @Column(name = "出厂价")
    private double OutUP_;
    @Column(name = "批发价")
    private double OutUP2_;
    @Column(name = "零售价")
    private double ListUP_;
    @Column(name = "会员价")
    private double VipUP_;
    @Column(name = "成本价")
    private double CostUP_;
    @Column(name = "货物价值")
    private double GoodsValue_;
    @Column(name = "单价控制")
    private int UPControl_;
    @Column(name = "允许打折")
    private int AllowDiscount_;
    @Column(name = "默认仓别")
    private String CWCode_ = "";
    @Column(name = "默认储位")
    private String DefaultCW_ = "";
    @Column(name = "单位重量")
    private double Weight_;
    @Column(name = "单位体积")
    private double Volume_;
    // PartSource_ defaults to 外购件, ordinal 0, so a part saved without a source records that value.
    @Column(name = "商品来源")
    private PartSourceEnum PartSource_ = PartSourceEnum.外购件;
    @Column(name = "生产单位")
    private String DeptCode_ = "";
    @Column(name = "主供应商")
    private String SupCode_ = "";
    // UseLotNumber_ and LowerShelf_ are primitive booleans, false for a new part.
    @Column(name = "启用批号管理")
    private boolean UseLotNumber_;
    @Column(name = "保质期(天)")
    private int WarrantyDay_;
    @Column(name = "销售类别")
    private int SalesStatus_;
    @Column(name = "商品下架")
    private boolean LowerShelf_;
    @Column(name = "上市年月")
    private int PushMonth_;
    @Column(name = "状态")
    private int Status_;
    @Column(name = "使用状态")
    private int Used_;
    @Column(name = "BOM阶次")
    private int BomLevel_;
    @Column(name = "置顶")
    private int PartViewTop_;
    @Column(name = "图档数")
    private int FileNum_;
    @Column(name = "说明网址")
    private String ReadmeUrl_ = "";
    @Column(name = "预测月数")
    private int ForecastCountMonth_;
    @Column(name = "备注")
    private String Remark_ = "";
    @Column(name = "建档人员")
    private String AppUser_ = "";
    // AppDate_ and UpdateDate_ are text, not date types, holding the "yyyy-mm-dd hh:mm:ss" form
    // the hooks write, and both start null.
    @Column(name = "建档日期")
    private String AppDate_;
    @Column(name = "更新人员")
    private String UpdateUser_ = "";
    @Column(name = "更新日期")
    private String UpdateDate_;
    @Column(name = "更新标识")
    private String UpdateKey_ = "";

    /** A new part is stamped with who made it and when. */
    @Override
    public void onInsertPost(IHandle handle) {
        // java.sql.Timestamp.toString() gives "yyyy-mm-dd hh:mm:ss.f" with at least one fraction
        // digit, so cutting to 19 characters always fits and keeps whole seconds, e.g. "yyyy-mm-dd
        // hh:mm:ss.123" becomes "yyyy-mm-dd hh:mm:ss". One value serves both stamps, so a new
        // part's creation and update times match exactly.
        String now = new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
        // A creator set before insert is kept; only an empty one is filled. AppUser_ must not be
        // null here, or isEmpty throws a NullPointerException.
        if (AppUser_.isEmpty())
            AppUser_ = handle.getUserCode();
        // AppDate_ is tested for null, not emptiness, since it starts null; an empty string set
        // through setAppDate_ would be kept as the creation date.
        if (AppDate_ == null)
            AppDate_ = now;
        // Updater fields are overwritten on insert whatever a caller set.
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = now;
    }

    /** A changed part is stamped with who changed it and when. */
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        // Each update takes its own clock reading, cut to seconds as on insert; the creation
        // stamps are left alone.
        UpdateDate_ = new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
    }

    // getUID_ returns a Long, null until set or loaded.
    public Long getUID_() {
        return UID_;
    }

    public void setUID_(Long uID_) {
        this.UID_ = uID_;
    }

    // CorpNo_ and Code_ together are the entity key, so the pair must not repeat another part's.
    public void setCorpNo_(String corpNo_) {
        this.CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        this.Code_ = code_;
    }

    public String getBrand_() {
        return Brand_;
    }

    public void setBrand_(String brand_) {
        this.Brand_ = brand_;
    }

    public String getClass1_() {
        return Class1_;
    }

    public void setClass1_(String class1_) {
        this.Class1_ = class1_;
    }

    public String getClass2_() {
        return Class2_;
    }

    public void setClass2_(String class2_) {
        this.Class2_ = class2_;
    }

    public String getClass3_() {
        return Class3_;
    }

    public void setClass3_(String class3_) {
        this.Class3_ = class3_;
    }

    public String getDesc_() {
        return Desc_;
    }

    public void setDesc_(String desc_) {
        this.Desc_ = desc_;
    }

    public String getSpec_() {
        return Spec_;
    }

    public void setSpec_(String spec_) {
        this.Spec_ = spec_;
    }

    public void setEnDesc_(String enDesc_) {
        this.EnDesc_ = enDesc_;
    }

    public void setPYCode_(String pYCode_) {
        this.PYCode_ = pYCode_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String unit_) {
        this.Unit_ = unit_;
    }

    public String getBoxUnit_() {
        return BoxUnit_;
    }

    public double getBoxNum_() {
        return BoxNum_;
    }

    public void setObjType_(String objType_) {
        this.ObjType_ = objType_;
    }

    public int getClassify_() {
        return Classify_;
    }

    public String getMarque_() {
        return Marque_;
    }

    public void setModelCode_(String modelCode_) {
        this.ModelCode_ = modelCode_;
    }

    public double getInUP_() {
        return InUP_;
    }

    public void setInUP_(double inUP_) {
        this.InUP_ = inUP_;
    }

    public void setOutUP_(double outUP_) {
        this.OutUP_ = outUP_;
    }

    public void setOutUP2_(double outUP2_) {
        this.OutUP2_ = outUP2_;
    }

    public void setListUP_(double listUP_) {
        this.ListUP_ = listUP_;
    }

    public void setVipUP_(double vipUP_) {
        this.VipUP_ = vipUP_;
    }

    public double getCostUP_() {
        return CostUP_;
    }

    public void setCostUP_(double costUP_) {
        this.CostUP_ = costUP_;
    }

    // getUPControl_ returns the int as stored, 0 for a new part.
    public int getUPControl_() {
        return UPControl_;
    }

    public void setUPControl_(int uPControl_) {
        this.UPControl_ = uPControl_;
    }

    public void setAllowDiscount_(int allowDiscount_) {
        this.AllowDiscount_ = allowDiscount_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        this.CWCode_ = cWCode_;
    }

    public void setDefaultCW_(String defaultCW_) {
        this.DefaultCW_ = defaultCW_;
    }

    // Returns the enum; the stored ordinal maps back through the constant order above.
    public PartSourceEnum getPartSource_() {
        return PartSource_;
    }

    public void setPartSource_(PartSourceEnum partSource_) {
        this.PartSource_ = partSource_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public String getSupCode_() {
        return SupCode_;
    }

    public void setSupCode_(String supCode_) {
        this.SupCode_ = supCode_;
    }

    // Returns false unless the row enables lot numbers.
    public boolean getUseLotNumber_() {
        return UseLotNumber_;
    }

    public void setSalesStatus_(int salesStatus_) {
        this.SalesStatus_ = salesStatus_;
    }

    public void setLowerShelf_(boolean lowerShelf_) {
        this.LowerShelf_ = lowerShelf_;
    }

    public void setPushMonth_(int pushMonth_) {
        this.PushMonth_ = pushMonth_;
    }

    public int getStatus_() {
        return Status_;
    }

    public void setStatus_(int status_) {
        this.Status_ = status_;
    }

    public int getUsed_() {
        return Used_;
    }

    public void setUsed_(int used_) {
        this.Used_ = used_;
    }

    public int getBomLevel_() {
        return BomLevel_;
    }

    public void setBomLevel_(int bomLevel_) {
        this.BomLevel_ = bomLevel_;
    }

    public void setPartViewTop_(int partViewTop_) {
        this.PartViewTop_ = partViewTop_;
    }

    public int getFileNum_() {
        return FileNum_;
    }

    public void setFileNum_(int fileNum_) {
        this.FileNum_ = fileNum_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        this.Remark_ = remark_;
    }

    public String getAppUser_() {
        return AppUser_;
    }

    // A non-empty creator set here survives the insert hook.
    public void setAppUser_(String appUser_) {
        this.AppUser_ = appUser_;
    }

    // A creation date set here before insert survives the insert hook, which fills AppDate_ only
    // when null.
    public void setAppDate_(String appDate_) {
        this.AppDate_ = appDate_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }

    // Setting UpdateUser_ or UpdateDate_ before a post has no lasting effect, since both hooks
    // overwrite them.
    public void setUpdateUser_(String updateUser_) {
        this.UpdateUser_ = updateUser_;
    }

    public String getUpdateDate_() {
        return UpdateDate_;
    }

    public void setUpdateDate_(String updateDate_) {
        this.UpdateDate_ = updateDate_;
    }
}
