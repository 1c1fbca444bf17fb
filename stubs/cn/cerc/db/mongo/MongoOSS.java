// Stand-in for the framework: file storage (OSS) in GridFS on the program's Mongo database. Files
// are named by their path ("/corp/product/..."); their address is the oss.site setting plus that path.
package cn.cerc.db.mongo;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import cn.cerc.db.core.ServerConfig;

public class MongoOSS {

    public static GridFSBucket bucket() {
        return GridFSBuckets.create(MongoConfig.database());
    }

    /** The address the stored files are served at. */
    public static String site() {
        return ServerConfig.getProperty("oss.site", "/files");
    }

    /** The path of a file address under the site, e.g. "http://site/files/a/b.jpg" gives "/a/b.jpg". */
    public static Optional<String> getChildUrl(String url) {
        String site = site();
        if (url != null && url.startsWith(site + "/"))
            return Optional.of(url.substring(site.length()));
        return Optional.empty();
    }

    private static String path(String name) {
        String path = getChildUrl(name).orElse(name);
        return path.startsWith("/") ? path : "/" + path;
    }

    /** Stores the file under the name (replacing one of that name) and gives its address. */
    public static String upload(String name, InputStream in, Map<String, String> metadata) {
        delete(name);
        GridFSUploadOptions options = new GridFSUploadOptions();
        if (metadata != null)
            options.metadata(new Document(metadata));
        bucket().uploadFromStream(path(name), in, options);
        return site() + path(name);
    }

    public static Optional<GridFSFile> findByName(String name) {
        return Optional.ofNullable(bucket().find(Filters.eq("filename", path(name))).first());
    }

    /** Deletes the file that the name or address points at, if it stands. */
    public static void delete(String name) {
        GridFSBucket bucket = bucket();
        for (GridFSFile file : bucket.find(Filters.eq("filename", path(name))))
            bucket.delete(file.getId());
    }
}
