package biz.evvimex.middleware.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for defining parameters name for CLI commands
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER })
public @interface CLIDevName {

	// Required, as there is no default; RUNTIME retention keeps it readable by reflection.
	String value();
}
