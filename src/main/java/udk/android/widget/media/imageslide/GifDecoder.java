/*
 * Decodes a whole GIF stream in one read call into full-screen ARGB frames, each with a delay.
 * Each image is LZW-decoded and painted onto one shared canvas array that starts transparent, so a
 * frame shows what earlier frames left. After the canvas is turned into a Bitmap, it is disposed
 * of as the last graphic control extension asked. Any IOException, including the end of the
 * stream, stops reading but keeps the frames so far, and read reports a format error only when no
 * frame was decoded.
 */
package udk.android.widget.media.imageslide;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF(87a/89a) 해독기. 프레임마다 논리 화면 크기로 합성한 Bitmap 과 지연 시간(ms)을 내준다.
 * 반복 횟수는 NETSCAPE2.0 확장에서 읽고(0 = 무한), 없으면 1.
 */
public class GifDecoder {

	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;

	private DataInputStream in;
	private int width, height, loopCount = 1;
	private int[] globalTable;
	private List<Bitmap> frames = new ArrayList<Bitmap>();
	private List<Integer> delays = new ArrayList<Integer>();

	// 다음 그림에 적용될 그래픽 제어 확장의 값
	private int dispose, delay, transIndex = -1;

	public int read(InputStream inputStream) {
		in = new DataInputStream(new BufferedInputStream(inputStream));
		try {
			byte[] signature = readBytes(6);
			if (signature[0] != 'G' || signature[1] != 'I' || signature[2] != 'F') return STATUS_FORMAT_ERROR;
			width = readShort();
			height = readShort();
			int packed = readByte();
			in.skipBytes(2); // 배경색 번호, 화소 비율
			// The table size is 2 << (packed & 7): low bits 7 give 256 colors, read as 768 bytes.
			globalTable = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : null;
			int[] canvas = new int[width * height];
			while (true) {
				// 0x2C starts an image and 0x21 an extension; the trailer 0x3B or any other byte
				// ends the loop.
				int code = readByte();
				if (code == 0x2C) readImage(canvas);
				else if (code == 0x21) readExtension();
				else break;
			}
		} catch (IOException e) {
			// 잘린 파일은 그때까지 읽은 프레임만
		}
		return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public int getLoopCount() {
		return loopCount;
	}

	public int getDelay(int index) {
		return delays.get(index);
	}

	public Bitmap getFrame(int index) {
		return frames.get(index);
	}

	private void readExtension() throws IOException {
		int label = readByte();
		if (label == 0xF9) {
			byte[] block = readBlock();
			dispose = (block[0] >> 2) & 7;
			// The delay comes in hundredths of a second, little-endian: bytes 0x0A, 0x00 give 100
			// ms.
			delay = ((block[1] & 0xFF) | (block[2] & 0xFF) << 8) * 10;
			// -1 matches no pixel, so nothing is transparent unless bit 0 is set.
			transIndex = (block[0] & 1) != 0 ? block[3] & 0xFF : -1;
			readSubBlocks();
		} else if (label == 0xFF) {
			String application = new String(readBlock(), "ISO-8859-1");
			byte[] data = readSubBlocks();
			// Sub-block 1 holds a little-endian loop count; {1, 0, 0} gives 0, which means
			// endless.
			if (application.equals("NETSCAPE2.0") && data.length >= 3 && data[0] == 1) {
				loopCount = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
			}
		} else {
			readSubBlocks();
		}
	}

	private void readImage(int[] canvas) throws IOException {
		int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
		int packed = readByte();
		int[] table = (packed & 0x80) != 0 ? readTable(2 << (packed & 7)) : globalTable;
		// The exception ends read but keeps the earlier frames.
		if (table == null) throw new IOException("no color table");
		boolean interlaced = (packed & 0x40) != 0;
		byte[] pixels = decodePixels(iw * ih);

		// Dispose 3 restores the canvas as it was before this image, so the canvas is copied
		// first.
		int[] previous = dispose == 3 ? canvas.clone() : null;
		// Interlaced rows land in passes starting at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2;
		// with ih 10 the decoded rows fill 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		int row = 0, pass = 0, step = interlaced ? 8 : 1;
		for (int i = 0; i < ih; i++) {
			int y = iy + row;
			if (y < height) {
				for (int x = 0; x < iw && ix + x < width; x++) {
					int index = pixels[i * iw + x] & 0xFF;
					// Transparent or out-of-table indices leave the canvas unchanged, and pixels
					// past the logical screen are clipped.
					if (index != transIndex && index < table.length) canvas[y * width + ix + x] = table[index];
				}
			}
			row += step;
			// A loop rather than a single test, so passes with no rows below ih are skipped.
			while (interlaced && row >= ih && pass < 3) {
				pass++;
				row = new int[] { 0, 4, 2, 1 }[pass];
				step = new int[] { 8, 8, 4, 2 }[pass];
			}
		}
		frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);

		// Dispose 2 clears this image's rectangle to transparent, dispose 3 puts back the saved
		// canvas, and other values keep the canvas as drawn.
		if (dispose == 2) {
			for (int y = iy; y < Math.min(iy + ih, height); y++) {
				for (int x = ix; x < Math.min(ix + iw, width); x++) canvas[y * width + x] = 0;
			}
		} else if (previous != null) {
			System.arraycopy(previous, 0, canvas, 0, canvas.length);
		}
		// Control values apply to one image only; a following image without its own extension gets
		// delay 0 and no transparency.
		dispose = delay = 0;
		transIndex = -1;
	}

	/** LZW 로 압축된 색 번호 count 개를 푼다. 데이터가 모자라면 나머지는 0 번. */
	private byte[] decodePixels(int count) throws IOException {
		// Codes are read least-significant bit first. With minCodeSize 8, clear is 256, end is
		// 257, the first new code is 258, and codes start 9 bits wide.
		int minCodeSize = readByte();
		byte[] data = readSubBlocks();
		byte[] pixels = new byte[count];
		int clear = 1 << minCodeSize, end = clear + 1;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear && i < 4096; i++) suffix[i] = (byte) i;
		int codeSize = minCodeSize + 1, mask = (1 << codeSize) - 1, avail = clear + 2, old = -1;
		int bits = 0, datum = 0, pos = 0, out = 0;
		byte first = 0;
		while (out < count) {
			while (bits < codeSize) {
				if (pos >= data.length) return pixels;
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			int code = datum & mask;
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				mask = (1 << codeSize) - 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			// An end code, or a code beyond the next free one, stops decoding and leaves the rest
			// 0.
			if (code == end || code > avail) break;
			if (old == -1) {
				first = suffix[code];
				pixels[out++] = first;
				old = code;
				continue;
			}
			int current = code, top = 0;
			// A code equal to avail isn't defined yet; its string is old's string plus old's first
			// byte.
			if (code == avail) {
				stack[top++] = first;
				code = old;
			}
			while (code > end) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[top++] = first;
			if (avail < 4096) {
				prefix[avail] = (short) old;
				suffix[avail] = first;
				avail++;
				// The width grows when avail reaches a power of two: at 512 it moves from 9 to 10
				// bits. At 4096 the table is full and the width stays 12.
				if ((avail & mask) == 0 && avail < 4096) {
					codeSize++;
					mask = (1 << codeSize) - 1;
				}
			}
			old = current;
			while (top > 0 && out < count) pixels[out++] = stack[--top];
		}
		return pixels;
	}

	private int[] readTable(int colors) throws IOException {
		byte[] rgb = readBytes(colors * 3);
		int[] table = new int[colors];
		for (int i = 0; i < colors; i++) {
			table[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8 | (rgb[i * 3 + 2] & 0xFF);
		}
		return table;
	}

	private byte[] readSubBlocks() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] block;
		while ((block = readBlock()).length > 0) out.write(block);
		return out.toByteArray();
	}

	private byte[] readBlock() throws IOException {
		return readBytes(readByte());
	}

	private byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private int readShort() throws IOException {
		return readByte() | readByte() << 8;
	}

	private int readByte() throws IOException {
		return in.readUnsignedByte();
	}
}
