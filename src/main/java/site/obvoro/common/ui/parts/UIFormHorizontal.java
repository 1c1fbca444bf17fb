package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

/** An edit form: one input a field, posted back by one of its buttons. */
public class UIFormHorizontal extends UIFormBase {

    /** A form whose request is that of the page that holds it. */
    public UIFormHorizontal(UIComponent owner) {
        this(owner, null);
    }

    public UIFormHorizontal(UIComponent owner, HttpServletRequest request) {
        super(owner, request);
    }

    /**
     * Reads the posted fields into the record; gives the button of the form that was posted, else
     * one of the value posted by the page's script (opera), else null.
     */
    public ButtonField readAll() {
        String submit = readSubmit();
        HttpServletRequest request = request();
        for (UIComponent item : getButtons())
            if (item instanceof ButtonField button && button.isPosted(request))
                return button;
        return submit == null ? null : new ButtonField(null, submit, "opera", submit);
    }
}
