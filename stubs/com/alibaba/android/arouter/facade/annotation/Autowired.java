// Stand-in for ARouter's @Autowired (com.alibaba.android.arouter, not usable on the JVM: see
// launcher/ARouter.java): own code. Kept at run time: the stand-in router reads the field types
// to type the route's extras and injects fields that have no hand-written injector.
package com.alibaba.android.arouter.facade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Autowired {
    /** Extra key; empty means the field's name. */
    String name() default "";
}
