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

    /** Reads the parts ahead of their lookup; a code of no part is left for lookup to report. */
    public void prepare(String... partCodes) {
        for (String partCode : partCodes) {
            if (!items.containsKey(partCode))
                EntityQuery.findOne(handle, PartinfoEntity.class, partCode).ifPresent(item -> items.put(partCode, item));
        }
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
