// Stand-in for the framework: the in-process queue that the program consumes itself, one message
// at a time in order, each as the company and user that sent it.
package cn.cerc.mis.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;

public class LocalQueue {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "local-queue");
        thread.setDaemon(true);
        return thread;
    });

    public static void send(IHandle sender, Consumer<IHandle> task) {
        var session = sender.getSession();
        send(session.getCorpNo(), session.getUserCode(), session.getUserName(), task);
    }

    /** Queues the task to run as that company and user. */
    public static void send(String corpNo, String userCode, String userName, Consumer<IHandle> task) {
        executor.submit(() -> {
            try (TaskHandle handle = new TaskHandle(corpNo, userCode, userName)) {
                task.accept(handle);
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(LocalQueue.class).error(e.getMessage(), e);
            }
        });
    }
}
