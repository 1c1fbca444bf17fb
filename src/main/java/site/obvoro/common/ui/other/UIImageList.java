/*
 * Collects image and delete-link pairs and writes them, in the order added, as a titled block of
 * fixed-width thumbnails.
 */
package site.obvoro.common.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A titled list of images, each with its delete link. */
public class UIImageList extends UIComponent {
    private final String title;
    private final List<String[]> images = new ArrayList<>();

    public UIImageList(UIComponent owner, String title) {
        super(owner);
        this.title = title;
    }

    public UIImageList add(String imageUrl, String deleteUrl) {
        // Each entry is a two-element array: index 0 holds the image URL and index 1 the delete
        // URL.
        images.add(new String[] { imageUrl, deleteUrl });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // An empty list still writes the title, and the title and all URLs are escaped.
        html.print("<div class=\"imageList\"><h3>%s</h3>", HtmlWriter.escape(title));
        for (String[] image : images)
            html.print("<div class=\"image\"><img src=\"%s\" width=\"160\"> <a href=\"%s\">删除</a></div>",
                    HtmlWriter.escape(image[0]), HtmlWriter.escape(image[1]));
        html.println("</div>");
    }
}
