package site.obvoro.common.custom;

import cn.cerc.mis.client.ServiceSign;

/** The signs of the customised services that the module calls, one holder a service. */
public class CustomServices {

    public static class Svr184009Template {
        public static final ServiceSign search = new ServiceSign("Svr184009Template.search");
    }
}
