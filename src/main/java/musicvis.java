/*
 * A Processing sketch that first shows a four-item menu and then turns beats into glowing star
 * images that fade in, drift outward and fade away. In live mode each MIDI note-on (or the space
 * bar) adds a pulse, and the frame number of each pulse is kept. On quit that list is saved as a
 * text session. In video mode a saved session is replayed by frame number and every frame is
 * written to a movie. draw() drives everything: it shows the menu until Begin sets START_RUNNING,
 * postSetup() builds the Pulser, and each later frame calls Pulser.run(), which draws every live
 * Pulseable held in its fixed slot table.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.opengl.GL;
import javax.sound.midi.ShortMessage;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.opengl.PGraphicsOpenGL;
import processing.video.MovieMaker;

import promidi.MidiIO;
import promidi.Note;
import promidi.ProgramChange;

public class musicvis extends PApplet {

	int WIDTH = 1280;
	int HEIGHT = 720;
	/**
	 * Half the window size, so the centre-based drawing coordinates run from -wCenter to wCenter
	 * and from -hCenter to hCenter.
	 */
	float wCenter, hCenter;
	int selection = 0;

	PFont font;
	/**
	 * Counts only frames drawn while RUNNING; it is the timestamp written to pulseHistory and
	 * compared against a replayed timeline.
	 */
	int FRAME = 0;
	int MIDI_DEVICE = 0;
	int MIDI_CHANNEL = 0;
	boolean RUNNING = false;
	boolean START_RUNNING = false;
	boolean DEBUG = false;
	/**
	 * True means replaying a saved session into a video, not recording live input.
	 */
	boolean RECORD = false;
	
	MovieMaker mm;

	MidiIO midiIO;
	Pulser pulser;

	public void setup() {

		// Clamp the requested size to the screen before size() fixes it.
		if (WIDTH > screen.width)  WIDTH  = screen.width;
		if (HEIGHT > screen.height) HEIGHT = screen.height;

		size(WIDTH, HEIGHT, OPENGL);
		hint(ENABLE_OPENGL_4X_SMOOTH);
		frameRate(30);
		background(0);
		imageMode(CENTER);
		wCenter = width/2;
		hCenter = height/2;

		midiIO = MidiIO.getInstance(this);
		font = loadFont("Gentium-48.vlw");
		textFont(font);
		noStroke();
	}


	public void postSetup() {
		// draw() calls this on every frame while START_RUNNING is set, so after a successful start
		// it returns at once.
		if (RUNNING) return;
		// PApplet.main() closes the window with System.exit(), which skips stop(): quit through exit() instead.
		if (frame != null) {
			frame.removeWindowListener(frame.getWindowListeners()[0]);
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) { exit(); }
			});
		}

		if (!RECORD) {
			println("Creating new pulse sequence.");
			pulser = new Pulser();
			if (isValidMidiInputDeviceId(MIDI_DEVICE)) 
				midiIO.openInput(MIDI_DEVICE, MIDI_CHANNEL);
		} 
		else {

			String sessionfile = selectInput("Select a MusicVis session to load");
			// A cancelled dialog gives null: back to the menu.
			if (sessionfile == null) { START_RUNNING = false; return; }

			println ("Loading session \"" + sessionfile + "\".");
			int[] timeline = stringArrayToIntArray(loadStrings(sessionfile));
			println("Creating Pulser");		
			pulser = new Pulser(timeline);
			println("Creating MovieMaker object");
			String filepath = selectOutput("Save the Video");
			if (filepath == null) { START_RUNNING = false; return; }
			// Frame rate 30 matches frameRate(30), so the replay timeline and the video run at the
			// same pace.
			mm = new MovieMaker(this, width, height, filepath+".avi", 30, MovieMaker.MOTION_JPEG_A, MovieMaker.BEST);
			
		}
		println("Done postSetup()");	
		RUNNING = true;
	}

	public void keyPressed() {
		if (RUNNING) {
			switch(key) {
			case 'd':
				DEBUG = !DEBUG;
				break;
			case ' ':
				if (!RECORD) pulser.pulse(127);
				break;
			}
		}
		else {
			int value = 0;

			switch(keyCode) {
			case ENTER: case RETURN: case ' ':
				actOn(selection,0); return;
			// LEFT falls through into RIGHT: -1 | 1 stays -1, while RIGHT alone gives 0 | 1 = 1.
			case LEFT: value = -1;
			case RIGHT: value |= 1;
			actOn(selection,value); return;

			case UP:
				// Selection wraps across the four menu rows 0 to 3.
				if (selection > 0) selection--;
				else selection = 3;
				return;
			case DOWN:
				if (selection < 3) selection++;
				else selection = 0;
				return;

			}
		}
	}

	public void actOn(int option, int value) {
		if (RUNNING) return;
		switch(option) {
		case 0:
			RECORD = !RECORD;
			break;
		case 1:
			// The device index only moves within [0, numberOfInputDevices), so with no devices it
			// stays at 0.
			if (MIDI_DEVICE+value >= 0 && MIDI_DEVICE+value < midiIO.numberOfInputDevices()) 
				MIDI_DEVICE += value;
			break;
		case 2:
			// MIDI channels are kept in 0 to 15.
			if (MIDI_CHANNEL+value >= 0 && MIDI_CHANNEL+value < 16) 
				MIDI_CHANNEL += value;
			break;
		case 3:
			START_RUNNING = true;
			break;
		default:
			break;
		}
	}

	public void draw() {
		background(0);
		if (START_RUNNING) postSetup();

		if (!RUNNING) {
			String[] options = {(RECORD ? "Create Video from Session" : "Record Session"), safeGetInputDeviceName(MIDI_DEVICE), "Midi Channel " + str(MIDI_CHANNEL), "Begin"};
			int spacing = 60;
			// With four options, totalHeight = 60*5/2 = 150, so rows sit at hCenter-90, -30, +30
			// and +90.
			int totalHeight = spacing * (options.length+1) / 2;
			for (int i = 0; i < options.length; i++) {
				if (i == selection) fill(255);
				else fill(120);
				text(options[i], 50, hCenter - totalHeight + ((i+1) * spacing));
			}
			return;
		}

		// Pulse positions are relative to the window centre, so the origin moves there before
		// drawing and moves back afterwards for the debug text.
		translate(wCenter, hCenter);
		setup_gl();

		pulser.run();
		// The movie frame is captured after the pulses are drawn, so it shows this frame's image.
		if (RECORD) mm.addFrame();

		FRAME++;
		translate(-wCenter, -hCenter);
		if (DEBUG) text("Frame " + str(FRAME) + " - " + str(round(frameRate)) + " FPS", 20, 50);
	}

	public void setup_gl() {
		PGraphicsOpenGL pgl = (PGraphicsOpenGL) g;
		GL gl = pgl.beginGL();
		// Turning off depth writes and tests, and blending with GL_ONE as the destination factor,
		// makes overlapping images add their light instead of hiding each other.
		gl.glDepthMask(false);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc (GL.GL_SRC_ALPHA, GL.GL_ONE);
		pgl.endGL();
	}

	/* tasks done on quit: either quit and save session, or close video */
	@Override
	public void stop() {
		if (RUNNING) {
			if (RECORD) {
				mm.finish();
			} else {
				// Each line of the saved session is one frame number at which a pulse started.
				String[] data = intArrayToStringArray(pulser.pulseHistory);

				String sessionfile = selectOutput("Save your MusicVis session");
				// Cancelling the save dialog discards the session.
				if (sessionfile != null) saveStrings(sessionfile,data);
			}
		}
		super.stop();
	}

	public void noteOn(Note note, int channel, int port) {
		// Only real note-on commands make a pulse, with the note's velocity.
		if (note.getCommand() != ShortMessage.NOTE_ON) return;

		pulser.pulse(note.getVelocity());
	}

	public void noteOff(Note note, int channel, int port) {
		if (note.getCommand() != ShortMessage.NOTE_OFF) return;
	}

	public void programChange(ProgramChange programChange, int channel, int port) {	
		println(programChange);
	}  

	final class Pulser {
		/**
		 * Index 0 holds the star image and index 1 holds the flare image.
		 */
		public PImage[] images = new PImage[2];

		/**
		 * A non-empty timeline means replay mode, and timelinePos is the next entry to fire.
		 */
		private int[] timeline = {}; 
		public int timelinePos = 0;
		public int lastBeat;
		public int[] pulseHistory = {};
		private int lastPulseTime;
		private Pulseable[] pulses;
		/**
		 * A stack of free slot indices into pulses: add() takes from the end and die() pushes
		 * back, so a freed slot is reused first.
		 */
		private int[] slots;

		public Pulser(int[] timeline) {
			lastPulseTime = millis();
			pulses = new Pulseable[2000];
			slots  = new int[] {};
			this.timeline = timeline; 
			setup();
		}

		public Pulser() {
			/* start with an empty timeline */
			lastPulseTime = millis();
			pulses = new Pulseable[2000];
			slots  = new int[] {};		
			setup();
		}

		public void setup() {
			images[0] = loadImage("star.png");
			images[1] = loadImage("flare.png");
			// Pushing 1999 down to 0 leaves 0 on top, so the first pulses take slots 0, 1, 2 and
			// onward.
			for (int i = pulses.length-1; i >= 0; i--) {
				slots = append(slots, i);
			}
		}

		public void run() {
			/* replay the timeline */ //TODO: replay pulse velocities too?
			if (timeline.length != 0) {
				// Once every timeline entry has fired and every pulse has faded, exit() ends the
				// run, which reaches stop() and finishes the movie.
				if (timelinePos == timeline.length && allDead()) exit();
				// Several entries with the same frame number all fire in that frame; the loop
				// relies on the timeline being in ascending order.
				while (timelinePos < timeline.length && FRAME >= timeline[timelinePos]) {
					this.pulse(0);
					lastPulseTime = FRAME;
					timelinePos++;          						
				}          				
			}

			/* draw every pulse that occupies a slot */
			for (int i = 0; i < pulses.length; i++) {
				if (pulses[i] != null) {
					pulses[i].draw();
				}
			}
		}

		// Notes arrive on the MIDI thread while die() runs on the draw thread.
		public synchronized void add(Pulseable pulseable) {
			// When all 2000 slots are busy the pulse is dropped and is not written to
			// pulseHistory.
			if (slots.length > 0) {
				pulseable.id = slots[slots.length-1];
				pulses[pulseable.id] = pulseable;
				pulseHistory = append(pulseHistory, FRAME);
				slots = shorten(slots);
			}
		}

		public void pulse(int velocity) {
			add(new Pulse(this, velocity));
		}

		private boolean allDead() {
			for (int i = 0; i < pulses.length; i++) {
				if (pulses[i] != null) {
					if (pulses[i].alive) return false;
				}
			}
			return true;
		}
	}

	/* Pulseable is an abstract object that is meant to be inherited for all the cool pulse-related animations */
	abstract class Pulseable {
		public int id;
		public float x, y;
		public boolean alive = true;
		public int age = 0;

		protected int velocity;
		protected Pulser pulser;

		public Pulseable(Pulser pulser, int velocity) {
			this.pulser = pulser;
			this.velocity = velocity;
			reset();
		}

		public void reset() {
			int margin = 100;
			// Random start position in centre-based coordinates, kept 100 pixels inside each edge.
			x = random(-wCenter+margin, wCenter-margin);
			y = random(-hCenter+margin, hCenter-margin);
		}

		/**
		 * Pulseable's constructor calls reset(), so a subclass's reset() runs before that
		 * subclass's own field initializers.
		 */
		public void draw() {};

		protected void die() {
			alive = false;
			synchronized (pulser) { pulser.slots = append(pulser.slots, id); }
		}
	}

	// Pulse is a basic pulse-animation
	final class Pulse extends Pulseable {
		public float size;
		public int age = 0;
		private int[] colors = new int[3];
		private int imageId;

		private int peak = 8;
		private float zoomIncrement = 1;

		public Pulse(Pulser pulser, int velocity) {
			super(pulser, velocity);
		}

		public void reset() {
			super.reset();
			size = random(120,190);
			// random(8) < 1 happens about one time in eight, choosing the star; otherwise the
			// flare is used.
			imageId = random(8) < 1 ? 0 : 1;
		}

		public void draw() {
			if (alive) {
				// sin(...)*3 rounds to between -3 and 3, so green and blue are tinted 29 to 35
				// below red, slowly swinging back and forth over about 9.4 seconds.
				int value = round(sin(millis()/1500.0f) * 3) - 32;
				tint(colors[0], colors[1]+value, colors[2]+value);
				age();
				zoom();
				image(pulser.images[imageId], x, y, size, size);
			}
		}

		private void age() {
			// The first 8 frames fade in, and every frame after that fades out.
			if (age++ < peak) fadeIn();
			else fadeOut();
		}

		private void zoom() {
			float oldDistance = sqrt(sq(x)+sq(y)); // distance to middle of screen
			float toX = wCenter + zoomIncrement;
			float toY = hCenter + zoomIncrement;
			// Mapping the range ±wCenter onto ±(wCenter+1) pushes each point outward by a factor
			// of (wCenter+1)/wCenter; with wCenter 640, x = 320 becomes 320.5.
			x = map(x, -wCenter, wCenter, -toX, toX);
			y = map(y, -hCenter, hCenter, -toY, toY);
			float newDistance = sqrt(sq(x)+sq(y));

			/* enlarge image */
			size *= 1 + (newDistance-oldDistance)/200.0f;
		}

		/**
		 * Each positive channel drops by 1 per frame, and the pulse dies when all three reach 0.
		 */
		private void fadeOut() {
			boolean colorsLeft = false;
			for (int i = 0; i < colors.length; i++) {
				if (colors[i] > 0) {
					colors[i]--;
					colorsLeft = true;
				}
			}
			if (!colorsLeft) die();
		}

		private void fadeIn() {
			for (int i = 0; i < colors.length; i++) {
				// Eight steps of 6 to 34 can bring a channel to as much as 272, and fading that
				// out by 1 per frame takes about nine seconds at 30 fps.
				colors[i] += random(6,34);
			}
		}

	}

	boolean outline = false;

	// trazo () - stroke that grows along a noise-driven path
	final class Trazo extends Pulseable {
		int length;
		int step;
		int start = 1;
		float[][] pos;
		float[] r; //longitud radio
		float[] ang; //angulo
		int seed;
		boolean drawing;
		boolean alive = true;
		float grosor = 1;

		Trazo(Pulser pulser, int velocity) {
			super(pulser, velocity);
		}

		public void reset () {
			super.reset ();
			// Builds the whole path at once: up to 199 points 6 pixels apart, with heading and
			// half-width drifting by noise from this stroke's seed and the width tapering toward
			// both ends through sin(theta).
			length = round (random (100, 200));
			pos = new float [length][2];
			r  = new float [length]; //longitud radio
			ang = new float [length]; //angulo	
			pos[0][0] = x;  
			pos[0][1] = y;	    
			ang[0] = random (TWO_PI);	
			r[0] = 0.1f;
			drawing = true;
			seed = round(random(3000));
			step = 1;

			for (int i = 1; i < length; i++) {    
				noiseSeed (seed);     
				float theta = map (i, 1, length, 0.3f, PI - 0.3f);
				ang[i] = ang[i-1] + (noise(i/50.0f)-0.5f)*0.5f;    
				r[i] = (r[i-1] + (noise(i/80.0f)-0.5f)*grosor)*sin(theta)+0.2f;
				pos[i][0] = pos[i-1][0] + cos(ang[i])*6;    
				pos[i][1] = pos[i-1][1] + sin(ang[i])*6;
			}
		}

		public void draw () {
			if (!alive) return;
			if (outline) {       
				stroke (255, 190.0f);  
				noFill ();
			}  else {
				fill (255, 190.0f);
				noStroke ();
			}
			
			// While the stroke is still growing, only points up to step are shown; after that the
			// full length is shown.
			int end = drawing ? step : length;

			beginShape ();
			// The outline runs forward along one side, through the tip point, and back along the
			// other side.
			for (int i = start; i < end; i++) {
				float x = pos[i][0] + cos(ang[i]-HALF_PI)*r[i];
				float y = pos[i][1] + sin(ang[i]-HALF_PI)*r[i];
				curveVertex(x, y);
			}
			curveVertex (pos[end-1][0], pos[end-1][1]);

			for (int i = end-2; i > start; i--) {
				float x = pos[i][0] + cos(ang[i]+HALF_PI)*r[i];
				float y = pos[i][1] + sin(ang[i]+HALF_PI)*r[i];
				curveVertex(x, y);
			}
			endShape ();  

			/* draw fast at the start, 
			 * but expire slowly at end */
			if (drawing) {    
				step++;    
				if (step == length) {
					drawing = false;
				}
			}
			
			// The tail starts eating forward once fewer than 70 points remain to grow; with length
			// 150 that begins at step 81, and the stroke ends when start reaches length.
			if (length - step < 70) start++;
			if (start >= length) alive = false;
		}
	}

	/* conversions from int[] to string[] and back again */
	public String[] intArrayToStringArray(int[] array) { 		
		String[] outstring = new String[array.length];
		for (int i = outstring.length-1; i >= 0; i--) outstring[i] = str(array[i]);
		return outstring;
	}

	public int[] stringArrayToIntArray(String[] array) {
		int[] outint = new int[array.length];
		for (int i = outint.length-1; i >= 0; i--) outint[i] = parseInt(array[i]);
		return outint;
	}

	public boolean isValidMidiInputDeviceId(int id) {
		// Valid IDs lie in [0, numberOfInputDevices).
		return (id >= 0 && id < midiIO.numberOfInputDevices());
	}
	
	public String safeGetInputDeviceName(int id) {
		return (isValidMidiInputDeviceId(id)) ? midiIO.getInputDeviceName(id) : "(No Midi devices found!)";
	}


	static public void main(String args[]) {
		// Launches this class as a Processing application.
		PApplet.main(new String[] { "--bgcolor=#ffffff", "musicvis" });
	}

}
