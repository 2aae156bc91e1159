package com.mivorio.dev876742.app999136;

import android.content.DialogInterface;

final class Audio556270_TagListener implements AudioTagDialog.TextInputListener {
    final Audio556270 owner;
    final AudioItem item;

    Audio556270_TagListener(Audio556270 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onAudioTagPicked(AudioTag tag) {
        owner.showTrackInfoDialog(this.item, tag);
    }

    @Override
    public final void onTextInput(String input, int dialogButton) {
        // Input is stored only for the neutral and positive buttons. Any other button, such as the
        // negative one, discards it.
        switch (dialogButton) {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                owner.lastBadHtml = input;
                return;
            default:
                return;
        }
    }
}
