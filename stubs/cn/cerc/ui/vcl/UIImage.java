// Stand-in for the framework: an image.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.AliyunOssProcess;

public class UIImage extends UIComponent {
    private String src = "";
    private String width;
    private String height;
    private AliyunOssProcess process;

    public UIImage() {
        super(null);
    }

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    public UIImage setWidth(String width) {
        this.width = width;
        return this;
    }

    public UIImage setHeight(String height) {
        this.height = height;
        return this;
    }

    public UIImage setOnclick(String script) {
        setCssProperty("onclick", script);
        return this;
    }

    /** How the stored picture is served (its size); see AliyunOssProcess. */
    public UIImage setProcess(AliyunOssProcess process) {
        this.process = process;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        output((cn.cerc.mis.core.HtmlWriter) html);
    }

    public void output(cn.cerc.mis.core.HtmlWriter html) {
        String url = process == null ? src : process.apply(src);
        html.print("<img src=\"%s\"%s%s", HtmlWriter.escape(url),
                width == null ? "" : String.format(" width=\"%s\"", HtmlWriter.escape(width)),
                height == null ? "" : String.format(" height=\"%s\"", HtmlWriter.escape(height)));
        for (String key : new String[] { "onclick", "title" })
            if (getCssProperty(key) != null)
                html.print(" %s=\"%s\"", key, HtmlWriter.escape(getCssProperty(key)));
        if (getCssClass() != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(getCssClass()));
        html.print(">");
    }
}
