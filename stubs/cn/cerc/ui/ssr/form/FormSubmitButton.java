// Stand-in for the framework: the search button of a search form, placed among its items.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrBlock;

public class FormSubmitButton extends SsrBlock {
}
