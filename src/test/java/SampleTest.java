/*
 * Checks Sample over a list of weights: draws and pops return indices, and -1 means nothing is
 * left to give.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class SampleTest {

    @Test
    public void drawsOnlyWeightedEntriesAndPopsEachOnce() {
        // Only indices 1, 3 and 4 carry weight, so 200 draws never give 0, 2 or 5. Three pops then
        // give each of those once and empty the sample.
        Sample sam = new Sample(Arrays.asList(0.0, 0.25, 0.0, 0.5, 0.25, 0.0));
        for (int k = 0; k < 200; k++) {
            int i = sam.sample();
            assertTrue(i == 1 || i == 3 || i == 4);
        }
        Set<Integer> popped = new TreeSet<Integer>();
        for (int k = 0; k < 3; k++)
            popped.add(sam.pop());
        assertEquals(new TreeSet<Integer>(Arrays.asList(1, 3, 4)), popped);
        assertTrue(sam.isEmpty());
        assertEquals(-1, sam.pop());
    }

    @Test
    public void emptyOrAllZeroGivesMinusOne() {
        assertEquals(-1, new Sample(Collections.<Double>emptyList()).sample());
        assertEquals(-1, new Sample(Arrays.asList(0.0, 0.0)).sample());
    }
}
