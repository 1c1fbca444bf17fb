package site.obvoro.common.core.other;

/** An address outside the program; one given without its scheme is taken as http. */
public class ExternalUrl {
    private final String url;

    public ExternalUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url : "http://" + url;
    }
}
