/*
 * Runs a live session from the menu, taps space twice, and checks the frame numbers that stop()
 * saves, and that quitting with no save answer does not throw.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveSessionTest {
	Sketch s = new Sketch();

	/**
	 * UP wraps the selection to Begin and ENTER starts there, so the saved 5 and 8 count the
	 * frames drawn since then: five, then three more.
	 */
	void beginAndPulseTwice() {
		s.press((char) CODED, UP);
		s.press('\n', ENTER);
		s.frames(5);
		s.press(' ', ' ');
		s.frames(3);
		s.press(' ', ' ');
	}

	@Test
	void spacePulsesAreSavedOnQuitOneFrameALine(@TempDir Path dir) throws Exception {
		s.answers.put("Save your MusicVis session", dir.resolve("session.txt").toString());
		beginAndPulseTwice();
		s.press('d', 'D');
		s.frames(1);
		assertTrue(s.DEBUG);
		s.stop();
		assertEquals(List.of("5", "8"), Files.readAllLines(dir.resolve("session.txt")));
		assertArrayEquals(new int[] {5, 8}, s.stringArrayToIntArray(s.loadStrings(dir.resolve("session.txt").toString())));
	}

	@Test
	void aCancelledDialogSavesNothing() {
		beginAndPulseTwice();
		// With no answer stored, selectOutput gives null, as a cancelled dialog would.
		assertDoesNotThrow(s::stop);
	}
}
