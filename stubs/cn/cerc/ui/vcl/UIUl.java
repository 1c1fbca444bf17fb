// Stand-in for the framework: a list; each item's text is written as given (HTML).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    public UILi addItem() {
        return new UILi(this);
    }

    public static class UILi extends UIComponent {
        private String text = "";

        public UILi(UIComponent owner) {
            super(owner);
            setRootLabel("li");
        }

        public UILi setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        public void output(HtmlWriter html) {
            beginOutput(html);
            html.print(text);
            endOutput(html);
        }
    }
}
