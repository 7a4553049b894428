package de.calvito.inews;

import de.calvito.inews.queue.MailboxedQueue;
import de.calvito.inews.queue.QueueIOException;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.aspectj.lang.NoAspectBoundException;

/**
 * INews logging aspect.
 */
public class InewsLogging {

	/**
	 * Initialization
	 */
	static {
		// A failing init is kept instead of thrown, so class loading succeeds and getInstance
		// reports the cause.
		try {
			InewsLogging.init();
		} catch (Throwable throwable) {
			initError = throwable;
		}
	}

	/** All logging goes to this logger. */
	Logger logger = Logger.getLogger("de.calvito.inews");

	public void onEntry(Object object) {
	}

	public void logException(Object object, Exception e) {
		// Logs only when at least two stack frames of other classes match the package pattern. For
		// example, a package method called by another package method logs, but one called straight
		// from outside code does not.
		if (isCalledFromPattern("de.calvito.inews.\\S*")) {
			logger.log(Level.WARNING, Messages.getMessage("LogginexceptionThrowndOut"), e);
		}
	}

	public void logQueueException(MailboxedQueue queue, QueueIOException qe) {
		logger.log(Level.WARNING, Messages.getMessage("LogginexceptionFromMailboxToClients"), qe);
	}

	public void logConnectionShutdown(boolean isRead) {
		// Only a shutdown that is not a read gets a warning.
		if (!isRead) {
			logger.log(Level.WARNING, Messages.getMessage("LogginconnectionShutdownHook"));
		}
	}

	// Helper Methods

	/**
	 * Checks caller against pattern to see if its worth logging. If so, then
	 * return true, else return false to avoid logging endlessly.
	 * 
	 * @param patternString -
	 *            String that contains like regexp pattern for caller to log.
	 * @return true if at least two stack frames outside this class match the
	 *         pattern, otherwise false.
	 */
	private boolean isCalledFromPattern(String patternString) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		Pattern stackPat = Pattern.compile(patternString);
		boolean log = false;
		for (StackTraceElement el : stack) {
			String b;
			try {
				// Frames of this class are skipped, so its own calls never count as matches.
				b = this.getClass().getCanonicalName();
			} catch (InternalError e) {
				continue;
			}
			if ((!el.getClassName().equals(b))
					&& stackPat.matcher(el.getClassName()).matches()) {
				if (!log) { // Do not log at first match
					log = true;
				} else {
					// Log only the second level of this class to avoid
					// endless loops. Remember, called from pattern not self.
					return true; // Log It!
				}
			}
		}
		return false; // Don't log!
	}

	/**
	 * Prints out a stack trace to System.out
	 */
	public void dumpStackTrace() {
		StackTraceElement[] element = Thread.currentThread().getStackTrace();
		for (StackTraceElement el : element) {
			System.out.println(el.toString());
		}
	}

	// Helper Member variables
	private static Throwable initError;

	public static InewsLogging instance;

	public static InewsLogging getInstance() {
		if (instance == null) {
			// Without an instance this throws, carrying the initialization error as its cause.
			throw new NoAspectBoundException("de_calvito_inews_Logging",
					initError);
		}
		return instance;
	}

	public static boolean isInitialized() {
		if (instance != null) {
			return true;
		}
		return false;
	}

	// Initialize support
	private static void init() {
		instance = new InewsLogging();
	}

	InewsLogging() {
	}

}
