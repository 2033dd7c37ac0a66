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
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages long-running DOORS client processes (aka DXL servers) and provides ability to create/activate/passivate/destroy DXL connections to DOORS.
 */
public class DXLConnectionFactory implements Closeable, KeyedPooledObjectFactory<RemoteConnection, DXLConnection> {

	public static final Logger logger = LogManager.getLogger(DXLConnectionFactory.class);
	/** The subdirectory of the installation home which holds the DXL services (.dxl and .inc) */
	public static final String DXL_PATH = "dxl";
	/** The DXL code that contains all the logic to serve tcp client requests */
	public static final String SERVICES = "DoorsServices";
	/** The DXL file that runs the DXL socket server */
	public static final String SERVER_DXL = "DoorsServer.dxl";
	/** The log file. The %d needs to be replaced with the port number in case of multiple DXL servers. */
	public static final String LOG_FILE = "logs/doors_%d.log".replace('/', File.separatorChar);
	/** The subdirectory of the installation home holding the DOORS local data by default */
	public static final String TEMP_DIR = "temp";

	/** The bridge installation dir which contains this DXL services */
	private File installationHome;
	/** The DXL file holding the services that DXL server provides. Full path of it. @see #SERVICES */
	private File doorsServicesDXL;
	/** The DXL file holding the DXL socket server. Full path of it. @see #SERVER_DXL */
	private File doorsServerDXL;
	/**
	 * The DOORS client executable path. Eg: "C:\Program Files\IBM\Rational\DOORS\9.6\bin\doors.exe"
	 */
	private String doorsClientExe = "C:\\Program Files\\IBM\\Rational\\DOORS\\9.6\\bin\\doors.exe";
	/**
	 * (Optional) DOORS database name (aliasName or UNC id) to be used if not specified
	 * by a DOORS server, project or object identifier.
	 */
	private String doorsDatabase;
	/** (Optional) The DOORS username to use if the Connection has no username set */
	private String doorsUsername;
	/** (Optional) The DOORS password to use if the Connection has no password set */
	private String doorsPassword;
	/**
	 * The doors local data directory to use. Each DXL process gets its own subdirectory of it, which avoids using the same
	 * local data dir for different doors instances. If set, it has to be writable.
	 */
	private File doorsLocaldata;
	/** The starting port for DXL servers. DXL servers are listening on subsequently DXL Server ports */
	private int dxlServerPort = 5093;
	/** The port pool which allocates the first available port for a new DXL server Process */
	private volatile DXLServerPortPool dxlServerPortPool;

	public File getInstallationHome() {
		return installationHome;
	}

	/** set the application home as the home folder of the doorsbridge installation. The applicationHome
	 * directory should contain at least the directory holding the dxl service files. */
	public void setInstallationHome(File installationHome) {
		File dxlDir = new File(installationHome, DXL_PATH);
		if (!dxlDir.isDirectory() || !dxlDir.canRead()) {
			throw new IllegalArgumentException("There is no \"" + DXL_PATH + "\" directory in " + installationHome);
		}

		// The .dxl file is preferred and the .inc file is the fallback. If neither is readable,
		// the error names the .inc path.
		File servicesDXL = new File(dxlDir, SERVICES + ".dxl");
		if (!servicesDXL.isFile() || !servicesDXL.canRead()) {
			servicesDXL = new File(dxlDir, SERVICES + ".inc");

			if (!servicesDXL.isFile() || !servicesDXL.canRead()) {
				throw new IllegalArgumentException(servicesDXL + " not found");
			}
		}

		File serverDXL = new File(dxlDir, SERVER_DXL);
		if (!serverDXL.isFile() || !serverDXL.canRead()) {
			throw new IllegalArgumentException(serverDXL + " not found");
		}

		// The previous installationHome is tested here, before it is replaced below, so a local
		// data dir that was the old home's temp folder also moves to the new home's temp folder.
		// Its contents are cleared before any DOORS starts, and a failed clean is only logged. If
		// that temp folder is missing or unwritable, setDoorsLocaldata throws before any field
		// below changes, so the previous installation stays in effect.
		if ((doorsLocaldata == null) || ((this.installationHome != null) && this.installationHome.equals(doorsLocaldata.getParentFile()) && TEMP_DIR.equals(doorsLocaldata.getName()))) {
			// if directory was not set or was the installation Home/temp we need to clean it before starting any DOORS
			File tempDir = new File(installationHome, TEMP_DIR);
			tempDir.mkdir();
			try {
				FileUtils.cleanDirectory(tempDir);
			} catch (Throwable ex) {
				logger.warn("Could not clean temporary folder " + tempDir, ex);
			}
			setDoorsLocaldata(tempDir);
		}

		// These fields are assigned only after every check has passed, so a rejected home never
		// leaves a half-updated factory.
		this.installationHome = installationHome;
		doorsServicesDXL = servicesDXL;
		doorsServerDXL = serverDXL;
	}

	public String getDoorsClientExe() {
		return doorsClientExe;
	}

	/**
	 * Set the DOORS client executable path.
	 * @param doorsExePath Eg: "C:\Program Files\IBM\Rational\DOORS\9.6\bin\doors.exe". Must exists.
	 * @throws IllegalArgumentException if doorsExePath is not a file, not executable, or not started with "doors"
	 */
	public void setDoorsClientExe(String doorsExePath) throws IllegalArgumentException {
		File doorsExe = new File(doorsExePath);
		// The file name must start with lowercase "doors", and the file must exist and be
		// executable.
		if (doorsExe.isFile() && StringUtils.startsWith(doorsExe.getName(), "doors") && doorsExe.canExecute()) {
			doorsClientExe = doorsExePath;
		} else {
			throw new IllegalArgumentException(doorsExePath + " is not an executable file");
		}
	}

	/**
	 * @return The starting port used by DXL servers (starting with 5093, eg, sockets 5093-5095 for 3 running servers).
	 */
	public int getDxlServerPort() {
		return dxlServerPort;
	}

	public void setDxlServerPort(int dxlServerPort) {
		this.dxlServerPort = dxlServerPort;
	}

	/**
	 * @return (Optional) DOORS database name (aliasName or UNC id) to be used if not specified by a DOORS server, project or object identifier.
	 */
	public String getDoorsDatabase() {
		return doorsDatabase;
	}

	/**
	 * Sets the (optional) DOORS database name (aliasName or UNC id) to be used if not specified by a DOORS server, project or object identifier.
	 */
	public void setDoorsDatabase(String doorsDatabase) {
		// Blank input is stored as null so the fallbacks treat it as unset.
		this.doorsDatabase = StringUtils.trimToNull(doorsDatabase);
	}

	/**
	 * @return (Optional) The DOORS username to use if that is not set on the Connection. Eg: "DOORSBridge"
	 */
	public String getDoorsUsername() {
		return doorsUsername;
	}

	/**
	 * Set the (optional) DOORS username to use if that is not set on the Connection.
	 */
	public void setDoorsUsername(String doorsUsername) {
		this.doorsUsername = StringUtils.trimToNull(doorsUsername);
	}

	/**
	 * @return (Optional) The DOORS password to use if the Connection has no password set.
	 */
	public String getDoorsPassword() {
		return doorsPassword;
	}

	/**
	 * Set the (optional) DOORS password to use if that is not set on the Connection.
	 */
	public void setDoorsPassword(String doorsPassword) {
		this.doorsPassword = StringUtils.trimToNull(doorsPassword);
	}

	/**
	 * @return The DOORS local data directory to be used, by default it is the temp directory of the installation home
	 */
	public File getDoorsLocaldata() {
		return doorsLocaldata;
	}

	/**
	 * Sets the doors local data directory to use. NULL (or an administrative property such as
	 * ${DOORS.localdata}, which was not defined and thus left as is) is ignored. Otherwise it is passed
	 * to each DXL process which avoids using the same local data dir for different doors instances.
	 * If set, it has to be writable.
	 */
	public void setDoorsLocaldata(File localdata) {
		// A null value or the unresolved placeholder keeps the current directory rather than
		// clearing it.
		if ((localdata != null) && !"${DOORS.localdata}".equals(localdata.getName())) {
			if (!localdata.isDirectory() || !localdata.canWrite()) {
				throw new IllegalArgumentException(localdata.getAbsolutePath() + " is not a directory or is not writable");
			}
			doorsLocaldata = localdata;
		}
	}

	/**
	 * Initialize the credential with its server, username and password fields thus it become
	 * suitable to be used as a key for the pool. The {@link #doorsDatabase}, {@link #doorsUsername}
	 * and {@link #doorsPassword} are used as fallback values.
	 *
	 * @return the given credential, or a new one built from the fallback values if it has no username.
	 * @throws LoginException If no DOORS username or password is available.
	 */
	public RemoteConnection validateKey(RemoteConnection credentials) throws Exception {
		RemoteConnection result;
		if ((credentials == null) || StringUtils.isBlank(credentials.getUsername())) {
			// Without a username the whole key is rebuilt from the defaults. Only the server of
			// the given key survives, and only if it is not blank.
			result = new RemoteConnection(StringUtils.defaultIfBlank(credentials != null ? credentials.getServer() : null, doorsDatabase), doorsUsername, doorsPassword);
		} else {
			result = credentials;
		}

		String username = StringUtils.defaultIfBlank(result.getUsername(), doorsUsername);
		if (StringUtils.isBlank(username)) {
			throw new AccountNotFoundException("A DOORS username is required");
		}

		// A blank password is accepted only when a default password exists and the effective
		// username is the default username. For example, a key with user "bob" and no password
		// fails even if doorsPassword is set.
		if (StringUtils.isBlank(result.getPassword()) && ((doorsPassword == null) || !StringUtils.equals(doorsUsername, username))) {
			throw new CredentialNotFoundException("A DOORS password is required");
		}

		return result;
	}

	@Override
	public PooledObject<DXLConnection> makeObject(RemoteConnection credentials) throws Exception {
		// All three fields are set only by a successful setInstallationHome, so without one no
		// process can be started.
		if (installationHome != null && doorsServicesDXL != null && doorsServerDXL != null) {
			// preparing command
			final String database = StringUtils.defaultIfBlank(credentials.getServer(), doorsDatabase);
			final String username = StringUtils.defaultIfBlank(credentials.getUsername(), doorsUsername);
			final String password = StringUtils.defaultIfBlank(credentials.getPassword(), doorsPassword);

			Integer portNo = allocatePort();
			// With port 5094 the log is <home>/logs/doors_5094.log and the local data dir is
			// <localdata>/doors_5094.
			File logFile = new File(installationHome, String.format(LOG_FILE, portNo));
			File tempDir = new File(doorsLocaldata, "doors_" + portNo);

			// start fresh
			FileUtils.deleteQuietly(logFile);
			FileUtils.deleteQuietly(tempDir);
			tempDir.mkdir();

			final ProcessBuilder doorsExe = new ProcessBuilder(doorsClientExe, "-user", StringEscapeUtils.escapeJava(username), "-password", StringEscapeUtils.escapeJava(password), "-dxl",
					"#include <" + doorsServicesDXL.getAbsolutePath() + ">", "-batch", doorsServerDXL.getAbsolutePath(), "-logfile", logFile.getAbsolutePath(), "-localdata", tempDir.getAbsolutePath(), "-W");

			if (StringUtils.isNotBlank(database)) {
				// The database option is inserted directly after the executable, ahead of -user.
				doorsExe.command().add(1, "-data");
				doorsExe.command().add(2, database);
			}

			doorsExe.directory(installationHome);
			// The allocated port reaches the DXL server only through this environment variable.
			doorsExe.environment().put(DXLServerProcess.PORT_ENV_VAR, portNo.toString());

			Process process = null;
			try {
				// starting... long... long...
				process = doorsExe.start();

				final DXLServerProcess dxlServer = new DXLServerProcess(username, process, portNo, logFile, tempDir);
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuilder("Started new ").append(dxlServer).append(" as: ").append(toString(doorsExe)).toString());
				}

				return new DefaultPooledObject<DXLConnection>(dxlServer);
			} catch (Throwable ex) {
				releasePort(portNo);

				// Login and availability failures are logged without a stack trace; any other
				// failure is logged with one.
				if ((ex instanceof LoginException) || (ex instanceof ServiceUnavailableException)) {
					logger.error(new StringBuilder("Starting new DoorsClientProcess@").append(portNo).append(" as: <").append(toString(doorsExe)).append("> failed: ").append(ex.toString()).toString());
				} else {
					logger.error(new StringBuilder("Starting new DoorsClientProcess@").append(portNo).append(" as: <").append(toString(doorsExe)).append("> failed: ").toString(), ex);
				}
				if (process != null) {
					try {
						process.destroy();
					} catch (Throwable ix) {
						logger.warn("Destroying process failed", ix);
					}
				}

				// Local data is unneeded now
				FileUtils.deleteQuietly(tempDir);

				// By this point the port has been released, the process destroyed and the local
				// data deleted, so a failed start leaves nothing allocated.
				throw ex;
			}
		} else {
			throw new ServiceUnavailableException("Invalid DOORS Bridge installation home");
		}
	}

	@Override
	public boolean validateObject(RemoteConnection credentials, PooledObject<DXLConnection> pooledClient) {
		boolean result = false;
		// The cast holds because makeObject only ever creates DXLServerProcess instances.
		DXLServerProcess dxlServer = (DXLServerProcess) pooledClient.getObject();
		try {
			if (!(result = dxlServer.test())) {
				// the DXL server no longer responds
				logger.warn(new StringBuilder("Lost connection to ").append(dxlServer).toString());
			}
		} catch (Throwable ex) {
			logger.warn(new StringBuilder("Pinging ").append(dxlServer).append(" failed").toString(), ex);
		}

		return result;
	}

	@Override
	public void activateObject(RemoteConnection credentials, PooledObject<DXLConnection> pooledClient) throws Exception {
		// nothing to do
	}

	@Override
	public void passivateObject(RemoteConnection credentials, PooledObject<DXLConnection> pooledClient) throws Exception {
		// nothing to do
	}

	@Override
	public void destroyObject(RemoteConnection credentials, PooledObject<DXLConnection> pooledClient) throws Exception {
		DXLServerProcess dxlServer = (DXLServerProcess) pooledClient.getObject();

		try {
			int exitCode = dxlServer.terminate();
			if (logger.isInfoEnabled()) {
				logger.info(dxlServer + " terminated with exit code: " + exitCode);
			}
		} catch (Throwable ex) {
			logger.error(new StringBuilder("Terminating ").append(dxlServer).append(" failed: ").toString(), ex);
			throw ex;
		} finally {
			// The port and local data are released even when terminate throws, so a failing
			// process never keeps its port.
			releasePort(dxlServer.getPort());

			// Local data is unneeded now
			FileUtils.deleteQuietly(dxlServer.getTempDir());
		}
	}

	/**
	 * ProcessBuilder.command() returns the builder's own list, so masking the password here
	 * changes the command. Call this only after start() has been attempted.
	 */
	protected String toString(ProcessBuilder doorsExe) {
		List<String> cmd = doorsExe.command();
		int pwdIdx = cmd.indexOf("-password");
		// Index 0 is the executable, and the password value must follow the flag.
		if ((pwdIdx > 0) && (pwdIdx < (cmd.size() - 1))) {
			String password = cmd.get(pwdIdx + 1);
			if (StringUtils.isNotBlank(password)) {
				cmd.set(pwdIdx + 1, StringUtils.repeat('*', password.length()));
			}
		}
		return StringUtils.join(cmd, " ");
	}

	/**
	 * @return The next free port for the DXL server
	 */
	protected Integer allocatePort() throws Exception {
		// The pool is created lazily from the port configured at first allocation. Later changes
		// to dxlServerPort take effect only after close() drops the pool.
		if (dxlServerPortPool == null) {
			synchronized (this) {
				if (dxlServerPortPool == null) {
					dxlServerPortPool = new DXLServerPortPool(dxlServerPort);
				}
			}
		}

		return dxlServerPortPool.borrowObject();
	}

	/**
	 * Marks the given port available again. It can be used to start a new DXL server.
	 *
	 * @param port The port no to release
	 */
	protected void releasePort(Integer port) {
		// Releases after close(), or for a null port, are ignored.
		if ((dxlServerPortPool != null) && (port != null)) {
			dxlServerPortPool.returnObject(port);
		}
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
