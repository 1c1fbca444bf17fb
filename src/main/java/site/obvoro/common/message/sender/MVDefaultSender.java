/*
 * Each call to send writes one message row: it opens s_message only so that it can append to it,
 * then fills in the recipient, subject, content, sender and time, and posts. The constructor's
 * three values are final, so each further send call appends another row.
 */
package site.obvoro.common.message.sender;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;

/** A message to a user, kept in the message table (s_message) under the user's company until read. */
public class MVDefaultSender {
    private final String userCode;
    private final String subject;
    private final String content;

    public MVDefaultSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        this.content = content;
    }

    public void send(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from s_message");
        query.setMaximum(0);
        query.open();
        query.append();
        // The row is filed under the recipient's company, taken from the user cache; when the
        // cache has no such user, the sender's company from the handle is used instead.
        query.setValue("CorpNo_", UserList.build().get(userCode).map(UserInfoEntity::getCorpNo_).orElse(handle.getCorpNo()));
        query.setValue("UserCode_", userCode);
        query.setValue("Subject_", subject);
        query.setValue("Content_", content);
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime().toString());
        query.post();
    }
}
