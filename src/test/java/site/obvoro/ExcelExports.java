package site.obvoro;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import jxl.Workbook;

/** The Excel files that exports give to fetch, and their lines. */
public class ExcelExports {

    /** The file that an export answer ({"message": "... /files/..."}) names, once the queue has written it. */
    public static byte[] exported(String json) throws Exception {
        String file = json.substring(json.indexOf("/files/"), json.lastIndexOf('"'));
        HttpResponse<byte[]> response = null;
        for (int i = 0; i < 50 && (response == null || response.statusCode() != 200); i++) {
            Thread.sleep(100);
            response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.base() + file)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        }
        return response.body();
    }

    /** The cells of a line of the first sheet of an Excel file, joined by "|". */
    public static String line(byte[] file, int row) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (var cell : Workbook.getWorkbook(new java.io.ByteArrayInputStream(file)).getSheet(0).getRow(row))
            sb.append(cell.getColumn() == 0 ? "" : "|").append(cell.getContents());
        return sb.toString();
    }
}
