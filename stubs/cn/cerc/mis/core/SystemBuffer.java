// Stand-in for the framework: the kinds of values the framework keeps in the memory buffer.
package cn.cerc.mis.core;

public class SystemBuffer {

    public enum User {
        /** The input of a service call, kept for its export (Excel, PDF). */
        ExportKey
    }
}
