package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.ModalityState;

/**
 * Stand-in for the IDE's own modality state, which openapi's ModalityState creates by name for
 * NON_MODAL: the IDEA stand-in has no modal IDE dialogs, so no state dominates another.
 */
public class ModalityStateEx extends ModalityState {
    public boolean dominates(ModalityState other) {
        return false;
    }
}
