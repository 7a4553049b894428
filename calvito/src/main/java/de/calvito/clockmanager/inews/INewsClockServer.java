package de.calvito.clockmanager.inews;

import de.calvito.clockmanager.AbstractClockServer;
import de.calvito.clockmanager.TimingException;
import de.calvito.clockmanager.event.ClockDescription;
import de.calvito.clockmanager.event.IClockDescription;
import de.calvito.clockmanager.event.IClockEvent;
import de.calvito.clockmanager.event.ClockEvent;
import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.inews.IINewsSystem;
import de.calvito.inews.INewsBuilder;
import de.calvito.inews.INewsStateException;
import de.calvito.inews.action.EventActionServer;
import de.calvito.inews.queue.CachedQueue;
import de.calvito.inews.queue.IStory;
import de.calvito.inews.queue.QueueChangedEvent;
import de.calvito.inews.queue.QueueIOException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches one iNews queue and turns its stories into up to three clock descriptions. Time fields
 * hold seconds.
 */
public class INewsClockServer extends AbstractClockServer implements
		EventActionServer {

	private static final long serialVersionUID = -2561574815742696999L;

	public static final transient int SEVERITY_WARNING = 1;

	public static final transient int SEVERITY_INFO = 0;

	public static final transient int SEVERITY_ERROR = 2;

	private transient String systemName;

	private transient String queueName;

	private transient int timingMode;

	private transient IINewsSystem newsSystem;

	private transient Logger logger = Logger.getLogger(INewsClockServer.class
			.getCanonicalName().toString());

	/**
	 * Field, in dem das Ausspieldatum einer Geschichte abgespeichert ist.
	 */
	public static final String AIR_DATE_FIELD = "air-date";

	public static final String CUME_TIME_FIELD = "cume-time";

	public static final String BACK_TIME_FIELD = "back-time";

	public static final String TOTAL_TIME_FIELD = "total-time";

	/**
	 * Spielzeit des in einer Geschichte enthaltenen SND-Objekts
	 */
	public static final String AUDIO_TIME_FIELD = "audio-time";

	/**
	 * Spielzeit eines Beitrags (für zusätzliche Sendeelemente ohne SND-Objekt)
	 */
	public static final String RUNS_TIME_FIELD = "runs-time";

	/**
	 * Spielzeit eines Beitrags (für externe Bänder)
	 */
	public static final String TAPE_TIME_FIELD = "tape-time";

	/**
	 * Konstruiert einen neuen INewsClockServer mit den angegebenen Parametern.
	 * 
	 * @param systemName
	 *            Name des INews-Systems.
	 * @param queueName
	 *            Name der zu überwachenden Queue.
	 * @param timingMode
	 *            Auslöser für das Event (nicht implementiert)
	 * @throws RemoteException
	 */
	public INewsClockServer(String systemName, String queueName, int timingMode)
			throws RemoteException {
		super();
		this.systemName = systemName;
		this.queueName = queueName;
		// Values outside 0..2 fall back to mode 1.
		if (timingMode >= 0 && timingMode <= 2) {
			this.timingMode = timingMode;
		} else {

			this.timingMode = 1;
		}

	}

	/**
	 * On failure descriptions stays null, but a ClockEvent is still published. Timing problems get
	 * severity 1 and read errors severity 2. Success clears the message.
	 */
	public void queueChanged(QueueChangedEvent event) {
		IClockDescription[] descriptions = null;

		try {
			descriptions = buildClockEvents(event);
			setClockMessage(null);
		} catch (TimingException e) {
			setClockMessage(new ClockMessage(e.getMessage(), ClockMessage.TYPE_WARNING));
		} catch (QueueIOException e) {
			logger.log(Level.SEVERE, MessageBundle
					.getMessage("INewsClockServer.exceptionCreatingCEvent"), e);
			setClockMessage(new ClockMessage(e.getMessage(), ClockMessage.TYPE_ERROR));
		}
		IClockEvent clockEvent = new ClockEvent(this, descriptions);

		setClockEvent(clockEvent);
	}

	/**
	 * A null event means the queue error is over and clears the message.
	 */
	public void exceptionChanged(QueueIOException event) {
		if (event == null) {
			setClockMessage(null);
		} else {
			setClockMessage(new ClockMessage(event.getMessage(), ClockMessage.TYPE_WARNING));
		}
	}

	/**
	 * Liefert den Timing-Modus (wird derzeit nicht ausgewertet).
	 */
	public int getTimingMode() {
		return timingMode;
	}

	/**
	 * Setzt den Timing-Modus (wird derzeit nicht ausgewertet).
	 * 
	 * @param newTimingMode
	 */
	public void setTimingMode(int newTimingMode) {
		timingMode = newTimingMode;
	}

	/**
	 * Meldet diesen Server als Event-Listener beim INews-System ab.
	 */
	@Override
	protected void onListenersRemoved() {
		if (getNewsSystem() != null) {
			getNewsSystem().removeActionServer(this);
		}

	}

	/**
	 * Registriert diesen Server als Event-Listener an der überwachten Queue.
	 */
	@Override
	protected void onListenersAdded() {
		// Shown at severity 0 until registration succeeds or fails.
		setClockMessage(new ClockMessage("Connecting...", ClockMessage.TYPE_INFO));
		IINewsSystem iNewsSystem = getNewsSystem();
		if (iNewsSystem != null) {
			try {
				iNewsSystem.addActionServer(this, queueName, 500);
			} catch (INewsStateException e) {
				setClockMessage(new ClockMessage(e.getMessage(), ClockMessage.TYPE_ERROR));
				logger.log(Level.WARNING, systemName + ": " + e.getMessage());
			} catch (QueueIOException e) {
				setClockMessage(new ClockMessage(e.getMessage(), ClockMessage.TYPE_ERROR));
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
	}

	/**
	 * Erzeugt und gibt ggf. das zur Server-Instanz gehörige INews-System
	 * zurück.
	 * 
	 * @return Das INews-System dieses ClockServers oder <code>null</code>,
	 *         falls dieses nicht konfiguriert wurde oder noch nicht
	 *         verfügbar ist.
	 */
	protected IINewsSystem getNewsSystem() {
		// The system is cached only once found, so each call retries. While it is missing, each
		// call sets the message and logs again.
		if (newsSystem == null) {
			INewsBuilder iNewsBuilder = INewsBuilder.getInstance();
			if (!iNewsBuilder.isConfigured()) {
				setClockMessage(new ClockMessage(MessageBundle
						.getMessage("INewsClockServer.BuilderNotConfigured"),
						ClockMessage.TYPE_ERROR));
				logger
						.log(
								Level.SEVERE,
								MessageBundle
										.getMessage("INewsClockServer.BuilderNotConfigured"));
			} else {
				newsSystem = iNewsBuilder.getINewsSystem(systemName);
				if (newsSystem == null) {
					setClockMessage(new ClockMessage(MessageBundle
							.getMessage("INewsClockServer.systemNotConfigured")
							+ systemName + ".", ClockMessage.TYPE_ERROR));
					logger.log(Level.SEVERE, MessageBundle
							.getMessage("INewsClockServer.systemNotConfigured")
							+ systemName + ".");
				}
			}
		}
		return newsSystem;
	}

	/**
	 * Methode, welche die Zeitkategorien (AirDate, Backtime, Runs) bildet
	 * 
	 * @param event
	 * @return 3-elementiges Array mit IClockDescriptions.
	 * @throws TimingException
	 * @throws QueueIOException
	 */
	private IClockDescription[] buildClockEvents(QueueChangedEvent event)
			throws TimingException, QueueIOException {

		// The result always holds three entries in fixed order: air-date, back-time, show-runs.
		// The last two may be null.
		ArrayList clockDescriptions = new ArrayList();
		IStory[] stories = null;
		CachedQueue queue = (CachedQueue) event.getSource();
		try {
			stories = queue.getStories();
		} catch (QueueIOException e1) {
			throw e1;
		}
		
		// -2 marks a missing air-date and -1 an unparsable or empty one. Because of >=, the last
		// story with the largest air-date wins. An empty queue, or one without any air-date field,
		// ends at -2 and is reported as such.
		long latestAirDate = -2;
		long airDate;
		int latestAirDateIndex = -1;

		for (int i = 0; i < stories.length; i++) {
			try {
				airDate = parseTimeField(stories[i], AIR_DATE_FIELD);
			} catch (FieldNotFoundException e) {
				airDate = -2;
			} catch (NumberFormatException e) {
				airDate = -1;
			}
			if (airDate >= latestAirDate) {
				latestAirDate = airDate;
				latestAirDateIndex = i;
			}

		}

		if (latestAirDate == -2) {
			throw new TimingException(MessageBundle
					.getMessage("INewsClockServer.noAirDateField"));
		}

		if (latestAirDate == -1) {
			throw new TimingException(MessageBundle
					.getMessage("INewsClockServer.showTimingNotStarted"));
		}
		// Clock 1 counts down the current story: total time minus the time since its air-date.
		// Air-date 1000 s, total 90 s, now 1030 s gives 90000 - 30000 = 60000 ms left.
		long now = System.currentTimeMillis();
		// Cut to whole seconds, e.g. 1234567 ms becomes 1234000.
		long normalizedNow = now - now % 1000;
		long totalTime;
		try {
			totalTime = calculateTotalTime(stories[latestAirDateIndex]);
		} catch (FieldNotFoundException e) {
			throw new TimingException(MessageBundle
					.getMessage("INewsClockServer.noTimeFields"));
		} catch (NumberFormatException e) {
			throw new TimingException(MessageBundle
					.getMessage("INewsClockServer.incorrectFieldContents"));
		}

		// 1. Airdate
		ClockDescription description = new ClockDescription("1", normalizedNow,
				totalTime * 1000 - (normalizedNow - latestAirDate * 1000),
				false);

		// 2. Backtime
		long backtime = -1;
		int indexOfLatestBackTime = -1;
		// Starts after the current story. The first parseable back-time wins, and a leading '@' is
		// ignored.
		for (int i = latestAirDateIndex + 1; i < stories.length; i++) {
			try {
				backtime = readTimeField(stories[i], BACK_TIME_FIELD);
				indexOfLatestBackTime = i;
				break;
			} catch (FieldNotFoundException e1) {
			} catch (NumberFormatException e1) {
			}
		}
		ClockDescription description2 = null;
		// Back-times are seconds after today's local midnight in the default time zone, e.g. 3600
		// means 01:00 today.
		Calendar midnight = Calendar.getInstance();
		midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH),
				midnight.get(Calendar.DATE), 0, 0, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Clock 2 is the milliseconds from now until that back-time; it turns negative once
		// passed.
		if (indexOfLatestBackTime >= 0)
			description2 = new ClockDescription("2", normalizedNow, midnight
					.getTimeInMillis()
					+ (backtime * 1000) - normalizedNow, false);

		// 3. Showruns
		ClockDescription description3 = null;
		long lastFoundBackTime = -1, newSlower = -1;
		int lastFoundBackTimeIndex = -1, newProgramIndex = -1;
		// Unlike the loop above, this one includes the current story itself.
		for (int i = latestAirDateIndex; i < stories.length; i++) {
			try {
				lastFoundBackTime = readTimeField(stories[i], BACK_TIME_FIELD);
				lastFoundBackTimeIndex = i;
				break;
			} catch (FieldNotFoundException e1) {

			} catch (NumberFormatException e1) {

			}
		}
		if (lastFoundBackTimeIndex != -1) {

			boolean thisParticularStoryIsFloating = isFloating(stories[latestAirDateIndex]);

			// If that back-time sits on a float story, search on for one on a non-float story,
			// unless the current story floats itself.
			if (isFloating(stories[lastFoundBackTimeIndex])) {
				NEXT_STORY: for (int i = lastFoundBackTimeIndex; i < stories.length; i++) {
					/*
					 * Suche die nächste Story mit gültiger Backtime, die kein
					 * float-Objekt ist, es sei denn, die gerade gespielte
					 * Story ist selbst ein float-Objekt.
					 */
					if (!isFloating(stories[i]) || thisParticularStoryIsFloating) {
						try {
							newSlower = readTimeField(stories[i],
									BACK_TIME_FIELD);
							newProgramIndex = i;
							break NEXT_STORY;
						} catch (FieldNotFoundException e) {
							continue NEXT_STORY;
						} catch (NumberFormatException e) {
							continue NEXT_STORY;
						}
					}

				}
			} else {
				newSlower = lastFoundBackTime;
				newProgramIndex = lastFoundBackTimeIndex;
			}
			if (newProgramIndex != -1) {
				long showDuration = 0;
				// The sum includes the current story's full total time. Missing, unparsable or
				// non-positive times add nothing.
				for (int i = latestAirDateIndex; i < newProgramIndex; i++) {

					/*
					 * Bei float-Objekten wird keine Zeit verrechnet, es sei
					 * denn, die gerade gespielte Story ist selbst ein
					 * float-Objekt.
					 */
					if (!isFloating(stories[i]) || thisParticularStoryIsFloating) {
						long storyTime;
						try {
							storyTime = calculateTotalTime(stories[i]);
						} catch (FieldNotFoundException e1) {
							continue;
						} catch (NumberFormatException e1) {
							continue;
						}
						/*
						 * Negative Zeiten werden nicht mitgezählt.
						 */
						if (storyTime > 0)
							showDuration += storyTime;
					}
				}
				// Clock 3 starts at the current story's planned end. Its value is target back-time
				// minus air-date minus summed durations: 3600, 3000 and 500 s give 100000 ms.
				description3 = new ClockDescription("3", (totalTime + latestAirDate) * 1000,
						midnight.getTimeInMillis() + (newSlower * 1000)
								- (latestAirDate * 1000) - (showDuration * 1000), false);
			} else {
				// Without a target story clock 2 is dropped as well, even if a back-time was found
				// above.
				description2 = null;
			}

		}
		clockDescriptions.add(description);
		clockDescriptions.add(description2);

		clockDescriptions.add(description3);

		return (IClockDescription[]) clockDescriptions
				.toArray(new IClockDescription[0]);
	}

	/**
	 * Berechnet die Gesamtsendezeit eines Objekts. Hierbei ist zu beachten,
	 * dass zuerst das Feld "total-time" abgefragt wird; fehlt es, wird die
	 * Summe aus "audio-time", "runs-time" und "tape-time" gebildet.
	 * 
	 * @param story
	 *            Objekt, das vermessen werden soll.
	 * @return die Gesamtsendezeit dieses Objekts in Sekunden.
	 * @throws NumberFormatException
	 *             wenn das Feld "total-time" nicht zu einer Zahl parsbar war.
	 * @throws FieldNotFoundException
	 *             wenn keines der Felder vorhanden ist.
	 */
	private long calculateTotalTime(IStory story) throws NumberFormatException,
			FieldNotFoundException {
		// total-time wins, and if it is present but unparsable the NumberFormatException escapes.
		// Otherwise an unparsable part counts as present and adds 0. Only all three parts missing
		// throws.
		long totalTime = 0;
		int fieldNotFoundCount = 0;
		try {
			totalTime = parseTimeField(story, TOTAL_TIME_FIELD);
		} catch (FieldNotFoundException e) {
			try {
				totalTime += parseTimeField(story, AUDIO_TIME_FIELD);
			} catch (FieldNotFoundException e1) {
				fieldNotFoundCount++;
			} catch (NumberFormatException e1) {

			}
			try {
				totalTime += parseTimeField(story, RUNS_TIME_FIELD);
			} catch (FieldNotFoundException e1) {
				fieldNotFoundCount++;
			} catch (NumberFormatException e1) {

			}
			try {
				totalTime += parseTimeField(story, TAPE_TIME_FIELD);
			} catch (FieldNotFoundException e1) {
				fieldNotFoundCount++;
			} catch (NumberFormatException e1) {

			}

		}

		if (fieldNotFoundCount == 3) {
			throw new FieldNotFoundException(MessageBundle
					.getMessage("INewsClockServer.cannotCalcTotalTime"));

		}

		return totalTime;
	}

	/**
	 * Liest einen long-Wert aus dem NSML eines Objekts. Ein eventuelles
	 * "@"-Zeichen am Anfang des Feldwertes wird ignoriert.
	 * 
	 * @param story
	 *            das Objekt
	 * @param fieldName
	 *            Name des Feldes.
	 * @return den Feldwert
	 * @throws FieldNotFoundException
	 *             wenn das Feld nicht vorhanden ist.
	 * @throws NumberFormatException
	 *             wenn der Feldwert nicht parsbar ist.
	 */
	private long readTimeField(IStory story, String fieldName)
			throws FieldNotFoundException {
		// One leading '@' is dropped. An empty value reaches Long.parseLong and throws
		// NumberFormatException.
		String value = findFieldValue(story, fieldName);
		if (value == null) {
			throw new FieldNotFoundException(MessageBundle
					.getMessage("INewsClockServer.fieldNotFound")
					+ fieldName + ".");
		} else if (value.length() > 0 && value.charAt(0) == '@') {
			value = value.substring(1, value.length());
		}
		return Long.parseLong(value);
	}

	/**
	 * Liest einen long-Wert aus dem NSML eines Objekts. Nimmt an, dass das Feld
	 * keine Sonderzeichen enthält.
	 * 
	 * @param story
	 *            das Objekt
	 * @param fieldName
	 *            Name des Feldes.
	 * @return den Feldwert als long.
	 * @throws FieldNotFoundException
	 *             wenn das Feld nicht vorhanden ist.
	 * @throws NumberFormatException
	 *             wenn der Feldwert nicht parsbar ist.
	 */
	private long parseTimeField(IStory story, String fieldName)
			throws FieldNotFoundException {
		// No '@' is stripped here, so such a value throws NumberFormatException. Air-dates are
		// read this way.
		String value = findFieldValue(story, fieldName);
		if (value == null) {
			throw new FieldNotFoundException(MessageBundle
					.getMessage("INewsClockServer.fieldNotFound")
					+ fieldName + ".");
		}
		return Long.parseLong(value);
	}

	/**
	 * Sucht im NSML der Story den Inhalt des Feldes mit der angegebenen id.
	 * 
	 * @param story
	 * @param fieldid
	 * @return Feldinhalt oder <code>null</code>, falls nicht gefunden.
	 */
	private String findFieldValue(IStory story, String fieldid) {
		// fieldid goes into the pattern unquoted, and ".*" does not cross line breaks. The value
		// is the text after the first '>' up to the next '<', trimmed. An empty field gives ""
		// rather than null, so it counts as present.
		String nsml = story.getNSML();
		Matcher matcher = Pattern
				.compile("<f id=" + fieldid + ".*>[^<]*").matcher(
						nsml.subSequence(0, nsml.length()));
		if (matcher.find()) {
			String value = matcher.group();

			value = value.substring(value.indexOf('>') + 1);
			if (value.indexOf('<') != -1) {
				value = value.substring(0, value.indexOf('<'));

			}
			return value.trim();
		}
		return null;
	}

	/**
	 * Prüft, ob das angegebene Objekt als float markiert ist.
	 * 
	 * @param story
	 * @return wahr, wenn float.
	 */
	private boolean isFloating(IStory story) {
		String nsml = story.getNSML();
		// True if a <meta tag contains " float" before the next '<'.
		Matcher matcher = Pattern.compile("<meta [^<]* float").matcher(
				nsml.subSequence(0, nsml.length()));
		return matcher.find();
	}

}
