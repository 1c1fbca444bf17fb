// Stand-in for the framework: the device of the request.
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;

public class AppClient {
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    /** A phone, by the user agent. */
    public boolean isPhone() {
        String agent = request == null ? null : request.getHeader("User-Agent");
        return agent != null && (agent.contains("Mobile") || agent.contains("Android") || agent.contains("iPhone"));
    }
}
