package com.mivorio.dev876742.app999136;

final class Audio556327$16 implements AudioCallbacks.Callback {
	Audio556327$16(Audio556327 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPathPicked(PickedPath pickedPath) {
		Audio556327.access$3300(audio, item, pickedPath);
	}

	@Override
	public final void onError(String badHtml, int responseCode) {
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
