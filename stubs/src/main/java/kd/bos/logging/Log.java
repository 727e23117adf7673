/*
 * Stand-in for the host platform's log, not its code: prints to standard error, "{}" filled from
 * the arguments; a trailing exception is printed after the text.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        print("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        print("WARN", message, args);
    }

    public void error(String message, Object... args) {
        print("ERROR", message, args);
    }

    private void print(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder(level).append(' ').append(name).append(" - ");
        int arg = 0;
        int from = 0;
        for (int at = message.indexOf("{}"); at >= 0 && arg < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[arg++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        if (arg < args.length && args[args.length - 1] instanceof Throwable) {
            text.append(' ').append(args[args.length - 1]);
        }
        System.err.println(text);
    }
}
