/*
 * Checks Baseline with no source: the helper gives it a bare App, reads the caps from the options,
 * sets the entity count by hand and launches the entities.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class BaselineTest {

    private static Baseline baseline(final int nEntities, final String... args) throws IOException {
        Blanket blanket = new Blanket(args);
        Baseline b = new Baseline(blanket, new App(blanket));
        // Reads the caps; Baseline itself starts no session.
        b.initialLap();
        b.nEntities = nEntities;
        b.launchEntities();
        return b;
    }

    private static Set<String> blocks(final String... blocks) {
        return new TreeSet<String>(Arrays.asList(blocks));
    }

    @Test
    public void tagsSkipThoseOfEveryEntityAndComeMostFrequentFirst() throws IOException {
        Baseline b = baseline(3);
        List<Set<String>> raw = Arrays.asList(blocks("ENTITY: 0", "all", "c", "b", "x"),
                                              blocks("ENTITY: 1", "all", "b", "a"),
                                              blocks("ENTITY: 2", "all", "c", "b", "a"));
        b.getTags(raw);
        // The blocks all and b sit in every entity, and each ENTITY block in one only; neither
        // kind is expected. a and c are held by two entities and x by one, so x comes last.
        assertEquals(Arrays.asList("a", "c", "x"), b.tags);
        assertEquals(3, b.countTags);
    }

    @Test
    public void scrollsWrapAround() throws IOException {
        Baseline b = baseline(10, "-entity-cap", "4", "-tag-cap", "3");
        b.tags = Arrays.asList("t0", "t1", "t2", "t3", "t4");
        b.countTags = 5;
        // Ten entities under cap 4 make pages 0-3, 4-7 and 8-9, and five tags under cap 3 make
        // pages t0-t2 and t3-t4, so scrolling up from the first page lands on the short last one.
        b.scrollUpEntities();
        assertEquals(Arrays.asList("ENTITY: 8", "ENTITY: 9"), b.getEntitiesSelection());
        b.scrollDownEntities();
        assertEquals("ENTITY: 0", b.getEntitiesSelection().get(0));
        b.scrollDownEntities();
        assertEquals("ENTITY: 4", b.getEntitiesSelection().get(0));
        b.scrollUpTags();
        assertEquals(Arrays.asList("t3", "t4"), b.getTagsSelection());
        b.scrollDownTags();
        assertEquals(Arrays.asList("t0", "t1", "t2"), b.getTagsSelection());
    }
}
