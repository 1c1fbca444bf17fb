// Stand-in for the framework: a head field that a service method needs; LocalService refuses a
// call without it.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    /** The fields of the head. */
    String[] value();

    /** The field's name in the message. */
    String name() default "";

    /** The message of a call without it; made from the name when empty. */
    String message() default "";
}
