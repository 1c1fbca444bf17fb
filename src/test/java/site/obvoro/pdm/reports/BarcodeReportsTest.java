/*
 * Inserts one part whose barcode, box, ID and old codes all equal CODE, then prints its labels
 * through the three barcode report pages over HTTP and checks the text of the PDFs. The first test
 * finds the print methods by reflection, so every method whose name starts with printPDF_ is
 * called, and it expects 60 of them. The box label tests count how often the part's description
 * and spec appear across all pages. The last test renders four label templates straight into an
 * in-memory document, with no server.
 */
package site.obvoro.pdm.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.mis.print.PrintTemplate;
import site.obvoro.TestServer;
import site.obvoro.pdm.reports.boxcode.FrmBoxCodeReport;
import site.obvoro.pdm.reports.idcode.FrmIdCodeReport;
import site.obvoro.pdm.reports.oldcode.FrmOldCodeReport;

/** The barcode label reports: every print of the three report pages, and the label templates of the part page. */
class BarcodeReportsTest {
    /**
     * The same value fills every code column, so any label kind prints it; the checks look for it
     * without its first digit, after removing spaces.
     */
    private static final String CODE = "6901234567892";

    /**
     * Runs once for the class; BoxNum_ is 6, and the box label tests below send their own counts.
     */
    @BeforeAll
    static void part() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Barcode_,BoxCode_,IDCode_,OldBarcode_,OldCode_,"
                + "BoxNum_,ListUP_,OutUP_) values ('911001',?,'台灯','LED5W','台',?,?,?,?,'OC9',6,99,88)", CODE, CODE, CODE,
                CODE, CODE);
    }

    /**
     * The codes go as a URL-encoded JSON array, with type 1 and report count 2; the client's
     * default policy does not follow redirects, so a 302 reaches the caller.
     */
    private static HttpResponse<byte[]> print(String form, String method, String codes) throws Exception {
        String query = "codes=" + URLEncoder.encode(codes, StandardCharsets.UTF_8) + "&type=1&reportNum=2";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(TestServer.base() + "/forms/" + form + "." + method + "?" + query)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String text(byte[] pdf) throws Exception {
        // Reads page 1 only.
        return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
    }

    /** Prints box labels of the rows (codeAndNum) and gives the text of every page. */
    private static String boxLabels(String query, String rows) throws Exception {
        // The extra query is appended right after type=1, so it must start with &.
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                TestServer.base() + "/forms/FrmBoxCodeReport.printPDF_OB02TM?type=1" + query + "&codeAndNum="
                        + URLEncoder.encode(rows, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // On failure, the answer body is shown as the message.
        assertEquals(200, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        PdfReader reader = new PdfReader(response.body());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page));
        return text.toString();
    }

    @Test
    void everyPrintOfTheReportPagesGivesTheLabelsOfThePart() throws Exception {
        int prints = 0;
        for (Class<?> form : new Class<?>[] { FrmBoxCodeReport.class, FrmIdCodeReport.class, FrmOldCodeReport.class }) {
            // getDeclaredMethods also gives private methods and in no fixed order; only the name
            // decides which ones are printed.
            for (Method method : form.getDeclaredMethods()) {
                if (!method.getName().startsWith("printPDF_"))
                    continue;
                HttpResponse<byte[]> response = print(form.getSimpleName(), method.getName(), "[\"" + CODE + "\"]");
                String what = form.getSimpleName() + "." + method.getName();
                assertEquals(200, response.statusCode(), what);
                assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"), what);
                // Spaces are removed before the check.
                assertTrue(text(response.body()).replace(" ", "").contains(CODE.substring(1)), what);
                prints++;
            }
        }
        assertEquals(60, prints);
    }

    @Test
    void anUnknownPartGoesBackToThePartPageWithTheMessage() throws Exception {
        HttpResponse<byte[]> response = print("FrmBoxCodeReport", "printPDF_OB01TM", "[\"NO-SUCH-PART\"]");
        // The redirect goes to the part page, and the message is stored in the memory buffer of
        // TFrmPartInfo, read here for user code 91100101.
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/TFrmPartInfo"));
        var buff = new cn.cerc.mis.other.MemoryBuffer(site.obvoro.common.core.BufferType.getUserForm, "91100101",
                "TFrmPartInfo");
        assertEquals("找不到商品编号：NO-SUCH-PART", buff.getString("msg"));
    }

    @Test
    void boxLabelsPrintAsManyAsTheBoxCountGivenPerPart() throws Exception {
        // BoxNum 5 prints 5 labels; ListUP_ and IDCodeNum do not change the count.
        String rows = "{\"body\":[{\"PartCode_\":\"" + CODE + "\",\"ListUP_\":12.5,\"IDCodeNum\":3,\"BoxNum\":5}]}";
        // split with limit -1 keeps the trailing empty pieces, so pieces minus one is the count;
        // for example, two matches give three pieces, hence 2.
        assertEquals(5, boxLabels("", rows).split("台灯,LED5W", -1).length - 1);
    }

    @Test
    void aPartWithoutABoxCountPrintsTheReportCount() throws Exception {
        // This part has no BoxNum_ and no description other than its name.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxCode_) values "
                + "('911001','6901234567885','茶壶','','个','6901234567885')");
        String rows = "{\"body\":[{\"PartCode_\":\"" + CODE + "\",\"BoxNum\":3},"
                + "{\"PartCode_\":\"6901234567885\",\"BoxNum\":0}]}";
        // The second part's BoxNum 0 falls back to reportNum=2, while the first part still prints
        // its own 3.
        String text = boxLabels("&reportNum=2", rows);
        assertEquals(3, text.split("台灯,LED5W", -1).length - 1);
        assertEquals(2, text.split("茶壶", -1).length - 1);
    }

    @Test
    void thePartPageLabelTemplatesPrintWhatIsAdded() throws Exception {
        for (PrintTemplate template : new PrintTemplate[] { new PrintBarcodeTemplate().add(CODE, "台灯 LED5W"),
                new PrintBoxCodeTemplate().add(CODE, "台灯 LED5W"), new PrintIDCodeTemplate().add(CODE, "台灯 LED5W"),
                new PrintOldBarcodeTemplate().add(CODE, "台灯 LED5W") }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // new Document() uses iText's default page size, A4.
            Document document = new Document();
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();
            template.output(document, writer);
            document.close();
            // Only page 1 is read, since each template is given one part.
            String text = text(out.toByteArray()).replace(" ", "");
            assertTrue(text.contains(CODE.substring(1)) && text.contains("台灯"), template.getClass().getSimpleName() + text);
        }
    }
}
