/*
 * Tests ImageSlideViewEx's two loaders under Robolectric with native graphics: a zip of images
 * described by an animation.xml, and an animated GIF written with ImageIO. Each test builds its
 * input in memory and opens it. It then checks the frame list, per-frame delays and transitions,
 * the repeat count and decoded pixels. For playback, it waits on a latch counted down by
 * onRepeatEnd when a play ends without a stop. The helpers make PNG bytes with Android bitmaps,
 * GIF frames with patterned indexed pixels, and zip entries.
 */
package udk.android.widget.media.imageslide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap hold and compress real pixels, which getPixel and the
 * drawn-canvas check depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSlideViewExTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void zipWithAnimationXmlPlaysFramesWithBlindsAndRepeatCount() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			entry(out, "red.png", png(Color.RED));
			entry(out, "blue.png", png(Color.BLUE));
			// A non-image entry that the frame list never names.
			entry(out, "notes.txt", "x".getBytes());
			// Three frames are listed but gone.png is not in the zip, so two are expected: red
			// with its own 60 ms, and blue with the default 40 ms and transition 5.
			entry(out, "animation.xml", ("<ANIMATION><REPEAT_COUNT>2</REPEAT_COUNT><DEFAULT_DELAY>40</DEFAULT_DELAY><DEFAULT_TRANSITION>0</DEFAULT_TRANSITION>"
					+ "<FRAME_LIST><FRAME filename='red.png' delay='60'/><FRAME filename='blue.png' transition='5'/><FRAME filename='gone.png'/></FRAME_LIST></ANIMATION>").getBytes());
		}
		ImageSlideViewEx view = new ImageSlideViewEx(activity, ImageSlideViewEx.ControlType.None);
		final CountDownLatch ended = new CountDownLatch(1);
		view.setOnPlayStateChangeListener(new ImageSlideViewEx.OnPlayStateChangeListener() {
			public void onRepeatEnd(boolean stopped) {
				// Only an end of play counts; onRepeatEnd(true) after a stop is ignored.
				if (!stopped) ended.countDown();
			}
		});
		assertTrue(view.openZip(new ByteArrayInputStream(zip.toByteArray())));
		assertEquals(2, view.frames.size());
		assertEquals(60, view.frames.get(0).duration);
		assertEquals(40, view.frames.get(1).duration);
		assertEquals(5, view.frames.get(1).transition);
		assertEquals(2, view.repeatCount);
		assertEquals(Color.RED, view.frames.get(0).image.getPixel(1, 1));

		// Two passes of 60 + 40 ms take about 200 ms, well inside the five-second wait.
		assertTrue("two passes end the play", ended.await(5, TimeUnit.SECONDS));
		// After the last pass the view is expected to stay on the last frame, index 1.
		assertEquals(1, view.currentIndex);
		// Layout gives the view a 40 by 40 size, so draw paints the blue frame over its centre.
		view.layout(0, 0, 40, 40);
		Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		assertEquals(Color.BLUE, shown.getPixel(20, 20));
		view.stop();
		assertFalse(view.isOpened());
	}

	@Test
	public void animatedGifFramesDelaysAndLoopCountAreDecoded() throws Exception {
		// Sixteen opaque, distinct colours: entry i has red i*16, green 255 - i*16 and blue i*7,
		// so a wrong index shows as a wrong colour.
		int[] palette = new int[16];
		for (int i = 0; i < 16; i++) palette[i] = 0xFF000000 | (i * 16) << 16 | (255 - i * 16) << 8 | (i * 7);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// The JDK's GIF writer; prepareWriteSequence with null stream metadata lets each frame
		// carry its own extensions.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			// GIF delays are in hundredths of a second, so "20" should read as 200 ms and "5" as
			// 50 ms; the second frame is interlaced, so its rows are stored out of order.
			writeFrame(writer, palette, 0, "20", false);
			writeFrame(writer, palette, 1, "5", true);
			writer.endWriteSequence();
		}
		ImageSlideViewEx view = new ImageSlideViewEx(activity, ImageSlideViewEx.ControlType.Slide);
		assertTrue(view.openAnimatedGif(new ByteArrayInputStream(gif.toByteArray()), 9));
		assertEquals(2, view.frames.size());
		assertEquals(200, view.frames.get(0).duration);
		assertEquals(50, view.frames.get(1).duration);
		assertEquals("loop count from the NETSCAPE2.0 block", 3, view.repeatCount);
		// Frame 1 is drawn over frame 0, so where frame 1 has index 0 the frame 0 colour shows. At
		// x=16, y=0 frame 1 gives (16+0)%16 = 0, so palette[pattern(0,16,0)] = palette[(0+5)%16] =
		// palette[5] is expected.
		for (int f = 0; f < 2; f++) {
			for (int y = 0; y < 30; y++) {
				for (int x = 0; x < 40; x++) {
					int shown = f == 1 && pattern(1, x, y) == 0 ? pattern(0, x, y) : pattern(f, x, y); // index 0 of frame 1 is transparent
					assertEquals("frame " + f + " at " + x + "," + y, palette[shown], view.frames.get(f).image.getPixel(x, y));
				}
			}
		}
		view.stop();

		// PNG bytes lack a GIF signature, so opening them is expected to fail.
		assertFalse("not a GIF", new ImageSlideViewEx(activity, ImageSlideViewEx.ControlType.None).openAnimatedGif(new ByteArrayInputStream(png(Color.RED))));
	}

	@Test
	public void contentOpenedAfterAStopReportsItsOwnEnd() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			entry(out, "red.png", png(Color.RED));
			entry(out, "blue.png", png(Color.BLUE));
			entry(out, "animation.xml", "<ANIMATION><REPEAT_COUNT>1</REPEAT_COUNT><DEFAULT_DELAY>40</DEFAULT_DELAY><FRAME_LIST><FRAME filename='red.png'/><FRAME filename='blue.png'/></FRAME_LIST></ANIMATION>".getBytes());
		}
		ImageSlideViewEx view = new ImageSlideViewEx(activity, ImageSlideViewEx.ControlType.None);
		final CountDownLatch ended = new CountDownLatch(1);
		assertTrue(view.openZip(new ByteArrayInputStream(zip.toByteArray())));
		// The first play is stopped before any listener is set. The listener set afterwards must
		// hear the second play end on its own, not a stop left over from the first.
		view.stop();
		view.setOnPlayStateChangeListener(new ImageSlideViewEx.OnPlayStateChangeListener() {
			public void onRepeatEnd(boolean stopped) {
				if (!stopped) ended.countDown();
			}
		});
		assertTrue(view.openZip(new ByteArrayInputStream(zip.toByteArray())));
		assertTrue("the new play ends, not stopped", ended.await(5, TimeUnit.SECONDS));
		view.stop();
	}

	/**
	 * Pixel index of a frame, 0 to 15: at x=2, y=1 frame 0 gives (2 + 0) % 16 = 2 and frame 1
	 * gives (2 + 3) % 16 = 5.
	 */
	private static int pattern(int frame, int x, int y) {
		return frame == 0 ? (x * y + x / 3) % 16 : (x + 3 * y) % 16;
	}

	private static void writeFrame(ImageWriter writer, int[] palette, int frame, String delay, boolean interlaced) throws Exception {
		// A 4-bit, 16-entry indexed image with no colour-model transparency (-1); frame 1's
		// transparency comes from the extension metadata instead.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(4, 16, palette, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE));
		for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) image.getRaster().setSample(x, y, 0, pattern(frame, x, y));
		IIOMetadata metadata = writer.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(image), null);
		String format = metadata.getNativeMetadataFormatName();
		// Edits the writer's default per-image metadata as a tree in its native GIF format, which
		// setFromTree writes back.
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		// Disposal none leaves each frame on screen, so frame 1's transparent pixels show frame 0
		// beneath.
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", frame == 1 ? "TRUE" : "FALSE");
		gce.setAttribute("transparentColorIndex", "0");
		gce.setAttribute("delayTime", delay);
		child(root, "ImageDescriptor").setAttribute("interlaceFlag", interlaced ? "TRUE" : "FALSE");
		// The NETSCAPE2.0 loop block goes only on the first frame; its bytes are sub-block id 1
		// and loop count 3 as a little-endian 16-bit value.
		if (frame == 0) {
			IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
			app.setAttribute("applicationID", "NETSCAPE");
			app.setAttribute("authenticationCode", "2.0");
			app.setUserObject(new byte[] { 1, 3, 0 });
			child(root, "ApplicationExtensions").appendChild(app);
		}
		metadata.setFromTree(format, root);
		writer.writeToSequence(new IIOImage(image, null, metadata), null);
	}

	/**
	 * Returns the first child with that name, or appends a new empty one when the default tree
	 * lacks it.
	 */
	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode) root.item(i);
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	private static byte[] png(int color) {
		// An 8 by 8 PNG filled with one colour, encoded by Android's Bitmap under native graphics.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void entry(ZipOutputStream out, String name, byte[] data) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}
}
