/*
 * Web form that renders outer-box barcode labels as PDF. Each printPDF action reads type,
 * reportNum and a JSON array named codes from the request, joins the codes into one string with a
 * comma after each code, and runs the part-stock printBarCodePDF service with Code_ and Type_. On
 * failure the service message is stored in the user's TFrmPartInfo memory buffer and the request
 * is redirected to TFrmPartInfo. On success reportNum is written to the output head and the data
 * set is rendered through a named PDF template into the response. printPDF_OB02TM can also take a
 * codeAndNum data set that overrides values for each part.
 */
package site.obvoro.pdm.reports.boxcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;

/**
 * Prototype scope makes the container create a new instance on each lookup, so per-request state
 * held by one form instance is not shared with other lookups.
 */
@Webform(module = "Pdm", name = "外箱条码打印报表", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBoxCodeReport extends CustomForm {

    /**
     * No default page is built here. Each printPDF action writes its PDF into the response itself
     * and then returns null.
     */
    @Override
    public IPage execute() {
        return null;
    }

    /**
     * Prints with template Print_OB02TM_Template and is the one action that reads codeAndNum. That
     * parameter is a JSON data set whose rows carry PartCode_ together with ListUP_, IDCodeNum and
     * BoxNum. When it has rows, their part codes form the service input and their values are
     * copied onto the matching output rows. When it parses to no rows, the codes array is used as
     * in the other actions.
     */
    public IPage printPDF_OB02TM() throws IOException, DocumentException {
        // try-with-resources closes the buffer on every exit from this block, including the early
        // redirect return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String codeAndNum = getRequest().getParameter("codeAndNum");
            // Each code is followed by a comma, so codes P1 and P2 become "P1,P2,", and the
            // service receives the trailing comma as is.
            StringBuilder code = new StringBuilder();
            DataSet ds = new DataSet();
            ds.setJson(codeAndNum);
            // eof right after setJson means codeAndNum gave no rows, so the part codes must come
            // from the codes parameter instead.
            if (ds.eof()) {
                ObjectMapper mapper = new ObjectMapper();
                String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

                for (String s : array) code.append(s).append(",");
            } else {
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // The fetch loop leaves the cursor past the last row. first rewinds it so that the
                // eof test in the output loop below takes the codeAndNum branch and locate can
                // search ds.
                ds.first();
            }

            // Every action calls this same printBarCodePDF service. The printed layout is chosen
            // by Type_ and by the template id given to ExportPdf.
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // On failure no PDF is written. The service message is stored under msg in the buffer
            // keyed by user code and TFrmPartInfo, and the request is sent back to that form.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                // codeAndNum path: each output row takes ListUP_, IDCodeNum and BoxNum from the
                // row with the same PartCode_. Unmatched rows keep the service values. ReportNum_
                // is set before the continue.
                if (!ds.eof()) {
                    // locate moves ds to the first row with the same PartCode_. If a part code
                    // appears twice in codeAndNum, only the values of that first row reach the
                    // output.
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                    dataOut.head().setValue("ReportNum_", num);
                    continue;
                }
                // codes path. The head is written once per output row with the same value; if
                // the service returns no rows, ReportNum_ is never set.
                dataOut.head().setValue("ReportNum_", num);
            }

            // ExportPdf renders dataOut with the named template and writes the PDF into the
            // response, which is why the method ends by returning null instead of a page.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB02TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Prints with template Print_OB07TM_Template and takes its part codes only from the codes
     * array. reportNum is set on the head once, whether or not the service returned rows.
     */
    public IPage printPDF_OB07TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            // codes must be a JSON array of strings such as ["P1","P2"]. Input that does not parse
            // as one makes readValue throw an IOException, which leaves this method before the
            // service is called.
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            // ReportNum_ is stored on the head rather than on each row, so a single report number
            // applies to every label in the job.
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB07TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM; only the template id Print_OB05TM_Template
     * differs.
     */
    public IPage printPDF_OB05TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            // An empty codes array produces an empty Code_ string, and the service call still runs
            // with it.
            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB05TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template Print_OB09TM_Template.
     */
    public IPage printPDF_OB09TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB09TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template PrintPDF_OB03TM.
     */
    public IPage printPDF_OB03TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            // This id uses the PrintPDF_ form instead of the Print_..._Template form used by
            // several other actions, and it must match the stored template name exactly.
            export.setTemplateId("PrintPDF_OB03TM");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template Print_OB06TM_Template.
     */
    public IPage printPDF_OB06TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB06TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template Print_OB08TM_Template.
     */
    public IPage printPDF_OB08TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB08TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template PrintPDF_OB11TM.
     */
    public IPage printPDF_OB11TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB11TM");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template PrintPDF_OB10TM.
     */
    public IPage printPDF_OB10TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB10TM");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template PrintPDF_OB01TM.
     */
    public IPage printPDF_OB01TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("PrintPDF_OB01TM");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Follows the same steps as printPDF_OB07TM, with template Print_OB04TM_Template.
     */
    public IPage printPDF_OB04TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();

            ObjectMapper mapper = new ObjectMapper();
            String[] array = mapper.readValue(getRequest().getParameter("codes"), String[].class);

            for (String s : array) code.append(s).append(",");

            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);


            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Print_OB04TM_Template");
            export.getTemplate().setDataSet(dataOut);

            export.export();
        }

        return null;
    }

    /**
     * Passes funcId straight to callDefault in the parent form and adds no handling of its own, so
     * any exception from that call reaches the caller.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
