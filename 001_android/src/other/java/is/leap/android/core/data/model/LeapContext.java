/*
 * Holds the fields shared by assists, discoveries and flow stages, as the instanceof checks and
 * casts show, plus helpers that read the trigger and pick the instruction or type name by runtime
 * subclass. The id is what LeapConfig turns into aliases such as "assist_5".
 */
package is.leap.android.core.data.model;

import java.util.List;

//This contains common values of Assist, Discovery and Stage

public class LeapContext {
    public final int id;
    public final String name;
    public final List<String> nativeIdentifiers;
    public final List<String> webIdentifiers;
    public final int weight;
    /**
     * Derived once at construction; later changes to the list do not update it.
     */
    public final boolean hasWebIdentifiers;
    public final String uniqueID;
    public TagEvent taggedEvents;
    public boolean checkPoint = false;
    public Trigger trigger;
    /**
     * Not copied by the copy constructor; each instance gets its own array from this initializer.
     */
    public final String[] key = new String[]{"id", "name"};
    public static final String TAGGED_EVENTS = "tagged_events";
    private String downloadAlias;

    public LeapContext(int id, String name, List<String> nativeIdentifiers,
                       List<String> webIdentifiers, int weight, TagEvent taggedEvents,
                       boolean checkPoint, Trigger trigger, String uniqueID) {
        this.id = id;
        this.name = name;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.weight = weight;
        this.hasWebIdentifiers = webIdentifiers != null && !webIdentifiers.isEmpty();
        this.taggedEvents = taggedEvents;
        this.checkPoint = checkPoint;
        this.trigger = trigger;
        this.uniqueID = uniqueID;
    }

    /**
     * Copies references, so the identifier lists, tagged events and trigger are shared with the
     * source object.
     */
    public LeapContext(LeapContext leapContext) {
        this.id = leapContext.id;
        this.nativeIdentifiers = leapContext.nativeIdentifiers;
        this.weight = leapContext.weight;
        this.hasWebIdentifiers = leapContext.hasWebIdentifiers;
        this.webIdentifiers = leapContext.webIdentifiers;
        this.name = leapContext.name;
        this.downloadAlias = leapContext.downloadAlias;
        this.taggedEvents = leapContext.taggedEvents;
        this.checkPoint = leapContext.checkPoint;
        this.trigger = leapContext.trigger;
        this.uniqueID = leapContext.uniqueID;
    }

    public String getDownloadAlias() {
        return downloadAlias;
    }

    public void setDownloadAlias(String downloadAlias) {
        this.downloadAlias = downloadAlias;
    }

    /**
     * A context with no trigger counts as instant or delayed, so it is treated as showable without
     * an event.
     */
    public boolean isTriggerInstantOrDelay() {
        return trigger == null || trigger.isInstantOrDelay();
    }

    /**
     * No trigger means false here, the opposite default to isTriggerInstantOrDelay.
     */
    public boolean isTriggerEventClickToShowAUI() {
        return trigger != null && trigger.isEventClickToShowAUI();
    }

    public boolean shouldCheckNativeIdentifiers() {
        return nativeIdentifiers != null && !nativeIdentifiers.isEmpty();
    }

    /**
     * Returns -1 when there is no trigger or it is not a delay trigger, so callers must treat
     * negatives as "no delay".
     */
    public long getTriggerDelay() {
        if (trigger != null && trigger.isDelay()) {
            return trigger.getDelay();
        }
        return -1L;
    }

    /**
     * Returns null for null or for any type other than the three checked; instanceof is false for
     * null, so no cast is reached.
     */
    public static Instruction getInstruction(LeapContext leapContext) {
        Instruction instruction = null;
        if (leapContext instanceof LeapFlowDiscovery) {
            LeapFlowDiscovery discovery = (LeapFlowDiscovery) leapContext;
            instruction = discovery.instruction;
        }
        if (leapContext instanceof Assist) {
            Assist assist = (Assist) leapContext;
            instruction = assist.instruction;
        }
        if (leapContext instanceof Stage) {
            Stage stage = (Stage) leapContext;
            instruction = stage.instruction;
        }
        return instruction;
    }

    /**
     * Stages report "flow", not "stage".
     */
    public String getAUIType() {
        if (this instanceof LeapFlowDiscovery) {
            return "discovery";
        } else if (this instanceof Assist) {
            return "assist";
        } else if (this instanceof Stage) {
            return "flow";
        } else
            return null;
    }
}
