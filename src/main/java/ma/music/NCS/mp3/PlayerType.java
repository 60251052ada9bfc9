package ma.music.NCS.mp3;

/**
 * How the screens' tracks are played: streamed by the audio service.
 */
public enum PlayerType {
	STREAM
}
