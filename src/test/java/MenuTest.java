/*
 * Presses keys on a fresh Sketch and checks the menu state they move: the selected row, the device
 * and channel, the mode and the start.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import org.junit.jupiter.api.Test;

class MenuTest {
	Sketch s = new Sketch();

	@Test
	void upAndDownWrapAround() {
		// From row 0, UP wraps to the last row, 3, and DOWN wraps back.
		s.press((char) CODED, UP);
		assertEquals(3, s.selection);
		s.press((char) CODED, DOWN);
		assertEquals(0, s.selection);
	}

	@Test
	void leftAndRightStayWithinTheDevicesAndAboveChannelZero() {
		s.press((char) CODED, DOWN);
		// One press more than there are devices shows that the index stops at the last device
		// rather than wrapping, and LEFT likewise stops at 0.
		for (int i = 0; i <= s.midiIO.numberOfInputDevices(); i++) s.press((char) CODED, RIGHT);
		assertEquals(s.midiIO.numberOfInputDevices() - 1, s.MIDI_DEVICE);
		for (int i = 0; i <= s.midiIO.numberOfInputDevices(); i++) s.press((char) CODED, LEFT);
		assertEquals(0, s.MIDI_DEVICE);
		s.press((char) CODED, DOWN);
		s.press((char) CODED, LEFT);
		assertEquals(0, s.MIDI_CHANNEL);
		s.press((char) CODED, RIGHT);
		s.press((char) CODED, RIGHT);
		assertEquals(2, s.MIDI_CHANNEL);
		s.press((char) CODED, LEFT);
		assertEquals(1, s.MIDI_CHANNEL);
	}

	@Test
	void enterTogglesTheModeAndStartsOnBegin() {
		s.press('\n', ENTER);
		assertTrue(s.RECORD);
		s.press(' ', ' ');
		assertFalse(s.RECORD);
		s.press((char) CODED, UP);
		// RETURN on Begin acts like ENTER, and the start is checked only after one frame is drawn.
		s.press('\r', RETURN);
		s.frames(1);
		assertTrue(s.RUNNING);
		assertNotNull(s.pulser);
	}
}
