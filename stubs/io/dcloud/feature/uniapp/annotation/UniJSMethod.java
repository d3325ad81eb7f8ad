// Stand-in for uni-app's runtime (io.dcloud.feature.uniapp), which no registry serves: marks the
// methods a page may call; uiThread tells the runtime which thread to call them on.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
