/*
 * Starts a session on channel 1 through the menu, feeds messages straight to the opened device's
 * receiver, and checks that only a note-on on that channel adds a pulse, carrying that note's
 * velocity.
 */
import static javax.sound.midi.ShortMessage.*;
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MidiTest {

	@Test
	void noteOnsOnTheChosenChannelSetOffPulsesWithTheirVelocity() throws Exception {
		Sketch s = new Sketch();
		// Two DOWNs reach the channel row, RIGHT picks channel 1, and the last DOWN lands on
		// Begin, while the device stays 0.
		s.press((char) CODED, DOWN);
		s.press((char) CODED, DOWN);
		s.press((char) CODED, RIGHT);
		s.press((char) CODED, DOWN);
		s.press('\n', ENTER);
		s.frames(1);
		Receiver in = null;
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
			if (info.getName().equals(s.midiIO.getInputDeviceName(s.MIDI_DEVICE)))
				in = MidiSystem.getMidiDevice(info).getTransmitters().get(0).getReceiver();
		// Channel 0 is ignored, and the note-off and program change on channel 1 add no pulse.
		in.send(new ShortMessage(NOTE_ON, 0, 60, 100), -1);
		in.send(new ShortMessage(NOTE_OFF, 1, 60, 0), -1);
		in.send(new ShortMessage(PROGRAM_CHANGE, 1, 5, 0), -1);
		assertEquals(0, s.pulser.pulseHistory.length);
		in.send(new ShortMessage(NOTE_ON, 1, 64, 30), -1);
		assertEquals(1, s.pulser.pulseHistory.length);
		assertEquals(30, s.pulses()[0].velocity);
	}
}
