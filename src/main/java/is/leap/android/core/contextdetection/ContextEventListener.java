/*
 * Callbacks that report analytics events. Most of them take the DeploymentInfo of the active
 * context plus a locale, and some add page, stage, instruction or action details. Transition and
 * crash reports take an API key and client id instead of a locale, and raw events carry only two
 * strings. Two more methods clear the listener's state and flush its queued events for an API key
 * and client.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.DeploymentInfo;

public interface ContextEventListener {
    void reportCompletion(DeploymentInfo deploymentInfo, String locale);
    
    void reportTransition(DeploymentInfo deploymentInfo, String apiKey, String clientId);
    
    void reportInstructionEvent(DeploymentInfo deploymentInfo, String locale, String instructionId);
    
    void reportContext(DeploymentInfo deploymentInfo, String locale);
    
    void reportOptOut(DeploymentInfo deploymentInfo, String locale);
    
    void reportFlowInstruction(DeploymentInfo deploymentInfo, String locale, String pageName, String stageName, String instructionId);
    
    void reportAssistInstruction(DeploymentInfo deploymentInfo, String locale, String contextName, String instructionId);
    
    void reportFlowStop(DeploymentInfo deploymentInfo, String locale, String pageName, String stageName);
    
    void reportLeapDisabled(DeploymentInfo deploymentInfo, String locale);
    
    void reportLanguage(DeploymentInfo deploymentInfo, String selectedLanguage, String locale);
    
    void reportAction(DeploymentInfo deploymentInfo, String locale, String actionEvent, String actionValue);
    
    /**
     * Takes no DeploymentInfo, unlike every other report method here.
     */
    void reportRaw(String event, String eventName);
    
    void reportCrash(DeploymentInfo deploymentInfo, String crashReport, String apiKey, String clientId);

    void clear();

    /**
     * Needs the API key and client id.
     */
    void flushEvents(String apiKey, String clientId);
}
