package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/** An edit form whose labels stand above their inputs. */
public class UIFormVertical extends UIFormBase {

    public UIFormVertical(UIComponent owner) {
        super(owner, null);
        setCssClass("vertical");
    }

    /** Reads the posted fields into the record when the form was posted; gives the value of its button, else null. */
    public String readAll() {
        return readSubmit();
    }
}
