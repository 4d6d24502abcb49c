/*
 * Runs each source through the whole program and reads info.txt of the new session: the entity
 * count, then for each entity its basic-info lines and its blocks between BLOCKS START and BLOCKS
 * END.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SourcesTest {

    private static List<String> info(final String... args) throws IOException {
        return Laps.read(Laps.run(args)[0], "info.txt");
    }

    @Test
    public void wikipediaGathersCategoriesAcrossContinuations() throws IOException {
        List<String> info = info("-wikipedia", "-query", "physics", "-rows", "3", "-duplex", "-initial-lap");
        // The three rows are Physics, Quantum mechanics and Astronomy in search order, not in the
        // page-id order of the category answers. Categories such as Articles containing video
        // clips are not expected among the blocks.
        assertEquals("3", info.get(0));
        // Physics' categories come in all three answers; the first one only is read for the url.
        assertEquals(Arrays.asList("Physics", "https://en.wikipedia.org/wiki/Physics",
                                   "Physics is the natural science of matter, motion and energy.",
                                   "BLOCKS START", "ENTITY: 0", "Natural sciences", "Physical sciences",
                                   "Physics", "Subfields of physics", "BLOCKS END"), info.subList(1, 11));
        // Physics takes 10 lines: title, url, text and seven block lines. Quantum mechanics
        // therefore starts at 11, and it and Astronomy take nine lines each, giving 20 and a size
        // of 29.
        assertEquals("Quantum mechanics", info.get(11));
        assertEquals("Astronomy", info.get(20));
        assertEquals(29, info.size());
    }

    @Test
    public void walmartLabelsPropertiesAndKeepsMissingColumnsNull() throws IOException {
        List<String> info = info("-walmart", "-query", "tv", "-simplex", "-initial-lap");
        assertEquals("3", info.get(0));
        // An empty image list and a missing price are expected as the text null. Each value of a
        // list property gets its own labelled block, and the raw unit properties are not expected
        // as blocks.
        assertEquals(Arrays.asList("1002", "Lumen 32 in HD TV", "http://shop.example/ip/1002", "null", "129.99",
                                   "BLOCKS START", "Brand: Lumen", "Category: Electronics/TVs", "Category: Home/Dorm",
                                   "Color: Black", "Color: White", "ENTITY: 1", "Screen size: 32 in", "Weight: 9 lb",
                                   "BLOCKS END"), info.subList(14, 29));
        assertEquals(Arrays.asList("1003", "Oakline TV Stand", "http://shop.example/ip/1003",
                                   "http://shop.example/img/1003.jpg", "null", "BLOCKS START",
                                   "Category: Home/Furniture/TV Stands", "Color: Walnut", "ENTITY: 2",
                                   "Material: Wood", "Weight: 40 lb", "BLOCKS END"), info.subList(29, 41));
    }

    @Test
    public void timesTakesTheFirstRowsOfTheMostViewed() throws IOException {
        // Keywords are split at semicolons, trimmed and sorted, and of the three image formats
        // only the Normal one is expected.
        assertEquals(Arrays.asList("2",
                                   "City Opens New Tram Line", "https://news.example/city-opens-new-tram-line.html",
                                   "The line links the harbour and the old town.",
                                   "https://static.example/images/tram-Normal.jpg",
                                   "BLOCKS START", "ENTITY: 0", "Railroads", "Transit", "Urban Areas", "BLOCKS END",
                                   "Heat Wave Grips the South", "https://news.example/heat-wave-grips-the-south.html",
                                   "Temperatures passed records for a third day.",
                                   "https://static.example/images/heat-Normal.jpg",
                                   "BLOCKS START", "ENTITY: 1", "Global Warming", "Weather", "BLOCKS END"),
                     info("-times", "-rows", "2", "-quantum", "-initial-lap"));
    }
}
