package com.evlazo.screens.resources;

/**
 * Implemented by a dialog that an adapter inside it may ask to close.
 */
public interface DialogDismissListener {
    void onDialogDismiss();
}
