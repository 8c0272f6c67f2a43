/*
 * Stand-in of the BroadSQL console, the host that starts and administers ShaWeR; not the console
 * itself. Given a data directory, it reads broadsql.ini there (key=value lines), keeps the CDF as a
 * plain H2 database file beside it, and takes the console's SHAWER and DESK commands, one a line,
 * from standard input. LOCK and UNLOCK play the master-password state: while locked the CDF cannot
 * be opened and the console's sign-in is not current.
 */
package stubs.console;

import com.telrovio.shawer.api.WebException;
import com.telrovio.shawer.api.WebState;
import com.telrovio.shawer.runtime.AuthAdmin;
import com.telrovio.shawer.runtime.CredentialStore;
import com.telrovio.shawer.runtime.ShawerRuntime;
import com.telrovio.shawer.runtime.ShawerSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

public final class BroadSqlConsole {

    private final Path data;
    private final BufferedReader in;
    private final CredentialStore store;
    private volatile boolean locked;

    private BroadSqlConsole(Path data, BufferedReader in) {
        this.data = data;
        this.in = in;
        this.store = new CredentialStore(this::openCdf);
    }

    public static void main(String[] args) throws IOException, SQLException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs/target/broadsql-console.jar <data directory>");
            System.exit(2);
        }
        Path data = Files.createDirectories(Path.of(args[0]).toAbsolutePath());
        new BroadSqlConsole(data, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))).run();
    }

    private Connection openCdf() throws SQLException {
        if (locked) {
            throw new SQLException("the BroadSQL console is locked; type UNLOCK");
        }
        return DriverManager.getConnection("jdbc:h2:" + data.resolve("cdf") + ";DB_CLOSE_DELAY=-1");
    }

    private void run() throws IOException, SQLException {
        store.ensureSchema();
        System.out.println("BroadSQL console stand-in on " + data + ". Type SHAWER START, or EXIT.");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equalsIgnoreCase("EXIT")) {
                break;
            }
            if (line.isEmpty()) {
                continue;
            }
            try {
                System.out.println(execute(line.split("\\s+")));
            } catch (WebException | IllegalArgumentException e) {
                System.out.println(e.getMessage());
            } catch (SQLException e) {
                System.out.println("The CDF cannot be used: " + e.getMessage());
            }
        }
        ShawerRuntime.instance().stop("the console ends");
    }

    private String execute(String[] words) throws WebException, SQLException, IOException {
        ShawerRuntime runtime = ShawerRuntime.instance();
        String command = String.join(" ", words).toUpperCase(Locale.ROOT);
        String last = words[words.length - 1];
        if (command.equals("LOCK") || command.equals("UNLOCK")) {
            locked = command.equals("LOCK");
            return locked ? "The console is locked." : "The console is unlocked.";
        }
        if (command.startsWith("DESK ") && words.length == 2) {
            return runtime.launchLink(last);
        }
        if (command.equals("SHAWER START")) {
            Map<String, String> ini = ini();
            ShawerRuntime.Started started = runtime.start(ShawerRuntime.StartInput.of(
                    new ShawerSettings(ini::get), store, () -> !locked, ini.get("InstanceId"), data));
            return (started.alreadyRunning() ? "ShaWeR is already running.\n" : "") + describe(started.state());
        }
        if (command.equals("SHAWER STOP")) {
            return runtime.stop("SHAWER STOP") ? "ShaWeR stopped." : "ShaWeR is not running.";
        }
        if (command.equals("SHAWER STATUS")) {
            return describe(runtime.state()) + "\nBrowser sessions: " + runtime.sessionCount();
        }
        if (command.equals("SHAWER TLS PASSWORD")) {
            try (Connection c = openCdf(); PreparedStatement p = c.prepareStatement(
                    "MERGE INTO SHAWER_SECRET (NAME, SECRET_VALUE) KEY (NAME) VALUES (?, ?)")) {
                p.setString(1, "KEYSTORE_PASSWORD");
                p.setString(2, readLine());
                p.executeUpdate();
            }
            return "The certificate password is stored in the CDF.";
        }
        if (command.matches("SHAWER (REVOKE|FORGET)( \\S+)?")) {
            String user = words.length == 3 ? last : null;
            return command.startsWith("SHAWER REVOKE")
                    ? runtime.revokeSessions(user) + " browser session(s) ended."
                    : runtime.revokeRemembered(user) + " remembered sign-in(s) forgotten.";
        }
        return user(command, words);
    }

    /** {@code SHAWER USER ...}, through AuthAdmin. */
    private String user(String command, String[] words) throws SQLException, IOException {
        String name = words[words.length - 1];
        AuthAdmin admin = new AuthAdmin(store, new ShawerSettings(ini()::get));
        if (command.matches("SHAWER USER ADD \\S+( ADMIN)?")) {
            boolean administrator = words.length == 5;
            name = words[3];
            admin.createUser(name, readLine(), administrator);
            return "User '" + name + "' created" + (administrator ? " (administrator)." : ".");
        }
        if (command.matches("SHAWER USER PASSWORD \\S+")) {
            admin.changePassword(name, readLine());
            return "Password of '" + name + "' changed.";
        }
        if (command.matches("SHAWER USER REMOVE \\S+")) {
            admin.removeUser(name);
            return "User '" + name + "' removed.";
        }
        if (command.matches("SHAWER USER UNLOCK \\S+")) {
            admin.unlock(name);
            return "User '" + name + "' unlocked.";
        }
        if (command.matches("SHAWER USER TOTP CONFIRM \\S+ \\S+")) {
            return "Two-factor authentication is on. Recovery codes, each good once:\n"
                    + String.join("\n", admin.confirmTotp(words[4], words[5]));
        }
        if (command.matches("SHAWER USER TOTP RESET \\S+")) {
            admin.resetTotp(name);
            return "Two-factor authentication of '" + name + "' is reset.";
        }
        if (command.matches("SHAWER USER TOTP \\S+")) {
            String secret = admin.beginTotp(name);
            return "Secret: " + secret + "\n" + AuthAdmin.provisioningUri(name, secret)
                    + "\nConfirm with SHAWER USER TOTP CONFIRM " + name + " <code>";
        }
        return "Unknown command. The README lists the commands.";
    }

    private String readLine() throws IOException {
        String line = in.readLine();
        return line == null ? "" : line;
    }

    /** The INI file; a missing Instance ID is written by the console itself, as BroadSQL does. */
    private Map<String, String> ini() throws IOException {
        Path file = data.resolve("broadsql.ini");
        Map<String, String> values = new HashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                if (equals > 0 && !line.startsWith("#") && !line.startsWith(";")) {
                    values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
        if (!values.containsKey("InstanceId")) {
            byte[] id = new byte[8];
            new SecureRandom().nextBytes(id);
            values.put("InstanceId", HexFormat.of().formatHex(id));
            Files.writeString(file, "InstanceId=" + values.get("InstanceId") + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return values;
    }

    private static String describe(WebState state) {
        if (!state.running()) {
            return "ShaWeR is not running.";
        }
        StringBuilder text = new StringBuilder("ShaWeR is running at " + state.baseUrl() + " (" + state.protocol() + ")");
        state.mounts().forEach(m -> text.append("\nApplication: ").append(m.title()).append(" ").append(m.url()));
        state.refusals().forEach(r -> text.append("\nRefused: ").append(r));
        state.warnings().forEach(w -> text.append("\nWarning: ").append(w));
        return text.toString();
    }
}
