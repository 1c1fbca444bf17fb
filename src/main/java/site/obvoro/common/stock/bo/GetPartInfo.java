package site.obvoro.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/** Looks up the parts of the company, each read once. */
public class GetPartInfo {
    private final IHandle handle;
    private final Map<String, PartinfoEntity> items = new HashMap<>();

    public GetPartInfo(IHandle handle) {
        this.handle = handle;
    }

    public PartinfoEntity lookup(String partCode) throws PartNotFindException {
        PartinfoEntity item = items.get(partCode);
        if (item == null) {
            item = EntityQuery.findOne(handle, PartinfoEntity.class, partCode)
                    .orElseThrow(() -> new PartNotFindException(partCode));
            items.put(partCode, item);
        }
        return item;
    }
}
