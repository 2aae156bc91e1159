package com.mivorio.dev876742.app999136;

final class Audio556327$16 implements AudioTagDialog.TextInputListener {
	Audio556327$16(Audio556327 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onAudioTagPicked(AudioTag tag) {
		audio.showTrackInfo(item, tag);
	}

	@Override
	public final void onTextInput(String badHtml, int responseCode) {
		switch (responseCode) {
			// Only response codes -3 and -1 keep the bad HTML on audio. All other codes are
			// ignored.
			case -3:
			case -1:
				audio.lastBadHtml = badHtml;
		}
	}

	final Audio556327 audio;
	final AudioItem item;
}
