/*
 * Names experience types as string constants, with the annotation kept in source only.
 */
package is.leap.android.core.contract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AUIExperienceType {
    String ASSIST = "assist";
    String FLOW = "flow";
    String DISCOVERY = "discovery";
}
