/*
 * Each public printPDF_ method answers a request for one label layout by turning the part codes
 * sent with the request into a comma-joined list, passing that list and the request's type to the
 * printBarCodePDF stock service, and binding the returned rows to a named PDF template that
 * ExportPdf writes into the HTTP response. Five methods (IB14, IB15, IB19, IB20 and IB71) can also
 * take a codeAndNum JSON dataset and copy its ListUP_, IDCodeNum and BoxNum values onto the
 * matching service rows. Some methods also put extra head values on the data before export: Ad_,
 * or CorpName_ from ReportOptions. When the service call fails, the method stores the service
 * message in a per-user MemoryBuffer under TFrmPartInfo and redirects to that form. The methods
 * share no fields. Each call builds its own buffer, datasets and exporter, and the instance is
 * prototype-scoped.
 */
package site.obvoro.pdm.reports.idcode;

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

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.ReportBarcode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;

@Webform(module = "Pdm", name = "商品条码与内部条码打印报表", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmIdCodeReport extends CustomForm {

    /**
     * The form has no default page, so the plain entry returns null. Output comes only from the
     * printPDF_ methods below.
     */
    @Override
    public IPage execute() {
        return null;
    }

    /**
     * Prints with template Print_IB14TM_Template. It takes either codeAndNum rows, whose per-part
     * values are merged into the service result, or a plain JSON array in codes. It returns a
     * redirect page on service failure and null after the PDF has been written.
     */
    public IPage printPDF_IB14TM() throws IOException, DocumentException {
        // The buffer is keyed by the current user code and the form name used as the redirect
        // target, so a failure message lands where that form is stored. Try-with-resources closes
        // the buffer on every exit, including the early redirect return and any thrown IOException
        // or DocumentException.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // type is forwarded unchanged as Type_ to the service. reportNum is never sent to the
            // service and only reaches the template as the ReportNum_ head value.
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            // codeAndNum carries rows with PartCode_ plus the ListUP_, IDCodeNum and BoxNum values
            // that are merged later. codes is read only when this yields no rows.
            String codeAndNum = getRequest().getParameter("codeAndNum");
            StringBuilder code = new StringBuilder();

            // 判断是否是新的报表，如果是新报表，参数是json字符串
            DataSet ds = new DataSet();
            // If the JSON yields no records, the DataSet stays at eof, which is the signal for the
            // codes fallback below. The same eof test later decides whether any merge happens.
            ds.setJson(codeAndNum);
            if (ds.eof()) {
                // codes must be a JSON string array such as ["A01","B02"]. Malformed text raises
                // Jackson's JsonProcessingException, which is an IOException and leaves through
                // the method's throws clause before the service is called.
                String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
                for (String s : array) {
                    // Each code is followed by a comma, so ["A01","B02"] becomes "A01,B02," with a
                    // trailing separator, and an empty array gives an empty Code_ string.
                    code.append(s).append(",");
                }
            } else {
                // fetch advances through every codeAndNum row, and each row adds its PartCode_ to
                // the same comma list that the codes path builds. Rows repeating a code add it
                // twice.
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // After the fetch loop the cursor sits at eof. Rewinding to the first record makes
                // !ds.eof() true in the merge loop; without it, every merge would be skipped and
                // the template would get only service values.
                ds.first();
            }

            // 调用服务并重新合并数据
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Code_ and Type_ are the only inputs the service receives. On false, the service's
            // message is kept for the redirected form and no PDF is produced.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            // dataOut is the service result itself, and the merge below writes straight into its
            // rows and head before it is handed to the template.
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                // In the codes path ds has no rows and stays at eof, so every service row keeps
                // exactly the values the service returned.
                if (!ds.eof()) {
                    // The match is by PartCode_ only. For example, a service row A01 and a
                    // codeAndNum row A01 with ListUP_ 12.5, IDCodeNum 3 and BoxNum 1 give that
                    // output row those three values. Service rows with no match keep their own
                    // fields.
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                }
                // This is written on every pass even though it is a single head value. If the
                // service returns no rows, ReportNum_ is never set.
                dataOut.head().setValue("ReportNum_", num);
            }

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // The template id must name a stored template. This group of methods uses the
            // Print_<layout>_Template form, while others use PrintPDF_<layout>.
            export.setTemplateId("Print_IB14TM_Template");
            // The dataset is bound before export() so that the merged rows and head values are
            // what the template renders.
            export.getTemplate().setDataSet(dataOut);
            export.export();
            // null is returned because ExportPdf has already written the PDF into the response
            // taken from getResponse().
            return null;
        }
    }

    /**
     * Same codeAndNum-or-codes flow as printPDF_IB14TM, exported with Print_IB15TM_Template.
     */
    public IPage printPDF_IB15TM() throws IOException, DocumentException {
        // The buffer is closed on both the redirect path and the export path by
        // try-with-resources.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String codeAndNum = getRequest().getParameter("codeAndNum");
            StringBuilder code = new StringBuilder();

            // 判断是否是新的报表，如果是新报表，参数是json字符串
            DataSet ds = new DataSet();
            // Rows here switch the method to the codeAndNum path. An empty result falls back to
            // the codes array.
            ds.setJson(codeAndNum);
            if (ds.eof()) {
                // Only reached when codeAndNum gave no rows. A malformed array surfaces as an
                // IOException from Jackson.
                String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
                for (String s : array) {
                    code.append(s).append(",");
                }
            } else {
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // The rewind keeps ds off eof so that the merge loop below can run.
                ds.first();
            }

            // 调用服务并重新合并数据
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The joined list carries a trailing comma, for example "A01,B02," for two codes.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (!ds.eof()) {
                    // Lookup is by PartCode_. Only ListUP_, IDCodeNum and BoxNum are copied, and
                    // other service fields are left as returned.
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                }
                // ReportNum_ is set only if the service returned at least one row.
                dataOut.head().setValue("ReportNum_", num);
            }

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB15TM_Template receives the merged rows plus the ReportNum_ head
            // value.
            export.setTemplateId("Print_IB15TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same codeAndNum-or-codes flow as printPDF_IB14TM, exported with Print_IB19TM_Template.
     */
    public IPage printPDF_IB19TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String codeAndNum = getRequest().getParameter("codeAndNum");
            StringBuilder code = new StringBuilder();

            // 判断是否是新的报表，如果是新报表，参数是json字符串
            DataSet ds = new DataSet();
            // A codeAndNum dataset with rows takes priority, and codes is ignored in that case.
            ds.setJson(codeAndNum);
            if (ds.eof()) {
                String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
                for (String s : array) {
                    code.append(s).append(",");
                }
            } else {
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // Without this rewind the cursor would remain at eof after collecting codes, and
                // the per-part values would not be merged.
                ds.first();
            }

            // 调用服务并重新合并数据
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // A false result stores the service message in the user buffer and redirects to
            // TFrmPartInfo instead of exporting.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                // This guard separates the two input paths. With plain codes nothing is located or
                // copied.
                if (!ds.eof()) {
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                }
                // ReportNum_ is set only if the service returned at least one row.
                dataOut.head().setValue("ReportNum_", num);
            }

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB19TM_Template is bound to the service rows after the merge.
            export.setTemplateId("Print_IB19TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same codeAndNum-or-codes flow as printPDF_IB14TM, exported with Print_IB20TM_Template.
     */
    public IPage printPDF_IB20TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String codeAndNum = getRequest().getParameter("codeAndNum");
            StringBuilder code = new StringBuilder();

            // 判断是否是新的报表，如果是新报表，参数是json字符串
            DataSet ds = new DataSet();
            // When the JSON yields no records, the DataSet remains at eof and the codes path is
            // taken.
            ds.setJson(codeAndNum);
            if (ds.eof()) {
                String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
                for (String s : array) {
                    code.append(s).append(",");
                }
            } else {
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // The rewind is what lets the merge loop see ds as non-empty.
                ds.first();
            }

            // 调用服务并重新合并数据
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Code_ holds every collected part code joined with commas, and Type_ is the raw type
            // parameter.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (!ds.eof()) {
                    // For each service row the cursor of ds is moved to the first PartCode_ match,
                    // and the three values are read from that row.
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                }
                // ReportNum_ is set only if the service returned at least one row.
                dataOut.head().setValue("ReportNum_", num);
            }

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB20TM_Template receives the merged rows.
            export.setTemplateId("Print_IB20TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same codeAndNum-or-codes flow as printPDF_IB14TM, but its template id follows the
     * PrintPDF_<layout> form: PrintPDF_IB71TM.
     */
    public IPage printPDF_IB71TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String codeAndNum = getRequest().getParameter("codeAndNum");
            StringBuilder code = new StringBuilder();

            // 判断是否是新的报表，如果是新报表，参数是json字符串
            DataSet ds = new DataSet();
            // codeAndNum with rows makes the method print from those part codes and merge their
            // values. Otherwise codes supplies the list.
            ds.setJson(codeAndNum);
            if (ds.eof()) {
                String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
                for (String s : array) {
                    code.append(s).append(",");
                }
            } else {
                while (ds.fetch()) {
                    code.append(ds.getString("PartCode_")).append(",");
                }
                // The rewind is needed because the merge depends on !ds.eof().
                ds.first();
            }

            // 调用服务并重新合并数据
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Service failure ends the method here with a redirect, and no response body is
            // written by ExportPdf.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                if (!ds.eof()) {
                    // A row found here overwrites ListUP_, IDCodeNum and BoxNum on the current
                    // output row with the request's values.
                    if (ds.locate("PartCode_", dataOut.getString("PartCode_"))) {
                        dataOut.setValue("ListUP_", ds.getDouble("ListUP_"));
                        dataOut.setValue("IDCodeNum", ds.getInt("IDCodeNum"));
                        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
                    }
                }
                // ReportNum_ is set only if the service returned at least one row.
                dataOut.head().setValue("ReportNum_", num);
            }

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // This id is PrintPDF_IB71TM, not Print_IB71TM_Template. It has to match the stored
            // template name exactly.
            export.setTemplateId("PrintPDF_IB71TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Prints the PrintPDF_IB74TM layout from a plain codes array, and adds Ad_ and ReportNum_ as
     * head values. There is no codeAndNum merge in this method.
     */
    public IPage printPDF_IB74TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // The Ad_ value comes from ReportBarcode.getAd for this form and is read before the
            // service call, so it is fetched even when the call then fails.
            String ad = ReportBarcode.getAd(this);
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // Only codes is read here, so a request for this layout must send the part codes as a
            // JSON string array.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                // The comma after each code gives a trailing separator, for example "A01," for a
                // single code.
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // On failure the message goes into the buffer and the user is sent back to
            // TFrmPartInfo.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // Here head values are set once after the call, outside any row loop, so ReportNum_
            // and Ad_ are present whether or not the service returned rows.
            dataOut.head().setValue("ReportNum_", num);
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB74TM reads Ad_ and ReportNum_ from the head of dataOut.
            export.setTemplateId("PrintPDF_IB74TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same flow as printPDF_IB74TM: codes array, service call, Ad_ and ReportNum_ in the head,
     * exported with PrintPDF_IB76TM.
     */
    public IPage printPDF_IB76TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // The value from ReportBarcode.getAd is taken for this form before the request
            // parameters are read.
            String ad = ReportBarcode.getAd(this);
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // A malformed codes value throws out through the IOException clause, and the buffer is
            // still closed.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // Both head values are written even for an empty service result, because this
            // assignment is not inside a loop.
            dataOut.head().setValue("ReportNum_", num);
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB76TM is bound to the unmodified service rows plus the two head
            // values.
            export.setTemplateId("PrintPDF_IB76TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same Ad_-carrying flow as printPDF_IB74TM, exported with PrintPDF_IB50TM.
     */
    public IPage printPDF_IB50TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String ad = ReportBarcode.getAd(this);
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // Codes are taken in array order, and the service receives them in that order as one
            // comma list.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            // Ad_ is whatever ReportBarcode.getAd returned, stored as is in the head.
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB50TM receives the rows exactly as the service returned them.
            export.setTemplateId("PrintPDF_IB50TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Same Ad_-carrying flow as printPDF_IB74TM, exported with PrintPDF_IB67TM. Building the
     * StringBuilder before reading parameters has no effect on the result.
     */
    public IPage printPDF_IB67TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String ad = ReportBarcode.getAd(this);
            StringBuilder code = new StringBuilder();
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            // The parse happens before any service call, so invalid JSON in codes stops the method
            // without contacting the service.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Type_ is passed through exactly as received. An absent type parameter is sent as
            // whatever getParameter returned.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            // Ad_ sits in the head alongside ReportNum_ for this template.
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB67TM is bound to dataOut before export() writes the PDF.
            export.setTemplateId("PrintPDF_IB67TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with only ReportNum_ added to the head, exported with PrintPDF_IB72TM.
     */
    public IPage printPDF_IB72TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            StringBuilder code = new StringBuilder();
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            // The codes array is the only source of part codes for this layout.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // When exec reports failure, svr.message() is stored under the key msg and the method
            // redirects instead of exporting.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // ReportNum_ is the only value added to the head. The rows are left as returned.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB72TM renders the service rows with the report number from the
            // request.
            export.setTemplateId("PrintPDF_IB72TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB73TM.
     */
    public IPage printPDF_IB73TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            // For example, codes ["P1","P2","P3"] produce "P1,P2,P3," as Code_.
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The buffer opened above is used only on this failure path, to keep the message for
            // TFrmPartInfo.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // ReportNum_ is written once, independent of how many rows came back.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB73TM is bound and exported, and null is returned since the
            // response holds the PDF.
            export.setTemplateId("PrintPDF_IB73TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB66TM.
     */
    public IPage printPDF_IB66TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // Jackson builds a String[] directly from the request text. Anything other than a JSON
            // array of strings fails here.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Every printPDF_ method calls the same printBarCodePDF service. Only the Type_ value
            // from the request varies what it returns.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB66TM receives the rows with ReportNum_ added.
            export.setTemplateId("PrintPDF_IB66TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB78TM_Template.
     */
    public IPage printPDF_IB78TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // Only the codes array is consulted, and codeAndNum is ignored for this layout.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Failure leaves msg in the per-user buffer before the redirect.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // This layout's template uses the Print_<layout>_Template naming form.
            export.setTemplateId("Print_IB78TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB79TM_Template.
     */
    public IPage printPDF_IB79TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                // The comma is appended after every element, so the list always ends with a comma
                // when at least one code is given.
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The result rows are only taken after exec returns true.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // ReportNum_ comes straight from the reportNum request parameter with no conversion.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB79TM_Template renders the rows.
            export.setTemplateId("Print_IB79TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB80TM.
     */
    public IPage printPDF_IB80TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // A false return means no export, and the message travels through the buffer to the
            // redirected form.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB80TM is bound and written to the response.
            export.setTemplateId("PrintPDF_IB80TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB05TM_Template.
     */
    public IPage printPDF_IB05TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // An empty JSON array gives an empty Code_ string, which is still sent to the service.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // The head value is set once after the call.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB05TM_Template receives the rows and the report number.
            export.setTemplateId("Print_IB05TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB26TM_Template.
     */
    public IPage printPDF_IB26TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // On failure the user returns to TFrmPartInfo with the service message stored under
            // msg.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB26TM_Template is bound before export() runs.
            export.setTemplateId("Print_IB26TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB21TM_Template.
     */
    public IPage printPDF_IB21TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            // As in every codes-only method, the array order sets the order of codes sent to the
            // service.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB21TM_Template is bound to the service rows.
            export.setTemplateId("Print_IB21TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow that also puts the company name from ReportOptions into the head as
     * CorpName_, exported with PrintPDF_IB12TM.
     */
    public IPage printPDF_IB12TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The service is called before ReportOptions is built, so report settings are read
            // only on success.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            // 获取报表参数
            ReportOptions report = new ReportOptions(this);
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            // CorpName_ is set next to ReportNum_ in the head, so the template can print the
            // company name once per report.
            dataOut.head().setValue("CorpName_", report.getCorpName());

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB12TM reads both CorpName_ and ReportNum_.
            export.setTemplateId("PrintPDF_IB12TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB11TM.
     */
    public IPage printPDF_IB11TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The trailing-comma list and the raw type are the whole service input.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB11TM receives the rows.
            export.setTemplateId("PrintPDF_IB11TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB01TM.
     */
    public IPage printPDF_IB01TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // A failed call skips the export and returns the redirect page built from
            // TFrmPartInfo.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB01TM is bound and exported.
            export.setTemplateId("PrintPDF_IB01TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB03TM.
     */
    public IPage printPDF_IB03TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // ReportNum_ is written to the head only after a successful call.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB03TM renders the rows.
            export.setTemplateId("PrintPDF_IB03TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB09TM.
     */
    public IPage printPDF_IB09TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The service receives all codes in one call, and the result rows come back in a
            // single dataset.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB09TM is bound and exported.
            export.setTemplateId("PrintPDF_IB09TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB04TM_Template.
     */
    public IPage printPDF_IB04TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Failure goes through the same buffer-and-redirect path as every other printPDF_
            // method.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // This layout's template uses the Print_<layout>_Template naming form.
            export.setTemplateId("Print_IB04TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB16TM_Template.
     */
    public IPage printPDF_IB16TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // The rows are not altered, and only the head gets ReportNum_.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB16TM_Template is bound to dataOut.
            export.setTemplateId("Print_IB16TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB40TM_Template.
     */
    public IPage printPDF_IB40TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Code_ carries every selected code, comma-terminated.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB40TM_Template renders the result.
            export.setTemplateId("Print_IB40TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB13TM.
     */
    public IPage printPDF_IB13TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // A false result stores msg and redirects without producing a PDF.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB13TM is bound and exported.
            export.setTemplateId("PrintPDF_IB13TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB18TM.
     */
    public IPage printPDF_IB18TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            // ReportNum_ is the only addition to the service result.
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB18TM receives the rows.
            export.setTemplateId("PrintPDF_IB18TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB02TM. A combined
     * layout uses printPDF_IB02_03TM further down.
     */
    public IPage printPDF_IB02TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB02TM is bound and exported.
            export.setTemplateId("PrintPDF_IB02TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB22TM_Template.
     */
    public IPage printPDF_IB22TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // On failure the method returns before dataOut is read.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB22TM_Template renders the rows.
            export.setTemplateId("Print_IB22TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow that also adds Ad_ to the head, exported with PrintPDF_IB06TM.
     */
    public IPage printPDF_IB06TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            // getAd is called after the request parameters, but still before the service, so it
            // runs even if the call later fails.
            String ad = ReportBarcode.getAd(this);
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The Ad_ value plays no part in the service call. It is only added to the result
            // afterwards.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            // Ad_ and ReportNum_ are both head values here, set once regardless of row count.
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB06TM reads Ad_ from the head.
            export.setTemplateId("PrintPDF_IB06TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB07TM. Unlike IB06 and
     * IB08, it adds no Ad_.
     */
    public IPage printPDF_IB07TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // Failure stores the message and redirects.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB07TM is bound and exported.
            export.setTemplateId("PrintPDF_IB07TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow that also adds Ad_ to the head, exported with PrintPDF_IB08TM.
     */
    public IPage printPDF_IB08TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            // This is the same ReportBarcode.getAd lookup used by the other Ad_-carrying layouts.
            String ad = ReportBarcode.getAd(this);
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            // Ad_ is stored in the head with the same key the other Ad_-carrying layouts use.
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB08TM reads Ad_ and ReportNum_.
            export.setTemplateId("PrintPDF_IB08TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB10TM.
     */
    public IPage printPDF_IB10TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // exec returning false means the service message is stored and no export happens.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB10TM is bound and exported.
            export.setTemplateId("PrintPDF_IB10TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with Print_IB68TM_Template.
     */
    public IPage printPDF_IB68TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The service call is the same for every layout, differing only in Type_.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template Print_IB68TM_Template renders the rows.
            export.setTemplateId("Print_IB68TM_Template");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow that also adds Ad_ to the head, exported with PrintPDF_IB51TM.
     */
    public IPage printPDF_IB51TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // Ad_ is read first, before the parameters and the service call.
            String ad = ReportBarcode.getAd(this);
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);
            // Ad_ joins ReportNum_ in the head, where the template reads it.
            dataOut.head().setValue("Ad_", ad);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB51TM is bound and exported.
            export.setTemplateId("PrintPDF_IB51TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with PrintPDF_IB25TM.
     */
    public IPage printPDF_IB25TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            StringBuilder code = new StringBuilder();
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // On failure the method redirects, and the buffer is closed by the try-with-resources
            // block.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // Template PrintPDF_IB25TM renders the rows.
            export.setTemplateId("PrintPDF_IB25TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Plain codes flow with ReportNum_ in the head, exported with the combined PrintPDF_IB02_03TM
     * template.
     */
    public IPage printPDF_IB02_03TM() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String type = getRequest().getParameter("type");
            String num = getRequest().getParameter("reportNum");
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("codes"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }

            // 调用服务
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // The service input is built the same way as in the other layouts, so which rows come
            // back depends on Code_ and Type_ alone.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().setValue("ReportNum_", num);

            // 合并模版
            ExportPdf export = new ExportPdf(this, getResponse());
            // The template id includes the _02_03 suffix exactly as stored.
            export.setTemplateId("PrintPDF_IB02_03TM");
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * Function ids are passed to the base class's callDefault unchanged. This class adds no
     * routing of its own for the printPDF_ methods.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
