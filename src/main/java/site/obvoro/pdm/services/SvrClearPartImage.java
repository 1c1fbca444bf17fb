/*
 * Removes image references that no longer point to a stored file from each part's document store
 * record. The service pages through the company's PartInfo rows in blocks of 1000 ordered by
 * Code_. For each part it loads the matching record, drops main and other image entries whose file
 * is not found in GridFS storage, and saves the record. It then passes the remaining image count
 * to the part-info file-count service. main is a standalone demonstration of removing an entry
 * from a list obtained through assignList.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.queue.TaskHandle;

import com.mongodb.client.gridfs.model.GridFSFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.pdm.PdmServices;

@Component
@Description("清理无效图片")
public class SvrClearPartImage extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    public static void main(String[] args) {
        MongoQuery dataSet = new MongoQuery(new TaskHandle());
        dataSet.append().setValue("list", new ArrayList<>(List.of("text1", "text2")));
        System.out.println("修改前：" + dataSet.json());
        dataSet.assignList("list").removeIf(text -> "text1".equals(text));
        System.out.println("修改后：" + dataSet.json());
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        // i is the page index. The loop ends after a page returns no rows or once page index 200
        // has been processed. That allows up to 201 pages, or at most 201,000 parts.
        int i = 0, size = 0;
        do {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "PartInfo");
            ds.add("where CorpNo_='%s'", handle.getCorpNo());
            ds.add("order by Code_");
            // The offset advances 1000 rows per page; page 3, for example, starts at row 3000.
            ds.setMaximum(1000).sql().setOffset(i * 1000);
            ds.openReadonly();
            ds.first();
            while (ds.fetch()) {
                clearImage(handle, ds.getString("Code_"));
            }
            i++;
            size = ds.size();
        } while (size > 0 && i <= 200);
        return new DataSet().setOk();
    }

    private void clearImage(IHandle handle, String partCode) {
        MongoQuery query = new MongoQuery(handle);
        query.add("select * from %s", MongoTable.getPartInfo());
        query.add("where corpNo_='%s' and partCode_='%s'", handle.getCorpNo(), partCode);
        query.open();
        // Parts without a record in the document store are skipped.
        if (!query.eof()) {
            query.edit();
            List<Object> mainImages = query.assignList("mainImages_");
            // Each stored entry is UTF-8 decoded before the existence check; when the file is
            // missing, the stored entry itself is removed from the list.
            mainImages.removeIf(image -> notExistFile(Utils.decode(image.toString(), StandardCharsets.UTF_8)));

            List<Object> otherImages = query.assignList("otherImages_");
            otherImages.removeIf(image -> notExistFile(Utils.decode(image.toString(), StandardCharsets.UTF_8)));

            // Saves both trimmed lists back to the record in one post.
            query.post();

            // The surviving image count is sent as Value_, together with the part code and
            // UpdateTotal set to true.
            double size = mainImages.size() + otherImages.size();
            PdmServices.TAppPartInfo.UpdateFileNum.callLocal(handle,
                    DataRow.of("Code_", query.getString("partCode_"), "Value_", size, "UpdateTotal", true));
        }
    }

    private boolean notExistFile(String name) {
        String fileName = name;
        // A full URL is reduced to its child path when getChildUrl finds one; otherwise the URL is
        // looked up as given.
        if (fileName.startsWith("http")) {
            Optional<String> childUrl = MongoOSS.getChildUrl(fileName);
            if (childUrl.isPresent()) {
                fileName = childUrl.get();
            }
        }
        // File names are looked up with a leading slash, so "img/a.png" is searched as
        // "/img/a.png".
        if (!fileName.startsWith("/")) {
            fileName = "/" + fileName;
        }
        Optional<GridFSFile> result = MongoOSS.findByName(fileName);
        // Returns true when no file of that name exists, which causes the entry to be removed.
        return result.isEmpty();
    }
}
