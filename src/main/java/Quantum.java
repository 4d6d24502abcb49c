/*
 * Chooses which blocks (an entity's own block or a shared tag block) to show on each lap of an
 * interactive search, keeping one preference weight per entity. On the first lap the preferences
 * come from the base class. On later laps the previous lap's preferences and selection are read
 * back from files, reweighted by the block the user picked, and written again under the current
 * lap. After each update getInfo rebuilds the block/entity index, and optimize draws several
 * random selections with pick, scores each with getEntropy over getProbs and keeps the lowest.
 * setCapacities must run before any picking because pick budgets selections by block weight, and
 * simulate replays the same loop against a randomly drawn goal entity.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class Quantum extends Interaction {
    private static final String prefFileSuffix = "-prefs.txt";
    /**
     * Total weight budget of one selection; each block costs this divided by a capacity, so a
     * capacity is how many blocks of that kind fit.
     */
    private static final int quantumWeight = (int) 1e9;

    /**
     * entityWeight and tagWeight are the budget cost of one block of each kind, minWeight is the
     * cheaper of the two and maxPick is how many of the cheapest fit; all are set by
     * setCapacities.
     */
    private int entityWeight, tagWeight, minWeight, maxPick;
    private int selectionTrials, blockTrials;
    /**
     * entityBias is the chance that pick prefers an entity's own block; inertia is the share of
     * the old preference kept on each update.
     */
    private double entityBias, inertia;
    /**
     * Maps each block to the ascending indices of the active entities that carry it, without
     * non-entity blocks shared by every active entity.
     */
    private Map<String, List<Integer> > blockEntities;
    /**
     * Per-entity list of the blocks kept in blockEntities; null for entities with zero preference
     * or no raw block set.
     */
    private List<List<String> > entityBlocks;

    /**
     * Writes the entity count and then one preference per line to a file named after the current
     * lap; recallPrefs reads the same layout back.
     */
    private void printPrefs() throws IOException {
        PrintWriter
        out = new PrintWriter(new BufferedWriter(new FileWriter(sessionPath + lap + prefFileSuffix)));

        out.println(Integer.toString(nEntities));
        for (int i = 0; i < nEntities; ++i)
            out.println(Double.toString(prefs.get(i)));

        out.close();
    }

    private void recallPrefs(final String prevLap) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(sessionPath + prevLap + prefFileSuffix));
        // Skips the count line, so the length of the preference list comes from the number of
        // remaining lines.
        in.readLine();

        prefs = new ArrayList<Double>(nEntities);
        String line;
        while ((line = in.readLine()) != null)
            prefs.add(Double.valueOf(line));

        in.close();
    }

    /**
     * Updates preferences after the user chose selectedBlock from selection. An entity whose own
     * block was among its choices drops to 0, because its block was shown and not taken; any other
     * entity gets its preference times the chance getChoices gives selectedBlock, or 0 if that
     * block is not a choice. The results are normalized and then blended with the old values by
     * inertia.
     */
    private void getPrefs(final List<Set<String> > entityBlocksRaw, final List<String> selection, final String selectedBlock) {
        List<Double> updatePrefs = new ArrayList<Double>(nEntities);
        double updatePrefTotal = 0;
        for (int i = 0; i < nEntities; ++i) {
            double pref = prefs.get(i);
            // Zero-preference entities stay at zero and never reach getChoices.
            if (pref == 0) {
                updatePrefs.add(0.0);
                continue;
            }

            String entityBlock = Interaction.attachEntityPrefix(i);
            Map<String, Double> choices = Interaction.getChoices(selection, entityBlock, entityBlocksRaw.get(i));

            if (choices.containsKey(entityBlock)) {
                updatePrefs.add(0.0);
                continue;
            }

            Double prob = choices.get(selectedBlock);
            if (prob != null) {
                prob *= pref;
                updatePrefs.add(prob);
                updatePrefTotal += prob;
            }
            else
                updatePrefs.add(0.0);
        }

        // Example: with inertia 0.2, an old preference of 0.5 and a normalized update of 0.8, the
        // new value is 0.2*0.5 + 0.8*0.8 = 0.74. If no entity kept any mass, every entity,
        // including those at zero, gets 1/nEntities as its update share.
        double selectWeight = 1.0 - inertia;
        double uniformProb = nEntities == 0 ? 0 : 1.0 / nEntities;
        for (int i = 0; i < nEntities; ++i) {
            double updateProb = updatePrefTotal == 0 ? uniformProb : updatePrefs.get(i) / updatePrefTotal;
            double x = inertia * prefs.get(i) + selectWeight * updateProb;
            updatePrefs.set(i, x);
        }

        prefs = updatePrefs;
    }

    /**
     * Builds blockEntities from entities with nonzero preference and a non-null block set, and
     * returns how many such entities there are; getInfo compares block sizes with that count.
     */
    private int getBlockEntities(final List<Set<String> > entityBlocksRaw) {
        blockEntities = new TreeMap<String, List<Integer> >();
        List<Integer> t;
        int actualCount = 0;

        for (int i = 0; i < nEntities; ++i) {
            if (prefs.get(i) == 0)
                continue;

            Set<String> blocks = entityBlocksRaw.get(i);
            if (blocks == null)
                continue;

            ++actualCount;

            for (String block : blocks) {
                t = blockEntities.get(block);
                if (t == null) {
                    // Entity blocks get room for one index; other blocks get room for every entity
                    // from i onward.
                    t = new ArrayList<Integer>(Interaction.isEntityBlock(block) ? 1 : nEntities - i);
                    blockEntities.put(block, t);
                }
                t.add(i);
            }
        }

        return actualCount;
    }

    /**
     * Fills entityBlocks from the index and drops any non-entity block that every active entity
     * carries, since showing it would not split them. Example: with three active entities that all
     * carry the same tag, that tag leaves both structures.
     */
    private void getInfo(final List<Set<String> > entityBlocksRaw) {
        int actualCount = getBlockEntities(entityBlocksRaw);
        entityBlocks = new ArrayList<List<String> > (Collections.nCopies(nEntities, null));

        int nBlocks = blockEntities.size();
        List<String>
        trash = new ArrayList<String>(nBlocks);

        List<Integer> t;
        for (Map.Entry<String, List<Integer> > e : blockEntities.entrySet()) {
            String block = e.getKey();
            t = e.getValue();
            int tSize = t.size();
            if (!Interaction.isEntityBlock(block) && tSize == actualCount) {
                trash.add(block);
                continue;
            }

            for (int i : t) {
                List<String> blocks = entityBlocks.get(i);
                if (blocks == null) {
                    blocks = new ArrayList<String>(entityBlocksRaw.get(i).size());
                    entityBlocks.set(i, blocks);
                }
                blocks.add(block);
            }
        }

        // Removal is deferred to this loop so the TreeMap is not changed while its entry set is
        // being iterated.
        for (String block : trash)
            blockEntities.remove(block);
    }

    /**
     * Builds one random selection within the weight budget. Each round draws an entity by
     * preference among those not yet covered, takes one of its blocks, and then removes from the
     * sampler every entity that block covers, so later rounds aim at uncovered entities. It stops
     * when the sampler is empty, when even the cheapest block would overflow the budget, or when
     * blockTrials draws in a row find no block that fits.
     */
    private List<String> pick() {
        List<String> selection = new ArrayList<String>(maxPick);
        Sample sam = new Sample(prefs);
        int totalWeight = 0;
        Random dice = new Random();

        // Example with entity cap 1 and tag cap 4: one entity block costs the whole 1e9 and ends
        // the loop, while tag blocks cost 2.5e8 each, so up to four fit.
        while (!sam.isEmpty() && totalWeight + minWeight <= quantumWeight) {
            String block = null;
            List<String> blocks;

            int t = blockTrials;
            while (t-- > 0) {
                int i = sam.sample();
                blocks = entityBlocks.get(i);
                if (blocks == null)
                    continue;

                String entityBlock = Interaction.attachEntityPrefix(i);

                // With probability entityBias the entity's own block is taken if its list has it;
                // otherwise a block is chosen uniformly from its list.
                if (blocks.contains(entityBlock) && dice.nextDouble() < entityBias)
                    block = entityBlock;
                else
                    block = blocks.get(dice.nextInt(blocks.size()));

                int totalW = totalWeight + (Interaction.isEntityBlock(block) ? entityWeight : tagWeight);
                if (totalW <= quantumWeight) {
                    totalWeight = totalW;
                    break;
                }
            }
            // t ends at -1 only when every trial failed; a break leaves it at 0 or more.
            if (t < 0)
                return selection;

            // The chosen block comes from entityBlocks, which holds only blocks still in
            // blockEntities, so this lookup finds a list.
            for (int i : blockEntities.get(block))
                sam.pop(i);

            selection.add(block);
        }

        return selection;
    }

    /**
     * For each block the user could choose from this selection, collects the preference-weighted
     * chance of each active entity choosing it. Entities whose own block is a choice are left out.
     * Each list holds the running total at index 0, followed by one entry per contributing entity.
     */
    private Map<String, List<Double> > getProbs(final List<String> selection) {
        Map<String, List<Double> > probs = new TreeMap<String, List<Double> >();
        List<Double> t;

        for (int i = 0; i < nEntities; ++i) {
            double pref = prefs.get(i);
            if (pref == 0)
                continue;

            String entityBlock = Interaction.attachEntityPrefix(i);
            Map<String, Double> choices = Interaction.getChoices(selection, entityBlock, entityBlocks.get(i));

            if (choices.containsKey(entityBlock))
                continue;

            for (Map.Entry<String, Double> choice : choices.entrySet()) {
                String block = choice.getKey();
                double prob = pref * choice.getValue();

                t = probs.get(block);
                if (t == null) {
                    // nextPage can collect an entry from any entity; other blocks collect at most
                    // from the entities indexed under them.
                    t = new ArrayList<Double>(1 + (block.equals(Interaction.nextPage) ? nEntities : blockEntities.get(block).size()));
                    probs.put(block, t);
                    t.add(0.0);
                }

                t.add(prob);
                t.set(0, t.get(0) + prob);
            }
        }

        return probs;
    }

    /**
     * Sums over blocks the block's total mass times the entropy of its entries normalized by that
     * total, which measures the uncertainty expected to remain after the user's choice. Example:
     * entries 0.25 and 0.25 give a total of 0.5 and an entropy of ln 2, adding about 0.347; a
     * block with a single entry adds 0.
     */
    private static double getEntropy(final Map<String, List<Double> > probs) {
        double ent = 0;

        for (List<Double> t : probs.values()) {
            double e = 0, x;
            Iterator<Double> it = t.iterator();
            double prefTotal = it.next();

            while (it.hasNext()) {
                x = it.next() / prefTotal;
                e -= x * Math.log(x);
            }

            ent += prefTotal * e;
        }

        return ent;
    }

    /**
     * Runs pick selectionTrials times and keeps the selection with the lowest entropy; ties keep
     * the earlier selection, and zero trials return null.
     */
    private List<String> optimize() {
        List<String> best = null;
        double min = 0;

        for (int t = 0; t < selectionTrials; ++t) {
            List<String>
            p = pick();

            Map<String, List<Double> >
            probs = getProbs(p);

            double x = getEntropy(probs);

            if (best == null || x < min) {
                best = p;
                min = x;
            }
        }

        return best;
    }

    /**
     * Example: entityCap 1 and tagCap 4 give entityWeight 1e9, tagWeight 2.5e8, minWeight 2.5e8
     * and maxPick 4. A cap of 0 throws ArithmeticException.
     */
    private void setCapacities(final int entityCap, final int tagCap) {
        entityWeight = quantumWeight / entityCap;
        tagWeight = quantumWeight / tagCap;
        minWeight = entityWeight < tagWeight ? entityWeight : tagWeight;
        maxPick = quantumWeight / minWeight;
    }

    /**
     * lap must be "0" before printPrefs because the file name includes it, and the preferences
     * must exist before getInfo, which reads them.
     */
    private void initialLapCore() throws IOException {
        prepareInitialLapSession();

        getRawInfo();
        printRawInfo();

        getPrefs();
        lap = "0";
        printPrefs();

        getInfo(app.entityBlocksRaw);

        List<String> best = optimize();
        printSelection(best);
    }

    @Override
    protected void initialLap() throws IOException {
        int entityCap = blanket.getIntOption("-entity-cap", 1);
        int tagCap = blanket.getIntOption("-tag-cap", 4);
        selectionTrials = blanket.getIntOption("-selection-trials", 10);
        blockTrials = blanket.getIntOption("-block-trials", 5);
        entityBias = blanket.getDoubleOption("-entity-bias", 0.5);

        // inertia is not read on the first lap because no preference update happens here.
        setCapacities(entityCap, tagCap);
        initialLapCore();
    }

    /**
     * Loads the previous lap's preferences and selection (lap "3" reads the lap "2" files), maps
     * the user's index to a block, updates the preferences, saves them under the current lap and
     * builds the next selection.
     */
    private void subsequentLapsCore(final int sessionId, final int selected) throws IOException {
        prepareSubsequentLapsSession(sessionId);

        List<Set<String> > entityBlocksRaw = recallRawInfo();

        String prevLap = Integer.toString(Integer.parseInt(lap) - 1);
        recallPrefs(prevLap);

        List<String> selection = recallSelection(prevLap);
        // An index past the shown blocks, or a shown entity block, is treated as nextPage for the
        // update.
        String selectedBlock = selected >= selection.size() ? Interaction.nextPage : selection.get(selected);
        if (Interaction.isEntityBlock(selectedBlock))
            selectedBlock = Interaction.nextPage;

        getPrefs(entityBlocksRaw, selection, selectedBlock);
        printPrefs();

        getInfo(entityBlocksRaw);

        List<String> best = optimize();
        printSelection(best);
    }

    @Override
    protected void subsequentLaps() throws IOException {
        int sessionId = blanket.getIntOption("-session", -1);
        int selected = blanket.getIntOption("-selected", -1);
        lap = blanket.getOption("-lap");

        inertia = blanket.getDoubleOption("-inertia", 0.0);
        int entityCap = blanket.getIntOption("-entity-cap", 1);
        int tagCap = blanket.getIntOption("-tag-cap", 4);
        selectionTrials = blanket.getIntOption("-selection-trials", 10);
        blockTrials = blanket.getIntOption("-block-trials", 5);
        entityBias = blanket.getDoubleOption("-entity-bias", 0.5);

        // Nothing happens unless the session, the selected index and the lap are all given.
        if (sessionId >= 0 && selected >= 0 && lap != null) {
            setCapacities(entityCap, tagCap);
            subsequentLapsCore(sessionId, selected);
        }
    }

    /**
     * Debug dump of the count, the preferences, the block index and the block lists of entities
     * with nonzero preference.
     */
    @SuppressWarnings("unused")
    protected void print() {
        Interaction.prettyPrint("PRINT - START");
        Interaction.prettyPrint(nEntities);
        Interaction.prettyPrint(prefs);
        for (Map.Entry<String, List<Integer> > e : blockEntities.entrySet()) {
            System.out.println(e.getKey());
            Interaction.prettyPrint(e.getValue());
        }
        int i = 0;
        for (List<String> t : entityBlocks) {
            if (prefs.get(i) != 0) {
                System.out.println(i);
                Interaction.prettyPrint(t);
            }
            ++i;
        }
        Interaction.prettyPrint("PRINT - END");
    }

    /**
     * For each combination of trial count, block trial count and entity bias, runs simRounds
     * simulated searches. A goal entity is drawn by initial preference. Each lap builds a
     * selection and stops if the goal's own block is offered; otherwise it draws a block by the
     * goal's choice probabilities and updates the state. It then prints the parameters with the
     * mean and standard deviation of the lap counts.
     */
    private void simulateCore(final int simRounds, final List<Integer> simSelectionTrials,
                              final List<Integer> simBlockTrials, final List<Double> simEntityBias) throws IOException {

        getRawInfo();
        if (nEntities == 0)
            return;

        getPrefs();
        // The three-argument getPrefs and getInfo assign new objects instead of changing these, so
        // the saved references restore the starting state after each round.
        List<Double> initialPrefs = prefs;

        getInfo(app.entityBlocksRaw);
        Map<String, List<Integer> >
        initialBlockEntities = blockEntities;
        List<List<String> >
        initialEntityBlocks = entityBlocks;

        Sample sam = new Sample(initialPrefs);

        // The loop variables shadow the fields, so the fields are set through this.
        for (Integer selectionTrials : simSelectionTrials) {
            this.selectionTrials = selectionTrials;
            for (Integer blockTrial : simBlockTrials) {
                blockTrials = blockTrial;
                for (Double entityBias : simEntityBias) {
                    this.entityBias = entityBias;
                    double sumLaps = 0, sumLapsSquared = 0;
                    int round = 0;
                    while (round < simRounds) {
                        int goal = sam.sample();
                        String entityBlock;
                        int lap;

                        Interaction.prettyPrint("GOAL " + Integer.toString(goal));
                        entityBlock = Interaction.attachEntityPrefix(goal);
                        lap = 0;

                        while (true) {
                            Interaction.prettyPrint("LAP " + Integer.toString(lap));
                            print();
                            List<String> best = optimize();
                            Interaction.prettyPrint(best);
                            Map<String, Double> choices = Interaction.getChoices(best, entityBlock, entityBlocks.get(goal));

                            if (choices.containsKey(entityBlock)) {
                                Interaction.prettyPrint("SELECTED " + entityBlock);
                                sumLaps += lap;
                                sumLapsSquared += lap * lap;
                                prefs = initialPrefs;
                                blockEntities = initialBlockEntities;
                                entityBlocks = initialEntityBlocks;
                                ++round;
                                break;
                            }

                            List<String> choiceBlocks = new ArrayList<String>(choices.keySet());
                            Sample choiceSam = new Sample(choices.values());
                            String selectedBlock = choiceBlocks.get(choiceSam.sample());
                            Interaction.prettyPrint("SELECTED " + selectedBlock);

                            getPrefs(app.entityBlocksRaw, best, selectedBlock);
                            getInfo(app.entityBlocksRaw);

                            ++lap;
                        }
                    }

                    sumLaps /= simRounds;
                    // Standard deviation as sqrt(E[lap²] − mean²); for example, laps 1 and 3 give
                    // mean 2 and sqrt(5 − 4) = 1.
                    sumLapsSquared = Math.sqrt(sumLapsSquared / simRounds - sumLaps * sumLaps);
                    System.out.println(Integer.toString(selectionTrials) + "\t" + Integer.toString(blockTrials) + "\t" +
                                       Double.toString(entityBias) + "\t" + Double.toString(sumLaps) + "\t" + Double.toString(sumLapsSquared));
                }
            }
        }
    }

    @Override
    protected void simulate() throws IOException {
        // Each -sim- option supplies a list of values to sweep; with the defaults there is a
        // single combination.
        inertia = blanket.getDoubleOption("-inertia", 0.0);
        int entityCap = blanket.getIntOption("-entity-cap", 1);
        int tagCap = blanket.getIntOption("-tag-cap", 4);
        int simRounds = blanket.getIntOption("-sim-rounds", 1);
        List<Integer>
        simSelectionTrials = blanket.getIntOptions("-sim-selection-trials", Arrays.asList(new Integer [] {10}));
        List<Integer>
        simBlockTrials = blanket.getIntOptions("-sim-block-trials", Arrays.asList(new Integer [] {5}));
        List<Double>
        simEntityBias = blanket.getDoubleOptions("-sim-entity-bias", Arrays.asList(new Double [] {0.5}));

        setCapacities(entityCap, tagCap);
        simulateCore(simRounds, simSelectionTrials, simBlockTrials, simEntityBias);
    }

    public Quantum(final Blanket blanket, final App app) {
        super(blanket, app);
    }
}
