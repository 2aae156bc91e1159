package com.mivorio.dev876742.app999136;

/**
 * Shows loaded tags for the item; error codes -3 and -1 store the rejected html in
 * owner.lastBadHtml.
 */
final class Audio556319$16 implements AudioTagDialog.TextInputListener {
    final Audio556319 owner;
	private final AudioItem item;

	Audio556319$16(final Audio556319 audio556319, final AudioItem audioItem) {
		this.owner = audio556319;
		this.item = audioItem;
	}

	@Override
	public void onAudioTagPicked(AudioTag audioTag) {
		owner.showTrackInfo(item, audioTag);
	}

	@Override
	public void onTextInput(String html, int message) {
		// only these error codes keep the rejected input
		switch (message) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
