package com.mivorio.dev876742.app999136;

final class Audio556603$16 implements AudioTagDialog.TextInputListener {
	final Audio556603 outer;
	final AudioItem item;
	Audio556603$16(Audio556603 __outer, AudioItem __item) {
		outer = __outer;
		item = __item;
	}
	@Override
	public final void onTextInput(String input, int id) {
		switch (id)
		{
		case -3:
		case -1:
			outer.lastBadHtml = input;
			break;
		}
	}
	@Override
	public final void onAudioTagPicked(AudioTag tag) {
		outer.showTrackInfo(item, tag);
	}
}
