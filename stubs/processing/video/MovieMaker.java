/* Replacement for Processing 1.x's QuickTime MovieMaker, which no registry serves: it writes
 * the applet's frames to a Motion JPEG AVI through Monte's AVIWriter. */
package processing.video;

import static org.monte.media.VideoFormatKeys.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.monte.media.Format;
import org.monte.media.avi.AVIWriter;
import org.monte.media.math.Rational;

import processing.core.PApplet;

public class MovieMaker {

	public static final int MOTION_JPEG_A = 0x6D6A7061; // QuickTime's codec type 'mjpa'
	public static final int BEST = 0x3FF;

	PApplet parent;
	AVIWriter writer;
	BufferedImage image;

	/**
	 * codecType is ignored, and every movie is Motion JPEG in an AVI, whereas Processing's
	 * MovieMaker writes a QuickTime movie in the codec asked for.
	 */
	public MovieMaker(PApplet parent, int width, int height, String filename, int rate, int codecType, int codecQuality) {
		this.parent = parent;
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		try {
			writer = new AVIWriter(new File(parent.savePath(filename)));
			writer.addTrack(new Format(MediaTypeKey, MediaType.VIDEO, EncodingKey, ENCODING_AVI_MJPG,
					FrameRateKey, new Rational(rate, 1), WidthKey, width, HeightKey, height,
					DepthKey, 24, QualityKey, codecQuality / (float) BEST));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void addFrame() {
		parent.loadPixels();
		image.setRGB(0, 0, image.getWidth(), image.getHeight(), parent.pixels, 0, parent.width);
		try {
			writer.write(0, image, 1);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void finish() {
		try {
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
