/*
 * Builds a BOM document report for the document number in the input head TBNo_. Three separate
 * queries load the summary, the material lines and the process lines into three DataSet fields.
 * GetBOMReportDetail runs the three loaders in that order and fails the request if any of them
 * comes back empty. It then copies the summary into the output head and places materials and
 * processes according to the isRpt_ input flag. getJSON serialises the same three fields, so it
 * reflects whatever the last GetBOMReportDetail call stored.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.core.agent.OurInfoAgent;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.entity.SupInfoEntity;

//获取BOM清单信息，用于app端查看
@LastModified(main = "李明", name = "李明", date = "2024-03-07")
@Component
@Scope("prototype")
public class TAppRptBomDetail extends CustomService {
    private DataSet out0;//简述
    private DataSet out1;//生产材料
    private DataSet out2;//工序

    /**
     * All three loaders run before any emptiness check, so a document without BOMB parts already
     * fails inside getBOMReportHB. A missing BOMH row, material lines or process lines each end in
     * a DataQueryException, never in a partial report.
     */
    public boolean GetBOMReportDetail() throws DataException {
        out0 = getBOMReportHB();
        out1 = getBOMReportL1();
        out2 = getBOMReportL2();
        if (out0 == null || out0.eof()) {
            throw new DataQueryException("[TAppRptBomDetail]out0 is null");
        }
        if (out1 == null || out1.eof()) {
            throw new DataQueryException("[TAppRptBomDetail]out1 is null");
        }
        if (out2 == null || out2.eof()) {
            throw new DataQueryException("[TAppRptBomDetail]out2 is null");
        }

        //简述适用产品的信息
        dataOut().head().copyValues(out0.current());
        //生产材料及工序：有 isRpt_ 时材料放入表体、工序放入表头，否则分别以 JSON 返回
        if (dataIn().head().hasValue("isRpt_")) {
            dataOut().appendDataSet(out1);
            dataOut().head().setValue("Body2", out2.json());
        } else {
            // Each append adds its own output row, so the materials JSON lands in the first body
            // row and the processes JSON in the second.
            dataOut().append().setValue("Out1", out1.json());
            dataOut().append().setValue("Out2", out2.json());
        }
        // 取出公司logo
        OurInfoAgent bookAgent = Application.getBean(OurInfoAgent.class);
        dataOut().head().setValue("logoUrl", bookAgent.getLogo(this, 2));
        return true;
    }

    /**
     * Produces at most one row. If BOMH has no row for this corporation and document, the DataSet
     * stays empty and the caller treats that as an error.
     */
    private DataSet getBOMReportHB() throws DataException {
        DataSet dataSet = new DataSet();
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.CusCode_,h.ManageNo_,h.Ver_,");
        cdsTmp.add("h.Remark_,h.AppUser_ from %s h ", "BOMH");
        cdsTmp.add("where h.CorpNo_='%s' and h.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            dataSet.append();
            dataSet.setValue("TBNo_", tbNo);
            dataSet.setValue("CorpNo_", getCorpNo());
            dataSet.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            String cusCode = cdsTmp.getString("CusCode_");
            // A code starting with S is looked up in the supplier cache. Any other code, including
            // an empty one, is looked up in the customer cache for its short name.
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                dataSet.setValue("CusName_", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                dataSet.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            dataSet.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            //适用料号规格
            String partCode_Desc_Spec_ = getPartDescSpec(dataSet, tbNo);
            dataSet.setValue("PartCode_", partCode_Desc_Spec_);
            dataSet.setValue("Ver_", cdsTmp.getInt("Ver_"));
            dataSet.setValue("Remark_", cdsTmp.getString("Remark_"));
            ReportOptions app = new ReportOptions(this);
            dataSet.setValue("CorpName", app.getCorpName());
            dataSet.setValue("AppUser", UserList.getName(cdsTmp.getString("AppUser_")));
            dataSet.setValue("PrintUser", getSession().getUserName());
            dataSet.setValue("PrintDate", new FastDate());
        }
        return dataSet;
    }

    /**
     * Joins every BOMB part with PartInfo and returns one "code,desc,spec" line per part, joined
     * by CRLF. For example, parts A1 and B2 give "A1,Bolt,M6\r\nB2,Nut,M6". Parts with no PartInfo
     * row are dropped by the inner join.
     */
    private String getPartDescSpec(DataSet dataSet, String tbNo) throws DataException {
        String result = "";
        MysqlQuery cdsTmp = new MysqlQuery(this);
        //适用料号规格
        cdsTmp.add("select b.PartCode_,pi.Desc_,pi.Spec_ from %s b", "BOMB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            while (cdsTmp.fetch()) {
                // Only the first fetched part supplies the image, and only when the corporation's
                // configuration enables images on BOM prints.
                if (cdsTmp.recNo() == 1 && CorpConfig.bomPrintShowImage(this)) {
                    PartInfoImage partImage = new PartInfoImage(this, List.of(cdsTmp.getString("PartCode_")));
                    dataSet.setValue("PartImgUrl_", partImage.getPartImage(cdsTmp.getString("PartCode_")));
                }
                // Every entry contains commas, so result is empty only before the first entry, and
                // the CRLF separator starts with the second entry.
                if ("".equals(result)) {
                    result = cdsTmp.getString("PartCode_") + "," + cdsTmp.getString("Desc_") + "," + cdsTmp.getString("Spec_");
                } else {
                    result = result + "\r\n" + cdsTmp.getString("PartCode_") + "," + cdsTmp.getString("Desc_") + "," + cdsTmp.getString("Spec_");
                }
            }
        } else {
            // No applicable part aborts the whole report here, before the material and process
            // queries run.
            throw new DataQueryException("适用料号不存在请检查BOM清单");
        }
        return result;

    }

    /**
     * The inner join drops material lines whose part is missing from PartInfo. The left join keeps
     * lines without a matching process, leaving ProcName_ empty for them.
     */
    private DataSet getBOMReportL1() {
        DataSet dataSet = new DataSet();
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l1.TBNo_,l1.It_,l1.PartCode_,l1.Unit_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,");
        cdsTmp.add("l1.FixedLoss_,l1.AxleNum_,l1.Remark_,bp.Name_ as ProcName_,pi.Desc_,pi.Spec_,l1.Genre_");
        cdsTmp.add("from %s l1", "BOML1");
        cdsTmp.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        // The assembly cache is fetched once, outside the loop, and turns each line's Genre_ code
        // into GenreName_.
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(this, PartAssemblyHEntity.class);
        while (cdsTmp.fetch()) {
            dataSet.append();
            dataSet.current().copyValues(cdsTmp.current(), "TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,LoseRate_,FixedLoss_,AxleNum_,Remark_,ProcName_,Desc_,Spec_,Genre_".split(","));
            String genre = dataSet.getString("Genre_");
            dataSet.setValue("GenreName_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genre));
        }
        return dataSet;
    }

    /**
     * The inner join on BOMProcess excludes process lines whose ProcCode_ has no BOMProcess row,
     * so such lines never appear in the report.
     */
    private DataSet getBOMReportL2() {
        DataSet dataSet = new DataSet();
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l2.TBNo_,l2.It_,l2.ProcUP_,l2.MakeUP_,L2.Remark_, bp.Name_ as ProcName_");
        cdsTmp.add("from %s l2", "BOML2");
        cdsTmp.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'", getCorpNo(), tbNo);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            dataSet.append();
            dataSet.current().copyValues(cdsTmp.current(), "TBNo_,It_,ProcUP_,MakeUP_,Remark_,ProcName_".split(","));
        }
        return dataSet;
    }

    @Override
    public String getJSON(DataSet dataOut) {
        // Ignores the dataOut argument and writes the three stored fields in the order summary,
        // materials, processes. Before GetBOMReportDetail has run, all three are null.
        return String.format("[%s,%s,%s]", out0, out1, out2);
    }
}
