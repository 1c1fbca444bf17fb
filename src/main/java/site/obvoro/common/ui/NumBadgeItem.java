package site.obvoro.common.ui;

import cn.cerc.ui.core.UrlRecord;

/** A link with a count beside its name, e.g. "上传文件 (2)". */
public class NumBadgeItem extends UrlRecord {
    private final String id;
    private final int num;

    public NumBadgeItem(String id, int num) {
        this.id = id;
        this.num = num;
    }

    public String getId() {
        return id;
    }

    @Override
    public NumBadgeItem setSite(String site) {
        super.setSite(site);
        return this;
    }

    @Override
    public NumBadgeItem putParam(String key, String value) {
        super.putParam(key, value);
        return this;
    }

    /** The count shows in the link's text, so the page needs no script for it. */
    public NumBadgeItem addScriptCode(UICustomPage page) {
        return this;
    }

    @Override
    public String getName() {
        return String.format("%s (%d)", super.getName(), num);
    }
}
