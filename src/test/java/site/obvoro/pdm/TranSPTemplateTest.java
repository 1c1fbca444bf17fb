/*
 * Builds a TranSPTemplate with two parts and renders it into an in-memory PDF whose page size and
 * margins come from the template. It then reads back the text of every page, to check that each
 * part code was printed and that there are at least two pages.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import site.obvoro.pdm.forms.TranSPTemplate;

class TranSPTemplateTest {

    @Test
    void printsOneBarcodeLabelAPart() throws Exception {
        // Each add gives one record, so the data set holds two.
        TranSPTemplate template = new TranSPTemplate().add("SP2601010011", "促销杯 大").add("SP2601010012", "促销盖");
        assertEquals(2, template.dataSet().size());
        // Points per millimetre: 72 points to the inch over 25.4 mm, about 2.835, so for example a
        // 50 mm width becomes about 141.7 points.
        float mm = 72f / 25.4f;
        Document document = new Document(new Rectangle(template.getPageWidth() * mm, template.getPageHeight() * mm),
                template.getMarginLeft(), template.getMarginRight(), template.getMarginTop(), template.getMarginBottom());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        // output must run between open and close; close writes the finished PDF into out.
        template.output(document, writer);
        document.close();

        PdfReader reader = new PdfReader(out.toByteArray());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        assertTrue(reader.getNumberOfPages() >= 2, "a label page holds one barcode and its name");
        assertTrue(text.toString().contains("SP2601010011") && text.toString().contains("SP2601010012"), text.toString());
    }
}
