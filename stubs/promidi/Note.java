/* Replacement for the proMIDI library's Note: a note-on or note-off message. */
package promidi;

public class Note {

	int command, pitch, velocity;

	public Note(int command, int pitch, int velocity) {
		this.command = command;
		this.pitch = pitch;
		this.velocity = velocity;
	}

	public int getCommand() {
		return command;
	}

	public int getPitch() {
		return pitch;
	}

	public int getVelocity() {
		return velocity;
	}
}
