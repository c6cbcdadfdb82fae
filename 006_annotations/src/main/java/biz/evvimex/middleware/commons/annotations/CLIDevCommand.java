/*
 * Marks methods as CLI commands; runtime retention lets reflection read these values while the
 * program runs.
 */
package biz.evvimex.middleware.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking methods as CLI commands
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface CLIDevCommand {

	// Required, since it has no default.
	String description();

	// Empty string when omitted.
	String commandName() default "";
}
