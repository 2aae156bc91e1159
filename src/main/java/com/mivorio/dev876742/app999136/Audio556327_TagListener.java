package com.mivorio.dev876742.app999136;

import android.content.DialogInterface;

final class Audio556327_TagListener implements AudioTagDialog.TextInputListener {
	Audio556327_TagListener(Audio556327 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onAudioTagPicked(AudioTag tag) {
		audio.showTrackInfo(item, tag);
	}

	@Override
	public final void onTextInput(String badHtml, int button) {
		switch (button) {
			// Only the neutral and positive buttons keep the bad HTML on audio. All other buttons
			// are ignored.
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				audio.lastBadHtml = badHtml;
		}
	}

	final Audio556327 audio;
	final AudioItem item;
}
