/*
 * Robolectric tests for TTSOperate's static speech calls, watching its audio output through
 * ShadowAudioTrack's write listener. The shared listener copies every PCM block, counts down
 * firstBlock, then parks the writing thread on release, so a test can freeze playback right after
 * its first write; a test that wants playback to run freely counts release down first. Tests check
 * the status callbacks, block counts and sizes, and play state, and tearDown detaches the listener
 * and calls uninitTTS so nothing carries into the next test.
 */
package gardanex.aebr.hvttsmod;

import static com.gardanex.faceCloudAPI.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TTSOperateTest {

	private final List<Integer> statuses = new ArrayList<Integer>();
	/**
	 * Synchronized because the listener adds blocks from the writing thread while the test thread
	 * reads, counts and clears the list.
	 */
	private final List<byte[]> blocks = Collections.synchronizedList(new ArrayList<byte[]>());
	private final CountDownLatch firstBlock = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Built once so tearDown can remove the very instance the tests added.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = holdWrites(firstBlock, release);

	/** Keeps each AudioTrack write, and holds the render thread in it until go is counted down. */
	private ShadowAudioTrack.OnAudioDataWrittenListener holdWrites(CountDownLatch written, CountDownLatch go) {
		return (track, data, format) -> {
			// Kept as a copy, so a later change to the writer's array cannot alter a block already
			// recorded.
			blocks.add(data.clone());
			written.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
				// The listener method declares no checked exception, so an interrupt is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		};
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		TTSOperate.uninitTTS();
	}

	private void render(String text) {
		TTSOperate.renderTxt(text, status -> statuses.add(status));
	}

	/**
	 * Counts sign flips between neighbouring 16-bit little-endian samples by comparing their high
	 * bytes (i+1 and i-1), so tone pitch can be compared; samples 100 then -100 have high bytes
	 * 0x00 and 0xFF and count one change. A trailing odd byte is ignored.
	 */
	private static int signChanges(byte[] pcm) {
		int changes = 0;
		for (int i = 2; i + 1 < pcm.length; i += 2) {
			if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) {
				changes++;
			}
		}
		return changes;
	}

	@Test
	public void textIsSpokenAsTonesAndTheCallerIsToldWhenDone() throws Exception {
		// Opened before any write, so no write blocks in this test.
		release.countDown();
		ShadowAudioTrack.addAudioDataListener(listener);
		assertTrue(TTSOperate.initTTS("cn", TTSOperate.TTS_LAN_CHINEASE, TTSOperate.TTS_SEX_FEMALE, TTSOperate.TTS_SPEED_NORMAL));
		render("你好");
		waitFor(() -> !statuses.isEmpty());
		assertEquals(List.of(1), statuses);
		assertEquals(2, blocks.size());
		// 16000 / 5 * 2 = 6400 bytes, two bytes per sample as signChanges reads them; one block is
		// expected per character.
		assertEquals(16000 / 5 * 2, blocks.get(0).length);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, TTSOperate.getPlayStatus());

		// Taken before the parameter change so the old track can still be checked once it has been
		// replaced.
		AudioTrack spoken = ReflectionHelpers.getStaticField(TTSOperate.class, "mAudio");
		TTSOperate.setTTSParam(TTSOperate.TTS_LAN_CHINEASE, TTSOperate.TTS_SEX_MALE, TTSOperate.TTS_SPEED_NORMAL);
		render("你");
		waitFor(() -> statuses.size() == 2);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, spoken.getState());
		// Ints widen to the double overload with a delta of 2: the female block is expected to
		// flip sign about twice as often as the first male block (index 2), so 40 against 19 still
		// passes.
		assertEquals(signChanges(blocks.get(0)), 2 * signChanges(blocks.get(2)), 2);
	}

	@Test
	public void pauseHoldsTheTextBackUntilContinueAndStopEndsItMidText() throws Exception {
		ShadowAudioTrack.addAudioDataListener(listener);
		TTSOperate.initTTS("cn", TTSOperate.TTS_LAN_CHINEASE, TTSOperate.TTS_SEX_FEMALE, TTSOperate.TTS_SPEED_NORMAL_A3);
		render("一二三四五六");
		// Waits until the writer is parked inside the first write, so the pause lands mid-text.
		firstBlock.await();
		TTSOperate.ttsPause();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, TTSOperate.getPlayStatus());
		release.countDown();
		// Gives a writer that ignored the pause time to add blocks; one block must remain.
		Thread.sleep(200);
		assertEquals(1, blocks.size());
		TTSOperate.ttsContinue();
		waitFor(() -> !statuses.isEmpty());
		assertEquals(6, blocks.size());
		// Integer division from left to right: 64000 / 7 = 9142, / 5 = 1828, * 2 = 3656 bytes.
		assertEquals(16000 * 4 / 7 / 5 * 2, blocks.get(0).length);

		blocks.clear();
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch go = new CountDownLatch(1);
		// The first pair of latches is spent, so a fresh holder parks the writer again, and the
		// old listener is detached so each write is counted once.
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioTrack.OnAudioDataWrittenListener holder = holdWrites(first, go);
		ShadowAudioTrack.addAudioDataListener(holder);
		render("一二三四五六");
		first.await();
		// Releases the parked writer 100 ms later from another thread, while ttsStop runs on this
		// one.
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			go.countDown();
		}).start();
		TTSOperate.ttsStop();
		ShadowAudioTrack.removeAudioDataListener(holder);
		// Only the block written before the stop may exist out of six.
		assertEquals(1, blocks.size());
		assertEquals(0, TTSOperate.getPlayStatus());
	}

	@Test
	public void aRefusedInitLeavesRenderingDoingNothing() throws Exception {
		// Empty first argument, language 5 and speed 9 must each be refused.
		assertFalse(TTSOperate.initTTS("", TTSOperate.TTS_LAN_CHINEASE, TTSOperate.TTS_SEX_FEMALE, TTSOperate.TTS_SPEED_NORMAL));
		assertFalse(TTSOperate.initTTS("cn", 5, TTSOperate.TTS_SEX_FEMALE, TTSOperate.TTS_SPEED_NORMAL));
		assertFalse(TTSOperate.initTTS("cn", TTSOperate.TTS_LAN_CHINEASE, TTSOperate.TTS_SEX_FEMALE, 9));
		ShadowAudioTrack.addAudioDataListener(listener);
		render("你好");
		// Gives a render that wrongly ran time to produce callbacks or blocks.
		Thread.sleep(100);
		waitFor(() -> true);
		assertTrue(statuses.isEmpty());
		assertTrue(blocks.isEmpty());
		assertEquals(0, TTSOperate.getPlayStatus());
	}
}
