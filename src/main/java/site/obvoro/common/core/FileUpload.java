package site.obvoro.common.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.core.AbstractForm;

/**
 * The fields and files a form posts (multipart or plain): the named fields are read once, the
 * files are stored by upload() in the file storage, under the folder, when their type is allowed.
 */
public class FileUpload {
    private final HttpServletRequest request;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, List<FileItem>> files = new LinkedHashMap<>();
    private final Map<String, List<FileInfo>> stored = new HashMap<>();
    private List<String> fieldNames = new ArrayList<>();
    private List<String> fileTypes = new ArrayList<>();
    private String folderName = "";
    private boolean parsed;

    /** A stored file: its name as posted and its address in the storage. */
    public static class FileInfo {
        private final String name;
        private final String address;

        public FileInfo(String name, String address) {
            this.name = name;
            this.address = address;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    public FileUpload(AbstractForm form) {
        this.request = form.getRequest();
    }

    public void setFieldName(String... names) {
        this.fieldNames = Arrays.asList(names);
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /** The extensions (".jpg", ...) the files may have. */
    public void setFileType(String... types) {
        this.fileTypes = Arrays.asList(types);
    }

    /** The posted value of the field, null when it was not posted. */
    public String getValue(String field) throws FileUploadException {
        parse();
        return values.get(field);
    }

    private void parse() throws FileUploadException {
        if (parsed)
            return;
        parsed = true;
        if (!ServletFileUpload.isMultipartContent(request)) {
            for (String name : fieldNames)
                values.put(name, request.getParameter(name));
            return;
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        for (FileItem item : upload.parseRequest(request)) {
            if (item.isFormField()) {
                try {
                    values.put(item.getFieldName(), item.getString("UTF-8"));
                } catch (IOException e) {
                    throw new FileUploadException(e.getMessage(), e);
                }
            } else if (item.getName() != null && !item.getName().isEmpty() && item.getSize() > 0)
                files.computeIfAbsent(item.getFieldName(), k -> new ArrayList<>()).add(item);
        }
    }

    /** Stores the posted files; a file of a type not allowed stops it with an error. */
    public void upload() throws FileUploadException, IOException {
        parse();
        for (List<FileItem> items : files.values())
            for (FileItem item : items)
                if (!fileTypes.isEmpty() && fileTypes.stream().noneMatch(type -> item.getName().toLowerCase().endsWith(type)))
                    throw new FileUploadException("不允许上传此类型的文件：" + item.getName());
        for (Map.Entry<String, List<FileItem>> entry : files.entrySet()) {
            List<FileInfo> list = new ArrayList<>();
            for (FileItem item : entry.getValue()) {
                String name = item.getName().replaceAll(".*[/\\\\]", "");
                try (InputStream in = item.getInputStream()) {
                    list.add(new FileInfo(name, MongoOSS.upload(folderName + "/" + name, in, null)));
                }
            }
            stored.put(entry.getKey(), list);
        }
    }

    /** The stored files of the field, null when none was posted. */
    public List<FileInfo> getFileList(String field) {
        return stored.get(field);
    }
}
