package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;

/** The base of the program's web forms. */
public abstract class CustomForm extends AbstractForm {
}
