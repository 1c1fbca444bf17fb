// Stand-in for the framework: what a form's method gives back; it writes itself to the response.
package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.ServletException;

public interface IPage {

    IForm getForm();

    /** Writes the page to the form's response; gives back text to write instead, or null. */
    String execute() throws ServletException, IOException;
}
