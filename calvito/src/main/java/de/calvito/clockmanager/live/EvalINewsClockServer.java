package de.calvito.clockmanager.live;

import de.calvito.clockmanager.event.ClockMessage;
import de.calvito.clockmanager.inews.INewsClockServer;
import de.calvito.inews.IINewsSystem;

import java.rmi.RemoteException;

/**
 * The special iNEWS clock server starting a demo thread which disconnects from the iNEWS
 * system after a while.
 * 
 * 
 */
public class EvalINewsClockServer extends INewsClockServer {

	private static final long serialVersionUID = 183240930985169451L;

	/**
	 * Set through setNewsSystem before the server is used; getNewsSystem returns this value
	 * unchanged.
	 */
	private transient IINewsSystem newsSystem;

	Thread watchdogThread;

	/**
	 * Never reset to false once set, so after the timeout new listeners only receive the demo
	 * notice.
	 */
	boolean demoMode = false;

	/**
	 * Creates a server to monitor an iNEWS queue. Make sure that {@link #shutdown()} is called to
	 * free all resources if you do not need the watcher thread anymore.
	 * 
	 * @param queueName
	 *            the name of the queue to be monitored
	 * @throws RemoteException
	 */
	public EvalINewsClockServer(String host, String queueName, int timingMode) throws RemoteException {
		super(host, queueName, timingMode);
	}

	/**
	 * Switches to demo mode, sends clients a level 1 message, then runs the listener-removed
	 * handling.
	 */
	private void disconnectDemo() {
		demoMode = true;
		setClockMessage(new ClockMessage(Messages
				.getMessage("LiveFrame.demoDisconnect"), ClockMessage.TYPE_WARNING));
		onListenersRemoved();
	}

	@Override
	protected void onListenersAdded() {
		if (demoMode) {
			setClockMessage(new ClockMessage(Messages.getMessage("LiveFrame.demoOnly"),
					ClockMessage.TYPE_WARNING));
		} else {
			super.onListenersAdded();
		}
	}

	@Override
	protected IINewsSystem getNewsSystem() {
		/*
		 * The watchdog thread for a timout is started only when the inews system is needed the
		 * first time.
		 */
		if (watchdogThread == null) {
			// Inside this anonymous thread, this and wait refer to the thread object itself. It
			// disconnects after ten minutes or on interrupt.
			watchdogThread = new Thread() {
				@Override
				public void run() {
					synchronized (this) {
						try {
							wait(600000); // 10 min
						} catch (InterruptedException ex) {
							disconnectDemo();
						}
					}
					disconnectDemo();
				}
			};
			watchdogThread.start();
		}
		return newsSystem;
	}

	public void shutdown() {
		onListenersRemoved();
	}

	public IINewsSystem getNewsSystem2() {
		return newsSystem;
	}

	public void setNewsSystem(IINewsSystem newsSystem) {
		this.newsSystem = newsSystem;
	}

}
