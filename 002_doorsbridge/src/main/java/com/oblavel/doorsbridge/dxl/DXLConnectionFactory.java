/*
 * Starts and stops external client processes, each wrapped in a DXLServerProcess and handed to a
 * keyed object pool as a DXLConnection for one set of credentials. The setters check and store the
 * installation paths, the client executable, the default database and the default account, and
 * setInstallationHome must succeed before makeObject can run. makeObject takes a port from a port
 * pool created on first use, starts the process with that port, and ties the log file and the
 * temporary data folder to it. destroyObject ends the process, returns the port and deletes that
 * folder. validateKey fills in default credentials, and close shuts down the port pool.
 */
package com.oblavel.doorsbridge.dxl;

import com.oblavel.codebeamer.security.util.RemoteConnection;

import java.io.Closeable;
import java.io.File;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.naming.ServiceUnavailableException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.log4j.Logger;

/**
 * A factory for DXLServer connections.
 */
public class DXLConnectionFactory implements Closeable, KeyedPooledObjectFactory<RemoteConnection, DXLConnection> {

    public static final Logger logger = Logger.getLogger(DXLConnectionFactory.class);

    public static final String DXL_PATH = "dxl";
    public static final String SERVICES = "DoorsServices";
    public static final String SERVER_DXL = "DoorsServer.dxl";
    /**
     * Formatted with the port number and resolved against the installation home, so port 5093 logs
     * to logs/doors_5093.log under that home, using the platform's separator.
     */
    public static final String LOG_FILE = "logs/doors_%d.log".replace('/', File.separatorChar);
    public static final String TEMP_DIR = "temp";

    private File installationHome;
    private File doorsServicesDXL;
    private File doorsServerDXL;

    /**
     * Only read when the port pool is created, so a change after the first allocatePort call has
     * no effect until close discards the pool.
     */
    private int dxlServerPort = 5093;
    private String doorsClientExe = "C:\\Program Files\\IBM\\Rational\\DOORS\\9.6\\bin\\doors.exe";
    private String doorsDatabase;
    private String doorsUsername;
    private String doorsPassword;
    private File doorsLocaldata;

    /**
     * Volatile because allocatePort creates the pool lazily with double-checked locking, and close
     * resets it to null.
     */
    private volatile DXLServerPortPool dxlServerPortPool;

    public DXLConnectionFactory() {
    	super();
    }

	public File getInstallationHome() {
		return installationHome;
	}

	public void setInstallationHome(File installationHome) {
		// Checks run in order: the dxl folder, the services script (a .dxl file is preferred, then
		// .inc), then the server script. Any failure throws IllegalArgumentException before a
		// field is assigned, so the previous home stays in effect.
		final File dxlDir = new File(installationHome, DXL_PATH);
		if (dxlDir.isDirectory() && dxlDir.canRead()) {
			File servicesDXL = new File(dxlDir, SERVICES + ".dxl");
			if (!servicesDXL.isFile() || !servicesDXL.canRead()) {
				servicesDXL = new File(dxlDir, SERVICES + ".inc");
				if (!servicesDXL.isFile() || !servicesDXL.canRead())
					throw new IllegalArgumentException(servicesDXL + " not found");
			}
			final File serverDXL = new File(dxlDir, SERVER_DXL);
			if (serverDXL.isFile() && serverDXL.canRead()) {
				// The local data folder is reset to the temp folder under the new home only when
				// none is set, or when it is still the temp folder of the previous home. A folder
				// chosen elsewhere is kept. If cleaning fails, the error is only logged.
				// setDoorsLocaldata still throws if the folder is missing or not writable, which
				// leaves the home unchanged.
				if (doorsLocaldata == null || (this.installationHome != null && this.installationHome.equals(doorsLocaldata.getParentFile()) && TEMP_DIR.equals(doorsLocaldata.getName()))) {
					final File tempDir = new File(installationHome, TEMP_DIR);
					try {
						FileUtils.cleanDirectory(tempDir);
					} catch (Throwable t) {
						logger.warn("Could not clean temporary folder " + tempDir, t);
					}
					setDoorsLocaldata(tempDir);
				}
				this.installationHome = installationHome;
				this.doorsServicesDXL = servicesDXL;
				this.doorsServerDXL = serverDXL;
			} else {
				throw new IllegalArgumentException(serverDXL + " not found");
			}
		} else {
			throw new IllegalArgumentException("There is no \"" + DXL_PATH + "\" directory in " + installationHome);
		}
	}

	public String getDoorsClientExe() {
		return doorsClientExe;
	}

	public void setDoorsClientExe(String doorsExePath) throws IllegalArgumentException {
		final File doorsExe = new File(doorsExePath);
		// The path must be an existing executable file whose name starts with "doors". Otherwise
		// the previous value is kept.
		if (doorsExe.isFile() && StringUtils.startsWith(doorsExe.getName(), "doors") && doorsExe.canExecute()) {
			this.doorsClientExe = doorsExePath;
		} else {
			throw new IllegalArgumentException(doorsExePath + " is not an executable file");
		}
	}

	public int getDxlServerPort() {
		return dxlServerPort;
	}

	public void setDxlServerPort(int dxlServerPort) {
		this.dxlServerPort = dxlServerPort;
	}

	public String getDoorsDatabase() {
		return doorsDatabase;
	}

	/**
	 * Set a default value to the on-server the connection should open the database, if path is not specified in the connection.
	 * @param doorsDatabase
	 */
	public void setDoorsDatabase(String doorsDatabase) {
		// A blank value is stored as null, so the defaultIfBlank fallbacks in validateKey and
		// makeObject treat it as unset.
		this.doorsDatabase = StringUtils.trimToNull(doorsDatabase);
	}

	public String getDoorsUsername() {
		return doorsUsername;
	}

	public void setDoorsUsername(String doorsUsername) {
		this.doorsUsername = StringUtils.trimToNull(doorsUsername);
	}

	public String getDoorsPassword() {
		return doorsPassword;
	}

	public void setDoorsPassword(String doorsPassword) {
		this.doorsPassword = StringUtils.trimToNull(doorsPassword);
	}

	public File getDoorsLocaldata() {
		return doorsLocaldata;
	}

	public void setDoorsLocaldata(File localdata) {
		// A null folder, or one whose name is the unresolved placeholder, is ignored and the
		// current value is kept.
		if (localdata != null && !"${DOORS.localdata}".equals(localdata.getName())) {
			if (!localdata.isDirectory() || !localdata.canWrite())
				throw new IllegalArgumentException(localdata.getAbsolutePath() + " is not a directory or is not writable");
			this.doorsLocaldata = localdata;
		}
	}

	/**
     * Set default username and password into the credentials if not yet set.
     * 
     * @param credentials
     * @throws Exception
     */
    public RemoteConnection validateKey(RemoteConnection credentials) throws Exception {
        // Null credentials, or credentials with a blank username, are replaced by the default
        // account. The given server is kept if set, else the default database is used. A blank
        // password passes only when a default password exists and the username equals the default
        // username, because makeObject then supplies that default password. With any other
        // username, CredentialNotFoundException is thrown.
        if (credentials == null || StringUtils.isBlank(credentials.getUsername())) {
            credentials = new RemoteConnection(
                StringUtils.defaultIfBlank(credentials != null ? credentials.getServer() : null, doorsDatabase),
                this.doorsUsername, this.doorsPassword);
        }
        final String username = StringUtils.defaultIfBlank(credentials.getUsername(), this.doorsUsername);
        if (StringUtils.isBlank(username))
            throw new AccountNotFoundException("A DOORS username is required");
        if (StringUtils.isBlank(credentials.getPassword())) {
            if (this.doorsPassword == null || !StringUtils.equals(this.doorsUsername, username))
            	throw new CredentialNotFoundException("A DOORS password is required");
        }
        return credentials;
    }

    /**
     * Create the pool object.
     */
	@Override
	public PooledObject<DXLConnection> makeObject(final RemoteConnection credentials) throws Exception {
		// All three are set together only by a successful setInstallationHome.
		if (installationHome == null || doorsServicesDXL == null || doorsServerDXL == null)
			throw new ServiceUnavailableException("Invalid DOORS Bridge installation home");
        final String database = StringUtils.defaultIfBlank(credentials.getServer(), doorsDatabase);
        final String username = StringUtils.defaultIfBlank(credentials.getUsername(), doorsUsername);
        final String password = StringUtils.defaultIfBlank(credentials.getPassword(), doorsPassword);
		// The port ties together the log file name, the temp folder name and the bridgePort
		// environment variable read by the started process.
		final Integer portNo = allocatePort();
		final File logFile = new File(installationHome, String.format(LOG_FILE, portNo));
		final File tempDir = new File(doorsLocaldata, "doors_" + portNo);
		// Removes anything left by an earlier process that used the same port.
		FileUtils.deleteQuietly(logFile);
		FileUtils.deleteQuietly(tempDir);
		tempDir.mkdir();
		final ProcessBuilder doorsExe = new ProcessBuilder(
				this.doorsClientExe,
                "-user", username,
                "-password", password,
                "-dxl", "#include <" + doorsServicesDXL.getAbsolutePath() + ">",
				"-batch", doorsServerDXL.getAbsolutePath(),
				"-logfile", logFile.getAbsolutePath(),
				"-localdata", tempDir.getAbsolutePath(), "-W");
        if (StringUtils.isNotBlank(database)) {
            doorsExe.command().add(1, "-data");
            doorsExe.command().add(2, database);
        }
		doorsExe.directory(installationHome);
		doorsExe.environment().put("bridgePort", portNo.toString());
		Process process = null;
		try {
			process = doorsExe.start();
			final DXLServerProcess dxlServer = new DXLServerProcess(username, process, portNo, logFile, tempDir);
			if (logger.isInfoEnabled())
				logger.info("Started new " + dxlServer + " as: " + toString(doorsExe));
			return new DefaultPooledObject<DXLConnection>(dxlServer);
		} catch (Throwable t) {
			releasePort(portNo);
            if (t instanceof LoginException || t instanceof ServiceUnavailableException) {
                logger.error("Starting new DoorsClientProcess@" + portNo + " as: <" + toString(doorsExe) + "> failed: " + t.toString());
            } else {
                logger.error("Starting new DoorsClientProcess@" + portNo + " as: <" + toString(doorsExe) + "> failed: ", t);
            }
			if (process != null) {
				try {
					process.destroy();
				} catch (Throwable ig) {
					logger.warn("Destroying process failed", ig);
				}
			}
			FileUtils.deleteQuietly(tempDir);
			throw t;
		}
	}

	@Override
	public boolean validateObject(final RemoteConnection credentials, final PooledObject<DXLConnection> pooledClient) {
		boolean result = false;
		// makeObject only creates DXLServerProcess objects, so the cast holds for this pool. An
		// exception yields false rather than propagating, which lets the pool discard the
		// connection.
		final DXLServerProcess dxlServer = (DXLServerProcess) pooledClient.getObject();
		try {
			if (!(result = dxlServer.test()))
				logger.warn("Lost connection to " + dxlServer);
		} catch (Throwable t) {
			logger.warn("Pinging " + dxlServer + " failed", t);
		}
		return result;
	}

	@Override
	public void activateObject(final RemoteConnection credentials, final PooledObject<DXLConnection> pooledClient) throws Exception {}

	@Override
	public void passivateObject(final RemoteConnection credentials, final PooledObject<DXLConnection> pooledClient) throws Exception {}

	@Override
	public void destroyObject(final RemoteConnection credentials, final PooledObject<DXLConnection> pooledClient) throws Exception {
		final DXLServerProcess dxlServer = (DXLServerProcess) pooledClient.getObject();
		try {
			final int exitCode = dxlServer.terminate();
			if (logger.isInfoEnabled())
				logger.info(dxlServer + " terminated with exit code: " + exitCode);
		} catch (Throwable t) {
			logger.error("Terminating " +  dxlServer + " failed: ", t);
			throw t;
		} finally {
			// Runs even when terminate throws, so the port and the folder are always released.
			releasePort(dxlServer.getPort());
			FileUtils.deleteQuietly(dxlServer.getTempDir());
		}
	}

    protected String toString(final ProcessBuilder doorsExe) {
        final List<String> cmd = doorsExe.command();
        // The index must be above zero and below the last position, so a value follows the flag.
        // That value is replaced by asterisks of equal length in the builder's own command list.
        final int pwdIdx = cmd.indexOf("-password");
        if (pwdIdx > 0 && pwdIdx < cmd.size() - 1) {
            final String password = cmd.get(pwdIdx + 1);
            if (StringUtils.isNotBlank(password))
                cmd.set(pwdIdx + 1, StringUtils.repeat('*', password.length()));
        }
        return StringUtils.join(cmd, " ");
    }

	protected Integer allocatePort() throws Exception {
		// Double-checked locking: only the first caller creates the pool, and later callers skip
		// the lock.
		if (dxlServerPortPool == null) {
			synchronized (this) {
				if (dxlServerPortPool == null )
					this.dxlServerPortPool = new DXLServerPortPool(dxlServerPort);
			}
		}
		return dxlServerPortPool.borrowObject();
	}

	protected void releasePort(final Integer port) {
		// After close the pool is null, so ports released later are simply dropped.
		if (dxlServerPortPool != null && port != null)
			dxlServerPortPool.returnObject(port);
	}

	@Override
	@PreDestroy
	public void close() {
		if (dxlServerPortPool != null) {
			dxlServerPortPool.close();
			dxlServerPortPool = null;
		}
	}
}
