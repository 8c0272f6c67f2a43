/*
 * The example web extension: not part of ShaWeR, and not a real BroadSQL application. It shows one
 * of each thing an extension registers: a page, a static file, an API that keeps the user's notes
 * in the private workspace, and an administrator's page with what WebApi.runtime() reports.
 */
package stubs.example;

import com.telrovio.shawer.api.WebApi;
import com.telrovio.shawer.api.WebApiVersion;
import com.telrovio.shawer.api.WebContext;
import com.telrovio.shawer.api.WebException;
import com.telrovio.shawer.api.WebExtension;
import com.telrovio.shawer.api.WebRoute;
import com.telrovio.shawer.api.WebRuntime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;

public final class NotesExtension implements WebExtension {

    @Override
    public String id() {
        return "notes";
    }

    @Override
    public String namespace() {
        return "notes";
    }

    @Override
    public String title() {
        return "Notes";
    }

    @Override
    public WebApiVersion requiredWebApi() {
        return new WebApiVersion(1, 0);
    }

    @Override
    public void initialize(WebContext context) throws WebException {
        context.route(WebRoute.page("/", (request, response) -> response.text("text/html; charset=utf-8",
                "<!doctype html><html><head><meta charset=\"utf-8\"><title>Notes</title>"
                + "<meta name=\"csrf\" content=\"" + request.session().csrfToken() + "\">"
                + "<script src=\"notes.js\" defer></script></head><body><h1>Notes of "
                + request.session().user() + "</h1><ul id=\"notes\"></ul>"
                + "<input id=\"note\" maxlength=\"200\"><button id=\"add\">Add</button>"
                + (request.session().isAdmin() ? "<p><a href=\"admin\">ShaWeR status</a></p>" : "")
                + "</body></html>")));
        context.staticFile("/notes.js", NotesExtension.class.getClassLoader(), "notes/notes.js", "text/javascript");
        context.route(WebRoute.api("/api/notes", (request, response) -> {
            Path file = request.userDataDirectory().resolve("notes.txt");
            String note = new String(request.body(), StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
            if (request.method().equals("POST") && !note.isEmpty()) {
                Files.writeString(file, note + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            response.text("application/json", notes(file).stream().map(NotesExtension::json)
                    .collect(Collectors.joining(",", "[", "]")));
        }));
        context.route(WebRoute.page("/admin", (request, response) -> {
            WebRuntime runtime = WebApi.runtime().orElseThrow();
            response.text("text/plain; charset=utf-8", "ShaWeR " + runtime.implementationVersion()
                    + ", Web API " + runtime.webApiVersion() + "\n" + runtime.state() + "\n");
        }).adminOnly());
    }

    private static List<String> notes(Path file) throws IOException {
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c == '<' ? String.format("\\u%04x", (int) c) : c);
        }
        return out.append('"').toString();
    }
}
