/*
 * Runs a paging browser over entities and tags: each lap shows either a page of entities or a page
 * of tags, and picking a tag filters the entities. State lives in the Baseline fields (entities,
 * tags, their counts, tagsStart and the pin) and is printed at the end of one lap and recalled at
 * the start of the next. The first lap shows entities; later laps read the selected code as a
 * scroll, a switch between the two views, or a tag offset. simulateCore drives the same operations
 * with a random user to measure lap counts.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Simplex extends Baseline {
    /**
     * Selection codes for switching from the entity view to tags and back; subsequentLapsCore
     * compares them with the selected index.
     */
    private static final int entityTagSwitch = 'i';
    private static final int tagEntitySwitch = 'o';

    /**
     * Tags are computed after the entities are launched, and the pin after both lists exist.
     */
    @Override
    protected void initialLapCore() throws IOException {
        prepareInitialLapSession();

        getRawInfo();
        printRawInfo();

        lap = "0";
        launchEntities();
        printEntities();

        getTags(app.entityBlocksRaw);
        printTags();

        launchPin();
        printPin();

        List<String> selection = getEntitiesSelection();
        printSelection(selection);
    }

    @Override
    protected void subsequentLapsCore(final int sessionId, final int selected) throws IOException {
        prepareSubsequentLapsSession(sessionId);

        recallPin();

        List<String> selection = null;
        // 101 / 103: scroll entities up / down
        if (selected == entityScrollUp || selected == entityScrollDown || selected == tagEntitySwitch) {
            recallEntities();

            if (selected == entityScrollDown)
                scrollDownEntities();
            else if (selected == entityScrollUp)
                scrollUpEntities();

            selection = getEntitiesSelection();

        }
        // 107 / 109: scroll tags up / down
        else if (selected == tagScrollUp || selected == tagScrollDown || selected == entityTagSwitch) {
            recallTags();

            if (selected == tagScrollDown)
                scrollDownTags();
            else if (selected == tagScrollUp)
                scrollUpTags();

            selection = getTagsSelection();

        }
        else {
            recallEntities();
            recallTags();

            // Any other code is an offset from the first tag shown. An out-of-range offset leaves
            // the state as it was and shows entities again; a valid tag filters the entities using
            // the raw blocks, rebuilds the tags and relaunches the pin, all saved for the next
            // lap.
            int ind = tagsStart + selected;

            if (ind < countTags) {
                String selectedTag = tags.get(ind);
                List<Set<String> >
                entityBlocksRaw = recallRawInfo();

                filterEntities(selectedTag, entityBlocksRaw);
                printEntities();

                getTags(entityBlocksRaw);
                printTags();

                launchPin();
            }

            selection = getEntitiesSelection();
        }

        // The pin is written on every branch, even when it was only recalled.
        printPin();
        printSelection(selection);
    }

    /**
     * Simulates a user looking for a goal entity drawn by preference. If the goal's block is
     * shown, the round ends. If nextPage is not among the choices, one choice is drawn by its
     * probability and applied as a tag filter. Otherwise the user scrolls the current view with
     * probability entityInertia or tagInertia, or switches to the other view.
     */
    @Override
    protected void simulateCore(int simRounds) throws IOException {
        double
        entityInertia = blanket.getDoubleOption("-entity-inertia", 0.9),
        tagInertia = blanket.getDoubleOption("-tag-inertia", 0.6);

        getRawInfo();
        if (nEntities == 0)
            return;

        launchEntities();
        List<Integer>
        initialEntities = entities;
        getTags(app.entityBlocksRaw);
        List<String>
        initialTags = tags;

        launchPin();
        List<String>
        selection = getEntitiesSelection(), initialSelection = selection;
        getPrefs();

        Sample sam = new Sample(prefs);
        Random dice = new Random();

        double sumLaps = 0, sumLapsSquared = 0;
        int round = 0;

        while (round < simRounds) {
            int goal = sam.sample();
            Interaction.prettyPrint("GOAL " + Integer.toString(goal));

            String entityBlock = Interaction.attachEntityPrefix(goal);
            int lap = 0;
            boolean isShowingEntities = true;

            while (true) {
                Interaction.prettyPrint("LAP " + Integer.toString(lap));
                print();
                Interaction.prettyPrint(selection);

                Map<String, Double> choices = Interaction.getChoices(selection, entityBlock, app.entityBlocksRaw.get(goal));

                if (choices.containsKey(entityBlock)) {
                    Interaction.prettyPrint("SELECTED " + entityBlock);
                    sumLaps += lap;
                    sumLapsSquared += lap * lap;
                    // Restores the starting lists and their counts, relaunches the pin and shows
                    // the first selection again before the next goal.
                    entities = initialEntities;
                    countEntities = entities.size();
                    tags = initialTags;
                    countTags = tags.size();
                    launchPin();
                    selection = initialSelection;
                    ++round;
                    break;
                }

                if (!choices.containsKey(Interaction.nextPage)) {
                    List<String>
                    choiceTags = new ArrayList<String>(choices.keySet());
                    Sample choiceSam = new Sample(choices.values());
                    String
                    selectedTag = choiceTags.get(choiceSam.sample());

                    Interaction.prettyPrint("SELECTED " + selectedTag);

                    filterEntities(selectedTag, app.entityBlocksRaw);
                    getTags(app.entityBlocksRaw);
                    launchPin();
                    selection = getEntitiesSelection();
                    isShowingEntities = true;
                }
                else if (isShowingEntities) {
                    if (dice.nextDouble() < entityInertia) {
                        Interaction.prettyPrint("ENTITIES SCROLL DOWN");
                        scrollDownEntities();
                        selection = getEntitiesSelection();
                    }
                    else {
                        Interaction.prettyPrint("ENTITIES TAGS SWITCH");
                        selection = getTagsSelection();
                        isShowingEntities = false;
                    }
                }
                else if (dice.nextDouble() < tagInertia) {
                    Interaction.prettyPrint("TAGS SCROLL DOWN");
                    scrollDownTags();
                    selection = getTagsSelection();
                }
                else {
                    Interaction.prettyPrint("TAGS ENTITIES SWITCH");
                    selection = getEntitiesSelection();
                    isShowingEntities = true;
                }

                ++lap;
            }
        }

        sumLaps /= simRounds;
        // Standard deviation of the lap counts, computed as sqrt(E[lap²] − mean²).
        sumLapsSquared = Math.sqrt(sumLapsSquared / simRounds - sumLaps * sumLaps);
        System.out.println(Double.toString(sumLaps) + "\t" + Double.toString(sumLapsSquared));
    }

    public Simplex(final Blanket blanket, final App app) {
        super(blanket, app);
    }
}
