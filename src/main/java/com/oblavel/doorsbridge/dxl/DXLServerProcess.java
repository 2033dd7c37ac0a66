package com.oblavel.doorsbridge.dxl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.naming.ServiceUnavailableException;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A DXL server process
 */
public class DXLServerProcess implements DXLConnection {

    public static final Logger logger = LogManager.getLogger(DXLServerProcess.class);
    public static final String PORT_ENV_VAR = "bridgePort";
    /**
     * Sent by test(); a live server answers with the value of its bridgePort variable, which
     * test() compares with the port.
     */
    public static final String TEST_COMMAND = "getenv \"" + PORT_ENV_VAR + "\"";
    public static final String SHUTDOWN_CMD = "shutdown";

    /** Collects and logs the output of a process stream */
    public class StreamReader extends Thread {

        private InputStream input;
        private Level level;
        private StringBuilder output;

        public StreamReader(InputStream input, Level level) {
            // The thread name reads like "user@DXLServerProcess:port-ErrorReader", so log lines
            // can be traced to one process.
            super(DXLServerProcess.this.toString() + (level == Level.ERROR ? "-ErrorReader" : "-OutputReader"));
            this.input = input;
            this.level = level;
            this.output = new StringBuilder();
        }

        public void run() {
            try {
                if (input != null) {
                    byte[] buf = new byte[1024];
                    int len;
                    while((len = input.read(buf)) != -1) {
                        String msg = new String(buf, 0, len);
                        if (level == Level.ERROR) { // only stderr is read back, by getError()
                            synchronized (output) {
                                output.append(msg);
                            }
                        }
                        logger.log(level, msg);
                    }
                }
            } catch (IOException ex) {
                logger.warn(getName(), ex);
            }
        }

        /**
         * Returns only what arrived since the previous call and clears the buffer, or null if
         * nothing arrived.
         */
        public String getOutput() {
            String result = null;
            synchronized (output) {
                if (output.length() > 0) {
                    result = output.toString();
                    output.delete(0, output.length());
                }
            }
            return result;
        }
    }

    /** Process of the DOORS Server (batch DOORS process executing only DXL scripts) */
    private Process process;
    /** Exit code if process already exited */
    private Integer exitCode;
    /** The DOORS user which started the process */
    private String user;
    /** The TCP port, the process is listening and accepting commands */
    private Integer port;
    /** DOORS server output log file */
    private File logFile;
    /** Temporary directory for this instance */
    private File tempDir;
    /** basic socket IO */
    private Socket socket;
    private BufferedWriter writer;
    private BufferedReader reader;
    private StreamReader stderr;
    /** last read position in the log file */
    private int logOffset;

    /**
     * Initializes the DXL server process, and waits for it to respond
     *
     * @param user the DOORS username used to start the server process
     * @param process the started DXL server process
     * @param port the initial port the process listens to
     * @param logFile DOORS server log file
     * @param tempDir temporary directory for this DXL server process
     *
     * @throws exception if process terminated before server accepted commands
     */
    public DXLServerProcess(final String user, final Process process, final Integer port, final File logFile, final File tempDir) throws Exception {
        this.process = process;
        this.user = user;
        this.port = port;
        this.logFile = logFile;
        this.tempDir = tempDir;
        // Both pipes are drained from the start, because a child process can block once an unread
        // pipe buffer fills. Only stderr is kept for getError().
        this.stderr = new StreamReader(process.getErrorStream(), Level.ERROR);
        this.stderr.start();
        StreamReader stdout = new StreamReader(process.getInputStream(), Level.INFO);
        stdout.start();
        boolean retry;
        int attempts = 0;
        do {
            retry = false;
            try {
                connect();
            } catch (IOException ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug((attempts+1) + ". connect failed", ex);
                }
                // Allows 51 connect attempts with 200 ms pauses, about 10 s in total. If the
                // process has already exited, alive() throws a login or service error instead of
                // the IOException.
                if (attempts++ < 50 && alive(user)) {
                    retry = true;
                    Thread.sleep(200);
                } else {
                    throw ex;
                }
            }
        } while(retry);
    }

    private void connect() throws IOException {
        // A null host connects to the loopback address. The 30 s read timeout is only a default,
        // because execute() sets its own for each command.
        socket = new Socket((String)null, port.intValue());
        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        socket.setSoTimeout(30000);
    }

    /**
     * Returns the log file text appended since the previous call (the whole file on the first
     * call), joined with any new stderr output. Returns null if neither has anything new.
     */
    protected String getError() {
        String errout = stderr.getOutput(), error = null;
        if (logFile.canRead() && logFile.length() > 0) {
            try {
                error = FileUtils.readFileToString(logFile, "UTF-8");
                int length = StringUtils.length(error);
                if (length > 0) {
                    if (logOffset > 0) {
                        if (length > logOffset) {
                            error = error.substring(logOffset).trim();
                        } else {
                            error = null;
                        }
                    }
                    // The offset counts decoded characters, not bytes. If the file did not grow,
                    // the result is null and the offset follows the current length.
                    logOffset = length;
                }
            } catch (IOException iox) {
                logger.warn("Reading log file \"" + logFile + "\" failed", iox);
            }
        }
        if (error == null) {
            error = errout;
        } else if (errout != null && !error.contains(errout)) {
            error += "\n" + errout;
        }
        return error;
    }

    /**
     * Never returns false: it returns true while the process runs, and throws once it has exited.
     * Exit code 0 is reported as a failed login and any other code as the service being
     * unavailable.
     */
    protected boolean alive(final String user) throws FailedLoginException, ServiceUnavailableException {
        try {
            exitCode = process.exitValue();
            if (logger.isInfoEnabled()) {
                logger.info(this + " died with exit code: " + exitCode);
            }
            String error = getError();
            if (exitCode.intValue() == 0) {
                throw new FailedLoginException(StringUtils.defaultString(error, "Invalid username/password"));
            } else {
                throw new ServiceUnavailableException(StringUtils.defaultString(error, "DOORS Client (DXL Server) startup aborted with exit code = "+exitCode+".\n Does the DOORS User \""+user+"\" have \"Edit DXL\" (in batch mode) permission ?"));
            }
        } catch (IllegalThreadStateException ix) {
            // process is alive
            if (logger.isDebugEnabled()) {
                logger.debug(this + " is alive");
            }
            return true;
        }
    }

    protected Process getProcess() {
        return process;
    }
    public String getUser() {
        return user;
    }
    public Integer getPort() {
        return port;
    }
    public File getLogFile() {
        return logFile;
    }
    public File getTempDir() {
        return tempDir;
    }

    /**
     * Executes a DXL command. If the statement timed out, the DXL server process is terminated.
     *
     * @param timeout timeout in ms
     * @param command DXL statement
     * @param args  command arguments
     *
     * @throws RuntimeException the command could not be executed
     * @throws SocketTimeoutException reading result timed out
     */
    @Override
    public String execute(final int timeout, final String command, final Object... args) throws Exception {
        if (StringUtils.isBlank(command)) {
            throw new IllegalArgumentException("Command must not be null, empty or blank");
        }
        // The command is a format string, so a literal percent sign in it must be written as %%.
        String dxl = String.format(command, args);
        if (logger.isDebugEnabled()) {
            logger.debug("execute: " + dxl);
        }

        long start = System.currentTimeMillis();
        // Floored at 50 ms, because a socket timeout of 0 would wait forever.
        socket.setSoTimeout(Math.max(50, timeout));
        writer.write(dxl);
        writer.write('\n');
        writer.flush();
        String result = null;
        try {
            result = reader.readLine();
        } catch (SocketTimeoutException ex) {
            // Timeouts of the test and shutdown commands do not terminate, because terminate()
            // sends the shutdown command itself and test() reports false. The check uses the
            // unformatted command.
            if (!command.equals(TEST_COMMAND) && !command.equals(SHUTDOWN_CMD)) {
                logger.warn(this.toString() + ": Executing \"" + dxl + "\" timed out ("+timeout+" ms)", ex);
                terminate();
            }
            throw ex;
        }
        long duration = System.currentTimeMillis() - start;
        // A null line means the server closed the connection. A reply starting with "error" in any
        // case counts as a failure.
        if (result == null || StringUtils.startsWithIgnoreCase(result, "error")) {
            String error;
            try {
                // wait a short while so stderr.run can consume all buffered input
                Thread.sleep(100);
            } catch (InterruptedException ix) {
                // ignore
            }
            if (result == null) {
                try {
                    exitCode = process.exitValue();
                    // The process is cleared before terminate(), so terminate() only closes the
                    // socket and keeps this exit code.
                    process = null;
                    result = "DOORS died with exit code "+exitCode;
                    terminate();
                } catch (IllegalThreadStateException ix) {
                    result = "Unknown cause";
                }
            }
            error = StringUtils.defaultString(getError(), result);
            // A failed shutdown is returned as text rather than thrown, because terminate()
            // ignores it anyway.
            if (command.equals(SHUTDOWN_CMD)) {
                return error;
            } else {
                logger.warn(this.toString() + ": Executing \"" + dxl + "\" failed after " + duration + " ms:\n" + error);
                throw new RuntimeException(error);
            }
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(dxl + " took " + duration + " ms and returned: " + result);
            } else if (logger.isDebugEnabled()) {
                logger.debug(dxl + " executed in " + duration + " ms");
            }
        }
        return result;
    }

    /**
     * Execute a test command <code>getenv "bridgePort"</code> to test process connectivity.
     */
    protected boolean test() throws Exception {
        String response;
        // Only true if the reply parses to this process's port within 250 ms. Error replies and
        // other values give false.
        if (process == null || socket == null || socket.isClosed()) {
            return false;
        }
        try {
            response = StringUtils.trimToNull(execute(250, TEST_COMMAND));
            if (response != null) {
                try {
                    if (Integer.parseInt(response) == port.intValue()) {
                        return true;
                    }
                } catch (NumberFormatException ix) {
                    // ignored
                }
            }
            logger.warn(this.toString() + ": Unexpected response \"" + response + "\" from " + TEST_COMMAND);
        } catch (final SocketTimeoutException ex) {
            logger.warn(this.toString() + " did not respond to " + TEST_COMMAND + " within 250ms");
        } catch (RuntimeException ex) {
            // invalid response
        }
        return false;
    }

    /**
     * Terminate the DXL server process independent of testing.
     *
     * @return the DXL server process exit code
     */
    protected int terminate() throws IOException {
        // Can be called repeatedly: once the socket is closed and the process is cleared, it only
        // returns the stored exit code. It returns -1 if the process had to be destroyed or never
        // reported an exit code.
        if (socket != null && !socket.isClosed()) {
            if (process != null) {
                try {
                    // Uses only 50 ms, so a server that does not answer is destroyed below.
                    execute(50, SHUTDOWN_CMD); // throws SocketTimeoutException
                } catch (Throwable ex) {
                    // ignore all errors shutting down
                }
            }
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(socket);
        }
        if (process != null) {
            try {
                exitCode = process.exitValue();
            } catch (IllegalThreadStateException ex) {
                exitCode = -1;
                process.destroy();
            } finally {
                process = null;
            }
        }
        return exitCode != null ? exitCode.intValue() : -1;
    }

    @Override
    protected void finalize() throws Throwable {
        // Makes sure the child process is shut down even if nobody called terminate().
        terminate();
        super.finalize();
    }

    @Override
    public String toString() {
        return this.user + "@DXLServerProcess:" + this.port;
    }
}
