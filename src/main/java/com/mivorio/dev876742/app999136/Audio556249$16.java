package com.mivorio.dev876742.app999136;

/**
 * Bound to one item: a picked tag shows that item's info.
 */
final class Audio556249$16 implements com.mivorio.dev876742.app999136.AudioTagDialog.TextInputListener {
    final com.mivorio.dev876742.app999136.Audio556249 this$0;
    final com.mivorio.dev876742.app999136.AudioItem val$item;
    
    Audio556249$16(final Audio556249 audio, final AudioItem val$item) {
        this.this$0 = audio;
        this.val$item = val$item;
    }
    
    @Override
    public final void onAudioTagPicked(final AudioTag tag) {
        this.this$0.showTrackInfo(this.val$item, tag);
    }
    
    @Override
    public final void onTextInput(final String s, final int n) {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
