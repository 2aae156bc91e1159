package com.mivorio.dev876742.app999136;

final class Audio556270$16 implements AudioTagDialog.TextInputListener {
    final Audio556270 this$0;
    final AudioItem val$item;

    Audio556270$16(Audio556270 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onAudioTagPicked(AudioTag tag) {
        this$0.showTrackInfoDialog(this.val$item, tag);
    }

    @Override
    public final void onTextInput(String input, int dialogButton) {
        // Input is stored only for buttons -3 and -1. Any other button, such as -2, discards it.
        switch (dialogButton) {
            case -3:
            case -1:
                this$0.lastBadHtml = input;
                return;
            default:
                return;
        }
    }
}
