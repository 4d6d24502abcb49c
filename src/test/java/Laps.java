import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs the program once, as a user does, with the web APIs answered by the in-process stand-in,
 * and reads what a lap wrote under sessions/.
 */
class Laps {

    /** Returns the lines that the run printed. */
    static String[] run(final String... args) throws IOException {
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyPort", Integer.toString(ApiStub.start()));
            System.setProperty("http.proxyHost", "127.0.0.1");
        }
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Blanket.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().split("\n");
    }

    /** The folder of session id, two levels down: id 1234567 in sessions/567/234/1234567/. */
    static String path(final String id) {
        int n = Integer.parseInt(id);
        return "sessions/" + n % 1000 + "/" + n / 1000 % 1000 + "/" + id + "/";
    }

    static List<String> read(final String id, final String file) throws IOException {
        return Files.readAllLines(new File(path(id) + file).toPath());
    }
}
