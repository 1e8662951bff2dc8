// Stand-in server: java.util.logging output as "[LEVEL] [Plugin] text" lines (plus any stack trace) on the
// server's output stream.
package org.bukkit.craftbukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class ServerLog extends Handler {
    private final CraftServer server;
    private final String prefix;

    private ServerLog(CraftServer server, String prefix) {
        this.server = server;
        this.prefix = prefix;
    }

    /** A logger whose lines go to the server's output, tagged "[name]" when name is not null. */
    static Logger create(CraftServer server, String tag) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new ServerLog(server, tag == null ? "" : "[" + tag + "] "));
        return logger;
    }

    @Override
    public void publish(LogRecord record) {
        String message = record.getMessage();
        if (record.getParameters() != null && record.getParameters().length > 0) {
            try {
                message = java.text.MessageFormat.format(message, record.getParameters());
            } catch (IllegalArgumentException ignored) {
                // keep the raw message
            }
        }
        StringBuilder line = new StringBuilder("[").append(record.getLevel().getName()).append("] ").append(prefix).append(message);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
        }
        server.print(line.toString());
    }

    @Override public void flush() { }
    @Override public void close() { }
}
