package com.unity3d.player;

/**
 * What back runs while the soft input dialog is shown: the input ends as canceled.
 */
final class SoftInputBackAction implements Runnable {

    private final SoftInputDialog dialog;

    SoftInputBackAction(SoftInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.controller.setMode(SoftInputController.CANCELED, false);
    }
}
