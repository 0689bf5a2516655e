// Stand-in for ARouter's @Route (com.alibaba.android.arouter, served api finds routes by scanning
// dex files, which finds nothing on the JVM): own code. Kept at run time: the stand-in router reads
// it from the manifest's activities.
package com.alibaba.android.arouter.facade.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Route {
    /** Route path, e.g. "/room/main". */
    String path();
}
