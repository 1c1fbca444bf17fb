// Stand-in for the framework: a phone block of a title and a button.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;

public class Block116 extends UIComponent {
    private final UILabel title;
    private final Button button;

    public Block116(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block116");
        title = new UILabel(this);
        button = new Button(this);
    }

    public UILabel getTitle() {
        return title;
    }

    public Button getButton() {
        return button;
    }

    public static class Button extends UIComponent {
        private String text = "";
        private String onclick = "";

        Button(UIComponent owner) {
            super(owner);
        }

        public Button setText(String text) {
            this.text = text;
            return this;
        }

        public Button setOnclick(String onclick) {
            this.onclick = onclick;
            return this;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<button type=\"button\" onclick=\"%s\">%s</button>", HtmlWriter.escape(onclick),
                    HtmlWriter.escape(text));
        }
    }
}
