/*
 * Maps an owner key and an extension namespace to a folder under the data directory, creating
 * every level on demand. directory checks both names against fixed patterns and checks that a data
 * directory exists, turning each failure into a WebException. It then creates the data, users,
 * owner and namespace folders top down through createPrivately. That method refuses anything
 * already in the way that is not a real folder, and asks the file store whether POSIX permissions
 * apply so that new folders get owner-only access.
 */
package com.telrovio.shawer.runtime;

import com.telrovio.shawer.api.WebException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The private folder an extension keeps one owner's files in, one per namespace.
 *
 * <p>The owner key and the namespace are checked against strict patterns
 * before they become part of a path.</p>
 */
final class UserWorkspaces {

    private static final Logger log = LoggerFactory.getLogger(UserWorkspaces.class);

    static final String USERS = "users";

    /**
     * Either exactly 32 lowercase hex characters or the word console; neither form can hold a
     * slash or a dot, so a key cannot leave the users folder.
     */
    private static final Pattern OWNER = Pattern.compile("[0-9a-f]{32}|console");
    /**
     * A lowercase letter then 1 to 20 lowercase letters, digits or hyphens, 2 to 21 characters in
     * all: my-ext passes, while a and ../x do not.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z][a-z0-9-]{1,20}");
    private static final Set<PosixFilePermission> OWNER_ONLY = EnumSet.of(
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE);

    /** BroadSQL's installation folder; {@code null} when it cannot be located. */
    private final Path dataDirectory;

    UserWorkspaces(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /** Whether the owner key is the console's. */
    static boolean isConsoleOwner(String ownerKey) {
        return "console".equals(ownerKey);
    }

    /** {@code <dataDirectory>/users/<owner>/<namespace>}, created if it is not there. */
    Path directory(String ownerKey, String namespace) throws WebException {
        if (ownerKey == null || !OWNER.matcher(ownerKey).matches()) {
            throw new WebException(WebException.Code.NOT_PERMITTED,
                    "This ShaWeR session has no private workspace of its own.");
        }
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) {
            throw new WebException(WebException.Code.NOT_PERMITTED,
                    "'" + namespace + "' is not an extension namespace.");
        }
        if (dataDirectory == null) {
            throw new WebException(WebException.Code.FAILED,
                    "BroadSQL has no installation folder to keep the private workspaces in, so nothing can be kept "
                            + "between sessions. Start BroadSQL from its installation folder.");
        }
        // Resolved only after both names have passed their patterns, so each adds exactly one
        // segment below users.
        Path target = dataDirectory.resolve(USERS).resolve(ownerKey).resolve(namespace);
        try {
            // Each level is created on its own, top down, so every folder made here gets
            // owner-only permissions where supported, not just the last one; levels that already
            // exist are left untouched.
            createPrivately(dataDirectory);
            createPrivately(dataDirectory.resolve(USERS));
            createPrivately(dataDirectory.resolve(USERS).resolve(ownerKey));
            createPrivately(target);
            return target;
        } catch (IOException e) {
            throw new WebException(WebException.Code.FAILED,
                    "BroadSQL cannot create the private workspace folder " + target + " (" + e.getMessage()
                            + "). Nothing is kept between sessions until it can be written.", e);
        }
    }

    /**
     * Create a folder that only its owner may read, write and enter, where the
     * file store supports POSIX permissions; elsewhere a plain folder.
     */
    private static void createPrivately(Path folder) throws IOException {
        // NOFOLLOW_LINKS means a symbolic link, even one to a folder, is not taken as a folder and
        // reaches the error below.
        if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) {
            // A file already in the way is for the caller to give up on, not for us to delete.
            throw new IOException(folder + " exists and is not a folder");
        }
        try {
            // getFileStore needs a path that exists, so the nearest existing ancestor is asked; a
            // path with no parent is asked directly.
            if (Files.getFileStore(folder.getParent() == null ? folder : existingAncestor(folder))
                    .supportsFileAttributeView("posix")) {
                Files.createDirectories(folder, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
                return;
            }
        } catch (IOException | RuntimeException e) {
            // Not being able to read the file store is not a reason not to have a folder.
            log.debug("ShaWeR could not read the file store of {} ({}); creating the folder without explicit permissions",
                    folder, e.getMessage());
        }
        Files.createDirectories(folder);
    }

    /**
     * Walks up until something exists; when no part of the path exists, the parents run out and an
     * IOException is thrown.
     */
    private static Path existingAncestor(Path folder) throws IOException {
        Path at = folder;
        while (at != null && !Files.exists(at)) at = at.getParent();
        if (at == null) throw new IOException("no existing folder above " + folder);
        return at;
    }
}
