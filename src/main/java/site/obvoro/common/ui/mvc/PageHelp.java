/*
 * Builds a page's help section from a classpath text file, with one help line for each non-blank
 * line of the file.
 */
package site.obvoro.common.ui.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/** The help of a page, one line a line of the resource help/<pageId>.txt. */
public class PageHelp {

    public static UISheetHelp get(UIToolbar toolbar, String pageId) {
        UISheetHelp section = new UISheetHelp(toolbar);
        try (InputStream in = PageHelp.class.getResourceAsStream("/help/" + pageId + ".txt")) {
            // A missing file leaves the section empty. The text is read as UTF-8 and split on any
            // line break, so both \r\n and \n work.
            if (in != null)
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R"))
                    if (!line.isBlank())
                        section.addLine(line);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return section;
    }
}
