package de.calvito.inews.queue;

import de.calvito.inews.ftp.StoryFile;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * The class QueueChangedEvent describes an object which will store the event for receive by the EventActionServer. This QueueChangedEvent object will 
 * generate if an MailboxedQueue has changed.
 */
public class QueueChangedEvent extends EventObject {

	private static final long serialVersionUID = -3486414888666172473L;

	/**
	 * Plain int codes compared with ==. The values are distinct but carry no order.
	 */
	public static final int STORY_UNCHANGED = 4;
	public static final int STORY_ADDED = 0;
	public static final int STORY_MOVED = 1;
	public static final int STORY_DELETED = 2;
	public static final int STORY_UPDATED = 3;
    public static final int STORY_UPDATED_AND_MOVED = 5;

	/**
	 * files and states are parallel arrays; states[i] belongs to files[i].
	 */
	private StoryFile[] files;
	private int[] states;
	private boolean discarded;

	/**
	 * Constructs a QueueChangedEvent object with the given StoryFile objects and states.
	 * @param source The object on which the QueueChangedEvent initially occurred
	 * @param files - Array of StoryFiles in actual queue.
	 * @param states - Array of states of the files. This array must have the same length as the previous.
	 */
	public QueueChangedEvent(Object source, StoryFile[] files, int[] states) {
		super(source);
		setStories(files, states);
		this.discarded = false;
	}

	/**
	 * This method will set the internal StoryFile objects and states with the given param.
	 * @param files - Array of StoryFiles in actual queue.
	 * @param states - Array of states of the files. This array must have the same length as the previous.
	 */
	protected void setStories(StoryFile[] files, int[] states) {
		// The arrays are stored as given. Later changes by the caller show through.
		this.files = files;
		this.states = states;
	}

	/**
	 * The method will get all changed stories and states.
	 * @param files - Array of StoryFiles in actual queue.
	 * @param states - Array of states of the files. This array must have the same length as the previous.
	 */
	public void getStories(StoryFile[] files, int[] states) {
		// copied into the caller's arrays, so the event's own arrays stay protected
		System.arraycopy(this.files, 0, files, 0, this.files.length);
		System.arraycopy(this.states, 0, states, 0, this.states.length);
	}

	/**
	 * With this method we can get only all deleted stories.
	 * @return An Array of deleted stories.
	 */
	public ArrayList getDeletedStories() {
		// Each call builds a new list from the current arrays.
		ArrayList deleteList = new ArrayList();
		for (int i = 0; i < this.states.length; i++) {
			if (this.states[i] == STORY_DELETED) {
				deleteList.add(this.files[i]);
			}
		}
		return deleteList;
	}

	/**
	 * With this method we can get only all added stories.
	 * @return An Array of added stories.
	 */
	public ArrayList getAddedStories() {
		ArrayList addList = new ArrayList();
		for (int i = 0; i < this.states.length; i++) {
			if (this.states[i] == STORY_ADDED) {
				addList.add(this.files[i]);
			}
		}
		return addList;
	}

	/**
	 * With this method we can get only all updated stories.
	 * @return An Array of updated stories.
	 */
	public ArrayList getUpdatedStories() {
		ArrayList updatedList = new ArrayList();
		for (int i = 0; i < this.states.length; i++) {
			// STORY_UPDATED_AND_MOVED entries appear both here and in getMovedStories.
			if (this.states[i] == STORY_UPDATED || this.states[i] == STORY_UPDATED_AND_MOVED) {
				updatedList.add(this.files[i]);
			}
		}
		return updatedList;
	}

	/**
	 * With this method we can get only all moved stories.
	 * @return An Array of moved stories.
	 */
	public ArrayList getMovedStories() {
		ArrayList movedList = new ArrayList();
		for (int i = 0; i < this.states.length; i++) {
			// STORY_UPDATED_AND_MOVED entries appear both here and in getUpdatedStories.
			if (this.states[i] == STORY_MOVED || this.states[i] == STORY_UPDATED_AND_MOVED) {
				movedList.add(this.files[i]);
			}
		}
		return movedList;
	}

	/**
	 * Use this to check if this is an obsolete event. With the EventActionServer can squash the events and can discard some events.
	 * @return the discarded
	 */
	public boolean isDiscarded() {
		return this.discarded;
	}

	/**
	 * Use this method to discard this event.
	 * @param discarded the discarded to set
	 */
	public void setDiscarded(boolean discarded) {
		// Starts false. A listener sets it to mark the event as superseded.
		this.discarded = discarded;
	}
}
