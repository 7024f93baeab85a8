/*
 * Stand-in for the vendor's native speech front end (its JNI binding and native library), in
 * plain Java: it finds the speech in 16 kHz 16-bit mono audio and compresses it to wideband Speex
 * with org.xiph.speex. Every method returns 0 for success; a call in the wrong state returns -1.
 */
package cn.thinkit.libtmfe.test;

import java.util.Arrays;

import org.xiph.speex.SpeexEncoder;

public class JNI {
	private static final int EXITED = 0, INITED = 1, OPENED = 2, STARTED = 3;
	/** 20 ms of 16 kHz 16-bit audio: 320 samples, one wideband Speex frame. */
	private static final int FRAME_BYTES = 640;
	private static final int FRAMES_PER_SECOND = 50;

	/**
	 * Indexed by parameter id; unset ones hold the defaults ThinkitWebEngineCompressHandler uses. 3:
	 * quiet frames that end speech, 5: seconds to wait for speech, 6: level that starts speech, 7:
	 * level below which a frame is quiet, 8: offset, 9: quiet frames that end a continuous session,
	 * 10: continuous (1) or not, 11: voice point. 8 and 11 are only stored.
	 */
	private final int[] params = { 0, 0, 0, 50, 0, 12, 320, 280, 0, 120, 0, 800 };
	private int state = EXITED;
	private int quality;
	private SpeexEncoder encoder;

	/** 0 before speech (or after a piece in continuous mode), 1 in speech, 2 end, 3 no voice. */
	private int detect;
	private boolean heard;
	private int frames, quiet;
	private byte[] pcm = new byte[FRAME_BYTES * 8];
	private int pcmLen;
	private byte[] spx = new byte[1024];
	private int spxLen, spxFrame;

	public synchronized int mfeInit(int sampleRate, int quality) {
		if (sampleRate != 16000 || quality < 0 || quality > 10)
			return -1;
		encoder = new SpeexEncoder();
		encoder.init(1, quality, sampleRate, 1); // mode 1: wideband, mono
		this.quality = quality;
		state = INITED;
		return 0;
	}

	public synchronized int mfeOpen() {
		if (state == EXITED)
			return -1;
		if (state == INITED)
			state = OPENED;
		return 0;
	}

	/** Starts a fresh session: detection, buffers and encoder are reset. */
	public synchronized int mfeStart() {
		if (state < OPENED)
			return -1;
		encoder.init(1, quality, 16000, 1);
		detect = frames = quiet = pcmLen = spxLen = 0;
		heard = false;
		state = STARTED;
		return 0;
	}

	/** Ends the session; data and detection calls fail until the next mfeStart. */
	public synchronized int mfeStop() {
		if (state < OPENED)
			return -1;
		state = OPENED;
		return 0;
	}

	public synchronized int mfeClose() {
		if (state < OPENED)
			return -1;
		state = INITED;
		return 0;
	}

	public synchronized int mfeExit() {
		if (state == EXITED)
			return -1;
		encoder = null;
		state = EXITED;
		return 0;
	}

	public synchronized int mfeSetParam(int id, int value) {
		if (id < 0 || id >= params.length)
			return -1;
		params[id] = value;
		return 0;
	}

	/** Takes len bytes of 16-bit little-endian mono samples; ignored once speech has ended. */
	public synchronized int mfeSendDataByte(byte[] data, int len) {
		if (state != STARTED || len < 0)
			return -1;
		if (detect < 2) {
			if (pcm.length < pcmLen + len)
				pcm = Arrays.copyOf(pcm, pcmLen + len);
			System.arraycopy(data, 0, pcm, pcmLen, len);
			pcmLen += len;
		}
		return 0;
	}

	/**
	 * Judges every whole frame received so far by its mean absolute sample value and encodes the
	 * frames of speech. In continuous mode it stops at a piece end, so that 0 is seen. Once 2 or 3
	 * is reached it stays until the next mfeStart.
	 */
	public synchronized int mfeDetect() {
		if (state != STARTED)
			return -1;
		boolean continuous = params[10] == 1;
		int off = 0;
		while (detect < 2 && pcmLen - off >= FRAME_BYTES) {
			long sum = 0;
			for (int i = off; i < off + FRAME_BYTES; i += 2)
				sum += Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8));
			int level = (int) (sum / (FRAME_BYTES / 2));
			boolean inSpeech = detect == 1;
			frames++;
			quiet = level < params[7] ? quiet + 1 : 0;
			if (detect == 0 && level > params[6]) {
				detect = 1;
				heard = true;
			} else if (detect == 1 && quiet >= params[3]) {
				detect = continuous ? 0 : 2;
			}
			if (!heard && frames >= params[5] * FRAMES_PER_SECOND)
				detect = 3;
			else if (continuous && heard && quiet >= params[9])
				detect = 2;
			if (inSpeech || detect == 1)
				encode(off);
			off += FRAME_BYTES;
			if (inSpeech && detect == 0)
				break;
		}
		System.arraycopy(pcm, off, pcm, 0, pcmLen - off);
		pcmLen -= off;
		return detect;
	}

	private void encode(int off) {
		encoder.processData(pcm, off, FRAME_BYTES);
		if (spx.length - spxLen < 256)
			spx = Arrays.copyOf(spx, spx.length * 2);
		spxFrame = encoder.getProcessedData(spx, spxLen); // the same size every frame (no VBR)
		spxLen += spxFrame;
	}

	/** Hands over the whole Speex frames that fit in max bytes; returns their byte count. */
	public synchronized int mfeGetCallbackData(byte[] out, int max) {
		if (spxLen == 0)
			return 0;
		int n = Math.min(spxLen, max) / spxFrame * spxFrame;
		if ((n & 1) != 0)
			n -= spxFrame; // callers read the bytes in pairs
		System.arraycopy(spx, 0, out, 0, n);
		System.arraycopy(spx, n, spx, 0, spxLen - n);
		spxLen -= n;
		return n;
	}
}
