// Stand-in for the framework: the processing that the file store applies to a picture it serves
// (a resize); the store of this program serves the stored file as it is, so the address stays.
package cn.cerc.ui.other;

public class AliyunOssProcess {

    /** The address of the processed picture. */
    public String apply(String url) {
        return url;
    }
}
