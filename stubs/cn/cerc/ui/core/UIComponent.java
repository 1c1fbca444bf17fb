// Stand-in for the framework: a part of a page that holds other parts and writes itself as HTML.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UIComponent implements Iterable<UIComponent> {
    private static int counter = 0;
    private UIComponent owner;
    private final List<UIComponent> components = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private String rootLabel;
    private String id;
    private String cssClass;
    private boolean visible = true;

    public UIComponent() {
    }

    public UIComponent(UIComponent owner) {
        setOwner(owner);
    }

    public UIComponent setOwner(UIComponent owner) {
        if (this.owner != null)
            this.owner.components.remove(this);
        this.owner = owner;
        if (owner != null)
            owner.components.add(this);
        return this;
    }

    public UIComponent getOwner() {
        return owner;
    }

    public List<UIComponent> getComponents() {
        return components;
    }

    public UIComponent addComponent(UIComponent child) {
        child.setOwner(this);
        return this;
    }

    /** Takes the child out of this component. */
    public UIComponent remove(UIComponent child) {
        if (components.remove(child))
            child.owner = null;
        return this;
    }

    @Override
    public Iterator<UIComponent> iterator() {
        return new ArrayList<>(components).iterator();
    }

    public String getRootLabel() {
        return rootLabel;
    }

    public UIComponent setRootLabel(String rootLabel) {
        this.rootLabel = rootLabel;
        return this;
    }

    public String getId() {
        return id;
    }

    /** The id, made up once when none was set. */
    public String getOrCreateId() {
        if (id == null)
            id = "c" + (++counter);
        return id;
    }

    public UIComponent setId(String id) {
        this.id = id;
        return this;
    }

    public String getCssClass() {
        return cssClass;
    }

    public UIComponent setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    public UIComponent setCssProperty(String key, Object value) {
        props.put(key, value);
        return this;
    }

    public Object getCssProperty(String key) {
        return props.get(key);
    }

    public boolean isVisible() {
        return visible;
    }

    public UIComponent setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    protected void beginOutput(HtmlWriter html) {
        html.print("<" + rootLabel);
        if (id != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(id));
        if (cssClass != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(cssClass));
        for (var entry : props.entrySet())
            html.print(" %s=\"%s\"", entry.getKey(), HtmlWriter.escape(entry.getValue()));
        html.print(">");
    }

    protected void endOutput(HtmlWriter html) {
        html.print("</" + rootLabel + ">");
    }

    public void output(HtmlWriter html) {
        if (!visible)
            return;
        if (rootLabel != null)
            beginOutput(html);
        for (UIComponent child : components)
            child.output(html);
        if (rootLabel != null)
            endOutput(html);
    }

    public String toHtml() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    @Override
    public String toString() {
        return toHtml();
    }
}
