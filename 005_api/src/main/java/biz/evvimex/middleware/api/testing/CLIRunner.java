/*
 * Collects developer commands by reflection from the listed classes, taking the static methods
 * that carry @CLIDevCommand. Run without arguments, it prints their usage. Otherwise it runs the
 * one whose name and argument count fit. Before invoking, it reloads the stored target system
 * configurations and sets a root-user session on the directory's thread context. It then turns
 * each text argument into its parameter's type through convert. Every path ends in System.exit: 0
 * after listing or success, 1 after a lookup, conversion or command failure.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.connector.controller.MigrationHelper;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.DirectoryMaintenance;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs the developer CLI commands (static methods annotated with @CLIDevCommand).
 * usage: CLIRunner                 lists the commands
 *        CLIRunner command args... runs one command, then exits (0 = done, 1 = error)
 **/
public class CLIRunner
{
	/**
	 * Only methods declared directly in these classes are searched, not inherited ones, so a new
	 * command class must be added here to be found.
	 */
	private static final Class<?>[] COMMAND_CLASSES = {
		AdminTests.class, AXFTreeCalendarTests.class, AXFTreeContactTests.class, AXFTreeEmailTests.class,
		CalendarTests.class, CLIAPIMethods.class, ContactsTests.class, EAWTests.class, EmailTests.class,
		MiscTests.class, OnboardingTests.class, PreferencesControllerTests.class, TestUtils.class,
		DirectoryMaintenance.class };

	public static void main(String[] args)
	{
		List<Method> commands = new ArrayList<Method>();
		for (Class<?> clazz : COMMAND_CLASSES)
			for (Method m : clazz.getDeclaredMethods())
				if (m.isAnnotationPresent(CLIDevCommand.class) && Modifier.isStatic(m.getModifiers()))
					commands.add(m);

		if (args.length == 0)
		{
			System.out.println("usage: CLIRunner <command> [args...]  (\"null\" passes null)");
			for (Method m : commands)
				System.out.println(usage(m) + "\n\t" + m.getAnnotation(CLIDevCommand.class).description()
						+ " [" + m.getDeclaringClass().getSimpleName() + "]");
			System.exit(0);
		}

		Method command = null;
		boolean nameFound = false;
		for (Method m : commands)
		{
			if (!name(m).equals(args[0]))
				continue;
			nameFound = true;
			int paramCount = m.getParameterTypes().length;
			// Overloads that share a name are tried in the order reflection returns them, which is
			// not guaranteed, and the first whose arity fits wins. For varargs, all fixed
			// parameters must be given and the array may be empty. With (String, int...)
			// paramCount is 2, so both "cmd a" (1 argument) and "cmd a 1 2" (3 arguments) pass the
			// test against 1.
			if (m.isVarArgs() ? args.length - 1 >= paramCount - 1 : args.length - 1 == paramCount)
			{
				command = m;
				break;
			}
		}
		if (command == null)
		{
			// nameFound tells a known name with no fitting overload apart from an unknown name;
			// the usage lines printed after it cover every overload of that name.
			System.err.println(nameFound ? "wrong argument count for " + args[0] : "unknown command: " + args[0]);
			for (Method m : commands)
				if (name(m).equals(args[0]))
					System.err.println("usage: " + usage(m));
			System.exit(1);
		}

		try
		{
			// Runs before argument conversion, so a failure here also ends in the Throwable branch
			// with exit code 1.
			MigrationHelper.reloadStoredTargetSystemConfigurations(DirectoryData.SingletonInstance);
			// commands that write (audit log, created-by) need a session: the root user's, as the commands that set one use
			DirectoryData.SingletonInstance.setThreadContext(new WebServiceSession(DirectoryData.SingletonInstance.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full));
			Class<?>[] types = command.getParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				if (command.isVarArgs() && i == types.length - 1)
				{
					Class<?> itemType = types[i].getComponentType();
					// The varargs array takes every argument past the fixed ones. With 4 args and
					// the array at i = 1, its length is 4 - 1 - 1 = 2, filled from args[2] and
					// args[3].
					Object rest = Array.newInstance(itemType, args.length - 1 - i);
					for (int j = 0; j < Array.getLength(rest); j++)
						Array.set(rest, j, convert(args[1 + i + j], itemType));
					values[i] = rest;
				}
				else
					values[i] = convert(args[1 + i], types[i]);
			}
			// setAccessible lets non-public commands run; invoke gets null as its target because
			// every collected method is static.
			command.setAccessible(true);
			command.invoke(null, values);
		}
		catch (IllegalArgumentException ex)
		{
			// Reached through NumberFormatException from int or long parsing, unknown enum
			// constants, unsupported types in convert, and invoke rejecting the values. Exceptions
			// thrown by the command itself arrive as InvocationTargetException instead.
			System.err.println("bad argument for " + args[0] + ": " + ex.getMessage() + "\nusage: " + usage(command));
			System.exit(1);
		}
		catch (InvocationTargetException ex)
		{
			// Printing the cause shows the command's own stack trace rather than the reflection
			// wrapper's.
			ex.getCause().printStackTrace();
			System.exit(1);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		// WAMP/DB threads would keep the JVM alive
		System.exit(0);
	}

	private static String name(Method m)
	{
		// An empty commandName falls back to the Java method name.
		String commandName = m.getAnnotation(CLIDevCommand.class).commandName();
		return commandName.isEmpty() ? m.getName() : commandName;
	}

	private static String usage(Method m)
	{
		StringBuilder sb = new StringBuilder(name(m));
		Class<?>[] types = m.getParameterTypes();
		Annotation[][] annotations = m.getParameterAnnotations();
		for (int i = 0; i < types.length; i++)
		{
			// For the varargs parameter the element type is shown, and the type != types[i] test
			// below then appends "...". A String parameter with @CLIDevName("to") prints " <to>";
			// an unnamed int varargs prints " <int...>".
			Class<?> type = m.isVarArgs() && i == types.length - 1 ? types[i].getComponentType() : types[i];
			String paramName = type.getSimpleName();
			for (Annotation a : annotations[i])
				if (a instanceof CLIDevName)
					paramName = ((CLIDevName) a).value();
			sb.append(" <").append(paramName).append(type != types[i] ? "...>" : ">");
		}
		return sb.toString();
	}

	/**
	 * Converts one argument; a number that does not parse becomes null for Integer/Long
	 * (the commands report "not a number" themselves), else it is an IllegalArgumentException.
	 **/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String arg, Class<?> type)
	{
		// The literal "null" becomes null only for object types. For primitives it falls through,
		// so int and long parsing throws and boolean reads it as false.
		if ("null".equals(arg) && !type.isPrimitive())
			return null;
		if (type == String.class)
			return arg;
		if (type == int.class)
			return Integer.parseInt(arg);
		if (type == long.class)
			return Long.parseLong(arg);
		// Boolean.parseBoolean never fails: anything but a case-insensitive "true" gives false, so
		// "yes" becomes false.
		if (type == boolean.class || type == Boolean.class)
			return Boolean.parseBoolean(arg);
		// The name must match a constant exactly, case included, or valueOf throws
		// IllegalArgumentException.
		if (type.isEnum())
			return Enum.valueOf((Class<? extends Enum>) type, arg);
		try
		{
			if (type == Integer.class)
				return Integer.valueOf(arg);
			if (type == Long.class)
				return Long.valueOf(arg);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
		// Any other parameter type, such as double or a custom class, ends here, and main reports
		// it as a bad argument.
		throw new IllegalArgumentException("unsupported parameter type " + type.getName());
	}
}
