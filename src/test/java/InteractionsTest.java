/*
 * Drives whole sessions: start runs the initial lap of a physics session and returns its id, lap
 * runs one later lap, and Laps reads back the files each lap writes. Each of -duplex, -simplex and
 * -quantum has checks of the first screen, of a run of laps, and of -simulate output, whose
 * closing summary assertSimulated recomputes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Each interaction job, lap after lap in one session, on the five articles that the stand-in
 * finds for "physics". Their tags, most frequent first: Subfields of physics (0, 1, 3, 4),
 * Concepts in physics (1, 3), Natural sciences (0, 2), Physical sciences (0, 2), then Astronomy,
 * Electromagnetism, Physics, Quantum mechanics and Thermodynamics, one entity each.
 */
public class InteractionsTest {

    private static final String[] physics = {"-wikipedia", "-query", "physics"};

    /**
     * The session id is the only line the initial lap prints.
     */
    private static String start(final String... args) throws IOException {
        List<String> all = new ArrayList<String>(Arrays.asList(physics));
        all.addAll(Arrays.asList(args));
        all.add("-initial-lap");
        String[] out = Laps.run(all.toArray(new String[0]));
        assertEquals(1, out.length);
        return out[0];
    }

    private static void lap(final String mode, final String id, final int lap, final int selected,
                            final String... args) throws IOException {
        List<String> all = new ArrayList<String>(Arrays.asList(mode, "-subsequent-laps", "-session", id,
                                                               "-lap", Integer.toString(lap),
                                                               "-selected", Integer.toString(selected)));
        all.addAll(Arrays.asList(args));
        Laps.run(all.toArray(new String[0]));
    }

    /** Checks that the last line is the mean and deviation of the laps that the rounds took. */
    private static void assertSimulated(final String[] out, final int rounds) {
        // Each SELECTED ENTITY line records the lap of the latest LAP line as one round's length.
        // The deviation divides by rounds, so laps 1, 2 and 3 give mean 2 and deviation sqrt(2/3),
        // about 0.816.
        List<Integer> laps = new ArrayList<Integer>();
        int lap = -1;
        for (String line : out) {
            if (line.startsWith("LAP "))
                lap = Integer.parseInt(line.substring(4));
            else if (line.startsWith("SELECTED ENTITY: "))
                laps.add(lap);
        }
        assertEquals(rounds, laps.size());
        double mean = laps.stream().mapToInt(x -> x).average().getAsDouble();
        double deviation = Math.sqrt(laps.stream().mapToDouble(x -> (x - mean) * (x - mean)).sum() / rounds);
        String[] last = out[out.length - 1].split("\t");
        assertEquals(mean, Double.parseDouble(last[last.length - 2]), 1e-9);
        assertEquals(deviation, Double.parseDouble(last[last.length - 1]), 1e-9);
    }

    @Test
    public void duplexInitialLapShowsEntitiesThenTags() throws IOException {
        String id = start("-duplex", "-entity-cap", "2");
        // Each list file holds its count first: five entities, nine tags. Under entity cap 2 the
        // screen shows the first two entities and then four tags, six lines after the count.
        assertEquals(Arrays.asList("5", "0", "1", "2", "3", "4"), Laps.read(id, "0-entities.txt"));
        assertEquals("9", Laps.read(id, "0-tags.txt").get(0));
        assertEquals(Arrays.asList("0", "0", "0"), Laps.read(id, "0-pin.txt"));
        assertEquals(Arrays.asList("6", "ENTITY: 0", "ENTITY: 1", "Subfields of physics", "Concepts in physics",
                                   "Natural sciences", "Physical sciences"), Laps.read(id, "0-selection.txt"));
    }

    @Test
    public void duplexLapsScrollAndFilter() throws IOException {
        String id = start("-duplex");
        lap("-duplex", id, 1, 103);
        assertEquals(Arrays.asList("5", "ENTITY: 1", "Subfields of physics", "Concepts in physics",
                                   "Natural sciences", "Physical sciences"), Laps.read(id, "1-selection.txt"));
        // Tag 0 of the page is Subfields of physics: the lists are rewritten under lap 2.
        lap("-duplex", id, 2, 0);
        // Subfields of physics is held by entities 0, 1, 3 and 4, so Astronomy, entity 2, drops
        // out along with its only tag. Concepts in physics, held by two of the rest, leads, and
        // the six tags held by one entity each follow in alphabetical order.
        assertEquals(Arrays.asList("4", "0", "1", "3", "4"), Laps.read(id, "2-entities.txt"));
        assertEquals(Arrays.asList("7", "Concepts in physics", "Electromagnetism", "Natural sciences",
                                   "Physical sciences", "Physics", "Quantum mechanics", "Thermodynamics"),
                     Laps.read(id, "2-tags.txt"));
        assertEquals(Arrays.asList("2", "0", "0"), Laps.read(id, "2-pin.txt"));
        // After lap 3 the screen shows the last three of the seven tags, positions 4 to 6, and the
        // third pin line reads 4. The entity list is unchanged, and no lap-3 entities file is
        // expected.
        lap("-duplex", id, 3, 109);
        assertEquals(Arrays.asList("2", "0", "4"), Laps.read(id, "3-pin.txt"));
        assertEquals(Arrays.asList("4", "ENTITY: 0", "Physics", "Quantum mechanics", "Thermodynamics"),
                     Laps.read(id, "3-selection.txt"));
        assertFalse(new File(Laps.path(id) + "3-entities.txt").exists());
    }

    @Test(timeout = 60000)
    public void duplexSimulatePrintsMeanAndDeviation() throws IOException {
        assertSimulated(Laps.run("-times", "-duplex", "-simulate", "-sim-rounds", "5"), 5);
    }

    @Test
    public void simplexInitialLapShowsEntities() throws IOException {
        // With default caps the first simplex screen is the first entity alone, with no tags.
        String id = start("-simplex");
        assertEquals(Arrays.asList("1", "ENTITY: 0"), Laps.read(id, "0-selection.txt"));
        assertEquals(Arrays.asList("0", "0", "0"), Laps.read(id, "0-pin.txt"));
    }

    @Test
    public void simplexLapsSwitchScrollAndFilter() throws IOException {
        String id = start("-simplex");
        List<String> first = Arrays.asList("4", "Subfields of physics", "Concepts in physics", "Natural sciences",
                                           "Physical sciences");
        // Each screen holds entities or tags, never both. A tag page holds four, so the second
        // page starts at Astronomy, the fifth of the nine tags.
        List<List<String>> screens = Arrays.asList(
            Arrays.asList("1", "ENTITY: 1"), first,
            Arrays.asList("4", "Astronomy", "Electromagnetism", "Physics", "Quantum mechanics"),
            Arrays.asList("1", "ENTITY: 1"), Arrays.asList("1", "ENTITY: 0"), first,
            Arrays.asList("1", "ENTITY: 0"));
        // Tag 2 of the first page is Natural sciences.
        int[] selected = {103, 105, 109, 111, 101, 107, 2};
        for (int lap = 1; lap <= selected.length; lap++) {
            lap("-simplex", id, lap, selected[lap - 1]);
            assertEquals("lap " + lap, screens.get(lap - 1), Laps.read(id, lap + "-selection.txt"));
        }
        // Natural sciences is held by entities 0 and 2, so the lap-7 list reads count 2, then 0
        // and 2.
        assertEquals(Arrays.asList("2", "0", "2"), Laps.read(id, "7-entities.txt"));
        assertEquals(Arrays.asList("7", "0", "0"), Laps.read(id, "7-pin.txt"));
    }

    @Test(timeout = 60000)
    public void simplexSimulatePrintsMeanAndDeviation() throws IOException {
        assertSimulated(Laps.run("-times", "-simplex", "-simulate", "-sim-rounds", "5"), 5);
    }

    @Test
    public void quantumInitialLapIsUniformAndWithinTheCaps() throws IOException {
        String id = start("-quantum", "-entity-cap", "2", "-tag-cap", "4");
        assertEquals(Arrays.asList("5", "0.2", "0.2", "0.2", "0.2", "0.2"), Laps.read(id, "0-prefs.txt"));
        List<String> screen = Laps.read(id, "0-selection.txt");
        assertEquals(Integer.parseInt(screen.get(0)), screen.size() - 1);
        // Under entity cap 2 an entity fills half a screen, and under tag cap 4 a tag fills a
        // quarter. A weight of at most 1 therefore means the mix fits both caps; one entity with
        // two tags gives exactly 1.
        double weight = 0;
        for (String block : screen.subList(1, screen.size()))
            weight += block.startsWith("ENTITY: ") ? 0.5 : 0.25;
        assertTrue(screen.size() > 1 && weight <= 1);
        // Set.copyOf drops duplicates, so equal sizes mean no line is shown twice.
        assertEquals(screen.size(), Set.copyOf(screen).size());
    }

    private static double[] prefs(final String id, final int lap) throws IOException {
        List<String> lines = Laps.read(id, lap + "-prefs.txt");
        return lines.subList(1, lines.size()).stream().mapToDouble(Double::parseDouble).toArray();
    }

    @Test
    public void quantumLapsFollowTheClicks() throws IOException {
        // With no entity bias and forty trials, the first screen all but surely holds a tag.
        String id = start("-quantum", "-entity-bias", "0", "-selection-trials", "40");
        List<String> screen = Laps.read(id, "0-selection.txt");
        // k counts the entity lines before the first tag. Selections count from the first line
        // after the count, so selecting k clicks that tag.
        int k = 0;
        while (screen.get(k + 1).startsWith("ENTITY: "))
            k++;
        String tag = screen.get(k + 1);
        // The next screen shows entity blocks alone.
        lap("-quantum", id, 1, k, "-inertia", "0.5", "-entity-bias", "1", "-entity-cap", "4");
        Interaction session = new Interaction(null, null);
        session.sessionPath = Laps.path(id);
        List<Set<String>> raw = session.recallRawInfo();
        double[] prefs = prefs(id, 1);
        // Inertia 0.5 keeps half of each prior 0.2, leaving 0.1 on every entity. The other half is
        // expected only on entities that hold the clicked tag and were not on that screen, and the
        // total stays 1.
        double total = 0;
        for (int i = 0; i < 5; i++) {
            total += prefs[i];
            if (raw.get(i).contains(tag) && !screen.contains("ENTITY: " + i))
                assertTrue(tag + " " + i, prefs[i] > 0.1 + 1e-9);
            else
                assertEquals(tag + " " + i, 0.1, prefs[i], 1e-9);
        }
        assertEquals(1, total, 1e-9);

        // Past the screen is NEXT PAGE: the entities shown drop to zero, the others share it all.
        screen = Laps.read(id, "1-selection.txt");
        lap("-quantum", id, 2, screen.size() + 3, "-entity-cap", "4");
        double[] next = prefs(id, 2);
        // For example, with lap-1 weights 0.1, 0.3, 0.2, 0.3, 0.1 and entities 0 and 1 on screen,
        // the unshown sum is 0.6 and entity 2 becomes 0.2 / 0.6 = 1/3.
        double unshown = 0;
        for (int i = 0; i < 5; i++)
            unshown += screen.contains("ENTITY: " + i) ? 0 : prefs[i];
        for (int i = 0; i < 5; i++)
            assertEquals(screen.contains("ENTITY: " + i) ? 0 : prefs[i] / unshown, next[i], 1e-9);
    }

    @Test(timeout = 60000)
    public void quantumSimulatePrintsALineForEachSetting() throws IOException {
        // Trial counts 1 and 10 each run three rounds and end in a summary line that starts with
        // that count. The output is split after the first summary so that each part is checked on
        // its own.
        String[] out = Laps.run("-times", "-quantum", "-simulate", "-sim-rounds", "3", "-sim-selection-trials", "1,10");
        int first = 0;
        while (!out[first].startsWith("1\t5\t0.5\t"))
            first++;
        assertTrue(out[out.length - 1].startsWith("10\t5\t0.5\t"));
        assertSimulated(Arrays.copyOfRange(out, 0, first + 1), 3);
        assertSimulated(Arrays.copyOfRange(out, first + 1, out.length), 3);
    }
}
