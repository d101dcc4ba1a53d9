// Stand-in for the uni-app host class: marks a module method that a page's JS calls.
package io.dcloud.feature.uniapp.annotation;

public @interface UniJSMethod {
    boolean uiThread() default true;
}
