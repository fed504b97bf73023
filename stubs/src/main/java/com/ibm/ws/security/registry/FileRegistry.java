// Stand-in for the host's user registry (com.ibm.websphere.security.UserRegistry, bound in JNDI as
// "UserRegistry"): users, passwords and groups from <tklm.config.root>/users.properties, one line
// per user "name: password,group1,group2" (the realm-file form a servlet container can share).
package com.ibm.ws.security.registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;

import com.ibm.websphere.security.UserRegistry;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.token.AuthenticationTokenImpl;

public class FileRegistry implements UserRegistry {

	public static final String USERS_FILE = "users.properties";

	/** How long a login Subject's token stays valid. */
	private static final long LOGIN_LIFETIME_MS = 120L * 60 * 1000;

	private static final FileRegistry INSTANCE = new FileRegistry();

	public FileRegistry() {
	}

	public static FileRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * An unknown user raises a plain Exception in this stub, unlike WebSphere's UserRegistry,
	 * which raises EntryNotFoundException.
	 */
	public List getGroupsForUser(String user) throws Exception {
		String[] entry = find(user);
		if (entry == null) {
			throw new Exception("User not found: " + user);
		}
		return new ArrayList<String>(Arrays.asList(entry).subList(2, entry.length));
	}

	public static boolean checkPassword(String user, String password) {
		if (user == null || password == null) {
			return false;
		}
		try {
			String[] entry = find(user);
			return entry != null && entry[1].equals(password);
		} catch (IOException e) {
			return false;
		}
	}

	/** A logged-in Subject: the user's principal first, then a token carrying the login expiry. */
	public static Subject createSubject(String user) {
		Subject s = new Subject();
		s.getPrincipals().add(new WSPrincipalImpl(user));
		s.getPrivateCredentials().add(new AuthenticationTokenImpl(System.currentTimeMillis() + LOGIN_LIFETIME_MS));
		return s;
	}

	static File usersFile() {
		return new File(System.getProperty("tklm.config.root", "."), USERS_FILE);
	}

	/** The entry of a user: name, password, groups...; null if the user is not in the file. */
	private static String[] find(String user) throws IOException {
		for (String line : Files.readAllLines(usersFile().toPath(), StandardCharsets.UTF_8)) {
			String[] entry = parse(line);
			if (entry != null && entry[0].equals(user)) {
				return entry;
			}
		}
		return null;
	}

	private static String[] parse(String line) {
		String l = line.trim();
		if (l.isEmpty() || l.startsWith("#")) {
			return null;
		}
		int sep = l.indexOf(':');
		if (sep < 0) {
			sep = l.indexOf('=');
		}
		if (sep < 0) {
			return null;
		}
		List<String> entry = new ArrayList<String>();
		entry.add(l.substring(0, sep).trim());
		for (String part : l.substring(sep + 1).split(",", -1)) {
			entry.add(part.trim());
		}
		return entry.toArray(new String[0]);
	}

	/** Replaces the password of a user in the users file (written to a temporary file, then moved). */
	public static synchronized void changePassword(String user, String newPassword) throws IOException {
		File file = usersFile();
		List<String> lines = new ArrayList<String>();
		boolean found = false;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] entry = parse(line);
			if (entry != null && entry[0].equals(user)) {
				StringBuilder sb = new StringBuilder(user).append(": ").append(newPassword);
				for (int i = 2; i < entry.length; i++) {
					sb.append(',').append(entry[i]);
				}
				line = sb.toString();
				found = true;
			}
			lines.add(line);
		}
		if (!found) {
			throw new IOException("User not found: " + user);
		}
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
