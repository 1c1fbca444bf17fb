// Stand-in for the framework: the sign of one service method ("Name.method"); each call gives
// back a new sign that holds what went in and what came out.
package cn.cerc.mis.client;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.LocalService;

public class ServiceSign {
    private static final HttpClient client = HttpClient.newHttpClient();
    private final String id;
    private DataSet dataIn;
    private DataSet dataOut;
    private IHandle handle;

    private static final java.util.Map<String, String> exports = new java.util.concurrent.ConcurrentHashMap<>();

    /** The key under which the input of this call is kept, so an export or a print can run it again. */
    public String getExportKey() {
        String key = saveExport(dataIn == null ? new DataSet() : dataIn);
        // Also kept for the user in the memory buffer, where pages read it back by the key
        if (handle != null)
            new cn.cerc.mis.other.MemoryBuffer(cn.cerc.mis.core.SystemBuffer.User.ExportKey, handle.getUserCode(), key)
                    .setValue("data", exports.get(key));
        return key;
    }

    /** Keeps the input of a call under a new key, which it gives back. */
    public static String saveExport(DataSet dataIn) {
        String key = java.util.UUID.randomUUID().toString().replace("-", "");
        exports.put(key, dataIn.json());
        return key;
    }

    /** The input kept under the export key, or null. */
    public static DataSet getExportDataIn(String key) {
        String json = key == null ? null : exports.get(key);
        return json == null ? null : DataSet.fromJson(json);
    }

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callLocal(handle, dataIn);
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.dataIn = dataIn;
        result.handle = handle;
        result.dataOut = LocalService.call(handle, id, dataIn);
        return result;
    }

    public ServiceSign callRemote(IRemoteToken token) {
        return callRemote(token, new DataSet());
    }

    public ServiceSign callRemote(IRemoteToken token, DataRow headIn) {
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return callRemote(token, dataIn);
    }

    /**
     * Posts the call to the service address of the settings, as the token's company; the company of
     * the caller goes with it (X-Caller-Corp-No), as a signed-in token would tell it.
     */
    public ServiceSign callRemote(IRemoteToken token, DataSet dataIn) {
        ServiceSign result = new ServiceSign(id);
        result.dataIn = dataIn;
        String url = ServerConfig.getProperty("remote.url") + id;
        String caller = token.getHandle() == null ? token.getCorpNo() : token.getHandle().getCorpNo();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("X-Corp-No", token.getCorpNo())
                .header("X-Caller-Corp-No", caller)
                .POST(HttpRequest.BodyPublishers.ofString(dataIn.json(), StandardCharsets.UTF_8)).build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            result.dataOut = DataSet.fromJson(response.body());
        } catch (IOException e) {
            result.dataOut = new DataSet().setError().setMessage(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.dataOut = new DataSet().setError().setMessage(e.getMessage());
        }
        return result;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut == null ? null : dataOut.message();
    }

    public boolean isOk() {
        return dataOut != null && dataOut.isOk();
    }

    public boolean isFail() {
        return !isOk();
    }

    /** Fails: hands the message on. */
    public boolean isFail(java.util.function.Consumer<String> onFail) {
        if (isFail())
            onFail.accept(message());
        return isFail();
    }

    public ServiceSign isOkElseThrow() throws ServiceExecuteException {
        if (isFail())
            throw new ServiceExecuteException(message());
        return this;
    }

    public DataSet getDataOutElseThrow() throws ServiceExecuteException {
        return isOkElseThrow().dataOut();
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        return isOkElseThrow().dataOut().head();
    }

    /** Prints the holder source of a service: one sign a public method. */
    public static void buildSourceCode(Class<?> clazz) {
        StringBuilder sb = new StringBuilder();
        sb.append("    public static class ").append(clazz.getSimpleName()).append(" {\n");
        for (Method method : clazz.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()))
                continue;
            sb.append(String.format("        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                    method.getName(), clazz.getSimpleName(), method.getName()));
        }
        sb.append("    }\n");
        System.out.print(sb);
    }
}
