/* Replacement for the proMIDI library's MidiIO, which no registry serves, on the JDK's
 * javax.sound.midi: it lists the input devices and hands the messages of the opened one, on
 * its channel, to the applet's noteOn, noteOff and programChange. */
package promidi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.*;

import processing.core.PApplet;

public class MidiIO {

	static MidiIO instance;
	PApplet parent;
	List<MidiDevice> inputs = new ArrayList<MidiDevice>();

	public static MidiIO getInstance(PApplet parent) {
		if (instance == null) instance = new MidiIO(parent);
		return instance;
	}

	MidiIO(PApplet parent) {
		this.parent = parent;
		try {
			for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if (device.getMaxTransmitters() != 0 && !(device instanceof Sequencer) && !(device instanceof Synthesizer)) inputs.add(device);
			}
		} catch (MidiUnavailableException e) {
			e.printStackTrace();
		}
	}

	public int numberOfInputDevices() {
		return inputs.size();
	}

	public String getInputDeviceName(int device) {
		return inputs.get(device).getDeviceInfo().getName();
	}

	public void openInput(final int device, final int channel) {
		try {
			inputs.get(device).open();
			inputs.get(device).getTransmitter().setReceiver(new Receiver() {
				public void send(MidiMessage message, long timeStamp) {
					ShortMessage m = (ShortMessage) message;
					if (m.getChannel() != channel) return;
					switch (m.getCommand()) {
					case ShortMessage.NOTE_ON:
						call("noteOn", new Note(m.getCommand(), m.getData1(), m.getData2()), channel, device);
						break;
					case ShortMessage.NOTE_OFF:
						call("noteOff", new Note(m.getCommand(), m.getData1(), m.getData2()), channel, device);
						break;
					case ShortMessage.PROGRAM_CHANGE:
						call("programChange", new ProgramChange(m.getData1()), channel, device);
						break;
					}
				}

				public void close() {
				}
			});
		} catch (MidiUnavailableException e) {
			e.printStackTrace();
		}
	}

	void call(String method, Object event, int channel, int port) {
		try {
			parent.getClass().getMethod(method, event.getClass(), int.class, int.class).invoke(parent, event, channel, port);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}
}
