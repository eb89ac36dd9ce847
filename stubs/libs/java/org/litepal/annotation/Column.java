// Stand-in for LitePal (org.litepal.annotation.Column): per-field column options of a model.
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** false makes the column NOT NULL when its table is created. */
    boolean nullable() default true;
}
