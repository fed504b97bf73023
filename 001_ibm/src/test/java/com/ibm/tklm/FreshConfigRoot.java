package com.ibm.tklm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Gives each test class (each runs in its own JVM) its own copy of the test config root, and so
 * its own database: the tests do not see each other's keys, groups and settings.
 */
public class FreshConfigRoot implements BeforeAllCallback {

	@Override
	public void beforeAll(ExtensionContext context) throws IOException {
		// The template path is read here, before this method repoints the property at the copy.
		Path template = Paths.get(System.getProperty("tklm.config.root"));
		// The copy is made next to the template, and the "config-" prefix with a generated suffix
		// gives each class its own directory.
		Path root = Files.createTempDirectory(template.getParent(), "config-");
		try (Stream<Path> files = Files.walk(template)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = root.resolve(template.relativize(p).toString());
				// Files.walk lists a directory before its contents, so each target directory
				// exists before any file is copied into it.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The property is set only once the copy is complete.
		System.setProperty("tklm.config.root", root.toString());
	}
}
