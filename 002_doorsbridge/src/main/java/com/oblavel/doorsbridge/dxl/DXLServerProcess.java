/*
 * Wraps an already-started DXL server child process and the local TCP socket used to send it
 * commands. The constructor starts threads that drain the process's stderr and stdout, then
 * retries connecting to the port until it succeeds, the process is found dead, or the retry limit
 * is hit. execute sends one formatted line and reads one reply line, turning timeouts, missing
 * replies and replies starting with "error" into exceptions whose text comes from the log file and
 * captured stderr. test and terminate are built on execute, and they share the process and
 * exitCode fields with alive and execute.
 */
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
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handle the life-cycle of the DXL-Server process:
 * <p/>
 * - health check via socket
 * - stdout and stderr monitoring
 */
public class DXLServerProcess implements DXLConnection {
    public static final Logger logger = Logger.getLogger(DXLServerProcess.class);

    public static final String PORT_ENV_VAR = "bridgePort";

    /**
     * test() compares the reply to this command with port; execute does not terminate the process
     * when this command or SHUTDOWN_CMD times out.
     */
    public static final String TEST_COMMAND = "getenv \"" + PORT_ENV_VAR + "\"";
    public static final String SHUTDOWN_CMD = "shutdown";

    /**
     * Set to null once the process's exit has been observed or it has been destroyed; the methods
     * below check for null before using it.
     */
    private Process process;
    /**
     * Stays null until an exit is observed; terminate sets it to -1 when it has to destroy a
     * process that is still running.
     */
    private Integer exitCode;

    private String user;
    private Integer port;

    private File logFile;
    private File tempDir;

    private Socket socket;
    private BufferedWriter writer;
    private BufferedReader reader;
    private StreamReader stderr;

    /**
     * Log file length seen by the previous getError call, so each call reports only the text
     * appended since then.
     */
    private int logOffset;

    /**
     * Drains one process stream on its own thread, logging each chunk at the given level; only the
     * ERROR reader also buffers the text.
     */
    public class StreamReader extends Thread {
        private InputStream input;
        private Level level;
        private StringBuilder output;

        public StreamReader(InputStream input, Level level) {
            // The thread name is built from toString, e.g. "u@DXLServerProcess:5093-ErrorReader".
            super(DXLServerProcess.this.toString() + (level == Level.ERROR ? "-ErrorReader" : "-OutputReader"));
            this.input = input;
            this.level = level;
            this.output = new StringBuilder();
        }

        @Override
        public void run() {
            try {
                if (input != null) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = input.read(buf)) != -1) {
                        String msg = new String(buf, 0, len);

                        if (level == Level.ERROR) { // only stderr is read back, by getError()
                            // The lock is needed because getOutput is called from other threads
                            // while this thread appends.
                            synchronized (output) {
                                output.append(msg);
                            }
                        }

                        logger.log(level, msg);
                    }
                }
            }
            catch (IOException ex) {
                // A read failure ends the thread, but the text already buffered can still be
                // fetched.
                logger.warn(getName(), ex);
            }
        }

        /**
         * Returns the text buffered since the previous call and clears it, or null if nothing
         * arrived, so each stderr message is reported at most once.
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

    public DXLServerProcess(String user, Process process, Integer port, File logFile, File tempDir) throws Exception {
        this.process = process;
        this.user = user;
        this.port = port;
        this.logFile = logFile;
        this.tempDir = tempDir;

        // The stderr reader is kept in a field because getError reads its buffer; the stdout
        // reader is never referenced again.
        this.stderr = new StreamReader(process.getErrorStream(), Level.ERROR);
        this.stderr.start();

        // Collects DXL logging messages
        new StreamReader(process.getInputStream(), Level.INFO).start();

        boolean retry;

        int attempts = 0;

        do {
            retry = false;

            try {
                connect();
            }
            catch (IOException ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug((attempts + 1) + ". connect failed", ex);
                }

                // attempts is compared before it is incremented, so the 51st failure (compared at
                // 50) rethrows, giving about 5 seconds at 100 ms per retry; if the process has
                // already exited, alive throws its own login or service exception instead.
                if ((attempts++ >= 50) || !alive(user)) {
                    throw ex;
                }

                retry = true;

                Thread.sleep(100);
            }
        }
        while (retry);
    }

    /**
     * Opens the socket and UTF-8 line streams; a null host makes Socket connect to the loopback
     * address.
     */
    private void connect() throws IOException {
        // connect to the DXL server on the local port
        socket = new Socket((String) null, port);

        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

        // Default 30-second read timeout; execute replaces it on every call.
        socket.setSoTimeout(30 * 1000);
    }

    /**
     * Combines new log file text with captured stderr. Example: a 120-char log with logOffset 0
     * returns the whole file and sets logOffset to 120; if the file later reaches 150 chars, only
     * the trimmed last 30 are returned; if it is still 120, the log part is null.
     */
    protected String getError() {
        String errout = stderr.getOutput();

        String error = null;

        if (logFile.canRead() && (logFile.length() > 0)) {
            try {
                error = FileUtils.readFileToString(logFile, "UTF-8");

                int length = StringUtils.length(error);

                if (length > 0) {
                    if (logOffset > 0) {
                        if (length > logOffset) {
                            error = error.substring(logOffset).trim();
                        }
                        else {
                            error = null;
                        }
                    }

                    // The offset is updated even when nothing new was found, so a shrunken file
                    // resets it to the new length.
                    logOffset = length;
                }
            }
            catch (IOException iox) {
                logger.warn("Reading log file \"" + logFile + "\" failed", iox);
            }
        }

        if (error == null) {
            error = errout;
        }
        else {
            // The stderr text is appended unless the log already contains it, which avoids
            // reporting the same message twice.
            if ((errout != null) && !error.contains(errout)) {
                error += "\n" + errout;
            }
        }

        return error;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process runs, which is the only path
     * that returns true. Once it has exited, this never returns normally: exit code 0 becomes a
     * FailedLoginException and any other code a ServiceUnavailableException.
     */
    protected boolean alive(String user) throws FailedLoginException, ServiceUnavailableException {
        try {
            exitCode = process.exitValue();

            if (logger.isInfoEnabled()) {
                logger.info(this + " died with exit code: " + exitCode);
            }

            String error = getError();

            if (exitCode == 0) {
                throw new FailedLoginException(StringUtils.defaultString(error, "Invalid username/password"));
            }
            else {
                throw new ServiceUnavailableException(StringUtils.defaultString(error,
                    "DOORS Client (DXL Server) startup aborted with exit code = " + exitCode + ".\n " +
                        "Does the DOORS User \"" + user + "\" have \"Edit DXL\" (in batch mode) permission ?"));
            }
        }
        catch (IllegalThreadStateException ix) {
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

    @Override
    public String execute(int timeout, String command, Object... args) throws Exception {
        if (StringUtils.isBlank(command)) {
            throw new IllegalArgumentException("Command must not be null, empty or blank");
        }

        // command is a String.format pattern, so a literal percent sign in DXL must be written as
        // %%.
        String dxl = String.format(command, args);

        if (logger.isDebugEnabled()) {
            logger.debug("execute: " + dxl);
        }

        // The timeout is raised to at least 50 ms, because a socket timeout of 0 would block
        // forever; e.g. timeout 0 becomes 50 ms.
        socket.setSoTimeout(Math.max(50, timeout));

        writer.write(dxl);
        writer.write('\n');
        writer.flush();

        String result = null;

        try {
            result = reader.readLine();
        }
        catch (SocketTimeoutException ex) {
            // The process is terminated so the connection is not reused after a timeout.
            // TEST_COMMAND and SHUTDOWN_CMD are excluded, and SHUTDOWN_CMD must be, because
            // terminate itself sends it and would otherwise recurse.
            if (!command.equals(TEST_COMMAND) && !command.equals(SHUTDOWN_CMD)) {
                logger.warn(this.toString() + ": Executing \"" + dxl + "\" timed out (" + timeout + " ms)", ex);

                terminate();
            }

            throw ex;
        }

        // A null reply means the socket stream ended; the pause gives the process time to exit so
        // exitValue below can see it.
        if (result == null || StringUtils.startsWithIgnoreCase(result, "error")) {
            try {
                // sometime the server process dies asynchronously
                Thread.sleep(100);
            }
            catch (InterruptedException ix) {
            }

            if (result == null) {
                try {
                    exitCode = process.exitValue();

                    // Clearing process first makes terminate skip sending the shutdown command and
                    // only close the streams, while keeping the exit code read here.
                    process = null;

                    result = "DOORS died with exit code " + exitCode;

                    terminate();
                }
                catch (IllegalThreadStateException ex) {
                    result = "Unknown cause";
                }
            }

            String error = StringUtils.defaultString(getError(), result);

            // For shutdown, a failure is returned as text instead of thrown, so terminate's
            // cleanup goes on.
            if (command.equals(SHUTDOWN_CMD)) {
                return error;
            }
            else {
                logger.warn(this.toString() + ": Executing \"" + dxl + "\" failed:\n" + error);

                throw new RuntimeException(error);
            }
        }
        else {
            if (logger.isTraceEnabled()) {
                logger.debug(dxl + " returned: " + result);
            }

            return result;
        }
    }

    // execute the test command and check that the expected port is returned
    protected boolean test() throws Exception {
        // Only tried while a process and an open socket exist; a timeout or a RuntimeException
        // from an error reply both give false.
        if ((process != null) && (socket != null) && !socket.isClosed()) {
            try {
                String response = StringUtils.trimToNull(execute(250, TEST_COMMAND));

                if (response != null) {
                    try {
                        if (Integer.parseInt(response) == port) {
                            return true;
                        }
                    }
                    catch (NumberFormatException nfx) {
                    }
                }

                logger.warn(this.toString() + ": Unexpected response \"" + response + "\" from " + TEST_COMMAND + "");

                return false;

            }
            catch (SocketTimeoutException ex) {
                logger.warn(this.toString() + " did not respond to " + TEST_COMMAND + " within 250ms");

                return false;
            }
            catch (RuntimeException ex) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns the process's exit code, or -1 when it had to be destroyed or no code is known. The
     * shutdown command is sent first, and any Throwable from it is swallowed so the streams and
     * socket are still closed.
     */
    protected int terminate() throws IOException {
        if ((socket != null) && !socket.isClosed()) {
            if (process != null) {
                try {
                    execute(50, SHUTDOWN_CMD);
                }
                catch (Throwable ex) {
                }
            }

            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(socket);
        }

        if (process != null) {
            try {
                // A process that has already exited keeps its real code; one still running is
                // destroyed without waiting for it.
                exitCode = process.exitValue();
            }
            catch (IllegalThreadStateException ex) {
                exitCode = -1;

                process.destroy();
            }
            finally {
                process = null;
            }
        }

        return (exitCode != null) ? exitCode : -1;
    }

    @Override
    protected void finalize() throws Throwable {
        // Makes sure the child process does not outlive an instance that is collected without
        // terminate having been called.
        terminate();
        super.finalize();
    }

    @Override
    public String toString() {
        return user + "@" + DXLServerProcess.class.getSimpleName() + ":" + port;
    }
}
