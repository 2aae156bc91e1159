package com.mivorio.dev876742.app999136;

import android.content.DialogInterface;

/**
 * Bound to one item: a picked tag shows that item's info.
 */
final class Audio556249_TagListener implements AudioTagDialog.TextInputListener {
    final Audio556249 owner;
    final AudioItem item;
    
    Audio556249_TagListener(final Audio556249 audio, final AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onAudioTagPicked(final AudioTag tag) {
        this.owner.showTrackInfo(this.item, tag);
    }
    
    @Override
    public final void onTextInput(final String text, final int button) {
        // Only the neutral and positive buttons store the text in lastBadHtml; any other is ignored.
        if (button == DialogInterface.BUTTON_NEUTRAL || button == DialogInterface.BUTTON_POSITIVE) {
            this.owner.lastBadHtml = text;
        }
    }
}
