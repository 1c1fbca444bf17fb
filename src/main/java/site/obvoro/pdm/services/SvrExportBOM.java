/*
 * Expands a product's bill of materials into the material quantities needed for a production
 * amount. execute first tries the final-version BOM for the given customer. If that yields no
 * rows, or no customer is given, it uses the final-version standard BOM, whose customer code is
 * blank. exportBom walks the joined header, body, line and part rows, skips lines flagged Select_,
 * and computes each line's quantity. It merges lines for the same part, or for the same part and
 * process under corporation 224023 when choose is set, by adding their quantities. Both paths
 * return state 1, with an empty result when no BOM matches.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@LastModified(name = "王五", date = "2023-09-19")
@Description("展开 BOM")
@Component
public class SvrExportBOM implements IService {

    @Description("若cusCode不为空，则展开客户BOM，否则展开标准BOM")
    @DataValidates(value = {@DataValidate("product"), @DataValidate("makeNum")})
    public DataSet execute(IHandle handle, DataRow headIn) throws DataValidateException {
        String product = headIn.getString("product"); // 展BOM料品
        double makeNum = headIn.getDouble("makeNum");    // 生产数量
        String cusCode = headIn.getString("cusCode");    // 客户代码
        // choose stays empty for every other corporation, so exportBom then merges by part code
        // alone.
        String choose = "";
        // 指定帐套使用自动挑选功能
        if ("224023".equals(handle.getCorpNo())) {
            choose = headIn.getString("choose");  // 自动选择器
        }
        DataSet dataOut = new DataSet();
        // Both null and empty customer codes skip the customer BOM and go straight to the standard
        // one.
        if (cusCode != null && !"".equals(cusCode)) {  // 客户代码不为空
            MysqlQuery ds1 = new MysqlQuery(handle);    // 查询客户BOM
            ds1.add("select h.TBNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_,pi.BoxNum_,");
            ds1.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_,");
            ds1.add("pi.Class1_,pi.Class2_,pi.Class3_,l1.AxleNum_,l1.Select_");
            ds1.add("from %s h", "BOMH");
            ds1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
            ds1.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
            ds1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
            var where = ds1.addWhere();
            where.setDataRow(headIn);
            where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.CusCode_", cusCode).eq("b.PartCode_", product)
                    .eq("h.Final_", 1)     // 末版本
                    .eq("pi.Class1_").eq("pi.Class2_").eq("pi.Class3_"); // 料品分类添加查询字段
            where.build();
            ds1.open();
            // An empty customer BOM falls through to the standard BOM below rather than returning
            // nothing.
            if (!ds1.eof()) {
                this.exportBom(handle, dataOut, ds1, makeNum, choose);
                return dataOut.setState(1);
            }
        }

        // 查询当前产品的标准BOM
        MysqlQuery ds2 = new MysqlQuery(handle);
        ds2.add("select h.TBNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CWCode_,pi.BoxNum_,");
        ds2.add("l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Remark_,");
        ds2.add("pi.Class1_,pi.Class2_,pi.Class3_,l1.AxleNum_,l1.Select_");
        ds2.add("from %s h", "BOMH");
        ds2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
        ds2.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds2.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        var where = ds2.addWhere();
        where.setDataRow(headIn);
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("ltrim(rtrim(h.CusCode_))", "").eq("b.PartCode_", product)
                .eq("h.Final_", 1)       // 末版本
                .eq("pi.Class1_").eq("pi.Class2_").eq("pi.Class3_");
        where.build();
        // When this query is empty too, dataOut is returned with no rows and still has state 1.
        ds2.open();
        if (!ds2.eof()) {
            this.exportBom(handle, dataOut, ds2, makeNum, choose);
        }
        return dataOut.setState(1);
    }

    private void exportBom(IHandle handle, DataSet dataOut, MysqlQuery cdsTmp, double makeNum, String choose) throws DataValidateException {
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // Select_ 为 true 的材料不展开
            if (cdsTmp.getBoolean("Select_")) {
                continue;
            }
            // A zero BaseNum_ stops the whole expansion with an error before the division below.
            DataValidateException.stopRun(String.format("BOM %s 材料 %s 底数为0，无法计算需求数量", cdsTmp.getString("TBNo_"), cdsTmp.getString("PartCode_")), cdsTmp.getDouble("BaseNum_") == 0);
            // 生产数量*材料用量/底数*（1+损耗率）+固定损耗
            double num = makeNum * cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_") * (1 + cdsTmp.getDouble("LoseRate_")) + cdsTmp.getDouble("FixedLoss_");
            // For example, makeNum 100, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05 and FixedLoss_ 3
            // give 100*2/1*1.05+3 = 213. isProc is true when no output row exists yet for the
            // merge key, so a new row is appended.
            boolean isProc;
            // 挑选功能：按料号与工序分别汇总
            if ("224023".equals(handle.getCorpNo()) && !Utils.isEmpty(choose)) {  // 指定帐套并且选择器有值
                // When a match is found, dataOut is left on the matching row, which the else
                // branch adds to.
                isProc = !dataOut.locate("PartCode_;ProcCode_", cdsTmp.getString("PartCode_"), cdsTmp.getString("ProcCode_"));
            } else {
                // Merged by part only, so ProcCode_, Remark_ and the other fields keep the values
                // from the part's first line.
                isProc = !dataOut.locate("PartCode_", cdsTmp.getString("PartCode_"));
            }
            if (isProc) {
                // append adds a new row and makes it current, so the setValue calls that follow
                // fill that row.
                dataOut.append();
                dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));    // 料号
                dataOut.setValue("ProcCode_", cdsTmp.getString("ProcCode_"));    // 工序代码
                dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));            // 品名
                dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));            // 规格
                dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));            // 单位
                dataOut.setValue("OriUP_", cdsTmp.getDouble("InUP_"));    // 原币单价
                dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));              // 备注
                // Each line's quantity is rounded before it is stored or added, so a merged Num_
                // is a sum of rounded values.
                dataOut.setValue("Num_", Utils.roundTo(num, -4));                    // 需求数量
                dataOut.setValue("CWCode_", cdsTmp.getString("CWCode_"));        // 仓位
                dataOut.setValue("Class1_", cdsTmp.getString("Class1_"));        // 分类1
                dataOut.setValue("Class2_", cdsTmp.getString("Class2_"));        // 分类2
                dataOut.setValue("Class3_", cdsTmp.getString("Class3_"));        // 分类3
                dataOut.setValue("BoxNum_", cdsTmp.getDouble("BoxNum_"));        // 包装数量
                dataOut.setValue("AxleNum_", cdsTmp.getDouble("AxleNum_"));        // 裕量
            } else {
                // 需求数量累计
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + Utils.roundTo(num, -4));
            }
        }
    }
}
