// Stand-in for the framework: the service and the export key of a query, for the pages that
// export or print its records.
package cn.cerc.ui.page;

public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
