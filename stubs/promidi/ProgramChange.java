/* Replacement for the proMIDI library's ProgramChange: a program change message. */
package promidi;

public class ProgramChange {

	int number;

	public ProgramChange(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public String toString() {
		return "Program change " + number;
	}
}
