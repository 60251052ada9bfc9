package ma.music.NCS.mp3;

final class OnlineInfoListener implements OnlineInfoTask.ResultListener {

	private final Audio589090 activity;

	private final AudioItem audioItem;

	OnlineInfoListener(Audio589090 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// For error codes -3 and -1 the HTML is kept in lastBadHtml. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				return;

			default:
				break;
		}
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		// Launch playback
		activity.launchPlaybackService(audioItem, streamInfo);
	}
}
