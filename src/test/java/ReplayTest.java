/*
 * Replays a saved list of frame numbers into a video, checking pulse by pulse and frame by frame
 * that exit comes on the frame after the last pulse has faded, and reads the frame count and size
 * back from the AVI header. A second test checks that an unanswered dialog leaves the session
 * unstarted.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayTest {

	@Test
	void aSessionReplaysOnItsFramesIntoAVideoAndQuitsOnceAllHaveFaded(@TempDir Path dir) throws Exception {
		Sketch s = new Sketch();
		s.answers.put("Select a MusicVis session to load", Files.write(dir.resolve("session.txt"), List.of("10", "40", "40", "90")).toString());
		s.answers.put("Save the Video", dir.resolve("video").toString());
		s.press('\n', ENTER);
		s.press((char) CODED, UP);
		s.press('\n', ENTER);
		// After ten frames no pulse has fired, the eleventh adds the one at 10, and thirty more
		// bring both 40s, so a repeated number gives two pulses.
		s.frames(10);
		assertArrayEquals(new int[] {}, s.pulser.pulseHistory);
		s.frames(1);
		assertArrayEquals(new int[] {10}, s.pulser.pulseHistory);
		s.frames(30);
		assertArrayEquals(new int[] {10, 40, 40}, s.pulser.pulseHistory);
		// The 1000-frame cap ends a replay that never exits, and the state before each frame
		// predicts whether that frame exits.
		while (!s.exited && s.FRAME < 1000) {
			boolean done = s.pulser.timelinePos == 4 && Arrays.stream(s.pulses()).noneMatch(p -> p != null && p.alive);
			s.frames(1);
			assertEquals(done, s.exited);
		}
		assertArrayEquals(new int[] {10, 40, 40, 90}, s.pulser.pulseHistory);
		s.stop();

		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("video.avi"))).order(ByteOrder.LITTLE_ENDIAN);
		// The offset of 8 skips the chunk's id and size, and the main AVI header holds the total
		// frames at 16, the width at 32 and the height at 36.
		int header = new String(avi.array(), 0, 256, "ISO-8859-1").indexOf("avih") + 8;
		assertEquals(s.FRAME, avi.getInt(header + 16));
		assertEquals(s.width, avi.getInt(header + 32));
		assertEquals(s.height, avi.getInt(header + 36));
	}

	@Test
	void cancellingADialogGoesBackToTheMenu(@TempDir Path dir) throws Exception {
		Sketch s = new Sketch();
		s.press('\n', ENTER);
		s.press((char) CODED, UP);
		s.press('\n', ENTER);
		s.frames(1);
		assertFalse(s.RUNNING);
		s.answers.put("Select a MusicVis session to load", Files.write(dir.resolve("session.txt"), List.of("10")).toString());
		// Still on Begin, the load dialog is now answered, but the video dialog is not, so the
		// session stays stopped and START_RUNNING is cleared.
		s.press('\n', ENTER);
		s.frames(1);
		assertFalse(s.RUNNING);
		assertFalse(s.START_RUNNING);
	}
}
