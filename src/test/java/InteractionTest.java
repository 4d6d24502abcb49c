/*
 * Checks session creation through the whole program, and two parts of Interaction called directly:
 * the choice weights for one screen and the preferences built from scores and options. The session
 * test needs sessions/ to start empty, since ids come from the counter kept in sessions/log.txt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class InteractionTest {

    // Without the sessions folder, or with the lock left behind, the lap would spin.
    @Test(timeout = 10000)
    public void sessionIdsAreInversesOfTheCounter() throws IOException {
        // Walking in reverse order deletes children before their folders, so each File.delete can
        // succeed; the counter then restarts and the ids below are fixed.
        File sessions = new File("sessions");
        if (sessions.exists())
            Files.walk(sessions.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())
                .forEach(File::delete);
        // 2 * 1073741824 and 3 * 1431655765 are 1 modulo 2^31 - 1.
        assertArrayEquals(new String[] {"1073741824"}, Laps.run("-duplex", "-initial-lap"));
        assertArrayEquals(new String[] {"1431655765"}, Laps.run("-duplex", "-initial-lap"));
        assertEquals(Arrays.asList("3"), Files.readAllLines(new File("sessions/log.txt").toPath()));
        // Laps.path puts id 1431655765 under 765/655, and with no source option the session
        // records zero entities.
        assertEquals(Arrays.asList("0"), Files.readAllLines(new File("sessions/765/655/1431655765/info.txt").toPath()));
        assertEquals(Arrays.asList("0"), Laps.read("1431655765", "0-entities.txt"));
        assertEquals(Arrays.asList("0"), Laps.read("1073741824", "0-selection.txt"));
        // A failed read of the counter log must still release the lock: 4 * 536870912 is 2^31.
        Files.write(new File("sessions/log.txt").toPath(), new byte[0]);
        // An empty counter log cannot be parsed, and the error reaches the caller of run.
        assertThrows(NumberFormatException.class, () -> Laps.run("-duplex", "-initial-lap"));
        Files.write(new File("sessions/log.txt").toPath(), Arrays.asList("3"));
        assertArrayEquals(new String[] {"536870912"}, Laps.run("-duplex", "-initial-lap"));
    }

    @Test
    public void choicesAreTheGoalOrItsShownTagsOrNextPage() {
        List<String> selection = Arrays.asList("ENTITY: 1", "a", "b", "c");
        // The goal is on screen, so it is chosen with weight 1. Otherwise the shown tags that the
        // goal holds share the weight, a and c but not b, 0.5 each, and when none are shown or no
        // blocks are given the choice is NEXT PAGE.
        assertEquals(Map.of("ENTITY: 1", 1.0),
                     Interaction.getChoices(selection, "ENTITY: 1", new TreeSet<String>()));
        assertEquals(new TreeMap<String,Double>(Map.of("a", 0.5, "c", 0.5)),
                     Interaction.getChoices(selection, "ENTITY: 2", Arrays.asList("ENTITY: 2", "a", "c", "d")));
        assertEquals(Map.of(Interaction.nextPage, 1.0),
                     Interaction.getChoices(selection, "ENTITY: 2", Arrays.asList("d")));
        assertEquals(Map.of(Interaction.nextPage, 1.0),
                     Interaction.getChoices(selection, "ENTITY: 2", null));
    }

    private static double[] prefs(final int n, final List<Double> scores, final String... args)
        throws IOException {
        Blanket blanket = new Blanket(args);
        App app = new App(blanket);
        app.scores = scores;
        Interaction inter = new Interaction(blanket, app);
        inter.nEntities = n;
        inter.getPrefs();
        return inter.prefs.stream().mapToDouble(x -> x).toArray();
    }

    @Test
    public void prefsFollowPowerBoostAndFallBackToUniform() throws IOException {
        // Without scores the i-th entity weighs 1/(i+1) to the given power: 1, 1/2 and 1/3 sum to
        // 11/6, which gives 6/11, 3/11 and 2/11.
        assertArrayEquals(new double[] {6 / 11.0, 3 / 11.0, 2 / 11.0}, prefs(3, null, "-pref-power", "1"), 1e-12);
        // The boost adds half of the total, 2, to the first entity.
        assertArrayEquals(new double[] {2 / 3.0, 1 / 3.0}, prefs(2, null, "-first-boost", "0.5"), 1e-12);
        // Missing scores weigh 0, and all zero falls back to uniform.
        assertArrayEquals(new double[] {0.5, 0.5}, prefs(2, Arrays.asList((Double) null, null), "-pref-power", "2"), 1e-12);
    }
}
