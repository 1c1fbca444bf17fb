// Stand-in for the framework: a link, its text and its parameters.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site;
    private String id;
    private String name;
    private String target;
    private String cssStyle;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** The id of the link on the page. */
    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTarget() {
        return target;
    }

    private String hintMsg;

    /** The question the link asks before it is followed. */
    public UrlRecord setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
        return this;
    }

    public String getHintMsg() {
        return hintMsg;
    }

    public UrlRecord setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static Builder builder(String site) {
        return new Builder(site);
    }

    /** Makes a link from its site and parameters. */
    public static class Builder {
        private final UrlRecord url;

        public Builder(String site) {
            url = new UrlRecord().setSite(site);
        }

        public Builder put(String key, String value) {
            url.putParam(key, value);
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }

    public String getUrl() {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        String link = site != null && site.contains("?") ? "&" : "?";
        for (var entry : params.entrySet()) {
            sb.append(link).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            link = "&";
        }
        return sb.toString();
    }
}
