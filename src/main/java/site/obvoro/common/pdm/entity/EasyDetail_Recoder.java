/*
 * Plain holder for one catalog entry: code fills it through setters and reads the shown fields
 * back through getters, with no database mapping and no logic beyond isSales.
 */
package site.obvoro.common.pdm.entity;

/** A part as the catalog shows it: its names, prices, stock, picture and marks. */
public class EasyDetail_Recoder {
    /**
     * Every text field starts as an empty string, so getters return "" rather than null unless a
     * setter was handed null.
     */
    private String partCode = "";
    private String desc = "";
    private String spec = "";
    /**
     * Prices and stock are kept as text ready to show, not as numbers; oriup, goodUP, outup2 and
     * listup must be parsed before any arithmetic.
     */
    private String oriup = "";
    private String goodUP = "";
    private String outup2 = "";
    private String listup = "";
    private String stock = "";
    private String brand = "";
    private String class1 = "";
    private String class2 = "";
    private String class3 = "";
    private String unit = "";
    private String unit1 = "";
    private String boxNum = "";
    private String imgUrl = "";
    private String readmeurl = "";
    /**
     * The flags start false and classify starts at 0, so a record built without setting them shows
     * no marks.
     */
    private boolean newProductImg;
    private boolean heatSale;
    private boolean specialOffer;
    private boolean classic;
    private boolean promotion;
    /**
     * classify is an int, matching the int type of PartinfoEntity.Classify_, and takes any value;
     * no range is enforced.
     */
    private int classify;
    private boolean lowerShelf;
    private boolean collate;
    private int outUpLevel;

    public int getClassify() {
        return classify;
    }

    public boolean getCollate() {
        return collate;
    }

    public String getDesc() {
        return desc;
    }

    public String getGoodUP() {
        return goodUP;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getListup() {
        return listup;
    }

    public String getOriup() {
        return oriup;
    }

    public String getPartCode() {
        return partCode;
    }

    public String getReadmeurl() {
        return readmeurl;
    }

    public String getSpec() {
        return spec;
    }

    public String getStock() {
        return stock;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isClassic() {
        return classic;
    }

    public boolean isHeatSale() {
        return heatSale;
    }

    public boolean isLowerShelf() {
        return lowerShelf;
    }

    public boolean isNewProductImg() {
        return newProductImg;
    }

    public boolean isSpecialOffer() {
        return specialOffer;
    }

    /** The part is on promotion (a promotion pack holds it). */
    public boolean isSales() {
        return promotion;
    }

    /**
     * boxNum is text like the prices, not a count.
     */
    public void setBoxNum(String boxNum) {
        this.boxNum = boxNum;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    public void setClass2(String class2) {
        this.class2 = class2;
    }

    public void setClass3(String class3) {
        this.class3 = class3;
    }

    public void setClassic(boolean classic) {
        this.classic = classic;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setGoodUP(String goodUP) {
        this.goodUP = goodUP;
    }

    public void setHeatSale(boolean heatSale) {
        this.heatSale = heatSale;
    }

    /**
     * imgUrl and readmeurl hold addresses exactly as given; nothing here checks or completes them.
     */
    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setListup(String listup) {
        this.listup = listup;
    }

    public void setNewProductImg(boolean newProductImg) {
        this.newProductImg = newProductImg;
    }

    public void setOriup(String oriup) {
        this.oriup = oriup;
    }

    public void setOutup2(String outup2) {
        this.outup2 = outup2;
    }

    /**
     * The part code is the only link from this record back to its part; no other key field is
     * kept.
     */
    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    /**
     * setPromotion feeds isSales; there is no isPromotion getter.
     */
    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public void setReadmeurl(String readmeurl) {
        this.readmeurl = readmeurl;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public void setSpecialOffer(boolean specialOffer) {
        this.specialOffer = specialOffer;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }

    /**
     * outUpLevel is a plain int, 0 unless set.
     */
    public void setOutUpLevel(int outUpLevel) {
        this.outUpLevel = outUpLevel;
    }
}
