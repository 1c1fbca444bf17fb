// Stand-in for the framework: labels of a Code 128 barcode with its text under it, one a page
// (60 x 40 mm), the template "Barcode128".
package cn.cerc.mis.print;

import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public class Barcode128Template extends PrintTemplate {

    public Barcode128Template() {
        setFileName("barcode");
        setPageWidth(60);
        setPageHeight(40);
    }

    public Barcode128Template add(String barcode, String text) {
        if (dataSet() == null)
            setDataSet(new DataSet());
        dataSet().append().setValue("Code_", barcode).setValue("Name_", text);
        return this;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        Font font = new Font(ExportPdf.font(), 8);
        boolean first = true;
        for (DataRow row : dataSet()) {
            if (!first)
                document.newPage();
            first = false;
            Barcode128 code = new Barcode128();
            code.setCode(row.getString("Code_"));
            code.setBarHeight(30);
            com.itextpdf.text.Image image = code.createImageWithBarcode(writer.getDirectContent(), null, null);
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);
            Paragraph name = new Paragraph(row.getString("Name_"), font);
            name.setAlignment(Element.ALIGN_CENTER);
            document.add(name);
        }
    }
}
