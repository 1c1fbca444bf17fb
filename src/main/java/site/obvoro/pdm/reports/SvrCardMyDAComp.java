/*
 * Report service that returns a purchase completion summary per supplier for the current calendar
 * year. process runs the TAppVineLink completion search over the whole year in the caller's
 * session. It then copies six fields from each result row into a new data set whose field names
 * carry the report's column titles. BodyOutEntity declares the same six columns with their types
 * and display lengths.
 */
package site.obvoro.pdm.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportTable;
import site.obvoro.pdm.services.TAppVineLink;

/**
 * @description: 进货达成数据分析
 */
@CardGroup("TPur")
@LastModified(name = "王明", date = "2023-09-02")
@Component
@Description("进货达成数据分析")
@Permission("purchase.report.total")
public class SvrCardMyDAComp extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity
        , SvrCardMyDAComp.BodyOutEntity> implements IVuiReportTable {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn)
            throws DataValidateException {
        DataSet dataOut = new DataSet();
        TAppVineLink tAppVineLink = new TAppVineLink();
        tAppVineLink.setSession(handle.getSession());
        // 读取当年
        String year = new FastDate().getYear();
        // year + "01" is January of the current year, and toMonthEof moves the December date to
        // that month's last day, so the range covers the whole year.
        tAppVineLink.dataIn().head().setValue("Date_From", new FastDate(year + "01"));
        tAppVineLink.dataIn().head().setValue("Date_To", new FastDate(year + "12").toMonthEof());
        tAppVineLink.Search_MyDAComplete();

        DataSet origin = tAppVineLink.dataOut();
        // Marks the data set to carry its field definitions, including the titles set below.
        dataOut.setMeta(true);
        dataOut.fields().add("SupName_").setName("供应商简称");
        dataOut.fields().add("AllNum_").setName("总项数");
        dataOut.fields().add("Num_").setName("总单数");
        dataOut.fields().add("Amount_").setName("总采购额");
        dataOut.fields().add("Achieve_").setName("订单完成率");
        dataOut.fields().add("Average_").setName("平均完成天数");
        origin.first();
        // Only the six listed fields are copied per row; any other fields in the search result are
        // dropped.
        while (origin.fetch()) {
            dataOut.createDataRow().copyValues(origin.current(),
                    new String[]{"SupName_", "AllNum_",
                            "Num_", "Amount_", "Achieve_", "Average_",});
        }
        // setOk marks the result as successful and returns the same data set.
        return dataOut.setOk();
    }


    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 20, name = "供应商简称")
        String SupName_;
        @Column(length = 20, name = "总项数")
        int AllNum_;
        @Column(length = 20, name = "总单数")
        int Num_;
        @Column(length = 20, name = "总采购额")
        double Amount_;
        @Column(length = 10, name = "订单完成率")
        double Achieve_;
        @Column(length = 10, name = "平均完成天数")
        double Average_;
    }

}
