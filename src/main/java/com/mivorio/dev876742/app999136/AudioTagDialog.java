package com.mivorio.dev876742.app999136;

/**
 * Holds the callbacks of a track's tag lookup.
 */
final class AudioTagDialog {

    private AudioTagDialog() {
    }

    /**
     * A picked tag, or the text that gave none with the button it was answered by
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEUTRAL keep the text).
     */
    interface TextInputListener {
        void onAudioTagPicked(AudioTag tag);

        void onTextInput(String text, int button);
    }
}
