package site.obvoro.common.core.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.excel.output.ExcelTemplate;
import site.obvoro.common.core.ExportAccreditManager;
import site.obvoro.common.core.WorkingException;

/**
 * Exports the records of a service to an Excel file in the background: the job goes to a queue of
 * the program, which runs the service as the user, writes the records by the export template to
 * files/export/, and the page answers at once with where the file will stand.
 */
public class ExportExcelQueue {
    private static final Logger log = LoggerFactory.getLogger(ExportExcelQueue.class);
    private static final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "export-excel");
        thread.setDaemon(true);
        return thread;
    });
    private final IForm form;
    private ServiceSign service;
    private DataSet dataIn = new DataSet();
    private ServiceSign downloadService;

    public ExportExcelQueue(IForm form, ServiceSign service) {
        this.form = form;
        this.service = service;
    }

    /**
     * Exports the records of the query a list page ran: the request names its service
     * ("service") and the key its input was kept under ("exportKey").
     */
    public ExportExcelQueue(IForm form) throws WorkingException {
        this.form = form;
        String serviceId = form.getRequest().getParameter("service");
        DataSet kept = ServiceSign.getExportDataIn(form.getRequest().getParameter("exportKey"));
        if (serviceId == null || serviceId.isEmpty() || kept == null)
            throw new WorkingException("导出条件已失效，请重新查询后再导出！");
        this.service = new ServiceSign(serviceId);
        this.dataIn = kept;
    }

    /** A head field added to the service's input. */
    public ExportExcelQueue headIn(String field, Object value) {
        dataIn.head().setValue(field, value);
        return this;
    }

    /**
     * Exports the details of each listed document instead of the list: the service is called with
     * each record's TBNo_, and each of its lines goes out with the head's fields.
     */
    public ExportExcelQueue setDownloadService(ServiceSign downloadService) {
        this.downloadService = downloadService;
        return this;
    }

    private DataSet details(IHandle handle, DataSet list) throws WorkingException {
        DataSet result = new DataSet();
        for (DataRow row : list) {
            ServiceSign detail = downloadService.callLocal(handle, DataRow.of("TBNo_", row.getString("TBNo_")));
            if (detail.isFail())
                throw new WorkingException(detail.message());
            for (DataRow line : detail.dataOut())
                result.append().current().copyValues(detail.dataOut().head()).copyValues(line);
        }
        return result;
    }

    /** The lines that the template's service gives of the listed records (handed over as its body). */
    private DataSet lines(IHandle handle, String detailService, DataSet list) throws WorkingException {
        DataSet dataIn = new DataSet();
        for (DataRow row : list)
            dataIn.append().current().copyValues(row);
        ServiceSign lines = new ServiceSign(detailService).callLocal(handle, dataIn);
        if (lines.isFail())
            throw new WorkingException(lines.message());
        return lines.dataOut();
    }

    public ExportExcelQueue setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    /** Queues the export by the template; the answer names the page it came from and the file to fetch. */
    /** Queues the export; the page that made the records is named as formId. */
    public IPage export(String backUrl, String formId, String templateId) throws WorkingException {
        return export(backUrl, templateId);
    }

    public IPage export(String backUrl, String templateId) throws WorkingException {
        ExportAccreditManager.check(form, form.getClass());
        ExcelTemplate template;
        try {
            template = new ExcelTemplate(templateId);
        } catch (IllegalArgumentException e) {
            throw new WorkingException(e.getMessage());
        }
        String corpNo = form.getCorpNo();
        String fileName = String.format("export/%s-%s-%d.xls", corpNo, templateId, System.nanoTime());
        Path file = Path.of(ServerConfig.getProperty("files.dir", "data/files")).resolve(fileName);
        queue.submit(() -> {
            try (AppSession session = AppSession.signIn(corpNo)) {
                ServiceSign result = service.callLocal(new Handle(session), dataIn);
                if (result.isFail())
                    throw new WorkingException(result.message());
                DataSet records = downloadService != null ? details(new Handle(session), result.dataOut())
                        : template.getDetailService() != null
                                ? lines(new Handle(session), template.getDetailService(), result.dataOut())
                                : result.dataOut();
                // The categories a part list holds (IsType_) are not records of the export
                records.records().removeIf(row -> row.getBoolean("IsType_"));
                Files.createDirectories(file.getParent());
                Path part = file.resolveSibling(file.getFileName() + ".part");
                try (OutputStream out = Files.newOutputStream(part)) {
                    template.write(out, records);
                }
                Files.move(part, file);
            } catch (WorkingException | IOException | RuntimeException e) {
                log.error("export {} of {}: {}", templateId, backUrl, e.getMessage());
            }
        });
        return new JsonPage(form).setResultMessage(true,
                String.format("导出任务已加入队列，完成后请下载：/files/%s", fileName));
    }
}
