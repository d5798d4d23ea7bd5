/* Stand-in for a MIDI keyboard, a device these machines don't have: one input device whose
 * messages are the lines of standard input, each as decimal bytes, e.g. "144 60 100". */
package keyboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.*;
import javax.sound.midi.spi.MidiDeviceProvider;

public class KeyboardProvider extends MidiDeviceProvider {

	static final MidiDevice.Info INFO = new MidiDevice.Info("Keyboard on standard input", "musicvis", "MIDI keyboard stand-in", "1.0") {};
	static final Keyboard KEYBOARD = new Keyboard();

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO) throw new IllegalArgumentException();
		return KEYBOARD;
	}

	static class Keyboard implements MidiDevice, Transmitter {

		Receiver receiver;
		Thread reader;

		public void open() {
			if (reader != null) return;
			reader = new Thread(this::play);
			reader.setDaemon(true);
			reader.start();
		}

		void play() {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null;) {
					try {
						String[] bytes = line.trim().split("\\s+");
						int[] b = new int[3];
						for (int i = 0; i < bytes.length && i < 3; i++) b[i] = Integer.parseInt(bytes[i]);
						if (receiver != null) receiver.send(new ShortMessage(b[0], b[1], b[2]), -1);
					} catch (NumberFormatException | InvalidMidiDataException e) {
						System.err.println("Not a MIDI message: " + line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Doing nothing leaves isOpen true and the reader thread running, whereas close() on a
		 * javax.sound.midi device releases it, and isOpen then reports false.
		 */
		public void close() {
		}

		public boolean isOpen() {
			return reader != null;
		}

		public MidiDevice.Info getDeviceInfo() {
			return INFO;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return 0;
		}

		public int getMaxTransmitters() {
			return 1;
		}

		public Receiver getReceiver() {
			return receiver;
		}

		public List<Receiver> getReceivers() {
			return new ArrayList<Receiver>();
		}

		public Transmitter getTransmitter() {
			return this;
		}

		public List<Transmitter> getTransmitters() {
			return List.of(this);
		}

		public void setReceiver(Receiver receiver) {
			this.receiver = receiver;
		}
	}
}
