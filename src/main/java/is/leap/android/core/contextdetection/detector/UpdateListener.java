/*
 * Callback receiving instructions and the ids of identified contexts, with a web flag.
 */
package is.leap.android.core.contextdetection.detector;

import is.leap.android.core.data.model.Instruction;

import java.util.List;

public interface UpdateListener {
    void updateContextList(List<Instruction> instructionList, List<Integer> identifiedIds, boolean isWeb);
}
