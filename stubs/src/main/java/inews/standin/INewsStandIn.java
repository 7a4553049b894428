package inews.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.session.SessionKeys;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * STAND-IN for an iNEWS newsroom server, which cannot be had here. It is an FTP server on port 21
 * (the FTP protocol, login included, comes from MockFtpServer) that serves a folder as the
 * newsroom database, following what the iNEWS code of module calvito reads:
 * <ul>
 * <li>Paths are dotted (SHOW.RUNDOWN). CWD takes a full dotted path from any directory, ".." goes
 * one level up, and PWD answers the dotted path, "" at the top.</li>
 * <li>A folder holding folders is a directory; any other folder is a queue, whose files are its
 * stories in file-name order. A story's ID is its file name.</li>
 * <li>LIST sends one line per entry in eight columns: flags, group, user or type (d for a
 * directory, q for a queue), size, month, day, time, then ".NAME" for a directory entry, or
 * ID:LOCATOR and the story's title. The locator is two 8-digit hex numbers (the file's
 * modification second and the checksum of its text), so it changes when the story file changes. A
 * story whose meta tag says float gets the flags "ff----".</li>
 * <li>RETR ID sends that story's NSML.</li>
 * </ul>
 * The folder is read afresh on each request, so an edited story shows at the next listing.
 */
public class INewsStandIn {

	/** Session attribute holding the current dotted path. */
	static final String PATH = "inews.path";

	static final Pattern TITLE = Pattern.compile("<f id=title>([^<]*)");

	static final Pattern FLOAT = Pattern.compile("<meta [^<]* float");

	final File root;

	INewsStandIn(File root) {
		this.root = root;
	}

	/**
	 * Usage: INewsStandIn folder user password
	 */
	public static void main(String[] args) {
		if (args.length != 3 || !new File(args[0]).isDirectory()) {
			System.err.println("usage: INewsStandIn <folder> <user> <password>");
			System.exit(2);
		}
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(21);
		UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/"));
		server.setFileSystem(fileSystem);
		server.addUserAccount(new UserAccount(args[1], args[2], "/"));
		INewsStandIn database = new INewsStandIn(new File(args[0]));
		server.setCommandHandler("CWD", database.new Cwd());
		server.setCommandHandler("PWD", database.new Pwd());
		server.setCommandHandler("LIST", database.new List());
		server.setCommandHandler("RETR", database.new Retr());
		server.start();
		System.out.println("iNEWS stand-in serves " + database.root.getAbsolutePath() + " on port 21");
	}

	/**
	 * The folder of a dotted path, its parts matched without regard to case, or null.
	 */
	File folder(String path) {
		File folder = root;
		if (path.length() == 0) {
			return folder;
		}
		for (String name : path.split("\\.", -1)) {
			File next = null;
			for (File child : children(folder, true)) {
				if (child.getName().equalsIgnoreCase(name)) {
					next = child;
				}
			}
			if (next == null) {
				return null;
			}
			folder = next;
		}
		return folder;
	}

	/**
	 * The subfolders, or else the files, of a folder in file-name order.
	 */
	static File[] children(File folder, boolean folders) {
		File[] children = folder.listFiles(f -> folders ? f.isDirectory() : f.isFile());
		if (children == null) {
			return new File[0];
		}
		Arrays.sort(children);
		return children;
	}

	static boolean isDirectory(File folder) {
		return children(folder, true).length > 0;
	}

	static String path(Session session) {
		Object path = session.getAttribute(PATH);
		return path == null ? "" : (String) path;
	}

	static String line(String flags, String userOrType, long size, long modified, String name) {
		String date = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH).format(new Date(modified));
		return flags + " nobody " + userOrType + " " + size + " " + date + " " + name + "\r\n";
	}

	/**
	 * The listing line of a story file.
	 */
	static String storyLine(File story) throws IOException {
		byte[] content = Files.readAllBytes(story.toPath());
		String nsml = new String(content, StandardCharsets.UTF_8);
		CRC32 checksum = new CRC32();
		checksum.update(content);
		String locator = String.format("%08x-%08x", story.lastModified() / 1000, checksum.getValue());
		Matcher title = TITLE.matcher(nsml);
		return line(FLOAT.matcher(nsml).find() ? "ff----" : "fs----", "nobody", content.length,
				story.lastModified(), story.getName() + ":" + locator + " "
						+ (title.find() ? title.group(1).trim() : ""));
	}

	/**
	 * Base of the iNEWS commands: they answer 530 until the session has logged in.
	 */
	abstract class INewsCommand implements CommandHandler {

		public void handleCommand(Command command, Session session) throws Exception {
			if (session.getAttribute(SessionKeys.USER_ACCOUNT) == null) {
				session.sendReply(530, "Not logged in.");
			} else {
				handle(command.getParameter(0), session);
			}
		}

		abstract void handle(String argument, Session session) throws IOException;

		void send(Session session, byte[] data) {
			session.sendReply(150, "Opening data connection.");
			session.openDataConnection();
			session.sendData(data, data.length);
			session.closeDataConnection();
			session.sendReply(226, "Transfer complete.");
		}
	}

	class Cwd extends INewsCommand {
		void handle(String argument, Session session) {
			String path = path(session);
			String target;
			if ("..".equals(argument)) {
				target = path.indexOf('.') == -1 ? "" : path.substring(0, path.lastIndexOf('.'));
			} else {
				target = argument == null ? "" : argument.toUpperCase(Locale.ENGLISH);
			}
			if (folder(target) == null) {
				session.sendReply(550, argument + ": no such directory or queue.");
			} else {
				session.setAttribute(PATH, target);
				session.sendReply(250, "Current directory is " + target + ".");
			}
		}
	}

	class Pwd extends INewsCommand {
		void handle(String argument, Session session) {
			session.sendReply(257, "\"" + path(session) + "\" is the current directory.");
		}
	}

	class List extends INewsCommand {
		void handle(String argument, Session session) throws IOException {
			File folder = folder(path(session));
			if (folder == null) {
				session.sendReply(550, path(session) + ": no such directory or queue.");
				return;
			}
			StringBuilder listing = new StringBuilder();
			if (isDirectory(folder)) {
				for (File child : children(folder, true)) {
					listing.append(line("d-------", isDirectory(child) ? "d" : "q", 0, child.lastModified(),
							"." + child.getName().toUpperCase(Locale.ENGLISH)));
				}
			} else {
				for (File story : children(folder, false)) {
					listing.append(storyLine(story));
				}
			}
			send(session, listing.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	class Retr extends INewsCommand {
		void handle(String argument, Session session) throws IOException {
			File folder = folder(path(session));
			File story = folder == null || argument == null ? null : new File(folder, argument);
			if (story == null || !story.isFile() || isDirectory(folder)) {
				session.sendReply(550, argument + ": no such story.");
			} else {
				send(session, Files.readAllBytes(story.toPath()));
			}
		}
	}
}
