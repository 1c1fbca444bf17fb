package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** Background tasks of the sales forecast. */
@Description("销售预测后台任务")
@Component
@Scope("prototype")
public class TAppTaskSaleForecast implements IService {

    /**
     * Works out how far each audited period target (t_part_period_target) of the year has come, in the
     * period from its sale date (else the first day of the year) to its finish date (else the last
     * day of the year), up to today: the receipts of purchases (AB, in force) and their first batch,
     * the sales (BC) less the returns (AG) in force, the daily average asked and sold, and the rates.
     */
    public DataSet countPeriodPart(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", Utils.isEmpty(year));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_part_period_target");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Year_", year).eq("Final_", true).build();
        ds.open();
        FastDate today = new FastDate();
        while (ds.fetch()) {
            FastDate from = ds.getFastDate("SaleDate_").isEmpty() ? new FastDate(year + "-01-01")
                    : ds.getFastDate("SaleDate_");
            FastDate to = ds.getFastDate("FinishDate_").isEmpty() ? new FastDate(year + "-12-31")
                    : ds.getFastDate("FinishDate_");
            if (to.compareTo(today) > 0)
                to = today;
            int days = Math.max(0, to.subtract(Datetime.DateType.Day, from) + 1);
            String partCode = ds.getString("PartCode_");

            MysqlQuery receipts = sums(handle, "TranA2H", "TranA2B", "AB", partCode, from, to);
            double inNum = 0;
            ds.edit();
            ds.setValue("FirstPurNum_", 0);
            ds.setValue("FirstReceiveDate_", null);
            if (!receipts.eof()) {
                ds.setValue("FirstPurNum_", receipts.getDouble("Num_"));
                ds.setValue("FirstReceiveDate_", receipts.getFastDate("TBDate_"));
            }
            while (receipts.fetch())
                inNum += receipts.getDouble("Num_");
            double saleNum = total(sums(handle, "TranB1H", "TranB1B", "BC", partCode, from, to))
                    - total(sums(handle, "TranB2H", "TranB2B", "AG", partCode, from, to));
            double annual = ds.getDouble("AnnualNum_");
            int saleDays = ds.getInt("SaleDays_");
            double dayTarget = saleDays > 0 ? Utils.roundTo(annual / saleDays, 2) : 0;
            double daySale = days > 0 ? Utils.roundTo(saleNum / days, 2) : 0;
            ds.setValue("CountInNum_", inNum);
            ds.setValue("CountSaleNum_", saleNum);
            ds.setValue("DayAvgTarget_", dayTarget);
            ds.setValue("DayAvgSaleNum_", daySale);
            ds.setValue("DayAvgRate_", dayTarget > 0 ? Utils.roundTo(daySale / dayTarget * 100, 2) : 0);
            ds.setValue("TotalRate_", annual > 0 ? Utils.roundTo(saleNum / annual * 100, 2) : 0);
            ds.post();
        }
        return new DataSet().setOk().setMessage(String.format("%s 年商品期间目标完成计算完成，共 %d 个商品", year, ds.size()));
    }

    /** The quantities of the part in the documents of that type in force in the period, a line a day. */
    private MysqlQuery sums(IHandle handle, String head, String body, String tb, String partCode, FastDate from,
            FastDate to) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBDate_,sum(b.Num_) as Num_ from %s b", body);
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", head);
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.TB_", tb)
                .eq("h.Status_", 1).between("h.TBDate_", from.getDate(), to.getDate()).build();
        query.add("group by h.TBDate_ order by h.TBDate_");
        query.openReadonly();
        return query;
    }

    private double total(MysqlQuery query) {
        double result = 0;
        query.first();
        while (query.fetch())
            result += query.getDouble("Num_");
        return result;
    }
}
