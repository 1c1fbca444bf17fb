// Stand-in for the framework: a service call put on the program's own queue. The queue runs it
// later, in order, as the same company and user, and sends its outcome to the user who queued it
// as a message.
package cn.cerc.mis.queue;

import java.util.UUID;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.LocalService;
import site.obvoro.common.message.sender.MVDefaultSender;

public class AsyncService {
    private final IHandle handle;
    private String service;
    private String subject = "";
    private String corpNo;
    private String userCode;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public AsyncService(IHandle handle) {
        this.handle = handle;
    }

    public AsyncService(IHandle handle, ServiceSign sign) {
        this(handle);
        setSign(sign);
    }

    public AsyncService setSign(ServiceSign sign) {
        this.service = sign.id();
        return this;
    }

    /** The company the task runs as (the sender's when none is set). */
    public AsyncService setCorpNo(String corpNo) {
        this.corpNo = corpNo;
        return this;
    }

    /** The user the task runs as (the sender's when none is set). */
    public AsyncService setUserCode(String userCode) {
        this.userCode = userCode;
        return this;
    }

    public AsyncService setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut.message();
    }

    /** Queues the call; the head of dataOut gives its message id (_msgId_). */
    public boolean exec() {
        String msgId = UUID.randomUUID().toString().replace("-", "");
        DataSet input = DataSet.fromJson(dataIn.json());
        String target = service;
        String title = subject;
        var session = handle.getSession();
        String sender = session.getUserCode();
        LocalQueue.send(corpNo != null ? corpNo : session.getCorpNo(), userCode != null ? userCode : session.getUserCode(),
                session.getUserName(), task -> {
                    DataSet out = LocalService.call(task, target, input);
                    String outcome = out.isOk() ? "处理完成" : "处理失败";
                    new MVDefaultSender(sender, title, Utils.isEmpty(out.message()) ? outcome : outcome + "：" + out.message())
                            .send(task);
                });
        dataOut = new DataSet().setOk().setMessage(subject + "：已提交后台处理");
        dataOut.head().setValue("_msgId_", msgId);
        return true;
    }
}
