/*
 * Web form that turns a list of product codes into a barcode label PDF streamed straight to the
 * HTTP response. Each printPDF_* method reads the type, reportNum and codes request parameters and
 * joins the codes. It then calls the stock service printBarCodePDF, stores the requested copy
 * count in the result's head as ReportNum_, and hands that data set to an ExportPdf template
 * chosen by a fixed ID. The methods differ only in that template ID. If the service fails, its
 * message is saved in the user's TFrmPartInfo buffer and the browser is redirected to
 * TFrmPartInfo.
 */
package site.obvoro.pdm.reports.oldcode;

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
 * Registered as a Pdm management report that needs the base.product.manage permission. Prototype
 * scope makes Spring create a new instance on each lookup instead of sharing one.
 */
@Webform(module = "Pdm", name = "旧条码打印报表", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmOldCodeReport extends CustomForm {

    /**
     * The default entry returns no page; the PDF output comes from the printPDF_* methods.
     */
    @Override
    public IPage execute() {
        return null;
    }

    /**
     * Prints labels through template PrintPDF_PB13TM. The other printPDF_* methods repeat these
     * steps with another template ID, so a change to this flow has to be made in each of them.
     */
    public IPage printPDF_PB13TM() throws IOException, DocumentException {
        // The buffer is keyed by the user and TFrmPartInfo. It is closed when the block ends,
        // whether by return, redirect or exception, and is written only when the service call
        // fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // codes must be a JSON array of strings, for example ["A01","B02"]; any other JSON
            // shape makes readValue throw.
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            // A comma follows each code, so the example becomes "A01,B02," with a trailing comma,
            // and an empty array gives an empty string.
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // On failure the service message goes into the buffer under msg, and the user is sent
            // back to TFrmPartInfo instead of receiving a PDF.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // reportNum is stored as the raw request string and is not checked here. The label
            // templates in this document read ReportNum_ with getInt as the number of copies of
            // each label to draw.
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            // The ID selects the template that lays out the page and must match a template name
            // exactly. Two naming styles appear among these methods: PrintPDF_PBxxTM and
            // Print_PBxxTM_Template.
            export.setTemplateId("PrintPDF_PB13TM");
            export.getTemplate().setDataSet(dataOut);
            // export() writes the PDF to the response, so the method returns null instead of a
            // page.
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB07TM_Template.
     */
    public IPage printPDF_PB07TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // Malformed JSON in codes raises a Jackson exception, which is an IOException, so it
            // leaves the method before any service call.
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB07TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB06TM_Template.
     */
    public IPage printPDF_PB06TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The service receives the joined codes as Code_ and the type parameter unchanged as
            // Type_; type is not checked here.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB06TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB10TM_Template.
     */
    public IPage printPDF_PB10TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // head() holds values for the whole data set, not for each record, so one ReportNum_
            // applies to every code printed.
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB10TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with PrintPDF_PB04TM, which uses the PrintPDF_
     * prefix like PB13 and PB01.
     */
    public IPage printPDF_PB04TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("PrintPDF_PB04TM");
            // The data set has to be attached before export(), because the template reads it while
            // rendering.
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB09TM_Template.
     */
    public IPage printPDF_PB09TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // ReportNum_ is set on the service output, so it replaces any head value of that name
            // the service returned.
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB09TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB08TM_Template.
     */
    public IPage printPDF_PB08TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB08TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB05TM_Template.
     */
    public IPage printPDF_PB05TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB05TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with PrintPDF_PB01TM.
     */
    public IPage printPDF_PB01TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("PrintPDF_PB01TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB03TM_Template.
     */
    public IPage printPDF_PB03TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB03TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_PB13TM, rendering with Print_PB02TM_Template.
     */
    public IPage printPDF_PB02TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            String type = this.getRequest().getParameter("type");
            String num = this.getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(this.getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.setTemplateId("Print_PB02TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Passes the function ID unchanged to the inherited callDefault and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
