import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/* The sketch as PApplet.main() starts it, but drawn frame by frame on the test's thread, with
 * the file dialogs answered from answers and exit() noted instead of quitting the JVM. */
class Sketch extends musicvis {
	Map<String, String> answers = new HashMap<String, String>();
	boolean exited;

	Sketch() {
		init();
		frames(2);
	}

	public void start() {
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) handleDraw();
	}

	void press(char key, int keyCode) {
		this.key = key;
		this.keyCode = keyCode;
		keyPressed();
	}

	Pulseable[] pulses() throws ReflectiveOperationException {
		Field pulses = Pulser.class.getDeclaredField("pulses");
		pulses.setAccessible(true);
		return (Pulseable[]) pulses.get(pulser);
	}

	public String selectInput(String prompt) {
		return answers.get(prompt);
	}

	public String selectOutput(String prompt) {
		return answers.get(prompt);
	}

	public void exit() {
		exited = true;
	}
}
