package gardanex.aebr.hvttsmod;

/**
 * Told by TTSOperate when a text has been read (status 1).
 */
public interface ITTSCallBack {
	/**
	 * Only status 1 has a stated meaning: the text has been read.
	 */
	public void ttsReadStatus(int status);
}
