package com.dorvavia.statistics.server.impl;

import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.GenericConfigurationBase;
import com.dorvavia.statistics.analyzer.Analyzer;
import com.dorvavia.statistics.message.CLFLogMsgProvider;
import com.dorvavia.statistics.message.FileOldServerLogMsgProvider;
import com.dorvavia.statistics.message.LogMsgPipe;
import com.dorvavia.statistics.message.LogMsgProvider;
import com.dorvavia.statistics.message.LogMsgStore;
import com.dorvavia.statistics.message.MessageServer;
import com.dorvavia.statistics.message.TextLogMsgProvider;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Starts the statistics server in a servlet container and answers thin
 * clients. <tt>init</tt> reads the configuration from the file named by the
 * system property <tt>statistics.config</tt>, else from
 * <tt>/WEB-INF/statistics.properties</tt>; builds the manager; registers every
 * analyzer of <tt>analyzers</tt> with the <tt>&lt;id&gt;.*</tt> keys (without
 * the prefix) and its resolutions, the first fed by messages and each next one
 * summarized from the one before; starts the manager and its task handler; and
 * reads <tt>log.file</tt>, when given, into the manager on a thread. Each POST
 * is one thin client request, handed to {@link ThinClientServerImpl}.
 * <tt>destroy</tt> stops the log reading and shuts the manager down.
 */
public class ThinClientServlet extends HttpServlet
{
	static final long serialVersionUID = 1L;

	protected static final String CLASS = ThinClientServlet.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/** The system property naming the configuration file. */
	public static final String CONFIG_PROPERTY = "statistics.config";
	/** The configuration shipped in the web application. */
	public static final String DEFAULT_CONFIG = "/WEB-INF/statistics.properties";

	protected transient ManagerGeneric manager;
	protected transient MessageServer messageServer;
	protected transient LogMsgProvider provider;
	protected transient LogMsgPipe pipe;
	protected transient Thread pipeThread;

	public void init() throws ServletException
	{
		try
		{
			Properties properties = loadConfiguration();
			String storage = trimmed(properties, "storage");
			manager = new ManagerGeneric(new ManagerConfig(), storage == null ? null : new File(storage));
			String analyzers = trimmed(properties, "analyzers");
			if (analyzers != null)
			{
				String[] ids = StringUtil.split(analyzers, ',');
				for (int i = 0; i < ids.length; i++)
				{
					if (ids[i].trim().length() > 0)
					{
						registerAnalyzer(ids[i].trim(), properties);
					}
				}
			}
			manager.start();
			manager.startTaskHandler();
			messageServer = new ManagerMessageServer();
			startLogPipe(properties);
			logger.logp(Level.INFO, CLASS, "init", "Started " + manager);
		}
		catch (Exception e)
		{
			if (manager != null)
			{
				manager.shutdown();
				manager = null;
			}
			if (e instanceof ServletException)
			{
				throw (ServletException) e;
			}
			throw new ServletException("Could not start the statistics server: " + e, e);
		}
	}

	/**
	 * Reads the file named by the system property, else the shipped one.
	 */
	protected Properties loadConfiguration() throws IOException, ServletException
	{
		String file = System.getProperty(CONFIG_PROPERTY);
		InputStream in;
		if (file != null)
		{
			in = new FileInputStream(file);
		}
		else
		{
			in = getServletContext().getResourceAsStream(DEFAULT_CONFIG);
			if (in == null)
			{
				throw new ServletException("No " + DEFAULT_CONFIG + " and no system property " + CONFIG_PROPERTY);
			}
		}
		Properties properties = new Properties();
		try
		{
			properties.load(in);
		}
		finally
		{
			in.close();
		}
		logger.logp(Level.INFO, CLASS, "loadConfiguration", "Configuration " + (file != null ? file : DEFAULT_CONFIG));
		return properties;
	}

	/**
	 * Registers the analyzer <tt>id</tt> with its <tt>id.*</tt> keys and adds
	 * its resolutions with its keep times.
	 */
	protected void registerAnalyzer(String id, Properties properties) throws ServletException
	{
		PropertiesConfiguration configuration = new PropertiesConfiguration();
		String prefix = id + ".";
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			if (key.startsWith(prefix))
			{
				configuration.properties.setProperty(key.substring(prefix.length()), properties.getProperty(key).trim());
			}
		}
		if (configuration.getProperty("name") == null)
		{
			configuration.properties.setProperty("name", id);
		}
		String resolutions = configuration.getProperty("resolutions");
		if (resolutions == null)
		{
			throw new ServletException("Missing " + prefix + "resolutions");
		}
		manager.register(id, configuration);
		Analyzer analyzer = ((ServerAnalyzerContext) manager.getAnalyzerContext(id)).getAnalyzer();
		long keepMemory = configuration.getPropertyAsLong("keepmemory", -1);
		long keepPersistent = configuration.getPropertyAsLong("keeppersistent", 0);
		int keepBins = configuration.getPropertyAsInt("keepbins", -1);
		TimeResolution previous = null;
		String[] names = StringUtil.split(resolutions, ',');
		for (int i = 0; i < names.length; i++)
		{
			TimeResolution resolution = new TimeResolution(
				TimeResolution.parseResolutionName(names[i].trim()), manager.getCalendar());
			manager.addTimeAccumInfo(analyzer, resolution, previous, keepMemory, keepPersistent, keepBins, false);
			previous = resolution;
		}
		logger.logp(Level.INFO, CLASS, "registerAnalyzer", "Registered " + id + " at " + resolutions);
	}

	/**
	 * Starts a thread reading <tt>log.file</tt> into the manager, when given,
	 * in <tt>log.format</tt> clf (the default), text or oldserver.
	 */
	protected void startLogPipe(Properties properties) throws IOException, ServletException
	{
		String file = trimmed(properties, "log.file");
		if (file == null)
		{
			return;
		}
		String format = trimmed(properties, "log.format");
		if (format == null || "clf".equals(format))
		{
			provider = new CLFLogMsgProvider(new File(file));
		}
		else if ("text".equals(format))
		{
			provider = new TextLogMsgProvider(new File(file), properties.getProperty("log.separator", ";"),
				properties.getProperty("log.quote", "\""));
		}
		else if ("oldserver".equals(format))
		{
			provider = new FileOldServerLogMsgProvider(file);
		}
		else
		{
			throw new ServletException("Unknown log.format " + format + ": clf, text or oldserver");
		}
		pipe = new LogMsgPipe(provider, manager);
		pipeThread = new Thread(pipe, "statistics-log");
		pipeThread.setDaemon(true);
		pipeThread.start();
		logger.logp(Level.INFO, CLASS, "startLogPipe", "Reading " + file + " as " + (format == null ? "clf" : format));
	}

	/**
	 * Hands the request to {@link ThinClientServerImpl#service}.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("application/octet-stream");
		DataInputStream dis = new DataInputStream(request.getInputStream());
		DataOutputStream dos = new DataOutputStream(response.getOutputStream());
		new ThinClientServerImpl().service(dis, dos, manager, messageServer);
		dos.flush();
	}

	/**
	 * Stops the log reading, then shuts the manager down, which saves its open
	 * groups.
	 */
	public void destroy()
	{
		if (pipe != null)
		{
			pipe.stop();
			provider.stop();
			try
			{
				pipeThread.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			pipe = null;
		}
		if (manager != null)
		{
			manager.shutdown();
			manager = null;
		}
	}

	/** A property's trimmed value, or null when it is missing or blank. */
	protected static String trimmed(Properties properties, String key)
	{
		String value = properties.getProperty(key);
		if (value == null || value.trim().length() == 0)
		{
			return null;
		}
		return value.trim();
	}

	/**
	 * Passes enqueued messages to the manager. It keeps no message store.
	 */
	protected class ManagerMessageServer implements MessageServer
	{
		/** There is no message store. */
		public void store(LogMsg m)
		{
			throw new UnsupportedOperationException("No message store");
		}

		public void message(LogMsg m)
		{
			manager.message(m);
		}

		/** Passes the message to the manager; always true. */
		public boolean enqueueMessage(LogMsg m)
		{
			manager.message(m);
			return true;
		}

		/** There is no message store: null. */
		public LogMsgStore getMessageStore()
		{
			return null;
		}

		public boolean isRunning()
		{
			return manager != null && manager.isRunning();
		}
	}

	/**
	 * An analyzer configuration over properties.
	 */
	protected static class PropertiesConfiguration extends GenericConfigurationBase implements AnalyzerConfiguration
	{
		static final long serialVersionUID = 1L;

		protected Properties properties = new Properties();

		public String getProperty(String propertyName)
		{
			return properties.getProperty(propertyName);
		}

		public Enumeration getPropertyNames()
		{
			return properties.propertyNames();
		}
	}
}
