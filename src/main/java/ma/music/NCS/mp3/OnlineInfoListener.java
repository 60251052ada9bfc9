package ma.music.NCS.mp3;

final class OnlineInfoListener implements OnlineInfoTask.ResultListener {

	private final Audio589090 activity;

	private final AudioItem audioItem;

	OnlineInfoListener(Audio589090 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// For error codes NOT_STATUS and UNREACHABLE the stream's address is kept in lastBadUrl. Other codes are ignored.
		switch (errorCode) {
			case OnlineInfoTask.NOT_STATUS:
			case OnlineInfoTask.UNREACHABLE:
				activity.lastBadUrl = url;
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
