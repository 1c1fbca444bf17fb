// Stand-in for the framework: the base of the data that a queue carries (sent as JSON).
package cn.cerc.mis.queue;

public class CustomMessageData {
}
