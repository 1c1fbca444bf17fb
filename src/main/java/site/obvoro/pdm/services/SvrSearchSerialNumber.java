/*
 * Looks up a serial number in PartUnique rows joined to their BatchNumber batch, returns each
 * match with its company's short name, and adds the part's description and spec to the output
 * head. When the query ends on a current row, one scanrecord entry is written for the lookup, so a
 * search with no match leaves no scan record.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.OurInfoList;

@Component
@Scope("prototype")
public class SvrSearchSerialNumber extends CustomService {

    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("序列号不允许为空！", !headIn.hasValue("SerialNumber_"));
        String serialNumber = headIn.getString("SerialNumber_");
        BuildQuery builder = new BuildQuery(this);
        // The serial-number filter is registered before the select text is added, and open()
        // combines both into one query.
        builder.byField("pu.SerialNumber_", serialNumber);
        builder.add("select pu.*,bn.PartCode_ from %s bn", "BatchNumber");
        builder.add("inner join %s pu", "PartUnique");
        builder.add(" on bn.CorpNo_=pu.CorpNo_ and bn.TBNo_=pu.TBNo_");
        MysqlQuery ds = builder.open();
        // Each returned row gets ShortName_ looked up from its own CorpNo_, so rows from different
        // companies each show their own name.
        while (ds.fetch()) {
            String corpNo = ds.getString("CorpNo_");
            String shortName = OurInfoList.getShortName(corpNo);
            ds.setValue("ShortName_", shortName);
        }
        dataOut().appendDataSet(ds);

        if (!ds.eof()) {
            MysqlQuery cdsPartInfo = new MysqlQuery(this);
            cdsPartInfo.add("select * from %s", "PartInfo");
            // CorpNo_ and PartCode_ come from the current row of ds, so with several matches only
            // that row's part is described.
            cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", ds.getString("CorpNo_"), ds.getString("PartCode_"));
            cdsPartInfo.open();
            if (!cdsPartInfo.eof()) {
                String descSpec = cdsPartInfo.getString("Desc_");
                // Spec_ is appended after a comma only when non-empty, e.g. Desc_ "Bolt" with
                // Spec_ "M8" gives "Bolt,M8", while an empty Spec_ leaves "Bolt".
                if (!"".equals(cdsPartInfo.getString("Spec_"))) {
                    descSpec += "," + cdsPartInfo.getString("Spec_");
                }
                dataOut().setValue("DescSpec", descSpec);
            }
            // 添加扫码记录
            MysqlQuery cdsScan = new MysqlQuery(this);
            cdsScan.add("select * from %s", "scanrecord");
            // A maximum of zero opens the table without loading rows, so append() below only
            // inserts a new record.
            cdsScan.setMaximum(0);
            cdsScan.open();
            // Type_ is 1 when the caller has a company number and 2 when it is the empty string.
            int type = 2;
            if (!"".equals(this.getCorpNo())) {
                type = 1;
            }
            cdsScan.append();
            cdsScan.setValue("CorpNo_", this.getCorpNo());
            cdsScan.setValue("SerialNumber_", serialNumber);
            cdsScan.setValue("Type_", type);
            cdsScan.setValue("AppUser_", this.getUserCode());
            cdsScan.setValue("AppDate_", new Datetime());
            cdsScan.post();
        }
        return true;
    }

}
