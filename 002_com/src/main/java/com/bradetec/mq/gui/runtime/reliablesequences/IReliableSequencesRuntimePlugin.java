/*
 * Lets the shared content pane cancel the selected sequences without knowing whether its plugin is
 * the send or the receive one.
 */
package com.bradetec.mq.gui.runtime.reliablesequences;

import java.util.ArrayList;

public interface IReliableSequencesRuntimePlugin {

    void cancelReliableSendSequences(ArrayList<String> sequenceIds);

}
