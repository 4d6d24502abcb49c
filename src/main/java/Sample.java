/*
 * Draws indices at random in proportion to non-negative weights and lets drawn indices be removed,
 * each in logarithmic time. Weights are scaled by 1e9 to ints and clamped at 0, then kept in a
 * 1-based implicit binary tree where each node holds its own weight and its subtree total.
 */
import java.util.Collection;
import java.util.Random;

public class Sample {
    private final double gran = 1e9;

    private class Tuple {
        private int total, weight;
        private Tuple(final int w) {
            total = w;
            weight = w;
        }
    }

    private Tuple[] heap;
    private Random dice;

    public Sample(final Collection<Double> weights) {
        heap = new Tuple [1 + weights.size()];
        int i = 1;

        for (double x : weights) {
            int w = (int) (x * gran);
            heap[i++] = new Tuple(w < 0 ? 0 : w);
        }

        while (--i > 1) {
            heap[i >> 1].total += heap[i].total;
        }

        dice = new Random();
    }

    public boolean isEmpty() {
        return heap.length <= 1 || heap[1].total == 0;
    }

    /**
     * Example with weights 0.5, 0.3 and 0.2: gas 6e8 passes the root's 5e8, leaving 1e8, which
     * falls within node 2's total and weight, so index 1 is returned.
     */
    public int sample() {
        if (isEmpty())
            return -1;

        int gas = dice.nextInt(heap[1].total), i = 1;
        while (gas >= heap[i].weight) {
            gas -= heap[i].weight;
            if (gas >= heap[i = i << 1].total) {
                gas -= heap[i++].total;
            }
        }

        return i - 1;
    }

    /**
     * Clears the weight and subtracts it from every ancestor total; an index that is out of range
     * or already popped does nothing.
     */
    public void pop(int i) {
        if (++i < 1 || i >= heap.length)
            return;

        int w = heap[i].weight;
        if (w == 0)
            return;

        heap[i].weight = 0;
        while (i >= 1) {
            heap[i].total -= w;
            i = i >> 1;
        }
    }

    public int pop() {
        int i = sample();
        if (i != -1)
            pop(i);

        return i;
    }

    @SuppressWarnings("unused")
    protected void print() {
        System.out.println();
        for (Tuple t : heap)
            if (t != null)
                System.out.println(Integer.toString(t.total) + " " + Integer.toString(t.weight));
        System.out.println();
    }
}
