/*
 * Holds one context's shared configuration: target identifiers for native and web screens, weight,
 * tagged events, an optional trigger and a nullable priority. The trigger helpers read the
 * optional Trigger and give fixed answers when it is null. compareTo orders contexts by priority,
 * so lower numbers come first. The static getInstruction and the getContextType method pick their
 * behaviour from the runtime subclass (LeapFlowDiscovery, ContextTracker or Stage) rather than
 * from a stored type field.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.ActionEvents;
import is.leap.android.core.ContextTracker;
import is.leap.android.core.Stage;
import is.leap.android.core.Trigger;

import java.util.List;

/**
 * Class LeapContext to be extended
 */
public class LeapContext implements Comparable<LeapContext>{

    /**
     * Matches the key that LeapFlowDiscovery.fromJSON reads tagged events from.
     */
    public static final String TAGGED_EVENTS           = "tagged_events";

    public final int id;
    public final List<String> nativeIdentifiers;
    public final List<String> webIdentifiers;
    public final int weight;
    /**
     * Computed once at construction, so later changes to the webIdentifiers list do not update it.
     */
    public final boolean hasWebIdentifiers;
    public final String[] key = new String[]{"id","name"};
    public final String name;
    public String extraTag;
    public ActionEvents taggedEvents;
    public boolean checkPoint;
    public Trigger trigger;
    public final String uniqueID;

    /**
     * Nullable; in compareTo a null priority sorts after any positive priority.
     */
    public Integer priority;

    public LeapContext(int id,
                       String name,
                       List<String> nativeIdentifiers,
                       List<String> webIdentifiers,
                       int weight,
                       ActionEvents taggedEvents,
                       boolean hasCheckPoint,
                       Trigger trigger,
                                 String uniqueID,
                                 Integer priority){
        this.id = id;
        this.name = name;
        this.nativeIdentifiers = nativeIdentifiers;
        this.webIdentifiers = webIdentifiers;
        this.weight = weight;
        this.hasWebIdentifiers = (webIdentifiers != null && !webIdentifiers.isEmpty());
        this.taggedEvents = taggedEvents;
        this.checkPoint = hasCheckPoint;
        this.trigger = trigger;
        this.uniqueID = uniqueID;
        this.priority = priority;
    }

    /**
     * Copy constructor of LeapContext
     * @param context - LeapContext object
     */
    public LeapContext(LeapContext context) {
        this.id = context.id;
        // References are assigned, not copied, so the copy shares the same identifier lists,
        // tagged events and trigger objects with the source.
        this.nativeIdentifiers = context.nativeIdentifiers;
        this.weight = context.weight;
        this.hasWebIdentifiers = context.hasWebIdentifiers;
        this.webIdentifiers = context.webIdentifiers;
        this.name = context.name;
        this.extraTag = context.extraTag;
        this.taggedEvents = context.taggedEvents;
        this.checkPoint = context.checkPoint;
        this.trigger = context.trigger;
        this.uniqueID = context.uniqueID;
        this.priority = context.priority;
    }

    /**
     * This is helper to be used to get the instruction from context
     * @param context which can be discovery, assist or flow.
     * @return instruction
     */
    public static Instruction getInstruction(LeapContext context){
        Instruction instruction = null;

        // The three checks are independent rather than else-if, so for an object matching more
        // than one type the last match would win. An object matching none gives null.
        if(context instanceof LeapFlowDiscovery){
            instruction = ((LeapFlowDiscovery) context).instruction;
        }
        if(context instanceof ContextTracker){
            instruction = ((ContextTracker) context).instruction;
        }
        if(context instanceof Stage){
            instruction = ((Stage) context).instruction;
        }

        return instruction;
    }

    public boolean isTriggerAllowed() {
        // A context with no trigger is allowed here; LeapFlowDiscovery overrides this to require
        // one.
        return trigger == null || trigger.isDelayOrInstant();
    }

    public boolean isTriggerArmed() {
        return trigger != null && trigger.isShowAui() ;
    }

    public boolean hasNativeIdentifiers(){
        return (this.nativeIdentifiers != null) && !nativeIdentifiers.isEmpty();
    }

    public long getTriggerDelay() {
        if (trigger != null && trigger.isDelay()) {
            return trigger.getDelayMillis();
        } else {
            // -1 marks that there is no delay trigger, as distinct from a delay of zero.
            return -1;
        }
    }

    public String getContextType() {
        // Ordered else-if, so the first matching subclass decides, and any other LeapContext
        // yields null.
        if (this instanceof LeapFlowDiscovery) {
            return "discovery";
        } else if (this instanceof ContextTracker) {
            return "assist";
        } else if (this instanceof Stage) {
            return "flow";
        }
        return null;
    }

    /**
     * Compares two contexts by their priority numbers.
     */
    @Override
    public int compareTo(LeapContext leapContext) {

        // rPriority is 1 when the other context or its priority is missing. Traced: 3 against 5
        // gives -2, 3 against null gives -3, null against 5 gives 5, and null against null gives
        // 0. So contexts with a positive priority sort before those without one.
        int rPriority = (leapContext == null || leapContext.priority == null) ? 1 : 0;

        if (this.priority == null) {
            if(rPriority != 0) {
                return 0;
            }
            return leapContext.priority;
        } else {
            if (rPriority != 0) {
                return -this.priority;
            }
            return this.priority - leapContext.priority;
        }
    }

    public void setPriority(int priority){
        this.priority = priority;
    }

    public Integer getPriority(){
        return this.priority;
    }
}
