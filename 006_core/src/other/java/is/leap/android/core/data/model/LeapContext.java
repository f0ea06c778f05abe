/*
 * Shared base for the discovery, assist and flow-stage models. It holds the id, name, native and
 * web identifier lists, weight, tagged events, checkpoint flag and trigger, and answers trigger
 * questions from that trigger. The static getInstruction and the getContextType method both check
 * the runtime subclass, so a new subclass must be added to both to be recognised.
 */
package is.leap.android.core.data.model;

import java.util.List;

public class LeapContext {
    public static final String TAGGED_EVENTS = "tagged_events";
    public final int id;
    public final List<String> nativeIdentifiers;
    public final int weight;
    public final boolean isWeb;
    public final List<String> webIdentifiers;
    public final String name;
    public final String[] key = {"id", "name"};
    private String downloadAlias;
    public TaggedEvents taggedEvents;
    public boolean checkPoint = false;
    public Trigger trigger;

    public LeapContext(int id, String name, List<String> nativeIdentifiers, List<String> webIdentifiers, int weight, boolean isWeb, TaggedEvents taggedEvents, boolean checkPoint, Trigger trigger) {
        this.id = id;
        this.name = name;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.weight = weight;
        this.isWeb = isWeb;
        this.taggedEvents = taggedEvents;
        this.checkPoint = checkPoint;
        this.trigger = trigger;
    }

    /**
     * Copies field values only; the identifier lists, tagged events and trigger are shared by
     * reference with the source.
     */
    public LeapContext(LeapContext leapContext) {
        this.id = leapContext.id;
        this.nativeIdentifiers = leapContext.nativeIdentifiers;
        this.weight = leapContext.weight;
        this.isWeb = leapContext.isWeb;
        this.webIdentifiers = leapContext.webIdentifiers;
        this.name = leapContext.name;
        this.downloadAlias = leapContext.downloadAlias;
        this.taggedEvents = leapContext.taggedEvents;
        this.checkPoint = leapContext.checkPoint;
        this.trigger = leapContext.trigger;
    }

    /**
     * Returns the instruction of a LeapFlowDiscovery, Assist or Stage. Any other context, or null,
     * gives null.
     */
    public static Instruction getInstruction(LeapContext leapContext) {
        Instruction instruction = null;
        if(leapContext instanceof LeapFlowDiscovery){
            instruction = ((LeapFlowDiscovery) leapContext).instruction;
        }
        if(leapContext instanceof Assist){
            instruction = ((Assist) leapContext).instruction;
        }
        if(leapContext instanceof Stage){
            instruction = ((Stage) leapContext).instruction;
        }
        return instruction;
    }

    public String getDownloadAlias() {
        return downloadAlias;
    }

    public void setDownloadAlias(String downloadAlias) {
        this.downloadAlias = downloadAlias;
    }

    /**
     * The base rule allows a context with no trigger; Assist and LeapFlowDiscovery override this
     * to require one.
     */
    public boolean isTriggerAllowed() {
        return trigger == null || trigger.isDelayOrInstant();
    }

    public boolean hasActiveTrigger(){
        return trigger != null && trigger.isShowAui();
    }

    public boolean hasNativeIdentifiers(){
        return nativeIdentifiers != null && !nativeIdentifiers.isEmpty();
    }

    /**
     * Returns -1 to mean no delay, either when there is no trigger or when the trigger is not a
     * delay.
     */
    public long getTriggerDelay() {
        if(trigger != null && trigger.isDelay())
            return trigger.getDelayMillis();

        return -1;
    }

    /**
     * Maps the subclass to a context label; a Stage reports as flow.
     */
    public String getContextType(){
        if(this instanceof LeapFlowDiscovery)
            return "discovery";
        else if(this instanceof Assist)
            return "assist";
        else if (this instanceof Stage)
            return "flow";
        else
            return null;
    }
}
