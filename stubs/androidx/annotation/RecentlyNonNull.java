// Stand-in: the annotation that the ad SDK's interfaces carry; no registry serves it. It only marks.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
