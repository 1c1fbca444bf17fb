package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/** An edit form whose labels stand above their inputs. */
public class UIFormVertical extends UIFormHorizontal {

    public UIFormVertical(UIComponent owner) {
        super(owner, null);
        setCssClass("vertical");
    }
}
